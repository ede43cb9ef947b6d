package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class VehiclePredictionCheck implements Predictor {

    private static final String[] vehicleTypeMarkers = {
        new String(decode(""), StandardCharsets.UTF_8),
        new String(decode(""), StandardCharsets.UTF_8),
        new String(decode(""), StandardCharsets.UTF_8),
        new String(decode(""), StandardCharsets.UTF_8),
        new String(decode(""), StandardCharsets.UTF_8),
        new String(decode(""), StandardCharsets.UTF_8),
        new String(decode(""), StandardCharsets.UTF_8),
        new String(decode(""), StandardCharsets.UTF_8)
    };

    @Override
    public MovementDomain domain() {
        return MovementDomain.VEHICLE;
    }

    @Override
    public boolean accepts(Player player, PlayerData data, PlayerInput input, PlayerState2 state) {
        Entity vehicle = vehicle(player);
        if (vehicle == null) return false;
        String type = vehicle.getType().name();
        return type.contains(vehicleTypeMarkers[0])
                || type.contains(vehicleTypeMarkers[1])
                || type.contains(vehicleTypeMarkers[2])
                || type.contains(vehicleTypeMarkers[3])
                || type.contains(vehicleTypeMarkers[4])
                || type.contains(vehicleTypeMarkers[5]);
    }

    @Override
    public MoveCheckResult predict(Player player, PlayerData data, Location from, Location to, PlayerState2 state) {
        double realDX = to.getX() - from.getX();
        double realDY = to.getY() - from.getY();
        double realDZ = to.getZ() - from.getZ();

        if (!data.isSimValid()) {
            data.setSimVelocity(realDX, realDY, realDZ);
            data.setLastSimUpdate(System.currentTimeMillis());
            return MoveCheckResult.clean().withPredicted(realDX, realDY, realDZ);
        }

        // Resolve the client's base physics mode for this player.
        PhysicsMode physics = resolvePhysicsMode(player, data);
        VehicleState vs = VehicleState.capture(player);
        boolean onGround = vs.riding ? vs.vehOnGround : false;

        // Predict from the stored simulated velocity, once without and once with a jump.
        double[] predPlayer = GroundMovement.tick(
                data.getSimVelX(), data.getSimVelY(), data.getSimVelZ(),
                onGround, false, physics);
        double[] predJump = GroundMovement.tick(
                data.getSimVelX(), data.getSimVelY(), data.getSimVelZ(),
                onGround, true, physics);

        double bestDist = distance3D(realDX - predPlayer[0], realDY - predPlayer[1], realDZ - predPlayer[2]);
        double[] bestPred = predPlayer;

        double jumpDist = distance3D(realDX - predJump[0], realDY - predJump[1], realDZ - predJump[2]);
        if (jumpDist < bestDist) {
            bestDist = jumpDist;
            bestPred = predJump;
        }

        // Also predict from the vehicle's own motion and keep it when it fits the real movement better.
        if (vs.riding) {
            double[] predVehicle = GroundMovement.tick(
                    vs.vehX, vs.vehY, vs.vehZ,
                    onGround, false, physics);
            double vDist = distance3D(realDX - predVehicle[0], realDY - predVehicle[1], realDZ - predVehicle[2]);
            if (vDist < bestDist) bestPred = predVehicle;
        }

        data.setSimVelocity(bestPred[0], bestPred[1], bestPred[2]);
        data.incrementSimTicks();

        // Tolerance widens with ping variance, up to a cap.
        double baseTolerance = 0.12;
        double maxTolerance = 0.08;
        double pingRef = 500.0;
        double tolerance;
        double swing = data.getPingVariance();
        double widen = Math.min(maxTolerance, swing / pingRef);
        tolerance = baseTolerance + widen;
        data.setBuffer(vehicleTypeMarkers[6], tolerance);

        double deviation = DeviationReporter.reportDeviation(
                bestPred[0], bestPred[1], bestPred[2],
                realDX, realDY, realDZ,
                tolerance);

        MoveCheckResult result = new MoveCheckResult(
                deviation,
                tolerance,
                vehicleTypeMarkers[7],
                tolerance,
                true);
        return result.withPredicted(bestPred[0], bestPred[1], bestPred[2]);
    }

    private static Entity vehicle(Player player) {
        return (player != null && player.isInsideVehicle()) ? player.getVehicle() : null;
    }

    private static PhysicsMode resolvePhysicsMode(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        if (plugin == null || plugin.getProtocolVersionAdapter() == null) {
            return PhysicsMode.MODERN;
        }
        ProtocolAdapter.ProtocolProfile profile = plugin.getProtocolVersionAdapter().getProfile(player, data);
        return profile != null && profile.physics != null ? profile.physics : PhysicsMode.MODERN;
    }

    private static double distance3D(double x, double y, double z) {
        return Math.sqrt(x * x + y * y + z * z);
    }

    // XORs the Base64-decoded bytes with a 16-byte keystream from a linear congruential generator.
    private static byte[] decode(String s) {
        byte[] bytes = Base64.getDecoder().decode(s);
        int length = bytes.length;
        byte[] key = new byte[16];
        int seed = 1317808854;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (bytes[i] ^ key[i % 16]);
        }
        return bytes;
    }
}
