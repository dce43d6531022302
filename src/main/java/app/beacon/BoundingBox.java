/*
 * Holds a rectangle as separate X and Y ranges, and intersects two of them by taking the larger
 * minimum and the smaller maximum on each axis.
 */
package app.beacon;

public class BoundingBox {

    public double minY = 0;
    public double maxY = 0;
    public double minX = 0;
    public double maxX = 0;

    public BoundingBox(double minX, double maxX, double minY, double maxY) {
        this.minY = minY;
        this.maxY = maxY;
        this.minX = minX;
        this.maxX = maxX;
    }

    /**
     * Boxes that do not overlap give min above max, e.g. X ranges 0..2 and 3..5 give 3..2.
     */
    public BoundingBox intersect(BoundingBox other) {
        double minX = Math.max(this.minX, other.minX);
        double maxX = Math.min(this.maxX, other.maxX);
        double minY = Math.max(this.minY, other.minY);
        double maxY = Math.min(this.maxY, other.maxY);
        return new BoundingBox(minX, maxX, minY, maxY);
    }
}
