package app.beacon;

import app.meltera.MissionManager;
import app.json.GeoMath;

import java.util.List;

public class GeoPoint {

    private double longitude;
    private double latitude;
    private double floor;
	/**
	 * Floor values less than 0.5 apart count as the same floor. A difference of exactly 0.5 does
	 * not.
	 */
	public static double FLOOR_TOLERANCE = 0.5;
	/**
	 * In meters, because it is compared with the result of distanceTo.
	 */
	public static double DISTANCE_THRESHOLD = 0.75;

	public static boolean isSameFloor(double floor, LevelNode level) {
		return Math.abs(floor - level.getTotalCost()) < FLOOR_TOLERANCE;
	}


	public GeoPoint(double lon, double lat, double floor) {
		this.latitude = lat;
		this.longitude = lon;
		this.floor = floor;
	}
	/**
	 * Returns distance between two points on the surface of the earth. This does NOT add
	 * floor height.
	 */
	public double distanceTo(GeoPoint other) {

		double latA = latitude, lonA = longitude;
		double latB = other.getLatitude(), lonB = other.getLongitude();

		// Mean earth radius in kilometers, scaled to meters below. For example, 0.00001 degrees of
		// latitude comes out near 1.11 m.
		final int R = 6371; // Radius of the earth
		double latDistance = GeoMath.toRadians(latB - latA);
		double lonDistance = GeoMath.toRadians(lonB - lonA);
		double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2) +
				Math.cos(GeoMath.toRadians(latA)) * Math.cos(GeoMath.toRadians(latB)) *
						Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double distance = R * c * 1000; // convert to meters

		return distance;
	}
	/**
	 * @return the floor height.
	 */
	public double getFloor() {
		return floor;
	}

	/**
	 * Returns the RouteNetwork in which this GeoPoint is located.
	 */
	public RouteNetwork findContainingBuilding() {
		// Returns the first building with any level polygon containing this point, with the floor
		// checked exactly. Returns null when nothing matches.
		for (RouteNetwork building : (List<RouteNetwork>) MissionManager.getInstance().getMissions()) {
			for (LevelNode level : (List<LevelNode>) building.getLevels()) {
				if (isInside(level, true))
					return building;
			}
		}
		return null;
	}
	/**
	 * Returns the level in the building on which this GeoPoint is located.
	 */
	public LevelNode findCurrentLevel() {
		// Requires a current mission. Returns the first level within FLOOR_TOLERANCE of this
		// point's floor, or null.
		for (LevelNode level : (List<LevelNode>) MissionManager.getInstance().getCurrentMission().getLevels()) {
			if (isOnLevel(level))
				return level;
		}
		return null;
	}


	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GeoPoint other = (GeoPoint) obj;
		// doubleToLongBits makes NaN equal to NaN and 0.0 differ from -0.0, consistent with
		// hashCode. The fields are mutable, so a point changed after going into a hash collection
		// can no longer be found there.
		if (Double.doubleToLongBits(floor) != Double.doubleToLongBits(other.floor))
			return false;
		if (Double.doubleToLongBits(latitude) != Double.doubleToLongBits(other.latitude))
			return false;
		if (Double.doubleToLongBits(longitude) != Double.doubleToLongBits(other.longitude))
			return false;
		return true;
	}

	/**
	 * Returns whether this point is on the given floor.
	 */
	public boolean isOnLevel(LevelNode level) {
		return isSameFloor(getFloor(), level);
	}

	/**
	 * 
	 * @param checkFloor Whether the floor of this point must match the floor of the polygon
	 *                   when checking if the coordinates are in the polygon.
	 * @return true if this GeoPoint is inside the polygon.
	 */
	public boolean isInside( LevelNode level, boolean checkFloor) {
		if (level.getFloorPlan() != null) {
			for (Polygon poly : (List<Polygon>) level.getFloorPlan().getPolygons()) {
				if (poly.containsPoint(this, checkFloor))
					return true;
			}
		}
		return false;
	}

	public boolean isCloseTo(GeoPoint other) {
		// Floors must match exactly here, unlike the tolerance used by isSameFloor.
		if (floor == other.floor) {
			double distance = distanceTo(other);
			if (distance <= DISTANCE_THRESHOLD)
				return true;
		}
		return false;
	}

	public boolean isSamePosition(GeoPoint other) {
		// Plain == here, so 0.0 equals -0.0 and NaN never matches, unlike equals.
		return longitude == other.longitude && latitude == other.latitude && floor == other.floor;
	}

	public int compareLevelTo( LevelNode other) {
		LevelNode own = findCurrentLevel();
		// -1000 marks an unknown own level. Otherwise the result is positive when the other level
		// has the higher floor number.
		if (own == null)
			return -1000;
		else
			return other.getFloorNumber() - own.getFloorNumber();
	}

	public void setFloor(double floor) {
		this.floor = floor;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(floor);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(latitude);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(longitude);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	public String toString() {
		return this.longitude + ", " + this.latitude + ", " + this.floor;
	}

}
