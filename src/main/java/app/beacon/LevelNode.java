/*
 * Represents one level of a building inside a RouteNetwork, with a floor number, an offset, an
 * optional Floor plan and optional indoor, outdoor and stair map references. The neighbor searches
 * walk the owning network's level list. The level's height comes from getTotalCost, which adds the
 * offset to two values read from the network's SDK configuration. Call setBuilding before
 * getTotalCost, addFloor, toKey or the neighbor searches, since each of them uses the owning
 * network.
 */
package app.beacon;

import app.maps.CalibratedMapLayer;
import app.maps.GeoReferencedItem;
import app.maps.RouteFile;

public class LevelNode {

    private int buildingId;
    private String name;
    private int floorNumber;

    private double offset;


    private RouteNetwork building;
    private GeoReferencedItem indoorBridge;

    private GeoReferencedItem stairLink;
    private GeoReferencedItem outdoorBridge;
    private Floor floorPlan;

    /**
     * Picks the highest floor number below this one and returns this level when there is none.
     * Because the search starts at -1000, a floor numbered -1000 or lower is never chosen.
     * Example: with floors -1, 0 and 2, calling from floor 2 returns floor 0.
     */
    public LevelNode findLowerNeighbor() {
        int current = -1000;

        LevelNode result = this;

        for (LevelNode levelNode : (Iterable<LevelNode>) getBuilding().getLevels()) {
            if ((levelNode.getFloorNumber() < getFloorNumber()) && (levelNode.getFloorNumber() > current)) {
                current = levelNode.getFloorNumber();
                result = levelNode;
            }
        }
        return result;
    }

    /**
     * Mirror search for the lowest floor above this one, bounded by 1000; returns this level when
     * it is the top.
     */
    public LevelNode findUpperNeighbor() {
        int current = 1000;

        LevelNode result = this;

        for (LevelNode levelNode : (Iterable<LevelNode>) getBuilding().getLevels()) {
            if ((levelNode.getFloorNumber() > getFloorNumber()) && (levelNode.getFloorNumber() < current)) {
                current = levelNode.getFloorNumber();
                result = levelNode;
            }
        }
        return result;
    }

    /**
     * Prefers the indoor reference over the outdoor one and returns null when neither is set.
     */
    public GeoReferencedItem getBridge() {
        if (hasIndoorBridge()) return indoorBridge;
        if (hasOutdoorBridge()) return outdoorBridge;

        return null;
    }

    public CalibratedMapLayer getIndoorBridge() {
        return (CalibratedMapLayer) indoorBridge;
    }

    /**
     * Casts the stored item, so an outdoor bridge set to a GeoReferencedItem that is not a
     * RouteFile throws ClassCastException here.
     */
    public RouteFile getOutdoorBridge() {
        return (RouteFile) outdoorBridge;
    }

    public GeoReferencedItem getStairLink() {
        return stairLink;
    }

    public RouteNetwork getBuilding() {
        return building;
    }

    public RouteNetwork getRouteNetwork() {
        return getBuilding();
    }

    public Floor getFloorPlan() {
        return floorPlan;
    }

    public int getId() {
        return getBuildingId();
    }

    public double getAltitude() {
        return getTotalCost();
    }

    public double findContainingBuilding() {
        return getTotalCost();
    }

    public GeoReferencedItem getGeoReference() {
        return getBridge();
    }

    public int getBuildingId() {
        return buildingId;
    }

    public int getFloorNumber() {
        return floorNumber;
    }

    public String getName() {
        return name;
    }

    public String toKey() {
        // Spaces and underscores in both names become hyphens, so underscores appear only as
        // separators. Example: level "Main hall", floor 2, building "North_wing" gives
        // "Main-hall_floor2_buildingNorth-wing".
        return getName().replace(' ', '-').replace('_', '-') + "_floor" + getFloorNumber() + "_building" + building.getName().replace(' ', '-').replace('_', '-');
    }

    public boolean hasIndoorBridge() {
        return (indoorBridge != null);
    }

    /**
     * The level has a floor-plan image to draw.
     */
    public boolean isVisible() {
        return hasIndoorBridge();
    }

    public boolean hasBridge() {
        return (hasIndoorBridge() || hasOutdoorBridge());
    }

    public boolean hasOutdoorBridge() {
        return (outdoorBridge != null);
    }

    public void setIndoorBridge(CalibratedMapLayer bridge) {
        this.indoorBridge = bridge;
    }

    public void setOutdoorBridge(GeoReferencedItem bridge) {
        this.outdoorBridge = bridge;
    }

    public double getTotalCost() {
        SdkConfig sdkConfig = building.getBuilding().peopleTrackingTech();
        return offset + sdkConfig.needsUpdate() + sdkConfig.getLocalPath();
     }

    public void setBuilding(RouteNetwork buildingNode) {
        this.building = buildingNode;
    }

    /**
     * The floor plan's polygons get this level's height from getTotalCost; a later setOffset does
     * not update them.
     */
    public void addFloor(Floor floorPlan) {
        this.floorPlan = floorPlan;

        floorPlan.applyHeight(getTotalCost());
    }


    public void setId(int buildingId) {
        this.buildingId = buildingId;
    }

    public void setFloorNumber(int floorNumber) {
        this.floorNumber = floorNumber;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOffset(double offset) {
        this.offset = offset;
    }
}
