package id.renvetia.lobbysystems;

/**
 * A remembered place in one dimension, stored by Gson in player.json through PositionManager.
 */
public final class PlayerPosition {
    public double x;
    public double y;
    public double z;
    public float yaw;
    public float pitch;

    public PlayerPosition(double x, double y, double z, float yaw, float pitch) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }
}
