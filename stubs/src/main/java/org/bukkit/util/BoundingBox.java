// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.util;

/** An axis-aligned box; expand, shift and union change this box and return it. */
public class BoundingBox implements Cloneable {
    private double minX;
    private double minY;
    private double minZ;
    private double maxX;
    private double maxY;
    private double maxZ;

    /** The corners may be given in any order. */
    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        resize(x1, y1, z1, x2, y2, z2);
    }

    /** A box around a center, reaching x, y and z out from it on each side. */
    public static BoundingBox of(Vector center, double x, double y, double z) {
        return new BoundingBox(center.getX() - x, center.getY() - y, center.getZ() - z,
                center.getX() + x, center.getY() + y, center.getZ() + z);
    }

    private BoundingBox resize(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
        return this;
    }

    public double getMinX() {
        return minX;
    }

    public double getMinY() {
        return minY;
    }

    public double getMinZ() {
        return minZ;
    }

    public double getMaxX() {
        return maxX;
    }

    public double getMaxY() {
        return maxY;
    }

    public double getMaxZ() {
        return maxZ;
    }

    public double getWidthX() {
        return maxX - minX;
    }

    public double getWidthZ() {
        return maxZ - minZ;
    }

    public double getHeight() {
        return maxY - minY;
    }

    public double getCenterX() {
        return minX + getWidthX() / 2;
    }

    public double getCenterY() {
        return minY + getHeight() / 2;
    }

    public double getCenterZ() {
        return minZ + getWidthZ() / 2;
    }

    /** Grows every side by the same amount (a negative amount shrinks it). */
    public BoundingBox expand(double amount) {
        return expand(amount, amount, amount);
    }

    /** Grows both sides of each axis by the amount given for that axis. */
    public BoundingBox expand(double x, double y, double z) {
        return resize(minX - x, minY - y, minZ - z, maxX + x, maxY + y, maxZ + z);
    }

    public BoundingBox shift(double x, double y, double z) {
        return resize(minX + x, minY + y, minZ + z, maxX + x, maxY + y, maxZ + z);
    }

    /** Grows this box to also enclose the other. */
    public BoundingBox union(BoundingBox o) {
        return resize(Math.min(minX, o.minX), Math.min(minY, o.minY), Math.min(minZ, o.minZ),
                Math.max(maxX, o.maxX), Math.max(maxY, o.maxY), Math.max(maxZ, o.maxZ));
    }

    /** Whether the point is inside; the min faces count as inside, the max faces do not. */
    public boolean contains(double x, double y, double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }

    /** Whether the two boxes share some volume; boxes that only touch do not overlap. */
    public boolean overlaps(BoundingBox o) {
        return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ;
    }

    /**
     * Traces a ray from start along direction for up to maxDistance (in blocks) and gives the first point of
     * this box it reaches, or null. A ray that starts inside the box hits at its start.
     */
    public RayTraceResult rayTrace(Vector start, Vector direction, double maxDistance) {
        if (direction.lengthSquared() == 0 || maxDistance < 0) {
            return null;
        }
        Vector d = direction.clone().normalize();
        double[] s = {start.getX(), start.getY(), start.getZ()};
        double[] dir = {d.getX(), d.getY(), d.getZ()};
        double[] min = {minX, minY, minZ};
        double[] max = {maxX, maxY, maxZ};
        double tNear = Double.NEGATIVE_INFINITY;
        double tFar = Double.POSITIVE_INFINITY;
        for (int axis = 0; axis < 3; axis++) {
            if (dir[axis] == 0) {
                if (s[axis] < min[axis] || s[axis] > max[axis]) {
                    return null;
                }
                continue;
            }
            double t1 = (min[axis] - s[axis]) / dir[axis];
            double t2 = (max[axis] - s[axis]) / dir[axis];
            tNear = Math.max(tNear, Math.min(t1, t2));
            tFar = Math.min(tFar, Math.max(t1, t2));
        }
        if (tNear > tFar || tFar < 0) {
            return null;
        }
        double t = Math.max(tNear, 0);
        if (t > maxDistance) {
            return null;
        }
        return new RayTraceResult(start.clone().add(d.multiply(t)));
    }

    @Override
    public BoundingBox clone() {
        try {
            return (BoundingBox) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BoundingBox)) {
            return false;
        }
        BoundingBox b = (BoundingBox) o;
        return minX == b.minX && minY == b.minY && minZ == b.minZ && maxX == b.maxX && maxY == b.maxY && maxZ == b.maxZ;
    }

    @Override
    public int hashCode() {
        int h = Double.hashCode(minX);
        h = 31 * h + Double.hashCode(minY);
        h = 31 * h + Double.hashCode(minZ);
        h = 31 * h + Double.hashCode(maxX);
        h = 31 * h + Double.hashCode(maxY);
        return 31 * h + Double.hashCode(maxZ);
    }

    @Override
    public String toString() {
        return "BoundingBox [minX=" + minX + ", minY=" + minY + ", minZ=" + minZ + ", maxX=" + maxX + ", maxY=" + maxY
                + ", maxZ=" + maxZ + "]";
    }
}
