package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;

public class ElytraCheck {
    private static final long BOOST_GRACE_MS = 7000L;
    private static final int VIOLATION_THRESHOLD = 3;
    private static final long VELOCITY_GRACE_MS = 2500L;
    private static double maxSpeedLimit;
    private static double hoverPitchLimit;
    private static double diveLimit;
    private static double climbLimit;
    private static double averageSpeed;

    // Encoded check names, alert formats and lookup keys
    private static final String[] strings =
    {
        new String(decode34(""), StandardCharsets.UTF_8),
        new String(decode34(""), StandardCharsets.UTF_8),
        new String(decode34(""), StandardCharsets.UTF_8),
        new String(decode34(""), StandardCharsets.UTF_8),
        new String(decode34(""), StandardCharsets.UTF_8),
        new String(decode34(""), StandardCharsets.UTF_8),
        new String(decode34(""), StandardCharsets.UTF_8),
        new String(decode34(""), StandardCharsets.UTF_8),
        new String(decode34(""), StandardCharsets.UTF_8),
        new String(decode34(""), StandardCharsets.UTF_8),
        new String(decode34(""), StandardCharsets.UTF_8),
        new String(decode34(""), StandardCharsets.UTF_8),
        new String(decode34(""), StandardCharsets.UTF_8),
        new String(decode34(""), StandardCharsets.UTF_8),
        new String(decode34(""), StandardCharsets.UTF_8),
        new String(decode34(""), StandardCharsets.UTF_8),
        new String(decode34(""), StandardCharsets.UTF_8),
        new String(decode34(""), StandardCharsets.UTF_8),
        new String(decode34(""), StandardCharsets.UTF_8),
        new String(decode34(""), StandardCharsets.UTF_8),
        new String(decode34(""), StandardCharsets.UTF_8),
        new String(decode34(""), StandardCharsets.UTF_8),
        new String(decode34(""), StandardCharsets.UTF_8),
        new String(decode34(""), StandardCharsets.UTF_8),
        new String(decode34(""), StandardCharsets.UTF_8)
    };

    /**
     * Checks whether the current flight looks like a genuine glide: a steady
     * descent since the start of the flight, enough distance covered and a
     * plausible glide ratio.
     */
    private static boolean isEstablishedGlide(PlayerData data, Player player) {
        double startY = data.getElytraStartY();
        double currentY = player.getLocation().getY();
        double netDescent = startY - currentY;
        long now = System.currentTimeMillis();
        long startTime = data.getElytraStartTime();
        long flightDuration = now - startTime;
        double flightSeconds = Math.max(1.0, (double) flightDuration / Double.longBitsToDouble(0x942d789f873bb13dL ^ 0xd4a2389f873bb13dL));
        double avgDescentRate = netDescent / flightSeconds;
        double distanceThisFlight = data.getElytraDistanceThisFlight();
        if (!(avgDescentRate <= Double.longBitsToDouble(0x2674420240cef772L ^ 0x19b7713173fdc441L) || distanceThisFlight <= Double.longBitsToDouble(0xa47d2d674a4b9da7L ^ 0xe4532d674a4b9da7L))) {
            double minRequired = Double.longBitsToDouble(0x571ee6ff6fc092d0L ^ 0x172ae6ff6fc092d0L);
            if (distanceThisFlight > minRequired) {
                double minDescent = Double.longBitsToDouble(0x571ff176bebe89cfL ^ 0x68fff176bebe89cfL);
                double expectedDrop = Math.max(minDescent, netDescent);
                double glideRatio = distanceThisFlight / expectedDrop;
                if (glideRatio > Double.longBitsToDouble(0x5c1ce09899a3617cL ^ 0x1c32e09899a3617cL)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public static void check(Player player, PlayerData data, Location from, Location to, Main plugin) {
        if (!plugin.isCheckEnabled(strings[0], strings[1]) && !plugin.isCheckEnabled(strings[0], strings[2])) return;

        // Landing handling while the player is not gliding
        if (!player.isGliding()) {
            if (data.wasElytraEquipped() && data.isGenuineGlideRecent(System.currentTimeMillis(), 5000L)) {
                data.setElytraLandingTime(System.currentTimeMillis());
            }
            // Track ground-touch ticks for sustained landing detection.
            // Touching the ground briefly mid-boost is normal (terrain variance),
            // but sustained grounding means the player actually landed.
            if (data.isServerOnGround()) {
                data.incrementElytraGroundTouchTicks();
            } else {
                data.setElytraGroundTouchTicks(0);
            }
            boolean sustainedGround = data.getElytraGroundTouchTicks() >= 3;
            // Only clear elytra state if sustained on ground OR long air gap.
            // Short ground touches mid-boost shouldn't reset stats.
            if (sustainedGround || System.currentTimeMillis() - data.getLastGlideTime() > 1500L) {
                resetElytraState(data);
            }
            return;
        }
        data.setElytraGroundTouchTicks(0);
        if (data.isLagSpiking() || data.isMobile() || Objects.equals(PlayerStates.gameMode(player), GameMode.SPECTATOR) || Objects.equals(PlayerStates.gameMode(player), GameMode.CREATIVE)) return;
        ItemStack chestplate = player.getInventory().getChestplate();
        if (chestplate == null || !chestplate.getType().name().contains(strings[3])) return; // Only check if player actually has elytra worn

        // Skip when the connection or the server is too unstable to judge movement
        int rawLatency = data.getPing();
        double jitter = data.getPingVariance();
        double currentTPS = plugin.getTpsMonitor() != null ? plugin.getTpsMonitor().getTPS() : 20.0;
        if (rawLatency > 400 || jitter > Double.longBitsToDouble(0x5754d4f5a8c444feL ^ 0x173dd4f5a8c444feL)
                || currentTPS < Double.longBitsToDouble(0xc037996899ec9960L ^ 0x8007996899ec9960L)) return;
        // Low ping, low jitter and healthy TPS: stricter checks may run
        boolean reliableWindow = rawLatency < 200 && jitter < Double.longBitsToDouble(0xdf552b94a8d74c0L ^ 0x4da4d2b94a8d74c0L)
                && currentTPS >= Double.longBitsToDouble(0x3371be2af35f49c3L ^ 0x73433e2af35f49c3L);
        long currentTime = System.currentTimeMillis();
        data.setWasElytraEquipped(true);
        if (player.isRiptiding()) return;

        // Exempt if player has Levitation or Slow Falling effects
        PotionEffectType levitationPotion = PotionEffectType.getByName(strings[4]);
        if (levitationPotion != null && player.hasPotionEffect(levitationPotion)) return;
        PotionEffectType slowFallingPotion = PotionEffectType.getByName(strings[5]);
        if (slowFallingPotion != null && player.hasPotionEffect(slowFallingPotion)) return;

        long lastVelocityTime = data.getLastVelocityTime();
        if (currentTime - lastVelocityTime < 2500L) {
            data.decayElytraSpeed();
            data.decayElytraHover();
            return;
        }

        long lastDamageTime = data.getLastDamageTime();
        if (currentTime - lastDamageTime < 1500L) return;

        long lastTeleportTime = data.getLastTeleportTime();
        if (currentTime - lastTeleportTime < 3000L) return;

        long lastBoostTime = data.getLastFireworkBoost();
        boolean inBoostGrace = currentTime - lastBoostTime < 7000L;

        long lastLandingTime = data.getElytraLandingTime();
        if (currentTime - lastLandingTime < 2500L) return;

        if (data.getElytraStartTime() == 0L) {
            data.setElytraStartTime(currentTime);
            data.setElytraStartY(to.getY());
            return;
        }

        long glideTime = currentTime - data.getElytraStartTime();

        // Restart the glide window when one of the listed blocks is close by
        if (hasNearbyBlock(player)) {
            data.setElytraStartTime(currentTime);
            data.setElytraStartY(to.getY());
            return;
        }

        double dx = to.getX() - from.getX();
        double dy = to.getY() - from.getY();
        double dz = to.getZ() - from.getZ();
        double horizontalSpeed = Math.sqrt(dx * dx + dz * dz);
        double speed = Math.sqrt(dx * dx + dy * dy + dz * dz);
        float currentPitch = to.getPitch();
        data.incrementElytraTicksWithoutBoost();
        data.addElytraDistance(horizontalSpeed);
        recordMovement(data, horizontalSpeed, dy, currentPitch, currentTime);

        boolean nearGround = isNearGround(player);

        checkBufferedDive(player, data, horizontalSpeed, dy, currentPitch, inBoostGrace, reliableWindow, nearGround, plugin);

        boolean currentlyDiving = currentPitch > Float.intBitsToFloat(0xeba1a4d7 ^ 0xaa51a4d7);
        if (currentlyDiving) {
            // Accumulate dive momentum while actually falling
            if (dy < Double.longBitsToDouble(0x5c5d0f9c8dfb550dL ^ 0xe38e3cafbec8663eL)) {
                data.addElytraMomentum(Math.abs(dy) * Double.longBitsToDouble(0xd4011f4815a32e4fL ^ 0xebe22c7b26901d7cL));
            }
        }
        double momentum = data.getElytraMomentum();
        if (momentum > 0.0) {
            data.decayElytraMomentum();
        }
        checkHoverSpeed(player, data, horizontalSpeed, dy, currentPitch, inBoostGrace, glideTime, plugin);
        checkSustainedHover(player, data, horizontalSpeed, dy, currentPitch, inBoostGrace, glideTime, plugin);
        if (glideTime < 3000L) return;

        // Compare rotation with the previous tick to detect turning
        float currentYaw = to.getYaw();
        float lastYaw = data.getLastElytraYaw();
        float lastPitch = data.getLastElytraPitch();
        data.setLastElytraYaw(currentYaw);
        data.setLastElytraPitch(currentPitch);
        float yawChange = currentYaw - lastYaw;
        while (yawChange > Float.intBitsToFloat(0xbf24b857 ^ 0xfc10b857)) {
            yawChange -= Float.intBitsToFloat(0x861f7c8b ^ 0xc5ab7c8b);
        }
        while (yawChange < Float.intBitsToFloat(0x13315d21 ^ 0xd0055d21)) {
            yawChange += Float.intBitsToFloat(0x65aab2f ^ 0x45eeab2f);
        }
        yawChange = Math.abs(yawChange);
        float pitchDelta = Math.abs(currentPitch - lastPitch);
        boolean isTurning = yawChange > Float.intBitsToFloat(0x3897ab29 ^ 0x79e7ab29)
                || pitchDelta > Float.intBitsToFloat(0x10669380 ^ 0x51469380);
        boolean isSharpTurn = yawChange > Float.intBitsToFloat(0x2be11c1c ^ 0x69ed1c1c)
                || pitchDelta > Float.intBitsToFloat(0x44789c33 ^ 0x5b09c33);

        // Speed cap: base value plus latency, momentum, boost, dive, turn and ground allowances
        double maxSpeed = Double.longBitsToDouble(0x54d4392ee00bc223L ^ 0x14d10a1dd338f110L);
        if (rawLatency > 200) {
            maxSpeed += Double.longBitsToDouble(0x160c89bf75a78fdL ^ 0x3e9c04573b96b430L);
        } else if (rawLatency > 150) {
            maxSpeed += Double.longBitsToDouble(0x2c8c39b3ba37e5cdL ^ 0x137f0a808904d6feL);
        } else if (rawLatency > 100) {
            maxSpeed += Double.longBitsToDouble(0x2f57f1addd716189L ^ 0x10be683444e8f813L);
        } else if (rawLatency > 50) {
            maxSpeed += Double.longBitsToDouble(0x71fb539ef71292c1L ^ 0x4e22ca076e8b0b5bL);
        }
        maxSpeed += momentum * Double.longBitsToDouble(0x52693a8c7cc5e701L ^ 0x6d9a09bf4ff6d432L);
        if (inBoostGrace) {
            maxSpeed += Double.longBitsToDouble(0xbd74e4220297e54dL ^ 0xfd70e4220297e54dL);
        }
        if (currentlyDiving) {
            maxSpeed += Double.longBitsToDouble(0x9344a22715f100b2L ^ 0xd344a22715f100b2L);
        }
        if (isTurning) {
            maxSpeed += Double.longBitsToDouble(0xdc3feef09fcb8477L ^ 0xe3c98896f9ade211L);
        }
        if (nearGround) {
            maxSpeed += 1.0;
        }
        if (isSharpTurn) {
            maxSpeed += Double.longBitsToDouble(0x9598543920d7d694L ^ 0xaa76ec68cb52c82cL);
            data.decayElytraSpeed();
            return;
        }
        if (speed > maxSpeed) {
            data.incrementElytraSpeedViolations();
            if (data.getElytraSpeedViolations() >= 3) {
                plugin.sendAlert(player, strings[6], String.format(strings[7], speed, maxSpeed, data.getElytraSpeedViolations()), null);
                data.setElytraSpeedViolations(2);
            }
        } else {
            data.decayElytraSpeed();
        }

        checkNoGravity(player, data, horizontalSpeed, dy, currentPitch, inBoostGrace, reliableWindow, plugin);
        checkStallFlight(player, data, horizontalSpeed, dy, currentPitch, inBoostGrace, nearGround, plugin);
        checkSpeedFlight(player, data, horizontalSpeed, dy, currentPitch, inBoostGrace, plugin);

        // Stationary hover detection
        if (!inBoostGrace) {
            checkStationaryHover(player, data, horizontalSpeed, plugin);
        }
    }

    private static void recordMovement(PlayerData data, double hSpeed, double dy, float pitch, long time) {
        data.addElytraMovement(hSpeed, dy, pitch, time);
    }

    /**
     * Hover detection: level flight with almost no vertical movement.
     */
    private static void checkHoverSpeed(Player player, PlayerData data, double hSpeed, double dy,
                                        float pitch, boolean onCooldown, long glideTime, Main plugin) {
        if (onCooldown) return;
        if (glideTime < 1000L) return;
        if (data.getElytraTicksWithoutBoost() < 10) return;
        List<MovementSample> recent = data.getRecentElytraMovements(12);
        if (recent.size() < 10) return; // need enough samples for reliable ratio
        // Count near-zero vertical deltas
        long hoverTicks = recent.stream().filter(m -> Math.abs(m.yDelta) < Double.longBitsToDouble(0x901420b2a9e15b4dL ^ 0xaf8a98e3426445f5L)).count();
        // Count near-horizontal pitch
        long hoverPitchTicks = recent.stream().filter(m -> Math.abs(m.pitch) < Float.intBitsToFloat(0x8e1af34c ^ 0xcfbaf34c)).count();
        double avgH = recent.stream().mapToDouble(m -> m.hSpeed).average().orElse(0.0);
        // Current tick must show the same pattern
        boolean currentEvidence = Math.abs(dy) < Double.longBitsToDouble(0xa92c5f1c28f318faL ^ 0x96b2e74dc3760642L)
                && hSpeed > Double.longBitsToDouble(0x8eaa147fbb75a7bdL ^ 0xb179274c8846948eL)
                && Math.abs(pitch) < Float.intBitsToFloat(0xa3ce0568 ^ 0xe26e0568);
        // At least 9 of 12 ticks flat and 8 of 12 at level pitch
        if (hoverTicks >= 9L && hoverPitchTicks >= 8L
                && avgH > Double.longBitsToDouble(0x5128e93ffa6724f0L ^ 0x6efe8f599c014296L) && currentEvidence) {
            data.incrementElytraHoverViolations();
            if (data.getElytraHoverViolations() >= 3) {
                plugin.sendAlert(player, strings[6], String.format(strings[8], avgH, hoverTicks, data.getElytraTicksWithoutBoost()), null);
                data.setElytraHoverViolations(2); // 2 after flag for faster re-confirm
            }
        }
    }

    /**
     * Buffered detection of a locked nose-down pitch that does not produce
     * the expected descent. Only runs on a reliable connection.
     */
    private static void checkBufferedDive(Player player, PlayerData data, double hSpeed, double dy,
                                           float pitch, boolean onCooldown, boolean reliableWindow,
                                           boolean nearGround, Main plugin) {
        if (!reliableWindow || onCooldown) {
            data.decrementBuffer(strings[9], Double.longBitsToDouble(0x851be63e8d5b4f96L ^ 0xbacbe63e8d5b4f96L));
            return;
        }

        if (data.getElytraTicksWithoutBoost() < 12) {
            data.decrementBuffer(strings[9], Double.longBitsToDouble(0x851be63e8d5b4f96L ^ 0xbacbe63e8d5b4f96L));
            return;
        }

        List<MovementSample> recent = data.getRecentElytraMovements(14);
        if (recent.size() < 10) return;

        // Ticks inside the locked pitch band
        long pitchTicks = recent.stream()
                .filter(m -> m.pitch >= Float.intBitsToFloat(0xe019e6c0 ^ 0xa209e6c0) && m.pitch <= Float.intBitsToFloat(0x4928c527 ^ 0xb18c527))
                .count();
        // Ticks in the dive band that barely lose height
        long suppressedDiveTicks = recent.stream()
                .filter(m -> m.pitch >= Float.intBitsToFloat(0x385cd6e0 ^ 0x7a4cd6e0) && m.pitch <= Float.intBitsToFloat(0x61616b1 ^ 0x442616b1)
                        && m.yDelta > Double.longBitsToDouble(0x65cb668c55fffe64L ^ 0xda733767d0e14636L))
                .count();
        double avgY = recent.stream().mapToDouble(m -> m.yDelta).average().orElse(0.0);
        double avgH = recent.stream().mapToDouble(m -> m.hSpeed).average().orElse(0.0);
        double minPitch = recent.stream().mapToDouble(m -> m.pitch).min().orElse(0.0);
        double maxPitch = recent.stream().mapToDouble(m -> m.pitch).max().orElse(Double.longBitsToDouble(0xb522397914aa2b74L ^ 0xf574b97914aa2b74L));

        boolean constantPitch = pitchTicks >= 9L
                && maxPitch - minPitch <= Double.longBitsToDouble(0x482f1985d6657da8L ^ 0x8231985d6657da8L);
        boolean noDescent = suppressedDiveTicks >= 7L
                && avgY > Double.longBitsToDouble(0x853b5fea770619feL ^ 0x3a8e9d652b2eec3dL);

        // Current tick must confirm the pattern
        boolean currentEvidence = pitch >= Float.intBitsToFloat(0xee759e2c ^ 0xac659e2c)
                && pitch <= Float.intBitsToFloat(0x2fce9b64 ^ 0x6dfe9b64)
                && dy > Double.longBitsToDouble(0xde1e3b3a33152b0eL ^ 0x61a66ad1b60b935cL)
                && hSpeed > Double.longBitsToDouble(0x23b93d0f1e215421L ^ 0x1c77855ef5a44a99L);

        if (constantPitch && noDescent && currentEvidence
                && avgH > Double.longBitsToDouble(0x11096964bf694465L ^ 0x2ed882e1a1d11589L)) {
            // Near the ground the buffer grows by a different amount
            double bufferAdd = nearGround ? Double.longBitsToDouble(0xf61fefbe55fbf415L ^ 0xc9e989d8339d9273L) : 1.0;
            data.incrementBuffer(strings[9], bufferAdd);
            if (data.getBuffer(strings[9]) >= Double.longBitsToDouble(0xd084508805fef95cL ^ 0x908a36ee63989f3aL)) {
                plugin.sendAlert(player, strings[6], String.format(strings[10], pitch, avgY, avgH, nearGround), null);
                data.setBuffer(strings[9], Double.longBitsToDouble(0x17cc3af36c391cc2L ^ 0x2830f63fa0f5d00fL));
            }
            return;
        }

        // Pattern not present — decay
        data.decrementBuffer(strings[9], Double.longBitsToDouble(0x980149e02fb06f3eL ^ 0xa7d72f8649d60958L));
    }

    /**
     * Sustained level hover detection: after a boost has worn off, the player
     * keeps flying level without ever losing height.
     */
    private static void checkSustainedHover(Player player, PlayerData data, double hSpeed, double dy,
                                             float pitch, boolean onCooldown, long glideTime, Main plugin) {
        if (onCooldown || glideTime < 1200L) return;

        // Only run if sustained flight without boost
        if (data.getElytraTicksWithoutBoost() < 20) return;
        // Bypass for players affected by wind charges
        if (data.isWindChargeExempt()) return;
        List<MovementSample> recent = data.getRecentElytraMovements(12);
        if (recent.size() < 10) return;
        double avgDy = recent.stream().mapToDouble(m -> m.yDelta).average().orElse(0.0);
        // Lowest vertical delta in the window
        double peakDy = recent.stream().mapToDouble(m -> m.yDelta).min().orElse(0.0);
        double avgH = recent.stream().mapToDouble(m -> m.hSpeed).average().orElse(0.0);
        long levelPitchTicks = recent.stream()
                .filter(m -> Math.abs(m.pitch) < Float.intBitsToFloat(0x6b9bc0d2 ^ 0x2a53c0d2)).count();
        double momentum = data.getElytraMomentum();
        // Current tick must confirm the pattern
        boolean currentEvidence = dy > Double.longBitsToDouble(0xe693b59ef05882e9L ^ 0xd90d0dcf1bdd9c51L)
                && hSpeed > Double.longBitsToDouble(0xbe6c8c869da35605L ^ 0x81bfbfb5ae906536L)
                && Math.abs(pitch) < Float.intBitsToFloat(0x388fdb36 ^ 0x7947db36);
        if (peakDy > 0.0
                && avgDy > Double.longBitsToDouble(0xfe77c014387cbcf0L ^ 0xc1d3baf57fd2a88bL)
                && avgH > Double.longBitsToDouble(0xfcd1e08d6249ba8cL ^ 0xc302d3be517a89bfL) && levelPitchTicks >= 8L
                && momentum < Double.longBitsToDouble(0x3f6566e441b110d5L ^ 0x8566e441b110d5L) && currentEvidence) {
            data.incrementElytraHoverViolations();
            if (data.getElytraHoverViolations() >= 3) {
                String alertCheck = strings[6];
                Object[] values = new Object[4];
                values[0] = avgDy;
                values[1] = avgH;
                values[2] = momentum;
                values[3] = data.getElytraTicksWithoutBoost();
                plugin.sendAlert(player, alertCheck, String.format(strings[11], values), null);
                data.setElytraHoverViolations(2);
            }
        }
    }

    /**
     * No-gravity detection: fast, level flight with almost constant vertical
     * movement that does not fall. Only runs on a reliable connection.
     */
    private static void checkNoGravity(Player player, PlayerData data, double hSpeed, double dy,
                                        float pitch, boolean onCooldown, boolean reliableWindow, Main plugin) {
        if (!reliableWindow || onCooldown) return;
        if (data.getElytraTicksWithoutBoost() < 20) return;
        List<MovementSample> recent = data.getRecentElytraMovements(18);
        if (recent.size() < 14) return;

        // Statistical profile over the window
        double avgH = recent.stream().mapToDouble(m -> m.hSpeed).average().orElse(0.0);
        double avgY = recent.stream().mapToDouble(m -> m.yDelta).average().orElse(0.0);
        double maxH = recent.stream().mapToDouble(m -> m.hSpeed).max().orElse(0.0);
        double minY = recent.stream().mapToDouble(m -> m.yDelta).min().orElse(0.0);
        double yVariance = recent.stream().mapToDouble(m -> { double d = m.yDelta - avgY; return d * d; }).average().orElse(1.0);
        long nonFallTicks = recent.stream().filter(m -> m.yDelta > Double.longBitsToDouble(0x196b8cafa01f0fb0L ^ 0xa6f9e2382d50d08bL)).count();
        long stableTicks = recent.stream().filter(m -> Math.abs(m.yDelta - avgY) < Double.longBitsToDouble(0xd15ea78330076913L ^ 0xeec73e1aa99ef089L)).count();
        long levelPitchTicks = recent.stream().filter(m -> Math.abs(m.pitch) < Float.intBitsToFloat(0x7852ec07 ^ 0x39c2ec07)).count();
        long noDiveTicks = recent.stream().filter(m -> m.pitch < Float.intBitsToFloat(0x8b653f73 ^ 0xca853f73)).count();

        boolean controlledNoGravity = avgH > Double.longBitsToDouble(0x947cbca45ef5fc23L ^ 0xaba65de3f0e186c2L)
                && maxH > Double.longBitsToDouble(0x5a5e4d2fb1fb6ee3L ^ 0x65bfd4b62862f779L)
                && avgY > Double.longBitsToDouble(0x6ed050ae8751e0d4L ^ 0xd158c3da3b3b9e2eL)
                && minY > Double.longBitsToDouble(0x7f844e0fd3217656L ^ 0xc0377d3ce0124565L)
                && yVariance < Double.longBitsToDouble(0x77b16059ab94228L ^ 0x3828bf2faaec7049L)
                && nonFallTicks >= 11L
                && stableTicks >= 10L
                && levelPitchTicks >= 10L
                && noDiveTicks >= 12L;

        // Current tick must confirm the pattern
        boolean currentEvidence = hSpeed > Double.longBitsToDouble(0xdbd96d757a958230L ^ 0xe4013c9eff8b3a62L)
                && dy > Double.longBitsToDouble(0x63e0d273a3ca83ecL ^ 0xdc6c7e7b92ec6a95L)
                && Math.abs(pitch) < Float.intBitsToFloat(0x4361978e ^ 0x2d1978e);

        // A genuine glide history exempts the player
        boolean establishedGlide = isEstablishedGlide(data, player);

        if (controlledNoGravity && currentEvidence && !establishedGlide) {
            data.incrementElytraHoverViolations();
            data.incrementElytraSpeedViolations();

            if (data.getElytraHoverViolations() >= 3 || data.getElytraSpeedViolations() >= 4) {
                String alertCheck = strings[6];
                String alertFormat = strings[21];
                Object[] values = new Object[4];
                values[0] = avgH;
                values[1] = avgY;
                values[2] = yVariance;
                values[3] = data.getElytraTicksWithoutBoost();
                plugin.sendAlert(player, alertCheck, String.format(alertFormat, values), null);
                data.setElytraHoverViolations(2);
                data.setElytraSpeedViolations(2);
            }
        }
    }

    /**
     * Speed flight — sustained fast flight long after the last boost without
     * the descent a normal glide needs.
     */
    private static void checkSpeedFlight(Player player, PlayerData data, double hSpeed, double dy,
                                          float pitch, boolean onCooldown, Main plugin) {
        if (onCooldown) return;
        if (data.getElytraTicksWithoutBoost() < 80) return;

        List<MovementSample> recent = data.getRecentElytraMovements(24);
        if (recent.size() < 18) return;

        // Statistical profile
        double avgHSpeed = recent.stream().mapToDouble(m -> m.hSpeed).average().orElse(0.0);
        double avgDy = recent.stream().mapToDouble(m -> m.yDelta).average().orElse(0.0);
        double maxHSpeed = recent.stream().mapToDouble(m -> m.hSpeed).max().orElse(0.0);
        double minDy = recent.stream().mapToDouble(m -> m.yDelta).min().orElse(0.0);
        long fastTicks = recent.stream().filter(m -> m.hSpeed > Double.longBitsToDouble(0x97f4da781198994dL ^ 0xa806bc1e77feff2bL)).count();
        long levelPitchTicks = recent.stream().filter(m -> Math.abs(m.pitch) < Float.intBitsToFloat(0x5da84ab5 ^ 0x1c284ab5)).count();
        long nonFallTicks = recent.stream().filter(m -> m.yDelta > Double.longBitsToDouble(0x4f0373bfb1c50934L ^ 0xf0a47982c166de3eL)).count();
        long stableDyTicks = recent.stream().filter(m -> Math.abs(m.yDelta - avgDy) < Double.longBitsToDouble(0x972e2f60d62823d5L ^ 0xa88fc4e5c8907239L)).count();

        boolean efficientCruise = avgHSpeed > Double.longBitsToDouble(0xfa952e3e236ba09aL ^ 0xc565e2f2efa76c57L)
                && fastTicks >= 10L && nonFallTicks >= 14L && levelPitchTicks >= 12L;
        boolean flatBoostlessSpeed = avgHSpeed > Double.longBitsToDouble(0x130ac19c2245e496L ^ 0x2ce916961f354741L)
                && avgDy > Double.longBitsToDouble(0x579b067dbee4192bL ^ 0xe80968ea33abc610L)
                && stableDyTicks >= 14L
                && Math.abs(pitch) < Float.intBitsToFloat(0x3fc4eb52 ^ 0x7e64eb52);
        // Current tick: fast, not falling, near-level pitch
        boolean currentPush = hSpeed > Double.longBitsToDouble(0xe0d1d57530e13705L ^ 0xdf3d19b9fc2dfbc8L)
                && dy > Double.longBitsToDouble(0x951c971e23ae0ce8L ^ 0x2abb9d23530ddbe2L)
                && Math.abs(pitch) < Float.intBitsToFloat(0xe575c9dd ^ 0xa4c5c9dd);
        boolean notDiving = minDy > Double.longBitsToDouble(0x6cf1c5c1dd4b1fefL ^ 0xd336cffcade8c8e5L);

        boolean establishedGlide = isEstablishedGlide(data, player);
        if (!efficientCruise && !flatBoostlessSpeed && !currentPush) {
            data.decayElytraSpeed();
            return;
        }
        if (!notDiving || establishedGlide) {
            data.decayElytraSpeed();
            return;
        }

        data.incrementElytraSpeedViolations();
        data.incrementElytraHoverViolations();

        // Higher threshold than the other checks
        if (data.getElytraSpeedViolations() >= 4) {
            String speedType = efficientCruise ? strings[17] : flatBoostlessSpeed ? strings[18] : strings[19];
            String alertCheck = strings[6];
            String alertFormat = strings[20];
            Object[] values = new Object[5];
            values[0] = speedType;
            values[1] = avgHSpeed;
            values[2] = maxHSpeed;
            values[3] = avgDy;
            values[4] = data.getElytraTicksWithoutBoost();
            plugin.sendAlert(player, alertCheck, String.format(alertFormat, values), null);
            data.setElytraSpeedViolations(2);
        }
    }

    /**
     * Stall flight — long after the last boost the player keeps climbing or
     * cruising level instead of gliding down.
     */
    private static void checkStallFlight(Player player, PlayerData data, double hSpeed, double dy,
                                          float pitch, boolean onCooldown, boolean nearGround, Main plugin) {
        if (onCooldown) return;
        if (data.getElytraTicksWithoutBoost() < 80) return;

        List<MovementSample> recent = data.getRecentElytraMovements(12);
        if (recent.size() < 8) return;

        double avgDy = recent.stream().mapToDouble(m -> m.yDelta).average().orElse(0.0);
        double avgH = recent.stream().mapToDouble(m -> m.hSpeed).average().orElse(0.0);
        long risingTicks = recent.stream().filter(m -> m.yDelta > Double.longBitsToDouble(0xfdf3d89adda698c2L ^ 0xc252331fc31ec92eL)).count();
        long noFallTicks = recent.stream().filter(m -> m.yDelta > Double.longBitsToDouble(0x7363b572d7e9acf0L ^ 0xccfa2ceb4e70356aL)).count();
        long levelPitchTicks = recent.stream().filter(m -> Math.abs(m.pitch) < Float.intBitsToFloat(0x53eee80f ^ 0x124ee80f)).count();

        // Stored dive momentum allows some height to be regained
        double storedDiveMomentum = data.getElytraMomentum();
        double momentumTolerance = storedDiveMomentum * Double.longBitsToDouble(0x24af165e48ea2cb7L ^ 0x1b768fc7d173b52dL);
        boolean establishedGlide = isEstablishedGlide(data, player);
        // Near the ground more rising ticks are required
        long climbRequirement = nearGround ? 7L : 5L;

        boolean climbPattern = risingTicks >= climbRequirement
                && avgH > Double.longBitsToDouble(0x6798d2e60dc67e9eL ^ 0x584eb4806ba018f8L)
                && avgDy > -momentumTolerance;
        boolean poweredCruise = !establishedGlide
                && noFallTicks >= 7L
                && avgH > Double.longBitsToDouble(0xe3977f3535d9e49dL ^ 0xdc77dce23fe49439L)
                && levelPitchTicks >= 6L
                && avgDy > Double.longBitsToDouble(0xb86fad770844ac9fL ^ 0x7c634ee91dd3505L) - momentumTolerance;
        boolean currentSuspicious = dy > momentumTolerance
                && hSpeed > Double.longBitsToDouble(0x212545d56e3c57e3L ^ 0x1ef98919a2f09b2eL)
                && Math.abs(pitch) < Float.intBitsToFloat(0x983a619a ^ 0xd94a619a);

        if (climbPattern || poweredCruise || currentSuspicious) {
            data.incrementElytraHoverViolations();
            if (data.getElytraHoverViolations() >= 3) {
                String stallType = climbPattern ? strings[13] : poweredCruise ? strings[14] : strings[15];
                String alertCheck = strings[6];
                String alertFormat = strings[16];
                Object[] values = new Object[4];
                values[0] = stallType;
                values[1] = avgDy;
                values[2] = avgH;
                values[3] = data.getElytraTicksWithoutBoost();
                plugin.sendAlert(player, alertCheck, String.format(alertFormat, values), null);
                data.setElytraHoverViolations(2);
            }
        } else {
            data.decayElytraHover();
        }
    }

    /**
     * Stationary hover detection: almost no vertical movement over a long
     * window while every sample is at level pitch.
     */
    private static void checkStationaryHover(Player player, PlayerData data, double hSpeed, Main plugin) {
        List<MovementSample> recent = data.getRecentElytraMovements(20);
        if (recent.size() < 15) return;

        long stableTicks = recent.stream()
                .filter(m -> Math.abs(m.yDelta) < Double.longBitsToDouble(0x76c744bc16738484L ^ 0x49552a2b9b3c5bbfL))
                .count();
        boolean isHovering = stableTicks >= 11L
                && hSpeed > Double.longBitsToDouble(0xd1f6827267c2352bL ^ 0xee171bebfe5bacb1L);
        boolean allLookingLevel = recent.stream()
                .allMatch(m -> Math.abs(m.pitch) < Float.intBitsToFloat(0xc4e305ca ^ 0x857305ca));

        if (isHovering && allLookingLevel) {
            data.incrementElytraHoverViolations();
            if (data.getElytraHoverViolations() >= 3) {
                double avgDy = recent.stream().mapToDouble(m -> m.yDelta).average().orElse(0.0);
                String alertCheck = strings[6];
                String alertFormat = strings[12];
                Object[] values = new Object[3];
                values[0] = stableTicks;
                values[1] = avgDy;
                values[2] = hSpeed;
                plugin.sendAlert(player, alertCheck, String.format(alertFormat, values), null);
                data.setElytraHoverViolations(2);
            }
        } else {
            data.decayElytraHover();
        }
    }

    /**
     * Checks whether any block within two blocks of the player has a material
     * name containing one of the listed fragments.
     */
    private static boolean hasNearbyBlock(Player player) {
        Location loc = player.getLocation();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    Material type = loc.getWorld().getBlockAt(loc.getBlockX() + dx, loc.getBlockY() + dy, loc.getBlockZ() + dz).getType();
                    Material mat = type;
                    if (!mat.name().contains(strings[22]) && !mat.name().contains(strings[23]) && !mat.name().contains(strings[24])) continue;
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isNearGround(Player player) {
        Location loc = player.getLocation();
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                for (int y = 0; y <= 3; y++) {
                    Material below = loc.getWorld().getBlockAt(loc.getBlockX() + x, loc.getBlockY() - y, loc.getBlockZ() + z).getType();
                    if (below.isSolid()) return true;
                }
            }
        }
        return false;
    }

    private static void resetElytraState(PlayerData data) {
        data.setElytraStartTime(0L);
        data.setElytraTicksWithoutBoost(0);
        data.setElytraDistanceThisFlight(0.0);
        data.setElytraBoostCount(0);
        data.setLastElytraSpeed(0.0);
        data.setElytraInvalidPitchTicks(0);
        data.resetElytraConsecutiveBoosts();
        data.setWasElytraEquipped(false);
        data.setElytraMomentum(0.0);
        data.setElytraSpeedViolations(0);
        data.setElytraHoverViolations(0);
        data.setBuffer(strings[9], 0.0);
        data.setElytraGroundTouchTicks(0);
        data.clearElytraMovements();
    }

    // XORs the Base64-decoded bytes with a fixed pseudo-random 16-byte keystream
    private static byte[] decode34(String s) {
        byte[] d = Base64.getDecoder().decode(s);
        int n = d.length;
        byte[] k = new byte[16];
        int seed = 520236170;
        for (int j = 0; j < 16; j++) {
            seed = seed * 1103515245 + 12345;
            k[j] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < n; i++) {
            d[i] = (byte) (d[i] ^ k[i % 16]);
        }
        return d;
    }
}
