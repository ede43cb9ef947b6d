package anticheat;

import com.alpha.ghostac.Main;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Fallback riding predictor, used by DomainSelector for a vehicle that no dedicated predictor
 * covers. How such a mount answers its rider is not modelled, so the move is predicted with plain
 * entity physics (PhysicsStep), from the simulated velocity or the vehicle's own server velocity,
 * whichever lands closer, under a wide tolerance.
 */
public final class RidingHandlerG implements Predictor {

    /** Wide on purpose: the rider's steering of an unknown mount is not predicted. */
    private static final double UNCERTAINTY = 0.3;
    private static final String MODE = "riding";

    @Override
    public MovementDomain domain() {
        return MovementDomain.VEHICLE;
    }

    @Override
    public boolean accepts(Player player, PlayerData data, PlayerInput input, PlayerState2 state) {
        if (player != null && player.isInsideVehicle()) {
            return player.getVehicle() != null;
        }
        return state != null && state.inVehicle;
    }

    @Override
    public MoveCheckResult predict(Player player, PlayerData data, Location from, Location to, PlayerState2 state) {
        if (data == null || from == null || to == null) {
            return MoveCheckResult.clean();
        }
        double actualX = to.getX() - from.getX();
        double actualY = to.getY() - from.getY();
        double actualZ = to.getZ() - from.getZ();
        // Without a valid simulation the observed move seeds it and is not judged.
        if (!data.isSimValid()) {
            data.setSimVelocity(actualX, actualY, actualZ);
            data.setLastSimUpdate(System.currentTimeMillis());
            return MoveCheckResult.clean().withPredicted(actualX, actualY, actualZ);
        }

        PhysicsMode physics = resolvePhysics(player, data);
        VehicleState vs = VehicleState.capture(player);
        boolean onGround = vs.riding && vs.vehOnGround;

        double[] predicted = PhysicsStep.tick(data.getSimVelX(), data.getSimVelY(), data.getSimVelZ(),
                onGround, physics);
        if (vs.riding) {
            double[] fromVehicle = PhysicsStep.tick(vs.vehX, vs.vehY, vs.vehZ, onGround, physics);
            if (distance(fromVehicle, actualX, actualY, actualZ) < distance(predicted, actualX, actualY, actualZ)) {
                predicted = fromVehicle;
            }
        }

        data.setSimVelocity(predicted[0], predicted[1], predicted[2]);
        data.incrementSimTicks();

        double deviation = PhysicsMath.reportDeviation(predicted[0], predicted[1], predicted[2],
                actualX, actualY, actualZ, UNCERTAINTY);
        return new MoveCheckResult(deviation, UNCERTAINTY, MODE, UNCERTAINTY, true)
                .withPredicted(predicted[0], predicted[1], predicted[2]);
    }

    private static double distance(double[] p, double x, double y, double z) {
        double dx = x - p[0];
        double dy = y - p[1];
        double dz = z - p[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static PhysicsMode resolvePhysics(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        if (plugin == null || plugin.getProtocolVersionAdapter() == null) {
            return PhysicsMode.MODERN;
        }
        ProtocolAdapter.ProtocolProfile profile = plugin.getProtocolVersionAdapter().getProfile(player, data);
        return profile != null && profile.physics != null ? profile.physics : PhysicsMode.MODERN;
    }
}
