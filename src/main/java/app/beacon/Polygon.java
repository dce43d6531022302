package app.beacon;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.ListIterator;
import java.util.UUID;

public class Polygon {

	private ArrayList points;
	private Integer level;
	private String name;
	private int type;
	private GeoPoint centroid;
	private double area = 0;
	private boolean counterClockwise;
	private Bearing longestSegment;
	private double maxDistance = 0;
	private float maxBearing;

	/**
	 * Compares Polygon instances according to their area.
	 */
	public static class AreaComparator implements Comparator {
		/**
		 * Sorts larger areas first: a positive result when p2 is bigger places p1 after it. A null
		 * polygon counts as area 0.
		 */
		public int compareArea( Polygon p1, Polygon p2) {
			double a1 = (p1 == null ? 0 : p1.getArea());
			double a2 = (p2 == null ? 0 : p2.getArea());
			double dif = a2 - a1;
			return dif == 0 ? 0 : (dif < 0 ? -1 : 1);
		}

		@Override
		public int compare(Object p1, Object p2) {
			return compareArea((Polygon) p1, (Polygon) p2);
		}
	}

	/**
	 * Create an empty Polygon object.
	 */
	public Polygon() {
		this(0, "", 0);
	}

	/**
	 * @param color in #RRGGBB format
	 * @return a color value from a string.
	 */
	public static int parseColor(String color) {
		// "null" and "none", in any letter case, map to a fixed value.
		if (color.equalsIgnoreCase("null") || color.equalsIgnoreCase("none"))
			return 301989887; // 0x11FFFFFF
		// The "#" becomes "BB", so "#RRGGBB" is read as eight hex digits and cast to int. For
		// example, "#000000" gives 0xBB000000, a negative int. Other input throws
		// NumberFormatException, and null throws NullPointerException.
		return (int) Long.parseLong(color.replace("#", "BB"), 16);
	}

	/**
	 * @return the estimate width (pixels) of the displayed name (if present).
	 */
	private int labelWidth() {
		int zoomMult = 5;
		// This is 15 pixels per character after integer division, so a 10-character name gives
		// 150.
		return hasName() ? (name.length() * 75) / zoomMult : 0;
	}

	/**
	 * Adds the given point to the list and updates the distance across the polygon (if it is the
	 * largest,
	 * and in that case also updates the bearing of the longest segment).
	 *
	 * @param point the point to add
	 */
	public void addPoint( GeoPoint point) {
		// Only consecutive points are compared, so maxDistance is the longest edge so far. On a
		// tie, the earlier edge and its bearing are kept.
		if (points.size() > 0) {
			GeoPoint lastPoint = (GeoPoint) points.get(points.size() - 1);
			double distance = lastPoint.distanceTo(point);
			if (distance > maxDistance) {
				longestSegment = new Bearing(lastPoint, point);
				maxDistance = distance;
				maxBearing = longestSegment.getBearing();
			}
		}
		points.add(point);
	}
	/**
	 * @return the bearing of the longest edge in the polygon
	 */
	public float getMaxBearing() {
		return maxBearing;
	}

	/**
	 * Make sure that the polygon is closed by adding the first point if necessary.
	 */
	public void closePolygon() {
		// Throws IndexOutOfBoundsException on an empty polygon. The position test uses exact
		// coordinate equality, floors included.
		GeoPoint firstPoint = (GeoPoint) points.get(0);
		GeoPoint lastPoint = (GeoPoint) points.get(points.size() - 1);
		if (!firstPoint.isSamePosition(lastPoint)) {
			addPoint(firstPoint);
		}
	}

	/**
	 * Calculate the area. Use the Shoelace formula, only valid for
	 * simple non-self-intersecting polygons.
	 */
	public void computeArea() {
		area = 0;
		// The shoelace sum needs the last point to repeat the first. Closing here also passes the
		// closing edge through the maxDistance check.
		closePolygon();

		int length = points.size();

		double[] xm = new double[length];
		double[] ym = new double[length];

		xm[0] = 0;
		ym[0] = 0;
		GeoPoint refPoint = (GeoPoint) points.get(0);

		// Express coordinates as distances in meters from the first point.
		for (int a = 1; a < length; a++) {

			GeoPoint point_A = (GeoPoint) points.get(a);
			// point_x differs from the reference only in longitude and point_y only in latitude,
			// so their distances act as x and y in meters.
			GeoPoint point_x = new GeoPoint(point_A.getLongitude(), refPoint.getLatitude(), 0);
			GeoPoint point_y = new GeoPoint(refPoint.getLongitude(), point_A.getLatitude(), 0);

			double alphaX = refPoint.distanceTo(point_x);
			double alphaY = refPoint.distanceTo(point_y);
			xm[a] = Math.signum(point_A.getLongitude() - refPoint.getLongitude()) * alphaX;
			ym[a] = Math.signum(point_A.getLatitude() - refPoint.getLatitude()) * alphaY;

		}

		// Runs over interior indices only. This relies on xm[0] being 0 and the last point
		// repeating the first.
		for (int a = 1; a < length - 1; a++) {
			area += xm[a] * (ym[a + 1] - ym[a - 1]);
		}
		area = area / 2;
		// The winding flag is taken from the sign before the absolute value replaces it.
		counterClockwise = area > 0;
		area = Math.abs(area);

	}

	/**
	 * Closes the polygon and computes its area and centroid, as a polygon read from the site is
	 * prepared.
	 */
	public void normalize() {
		computeArea();
		computeCentroid();
	}

	/**
	 * Compute the centroid of the polygon from coordinates relative to its first point.
	 */
	public void computeCentroid() {
		double area = 0;
		double cx = 0, cy = 0;
		// Builds a fan of triangles from point 0 in raw degrees. Each areai is twice one
		// triangle's signed area.
		for (int a = 1; a < points.size() - 1; a++) {
			GeoPoint a_pointA = (GeoPoint) points.get(a);
			GeoPoint a_pointB = (GeoPoint) points.get(a + 1);
			GeoPoint point_P = (GeoPoint) points.get(0);
			double refX1 = a_pointA.getLongitude() - point_P.getLongitude();
			double refX2 = a_pointB.getLongitude() - point_P.getLongitude();

			double refY1 = a_pointA.getLatitude() - point_P.getLatitude();
			double refY2 = a_pointB.getLatitude() - point_P.getLatitude();

			double areai = (refX1 * refY2) - (refX2 * refY1);
			cx += (refX1 + refX2) * areai;
			cy += (refY1 + refY2) * areai;
			area += areai;

		}
		// The summed areai equals 2A, so multiplying by 3 yields the 6A divisor of the centroid
		// formula. A zero area, as with collinear points, makes the result NaN or infinite.
		area = area * 3;
		double centroidAX = (cx / area) + ((GeoPoint) points.get(0)).getLongitude();
		double centroidAY = (cy / area) + ((GeoPoint) points.get(0)).getLatitude();

		// The centroid takes the floor of the first point.
		double floor = ((GeoPoint) points.get(0)).getFloor();

		centroid = new GeoPoint(centroidAX, centroidAY, floor);
	}

	/**
	 * Returns whether a point is contained within the polygon.  If the
	 * checkFloor parameter is true, the floor of the point is compared to the
	 * polygon's floor, and false is returned if they differ.
	 * 
	 * @param point  the point to test
	 * @param checkFloor  whether to compare the point's floor
	 * @return true if the point is contained within the polygon.
	 */
	public boolean containsPoint( GeoPoint point, boolean checkFloor) {
		// Compares the floor exactly against the first vertex. An empty polygon throws here when
		// checkFloor is true.
		if (checkFloor && point.getFloor() != ((GeoPoint) getPoints().get(0)).getFloor()) {
			return false;
		}

		double testx = point.getLongitude();
		double testy = point.getLatitude();
		int nvert = getPoints().size();
		boolean c = false;
		int i, j;
		// Even-odd ray casting: each edge crossed by a ray toward increasing longitude toggles c.
		// j trails i and starts at the last vertex, so the closing edge is tested too.
		for (i = 0, j = nvert - 1; i < getPoints().size(); j = i++) {
			double vertx_i = ((GeoPoint) getPoints().get(i)).getLongitude();
			double vertx_j = ((GeoPoint) getPoints().get(j)).getLongitude();
			double verty_i = ((GeoPoint) getPoints().get(i)).getLatitude();
			double verty_j = ((GeoPoint) getPoints().get(j)).getLatitude();

			// The first condition ensures verty_i != verty_j, so the division never divides by
			// zero.
			if (((verty_i > testy) != (verty_j > testy)) && (testx < (vertx_j - vertx_i) 
					* (testy - verty_i) / (verty_j - verty_i) + vertx_i))
				c = !c;
		}
		return c;
	}

	public double getArea() {
		return area;
	}

	public GeoPoint getCentroid() {
		// Computed on first request and cached afterwards.
		if (centroid == null) {
			computeCentroid();
		}
		return centroid;
	}

	public Integer getLevel() {
		return level;
	}

	public Bearing getLongestSegment() {
		return longestSegment;
	}

	public ArrayList getPoints() {
		return points;
	}

	/**
	 * Transform points of the polygon into vertexes and edges, in order to compose the slam map.
	 */
	public ArrayList toMarkers() {
		// A list of n points yields n-1 edges. Only the edges go into the list, each with fresh
		// random ids.
		ArrayList markers = new ArrayList();
		Vertex currentVertex;
		Vertex previousVertex = null;
		ListIterator iterator = points.listIterator();
		while (iterator.hasNext()) {
			currentVertex = new Vertex((GeoPoint) iterator.next(), UUID.randomUUID().toString());
			if (previousVertex != null) {
				markers.add(new Edge(previousVertex, currentVertex, Edge.EdgeType.INDOOR,
						UUID.randomUUID().toString(), Edge.NaoArea.UNKNOWN.code));
			}
			previousVertex = currentVertex;
		}

		return markers;
	}

	public double getMaxDistance() {
		return maxDistance;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return Whether this polygon has a name.
	 */
	public boolean hasName() {
		// The literal "null", in any case, counts as no name.
		return name != null && !name.equalsIgnoreCase("null");
	}

	/**
	 * @param widthPixels the output view width
	 * @param widthScale  the scale of the output
	 * @param onScreen    the GeoPoint for the centre of the view
	 * @param newScale    the new scale of the output
	 * @return whether the Polygon should be drawn on the current level, the Polygon is within the
	 * range of the bounds of the
	 * screen.
	 */
	public boolean isWithinRange( int widthPixels, float widthScale, GeoPoint onScreen, float newScale) {
		int length = labelWidth();
		// True only for a named polygon whose scaled longest edge is wider than its label but
		// narrower than the view, and whose label, centered at the centroid, starts within half
		// the view width of onScreen. length / 2 and widthPixels / 2 are integer divisions.
		return (maxDistance * newScale * 1 * widthScale) < widthPixels && length > 0
				&& (maxDistance * newScale * 1 * widthScale) > length && getCentroid()
				.distanceTo(onScreen) * newScale * widthScale - (length / 2) < (widthPixels / 2);
	}

	/**
	 * Sets the floor value of every point contained in this polygon as the given
	 * value.
	 *
	 * @param floor new floor
	 */
	public void setFloorForAll( double floor) {
		// Changes the GeoPoint objects themselves, so anyone else holding these points sees the
		// new floor.
		for (GeoPoint point : (ArrayList<GeoPoint>) points) {
			point.setFloor(floor);
		}
	}

	public void setLevel( int level) {
		this.level = level;
	}

	public void setName( String name) {
		this.name = name;
	}

	/**
	 * Constructor to set level and name.
	 */
	public Polygon(int level, String name, int type) {
		this.level = level;
		this.name = name;
		this.type = type;
		this.points = new ArrayList();
		this.maxDistance = 0;
		this.maxBearing = 0;
	}

	/**
	 * Constructor to set the level from a color string, and the name.
	 */
	public Polygon(String color, String name, int type) {
		this(parseColor(color), name, type);
	}

	/**
	 * Constructor for a floor's polygon: its name and level, null when it has none. The
	 * description is not kept.
	 */
	public Polygon(String name, String description, Integer level) {
		this(0, name, 0);
		this.level = level;
	}

}
