/*
 * Describes one portal as a box of blocks in a source dimension, together with a target dimension
 * and an optional Nether-portal visual, and tests whether a point lies inside that box.
 */
package id.renvetia.lobbysystems;

public final class PortalDefinition {
    public String sourceDimension;
    /**
     * min and max are opposite corners in any order, and every use sorts each axis first.
     */
    public PortalPoint min;
    public PortalPoint max;
    public String targetDimension;
    public String visualMode = "none";
    public String visualAxis = null;

    public PortalDefinition() {
    }

    public PortalDefinition(String sourceDimension, PortalPoint min, PortalPoint max, String targetDimension) {
        this(sourceDimension, min, max, targetDimension, "none", null);
    }

    public PortalDefinition(String sourceDimension, PortalPoint min, PortalPoint max, String targetDimension,
                            String visualMode, String visualAxis) {
        this.sourceDimension = sourceDimension;
        this.min = min;
        this.max = max;
        this.targetDimension = targetDimension;
        this.visualMode = visualMode;
        this.visualAxis = visualAxis;
    }

    public boolean hasNetherPortalVisual() {
        return "nether_portal".equalsIgnoreCase(visualMode);
    }

    public boolean contains(double x, double y, double z) {
        if (min == null || max == null) {
            return false;
        }
        int minX = Math.min(min.x, max.x);
        int minY = Math.min(min.y, max.y);
        int minZ = Math.min(min.z, max.z);
        int maxX = Math.max(min.x, max.x);
        int maxY = Math.max(min.y, max.y);
        int maxZ = Math.max(min.z, max.z);
        // Corners are inclusive block coordinates, so the upper bound is max+1: corners x=5 and
        // x=3 accept 3.0 <= x < 6.0.
        return x >= minX && x < maxX + 1.0
                && y >= minY && y < maxY + 1.0
                && z >= minZ && z < maxZ + 1.0;
    }

    public double centerX() {
        // Midpoint of the covered blocks, e.g. x from 3 to 5 gives (3+5+1)/2 = 4.5; min and max
        // must both be set.
        return (Math.min(min.x, max.x) + Math.max(min.x, max.x) + 1.0) / 2.0;
    }

    public double centerY() {
        // Uses the bottom of the box lifted by 0.1, not its vertical middle.
        return Math.min(min.y, max.y) + 0.1;
    }

    public double centerZ() {
        return (Math.min(min.z, max.z) + Math.max(min.z, max.z) + 1.0) / 2.0;
    }
}
