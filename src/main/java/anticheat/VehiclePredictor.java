package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class VehiclePredictor implements Predictor {

    private static final String[] keywords = {
        new String(decodeKeyword(""), StandardCharsets.UTF_8),
        new String(decodeKeyword(""), StandardCharsets.UTF_8),
        new String(decodeKeyword(""), StandardCharsets.UTF_8),
        new String(decodeKeyword(""), StandardCharsets.UTF_8),
        new String(decodeKeyword(""), StandardCharsets.UTF_8),
        new String(decodeKeyword(""), StandardCharsets.UTF_8),
        new String(decodeKeyword(""), StandardCharsets.UTF_8),
        new String(decodeKeyword(""), StandardCharsets.UTF_8)
    };

    @Override
    public MovementDomain domain() {
        return MovementDomain.VEHICLE;
    }

    @Override
    public boolean accepts(Player player, PlayerData data, PlayerInput input, PlayerState2 ms) {
        if (player == null || !player.isInsideVehicle()) {
            return ms != null && ms.inVehicle;
        }
        Entity vehicle = player.getVehicle();
        if (vehicle == null) {
            return false;
        }
        String typeName = vehicle.getType().name();
        if (typeName.contains(keywords[0])) {
            return true;
        }
        return false;
    }

    @Override
    public MoveCheckResult predict(Player player, PlayerData data,
                                        Location from, Location to,
                                        PlayerState2 ms) {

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

        boolean onGround = vs.riding ? vs.vehOnGround : false;
        boolean inWater = isInWater(data, from);
        boolean onIce = isOnIce(data, from);

        double simVelX = data.getSimVelX();
        double simVelY = data.getSimVelY();
        double simVelZ = data.getSimVelZ();

        double[] predicted = BoatMotion.tick(simVelX, simVelY, simVelZ,
            onGround, inWater, onIce, physics);

        if (vs.riding) {
            double[] vehPredicted = BoatMotion.tick(vs.vehX, vs.vehY, vs.vehZ,
                onGround, inWater, onIce, physics);

            double selfDist = distance3d(actualX - predicted[0],
                actualY - predicted[1],
                actualZ - predicted[2]);
            double vehDist = distance3d(actualX - vehPredicted[0],
                actualY - vehPredicted[1],
                actualZ - vehPredicted[2]);

            // Use whichever prediction lies closer to the observed movement
            if (vehDist < selfDist) {
                predicted = vehPredicted;
            }
        }

        data.setSimVelocity(predicted[0], predicted[1], predicted[2]);
        data.incrementSimTicks();
        double uncertainty = 0.1;

        if (inWater) {
            uncertainty += 0.04;
        }
        if (onIce) {
            uncertainty += 0.03;
        }
        data.setBuffer(keywords[1], uncertainty);

        double deviation = DeviationReporter.reportDeviation(
            predicted[0], predicted[1], predicted[2],
            actualX, actualY, actualZ,
            uncertainty);

        MoveCheckResult result = new MoveCheckResult(deviation, uncertainty, keywords[2], uncertainty, true);
        return result.withPredicted(predicted[0], predicted[1], predicted[2]);
    }

    private static boolean isInWater(PlayerData data, Location from) {
        if (data == null) {
            return false;
        }
        LayeredBlockView wc = data.getWorldCache();
        if (wc == null) return false;
        if (from == null) return false;

        int bx = from.getBlockX();
        int bz = from.getBlockZ();
        int by = from.getBlockY();
        for (int dy = -1; dy <= 1; dy++) {
            Material blockType = wc.getBlockType(bx, by + dy, bz);
            if (blockType == null) continue;
            String name = blockType.name();
            if (name.contains(keywords[3]) ||
                name.contains(keywords[4]) ||
                name.contains(keywords[5]) ||
                name.contains(keywords[6])) {
                return true;
            }
        }
        return false;
    }

    private static boolean isOnIce(PlayerData data, Location from) {
        if (data == null) {
            return false;
        }
        LayeredBlockView wc = data.getWorldCache();
        if (wc == null || from == null) {
            return false;
        }

        int bx = from.getBlockX();
        int bz = from.getBlockZ();
        int by = (int) Math.floor(from.getY() - 0.2);

        for (int dy = 0; dy <= 1; dy++) {
            Material blockType = wc.getBlockType(bx, by - dy, bz);
            if (blockType == null) continue;
            String name = blockType.name();
            if (name.contains(keywords[7])) {
                return true;
            }
        }
        return false;
    }

    private static PhysicsMode resolvePhysics(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        if (plugin != null && plugin.getProtocolVersionAdapter() != null) {
            ProtocolAdapter.ProtocolProfile profile = plugin.getProtocolVersionAdapter().getProfile(player, data);
            if (profile != null && profile.physics != null) {
                return profile.physics;
            }
        }
        return PhysicsMode.MODERN;
    }

    private static double distance3d(double dx, double dy, double dz) {
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    // XORs the Base64-decoded bytes with a 16-byte keystream from a linear congruential generator
    private static byte[] decodeKeyword(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        int len = data.length;
        byte[] key = new byte[16];
        int seed = 301013314;
        for (int i = 0; i < 16; i++) {
            seed = seed * 0x41c64e6d + 0x3039;
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < len; i++) {
            data[i] ^= key[i % 16];
        }
        return data;
    }

}
