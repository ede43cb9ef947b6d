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
        MovementDomain domain1;
        if (lava) {
            domain1 = MovementDomain.LAVA;
        } else {
            domain1 = MovementDomain.WATER;
        }
        return domain1;
    }

    @Override
    public boolean accepts(Player player, PlayerData data, PlayerInput input, PlayerState2 state) {
        if (player != null && (PlayerStates.inVehicle(player) 
                || player.isGliding() || player.isRiptiding())) {
            return false;
        }
        if (data != null) {
            if (!data.isLastKnownSwimming()) {
                int tickCount = data.getTickCount();
                if (tickCount - data.getLastLiquidTick() >= 5) {
                    if (state == null) {
                        return false;
                    }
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
        double dx = to.getX() - from.getX();
        double actualX = dx;
        double actualY = to.getY() - from.getY();
        double toZ = to.getZ();
        double actualZ = toZ - from.getZ();
        boolean lavaCheck;
        if (lava || isLavaAt(data, to)) {
            lavaCheck = true;
        } else {
            lavaCheck = false;
        }
        final boolean useLava = lavaCheck;
        if (!data.isSimValid()) {
            data.setSimVelocity(actualX, actualY, actualZ);
            data.setLastSimUpdate(System.currentTimeMillis());
            MoveCheckResult clean = MoveCheckResult.clean();
            return clean.withPredicted(actualX, actualY, actualZ);
        }
        ProtocolAdapter.ProtocolProfile profile = getProfile2(player, data);
        PhysicsMode physics;
        if (profile != null) {
            physics = profile.physics;
        } else {
            physics = PhysicsMode.MODERN;
        }
        PhysicsMode physicsUsed = physics;
        boolean swimCapable;
        if (profile == null || profile.supportsSwimmingMechanic) {
            swimCapable = true;
        } else {
            swimCapable = false;
        }
        boolean swimmingSupported = swimCapable;
        boolean declaredSwimValue;
        if (swimmingSupported) {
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
            sprintValue = true;
        } else {
            if (player != null) {
                if (player.isSprinting()) {
                    sprintValue = true;
                } else {
                    sprintValue = false;
                }
            } else {
                sprintValue = false;
            }
        }
        boolean declaredSprint = sprintValue;
        int depthStrider = depthStriderLevel(player);
        LayeredBlockView worldCache = data.getWorldCache();
        int blockX = (int) Math.floor(from.getX());
        int blockY = (int) Math.floor(from.getY());
        int blockZ = (int) Math.floor(from.getZ());
        double[] flow = FlowEstimator.estimate(worldCache, blockX, blockY, blockZ, useLava, physicsUsed);
        LayeredBlockView worldCache1 = data.getWorldCache();
        int sbx = (int) Math.floor(from.getX());
        int sby = (int) Math.floor(from.getY());
        int sbz = (int) Math.floor(from.getZ());
        double surfaceBuoyancy = BuoyancyCalculator.surfaceBuoyancy(worldCache1, sbx, sby, sbz, useLava, physicsUsed);
        double buoyancy = surfaceBuoyancy;
        if (flow != null && flow.length >= 3) {
            double abs = Math.abs(buoyancy);
            if (abs > Double.longBitsToDouble(0x3142c6e53430b5L ^ 0x3e8184314581dd38L)) {
                double[] adjusted = new double[3];
                double[] flowArr = flow;
                adjusted[0] = flowArr[0];
                double[] flowArr2 = flow;
                double flowY = flowArr2[1];
                adjusted[1] = flowY + buoyancy;
                double flowZ = flow[2];
                adjusted[2] = flowZ;
                flow = adjusted;
            }
        }
        boolean[] swimFlags;
        if (swimmingSupported) {
            swimFlags = new boolean[2];
            swimFlags[0] = declaredSwim;
            swimFlags[1] = !declaredSwim;
        } else {
            swimFlags = new boolean[] { false };
        }
        final boolean[] swims = swimFlags;
        boolean[] sprintFlags = new boolean[2];
        sprintFlags[0] = declaredSprint;
        sprintFlags[1] = !declaredSprint;
        final boolean[] sprints = sprintFlags;
        boolean[] jumpFlags = new boolean[2];
        jumpFlags[0] = false;
        jumpFlags[1] = true;
        final boolean[] jumpAttempts = jumpFlags;
        double startX = data.getSimVelX();
        double startY = data.getSimVelY();
        double startZ = data.getSimVelZ();
        double bestDev = Double.longBitsToDouble(0x2345fcf8439ac1ceL ^ 0x5caa0307bc653e31L);
        final double[] actualVec = new double[3];
        actualVec[0] = actualX;
        actualVec[1] = actualY;
        actualVec[2] = actualZ;
        double[] best = actualVec;
        final boolean[] swimList = swims;
        // Try every swim/sprint/jump combination and keep the candidate closest to the actual motion
        int swimCount = swimList.length;
        int swimIndex = 0;
        while (swimIndex < swimCount) {
            boolean swimOption = swimList[swimIndex];
            final boolean trySwim = swimOption;
            boolean[] sprintList = sprints;
            int sprintCount = sprintList.length;
            int sprintIndex = 0;
            while (true) {
                if (sprintIndex >= sprintCount) {
                    break;
                }
                final boolean trySprint = sprintList[sprintIndex];
                boolean[] jumpList = jumpAttempts;
                int jumpCount = jumpList.length;
                for (int jumpIndex = 0; jumpIndex < jumpCount; jumpIndex++) {
                    boolean tryJump = jumpList[jumpIndex];
                    double jumpY = startY;
                    if (tryJump) {
                        double yValue = jumpY;
                        double jumpBoost = Double.longBitsToDouble(0x830b24610e7b640eL ^ 0xbcaf5e8049d57075L);
                        double yJump = yValue + jumpBoost;
                        jumpY = yJump;
                    }
                    double yValue = jumpY;
                    double[] flowRef = flow;
                    double[] candidate = step(startX, yValue, startZ, trySwim, trySprint, useLava, swimmingSupported, flowRef, physicsUsed, depthStrider);
                    double devX = actualX - candidate[0];
                    double candY = candidate[1];
                    double dev = vectorLength(devX, actualY - candY, actualZ - candidate[2]);
                    if (dev < bestDev) {
                        bestDev = dev;
                        best = candidate;
                    }
                }
                sprintIndex++;
            }
            swimIndex++;
        }
        double horizSq = actualX * actualX + actualY * actualY;
        double zSq = actualZ * actualZ;
        double skip = Math.sqrt(horizSq + zSq);
        if (skip <= Double.longBitsToDouble(0xb62d2b900686d156L ^ 0x89b393c1ed03cfeeL)) {
            if (skip < bestDev) {
                final double[] zeroVec = new double[3];
                zeroVec[0] = 0.0;
                zeroVec[1] = 0.0;
                zeroVec[2] = 0.0;
                best = zeroVec;
                bestDev = skip;
            }
        }
        double baseUncertainty;
        if (useLava) {
            baseUncertainty = Double.longBitsToDouble(0x403c2c59b63f0241L ^ 0x7f8004ac74b05e68L);
        } else {
            baseUncertainty = Double.longBitsToDouble(0x22e7133d6e2322ffL ^ 0x1d56f8b8709b7313L);
        }
        double uncertainty = baseUncertainty;
        if (player != null && player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE)) {
            double uncertaintyCopy = uncertainty;
            double uncertaintyPlus = uncertaintyCopy + Double.longBitsToDouble(0x482feaf28ff472faL ^ 0x7786736b166deb60L);
            uncertainty = uncertaintyPlus;
        }
        double flowMag = FlowEstimator.magnitude(flow);
        double magThreshold = Double.longBitsToDouble(0x25e44f0d0c35fa94L ^ 0x1afe79efe729b9b9L);
        if (flowMag > magThreshold) {
            double uncertaintyCopy2 = uncertainty;
            double cap = Double.longBitsToDouble(0xa2a3a73670bd81a0L ^ 0x9d07ddd7371395dbL);
            uncertainty = uncertaintyCopy2 + Math.min(cap, flowMag * Double.longBitsToDouble(0xb91c990af67bebdeL ^ 0x86e4990af67bebdeL));
        }
        double pingVariance = data.getPingVariance();
        double pingThreshold = Double.longBitsToDouble(0x4774f36b4238L ^ 0x40494774f36b4238L);
        if (pingVariance > pingThreshold) {
            double uncertaintyCopy3 = uncertainty;
            double pingBoost = Double.longBitsToDouble(0xd0f5fd76ea8665aeL ^ 0xef6c64ef731ffc34L);
            uncertainty = uncertaintyCopy3 + pingBoost;
        }
        double pingVariance1 = data.getPingVariance();
        double pingCeil = Double.longBitsToDouble(0x3fcfba7290e7edb1L ^ 0x7f8e3a7290e7edb1L);
        if (pingVariance1 <= pingCeil) {
            if (flowMag < Double.longBitsToDouble(0xd022d544c8b33518L ^ 0xef38e3a623af7635L)) {
                if (!useLava) {
                    double uncertaintyCopy4 = uncertainty;
                    uncertainty = Math.min(uncertaintyCopy4, Double.longBitsToDouble(0xadfa36da1ea140a0L ^ 0x92561e2fdc2e1c89L));
                }
            }
        }
        double bestX = best[0];
        double[] bestCopy = best;
        double bestY = bestCopy[1];
        double[] bestArr = best;
        data.setSimVelocity(bestX, bestY, bestArr[2]);
        data.incrementSimTicks();
        String[] encodedStrings = LiquidPredictor2.encodedStrings;
        String label = encodedStrings[0];
        data.setBuffer(label, uncertainty);
        String[] labels1 = LiquidPredictor2.encodedStrings;
        data.setBuffer(labels1[1], 0.0);
        String[] labels2 = LiquidPredictor2.encodedStrings;
        String label1 = labels2[2];
        data.setBuffer(label1, bestDev);
        boolean feetFluid = false;
        boolean bodyFluid = false;
        if (data.getWorldCache() != null && from != null) {
            double floorX = Math.floor(from.getX());
            int fx = (int) floorX;
            int fy = (int) Math.floor(from.getY());
            int fz = (int) Math.floor(from.getZ());
            LayeredBlockView worldCache2 = data.getWorldCache();
            Material feetMat = worldCache2.getBlockType(fx, fy, fz);
            LayeredBlockView worldCache3 = data.getWorldCache();
            Material bodyMat = worldCache3.getBlockType(fx, fy + 1, fz);
            feetFluid = isFluidMaterial(feetMat, useLava);
            bodyFluid = isFluidMaterial(bodyMat, useLava);
        }
        boolean surfaceFloatFlag;
        if (feetFluid && !bodyFluid) {
            surfaceFloatFlag = true;
        } else {
            surfaceFloatFlag = false;
        }
        boolean surfaceFloat = surfaceFloatFlag;
        boolean swimNowFlag;
        if (player != null && player.isSwimming() || declaredSwim) {
            swimNowFlag = true;
        } else {
            swimNowFlag = false;
        }
        boolean swimmingNow = swimNowFlag;
        boolean grounded = data.wasLastOnGround();
        if (!grounded && data.getWorldCache() != null && from != null) {
            grounded = BlockSupport.hasSupportBelow(data.getWorldCache(), from.getX(), from.getY(), from.getZ());
        }
        double abs = Math.abs(actualY);
        double minAbs = Double.longBitsToDouble(0x8fa80ed55517a7c2L ^ 0xb036b684be92b97aL);
        double uncertaintyBase = uncertainty;
        double factor = Double.longBitsToDouble(0xf9d2c1311ecb44b2L ^ 0xc639f2022df87781L);
        double max = Math.max(minAbs, uncertaintyBase * factor);
        boolean nearZeroFlag;
        if (abs < max) {
            nearZeroFlag = true;
        } else {
            nearZeroFlag = false;
        }
        boolean nearZeroY = nearZeroFlag;
        // Count consecutive ticks of hovering at the water surface without swimming or ground support
        if (!surfaceFloat || swimmingNow) {
            data.resetConsecutiveSurfaceFloatTicks();
        } else {
            if (!grounded) {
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
        double rx = bestVec[0];
        double ry = best[1];
        double[] bestOut = best;
        double rz = bestOut[2];
        double reported = DeviationReporter.reportDeviation(rx, ry, rz, actualX, actualY, actualZ, uncertainty);
        MoveCheckResult result = new MoveCheckResult(reported, uncertainty, useLava 
                ? encodedStrings[3] : encodedStrings[4], uncertainty, true);
        final double[] bestRef = best;
        double outX = bestRef[0];
        double outY = best[1];
        double[] bestOut2 = best;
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
        if (mat == null) {
            return false;
        }
        if (lava) {
            if (mat != Material.LAVA) {
                if (!mat.name().contains(encodedStrings[5])) {
                    return false;
                }
            }
            return true;
        }
        boolean fluid;
        if (mat != Material.WATER && mat != Material.BUBBLE_COLUMN 
        		&& !mat.name().contains(encodedStrings[6])) {
            fluid = false;
        } else {
            fluid = true;
        }
        return fluid;
    }

    public static double[] step(double prevX, double prevY, double prevZ, boolean swimming, 
    		boolean sprinting, boolean lava) {
        return step(prevX, prevY, prevZ, swimming, sprinting, lava, true, null);
    }

    public static double[] step(double prevX, double prevY, double prevZ, boolean swimming, 
    		boolean sprinting, boolean lava, boolean swimmingSupported) {
        return step(prevX, prevY, prevZ, swimming, sprinting, lava, swimmingSupported, null);
    }

    public static double[] step(double prevX, double prevY, double prevZ, 
    		boolean swimming, boolean sprinting, boolean lava, 
    		boolean swimmingSupported, double[] flow) {
        return step(prevX, prevY, prevZ, swimming, sprinting, lava, swimmingSupported, flow, PhysicsMode.MODERN);
    }

    public static double[] step(double prevX, double prevY, double prevZ, boolean swimming, boolean sprinting, boolean lava, boolean swimmingSupported, double[] flow, PhysicsMode physics) {
        return step(prevX, prevY, prevZ, swimming, sprinting, lava, swimmingSupported, flow, physics, 0);
    }

    public static double[] step(double prevX, double prevY, double prevZ, 
    		boolean swimming, boolean sprinting, boolean lava, 
    		boolean swimmingSupported, double[] flow, 
    		PhysicsMode physics, int depthStrider, 
    		double moveForward, double moveStrafe, 
    		float yaw, boolean onGround) {
        PhysicsMode modeRef = physics;
        double[] base = step(prevX, prevY, prevZ, swimming, sprinting, lava, swimmingSupported, flow, modeRef, depthStrider);
        if (physics == null) {
            physics = PhysicsMode.MODERN;
        }
        double abs = Math.abs(moveForward);
        double walkThreshold = Double.longBitsToDouble(0x1b48729b9d4ac0d8L ^ 0x25595c90756c164dL);
        if (abs < walkThreshold) {
            double absStrafe = Math.abs(moveStrafe);
            if (absStrafe < Double.longBitsToDouble(0xf9b55e3a78829a05L ^ 0xc7a4703190a44c90L)) {
                return base;
            }
        }
        double yawRadians = Math.toRadians(yaw);
        double rad = yawRadians;
        double sin = Math.sin(rad);
        double cos = Math.cos(rad);
        double cosYaw = cos;
        double strafeCos = moveStrafe * cosYaw;
        double inputX = strafeCos - moveForward * sin;
        double forwardCos = moveForward * cosYaw;
        double inputZ = forwardCos + moveStrafe * sin;
        double len = Math.hypot(inputX, inputZ);
        if (len > Double.longBitsToDouble(0x3eee9917441949e9L ^ 0xffb71cac3f9f7cL)) {
            inputX /= len;
            double zTemp = inputZ;
            inputZ = zTemp / len;
        }
        double speedBase;
        if (swimming && !lava) {
            double swimSpeed = Double.longBitsToDouble(0x942ea7aa6a96f2a9L ^ 0xabbadd4b2d38e6d2L);
            double sprintFactor;
            if (sprinting) {
                sprintFactor = Double.longBitsToDouble(0x58fd78794aa909bdL ^ 0x6709b4b58665c570L);
            } else {
                sprintFactor = 1.0;
            }
            speedBase = swimSpeed * sprintFactor;
        } else {
            if (!onGround) {
                speedBase = Double.longBitsToDouble(0x1a773ca27a0a1a06L ^ 0x25e346433da40e7dL);
            } else {
                speedBase = Double.longBitsToDouble(0x6d49e0a55ee6825L ^ 0x396d0793cc77f1bfL);
            }
        }
        double speed = speedBase;
        if (!lava) {
            if (depthStrider > 0) {
                double speedKeep = speed;
                double depthFactor = Double.longBitsToDouble(0xc5c409ea85876893L ^ 0xfa073ad9b6b45ba0L);
                double depthScale = 1.0 + depthFactor * depthStrider;
                speed = speedKeep * depthScale;
            }
        }
        double baseX = base[0];
        double deltaX = inputX * speed;
        base[0] = baseX + deltaX;
        double baseZ = base[2];
        double inZ = inputZ;
        base[2] = baseZ + inZ * speed;
        double[] result = new double[3];
        result[0] = physics.clampMin(base[0]);
        result[1] = physics.clampMin(base[1]);
        PhysicsMode mode2 = physics;
        result[2] = mode2.clampMin(base[2]);
        return result;
    }

    public static double[] step(double prevX, double prevY, double prevZ, boolean swimming, boolean sprinting, boolean lava, boolean swimmingSupported, double[] flow, PhysicsMode physics, int depthStrider) {
        if (physics == null) {
            PhysicsMode mode = PhysicsMode.MODERN;
            physics = mode;
        }
        double dragValue = lava ? physics.lavaDrag : physics.waterDrag;
        double drag = dragValue;
        double waterGravity;
        if (swimmingSupported) {
            PhysicsMode modeRef = physics;
            waterGravity = modeRef.waterGravity;
        } else {
            PhysicsMode modeRef = physics;
            waterGravity = modeRef.waterGravity;
        }
        double gravity = waterGravity;
        if (!swimmingSupported) {
            double waterGravity1 = physics.waterGravity;
            double gravityFloor = Double.longBitsToDouble(0x50ce9bfe483119e0L ^ 0x6f670267d1a8807aL);
            double waterGravity2;
            if (waterGravity1 < gravityFloor) {
                waterGravity2 = physics.waterGravity;
            } else {
                waterGravity2 = Double.longBitsToDouble(0x419d569360be7f44L ^ 0x7e092c7227106b3fL);
            }
            gravity = waterGravity2;
        }
        if (lava) {
            gravity = physics.lavaGravity;
        }
        double predX = prevX * drag;
        double predZ = prevZ * drag;
        double gravityVal = gravity;
        double predY = (prevY - gravityVal) * drag;
        if (swimming && !lava) {
            if (sprinting) {
                double swimBoost = Double.longBitsToDouble(0xf40c5c8278a36edcL ^ 0xcbbd1b2c6cd98f94L);
                predY += swimBoost;
                double predXCopy = predX;
                predX = predXCopy * Double.longBitsToDouble(0x2241a663dbcb175bL ^ 0x1db1237d639afcdeL);
                predZ *= Double.longBitsToDouble(0x54710cc760644ddaL ^ 0x6b8189d9d835a65fL);
            } else {
                double predXCopy = predX;
                predX = predXCopy * Double.longBitsToDouble(0xd22af9fe62737016L ^ 0xeddae16d16cf1a69L);
                double predZCopy = predZ;
                double predZNew = predZCopy * Double.longBitsToDouble(0x72368db9a4a6f152L ^ 0x4dc6952ad01a9b2dL);
                predZ = predZNew;
            }
        } else {
            if (!lava && !swimmingSupported) {
                double predYBase = prevY - gravity;
                predY = predYBase * Double.longBitsToDouble(0x322f975e76e1fb74L ^ 0xdc60ec7ef7862eeL);
            }
        }
        if (!lava && depthStrider > 0) {
            double depthStriderHorizontalScale = EnchantmentMovement.depthStriderHorizontalScale(depthStrider, swimming, physics);
            double scale = depthStriderHorizontalScale;
            predX *= scale;
            double predZCopy2 = predZ;
            predZ = predZCopy2 * scale;
        }
        if (flow != null) {
            int length = flow.length;
            if (length >= 3) {
                double predXBase = predX;
                double flowX = flow[0];
                double newX = predXBase + flowX;
                predX = newX;
                double flowY = flow[1];
                predY += flowY;
                double predZBase = predZ;
                double newZ = predZBase + flow[2];
                predZ = newZ;
            }
        }
        double minY = Double.longBitsToDouble(0x3fd173c58618c0c5L ^ 0x803715a3e07ea6a3L);
        predY = Math.max(minY, Math.min(Double.longBitsToDouble(0x7ebb03188602c67fL ^ 0x4150302bb531f54cL), predY));
        double[] result = new double[3];
        PhysicsMode modeA = physics;
        double clampMin = modeA.clampMin(predX);
        result[0] = clampMin;
        PhysicsMode modeB = physics;
        double clampMin1 = modeB.clampMin(predY);
        result[1] = clampMin1;
        result[2] = physics.clampMin(predZ);
        return result;
    }

    private static int depthStriderLevel(Player player) {
        return EnchantmentMovement.depthStrider(player);
    }

    private static ProtocolAdapter.ProtocolProfile getProfile2(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        if (plugin != null) {
            if (plugin.getProtocolVersionAdapter() != null) {
                return plugin.getProtocolVersionAdapter().getProfile(player, data);
            }
        }
        return null;
    }

	private static boolean isLavaAt(PlayerData data, Location to) {
        if (data != null && data.getWorldCache() != null && to != null) {
            if (data.getWorldCache().getBlockType(to.getBlockX(), to.getBlockY(), to.getBlockZ()) != Material.LAVA) {
                LayeredBlockView worldCache = data.getWorldCache();
                int blockX = to.getBlockX();
                if (worldCache.getBlockType(blockX, to.getBlockY() + 1, to.getBlockZ()) != Material.LAVA) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private static double vectorLength(double x, double y, double z) {
        double xSq = x * x;
        double xySq = xSq + y * y;
        double zSq = z * z;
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
