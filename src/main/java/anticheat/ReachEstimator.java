/*
 * Estimates the largest horizontal speed that movement state allows. The base prediction is the
 * previous ground speed times friction plus an acceleration. The acceleration comes from the
 * movement attribute, the cube of friction and sprinting. Alternative predictions for a recently
 * toggled sprint state or a changed friction replace the base only when larger. A fixed
 * per-sprint-state bonus is then added on a fresh landing.
 */
package anticheat;

public final class ReachEstimator
{
    /**
     * Holds the inputs in final fields, set once by the constructor.
     */
    public static final class MotionContext
    {
        public final double groundReferenceH;
        public final double frictionFrom;
        public final double frictionTo;
        public final double movementSpeedAttr;
        public final boolean isSprinting;
        public final boolean sprintStateRecentlyToggled;
        public final boolean freshLanding;

        public MotionContext(double gh, double fFrom, double fTo, double mov, boolean sprinting, boolean sprintStateToggled, boolean fresh)
        {
            this.groundReferenceH = gh;
            this.frictionFrom = fFrom;
            this.frictionTo = fTo;
            this.movementSpeedAttr = mov;
            this.isSprinting = sprinting;
            this.sprintStateRecentlyToggled = sprintStateToggled;
            this.freshLanding = fresh;
        }
    }

    private ReachEstimator()
    {
    }

    private static double computeAcceleration(double movementSpeedAttr, double friction, boolean sprinting)
    {
        // Acceleration scales with the inverse cube of friction, so halving friction multiplies it
        // by 8. A friction of zero divides by zero.
        double baseline = Double.longBitsToDouble(0x3bb43604d44aeb9dL ^ 0x470e3b5f5bc9f7aL) / (friction * friction * friction);
        double accel = movementSpeedAttr * baseline;
        accel = sprinting ? accel * Double.longBitsToDouble(0xb5ec85c55560af58L ^ 0x8a18490999ac6395L) : accel;
        return accel;
    }

    private static double predictSpeed(double groundSpeed, double friction, double accel)
    {
        // For example, a speed of 0.3 with friction 0.5 and accel 0.1 gives 0.15 + 0.1 = 0.25.
        double base = groundSpeed * friction;
        base += accel;
        return base;
    }

    public static double bestCaseExpected(MotionContext c)
    {
        double altH = c.groundReferenceH;
        double friction = c.frictionFrom;
        double move = c.movementSpeedAttr;
        double best = predictSpeed(altH, friction, computeAcceleration(move, c.frictionFrom, c.isSprinting));
        if (c.sprintStateRecentlyToggled)
        {
            // the sprint state may still be the opposite one
            double altMove = c.movementSpeedAttr;
            // Only sprinting is flipped, while friction and the movement attribute stay the same.
            double altAccel = computeAcceleration(altMove, c.frictionFrom, !c.isSprinting);
            double altFriction = c.frictionFrom;
            double alt = predictSpeed(c.groundReferenceH, altFriction, altAccel);
            best = Math.max(best, alt);
        }

        // When the friction change exceeds a small tolerance, the destination friction is used for
        // both the carry-over and the acceleration.
        if (Math.abs(c.frictionTo - c.frictionFrom) > Double.longBitsToDouble(0xca23b8a281559a0aL ^ 0xf573daef53a433f6L)){
            double toAccel = computeAcceleration(c.movementSpeedAttr, c.frictionTo, c.isSprinting);
            double toSpeed = predictSpeed(c.groundReferenceH, c.frictionTo, toAccel);
            best = Math.max(best, toSpeed);
        }
        // The landing bonus is added after all the maxima, so it applies to whichever case won.
        if (c.freshLanding){
            double boost;
            if (c.isSprinting){
                boost = Double.longBitsToDouble(0xc837a505677cb5d7L ^ 0xf7a91d548cf9ab6fL);
            }
            else {
                boost = Double.longBitsToDouble(0x300d0fd2da33edffL ^ 0xf83b78331b6f347L);
            }
            best += boost;
        }
        return best;
    }

}
