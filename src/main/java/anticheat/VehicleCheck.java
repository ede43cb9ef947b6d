/*
 * Predicts one tick of vehicle motion for a player and measures how far the real movement strays
 * from it. `accepts` decides whether this predictor applies: it uses a live vehicle whose type
 * name contains the first decoded keyword, or otherwise the tracked `inVehicle` flag. `predict`
 * picks a physics mode from the plugin's protocol adapter. It then runs the previous velocity, the
 * rail under the vehicle and the ground flag through `VehiclePhysics.tick`. It returns the
 * distance between the actual and predicted displacement, with a tolerance that depends on whether
 * the player is on Bedrock.
 */
package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class VehicleCheck implements Predictor {

    /**
     * Both entries are decoded once, at class load. Index 0 is matched against vehicle type names
     * in `accepts`, and index 1 is passed as the result's label in `predict`.
     */
    private static final String[] typeKeywords = {
            new String(decodeConfig("FXzLukeWCY4="), StandardCharsets.UTF_8),
            new String(decodeConfig("LlDtlme7Pg=="), StandardCharsets.UTF_8)
    };

    @Override
    public MovementDomain domain() {
        return MovementDomain.VEHICLE;
    }

    @Override
    public boolean accepts(Player player, PlayerData data, PlayerInput input, PlayerState2 state) {
        // A live vehicle takes priority. A rider whose vehicle type lacks the keyword gets `false`
        // without the tracked state being consulted.
        if (player != null && player.isInsideVehicle()) {
            Entity vehicle = player.getVehicle();
            if (vehicle == null) return false;
            String rawName = vehicle.getType().name();
            // `Locale.ROOT` keeps the uppercasing independent of the server's default locale.
            String type = rawName.toUpperCase(Locale.ROOT);
            return type.contains(typeKeywords[0]);
        }
        // Without a live vehicle, fall back to the last tracked state
        return state != null && state.inVehicle;
    }

    @Override
    public MoveCheckResult predict(Player player, PlayerData data, Location from,
                                   Location to, PlayerState2 before) {
        // Missing inputs produce a clean result rather than a flag.
        if (player == null || data == null) return MoveCheckResult.clean();
        if (from == null || to == null) return MoveCheckResult.clean();

        PhysicsMode profile = resolvePhysics(player, data);
        // With no prior state, the prediction starts from zero velocity.
        double lastVelX = before != null ? before.velX : 0;
        double lastVelY = before != null ? before.velY : 0;
        double lastVelZ = before != null ? before.velZ : 0;

        Entity vehicle = player.isInsideVehicle() ? player.getVehicle() : null;
        VehiclePhysics.Rail rail = VehiclePhysics.railUnder(vehicle);
        boolean onGround = data.isActuallyOnGround();

        double[] predicted = VehiclePhysics.tick(lastVelX, lastVelY, lastVelZ, onGround, profile, rail, false);

        double dx = to.getX() - from.getX(); double dy = to.getY() - from.getY();
        double dz = to.getZ() - from.getZ();
        double devX = dx - predicted[0]; double devY = dy - predicted[1];
        double devZ = dz - predicted[2];
        // Euclidean distance: an actual delta of (0.3, 0, 0.4) against a prediction of (0, 0, 0)
        // gives 0.5.
        double deviation = Math.sqrt(devX * devX + devY * devY + devZ * devZ);
        boolean uncertain = data.isBedrockPlayer();
        // Bedrock players get a wider tolerance (0.2 vs 0.12)
        double uncertainty = uncertain
                ? Double.longBitsToDouble(0xfaa9ac7df809f53L ^ 0x3063035e461906c9L)
                : Double.longBitsToDouble(0x59587675fcca55aaL ^ 0x66e6ce24174f4b12L);

        // The per-axis prediction is attached alongside the scalar deviation.
        return new MoveCheckResult(deviation, uncertainty, typeKeywords[1], uncertainty, true)
                .withPredicted(predicted[0], predicted[1], predicted[2]);
    }

    private static PhysicsMode resolvePhysics(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        // `MODERN` is the fallback whenever the plugin, its adapter, the profile or the profile's
        // physics is absent.
        if (plugin == null || plugin.getProtocolVersionAdapter() == null) return PhysicsMode.MODERN;
        ProtocolAdapter.ProtocolProfile profile = plugin.getProtocolVersionAdapter().getProfile(player, data);
        return profile != null && profile.physics != null
                ? profile.physics : PhysicsMode.MODERN;
    }

    // XORs the Base64-decoded bytes with a 16-byte key derived from a fixed LCG seed
    private static byte[] decodeConfig(String encoded) {
        byte[] bytes = Base64.getDecoder().decode(encoded);
        int length = bytes.length;
        int seed = 1485491319;
        byte[] key = new byte[16];
        for (int k = 0; k < key.length; k++) {
            // Int arithmetic wraps on overflow, and each key byte is the top 8 bits of the new
            // state.
            seed = seed * 1103515245 + 12345;
            key[k] = (byte) (seed >>> 24);
        }
        for (int k = 0; k < length; k++) {
            // The 16-byte key repeats, so byte k uses `key[k % 16]`.
            bytes[k] ^= key[k % key.length];
        }
        return bytes;
    }
}
