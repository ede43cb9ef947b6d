package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class ResultTransformer implements Predictor {
    private static double STEP;
    private final Predictor delegate;
    private static final String[] bufferKeys;

    static {
        bufferKeys = new String[]{
                new String(decode(""), StandardCharsets.UTF_8),
                new String(decode(""), StandardCharsets.UTF_8),
                new String(decode(""), StandardCharsets.UTF_8),
                new String(decode(""), StandardCharsets.UTF_8),
                new String(decode(""), StandardCharsets.UTF_8),
                new String(decode(""), StandardCharsets.UTF_8),
                new String(decode(""), StandardCharsets.UTF_8),
                new String(decode(""), StandardCharsets.UTF_8)
        };
    }

    public ResultTransformer(Predictor delegate) {
        this.delegate = delegate;
    }

    @Override
    public MovementDomain domain() {
        return this.delegate == null ? MovementDomain.GROUND_AIR : this.delegate.domain();
    }

    @Override
    public boolean accepts(final Player player, final PlayerData data, final PlayerInput input, final PlayerState2 state) {
        if (data == null || !data.isBedrockPlayer()) {
            return false;
        }
        if (this.delegate != null && !this.delegate.accepts(player, data, input, state)) {
            return false;
        }
        return true;
    }

    @Override
    public MoveCheckResult predict(final Player player, final PlayerData data, final Location from, final Location to, final PlayerState2 before) {
        final MoveCheckResult raw = (this.delegate == null) ? MoveCheckResult.clean() : this.delegate.predict(player, data, from, to, before);
        return apply(raw, data);
    }

    public static MoveCheckResult apply(final MoveCheckResult result, final PlayerData data) {
        if (result == null || result.isUnprotected()) {
            return result;
        }
        double predictedX = result.predictedDx();
        double predictedY = result.predictedDy();
        double predictedZ = result.predictedDz();
        double quantizedX = quantize(predictedX);
        double quantizedY = quantize(predictedY);
        double quantizedZ = quantize(predictedZ);
        double rawNorm = Math.sqrt(predictedX * predictedX + predictedY * predictedY + predictedZ * predictedZ);
        double quantNorm = Math.sqrt(quantizedX * quantizedX + quantizedY * quantizedY + quantizedZ * quantizedZ);
        // total error introduced by quantizing the predicted motion
        double quantResidual = Math.abs(rawNorm - quantNorm)
                + Math.abs(predictedX - quantizedX)
                + Math.abs(predictedY - quantizedY)
                + Math.abs(predictedZ - quantizedZ);
        if (data != null) {
            InputMode mode = data.getBedrockInputMode();
            double maxH = maxHorizontal(mode);
            double maxV = maxVertical(mode);
            double maxAccel = maxAccel(mode);
            double maxDecel = maxDecel(mode);
            double currentH = Math.hypot(quantizedX, quantizedZ);
            double prevH = data.getBuffer(bufferKeys[0]);
            if (!Double.isFinite(prevH) || prevH < 0.0) {
                prevH = currentH;
            }
            double deltaH = currentH - prevH;
            double overH = Math.max(0.0, currentH - maxH);
            double overV = Math.max(0.0, Math.abs(quantizedY) - maxV);
            double overAccel = (deltaH > 0.0) ? Math.max(0.0, deltaH - maxAccel) : 0.0;
            double overDecel = (deltaH < 0.0) ? Math.max(0.0, -deltaH - maxDecel) : 0.0;
            double decimalAnomaly = 0.0;
            if (quantResidual > 2.5E-4) {
                decimalAnomaly += Math.min(1.0, quantResidual * 40.0);
            }
            if (isSnappedMovement(quantizedX, quantizedZ, mode)) {
                decimalAnomaly += 0.35;
            }
            data.setBuffer(bufferKeys[1], quantResidual);
            // decaying accumulation of anomalies
            data.setBuffer(bufferKeys[2], Math.min(4.0, data.getBuffer(bufferKeys[2]) * 0.82 + decimalAnomaly));
            data.setBuffer(bufferKeys[0], currentH);
            final boolean impulse = data.velocityImpulse() != null && data.velocityImpulse().hasConfirmedImpulse();
            double baseH = impulse ? 0.012 : 0.032;
            double baseV = impulse ? 0.009 : 0.022;
            baseH += horizontalOffset(mode);
            baseV += verticalOffset(mode);
            baseH += Math.min(0.04, overH * 0.5 + overAccel * 0.35 + overDecel * 0.25);
            baseV += Math.min(0.03, overV * 0.45);
            baseH += Math.min(0.025, data.getBuffer(bufferKeys[2]) * 0.01);
            double jitter = data.getBuffer(bufferKeys[3]);
            if (Double.isFinite(jitter) && jitter > 0.0) {
                baseH += Math.min(0.06, jitter);
                baseV += Math.min(0.04, jitter * 0.7);
            }
            if (data.uncertainty() != null) {
                data.uncertainty().add(bufferKeys[4], baseH, bufferKeys[5]);
                data.uncertainty().add(bufferKeys[6], baseV, bufferKeys[5]);
            }
            data.setBuffer(bufferKeys[7], Math.max(data.getBuffer(bufferKeys[7]), Math.min(1.2, baseH * 12.0)));
        }
        return result.withPredicted(quantizedX, quantizedY, quantizedZ);
    }

    public static double quantize(final double value) {
        return Math.rint(value * 8000.0) / 8000.0;
    }

    private static double maxHorizontal(final InputMode mode) {
        if (mode == InputMode.TOUCH) {
            return 0.42;
        }
        if (mode == InputMode.CONTROLLER) {
            return 0.38;
        }
        if (mode == InputMode.KEYBOARD_MOUSE) {
            return 0.36;
        }
        return 0.4;
    }

    private static double maxVertical(final InputMode mode) {
        if (mode == InputMode.TOUCH) {
            return 0.55;
        }
        if (mode == InputMode.CONTROLLER) {
            return 0.52;
        }
        return 0.5;
    }

    private static double maxAccel(final InputMode mode) {
        if (mode == InputMode.TOUCH) {
            return 0.18;
        }
        if (mode == InputMode.CONTROLLER) {
            return 0.14;
        }
        if (mode == InputMode.KEYBOARD_MOUSE) {
            return 0.12;
        }
        return 0.16;
    }

    private static double maxDecel(final InputMode mode) {
        if (mode == InputMode.TOUCH) {
            return 0.22;
        }
        if (mode == InputMode.CONTROLLER) {
            return 0.18;
        }
        return 0.16;
    }

    private static double horizontalOffset(final InputMode mode) {
        if (mode == InputMode.TOUCH) {
            return 0.01;
        }
        if (mode == InputMode.CONTROLLER) {
            return 0.006;
        }
        if (mode == InputMode.KEYBOARD_MOUSE) {
            return 0.003;
        }
        return 0.008;
    }

    private static double verticalOffset(final InputMode mode) {
        if (mode == InputMode.TOUCH) {
            return 0.008;
        }
        if (mode == InputMode.CONTROLLER) {
            return 0.005;
        }
        return 0.003;
    }

    private static boolean isSnappedMovement(final double dx, final double dz, final InputMode mode) {
        final double speed = Math.hypot(dx, dz);
        if (speed < 0.02 || speed > 0.28) {
            return false;
        }
        final double step = 1.25E-4;
        double offX = Math.abs(dx / step - Math.rint(dx / step));
        double offZ = Math.abs(dz / step - Math.rint(dz / step));
        if (offX > 1.0E-9 || offZ > 1.0E-9) {
            return true;
        }
        if (mode == InputMode.KEYBOARD_MOUSE && speed > 0.08 && speed < 0.22) {
            final double cardinal = Math.min(Math.abs(dx), Math.abs(dz));
            final double ratio = cardinal / Math.max(Math.abs(dx), Math.abs(dz));
            return ratio > 0.92 && ratio < 0.999;
        }
        return false;
    }

    private static byte[] decode(String s) {
        byte[] data = Base64.getDecoder().decode(s);
        int len = data.length;

        byte[] key = new byte[16];
        int seed = -1763854831;

        for (int i = 0; i < key.length; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }

        for (int i = 0; i < len; i++) {
            data[i] = (byte) (data[i] ^ key[i % key.length]);
        }

        return data;
    }
}
