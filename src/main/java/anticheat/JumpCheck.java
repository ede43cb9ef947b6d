package anticheat;

import java.nio.charset.StandardCharsets;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import java.util.Base64;
import org.bukkit.block.Block;
import org.bukkit.potion.PotionEffectType;

public final class JumpCheck extends Check {

	private static final ChainSearcher groundAir;

	private static final String label;

	private static double offsetX;
	private static double offsetY;

	private static final int windowSize = 12;
	private int tickCount = 0;
	private int flagStreak = 0;
	private int ascentStreak = 0;
	private int missCount = 0;
	private final double[] deltaHistory = new double[6];
	private int sampleCount = 0;

	private int errorCount = 0;
	private int flagCount = 0;
	private static final String[] strings = { new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""),
					StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""),
					StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""),
					StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8) };

	static {
		label = new String(decode(""), StandardCharsets.UTF_8);
		groundAir = ChainSearcher.createGroundAir(true);
	}

	public JumpCheck(PlayerData data) {
		super(data);
	}

	@Override
	public String name() {
		return strings[0];
	}

	@Override
	public String category() {
		int noise = (int) System.nanoTime();
		String[] strings = JumpCheck.strings;
		int unused = 29 + 31;
		noise ^= noise >>> 4;
		int sink = 0;
		if (((noise) & 1) != 0) {
			sink = (27 * 27 - 729);
		} else {
			sink = (76 % 8 - 4);
		}

		return strings[1];
	}

	@Override
	public EvidenceLevel evidence() {
		int noise = (int) System.nanoTime();
		int unused = 28 - 19;
		noise ^= noise >>> 13;
		int sink = 0;
		if (((noise) & 1) != 0) {
			sink = (28 * 28 - 784);
		} else {
			sink = (21 % 4 - 1);
		}

		return EvidenceLevel.HARD;
	}

	@Override
	public CheckTier tier() {
		return CheckTier.SIMULATION;
	}

	@Override
	public void onPostPrediction(PredictionResult ctx) {
		if (data != null && data.isGeyserExempt()) return;
		int mask = 0xffffffab | 0x24;

		checkMovement(ctx);
	}

    /**
     * Judges the rise of one movement against the ground and air candidates simulated from the
     * state before it. A rise is explained by a vanilla jump step, by a jump arc that follows
     * gravity, or by a step of at most 0.6 onto solid blocks while moving. A rise in the range that
     * isSuspiciousStep judges which none of these explains, a jump impulse where no candidate may jump (the player was not on ground), or the
     * same rise held for three ticks or more builds the buffer. Fluids, climbables, special blocks,
     * flight, levitation, slow falling, jump boost, velocity and teleports are left alone.
     */
    private void checkMovement(PredictionResult ctx) {
        Player player = player();
        if (ctx == null || data == null || player == null || plugin() == null) return;
        if (!plugin().isCheckEnabled(strings[1], strings[2])) return;
        if (ctx.unprotectedDomain() != ProtectionDomain.NONE || !ctx.worldKnown()) return;
        PlayerState2 before = ctx.beforeRef();
        PlayerInput input = ctx.input();
        if (before == null || !before.initialized || input == null) return;
        double dy = ctx.clientDy();
        if (!Double.isFinite(dy)) return;

        // Misses are counted over a window of windowSize ticks.
        if (++tickCount >= windowSize) {
            tickCount = 0;
            missCount = 0;
        }
        if (player.isFlying() || player.getAllowFlight() || player.isGliding() || player.isRiptiding()
                || PlayerStates.inVehicle(player) || PlayerStates.isCreativeOrSpectator(player)
                || player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                || player.hasPotionEffect(PotionEffectType.JUMP_BOOST)
                || data.isMovementExempt() || data.isVelocityExempt() || data.isTeleportExempt()
                || data.isLagSpiking() || data.getTicksSinceVelocity() < 20) {
            ascentStreak = 0;
            flagStreak = 0;
            data.decrementBuffer(strings[3], 0.25);
            return;
        }
        Location from = new Location(player.getWorld(), before.x, before.y, before.z);
        Location to = new Location(player.getWorld(), input.x(), input.y(), input.z());
        if (hasNearbyFluidOrClimbable(player, from, to) || isInFluidOrSpecialBlock(player, data, from, to)) {
            ascentStreak = 0;
            flagStreak = 0;
            data.decrementBuffer(strings[3], 0.25);
            return;
        }

        recordDeltaY(dy);
        if (dy <= 0.0) {
            // Level or falling: any rise is over.
            ascentStreak = 0;
            flagStreak = 0;
            data.decrementBuffer(strings[3], 0.05);
            return;
        }
        ascentStreak++;

        // Ground and air candidates for this tick; a jump candidate exists only from the ground.
        LayeredBlockView cache = data.getWorldCache();
        boolean supported = cache != null && cache.hasKnownData()
                ? BlockSupport.hasSupportBelow(cache, from.getX(), from.getY(), from.getZ())
                : BlockSupport.hasSupportBelow(from);
        PhysicsMode physics = PhysicsMode.MODERN;
        if (plugin().getProtocolVersionAdapter() != null) {
            ProtocolAdapter.ProtocolProfile profile = plugin().getProtocolVersionAdapter().getProfile(player, data);
            if (profile != null && profile.physics != null) physics = profile.physics;
        }
        BranchContext sctx = new BranchContext();
        sctx.player = player;
        sctx.data = data;
        sctx.physics = physics;
        sctx.from = from;
        sctx.to = to;
        sctx.world = cache;
        sctx.onGround = supported;
        sctx.sneaking = player.isSneaking() || data.isLastDeclaredSneak();
        sctx.sprinting = player.isSprinting() || data.isLastDeclaredSprint();
        sctx.baseYaw = player.getLocation().getYaw();
        sctx.budget = data.simulationBudget();
        PlayerState seed = new PlayerState();
        seed.velX = data.getSimVelX();
        seed.velY = data.getSimVelY();
        seed.velZ = data.getSimVelZ();
        seed.posX = from.getX();
        seed.posY = from.getY();
        seed.posZ = from.getZ();
        seed.yaw = sctx.baseYaw;
        seed.sneak = sctx.sneaking;
        seed.sprint = sctx.sprinting;
        boolean canJump = false;
        for (PlayerState candidate : groundAir.search(sctx, seed)) {
            if (candidate != null && candidate.jump) {
                canJump = true;
                break;
            }
        }

        boolean arc = isJumpArc(data) && hasGravityPattern();
        boolean step = dy <= 0.6 && horizontalDistance(from, to) > 1.0E-3
                && (isNearSolidGround(player, data) || hasSolidBlockNearby(player));
        // A fresh jump impulse (the first vanilla step, 0.42) after a level or falling tick, where
        // no candidate may jump.
        double previousDy = sampleCount >= 2
                ? deltaHistory[(errorCount - 2 + deltaHistory.length) % deltaHistory.length] : dy;
        boolean airJump = !canJump && !step && previousDy <= 0.0 && Math.abs(dy - 0.42) <= 0.035;
        // A step or a jump lasts one tick; the same rise held for three ticks is a climb.
        boolean steadyClimb = ascentStreak >= 3 && !arc && hasSteadyDeltaY(dy);
        if (!steadyClimb && !airJump && (arc || step || !isSuspiciousStep(dy))) {
            flagStreak = 0;
            data.decrementBuffer(strings[3], 0.1);
            return;
        }

        missCount++;
        flagStreak++;
        data.incrementBuffer(strings[3], (steadyClimb ? 1.0 : 0.6) + Math.min(1.0, (flagStreak - 1) * 0.2));
        if (data.getBuffer(strings[3]) >= 3.0) {
            flagCount++;
            plugin().sendAlert(player, label, String.format(strings[4], dy, ascentStreak, missCount, windowSize, flagCount), null);
            data.setBuffer(strings[3], 1.0);
        }
    }

    private boolean hasGravityPattern() {
        if (sampleCount < 4) {
            return false;
        }
        int count = sampleCount;
        int matches = 0;
        int i = 1;
        // Walks the stored deltas oldest to newest, comparing each against the one before it.
        for (; i < count; i++) {
            // Adding four buffer lengths keeps the operand non-negative, since Java's % would give
            // a negative index when errorCount - count + i - 1 drops to as low as -6.
            int idxPrev = (errorCount - count + i - 1 + deltaHistory.length * 4) % deltaHistory.length;
            int idxCur = (errorCount - count + i + deltaHistory.length * 4) % deltaHistory.length;
            double prev = deltaHistory[idxPrev];
            double cur = deltaHistory[idxCur];
            // Next vertical delta predicted from the previous one by gravity and drag
            double expected = (prev - Double.longBitsToDouble(0x460f9c03785b96c6L ^ 0x79bbe6e23ff582bdL)) * Double.longBitsToDouble(0xa16e7055ec3a4e9eL ^ 0x9e812c7d19f8c1c2L);
            if (Math.abs(cur - expected) <= Double.longBitsToDouble(0xd52949e7ace696deL ^ 0xea8d3306eb4882a5L)) {
                matches++;
            }
        }
        // With a full buffer, 5 pairs are compared and 4 must match; with 4 samples, 3 pairs and 2
        // must match.
        if (matches >= Math.max(2, count - 2)) {
            return true;
        }
        return false;
    }

    /**
     * Probes 8 columns around the player, skipping the centre, at four heights each; any failure
     * or null player/world reads as no block.
     */
    private boolean hasSolidBlockNearby(Player player) {
        if (player == null || player.getWorld() == null) {
            return false;
        }
        try {
            Location base = player.getLocation();
            double radius = Double.longBitsToDouble(0x1e8b99c5907d1e0bL ^ 0x216f55095cb1d2c6L);
            double[] offsets = new double[]{-radius, 0.0, radius};
            int oCount = offsets.length;
            for (int oi = 0; oi < oCount; oi++) {
                double ox = offsets[oi];
                double[] zOffs = new double[]{-radius, 0.0, radius};
                int zCount = zOffs.length;
                for (int zi = 0; zi < zCount; zi++) {
                    double oz = zOffs[zi];
                    // Skip the column the player stands in
                    if (Math.abs(ox) < Double.longBitsToDouble(0x8aa4b9bd685a58aaL ^ 0xb4147f4ac8efb527L)) {
                        double ovr = Math.abs(oz);
                        if (ovr < Double.longBitsToDouble(0x58d649bfe6134c5cL ^ 0x66668f4846a6a1d1L)) {
                            continue;
                        }
                    }
                    double[] feetBelow = new double[]{Double.longBitsToDouble(0xdc2f06dd08884152L ^ 0xe3969f449111d8c8L), Double.longBitsToDouble(0xbc8205e81f0c8e4L ^ 0x342b136db2c3fbd7L), Double.longBitsToDouble(0x15b3b43ec76d9e22L ^ 0x2a422da75ef407b8L), Double.longBitsToDouble(0xf2fb506b1d6e95c6L ^ 0xcd02c9f284f70c5cL)};
                    int bi = 0;
                    int bCount = feetBelow.length;
                    for (; bi < bCount; bi++) {
                        double probeDy = feetBelow[bi];
                        Location probe = base.clone().add(ox, probeDy, oz);
                        Material type = probe.getBlock().getType();
                        if (type != null && type.isSolid()) {
                            // Solid blocks whose type name contains strings[19] do not count.
                            if (type.name().contains(strings[19])) {
                            } else {
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * True only while jump ticks are between 1 and 9.
     */
    static boolean isJumpArc(PlayerData data) {
        if (data == null) {
            return false;
        }
        if (data.getJumpTicks() <= 0) {
            return false;
        }
        if (data.getJumpTicks() < 10) {
            return true;
        }
        return false;
    }

    private void recordDeltaY(double dy) {
        // errorCount is the ring write index; once six samples exist, the oldest is overwritten
        // and sampleCount stays at 6.
        deltaHistory[errorCount] = dy;
        errorCount = (errorCount + 1) % deltaHistory.length;
        if (sampleCount < deltaHistory.length) {
            sampleCount++;
        }
    }

    // True when the recorded vertical deltas stay in a narrow band around their average
    // and the current delta sits close to that average.
    private boolean hasSteadyDeltaY(double currentDy) {
        // With fewer than three recorded samples the check never reports a steady pattern.
        if (sampleCount < 3) {
            return false;
        }
        // sampleCount can exceed the six slots, so at most six samples are averaged.
        int limit = Math.min(sampleCount, deltaHistory.length);
        double avg = 0.0;
        for (int i = 0; i < limit; i++) {
            avg += deltaHistory[i];
        }
        avg /= limit;
        if (avg < Double.longBitsToDouble(0x3745c14076c5a911L ^ 0x8f1bba1316bbd6aL) || avg > Double.longBitsToDouble(0xb35d3a006d30f6bdL ^ 0x8cb4a399f4a96f27L)) {
            return false;
        }
        double variance = 0.0;
        int withinBand = 0;
        for (int i = 0; i < limit; i++) {
            double diff = deltaHistory[i] - avg;
            variance += diff * diff;
            if (Math.abs(diff) <= Double.longBitsToDouble(0x57736867c45d351dL ^ 0x68d7128683f32166L)) {
                withinBand++;
            }
        }
        variance /= limit;
        boolean inDefaultBand = avg >= Double.longBitsToDouble(0x1b1ac55b820f751cL ^ 0x24d6edae40802935L)
                && avg <= Double.longBitsToDouble(0xefbc8af7c722d1bcL ^ 0xd0666bb06936ab5dL);
        // Averages inside the default band are held to a different variance cap than others.
        double varianceCap = inDefaultBand ? Double.longBitsToDouble(0xf99c5c6cf5f2a88bL ^ 0xc6f8268db25cbcf0L) : Double.longBitsToDouble(0xf8bfbf1e15afbfefL ^ 0xc7e2c2a15dd0747dL);
        if (variance > varianceCap) {
            return false;
        }
        // At most one sample may fall outside the band around the average.
        return Math.abs(currentDy - avg) <= Double.longBitsToDouble(0xc5451c569e7d1aabL ^ 0xfae2166beedecda1L) && withinBand >= limit - 1;
    }

    /**
     * Deltas outside the checked range are never flagged; inside it, only steps that don't match a
     * vanilla jump step are.
     */
    private static boolean isSuspiciousStep(double dy) {
        if (dy < Double.longBitsToDouble(0x4ceedf8b97f8de7cL ^ 0x735aa56ad056ca07L) || dy > Double.longBitsToDouble(0x2306a9c8c5019fb8L ^ 0x1cef30515c980622L)) {
            return false;
        }
        return !matchesVanillaJumpStep(dy);
    }

    private double horizontalDistance(Location from, Location to) {
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    private boolean isNearSolidGround(Player player, PlayerData data) {
        Location loc = player.getLocation();
        LayeredBlockView worldCache = data != null ? data.getWorldCache() : null;

        double footRange = Double.longBitsToDouble(0xd516bec909b14c87L ^ 0xeaf727509028d51dL);
        double[] footXOffsets = {-footRange, 0, footRange};
        double[] footZOffsets = {-footRange, 0, footRange};
        double[] footYOffsets = {0, Double.longBitsToDouble(0xc6867f62940b36d7L ^ 0xf9667f62940b36d7L), 1, Double.longBitsToDouble(0x6b8cd9ad7fbd6be0L ^ 0x5474d9ad7fbd6be0L)};

        // Probes a 3x3 grid at four heights, 36 blocks, and stops at the first solid match.
        for (double xOffset : footXOffsets) {
            for (double zOffset : footZOffsets) {
                for (double yOffset : footYOffsets) {
                    // Math.floor keeps negative coordinates in the right block: -0.3 maps to -1,
                    // where a plain int cast gives 0.
                    int bx = (int) Math.floor(loc.getX() + xOffset);
                    int by = (int) Math.floor(loc.getY() + yOffset);
                    int bz = (int) Math.floor(loc.getZ() + zOffset);
                    Material mat;
                    // Cached block types are used only when the cache holds known data; with no
                    // world, the block counts as air.
                    if (worldCache != null && worldCache.hasKnownData()) {
                        mat = worldCache.getBlockType(bx, by, bz);
                    } else if (loc.getWorld() != null) {
                        mat = loc.getWorld().getBlockAt(bx, by, bz).getType();
                    } else {
                        mat = Material.AIR;
                    }
                    if (mat != null && mat.isSolid() && !isFluidOrClimbable(mat)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

// Helpers that decide whether a player is in or next to fluid or climbable blocks,
// the vanilla jump-step matching and the string decoding.
    private static boolean isFluidOrClimbable(Material mat) {
        if (mat == null) return false;
        String name = mat.name(); String n = name;
        // The first two names match anywhere in the material name; the other three must match
        // exactly.
        if (n.contains(strings[20]) || n.contains(strings[21]) ||
                n.equals(strings[22]) || n.equals(strings[23]) ||
                n.equals(strings[24])) return true;
        return false;
    }

    private static boolean hasNearbyFluidOrClimbable(Player player, Location from, Location to) {
        if (player == null) return false;
        // Any error from these calls is ignored and the block checks below still run.
        try { if (player.isInWater() || player.isSwimming()) return true; } catch (Throwable ignored) {}
        if (touchesFluidOrClimbable(to) || touchesFluidOrClimbable(from) || touchesFluidOrClimbable(player.getLocation())) return true;
        // Probes around the destination first, then the origin, then the current position.
        Location loc = to != null ? to : (from != null ? from : player.getLocation());
        if (loc != null && loc.getWorld() != null) {
            try {
                // Vertical offsets: 0, 0.45, 0.95, 1.4
                double[] ys = new double[] { 0.0, Double.longBitsToDouble(0xa18e68a6c1661210L ^ 0x9e52a46a0daadeddL), Double.longBitsToDouble(0x4568974808339dcL ^ 0x3bb8ef12e6e55fbaL), Double.longBitsToDouble(0x3e7ac1e983fcf2e2L ^ 0x18ca78fe59a9484L) };
                // Horizontal offsets: -0.3, 0, 0.3
                double[] offsets = new double[] {
                        Double.longBitsToDouble(0x2d21df853580efc4L ^ 0x92f2ecb606b3dcf7L),
                        0.0,
                        Double.longBitsToDouble(0xb289154b20933c8L ^ 0x34fba267813a00fbL)
                };
                // Checks 4 heights on a 3 by 3 grid, which is up to 36 block lookups, and returns
                // on the first match.
                for (double dy : ys) {
                    for (double dx : offsets) {
                        for (double dz : offsets) {
                            Location l2 = loc.clone().add(dx, dy, dz);
                            Material m2 = l2.getBlock().getType();
                            if (isFluidOrClimbable(m2)) return true;
                        }
                    }
                }
                // 0.25 below the location
                Location under = loc.clone().subtract(0.0, Double.longBitsToDouble(0x110d8e0a60d4af9aL ^ 0x2edd8e0a60d4af9aL), 0.0);
                Material um = under.getBlock().getType();
                if (isFluidOrClimbable(um)) return true;
            }
            catch (Throwable ignored) {}
        }
        return false;
    }
    private static boolean touchesFluidOrClimbable(Location l) {
        if (l == null || l.getWorld() == null) return false;
        try {
            // Looks at the block containing the location and the ones directly below and above it.
            int x = l.getBlockX(); int y = l.getBlockY(); int z = l.getBlockZ();
            Material m0 = l.getWorld().getBlockAt(x, y, z).getType();
            Material m1 = l.getWorld().getBlockAt(x, y - 1, z).getType();
            Material m2 = l.getWorld().getBlockAt(x, y + 1, z).getType();
            return isFluidOrClimbable(m0) || isFluidOrClimbable(m1) || isFluidOrClimbable(m2);
        }
        catch (Throwable ignored) {}
        return false;
    }
    private boolean isInSpecialBlock(Player player, PlayerData data) {
        Block block = player.getLocation().getBlock();
        if (block != null) {
            String n = block.getType().name();
            if (n.contains(strings[25]) || n.contains(strings[26]) || n.contains(strings[27])) return true;
        }
        return false;
    }
    private boolean isInFluidOrSpecialBlock(Player player, PlayerData data, Location from, Location to) {
        try {
            LayeredBlockView wc = data != null ? data.getWorldCache() : null;
            if (wc != null && wc.hasKnownData()) {
                // Uses cached world data first; the live block lookup runs only when the cache has
                // no hit, has no data or throws.
                if (from != null && BlockResolver.resolve(wc, from, true) != BlockResolver.BlockResolution.NONE) return true;
                if (to != null && BlockResolver.resolve(wc, to, true) != BlockResolver.BlockResolution.NONE) return true;
            }
        } catch (Throwable ignored) {}
        return isInSpecialBlock(player, data);
    }
    static boolean matchesVanillaJumpStep(double dy) {
        // Starts at the vanilla jump velocity 0.42
        double expectedJumpVel = Double.longBitsToDouble(0xac4c6776a1a319a8L ^ 0x939686310fb76349L);
        // Simulates up to 8 ticks of a jump; each tick compares dy before applying gravity then
        // drag, so the first tested value is the starting velocity.
        for (int tick = 0; tick < 8; tick++) {
            // The tolerance is inclusive: a difference exactly equal to it still counts as a
            // match.
            if (Math.abs(dy - expectedJumpVel) <= Double.longBitsToDouble(0x4816552fc6f9d082L ^ 0x77b7beaad841816eL)) return true;
            // Gravity 0.08, then drag 0.98
            expectedJumpVel -= Double.longBitsToDouble(0x2971f8bb27fcdaffL ^ 0x16c5825a6052ce84L);
            expectedJumpVel *= Double.longBitsToDouble(0x42579254e306ea06L ^ 0x7db8ce7c16c4655aL);
            // Stops once the predicted velocity falls below the cutoff, so later steps are never
            // matched.
            if (expectedJumpVel < Double.longBitsToDouble(0x9e3d56d174430ea6L ^ 0x2194cf48edda973cL)) break;
        }
        return false;
    }

    /**
     * Decodes a Base64 string XORed with a fixed 16-byte key.
     * @param encoded encoded string
     * @return decoded bytes
     */
    private static byte[] decode(String encoded) {
        byte[] encrypted = Base64.getDecoder().decode(encoded);
        // Generate key deterministically
        byte[] key = new byte[16];
        // With a fixed seed the key is the same on every call, so one key serves all strings.
        int seed = -555765544; // Fixed seed for reproducible decryption
        for (int j = 0; j < 16; j++) {
            // int overflow wraps silently, and each key byte is the top 8 bits of the new state.
            seed = seed * 1103515245 + 12345; // LCG
            key[j] = (byte)(seed >>> 24);
        }

        // Repeating-key XOR
        for (int j = 0; j < encrypted.length; j++) {
            encrypted[j] = (byte) (encrypted[j] ^ key[j % 16]);
        }
        return encrypted;
    }
}
