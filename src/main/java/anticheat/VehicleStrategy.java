package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Covers VEHICLE domain.
 *
 * accepts() returns true when the type name of the ridden entity contains
 * the first encoded key.
 *
 * predict() advances the stored simulated velocity with SimpleMotionTick.tick(),
 * using a VehicleState snapshot captured from the live Player for the ground flag.
 */
public final class VehicleStrategy implements Predictor {

    private static final String[] encodedKeys = {
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8)
    };

    @Override
    public MovementDomain domain() { return MovementDomain.VEHICLE; }

    @Override
    public boolean accepts(Player player, PlayerData data, PlayerInput input, PlayerState2 state) {
        Entity riding = (player != null && player.isInsideVehicle()) ? player.getVehicle() : null;
        if (riding == null) return false;
        String type = riding.getType().name();
        return type.contains(encodedKeys[0]);
    }

    @Override
    public MoveCheckResult predict(Player player, PlayerData data,
                                    Location from, Location to, PlayerState2 state) {
        double actualX = to.getX() - from.getX();
        double actualY = to.getY() - from.getY();
        double actualZ = to.getZ() - from.getZ();

        if (!data.isSimValid()) {
            data.setSimVelocity(actualX, actualY, actualZ);
            data.setLastSimUpdate(System.currentTimeMillis());
            return MoveCheckResult.clean().withPredicted(actualX, actualY, actualZ);
        }

        PhysicsMode physics = resolvePhysics(player, data);
        VehicleState vs = VehicleState.capture(player);
        boolean onGround = vs.riding && vs.vehOnGround;

        double velX = data.getSimVelX();
        double velY = data.getSimVelY();
        double velZ = data.getSimVelZ();

        double[] predicted = SimpleMotionTick.tick(velX, velY, velZ, onGround, physics);

        data.setSimVelocity(predicted[0], predicted[1], predicted[2]);
        data.incrementSimTicks();

        double uncertainty = 0.16;
        data.setBuffer(encodedKeys[1], uncertainty);

        double err = DeviationReporter.reportDeviation(
            predicted[0], predicted[1], predicted[2],
            actualX, actualY, actualZ, uncertainty
        );

        return new MoveCheckResult(err, uncertainty, encodedKeys[2], uncertainty, true)
            .withPredicted(predicted[0], predicted[1], predicted[2]);
    }

    private static PhysicsMode resolvePhysics(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        if (plugin == null || plugin.getProtocolVersionAdapter() == null) return PhysicsMode.MODERN;
        ProtocolAdapter adapter = plugin.getProtocolVersionAdapter();
        ProtocolAdapter.ProtocolProfile profile = adapter.getProfile(player, data);
        if (profile != null && profile.physics != null) return profile.physics;
        return PhysicsMode.MODERN;
    }

    // XORs the Base64-decoded bytes with a 16-byte key from a linear congruential generator
    private static byte[] decodeXor(String b64) {
        byte[] enc = Base64.getDecoder().decode(b64);
        long seed = -200600969L;
        int keyLen = 16;
        byte[] key = new byte[keyLen];
        int s = (int) seed;
        for (int i = 0; i < keyLen; i++) {
            s = s * 1103515245 + 12345;
            key[i] = (byte) (s >>> 24);
        }
        for (int i = 0; i < enc.length; i++) {
            enc[i] = (byte) (enc[i] ^ key[i % keyLen]);
        }
        return enc;
    }
}
