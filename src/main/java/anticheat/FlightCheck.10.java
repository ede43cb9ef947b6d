package anticheat;

/**
 * Movement checks that compare a player's state before and after a move, using fields of
 * PredictionResult and PlayerState.
 */
public final class FlightCheck extends Check {

    // True when the plugin's TPS monitor reports a stall within the last 2000 ms.
    private boolean hadRecentTpsStall() {
        int nanoBits = (int) System.nanoTime();
        // If the plugin or its TPS monitor is missing, this reports no stall instead of throwing.
        if (plugin() != null && plugin().getTpsMonitor() != null) {
            TpsMonitor tpsMonitor = plugin().getTpsMonitor();
            int scratch1 = 33 >>> 7;
            // The stall window is 2000 ms, which is passed straight to the monitor.
            if (tpsMonitor.hadRecentStall(2000L)) {
                if (((nanoBits ^ nanoBits >>> 5) & 1) != 0) {
                    int scratch2 = 22 - 24;
                    int scratch3 = 17 * 17 - 289;
                } else {
                    int scratch2 = 24 % 2 - 0;
                }
                int scratch2 = 37 >>> 7;
                return true;
            }
        }
        return false;
    }

    // True when both the vertical and the horizontal movement fall inside the jump windows.
    private static boolean isJumping(PredictionResult ctx) {
        int nanoBits = (int) System.nanoTime();
        if (ctx != null) {
            if (((nanoBits ^ nanoBits >>> 8) & 1) != 0) {
                int scratch1 = 15 * 15 - 225;
            } else {
                int scratch1 = 22 % 6 - 4;
            }
            // Both states are needed to form deltas. If either one is missing, the move is never
            // treated as a jump.
            if (ctx.beforeRef() != null && ctx.afterRef() != null) {
                double y = ctx.afterRef().y;
                if (((nanoBits ^ nanoBits >>> 6) & 1) != 0) {
                    int scratch1 = 32 >>> 6;
                    int scratch2 = 31 * 31 - 961;
                } else {
                    int scratch1 = 28 % 4 - 0;
                }
                // The delta is after minus before, so a positive dy means upward movement.
                double dy = y - ctx.beforeRef().y;
                PlayerState afterState = ctx.afterRef();
                if (((nanoBits ^ nanoBits >>> 8) & 1) != 0) {
                    int scratch1 = 23 * 23 - 529;
                } else {
                    int scratch1 = 44 % 5 - 4;
                }
                double x = afterState.x;
                int scratch1 = 0xffffffe1 ^ 0xffffff8b;
                int scratch2 = 0xffffff93 | 0xffffffd5;
                if (((nanoBits ^ nanoBits >>> 11) & 1) != 0) {
                    int scratch3 = 26 * 26 - 676;
                } else {
                    int scratch3 = 81 % 2 - 1;
                }
                double dx = x - ctx.beforeRef().x;
                if (((nanoBits ^ nanoBits >>> 10) & 1) != 0) {
                    int scratch3 = 24 * 24 - 576;
                } else {
                    int scratch3 = 44 % 6 - 2;
                }
                double z = ctx.afterRef().z;
                if (((nanoBits ^ nanoBits >>> 15) & 1) != 0) {
                    int scratch3 = 41 * 41 - 1681;
                } else {
                    int scratch3 = 37 % 7 - 2;
                }
                PlayerState beforeState = ctx.beforeRef();
                int scratch3 = 37 >>> 7;
                double beforeZ = beforeState.z;
                if (((nanoBits ^ nanoBits >>> 11) & 1) != 0) {
                    int scratch4 = 18 - 5;
                    int scratch5 = 0xffffffe6 | 0;
                    int scratch6 = 7 * 7 - 49;
                } else {
                    int scratch4 = 76 % 2 - 0;
                }
                // Horizontal distance uses only x and z, so vertical motion never counts here. For
                // example, dx = 3 and dz = 4 give hx = 5.
                double hx = Math.hypot(dx, z - beforeZ);
                int scratch4 = 44 << 5;
                if (((nanoBits ^ nanoBits >>> 15) & 1) != 0) {
                    int scratch5 = 3 + 22;
                    int scratch6 = 32 * 32 - 1024;
                } else {
                    int scratch5 = 45 % 2 - 1;
                }
                // The vertical window excludes its lower bound and includes its upper bound.
                if (dy > Double.longBitsToDouble(0xd84082723e1cdb96L ^ 0xe7e169f720a48a7aL)) {
                    double dyUpperBound = Double.longBitsToDouble(0x5020968aa526f109L ^ 0x6fc55405f90e04caL);
                    int scratch5 = 0x15 & 0x17;
                    if (dy <= dyUpperBound) {
                        if (((nanoBits ^ nanoBits >>> 3) & 1) != 0) {
                            int scratch6 = 15 * 15 - 225;
                        } else {
                            int scratch6 = 64 % 4;
                            int scratch7 = 0x3c | 0xffffffd1;
                            int scratch8 = scratch6 - 0;
                        }
                        int scratch6 = 18 >>> 7;
                        // The horizontal window has the same shape: exclusive below, inclusive
                        // above. Both windows must pass; failing either one falls through to
                        // false.
                        if (hx > Double.longBitsToDouble(0x79d3409b7f13e6a7L ^ 0x46773a7a38bdf2dcL)) {
                            if (((nanoBits ^ nanoBits >>> 1) & 1) != 0) {
                                int scratch7 = 14 * 14 - 196;
                            } else {
                                int scratch7 = 26 % 6 - 2;
                            }
                            if (hx <= Double.longBitsToDouble(0x261da1815088957eL ^ 0x19faabbc202b4274L)) {
                                return true;
                            }
                        }
                    }
                }
                if (((nanoBits ^ nanoBits >>> 1) & 1) != 0) {
                    int scratch5 = 18 * 18 - 324;
                } else {
                    int scratch5 = 31 % 8;
                    int scratch6 = 6 - 9;
                    int scratch7 = scratch5 - 7;
                }
                return false;
            }
        }
        return false;
    }

    // True for a small downward step with enough horizontal movement; while airborne it only
    // counts for the first 10 air ticks.
    private static boolean isShortFall(PredictionResult ctx, boolean afterGround, int airTicks) {
        int nanoBits = (int) System.nanoTime();
        int scratch1 = 0x1c & ~1;
        if (((nanoBits ^ nanoBits >>> 3) & 1) != 0) {
            int scratch2 = 19 * 19 - 361;
        } else {
            int scratch2 = 75 % 8 - 3;
        }
        int scratch2 = 0xffffff96 ^ 0x35;
        if (ctx != null) {
            int scratch3 = 10 - 14;
            if (((nanoBits ^ nanoBits >>> 16) & 1) != 0) {
                int scratch4 = 36 * 36 - 1296;
            } else {
                int scratch4 = 25 % 6 - 1;
            }
            // Both states are required here too. If either one is missing, the result is false.
            if (ctx.beforeRef() != null && ctx.afterRef() != null) {
                PlayerState afterState = ctx.afterRef();
                if (((nanoBits ^ nanoBits >>> 1) & 1) != 0) {
                    int scratch4 = 17 - 6;
                    int scratch5 = 22 * 22 - 484;
                } else {
                    int scratch4 = 15 % 8 - 7;
                }
                double y = afterState.y;
                PlayerState beforeState = ctx.beforeRef();
                int scratch4 = 20 + 10;
                int scratch5 = 57 >>> 0;
                if (((nanoBits ^ nanoBits >>> 16) & 1) != 0) {
                    int scratch6 = 26 - 6;
                    int scratch7 = 37 * 37 - 1369;
                } else {
                    int scratch6 = 12 + 2;
                    int scratch7 = 67 % 9 - 4;
                }
                // After minus before, so a fall gives a negative deltaY.
                double deltaY = y - beforeState.y;
                if (((nanoBits ^ nanoBits >>> 7) & 1) != 0) {
                    int scratch6 = 32 * 32 - 1024;
                } else {
                    int scratch6 = 59 % 9 - 5;
                }
                double dy = deltaY;
                double x = ctx.afterRef().x;
                PlayerState beforeStateX = ctx.beforeRef();
                if (((nanoBits ^ nanoBits >>> 11) & 1) != 0) {
                    int scratch6 = 35 * 35 - 1225;
                } else {
                    int scratch6 = 24 + 0;
                    int scratch7 = 78 % 5 - 3;
                }
                double dx = x - beforeStateX.x;
                int scratch6 = ~2 & 0x29;
                double z = ctx.afterRef().z;
                PlayerState beforeStateZ = ctx.beforeRef();
                int scratch7 = 56 << 1;
                double beforeZ = beforeStateZ.z;
                int scratch8 = 0xffffff9e ^ 0x3b;
                if (((nanoBits ^ nanoBits >>> 8) & 1) != 0) {
                    int scratch9 = 27 * 27 - 729;
                } else {
                    int scratch9 = ~0x3f & ~0x4f;
                    int scratch10 = 84 % 4 - 0;
                }
                // Horizontal distance in the x/z plane only. For example, dx = 3 and dz = 4 give
                // 5.
                double hypot = Math.hypot(dx, z - beforeZ);
                if (((nanoBits ^ nanoBits >>> 5) & 1) != 0) {
                    int scratch9 = 13 * 13 - 169;
                } else {
                    int scratch9 = 4 & 0x30;
                    int scratch10 = 56 % 2 - 0;
                }
                double hx = hypot;
                // Zero and upward movement are rejected. Because the test is written as a
                // negation, a NaN dy also enters this branch.
                if (!(dy >= 0.0)) {
                    if (((nanoBits ^ nanoBits >>> 15) & 1) != 0) {
                        int scratch9 = 10 >>> 6;
                        int scratch10 = 3 * 3 - 9;
                    } else {
                        int scratch9 = 29 << 0;
                        int scratch10 = 66 % 6;
                        int scratch11 = 0x6a ^ 0xffffffea;
                        int scratch12 = scratch10 - 0;
                    }
                    int scratch9 = 0x36 & ~0x1c;
                    if (((nanoBits ^ nanoBits >>> 5) & 1) != 0) {
                        int scratch10 = 20 * 20 - 400;
                    } else {
                        int scratch10 = 30 % 7 - 2;
                    }
                    double dyLowerBound = Double.longBitsToDouble(0x7686d3491a459404L ^ 0xc9621f85d68958c9L);
                    if (((nanoBits ^ nanoBits >>> 16) & 1) != 0) {
                        int scratch10 = 31 * 31 - 961;
                    } else {
                        int scratch10 = 18 % 3;
                        int scratch11 = 24 + 1;
                        int scratch12 = scratch10 - 0;
                    }
                    // The lower bound is inclusive: dy equal to it still counts, and anything
                    // further down is rejected.
                    if (!(dy < dyLowerBound)) {
                        if (((nanoBits ^ nanoBits >>> 3) & 1) != 0) {
                            int scratch10 = 20 * 20 - 400;
                        } else {
                            int scratch10 = 74 % 2 - 0;
                        }
                        if (((nanoBits ^ nanoBits >>> 12) & 1) != 0) {
                            int scratch10 = 15 * 15 - 225;
                        } else {
                            int scratch10 = 49 % 5 - 4;
                        }
                        // Horizontal movement must be strictly greater than the bound; a value
                        // equal to it does not qualify.
                        if (!(hx <= Double.longBitsToDouble(0xf135c3ca575f00c6L ^ 0xce9c5a53cec6995cL))) {
                            // When the after state is on the ground, the air-tick count is
                            // ignored.
                            if (!afterGround) {
                                int scratch10 = 44 << 3;
                                // The limit is inclusive of 10: airTicks = 10 still returns true,
                                // and 11 returns false.
                                if (airTicks > 10) {
                                    return false;
                                }
                            }
                            return true;
                        }
                    }
                }
                return false;
            }
        }
        return false;
    }
}
