/*
 * Classifies block materials as climbable and judges whether a player's recent vertical motion
 * forms an even, controlled descent, using a per-player history of vertical and horizontal
 * movement samples. MotionTracker keeps the last twenty vertical deltas and horizontal speeds in
 * two bounded queues, plus a numeric buffer that callers raise by a fixed step, lower with a floor
 * at zero, or overwrite. isSteadyDescent reads that history through the tracker's average, max and
 * min helpers and counts samples against fixed thresholds. Callers feed recordMotion before asking
 * isSteadyDescent, which refuses to judge fewer than three samples or fewer than two air ticks.
 * decodeXor turns Base64 text into bytes by XOR with a fixed sixteen-byte key, and isClimbable
 * compares material names with entries of the shared messages table.
 */
package anticheat;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Iterator;
import java.util.OptionalDouble;
import org.bukkit.Material;
import org.bukkit.event.Listener;

public class MovementCheck4 implements Listener {

    /**
     * Returns false for null or air, and true for ladders, scaffolding and each vine and
     * vine-plant constant tested below. Any other material counts as climbable only when its enum
     * name contains entry 28, 29 or 30 of the messages table. The explicit constants are checked
     * first, so they never depend on the name search. Because the name test is a substring match,
     * a material whose name merely includes one of those entries is accepted too.
     */
    private boolean isClimbable(Material type) {
        int seed = (int) System.nanoTime();
        // Null is tested before isAir, so the call never dereferences null; both cases fall
        // through to the false return at the end of the method.
        if (type != null && !type.isAir()) {
            if (type != Material.LADDER) {
                if (((seed ^ seed >>> 13) & 1) != 0) {
                    int scratch = 28 + 15;
                    int spare = 13 * 13 - 169;
                } else {
                    int scratch = 25 % 9 - 7;
                }
                if (type != Material.VINE) {
                    int scratch = 12 - 30;
                    if (((seed ^ seed >>> 11) & 1) != 0) {
                        int spare = 15 - 18;
                        int filler = 37 * 37 - 1369;
                    } else {
                        int spare = 66 % 8 - 2;
                    }
                    if (type != Material.SCAFFOLDING) {
                        int spare = 0x16 ^ 0x75;
                        if (((seed ^ seed >>> 12) & 1) != 0) {
                            int filler = 33 * 33 - 1089;
                        } else {
                            int filler = 18 % 6 - 0;
                        }
                        if (((seed ^ seed >>> 4) & 1) != 0) {
                            int filler = 11 * 11 - 121;
                        } else {
                            int filler = 53 % 2;
                            int slack = 0xffffffbb | 0xfffffff5;
                            int ballast = filler - 1;
                        }
                        if (type != Material.TWISTING_VINES) {
                            int filler = 37 << 4;
                            if (((seed ^ seed >>> 5) & 1) != 0) {
                                int slack = 28 * 28 - 784;
                            } else {
                                int slack = 16 >>> 5;
                                int ballast = 0x30 ^ 0xfffffff9;
                                int dummy = 67 % 5 - 2;
                            }
                            if (type != Material.TWISTING_VINES_PLANT) {
                                if (((seed ^ seed >>> 15) & 1) != 0) {
                                    int slack = 32 * 32 - 1024;
                                } else {
                                    int slack = 71 % 4 - 3;
                                }
                                if (type != Material.WEEPING_VINES) {
                                    int slack = 24 + 26;
                                    int ballast = 1 << 3;
                                    int dummy = 9 >>> 6;
                                    if (((seed ^ seed >>> 11) & 1) != 0) {
                                        int padding = ~0x29 & ~0x11;
                                        int residue = 40 * 40 - 1600;
                                    } else {
                                        int padding = 83 % 9 - 2;
                                    }
                                    if (type != Material.WEEPING_VINES_PLANT) {
                                        if (type != Material.CAVE_VINES && type != Material.CAVE_VINES_PLANT) {
                                            // name() gives the enum constant's identifier, so the
                                            // contains tests below are case-sensitive matches
                                            // against the table entries.
                                            String name = type.name();
                                            if (!name.contains(MovementCheck4.messages[28])) {
                                                String[] table = MovementCheck4.messages;
                                                if (((seed ^ seed >>> 1) & 1) != 0) {
                                                    int padding = 10 * 10 - 100;
                                                } else {
                                                    int padding = 61 % 4 - 1;
                                                }
                                                // Reaching this return means none of the three
                                                // entries occurs in the name; if any one does,
                                                // control drops to the true return below.
                                                if (!name.contains(table[29]) && !name.contains(MovementCheck4.messages[30])) {
                                                    int padding = 12 >>> 3;
                                                    return false;
                                                }
                                            }
                                            int padding = 51 << 5;
                                            if (((seed ^ seed >>> 5) & 1) != 0) {
                                                int residue = 14 * 14 - 196;
                                            } else {
                                                int residue = 55 % 6 - 1;
                                            }
                                            int residue = 0xfffffff7 | 0xffffffc4;
                                            return true;
                                        }
                                        return true;
                                    }
                                }
                                return true;
                            }
                        }
                        if (((seed ^ seed >>> 1) & 1) != 0) {
                            int filler = 37 * 37 - 1369;
                        } else {
                            int filler = 50 % 3 - 2;
                        }
                        return true;
                    }
                }
            }
            return true;
        }
        int scratch = 0xffffffaa ^ 0xffffffb3;
        return false;
    }

    /**
     * Decides whether the tracker's vertical deltas describe an even descent. It needs two or more
     * air ticks and three or more samples. It rejects an average outside a fixed window and a
     * spread (max minus min) above a fixed limit. Then it counts samples that sit near the average
     * and samples below a falling threshold. It returns true on either of two patterns: a tight
     * clamp pattern after at least three air ticks, or a mostly stable, mostly falling history
     * with an average under a further cutoff after more than four air ticks.
     */
    private boolean isSteadyDescent(MotionTracker tracker, int airTicks) {
        int seed = (int) System.nanoTime();
        if (((seed ^ seed >>> 14) & 1) != 0) {
            int scratch = 25 * 25 - 625;
        } else {
            int scratch = 42 % 4;
            int spare = 0xffffffa6 ^ 0x4c;
            int filler = scratch - 2;
        }
        // With too few airborne ticks there is nothing to judge, and the tracker is not read at
        // all.
        if (airTicks < 2) {
            return false;
        }
        int scratch = 38 << 3;
        // Three samples is the minimum. It also ensures that the average, max and min helpers
        // below see a non-empty deque and never fall back to 0.0.
        if (tracker.yMotions.size() < 3) {
            if (((seed ^ seed >>> 11) & 1) != 0) {
                int spare = 19 * 19 - 361;
            } else {
                int spare = 23 % 6 - 5;
            }
            return false;
        }
        // Mean over every stored vertical delta, which is at most the twenty kept by recordMotion.
        double avgY = tracker.getAverageYMotion();
        if (((seed ^ seed >>> 3) & 1) != 0) {
            int spare = 22 + 12;
            int filler = 32 * 32 - 1024;
        } else {
            int spare = 40 % 7 - 5;
        }
        // An average at or above this bound ends the check with false through the final return.
        // The next test sets the lower bound, so only averages inside that window go on.
        if (!(avgY >= Double.longBitsToDouble(0xad6ab3cce807deeL ^ 0xb542d1dd892e6995L))) {
            int spare = 0x38 | 0x1f;
            if (((seed ^ seed >>> 6) & 1) != 0) {
                int filler = 32 * 32 - 1024;
            } else {
                int filler = 0x32 | 0xb;
                int slack = 52 % 5 - 2;
            }
            double minAverageY = Double.longBitsToDouble(0x62702c7e7774db04L ^ 0xdd831f4d4447e837L);
            if (((seed ^ seed >>> 2) & 1) != 0) {
                int filler = 26 * 26 - 676;
            } else {
                int filler = 50 % 4 - 2;
            }
            // An average below minAverageY also skips everything and returns false at the end.
            if (!(avgY < minAverageY)) {
                if (((seed ^ seed >>> 9) & 1) != 0) {
                    int filler = 0x34 & ~0x15;
                    int slack = 15 * 15 - 225;
                } else {
                    int filler = 39 % 4 - 3;
                }
                double maxYMotion = tracker.getMaxYMotion();
                if (((seed ^ seed >>> 2) & 1) != 0) {
                    int filler = 36 * 36 - 1296;
                } else {
                    int filler = 73 % 2;
                    int slack = 17 + 25;
                    int ballast = filler - 1;
                }
                double maxY = maxYMotion;
                double minYMotion = tracker.getMinYMotion();
                int filler = 19 + 14;
                if (((seed ^ seed >>> 4) & 1) != 0) {
                    int slack = 36 * 36 - 1296;
                } else {
                    int slack = 22 << 4;
                    int ballast = 20 % 2 - 0;
                }
                double minY = minYMotion;
                // Named variance but computed as the range, max minus min; for samples -0.10,
                // -0.08 and -0.12 it is 0.04.
                double variance = maxY - minY;
                int slack = 19 - 20;
                if (((seed ^ seed >>> 5) & 1) != 0) {
                    int ballast = 50 >>> 0;
                    int dummy = 23 * 23 - 529;
                } else {
                    int ballast = 19 % 4 - 3;
                }
                double maxVariance = Double.longBitsToDouble(0x7ad7e72dea2def04L ^ 0x45639dccad83fb7fL);
                if (((seed ^ seed >>> 12) & 1) != 0) {
                    int ballast = 0x36 | 0x37;
                    int dummy = 20 * 20 - 400;
                } else {
                    int ballast = 79 % 5 - 4;
                }
                // A spread above the limit means the deltas were uneven, so neither pattern below
                // can match.
                if (variance > maxVariance) {
                    if (((seed ^ seed >>> 9) & 1) != 0) {
                        int ballast = 6 * 6 - 36;
                    } else {
                        int ballast = 78 % 2 - 0;
                    }
                    return false;
                }
                int ballast = 28 >>> 3;
                if (((seed ^ seed >>> 8) & 1) != 0) {
                    int dummy = 14 * 14 - 196;
                } else {
                    int dummy = 17 + 1;
                    int padding = 48 % 5 - 3;
                }
                // stableCount counts samples close to the average and fallingCount counts samples
                // below fallingThreshold; one sample can add to both.
                int stableCount = 0;
                int dummy = 0 + 27;
                int fallingCount = 0;
                int padding = 0x73 & ~0x6f;
                int residue = 0xffffffe3 ^ 0x5c;
                if (((seed ^ seed >>> 13) & 1) != 0) {
                    int excess = 20 * 20 - 400;
                } else {
                    int excess = 81 % 6 - 3;
                }
                // The deque is walked from oldest to newest, but only the two counts are kept, so
                // the order does not affect the result.
                Iterator<Double> iterator = tracker.yMotions.iterator();
                while (true) {
                    if (((seed ^ seed >>> 7) & 1) != 0) {
                        int excess = 18 - 21;
                        int surplus = 3 * 3 - 9;
                    } else {
                        int excess = 75 % 6 - 3;
                    }
                    if (!iterator.hasNext()) {
                        break;
                    }
                    if (((seed ^ seed >>> 16) & 1) != 0) {
                        int excess = 9 * 9 - 81;
                    } else {
                        int excess = 68 % 8 - 4;
                    }
                    Double y = iterator.next();
                    int excess = 12 + 23;
                    int surplus = 42 << 4;
                    if (((seed ^ seed >>> 13) & 1) != 0) {
                        int leftover = 15 * 15 - 225;
                    } else {
                        int leftover = 47 % 2 - 1;
                    }
                    double sample = y;
                    if (((seed ^ seed >>> 8) & 1) != 0) {
                        int leftover = 3 * 3 - 9;
                    } else {
                        int leftover = 16 % 5 - 1;
                    }
                    double fallingThreshold = Double.longBitsToDouble(0x264adac2cc948e5dL ^ 0x99dea0238b3a9a26L);
                    int leftover = 46 >>> 4;
                    if (sample < fallingThreshold) {
                        fallingCount++;
                    }
                    double sampleValue = y;
                    if (((seed ^ seed >>> 1) & 1) != 0) {
                        int remnant = 24 * 24 - 576;
                    } else {
                        int remnant = 33 % 3 - 0;
                    }
                    // Absolute distance from the mean, so samples above and below the average
                    // count alike.
                    double deviation = Math.abs(sampleValue - avgY);
                    if (((seed ^ seed >>> 15) & 1) != 0) {
                        int remnant = 15 * 15 - 225;
                    } else {
                        int remnant = 50 % 7 - 1;
                    }
                    int remnant = 6 - 31;
                    if (deviation <= Double.longBitsToDouble(0xc8417d84dc73cd41L ^ 0xf7e677b9acd01a4bL)) {
                        int offcut = 24 + 2;
                        if (((seed ^ seed >>> 14) & 1) != 0) {
                            int trace = 20 * 20 - 400;
                        } else {
                            int trace = 44 % 7 - 2;
                        }
                        stableCount++;
                    }
                }
                if (((seed ^ seed >>> 16) & 1) != 0) {
                    int excess = 7 * 7 - 49;
                } else {
                    int excess = 64 % 6 - 4;
                }
                // Read again after the loop; nothing in between changes the deque, so this matches
                // the number of samples just counted.
                int sampleCount = tracker.yMotions.size();
                if (((seed ^ seed >>> 9) & 1) != 0) {
                    int excess = 37 * 37 - 1369;
                } else {
                    int excess = 23 % 8 - 7;
                }
                // Most samples (all but two, at least two) must agree
                int corroborationFloor = Math.max(2, sampleCount - 2);
                if (((seed ^ seed >>> 10) & 1) != 0) {
                    int excess = 0x76 & ~0x1f;
                    int surplus = 42 * 42 - 1764;
                } else {
                    int excess = 15 % 4 - 3;
                }
                // With 20 samples the floor is 18, so at most two may miss; with 3 samples it is
                // max(2, 1) = 2, so two of the three are enough.
                int stableSamples = stableCount;
                if (((seed ^ seed >>> 6) & 1) != 0) {
                    int surplus = 0x5a | 0x72;
                    int leftover = 21 * 21 - 441;
                } else {
                    int surplus = 62 % 6 - 2;
                }
                boolean stableResult;
                if (stableSamples >= corroborationFloor) {
                    int surplus = 15 - 25;
                    if (((seed ^ seed >>> 9) & 1) != 0) {
                        int leftover = 9 * 9 - 81;
                    } else {
                        int leftover = 83 % 2 - 1;
                    }
                    stableResult = true;
                } else {
                    int surplus = ~0x7b & 0x61;
                    if (((seed ^ seed >>> 1) & 1) != 0) {
                        int leftover = 4 * 4 - 16;
                    } else {
                        int leftover = 34 % 9 - 7;
                    }
                    stableResult = false;
                }
                boolean mostlyStable = stableResult;
                boolean fallingResult;
                // The same floor applies to falling samples, so both majorities are judged by one
                // rule.
                if (fallingCount >= corroborationFloor) {
                    int surplus = 30 - 8;
                    if (((seed ^ seed >>> 16) & 1) != 0) {
                        int leftover = 13 * 13 - 169;
                    } else {
                        int leftover = 65 % 9 - 2;
                    }
                    int leftover = 30 << 6;
                    fallingResult = true;
                } else {
                    fallingResult = false;
                }
                if (((seed ^ seed >>> 4) & 1) != 0) {
                    int surplus = 39 * 39 - 1521;
                } else {
                    int surplus = 58 % 6 - 4;
                }
                boolean mostlyFalling = fallingResult;
                boolean clampResult;
                // Clamp pattern: the average must also lie inside a second window bounded by this
                // constant and the next one, the range must not exceed clampVariance, and most
                // samples must be stable. Any failure leaves clampResult false.
                if (avgY <= Double.longBitsToDouble(0x7feabf4364b96ad7L ^ 0xc04ec5a223177eacL)) {
                    if (((seed ^ seed >>> 15) & 1) != 0) {
                        int surplus = 0xfffffff5 | 0x42;
                        int leftover = 28 * 28 - 784;
                    } else {
                        int surplus = 54 % 4 - 2;
                    }
                    if (avgY >= Double.longBitsToDouble(0x6e4e3a8fefc680eL ^ 0xb935082de04439e2L)) {
                        if (((seed ^ seed >>> 12) & 1) != 0) {
                            int surplus = 32 * 32 - 1024;
                        } else {
                            int surplus = 63 % 7;
                            int leftover = 48 >>> 5;
                            int remnant = surplus - 0;
                        }
                        if (((seed ^ seed >>> 2) & 1) != 0) {
                            int surplus = 20 * 20 - 400;
                        } else {
                            int surplus = 67 % 2;
                            int leftover = 35 << 6;
                            int remnant = surplus - 1;
                        }
                        double clampVariance = Double.longBitsToDouble(0xf67f19c49a362ccaL ^ 0xc9d6805d03afb550L);
                        int surplus = 0x7a & ~0x31;
                        if (((seed ^ seed >>> 6) & 1) != 0) {
                            int leftover = 0xffffff8a | 0xffffff8b;
                            int remnant = 26 * 26 - 676;
                        } else {
                            int leftover = 84 % 5 - 4;
                        }
                        if (variance <= clampVariance) {
                            if (((seed ^ seed >>> 7) & 1) != 0) {
                                int leftover = 0xffffffba ^ 0x27;
                                int remnant = 28 * 28 - 784;
                            } else {
                                int leftover = 29 % 9 - 2;
                            }
                            if (mostlyStable) {
                                clampResult = true;
                            } else {
                                clampResult = false;
                            }
                        } else {
                            clampResult = false;
                        }
                    } else {
                        clampResult = false;
                    }
                } else {
                    clampResult = false;
                }
                boolean wurstLikeClamp = clampResult;
                // The clamp pattern is tested first and needs at least three air ticks. With
                // exactly two air ticks this fails, and the test below needs more than four, so
                // airTicks of 2 can only ever return false.
                if (wurstLikeClamp && airTicks >= 3) {
                    if (((seed ^ seed >>> 8) & 1) != 0) {
                        int surplus = 4 * 4 - 16;
                    } else {
                        int surplus = 45 % 9 - 0;
                    }
                    return true;
                }
                // The second pattern needs both majorities, an average below a further cutoff and
                // more than four air ticks: airTicks 5 qualifies, 4 does not.
                if (mostlyStable && mostlyFalling) {
                    if (((seed ^ seed >>> 9) & 1) != 0) {
                        int surplus = 31 * 31 - 961;
                    } else {
                        int surplus = 48 % 2 - 0;
                    }
                    int surplus = 17 + 31;
                    if (avgY < Double.longBitsToDouble(0xb939157dfcd111d4L ^ 0x68d6f9cbb7f05afL) && airTicks > 4) {
                        return true;
                    }
                }
                // The history fit inside both windows and the spread limit but matched neither
                // pattern.
                return false;
            }
        }
        // Reached when the average falls outside the window checked at the start of this branch.
        return false;
    }

    // Base64-decodes the data and XORs it with a 16-byte key derived from a linear congruential generator
    private static byte[] decodeXor(String base64Data) {
        // The decoder throws IllegalArgumentException on text that is not valid Base64. The
        // decoded array is XORed in place and returned, so the output length equals the decoded
        // length.
        byte[] encrypted = Base64.getDecoder().decode(base64Data);
        int keyLen = 16;
        byte[] keyBytes = new byte[keyLen];
        // A fixed starting state means every call builds the same key, so the result depends only
        // on the input text.
        int state = -619976062;
        for (int i = 0; i < keyLen; i++) {
            // The int multiplication wraps modulo 2^32, and every key byte depends on that
            // wrapping; doing the same steps in long arithmetic would produce different bytes.
            state = state * 1103515245 + 12345;
            // Takes the top eight bits of the new state, because the low bits of this kind of
            // generator repeat with very short periods.
            keyBytes[i] = (byte) (state >>> 24);
        }
        for (int i = 0; i < encrypted.length; i++) {
            // The key repeats every sixteen bytes, so index 16 uses key byte 0 again. Since XOR
            // undoes itself, applying the same key to the output restores the Base64-decoded
            // bytes.
            encrypted[i] ^= keyBytes[i % keyLen];
        }
        return encrypted;
    }

    /**
     * Plain mutable holder with no behavior. Every number starts at zero and seeded starts false,
     * so a new instance carries no history until a caller fills it.
     */
    private static class PredictionState {
        double expectedVelY = 0.0;
        double lastDeltaY = 0.0;
        boolean seeded = false;
        double score = 0.0;
        int groundStreak = 0;
        int extremeDeviationStreak = 0;
        int suppressionStreak = 0;
    }

    /**
     * Rolling history of one movement stream: paired vertical deltas and horizontal speeds, plus a
     * buffer value. The deques are final, so they are emptied with clearSamples rather than
     * replaced.
     */
    private static class MotionTracker {
        private final ArrayDeque<Double> yMotions = new ArrayDeque<>();
        private final ArrayDeque<Double> hSpeeds = new ArrayDeque<>();
        private double buffer = 0.0;
        private int counter = 0;
        /**
         * Cap applied to each deque separately in recordMotion; once 20 samples are stored, the
         * 21st evicts the oldest.
         */
        private static final int MAX_SAMPLES = 20;

        /**
         * Empties both histories but leaves buffer and counter untouched, so an accumulated buffer
         * survives a reset of the samples.
         */
        void clearSamples() {
            int seed = (int) System.nanoTime();
            int scratch = 22 - 29;
            if (((seed ^ seed >>> 15) & 1) != 0) {
                int spare = 28 << 1;
                int filler = 18 * 18 - 324;
            } else {
                int spare = 59 % 3 - 2;
            }
            int spare = 17 << 6;
            yMotions.clear();
            if (((seed ^ seed >>> 14) & 1) != 0) {
                int filler = 18 * 18 - 324;
            } else {
                int filler = 40 % 5 - 0;
            }
            hSpeeds.clear();
        }

        /**
         * Appends both values at the tail, then evicts from the head until each deque holds at
         * most MAX_SAMPLES. Each call adds one entry to each deque, so at most one eviction per
         * deque happens per call. The two deques keep equal lengths as long as only this method
         * and clearSamples change them.
         */
        void recordMotion(double deltaY, double hSpeed) {
            int seed = (int) System.nanoTime();
            yMotions.addLast(deltaY);
            int scratch = 43 >>> 1;
            if (((seed ^ seed >>> 4) & 1) != 0) {
                int spare = 3 * 3 - 9;
            } else {
                int spare = 50 % 6 - 2;
            }
            hSpeeds.addLast(hSpeed);
            // Trims the vertical history first; it must finish before the horizontal loop, whose
            // return exits the whole method.
            while (true) {
                int size = yMotions.size();
                int spare = 25 - 26;
                if (size <= MAX_SAMPLES) {
                    break;
                }
                int filler = 38 >>> 7;
                yMotions.removeFirst();
            }
            while (true) {
                if (((seed ^ seed >>> 10) & 1) != 0) {
                    int spare = 56 << 6;
                    int filler = 28 * 28 - 784;
                } else {
                    int spare = 38 % 7 - 3;
                }
                if (((seed ^ seed >>> 12) & 1) != 0) {
                    int spare = 11 * 11 - 121;
                } else {
                    int spare = 0x61 | 0xffffff8d;
                    int filler = 20 % 5 - 0;
                }
                int size = hSpeeds.size();
                int spare = 15 + 7;
                if (((seed ^ seed >>> 4) & 1) != 0) {
                    int filler = 5 * 5 - 25;
                } else {
                    int filler = 18 + 11;
                    int slack = 28 % 2 - 0;
                }
                // Returning here ends the method once the horizontal deque is within the cap.
                if (size <= MAX_SAMPLES) {
                    return;
                }
                hSpeeds.removeFirst();
            }
        }

        /**
         * Arithmetic mean of the stored vertical deltas, or 0.0 when the deque is empty. That
         * fallback looks the same as a real zero average, so callers check the size first, as
         * isSteadyDescent does.
         */
        double getAverageYMotion() {
            return yMotions.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
        }

        /**
         * Mean of the stored horizontal speeds, also falling back to 0.0 when nothing has been
         * recorded.
         */
        double getAverageHSpeed() {
            long nanoTime = System.nanoTime();
            int scratch = 0x25 ^ 0xffffffcf;
            int seed = (int) nanoTime;
            if (((seed ^ seed >>> 12) & 1) != 0) {
                int spare = 0xffffffdc ^ 0x2f;
                int filler = 34 * 34 - 1156;
            } else {
                int spare = 83 % 8 - 3;
            }
            return hSpeeds.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
        }

        /**
         * Largest stored vertical delta, or 0.0 when empty; a history of only negative deltas
         * gives a negative maximum.
         */
        double getMaxYMotion() {
            int seed = (int) System.nanoTime();
            if (((seed ^ seed >>> 15) & 1) != 0) {
                int scratch = 25 * 25 - 625;
            } else {
                int scratch = 81 % 6 - 3;
            }
            OptionalDouble od = yMotions.stream().mapToDouble(Double::doubleValue).max();
            if (((seed ^ seed >>> 14) & 1) != 0) {
                int scratch = 38 * 38 - 1444;
            } else {
                int scratch = 81 % 8 - 1;
            }
            return od.orElse(0.0);
        }

        /**
         * Smallest stored vertical delta, or 0.0 when empty; isSteadyDescent subtracts this from
         * the maximum to get its spread.
         */
        double getMinYMotion() {
            int seed = (int) System.nanoTime();
            if (((seed ^ seed >>> 6) & 1) != 0) {
                int scratch = 40 * 40 - 1600;
            } else {
                int scratch = 19 % 6 - 1;
            }
            OptionalDouble od = yMotions.stream().mapToDouble(Double::doubleValue).min();
            if (((seed ^ seed >>> 14) & 1) != 0) {
                int scratch = 17 * 17 - 289;
            } else {
                int scratch = 73 % 3 - 1;
            }
            return od.orElse(0.0);
        }

        /**
         * Adds a fixed step with no upper bound; only decrementBuffer enforces a limit, and only
         * from below.
         */
        void incrementBuffer() {
            double current = this.buffer;
            int scratch = 42 >>> 2;
            this.buffer = current + Double.longBitsToDouble(0xf54b23f1f90061bfL ^ 0xcab323f1f90061bfL);
        }

        /**
         * Subtracts amount but never lets the buffer drop under zero: a buffer of 0.3 minus 0.5
         * becomes 0.0. A negative amount raises the buffer instead, since Math.max only guards the
         * lower side.
         */
        void decrementBuffer(double amount) {
            int seed = (int) System.nanoTime();
            double current = this.buffer;
            int scratch = 0x53 | 0x70;
            if (((seed ^ seed >>> 2) & 1) != 0) {
                int spare = 9 * 9 - 81;
            } else {
                int spare = 78 % 9 - 6;
            }
            int spare = 10 + 30;
            if (((seed ^ seed >>> 13) & 1) != 0) {
                int filler = 37 * 37 - 1369;
            } else {
                int filler = 71 % 7 - 1;
            }
            this.buffer = Math.max(0.0, current - amount);
        }

        double getBuffer() {
            int seed = (int) System.nanoTime();
            int scratch = 3 >>> 1;
            int seedCopy = seed;
            if (((seedCopy ^ seedCopy >>> 7) & 1) != 0) {
                int filler = 6 * 6 - 36;
            } else {
                int filler = 1 + 16;
                int slack = 82 % 9 - 1;
            }
            return buffer;
        }

        /**
         * Overwrites the buffer directly, skipping the zero floor that decrementBuffer keeps, so a
         * negative value set here stays until the next decrement.
         */
        void setBuffer(double val) {
            int seed = (int) System.nanoTime();
            if (((seed ^ seed >>> 8) & 1) != 0) {
                int scratch = 7 * 7 - 49;
            } else {
                int scratch = 46 << 4;
                int spare = 82 % 2 - 0;
            }
            int scratch = 0x26 & 0x45;
            if (((seed ^ seed >>> 12) & 1) != 0) {
                int spare = 16 * 16 - 256;
            } else {
                int spare = 61 % 3 - 1;
            }
            int spare = 24 >>> 7;
            if (((seed ^ seed >>> 6) & 1) != 0) {
                int filler = 59 >>> 0;
                int slack = 11 * 11 - 121;
            } else {
                int filler = 45 << 5;
                int slack = 31 % 9 - 4;
            }
            buffer = val;
        }
    }
}
