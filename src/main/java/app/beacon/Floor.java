/*
 * Holds a floor's room polygons and its floor number, which is kept in the field named rooms;
 * getPolygons and getRooms return the same list.
 */
package app.beacon;

import java.util.ArrayList;
import java.util.List;

public class Floor {

    private int rooms;
    private List allEdges;

    public Floor () {
        this.allEdges = new ArrayList();
    }

    public void addRoom(Polygon box) {
        allEdges.add(box);
    }

    /**
     * Gathers every polygon's toMarkers output into one new list.
     */
    public ArrayList getReadings() {
        ArrayList allBeaconBoxes = new ArrayList();

        for (Polygon box: (List<Polygon>) getRooms()) allBeaconBoxes.addAll(box.toMarkers());

        return allBeaconBoxes;
    }
    public int getFloorNumber() {
        return rooms;
    }

    public List getPolygons() {
        return getRooms();
    }

    public List getRooms() {
        return allEdges;
    }

    /**
     * Passes the same value to setFloorForAll on every polygon.
     */
    public void applyHeight(double floorSize) {
        for (Polygon box : (List<Polygon>) allEdges) box.setFloorForAll(floorSize);
    }

    public void setFloorNumber(int floorNumber) {
        this.rooms = floorNumber;
    }
}
