package anticheat;

/**
 * A recorded run of client movement samples, one entry per tick in every array, as the replay
 * analyses read it. The ground and sprint flags are optional (null when not recorded).
 */
public final class MotionCapture {

    public final String name;
    public final double[] x;
    public final double[] y;
    public final double[] z;
    public final float[] yaw;
    public final float[] pitch;
    public final long[] time;
    public final boolean[] onGround;
    public final boolean[] sprinting;

    /**
     * Every given array must hold one entry per sample; a length mismatch is refused so the
     * analyses can index all arrays by the same tick.
     */
    public MotionCapture(String name, double[] x, double[] y, double[] z, float[] yaw, float[] pitch,
                         long[] time, boolean[] onGround, boolean[] sprinting) {
        if (x == null || y == null || z == null || yaw == null || pitch == null || time == null) {
            throw new IllegalArgumentException("positions, rotations and times are required");
        }
        int n = x.length;
        if (y.length != n || z.length != n || yaw.length != n || pitch.length != n || time.length != n
                || (onGround != null && onGround.length != n)
                || (sprinting != null && sprinting.length != n)) {
            throw new IllegalArgumentException("every array needs " + n + " samples");
        }
        this.name = name;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.time = time;
        this.onGround = onGround;
        this.sprinting = sprinting;
    }

    /** Number of samples. */
    public int length() {
        return x.length;
    }
}
