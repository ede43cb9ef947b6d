package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * ElytraPredictor: simulates elytra gliding motion and checks for violations.
 *
 * Each move is compared against simulated ticks for a small set of pitch, yaw and
 * firework boost candidates. The closest candidate becomes the new simulated velocity,
 * and its deviation is reported against a ping-adjusted uncertainty.
 */
public final class ElytraPredictor implements Predictor {
    private static final String[] names = {decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString("")};

    @Override
    public MovementDomain domain() {
        return MovementDomain.ELYTRA;
    }

    @Override
    public boolean accepts(Player player, PlayerData data, PlayerInput snapshot, PlayerState2 state) {
        if (player != null && player.isGliding()) {
            return true;
        }
        if (state == null || !state.gliding) {
            return false;
        }
        return true;
    }

    @Override
    public MoveCheckResult predict(Player player, PlayerData data, Location from, Location to, PlayerState2 state) {
        double actualX = to.getX() - from.getX();
        double actualY = to.getY() - from.getY();
        double actualZ = to.getZ() - from.getZ();

        if (!data.isSimValid()) {
            data.setSimVelocity(actualX, actualY, actualZ);
            data.setLastSimUpdate(System.currentTimeMillis());
            return MoveCheckResult.clean().withPredicted(actualX, actualY, actualZ);
        }
        PhysicsMode physics = resolvePhysics(player, data);
        float pitch = to.getPitch();
        float yaw = to.getYaw();
        float fromPitch = from.getPitch();
        // compute firework boost state
        long now = System.currentTimeMillis();
        long fireworkMillis = data.getLastRealFireworkBoost();
        long sinceBoost = now - fireworkMillis;
        // base boost factor for the time since the last firework
        double boostBase = EnchantmentMovement.fireworkBoostFactor(sinceBoost);
        // initial state: last simulated velocity
        double vx = data.getSimVelX();
        double vy = data.getSimVelY();
        double vz = data.getSimVelZ();
        // build candidate lists
        float[] pitchCandidates = pitchCandidates(pitch, fromPitch);
        float[] yawCandidates = yawCandidates(yaw, from.getYaw());
        // boost factors to try (full, attenuated, none)
        double[] boosts;
        if (boostBase > 0.0) {
            boosts = new double[]{boostBase, boostBase * Double.longBitsToDouble(0x34a403cae992db28L ^ 0xb4730f9daa1e81bL), 0.0};
        } else {
            // no active boost: try none and a small residual one
            boosts = new double[]{0.0, Double.longBitsToDouble(0x5b0c26023fca2ed4L ^ 0x64cf15310cf91de7L)};
        }
        // best deviation + simulation result
        double bestDev = Double.longBitsToDouble(0x5c68fec3363cc3f4L ^ 0x2387013cc9c33c0bL);
        double[] best = {actualX, actualY, actualZ};
        // grid search over pitch, yaw, boost combos
        for (float pitchAngle : pitchCandidates) {
            for (float yawAngle : yawCandidates) {
                for (double boost : boosts) {
                    double[] projected = step(vx, vy, vz, pitchAngle, yawAngle, boost, physics);
                    double dx = actualX - projected[0];
                    double dy = actualY - projected[1];
                    double dz = actualZ - projected[2];
                    double dist = vectorLength(dx, dy, dz);
                    if (dist < bestDev) {
                        bestDev = dist;
                        best = projected;
                    }
                }
            }
        }
        // exit distance: how far the player actually moved
        double exitDist = actualX * actualX + actualY * actualY + actualZ * actualZ;
        exitDist = Math.sqrt(exitDist);
        if (exitDist <= physics.skipThreshold && exitDist < bestDev) {
            bestDev = exitDist;
            best = new double[]{0, 0, 0};
        }
        boolean boosted;
        if (boostBase > 0 || sinceBoost < 2500) {
            boosted = true;
        } else {
            boosted = false;
        }
        double uncertainty;
        if (boosted) {
            uncertainty = Double.longBitsToDouble(0x69e6257c98dffc4bL ^ 0x56389d2d735ae2f3L);
        } else {
            uncertainty = Double.longBitsToDouble(0xabe37d80ce442eb3L ^ 0x94229605d0fc7f5fL);
        }
        // ping-adaptive threshold adjustments
        if (data.getPingVariance() > Double.longBitsToDouble(0x5d2eba9a33ea259aL ^ 0x1d67ba9a33ea259aL)) {
            uncertainty += Double.longBitsToDouble(0xc40a3136a2826703L ^ 0xfbae4bd7e52c7378L);
        }
        if (data.getPingVariance() > Double.longBitsToDouble(0xe832fa1a005f6817L ^ 0xa866fa1a005f6817L)) {
            uncertainty += Double.longBitsToDouble(0xebd221b420f9a7e0L ^ 0xd47bb82db9603e7aL);
        }
        if (!boosted) {
            if (data.getPingVariance() <= Double.longBitsToDouble(0xdf8f6e3a8ac24072L ^ 0x9fceee3a8ac24072L)) {
                uncertainty = Math.min(uncertainty, Double.longBitsToDouble(0xde7141fdf97757cbL ^ 0xe1cff9ac12f24973L));
            }
        }
        // include result in tracked state (kept for sim state chain)
        data.setSimVelocity(best[0], best[1], best[2]);
        data.incrementSimTicks();
        // buffer state
        data.setBuffer(names[0], uncertainty);
        data.setBuffer(names[1], 0.0);
        data.setBuffer(names[2], 1.0);
        data.setBuffer(names[3], bestDev);

        double reported = DeviationReporter.reportDeviation(best[0], best[1], best[2], actualX, actualY, actualZ, uncertainty);
        return new MoveCheckResult(reported, uncertainty,
                names[4], uncertainty, true).withPredicted(best[0], best[1], best[2]);
    }

    /**
     * Build pitch candidate angles: only the target pitch when the change is small,
     * otherwise the target, the previous pitch and their midpoint.
     */
    private static float[] pitchCandidates(float pitch, float fromPitch) {
        float pitchDelta = Math.abs(pitch - fromPitch);
        if (pitchDelta < Float.intBitsToFloat(0xcbe3d00a ^ 0xf4af1cc7)) {
            return new float[]{pitch};
        }
        float midpoint = (pitch + fromPitch) * Float.intBitsToFloat(0xe73fdd48 ^ 0xd83fdd48);
        return new float[]{pitch, fromPitch, midpoint};
    }

    /**
     * Build yaw candidate angles: always the target yaw, plus the previous one when changed.
     */
    private static float[] yawCandidates(float yaw, float fromYaw) {
        float yawDelta = Math.abs(wrapAngle(yaw - fromYaw));
        if (yawDelta < Float.intBitsToFloat(0xb2f25797 ^ 0x8d325797)) {
            return new float[]{yaw};
        }
        return new float[]{yaw, fromYaw};
    }

    /**
     * Wraps an angle in degrees into [-180, 180).
     */
    private static float wrapAngle(float degrees) {
        float wrapThreshold = Float.intBitsToFloat(0xfd825cc2 ^ 0xbe365cc2);
        degrees = degrees % wrapThreshold;
        if (degrees >= Float.intBitsToFloat(0xd0b3ed59 ^ 0x9387ed59)) {
            degrees -= wrapThreshold;
        }
        if (degrees < Float.intBitsToFloat(0x5af4e487 ^ 0x99c0e487)) {
            degrees += wrapThreshold;
        }
        return degrees;
    }

    /**
     * Single elytra tick forward with modern physics. Delegates to the full step() overload.
     */
    public static double[] step(double prevX, double prevY, double prevZ, float pitch, boolean recentBoost) {
        return step(prevX, prevY, prevZ, pitch, recentBoost, PhysicsMode.MODERN);
    }

    /**
     * Single elytra tick forward at zero yaw, with version-specific physics.
     */
    public static double[] step(double prevX, double prevY, double prevZ, float pitch, boolean recentBoost, PhysicsMode physics) {
        return step(prevX, prevY, prevZ, pitch, 0.0F, recentBoost, physics);
    }

    /**
     * Core elytra physics step. Models:
     *   - gravity reduced by the lift from the look direction
     *   - vertical speed converted to horizontal speed while falling
     *   - horizontal speed converted to lift while looking up
     *   - steering toward the look direction
     *   - air friction (version-specific)
     *   - firework rocket boost along the look direction
     */
    public static double[] step(double prevX, double prevY, double prevZ, float pitch, float yaw, boolean recentBoost, PhysicsMode physics) {
        if (physics == null) {
            physics = PhysicsMode.MODERN;
        }
        double pitchRad = Math.toRadians(pitch);
        double yawRad = Math.toRadians(yaw);
        // compute look direction vector
        double cosPitch = Math.cos(pitchRad);
        double sinPitch = Math.sin(pitchRad);
        double lookX = -Math.sin(yawRad) * cosPitch;
        double lookY = -sinPitch;
        double lookZ = Math.cos(yawRad) * cosPitch;
        double lookLen = Math.sqrt(lookX * lookX + lookY * lookY + lookZ * lookZ);
        double horizLook = Math.sqrt(lookX * lookX + lookZ * lookZ);
        double predX = prevX;
        double predY = prevY;
        double predZ = prevZ;
        // horizontal speed
        double hSpeed = Math.sqrt(predX * predX + predZ * predZ);
        // the physics family decides where the pitch cosine is taken from
        boolean modernCos = physics.family == null
                || physics.family.startsWith(names[5])
                || physics.family.startsWith(names[6])
                || physics.family.startsWith(names[7])
                || physics.family.startsWith(names[8])
                || physics.family.contains(names[9]);
        double vertCos = modernCos ? Math.cos(pitchRad) : cosPitch;
        // lift factor: cos^2(pitch) scaled by the look vector length
        vertCos = vertCos * vertCos * Math.min(1.0, lookLen / Double.longBitsToDouble(0xec05f4aaecf72d85L ^ 0xd3dc6d33756eb41fL));
        predY = predY + physics.gravity * (Double.longBitsToDouble(0xa7d0185b6c0b5875L ^ 0x1820185b6c0b5875L)
                + vertCos * Double.longBitsToDouble(0x1313fc4f32593ca4L ^ 0x2cfbfc4f32593ca4L));
        if (predY < 0.0 && horizLook > 0.0) {
            double dragAmount = predY * Double.longBitsToDouble(0xdacc0cf5df003c84L ^ 0x6575956c4699a51eL) * vertCos;
            predX += lookX * dragAmount / horizLook;
            predY += dragAmount;
            predZ += lookZ * dragAmount / horizLook;
        }
        // looking up: horizontal speed is traded for lift
        if (pitchRad < 0.0 && horizLook > 0.0) {
            double descentDrag = hSpeed * -Math.sin(pitchRad) * Double.longBitsToDouble(0x25b54d53bb5f198dL ^ 0x1a1137b2fcf10df6L);
            predX += -lookX * descentDrag / horizLook;
            predY += descentDrag * Double.longBitsToDouble(0x7a24149a206af6a8L ^ 0x3a2d8d03b9f36f32L);
            predZ += -lookZ * descentDrag / horizLook;
        }
        // steer toward look direction (prevents inertia from overshooting)
        if (horizLook > 0.0) {
            predX += (lookX / horizLook * hSpeed - predX) * Double.longBitsToDouble(0x253d2c908f6a5c4fL ^ 0x1a84b50916f3c5d5L);
            predZ += (lookZ / horizLook * hSpeed - predZ) * Double.longBitsToDouble(0x2af4ee8882e0f9b5L ^ 0x154d77111b79602fL);
        }
        // air friction: the profile's elytra drag, 0.99 when unset
        double airFriction;
        if (physics.elytraDrag > 0.0) {
            airFriction = physics.elytraDrag;
        } else {
            airFriction = Double.longBitsToDouble(0x5a78cd79b5d237c2L ^ 0x6597636dcf33706cL);
        }
        predX *= airFriction;
        predY *= airFriction;
        predZ *= airFriction;
        // recent firework rocket boost
        if (recentBoost) {
            double rocketPower = Double.longBitsToDouble(0x71bd22265ce69549L ^ 0x4e0e11156fd5a67dL);
            predX += lookX * rocketPower;
            predY += lookY * rocketPower;
            predZ += lookZ * rocketPower;
        }
        return new double[]{physics.clampMin(predX), physics.clampMin(predY), physics.clampMin(predZ)};
    }

    /**
     * Elytra step with explicit boost factor precomputed.
     * Simulates one tick: base physics step + boost application.
     */
    public static double[] step(double prevX, double prevY, double prevZ, float pitch, float yaw, double boostFactor, PhysicsMode physics) {
        if (physics == null) {
            physics = PhysicsMode.MODERN;
        }
        double[] normal = step(prevX, prevY, prevZ, pitch, yaw, false, physics);
        if (boostFactor <= Double.longBitsToDouble(0x6cb1637f5487775bL ^ 0x5201a588f4329ad6L)) {
            return normal;
        }
        // apply boost impulse along the look direction, scaled by boost factor
        double pitchRad = Math.toRadians(pitch);
        double yawRad = Math.toRadians(yaw);
        double cosPitch = Math.cos(pitchRad);
        double sinYaw = Math.sin(yawRad);
        double lookX = -sinYaw * cosPitch;
        double lookY = -Math.sin(pitchRad);
        double lookZ = Math.cos(yawRad) * cosPitch;

        double impulse = Double.longBitsToDouble(0x9d0841f9dea12c14L ^ 0xa2a1d8604738b58eL) * boostFactor;
        normal[0] = physics.clampMin(normal[0] + lookX * impulse);
        normal[1] = physics.clampMin(normal[1] + lookY * impulse);
        normal[2] = physics.clampMin(normal[2] + lookZ * impulse);
        return normal;
    }

    /**
     * Euclidean length of a 3D vector components.
     */
    private static double vectorLength(double x, double y, double z) {
        return Math.sqrt(x * x + y * y + z * z);
    }

    private static PhysicsMode resolvePhysics(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        PhysicsMode physics;
        if (plugin != null && plugin.getProtocolVersionAdapter() != null) {
            ProtocolAdapter.ProtocolProfile profile = plugin.getProtocolVersionAdapter().getProfile(player, data);
            if (profile != null) {
                physics = profile.physics;
            } else {
                physics = PhysicsMode.MODERN;
            }
        } else {
            physics = PhysicsMode.MODERN;
        }
        return physics;
    }

    // --- codec ---

    private static byte[] decodeBytes(String encoded) {
        byte[] bytes = Base64.getDecoder().decode(encoded);
        int length = bytes.length;
        // 16-byte XOR key from a linear congruential generator
        byte[] key = new byte[16];
        int seed = -1885825482;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (bytes[i] ^ key[i % 16]);
        }
        return bytes;
    }

    private static String decodeString(String encoded) {
        return new String(decodeBytes(encoded), StandardCharsets.UTF_8);
    }
}
