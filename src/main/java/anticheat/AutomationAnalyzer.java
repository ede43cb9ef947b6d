package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/**
 * Derives cross-check signals from existing movement/combat telemetry.
 *
 * <p>Violation counts of several checks are combined with the packet
 * correlation timeline. Matching combinations lower trust, raise buffers
 * and register warning signals on the player's data.</p>
 */
public final class AutomationAnalyzer {
    /** Window within which multiple independent signals count as correlated. */
    private static final long SIGNAL_WINDOW_MS = 2500L;

    private static final String[] KEY_TABLE = {
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
    };

    private static final String[] AUTOMATION_SIGNALS = {
            KEY_TABLE[27],
            KEY_TABLE[28],
            KEY_TABLE[29],
            KEY_TABLE[21],
            KEY_TABLE[19],
            KEY_TABLE[10]
    };

    private AutomationAnalyzer() {
    }

    public static void correlate(PlayerData data, String normalizedCheck, long now) {
        CorrelationTimeline.MovementWindow telemetry = data.getPacketCorrelationTimeline().snapshot(now, 1200L);

        Map<String, Integer> counts = data.getCheckViolationCounts();
        int autoClickVl = counts.getOrDefault(KEY_TABLE[0], 0)
                + counts.getOrDefault(KEY_TABLE[1], 0)
                + counts.getOrDefault(KEY_TABLE[2], 0);
        int reachVl = counts.getOrDefault(KEY_TABLE[3], 0)
                + counts.getOrDefault(KEY_TABLE[4], 0);
        int killauraVl = counts.getOrDefault(KEY_TABLE[5], 0)
                + counts.getOrDefault(KEY_TABLE[6], 0)
                + counts.getOrDefault(KEY_TABLE[7], 0)
                + counts.getOrDefault(KEY_TABLE[8], 0);

        if (autoClickVl >= 2 && reachVl >= 2) {
            data.decrementTrust(Double.longBitsToDouble(0x306c6a023d71057fL ^ 0xfab603f4dd2d275L));
            data.incrementBuffer(KEY_TABLE[5], Double.longBitsToDouble(0x25aa089371762e35L ^ 0x65ae089371762e35L));
            data.incrementBuffer(KEY_TABLE[9], Double.longBitsToDouble(0xb7a62923bd8e3fd4L ^ 0x88551a108ebd0ce7L));
        }

        if (autoClickVl >= 3 && reachVl >= 3 && (killauraVl >= 1
                || normalizedCheck.contains(KEY_TABLE[6]))) {
            data.decrementTrust(Double.longBitsToDouble(0xb8eece02ce61abcL ^ 0x345f0765325e4b50L));
            data.incrementBuffer(KEY_TABLE[5], Double.longBitsToDouble(0xd5bf1fa1dbb8beb6L ^ 0x95af1fa1dbb8beb6L));
            data.incrementBuffer(KEY_TABLE[9], Double.longBitsToDouble(0x97e868e6191ce829L ^ 0xd7e868e6191ce829L));
            data.registerSignal(KEY_TABLE[10], Double.longBitsToDouble(0xa3b80f6d5193fb0bL ^ 0xe3b80f6d5193fb0bL),
                    now);
        }

        if (normalizedCheck.equals(KEY_TABLE[11]) || normalizedCheck.equals(KEY_TABLE[12])
                || normalizedCheck.equals(KEY_TABLE[13]) || normalizedCheck.equals(KEY_TABLE[14])
                || normalizedCheck.equals(KEY_TABLE[15])) {
            if (telemetry.hasRecentMovement(now, 400L)
                    && telemetry.movementCount() >= 4) {
                data.registerSignal(KEY_TABLE[16],
                        Double.longBitsToDouble(0x1b8870598d8cc739L ^ 0x244f7a64fd2f1033L), now);
            }
        }

        if (normalizedCheck.contains(KEY_TABLE[17]) || normalizedCheck.contains(KEY_TABLE[18])) {
            if (telemetry.shortMovementIntervals() > 0
                    || telemetry.longMovementIntervals() > 0) {
                data.registerSignal(KEY_TABLE[19],
                        Double.longBitsToDouble(0x3b955c5e66a81249L ^ 0x4433a3800ce742fL), now);
            }
        }

        if (normalizedCheck.contains(KEY_TABLE[6]) || normalizedCheck.contains(KEY_TABLE[20])
                || normalizedCheck.equals(KEY_TABLE[4])) {
            if (telemetry.attackCount() >= 2
                    && telemetry.attacksWithoutAnimation() > 0) {
                data.addCombatCorrelation(Double.longBitsToDouble(0xae73f641b07d5004L ^ 0x91a59027d61b3662L));
                data.registerSignal(KEY_TABLE[21], Double.longBitsToDouble(0x9d263312a2e02e7dL ^ 0xa2f05574c486481bL),
                        now);
            }
        }

        if (normalizedCheck.contains(KEY_TABLE[22])) {
            int badPacketsVl = counts.getOrDefault(KEY_TABLE[23], 0)
                    + counts.getOrDefault(KEY_TABLE[24], 0);
            if (autoClickVl >= 2 && badPacketsVl >= 2) {
                data.decrementTrust(Double.longBitsToDouble(0x50db2b54d93dd6e9L ^ 0x6f181867ea0ee5daL));
                data.incrementBuffer(KEY_TABLE[25], Double.longBitsToDouble(0x36f96feb5d8c824fL ^ 0x9016feb5d8c824fL));
                data.registerSignal(KEY_TABLE[26], Double.longBitsToDouble(0x61385aa075da49e8L ^ 0x5ec05aa075da49e8L),
                        now);
            }
        }
    }

    public static double automationSuspicion(PlayerData data, long now) {
        int activeSignals = 0;
        for (String signal : AUTOMATION_SIGNALS) {
            if (data.countRecentSignals(signal, now, 2500L) > 0) {
                activeSignals++;
            }
        }

        if (activeSignals < 2) {
            return 1.0;
        }

        return Math.min(Double.longBitsToDouble(0xb375c0587b93aa2fL ^ 0x8c890c94b75f66e2L),
                1.0 + (activeSignals - 1) * Double.longBitsToDouble(0x1dc0fe9c6f9e58afL ^ 0x22196705f607c135L));
    }

    /** Base64-decodes the input and XORs it with a 16-byte key generated by a linear congruential sequence. */
    private static byte[] decodeBytes(String s) {
        byte[] encrypted = Base64.getDecoder().decode(s);
        int keyLength = 16;
        byte[] key = new byte[keyLength];
        int seed = 1619998805;
        for (int idx = 0; idx < keyLength; idx++) {
            seed = seed * 1103515245 + 12345;
            key[idx] = (byte) (seed >>> 24);
        }
        byte[] decrypted = new byte[encrypted.length];
        for (int idx = 0; idx < encrypted.length; idx++) {
            decrypted[idx] = (byte) (encrypted[idx] ^ key[idx % keyLength]);
        }
        return decrypted;
    }
}
