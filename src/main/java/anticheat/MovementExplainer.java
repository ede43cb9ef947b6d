package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/** Decides whether a movement packet can be authorized by the exact movement simulation. */
public final class MovementExplainer {

    private static final ChainSearcher searcher =
            ChainSearcher.createGroundAir(true);
    private static final int MAX_CANDIDATES = 10;

    private MovementExplainer() {}

    public static boolean isApplicable(PredictionResult ctx, Player player, PlayerData data) {
        if (ctx == null || player == null || data == null) return false;
        if (ctx.unprotectedDomain() != ProtectionDomain.NONE || !ctx.worldKnown()) return false;
        if (data.getSimTicks() <= 2 || data.isTeleportExempt() || data.isVelocityExempt()) return false;
        if (data.getTimeSinceTeleportAdjusted() < 400L || data.getTicksSinceVelocity() < 12) return false;
        try {
            if (System.currentTimeMillis() - data.getLastDamageTime() < 800L) return false;
        } catch (Throwable ignored) {}
        try {
            long now = System.currentTimeMillis();
            if (now - data.getLastAttackTime() < 1_200L && !data.isOwnAttackChainExhausted(now)) return false;
        } catch (Throwable ignored) {}
        if (!player.isOnGround() && data.getAirTicks() > 1) return false;
        if (data.getAirTicks() > 2) return false;
        if (player.isRiptiding() || player.isGliding() || player.isFlying()) return false;
        if (PlayerStates.inVehicle(player)) return false;
        if (System.currentTimeMillis() - data.getLastRiptideTime() < 2_500L) return false;
        if (data.isInGracePeriod(2_000L)) return false;
        return isOnSolidGround(player);
    }

    /**
     * Maximum horizontal speed the movement simulation can explain between the previous and the
     * current input position. Jumping sprint candidates get the sprint-jump boost added.
     *
     * @param ctx context whose input packet is being examined
     * @return maximum explainable horizontal speed, or infinity when it cannot be bounded
     */
    public static double maxExplainableHorizontal(PredictionResult ctx, Player player, PlayerData data) {
        Location f = null, t = null;
        if (ctx.before() != null && ctx.before().initialized)
            f = new Location(player.getWorld(), ctx.before().x, ctx.before().y, ctx.before().z);
        if (ctx.input() != null)
            t = new Location(player.getWorld(), ctx.input().x(), ctx.input().y(), ctx.input().z());
        if (f == null || t == null) return Double.POSITIVE_INFINITY;

        PhysicsMode physics = resolvePhysics(player, data);
        BranchContext c = new BranchContext();
        c.player = player;
        c.data = data;
        c.physics = physics;
        c.from = f;
        c.to = t;
        c.world = data.getWorldCache();
        c.onGround = true;
        c.sneaking = player.isSneaking() || data.isLastDeclaredSneak();
        c.sprinting = player.isSprinting() || data.isLastDeclaredSprint();
        c.baseYaw = player.getLocation().getYaw();
        c.expandedCandidateLimit = MAX_CANDIDATES;
        SearchBudget budget = data.simulationBudget();
        c.budget = budget;

        PlayerState seed = new PlayerState();
        seed.velX = data.getSimVelX();
        seed.velY = data.getSimVelY();
        seed.velZ = data.getSimVelZ();
        seed.posX = f.getX();
        seed.posY = f.getY();
        seed.posZ = f.getZ();
        seed.yaw = c.baseYaw;
        seed.sneak = c.sneaking;
        seed.sprint = c.sprinting;

        searcher.setMaxCandidates(MAX_CANDIDATES);
        List<PlayerState> candidates = searcher.search(c, seed);
        double maxH = 0.0;
        boolean any = false;
        for (PlayerState s : candidates) {
            if (s == null) continue;
            any = true;
            double vx = s.velX, vz = s.velZ;
            if (s.jump) {
                if (s.sprint) {
                    double yaw = Math.toRadians(s.yaw);
                    vx -= Math.sin(yaw) * 0.2;
                    vz += Math.cos(yaw) * 0.2;
                }
            }
            double h = Math.hypot(vx, vz);
            if (h > maxH) maxH = h;
        }
        if (!any) {
            // No candidate means the movement cannot be bounded.
            return Double.POSITIVE_INFINITY;
        }
        // Speed multiplier: the larger of the potion multiplier and 1 + 0.2 per Speed level.
        double potionMul = 1.0;
        try { potionMul = MovementPotions.movementSpeedMultiplier(player); } catch (Throwable ignored) {}
        try {
            int spdAmp = MovementPotions.speedAmplifier(player);
            if (spdAmp >= 0) potionMul = Math.max(potionMul, 1.0 + 0.2 * (spdAmp + 1));
        } catch (Throwable ignored) {}
        boolean sprint = player.isSprinting() || (data != null && data.isLastDeclaredSprint());
        if (c != null && c.sprinting) sprint = true;
        // A recent attack counts as sprinting.
        if (!sprint && data != null) {
            try {
                if (System.currentTimeMillis() - data.getLastAttackTime() < 1_500L) sprint = true;
            } catch (Throwable ignored) {}
        }
        double familyNum = sprint ? 0.295 : 0.23;
        double wBase = familyNum * potionMul;
        double wPos = 0.05;
        double flat = wBase + wPos;
        try { flat += MovementPotions.horizontalUncertainty(player); } catch (Throwable ignored) {}
        if (potionMul > 1.05)
            flat = Math.max(flat, 0.28 * potionMul + 0.06);
        return Math.max(maxH * Math.max(1.0, potionMul), flat);
    }

    /** Flat ground tolerance growing with the player's uncertainty buffer, capped at 0.12. */
    public static double groundFlatTolerance(PlayerData data) {
        double u = Math.max(0.0, data.getBuffer(excludedMaterialTokens[0]));
        return Math.min(0.12, 0.04 + u * 0.15);
    }

    /** True when the block just below the player is solid and its material is not excluded. */
    private static boolean isOnSolidGround(Player player) {
        try {
            Block below = player.getLocation().clone().subtract(0.0, 0.2, 0.0).getBlock();
            Material type = below.getType();
            if (!type.isSolid()) return false;
            String name = type.name();
            String[] excludedMaterialTokens = MovementExplainer.excludedMaterialTokens;
            if (name.contains(excludedMaterialTokens[1])) return false;
            if (name.contains(excludedMaterialTokens[2])) return false;
            if (name.contains(excludedMaterialTokens[3])) return false;
            if (name.contains(excludedMaterialTokens[4]) || name.contains(excludedMaterialTokens[5])) return false;
            if (name.contains(excludedMaterialTokens[6]) || name.contains(excludedMaterialTokens[7])) return false;
            if (name.contains(excludedMaterialTokens[8]) || name.contains(excludedMaterialTokens[9])) return false;
            if (name.contains(excludedMaterialTokens[10]) || name.contains(excludedMaterialTokens[11]) || name.contains(excludedMaterialTokens[12])) return false;
            if (name.contains(excludedMaterialTokens[13]) || name.contains(excludedMaterialTokens[14])) return false;
            return true;
        } catch (Throwable ignored) { return false; }
    }

    /** Reads the player's protocol profile; anything unavailable is modern physics. */
    private static PhysicsMode resolvePhysics(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        if (plugin == null || plugin.getProtocolVersionAdapter() == null) return PhysicsMode.MODERN;
        ProtocolAdapter.ProtocolProfile profile = plugin.getProtocolVersionAdapter().getProfile(player, data);
        return profile != null && profile.physics != null ? profile.physics : PhysicsMode.MODERN;
    }

    private static byte[] decodeString(String encoded) {
        byte[] bytes = Base64.getDecoder().decode(encoded);
        int length = bytes.length;
        byte[] keyBytes = new byte[16];
        int state = -946505828;
        for (int index = 0; index < 16; index++) {
            state = state * 1103515245 + 12345;
            keyBytes[index] = (byte) (state >>> 24);
        }
        for (int index = 0; index < length; index++) {
            bytes[index] = (byte) (bytes[index] ^ keyBytes[index % 16]);
        }
        return bytes;
    }

    private static final String[] excludedMaterialTokens = {
            new String(MovementExplainer.decodeString(""), StandardCharsets.UTF_8),
            new String(MovementExplainer.decodeString(""), StandardCharsets.UTF_8),
            new String(MovementExplainer.decodeString(""), StandardCharsets.UTF_8),
            new String(MovementExplainer.decodeString(""), StandardCharsets.UTF_8),
            new String(MovementExplainer.decodeString(""), StandardCharsets.UTF_8),
            new String(MovementExplainer.decodeString(""), StandardCharsets.UTF_8),
            new String(MovementExplainer.decodeString(""), StandardCharsets.UTF_8),
            new String(MovementExplainer.decodeString(""), StandardCharsets.UTF_8),
            new String(MovementExplainer.decodeString(""), StandardCharsets.UTF_8),
            new String(MovementExplainer.decodeString(""), StandardCharsets.UTF_8),
            new String(MovementExplainer.decodeString(""), StandardCharsets.UTF_8),
            new String(MovementExplainer.decodeString(""), StandardCharsets.UTF_8),
            new String(MovementExplainer.decodeString(""), StandardCharsets.UTF_8),
            new String(MovementExplainer.decodeString(""), StandardCharsets.UTF_8),
            new String(MovementExplainer.decodeString(""), StandardCharsets.UTF_8)
    };
}
