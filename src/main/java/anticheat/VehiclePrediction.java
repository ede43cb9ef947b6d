/*
 * Predicts the per-tick movement of a player riding a vehicle whose entity type name contains the
 * first decoded label, and scores the real position change against it. `accepts` decides whether
 * this predictor applies at all. `predict` reads the simulated velocity stored in `PlayerData` and
 * writes a new one back, so each call builds on the velocity left by the previous call. Physics
 * rules come from the player's protocol profile.
 */
package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class VehiclePrediction implements Predictor {

    /**
     * These entries are decoded once, at class load. Index 0 is matched against the vehicle type
     * name, index 1 names the buffer set in `predict`, and index 2 is passed into the result.
     */
    private static final String[] labels = new String[] {
        new String(decodeXorBase64("NuR4M80="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("JsxYI+9CNJqJSNkfj1c="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("FsRYE+0="), StandardCharsets.UTF_8)
    };

    @Override
    public MovementDomain domain() {
        return MovementDomain.VEHICLE;
    }

    @Override
    public boolean accepts(
            Player player,
            PlayerData data,
            PlayerInput input,
            PlayerState2 state) {
        // Rejecting a null or unmounted player here means `getVehicle` is only reached for a
        // rider.
        if (player == null || !player.isInsideVehicle()) return false;
        Entity vehicle = player.getVehicle();
        // This is a case-sensitive substring test on the entity type's enum constant name.
        return vehicle != null && vehicle.getType().name().contains(labels[0]);
    }

    @Override
    public MoveCheckResult predict(
            Player player,
            PlayerData data,
            Location from,
            Location to,
            PlayerState2 state) {

        double actualX = to.getX() - from.getX();
        double actualY = to.getY() - from.getY();
        double actualZ = to.getZ() - from.getZ();

        // When no valid simulation exists, the real delta becomes the stored velocity and the move
        // passes unchecked, which seeds the next call.
        if (!data.isSimValid()) {
            data.setSimVelocity(actualX, actualY, actualZ);
            data.setLastSimUpdate(System.currentTimeMillis());
            return MoveCheckResult.clean().withPredicted(actualX, actualY, actualZ);
        }

        PhysicsMode physics = resolvePhysics(player, data);

        // simulate the next tick without input, with a jump, and with a jump plus boost,
        // then keep whichever candidate matches the actual movement best

        VehicleState current   = VehicleState.capture(player);
        // The vehicle counts as grounded only while the player is still riding and the vehicle
        // itself is on the ground.
        boolean      onGround  = current.riding && current.vehOnGround;
        double       pvx       = data.getSimVelX();
        double       pvy       = data.getSimVelY();
        double       pvz       = data.getSimVelZ();

        double[] withCurrent = MotionTick.tick(pvx, pvy, pvz, onGround, false, false, physics);
        double[] withJump    = MotionTick.tick(pvx, pvy, pvz, onGround, true,  false, physics);
        double[] withBoost   = MotionTick.tick(pvx, pvy, pvz, onGround, true,  true,  physics);

        // Find which candidate predicts the player movement best
        double bestError = magnitude(actualX - withCurrent[0],
                                      actualY - withCurrent[1],
                                      actualZ - withCurrent[2]);
        double[] bestVel = withCurrent;

        double jumpError = magnitude(actualX - withJump[0],
                                      actualY - withJump[1],
                                      actualZ - withJump[2]);
        // The strict comparison lets ties keep the earlier candidate. For example, errors of 0.05,
        // 0.05 and 0.02 pick boost, while 0.05, 0.05 and 0.06 keep the no-input result.
        if (jumpError < bestError) { bestError = jumpError; bestVel = withJump; }

        double boostError = magnitude(actualX - withBoost[0],
                                       actualY - withBoost[1],
                                       actualZ - withBoost[2]);
        // `bestError` is left unchanged here because nothing reads it afterwards.
        if (boostError < bestError) { bestVel = withBoost; }

        // carry the best predicted velocity forward for next tick
        data.setSimVelocity(bestVel[0], bestVel[1], bestVel[2]);
        data.incrementSimTicks();

        // The same fixed 0.13 serves as the buffer value, the deviation tolerance, and both
        // threshold arguments of the result.
        double threshold = 0.13;
        data.setBuffer(labels[1], threshold);

        double devReported = DeviationReporter.reportDeviation(
            bestVel[0], bestVel[1], bestVel[2],
            actualX, actualY, actualZ,
            threshold);

        return new MoveCheckResult(devReported,
                                   threshold, labels[2], threshold, true)
               .withPredicted(bestVel[0], bestVel[1], bestVel[2]);
    }

    /**
     * Falls back to `MODERN` when the plugin instance, its adapter, the profile or the profile's
     * physics is null.
     */
    private static PhysicsMode resolvePhysics(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        if (plugin != null && plugin.getProtocolVersionAdapter() != null) {
            ProtocolAdapter.ProtocolProfile profile =
                plugin.getProtocolVersionAdapter().getProfile(player, data);
            return (profile != null && profile.physics != null)
                   ? profile.physics : PhysicsMode.MODERN;
        }
        return PhysicsMode.MODERN;
    }

    /**
     * Euclidean length of the difference vector; for example, (0.03, 0.04, 0) gives 0.05.
     */
    private static double magnitude(double x, double y, double z) {
        return Math.sqrt(x * x + y * y + z * z);
    }

    // decodes the string table: Base64, then XOR with a 16-byte LCG-generated key
    private static byte[] decodeXorBase64(String encoded) {
        byte[] bytes = Base64.getDecoder().decode(encoded);
        int len = bytes.length;
        byte[] key = new byte[16];
        // Int multiplication wraps modulo 2^32, and only the top 8 bits of each successive state
        // become a key byte, so the same 16-byte key is produced on every call.
        int seed = 1870044406;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte)(seed >>> 24);
        }
        for (int i = 0; i < len; i++)
            bytes[i] ^= key[i % 16];
        return bytes;
    }

}
