package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class VehicleCheck2 implements Predictor {

    private static final String[] materialNames = new String[]{
        new String(decodeBytes(""), StandardCharsets.UTF_8),
        new String(decodeBytes(""), StandardCharsets.UTF_8),
        new String(decodeBytes(""), StandardCharsets.UTF_8),
        new String(decodeBytes(""), StandardCharsets.UTF_8)
    };

    @Override
    public MovementDomain domain() {
        return MovementDomain.VEHICLE;
    }

    @Override
    public boolean accepts(Player player, PlayerData data, PlayerInput playerInput, PlayerState2 victimState) {
        Entity vehicle = player != null && player.isInsideVehicle() ? player.getVehicle() : null;
        return vehicle != null && vehicle.getType().name().contains(materialNames[0]);
    }

    @Override
    public MoveCheckResult predict(Player player, PlayerData data, Location from, Location to, PlayerState2 victimState) {
        double actualX = to.getX() - from.getX();
        double actualY = to.getY() - from.getY();
        double actualZ = to.getZ() - from.getZ();

        if (!data.isSimValid()) {
            data.setSimVelocity(actualX, actualY, actualZ);
            data.setLastSimUpdate(System.currentTimeMillis());
            return MoveCheckResult.clean().withPredicted(actualX, actualY, actualZ);
        }

        PhysicsMode physics = resolvePhysics(player, data);
        VehicleState vehicleState = VehicleState.capture(player);
        boolean onGround = vehicleState.riding ? vehicleState.vehOnGround : false;
        Location lavaContext = from;
        boolean inLava = VehicleCheck2.isInLiquid(data, lavaContext);
        double vx = data.getSimVelX();
        double vy = data.getSimVelY();
        double vz = data.getSimVelZ();

        double[] predicted = LavaPhysicsStep.tick(vx, vy, vz, onGround, inLava, physics);
        
        data.setSimVelocity(predicted[0], predicted[1], predicted[2]);
        data.incrementSimTicks();

        double baseUncertainty = inLava ? 0.14 : 0.18;
        double vehicleUncertainty = baseUncertainty;
        data.setBuffer(materialNames[1], vehicleUncertainty);

        double deviation = DeviationReporter.reportDeviation(
            predicted[0], predicted[1], predicted[2],
            actualX, actualY, actualZ,
            vehicleUncertainty
        );

        return new MoveCheckResult(deviation, vehicleUncertainty, materialNames[2], vehicleUncertainty, true)
            .withPredicted(predicted[0], predicted[1], predicted[2]);
    }

    private static boolean isInLiquid(PlayerData data, Location from) {
        if (data == null || data.getWorldCache() == null || from == null) return false;
        LayeredBlockView cache = data.getWorldCache();
        Material blockAtFeet = cache.getBlockType(from.getBlockX(), from.getBlockY(), from.getBlockZ());
        Material blockBelow = data.getWorldCache().getBlockType(from.getBlockX(), from.getBlockY() - 1, from.getBlockZ());
        if (blockAtFeet != null && blockAtFeet.name().contains(materialNames[3])) return true;
        return blockBelow != null && blockBelow.name().contains(materialNames[3]);
    }

    

    private static PhysicsMode resolvePhysics(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        if (plugin == null || plugin.getProtocolVersionAdapter() == null) {
            return PhysicsMode.MODERN;
        }
        ProtocolAdapter.ProtocolProfile profile = plugin.getProtocolVersionAdapter().getProfile(player, data);
        return profile != null && profile.physics != null ? profile.physics : PhysicsMode.MODERN;
    }

    // Base64-decodes and XORs with a 16-byte key stream from a linear congruential generator
    private static byte[] decodeBytes(String s) {
        byte[] encoded = Base64.getDecoder().decode(s);
        byte[] key = new byte[16];
        int seed = 0xFF7E3505;
        for (int i = 0; i < key.length; i++) { seed = seed * 1103515245 + 12345; key[i] = (byte) (seed >>> 24); }
        for (int i = 0; i < encoded.length; i++) encoded[i] ^= key[i % key.length];
        return encoded;
    }
}
