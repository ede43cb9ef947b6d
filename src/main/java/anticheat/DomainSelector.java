package anticheat;

import com.alpha.ghostac.Main;

import java.util.Base64;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/** Chooses the MovementDomain and constructs the correct specialized Predictor. */
public final class DomainSelector {

    private DomainSelector() {}

    /** Convenience entry point that uses the player's predicted state. */
    public static MovementDomain select(Player p, PlayerData data) {
        return select(p, data, null, data != null ? data.predicted() : null);
    }

    /**
     * The shared domain reader. Priority: RIPTIDE → VEHICLE → ELYTRA → LAVA/WATER
     * (liquid) → GROUND_AIR.
     */
    public static MovementDomain select(Player p, PlayerData data, PlayerInput input, PlayerState2 s) {
        if (p != null && p.isRiptiding()) return MovementDomain.RIPTIDE;
        if (s != null && s.riptiding) return MovementDomain.RIPTIDE;
        if (data != null && (System.currentTimeMillis() - data.getLastRiptideTime()) < 2500) {
            return MovementDomain.RIPTIDE;
        }
        if (p != null && PlayerStates.inVehicle(p)) return MovementDomain.VEHICLE;
        if (s != null && s.inVehicle) return MovementDomain.VEHICLE;
        if (p != null && p.isGliding()) return MovementDomain.ELYTRA;
        if (s != null && s.gliding) return MovementDomain.ELYTRA;

        if (data != null && data.getWorldCache() != null) {
            int bx,by,bz;
            if (input != null) {
                // Use the supplied input position instead of the player's server location.
                bx = (int) Math.floor(input.x()); by = (int) Math.floor(input.y()); bz = (int) Math.floor(input.z());
            } else if (p != null) {
                bx = p.getLocation().getBlockX(); by = p.getLocation().getBlockY(); bz = p.getLocation().getBlockZ();
            } else {
                bx = 0; by = 0; bz = 0;
            }
            Material feet = data.getWorldCache().getBlockType(bx,by,bz);
            Material body = data.getWorldCache().getBlockType(bx,by+1,bz);
            if (feet == Material.LAVA || body == Material.LAVA) return MovementDomain.LAVA;
            if (data.getWorldCache().isLiquid(bx,by,bz) || data.getWorldCache().isLiquid(bx,by+1,bz)) return MovementDomain.WATER;
        }

        // Server-reported swimming or recent liquid contact counts as water
        if (data != null) {
            if (data.isLastKnownSwimming()) return MovementDomain.WATER;
            if ((data.getTickCount() - data.getLastLiquidTick()) < 5) return MovementDomain.WATER;
        }
        if (s != null && s.swimming) return MovementDomain.WATER;
        return MovementDomain.GROUND_AIR;
    }

    /**
     * Instantiates the domain's specialized predictor, or null when no predictor applies.
     */
    public static Predictor specialized(MovementDomain domain) {
        return specialized(domain, null);
    }

    /**
     * Profile-aware variant: Bedrock players get their own set of predictors; the others are
     * picked by domain, client profile and vehicle type.
     */
    public static Predictor specialized(MovementDomain domain, PlayerData data) {
        if (data != null && data.isBedrockPlayer()) {
            if (domain == MovementDomain.WATER) return new LiquidPredictor(false);
            if (domain == MovementDomain.LAVA) return new LiquidPredictor(true);
            if (domain == MovementDomain.ELYTRA) return new ElytraPredictionProvider();
            if (domain == MovementDomain.GROUND_AIR || domain == MovementDomain.VEHICLE) {
                return new GroundAirPredictor();
            }
            return null;
        }
        if (domain == MovementDomain.WATER) {
            // Clients whose profile lacks the swimming mechanic use the dedicated water predictor.
            return lacksSwimmingMechanic(data) ? new WaterPredictor() : new LiquidPredictor2(false);
        }
        if (domain == MovementDomain.LAVA) return new LiquidPredictor2(true);
        if (domain == MovementDomain.ELYTRA) return new ElytraPredictor();
        if (domain == MovementDomain.VEHICLE) {
            if (isRidingVehicle(data)) return new VehiclePredictor();
            if (isRidingTransport(data)) return new VehiclePredictionCheck();
            if (isRidingVariantA(data)) return new VehiclePrediction();
            if (isRidingVariantB(data)) return new VehicleCheck2();
            if (isRidingVariantC(data)) return new RidingVehiclePredictor();
            if (isRidingVariantD(data)) return new VehicleCheck();
            if (isRidingVariantE(data)) return new VehicleStrategy();
            if (isRidingVariantF(data)) return new VehicleMotionPredictor();
            return new RidingHandlerG();
        }
        if (domain == MovementDomain.RIPTIDE) return new RiptideCheck();
        if (domain == MovementDomain.GROUND_AIR) return new GroundAirStrategy();
        return null;
    }

    /**
     * True only when the version-adapter profile is known and reports no swimming mechanic;
     * false when data, plugin, adapter or profile is missing, or on any error.
     */
    private static boolean lacksSwimmingMechanic(PlayerData data) {
        if (data == null) return false;
        try {
            Main plugin = Main.getInstance();
            if (plugin == null || plugin.getProtocolVersionAdapter() == null) return false;
            ProtocolAdapter.ProtocolProfile profile =
                    plugin.getProtocolVersionAdapter().getProfile(data.getPlayer(), data);
            return profile != null && !profile.supportsSwimmingMechanic;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isRidingVehicle(PlayerData data) {
        if (data == null) return false;
        try {
            Player p = data.getPlayer();
            if (p == null || !p.isInsideVehicle()) return false;
            Entity vehicle = p.getVehicle();
            return vehicle != null && vehicle.getType().name().contains(tokens[0]);
        } catch (Throwable ignored) { return false; }
    }

    private static boolean isRidingVehicleNamed(PlayerData data, String nameToken) {
        if (data == null) return false;
        try {
            Player p = data.getPlayer();
            if (p == null || !p.isInsideVehicle()) return false;
            Entity vehicle = p.getVehicle();
            return vehicle != null && vehicle.getType().name().toUpperCase(Locale.ROOT).contains(nameToken);
        } catch (Throwable ignored) { return false; }
    }

    private static boolean isRidingTransport(PlayerData data) {
        return isRidingVehicleNamed(data, tokens[1]) || isRidingVehicleNamed(data, tokens[2])
                || isRidingVehicleNamed(data, tokens[3]) || isRidingVehicleNamed(data, tokens[4])
                || isRidingVehicleNamed(data, tokens[5]);
    }

    private static boolean isRidingVariantA(PlayerData data) {
        return isRidingVehicleNamed(data, tokens[6]);
    }

    private static boolean isRidingVariantB(PlayerData data) {
        return isRidingVehicleNamed(data, tokens[7]);
    }

    private static boolean isRidingVariantC(PlayerData data) {
        return isRidingVehicleNamed(data, tokens[8]);
    }

    private static boolean isRidingVariantD(PlayerData data) {
        return isRidingVehicleNamed(data, tokens[9]);
    }

    private static boolean isRidingVariantE(PlayerData data) {
        return isRidingVehicleNamed(data, tokens[10]) || isRidingVehicleNamed(data, tokens[11]);
    }

    private static boolean isRidingVariantF(PlayerData data) {
        return isRidingVehicleNamed(data, tokens[12]);
    }

    private static final String[] tokens = {
        new String(decodeBytes(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeBytes(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeBytes(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeBytes(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeBytes(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeBytes(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeBytes(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeBytes(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeBytes(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeBytes(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeBytes(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeBytes(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeBytes(""), java.nio.charset.StandardCharsets.UTF_8)
    };

    private static byte[] decodeBytes(String enc) {
        byte[] b = Base64.getDecoder().decode(enc); int l = b.length;
        byte[] key = new byte[0x10];
        int state = 1833456705; for (int i=0; i<16; i++) { state = state * 1103515245 + 12345; key[i] = (byte)(state >>> 24); }
        for (int i=0; i<l; i++) b[i] = (byte)(b[i] ^ key[i % key.length]);
        return b;
    }
}
