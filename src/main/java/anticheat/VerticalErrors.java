package anticheat;

/**
 * vertical prediction error with landing forgiveness applied.
 */
public final class VerticalErrors {

    private VerticalErrors() {}

    public static double verticalError(double clientDy, double serverDy,
                                       double noise, double airTicks) {
        return PhysicsMath.applyLandingForgiveness(clientDy, serverDy, noise, airTicks);
    }
}
