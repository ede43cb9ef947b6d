/*
 * Checks one water movement tick by comparing the player's actual position change against a
 * liquid-physics prediction. It reads the physics mode from the plugin's protocol profile and
 * estimates flow at the source block. It then steps the stored simulated velocity twice, once
 * without and once with the last declared sprint flag, and keeps whichever result lies closer to
 * the real move. The chosen prediction is written back to PlayerData as the new simulated
 * velocity, so predict must run once per move, in order. The accepts check is handed to a
 * LiquidPredictor2 instance built with false.
 */
package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class WaterPredictor implements Predictor {
    /**
     * Only accepts uses this instance; predict calls the static step method instead.
     */
    private final LiquidPredictor2 simulator = new LiquidPredictor2(false);

    // ── Base64-encoded LCG-XOR obfuscated buffer key strings ──
    private static final String[] bufferKeys;

    static {
        // Decoded once at class load. Index 0 names the PlayerData buffer that predict writes, and
        // index 1 is the key passed into the result.
        bufferKeys = new String[] {
            new String(decodeString("WN1UBzvmjYHZ7mcX4HI="), StandardCharsets.UTF_8),
            new String(decodeString("fNVNNyeohJbK7m0A"), StandardCharsets.UTF_8)
        };
    }

    @Override
    public MovementDomain domain() {
        return MovementDomain.WATER;
    }

    @Override
    public boolean accepts(Player player, PlayerData data, PlayerInput input, PlayerState2 state) {
        return this.simulator.accepts(player, data, input, state);
    }

    @Override
    public MoveCheckResult predict(Player player, PlayerData data, Location from, Location to, PlayerState2 state) {
        // Observed displacement for this tick, which every prediction is measured against.
        double actualX = to.getX() - from.getX();
        double actualY = to.getY() - from.getY();
        double actualZ = to.getZ() - from.getZ();

        // With no valid simulation, the observed move seeds the simulated velocity and the tick
        // passes with a prediction equal to the actual move, so no deviation arises. The sim tick
        // counter is not incremented on this path.
        if (!data.isSimValid()) {
            data.setSimVelocity(actualX, actualY, actualZ);
            data.setLastSimUpdate(System.currentTimeMillis());
            return MoveCheckResult.clean().withPredicted(actualX, actualY, actualZ);
        }

        // Stays LEGACY_18 when the plugin, adapter, profile or its physics is missing, or when any
        // part of the lookup throws.
        PhysicsMode physics = PhysicsMode.LEGACY_18;
        try {
            Main plugin = Main.getInstance();
            if (plugin != null && plugin.getProtocolVersionAdapter() != null) {
                ProtocolAdapter.ProtocolProfile profile = plugin.getProtocolVersionAdapter().getProfile(player, data);
                if (profile != null && profile.physics != null) {
                    physics = profile.physics;
                }
            }
        } catch (Throwable ignored) {
        }

        LayeredBlockView world = data.getWorldCache();
        double[] flow = FlowEstimator.estimate(
            world,
            from.getBlockX(),
            from.getBlockY(),
            from.getBlockZ(),
            false,
            physics
        );
        double[] predicted = LiquidPredictor2.step(
            data.getSimVelX(),
            data.getSimVelY(),
            data.getSimVelZ(),
            false,
            false,
            false,
            false,
            flow,
            physics,
            0
        );
        // Differs from the first step only in passing the last declared sprint flag. When that
        // flag is false, both candidates are identical.
        double[] coast = LiquidPredictor2.step(
            data.getSimVelX(),
            data.getSimVelY(),
            data.getSimVelZ(),
            false,
            data.isLastDeclaredSprint(),
            false,
            false,
            flow,
            physics,
            0
        );

        double dev = vectorLength(actualX - predicted[0], actualY - predicted[1], actualZ - predicted[2]);
        double coastDev = vectorLength(actualX - coast[0], actualY - coast[1], actualZ - coast[2]);
        // The strict comparison keeps the first candidate when the two deviations are equal.
        if (coastDev < dev) {
            dev = coastDev;
            predicted = coast;
        }

        // The velocity carried into the next tick is the chosen prediction, not the observed
        // delta.
        data.setSimVelocity(predicted[0], predicted[1], predicted[2]);
        data.incrementSimTicks();

        double conversionUncertainty = 0.12d;
        // Example: a ping variance of 20 gives a penalty of 0.05 and a total of 0.17. Any variance
        // of 40 or more caps the penalty at 0.10, for a total of 0.22.
        double latencyPenalty = Math.min(0.10d, data.getPingVariance() / 400.0d);
        double uncertainty = conversionUncertainty + latencyPenalty;
        data.setBuffer(bufferKeys[0], uncertainty);
        double reported = DeviationReporter.reportDeviation(
            predicted[0], predicted[1], predicted[2],
            actualX, actualY, actualZ,
            uncertainty
        );

        // The same uncertainty fills both numeric tolerance arguments, and the final true is
        // passed on every path that reaches here.
        return new MoveCheckResult(reported, uncertainty, bufferKeys[1], uncertainty, true)
            .withPredicted(predicted[0], predicted[1], predicted[2]);
    }

    private static double vectorLength(double dx, double dy, double dz) {
        double sum = dx * dx + dy * dy;
        sum = sum + dz * dz;
        return Math.sqrt(sum);
    }

    // XORs the Base64-decoded bytes with a fixed 16-byte LCG keystream.
    private static byte[] decodeString(String s) {
        byte[] encoded = Base64.getDecoder().decode(s);
        int len = encoded.length;
        byte[] key = new byte[16];
        // The fixed seed makes the keystream the same on every call. The int multiply wraps on
        // overflow, and each key byte is the top eight bits of the state.
        int xorSeed = 1349658274;
        for (int i = 0; i < 16; i++) {
            xorSeed = xorSeed * 1103515245 + 12345;
            key[i] = (byte) (xorSeed >>> 24);
        }
        int i = 0;
        while (i < len) {
            // The 16-byte key repeats across longer inputs, and the XOR overwrites the array that
            // Base64 returned.
            encoded[i] = (byte) (encoded[i] ^ key[i % 16]);
            i++;
        }
        return encoded;
    }
}
