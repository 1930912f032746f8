package id.renvetia.lobbysystems;

/**
 * A block corner of a portal region, stored by Gson in portals.json through PortalDefinition.
 */
public final class PortalPoint {
    public int x;
    public int y;
    public int z;

    public PortalPoint(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
