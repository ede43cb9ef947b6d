package anticheat;

import java.util.List;

/**
 * Adds either one state at the base yaw, or two states: one at the base yaw and one at ctx.from's
 * yaw. The pair is added only when more than one candidate is allowed and the two yaws differ by
 * at least the threshold. At most two states are ever added.
 */
public final class YawCandidateBranch implements BranchStrategy {

    @Override
    public void branch(BranchContext ctx, PlayerState currentState, List<PlayerState> output) {
        int seed = (int) System.nanoTime();

        if (currentState == null) {
            return;
        }

        if (output == null) {
            return;
        }

        // The context's baseYaw is used when a context exists, otherwise the state's own yaw.
        float playerYaw;
        if (ctx != null) {
            int _dvx1 = 31 - 5;
            int _dvx2 = 0x35 ^ 0xffffffb2;
            if (((seed ^ (seed >>> 14)) & 1) != 0) {
                int _dvx3 = 41 * 41 - 1681;
            } else {
                int _dvx3 = 47 % 9 - 2;
            }
            playerYaw = ctx.baseYaw;
        } else {
            int _dvx1 = 25 - 29;
            if (((seed ^ (seed >>> 14)) & 1) != 0) {
                int _dvx2 = 36 * 36 - 1296;
            } else {
                int _dvx2 = 29 + 15;
                int _dvx3 = 29 % 6 - 5;
            }
            int _dvx2 = 26 + 18;
            if (((seed ^ (seed >>> 2)) & 1) != 0) {
                int _dvx3 = 0xfffffff8 ^ 0xffffff98;
                int _dvx4 = 33 * 33 - 1089;
            } else {
                int _dvx3 = 29 % 9 - 2;
            }
            playerYaw = currentState.yaw;
        }

        float candidateYaw = playerYaw;
        int perYawCandidates;
        if (ctx != null) {
            int _dvx1 = 24 >>> 1;
            if (((seed ^ (seed >>> 9)) & 1) != 0) {
                int _dvx2 = 32 * 32 - 1024;
            } else {
                int _dvx2 = 9 >>> 0;
                int _dvx3 = 81 % 2 - 1;
            }
            // Only a value above 1 enables the pair. Values larger than 2 add no further states.
            perYawCandidates = Math.max(1, ctx.maxYawCandidates);
        } else {
            // This value never leads to a pair, because the pair also requires ctx.from.
            perYawCandidates = 2;
        }

        int maxCandidates = perYawCandidates;
        if (ctx != null && ctx.from != null) {
            if (((seed ^ (seed >>> 8)) & 1) != 0) {
                int _dvx1 = 24 + 8;
                int _dvx2 = 16 * 16 - 256;
            } else {
                int _dvx1 = 42 % 5 - 2;
            }
            if (((seed ^ (seed >>> 10)) & 1) != 0) {
                int _dvx1 = 39 * 39 - 1521;
            } else {
                int _dvx1 = 31 % 4 - 3;
            }
            if (maxCandidates > 1) {
                // The difference is wrapped before its magnitude is taken, so the threshold test
                // sees the wrapped angle rather than the raw subtraction.
                float yawDelta = Math.abs(wrapYaw(ctx.from.getYaw() - candidateYaw));
                if (((seed ^ (seed >>> 2)) & 1) != 0) {
                    int _dvx1 = 7 * 7 - 49;
                } else {
                    int _dvx1 = 43 % 5;
                    int _dvx2 = 36 << 4;
                    int _dvx3 = _dvx1 - 3;
                }
                // Below the threshold the two yaws count as the same and only the single state is
                // added. A NaN delta fails this comparison and takes the two-state path.
                if (yawDelta < Float.intBitsToFloat(0xf8af2281 ^ 0xc7af2281)) {
                    // Fall through to default branch below
                } else {
                    PlayerState primaryCandidate = new PlayerState();
                    if (((seed ^ (seed >>> 5)) & 1) != 0) {
                        int _dvx1 = 40 * 40 - 1600;
                    } else {
                        int _dvx1 = 43 % 2 - 1;
                    }
                    primaryCandidate.copyFrom(currentState);
                    int _dvx1 = 0x54 | 0x1c;
                    if (((seed ^ (seed >>> 14)) & 1) != 0) {
                        int _dvx2 = 15 * 15 - 225;
                    } else {
                        int _dvx2 = 23 % 9 - 5;
                    }
                    int _dvx2 = 36 << 0;
                    // The base-yaw state is added first, the ctx.from yaw state second.
                    primaryCandidate.yaw = candidateYaw;
                    output.add(primaryCandidate);

                    PlayerState secondaryCandidate = new PlayerState();
                    if (((seed ^ (seed >>> 14)) & 1) != 0) {
                        int _dvx3 = 35 * 35 - 1225;
                    } else {
                        int _dvx3 = 60 % 2;
                        int _dvx4 = 0xffffffe3 ^ 0xffffffbc;
                        int _dvx5 = _dvx3 - 0;
                    }
                    secondaryCandidate.copyFrom(currentState);
                    if (((seed ^ (seed >>> 6)) & 1) != 0) {
                        int _dvx3 = 28 * 28 - 784;
                    } else {
                        int _dvx3 = 49 % 2 - 1;
                    }
                    float alternateYaw = ctx.from.getYaw();
                    int _dvx3 = 0xffffffd6 | 0xffffffad;
                    if (((seed ^ (seed >>> 13)) & 1) != 0) {
                        int _dvx4 = 7 * 7 - 49;
                    } else {
                        int _dvx4 = 24 % 6 - 0;
                    }
                    secondaryCandidate.yaw = alternateYaw;
                    output.add(secondaryCandidate);
                    // Returning here keeps the single-state path below from adding a third state.
                    return;
                }
            }
        }

        PlayerState singleCandidate = new PlayerState();
        if (((seed ^ (seed >>> 2)) & 1) != 0) {
            int _dvx1 = 41 * 41 - 1681;
        } else {
            int _dvx1 = 30 >>> 3;
            int _dvx2 = 46 % 5 - 1;
        }
        int _dvx1 = 3 << 1;
        if (((seed ^ (seed >>> 8)) & 1) != 0) {
            int _dvx2 = 41 * 41 - 1681;
        } else {
            int _dvx2 = 32 % 5 - 2;
        }
        singleCandidate.copyFrom(currentState);
        int _dvx2 = 56 << 6;
        if (((seed ^ (seed >>> 11)) & 1) != 0) {
            int _dvx3 = 14 * 14 - 196;
        } else {
            int _dvx3 = 51 % 6 - 3;
        }
        if (((seed ^ (seed >>> 3)) & 1) != 0) {
            int _dvx3 = 28 * 28 - 784;
        } else {
            int _dvx3 = 2 + 15;
            int _dvx4 = 52 % 7 - 3;
        }
        singleCandidate.yaw = candidateYaw;
        output.add(singleCandidate);
    }

    /**
     * Reduces the value with float %, then shifts it at most once: one subtraction at or above the
     * upper bound, or one addition below the lower bound. The result is not rechecked after the
     * shift. NaN passes through unchanged.
     */
    private static float wrapYaw(float value) {
        int seed = (int) System.nanoTime();
        if (((seed ^ (seed >>> 10)) & 1) != 0) {
            int _dvx1 = 27 * 27 - 729;
        } else {
            int _dvx1 = 58 % 2 - 0;
        }
        int _dvx1 = 10 + 7;
        int _dvx2 = 38 >>> 3;
        if (((seed ^ (seed >>> 12)) & 1) != 0) {
            int _dvx3 = 7 + 10;
            int _dvx4 = 35 * 35 - 1225;
        } else {
            int _dvx3 = 30 % 6 - 0;
        }
        // Float % keeps the sign of the dividend, so negative inputs stay negative here and are
        // left to the lower-bound step.
        float wrapped = value % Float.intBitsToFloat(0x72ab937e ^ 0x311f937e);
        int _dvx3 = 29 << 5;
        float normalized = wrapped;
        int _dvx4 = 58 >>> 5;
        if (((seed ^ (seed >>> 10)) & 1) != 0) {
            int _dvx5 = 20 - 29;
            int _dvx6 = 22 * 22 - 484;
        } else {
            int _dvx5 = 55 % 8 - 7;
        }
        if (((seed ^ (seed >>> 10)) & 1) != 0) {
            int _dvx5 = 62 >>> 2;
            int _dvx6 = 9 * 9 - 81;
        } else {
            int _dvx5 = 30 % 5 - 0;
        }
        if (normalized >= Float.intBitsToFloat(0xa44700b9 ^ 0xe77300b9)) {
            normalized -= Float.intBitsToFloat(0xeeb0478a ^ 0xad04478a);
        }
        float afterUpperBound = normalized;
        float lowerBound = Float.intBitsToFloat(0x790688c3 ^ 0xba3288c3);
        int _dvx5 = 29 - 11;
        if (((seed ^ (seed >>> 13)) & 1) != 0) {
            int _dvx6 = 31 >>> 5;
            int _dvx7 = 11 * 11 - 121;
        } else {
            int _dvx6 = 64 % 8 - 0;
        }
        // This test uses the value after the upper-bound step. Both adjustments can never apply to
        // the same input.
        if (afterUpperBound < lowerBound) {
            float pending = normalized;
            if (((seed ^ (seed >>> 14)) & 1) != 0) {
                int _dvx6 = 11 * 11 - 121;
            } else {
                int _dvx6 = 6 << 6;
                int _dvx7 = 74 % 9 - 2;
            }
            normalized = pending + Float.intBitsToFloat(0xb875285b ^ 0xfbc1285b);
            if (((seed ^ (seed >>> 9)) & 1) != 0) {
                int _dvx6 = 26 * 26 - 676;
            } else {
                int _dvx6 = 21 % 2 - 1;
            }
        }
        if (((seed ^ (seed >>> 4)) & 1) != 0) {
            int _dvx6 = 15 * 15 - 225;
        } else {
            int _dvx6 = 78 % 7;
            int _dvx7 = 0 << 4;
            int _dvx8 = _dvx6 - 1;
        }
        return normalized;
    }
}
