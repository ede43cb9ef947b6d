/*
 * Flags players whose horizontal speed is higher than predicted ground movement on blocks that
 * slow movement (soul sand, soul soil, honey). Three private routines take a player, its
 * PlayerData and a PredictionResult. Each one skips exempt states, builds an expected maximum from
 * the previous tick's horizontal delta (carried momentum times friction or drag) plus
 * acceleration, adds tolerances, and updates a named per-player buffer in PlayerData. Clean ticks
 * decrement the buffer and suspicious ticks increment it by an amount scaled by the excess. Once a
 * threshold is reached the routine sends an alert through the plugin and resets related buffers.
 * Static helpers resolve the block underfoot, Soul Speed boots, potion and walk-speed attributes
 * and item use, and the string table is decoded when the class is initialised.
 */
package anticheat;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import com.alpha.ghostac.Main;
import org.bukkit.entity.Player;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;
import java.util.Base64;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class HorizontalSpeedCheck extends Check {

    private static final ChainSearcher config;
    private static final String tableEntryThree;
    private static final String tableEntrySeven;

    private static double scaleOne;
    private static double scaleTwo;
    private static double scaleThree;
    private static double scaleFour;
    private static double scaleFive;
    private static double scaleSix;
    private static double scaleSeven;
    private static double scaleEight;
    private static double scaleNine;
    private static double scaleTen;
    private static double scaleEleven;
    private static double scaleTwelve;
    private static double scaleThirteen;
    private static double scaleFourteen;
    private static double scaleFifteen;
    private static double scaleSixteen;
    private static final String tableEntryTwelve;
    private static double scaleSeventeen;

    private static final int limit = 96;
    private static final long intervalMillis = 1500L;

    private static double scaleEighteen;
    private static double scaleNineteen;
    private static double scaleTwenty;
    private static final String tableEntryTen;
    private static double scaleTwentyOne;
    private static double scaleTwentyTwo;
    private static double scaleTwentyThree;

    /**
     * Length of the current run of consecutive ticks whose pre-move state was on the ground;
     * checkPredictedMovement uses it to cut air drag once the run reaches two.
     */
    private int counter;
    /**
     * Starts at Integer.MIN_VALUE, so for any non-negative tick count the first difference (which
     * wraps around) is never 1 and the first call resets counter.
     */
    private int lastTick = Integer.MIN_VALUE;
    private boolean flagged;
    private long lastTimeNanos = -1L;
    private long lastMovePackets = -1L;
    /**
     * Reflective item-use methods keyed by the player's runtime class, shared by all instances and
     * filled lazily by lookupMethodCache.
     */
    private static final ConcurrentHashMap<Class<?>, ItemUseMethods> methodCache;

    public HorizontalSpeedCheck(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        return strings[0];
    }

    @Override
    public String category() {
        return strings[1];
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
    public boolean experimental() {
        return true;
    }

    /**
     * Pair of reflective methods found on one player class; either may be null when the class has
     * no public no-argument method of that name.
     */
    private static final class ItemUseMethods {
        private final Method itemUseRemainingTimeMethod;
        private final Method activeItemMethod;

        private ItemUseMethods(Method itemUseRemainingTime, Method activeItem) {
            this.itemUseRemainingTimeMethod = itemUseRemainingTime;
            this.activeItemMethod = activeItem;
        }
    }

    /**
     * Name table decoded once during class initialisation; its entries serve as buffer keys, the
     * check name, alert format strings, material name fragments and reflective method names, all
     * looked up by index.
     */
    private static final String[] strings = new String[]{new String(decodeBase64Xor("QapWBhBMN6/eNg=="), StandardCharsets.UTF_8), new String(decodeBase64Xor("QqpTDxJeBqg="), StandardCharsets.UTF_8), new String(decodeBase64Xor("QapWBhBM"), StandardCharsets.UTF_8), new String(decodeBase64Xor("Yap2BhBMO7Xa"), StandardCharsets.UTF_8), new String(decodeBase64Xor("Yap2BhBMIajSNrEU7g=="), StandardCharsets.UTF_8), new String(decodeBase64Xor("Yap2BhBM"), StandardCharsets.UTF_8), new String(decodeBase64Xor("RrFAB1JOG7maKJQC7jjS2EOsQAQLc1X5mWiCR+4kgt5MsUAOMloQ4ZJ11wGrOYrYSrZWV1oVW7qXL40E4C/Pnks="), StandardCharsets.UTF_8), new String(decodeBase64Xor("fKxIPxFYDa7DOo0J/yU="), StandardCharsets.UTF_8), new String(decodeBase64Xor("QapWBhBMRbDYOIUL"), StandardCharsets.UTF_8), new String(decodeBase64Xor("XKxIRxFUG7DYLMRP6DCb3kGxbVdaFVu6lzaFH8Nh15UcowUPB1gNr8RmwUm4Ots="), StandardCharsets.UTF_8), new String(decodeBase64Xor("Yap2BhBMO7PCN6YI/jKW"), StandardCharsets.UTF_8), new String(decodeBase64Xor("TalKCRQWG6zSPoBK7T2Rz0C3BQgTVAu3iiiLEudxgdpBoQUCQh5G79F7iQbzYdeVHKMFGg1eHuGSddcBqzmK2Eq2VldaFVu6lyiUFeIyhoYKpw=="), StandardCharsets.UTF_8), new String(decodeBase64Xor("Yap2BhBMLbLBMpYI5TGX1VuWTAc="), StandardCharsets.UTF_8), new String(decodeBase64Xor("eIRxLy0="), StandardCharsets.UTF_8), new String(decodeBase64Xor("Y4RzKw=="), StandardCharsets.UTF_8), new String(decodeBase64Xor("bZBnKDN+"), StandardCharsets.UTF_8), new String(decodeBase64Xor("eIBn"), StandardCharsets.UTF_8), new String(decodeBase64Xor("Y4RhLjpp"), StandardCharsets.UTF_8), new String(decodeBase64Xor("eYxrLw=="), StandardCharsets.UTF_8), new String(decodeBase64Xor("fIZkLDl0JJj+FaM="), StandardCharsets.UTF_8), new String(decodeBase64Xor("f4pyLjppN4/5FLM="), StandardCharsets.UTF_8), new String(decodeBase64Xor("fJJgLytkKpnlCb0="), StandardCharsets.UTF_8), new String(decodeBase64Xor("Z4prLyY="), StandardCharsets.UTF_8), new String(decodeBase64Xor("fIBkLS16O48="), StandardCharsets.UTF_8), new String(decodeBase64Xor("ZIBpOg=="), StandardCharsets.UTF_8), new String(decodeBase64Xor("Yap2BhBMKrDYOI804jE="), StandardCharsets.UTF_8), new String(decodeBase64Xor("XKpQBlJICbLT"), StandardCharsets.UTF_8), new String(decodeBase64Xor("R6pLDwY="), StandardCharsets.UTF_8), new String(decodeBase64Xor("TalKCRQWBrPEN4sQqz6e1EyuGE8MGwuw3j6KE8Nh15UcowUcHlUBsNs6qQbzYdeVHKMFBBBoBLPACYEBtnnciEnlQBIcXhuvin7KVO18gNpbrEpXWhVaug=="), StandardCharsets.UTF_8), new String(decodeBase64Xor("X6pSDhpJRa/ZNJM="), StandardCharsets.UTF_8), new String(decodeBase64Xor("SqtTAw1UBrHSNZAG53Gc1FypSh1fWQSz1DDZQvh8kddGoEseNwZN8oQ9xBf5OZbSTLFADjcGTfKEPcQC8z+XyFz4AERMXUi61jiQCPlh15Udow=="), StandardCharsets.UTF_8), new String(decodeBase64Xor("Yap2BhBMO7PCN7cG5Tihz06nSQ8="), StandardCharsets.UTF_8), new String(decodeBase64Xor("Yap2BhBMO7PCN7cG5Tih0kI="), StandardCharsets.UTF_8), new String(decodeBase64Xor("TalKCRQWG6zSPoBK7T2Rz0C3BQgTVAu3iiiLEudxgdpBoQUCQh5G79F7iQbzYdeVHKMFHB5VAbDbOrYC7WHXlRyjBQ8HWA2vxGbBSbg60slOsUwFQh5G7tF7lxf5NZzPEuBH"), StandardCharsets.UTF_8), new String(decodeBase64Xor("Yap2BhBMOKnbKIE="), StandardCharsets.UTF_8), new String(decodeBase64Xor("fJVpKyxz"), StandardCharsets.UTF_8), new String(decodeBase64Xor("Y4xrLTppIZLw"), StandardCharsets.UTF_8), new String(decodeBase64Xor("aothLy1kOJn2Cag="), StandardCharsets.UTF_8), new String(decodeBase64Xor("fItqPT16JJA="), StandardCharsets.UTF_8), new String(decodeBase64Xor("aoJi"), StandardCharsets.UTF_8), new String(decodeBase64Xor("ap11Ly1yLZL0HrslxAim92o="), StandardCharsets.UTF_8), new String(decodeBase64Xor("e5dsLjp1PA=="), StandardCharsets.UTF_8), new String(decodeBase64Xor("aYx2IjZ1L4PlFKA="), StandardCharsets.UTF_8), new String(decodeBase64Xor("f4pxIzB1"), StandardCharsets.UTF_8), new String(decodeBase64Xor("e413JSg="), StandardCharsets.UTF_8), new String(decodeBase64Xor("SKBRIwteBYnEPrYC5j2b1UarQj4WVg0="), StandardCharsets.UTF_8), new String(decodeBase64Xor("SKBRKxxPAarSEpAC5g=="), StandardCharsets.UTF_8)};

    static {
        tableEntryThree = new String(decodeBase64Xor("Yap2BhBMO7Xa"), StandardCharsets.UTF_8);
        tableEntrySeven = new String(decodeBase64Xor("fKxIPxFYDa7DOo0J/yU="), StandardCharsets.UTF_8);
        tableEntryTwelve = new String(decodeBase64Xor("Yap2BhBMLbLBMpYI5TGX1VuWTAc="), StandardCharsets.UTF_8);
        tableEntryTen = new String(decodeBase64Xor("Yap2BhBMO7PCN6YI/jKW"), StandardCharsets.UTF_8);
        // Built once here and not reassigned, because the field is static final.
        config = ChainSearcher.createWithFluidAndWeb(true);
        methodCache = new ConcurrentHashMap<>();
    }

// Members used here but declared in other parts of this class:
//   private static final String[] strings
//   private static boolean isStandingOnSoulSand(LayeredBlockView world, double x, double y, double z)
//   private static boolean hasSoulSpeedBoots(Player player)
//   static double potionMovementUncertainty(Player player, double moveAttr)

    private boolean checkPredictedMovement(Player player, PlayerData data, PredictionResult ctx,
                                           PhysicsMode physics, double attribute) {
        // The soul sand probe and the grounded history both need the input position and the
        // pre-move reference, so the routine gives up without touching the buffer when either is
        // missing.
        if (ctx.input() == null || ctx.beforeRef() == null) return false;
        LayeredBlockView world = data.getWorldCache();
        // Without known block data for the world, the soul sand test cannot run, so the buffer
        // decays by 0.5 instead of being judged.
        if (world == null || !world.hasKnownData()) {
            data.decrementBuffer(strings[10], 0.5);
            return false;
        }

        double cdx = ctx.clientDx(), cdy = ctx.clientDy(), cdz = ctx.clientDz();
        double hClient = Math.hypot(cdx, cdz);
        // Non-finite client deltas end the call without changing the buffer, so a bad packet
        // neither adds to nor clears accumulated evidence.
        if (!Double.isFinite(hClient) || !Double.isFinite(cdy)) return false;

        // Subtracting the client delta from the reported input position gives the position before
        // the move, and soul sand is probed under that earlier spot.
        double dx = ctx.input().x() - cdx;
        double dy = ctx.input().y() - cdy;
        double dz = ctx.input().z() - cdz;
        if (!isStandingOnSoulSand(world, dx, dy, dz)) {
            String ssKey = strings[10];
            data.decrementBuffer(ssKey, 0.5);
            return false;
        }

        // Counts consecutive ticks that started on the ground
        int currentTick = data.getTickCount();
        // A gap in tick numbers breaks the run. For example, ticks 10 then 11 keep counter, while
        // 10 then 12 reset it to zero before the grounded test below.
        if (currentTick - lastTick != 1) counter = 0;
        lastTick = currentTick;

        boolean wasGrounded = ctx.beforeRef().onGround;
        // An airborne start resets the run, so counter counts grounded starts in a row. After
        // three grounded ticks it holds 3.
        if (wasGrounded) counter++; else counter = 0;
        // Teleports, pending setbacks, mobile clients, swimming and water all change movement
        // outside this model, so these states decay the buffer by 0.8.
        if (data.isTeleportExempt() || data.isTeleportSettling() || data.hasSetbackPending()
                || data.isMobile() || player.isSwimming() || player.isInWater()) {
            data.decrementBuffer(strings[10], 0.8);
            return false;
        }

        // Soul Speed boots legitimately raise speed on soul sand, so they exempt the tick with the
        // same 0.8 decay.
        if (hasSoulSpeedBoots(player)) {
            data.decrementBuffer(strings[10], 0.8);
            return false;
        }

        // Movement under 0.05 blocks per tick cannot exceed any bound computed below, so it counts
        // as a clean tick.
        if (hClient < 0.05) {
            String ssKey = strings[10];
            data.decrementBuffer(ssKey, 0.5);
            return false;
        }

        FrameHistory deltaHistory = data.clientDeltaHistory();
        if (deltaHistory == null) return false;
        FrameHistory.Frame current = deltaHistory.get(0);
        FrameHistory.Frame prev = deltaHistory.get(1);

        // The carried momentum must come from the tick right before this one. Missing frames or a
        // tick gap give a smaller 0.3 decay instead of a guess.
        if (current == null || prev == null || current.tickIndex - prev.tickIndex != 1) {
            String ssKey = strings[10];
            data.decrementBuffer(ssKey, 0.3);
            return false;
        }
        double prevH = Math.hypot(prev.clientDx, prev.clientDz);
        // A previous speed above 1.5, or a non-finite one, usually comes from knockback or a
        // teleport, so the tick is skipped without any buffer change.
        if (!Double.isFinite(prevH) || prevH > 1.5) return false;

        // Any of four sprint sources counts. This makes the expected bound larger and lowers false
        // flags when the server and client disagree on sprint state.
        boolean sprintingSignal = player.isSprinting()
                || data.isLastDeclaredSprint()
                || ctx.beforeRef().sprinting
                || (ctx.afterRef() != null && ctx.afterRef().sprinting);
        // Ground state is also taken from any source, which selects the larger ground acceleration
        // whenever the player was plausibly on the ground.
        boolean onGround = ctx.beforeRef().onGround || ctx.input().onGround()
                || player.isOnGround() || (ctx.afterRef() != null && ctx.afterRef().onGround);

        // Profiles with modern input normalisation scale acceleration by 0.98, and others keep it
        // at 1.0.
        double inputNorm = physics.modernInputNormalize() ? 0.98 : 1.0;
        double groundAccel = Acceleration.groundAcceleration(attribute, 0.6, sprintingSignal);
        double airAccel = Acceleration.airAcceleration(sprintingSignal);
        // On the ground the larger of ground and air acceleration is used. In the air it is air
        // acceleration alone, and both are then scaled by the input factor.
        double inertiaBase = (onGround ? Math.max(groundAccel, airAccel) : airAccel) * inputNorm;
        // The sprint-jump boost is added only for a sprinting player who started on the ground and
        // rises more than 0.2 this tick.
        double jumpBoostBonus = (sprintingSignal && wasGrounded && cdy > 0.2)
                ? physics.sprintJumpBoost : 0.0;
        double effectiveAirDrag = counter >= 2
                ? 0.6 * physics.airDragXZ : physics.airDragXZ;

        // Largest horizontal speed reachable from the previous tick's carried momentum
        double expectedPredHMax = prevH * 0.4 * effectiveAirDrag
                + inertiaBase + jumpBoostBonus;

        double delta = potionMovementUncertainty(player, attribute);
        double tolerance = 0.02 + delta;
        double excess = hClient - expectedPredHMax - tolerance;
        if (excess <= 0) {
            data.decrementBuffer(strings[10], 0.5);
            return false;
        }

        // Severity grows with the excess and is capped at 3.0. For example, an excess of 0.05 adds
        // 0.9 + 0.9 = 1.8, and any excess from about 0.117 upward adds 3.0.
        double severity = 0.9 + Math.min(2.1, excess * 18.0);
        String ssKey = strings[10];
        data.incrementBuffer(ssKey, severity);
        double buffer = data.getBuffer(strings[10]);
        // At 6.0 the buffer alerts. This needs at least two capped ticks, and more when clean
        // ticks in between decay it by 0.5.
        if (buffer >= 6.0) {
            Main plugin = plugin();
            String checkName = strings[5];
            String alertMessage = String.format(strings[11],
                    hClient, expectedPredHMax, prevH, excess, sprintingSignal);
            plugin.sendAlert(player, checkName, alertMessage, null);
            // After an alert this buffer and two related buffers are set to 1.0 rather than zero,
            // so a repeat needs less new evidence.
            data.setBuffer(strings[10], 1.0);
            data.setBuffer(strings[12], 1.0);
            data.setBuffer(strings[3], 1.0);
            return true;
        }
        return false;
    }

/**
 * Horizontal speed and motion physics detection.
 */

    private boolean check(final Player player, final PlayerData data, final PredictionResult ctx, final Location from) {
        if (player == null || data == null || ctx == null) return false;
        if (from == null) return false;
        // Velocity, movement, lag-spike and teleport exemptions make the previous delta unreliable
        // as momentum, so the buffer decays by 0.8.
        if (data.isVelocityExempt() || data.isMovementExempt() || data.isLagSpiking() || data.isTeleportExempt()) {
            data.decrementBuffer(strings[25], 0.8);
            return false;
        }
        if (data.isMobile() || PlayerStates.inVehicle(player) || player.isFlying() || player.isGliding() || player.isRiptiding() || player.isSwimming()) {
            data.decrementBuffer(strings[25], 0.8);
            return false;
        }

        // Grounded if any of the live player, the pre-move reference or the post-move reference
        // says so. Airborne ticks decay by 0.5.
        final boolean grounded = player.isOnGround()
                || (ctx.beforeRef() != null && ctx.beforeRef().onGround)
                || (ctx.afterRef() != null && ctx.afterRef().onGround);
        if (!grounded) {
            data.decrementBuffer(strings[25], 0.5);
            return false;
        }
        final Material support = getBlockBelow(player);
        // Block under the previous position
        Material slipperySupport = null;
        // Block under the previous position: subtracting just over half a block means a player on
        // soul sand at y 63.875 probes floor(63.375) = 63, the soul sand cell itself. Any failure
        // leaves null.
        try {
            slipperySupport = player.getWorld().getBlockAt(from.getBlockX(),
                    (int) java.lang.Math.floor(from.getY() - 0.5000001),
                    from.getBlockZ()).getType();
        } catch (final Throwable ignored) {
        }
        // Neither block slows movement, so this check does not apply. Because at least one block
        // must pass here and null never does, at least one of the two is non-null from this point
        // on.
        if (!isBlockSpeedFactorSlow(support) && !isBlockSpeedFactorSlow(slipperySupport)) {
            data.decrementBuffer(strings[25], 0.35);
            return false;
        }

        // Players not marked as Bedrock are not judged here while soul sand is under the current
        // or previous position.
        if (!data.isBedrockPlayer() && (isSoulSand(support) || isSoulSand(slipperySupport))) {
            data.decrementBuffer(strings[25], 0.35);
            return false;
        }

        final double clientDx = ctx.clientDx();
        final double clientDz = ctx.clientDz();
        final double clientH = java.lang.Math.hypot(clientDx, clientDz);
        // Movements below 0.06 are too small to pass the thresholds below and are counted as
        // clean.
        if (!java.lang.Double.isFinite(clientH) || clientH < 0.06) {
            data.decrementBuffer(strings[25], 0.45);
            return false;
        }

        if (hasSoulSpeedBoots(player) && (support == Material.SOUL_SAND || support == Material.SOUL_SOIL
                || slipperySupport == Material.SOUL_SAND || slipperySupport == Material.SOUL_SOIL)) {
            data.decrementBuffer(strings[25], 0.7);
            return false;
        }

        // Unlike checkPredictedMovement, this takes frame 1 without requiring consecutive ticks,
        // and falls back to the last recorded horizontal distance when the frame gives almost
        // nothing.
        double precedingH = 0.0;
        try {
            final FrameHistory vHist = data.clientDeltaHistory();
            if (vHist != null && vHist.size() >= 2) {
                final FrameHistory.Frame vPrev = vHist.get(1);
                if (vPrev != null) precedingH = java.lang.Math.hypot(vPrev.clientDx, vPrev.clientDz);
            }
        } catch (final Throwable ignored) {
        }
        if (precedingH <= 1.0E-5) precedingH = data.getLastHorizontalDistance();
        // Near-zero previous speed gives an expected bound too small to compare against, so speeds
        // at or below 0.04 are skipped.
        if (!java.lang.Double.isFinite(precedingH) || precedingH <= 0.04) {
            data.decrementBuffer(strings[25], 0.4);
            return false;
        }

        final boolean sprinting = player.isSprinting() || data.isLastDeclaredSprint();
        final boolean sneaking = player.isSneaking() || data.isLastDeclaredSneak();
        // Modifiers are computed for the previous position with modern physics, and the attribute
        // resolver below takes the larger of them and the potion and walk-speed estimates.
        final MovementModifiers.PredictedState modifiers = MovementModifiers.compute(player, data, from, PhysicsMode.MODERN);
        final double movementSpeed = resolveMovementSpeedAttribute(player, modifiers);
        // Guaranteed non-null by the slow-block gate above, so name() cannot fail here.
        final Material blockForSlipperiness = support != null ? support : slipperySupport;
        final double slipperiness = Acceleration.slipperinessFor(blockForSlipperiness.name());
        // Friction is slipperiness times the float 0.91 widened to double, so it carries that
        // constant's float rounding.
        final double friction = slipperiness * 0.91F;
        final double acceleration = Acceleration.groundAcceleration(movementSpeed, slipperiness, sprinting);
        double moveSpeedWithModifiers = acceleration;
        // Sneaking keeps 30% of the acceleration, for example 0.1 becomes 0.03.
        if (sneaking) moveSpeedWithModifiers *= 0.3;

        // vanillaMax counts 40% of the acceleration, while noSlowReference below adds the whole
        // acceleration. The ratio test therefore compares the client against the looser of the two
        // bounds.
        double vanillaMax = precedingH * friction
                + moveSpeedWithModifiers * 0.4;
        final double noSlowReference = precedingH * friction + moveSpeedWithModifiers;
        final double pingCap = 0.04;
        final int p = data.getPing();
        // Ping adds 0.0002 per millisecond above 60, capped at 0.04. For example, 160 ms adds
        // 0.02, 260 ms or more adds 0.04, and 60 ms or less adds nothing.
        double pingTolerance = java.lang.Math.min(pingCap, java.lang.Math.max(0.0,
                (p - 60) * 2.0E-4));
        double tolerance = 0.025 + pingTolerance;
        // When the block under the previous position differs from the current one, the move
        // crossed a block edge, so 0.08 more tolerance is allowed.
        if (support != slipperySupport) tolerance += 0.08;

        final double excess = clientH - vanillaMax - tolerance;
        // A zero reference yields ratio 0, which fails the ratio test below instead of dividing by
        // zero.
        final double allowedRatio = noSlowReference > 1.0E-5 ? (clientH / noSlowReference) : 0.0;
        final boolean soulBlock = support == Material.SOUL_SAND || support == Material.SOUL_SOIL
                || slipperySupport == Material.SOUL_SAND || slipperySupport == Material.SOUL_SOIL;
        if (soulBlock) {
            final double soulMin = 0.3;
            // On soul blocks, speeds below 0.3 are treated as normal and decay the buffer by 0.7.
            if (clientH < soulMin) { data.decrementBuffer(strings[25], 0.7); return false; }
        }
        // Soul blocks need a larger excess (0.14, or 0.22 across a block edge) and ratio (1.55)
        // than honey (0.05 and 0.58).
        double speedThreshold = soulBlock ? 0.14 : 0.05;
        if (support != slipperySupport && soulBlock) speedThreshold = 0.22;
        final double maxAllowedRatio = soulBlock ? 1.55 : 0.58;
        final double sneakMinClient = soulBlock ? 0.28 : 0.095;
        // Flag only when the speed clearly exceeds vanilla ground movement on a slowing block
        final boolean bypass = (excess > speedThreshold) && (allowedRatio > maxAllowedRatio)
                && clientH > java.lang.Math.max(sneakMinClient, vanillaMax + (soulBlock ? 0.08 : 0.045));
        if (!bypass) {
            data.decrementBuffer(strings[25], 0.35);
            return false;
        }
        // Example: an excess of 0.2 gives 0.85 + 1.2 = 2.05. Speed over 0.26 makes it 2.5,
        // sprinting on honey 2.65, and on soul blocks the total is scaled by 0.65.
        double bufferAmount = 0.85 + java.lang.Math.min(
                1.8, excess * 6.0);
        if (clientH > 0.26) bufferAmount += 0.45;
        if (sprinting && !soulBlock) bufferAmount += 0.15;
        bufferAmount = soulBlock ? (bufferAmount * 0.65) : bufferAmount;

        data.incrementBuffer(strings[25], bufferAmount);
        // Soul blocks need 6.5 buffered points and other slow blocks 3.5, matching their smaller
        // per-tick additions.
        final double alertThresh = soulBlock ?
                6.5 : 3.5;
        if (data.getBuffer(strings[25]) >= alertThresh) {
            // The alert names the kind of block with one of two table entries, and its values come
            // in the order the format string expects.
            final String blockType = soulBlock ? strings[26] : strings[27];
            plugin().sendAlert(player, strings[5], String.format(strings[28], blockType, clientH, vanillaMax, noSlowReference, excess, allowedRatio), null);
            data.setBuffer(strings[25], 1.0);
            data.setBuffer(strings[12], 1.0);
            data.setBuffer(strings[3], 1.0);
            return true;
        }
        return false;
    }


    // ---- static helpers ----

    // Material of the block just below the centre of the player's bounding box,
    // falling back to the block below the player's location; null if neither can be read.
    private static Material getBlockBelow(Player player) {
        // Centre of the bounding box, probed just over half a block under its bottom. An exception
        // falls through to the location-based probe below.
        try {
            BoundingBox bb = player.getBoundingBox();
            int x = (int) Math.floor((bb.getMinX() + bb.getMaxX()) * 0.5D);
            int z = (int) Math.floor((bb.getMinZ() + bb.getMaxZ()) * 0.5D);
            int y = (int) Math.floor(bb.getMinY() - 0.5000001D);
            return player.getWorld().getBlockAt(x, y, z).getType();
        } catch (Throwable ignored) {
        }
        try {
            Location loc = player.getLocation();
            return player.getWorld().getBlockAt(loc.getBlockX(),
                    (int) Math.floor(loc.getY() - 0.5000001D), loc.getBlockZ()).getType();
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Null counts as not slow, so callers can pass a block that failed to read.
     */
    static boolean isBlockSpeedFactorSlow(Material m) {
        if (m == null) return false;
        if (m == Material.SOUL_SAND || m == Material.SOUL_SOIL) return true;
        return m == Material.HONEY_BLOCK;
    }

    private static boolean isSoulSand(Material m) {
        return m == Material.SOUL_SAND;
    }

    /**
     * True when soul sand slows a player whose feet are at (x, y, z): the block at the feet (soul
     * sand is lower than a full block, so a player on it stands inside its cell) or the one just
     * over half a block below them, as getBlockBelow probes it.
     */
    private static boolean isStandingOnSoulSand(LayeredBlockView world, double x, double y, double z) {
        // Coordinates are floored to block cells, so negative values such as -0.3 go to cell -1
        // rather than 0.
        if (world == null) return false;
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        return isSoulSand(world.getBlockType(bx, (int) Math.floor(y), bz))
                || isSoulSand(world.getBlockType(bx, (int) Math.floor(y - 0.5000001D), bz));
    }

    private static boolean hasSoulSpeedBoots(Player player) {
        if (player == null) return false;
        // Inventory lookup failures are swallowed and treated as no boots.
        try {
            ItemStack boots = player.getInventory().getBoots();
            if (boots != null && boots.getEnchantmentLevel(Enchantment.SOUL_SPEED) > 0) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }


    /**
     * Soul sand variant judged against the solver's prediction and a fixed vanilla model. One
     * buffer counts consecutive soul sand ticks and a second holds violation evidence.
     */
    private boolean checkMovement(Player player, PlayerData data, PredictionResult result) {
        if (player == null || data == null || result == null) {
            return false;
        }
        LayeredBlockView world = data.getWorldCache();
        if (world == null || !world.hasKnownData()) {
            // Unknown world data clears the run counter, so the next soul sand stretch starts from
            // zero.
            data.setBuffer(strings[31], 0.0);
            return false;
        }
        PhysicsMode physics = resolveProfilePhysics(player, data);
        if (result.beforeRef() == null) return false;
        // Terrain is resolved at the pre-move reference position with the profile's physics mode.
        BlockPhysicsResolver.MovementModifiers terrain = BlockPhysicsResolver.resolve(world, new Location(player.getWorld(), result.beforeRef().x, result.beforeRef().y, result.beforeRef().z), physics);
        if (!terrain.soulSand) {
            data.setBuffer(strings[31], 0.0);
            // Leaving soul sand clears the run and decays the violation buffer by a fixed
            // constant.
            data.decrementBuffer(strings[32], Double.longBitsToDouble(0x3fe999999999999aL));
            return false;
        }

        // Consecutive ticks spent on soul sand, capped
        double bufferAllowance = Double.longBitsToDouble(0x4010000000000000L);
        double horizontalBuffer = data.getBuffer(strings[31]);
        // The run grows by one per soul sand tick and is capped at the allowance, so it never
        // builds up without limit.
        double newBuffer = Math.min(bufferAllowance, horizontalBuffer + 1.0);
        data.setBuffer(strings[31], newBuffer);
        // The first ticks of a soul sand run, until the counter reaches this constant, are skipped
        // with a decay. This gives the slowdown time to apply before speed is judged.
        if (newBuffer < Double.longBitsToDouble(0x4008000000000000L)) {
            data.decrementBuffer(strings[32], Double.longBitsToDouble(0x3fe8000000000000L));
            return false;
        }

        // The same exemptions as the other routines apply, with a decay of 1.0.
        if (data.isVelocityExempt() || data.isMovementExempt() || data.isLagSpiking()
                || data.isTeleportExempt() || data.isMobile() || PlayerStates.inVehicle(player)
                || player.isFlying() || player.isGliding() || player.isRiptiding() || player.isSwimming()) {
            data.decrementBuffer(strings[32], 1.0);
            return false;
        }

        boolean grounded = player.isOnGround()
                || result.beforeRef() != null && result.beforeRef().onGround
                || result.afterRef() != null && result.afterRef().onGround;
        if (!grounded) {
            data.decrementBuffer(strings[32], Double.longBitsToDouble(0x3fe3333333333333L));
            return false;
        }

        double clientHorizontal = Math.hypot(result.clientDx(), result.clientDz());
        // Movement below a minimum constant is not judged.
        if (!Double.isFinite(clientHorizontal) || clientHorizontal < Double.longBitsToDouble(0x3fb47ae147ae147bL)) {
            data.decrementBuffer(strings[32], Double.longBitsToDouble(0x3fe3333333333333L));
            return false;
        }

        // Fall back to the observed reference positions when the prediction is near zero
        double predictedHorizontal = Math.hypot(result.predictedDx(), result.predictedDz());
        // When the solver predicts almost no movement, the actual displacement between the two
        // initialised references is used as the prediction.
        if (predictedHorizontal < Double.longBitsToDouble(0x3ee4f8b588e368f1L)
                && result.beforeRef() != null && result.afterRef() != null
                && result.beforeRef().initialized && result.afterRef().initialized) {
            predictedHorizontal = Math.hypot(
                    result.afterRef().x - result.beforeRef().x,
                    result.afterRef().z - result.beforeRef().z);
        }

        // Base tolerance is the largest of a floor constant, the solver's horizontal uncertainty
        // and the potion band. A failure in the potion lookup keeps the earlier value.
        double brutalTolerance = Math.max(Double.longBitsToDouble(0x3fb47ae147ae147bL), result.uncertainty().horizontal());
        try {
            brutalTolerance = Math.max(brutalTolerance, MovementPotions.horizontalUncertainty(player));
        } catch (Throwable ignored) {
        }
        int ping = data.getPing();
        // Ping above 50 ms adds a small amount per millisecond, capped by a constant. Ping at or
        // below 50 adds nothing.
        brutalTolerance += Math.min(Double.longBitsToDouble(0x3f9eb851eb851eb8L),
                Math.max(0.0, (ping - 50) * Double.longBitsToDouble(0x3f2a36e2eb1c432dL)));
        double strongExcessTolerance = brutalTolerance;

        // With a usable prediction, the client must beat it by both an absolute margin and a
        // ratio. Without one, the client must exceed the tolerance plus a constant. Failing either
        // case decays the buffer.
        if (predictedHorizontal > Double.longBitsToDouble(0x3ee4f8b588e368f1L)) {
            double predictedExcess = clientHorizontal - predictedHorizontal;
            double predictedRatio = clientHorizontal / predictedHorizontal;
            if (predictedExcess <= Double.longBitsToDouble(0x3fb851eb851eb852L)
                    || predictedRatio <= Double.longBitsToDouble(0x3ff6b851eb851eb8L)) {
                data.decrementBuffer(strings[32], Double.longBitsToDouble(0x3fe4cccccccccccdL));
                return false;
            }
        } else if (clientHorizontal <= strongExcessTolerance + Double.longBitsToDouble(0x3fc999999999999aL)) {
            data.decrementBuffer(strings[32], Double.longBitsToDouble(0x3fe4cccccccccccdL));
            return false;
        }

        // Soul Speed boots legitimately speed up movement on soul sand
        int soulSpeedLevel = 0;
        // Any Soul Speed level ends the check with a decay. Inventory errors leave the level at 0.
        try {
            ItemStack boots = player.getInventory().getBoots();
            if (boots != null) {
                soulSpeedLevel = Math.max(0, boots.getEnchantmentLevel(Enchantment.SOUL_SPEED));
            }
        } catch (Throwable ignored) {
        }
        if (soulSpeedLevel > 0) {
            data.decrementBuffer(strings[32], Double.longBitsToDouble(0x3fe999999999999aL));
            return false;
        }

        double previousPhysical = 0.0;
        try {
            var history = data.clientDeltaHistory();
            if (history != null && history.size() >= 2) {
                var previous = history.get(1);
                if (previous != null) {
                    previousPhysical = Math.hypot(previous.clientDx, previous.clientDz);
                }
            }
        } catch (Throwable ignored) {
        }
        // Near-zero history falls back to the last recorded horizontal distance, as in check.
        if (previousPhysical <= Double.longBitsToDouble(0x3ee4f8b588e368f1L)) {
            previousPhysical = data.getLastHorizontalDistance();
        }

        boolean sprinting = player.isSprinting() || data.isLastDeclaredSprint();
        boolean sneaking = player.isSneaking() || data.isLastDeclaredSneak();
        MovementModifiers.PredictedState effects = MovementModifiers.compute(player, data, null, PhysicsMode.MODERN);
        double movementSpeed = resolveMovementSpeedAttribute(player, effects);
        // Fixed slipperiness, speed multiplier and friction constants model soul sand directly
        // instead of looking up the block.
        double slipperiness = Double.longBitsToDouble(0x3fe3333333333333L);
        double speedMultiplier = Double.longBitsToDouble(0x3fd999999999999aL);
        double friction = slipperiness * Double.longBitsToDouble(0x3fed1eb860000000L);
        double acceleration = Acceleration.groundAcceleration(movementSpeed,
                slipperiness, sprinting) * speedMultiplier;
        if (sneaking) {
            acceleration *= Double.longBitsToDouble(0x3fd3333333333333L);
        }

        // Momentum carried over from the previous tick, with the previous speed capped
        double vanillaCarry = Math.max(0.0, Math.min(previousPhysical,
                Double.longBitsToDouble(0x3fd70a3d70a3d70aL)));
        double expectedMomentum = vanillaCarry * friction;
        // The reference is floored by a tiny constant, so the ratio below never divides by zero.
        double vanillaReference = Math.max(Double.longBitsToDouble(0x3ee4f8b588e368f1L),
                expectedMomentum + acceleration);

        // Speeds below this constant are treated as normal soul sand movement.
        if (clientHorizontal < Double.longBitsToDouble(0x3fd3333333333333L)) {
            data.decrementBuffer(strings[32], Double.longBitsToDouble(0x3fe999999999999aL));
            return false;
        }

        // A second ping allowance starts at 40 ms and has its own cap, in addition to the one
        // folded into the earlier tolerance.
        double pingAllowance = Math.min(Double.longBitsToDouble(0x3fb47ae147ae147bL),
                Math.max(0.0, (data.getPing() - 40) * Double.longBitsToDouble(0x3f36f0068db8bac7L)));
        double tolerance = Double.longBitsToDouble(0x3fac28f5c28f5c29L) + pingAllowance;
        // Previous speed above a constant widens the tolerance in proportion to the amount over,
        // up to a cap, to allow for momentum carried into soul sand.
        if (previousPhysical > Double.longBitsToDouble(0x3fc999999999999aL)) {
            tolerance += Math.min(Double.longBitsToDouble(0x3fb47ae147ae147bL),
                    (previousPhysical - Double.longBitsToDouble(0x3fc999999999999aL))
                            * Double.longBitsToDouble(0x3fd6666666666666L));
        }

        // During the first eleven ticks after a jump, a fixed extra tolerance covers the jump's
        // horizontal boost.
        if (data.getJumpTicks() > 0 && data.getJumpTicks() < 12) {
            tolerance += Double.longBitsToDouble(0x3fa47ae147ae147bL);
        }
        double vanillaMaximum = expectedMomentum + acceleration + tolerance;

        double excess = clientHorizontal - vanillaMaximum;
        double ratio = clientHorizontal / vanillaReference;
        // A flag needs the absolute excess, the ratio against the reference and a minimum speed
        // all above their constants at once.
        boolean brutalAbsoluteSpeedExcess = excess > Double.longBitsToDouble(0x3fbc28f5c28f5c29L)
                && ratio > Double.longBitsToDouble(0x3ffc000000000000L)
                && clientHorizontal > Math.max(Double.longBitsToDouble(0x3fd3333333333333L),
                vanillaMaximum + Double.longBitsToDouble(0x3faeb851eb851eb8L));
        boolean strongExcess = brutalAbsoluteSpeedExcess;

        if (!strongExcess) {
            data.decrementBuffer(strings[32], Double.longBitsToDouble(0x3fe8000000000000L));
            return false;
        }

        // The addition is a base plus a term proportional to the excess with its own cap, and a
        // bonus when speed passes a further constant.
        double addition = Double.longBitsToDouble(0x3fe199999999999aL)
                + Math.min(Double.longBitsToDouble(0x3ff6666666666666L),
                excess * Double.longBitsToDouble(0x4012000000000000L));
        if (clientHorizontal > Double.longBitsToDouble(0x3fd70a3d70a3d70aL)) {
            addition += Double.longBitsToDouble(0x3fd999999999999aL);
        }
        data.incrementBuffer(strings[32], addition);
        double buffered = data.getBuffer(strings[32]);
        if (buffered >= Double.longBitsToDouble(0x4022000000000000L)) {
            Main plugin = plugin();
            String violation = String.format(strings[33],
                    clientHorizontal, vanillaMaximum, vanillaReference, excess, ratio, sprinting);
            plugin.sendAlert(player, strings[5], violation, null);
            // After an alert the violation buffer is set to a constant instead of zero, and the
            // shared buffer at index 12 to 1.0.
            data.setBuffer(strings[32], Double.longBitsToDouble(0x4000000000000000L));
            data.setBuffer(strings[12], 1.0);
            return true;
        }
        return false;
    }

// Computes client-side horizontal deltas, caches item-use reflection methods,
// and decides whether a player is using an item or blocking.

    // Every fallback value below decodes to -1.0.
    private static double getClientHorizontalDelta(PlayerData data, PredictionResult prediction) {
        // The returned speed is from the previous frame, and only when it directly precedes the
        // current one. Otherwise, or on any error, a fallback value is returned.
        try {
            final FrameHistory history = data.clientDeltaHistory();

            if (history != null && history.size() >= 2) {
                final FrameHistory.Frame current = history.get(0);
                final FrameHistory.Frame previous = history.get(1);

                if (current == null || previous == null || current.tickIndex - previous.tickIndex != 1) {
                    return Double.longBitsToDouble(0x761ec390c582c0ebL ^ 0xc9eec390c582c0ebL);
                }

                final double horizontal = Math.hypot(previous.clientDx, previous.clientDz);
                return Double.isFinite(horizontal) ? horizontal : Double.longBitsToDouble(0x5bf7a94e381f90fL ^ 0xba4f7a94e381f90fL);
            }
        } catch (final Throwable ignored) {
            return Double.longBitsToDouble(0x1186da53c613d130L ^ 0xae76da53c613d130L);
        }

        return Double.longBitsToDouble(0xc571d34a3b3bee4eL ^ 0x7a81d34a3b3bee4eL);
    }

    /**
     * Returns the name of the material from getBlockBelow, or null when no block could be read.
     */
    private static String getHeldMaterialName(Player player) {
        final Material support = getBlockBelow(player);
        return support != null ? support.name() : null;
    }

    /**
     * Zeroes four named buffers and does nothing for null data.
     */
    private static void resetClientBuffers(PlayerData data) {
        if (data == null) {
            return;
        }

        data.setBuffer(strings[3], 0.0D);
        data.setBuffer(strings[4], 0.0D);
        data.setBuffer(strings[5], 0.0D);
        data.setBuffer(strings[34], 0.0D);
    }

    static boolean isThrowableOrSplashInHand(Player player) {
        if (player == null) {
            return false;
        }
        try {
            final ItemStack main = player.getInventory().getItemInMainHand();
            final ItemStack off = player.getInventory().getItemInOffHand();
            return isThrowableOrSplash(main) || isThrowableOrSplash(off);
        } catch (Throwable ignored) {
            return false;
        }
    }

    static boolean isThrowableOrSplash(ItemStack item) {
        // Null stacks, null types and air never match.
        if (item == null || item.getType() == null || item.getType() == Material.AIR) return false;
        String n = item.getType().name();
        // Some table entries match as substrings of the material name and others must equal it
        // exactly. The last rule needs two fragments to be present together.
        if (n.contains(strings[35])) return true;
        if (n.contains(strings[36])) return true;
        if (n.equals(strings[37])) return true;
        if (n.equals(strings[38])) return true;
        if (n.equals(strings[39])) return true;
        if (n.equals(strings[40])) return true;
        if (n.equals(strings[41])) return true;
        if (n.equals(strings[42])) return true;
        if (n.contains(strings[43]) && n.contains(strings[44])) return true;
        return false;
    }

    private static ItemUseMethods lookupMethodCache(Class<?> cls) {
        // Cache hit returns at once. A class whose methods were not found is cached with nulls, so
        // the lookup is not repeated.
        ItemUseMethods cached = methodCache.get(cls);
        if (cached != null) return cached;

        Method remaining = null;
        Method active = null;
        try {
            // Public no-argument methods are looked up by name on the runtime class. A missing
            // method leaves null.
            remaining = cls.getMethod(strings[45]);
        } catch (Throwable ignored) {}
        try {
            active = cls.getMethod(strings[46]);
        } catch (Throwable ignored) {}

        ItemUseMethods m = new ItemUseMethods(remaining, active);
        // putIfAbsent makes concurrent first callers share one cached instance, and whichever
        // entry won is returned.
        ItemUseMethods prev = methodCache.putIfAbsent(cls, m);
        return prev != null ? prev : m;
    }

    static boolean isConfirmedItemUseOrBlock(Player player, PlayerData data) {
        if (player == null || data == null) return false;

        boolean isBlocking = false;
        try {
            // If the Bukkit call throws, the packet-level blocking flag alone is used.
            isBlocking = player.isBlocking() || data.isBlockingPacketLevel();
        } catch (Throwable ignored) {
            isBlocking = data.isBlockingPacketLevel();
        }

        boolean handRaised = false;
        try {
            handRaised = player.isHandRaised();
        } catch (Throwable ignored) {}

        // Fallbacks run in order and stop once one succeeds. A remaining use time above zero, or
        // an active item other than air, counts as a raised hand.
        if (!handRaised) {
            try {
                Method m = lookupMethodCache(player.getClass()).itemUseRemainingTimeMethod;
                Object v = m != null ? m.invoke(player) : null;
                if (v instanceof Number && ((Number) v).intValue() > 0) handRaised = true;
            } catch (Throwable ignored) {}
        }

        if (!handRaised) {
            try {
                Method m = lookupMethodCache(player.getClass()).activeItemMethod;
                Object item = m != null ? m.invoke(player) : null;
                if (item instanceof ItemStack && ((ItemStack) item).getType() != Material.AIR) handRaised = true;
            } catch (Throwable ignored) {}
        }

        long now = System.currentTimeMillis();
        long lastUse = data.getLastUseItemTime();
        long diff = now - lastUse;
        // Requiring a non-negative diff keeps a timestamp later than now from counting as recent.
        // For example, a use 1200 ms ago is recent and one 1600 ms ago is not.
        boolean recentItemUse = diff >= 0 && diff <= 1500L;

        boolean inUseClientFlag = data.isUsingItem();
        // A using flag with no blocking, no raised hand and no recent use is stale, so it is
        // cleared along with its tick count and the blocking flag before returning false.
        if (inUseClientFlag && !isBlocking && !handRaised && !recentItemUse) {
            data.setUsingItem(false);
            data.setUsingItemTicks(0);
            data.setBlockingPacketLevel(false);
            return false;
        }

        // More than 80 ticks of use with no blocking or raised hand clears the flag, even when an
        // item use is recent.
        if (data.getUsingItemTicks() > 80 && !isBlocking && !handRaised) {
            data.setUsingItem(false);
            data.setUsingItemTicks(0);
            return false;
        }

        if (isBlocking) return true;
        if (handRaised) return true;
        // The cleanup steps run first, so a flag that reaches this line has recent use to support
        // it.
        if (data.isUsingItem() && recentItemUse) return true;
        return false;
    }

    static PhysicsMode selectPhysics(PhysicsMode profilePhysics) {
        return profilePhysics != null ? profilePhysics : PhysicsMode.MODERN;
    }


    static double resolveMovementSpeedAttribute(Player p, MovementModifiers.PredictedState ms) {
        // Starts from 0.1 unless the computed modifiers give a positive speed. The potion and
        // walk-speed estimates below can only raise it.
        double base = 0.1;
        if (ms != null && ms.movementSpeed > 0.0) base = ms.movementSpeed;
        if (p == null) return base;
        try {
            PotionEffect sp = p.getPotionEffect(PotionEffectType.SPEED);
            PotionEffect sl = p.getPotionEffect(PotionEffectType.SLOWNESS);
            double withPot = 0.1;
            if (sp != null) {
                withPot *= 1.0 + 0.2 * (sp.getAmplifier() + 1);
            }
            if (sl != null) {
                withPot *= Math.max(0.0, 1.0 - 0.15 * (sl.getAmplifier() + 1));
            }
            if (withPot > base) base = withPot;
        } catch (Throwable ignored) {
        }
        // A walk speed other than the default 0.2 scales the base movement attribute
        try {
            float ws = p.getWalkSpeed();
            if (ws > 0f) {
                float defaultWalk = 0.2f;
                // Walk speed is scaled against the default 0.2, so a walk speed of 0.3 gives 0.15.
                // Values within 0.0001 of the default are ignored.
                if (Math.abs(ws - defaultWalk) > 1e-4f) {
                    double fromWalkSpeed = 0.1 * (ws / 0.2f);
                    if (fromWalkSpeed > base) base = fromWalkSpeed;
                }
            }
        } catch (Throwable ignored) {
        }

        // The result never drops below 0.01.
        return Math.max(0.01, base);
    }

    /** Conservative ± band for speed/slow hypothesis uncertainty around the active state. */
    static double potionMovementUncertainty(Player p, double activeAttr) {
        double u = 0.0;
        if (p == null) return u;
        try {
            PotionEffect sp = p.getPotionEffect(PotionEffectType.SPEED);
            if (sp != null) {
                u += 0.03 + 0.025 * (sp.getAmplifier() + 1);
            }
            PotionEffect sl = p.getPotionEffect(PotionEffectType.SLOWNESS);
            if (sl != null) {
                u += 0.02 + 0.01 * (sl.getAmplifier() + 1);
            }
        } catch (Throwable ignored) {
        }
        final double floor = 0.10500000000000001;
        // Attributes above about 0.105 widen the band by 0.08 per 0.1 above 0.1, capped at 0.12.
        // For example, 0.13 adds 0.024, and 0.25 or more adds the full 0.12.
        if (activeAttr > floor) {
            u += Math.min(0.12, (activeAttr / 0.1 - 1.0) * 0.08);
        }
        return u;
    }

    /**
     * Lower bound for horizontal speed while using an item: the larger of the simulated
     * item-use step, a sustained walking estimate and the decayed seed momentum.
     */
    static double computeItemUseMomentumFloor(double seedVx, double seedVz, boolean onGround, boolean sprinting,
            double moveAttr) {
        PlayerState s = new PlayerState();
        s.velX = seedVx;
        s.velZ = seedVz;
        // The item-use branch simulation runs on a fresh state seeded with the given velocity.
        PlayerState out = ItemUseBranchGenerator.applyItemUseSlow(s, onGround, sprinting, true, moveAttr);
        double h = Math.hypot(out.velX, out.velZ);
        double attr = moveAttr > 0.0 ? moveAttr : 0.1;
        if (sprinting) {
            attr *= 1.3;
        }
        double sustained = attr * 0.2 * 3.5;
        double seedH = Math.hypot(seedVx, seedVz);
        // Example: sprinting with attribute 0.1 gives sustained = 0.13 * 0.7 = 0.091. A seed speed
        // of 0.2 then decays to 0.2 * 0.546 + 0.091 = 0.2002, which wins when it exceeds the
        // simulated step.
        double decayed = seedH * 0.91 * 0.6 + sustained;
        return Math.max(h, Math.max(sustained, decayed));
    }

    private static PhysicsMode resolveProfilePhysics(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        // Modern physics is used when the plugin, the adapter, the profile or the profile's
        // physics is missing.
        if (plugin == null || plugin.getProtocolVersionAdapter() == null) return PhysicsMode.MODERN;
        ProtocolAdapter.ProtocolProfile profile = plugin.getProtocolVersionAdapter().getProfile(player, data);
        return selectPhysics(profile != null ? profile.physics : null);
    }

    /**
     * Decodes Base64 and XORs the bytes with a 16-byte keystream produced by a linear
     * congruential generator from a fixed seed.
     */
    private static byte[] decodeBase64Xor(String b64) {
        byte[] data = Base64.getDecoder().decode(b64);
        byte[] k = new byte[16];
        int s = -1701171452;
        for (int i = 0; i < k.length; i++) {
            s = s * 1103515245 + 12345;
            // Each key byte is the top byte of the generator state, and the key repeats every 16
            // bytes of data.
            k[i] = (byte) (s >>> 24);
        }
        // The decoded array is XORed in place and returned.
        for (int i = 0; i < data.length; i++) {
            data[i] ^= k[i % k.length];
        }
        return data;
    }
}
