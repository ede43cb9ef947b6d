package anticheat;

/** Checks the vertical movement of positional packets sent around an attack.
 *  Each airborne packet inside the attack window is compared with the step
 *  predicted from the packet before it; packets whose vertical change cannot
 *  be explained are counted. The result is {@link #NONE} when every transition
 *  is explained, {@link #BURST} when at least two positional packets fall
 *  inside the window, and {@link #SINGLE} otherwise. */
public final class JumpAnalyzer {

    public static final long TIGHT_WINDOW_MS = 20L;
    public static double MAX_OFFSET;
    public static final int NONE = 0;
    public static final int SINGLE = 1;
    public static final int BURST = 2;
    private static double GRAVITY;
    private static double DRAG;
    private static double maxFallSpeed;
    private static double jumpImpulse;
    private static double groundSnapDistance;
    private static double airControl;
    private static double landingTolerance;
    private static final long continuityWindowMs = 200L;

    private JumpAnalyzer() {
    }

    public static boolean transitionExplained(double prevDy, boolean prevGround, double dy, boolean ground) {
        if (prevGround && ground) {
            return true;
        }
        if (prevGround) {
            if (dy >= Double.longBitsToDouble(0x85612cc0f9292a04L ^ 0xbab8b55960b0b39eL)
                    && dy <= Double.longBitsToDouble(0x4bce020afa6c0947L ^ 0x7420646c9c0a6f21L)) {
                return true;
            }
            return Math.abs(dy - Double.longBitsToDouble(0x6827614834cdc790L ^ 0xd793734d88cc64feL))
                    <= Double.longBitsToDouble(0x35af346ee4e795b3L ^ 0xadf562336163c4fL);
        }
        // Vertical step predicted from the previous airborne step
        final double expected = (prevDy - Double.longBitsToDouble(0x3ea381a7da986a47L ^ 0x117fb469d367e3cL))
                * Double.longBitsToDouble(0xd2c18e05d606ef3aL ^ 0xed2ed22d23c46066L);
        // On landing only a lower bound applies, since ground contact can cut the fall short.
        if (ground) {
            return dy >= expected - Double.longBitsToDouble(0x61f1bc4a27d63c88L ^ 0x5e75c6ab607828f3L);
        }
        return Math.abs(dy - expected) <= Double.longBitsToDouble(0x72d16282983e9822L ^ 0x4d551863df908c59L);
    }

    public static int analyze(final double[] dy, final boolean[] ground, final long[] time,
                               final boolean[] positional, final int count, final long attackTimeMs, final long windowMs) {
        boolean havePrev = false;
        double prevDy = 0.0;
        boolean prevGround = true;
        long prevTime = 0L;
        int inWindow = 0;
        int unexplained = 0;
        for (int i = 0; i < count; i++) {
            if (positional[i]) {
                // A negative age means the packet came after the attack, so it is excluded; both
                // window ends are inclusive, e.g. attack 1000, window 50 keeps times 950 to 1000.
                long age = attackTimeMs - time[i];
                boolean within = age >= 0L && age <= windowMs;
                if (within) {
                    inWindow++;
                    // Grounded packets, the first positional packet and steps beyond the magnitude
                    // bound are never counted.
                    if (havePrev && !ground[i]
                            && Math.abs(dy[i]) <= Double.longBitsToDouble(0x48a23ac5ae0c987L ^ 0x3b56ef60962c054aL)) {
                        // A long gap since the previous packet restarts the prediction from the ground
                        boolean continuous = time[i] - prevTime <= continuityWindowMs;
                        double fromDy = continuous ? prevDy : 0.0;
                        boolean fromGround = continuous ? prevGround : true;
                        if (!transitionExplained(fromDy, fromGround, dy[i], ground[i])) {
                            unexplained++;
                        }
                    }
                }
                // The previous state advances on every positional packet, even outside the window,
                // so the first in-window packet is predicted from the one just before the window.
                havePrev = true;
                prevDy = dy[i];
                prevGround = ground[i];
                prevTime = time[i];
            }
        }
        if (unexplained <= 0) {
            return NONE;
        }
        // The choice between the two depends on in-window packets, not on how many were
        // unexplained.
        return inWindow >= 2 ? BURST : SINGLE;
    }
}
