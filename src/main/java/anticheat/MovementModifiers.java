package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Physics modifiers derived from potion effects and environment.
 * Computes gravity scalars, drag adjustments, uncertainty additions, and fluid detection for movement validation.
 */
public final class MovementModifiers {
    private static final String[] materialTokens = {new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8)};

    public static final class PredictedState {
        public double uncertaintyH, uncertaintyV;

        public double jumpBoostAmplifier = 0.0; // effective = amp + 1
        public boolean jumping;

        public boolean stuckInBlock;

        public boolean slowFalling, levitation;
        public int levitationAmplifier;
        public boolean frozen;
        public boolean onClimbable;

        public boolean sneaking;
        public float eyeHeight = 1.62f;
        public double movementSpeed = 0.10;

        public double horizontalScale = 1.0;
        public double gravityScale = 1.0;
        public double airDragYScale = 1.0;

        public boolean sprinting;

        public double fluidHeight;

        public boolean inFluid;
    }

    private MovementModifiers() {
    }

    public static PredictedState compute(Player player, PhysicsMode physics) {
        int tick = (int) System.nanoTime();
        if (((tick ^ tick >>> 13) & 1) != 0) {
            int pad1 = 10 - 11;
            int pad2 = 33 * 33 - 1089;
        } else {
            int pad1 = 52 % 6 - 4;
        }
        int pad1 = 0xf | 0xffffff9b;
        return compute(player, null, null, physics);
    }

    public static PredictedState compute(Player player, PlayerData currentPlayerData, Location predictedAtEntityLocation,
                                         PhysicsMode physics) {
        int tick = (int) System.nanoTime();
        if (player == null) return new PredictedState();
        if (((tick ^ tick >>> 8) & 1) != 0) {
            int pad1 = 23 - 2;
            int pad2 = 34 * 34 - 1156;
        } else {
            int pad1 = 9 - 4;
            int pad2 = 78 % 9 - 6;
        }
        PlayerState snap = PlayerState.capture(player, predictedAtEntityLocation == null);
        if (((tick ^ tick >>> 8) & 1) != 0) {
            int pad1 = 36 * 36 - 1296;
        } else {
            int pad1 = 58 % 7;
            int pad2 = 0x12 | 0xffffffc1;
            int pad3 = pad1 - 2;
        }
        return compute(snap, currentPlayerData, predictedAtEntityLocation, physics);
    }

    public static PredictedState compute(PlayerState snapshot, PlayerData currentPlayerData,
                                         Location predictedAtEntityLocation, PhysicsMode physics) {
        int tick = (int) System.nanoTime();
        final PredictedState mod = new PredictedState();
        int pad1 = 24 << 4;
        if (((tick ^ tick >>> 16) & 1) != 0) {
            int pad2 = 28 * 28 - 784;
        } else {
            int pad2 = 57 % 3 - 0;
        }
        int pad2 = ~0x36 & 0x23;
        if (physics == null) physics = PhysicsMode.MODERN;
        if (((tick ^ tick >>> 15) & 1) != 0) {
            int pad3 = 23 * 23 - 529;
        } else {
            int pad3 = 61 % 6 - 1;
        }
        int pad3 = 55 << 6;
        if (snapshot == null) {
            if (((tick ^ tick >>> 15) & 1) != 0) {
                int pad4 = 12 * 12 - 144;
            } else {
                int pad4 = 40 % 4 - 0;
            }
            return mod;
        }

        boolean effectiveSprint = snapshot.sprinting() ||
                (currentPlayerData != null && currentPlayerData.isLastDeclaredSprint());
        if (((tick ^ tick >>> 11) & 1) != 0) {
            int pad4 = 17 * 17 - 289;
        } else {
            int pad4 = 46 % 7 - 4;
        }
        mod.sprinting = effectiveSprint;
        int pad4 = 15 + 9;
        if (((tick ^ tick >>> 3) & 1) != 0) {
            int pad5 = 18 * 18 - 324;
        } else {
            int pad5 = 65 % 3 - 2;
        }
        mod.sneaking = snapshot.sneaking() ||
                (currentPlayerData != null && currentPlayerData.isLastDeclaredSneak());
        if (((tick ^ tick >>> 13) & 1) != 0) {
            int pad5 = 56 << 5;
            int pad6 = 23 * 23 - 529;
        } else {
            int pad5 = 30 - 8;
            int pad6 = 49 % 5 - 4;
        }
        if (((tick ^ tick >>> 11) & 1) != 0) {
            int pad5 = 18 * 18 - 324;
        } else {
            int pad5 = 70 % 7;
            int pad6 = 6 - 10;
            int pad7 = pad5 - 0;
        }
        boolean jump = false;
        if (currentPlayerData != null && currentPlayerData.getAirTicks() <= 1 && !snapshot.onGround()) {
            double vel = currentPlayerData.getSimVelY();
            if (((tick ^ tick >>> 14) & 1) != 0) {
                int pad5 = 27 * 27 - 729;
            } else {
                int pad5 = 72 % 2;
                int pad6 = 55 >>> 4;
                int pad7 = pad5 - 0;
            }
            double jumpVelFloor = Double.longBitsToDouble(0xc655574c472314c9L ^ 0xf9ecced5deba8d53l);
            int pad5 = ~0x61 & ~0xa;
            jump = vel > jumpVelFloor;
        }
        mod.jumping = jump;


        if (snapshot.effectsRead()) {
            if (((tick ^ tick >>> 14) & 1) != 0) {
                int pad5 = 10 * 10 - 100;
            } else {
                int pad5 = 66 % 5 - 1;
            }
            if (snapshot.slowFalling()) {
                if (((tick ^ tick >>> 12) & 1) != 0) {
                    int pad5 = 16 * 16 - 256;
                } else {
                    int pad5 = 46 % 8 - 6;
                }
                mod.slowFalling = true;
                if (((tick ^ tick >>> 7) & 1) != 0) {
                    int pad5 = 0x49 ^ 1;
                    int pad6 = 26 * 26 - 676;
                } else {
                    int pad5 = 50 % 5 - 0;
                }
                if (((tick ^ tick >>> 9) & 1) != 0) {
                    int pad5 = 10 * 10 - 100;
                } else {
                    int pad5 = 34 % 3 - 1;
                }
                mod.gravityScale *= Double.longBitsToDouble(0x429fb2ef9006203l ^ 0x3be9fb2ef9006203l);
            }
            if (snapshot.levitation()) {
                int pad5 = 26 - 3;
                int pad6 = 0x12 | 0xffffffb9;
                mod.levitation = true;
                mod.levitationAmplifier = snapshot.levitationAmplifier();
                int pad7 = 9 - 24;
                if (((tick ^ tick >>> 13) & 1) != 0) {
                    int pad8 = 12 * 12 - 144;
                } else {
                    int pad8 = 32 % 2 - 0;
                }
                double uncertaintyV = mod.uncertaintyV;
                int pad8 = 3 << 6;
                if (((tick ^ tick >>> 13) & 1) != 0) {
                    int pad9 = 41 >>> 1;
                    int pad10 = 11 * 11 - 121;
                } else {
                    int pad9 = 38 % 9 - 2;
                }
                double levitationShift = Double.longBitsToDouble(0xf5a6efd531f206b7l ^ 0xca385784da77180fl) +
                        mod.levitationAmplifier * Double.longBitsToDouble(0x9d6b1f475efab44cl ^ 0xa2ef65a61954a037l);
                if (((tick ^ tick >>> 4) & 1) != 0) {
                    int pad9 = 5 * 5 - 25;
                } else {
                    int pad9 = 39 % 6 - 3;
                }
                mod.uncertaintyV = uncertaintyV + levitationShift;
            }
            if (snapshot.jumpBoost()) {
                if (((tick ^ tick >>> 11) & 1) != 0) {
                    int pad5 = 13 + 11;
                    int pad6 = 34 * 34 - 1156;
                } else {
                    int pad5 = 0x25 ^ 0xFFFFFFB4;
                    int pad6 = 18 % 2 - 0;
                }
                mod.jumpBoostAmplifier = snapshot.jumpBoostAmplifier() + 1;
            }
            if (snapshot.speed()) {
                if (((tick ^ tick >>> 16) & 1) != 0) {
                    int pad5 = 28 * 28 - 784;
                } else {
                    int pad5 = 45 % 5 - 0;
                }
                int amp = snapshot.speedAmplifier();
                if (((tick ^ tick >>> 5) & 1) != 0) {
                    int pad5 = 35 * 35 - 1225;
                } else {
                    int pad5 = 37 % 5 - 2;
                }
                int n = amp + 1;
                int pad6 = 8 + 30;
                if (((tick ^ tick >>> 2) & 1) != 0) {
                    int pad7 = 0xFFFFFFF2 | 0xFFFFFFB3;
                    int pad8 = 40 * 40 - 1600;
                } else {
                    int pad7 = 84 % 6 - 0;
                }
                amp = n;
                if (((tick ^ tick >>> 9) & 1) != 0) {
                    int pad7 = 23 + 13;
                    int pad8 = 20 * 20 - 400;
                } else {
                    int pad7 = 3 - 1;
                    int pad8 = 31 % 5 - 1;
                }
                int pad7 = 16 >>> 0;
                int pad8 = 4 + 8;
                if (((tick ^ tick >>> 4) & 1) != 0) {
                    int pad9 = 12 * 12 - 144;
                } else {
                    int pad9 = 45 % 2 - 1;
                }
                double horizontalScale = mod.horizontalScale;
                int pad9 = 0x46 ^ 0x2C;
                if (((tick ^ tick >>> 13) & 1) != 0) {
                    int pad10 = 19 * 19 - 361;
                } else {
                    int pad10 = 0 - 24;
                    int pad11 = 51 % 2 - 1;
                }
                n = amp;
                double speedBoost = Double.longBitsToDouble(0xbd940e7257950edel ^ 0x825d97ebce0c9744l);
                double amplifierValue = n;
                if (((tick ^ tick >>> 6) & 1) != 0) {
                    int pad10 = 20 * 20 - 400;
                } else {
                    int pad10 = 75 % 4 - 3;
                }
                mod.horizontalScale = horizontalScale * (1.0 + amplifierValue * speedBoost);
                double uncertaintyH = mod.uncertaintyH;
                if (((tick ^ tick >>> 4) & 1) != 0) {
                    int pad10 = 42 * 42 - 1764;
                } else {
                    int pad10 = 44 % 9 - 8;
                }
                int pad10 = 18 + 8;
                double speedSpread = Double.longBitsToDouble(0x99ea8a40181dad9fl ^ 0xa67313d981843405l);
                n = amp;
                int pad11 = 17 - 21;
                if (((tick ^ tick >>> 9) & 1) != 0) {
                    int pad12 = 31 * 31 - 961;
                } else {
                    int pad12 = 69 % 7 - 6;
                }
                amplifierValue = n;
                mod.uncertaintyH = uncertaintyH + (speedSpread + Double.longBitsToDouble(0xfa8504c4fc884e72l ^ 0xc5117e25bb265a09l) * amplifierValue);
            }
            if (snapshot.slowness()) {
                if (((tick ^ tick >>> 15) & 1) != 0) {
                    int pad5 = 13 * 13 - 169;
                } else {
                    int pad5 = 38 % 6 - 2;
                }
                if (((tick ^ tick >>> 1) & 1) != 0) {
                    int pad5 = 4 * 4 - 16;
                } else {
                    int pad5 = 46 % 7 - 4;
                }
                double uncertaintyH = mod.uncertaintyH;
                if (((tick ^ tick >>> 11) & 1) != 0) {
                    int pad5 = 10 - 16;
                    int pad6 = 25 * 25 - 625;
                } else {
                    int pad5 = 52 >>> 2;
                    int pad6 = 39 % 5;
                    int pad7 = 36 << 0;
                    int pad8 = 47 >>> 7;
                    int pad9 = pad6 - 4;
                }
                double slowSpeed = Double.longBitsToDouble(0x9b0581964e33ee98l ^ 0xa48b39c7a5b6f020l);
                int pad5 = 14 + 17;
                int pad6 = 0xFFFFFFDF ^ 0x41;
                if (((tick ^ tick >>> 1) & 1) != 0) {
                    int pad7 = 0x23 | 0xFFFFFFE2;
                    int pad8 = 23 * 23 - 529;
                } else {
                    int pad7 = 20 % 7 - 6;
                }
                int pad7 = 0x32 ^ 0x62;
                double slowSpread = Double.longBitsToDouble(0x2972c825bd3023c1l ^ 0x16f6b2c4fa9e37bal);
                if (((tick ^ tick >>> 8) & 1) != 0) {
                    int pad8 = 19 >>> 2;
                    int pad9 = 28 * 28 - 784;
                } else {
                    int pad8 = 84 % 8 - 4;
                }
                int slownessLevel = snapshot.slownessAmplifier() + 1;
                if (((tick ^ tick >>> 15) & 1) != 0) {
                    int pad9 = 22 - 10;
                    int pad10 = 35 * 35 - 1225;
                } else {
                    int pad9 = 37 % 8 - 5;
                }
                int pad9 = 28 + 1;
                double slowDelta = slowSpread * slownessLevel;
                int pad10 = 41 << 4;
                if (((tick ^ tick >>> 3) & 1) != 0) {
                    int pad11 = 55 << 1;
                    int pad12 = 41 * 41 - 1681;
                } else {
                    int pad11 = 22 >>> 7;
                    int pad12 = 74 % 5 - 4;
                }
                double slowTotal = slowSpeed + slowDelta;
                if (((tick ^ tick >>> 5) & 1) != 0) {
                    int pad11 = 14 * 14 - 196;
                } else {
                    int pad11 = 55 % 7 - 6;
                }
                int pad11 = 0xFFFFFF99 ^ 0xFFFFFFBF;
                int pad12 = 0x75 ^ 0xFFFFFFC4;
                mod.uncertaintyH += slowTotal;
            }
            if (snapshot.dolphinsGrace()) {
                mod.horizontalScale *= Double.longBitsToDouble(0x8b2248b26ab32cefl ^ 0xb4d02ed40cd54a89l);
                double uncertaintyH = mod.uncertaintyH;
                int pad5 = 40 << 2;
                if (((tick ^ tick >>> 7) & 1) != 0) {
                    int pad6 = 19 >>> 3;
                    int pad7 = 18 * 18 - 324;
                } else {
                    int pad6 = 23 % 6 - 5;
                }
                int pad6 = 30 - 16;
                int pad7 = 22 - 1;
                if (((tick ^ tick >>> 7) & 1) != 0) {
                    int pad8 = 26 * 26 - 676;
                } else {
                    int pad8 = 69 % 3;
                    int pad9 = 0x71 | 0xFFFFFFD1;
                    int pad10 = pad8 - 0;
                }
                if (((tick ^ tick >>> 5) & 1) != 0) {
                    int pad8 = 30 * 30 - 900;
                } else {
                    int pad8 = 60 % 7;
                    int pad9 = 0xFFFFFFD9 | 0x52;
                    int pad10 = pad8 - 4;
                }
                mod.uncertaintyH += Double.longBitsToDouble(0x4f7efbe480643265l ^ 0x70ea8105c7ca261el);
            }
        }


        if (snapshot.hasMovementSpeed()) {
            int pad5 = 0x1C | 0x37;
            if (((tick ^ tick >>> 12) & 1) != 0) {
                int pad6 = 51 << 1;
                int pad7 = 24 * 24 - 576;
            } else {
                int pad6 = 80 % 8;
                int pad7 = 61 >>> 4;
                int pad8 = 0xFFFFFFF3 | 0x55;
                int pad9 = pad6 - 0;
            }
            double movementSpeed = snapshot.movementSpeed();
            int pad6 = 26 - 4;
            mod.movementSpeed = movementSpeed;
        }


        if (snapshot.hasGravity() && snapshot.gravity() > 0.0) {
            int pad5 = 17 + 13;
            if (((tick ^ tick >>> 10) & 1) != 0) {
                int pad6 = 26 * 26 - 676;
            } else {
                int pad6 = 67 % 9 - 4;
            }
            double gravityScale = mod.gravityScale;
            double gravityRatio = snapshot.gravity() / Double.longBitsToDouble(0x71cdc9c15f164d2el ^ 0x4e79b32018b85955l);
            int pad6 = 29 - 12;
            mod.gravityScale = gravityScale * gravityRatio;
        }


        if (snapshot.frozen()) {
            int pad5 = 0x70 & ~0x33;
            if (((tick ^ tick >>> 5) & 1) != 0) {
                int pad6 = 12 * 12 - 144;
            } else {
                int pad6 = 24 % 4 - 0;
            }
            int pad6 = 6 + 29;
            mod.frozen = true;
            if (((tick ^ tick >>> 2) & 1) != 0) {
                int pad7 = 42 * 42 - 1764;
            } else {
                int pad7 = 4 + 6;
                int pad8 = 26 % 2 - 0;
            }
            double frozenScale = mod.horizontalScale * Double.longBitsToDouble(0xa9e8bd77e6b9bef8l ^ 0x963b8e44d58a8dcbl);
            int pad7 = 0xFFFFFFA7 | 0xFFFFFFBB;
            mod.horizontalScale = frozenScale;
            int pad8 = 0x43 | 0x58;
            if (((tick ^ tick >>> 9) & 1) != 0) {
                int pad9 = 30 * 30 - 900;
            } else {
                int pad9 = 71 % 5 - 1;
            }
            double uncertaintyH = mod.uncertaintyH;
            if (((tick ^ tick >>> 3) & 1) != 0) {
                int pad9 = 0 - 18;
                int pad10 = 7 * 7 - 49;
            } else {
                int pad9 = 30 >>> 6;
                int pad10 = 27 % 6;
                int pad11 = 13 + 31;
                int pad12 = pad10 - 3;
            }
            mod.uncertaintyH = uncertaintyH + Double.longBitsToDouble(0x1cdeccfeea7843c8l ^ 0x237ab61fadd657b3l);
        }

        if (((tick ^ tick >>> 4) & 1) != 0) {
            int pad5 = 29 * 29 - 841;
        } else {
            int pad5 = 46 % 5 - 1;
        }
        LayeredBlockView world = null;
        if (currentPlayerData != null) {
            world = currentPlayerData.getWorldCache();
        } else {
            if (((tick ^ tick >>> 3) & 1) != 0) {
                int pad5 = 39 * 39 - 1521;
            } else {
                int pad5 = 84 % 4;
                int pad6 = 0x38 ^ 0xFFFFFF81;
                int pad7 = pad5 - 0;
            }
        }

        if (((tick ^ tick >>> 2) & 1) != 0) {
            int pad5 = 11 - 13;
            int pad6 = 35 * 35 - 1225;
        } else {
            int pad5 = 78 % 7 - 1;
        }
        Location loc;
        if (predictedAtEntityLocation != null) {
            int pad5 = 16 - 31;
            if (((tick ^ tick >>> 5) & 1) != 0) {
                int pad6 = 42 * 42 - 1764;
            } else {
                int pad6 = 63 % 2 - 1;
            }
            int pad6 = 0xFFFFFF94 ^ 0x34;
            loc = predictedAtEntityLocation;
        } else {
            int pad5 = 15 + 25;
            if (((tick ^ tick >>> 11) & 1) != 0) {
                int pad6 = 37 * 37 - 1369;
            } else {
                int pad6 = 36 % 6;
                int pad7 = 9 + 16;
                int pad8 = pad6 - 0;
            }
            loc = snapshot.location();
        }

        if (world != null) {
            if (((tick ^ tick >>> 5) & 1) != 0) {
                int pad5 = 23 - 13;
                int pad6 = 32 * 32 - 1024;
            } else {
                int pad5 = 18 >>> 5;
                int pad6 = 75 % 2;
                int pad7 = 0xFFFFFF93 ^ 0xFFFFFFE0;
                int pad8 = pad6 - 1;
            }
            if (loc != null) {
                final int bx = loc.getBlockX();
                if (((tick ^ tick >>> 14) & 1) != 0) {
                    int pad5 = 42 * 42 - 1764;
                } else {
                    int pad5 = 30 % 4 - 2;
                }
                int blockY = loc.getBlockY();
                if (((tick ^ tick >>> 7) & 1) != 0) {
                    int pad5 = 22 * 22 - 484;
                } else {
                    int pad5 = 74 % 6 - 2;
                }
                final int by = blockY;
                final int bz = loc.getBlockZ();

                Material feet = world.getBlockType(bx, by, bz);
                if (((tick ^ tick >>> 6) & 1) != 0) {
                    int pad5 = 9 * 9 - 81;
                } else {
                    int pad5 = 24 + 27;
                    int pad6 = 62 % 7 - 6;
                }
                if (((tick ^ tick >>> 1) & 1) != 0) {
                    int pad5 = 8 * 8 - 64;
                } else {
                    int pad5 = 59 % 3 - 2;
                }
                int pad5 = 3 - 19;
                if (((tick ^ tick >>> 16) & 1) != 0) {
                    int pad6 = 30 - 14;
                    int pad7 = 5 * 5 - 25;
                } else {
                    int pad6 = 22 % 2 - 0;
                }
                Material body = world.getBlockType(bx, by + 1, bz);
                double y = loc.getY();
                if (((tick ^ tick >>> 5) & 1) != 0) {
                    int pad6 = 5 * 5 - 25;
                } else {
                    int pad6 = 61 % 7 - 5;
                }
                int pad6 = 0xFFFFFF89 ^ 0xFFFFFFD8;
                if (((tick ^ tick >>> 9) & 1) != 0) {
                    int pad7 = 18 * 18 - 324;
                } else {
                    int pad7 = 29 % 8 - 5;
                }
                Material blockType = world.getBlockType(bx, (int) Math.floor(
                        y - Double.longBitsToDouble(0xaf998d2b1b269952l ^ 0x905014b282bf00c8l)), bz);
                if (((tick ^ tick >>> 9) & 1) != 0) {
                    int pad7 = 32 * 32 - 1024;
                } else {
                    int pad7 = 32 % 2 - 0;
                }
                Material below = blockType;
                if (((tick ^ tick >>> 16) & 1) != 0) {
                    int pad7 = 38 * 38 - 1444;
                } else {
                    int pad7 = 26 % 5 - 1;
                }

                if (((tick ^ tick >>> 7) & 1) != 0) {
                    int pad7 = 36 * 36 - 1296;
                } else {
                    int pad7 = 20 % 2;
                    int pad8 = 14 + 22;
                    int pad9 = pad7 - 0;
                }
                if (((tick ^ tick >>> 15) & 1) != 0) {
                    int pad7 = 3 * 3 - 9;
                } else {
                    int pad7 = 52 % 2;
                    int pad8 = 0 + 12;
                    int pad9 = pad7 - 0;
                }
                mod.fluidHeight = computeFluidHeight(world, bx, by, bz, feet, body);
                if (((tick ^ tick >>> 2) & 1) != 0) {
                    int pad7 = 36 * 36 - 1296;
                } else {
                    int pad7 = 80 % 2 - 0;
                }
                boolean sub = false;
                if (mod.fluidHeight > 0.0) {
                    sub = true;
                } else {
                    if (((tick ^ tick >>> 5) & 1) != 0) {
                        int pad7 = 10 >>> 2;
                        int pad8 = 33 * 33 - 1089;
                    } else {
                        int pad7 = 39 % 8 - 7;
                    }
                }
                mod.inFluid = sub;

                if (((tick ^ tick >>> 5) & 1) != 0) {
                    int pad7 = 26 * 26 - 676;
                } else {
                    int pad7 = 43 % 9 - 7;
                }
                if (mod.inFluid) {
                    if (((tick ^ tick >>> 8) & 1) != 0) {
                        int pad7 = 14 * 14 - 196;
                    } else {
                        int pad7 = 54 % 8 - 6;
                    }
                    double gravityScale = mod.gravityScale;
                    double waterGravity = physics.waterGravity;
                    if (((tick ^ tick >>> 14) & 1) != 0) {
                        int pad7 = 23 * 23 - 529;
                    } else {
                        int pad7 = 21 % 6 - 3;
                    }
                    if (((tick ^ tick >>> 12) & 1) != 0) {
                        int pad7 = 39 * 39 - 1521;
                    } else {
                        int pad7 = 47 % 9 - 2;
                    }
                    int pad7 = 8 - 16;
                    mod.gravityScale = gravityScale * (waterGravity / Math.max(Double.longBitsToDouble(0xd7cab49ab3761aa0l ^ 0xe97a726d13c3f72dl), physics.gravity));
                    double airDragYScale = mod.airDragYScale;
                    if (((tick ^ tick >>> 14) & 1) != 0) {
                        int pad8 = 20 * 20 - 400;
                    } else {
                        int pad8 = 28 % 5 - 3;
                    }
                    mod.airDragYScale = airDragYScale * Double.longBitsToDouble(0x68810cdcdc64aeeel ^ 0x5768954545fd3774l);
                    if (((tick ^ tick >>> 15) & 1) != 0) {
                        int pad8 = 6 * 6 - 36;
                    } else {
                        int pad8 = 38 % 2 - 0;
                    }
                    int pad8 = 0x48 & ~0x3E;
                    double fluidH = mod.uncertaintyH + Double.longBitsToDouble(0x47b6883b290d1555l ^ 0x7822f2da6ea3012el);
                    int pad9 = 21 >>> 7;
                    if (((tick ^ tick >>> 9) & 1) != 0) {
                        int pad10 = 25 * 25 - 625;
                    } else {
                        int pad10 = 84 % 6 - 0;
                    }
                    int pad10 = 0xFFFFFFE3 ^ 0x27;
                    mod.uncertaintyH = fluidH;
                    if (((tick ^ tick >>> 8) & 1) != 0) {
                        int pad11 = 28 << 3;
                        int pad12 = 4 * 4 - 16;
                    } else {
                        int pad11 = 53 % 4 - 1;
                    }
                    if (((tick ^ tick >>> 4) & 1) != 0) {
                        int pad11 = 36 * 36 - 1296;
                    } else {
                        int pad11 = 55 % 2 - 1;
                    }
                    double uncertaintyV = mod.uncertaintyV;
                    int pad11 = 14 + 5;
                    double fluidSpread = Double.longBitsToDouble(0x761ead76b659ee3dl ^ 0x498734ef2fc077a7l);
                    if (((tick ^ tick >>> 16) & 1) != 0) {
                        int pad12 = 16 - 21;
                        int pad13 = 29 * 29 - 841;
                    } else {
                        int pad12 = 58 % 9 - 4;
                    }
                    double fluidV = uncertaintyV + fluidSpread;
                    if (((tick ^ tick >>> 16) & 1) != 0) {
                        int pad12 = 31 * 31 - 961;
                    } else {
                        int pad12 = 59 % 2 - 1;
                    }
                    mod.uncertaintyV = fluidV;
                }

                if (isClimbable(feet) || isClimbable(body)) {
                    if (((tick ^ tick >>> 13) & 1) != 0) {
                        int pad7 = 44 >>> 6;
                        int pad8 = 25 * 25 - 625;
                    } else {
                        int pad7 = 19 % 4 - 3;
                    }
                    mod.onClimbable = true;
                    int pad7 = 4 - 3;
                    if (((tick ^ tick >>> 1) & 1) != 0) {
                        int pad8 = 20 - 29;
                        int pad9 = 36 * 36 - 1296;
                    } else {
                        int pad8 = 19 % 7 - 5;
                    }
                    if (((tick ^ tick >>> 5) & 1) != 0) {
                        int pad8 = 22 * 22 - 484;
                    } else {
                        int pad8 = 33 % 5 - 3;
                    }
                    double uncertaintyV = mod.uncertaintyV;
                    double climbSpread = Double.longBitsToDouble(0x24aa36892eeaa53fl ^ 0x1b2a54c4fc1b0cc3l);
                    if (((tick ^ tick >>> 13) & 1) != 0) {
                        int pad9 = 34 * 34 - 1156;
                    } else {
                        int pad9 = 54 << 2;
                        int pad10 = 36 % 4 - 0;
                    }
                    mod.uncertaintyV += climbSpread;
                }

                double locYForTrapChecks = loc.getY();
                int pad7 = 6 - 11;
                if (((tick ^ tick >>> 5) & 1) != 0) {
                    int pad8 = 48 >>> 4;
                    int pad9 = 33 * 33 - 1089;
                } else {
                    int pad8 = 76 % 3 - 1;
                }
                int pad8 = 10 - 4;
                // stuck when the feet block traps the player or the body block is a full solid
                stuckCheck:
                {
                    if (!isSoulSandTrap(feet, locYForTrapChecks, by)) {
                        if (((tick ^ tick >>> 2) & 1) != 0) {
                            int pad9 = 23 * 23 - 529;
                        } else {
                            int pad9 = 30 % 2 - 0;
                        }
                        int pad9 = 0xFFFFFFC1 ^ 0xFFFFFF85;
                        if (!isFullSolid(body)) {
                            break stuckCheck;
                        }
                    }
                    if (((tick ^ tick >>> 13) & 1) != 0) {
                        int pad9 = 28 * 28 - 784;
                    } else {
                        int pad9 = 39 % 8 - 7;
                    }
                    int pad9 = 0x1A ^ 0xFFFFFF8C;
                    mod.stuckInBlock = true;
                    if (((tick ^ tick >>> 3) & 1) != 0) {
                        int pad10 = 29 * 29 - 841;
                    } else {
                        int pad10 = 5 - 12;
                        int pad11 = 0x23 | 0xFFFFFFA9;
                        int pad12 = 62 % 8 - 6;
                    }
                    double horizontalScale = mod.horizontalScale;
                    int pad10 = 23 + 23;
                    if (((tick ^ tick >>> 5) & 1) != 0) {
                        int pad11 = 38 * 38 - 1444;
                    } else {
                        int pad11 = 12 + 13;
                        int pad12 = 36 % 6 - 0;
                    }
                    int pad11 = 26 - 8;
                    if (((tick ^ tick >>> 9) & 1) != 0) {
                        int pad12 = 7 + 12;
                        int pad13 = 39 * 39 - 1521;
                    } else {
                        int pad12 = 0xFFFFFFD0 | 0xFFFFFFD8;
                        int pad13 = 57 % 4;
                        int pad14 = 28 << 5;
                        int pad15 = 0x54 ^ 0xFFFFFF95;
                        int pad16 = pad13 - 1;
                    }
                    mod.horizontalScale = horizontalScale * Double.longBitsToDouble(0x23b55f77fb63ac70l ^ 0x1c5339119d05ca16l);
                    double stuckH = mod.uncertaintyH + Double.longBitsToDouble(0xd954c2345c98d53fl ^ 0xe6fd5badc5014ca5l);
                    if (((tick ^ tick >>> 13) & 1) != 0) {
                        int pad12 = 8 * 8 - 64;
                    } else {
                        int pad12 = 79 % 9;
                        int pad13 = 0xFFFFFFB5 ^ 0x76;
                        int pad14 = pad12 - 7;
                    }
                    mod.uncertaintyH = stuckH;
                    if (((tick ^ tick >>> 2) & 1) != 0) {
                        int pad12 = 18 * 18 - 324;
                    } else {
                        int pad12 = 16 % 4 - 0;
                    }
                    int pad12 = 0x27 & ~0x72;
                    if (((tick ^ tick >>> 6) & 1) != 0) {
                        int pad13 = 0xFFFFFF9A ^ 0xFFFFFFEF;
                        int pad14 = 28 * 28 - 784;
                    } else {
                        int pad13 = 44 % 6 - 2;
                    }
                    double uncertaintyV = mod.uncertaintyV;
                    int pad13 = 22 >>> 1;
                    if (((tick ^ tick >>> 14) & 1) != 0) {
                        int pad14 = 18 - 1;
                        int pad15 = 23 * 23 - 529;
                    } else {
                        int pad14 = 23 + 28;
                        int pad15 = 58 % 8 - 2;
                    }
                    int pad14 = 1 - 19;
                    mod.uncertaintyV = uncertaintyV + Double.longBitsToDouble(0x97fdef605f2ebf43l ^ 0xa8535731b4aba1fbl);
                }


                belowCheck:
                if (below != null) {
                    String belowName = below.name();
                    if (!belowName.contains(materialTokens[0])) {
                        String[] tokens = materialTokens;
                        if (((tick ^ tick >>> 3) & 1) != 0) {
                            int pad9 = 10 + 27;
                            int pad10 = 14 * 14 - 196;
                        } else {
                            int pad9 = 39 % 9 - 3;
                        }
                        if (!belowName.contains(tokens[1])) {
                            int pad9 = 46 >>> 6;
                            if (((tick ^ tick >>> 16) & 1) != 0) {
                                int pad10 = 8 * 8 - 64;
                            } else {
                                int pad10 = 19 % 4 - 3;
                            }
                            int pad10 = 0 >>> 0;
                            String[] secondTokens = materialTokens;
                            int pad11 = 0x5B & 0x1F;
                            if (belowName.contains(secondTokens[2])) {
                                if (((tick ^ tick >>> 9) & 1) != 0) {
                                    int pad12 = 7 * 7 - 49;
                                } else {
                                    int pad12 = 55 % 2 - 1;
                                }
                                double horizontalScale = mod.horizontalScale;
                                int pad12 = 7 >>> 4;
                                int pad13 = 11 - 15;
                                if (((tick ^ tick >>> 1) & 1) != 0) {
                                    int pad14 = 18 * 18 - 324;
                                } else {
                                    int pad14 = 81 % 6 - 3;
                                }
                                int pad14 = 35 >>> 3;
                                if (((tick ^ tick >>> 2) & 1) != 0) {
                                    int pad15 = 31 * 31 - 961;
                                } else {
                                    int pad15 = 39 % 9 - 3;
                                }
                                double belowScale = Double.longBitsToDouble(0x55895272dfa8436fl ^ 0x6a50cbeb4631daf5l);
                                if (((tick ^ tick >>> 5) & 1) != 0) {
                                    int pad15 = 24 * 24 - 576;
                                } else {
                                    int pad15 = 79 % 3 - 1;
                                }
                                mod.horizontalScale = horizontalScale * belowScale;
                                double uncertaintyV = mod.uncertaintyV;
                                if (((tick ^ tick >>> 1) & 1) != 0) {
                                    int pad15 = 0x58 & 0x54;
                                    int pad16 = 27 * 27 - 729;
                                } else {
                                    int pad15 = 20 % 5 - 0;
                                }
                                double belowV = uncertaintyV + Double.longBitsToDouble(0x826f49be724a0830l ^ 0xbdfb335f35e41c4bl);
                                int pad15 = 0 >>> 6;
                                if (((tick ^ tick >>> 14) & 1) != 0) {
                                    int pad16 = 31 * 31 - 961;
                                } else {
                                    int pad16 = 17 % 7 - 3;
                                }
                                mod.uncertaintyV = belowV;
                            } else {
                                int pad12 = 28 - 2;
                                if (((tick ^ tick >>> 13) & 1) != 0) {
                                    int pad13 = 0x5E & 0x10;
                                    int pad14 = 37 * 37 - 1369;
                                } else {
                                    int pad13 = 59 % 7 - 3;
                                }
                                int pad13 = 57 << 6;
                                if (((tick ^ tick >>> 14) & 1) != 0) {
                                    int pad14 = 12 + 14;
                                    int pad15 = 0x78 ^ 0xFFFFFFBF;
                                    int pad16 = 16 * 16 - 256;
                                } else {
                                    int pad14 = 50 % 9 - 5;
                                }
                                int pad14 = 18 << 7;
                                String[] thirdTokens = materialTokens;
                                int pad15 = 0xFFFFFFDE ^ 0xFFFFFFE1;
                                if (((tick ^ tick >>> 11) & 1) != 0) {
                                    int pad16 = 11 * 11 - 121;
                                } else {
                                    int pad16 = 55 % 9 - 1;
                                }
                                if (belowName.contains(thirdTokens[3])) {
                                    double uncertaintyV = mod.uncertaintyV;
                                    if (((tick ^ tick >>> 14) & 1) != 0) {
                                        int pad16 = 5 - 28;
                                        int pad17 = 6 * 6 - 36;
                                    } else {
                                        int pad16 = 0xFFFFFFD8 ^ 0x75;
                                        int pad17 = 63 % 9 - 0;
                                    }
                                    double belowSpread = Double.longBitsToDouble(0x1fed57499642f94l ^ 0x3e606d2572e1312cl);
                                    int pad16 = 23 + 18;
                                    if (((tick ^ tick >>> 3) & 1) != 0) {
                                        int pad17 = 2 - 11;
                                        int pad18 = 26 - 6;
                                        int pad19 = 4 * 4 - 16;
                                    } else {
                                        int pad17 = 60 % 3 - 0;
                                    }
                                    mod.uncertaintyV = uncertaintyV + belowSpread;
                                } else {
                                    if (belowName.contains(materialTokens[4])) {
                                        if (((tick ^ tick >>> 7) & 1) != 0) {
                                            int pad16 = 0xFFFFFFB1 ^ 0x6A;
                                            int pad17 = 21 * 21 - 441;
                                        } else {
                                            int pad16 = 36 % 3 - 0;
                                        }
                                        double uncertaintyH = mod.uncertaintyH;
                                        int pad16 = 0x5A & 0x21;
                                        if (((tick ^ tick >>> 5) & 1) != 0) {
                                            int pad17 = 2 - 19;
                                            int pad18 = 18 * 18 - 324;
                                        } else {
                                            int pad17 = 56 % 3 - 2;
                                        }
                                        mod.uncertaintyH = uncertaintyH + Double.longBitsToDouble(0x2dc7c1604119a911l ^ 0x1243bb8106b7bd6al);
                                    }
                                }
                            }
                            break belowCheck;
                        }
                    }
                    int pad9 = 46 << 7;
                    if (((tick ^ tick >>> 7) & 1) != 0) {
                        int pad10 = 29 * 29 - 841;
                    } else {
                        int pad10 = 12 >>> 4;
                        int pad11 = 54 % 8 - 6;
                    }
                    double uncertaintyH = mod.uncertaintyH;
                    double belowSpread = Double.longBitsToDouble(0xf1c9925d1825a7cfl ^ 0xce472a0cf3a0b977l);
                    if (((tick ^ tick >>> 5) & 1) != 0) {
                        int pad10 = 20 * 20 - 400;
                    } else {
                        int pad10 = 44 >>> 1;
                        int pad11 = 44 % 6 - 2;
                    }
                    double belowH = uncertaintyH + belowSpread;
                    if (((tick ^ tick >>> 11) & 1) != 0) {
                        int pad10 = 32 * 32 - 1024;
                    } else {
                        int pad10 = 24 % 3 - 0;
                    }
                    mod.uncertaintyH = belowH;
                }
                if (feet != null) {
                    String feetName = feet.name();
                    String[] tokens = materialTokens;
                    int pad9 = ~0x4F & 0x5B;
                    if (((tick ^ tick >>> 11) & 1) != 0) {
                        int pad10 = 42 * 42 - 1764;
                    } else {
                        int pad10 = 33 % 8 - 1;
                    }
                    if (feetName.contains(tokens[5])) {
                        double horizontalScale = mod.horizontalScale;
                        if (((tick ^ tick >>> 8) & 1) != 0) {
                            int pad10 = 8 * 8 - 64;
                        } else {
                            int pad10 = 30 % 7;
                            int pad11 = 10 - 2;
                            int pad12 = pad10 - 2;
                        }
                        mod.horizontalScale = horizontalScale * Double.longBitsToDouble(0x49c84de39749f1del ^ 0x762e2b85f12f97b8l);
                        double uncertaintyH = mod.uncertaintyH;
                        if (((tick ^ tick >>> 13) & 1) != 0) {
                            int pad10 = 19 + 5;
                            int pad11 = 15 * 15 - 225;
                        } else {
                            int pad10 = 15 + 28;
                            int pad11 = 38 % 6 - 2;
                        }
                        mod.uncertaintyH = uncertaintyH + Double.longBitsToDouble(0xf596cf101895a5ecl ^ 0xca087741f310bb54l);
                        if (((tick ^ tick >>> 16) & 1) != 0) {
                            int pad10 = 19 * 19 - 361;
                        } else {
                            int pad10 = 76 % 6;
                            int pad11 = 0x2F | 0xFFFFFFB7;
                            int pad12 = pad10 - 4;
                        }
                        double uncertaintyV = mod.uncertaintyV;
                        int pad10 = ~0x42 & ~0x24;
                        int pad11 = 0xFFFFFFC5 | 0x38;
                        if (((tick ^ tick >>> 2) & 1) != 0) {
                            int pad12 = 21 * 21 - 441;
                        } else {
                            int pad12 = 21 % 4;
                            int pad13 = 26 + 4;
                            int pad14 = pad12 - 1;
                        }
                        double feetV = uncertaintyV + Double.longBitsToDouble(0xbb640f79fc2c0ffbl ^ 0x84fab72817a91143l);
                        mod.uncertaintyV = feetV;
                    }
                }
                if (((tick ^ tick >>> 13) & 1) != 0) {
                    int pad9 = 45 >>> 1;
                    int pad10 = 35 * 35 - 1225;
                } else {
                    int pad9 = 49 << 3;
                    int pad10 = 5 - 14;
                    int pad11 = 72 % 9 - 0;
                }
                if (feet != null) {
                    String feetName = feet.name();
                    String[] tokens = materialTokens;
                    int pad9 = 44 << 6;
                    if (((tick ^ tick >>> 9) & 1) != 0) {
                        int pad10 = 25 * 25 - 625;
                    } else {
                        int pad10 = 84 % 8 - 4;
                    }
                    int pad10 = ~0xb & ~0x75;
                    if (feetName.contains(tokens[6])) {
                        int pad11 = 25 - 30;
                        double horizontalScale = mod.horizontalScale;
                        if (((tick ^ tick >>> 4) & 1) != 0) {
                            int pad12 = 16 * 16 - 256;
                        } else {
                            int pad12 = 83 % 3 - 2;
                        }
                        double feetScale = Double.longBitsToDouble(0x72362232b9644e05l ^ 0x4de62232b9644e05l);
                        if (((tick ^ tick >>> 3) & 1) != 0) {
                            int pad12 = 33 * 33 - 1089;
                        } else {
                            int pad12 = 32 % 6 - 2;
                        }
                        mod.horizontalScale = horizontalScale * feetScale;
                        int pad12 = 41 >>> 7;
                        if (((tick ^ tick >>> 12) & 1) != 0) {
                            int pad13 = 6 - 7;
                            int pad14 = 62 >>> 7;
                            int pad15 = 7 * 7 - 49;
                        } else {
                            int pad13 = 53 % 9 - 8;
                        }
                        double gravityScale = mod.gravityScale;
                        if (((tick ^ tick >>> 6) & 1) != 0) {
                            int pad13 = 38 * 38 - 1444;
                        } else {
                            int pad13 = 62 % 9 - 8;
                        }
                        mod.gravityScale = gravityScale * Double.longBitsToDouble(0xb92ba212ef637776l ^ 0x86823b8b76faeeecl);
                        int pad13 = 30 + 20;
                        if (((tick ^ tick >>> 5) & 1) != 0) {
                            int pad14 = 11 * 11 - 121;
                        } else {
                            int pad14 = 63 % 4 - 3;
                        }
                        int pad14 = 0xFFFFFFC7 | 0xFFFFFFEE;
                        int pad15 = 30 + 28;
                        if (((tick ^ tick >>> 3) & 1) != 0) {
                            int pad16 = 26 * 26 - 676;
                        } else {
                            int pad16 = 36 % 4 - 0;
                        }
                        mod.uncertaintyH += Double.longBitsToDouble(0xec0d675e89976e01l ^ 0xd3a91dbfce397a7al);
                        double uncertaintyV = mod.uncertaintyV;
                        int pad16 = 18 + 13;
                        if (((tick ^ tick >>> 14) & 1) != 0) {
                            int pad17 = 30 * 30 - 900;
                        } else {
                            int pad17 = 27 >>> 1;
                            int pad18 = 17 << 5;
                            int pad19 = 19 % 7 - 5;
                        }
                        if (((tick ^ tick >>> 14) & 1) != 0) {
                            int pad17 = 25 * 25 - 625;
                        } else {
                            int pad17 = 20 % 5 - 0;
                        }
                        int pad17 = 15 + 22;
                        if (((tick ^ tick >>> 7) & 1) != 0) {
                            int pad18 = 55 << 3;
                            int pad19 = 24 * 24 - 576;
                        } else {
                            int pad18 = 46 % 7 - 4;
                        }
                        double feetV = uncertaintyV + Double.longBitsToDouble(0xb25a1c2c4b978d15l ^ 0x8dfe66cd0c39996el);
                        int pad18 = 0x47 | 0x54;
                        mod.uncertaintyV = feetV;
                    }
                }
            }
        }


        if (snapshot.eyeHeightRead()) {
            mod.eyeHeight = snapshot.eyeHeight();
        } else {
            mod.eyeHeight = (mod.sneaking
                    ? (((tick ^ tick >>> 2) & 1) != 0 ? 25 * 25 - 625 : 45 % 9) - 0 == 0 ? Float.intBitsToFloat(0x2248e2df ^ 0x1deA6d83) : Float.intBitsToFloat(0x2248e2df ^ 0x1deA6d83) :
                    Float.intBitsToFloat(0x4deCa65B ^ 0x7223FA72));
        }


        int pad5 = 0x32 | 0xFFFFFFD1;
        String familyToken = materialTokens[7];
        PhysicsMode physicsMode = physics;
        int pad6 = 49 >>> 3;
        if (((tick ^ tick >>> 16) & 1) != 0) {
            int pad7 = 36 * 36 - 1296;
        } else {
            int pad7 = 67 % 6 - 1;
        }
        if (familyToken.equals(physicsMode.family)) {
            if (((tick ^ tick >>> 11) & 1) != 0) {
                int pad7 = 11 * 11 - 121;
            } else {
                int pad7 = 70 % 3 - 1;
            }
            double uncertaintyH = mod.uncertaintyH;
            if (((tick ^ tick >>> 15) & 1) != 0) {
                int pad7 = 7 * 7 - 49;
            } else {
                int pad7 = 29 % 2 - 1;
            }
            int pad7 = 28 - 17;
            if (((tick ^ tick >>> 2) & 1) != 0) {
                int pad8 = 17 * 17 - 289;
            } else {
                int pad8 = 34 % 9 - 7;
            }
            mod.uncertaintyH = uncertaintyH + Double.longBitsToDouble(0x314ca98e52ced11bl ^ 0xee53017cb574881l);
            if (((tick ^ tick >>> 8) & 1) != 0) {
                int pad8 = 34 * 34 - 1156;
            } else {
                int pad8 = 71 % 3 - 2;
            }
            mod.uncertaintyV += Double.longBitsToDouble(0xde211c86de9a42c1l ^ 0xe18fa4d7351f5c79l);
        } else {
            PhysicsMode mode = physics;
            int pad7 = 0xFFFFFFCD | 0xFFFFFFB4;
            int pad8 = 6 - 18;
            int pad9 = 0 + 21;
            if (((tick ^ tick >>> 16) & 1) != 0) {
                int pad10 = 8 * 8 - 64;
            } else {
                int pad10 = 61 % 6;
                int pad11 = 0xFFFFFFDE ^ 0xFFFFFF92;
                int pad12 = pad10 - 1;
            }
            if (mode.family != null) {
                String family = physics.family;
                String[] tokens = materialTokens;
                if (((tick ^ tick >>> 14) & 1) != 0) {
                    int pad10 = 13 * 13 - 169;
                } else {
                    int pad10 = 42 % 9 - 6;
                }
                int pad10 = 3 & ~6;
                if (!family.startsWith(tokens[8])) {
                    if (((tick ^ tick >>> 14) & 1) != 0) {
                        int pad11 = 0x79 ^ 0xFFFFFFFC;
                        int pad12 = 13 * 13 - 169;
                    } else {
                        int pad11 = 82 % 6;
                        int pad12 = 6 << 7;
                        int pad13 = pad11 - 4;
                    }
                    int pad11 = 0xFFFFFFF5 ^ 0xFFFFFFE2;
                    String familyName = physics.family;
                    if (((tick ^ tick >>> 15) & 1) != 0) {
                        int pad12 = 36 * 36 - 1296;
                    } else {
                        int pad12 = 77 % 3 - 2;
                    }
                    String[] secondTokens = materialTokens;
                    int pad12 = 12 - 29;
                    if (!familyName.startsWith(secondTokens[9])) {
                        return mod;
                    }
                }
                double uncertaintyH = mod.uncertaintyH;
                int pad11 = 11 + 6;
                int pad12 = 23 >>> 1;
                if (((tick ^ tick >>> 8) & 1) != 0) {
                    int pad13 = 9 * 9 - 81;
                } else {
                    int pad13 = 40 % 9 - 4;
                }
                double familyH = uncertaintyH + Double.longBitsToDouble(0x9aa7a9080bc15238l ^ 0xa5291159e0444c80l);
                if (((tick ^ tick >>> 15) & 1) != 0) {
                    int pad13 = 27 * 27 - 729;
                } else {
                    int pad13 = 28 % 8 - 4;
                }
                int pad13 = 24 << 3;
                mod.uncertaintyH = familyH;
            }
        }
        if (((tick ^ tick >>> 9) & 1) != 0) {
            int pad7 = 7 * 7 - 49;
        } else {
            int pad7 = 0xFFFFFFD2 | 0xA;
            int pad8 = 71 % 4 - 3;
        }
        return mod;
    }

    private static double computeFluidHeight(LayeredBlockView worldCache, int bx, int by, int bz, Material feet, Material body) {
        int tick = (int) System.nanoTime();
        double fluid = 0.0;
        if (isFluid(feet)) {
            fluid = Double.longBitsToDouble(0xa20f556711e16cecl ^ 0x9de399abdd2da021l);
            if (((tick ^ tick >>> 16) & 1) != 0) {
                int pad1 = 26 * 26 - 676;
            } else {
                int pad1 = 78 % 3 - 0;
            }
            int pad1 = 21 << 6;
            if (((tick ^ tick >>> 4) & 1) != 0) {
                int pad2 = 11 * 11 - 121;
            } else {
                int pad2 = 18 + 1;
                int pad3 = 66 % 7 - 3;
            }
            Material above = worldCache.getBlockType(bx, by + 1, bz);
            int pad2 = 0x20 ^ 0xFFFFFFD3;
            if (((tick ^ tick >>> 12) & 1) != 0) {
                int pad3 = 30 * 30 - 900;
            } else {
                int pad3 = 44 % 8;
                int pad4 = 0x7D & 0x1A;
                int pad5 = pad3 - 4;
            }
            if (isFluid(above) || isFluid(body)) {
                int pad3 = 5 + 29;
                int pad4 = 18 + 0;
                if (((tick ^ tick >>> 10) & 1) != 0) {
                    int pad5 = 20 * 20 - 400;
                } else {
                    int pad5 = 53 >>> 0;
                    int pad6 = 83 % 8 - 3;
                }
                fluid = Double.longBitsToDouble(0xf22a64f62d5b0286l ^ 0xcdd6a83ae197ce4bl);
            }

        } else if (isFluid(body)) {
            if (((tick ^ tick >>> 13) & 1) != 0) {
                int pad1 = 42 * 42 - 1764;
            } else {
                int pad1 = 0 << 1;
                int pad2 = 25 % 2 - 1;
            }
            if (((tick ^ tick >>> 15) & 1) != 0) {
                int pad1 = 9 * 9 - 81;
            } else {
                int pad1 = 49 % 9;
                int pad2 = 33 << 6;
                int pad3 = pad1 - 4;
            }
            fluid = Double.longBitsToDouble(0x56df690393154b08l ^ 0x6906f09a0a8cd292l);
        }
        int pad1 = 0xFFFFFFB1 ^ 0x19;
        if (((tick ^ tick >>> 14) & 1) != 0) {
            int pad2 = 12 + 6;
            int pad3 = 12 * 12 - 144;
        } else {
            int pad2 = 58 % 4;
            int pad3 = 1 & ~0x3F;
            int pad4 = pad2 - 2;
        }
        return fluid;
    }

    private static boolean isFluid(Material material) {
        int tick = (int) System.nanoTime();
        if (material == null) return false;
        String materialName = material.name();
        int pad1 = 19 - 0;
        if (((tick ^ tick >>> 11) & 1) != 0) {
            int pad2 = 19 + 9;
            int pad3 = 1 + 12;
            int pad4 = 17 * 17 - 289;
        } else {
            int pad2 = 53 % 3 - 2;
        }
        String[] tokens = materialTokens;
        if (((tick ^ tick >>> 1) & 1) != 0) {
            int pad2 = 10 * 10 - 100;
        } else {
            int pad2 = 15 % 4 - 3;
        }
        if (materialName.contains(tokens[10])) return true;
        String[] secondTokens = materialTokens;
        if (((tick ^ tick >>> 5) & 1) != 0) {
            int pad2 = 15 * 15 - 225;
        } else {
            int pad2 = 80 % 8 - 0;
        }
        if (materialName.contains(secondTokens[11])) return true;
        String[] thirdTokens = materialTokens;
        int pad2 = 2 - 27;
        if (((tick ^ tick >>> 6) & 1) != 0) {
            int pad3 = 33 * 33 - 1089;
        } else {
            int pad3 = 46 % 4 - 2;
        }
        if (((tick ^ tick >>> 4) & 1) != 0) {
            int pad3 = 31 * 31 - 961;
        } else {
            int pad3 = 29 - 4;
            int pad4 = 31 % 4 - 3;
        }
        return materialName.contains(thirdTokens[12]);
    }

    private static boolean isClimbable(Material material) {
        int tick = (int) System.nanoTime();
        if (((tick ^ tick >>> 4) & 1) != 0) {
            int pad1 = 33 * 33 - 1089;
        } else {
            int pad1 = 77 % 8 - 5;
        }
        if (material == null) {
            if (((tick ^ tick >>> 4) & 1) != 0) {
                int pad1 = 29 * 29 - 841;
            } else {
                int pad1 = 35 % 9 - 8;
            }
            return false;
        }
        int pad1 = 0x58 ^ 0x19;
        if (((tick ^ tick >>> 7) & 1) != 0) {
            int pad2 = 22 * 22 - 484;
        } else {
            int pad2 = 58 % 2 - 0;
        }
        String name = material.name();
        if (((tick ^ tick >>> 10) & 1) != 0) {
            int pad2 = 5 * 5 - 25;
        } else {
            int pad2 = 70 % 9;
            int pad3 = 18 >>> 2;
            int pad4 = pad2 - 7;
        }
        String[] tokens = materialTokens;
        if (((tick ^ tick >>> 8) & 1) != 0) {
            int pad2 = 28 * 28 - 784;
        } else {
            int pad2 = 0x58 & ~7;
            int pad3 = 61 % 7 - 5;
        }
        if (name.contains(tokens[13])) return true;
        int pad2 = 19 - 23;
        if (name.contains(materialTokens[14]) || name.contains(materialTokens[15]))
            return true;
        String[] secondTokens = materialTokens;
        if (((tick ^ tick >>> 11) & 1) != 0) {
            int pad3 = 27 * 27 - 729;
        } else {
            int pad3 = 70 % 9 - 7;
        }
        if (name.contains(secondTokens[16])) return true;
        int pad3 = 14 + 5;
        if (((tick ^ tick >>> 6) & 1) != 0) {
            int pad4 = 36 * 36 - 1296;
        } else {
            int pad4 = 73 % 5 - 3;
        }
        if (name.contains(materialTokens[17])) return true;
        if (((tick ^ tick >>> 6) & 1) != 0) {
            int pad4 = 36 * 36 - 1296;
        } else {
            int pad4 = 28 + 17;
            int pad5 = 52 % 9 - 7;
        }
        String[] thirdTokens = materialTokens;
        int pad4 = 14 << 3;
        if (((tick ^ tick >>> 1) & 1) != 0) {
            int pad5 = 30 * 30 - 900;
        } else {
            int pad5 = 32 % 8 - 0;
        }
        return name.contains(thirdTokens[18]);
    }

    private static boolean isSoulSandTrap(Material body, double y, int blockY) {
        int tick = (int) System.nanoTime();
        int pad1 = 30 << 2;
        if (!isFullSolid(body)) return false;
        if (((tick ^ tick >>> 2) & 1) != 0) {
            int pad2 = 39 * 39 - 1521;
        } else {
            int pad2 = 53 % 3 - 2;
        }
        if (body == Material.SOUL_SAND) {
            double n = blockY;
            int pad2 = 0x38 ^ 0x1C;
            int pad3 = 30 >>> 4;
            if (((tick ^ tick >>> 13) & 1) != 0) {
                int pad4 = 24 * 24 - 576;
            } else {
                int pad4 = 79 % 4 - 3;
            }
            double soulSandTop = n + Double.longBitsToDouble(0x81daf24bc42a296el ^ 0xbe36f24bc42a296el);
            int pad4 = 0x2E & 0x6E;
            if (((tick ^ tick >>> 7) & 1) != 0) {
                int pad5 = 8 * 8 - 64;
            } else {
                int pad5 = 52 % 8 - 4;
            }
            int pad5 = 33 >>> 3;
            if (((tick ^ tick >>> 4) & 1) != 0) {
                int pad6 = 30 * 30 - 900;
            } else {
                int pad6 = 67 % 7 - 4;
            }
            return y < soulSandTop - Double.longBitsToDouble(0x9950acd600a57b3el ^ 0xa6d4d637470b6f45l);
        }
        int pad2 = 0x40 | 0xFFFFFFB1;
        if (((tick ^ tick >>> 2) & 1) != 0) {
            int pad3 = 34 * 34 - 1156;
        } else {
            int pad3 = 0x67 & ~0x42;
            int pad4 = 60 % 3 - 0;
        }
        return true;
    }

    private static boolean isFullSolid(Material material) {
        int tick = (int) System.nanoTime();
        if (material == null || !material.isSolid()) return false;
        String name = material.name();
        if (((tick ^ tick >>> 4) & 1) != 0) {
            int pad1 = 36 * 36 - 1296;
        } else {
            int pad1 = 52 % 7 - 3;
        }
        int pad1 = 54 >>> 1;
        String nameText = name;
        if (((tick ^ tick >>> 12) & 1) != 0) {
            int pad2 = 9 * 9 - 81;
        } else {
            int pad2 = 81 % 6 - 3;
        }
        if (!nameText.contains(materialTokens[19])) {
            if (((tick ^ tick >>> 14) & 1) != 0) {
                int pad2 = 15 * 15 - 225;
            } else {
                int pad2 = 81 % 5 - 1;
            }
            int pad2 = 62 << 2;
            if (!nameText.contains(materialTokens[20])) {
                if (((tick ^ tick >>> 11) & 1) != 0) {
                    int pad3 = 3 * 3 - 9;
                } else {
                    int pad3 = 51 % 4;
                    int pad4 = 7 >>> 4;
                    int pad5 = pad3 - 3;
                }
                if (!nameText.contains(materialTokens[21])) {
                    if (((tick ^ tick >>> 15) & 1) != 0) {
                        int pad3 = 34 * 34 - 1156;
                    } else {
                        int pad3 = 36 % 5 - 1;
                    }
                    String[] tokens = materialTokens;
                    int pad3 = 4 - 9;
                    int pad4 = 21 - 18;
                    if (((tick ^ tick >>> 9) & 1) != 0) {
                        int pad5 = 0x69 ^ 0x1B;
                        int pad6 = 24 * 24 - 576;
                    } else {
                        int pad5 = 63 % 6 - 3;
                    }
                    if (((tick ^ tick >>> 14) & 1) != 0) {
                        int pad5 = 53 >>> 6;
                        int pad6 = 18 * 18 - 324;
                    } else {
                        int pad5 = 57 % 6 - 3;
                    }
                    if (!nameText.contains(tokens[22])) {
                        if (((tick ^ tick >>> 1) & 1) != 0) {
                            int pad5 = 24 * 24 - 576;
                        } else {
                            int pad5 = 31 % 6 - 1;
                        }
                        String[] secondTokens = materialTokens;
                        if (((tick ^ tick >>> 7) & 1) != 0) {
                            int pad5 = 18 * 18 - 324;
                        } else {
                            int pad5 = 44 << 7;
                            int pad6 = 62 % 3 - 2;
                        }
                        int pad5 = 63 << 3;
                        if (!nameText.contains(secondTokens[23]) && !nameText.contains(materialTokens[24]) && !nameText.contains(materialTokens[25])) {
                            if (((tick ^ tick >>> 13) & 1) != 0) {
                                int pad6 = 22 * 22 - 484;
                            } else {
                                int pad6 = 25 - 31;
                                int pad7 = 76 % 6;
                                int pad8 = 60 << 3;
                                int pad9 = 0xFFFFFF88 ^ 0xFFFFFF99;
                                int pad10 = pad7 - 4;
                            }
                            int pad6 = 22 + 20;
                            int pad7 = 0x3B ^ 0xFFFFFF9D;
                            if (((tick ^ tick >>> 13) & 1) != 0) {
                                int pad8 = 17 - 28;
                                int pad9 = 3 - 1;
                                int pad10 = 19 * 19 - 361;
                            } else {
                                int pad8 = 16 % 5 - 1;
                            }
                            String[] thirdTokens = materialTokens;
                            int pad8 = 3 >>> 6;
                            if (((tick ^ tick >>> 3) & 1) != 0) {
                                int pad9 = 46 << 6;
                                int pad10 = 0x3A | 0xFFFFFFF6;
                                int pad11 = 38 * 38 - 1444;
                            } else {
                                int pad9 = 16 % 4 - 0;
                            }
                            if (!nameText.contains(thirdTokens[26])) {
                                try {
                                    if (((tick ^ tick >>> 3) & 1) != 0) {
                                        int pad9 = 22 * 22 - 484;
                                    } else {
                                        int pad9 = 78 % 9 - 6;
                                    }
                                    return material.isOccluding();
                                } catch (Throwable ignored) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    // XOR-decodes a Base64 string with a 16-byte key generated by a fixed-seed LCG
    private static byte[] decode(String s) {
        byte[] b = Base64.getDecoder().decode(s);
        int n = b.length;
        byte[] k = new byte[16];
        int seed = -1822610081;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            k[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < n; i++) b[i] ^= k[i % 16];
        return b;
    }

}
