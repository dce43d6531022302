/*
 * Models an edge of a routing graph between two Vertex ends, with an id, an integer weight and an
 * EdgeType. Construction and each setFrom or setTo call register the edge in the edge lists of
 * both ends, and detach removes it, so each vertex's list matches the edges that point to it. The
 * geometry uses the ends' GeoPoint positions, with longitude as x, latitude as y and the floor
 * value as height. intersectWith and findIntersections find crossings with other edges,
 * projectOnto finds the nearest point on the segment, and the level queries compare end heights
 * and level ids.
 */
package app.beacon;

import app.json.GeoMath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

public class Edge {
	private String id;
	private int weight;

	private EdgeType type;

    private Vertex from;
    private Vertex to;

	public enum EdgeType {
		INDOOR(0),
		OUTDOOR(1),
		BUILDING_TRANSITION(2),
		FLOOR_TRANSITION(3);

		public final int code;

		EdgeType(int code) {
			this.code = code;
		}

		/**
		 * Linear search over the constants; a code that matches none returns null rather than
		 * throwing.
		 */
		public static EdgeType fromCode(int code) {
			for (EdgeType current : values()) {
				if (current.code == code) return current;
			}
			return null;
		}
	}

	public enum NaoArea {
		UNKNOWN (-1),
		NAO_INDOOR (16),
		NAO_OUTDOOR (7);

		public final int code;

		NaoArea(int code) {
			this.code = code;
		}

	}
	
         public Edge(Vertex from, Vertex to, EdgeType type, String id, int weight) {
		 // A null or empty id is replaced with a random UUID string, so every edge has a non-empty
		 // id; findIntersections relies on ids to skip the edge itself.
		 this.id = ((id == null) || (id.isEmpty())) ? UUID.randomUUID().toString() : id;
		 this.type = type;
		 this.from = from;
		 this.to = to;
		 this.weight = weight;
		 attach();
     }

	 private void attach() {
		 from.addEdge(this);
		 to.addEdge(this);
	 }

	 /**
	  * The weight holds the edge's NAO area code (see NaoArea).
	  */
	 public int getNaoArea() {
		 return getWeight();
	 }

	 public int getWeight() {
	 	return weight;
	 }

	 public String getId() {
		 return id;
	 }

	 public double getLength() {
        return (from.getPosition().distanceTo(to.getPosition()));
     }

	public Vertex getFrom() {
		return from;
	}

	public Vertex getTo() {
		return to;
	}

	/**
	 * Returns the end opposite self, compared by reference, or null when self is neither end.
	 */
	public Vertex getOther(Vertex self) {
		Vertex res = from;
		if (res == self) {
			res = to;
		} else {
			if (to != self) res = null;
		}
		return res;
	}

	public EdgeType getType() {
		return type;
	}

	/**
	 * Returns the end lying on the given level whose opposite end is lower, that is, the end the
	 * edge goes down from; from is tested first, and an edge with equal end heights gives null.
	 */
	public Vertex findLowerEndOn(LevelNode level) {
	    if ((from.isOnLevel(level)) && (to.getHeight() < (from.getHeight()))) return from;
	    if ((to.isOnLevel(level)) && (from.getHeight() < (to.getHeight()))) return to;
	    return null;
    }

    /**
     * Mirror of findLowerEndOn: returns the end on the level whose opposite end is higher, and
     * null for flat edges.
     */
    public Vertex findHigherEndOn(LevelNode level) {
        if ((from.isOnLevel(level)) && (to.getHeight() > (from.getHeight()))) return from;
        if ((to.isOnLevel(level)) && (from.getHeight() > (to.getHeight()))) return to;
        return null;
    }

	public boolean hasVertexNamed(String vertexName) {
		return (from.getName().equals(vertexName) || to.getName().equals(vertexName));
	}

	/**
	 * Edges that span levels never intersect here. If any end of this edge is close to any end of
	 * other, the position of this edge's matching end is returned as the shared point. Otherwise
	 * the two infinite lines are intersected, and the point is kept only if it passes the range
	 * tests below.
	 */
	public GeoPoint intersectWith(Edge other) {
		Vertex tempFrom = null;
		if ((spansLevels()) || (other.spansLevels())) {
			return null;
		} else {
		    double x1;
            double y1;
            double x2;
            double y2;
			double x3;
			double y3;
			double x4;
			double y4;
		    if (from.getPosition().isCloseTo(other.from.getPosition())) {
		        tempFrom = from;
            } else {
				if (to.getPosition().isCloseTo(other.from.getPosition())) {
					tempFrom = to;
				} else {
					if (from.getPosition().isCloseTo(other.to.getPosition())) {
						tempFrom = from;
					} else {
						if (to.getPosition().isCloseTo(other.to.getPosition())) {
							tempFrom = to;
						} else {
							x1 = from.getPosition().getLongitude();
							y1 = from.getPosition().getLatitude();
							x2 = to.getPosition().getLongitude();
							y2 = to.getPosition().getLatitude();
							x3 = other.from.getPosition().getLongitude();
							y3 = other.from.getPosition().getLatitude();
							x4 = other.to.getPosition().getLongitude();
							y4 = other.to.getPosition().getLatitude();

							// Zero means the lines are parallel or collinear, and the method
							// returns null. Example: this edge from (0,0) to (2,2) and other from
							// (0,2) to (2,0) give detT = -8, detT1 = 0 and detT2 = -4, so px = 1
							// and py = 1.
							double detT = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
							if (detT != 0) {
								double detT1 = (x1*y2 - y1*x2);
								double detT2 = (x3*y4 - y3*x4);
								double px = (detT1*(x3-x4) - (x1-x2)*detT2)/detT;
								double py = (detT1*(y3-y4) - (y1-y2)*detT2)/detT;
								GeoPoint result = new GeoPoint(px, py, from.getPosition().getFloor());
								// Accepted when px lies within both edges' longitude ranges and, for an
								// edge whose ends share their longitude, py within its latitude range.
								if ((px >= (Math.min(x1, x2))) && (px <= (Math.max(x1,x2))) && (px >= (Math.min(x3, x4))) && (px <= (Math.max(x3,x4)))
										&& (x1 != x2 || ((py >= (Math.min(y1, y2))) && (py <= (Math.max(y1,y2))))) && (x3 != x4 || ((py >= (Math.min(y3, y4))) && (py <= (Math.max(y3,y4)))))) return result;
								// Fallback for a point that lands slightly outside the other edge:
								// it is accepted when it lies in this edge's bounding box and is
								// close to one of the other edge's ends.
								if ((px >= (Math.min(x1, x2))) && (px <= (Math.max(x1,x2))) && (py >= (Math.min(y1, y2))) && (py <= (Math.max(y1,y2))))
								{
									if ((result.isCloseTo(other.from.getPosition())) || (result.isCloseTo(other.to.getPosition()))) return result;
								}

								// Symmetric fallback inside the other edge's bounding box; a point
								// within its longitude range but outside its latitude range is
								// rejected at once.
								if ((px >= (Math.min(x3, x4))) && (px <= (Math.max(x3,x4))))
								{
									if ((py >= (Math.min(y3, y4))) && (py <= (Math.max(y3,y4))))
									{
										if ((result.isCloseTo(from.getPosition())) || (result.isCloseTo(to.getPosition()))) return result;
									}
									else
									{
										return null;
									}
								}
							}
							return null;
						}
					}
				}
		    }
        }
		// Reached only when one of the close-end checks above set tempFrom.
		return tempFrom.getPosition();
    }

    /**
     * Adds a PositionReading for each other edge that intersectWith accepts, skipping edges by
     * matching id. The list is then sorted with DistanceComparator relative to this edge's start.
     */
    public ArrayList findIntersections(ArrayList allEdges) {

        ArrayList result = new ArrayList();

        for (Edge otherEdge : (ArrayList<Edge>) allEdges) {
            if (otherEdge.getId().equals(id)) continue;
            GeoPoint mutualPoint = intersectWith(otherEdge);
            if (mutualPoint != null) result.add(new PositionReading(mutualPoint,otherEdge));
        }
        Collections.sort(result, new DistanceComparator(from.getPosition()));
        return result;
    }

	/**
	 * The ends' floor values are compared exactly, so any difference counts as spanning levels.
	 */
	public boolean spansLevels() {
		return (from.getHeight() != to.getHeight());
	}

	public boolean isOnLevelOf(LevelNode levelNode) {
        return from.isOnLevel(levelNode) && to.isOnLevel(levelNode);
    }

	public GeoPoint projectOnto(GeoPoint target) {

		// =========================================================================
		// Nearest point on a line
		// =========================================================================

		double lineLongitude1 = from.getPosition().getLongitude();
		double lineLatitude1 = from.getPosition().getLatitude();
		double lineHeight1 = from.getPosition().getFloor();

		double lineLongitude2 = to.getPosition().getLongitude();
		double lineLatitude2 = to.getPosition().getLatitude();
		double lineHeight2 = to.getPosition().getFloor();

		double targetLongitude = target.getLongitude();
		double targetLatitude = target.getLatitude();
		double targetHeight = target.getFloor();

		double targetDeltaLongitude = targetLongitude - lineLongitude1;
		double targetDeltaLatitude = targetLatitude - lineLatitude1;
		double targetDeltaHeight = targetHeight - lineHeight1;

		double lineDeltaLongitude = lineLongitude2 - lineLongitude1;
		double lineDeltaLatitude = lineLatitude2 - lineLatitude1;
		double lineDeltaHeight = lineHeight2 - lineHeight1;

		// This is the squared length, so dividing the dot product by it gives the projection
		// fraction t directly.
		double lineLength = GeoMath.square(lineDeltaLongitude) + GeoMath.square(lineDeltaLatitude) + GeoMath.square(lineDeltaHeight);

		double dot = (targetDeltaLongitude * lineDeltaLongitude) + (targetDeltaLatitude * lineDeltaLatitude) + (targetDeltaHeight * lineDeltaHeight);

		// A zero-length edge uses t = 0 and returns its start, and clamping keeps the result on
		// the segment. Example: from (0,0,0) to (10,0,0) with target (4,3,0) gives dot 40, squared
		// length 100, t = 0.4 and point (4,0,0). A target at (15,2,0) gives t = 1.5, which is
		// clamped to 1, giving (10,0,0).
		double t = (lineLength != 0) ? (dot / lineLength) : 0;
		t = GeoMath.clamp(t, 0.0D, 1.0D);

		return new GeoPoint(lineLongitude1 + t * lineDeltaLongitude, lineLatitude1 + t * lineDeltaLatitude, lineHeight1 + t * lineDeltaHeight);
	}

	/**
	 * Replaces from when it is other by reference; in every other case to is replaced.
	 */
	public void replaceVertex(Vertex other, Vertex with) {
		if (from == other) {
			setFrom(with);
		} else {
			setTo(with);
		}
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	/**
	 * Detaching before the change and attaching after it moves the edge from the old vertex's list
	 * to the new one's.
	 */
	public void setFrom(Vertex from) {
		detach();
		this.from = from;
		attach();
	}

	public void setTo(Vertex to) {
		detach();
		this.to = to;
		attach();
	}

	public void setType(EdgeType type) {
		this.type = type;
	}

	public void detach() {
		to.removeEdge(this);
		from.removeEdge(this);
	}

}
