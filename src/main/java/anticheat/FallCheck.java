package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;

/**
 * FallCheck — compares the fall damage expected from the simulated fall distance with the
 * damage actually taken (or, on a landing tick, with the client-reported fall distance).
 * <p>
 * Each tick accumulates simulated fall distance while the player is unsupported and runs one
 * {@link ChainSearcher} pass; on landing the fall is evaluated unless a jump candidate
 * explains it.
 */
public final class FallCheck extends Check {

    private static final String[] decodedStrings = new String[]{
            new String(decodeObfuscated(""), StandardCharsets.UTF_8), new String(decodeObfuscated(""), StandardCharsets.UTF_8), new String(decodeObfuscated(""), StandardCharsets.UTF_8), new String(decodeObfuscated(""), StandardCharsets.UTF_8), new String(decodeObfuscated(""), StandardCharsets.UTF_8), new String(decodeObfuscated(""), StandardCharsets.UTF_8), new String(decodeObfuscated(""), StandardCharsets.UTF_8), new String(decodeObfuscated(""), StandardCharsets.UTF_8), new String(decodeObfuscated(""), StandardCharsets.UTF_8), new String(decodeObfuscated(""), StandardCharsets.UTF_8), new String(decodeObfuscated(""), StandardCharsets.UTF_8), new String(decodeObfuscated(""), StandardCharsets.UTF_8), new String(decodeObfuscated(""), StandardCharsets.UTF_8), new String(decodeObfuscated(""), StandardCharsets.UTF_8)};
    private static final String cachedKeyA = new String(decodeObfuscated(""), StandardCharsets.UTF_8);
    private static final String cachedKeyB = new String(decodeObfuscated(""), StandardCharsets.UTF_8);
    private static final ChainSearcher groundAirSearch = ChainSearcher.createGroundAir(true);

    private static double fallThresholdA;
    private static double fallThresholdB;
    private static double fallThresholdC;
    private static double fallThresholdD;
    private static double fallThresholdE;
    private static double fallThresholdF;
    private static double fallThresholdG;
    private static double fallThresholdH;
    private static double fallThresholdI;
    private static double fallThresholdJ;
    private static final int maxCandidates = 24;

    private static final Object lock = new Object();
    private static boolean listenerRegistered = false;

    public FallCheck(PlayerData data) {
        super(data);
    }

    public static void registerSharedListener() {
        synchronized (lock) {
            if (listenerRegistered) return;
            Main main = Main.getInstance();
            if (main == null) return;
            main.getServer().getPluginManager().registerEvents(new FallDamageListener(), main);
            listenerRegistered = true;
        }
    }

    @Override
    public String name() {
        return decodedStrings[0];
    }

    @Override
    public String category() {
        return decodedStrings[1];
    }

    @Override
    public EvidenceLevel evidence() {
        return EvidenceLevel.HARD;
    }

    @Override
    public CheckTier tier() {
        return CheckTier.SIMULATION;
    }

    @Override
    public void onPostPrediction(PredictionResult ctx) {
        if (ctx == null || data == null || plugin() == null) return;
        if (!plugin().isCheckEnabled(decodedStrings[1], decodedStrings[0])) return;
        if (!plugin().isCheckEnabled(decodedStrings[1], decodedStrings[2])) return;
        if (!MovementHeuristics.simulationAllowed(plugin())) return;

        Player player = player();
        if (player == null || !player.isOnline()) return;
        if (PlayerStates.isCreativeOrSpectator(player) || PlayerStates.inVehicle(player)) {
            data.resetSimulatedFallDistance();
            data.decrementBuffer(decodedStrings[3], Double.longBitsToDouble(0xa99b60d6ff27de1fL ^ 0x967853e5cc14ed2cL));
            return;
        }

        long now = System.currentTimeMillis();

        // Gliding only counts when it is genuine or backed by a firework boost within the last 5s
        boolean verifiedGlide = player.isGliding() && data.isGenuineGliding(now);
        if (player.isGliding() && !verifiedGlide) {
            if (now - data.getLastRealFireworkBoost() < 5000L) {
                verifiedGlide = true;
            }
        }
        if (verifiedGlide || player.isRiptiding() || player.isFlying() || player.getAllowFlight()) {
            data.resetSimulatedFallDistance();
            data.decrementBuffer(decodedStrings[3], Double.longBitsToDouble(0xd5fba45fd0277a50L ^ 0xea1ba45fd0277a50L));
            return;
        }
        if (player.isSwimming() || player.isInWater() || player.isClimbing()) {
            data.resetSimulatedFallDistance();
            data.decrementBuffer(decodedStrings[3], Double.longBitsToDouble(0x4e0615f01a5341ecL ^ 0x71e615f01a5341ecL));
            return;
        }

        // Pending secondary buffer: decay it, reset the simulated fall and decay the main buffer
        if (data.getBuffer(decodedStrings[4]) > 0) {
            data.setBuffer(decodedStrings[4], Math.max(0, data.getBuffer(decodedStrings[4]) - 1.0));
            data.resetSimulatedFallDistance();
            data.decrementBuffer(decodedStrings[3], Double.longBitsToDouble(0x2d9727b293321bd9L ^ 0x127727b293321bd9L));
            return;
        }

        if (player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
            data.resetSimulatedFallDistance();
            data.decrementBuffer(decodedStrings[3], Double.longBitsToDouble(0xe62e63b8e959808bL ^ 0xd9ce63b8e959808bL));
            return;
        }
        if (data.isMovementExempt() || data.isVelocityExempt() || data.isLagSpiking()) {
            // Exempt ticks decay the buffer and do not accrue distance from uncertain physics
            data.resetSimulatedFallDistance();
            data.decrementBuffer(decodedStrings[3], Double.longBitsToDouble(0x5a12ca3fe36dcddL ^ 0x3a78b53a67af4547L));
            return;
        }

        // ── Teleport / velocity gates ──
        if (data.getTimeSinceTeleport() < 600) {
            data.resetSimulatedFallDistance();
            return;
        }
        if (data.getTicksSinceVelocity() < 10) {
            data.resetSimulatedFallDistance();
            return;
        }

        // ── World / safety gates ──
        if (ctx.unprotectedDomain() != ProtectionDomain.NONE || !ctx.worldKnown()) return;

        Location fromLoc = null;
        Location toLoc = null;
        if (ctx.before() != null && ctx.before().initialized) {
            fromLoc = new Location(player.getWorld(), ctx.before().x, ctx.before().y, ctx.before().z);
        }
        if (ctx.input() != null) {
            toLoc = new Location(player.getWorld(), ctx.input().x(), ctx.input().y(), ctx.input().z());
        }
        if (fromLoc == null || toLoc == null) return;

        // ── Support / height facts ──
        LayeredBlockView cache = data.getWorldCache();
        boolean supported = cache != null && cache.hasKnownData()
                ? BlockSupport.hasSupportBelow(cache, toLoc.getX(), toLoc.getY(), toLoc.getZ())
                : BlockSupport.hasSupportBelow(toLoc);
        boolean prevOnGround = data.wasSimulatedOnSupport();
        double predictedDy = ctx.predictedDy();
        double clientDy = (fromLoc != null && toLoc != null) ? (toLoc.getY() - fromLoc.getY()) : 0;

        if (!supported) {
            // Accrue the larger of the predicted and the client-observed descent
            double fallStep = 0.0;
            if (predictedDy < 0) {
                fallStep = Math.max(fallStep, -predictedDy);
            }
            if (clientDy < Double.longBitsToDouble(0x92269691d4ef11e5L ^ 0x2db2ec709341059eL)) {
                fallStep = Math.max(fallStep, -clientDy);
            }
            if (fallStep > 0.0) {
                data.addSimulatedFallDistance(fallStep);
            }
        }

        PhysicsMode physics = resolvePhysics(player, data);
        BranchContext sctx = new BranchContext();
        sctx.player = player;
        sctx.data = data;
        sctx.physics = physics;
        sctx.from = fromLoc;
        sctx.to = toLoc;
        sctx.world = cache;
        sctx.onGround = supported;
        sctx.sneaking = player.isSneaking() || data.isLastDeclaredSneak();
        sctx.sprinting = player.isSprinting() || data.isLastDeclaredSprint();
        sctx.baseYaw = player.getLocation().getYaw();
        sctx.expandedCandidateLimit = maxCandidates;
        sctx.budget = data.simulationBudget();
        PlayerState seed = new PlayerState();
        seed.velX = data.getSimVelX();
        seed.velY = data.getSimVelY();
        seed.velZ = data.getSimVelZ();
        seed.posX = fromLoc.getX();
        seed.posY = fromLoc.getY();
        seed.posZ = fromLoc.getZ();
        seed.yaw = sctx.baseYaw;
        seed.sneak = sctx.sneaking;
        seed.sprint = sctx.sprinting;

        // Search up to 24 candidates for this tick
        groundAirSearch.setMaxCandidates(maxCandidates);
        List<PlayerState> candidates = groundAirSearch.search(sctx, seed);

        boolean canSimulateJump = false;
        for (PlayerState candidate : candidates) {
            if (candidate != null && candidate.jump) {
                canSimulateJump = true;
                break;
            }
        }

        // ── Landing ──
        // A fresh landing that no jump candidate explains is evaluated for fall damage.
        if (supported) {
            if (!prevOnGround && !canSimulateJump) {
                evaluateFallDamage(player, 0.0, false);
            } else {
                data.decrementBuffer(decodedStrings[3], Double.longBitsToDouble(0xfa246d2464d9268dL ^ 0xc5c46d2464d9268dL));
            }
            data.setSimulatedOnSupport(true);
            data.resetSimulatedFallDistance();
        } else {
            data.setSimulatedOnSupport(false);
        }
    }

    private void evaluateFallDamage(Player player, double actualDamage, boolean fromDamageEvent) {
        // Water, climbing, swimming or a pending secondary buffer: no evaluation
        if (player.isInWater() || player.isClimbing() || player.isSwimming()
                || data.getBuffer(decodedStrings[4]) > 0) {
            data.resetSimulatedFallDistance();
            data.decrementBuffer(decodedStrings[3], Double.longBitsToDouble(0xa20e20263eb879f7L ^ 0x9dee20263eb879f7L));
            return;
        }

        // Landing blocks that cushion or cancel the fall
        Location floorLoc = player.getLocation();
        if (floorLoc != null && floorLoc.getWorld() != null) {
            Material stype = floorLoc.getBlock().getType();
            Material btype = floorLoc.getWorld().getBlockAt(floorLoc.getBlockX(), floorLoc.getBlockY() - 1, floorLoc.getBlockZ()).getType();
            boolean softLanding = stype.name().contains(decodedStrings[5]) || stype.name().contains(decodedStrings[6])
                    || btype.name().contains(decodedStrings[5]) || btype.name().contains(decodedStrings[6])
                    || btype == Material.SLIME_BLOCK || btype == Material.HAY_BLOCK || btype == Material.HONEY_BLOCK
                    || btype == Material.POWDER_SNOW || btype.name().contains(decodedStrings[7])
                    || btype.name().contains(decodedStrings[8]) || btype.name().contains(decodedStrings[9])
                    || btype.name().contains(decodedStrings[10]);

            if (softLanding) {
                data.resetSimulatedFallDistance();
                data.decrementBuffer(decodedStrings[3], Double.longBitsToDouble(0x69466d508df8cd4bL ^ 0x56a66d508df8cd4bL));
                return;
            }
        }

        // Use the larger of the running and the last completed simulated fall
        double simulatedFallDistance = Math.max(data.getSimulatedFallDistance(),
                data.getLastCompletedSimulatedFallDistance());
        if (simulatedFallDistance < Double.longBitsToDouble(0x72ba92c1b6c82c93L ^ 0x32a292c1b6c82c93L)) {
            data.decrementBuffer(decodedStrings[3], Double.longBitsToDouble(0x947fef6c02f1eb4fL ^ 0xab9fef6c02f1eb4fL));
            return;
        }

        double expectedDamage = expectedFallDamage(player, simulatedFallDistance);
        double addedUncertainty = Math.max(Double.longBitsToDouble(0xbab11a370b67a6b6L ^ 0x85491a370b67a6b6L),
                data.getBuffer(decodedStrings[11]) * Double.longBitsToDouble(0x14b7b43e92e6015dL ^ 0x2b5fb43e92e6015dL));

        // Expected damage too small to judge
        if (expectedDamage <= addedUncertainty + Double.longBitsToDouble(0x6d461bf7ef95de54L ^ 0x2d461bf7ef95de54L)) {
            data.decrementBuffer(decodedStrings[3], Double.longBitsToDouble(0xe16550417b98f233L ^ 0xde8550417b98f233L));
            return;
        }

        // Landing tick: compare against the client-reported fall distance
        if (!fromDamageEvent) {
            float clientReported = player.getFallDistance();
            double clientMinDistance = clientReported + addedUncertainty;
            double simMaxDistance = Math.min(simulatedFallDistance,
                    clientReported + Double.longBitsToDouble(0xd989bdaa18d7aab3L ^ 0x9981bdaa18d7aab3L));
            if (clientMinDistance >= simMaxDistance && clientReported >= 2.0f) {
                data.decrementBuffer(decodedStrings[3], Double.longBitsToDouble(0x4b942d73925d41c6L ^ 0x74742d73925d41c6L));
                return;
            }
            if (clientReported > Float.intBitsToFloat(0x3745ed1b ^ 0x885ed1b)) {
                data.decrementBuffer(decodedStrings[3], Double.longBitsToDouble(0xf3f65f4cbf74566dL ^ 0xcc165f4cbf74566dL));
                return;
            }
            if (simulatedFallDistance > Double.longBitsToDouble(0x62c684d1f1607372L ^ 0x22ee84d1f1607372L)
                    && clientReported < Float.intBitsToFloat(0x5012b0fa ^ 0x6f12b0fa)) {
                actualDamage = 0.0;
            } else {
                data.decrementBuffer(decodedStrings[3], Double.longBitsToDouble(0x6e7a38d23462a2f7L ^ 0x51ac5eb45204c491L));
                return;
            }
        }

        // Damage taken close enough to the expectation
        if (actualDamage + addedUncertainty >= expectedDamage * Double.longBitsToDouble(0x67571e3e6ba7d0d4L ^ 0x58b687a7f23e494eL)) {
            data.decrementBuffer(decodedStrings[3], Double.longBitsToDouble(0x9e80fc4c9cd3dac9L ^ 0xa160fc4c9cd3dac9L));
            return;
        }

        double deviation = expectedDamage - actualDamage - addedUncertainty;
        if (deviation < Double.longBitsToDouble(0x925294376710ac3fL ^ 0xd25a94376710ac3fL)) {
            data.decrementBuffer(decodedStrings[3], Double.longBitsToDouble(0x34c269640560a0cL ^ 0x3c9c269640560a0cL));
            return;
        }

        double weight = Double.longBitsToDouble(0xe86dbd89a88bcd91L ^ 0xd78c24103112540bL)
                + Math.min(1.0, deviation * Double.longBitsToDouble(0x2bf6ce528b71563bL ^ 0x1426ce528b71563bL));
        data.incrementBuffer(decodedStrings[3], weight);

        double currentBuffer = data.getBuffer(decodedStrings[3]);
        if (currentBuffer >= Double.longBitsToDouble(0x200f2ad12e232758L ^ 0x60152ad12e232758L)) {
            Main main = plugin();
            main.sendAlert(player, decodedStrings[12], String.format(decodedStrings[13], simulatedFallDistance, expectedDamage, actualDamage), null);
            data.setBuffer(decodedStrings[3], Double.longBitsToDouble(0x2f258306c1fb614bL ^ 0x10dd8306c1fb614bL));
        }
    }

    static double expectedFallDamage(Player player, double fallDistance) {
        double rawDistance = Math.floor(fallDistance) - Double.longBitsToDouble(0x3fff1c36932fad9cL ^ 0x7ff71c36932fad9cL);
        double baseDamage = Math.max(0, rawDistance);
        // Scale by block under
        baseDamage = scaleByBelowBlock(player, baseDamage);
        // Apply feather falling and protection
        baseDamage = applyArmorReduction(player, baseDamage);
        return baseDamage;
    }

    private static double scaleByBelowBlock(Player player, double damage) {
        Location loc = player.getLocation();
        if (loc != null && loc.getWorld() != null) {
            Material bType = loc.getWorld().getBlockAt(loc.getBlockX(), loc.getBlockY() - 1, loc.getBlockZ()).getType();

            // Slime cancels the damage
            if (bType == Material.SLIME_BLOCK) return 0.0;
            // Hay and honey keep a fifth of the damage
            if (bType == Material.HAY_BLOCK) return damage * Double.longBitsToDouble(0xe1d0001d350e49d1L ^ 0xde199984ac97d04bL);
            if (bType == Material.HONEY_BLOCK) return damage * Double.longBitsToDouble(0x30441f49d6433c24L ^ 0xf8d86d04fdaa5beL);
            // Powder snow cancels the damage
            if (bType == Material.POWDER_SNOW) return 0.0;
            if (bType.name().contains(decodedStrings[7])) {
                return damage * Double.longBitsToDouble(0xf28da7c4e6a97ca5L ^ 0xcd6da7c4e6a97ca5L);
            }
            if (bType.name().contains(decodedStrings[8])) return 0.0;

            return damage;
        }
        return damage;
    }

    private static double applyArmorReduction(Player player, double damage) {
        double decimalReduction = 1.0;
        int fallLevel = 0;
        int protLevel = 0;

        ItemStack boots = player.getInventory().getBoots();
        if (boots != null && boots.getType() != Material.AIR) {
            fallLevel = boots.getEnchantmentLevel(Enchantment.FEATHER_FALLING);
        }

        for (ItemStack armor : player.getInventory().getArmorContents()) {
            if (armor != null && armor.getType() != Material.AIR) {
                protLevel += armor.getEnchantmentLevel(Enchantment.PROTECTION);
            }
        }

        if (fallLevel > 0) {
            decimalReduction -= Math.min(Double.longBitsToDouble(0xcfdabc6d224f7b67L ^ 0xf03325f4bbd6e2fdL), fallLevel * Double.longBitsToDouble(0x8349131be7e0e1d8L ^ 0xbc8d69faa04ef5a3L));
        }
        if (protLevel > 0) {
            decimalReduction -= Math.min(Double.longBitsToDouble(0x6108076eff9e0d8bL ^ 0x5ed19ef766079411L), protLevel * Double.longBitsToDouble(0x2c821e059549024eL ^ 0x132664e4d2e71635L));
        }

        return damage * Math.max(1.0 - Double.longBitsToDouble(0xcfdabc6d224f7b67L ^ 0xf03325f4bbd6e2fdL), decimalReduction);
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

    public static final class FallDamageListener implements Listener {
        private static final String[] listenerStrings = new String[]{
                new String(decodeListenerString("cXvlsD3vqYk="), StandardCharsets.UTF_8), new String(decodeListenerString("cnv1tDzmmI4PlA=="), StandardCharsets.UTF_8), new String(decodeListenerString("cnv1tDzm"), StandardCharsets.UTF_8)};

        @EventHandler(ignoreCancelled = true)
        public void onFallDamage(EntityDamageEvent event) {
            if (!(event.getEntity() instanceof Player player)) return;
            if (event.getCause() != EntityDamageEvent.DamageCause.FALL) return;

            Main main = Main.getInstance();
            if (main != null && (main.isCheckEnabled(listenerStrings[0], listenerStrings[1])
                    || main.isCheckEnabled(listenerStrings[0], listenerStrings[2]))) {
                PlayerData data = main.getData(player);
                if (data == null) return;
                FallCheck check = new FallCheck(data);
                check.evaluateFallDamage(player, event.getDamage(), true);
            }
        }

        private static byte[] decodeListenerString(String encoded) {
            byte[] data = Base64.getDecoder().decode(encoded);
            int len = data.length;
            byte[] key = new byte[16];
            int seed = 450332286;
            for (int i = 0; i < 16; i++) {
                seed = seed * 1103515245 + 12345;
                key[i] = (byte) (seed >>> 24);
            }
            for (int i = 0; i < len; i++) {
                data[i] ^= key[i % 16];
            }
            return data;
        }
    }

    private static byte[] decodeObfuscated(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        int len = data.length;
        byte[] key = new byte[16];
        int seed = 1940573948;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < len; i++) {
            data[i] ^= key[i % 16];
        }
        return data;
    }
}
