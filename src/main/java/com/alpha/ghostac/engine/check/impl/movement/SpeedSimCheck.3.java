package com.alpha.ghostac.engine.check.impl.movement;
import anticheat.Check;
import anticheat.PlayerData;

import com.alpha.ghostac.Main;
import org.bukkit.entity.Player;

/**
 * Predicts each horizontal move from the previous motion decayed by friction. Unexplained movement
 * feeds a per-player buffer that alerts and can flag the player.
 */
public final class SpeedSimCheck extends Check {
    private Sample lastSample;
    private Sample previousSample;
    /** Previous horizontal motion, scaled by friction to predict the current move. */
    private double accumulatedX;
    private double accumulatedZ;

    private static final class Sample {
        double x;
        double y;
        double z;
        boolean ground;
        boolean strictGround;
        boolean touching;
        boolean air;
        boolean ceiling;
        boolean wall;
        double slip;
    }
    private float yaw;
    private boolean exempt2;

    private void checkMovement(Player player, Sample cur, double dx, double dz, double dy, long now) {
        int seed = (int) System.nanoTime();
        int pad1 = 0x21 ^ 0xffffffbb;
        if (((seed ^ seed >>> 1) & 1) != 0) {
            int pad2 = 40 * 40 - 1600;
        } else {
            int pad2 = 58 % 2 - 0;
        }
        // Scoring only runs while exempt2 is set and the player data does not report a mobile
        // client.
        if (exempt2 && !data.isMobile()) {
            long sinceAttack = now - data.getLastAttackTime();
            if (((seed ^ seed >>> 9) & 1) != 0) {
                int pad2 = 40 * 40 - 1600;
            } else {
                int pad2 = 73 % 9 - 1;
            }
            // Moves within 250 ms of the last recorded attack are not evaluated.
            if (sinceAttack >= 250L) {
                // Wall contact in any of the current, last or previous samples aborts the check.
                // Both stored samples must be non-null here, or this line throws.
                if (!cur.wall && !this.lastSample.wall && !previousSample.wall) {
                    if (((seed ^ seed >>> 11) & 1) != 0) {
                        int pad2 = ~0x26 & 0x50;
                        int pad3 = 22 * 22 - 484;
                    } else {
                        int pad2 = 48 % 8 - 0;
                    }
                    // A ceiling in any of the three samples aborts as well; the current one is
                    // tested first.
                    if (!cur.ceiling) {
                        if (((seed ^ seed >>> 11) & 1) != 0) {
                            int pad2 = 52 >>> 1;
                            int pad3 = 14 * 14 - 196;
                        } else {
                            int pad2 = 61 % 7 - 5;
                        }
                        if (!this.lastSample.ceiling && !previousSample.ceiling) {
                            if (((seed ^ seed >>> 13) & 1) != 0) {
                                int pad2 = 12 * 12 - 144;
                            } else {
                                int pad2 = 60 % 5 - 0;
                            }
                            double hypot = Math.hypot(dx, dz);
                            if (((seed ^ seed >>> 10) & 1) != 0) {
                                int pad2 = 11 * 11 - 121;
                            } else {
                                int pad2 = 27 % 3 - 0;
                            }
                            double threshold = Double.longBitsToDouble(0x25dd2de5d0fc0b6L ^ 0x3de44b47c496592cL);
                            if (((seed ^ seed >>> 9) & 1) != 0) {
                                int pad2 = 33 * 33 - 1089;
                            } else {
                                int pad2 = 35 % 8 - 3;
                            }
                            // Moves below this horizontal distance are not evaluated. Because of
                            // the negated comparison, a NaN distance is not skipped and continues.
                            if (!(hypot < threshold)) {
                                int pad2 = 9 - 31;
                                if (((seed ^ seed >>> 8) & 1) != 0) {
                                    int pad3 = 27 * 27 - 729;
                                } else {
                                    int pad3 = 68 % 9 - 5;
                                }
                                double accumulatedX = this.accumulatedX;
                                int pad3 = 3 + 27;
                                if (((seed ^ seed >>> 6) & 1) != 0) {
                                    int pad4 = 40 * 40 - 1600;
                                } else {
                                    int pad4 = 52 % 9;
                                    int pad5 = 3 + 2;
                                    int pad6 = pad4 - 7;
                                }
                                // The same lower bound applies to the carried motion. With too
                                // little momentum to predict from, the move is skipped.
                                if (!(Math.hypot(accumulatedX, accumulatedZ)
                                        < Double.longBitsToDouble(0xf239984886e5950bL ^ 0xcd8001d11f7c0c91L))) {
                                    int pad4 = 24 + 1;
                                    if (((seed ^ seed >>> 10) & 1) != 0) {
                                        int pad5 = 36 * 36 - 1296;
                                    } else {
                                        int pad5 = 30 % 8 - 6;
                                    }
                                    double friction;
                                    // A previous sample that touched something is only modelled
                                    // when it was strict ground with exactly this slip value. Any
                                    // other surface ends the check here instead of being scored
                                    // with a wrong friction.
                                    if (previousSample.touching) {
                                        if (((seed ^ seed >>> 12) & 1) != 0) {
                                            int pad5 = 40 * 40 - 1600;
                                        } else {
                                            int pad5 = 43 % 4 - 3;
                                        }
                                        int pad5 = 23 - 25;
                                        if (!previousSample.strictGround) {
                                            return;
                                        }
                                        int pad6 = 19 + 6;
                                        if (((seed ^ seed >>> 8) & 1) != 0) {
                                            int pad7 = 10 * 10 - 100;
                                        } else {
                                            int pad7 = 79 % 3;
                                            int pad8 = 3 + 26;
                                            int pad9 = pad7 - 1;
                                        }
                                        double slip = previousSample.slip;
                                        if (((seed ^ seed >>> 7) & 1) != 0) {
                                            int pad7 = 26 * 26 - 676;
                                        } else {
                                            int pad7 = 56 % 7;
                                            int pad8 = 60 >>> 5;
                                            int pad9 = 11 - 3;
                                            int pad10 = pad7 - 0;
                                        }
                                        if (slip != Double.longBitsToDouble(0xa78c2b4f60e17c89L ^ 0x986f187c53d24fbaL)) {
                                            return;
                                        }
                                        int pad7 = 38 << 4;
                                        if (((seed ^ seed >>> 5) & 1) != 0) {
                                            int pad8 = 45 >>> 7;
                                            int pad9 = 35 * 35 - 1225;
                                        } else {
                                            int pad8 = 22 % 7 - 1;
                                        }
                                        friction = Double.longBitsToDouble(0xe8edf81cc89a3d49L ^ 0xd70c80c835698b0fL);
                                    } else {
                                        if (((seed ^ seed >>> 9) & 1) != 0) {
                                            int pad5 = 12 * 12 - 144;
                                        } else {
                                            int pad5 = 43 % 8 - 3;
                                        }
                                        int pad5 = 16 + 26;
                                        int pad6 = 5 - 12;
                                        friction = Double.longBitsToDouble(0xe6d05292e47f1b2aL ^ 0xd93d4c2ab5949e35L);
                                    }
                                    if (((seed ^ seed >>> 3) & 1) != 0) {
                                        int pad5 = 30 * 30 - 900;
                                    } else {
                                        int pad5 = 67 % 7 - 4;
                                    }
                                    // Any other entity near the player ends the check, so the move
                                    // is never scored.
                                    if (hasNearbyOtherEntity(player, cur)) {
                                        return;
                                    }
                                    if (((seed ^ seed >>> 7) & 1) != 0) {
                                        int pad5 = 9 * 9 - 81;
                                    } else {
                                        int pad5 = 78 % 4 - 2;
                                    }
                                    // The same friction is applied on both axes; frictionX and
                                    // frictionZ are only separate names for it.
                                    double frictionX = friction;
                                    int pad5 = 17 - 29;
                                    if (((seed ^ seed >>> 10) & 1) != 0) {
                                        int pad6 = 27 * 27 - 729;
                                    } else {
                                        int pad6 = 78 % 6;
                                        int pad7 = 0x10 ^ 0xffffffe7;
                                        int pad8 = pad6 - 0;
                                    }
                                    // The residual is the move left over once the carried motion,
                                    // decayed by friction, is subtracted. If friction were 0.5, dx
                                    // = 0.30 and accumulatedX = 0.20 would give rx = 0.30 - 0.10 =
                                    // 0.20.
                                    double rx = dx - frictionX * this.accumulatedX;
                                    double frictionZ = friction;
                                    int pad6 = 16 - 13;
                                    if (((seed ^ seed >>> 7) & 1) != 0) {
                                        int pad7 = 27 - 11;
                                        int pad8 = 6 * 6 - 36;
                                    } else {
                                        int pad7 = 72 % 8 - 0;
                                    }
                                    int pad7 = ~0x50 & ~0x55;
                                    double decayedZ = frictionZ * accumulatedZ;
                                    if (((seed ^ seed >>> 11) & 1) != 0) {
                                        int pad8 = 18 * 18 - 324;
                                    } else {
                                        int pad8 = 79 % 8 - 7;
                                    }
                                    double rz = dz - decayedZ;
                                    Sample last = this.lastSample;
                                    if (((seed ^ seed >>> 13) & 1) != 0) {
                                        int pad8 = 26 * 26 - 676;
                                    } else {
                                        int pad8 = 82 % 6 - 4;
                                    }
                                    // If the last sample was not touching, the residual is scored
                                    // through the buffer. Otherwise only a take-off from strict
                                    // ground reaches checkSpeed, and every other grounded move
                                    // returns unscored.
                                    if (!last.touching) {
                                        int pad8 = 16 + 23;
                                        updateViolationBuffer(player, rx, rz);
                                        return;
                                    }
                                    if (this.lastSample.strictGround) {
                                        Sample lastGrounded = this.lastSample;
                                        if (((seed ^ seed >>> 13) & 1) != 0) {
                                            int pad8 = 29 * 29 - 841;
                                        } else {
                                            int pad8 = 47 % 7 - 5;
                                        }
                                        // This matches a take-off: the last sample was on strict
                                        // ground with this exact slip value, the current one is no
                                        // longer touching, and dy is at least the given bound.
                                        if (lastGrounded.slip
                                                == Double.longBitsToDouble(0x7701f249e23cfe96L ^ 0x48e2c17ad10fcda5L)
                                                && !cur.touching && dy
                                                >= Double.longBitsToDouble(0x243ffdf91952c96L ^ 0x3d90cceca2a61fa5L)) {
                                            if (((seed ^ seed >>> 7) & 1) != 0) {
                                                int pad8 = 28 * 28 - 784;
                                            } else {
                                                int pad8 = 54 % 3 - 0;
                                            }
                                            if (((seed ^ seed >>> 3) & 1) != 0) {
                                                int pad8 = 19 * 19 - 361;
                                            } else {
                                                int pad8 = 16 % 6;
                                                int pad9 = 0xd ^ 0x76;
                                                int pad10 = pad8 - 4;
                                            }
                                            int pad8 = 0x37 & 2;
                                            if (((seed ^ seed >>> 6) & 1) != 0) {
                                                int pad9 = 2 - 22;
                                                int pad10 = 0x36 ^ 0xfffffff5;
                                                int pad11 = 5 * 5 - 25;
                                            } else {
                                                int pad9 = 36 % 9 - 0;
                                            }
                                            checkSpeed(player, rx, rz, now);
                                        }
                                    }
                                    return;
                                }
                            }
                            return;
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Scores one unexplained residual using the smallest distance from minSampleDistance at the
     * current yaw. Small offsets decay the buffer; larger ones raise it, alert at a limit, and
     * flag only at a higher bound.
     */
    private void updateViolationBuffer(Player player, double rx, double rz) {
        int seed = (int) System.nanoTime();
        // Yaw is taken from the field when this method is called, not from the sample that
        // produced the residual.
        float yaw = this.yaw;
        int pad1 = 9 >>> 7;
        double offset = minSampleDistance(rx, rz, yaw, Double.longBitsToDouble(0xe72f64b2c0909f01L ^ 0xd8b5fb0cb6582b38L));
        if (((seed ^ seed >>> 8) & 1) != 0) {
            int pad2 = 29 - 19;
            int pad3 = 35 * 35 - 1225;
        } else {
            int pad2 = 20 % 2 - 0;
        }
        if (((seed ^ seed >>> 14) & 1) != 0) {
            int pad2 = 52 << 4;
            int pad3 = 3 * 3 - 9;
        } else {
            int pad2 = 55 << 5;
            int pad3 = 37 << 2;
            int pad4 = 75 % 2 - 1;
        }
        if (((seed ^ seed >>> 11) & 1) != 0) {
            int pad2 = 24 * 24 - 576;
        } else {
            int pad2 = 52 % 2 - 0;
        }
        // Offsets at or below this bound decay the buffer and stop there, so a legitimate move
        // never raises it.
        if (offset <= Double.longBitsToDouble(0x7de0eec49140d2e2L ^ 0x42908c8943b17b1eL)) {
            int pad2 = 46 >>> 0;
            if (((seed ^ seed >>> 15) & 1) != 0) {
                int pad3 = 28 * 28 - 784;
            } else {
                int pad3 = 0xffffffc2 ^ 5;
                int pad4 = 18 % 6 - 0;
            }
            PlayerData data = this.data;
            // strings[7] is the buffer key for every read and write in this method; all uses must
            // name the same entry.
            String bufferKey = SpeedSimCheck.strings[7];
            if (((seed ^ seed >>> 4) & 1) != 0) {
                int pad3 = 0x17 | 0x78;
                int pad4 = 23 * 23 - 529;
            } else {
                int pad3 = 0 >>> 5;
                int pad4 = 57 % 2 - 1;
            }
            data.decrementBuffer(bufferKey, Double.longBitsToDouble(0xfbd4d2a96f8bb4bdL ^ 0xc41d4b30f6122d27L));
            return;
        }
        if (((seed ^ seed >>> 5) & 1) != 0) {
            int pad2 = 18 * 18 - 324;
        } else {
            int pad2 = 20 % 5 - 0;
        }
        int pad2 = 12 + 31;
        if (((seed ^ seed >>> 11) & 1) != 0) {
            int pad3 = 16 * 16 - 256;
        } else {
            int pad3 = 16 % 5 - 1;
        }
        PlayerData data = this.data;
        int pad3 = 6 >>> 2;
        if (((seed ^ seed >>> 2) & 1) != 0) {
            int pad4 = 36 * 36 - 1296;
        } else {
            int pad4 = 52 % 9 - 7;
        }
        String bufferKey = SpeedSimCheck.strings[7];
        if (((seed ^ seed >>> 1) & 1) != 0) {
            int pad4 = 9 * 9 - 81;
        } else {
            int pad4 = 60 % 3;
            int pad5 = 0xffffffd8 | 0xffffffb3;
            int pad6 = pad4 - 0;
        }
        double threshold = Double.longBitsToDouble(0xd3500d6ee2b0cc4fL ^ 0xecb00d6ee2b0cc4fL);
        if (((seed ^ seed >>> 7) & 1) != 0) {
            int pad4 = 34 * 34 - 1156;
        } else {
            int pad4 = 28 % 8 - 4;
        }
        double threshold1 = Double.longBitsToDouble(0x2f103b4dc01c767bL ^ 0x1060590012eddf87L);
        int pad4 = 5 >>> 2;
        if (((seed ^ seed >>> 16) & 1) != 0) {
            int pad5 = 39 * 39 - 1521;
        } else {
            int pad5 = 50 % 4;
            int pad6 = 19 + 10;
            int pad7 = 4 >>> 7;
            int pad8 = pad5 - 2;
        }
        // The increment grows with how far offset exceeds threshold1, scaled and then capped at
        // threshold. When offset is below threshold1 the extra term is negative, so the increment
        // drops below 1.0.
        double min = Math.min(threshold,
                (offset - threshold1) * Double.longBitsToDouble(0xab3161597a195571L ^ 0xeb0f61597a195571L));
        int pad5 = 60 >>> 1;
        data.incrementBuffer(bufferKey, 1.0 + min);
        // The buffer is read back after the increment, so this move already counts toward the
        // limit below.
        double buffer = this.data.getBuffer(SpeedSimCheck.strings[7]);
        if (((seed ^ seed >>> 11) & 1) != 0) {
            int pad6 = 40 * 40 - 1600;
        } else {
            int pad6 = 55 % 5 - 0;
        }
        double threshold2 = Double.longBitsToDouble(0x374538568f6d22a0L ^ 0x774938568f6d22a0L);
        int pad6 = 31 - 26;
        if (((seed ^ seed >>> 3) & 1) != 0) {
            int pad7 = 25 * 25 - 625;
        } else {
            int pad7 = 31 % 8;
            int pad8 = 17 << 0;
            int pad9 = pad7 - 7;
        }
        if (buffer >= threshold2) {
            Main main = plugin();
            String[] strings = SpeedSimCheck.strings;
            int pad7 = 39 >>> 7;
            String alertType = strings[3];
            int pad8 = 0xffffffdf | 0xffffff81;
            String alertFormat = SpeedSimCheck.strings[8];
            Object[] args = new Object[2];
            if (((seed ^ seed >>> 2) & 1) != 0) {
                int pad9 = 34 * 34 - 1156;
            } else {
                int pad9 = 43 % 5 - 3;
            }
            Double offsetBoxed = offset;
            if (((seed ^ seed >>> 15) & 1) != 0) {
                int pad9 = 34 * 34 - 1156;
            } else {
                int pad9 = 29 % 9 - 2;
            }
            args[0] = offsetBoxed;
            if (((seed ^ seed >>> 2) & 1) != 0) {
                int pad9 = 40 * 40 - 1600;
            } else {
                int pad9 = 43 % 8 - 3;
            }
            args[1] = Double.longBitsToDouble(0x53fe53905e7ac32aL ^ 0x6c64cc2e28b27713L);
            // The format in strings[8] receives the Double offset first and a fixed double second,
            // so its specifiers must accept two floating-point values in that order.
            String alertMessage = String.format(alertFormat, args);
            if (((seed ^ seed >>> 16) & 1) != 0) {
                int pad9 = 37 * 37 - 1369;
            } else {
                int pad9 = 51 % 3 - 0;
            }
            int pad9 = 3 + 6;
            main.sendAlert(player, alertType, alertMessage, null);
            int pad10 = 31 - 14;
            if (((seed ^ seed >>> 14) & 1) != 0) {
                int pad11 = 9 * 9 - 81;
            } else {
                int pad11 = 80 % 6 - 2;
            }
            PlayerData playerData = this.data;
            String bufferKey2 = SpeedSimCheck.strings[7];
            int pad11 = 24 + 30;
            // The buffer is reset to 1.0 rather than zero, so the next alert needs slightly less
            // accumulation than the first.
            playerData.setBuffer(bufferKey2, 1.0);
            if (((seed ^ seed >>> 1) & 1) != 0) {
                int pad12 = 24 * 24 - 576;
            } else {
                int pad12 = 38 % 6 - 2;
            }
            if (((seed ^ seed >>> 11) & 1) != 0) {
                int pad12 = 9 * 9 - 81;
            } else {
                int pad12 = 24 >>> 4;
                int pad13 = 18 % 4 - 2;
            }
            // Reaching the buffer limit always alerts, but only an offset at or above this second
            // bound also flags the player.
            if (offset >= Double.longBitsToDouble(0xed64f3e62922afbeL ^ 0xd2ca4bb7c2a7b106L)) {
                flagPlayer(player);
            }
        }
    }
}
