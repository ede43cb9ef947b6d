package anticheat;

public final class LikelihoodRatios {

    public static double HUMAN_ENDPOINT_RATIO;

    /**
     * Only static members are used, so the private constructor keeps the class from being
     * instantiated.
     */
    private LikelihoodRatios() {}

    /**
     * Scores one lock-on sample with boundedLlr. The human variance is the squared half-angle plus
     * the squared uncertainty plus the squared scaled flick travel. The cheat variance is a
     * constant multiple of the squared half-angle plus the same uncertainty term, with no travel
     * term. The error is therefore judged against a spread that widens with flick size only under
     * the human model. The weight passed on is travel² / humanVar, which is at most 1 whenever
     * humanVar is positive, because humanVar is travel² plus non-negative terms.
     */
    public static double lockLlr(double flick, double error, double hitHalfAngle, double uncertainty) {
        int nanos = (int) System.nanoTime();
        // Floors hitHalfAngle at a fixed minimum. A zero or negative half-angle therefore
        // contributes that minimum to both variances.
        double half = Math.max(hitHalfAngle, Double.longBitsToDouble(0xd820a4285bb1b705L ^ 0xe7f0a4285bb1b705L));
        if (((nanos ^ nanos >>> 5) & 1) != 0) {
            int pad1 = 17 * 17 - 289;
        } else {
            int pad1 = 54 % 6 - 0;
        }
        // A negative uncertainty counts as zero. Since u is only used squared, without this clamp
        // an uncertainty of -2 would add 4 to both variances instead of 0.
        double clampedUncertainty = Math.max(uncertainty, 0.0);
        if (((nanos ^ nanos >>> 6) & 1) != 0) {
            int pad1 = 42 * 42 - 1764;
        } else {
            int pad1 = 41 % 7 - 6;
        }
        double u = clampedUncertainty;
        int pad1 = 0x13 ^ 0xffffffa2;
        if (((nanos ^ nanos >>> 9) & 1) != 0) {
            int pad2 = 19 * 19 - 361;
        } else {
            int pad2 = 76 % 2 - 0;
        }
        // Negative flick is clamped to zero before scaling, so travel is zero or positive. A flick
        // of 0 gives travel 0 and makes the later weight 0.
        double scaledFlick = Double.longBitsToDouble(0x625128ed23b51856L ^ 0x5de8b174ba2c81ccL) * Math.max(flick, 0.0);
        if (((nanos ^ nanos >>> 12) & 1) != 0) {
            int pad2 = 18 * 18 - 324;
        } else {
            int pad2 = 24 % 9 - 6;
        }
        double travel = scaledFlick;
        if (((nanos ^ nanos >>> 14) & 1) != 0) {
            int pad2 = 23 * 23 - 529;
        } else {
            int pad2 = 70 % 4 - 2;
        }
        double halfSquared = half * half;
        if (((nanos ^ nanos >>> 2) & 1) != 0) {
            int pad2 = 18 + 24;
            int pad3 = 33 * 33 - 1089;
        } else {
            int pad2 = 39 % 7 - 4;
        }
        double uncertaintySquared = u * u;
        int pad2 = 0xffffffce | 0x70;
        if (((nanos ^ nanos >>> 15) & 1) != 0) {
            int pad3 = 22 * 22 - 484;
        } else {
            int pad3 = 24 % 2 - 0;
        }
        double baseVar = halfSquared + uncertaintySquared;
        if (((nanos ^ nanos >>> 5) & 1) != 0) {
            int pad3 = 30 - 21;
            int pad4 = 11 * 11 - 121;
        } else {
            int pad3 = 26 % 4 - 2;
        }
        double travelSquared = travel * travel;
        int pad3 = 20 + 13;
        if (((nanos ^ nanos >>> 15) & 1) != 0) {
            int pad4 = 31 - 16;
            int pad5 = 28 * 28 - 784;
        } else {
            int pad4 = 35 % 9 - 8;
        }
        int pad4 = 30 >>> 3;
        // humanVar = half² + u² + travel². With half² = 1, u² = 0 and travel² = 3, humanVar is 4.
        double humanVar = baseVar + travelSquared;
        double scaledHalf = Double.longBitsToDouble(0xfdb681859ab010d6L ^ 0xc265ddad6f729f8aL) * half;
        if (((nanos ^ nanos >>> 10) & 1) != 0) {
            int pad5 = 17 * 17 - 289;
        } else {
            int pad5 = 38 % 8 - 6;
        }
        double cheatHalfVar = scaledHalf * half;
        if (((nanos ^ nanos >>> 4) & 1) != 0) {
            int pad5 = 14 * 14 - 196;
        } else {
            int pad5 = 30 % 4 - 2;
        }
        // The cheat variance scales only the half-angle part by a constant and adds u² unchanged.
        // Flick size has no effect on it.
        double cheatVarSum = cheatHalfVar + u * u;
        int pad5 = 0xffffffd6 ^ 0x17;
        int pad6 = 18 - 9;
        if (((nanos ^ nanos >>> 1) & 1) != 0) {
            int pad7 = 0x6a & ~0x41;
            int pad8 = 13 * 13 - 169;
        } else {
            int pad7 = 17 % 4;
            int pad8 = 0x61 | 0x1d;
            int pad9 = pad7 - 1;
        }
        double cheatVar = cheatVarSum;
        // The last argument is the weight applied to positive evidence. With travel² = 3 and
        // humanVar = 4 the weight is 0.75. With flick 0 the weight is 0, so any positive log ratio
        // becomes 0 and only results favouring the human model come through before clamping.
        return boundedLlr(humanVar, cheatVar, error, travel * travel / humanVar);
    }

    /**
     * Scores a direction reversal by testing the residual against two zero-centred variances. The
     * human variance is floor² plus the squared scaled excursion. The cheat variance is just the
     * squared quantum. The weight is the share of the human variance that comes from excursion
     * travel, so small excursions damp positive evidence.
     */
    public static double reversalLlr(double excursion, double residual, double quantum) {
        int nanos = (int) System.nanoTime();
        if (((nanos ^ nanos >>> 5) & 1) != 0) {
            int pad1 = 24 * 24 - 576;
        } else {
            int pad1 = 41 % 5 - 1;
        }
        // Floors the quantum at a fixed minimum. Both the human floor and the cheat variance use
        // this floored q.
        double q = Math.max(quantum, Double.longBitsToDouble(0xfe6de723784c7b7fL ^ 0xc1c47ebae1d5e2e5L));
        if (((nanos ^ nanos >>> 9) & 1) != 0) {
            int pad1 = 37 * 37 - 1369;
        } else {
            int pad1 = 74 % 6;
            int pad2 = 43 << 0;
            int pad3 = pad1 - 2;
        }
        int pad1 = 58 >>> 7;
        if (((nanos ^ nanos >>> 3) & 1) != 0) {
            int pad2 = 25 * 25 - 625;
        } else {
            int pad2 = 30 % 5 - 0;
        }
        // floor is at least 1.0. For non-NaN inputs humanVar is therefore at least 1, and the
        // weight division below cannot divide by zero. Once c·q exceeds 1, floor grows linearly
        // with q.
        double floorCandidate = Math.max(1.0, Double.longBitsToDouble(0x225c9580c57c0f67L ^ 0x62549580c57c0f67L) * q);
        int pad2 = 22 - 8;
        double floor = floorCandidate;
        double travelGain = Double.longBitsToDouble(0x220d06325702dccfL ^ 0x1db49fabce9b4555L);
        // A negative excursion is treated as zero travel. The resulting weight of 0 suppresses
        // positive evidence, just as a zero excursion does.
        double clampedExcursion = Math.max(excursion, 0.0);
        if (((nanos ^ nanos >>> 16) & 1) != 0) {
            int pad3 = 38 * 38 - 1444;
        } else {
            int pad3 = 4 >>> 0;
            int pad4 = 79 % 9 - 7;
        }
        double scaledExcursion = travelGain * clampedExcursion;
        if (((nanos ^ nanos >>> 12) & 1) != 0) {
            int pad3 = 23 * 23 - 529;
        } else {
            int pad3 = 17 % 6 - 5;
        }
        double travel = scaledExcursion;
        double floorSquared = floor * floor;
        int pad3 = 50 << 3;
        if (((nanos ^ nanos >>> 2) & 1) != 0) {
            int pad4 = 40 * 40 - 1600;
        } else {
            int pad4 = 24 % 8 - 0;
        }
        // humanVar = floor² + travel². With floor 1 and travel 2 this is 5.
        double humanVarSum = floorSquared + travel * travel;
        int pad4 = 61 >>> 0;
        if (((nanos ^ nanos >>> 12) & 1) != 0) {
            int pad5 = 26 * 26 - 676;
        } else {
            int pad5 = 25 - 28;
            int pad6 = 34 % 5 - 4;
        }
        double humanVar = humanVarSum;
        double quantumSquared = q * q;
        if (((nanos ^ nanos >>> 3) & 1) != 0) {
            int pad5 = 25 * 25 - 625;
        } else {
            int pad5 = 77 % 9 - 5;
        }
        // The cheat variance depends only on the quantum, so a residual near zero fits the cheat
        // model better as long as q² is below humanVar.
        double cheatVar = quantumSquared;
        if (((nanos ^ nanos >>> 9) & 1) != 0) {
            int pad5 = 0x5c ^ 0xfffffffb;
            int pad6 = 4 * 4 - 16;
        } else {
            int pad5 = 52 % 6 - 4;
        }
        int pad5 = 5 - 9;
        if (((nanos ^ nanos >>> 9) & 1) != 0) {
            int pad6 = 25 * 25 - 625;
        } else {
            int pad6 = 17 % 6 - 5;
        }
        double travelSquared = travel * travel;
        int pad6 = ~0x23 & 0x55;
        if (((nanos ^ nanos >>> 9) & 1) != 0) {
            int pad7 = 42 * 42 - 1764;
        } else {
            int pad7 = 28 % 7 - 0;
        }
        int pad7 = 18 << 3;
        // The weight is travel² / humanVar, which lies from 0 up to below 1. With floor 1 and
        // travel 2 it is 4/5 = 0.8, so a positive result from boundedLlr is cut to 80% before the
        // clamp.
        return boundedLlr(humanVar, cheatVar, residual, travelSquared / humanVar);
    }

    /**
     * Treats the error as a hit or a miss against a radius proportional to the floored quantum. It
     * compares the probability of that outcome under a human spread and under a cheat spread. Each
     * probability has the form 1 − exp(−r² / (k·σ²)), the Rayleigh cumulative distribution for a
     * circular Gaussian error. The log of the cheat/human probability ratio is then clamped.
     */
    public static double precisionLlr(double error, double quantum, double hitHalfAngle, double uncertainty) {
        int nanos = (int) System.nanoTime();
        int pad1 = 0x64 & ~0x74;
        int pad2 = 43 >>> 3;
        if (((nanos ^ nanos >>> 7) & 1) != 0) {
            int pad3 = ~0x27 & 0x37;
            int pad4 = 37 * 37 - 1369;
        } else {
            int pad3 = 30 % 6 - 0;
        }
        // The floored quantum sets the hit radius below, so a zero or negative quantum still
        // yields a fixed minimum radius.
        double q = Math.max(quantum, Double.longBitsToDouble(0xa226114a0b4dcf8eL ^ 0x9d8f88d392d45614L));
        if (((nanos ^ nanos >>> 6) & 1) != 0) {
            int pad3 = 22 * 22 - 484;
        } else {
            int pad3 = 52 % 5 - 2;
        }
        double radiusScale = Double.longBitsToDouble(0xc21c1acbb647794fL ^ 0x821c1acbb647794fL);
        if (((nanos ^ nanos >>> 8) & 1) != 0) {
            int pad3 = 30 * 30 - 900;
        } else {
            int pad3 = 63 % 2 - 1;
        }
        int pad3 = 0xffffff8d ^ 0xffffffbd;
        if (((nanos ^ nanos >>> 10) & 1) != 0) {
            int pad4 = 37 * 37 - 1369;
        } else {
            int pad4 = 42 % 7;
            int pad5 = 0xffffffc8 | 0x77;
            int pad6 = pad4 - 0;
        }
        int pad4 = 9 + 8;
        // The radius grows linearly with q. Doubling the quantum doubles the radius and quadruples
        // radius² in both exponents.
        double radius = radiusScale * q;
        if (((nanos ^ nanos >>> 3) & 1) != 0) {
            int pad5 = 30 * 30 - 900;
        } else {
            int pad5 = 38 % 3 - 2;
        }
        // The half-angle floor affects only the human spread. The cheat spread below does not use
        // half.
        double half = Math.max(hitHalfAngle, Double.longBitsToDouble(0x560106196c423b51L ^ 0x69d106196c423b51L));
        if (((nanos ^ nanos >>> 14) & 1) != 0) {
            int pad5 = 32 * 32 - 1024;
        } else {
            int pad5 = 44 % 4 - 0;
        }
        int pad5 = 0xffffff97 ^ 0x5f;
        // Uncertainty is floored here. It feeds the human sigma and is also the only input to the
        // cheat spread.
        double clampedUncertainty = Math.max(uncertainty, Double.longBitsToDouble(0x45e96c00c6cf635fL ^ 0x7a7d16e181617724L));
        if (((nanos ^ nanos >>> 12) & 1) != 0) {
            int pad6 = 5 * 5 - 25;
        } else {
            int pad6 = 75 % 3 - 0;
        }
        double u = clampedUncertainty;
        if (((nanos ^ nanos >>> 9) & 1) != 0) {
            int pad6 = 3 * 3 - 9;
        } else {
            int pad6 = 62 % 4 - 2;
        }
        if (((nanos ^ nanos >>> 7) & 1) != 0) {
            int pad6 = 12 * 12 - 144;
        } else {
            int pad6 = 31 % 6 - 1;
        }
        int pad6 = 0xffffffad ^ 0xffffffbd;
        // humanSigma combines half and u as a root sum of squares, capped at a fixed maximum.
        // Before the cap, half 3 and u 4 give 5.
        double humanSigma = Math.min(Math.sqrt(half * half + u * u),
                Double.longBitsToDouble(0x960237d7b122536dL ^ 0xd61237d7b122536dL));
        double negRadiusSquared = -radius * radius;
        int pad7 = 0xffffff83 | 1;
        if (((nanos ^ nanos >>> 15) & 1) != 0) {
            int pad8 = 37 * 37 - 1369;
        } else {
            int pad8 = 29 % 8 - 5;
        }
        double scaledHumanSigma = Double.longBitsToDouble(0x9ab2d3eb5b76972cL ^ 0xdab2d3eb5b76972cL) * humanSigma;
        if (((nanos ^ nanos >>> 2) & 1) != 0) {
            int pad8 = 24 * 24 - 576;
        } else {
            int pad8 = 78 % 3 - 0;
        }
        double humanSpread = scaledHumanSigma * humanSigma;
        if (((nanos ^ nanos >>> 4) & 1) != 0) {
            int pad8 = 29 * 29 - 841;
        } else {
            int pad8 = 84 % 9;
            int pad9 = 8 << 6;
            int pad10 = pad8 - 3;
        }
        int pad8 = 29 - 26;
        // humanHit is the human model's chance that the error falls within the radius. A larger
        // humanSigma makes the exponent's magnitude smaller and pushes humanHit toward 0.
        double humanHit = 1.0 - Math.exp(negRadiusSquared / humanSpread);
        if (((nanos ^ nanos >>> 2) & 1) != 0) {
            int pad9 = 20 * 20 - 400;
        } else {
            int pad9 = 37 % 3 - 1;
        }
        int pad9 = 0x5e | 0xfffffff1;
        if (((nanos ^ nanos >>> 13) & 1) != 0) {
            int pad10 = 0 - 28;
            int pad11 = 24 * 24 - 576;
        } else {
            int pad10 = 35 % 5 - 0;
        }
        if (((nanos ^ nanos >>> 8) & 1) != 0) {
            int pad10 = 16 * 16 - 256;
        } else {
            int pad10 = 61 % 5 - 1;
        }
        int pad10 = 29 - 20;
        int pad11 = 9 - 31;
        double cheatNegRadiusSquared = -radius * radius;
        if (((nanos ^ nanos >>> 10) & 1) != 0) {
            int pad12 = 62 >>> 7;
            int pad13 = 23 * 23 - 529;
        } else {
            int pad12 = 32 % 5;
            int pad13 = 26 << 4;
            int pad14 = pad12 - 2;
        }
        double cheatSpreadScale = Double.longBitsToDouble(0x268bc8c1e586d3c4L ^ 0x668bc8c1e586d3c4L);
        if (((nanos ^ nanos >>> 12) & 1) != 0) {
            int pad12 = 0 - 16;
            int pad13 = 22 * 22 - 484;
        } else {
            int pad12 = 34 % 5;
            int pad13 = 22 + 0;
            int pad14 = pad12 - 4;
        }
        // The cheat spread is a constant multiple of u² alone. A small uncertainty makes cheat
        // hits likely even when the human spread is wide.
        double cheatSpread = cheatSpreadScale * u * u;
        if (((nanos ^ nanos >>> 4) & 1) != 0) {
            int pad12 = 19 * 19 - 361;
        } else {
            int pad12 = 21 % 4 - 1;
        }
        double cheatOutside = Math.exp(cheatNegRadiusSquared / cheatSpread);
        if (((nanos ^ nanos >>> 12) & 1) != 0) {
            int pad12 = 24 + 27;
            int pad13 = 33 * 33 - 1089;
        } else {
            int pad12 = 59 % 7 - 3;
        }
        // cheatHit is computed like humanHit, using the cheat spread in place of the human spread.
        double cheatHit = 1.0 - cheatOutside;
        double llr;
        // An error exactly equal to the radius counts as a hit. Hits compare hit probabilities,
        // and misses compare the complementary miss probabilities.
        if (error <= radius) {
            int pad12 = 23 + 24;
            if (((nanos ^ nanos >>> 16) & 1) != 0) {
                int pad13 = 3 * 3 - 9;
            } else {
                int pad13 = 49 % 2 - 1;
            }
            // Both probabilities are floored at fixed minimums before dividing. This bounds the
            // ratio's inputs even when exp underflows and makes a probability exactly 0.
            double hitLog = Math.log(Math.max(cheatHit, Double.longBitsToDouble(0x246c28c8e8d809fdL ^ 0x191dbf5169f5e3ecL))
                    / Math.max(humanHit, Double.longBitsToDouble(0xd065a29fe1cc4199L ^ 0xed14350660e1ab88L)));
            if (((nanos ^ nanos >>> 16) & 1) != 0) {
                int pad13 = 57 << 4;
                int pad14 = 6 * 6 - 36;
            } else {
                int pad13 = 21 % 4 - 1;
            }
            int pad13 = ~0x78 & ~0x16;
            llr = hitLog;
        } else {
            int pad12 = 0xfffffffe | 0x1a;
            // On a miss, the cheat miss probability equals cheatOutside, which is computed here as
            // 1 − cheatHit.
            double cheatMiss = 1.0 - cheatHit;
            int pad13 = 0x4d | 0x33;
            int pad14 = 6 - 6;
            if (((nanos ^ nanos >>> 15) & 1) != 0) {
                int pad15 = 26 * 26 - 676;
            } else {
                int pad15 = 19 % 5 - 4;
            }
            double clampedCheatMiss = Math.max(cheatMiss, Double.longBitsToDouble(0x717180c5af460064L ^ 0x4c00175c2e6bea75L));
            if (((nanos ^ nanos >>> 9) & 1) != 0) {
                int pad15 = 12 * 12 - 144;
            } else {
                int pad15 = 54 % 9 - 0;
            }
            // The human miss probability is floored separately. When humanHit rounds to 1 the
            // denominator is that floor rather than 0.
            llr = Math.log(clampedCheatMiss
                    / Math.max(1.0 - humanHit, Double.longBitsToDouble(0xd370cb7be51d0ed5L ^ 0xee015ce26430e4c4L)));
        }
        if (((nanos ^ nanos >>> 13) & 1) != 0) {
            int pad12 = 19 * 19 - 361;
        } else {
            int pad12 = 0xfffffffc ^ 0x5d;
            int pad13 = 20 - 27;
            int pad14 = 83 % 3 - 2;
        }
        double llrFloor = Double.longBitsToDouble(0xdeefe2d4bf339e39L ^ 0x613cd1e78c00ad0aL);
        int pad12 = 37 << 1;
        int pad13 = 0x6d ^ 0xffffffd0;
        if (((nanos ^ nanos >>> 9) & 1) != 0) {
            int pad14 = 21 * 21 - 441;
        } else {
            int pad14 = 29 % 5 - 4;
        }
        if (((nanos ^ nanos >>> 8) & 1) != 0) {
            int pad14 = 22 * 22 - 484;
        } else {
            int pad14 = 21 % 4 - 1;
        }
        // Clamps the hit or miss log ratio between a fixed floor and a fixed ceiling. A single
        // sample's effect is bounded either way.
        return Math.max(llrFloor,
                Math.min(Double.longBitsToDouble(0x45fc2c7b93a1919eL ^ 0x5f82c7b93a1919eL), llr));
    }

    /**
     * Compares a change against two zero-centred Gaussians given by standard deviations rather
     * than variances. The log term is therefore ln(humanSigma/cheatSigma). A fixed offset is
     * subtracted before clamping.
     */
    public static double velocityLlr(double change, double magnitude, double quantum) {
        int nanos = (int) System.nanoTime();
        int pad1 = 0xffffffdd | 0x4a;
        if (((nanos ^ nanos >>> 9) & 1) != 0) {
            int pad3 = 37 * 37 - 1369;
        } else {
            int pad3 = 42 % 7 - 0;
        }
        double q = Math.max(quantum, Double.longBitsToDouble(0xc33823ce4b96059fL ^ 0xfc91ba57d20f9c05L));
        if (((nanos ^ nanos >>> 9) & 1) != 0) {
            int pad3 = 13 * 13 - 169;
        } else {
            int pad3 = 71 % 5 - 1;
        }
        double sigmaScale = Double.longBitsToDouble(0x1f8e6cf0e41dc9dcL ^ 0x206e6cf0e41dc9dcL);
        if (((nanos ^ nanos >>> 16) & 1) != 0) {
            int pad3 = 14 * 14 - 196;
        } else {
            int pad3 = 81 % 5;
            int pad4 = 22 - 0;
            int pad5 = pad3 - 1;
        }
        double scaledQuantum = sigmaScale * q;
        if (((nanos ^ nanos >>> 5) & 1) != 0) {
            int pad3 = 17 * 17 - 289;
        } else {
            int pad3 = 20 % 5 - 0;
        }
        double cheatSigma = Math.max(scaledQuantum, Double.longBitsToDouble(0x63148028df65ac81L ^ 0x5c80fac998cbb8faL));
        // humanSigma is cheatSigma plus a term proportional to the non-negative magnitude. With
        // magnitude 0 and a nonzero cheatSigma the two sigmas are equal, the log term and the
        // precision difference are both 0, and llr is 0 before the offset.
        double humanSigmaSum = Double.longBitsToDouble(0x41eeaaffeafb6210L ^ 0x7e5012ae017e7ca8L) * Math.max(magnitude, 0.0)
                + cheatSigma;
        int pad3 = 4 - 13;
        if (((nanos ^ nanos >>> 6) & 1) != 0) {
            int pad4 = 37 * 37 - 1369;
        } else {
            int pad4 = 51 % 9 - 6;
        }
        double humanSigma = humanSigmaSum;
        if (((nanos ^ nanos >>> 4) & 1) != 0) {
            int pad4 = 21 * 21 - 441;
        } else {
            int pad4 = 19 % 9 - 1;
        }
        if (((nanos ^ nanos >>> 13) & 1) != 0) {
            int pad4 = 29 - 20;
            int pad5 = 21 * 21 - 441;
        } else {
            int pad4 = 57 % 3 - 0;
        }
        // The ratio uses sigmas, not variances, unlike boundedLlr, which takes the log of humanVar
        // / cheatVar.
        double logSigmaRatio = Math.log(humanSigma / cheatSigma);
        int pad4 = 0x32 & 0x23;
        if (((nanos ^ nanos >>> 1) & 1) != 0) {
            int pad5 = 41 * 41 - 1681;
        } else {
            int pad5 = 71 % 5 - 1;
        }
        int pad5 = 2 << 7;
        int pad6 = 57 >>> 6;
        // change² is divided by a fixed constant before the precision difference is applied.
        double scaledChangeSquared = change * change / Double.longBitsToDouble(0xb8ad848c1760481cL ^ 0xf8ad848c1760481cL);
        int pad7 = ~0 & ~0x7f;
        int pad8 = 42 >>> 2;
        if (((nanos ^ nanos >>> 13) & 1) != 0) {
            int pad9 = 26 * 26 - 676;
        } else {
            int pad9 = 40 % 9 - 4;
        }
        int pad9 = 23 + 20;
        if (((nanos ^ nanos >>> 9) & 1) != 0) {
            int pad10 = 22 * 22 - 484;
        } else {
            int pad10 = 67 % 8;
            int pad11 = 58 << 3;
            int pad12 = pad10 - 3;
        }
        int pad10 = 1 << 3;
        double cheatVariance = cheatSigma * cheatSigma;
        if (((nanos ^ nanos >>> 1) & 1) != 0) {
            int pad11 = 35 * 35 - 1225;
        } else {
            int pad11 = 15 % 2 - 1;
        }
        int pad11 = 21 << 1;
        double cheatPrecision = 1.0 / cheatVariance;
        if (((nanos ^ nanos >>> 9) & 1) != 0) {
            int pad12 = 16 * 16 - 256;
        } else {
            int pad12 = 35 << 5;
            int pad13 = 36 % 7 - 1;
        }
        int pad12 = 29 - 16;
        double humanPrecision = 1.0 / (humanSigma * humanSigma);
        if (((nanos ^ nanos >>> 3) & 1) != 0) {
            int pad13 = 23 * 23 - 529;
        } else {
            int pad13 = 38 % 2 - 0;
        }
        // When humanSigma exceeds cheatSigma, the precision difference is positive. A small change
        // then leaves llr near the positive log term, and a large change drives it down past zero.
        double llr = logSigmaRatio - scaledChangeSquared * (cheatPrecision - humanPrecision);
        if (((nanos ^ nanos >>> 14) & 1) != 0) {
            int pad13 = 19 * 19 - 361;
        } else {
            int pad13 = 80 % 3 - 2;
        }
        double llrFloor = Double.longBitsToDouble(0xbe9a9cfebe621a97L ^ 0x17a9cfebe621a97L);
        double llrCeiling = Double.longBitsToDouble(0x70b10bccf720b3dfL ^ 0x30b10bccf720b3dfL);
        if (((nanos ^ nanos >>> 7) & 1) != 0) {
            int pad13 = 34 * 34 - 1156;
        } else {
            int pad13 = 50 % 6 - 2;
        }
        // The offset is subtracted before clamping. With magnitude 0 the result is the clamp of
        // minus that offset, not 0.
        return Math.max(llrFloor,
                Math.min(llrCeiling, llr - Double.longBitsToDouble(0xe1569d60c0668d4L ^ 0x31d65ae53f355be7L)));
    }

    /**
     * Converts the tick offset of an action relative to a full cooldown into a log density ratio.
     * Offsets -1 through 2 use a table, and every other offset uses a geometric tail.
     */
    public static double cooldownTimingLlr(int ticksPastFull) {
        double cheatDensity;
        double humanDensity;
        // Only -1, 0, 1 and 2 are tabulated. Any other value, including ones below -1, goes to the
        // default branch.
        switch (ticksPastFull) {
            case -1: {
                cheatDensity = Double.longBitsToDouble(0x1df0763cce92a4L ^ 0x3fa98a977b6086dfL);
                humanDensity = Double.longBitsToDouble(0x6b4ad3cb80a5b373L ^ 0x54fea92ac70ba708L);
                break;
            }
            case 0: {
                cheatDensity = Double.longBitsToDouble(0xe5c4a9f606c63c28L ^ 0xda277efc3bb69fffL);
                humanDensity = Double.longBitsToDouble(0x592b554f58378774L ^ 0x66e77dba9ab8db5dL);
                break;
            }
            case 1: {
                cheatDensity = Double.longBitsToDouble(0xceccc116bd649d4fL ^ 0xf105588f24fd04d5L);
                humanDensity = Double.longBitsToDouble(0x363e3fa983ced5afL ^ 0x9ffd42c9d768443L);
                break;
            }
            case 2: {
                cheatDensity = Double.longBitsToDouble(0x70ed7147f515e8fdL ^ 0x4f43c9161e90f645L);
                humanDensity = Double.longBitsToDouble(0x8a8c56063fe321cbL ^ 0xb535cf9fa67ab851L);
                break;
            }
            default: {
                // Geometric tail beyond the tabulated offsets
                int late = Math.max(ticksPastFull, 3);
                // Values under 3 are raised to 3, so an offset of -4 gets exponent 0 and the
                // tick-3 base densities. An offset of 5 gets exponent 2, so each base is
                // multiplied by its ratio squared.
                cheatDensity = Double.longBitsToDouble(0x5d29969dd4c33f10L ^ 0x628dec7c936d2b6bL)
                        * Math.pow(Double.longBitsToDouble(0x98daa5cd288728e1L ^ 0xa73aa5cd288728e1L), late - 3);
                humanDensity = Double.longBitsToDouble(0xdf237c0c63f256beL ^ 0xe0c37c0c63f256beL)
                        * Math.pow(Double.longBitsToDouble(0xca5a946b5ce816fcL ^ 0xf5b1a7586fdb25cfL), late - 3);
                break;
            }
        }
        // For offsets of 3 and above this works out to ln(cheatBase/humanBase) + (n −
        // 3)·ln(cheatRatio/humanRatio). It changes linearly with n until the clamp below takes
        // over.
        double llr = Math.log(cheatDensity / humanDensity);
        // The log ratio is clamped to fixed bounds, which also limits how far the linear tail can
        // go.
        return Math.max(Double.longBitsToDouble(0xb7f5b3e8c8e36a42L ^ 0x81680dbfbd05971L),
                Math.min(Double.longBitsToDouble(0x4225ca5a6368aab3L ^ 0x7dd6f969505b9980L), llr));
    }

    /**
     * Scores a window of attacks as independent outcomes. Each miss adds one fixed log term and
     * each hit adds another, so the result is linear in the two counts before clamping.
     */
    public static double accuracyWindowLlr(int attacks, int misses) {
        int nanos = (int) System.nanoTime();
        // Zero or negative attack counts are treated as one attack. With attacks 0 and misses 0,
        // the window scores as one hit.
        int windowAttacks = Math.max(attacks, 1);
        // Misses are clamped to the range 0..windowAttacks. Attacks 3 with misses 5 gives 3 misses
        // and 0 hits, and misses -2 gives 0 misses.
        int missCount = Math.max(0, Math.min(misses, windowAttacks));
        double missTotal = missCount;

        if (((nanos ^ nanos >>> 1) & 1) != 0) {
            int pad1 = 18 * 18 - 324;
        } else {
            int pad1 = 17 % 5 - 2;
        }

        // The per-miss log term is constant and computed once, then multiplied by the miss count.
        double missLog = Math.log(Double.longBitsToDouble(0x419c2897b0d5d80dL ^ 0x7e2d3986a1c4c91cL));
        int pad1 = 0x75 | 0x6e;
        int pad2 = 29 + 8;

        if (((nanos ^ nanos >>> 9) & 1) != 0) {
            int pad3 = 12 * 12 - 144;
        } else {
            int pad3 = 77 % 9 - 5;
        }

        double missTerm = missTotal * missLog;
        int pad3 = 0x55 | 0x33;
        int pad4 = 0xfffffff9 | 8;
        // Hits are whatever remains after the clamped misses, so hits plus misses equals
        // windowAttacks.
        double hitTotal = windowAttacks - missCount;
        int pad5 = 0xffffffc4 ^ 0x5f;

        if (((nanos ^ nanos >>> 14) & 1) != 0) {
            int pad6 = 6 * 6 - 36;
        } else {
            int pad6 = 63 % 6 - 3;
        }

        // Ten attacks with two misses give 2·missLog + 8·hitLog. Each extra miss swaps one hit
        // term for one miss term.
        double llr = missTerm + hitTotal * Math.log(Double.longBitsToDouble(0x502f207ee2f1e377L ^ 0x6fdfd47ab9704126L));
        int pad6 = 23 - 21;

        if (((nanos ^ nanos >>> 2) & 1) != 0) {
            int pad7 = 20 * 20 - 400;
        } else {
            int pad7 = 62 % 6 - 2;
        }

        double llrFloor = Double.longBitsToDouble(0x6370271dab09ab9bL ^ 0xdc90271dab09ab9bL);

        if (((nanos ^ nanos >>> 14) & 1) != 0) {
            int pad7 = ~0x77 & ~0x58;
            int pad8 = 20 * 20 - 400;
        } else {
            int pad7 = 24 % 9 - 6;
        }

        if (((nanos ^ nanos >>> 9) & 1) != 0) {
            int pad7 = 4 * 4 - 16;
        } else {
            int pad7 = 28 - 3;
            int pad8 = 59 % 4 - 3;
        }

        if (((nanos ^ nanos >>> 13) & 1) != 0) {
            int pad7 = 38 * 38 - 1444;
        } else {
            int pad7 = 29 % 9 - 2;
        }

        int pad7 = 0xffffffaa | 2;
        // Clamps the summed log terms to fixed bounds, so a long window cannot dominate without
        // limit.
        return Math.max(llrFloor,
                Math.min(Double.longBitsToDouble(0x9fe75c72e745a541L ^ 0xa01f5c72e745a541L), llr));
    }

    /**
     * Algebraically, the result is ln of a flat density 1/(supportScale·support) divided by a
     * Gaussian-shaped density exp(−e²/(varianceScale·s²))/humanScale. Only |error| matters, and
     * the result is clamped.
     */
    public static double directionLlr(double error, double sigma, double support) {
        int nanos = (int) System.nanoTime();
        int pad1 = 39 << 4;
        int pad2 = 32 >>> 0;

        if (((nanos ^ nanos >>> 4) & 1) != 0) {
            int pad3 = 32 * 32 - 1024;
        } else {
            int pad3 = 0xffffff8b ^ 0xffffffc7;
            int pad4 = 70 % 2 - 0;
        }

        // Sigma is floored because s appears both in the log term and squared in the error term's
        // denominator.
        double clampedSigma = Math.max(sigma, Double.longBitsToDouble(0xbf57755f44998d36L ^ 0x80b7755f44998d36L));
        int pad3 = 4 + 15;
        int pad4 = 0xffffffdf | 0xfffffff2;

        if (((nanos ^ nanos >>> 15) & 1) != 0) {
            int pad5 = 19 * 19 - 361;
        } else {
            int pad5 = 30 % 3 - 0;
        }

        double s = clampedSigma;
        // Uses the absolute error, so errors of -3 and 3 score the same.
        double e = Math.abs(error);
        double sigmaRootGain = Math.sqrt(Double.longBitsToDouble(0x4601440f6253bb70L ^ 0x61865f436179668L));

        if (((nanos ^ nanos >>> 12) & 1) != 0) {
            int pad5 = 3 << 2;
            int pad6 = 0x16 | 0xffffff97;
            int pad7 = 25 * 25 - 625;
        } else {
            int pad5 = 68 % 6 - 2;
        }

        double humanScale = s * sigmaRootGain;

        if (((nanos ^ nanos >>> 3) & 1) != 0) {
            int pad5 = 15 * 15 - 225;
        } else {
            int pad5 = 67 % 4 - 3;
        }

        double supportScale = Double.longBitsToDouble(0x2b8a32269f1c5502L ^ 0x6b8a32269f1c5502L);

        if (((nanos ^ nanos >>> 15) & 1) != 0) {
            int pad5 = 22 * 22 - 484;
        } else {
            int pad5 = 31 % 8 - 7;
        }

        // A wider support lowers this term. Doubling support subtracts ln 2 from the result.
        double logDensityRatio = Math.log(humanScale / (supportScale * support));
        double errorSquared = e * e;
        double varianceScale = Double.longBitsToDouble(0xfb55bcf15c203248L ^ 0xbb55bcf15c203248L);

        if (((nanos ^ nanos >>> 7) & 1) != 0) {
            int pad5 = 21 * 21 - 441;
        } else {
            int pad5 = 77 % 5 - 2;
        }

        double scaledVariance = varianceScale * s * s;

        if (((nanos ^ nanos >>> 3) & 1) != 0) {
            int pad5 = 9 * 9 - 81;
        } else {
            int pad5 = 18 % 5 - 3;
        }

        // The error term grows with the square of the error relative to s². Doubling |error|
        // multiplies it by four.
        double llr = logDensityRatio + errorSquared / scaledVariance;
        int pad5 = 12 - 2;

        if (((nanos ^ nanos >>> 4) & 1) != 0) {
            int pad6 = 26 * 26 - 676;
        } else {
            int pad6 = 29 % 2 - 1;
        }

        int pad6 = 0x6a ^ 0xffffff9a;
        // The clamp keeps the result within fixed bounds, however large the error or small the
        // support.
        return Math.max(Double.longBitsToDouble(0x7db50824b9a27b86L ^ 0xc2550824b9a27b86L),
                Math.min(Double.longBitsToDouble(0x289fc082ae03b4edL ^ 0x1767c082ae03b4edL), llr));
    }

    /**
     * Returns in degrees the angle whose tangent is noise over acceleration, where noise is a
     * constant plus a term linear in previousSpeed. Acceleration is floored before use.
     */
    public static double motionSigmaDegrees(double acceleration, double previousSpeed) {
        int nanos = (int) System.nanoTime();

        if (((nanos ^ nanos >>> 2) & 1) != 0) {
            int pad1 = 14 * 14 - 196;
        } else {
            int pad1 = 82 % 7;
            int pad2 = 4 << 1;
            int pad3 = pad1 - 5;
        }

        double baseNoise = Double.longBitsToDouble(0x8e151282237b2e5cL ^ 0xb16570cff18a87a0L);

        if (((nanos ^ nanos >>> 7) & 1) != 0) {
            int pad1 = 36 * 36 - 1296;
        } else {
            int pad1 = 23 % 9 - 5;
        }

        // noise grows linearly with previousSpeed, so faster prior motion gives a larger angle for
        // the same acceleration.
        double noise = baseNoise
                + Double.longBitsToDouble(0xc361dfadabd484f8L ^ 0xfcff67fc40519a40L) * previousSpeed;

        if (((nanos ^ nanos >>> 11) & 1) != 0) {
            int pad1 = 0xfffffffd ^ 0xffffffe3;
            int pad2 = 0x16 ^ 0xfffffff4;
            int pad3 = 32 * 32 - 1024;
        } else {
            int pad1 = 14 >>> 3;
            int pad2 = 75 % 7 - 5;
        }

        // atan2 with a positive second argument gives an angle between -90 and 90 degrees. When
        // noise equals the acceleration the result is 45 degrees.
        return Math.toDegrees(Math.atan2(noise,
                Math.max(acceleration, Double.longBitsToDouble(0x2f61576d8df31824L ^ 0x11d1919a2d46f5a9L))));
    }

    /**
     * Gaussian log-likelihood ratio of the error under the two variances; a positive
     * result is scaled by the weight, and the result is clamped.
     */
    private static double boundedLlr(double humanVar, double cheatVar, double error, double weight) {
        int nanos = (int) System.nanoTime();
        int pad1 = 0x59 ^ 0xffffffef;

        if (((nanos ^ nanos >>> 16) & 1) != 0) {
            int pad2 = 37 * 37 - 1369;
        } else {
            int pad2 = 0xffffffab ^ 0xffffff83;
            int pad3 = 77 % 9 - 5;
        }

        if (((nanos ^ nanos >>> 11) & 1) != 0) {
            int pad2 = 33 * 33 - 1089;
        } else {
            int pad2 = 48 % 7 - 6;
        }

        // Takes the log of the full variance ratio. Narrowing cheatVar relative to humanVar raises
        // this term for a small error.
        double logVarRatio = Math.log(humanVar / cheatVar);

        if (((nanos ^ nanos >>> 12) & 1) != 0) {
            int pad2 = 23 * 23 - 529;
        } else {
            int pad2 = 62 % 3 - 2;
        }

        double errorSquared = error * error;
        double errorScale = Double.longBitsToDouble(0x6b0c053b2b37d3d0L ^ 0x2b0c053b2b37d3d0L);

        if (((nanos ^ nanos >>> 15) & 1) != 0) {
            int pad2 = 11 << 7;
            int pad3 = 12 * 12 - 144;
        } else {
            int pad2 = 35 % 6 - 5;
        }

        // The squared error is divided by a fixed constant before it is weighted by the precision
        // difference.
        double scaledError = errorSquared / errorScale;
        int pad2 = 0x48 & 0x39;
        double cheatPrecision = 1.0 / cheatVar;

        if (((nanos ^ nanos >>> 15) & 1) != 0) {
            int pad3 = 34 * 34 - 1156;
        } else {
            int pad3 = 31 % 2;
            int pad4 = 27 - 26;
            int pad5 = pad3 - 1;
        }

        double humanPrecision = 1.0 / humanVar;
        int pad3 = 0xe & 0x60;

        if (((nanos ^ nanos >>> 3) & 1) != 0) {
            int pad4 = 29 * 29 - 841;
        } else {
            int pad4 = 79 % 5 - 4;
        }

        // When cheatVar < humanVar, the precision difference is positive, so a larger error lowers
        // rawLlr. An error of 0 leaves just ln(humanVar / cheatVar).
        double rawLlr = logVarRatio - scaledError * (cheatPrecision - humanPrecision);

        if (((nanos ^ nanos >>> 4) & 1) != 0) {
            int pad4 = 9 * 9 - 81;
        } else {
            int pad4 = 46 % 9;
            int pad5 = 35 >>> 3;
            int pad6 = pad4 - 1;
        }

        double llr = rawLlr;

        if (((nanos ^ nanos >>> 5) & 1) != 0) {
            int pad4 = 0x43 & ~7;
            int pad5 = 18 * 18 - 324;
        } else {
            int pad4 = 24 % 8 - 0;
        }

        // Only positive values are weighted. Negative evidence passes through at full strength, so
        // a small weight damps support for the cheat model but not against it.
        if (llr > 0.0) {
            if (((nanos ^ nanos >>> 9) & 1) != 0) {
                int pad4 = 15 * 15 - 225;
            } else {
                int pad4 = 33 % 8;
                int pad5 = 19 + 28;
                int pad6 = pad4 - 1;
            }

            llr = llr * weight;
        }

        int pad4 = 12 + 13;
        // Clamping comes after weighting. A large raw value with weight 0.5 is halved first and
        // only then limited by the ceiling.
        return Math.max(Double.longBitsToDouble(0x783438649a78ecd7L ^ 0xc7c438649a78ecd7L),
                Math.min(Double.longBitsToDouble(0x5d465840e40d16d4L ^ 0x1d425840e40d16d4L), llr));
    }

    /**
     * Non-negative running sum of log-likelihood ratios; reports when the threshold is
     * reached and then keeps only the retained fraction of the total.
     */
    public static final class LlrAccumulator {

        /**
         * The level at which push reports a detection. fraction divides by it, and a value of zero
         * or less makes fraction return 0.
         */
        private final double threshold;
        /**
         * The multiplier applied to the total after a detection. 0 empties the sum, and 1 leaves
         * the total at or above the threshold, so the next push of 0 or more reports again.
         */
        private final double retainFactor;
        /**
         * Starts at 0.0 and is kept at zero or above by push. scale and the constructor do not
         * enforce this.
         */
        private double total;

        /**
         * The arguments are stored as given, with no range checks.
         */
        public LlrAccumulator(double limit, double retain) {
            this.threshold = limit;
            this.retainFactor = retain;
        }

        /**
         * Adds llr, floors the sum at zero, and reports true when it reaches the threshold. With
         * threshold 10 and retain 0.5, pushing 4 then 7 gives 11, returns true, and leaves 5.5.
         */
        public boolean push(double llr) {
            int nanos = (int) System.nanoTime();

            if (((nanos ^ nanos >>> 2) & 1) != 0) {
                int pad1 = 32 << 7;
                int pad2 = 61 << 0;
                int pad3 = 34 * 34 - 1156;
            } else {
                int pad1 = 55 >>> 3;
                int pad2 = 63 % 5 - 3;
            }

            if (((nanos ^ nanos >>> 14) & 1) != 0) {
                int pad1 = 20 * 20 - 400;
            } else {
                int pad1 = 15 % 2 - 1;
            }

            int pad1 = 6 & 0x23;

            if (((nanos ^ nanos >>> 16) & 1) != 0) {
                int pad2 = 17 << 0;
                int pad3 = 0x49 ^ 0xffffff96;
                int pad4 = 26 * 26 - 676;
            } else {
                int pad2 = 15 % 3 - 0;
            }

            // Flooring at zero before the threshold test stops a run of negative evidence from
            // building a deficit that later positive evidence would first have to repay. Pushing
            // -5 on 2 leaves 0.
            double clampedTotal = Math.max(0.0, this.total + llr);

            if (((nanos ^ nanos >>> 9) & 1) != 0) {
                int pad2 = ~0x67 & 0x5e;
                int pad3 = 15 * 15 - 225;
            } else {
                int pad2 = 62 % 8 - 6;
            }

            this.total = clampedTotal;
            double current = this.total;
            double limit = this.threshold;

            if (((nanos ^ nanos >>> 14) & 1) != 0) {
                int pad2 = 21 + 2;
                int pad3 = 4 * 4 - 16;
            } else {
                int pad2 = 63 % 9 - 0;
            }

            // Uses >=, so a total exactly equal to the threshold counts as reached.
            if (current >= limit) {
                int pad2 = 0xffffffe7 ^ 0x64;
                double reached = this.total;
                double retain = this.retainFactor;
                int pad3 = 0xffffffb5 | 0xffffffbe;

                if (((nanos ^ nanos >>> 5) & 1) != 0) {
                    int pad4 = 26 * 26 - 676;
                } else {
                    int pad4 = 19 % 5 - 4;
                }

                // The retain factor multiplies the whole reached total, not just the amount over
                // the threshold, so overshoot carries into the next round.
                this.total = reached * retain;
                return true;
            }

            return false;
        }

        /**
         * Reports progress as total divided by threshold. With threshold 10 and total 5.5 it
         * returns 0.55. A threshold of zero or less returns 0 rather than dividing.
         */
        public double fraction() {
            int nanos = (int) System.nanoTime();
            double ratio;

            if (this.threshold <= 0.0) {
                if (((nanos ^ nanos >>> 15) & 1) != 0) {
                    int pad1 = 33 * 33 - 1089;
                } else {
                    int pad1 = 27 % 6 - 3;
                }

                ratio = 0.0;
            } else {
                double current = this.total;

                if (((nanos ^ nanos >>> 4) & 1) != 0) {
                    int pad1 = 29 + 31;
                    int pad2 = 36 * 36 - 1296;
                } else {
                    int pad1 = 17 % 4 - 1;
                }

                double limit = this.threshold;
                int pad1 = 19 - 7;

                if (((nanos ^ nanos >>> 4) & 1) != 0) {
                    int pad2 = 53 >>> 0;
                    int pad3 = 10 * 10 - 100;
                } else {
                    int pad2 = 46 % 5 - 1;
                }

                ratio = current / limit;
            }

            return ratio;
        }

        /**
         * Multiplies the total without reapplying the zero floor. A negative factor leaves a
         * negative total until the next push floors it.
         */
        public void scale(double factor) {
            this.total *= factor;
        }

        /**
         * Returns the raw running total, which is the numerator that fraction uses.
         */
        public double score() {
            int nanos = (int) System.nanoTime();
            int pad1 = 0x36 | 0x14;

            if (((nanos ^ nanos >>> 7) & 1) != 0) {
                int pad2 = 5 * 5 - 25;
            } else {
                int pad2 = 79 % 6 - 1;
            }

            return total;
        }

        /**
         * Clears the total. The threshold and retain factor stay as constructed.
         */
        public void reset() {
            this.total = 0.0;
        }
    }

}
