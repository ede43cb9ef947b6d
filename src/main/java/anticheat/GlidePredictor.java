package anticheat;

import com.alpha.ghostac.Main;

import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Shared one-tick predictor for the ground/air, elytra, water and lava domains. From the simulated
 * velocity it runs the domain's physics step for each plausible input, keeps the candidate closest
 * to the client's move, carries that candidate's velocity into the next tick and reports how far
 * the move lies outside the uncertainty of this client.
 */
public final class GlidePredictor {

    /** Which physics the tick runs under. */
    public enum GlideMode {
        GLIDE,
        GROUND,
        WATER,
        LAVA
    }

    /** Fit of the physics step per mode, before latency and client allowances. */
    private static final double GROUND_UNCERTAINTY = 0.03D;
    private static final double FLUID_UNCERTAINTY = 0.08D;
    private static final double GLIDE_UNCERTAINTY = 0.14D;
    private static final double GLIDE_BOOSTED_UNCERTAINTY = 0.48D;
    /** Bedrock moves arrive translated by Geyser and are less exact than Java moves. */
    private static final double BEDROCK_UNCERTAINTY = 0.1D;
    /** A firework counts as thrusting for this long after its boost. */
    private static final long FIREWORK_WINDOW_MS = 2500L;
    /** Swimming up with the jump key held adds this much per tick. */
    private static final double FLUID_JUMP = 0.04D;
    /** A collision can stop a move up to this far short of the prediction per axis. */
    private static final double COLLISION_EPSILON = 1.0E-4D;
    /** Longest bubble column scanned for its source block. */
    private static final int BUBBLE_SCAN = 32;

    private GlidePredictor() {
    }

    public static MoveCheckResult predict(Player player, PlayerData data, Location from, Location to,
                                          PlayerState2 before, GlideMode mode) {
        if (data == null || from == null || to == null) return MoveCheckResult.clean();
        GlideMode glideMode = mode != null ? mode : GlideMode.GROUND;
        LayeredBlockView world = data.getWorldCache();
        if (glideMode != GlideMode.GLIDE && (world == null || !world.hasKnownData()
                || !world.isKnownMovement(from.getBlockX(), from.getBlockZ(), to.getBlockX(), to.getBlockZ()))) {
            // Without the blocks around the move there is nothing to predict it against.
            return MoveCheckResult.unknownWorld();
        }

        double actualX = to.getX() - from.getX();
        double actualY = to.getY() - from.getY();
        double actualZ = to.getZ() - from.getZ();
        long now = System.currentTimeMillis();
        if (!data.isSimValid()) {
            data.setSimVelocity(actualX, actualY, actualZ);
            data.setLastSimUpdate(now);
            return MoveCheckResult.clean().withPredicted(actualX, actualY, actualZ);
        }

        PhysicsMode physics = resolvePhysics(player, data);
        double vx = data.getSimVelX();
        double vy = data.getSimVelY();
        double vz = data.getSimVelZ();
        boolean onGround = before != null && before.initialized ? before.onGround : data.isClientOnGround();
        double[] actual = {actualX, actualY, actualZ};

        Candidate best;
        double uncertainty;
        switch (glideMode) {
            case GLIDE -> {
                long sinceBoost = now - data.getLastRealFireworkBoost();
                best = bestGlide(vx, vy, vz, from, to, EnchantmentMovement.fireworkBoostFactor(sinceBoost), physics, actual);
                uncertainty = sinceBoost < FIREWORK_WINDOW_MS ? GLIDE_BOOSTED_UNCERTAINTY : GLIDE_UNCERTAINTY;
            }
            case WATER, LAVA -> {
                best = bestFluid(player, data, world, before, vx, vy, vz, from, to, onGround,
                        glideMode == GlideMode.LAVA, physics, actual);
                uncertainty = FLUID_UNCERTAINTY;
            }
            default -> {
                best = bestGround(player, data, world, before, vx, vy, vz, from, to, onGround, physics, actual);
                uncertainty = GROUND_UNCERTAINTY;
            }
        }

        data.setSimVelocity(best.nextX, best.nextY, best.nextZ);
        data.incrementSimTicks();
        data.setLastSimUpdate(now);

        if (data.isBedrockPlayer()) {
            uncertainty += BEDROCK_UNCERTAINTY;
        }
        // Ping variance 20 adds 0.05; from 40 upward the latency allowance stays at 0.1.
        uncertainty += Math.min(0.1D, data.getPingVariance() / 400.0D);
        MovementUncertainty tracked = data.uncertainty();
        if (tracked != null) {
            uncertainty += Math.max(tracked.horizontal(), tracked.vertical());
        }
        double reported = PhysicsMath.reportDeviation(best.dx, best.dy, best.dz, actualX, actualY, actualZ, uncertainty);
        return new MoveCheckResult(reported, uncertainty, glideMode.name().toLowerCase(Locale.ROOT), uncertainty, true,
                best.dx, best.dy, best.dz);
    }

    /** One candidate tick: the move it predicts and the velocity it leaves. */
    private static final class Candidate {
        final double dx;
        final double dy;
        final double dz;
        final double nextX;
        final double nextY;
        final double nextZ;
        final double distance;

        Candidate(double dx, double dy, double dz, double nextX, double nextY, double nextZ, double[] actual) {
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
            this.nextX = nextX;
            this.nextY = nextY;
            this.nextZ = nextZ;
            double ex = actual[0] - dx;
            double ey = actual[1] - dy;
            double ez = actual[2] - dz;
            this.distance = Math.sqrt(ex * ex + ey * ey + ez * ez);
        }

        Candidate closer(Candidate other) {
            return other != null && other.distance < distance ? other : this;
        }
    }

    /** Elytra ticks for the pitch and yaw at both ends of the move, with and without rocket thrust. */
    private static Candidate bestGlide(double vx, double vy, double vz, Location from, Location to,
                                       double boost, PhysicsMode physics, double[] actual) {
        float[] pitches = {to.getPitch(), from.getPitch()};
        float[] yaws = {to.getYaw(), from.getYaw()};
        double[] boosts = boost > 0.0D ? new double[]{boost, 0.0D} : new double[]{0.0D};
        Candidate best = null;
        for (float pitch : pitches) {
            for (float yaw : yaws) {
                for (double b : boosts) {
                    double[] v = ElytraPredictor.step(vx, vy, vz, pitch, yaw, b, physics);
                    Candidate c = new Candidate(v[0], v[1], v[2], v[0], v[1], v[2], actual);
                    best = best == null ? c : best.closer(c);
                }
            }
        }
        return best;
    }

    /** Fluid ticks for every key combination, with and without holding jump to swim up. */
    private static Candidate bestFluid(Player player, PlayerData data, LayeredBlockView world, PlayerState2 before,
                                       double vx, double vy, double vz, Location from, Location to, boolean onGround,
                                       boolean lava, PhysicsMode physics, double[] actual) {
        int bx = from.getBlockX();
        int by = from.getBlockY();
        int bz = from.getBlockZ();
        double[] flow = FlowEstimator.estimate(world, bx, by, bz, lava, physics).clone();
        flow[1] += BuoyancyCalculator.surfaceBuoyancy(world, bx, by, bz, lava, physics);
        boolean swimming = (player != null && player.isSwimming()) || (before != null && before.swimming);
        boolean sprinting = data.isLastDeclaredSprint();
        int depthStrider = EnchantmentMovement.depthStrider(player);
        Candidate best = null;
        for (int forward = -1; forward <= 1; forward++) {
            for (int strafe = -1; strafe <= 1; strafe++) {
                double[] v = LiquidPredictor2.step(vx, vy, vz, swimming, sprinting, lava, physics.swimmingMechanic,
                        flow, physics, depthStrider, forward * 0.98D, strafe * 0.98D, to.getYaw(), onGround);
                Candidate still = new Candidate(v[0], v[1], v[2], v[0], v[1], v[2], actual);
                Candidate up = new Candidate(v[0], v[1] + FLUID_JUMP, v[2], v[0], v[1] + FLUID_JUMP, v[2], actual);
                Candidate c = still.closer(up);
                best = best == null ? c : best.closer(c);
            }
        }
        return best;
    }

    /**
     * Walking, sprinting, sneaking and jumping ticks for every key combination. Blocks can only
     * shorten a move: an axis that ends short of the prediction with the same sign counts as a
     * collision, the fall as a landing when the destination has support, a rise cut short under a
     * solid block as a ceiling hit, and a rise of up to the step height on the ground as a step up.
     */
    private static Candidate bestGround(Player player, PlayerData data, LayeredBlockView world, PlayerState2 before,
                                        double vx, double vy, double vz, Location from, Location to, boolean onGround,
                                        PhysicsMode physics, double[] actual) {
        DeviationReporter.Environment env = environment(world, from);
        int bx = from.getBlockX();
        int bz = from.getBlockZ();
        double slipperiness = BlockFriction.getBlockSlipperiness(
                world.getBlockType(bx, (int) Math.floor(from.getY() - 0.5000001D), bz));
        boolean sneaking = data.isLastDeclaredSneak() || (before != null && before.sneaking);
        boolean sprinting = data.isLastDeclaredSprint();
        int speedAmplifier = MovementPotions.speedAmplifier(player);
        boolean slowFalling = player != null && player.hasPotionEffect(PotionEffectType.SLOW_FALLING);
        PotionEffect jumpBoost = player != null ? player.getPotionEffect(PotionEffectType.JUMP_BOOST) : null;
        int jumpAmplifier = jumpBoost != null ? jumpBoost.getAmplifier() : -1;
        double height = sneaking ? physics.sneakedHeight : physics.playerHeight;
        boolean landing = BlockSupport.hasSupportBelow(world, to.getX(), to.getY(), to.getZ());
        boolean ceiling = world.isSolid(to.getBlockX(), (int) Math.floor(to.getY() + height + 0.01D), to.getBlockZ());

        Candidate best = null;
        for (int jump = 0; jump <= 1; jump++) {
            for (int forward = -1; forward <= 1; forward++) {
                for (int strafe = -1; strafe <= 1; strafe++) {
                    DeviationReporter.StepResult r = DeviationReporter.step(vx, vy, vz, forward, strafe, to.getYaw(),
                            jump == 1, onGround, sneaking, sprinting, slipperiness, speedAmplifier, slowFalling,
                            jumpAmplifier, false, false, env, from.getX(), from.getY(), from.getZ(), height);
                    Candidate c = collide(r, actual, onGround, landing, ceiling, physics);
                    best = best == null ? c : best.closer(c);
                }
            }
        }
        return best;
    }

    private static Candidate collide(DeviationReporter.StepResult r, double[] actual, boolean onGround,
                                     boolean landing, boolean ceiling, PhysicsMode physics) {
        double dx = r.dx;
        double dy = r.dy;
        double dz = r.dz;
        double nextX = r.velX;
        double nextY = r.velY;
        double nextZ = r.velZ;
        if (blockedShort(dx, actual[0])) {
            dx = actual[0];
            nextX = 0.0D;
        }
        if (blockedShort(dz, actual[2])) {
            dz = actual[2];
            nextZ = 0.0D;
        }
        if (dy < 0.0D && landing && blockedShort(dy, actual[1])) {
            // Landed: the fall stops at the ground and the next tick starts from rest.
            dy = actual[1];
            nextY = physics.endOfTickVertical(0.0D, true, false);
        } else if (dy < 0.0D && landing && onGround && actual[1] > 0.0D && actual[1] <= physics.stepHeightOnFoot()) {
            dy = actual[1];
            nextY = physics.endOfTickVertical(0.0D, true, false);
        } else if (dy > 0.0D && ceiling && blockedShort(dy, actual[1])) {
            // Head against a ceiling.
            dy = actual[1];
            nextY = physics.endOfTickVertical(0.0D, true, false);
        }
        return new Candidate(dx, dy, dz, nextX, nextY, nextZ, actual);
    }

    /** The actual move went the predicted way (or stopped) but less far than predicted. */
    private static boolean blockedShort(double predicted, double actual) {
        if (Math.abs(actual) > Math.abs(predicted) + COLLISION_EPSILON) return false;
        return actual == 0.0D || Math.signum(actual) == Math.signum(predicted);
    }

    /** Cobweb, honey, bubble column and climbable blocks at the start of the move. */
    private static DeviationReporter.Environment environment(LayeredBlockView world, Location from) {
        DeviationReporter.Environment env = new DeviationReporter.Environment();
        int x = from.getBlockX();
        int y = from.getBlockY();
        int z = from.getBlockZ();
        Material feet = world.getBlockType(x, y, z);
        Material head = world.getBlockType(x, y + 1, z);
        Material below = world.getBlockType(x, (int) Math.floor(from.getY() - 0.5000001D), z);
        env.inWeb = feet == Material.COBWEB || head == Material.COBWEB;
        env.honey = below == Material.HONEY_BLOCK || feet == Material.HONEY_BLOCK;
        env.climbing = BlockResolver.resolve(world, from, false) != BlockResolver.BlockResolution.NONE;
        if (feet == Material.BUBBLE_COLUMN) {
            env.inBubble = true;
            for (int by = y - 1; by >= y - BUBBLE_SCAN; by--) {
                Material source = world.getBlockType(x, by, z);
                if (source == Material.BUBBLE_COLUMN) continue;
                // A column over magma pulls down; one over soul sand pushes up.
                env.bubbleDown = source == Material.MAGMA_BLOCK;
                break;
            }
        }
        return env;
    }

    private static PhysicsMode resolvePhysics(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        if (plugin != null && plugin.getProtocolVersionAdapter() != null) {
            ProtocolAdapter.ProtocolProfile profile = plugin.getProtocolVersionAdapter().getProfile(player, data);
            if (profile != null && profile.physics != null) return profile.physics;
        }
        return PhysicsMode.forVersion(null, data.isBedrockPlayer());
    }
}
