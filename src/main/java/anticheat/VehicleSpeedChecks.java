package anticheat;

/**
 * Helpers for vehicle surface-motion and ground-spoof checks.
 */
final class VehicleSpeedChecks
{
    
    static double SURFACE_SPEED;
    static double MICRO_SPEED;
    static double SURFACE_BUFFER;
    static double MICRO_BUFFER;
    static double GROUND_SPOOF_BUFFER;

    private VehicleSpeedChecks() {}

    /**
     * Checks whether there is almost no vertical movement while the horizontal speed is above the limit.
     */
    static boolean surfaceMotion(double actualY, double speed) {
        if (Math.abs(actualY) < 0.012) {
            return speed > 0.08;
        }
        return false;
    }

    /**
     * Checks whether a micro vertical shift with sufficient horizontal movement occurred.
     */
    static boolean microShift(double actualY, double speed) {
        double absDeltaY = Math.abs(actualY);
        if (absDeltaY > 4.0E-4) {
            absDeltaY = Math.abs(actualY);
            double base = 0.0025;
            if (absDeltaY < base) {
                return speed > 0.05;
            }
        }
        return false;
    }

    /**
     * Determines how much the ground-spoof suspicion should increase.
     */
    static double jesusBufferAdd(boolean groundSpoof, boolean microShift) {
        if (groundSpoof) {
            return 2.8;
        }
        return microShift ? 2.4 : 2.2;
    }
}
