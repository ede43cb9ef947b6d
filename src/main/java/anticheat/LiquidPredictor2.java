package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

public final class LiquidPredictor2 implements Predictor {
    private final boolean lava;

	public LiquidPredictor2(boolean lava) {
        this.lava = lava;
    }

    @Override
    public MovementDomain domain() {
        int seed = (int) System.nanoTime();
        MovementDomain domain1;
        if (lava) {
            int pad1 = 8 + 1;
            int pad2 = 4 - 21;
            if (((seed ^ (seed >>> 6)) & 1) != 0) {
                int pad3 = 14 * 14 - 196;
            } else {
                int pad3 = 45 % 8 - 5;
            }
            domain1 = MovementDomain.LAVA;
        } else {
            domain1 = MovementDomain.WATER;
        }
        return domain1;
    }

    @Override
    public boolean accepts(Player player, PlayerData data, PlayerInput input, PlayerState2 state) {
        int seed = (int) System.nanoTime();
        int pad1 = 35 << 4;
        if (player != null && (PlayerStates.inVehicle(player) 
                || player.isGliding() || player.isRiptiding())) {
            return false;
        }
        if (((seed ^ (seed >>> 3)) & 1) != 0) {
            int pad2 = 26 * 26 - 676;
        } else {
            int pad2 = 21 % 3 - 0;
        }
        if (data != null) {
            if (!data.isLastKnownSwimming()) {
                int tickCount = data.getTickCount();
                int pad2 = 27 >>> 6;
                if (tickCount - data.getLastLiquidTick() >= 5) {
                    if (state == null) {
                        return false;
                    }
                    int pad3 = 0 << 6;
                    if (!state.swimming) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public MoveCheckResult predict(Player player, PlayerData data, Location from, Location to, PlayerState2 state) {
        int seed = (int) System.nanoTime();
        double dx = to.getX() - from.getX();
        int pad1 = 26 + 31;
        double actualX = dx;
        if (((seed ^ (seed >>> 13)) & 1) != 0) {
            int pad2 = 46 << 4;
            int pad3 = 12 * 12 - 144;
        } else {
            int pad2 = 28 % 7 - 0;
        }
        double actualY = to.getY() - from.getY();
        int pad2 = 8 + 3;
        if (((seed ^ (seed >>> 4)) & 1) != 0) {
            int pad3 = 5 - 17;
            int pad4 = 21 * 21 - 441;
        } else {
            int pad3 = 28 % 2 - 0;
        }
        double toZ = to.getZ();
        if (((seed ^ (seed >>> 15)) & 1) != 0) {
            int pad3 = 19 * 19 - 361;
        } else {
            int pad3 = 66 % 2 - 0;
        }
        double actualZ = toZ - from.getZ();
        boolean lavaCheck;
        if (lava || isLavaAt(data, to)) {
            if (((seed ^ (seed >>> 3)) & 1) != 0) {
                int pad3 = 4 * 4 - 16;
            } else {
                int pad3 = 62 << 1;
                int pad4 = 39 % 2 - 1;
            }
            lavaCheck = true;
        } else {
            lavaCheck = false;
        }
        final boolean useLava = lavaCheck;
        int pad3 = 4 & 0x4e;
        if (((seed ^ (seed >>> 9)) & 1) != 0) {
            int pad4 = 11 * 11 - 121;
        } else {
            int pad4 = 63 % 9 - 0;
        }
        if (!data.isSimValid()) {
            int pad4 = 0x3d & 0x75;
            if (((seed ^ (seed >>> 16)) & 1) != 0) {
                int pad5 = 26 * 26 - 676;
            } else {
                int pad5 = 74 % 3 - 2;
            }
            if (((seed ^ (seed >>> 13)) & 1) != 0) {
                int pad5 = 34 * 34 - 1156;
            } else {
                int pad5 = 39 % 9 - 3;
            }
            data.setSimVelocity(actualX, actualY, actualZ);
            data.setLastSimUpdate(System.currentTimeMillis());
            MoveCheckResult clean = MoveCheckResult.clean();
            int pad5 = 15 << 0;
            if (((seed ^ (seed >>> 11)) & 1) != 0) {
                int pad6 = 25 * 25 - 625;
            } else {
                int pad6 = 47 % 3 - 2;
            }
            return clean.withPredicted(actualX, actualY, actualZ);
        }
        ProtocolAdapter.ProtocolProfile profile = getProfile2(player, data);
        PhysicsMode physics;
        if (profile != null) {
            int pad4 = 17 + 10;
            if (((seed ^ (seed >>> 12)) & 1) != 0) {
                int pad5 = 30 * 30 - 900;
            } else {
                int pad5 = 31 % 7 - 3;
            }
            physics = profile.physics;
        } else {
            int pad4 = 59 >>> 2;
            if (((seed ^ (seed >>> 7)) & 1) != 0) {
                int pad5 = 27 * 27 - 729;
            } else {
                int pad5 = 21 % 5 - 1;
            }
            physics = PhysicsMode.MODERN;
        }
        int pad4 = 36 >>> 0;
        PhysicsMode physicsUsed = physics;
        if (((seed ^ (seed >>> 11)) & 1) != 0) {
            int pad5 = 16 * 16 - 256;
        } else {
            int pad5 = 36 % 3;
            int pad6 = 53 << 4;
            int pad7 = pad5 - 0;
        }
        boolean swimCapable;
        if (profile == null || profile.supportsSwimmingMechanic) {
            if (((seed ^ (seed >>> 13)) & 1) != 0) {
                int pad5 = 17 - 30;
                int pad6 = 32 * 32 - 1024;
            } else {
                int pad5 = 49 << 0;
                int pad6 = 28 % 6;
                int pad7 = 24 - 2;
                int pad8 = pad6 - 4;
            }
            swimCapable = true;
        } else {
            swimCapable = false;
        }
        boolean swimmingSupported = swimCapable;
        boolean declaredSwimValue;
        if (swimmingSupported) {
            if (((seed ^ (seed >>> 9)) & 1) != 0) {
                int pad5 = 13 << 4;
                int pad6 = 18 * 18 - 324;
            } else {
                int pad5 = 61 % 6;
                int pad6 = 45 >>> 3;
                int pad7 = pad5 - 1;
            }
            if (player != null && player.isSwimming() || data.isLastKnownSwimming()) {
                declaredSwimValue = true;
            } else {
                declaredSwimValue = false;
            }
        } else {
            declaredSwimValue = false;
        }
        boolean declaredSwim = declaredSwimValue;
        boolean sprintValue;
        if (data.isLastDeclaredSprint()) {
            if (((seed ^ (seed >>> 1)) & 1) != 0) {
                int pad5 = 0x68 ^ 0xffffffe4;
                int pad6 = 31 * 31 - 961;
            } else {
                int pad5 = 25 + 30;
                int pad6 = 17 % 3 - 2;
            }
            sprintValue = true;
        } else {
            int pad5;
            if (player != null) {
                pad5 = 5 + 30;
                if (((seed ^ (seed >>> 16)) & 1) != 0) {
                    int pad6 = 10 * 10 - 100;
                } else {
                    int pad6 = 61 % 7 - 5;
                }
                if (player.isSprinting()) {
                    sprintValue = true;
                } else {
                    if (((seed ^ (seed >>> 15)) & 1) != 0) {
                        int pad6 = 41 * 41 - 1681;
                    } else {
                        int pad6 = 55 % 6 - 1;
                    }
                    sprintValue = false;
                }
            } else {
                if (((seed ^ (seed >>> 15)) & 1) != 0) {
                    int pad6 = 41 * 41 - 1681;
                } else {
                    int pad6 = 55 % 6 - 1;
                }
                sprintValue = false;
            }
        }
        boolean declaredSprint = sprintValue;
        int depthStrider = depthStriderLevel(player);
        int pad5 = 20 >>> 5;
        if (((seed ^ (seed >>> 4)) & 1) != 0) {
            int pad6 = 15 * 15 - 225;
        } else {
            int pad6 = 63 % 8 - 7;
        }
        LayeredBlockView worldCache = data.getWorldCache();
        int blockX = (int) Math.floor(from.getX());
        if (((seed ^ (seed >>> 2)) & 1) != 0) {
            int pad7 = 21 >>> 0;
            int pad8 = 19 * 19 - 361;
        } else {
            int pad7 = 38 % 7 - 3;
        }
        int pad7 = 53 >>> 7;
        int blockY = (int) Math.floor(from.getY());
        int blockZ = (int) Math.floor(from.getZ());
        if (((seed ^ (seed >>> 12)) & 1) != 0) {
            int pad10 = 32 * 32 - 1024;
        } else {
            int pad10 = 47 >>> 4;
            int pad11 = 53 % 2 - 1;
        }
        double[] flow = FlowEstimator.estimate(worldCache, blockX, blockY, blockZ, useLava, physicsUsed);
        LayeredBlockView worldCache1 = data.getWorldCache();
        int sbx = (int) Math.floor(from.getX());
        int sby = (int) Math.floor(from.getY());
        if (((seed ^ (seed >>> 10)) & 1) != 0) {
            int pad12 = 18 * 18 - 324;
        } else {
            int pad12 = 40 % 7 - 5;
        }
        int sbz = (int) Math.floor(from.getZ());
        if (((seed ^ (seed >>> 15)) & 1) != 0) {
            int pad13 = 18 * 18 - 324;
        } else {
            int pad13 = 11 + 1;
            int pad14 = 51 % 8 - 3;
        }
        double surfaceBuoyancy = BuoyancyCalculator.surfaceBuoyancy(worldCache1, sbx, sby, sbz, useLava, physicsUsed);
        if (((seed ^ (seed >>> 15)) & 1) != 0) {
            int pad13 = 22 * 22 - 484;
        } else {
            int pad13 = ~0x25 & ~0x6d;
            int pad14 = 77 % 8 - 5;
        }
        double buoyancy = surfaceBuoyancy;
        if (flow != null && flow.length >= 3) {
            double abs = Math.abs(buoyancy);
            if (((seed ^ (seed >>> 9)) & 1) != 0) {
                int pad13 = 40 * 40 - 1600;
            } else {
                int pad13 = 31 % 6;
                int pad14 = 7 + 27;
                int pad15 = pad13 - 1;
            }
            if (abs > Double.longBitsToDouble(0x3142c6e53430b5L ^ 0x3e8184314581dd38L)) {
                double[] adjusted = new double[3];
                if (((seed ^ (seed >>> 12)) & 1) != 0) {
                    int pad13 = 33 * 33 - 1089;
                } else {
                    int pad13 = 74 % 3 - 2;
                }
                if (((seed ^ (seed >>> 1)) & 1) != 0) {
                    int pad13 = 18 * 18 - 324;
                } else {
                    int pad13 = 84 % 7 - 0;
                }
                double[] flowArr = flow;
                if (((seed ^ (seed >>> 16)) & 1) != 0) {
                    int pad13 = 39 * 39 - 1521;
                } else {
                    int pad13 = 30 % 8 - 6;
                }
                adjusted[0] = flowArr[0];
                int pad13 = 21 << 0;
                int pad14 = 54 << 3;
                if (((seed ^ (seed >>> 1)) & 1) != 0) {
                    int pad15 = 17 * 17 - 289;
                } else {
                    int pad15 = 29 >>> 2;
                    int pad16 = 66 % 6 - 0;
                }
                double[] flowArr2 = flow;
                int pad15 = 22 << 2;
                if (((seed ^ (seed >>> 11)) & 1) != 0) {
                    int pad16 = 6 * 6 - 36;
                } else {
                    int pad16 = 83 % 2 - 1;
                }
                if (((seed ^ (seed >>> 3)) & 1) != 0) {
                    int pad16 = 38 * 38 - 1444;
                } else {
                    int pad16 = 30 % 9 - 3;
                }
                double flowY = flowArr2[1];
                int pad16 = 0x3c & ~0x65;
                adjusted[1] = flowY + buoyancy;
                double flowZ = flow[2];
                int pad17 = 17 + 10;
                adjusted[2] = flowZ;
                if (((seed ^ (seed >>> 4)) & 1) != 0) {
                    int pad18 = 37 * 37 - 1369;
                } else {
                    int pad18 = 16 % 9 - 7;
                }
                flow = adjusted;
            }
        }
        boolean[] swimFlags;
        if (swimmingSupported) {
            swimFlags = new boolean[2];
            int pad13 = 7 >>> 3;
            if (((seed ^ (seed >>> 7)) & 1) != 0) {
                int pad14 = 24 * 24 - 576;
            } else {
                int pad14 = 40 % 6 - 4;
            }
            int pad14 = 29 - 14;
            swimFlags[0] = declaredSwim;
            if (((seed ^ (seed >>> 10)) & 1) != 0) {
                int pad15 = 33 >>> 7;
                int pad16 = 38 * 38 - 1444;
            } else {
                int pad15 = 43 % 4 - 3;
            }
            swimFlags[1] = !declaredSwim;
        } else {
            swimFlags = new boolean[] { false };
        }
        final boolean[] swims = swimFlags;
        int pad13 = ~0x27 & 0x45;
        int pad14 = 30 - 27;
        if (((seed ^ (seed >>> 10)) & 1) != 0) {
            int pad15 = 6 << 3;
            int pad16 = 12 * 12 - 144;
        } else {
            int pad15 = 57 % 6 - 3;
        }
        int pad15 = 19 + 16;
        int pad16 = 0xffffff8d ^ 0x1b;
        boolean[] sprintFlags = new boolean[2];
        sprintFlags[0] = declaredSprint;
        int pad17 = 40 >>> 7;
        sprintFlags[1] = !declaredSprint;
        final boolean[] sprints = sprintFlags;
        int pad18 = 12 >>> 6;
        boolean[] jumpFlags = new boolean[2];
        if (((seed ^ (seed >>> 5)) & 1) != 0) {
            int pad19 = 29 * 29 - 841;
        } else {
            int pad19 = 17 % 6 - 5;
        }
        jumpFlags[0] = false;
        jumpFlags[1] = true;
        if (((seed ^ (seed >>> 14)) & 1) != 0) {
            int pad19 = 4 * 4 - 16;
        } else {
            int pad19 = 45 % 3 - 0;
        }
        int pad19 = 0x2d & 0x50;
        final boolean[] jumpAttempts = jumpFlags;
        double startX = data.getSimVelX();
        int pad20 = 13 + 23;
        if (((seed ^ (seed >>> 9)) & 1) != 0) {
            int pad21 = 8 * 8 - 64;
        } else {
            int pad21 = 71 % 2 - 1;
        }
        double startY = data.getSimVelY();
        double startZ = data.getSimVelZ();
        if (((seed ^ (seed >>> 11)) & 1) != 0) {
            int pad21 = 11 * 11 - 121;
        } else {
            int pad21 = 27 % 8 - 3;
        }
        double bestDev = Double.longBitsToDouble(0x2345fcf8439ac1ceL ^ 0x5caa0307bc653e31L);
        int pad21 = 52 >>> 1;
        if (((seed ^ (seed >>> 4)) & 1) != 0) {
            int pad22 = 22 * 22 - 484;
        } else {
            int pad22 = 75 % 2 - 1;
        }
        final double[] actualVec = new double[3];
        actualVec[0] = actualX;
        int pad22 = 51 >>> 6;
        if (((seed ^ (seed >>> 11)) & 1) != 0) {
            int pad23 = 21 * 21 - 441;
        } else {
            int pad23 = 33 % 8 - 1;
        }
        if (((seed ^ (seed >>> 12)) & 1) != 0) {
            int pad23 = 42 * 42 - 1764;
        } else {
            int pad23 = 54 >>> 4;
            int pad24 = 38 % 4 - 2;
        }
        actualVec[1] = actualY;
        if (((seed ^ (seed >>> 15)) & 1) != 0) {
            int pad23 = 41 * 41 - 1681;
        } else {
            int pad23 = 81 % 9 - 0;
        }
        actualVec[2] = actualZ;
        double[] best = actualVec;
        if (((seed ^ (seed >>> 9)) & 1) != 0) {
            int pad23 = 24 * 24 - 576;
        } else {
            int pad23 = 16 % 9 - 7;
        }
        final boolean[] swimList = swims;
        if (((seed ^ (seed >>> 5)) & 1) != 0) {
            int pad23 = 0x35 ^ 0xffffff87;
            int pad24 = 32 * 32 - 1024;
        } else {
            int pad23 = 0 - 3;
            int pad24 = 21 % 3 - 0;
        }
        // Try every swim/sprint/jump combination and keep the candidate closest to the actual motion
        int swimCount = swimList.length;
        int pad23 = 0;
        while (pad23 < swimCount) {
            int pad24 = 0x67 | 8;
            if (((seed ^ (seed >>> 9)) & 1) != 0) {
                int pad25 = 0xffffffc2 ^ 0xffffffac;
                int pad26 = 20 * 20 - 400;
            } else {
                int pad25 = 77 % 3 - 2;
            }
            boolean swimOption = swimList[pad23];
            int pad25 = 20 + 3;
            if (((seed ^ (seed >>> 3)) & 1) != 0) {
                int pad26 = 2 - 9;
                int pad27 = 29 * 29 - 841;
            } else {
                int pad26 = 0xffffffad | 0x74;
                int pad27 = 63 % 6 - 3;
            }
            final boolean trySwim = swimOption;
            boolean[] sprintList = sprints;
            int pad26 = 0xffffffa4 | 9;
            if (((seed ^ (seed >>> 4)) & 1) != 0) {
                int pad27 = 39 * 39 - 1521;
            } else {
                int pad27 = 70 % 6 - 4;
            }
            int sprintCount = sprintList.length;
            int pad27 = 0;
            while (true) {
                if (((seed ^ (seed >>> 11)) & 1) != 0) {
                    int pad28 = 12 * 12 - 144;
                } else {
                    int pad28 = 60 % 2 - 0;
                }
                int pad28 = pad27;
                if (((seed ^ (seed >>> 14)) & 1) != 0) {
                    int pad29 = 23 + 28;
                    int pad30 = 19 * 19 - 361;
                } else {
                    int pad29 = 46 % 3 - 1;
                }
                if (pad28 >= sprintCount) {
                    break;
                }
                int pad29 = 47 << 1;
                int pad30 = 47 << 7;
                if (((seed ^ (seed >>> 13)) & 1) != 0) {
                    int pad31 = 29 * 29 - 841;
                } else {
                    int pad31 = 42 % 5 - 2;
                }
                final boolean trySprint = sprintList[pad27];
                boolean[] jumpList = jumpAttempts;
                int jumpCount = jumpList.length;
                if (((seed ^ (seed >>> 2)) & 1) != 0) {
                    int pad31 = ~8 & 0x68;
                    int pad32 = 3 * 3 - 9;
                } else {
                    int pad31 = 16 - 27;
                    int pad32 = 55 % 6;
                    int pad33 = 12 + 31;
                    int pad34 = pad32 - 1;
                }
                int pad31 = jumpCount;
                for (int pad32 = 0; pad32 < pad31; pad32++) {
                    int pad33 = 22 - 21;
                    int pad34 = 4 - 12;
                    if (((seed ^ (seed >>> 7)) & 1) != 0) {
                        int pad35 = 24 + 13;
                        int pad36 = 10 + 8;
                        int pad37 = 0xffffffc7 | 0xffffffaa;
                        int pad38 = 7 * 7 - 49;
                    } else {
                        int pad35 = 38 % 5 - 3;
                    }
                    boolean tryJump = jumpList[pad32];
                    double jumpY = startY;
                    if (((seed ^ (seed >>> 7)) & 1) != 0) {
                        int pad35 = 6 * 6 - 36;
                    } else {
                        int pad35 = 81 % 2 - 1;
                    }
                    int pad35 = 4 + 6;
                    if (tryJump) {
                        if (((seed ^ (seed >>> 8)) & 1) != 0) {
                            int pad36 = 23 * 23 - 529;
                        } else {
                            int pad36 = 21 % 9 - 3;
                        }
                        double yValue = jumpY;
                        int pad36 = 26 - 9;
                        if (((seed ^ (seed >>> 14)) & 1) != 0) {
                            int pad37 = 27 * 27 - 729;
                        } else {
                            int pad37 = 24 % 3 - 0;
                        }
                        int pad37 = 57 >>> 5;
                        if (((seed ^ (seed >>> 13)) & 1) != 0) {
                            int pad38 = 25 * 25 - 625;
                        } else {
                            int pad38 = 41 % 6 - 5;
                        }
                        double jumpBoost = Double.longBitsToDouble(0x830b24610e7b640eL ^ 0xbcaf5e8049d57075L);
                        int pad38 = 0x76 ^ 0xffffffe8;
                        if (((seed ^ (seed >>> 3)) & 1) != 0) {
                            int pad39 = 4 * 4 - 16;
                        } else {
                            int pad39 = 26 + 28;
                            int pad40 = 25 % 2 - 1;
                        }
                        double yJump = yValue + jumpBoost;
                        int pad39 = ~0x53 & 0x77;
                        int pad40 = 44 << 6;
                        if (((seed ^ (seed >>> 4)) & 1) != 0) {
                            int pad41 = 3 * 3 - 9;
                        } else {
                            int pad41 = 83 % 3 - 2;
                        }
                        jumpY = yJump;
                    }
                    int pad36 = 29 + 22;
                    if (((seed ^ (seed >>> 8)) & 1) != 0) {
                        int pad37 = 13 * 13 - 169;
                    } else {
                        int pad37 = 60 % 6 - 0;
                    }
                    double yValue = jumpY;
                    int pad37 = 19 + 1;
                    if (((seed ^ (seed >>> 14)) & 1) != 0) {
                        int pad38 = 38 * 38 - 1444;
                    } else {
                        int pad38 = 79 % 9 - 7;
                    }
                    int pad38 = 0x45 & ~0x5c;
                    if (((seed ^ (seed >>> 14)) & 1) != 0) {
                        int pad39 = 19 * 19 - 361;
                    } else {
                        int pad39 = 40 % 8 - 0;
                    }
                    double[] flowRef = flow;
                    if (((seed ^ (seed >>> 7)) & 1) != 0) {
                        int pad39 = 60 >>> 1;
                        int pad40 = 6 * 6 - 36;
                    } else {
                        int pad39 = 57 >>> 5;
                        int pad40 = 75 % 4 - 3;
                    }
                    double[] candidate = step(startX, yValue, startZ, trySwim, trySprint, useLava, swimmingSupported, flowRef, physicsUsed, depthStrider);
                    if (((seed ^ (seed >>> 3)) & 1) != 0) {
                        int pad39 = 22 * 22 - 484;
                    } else {
                        int pad39 = 37 % 2 - 1;
                    }
                    double devX = actualX - candidate[0];
                    if (((seed ^ (seed >>> 10)) & 1) != 0) {
                        int pad39 = 39 * 39 - 1521;
                    } else {
                        int pad39 = 47 % 3 - 2;
                    }
                    int pad39 = 0 + 21;
                    if (((seed ^ (seed >>> 4)) & 1) != 0) {
                        int pad40 = 17 * 17 - 289;
                    } else {
                        int pad40 = 69 % 9 - 6;
                    }
                    double candY = candidate[1];
                    int pad40 = 26 - 30;
                    int pad41 = 28 + 16;
                    int pad42 = 59 << 2;
                    if (((seed ^ (seed >>> 12)) & 1) != 0) {
                        int pad43 = 15 * 15 - 225;
                    } else {
                        int pad43 = 26 + 3;
                        int pad44 = 56 % 6 - 2;
                    }
                    double dev = vectorLength(devX, actualY - candY, actualZ - candidate[2]);
                    if (dev < bestDev) {
                        if (((seed ^ (seed >>> 16)) & 1) != 0) {
                            int pad43 = 15 * 15 - 225;
                        } else {
                            int pad43 = 35 % 9 - 8;
                        }
                        int pad43 = 26 - 0;
                        bestDev = dev;
                        best = candidate;
                    }
                }
                if (((seed ^ (seed >>> 14)) & 1) != 0) {
                    int pad32 = 54 << 5;
                    int pad33 = 9 * 9 - 81;
                } else {
                    int pad32 = 25 % 5 - 0;
                }
                pad27++;
            }
            pad23++;
        }
        if (((seed ^ (seed >>> 1)) & 1) != 0) {
            int pad24 = 37 * 37 - 1369;
        } else {
            int pad24 = 28 % 9 - 1;
        }
        int pad24 = 17 - 8;
        double horizSq = actualX * actualX + actualY * actualY;
        int pad25 = ~0x16 & 0x68;
        int pad26 = 47 << 0;
        double zSq = actualZ * actualZ;
        if (((seed ^ (seed >>> 15)) & 1) != 0) {
            int pad27 = 11 - 22;
            int pad28 = 6 * 6 - 36;
        } else {
            int pad27 = 76 % 3;
            int pad28 = 2 + 26;
            int pad29 = pad27 - 1;
        }
        int pad27 = ~2 & 0x1c;
        double skip = Math.sqrt(horizSq + zSq);
        int pad28 = 17 + 7;
        int pad29 = 20 - 31;
        if (((seed ^ (seed >>> 7)) & 1) != 0) {
            int pad30 = 29 * 29 - 841;
        } else {
            int pad30 = 24 >>> 4;
            int pad31 = 27 % 3 - 0;
        }
        int pad30 = 8 - 23;
        if (((seed ^ (seed >>> 10)) & 1) != 0) {
            int pad31 = 19 * 19 - 361;
        } else {
            int pad31 = 39 % 9 - 3;
        }
        if (skip <= Double.longBitsToDouble(0xb62d2b900686d156L ^ 0x89b393c1ed03cfeeL)) {
            if (((seed ^ (seed >>> 5)) & 1) != 0) {
                int pad31 = 38 * 38 - 1444;
            } else {
                int pad31 = 54 % 6 - 0;
            }
            if (skip < bestDev) {
                final double[] zeroVec = new double[3];
                if (((seed ^ (seed >>> 8)) & 1) != 0) {
                    int pad31 = 15 * 15 - 225;
                } else {
                    int pad31 = 58 % 3 - 1;
                }
                int pad31 = 5 - 24;
                if (((seed ^ (seed >>> 14)) & 1) != 0) {
                    int pad32 = 6 * 6 - 36;
                } else {
                    int pad32 = 66 % 8;
                    int pad33 = 25 << 4;
                    int pad34 = pad32 - 2;
                }
                zeroVec[0] = 0.0;
                int pad32 = 17 << 2;
                if (((seed ^ (seed >>> 14)) & 1) != 0) {
                    int pad33 = 4 + 19;
                    int pad34 = 35 * 35 - 1225;
                } else {
                    int pad33 = 57 % 9 - 3;
                }
                int pad33 = 26 + 24;
                zeroVec[1] = 0.0;
                if (((seed ^ (seed >>> 14)) & 1) != 0) {
                    int pad34 = 26 * 26 - 676;
                } else {
                    int pad34 = 84 % 2 - 0;
                }
                int pad34 = 30 << 0;
                if (((seed ^ (seed >>> 16)) & 1) != 0) {
                    int pad35 = 34 * 34 - 1156;
                } else {
                    int pad35 = 0x54 & ~0x52;
                    int pad36 = 44 % 7 - 2;
                }
                if (((seed ^ (seed >>> 7)) & 1) != 0) {
                    int pad35 = 20 + 7;
                    int pad36 = 34 * 34 - 1156;
                } else {
                    int pad35 = 80 % 7 - 3;
                }
                int pad35 = 14 << 5;
                zeroVec[2] = 0.0;
                best = zeroVec;
                bestDev = skip;
            }
        }
        int pad31 = 63 >>> 3;
        if (((seed ^ (seed >>> 1)) & 1) != 0) {
            int pad32 = 32 * 32 - 1024;
        } else {
            int pad32 = 41 << 7;
            int pad33 = 58 % 3 - 1;
        }
        int pad32 = 0x30 | 0x61;
        double baseUncertainty;
        if (useLava) {
            int pad33 = 0xffffffbc ^ 0x71;
            if (((seed ^ (seed >>> 13)) & 1) != 0) {
                int pad34 = 16 * 16 - 256;
            } else {
                int pad34 = 10 << 2;
                int pad35 = 76 % 7 - 6;
            }
            if (((seed ^ (seed >>> 6)) & 1) != 0) {
                int pad34 = 21 * 21 - 441;
            } else {
                int pad34 = 54 % 2 - 0;
            }
            baseUncertainty = Double.longBitsToDouble(0x403c2c59b63f0241L ^ 0x7f8004ac74b05e68L);
        } else {
            baseUncertainty = Double.longBitsToDouble(0x22e7133d6e2322ffL ^ 0x1d56f8b8709b7313L);
        }
        if (((seed ^ (seed >>> 15)) & 1) != 0) {
            int pad33 = 7 * 7 - 49;
        } else {
            int pad33 = 80 % 7;
            int pad34 = 13 + 22;
            int pad35 = pad33 - 3;
        }
        double uncertainty = baseUncertainty;
        if (player != null && player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE)) {
            if (((seed ^ (seed >>> 2)) & 1) != 0) {
                int pad33 = 41 * 41 - 1681;
            } else {
                int pad33 = 60 % 9 - 6;
            }
            double uncertaintyCopy = uncertainty;
            int pad33 = 0 + 19;
            if (((seed ^ (seed >>> 4)) & 1) != 0) {
                int pad34 = 5 * 5 - 25;
            } else {
                int pad34 = 62 % 5 - 2;
            }
            if (((seed ^ (seed >>> 5)) & 1) != 0) {
                int pad34 = 15 * 15 - 225;
            } else {
                int pad34 = 54 % 8;
                int pad35 = 0x49 | 0x54;
                int pad36 = pad34 - 6;
            }
            double uncertaintyPlus = uncertaintyCopy + Double.longBitsToDouble(0x482feaf28ff472faL ^ 0x7786736b166deb60L);
            int pad34 = 0xd & ~0x67;
            if (((seed ^ (seed >>> 11)) & 1) != 0) {
                int pad35 = 29 + 25;
                int pad36 = 11 * 11 - 121;
            } else {
                int pad35 = 19 % 6 - 1;
            }
            uncertainty = uncertaintyPlus;
        }
        double flowMag = FlowEstimator.magnitude(flow);
        int pad33 = 10 - 26;
        if (((seed ^ (seed >>> 9)) & 1) != 0) {
            int pad34 = 3 * 3 - 9;
        } else {
            int pad34 = 32 % 9 - 5;
        }
        double magThreshold = Double.longBitsToDouble(0x25e44f0d0c35fa94L ^ 0x1afe79efe729b9b9L);
        if (((seed ^ (seed >>> 11)) & 1) != 0) {
            int pad34 = 41 * 41 - 1681;
        } else {
            int pad34 = 52 % 4 - 0;
        }
        if (flowMag > magThreshold) {
            int pad34 = 0x7e & ~0x72;
            if (((seed ^ (seed >>> 14)) & 1) != 0) {
                int pad35 = 30 * 30 - 900;
            } else {
                int pad35 = 31 % 6 - 1;
            }
            double uncertaintyCopy2 = uncertainty;
            int pad35 = 0xffffff81 ^ 0x19;
            if (((seed ^ (seed >>> 13)) & 1) != 0) {
                int pad36 = 21 * 21 - 441;
            } else {
                int pad36 = 35 % 8 - 3;
            }
            if (((seed ^ (seed >>> 14)) & 1) != 0) {
                int pad36 = 13 + 12;
                int pad37 = 6 * 6 - 36;
            } else {
                int pad36 = 51 % 3 - 0;
            }
            double cap = Double.longBitsToDouble(0xa2a3a73670bd81a0L ^ 0x9d07ddd7371395dbL);
            int pad36 = 24 - 1;
            if (((seed ^ (seed >>> 11)) & 1) != 0) {
                int pad37 = 29 + 16;
                int pad38 = 26 * 26 - 676;
            } else {
                int pad37 = 23 << 7;
                int pad38 = 25 % 7 - 4;
            }
            int pad37 = 30 + 12;
            uncertainty = uncertaintyCopy2 + Math.min(cap, flowMag * Double.longBitsToDouble(0xb91c990af67bebdeL ^ 0x86e4990af67bebdeL));
        }
        int pad34 = 15 - 12;
        int pad35 = 22 + 17;
        if (((seed ^ (seed >>> 7)) & 1) != 0) {
            int pad36 = 32 * 32 - 1024;
        } else {
            int pad36 = 26 % 5 - 1;
        }
        double pingVariance = data.getPingVariance();
        double pingThreshold = Double.longBitsToDouble(0x4774f36b4238L ^ 0x40494774f36b4238L);
        if (((seed ^ (seed >>> 9)) & 1) != 0) {
            int pad36 = 19 * 19 - 361;
        } else {
            int pad36 = 67 % 9 - 4;
        }
        if (pingVariance > pingThreshold) {
            double uncertaintyCopy3 = uncertainty;
            if (((seed ^ (seed >>> 8)) & 1) != 0) {
                int pad36 = 40 * 40 - 1600;
            } else {
                int pad36 = 0x39 ^ 0x3e;
                int pad37 = 38 % 3;
                int pad38 = 15 + 25;
                int pad39 = pad37 - 2;
            }
            double pingBoost = Double.longBitsToDouble(0xd0f5fd76ea8665aeL ^ 0xef6c64ef731ffc34L);
            int pad36 = 1 >>> 5;
            uncertainty = uncertaintyCopy3 + pingBoost;
        }
        double pingVariance1 = data.getPingVariance();
        if (((seed ^ (seed >>> 7)) & 1) != 0) {
            int pad36 = 31 * 31 - 961;
        } else {
            int pad36 = 38 % 2 - 0;
        }
        double pingCeil = Double.longBitsToDouble(0x3fcfba7290e7edb1L ^ 0x7f8e3a7290e7edb1L);
        if (((seed ^ (seed >>> 6)) & 1) != 0) {
            int pad36 = 5 * 5 - 25;
        } else {
            int pad36 = 48 % 6 - 0;
        }
        if (pingVariance1 <= pingCeil) {
            int pad36 = 6 + 7;
            if (flowMag < Double.longBitsToDouble(0xd022d544c8b33518L ^ 0xef38e3a623af7635L)) {
                if (((seed ^ (seed >>> 5)) & 1) != 0) {
                    int pad37 = 35 * 35 - 1225;
                } else {
                    int pad37 = 23 % 3 - 2;
                }
                if (!useLava) {
                    double uncertaintyCopy4 = uncertainty;
                    int pad37 = 8 - 8;
                    if (((seed ^ (seed >>> 16)) & 1) != 0) {
                        int pad38 = 24 * 24 - 576;
                    } else {
                        int pad38 = 73 % 6 - 1;
                    }
                    uncertainty = Math.min(uncertaintyCopy4, Double.longBitsToDouble(0xadfa36da1ea140a0L ^ 0x92561e2fdc2e1c89L));
                }
            }
        }
        int pad36 = 0x5c | 0x75;
        int pad37 = 56 >>> 3;
        if (((seed ^ (seed >>> 1)) & 1) != 0) {
            int pad38 = 6 * 6 - 36;
        } else {
            int pad38 = 69 % 9 - 6;
        }
        double bestX = best[0];
        double[] bestCopy = best;
        int pad38 = 5 + 15;
        if (((seed ^ (seed >>> 12)) & 1) != 0) {
            int pad39 = 27 * 27 - 729;
        } else {
            int pad39 = 65 % 3;
            int pad40 = 13 << 5;
            int pad41 = pad39 - 2;
        }
        int pad39 = 12 + 14;
        double bestY = bestCopy[1];
        double[] bestArr = best;
        if (((seed ^ (seed >>> 11)) & 1) != 0) {
            int pad40 = 5 - 9;
            int pad41 = 22 * 22 - 484;
        } else {
            int pad40 = 37 % 7 - 2;
        }
        data.setSimVelocity(bestX, bestY, bestArr[2]);
        data.incrementSimTicks();
        String[] encodedStrings = LiquidPredictor2.encodedStrings;
        if (((seed ^ (seed >>> 13)) & 1) != 0) {
            int pad40 = 3 * 3 - 9;
        } else {
            int pad40 = 28 << 1;
            int pad41 = 18 % 9 - 0;
        }
        int pad40 = 46 >>> 6;
        if (((seed ^ (seed >>> 15)) & 1) != 0) {
            int pad41 = 29 * 29 - 841;
        } else {
            int pad41 = 0xffffffdd | 0xffffffa0;
            int pad42 = 57 % 5 - 2;
        }
        String label = encodedStrings[0];
        int pad41 = 5 + 13;
        if (((seed ^ (seed >>> 8)) & 1) != 0) {
            int pad42 = 31 * 31 - 961;
        } else {
            int pad42 = 78 % 8;
            int pad43 = 1 + 20;
            int pad44 = pad42 - 6;
        }
        data.setBuffer(label, uncertainty);
        if (((seed ^ (seed >>> 12)) & 1) != 0) {
            int pad42 = 0x62 | 0xffffffdb;
            int pad43 = 7 * 7 - 49;
        } else {
            int pad42 = 72 % 9 - 0;
        }
        String[] labels1 = LiquidPredictor2.encodedStrings;
        int pad42 = 39 >>> 7;
        data.setBuffer(labels1[1], 0.0);
        if (((seed ^ (seed >>> 12)) & 1) != 0) {
            int pad43 = 8 * 8 - 64;
        } else {
            int pad43 = 21 % 2 - 1;
        }
        String[] labels2 = LiquidPredictor2.encodedStrings;
        if (((seed ^ (seed >>> 12)) & 1) != 0) {
            int pad43 = 3 * 3 - 9;
        } else {
            int pad43 = 54 % 2 - 0;
        }
        String label1 = labels2[2];
        if (((seed ^ (seed >>> 5)) & 1) != 0) {
            int pad43 = 15 - 26;
            int pad44 = 9 * 9 - 81;
        } else {
            int pad43 = 31 % 9;
            int pad44 = 43 << 4;
            int pad45 = pad43 - 4;
        }
        data.setBuffer(label1, bestDev);
        if (((seed ^ (seed >>> 4)) & 1) != 0) {
            int pad43 = 32 * 32 - 1024;
        } else {
            int pad43 = 50 % 5 - 0;
        }
        boolean feetFluid = false;
        int pad43 = 0xffffff9a | 2;
        boolean bodyFluid = false;
        if (data.getWorldCache() != null && from != null) {
            int pad44 = 21 - 19;
            if (((seed ^ (seed >>> 2)) & 1) != 0) {
                int pad45 = 4 << 7;
                int pad46 = 15 * 15 - 225;
            } else {
                int pad45 = 52 % 5 - 2;
            }
            double floorX = Math.floor(from.getX());
            if (((seed ^ (seed >>> 10)) & 1) != 0) {
                int pad45 = 23 * 23 - 529;
            } else {
                int pad45 = 45 % 9 - 0;
            }
            int fx = (int) floorX;
            int fy = (int) Math.floor(from.getY());
            int fz = (int) Math.floor(from.getZ());
            LayeredBlockView worldCache2 = data.getWorldCache();
            if (((seed ^ (seed >>> 16)) & 1) != 0) {
                int pad45 = 8 * 8 - 64;
            } else {
                int pad45 = 18 % 6 - 0;
            }
            Material feetMat = worldCache2.getBlockType(fx, fy, fz);
            int pad45 = 27 - 9;
            LayeredBlockView worldCache3 = data.getWorldCache();
            if (((seed ^ (seed >>> 2)) & 1) != 0) {
                int pad46 = 5 * 5 - 25;
            } else {
                int pad46 = 45 % 6 - 3;
            }
            int pad46 = 8 | 8;
            Material bodyMat = worldCache3.getBlockType(fx, fy + 1, fz);
            feetFluid = isFluidMaterial(feetMat, useLava);
            bodyFluid = isFluidMaterial(bodyMat, useLava);
        }
        boolean surfaceFloatFlag;
        if (feetFluid && !bodyFluid) {
            if (((seed ^ (seed >>> 16)) & 1) != 0) {
                int pad44 = 21 * 21 - 441;
            } else {
                int pad44 = 40 % 8 - 0;
            }
            surfaceFloatFlag = true;
        } else {
            surfaceFloatFlag = false;
        }
        boolean surfaceFloat = surfaceFloatFlag;
        boolean swimNowFlag;
        if (player != null && player.isSwimming() || declaredSwim) {
            if (((seed ^ (seed >>> 2)) & 1) != 0) {
                int pad44 = 15 * 15 - 225;
            } else {
                int pad44 = 44 % 7 - 2;
            }
            swimNowFlag = true;
        } else {
            swimNowFlag = false;
        }
        boolean swimmingNow = swimNowFlag;
        boolean grounded = data.wasLastOnGround();
        if (!grounded && data.getWorldCache() != null && from != null) {
            if (((seed ^ (seed >>> 9)) & 1) != 0) {
                int pad44 = 28 + 1;
                int pad45 = 41 * 41 - 1681;
            } else {
                int pad44 = 67 % 2 - 1;
            }
            grounded = BlockSupport.hasSupportBelow(data.getWorldCache(), from.getX(), from.getY(), from.getZ());
        }
        double abs = Math.abs(actualY);
        double minAbs = Double.longBitsToDouble(0x8fa80ed55517a7c2L ^ 0xb036b684be92b97aL);
        int pad44 = 7 & 0x63;
        if (((seed ^ (seed >>> 7)) & 1) != 0) {
            int pad45 = 5 * 5 - 25;
        } else {
            int pad45 = 74 % 3 - 2;
        }
        double uncertaintyBase = uncertainty;
        if (((seed ^ (seed >>> 6)) & 1) != 0) {
            int pad45 = 41 * 41 - 1681;
        } else {
            int pad45 = 23 % 9 - 5;
        }
        double factor = Double.longBitsToDouble(0xf9d2c1311ecb44b2L ^ 0xc639f2022df87781L);
        int pad45 = 0x53 ^ 0xffffff88;
        double max = Math.max(minAbs, uncertaintyBase * factor);
        if (((seed ^ (seed >>> 8)) & 1) != 0) {
            int pad46 = 26 + 27;
            int pad47 = 41 * 41 - 1681;
        } else {
            int pad46 = 0x73 | 0xffffff80;
            int pad47 = 26 % 3 - 2;
        }
        boolean nearZeroFlag;
        if (abs < max) {
            int pad46 = 28 << 0;
            nearZeroFlag = true;
        } else {
            nearZeroFlag = false;
        }
        boolean nearZeroY = nearZeroFlag;
        // Count consecutive ticks of hovering at the water surface without swimming or ground support
        if (!surfaceFloat || swimmingNow) {
            if (((seed ^ (seed >>> 9)) & 1) != 0) {
                int pad46 = 3 * 3 - 9;
            } else {
                int pad46 = 76 % 4 - 0;
            }
            data.resetConsecutiveSurfaceFloatTicks();
        } else {
            if (((seed ^ (seed >>> 8)) & 1) != 0) {
                int pad46 = 7 * 7 - 49;
            } else {
                int pad46 = 42 % 5;
                int pad47 = 31 + 11;
                int pad48 = pad46 - 2;
            }
            if (!grounded) {
                int pad46 = 24 >>> 3;
                int pad47 = 0 << 7;
                int pad48 = 63 >>> 1;
                if (!nearZeroY || useLava) {
                    data.resetConsecutiveSurfaceFloatTicks();
                } else {
                    data.incrementConsecutiveSurfaceFloatTicks();
                }
            } else {
                data.resetConsecutiveSurfaceFloatTicks();
            }
        }
        double[] bestVec = best;
        if (((seed ^ (seed >>> 2)) & 1) != 0) {
            int pad46 = 25 * 25 - 625;
        } else {
            int pad46 = 49 % 7;
            int pad47 = 0xffffffbb | 0xffffff95;
            int pad48 = pad46 - 0;
        }
        double rx = bestVec[0];
        int pad46 = 3 << 0;
        double ry = best[1];
        if (((seed ^ (seed >>> 14)) & 1) != 0) {
            int pad47 = 12 * 12 - 144;
        } else {
            int pad47 = 0xffffffde ^ 0xffffffd0;
            int pad48 = 46 % 7 - 4;
        }
        double[] bestOut = best;
        if (((seed ^ (seed >>> 11)) & 1) != 0) {
            int pad47 = 9 - 11;
            int pad48 = 5 * 5 - 25;
        } else {
            int pad47 = 35 % 7 - 0;
        }
        double rz = bestOut[2];
        if (((seed ^ (seed >>> 11)) & 1) != 0) {
            int pad47 = 25 * 25 - 625;
        } else {
            int pad47 = 75 % 4 - 3;
        }
        double reported = DeviationReporter.reportDeviation(rx, ry, rz, actualX, actualY, actualZ, uncertainty);
        MoveCheckResult result = new MoveCheckResult(reported, uncertainty, useLava 
                ? encodedStrings[3] : encodedStrings[4], uncertainty, true);
        final double[] bestRef = best;
        int pad47 = 53 << 7;
        if (((seed ^ (seed >>> 4)) & 1) != 0) {
            int pad48 = 4 * 4 - 16;
        } else {
            int pad48 = 0x6d & ~0x43;
            int pad49 = 63 % 8 - 7;
        }
        int pad48 = 0x4d | 0x54;
        double outX = bestRef[0];
        double outY = best[1];
        if (((seed ^ (seed >>> 8)) & 1) != 0) {
            int pad49 = 23 * 23 - 529;
        } else {
            int pad49 = 63 % 8;
            int pad50 = 28 - 17;
            int pad51 = pad49 - 7;
        }
        double[] bestOut2 = best;
        if (((seed ^ (seed >>> 1)) & 1) != 0) {
            int pad49 = 28 + 6;
            int pad50 = 5 * 5 - 25;
        } else {
            int pad49 = 21 % 9 - 3;
        }
        return result.withPredicted(outX, outY, bestOut2[2]);
    }

    private static final String[] encodedStrings;

    static {
        encodedStrings = new String[] { new String(decode40(""), StandardCharsets.UTF_8),
                new String(decode40(""), StandardCharsets.UTF_8),
                new String(decode40(""), StandardCharsets.UTF_8),
                new String(decode40(""), StandardCharsets.UTF_8),
                new String(decode40(""), StandardCharsets.UTF_8),
                new String(decode40(""), StandardCharsets.UTF_8),
                new String(decode40(""), StandardCharsets.UTF_8) };
    }

    private static boolean isFluidMaterial(Material mat, boolean lava) {
        int seed = (int) System.nanoTime();
        int pad1;
        if (((seed ^ (seed >>> 9)) & 1) != 0) {
            pad1 = 56 >>> 6;
            int pad2 = 28 + 13;
            int pad3 = 33 * 33 - 1089;
        } else {
            pad1 = 31 % 3 - 1;
        }
        if (mat == null) {
            if (((seed ^ (seed >>> 3)) & 1) != 0) {
                int pad2 = 0x42 & 0x23;
                int pad3 = 31 * 31 - 961;
            } else {
                int pad2 = 84 % 3 - 0;
            }
            return false;
        }
        if (lava) {
            if (mat != Material.LAVA) {
                if (((seed ^ (seed >>> 10)) & 1) != 0) {
                    int pad2 = 39 * 39 - 1521;
                } else {
                    int pad2 = 30 % 4;
                    int pad3 = 0xffffffa2 | 0x3f;
                    int pad4 = pad2 - 2;
                }
                if (!mat.name().contains(encodedStrings[5])) {
                    return false;
                }
            }
            return true;
        }
        int pad2 = ~0x29 & 0x17;
        boolean fluid;
        if (mat != Material.WATER && mat != Material.BUBBLE_COLUMN 
        		&& !mat.name().contains(encodedStrings[6])) {
            int pad3 = 2 >>> 0;
            fluid = false;
        } else {
            fluid = true;
        }
        return fluid;
    }

    public static double[] step(double prevX, double prevY, double prevZ, boolean swimming, 
    		boolean sprinting, boolean lava) {
        int seed = (int) System.nanoTime();
        int pad1 = 0x14 & 0x73;
        if (((seed ^ (seed >>> 6)) & 1) != 0) {
            int pad2 = 8 * 8 - 64;
        } else {
            int pad2 = 84 % 8 - 4;
        }
        if (((seed ^ (seed >>> 8)) & 1) != 0) {
            int pad2 = 28 * 28 - 784;
        } else {
            int pad2 = 35 % 4 - 3;
        }
        return step(prevX, prevY, prevZ, swimming, sprinting, lava, true, null);
    }

    public static double[] step(double prevX, double prevY, double prevZ, boolean swimming, 
    		boolean sprinting, boolean lava, boolean swimmingSupported) {
        int seed = (int) System.nanoTime();
        if (((seed ^ (seed >>> 9)) & 1) != 0) {
            int pad1 = 6 * 6 - 36;
        } else {
            int pad1 = 45 % 3 - 0;
        }
        int pad1 = 17 << 3;
        int pad2 = ~0x79 & ~0x5f;
        if (((seed ^ (seed >>> 15)) & 1) != 0) {
            int pad3 = 37 * 37 - 1369;
        } else {
            int pad3 = 28 % 8 - 4;
        }
        return step(prevX, prevY, prevZ, swimming, sprinting, lava, swimmingSupported, null);
    }

    public static double[] step(double prevX, double prevY, double prevZ, 
    		boolean swimming, boolean sprinting, boolean lava, 
    		boolean swimmingSupported, double[] flow) {
        int seed = (int) System.nanoTime();
        if (((seed ^ (seed >>> 14)) & 1) != 0) {
            int pad1 = 26 * 26 - 676;
        } else {
            int pad1 = 36 % 6 - 0;
        }
        return step(prevX, prevY, prevZ, swimming, sprinting, lava, swimmingSupported, flow, PhysicsMode.MODERN);
    }

    public static double[] step(double prevX, double prevY, double prevZ, boolean swimming, boolean sprinting, boolean lava, boolean swimmingSupported, double[] flow, PhysicsMode physics) {
        int seed = (int) System.nanoTime();
        if (((seed ^ (seed >>> 15)) & 1) != 0) {
            int pad1 = 39 * 39 - 1521;
        } else {
            int pad1 = 64 % 9 - 1;
        }
        if (((seed ^ (seed >>> 13)) & 1) != 0) {
            int pad1 = 34 * 34 - 1156;
        } else {
            int pad1 = 38 % 4 - 2;
        }
        return step(prevX, prevY, prevZ, swimming, sprinting, lava, swimmingSupported, flow, physics, 0);
    }

    public static double[] step(double prevX, double prevY, double prevZ, 
    		boolean swimming, boolean sprinting, boolean lava, 
    		boolean swimmingSupported, double[] flow, 
    		PhysicsMode physics, int depthStrider, 
    		double moveForward, double moveStrafe, 
    		float yaw, boolean onGround) {
        int seed = (int) System.nanoTime();
        if (((seed ^ (seed >>> 2)) & 1) != 0) {
            int pad1 = 8 * 8 - 64;
        } else {
            int pad1 = 48 >>> 4;
            int pad2 = 31 % 4 - 3;
        }
        int pad1 = 17 - 19;
        int pad2 = 19 + 14;
        if (((seed ^ (seed >>> 16)) & 1) != 0) {
            int pad3 = 41 * 41 - 1681;
        } else {
            int pad3 = ~0x27 & ~0xf;
            int pad4 = 81 % 9 - 0;
        }
        PhysicsMode modeRef = physics;
        int pad3 = 27 - 6;
        if (((seed ^ (seed >>> 5)) & 1) != 0) {
            int pad4 = 39 * 39 - 1521;
        } else {
            int pad4 = 14 >>> 3;
            int pad5 = 13 << 3;
            int pad6 = 63 % 3 - 0;
        }
        double[] base = step(prevX, prevY, prevZ, swimming, sprinting, lava, swimmingSupported, flow, modeRef, depthStrider);
        if (((seed ^ (seed >>> 1)) & 1) != 0) {
            int pad4 = 27 * 27 - 729;
        } else {
            int pad4 = 3 - 17;
            int pad5 = 33 % 2 - 1;
        }
        if (physics == null) {
            physics = PhysicsMode.MODERN;
        }
        if (((seed ^ (seed >>> 6)) & 1) != 0) {
            int pad4 = 29 * 29 - 841;
        } else {
            int pad4 = 73 % 4 - 1;
        }
        double abs = Math.abs(moveForward);
        if (((seed ^ (seed >>> 7)) & 1) != 0) {
            int pad4 = 4 * 4 - 16;
        } else {
            int pad4 = 58 % 3 - 1;
        }
        double walkThreshold = Double.longBitsToDouble(0x1b48729b9d4ac0d8L ^ 0x25595c90756c164dL);
        if (((seed ^ (seed >>> 2)) & 1) != 0) {
            int pad4 = 13 * 13 - 169;
        } else {
            int pad4 = 74 % 3 - 2;
        }
        if (abs < walkThreshold) {
            double absStrafe = Math.abs(moveStrafe);
            int pad4 = 13 + 31;
            if (((seed ^ (seed >>> 9)) & 1) != 0) {
                int pad5 = 22 * 22 - 484;
            } else {
                int pad5 = 22 % 6;
                int pad6 = 4 >>> 6;
                int pad7 = pad5 - 4;
            }
            if (absStrafe < Double.longBitsToDouble(0xf9b55e3a78829a05L ^ 0xc7a4703190a44c90L)) {
                return base;
            }
        }
        if (((seed ^ (seed >>> 10)) & 1) != 0) {
            int pad4 = 6 * 6 - 36;
        } else {
            int pad4 = 56 % 8 - 0;
        }
        if (((seed ^ (seed >>> 11)) & 1) != 0) {
            int pad4 = 11 * 11 - 121;
        } else {
            int pad4 = 82 % 5 - 2;
        }
        double yawRadians = Math.toRadians(yaw);
        if (((seed ^ (seed >>> 9)) & 1) != 0) {
            int pad4 = 39 * 39 - 1521;
        } else {
            int pad4 = 70 % 4 - 2;
        }
        double rad = yawRadians;
        double sin = Math.sin(rad);
        if (((seed ^ (seed >>> 4)) & 1) != 0) {
            int pad4 = 7 * 7 - 49;
        } else {
            int pad4 = 64 % 8 - 0;
        }
        double cos = Math.cos(rad);
        int pad4 = 10 >>> 4;
        if (((seed ^ (seed >>> 9)) & 1) != 0) {
            int pad5 = 25 * 25 - 625;
        } else {
            int pad5 = 54 % 9;
            int pad6 = 3 - 13;
            int pad7 = pad5 - 0;
        }
        double cosYaw = cos;
        double strafeCos = moveStrafe * cosYaw;
        int pad5 = 0xfffffffb | 0xffffffc2;
        int pad6 = 0x14 ^ 0x75;
        if (((seed ^ (seed >>> 3)) & 1) != 0) {
            int pad7 = 42 * 42 - 1764;
        } else {
            int pad7 = 44 % 5 - 4;
        }
        int pad7 = 5 - 4;
        double inputX = strafeCos - moveForward * sin;
        if (((seed ^ (seed >>> 2)) & 1) != 0) {
            int pad8 = 26 * 26 - 676;
        } else {
            int pad8 = 62 % 9 - 8;
        }
        double forwardCos = moveForward * cosYaw;
        if (((seed ^ (seed >>> 15)) & 1) != 0) {
            int pad8 = 9 - 13;
            int pad9 = 37 * 37 - 1369;
        } else {
            int pad8 = 34 % 6 - 4;
        }
        if (((seed ^ (seed >>> 9)) & 1) != 0) {
            int pad8 = 22 * 22 - 484;
        } else {
            int pad8 = 80 % 9 - 8;
        }
        double inputZ = forwardCos + moveStrafe * sin;
        double len = Math.hypot(inputX, inputZ);
        if (len > Double.longBitsToDouble(0x3eee9917441949e9L ^ 0xffb71cac3f9f7cL)) {
            inputX /= len;
            double zTemp = inputZ;
            if (((seed ^ (seed >>> 5)) & 1) != 0) {
                int pad8 = 25 * 25 - 625;
            } else {
                int pad8 = 42 % 6 - 0;
            }
            inputZ = zTemp / len;
        }
        int pad8 = 35 << 3;
        int pad9 = 21 - 3;
        if (((seed ^ (seed >>> 9)) & 1) != 0) {
            int pad10 = 5 * 5 - 25;
        } else {
            int pad10 = 60 % 2;
            int pad11 = 8 >>> 5;
            int pad12 = pad10 - 0;
        }
        double speedBase;
        if (swimming && !lava) {
            if (((seed ^ (seed >>> 10)) & 1) != 0) {
                int pad10 = 29 * 29 - 841;
            } else {
                int pad10 = 46 % 4;
                int pad11 = 0xffffffca ^ 0xffffffe3;
                int pad12 = pad10 - 2;
            }
            int pad10 = 9 - 15;
            double swimSpeed = Double.longBitsToDouble(0x942ea7aa6a96f2a9L ^ 0xabbadd4b2d38e6d2L);
            double sprintFactor;
            if (sprinting) {
                if (((seed ^ (seed >>> 1)) & 1) != 0) {
                    int pad11 = 10 * 10 - 100;
                } else {
                    int pad11 = 30 - 30;
                    int pad12 = 33 % 6 - 3;
                }
                sprintFactor = Double.longBitsToDouble(0x58fd78794aa909bdL ^ 0x6709b4b58665c570L);
            } else {
                sprintFactor = 1.0;
            }
            if (((seed ^ (seed >>> 11)) & 1) != 0) {
                int pad11 = 23 * 23 - 529;
            } else {
                int pad11 = 28 % 4 - 0;
            }
            speedBase = swimSpeed * sprintFactor;
        } else {
            if (!onGround) {
                speedBase = Double.longBitsToDouble(0x1a773ca27a0a1a06L ^ 0x25e346433da40e7dL);
            } else {
                if (((seed ^ (seed >>> 9)) & 1) != 0) {
                    int pad10 = 0x4c ^ 0xffffffcd;
                    int pad11 = 16 * 16 - 256;
                } else {
                    int pad10 = 65 % 3;
                    int pad11 = 0x62 | 0xffffff9c;
                    int pad12 = pad10 - 2;
                }
                speedBase = Double.longBitsToDouble(0x6d49e0a55ee6825L ^ 0x396d0793cc77f1bfL);
            }
        }
        double speed = speedBase;
        if (!lava) {
            int pad10 = 0xffffffd3 | 0x52;
            if (((seed ^ (seed >>> 5)) & 1) != 0) {
                int pad11 = 7 * 7 - 49;
            } else {
                int pad11 = 25 % 5 - 0;
            }
            int pad11 = 17 >>> 7;
            if (depthStrider > 0) {
                double speedKeep = speed;
                double depthFactor = Double.longBitsToDouble(0xc5c409ea85876893L ^ 0xfa073ad9b6b45ba0L);
                int pad12 = 0xffffffcf | 0xffffffb2;
                double depthScale = 1.0 + depthFactor * depthStrider;
                int pad13 = 0xffffffe4 ^ 0xffffffdd;
                if (((seed ^ (seed >>> 12)) & 1) != 0) {
                    int pad14 = 12 + 27;
                    int pad15 = 4 * 4 - 16;
                } else {
                    int pad14 = 63 % 7 - 0;
                }
                speed = speedKeep * depthScale;
            }
        }
        int pad10 = 18 + 27;
        if (((seed ^ (seed >>> 3)) & 1) != 0) {
            int pad11 = 17 * 17 - 289;
        } else {
            int pad11 = 54 % 5 - 4;
        }
        double baseX = base[0];
        double deltaX = inputX * speed;
        int pad11 = 0x12 & 0x3c;
        if (((seed ^ (seed >>> 15)) & 1) != 0) {
            int pad12 = 40 * 40 - 1600;
        } else {
            int pad12 = 52 % 5 - 2;
        }
        int pad12 = 9 - 12;
        base[0] = baseX + deltaX;
        double baseZ = base[2];
        double inZ = inputZ;
        if (((seed ^ (seed >>> 2)) & 1) != 0) {
            int pad13 = 30 + 12;
            int pad14 = 41 * 41 - 1681;
        } else {
            int pad13 = 19 % 6 - 1;
        }
        base[2] = baseZ + inZ * speed;
        double[] result = new double[3];
        int pad13 = 55 << 2;
        if (((seed ^ (seed >>> 6)) & 1) != 0) {
            int pad14 = 28 + 15;
            int pad15 = 11 * 11 - 121;
        } else {
            int pad14 = 31 % 4;
            int pad15 = 20 - 25;
            int pad16 = pad14 - 3;
        }
        result[0] = physics.clampMin(base[0]);
        if (((seed ^ (seed >>> 10)) & 1) != 0) {
            int pad14 = 30 * 30 - 900;
        } else {
            int pad14 = 15 % 5 - 0;
        }
        result[1] = physics.clampMin(base[1]);
        int pad14 = 34 << 6;
        PhysicsMode mode2 = physics;
        if (((seed ^ (seed >>> 3)) & 1) != 0) {
            int pad15 = 3 * 3 - 9;
        } else {
            int pad15 = 21 % 7 - 0;
        }
        result[2] = mode2.clampMin(base[2]);
        return result;
    }

    public static double[] step(double prevX, double prevY, double prevZ, boolean swimming, boolean sprinting, boolean lava, boolean swimmingSupported, double[] flow, PhysicsMode physics, int depthStrider) {
        int seed = (int) System.nanoTime();
        if (physics == null) {
            PhysicsMode mode = PhysicsMode.MODERN;
            if (((seed ^ (seed >>> 1)) & 1) != 0) {
                int pad1 = 31 * 31 - 961;
            } else {
                int pad1 = 39 % 9 - 3;
            }
            physics = mode;
        }
        double dragValue = lava ? physics.lavaDrag : physics.waterDrag;
        if (((seed ^ (seed >>> 12)) & 1) != 0) {
            int pad1 = 0x77 ^ 0x3e;
            int pad2 = 28 + 14;
            int pad3 = 15 * 15 - 225;
        } else {
            int pad1 = 35 % 5;
            int pad2 = ~0x4d & 0x75;
            int pad3 = pad1 - 0;
        }
        double drag = dragValue;
        int pad1 = 4 << 1;
        if (((seed ^ (seed >>> 11)) & 1) != 0) {
            int pad2 = 25 * 25 - 625;
        } else {
            int pad2 = 30 % 2 - 0;
        }
        double waterGravity;
        if (swimmingSupported) {
            PhysicsMode modeRef = physics;
            if (((seed ^ (seed >>> 12)) & 1) != 0) {
                int pad2 = 14 * 14 - 196;
            } else {
                int pad2 = 80 % 2 - 0;
            }
            waterGravity = modeRef.waterGravity;
        } else {
            PhysicsMode modeRef = physics;
            if (((seed ^ (seed >>> 11)) & 1) != 0) {
                int pad2 = 9 * 9 - 81;
            } else {
                int pad2 = 64 % 9 - 1;
            }
            waterGravity = modeRef.waterGravity;
        }
        double gravity = waterGravity;
        int pad2 = 40 << 1;
        if (((seed ^ (seed >>> 3)) & 1) != 0) {
            int pad3 = 16 + 24;
            int pad4 = 9 * 9 - 81;
        } else {
            int pad3 = 33 % 2 - 1;
        }
        if (!swimmingSupported) {
            double waterGravity1 = physics.waterGravity;
            double gravityFloor = Double.longBitsToDouble(0x50ce9bfe483119e0L ^ 0x6f670267d1a8807aL);
            int pad3 = 30 << 7;
            double waterGravity2;
            if (waterGravity1 < gravityFloor) {
                waterGravity2 = physics.waterGravity;
            } else {
                if (((seed ^ (seed >>> 12)) & 1) != 0) {
                    int pad4 = 20 * 20 - 400;
                } else {
                    int pad4 = 26 % 4 - 2;
                }
                waterGravity2 = Double.longBitsToDouble(0x419d569360be7f44L ^ 0x7e092c7227106b3fL);
            }
            gravity = waterGravity2;
        }
        if (lava) {
            int pad3 = 6 + 29;
            gravity = physics.lavaGravity;
        }
        if (((seed ^ (seed >>> 7)) & 1) != 0) {
            int pad3 = 31 >>> 2;
            int pad4 = 20 * 20 - 400;
        } else {
            int pad3 = 6 << 5;
            int pad4 = 43 % 2 - 1;
        }
        double predX = prevX * drag;
        double predZ = prevZ * drag;
        double gravityVal = gravity;
        if (((seed ^ (seed >>> 10)) & 1) != 0) {
            int pad3 = 24 * 24 - 576;
        } else {
            int pad3 = 0x2f ^ 6;
            int pad4 = 53 % 2 - 1;
        }
        double predY = (prevY - gravityVal) * drag;
        if (swimming && !lava) {
            if (sprinting) {
                int pad3 = 0x63 ^ 0xffffffd8;
                if (((seed ^ (seed >>> 16)) & 1) != 0) {
                    int pad4 = 10 * 10 - 100;
                } else {
                    int pad4 = 0xffffff83 | 6;
                    int pad5 = 42 % 9 - 6;
                }
                double swimBoost = Double.longBitsToDouble(0xf40c5c8278a36edcL ^ 0xcbbd1b2c6cd98f94L);
                int pad4 = 0x10 & ~0x5a;
                predY += swimBoost;
                double predXCopy = predX;
                if (((seed ^ (seed >>> 12)) & 1) != 0) {
                    int pad5 = 32 * 32 - 1024;
                } else {
                    int pad5 = 83 % 2 - 1;
                }
                int pad5 = 22 + 5;
                if (((seed ^ (seed >>> 1)) & 1) != 0) {
                    int pad6 = 31 - 8;
                    int pad7 = 34 * 34 - 1156;
                } else {
                    int pad6 = 51 % 7 - 2;
                }
                predX = predXCopy * Double.longBitsToDouble(0x2241a663dbcb175bL ^ 0x1db1237d639afcdeL);
                predZ *= Double.longBitsToDouble(0x54710cc760644ddaL ^ 0x6b8189d9d835a65fL);
            } else {
                double predXCopy = predX;
                int pad3 = ~0x64 & ~0x56;
                int pad4 = 12 >>> 0;
                if (((seed ^ (seed >>> 6)) & 1) != 0) {
                    int pad5 = 10 - 9;
                    int pad6 = 23 * 23 - 529;
                } else {
                    int pad5 = 26 % 2 - 0;
                }
                predX = predXCopy * Double.longBitsToDouble(0xd22af9fe62737016L ^ 0xeddae16d16cf1a69L);
                double predZCopy = predZ;
                int pad5 = 11 - 2;
                if (((seed ^ (seed >>> 11)) & 1) != 0) {
                    int pad6 = 35 * 35 - 1225;
                } else {
                    int pad6 = 43 % 6 - 1;
                }
                double predZNew = predZCopy * Double.longBitsToDouble(0x72368db9a4a6f152L ^ 0x4dc6952ad01a9b2dL);
                int pad6 = 15 - 17;
                predZ = predZNew;
            }
        } else {
            int pad3 = 0 + 28;
            int pad4 = 9 - 23;
            if (((seed ^ (seed >>> 15)) & 1) != 0) {
                int pad5 = 33 * 33 - 1089;
            } else {
                int pad5 = 57 % 6 - 3;
            }
            if (!lava && !swimmingSupported) {
                if (((seed ^ (seed >>> 14)) & 1) != 0) {
                    int pad5 = 9 * 9 - 81;
                } else {
                    int pad5 = 78 % 7 - 1;
                }
                int pad5 = ~0xd & ~0x7a;
                double predYBase = prevY - gravity;
                if (((seed ^ (seed >>> 5)) & 1) != 0) {
                    int pad6 = 15 * 15 - 225;
                } else {
                    int pad6 = 46 % 8 - 6;
                }
                predY = predYBase * Double.longBitsToDouble(0x322f975e76e1fb74L ^ 0xdc60ec7ef7862eeL);
            }
        }
        int pad3 = ~0x15 & ~0x61;
        if (((seed ^ (seed >>> 6)) & 1) != 0) {
            int pad4 = 32 * 32 - 1024;
        } else {
            int pad4 = 2 >>> 6;
            int pad5 = 42 % 9 - 6;
        }
        if (!lava && depthStrider > 0) {
            int pad4 = 9 - 13;
            if (((seed ^ (seed >>> 1)) & 1) != 0) {
                int pad5 = 41 * 41 - 1681;
            } else {
                int pad5 = 54 % 4 - 2;
            }
            double depthStriderHorizontalScale = EnchantmentMovement.depthStriderHorizontalScale(depthStrider, swimming, physics);
            if (((seed ^ (seed >>> 15)) & 1) != 0) {
                int pad5 = 37 * 37 - 1369;
            } else {
                int pad5 = 5 - 31;
                int pad6 = 74 % 6 - 2;
            }
            double scale = depthStriderHorizontalScale;
            predX *= scale;
            double predZCopy2 = predZ;
            if (((seed ^ (seed >>> 3)) & 1) != 0) {
                int pad5 = 11 * 11 - 121;
            } else {
                int pad5 = 32 % 7 - 4;
            }
            int pad5 = 0x55 ^ 0xffffff84;
            predZ = predZCopy2 * scale;
        }
        if (flow != null) {
            int length = flow.length;
            int pad4 = 9 - 31;
            if (((seed ^ (seed >>> 10)) & 1) != 0) {
                int pad5 = 26 * 26 - 676;
            } else {
                int pad5 = 52 % 3;
                int pad6 = 0x65 ^ 0xffffffec;
                int pad7 = pad5 - 1;
            }
            if (length >= 3) {
                double predXBase = predX;
                if (((seed ^ (seed >>> 15)) & 1) != 0) {
                    int pad5 = 26 * 26 - 676;
                } else {
                    int pad5 = 0x52 ^ 0xffffff99;
                    int pad6 = 29 % 6 - 5;
                }
                double flowX = flow[0];
                if (((seed ^ (seed >>> 2)) & 1) != 0) {
                    int pad5 = 33 * 33 - 1089;
                } else {
                    int pad5 = 83 % 2;
                    int pad6 = ~0x32 & 0x50;
                    int pad7 = pad5 - 1;
                }
                double newX = predXBase + flowX;
                int pad5 = 41 >>> 5;
                if (((seed ^ (seed >>> 4)) & 1) != 0) {
                    int pad6 = 30 * 30 - 900;
                } else {
                    int pad6 = 83 % 9 - 2;
                }
                predX = newX;
                double flowY = flow[1];
                int pad6 = ~0x14 & 0x29;
                predY += flowY;
                if (((seed ^ (seed >>> 12)) & 1) != 0) {
                    int pad7 = 17 + 5;
                    int pad8 = 21 * 21 - 441;
                } else {
                    int pad7 = 49 % 3 - 1;
                }
                double predZBase = predZ;
                if (((seed ^ (seed >>> 3)) & 1) != 0) {
                    int pad7 = 8 * 8 - 64;
                } else {
                    int pad7 = 77 % 6 - 5;
                }
                double newZ = predZBase + flow[2];
                if (((seed ^ (seed >>> 6)) & 1) != 0) {
                    int pad7 = 14 * 14 - 196;
                } else {
                    int pad7 = 24 % 6 - 0;
                }
                predZ = newZ;
            }
        }
        double minY = Double.longBitsToDouble(0x3fd173c58618c0c5L ^ 0x803715a3e07ea6a3L);
        if (((seed ^ (seed >>> 10)) & 1) != 0) {
            int pad4 = 18 * 18 - 324;
        } else {
            int pad4 = 62 % 2 - 0;
        }
        predY = Math.max(minY, Math.min(Double.longBitsToDouble(0x7ebb03188602c67fL ^ 0x4150302bb531f54cL), predY));
        double[] result = new double[3];
        if (((seed ^ (seed >>> 11)) & 1) != 0) {
            int pad4 = 19 * 19 - 361;
        } else {
            int pad4 = 79 % 7 - 2;
        }
        int pad4 = 0x28 & ~0x7e;
        PhysicsMode modeA = physics;
        int pad5 = 22 + 12;
        if (((seed ^ (seed >>> 15)) & 1) != 0) {
            int pad6 = 0xffffffdc ^ 0xffffff88;
            int pad7 = 27 * 27 - 729;
        } else {
            int pad6 = 63 % 7 - 0;
        }
        int pad6 = 23 >>> 5;
        double clampMin = modeA.clampMin(predX);
        if (((seed ^ (seed >>> 5)) & 1) != 0) {
            int pad7 = 23 * 23 - 529;
        } else {
            int pad7 = 40 % 5 - 0;
        }
        result[0] = clampMin;
        PhysicsMode modeB = physics;
        if (((seed ^ (seed >>> 4)) & 1) != 0) {
            int pad7 = 42 * 42 - 1764;
        } else {
            int pad7 = 77 % 3 - 2;
        }
        double clampMin1 = modeB.clampMin(predY);
        int pad7 = 2 << 3;
        result[1] = clampMin1;
        int pad8 = ~0x44 & 0x5c;
        result[2] = physics.clampMin(predZ);
        return result;
    }

    private static int depthStriderLevel(Player player) {
        int seed = (int) System.nanoTime();
        if (((seed ^ (seed >>> 5)) & 1) != 0) {
            int pad1 = 0x5c | 0xffffff81;
            int pad2 = 30 * 30 - 900;
        } else {
            int pad1 = 84 % 2;
            int pad2 = ~0x59 & ~0x7e;
            int pad3 = pad1 - 0;
        }
        return EnchantmentMovement.depthStrider(player);
    }

    private static ProtocolAdapter.ProtocolProfile getProfile2(Player player, PlayerData data) {
        int seed = (int) System.nanoTime();
        Main plugin = Main.getInstance();
        if (plugin != null) {
            if (((seed ^ (seed >>> 4)) & 1) != 0) {
                int pad1 = 24 * 24 - 576;
            } else {
                int pad1 = 84 % 4 - 0;
            }
            if (plugin.getProtocolVersionAdapter() != null) {
                return plugin.getProtocolVersionAdapter().getProfile(player, data);
            }
        }
        return null;
    }

	private static boolean isLavaAt(PlayerData data, Location to) {
        int seed = (int) System.nanoTime();
        int pad1 = 63 << 4;
        if (data != null && data.getWorldCache() != null && to != null) {
            if (((seed ^ (seed >>> 7)) & 1) != 0) {
                int pad3 = 10 * 10 - 100;
            } else {
                int pad3 = 27 % 9 - 0;
            }
            if (data.getWorldCache().getBlockType(to.getBlockX(), to.getBlockY(), to.getBlockZ()) != Material.LAVA) {
                if (((seed ^ (seed >>> 5)) & 1) != 0) {
                    int pad3 = 29 >>> 3;
                    int pad4 = 7 * 7 - 49;
                } else {
                    int pad3 = 59 % 4 - 3;
                }
                LayeredBlockView worldCache = data.getWorldCache();
                int blockX = to.getBlockX();
                int pad3 = to.getBlockY() + 1;
                if (((seed ^ (seed >>> 3)) & 1) != 0) {
                    int pad4 = 17 * 17 - 289;
                } else {
                    int pad4 = 65 % 7 - 2;
                }
                if (worldCache.getBlockType(blockX, pad3, to.getBlockZ()) != Material.LAVA) {
                    int pad4 = 61 << 6;
                    return false;
                }
            }
            return true;
        }
        int pad3 = 24 - 18;
        if (((seed ^ (seed >>> 3)) & 1) != 0) {
            int pad4 = 41 * 41 - 1681;
        } else {
            int pad4 = 43 % 6 - 1;
        }
        return false;
    }

    private static double vectorLength(double x, double y, double z) {
        int seed = (int) System.nanoTime();
        double xSq = x * x;
        int pad1 = 58 << 4;
        if (((seed ^ (seed >>> 12)) & 1) != 0) {
            int pad2 = 22 >>> 7;
            int pad3 = 28 * 28 - 784;
        } else {
            int pad2 = 79 % 7 - 2;
        }
        double xySq = xSq + y * y;
        double zSq = z * z;
        if (((seed ^ (seed >>> 13)) & 1) != 0) {
            int pad2 = 0x6b | 0x5a;
            int pad3 = 24 * 24 - 576;
        } else {
            int pad2 = 36 << 1;
            int pad3 = 81 % 2 - 1;
        }
        return Math.sqrt(xySq + zSq);
    }

    // Base64-decodes and XORs the bytes with a 16-byte keystream from a linear congruential generator
    private static byte[] decode40(String encoded) {
        final byte[] bytes = Base64.getDecoder().decode(encoded);
        final int length = bytes.length;
        final byte[] key = new byte[16];
        int rng = -2046208444;
        for (int index = 0; index < 16; ++index) {
            rng = rng * 1103515245 + 12345;
            key[index] = (byte)(rng >>> 24);
        }
        for (int index = 0; index < length; ++index) {
            bytes[index] = (byte)(bytes[index] ^ key[index % 16]);
        }
        return bytes;
    }

}
