package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class RiptideCheck implements Predictor {

    private static final long RIPTIDE_WINDOW_MS = 2500L;
    private static final long POST_RIPTIDE_GRACE_MS = 500L;
    private static final long POST_RIPTIDE_GRACE_SHORT_MS = 250L;
    private static final float PITCH_SIM_TOLERANCE = 1.0F;

    private static double cachedX, cachedY, cachedZ;
    private static double cachedYaw, cachedPitch, cachedSpeed;

    private static final String[] bufferKeys = {
            new String(decryptBytes(""), StandardCharsets.UTF_8),
            new String(decryptBytes(""), StandardCharsets.UTF_8),
            new String(decryptBytes(""), StandardCharsets.UTF_8),
            new String(decryptBytes(""), StandardCharsets.UTF_8)
    };

    @Override
    public MovementDomain domain() {
        return MovementDomain.RIPTIDE;
    }

    @Override
    public boolean accepts(Player player, PlayerData data, PlayerInput input, PlayerState2 state) {
        if (player != null && player.isRiptiding()) {
            return true;
        }
        if (state != null) {
            if (state.riptiding) return true;
        }
        if (data != null) {
            long now = System.currentTimeMillis();
            long timeSince = now - data.getLastRiptideTime();
            return timeSince < RIPTIDE_WINDOW_MS;
        }
        return false;
    }

    @Override
    public MoveCheckResult predict(Player player, PlayerData data,
                                    Location from, Location to, PlayerState2 state) {
        double actualX = to.getX() - from.getX();
        double actualY = to.getY() - from.getY();
        double actualZ = to.getZ() - from.getZ();

        if (!data.isSimValid()) {
            // No simulated velocity yet: seed it with the observed movement
            data.setSimVelocity(actualX, actualY, actualZ);
            data.setLastSimUpdate(System.currentTimeMillis());
            return MoveCheckResult.clean().withPredicted(actualX, actualY, actualZ);
        }
        PhysicsMode physics = resolvePhysics(player, data);
        long now = System.currentTimeMillis();
        long since = now - data.getLastRiptideTime();

        boolean launching;
        if (since < POST_RIPTIDE_GRACE_SHORT_MS) {
            launching = true;
        }
        else if (player != null && player.isRiptiding() && since < POST_RIPTIDE_GRACE_MS) {
            launching = true;
        }
        else {
            launching = false;
        }

        float pitch = to.getPitch();
        float yaw = to.getYaw();
        float fromPitch = from.getPitch();
        float fromYaw = from.getYaw();
        float pitchDelta = Math.abs(pitch - fromPitch);
        float[] pitches;
        if (pitchDelta < PITCH_SIM_TOLERANCE) {
            pitches = new float[] { pitch };
        } else {
            pitches = new float[] { pitch, fromPitch };
        }

        float yawDelta = Math.abs(wrapDegrees(yaw - fromYaw));
        float[] yaws;
        if (yawDelta < 2.0f) {
            yaws = new float[] { yaw };
        } else {
            yaws = new float[] { yaw, fromYaw };
        }

        boolean[] launches = launching
                ? new boolean[] { true, false }
                : new boolean[] { false, true };

        double startX = data.getSimVelX();
        double startY = data.getSimVelY();
        double startZ = data.getSimVelZ();

        double bestDev = Double.MAX_VALUE;
        double[] best = new double[] { actualX, actualY, actualZ };

        boolean inWater = player != null && (player.isInWater() || player.isSwimming());

        double[] launchSpeeds;
        if (launching) {
            launchSpeeds = new double[] { 1.5, 1.2, 1.8 };
        } else {
            launchSpeeds = new double[] { 0.0 };
        }

        // Try every combination of view angle and launch state; keep the closest simulated velocity
        for (float tryPitch : pitches) {
            for (float tryYaw : yaws) {
                for (boolean tryLaunch : launches) {
                    if (tryLaunch) {
                        for (double speed : launchSpeeds) {
                            double[] candidate = step(
                                    startX, startY, startZ,
                                    tryPitch, tryYaw,
                                    true, physics, speed, inWater);
                            double errorX = actualX - candidate[0];
                            double errorY = actualY - candidate[1];
                            double errorZ = actualZ - candidate[2];

                            double dev = distance3D(errorX, errorY, errorZ);

                            if (dev < bestDev) {
                                bestDev = dev;
                                best = candidate;
                            }
                        }
                    } else {
                        double[] candidate = step(
                                startX, startY, startZ,
                                tryPitch, tryYaw,
                                false, physics, 0.0, inWater);

                        double errorX = actualX - candidate[0];
                        double errorY = actualY - candidate[1];
                        double errorZ = actualZ - candidate[2];

                        double dev = distance3D(errorX, errorY, errorZ);

                        if (dev < bestDev) {
                            bestDev = dev;
                            best = candidate;
                        }
                    }
                }
            }
        }

        // A tiny movement may be better explained by no velocity at all
        double skip = distance3D(actualX, actualY, actualZ);
        if (skip <= physics.skipThreshold) {
            if (skip < bestDev) {
                best = new double[] { 0, 0, 0 };
                bestDev = skip;
            }
        }

        double uncertainty;
        if (launching) {
            uncertainty = 0.5;
        } else {
            uncertainty = 0.24;
        }
        if (since > 1200L) uncertainty += 0.06;
        if (since > 2000L) uncertainty += 0.08;

        if (data.getPingVariance() > 50.0)
            uncertainty += 0.04;

        if (!launching && since < 800L && data.getPingVariance() <= 35.0)
            uncertainty = Math.min(uncertainty, 0.2);

        data.setSimVelocity(best[0], best[1], best[2]);
        data.incrementSimTicks();

        data.setBuffer(bufferKeys[0], uncertainty);
        data.setBuffer(bufferKeys[1], 0.0);
        data.setBuffer(bufferKeys[2], bestDev);

        double reported = DeviationReporter.reportDeviation(best[0], best[1], best[2], actualX, actualY, actualZ, uncertainty);
        return new MoveCheckResult(reported, uncertainty,
                bufferKeys[3], uncertainty, true)
                .withPredicted(best[0], best[1], best[2]);
    }

    public static double[] step(double prevX, double prevY, double prevZ,
                                float pitch, float yaw, boolean launching,
                                PhysicsMode physics) {
        return step(prevX, prevY, prevZ, pitch, yaw, launching, physics, 1.5, false);
    }

    public static double[] step(double prevX, double prevY, double prevZ,
                                float pitch, float yaw, boolean launching,
                                PhysicsMode physics, double launchSpeed,
                                boolean inWater) {
        if (physics == null) physics = PhysicsMode.MODERN;

        double pitchRad = Math.toRadians(pitch);
        double yawRad = Math.toRadians(yaw);

        double lookX = -Math.sin(yawRad) * Math.cos(pitchRad);
        double lookY = -Math.sin(pitchRad);
        double lookZ =  Math.cos(yawRad) * Math.cos(pitchRad);

        double predX, predY, predZ;

        if (launching) {
            if (launchSpeed <= 0) launchSpeed = 1.5;
            predX = lookX * launchSpeed;
            predY = lookY * launchSpeed;
            predZ = lookZ * launchSpeed;
        } else {
            double drag = inWater ? 0.9 : 0.98;
            predX = prevX * drag;
            predY = (prevY - physics.gravity * 0.35) * drag;
            predZ = prevZ * drag;
        }

        return new double[]{physics.clampMin(predX), physics.clampMin(predY), physics.clampMin(predZ)};
    }

    private static float wrapDegrees(float degrees) {
        degrees %= 360.0f;
        if (degrees >= 180.0f) degrees -= 360.0f;
        if (degrees < -180.0f) degrees += 360.0f;
        return degrees;
    }

    private static PhysicsMode resolvePhysics(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        if (plugin == null || plugin.getProtocolVersionAdapter() == null) return PhysicsMode.MODERN;
        ProtocolAdapter protocolVersionAdapter = plugin.getProtocolVersionAdapter();
        ProtocolAdapter.ProtocolProfile profile = protocolVersionAdapter.getProfile(player, data);
        if (profile == null || profile.physics == null) return PhysicsMode.MODERN;
        return profile.physics;
    }

    private static double distance3D(double x, double y, double z) {
        double out = 0;
        out += x * x;
        out += y * y;
        out += z * z;
        return Math.sqrt(out);
    }

    private static byte[] decryptBytes(String input) {
        byte[] encrypted = Base64.getDecoder().decode(input);
        int length = encrypted.length;

        // Key stream from a fixed-seed linear congruential generator
        byte[] key = new byte[16];
        int seed = 490170494;
        for (int i = 0; i < key.length; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte)(seed >>> 24);
        }

        for (int i = 0; i < length; i++) {
            encrypted[i] = (byte)(encrypted[i] ^ key[i % key.length]);
        }

        return encrypted;
    }
}
