package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public final class ElytraFlight extends Check {

    private boolean wasGliding;
    private int speedTicks;
    private int heightTicks;
    private int glideTicks;
    private int speedStreak;
    private int heightStreak;

    public ElytraFlight(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        return decodedStrings[0];
    }

    @Override
    public String category() {
        return decodedStrings[1];
    }

    @Override
    public EvidenceLevel evidence() {
        return EvidenceLevel.HARD;
    }

    @Override
    public CheckTier tier() {
        return CheckTier.LEGACY;
    }

    @Override
    public void onPostPrediction(PredictionResult ctx) {
        if (plugin() == null) {
            return;
        }
        if (data == null) {
            return;
        }
        Player player = player();
        MoveContext frame = data.lastMoveFrame();
        MovementProcessor processor = plugin().getMovementProcessor();
        if (player == null || frame == null || processor == null || frame.lowTps) {
            return;
        }
        if (frame.motion == null || frame.event == null) {
            return;
        }
        if (plugin().isCheckEnabled(decodedStrings[1], decodedStrings[0])) {
            processor.handleElytraCheck(player, data, frame.motion, frame.event);
        }
        if (frame.from != null && frame.to != null && player.isGliding()) {
            try {
                ElytraCheck2.process(player, data, frame.from, frame.to);
            } catch (Throwable ignored) {
            }
        }
        if (frame.from != null && frame.to != null && MovementHeuristics.packetPipelineMovementActive(plugin())) {
            ElytraCheck.check(player, data, frame.from, frame.to, plugin());
        }
        if (!player.isGliding() && !player.isOnGround() && !player.isInWater()
                && data.getAirTicks() >= 10
                && frame.motion.getY() < Double.longBitsToDouble(0x5e70e00287ebab86L ^ 0xe1e49ae3c045bffdL)
                && frame.motion.getY() > Double.longBitsToDouble(0x2094c0e83b1c68c9L ^ 0x9f53cad54bbfbfc3L)
                && !player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                && !player.hasPotionEffect(PotionEffectType.LEVITATION)) {
            data.incrementBuffer(decodedStrings[2], Double.longBitsToDouble(0x86d09de9ce23dffcL ^ 0xb923aedafd10eccfL));
            if (data.getBuffer(decodedStrings[2]) >= Double.longBitsToDouble(0xda9dbefa40950814L ^ 0x9a95befa40950814L)) {
                plugin().sendAlert(player, decodedStrings[3],
                        String.format(decodedStrings[4], frame.motion.getY(), data.getAirTicks()),
                        frame.event);
                data.setBuffer(decodedStrings[2], Double.longBitsToDouble(0x138deaee50714dc5L ^ 0x2c6b8c8836172ba3L));
            }
        }
        checkGlideState(player, data, frame.motion, frame.event);
        checkGlideMotion(player, data, frame, ctx);
    }

    private void checkGlideState(Player player, PlayerData data, Vector motion, Event event) {
        if (!player.isGliding()) {
            double speedBuffer = data.getBuffer(decodedStrings[5]);
            data.setBuffer(decodedStrings[5], Math.max(0.0, speedBuffer - Double.longBitsToDouble(0x4fd02699b33706d4L ^ 0x7039bf002aae9f4eL)));
            double heightBuffer = data.getBuffer(decodedStrings[6]);
            data.setBuffer(decodedStrings[6], Math.max(0.0, heightBuffer - Double.longBitsToDouble(0x8b179c402b45e7f4L ^ 0xb4fe05d9b2dc7e6eL)));
            data.decrementBuffer(decodedStrings[7], Double.longBitsToDouble(0x947dbb6fa7ca6e33L ^ 0xab9dbb6fa7ca6e33L));
            return;
        }
        double dx = motion.getX();
        double dz = motion.getZ();
        double dh = Math.hypot(dx, dz);
        double dy = motion.getY();
        boolean recentBoost = System.currentTimeMillis() - data.getLastRealFireworkBoost()
                < 2200L;

        if (recentBoost) {
            data.decrementBuffer(decodedStrings[5], Double.longBitsToDouble(0xce7631a38687efb8L ^ 0xf19fa83a1f1e7622L));
            data.decrementBuffer(decodedStrings[6], Double.longBitsToDouble(0x72a0c37bda365136L ^ 0x4d495ae243afc8acL));
            return;
        }

        if (dh > Double.longBitsToDouble(0xf9a35767b759666aL ^ 0xc6453101d13f000cL)
                && Math.abs(player.getLocation().getPitch()) < Float.intBitsToFloat(0x8913458e ^ 0xcb1f458e)) {
            data.incrementBuffer(decodedStrings[5], Double.longBitsToDouble(0xe45f5f09087399fdL ^ 0xdb8393c5c4bf5530L));
        } else {
            data.decrementBuffer(decodedStrings[5], Double.longBitsToDouble(0xdd14257d281f1623L ^ 0xe2c4257d281f1623L));
        }

        if (Math.abs(dy) > Double.longBitsToDouble(0xea9bac79c09681baL ^ 0xd52a47fcde2ed056L)
                && Math.abs(player.getLocation().getPitch()) < Float.intBitsToFloat(0x24d1a1ac ^ 0x6521a1ac)) {
            data.incrementBuffer(decodedStrings[6], Double.longBitsToDouble(0x4ec365b14d3735dbL ^ 0x711503d72b5153bdL));
        } else {
            data.decrementBuffer(decodedStrings[6], Double.longBitsToDouble(0x4e5eed570eb71daL ^ 0x3b35eed570eb71daL));
        }

        if (data.getAirTicks() <= 2
                && (dh > Double.longBitsToDouble(0x8418002699d43bbfL ^ 0xbbd199bf004da225L)
                || dy > Double.longBitsToDouble(0xd9c2bf1b865bdd0fL ^ 0xe67c074a6ddec3b7L))) {
            data.incrementBuffer(decodedStrings[7], Double.longBitsToDouble(0x6aad0f6038954a0dL ^ 0x55550f6038954a0dL));
            double score = data.getBuffer(decodedStrings[7]);
            if (score >= Double.longBitsToDouble(0xf56e9746a120e604L ^ 0xb56a9746a120e604L)) {
                Main main = plugin();
                String string = decodedStrings[8];
                String string1 = decodedStrings[9];
                Object[] objectColumn = new Object[3];
                objectColumn[0] = dh;
                objectColumn[1] = dy;
                objectColumn[2] = data.getAirTicks();
                main.sendAlert(player, string, String.format(string1, objectColumn),
                        event instanceof Cancellable cancellable ? cancellable : null);
                data.setBuffer(decodedStrings[7], Double.longBitsToDouble(0xd21f1684d576a94aL ^ 0xedff1684d576a94aL));
            }
        } else {
            data.decrementBuffer(decodedStrings[7], Double.longBitsToDouble(0xba849122f48c791fL ^ 0x8552f74492ea1f79L));
        }
    }

    private void checkGlideMotion(Player player, PlayerData data, MoveContext frame, PredictionResult ctx) {
        if (!player.isGliding() || plugin() == null) {
            wasGliding = player.isGliding();
            speedTicks = 0;
            heightTicks = 0;
            glideTicks = 0;
            speedStreak = 0;
            heightStreak = 0;
            return;
        }
        if (!plugin().isCheckEnabled(decodedStrings[1], decodedStrings[0])) {
            wasGliding = true;
            return;
        }
        FrameHistory.Frame cur = data.clientDeltaHistory().latest();
        FrameHistory.Frame prev = data.clientDeltaHistory().get(1);
        if (cur == null || prev == null) {
            wasGliding = true;
            return;
        }
        double dh = Math.hypot(cur.clientDx, cur.clientDz);
        double horizontalProg = dh - Math.hypot(prev.clientDx, prev.clientDz);
        float yaw = player.getLocation().getYaw();
        double yawRad = Math.toRadians(yaw);
        double forwardX = -Math.sin(yawRad);
        double forwardZ = Math.cos(yawRad);
        double forwardAccel = (cur.clientDx - prev.clientDx) * forwardX + (cur.clientDz - prev.clientDz) * forwardZ;
        double accelY = cur.clientDy - prev.clientDy;
        float pitch = player.getLocation().getPitch();
        boolean recentPacketGlide = System.currentTimeMillis() - data.getLastRealFireworkBoost()
                < 2200L;
        boolean stableLook = frame.to == null
                || (Math.abs(player.getLocation().getYaw() - frame.to.getYaw())
                < Float.intBitsToFloat(0x726d3252 ^ 0x328d3252)
                && Math.abs(player.getLocation().getPitch() - frame.to.getPitch())
                < Float.intBitsToFloat(0x7aef7030 ^ 0x3a0f7030));
        boolean levelLook = Math.abs(pitch) < Float.intBitsToFloat(0xe346d9d9 ^ 0xa2a6d9d9);
        double forwardProgress = 0.0;
        double lateralProgress = 0.0;
        double verticalProgress = 0.0;
        boolean hasServerPrediction = ctx != null && ctx.worldKnown()
                && ctx.unprotectedDomain() == ProtectionDomain.NONE;
        if (hasServerPrediction) {
            double residualX = cur.clientDx - ctx.predictedDx();
            double residualY = cur.clientDy - ctx.predictedDy();
            double residualZ = cur.clientDz - ctx.predictedDz();
            forwardProgress = residualX * forwardX + residualZ * forwardZ;
            lateralProgress = residualX * -forwardZ + residualZ * forwardX;
            verticalProgress = residualY;
        }
        boolean sustainedSpeed = !recentPacketGlide && hasServerPrediction
                && stableLook && levelLook
                && dh > Double.longBitsToDouble(0x2000a7125831b7b0L ^ 0x1fcc8fe79abeeb99L)
                && Math.abs(lateralProgress) < Double.longBitsToDouble(0xfc1e1bb6e4731e5dL ^ 0xc3aa6157a3dd0a26L)
                && forwardProgress > Double.longBitsToDouble(0x65b9d3a92d3e9f12L ^ 0x5a257fa11c18766bL)
                && forwardProgress < Double.longBitsToDouble(0xfc13222763874c7eL ^ 0xc3d2c9a27d3f1d92L)
                && ctx.deviation() > Double.longBitsToDouble(0x8fe82a929b09cd1eL ^ 0xb049c11785b19cf2L);

        boolean sustainedHeight = !recentPacketGlide && hasServerPrediction
                && stableLook && levelLook
                && dh > Double.longBitsToDouble(0xee14dc889ffb5095L ^ 0xd1d8f47d5d740cbcL)
                && (verticalProgress > Double.longBitsToDouble(0xce48203088075f57L ^ 0xf1e408c54a88037eL)
                || verticalProgress < Double.longBitsToDouble(0x4cd2cbe069deb641L ^ 0xf37320657766e7adL))
                && ctx.deviation() > Double.longBitsToDouble(0xfaa7b4ce69114831L ^ 0xc5065f4b77a919ddL);

        if (sustainedSpeed) {
            speedTicks++;
            speedStreak++;
        } else {
            speedTicks = Math.max(0, speedTicks - 1);
            speedStreak = Math.max(0, speedStreak - 1);
        }
        if (sustainedHeight) {
            heightTicks++;
            heightStreak++;
        } else {
            heightTicks = Math.max(0, heightTicks - 1);
            heightStreak = Math.max(0, heightStreak - 1);
        }

        if (speedTicks >= 6 && speedStreak >= 5) {
            data.incrementBuffer(decodedStrings[5], Double.longBitsToDouble(0x5331849e1f5b2a7eL ^ 0x6cdab7ad2c68194dL));
        } else if (speedTicks == 0) {
            data.decrementBuffer(decodedStrings[5], Double.longBitsToDouble(0xe11dc23f94deeL ^ 0x3fde11dc23f94deeL));
        }
        if (heightTicks >= 4 && heightStreak >= 3) {
            data.incrementBuffer(decodedStrings[6], Double.longBitsToDouble(0x7796e24e8769dd24L ^ 0x487dd17db45aee17L));
        } else if (heightTicks == 0) {
            data.decrementBuffer(decodedStrings[6], Double.longBitsToDouble(0x8edbc4da45a35378L ^ 0xb10bc4da45a35378L));
        }
        if (speedTicks >= 8 && speedStreak >= 7
                || heightTicks >= 6 && heightStreak >= 5) {
            String reason = heightTicks >= 6 && heightStreak >= 5
                    ? decodedStrings[10]
                    : decodedStrings[11];
            plugin().sendAlert(player, decodedStrings[8], String.format(decodedStrings[12],
                    reason, dh, forwardProgress, verticalProgress,
                    Math.max(speedTicks, heightTicks)), null);
            data.setBuffer(decodedStrings[5], 1.0);
            data.setBuffer(decodedStrings[6], 1.0);
            speedTicks = 0;
            heightTicks = 0;
            speedStreak = 0;
            heightStreak = 0;
        }

        boolean justStartedGliding = !wasGliding && player.isGliding();
        wasGliding = true;
        if (justStartedGliding) {
            glideTicks = 0;
        } else {
            glideTicks++;
        }

        if (glideTicks >= 2 && ctx != null) {
            double deviation = ctx.deviation();
            double tolerance = Math.max(Double.longBitsToDouble(0x7e97874feb2d4ca8L ^ 0x41593f1e00a85210L), ctx.toleranceUsed()
                    + Double.longBitsToDouble(0x33293493e5168b8fL ^ 0xc978cc20e939537L));
            boolean impossibleHorizontalProgress =
                    deviation > tolerance + Double.longBitsToDouble(0x9e3bd395b364ed8eL ^ 0xa18fa974f4caf9f5L)
                            && Math.hypot(ctx.offsetX(), ctx.offsetZ())
                            > Double.longBitsToDouble(0x3f2d891570943d80L ^ 0x9331449b112338L);
            int air = data.getAirTicks();
            boolean airborneLongEnough = air > 16;
            boolean nearTakeoff = !airborneLongEnough || glideTicks < 8;
            boolean sustainedFlight = air >= 40 || glideTicks >= 25;
            double liftDy = nearTakeoff
                    ? Double.longBitsToDouble(0xb2daaa38a957379aL ^ 0x8d1682cd6bd86bb3L)
                    : Double.longBitsToDouble(0xef4b1532527ee38aL ^ 0xd0fafeb74cc6b266L);
            double liftH = nearTakeoff
                    ? Double.longBitsToDouble(0xf140494149340381L ^ 0xce99d0d8d0ad9a1bL)
                    : Double.longBitsToDouble(0xe74e50327f3a18f9L ^ 0xd887c9abe6a38163L);
            boolean sustainedLift = cur.clientDy > liftDy && dh > liftH
                    && air >= (nearTakeoff ? 16 : 8);
            boolean jetpackLift = !nearTakeoff
                    && cur.clientDy > Double.longBitsToDouble(0xb0ed8b61ac049e4fL ^ 0x8f4412f8359d07d5L)
                    && air >= 10
                    && (levelLook || sustainedFlight
                    || cur.clientDy > Double.longBitsToDouble(0xdd95b08e57a02823L ^ 0xe22b08dfbc25369bL));
            boolean sustainedNoFall = !nearTakeoff
                    && cur.clientDy > Double.longBitsToDouble(0x5653b258b449b1eeL ^ 0xe927c8b9f3e7a595L)
                    && dh > Double.longBitsToDouble(0xa8c4e59a7ad5c75aL ^ 0x97182956b6190b97L)
                    && (levelLook || sustainedFlight)
                    && air >= 14;
            // Slow, sinking glides right after takeoff are not counted as lift
            if (nearTakeoff && air < 16
                    && dh < Double.longBitsToDouble(0x7c30906eb6e41340L ^ 0x43dc5ca27a28df8dL)
                    && cur.clientDy < Double.longBitsToDouble(0x4a1fb3f7e3c0eabdL ^ 0x75cc80c4d0f3d98eL)) {
                sustainedLift = false;
                jetpackLift = false;
            }

            if (!recentPacketGlide && (sustainedLift || sustainedNoFall || jetpackLift)) {
                double gain = jetpackLift
                        ? Double.longBitsToDouble(0x144deeb4cfe817b8L ^ 0x2bb8772d56718e22L)
                        : nearTakeoff
                        ? Double.longBitsToDouble(0x6e6fe44944a3bd27L ^ 0x51b9822f22c5db41L)
                        : Double.longBitsToDouble(0x5ddf32de2098712cL ^ 0x622ffe12ec54bde1L);
                if (sustainedFlight && cur.clientDy > Double.longBitsToDouble(0xff6231d6662c73L ^ 0x3f4b18d091c83808L)) {
                    gain += Double.longBitsToDouble(0x6e9dda558a7d1b2eL ^ 0x517c43cc13e482b4L);
                }
                data.incrementBuffer(decodedStrings[13], gain);
                double flyGain;
                if (jetpackLift) {
                    flyGain = Double.longBitsToDouble(0x8d57e729efc9f14L ^ 0x373e4d41adcfac27L);
                } else if (nearTakeoff) {
                    flyGain = Double.longBitsToDouble(0x94d0b2cd6a55d3caL ^ 0xab192b54f3cc4a50L);
                } else {
                    flyGain = Double.longBitsToDouble(0xb3e54196b1c2ea8L ^ 0x34da98d5a7d0e265L);
                }
                data.incrementBuffer(decodedStrings[3], flyGain);
                double need = nearTakeoff
                        ? Double.longBitsToDouble(0xe01e4433599961f1L ^ 0xa00a4433599961f1L)
                        : Double.longBitsToDouble(0xee1b870236b61ecL ^ 0x4ee28b43105852dfL);
                if (!(data.getBuffer(decodedStrings[13]) >= need)
                        && !(data.getBuffer(decodedStrings[3])
                        >= need + Double.longBitsToDouble(0xd05ebb21be803ad3L ^ 0xef8722b82719a349L))) {
                    return;
                }
                String reason = jetpackLift ? decodedStrings[14]
                        : sustainedLift ? decodedStrings[15]
                        : decodedStrings[16];
                plugin().sendAlert(player, decodedStrings[3], String.format(decodedStrings[17],
                        reason, dh, cur.clientDy, deviation, forwardAccel, accelY), null);
                if (sustainedFlight && (jetpackLift || sustainedLift)) {
                    data.setBuffer(decodedStrings[13], Double.longBitsToDouble(0x5ecea685d1a0bb19L ^ 0x6136a685d1a0bb19L));
                    data.setBuffer(decodedStrings[3], Double.longBitsToDouble(0xa32d4bb0eef04f86L ^ 0x9cde7883ddc37cb5L));
                    return;
                }
                data.setBuffer(decodedStrings[13], Double.longBitsToDouble(0xb8b9f3617776e533L ^ 0x876f950711108355L));
                data.setBuffer(decodedStrings[3], Double.longBitsToDouble(0xe3b228d78900512bL ^ 0xdc53b14e1099c8b1L));
                return;
            }
            data.decrementBuffer(decodedStrings[13], nearTakeoff
                    ? Double.longBitsToDouble(0xba828462be0e3cb2L ^ 0x85631dfb2797a528L)
                    : Double.longBitsToDouble(0x276024d746021bbdL ^ 0x18b317e47531288eL));
            if (!sustainedLift) {
                data.decrementBuffer(decodedStrings[3], Double.longBitsToDouble(0xb41e7634154f3043L ^ 0x8bd97c0965ece749L));
            }
        }
    }

    /**
     * Obfuscated string table, decoded when the class is loaded.
     */
    private static final String[] decodedStrings = {
            new String(decode23(""), StandardCharsets.UTF_8),
            new String(decode23(""), StandardCharsets.UTF_8),
            new String(decode23(""), StandardCharsets.UTF_8),
            new String(decode23(""), StandardCharsets.UTF_8),
            new String(decode23(""), StandardCharsets.UTF_8),
            new String(decode23(""), StandardCharsets.UTF_8),
            new String(decode23(""), StandardCharsets.UTF_8),
            new String(decode23(""), StandardCharsets.UTF_8),
            new String(decode23(""), StandardCharsets.UTF_8),
            new String(decode23(""), StandardCharsets.UTF_8),
            new String(decode23(""), StandardCharsets.UTF_8),
            new String(decode23(""), StandardCharsets.UTF_8),
            new String(decode23(""), StandardCharsets.UTF_8),
            new String(decode23(""), StandardCharsets.UTF_8),
            new String(decode23(""), StandardCharsets.UTF_8),
            new String(decode23(""), StandardCharsets.UTF_8),
            new String(decode23(""), StandardCharsets.UTF_8),
            new String(decode23(""), StandardCharsets.UTF_8),
    };

    // XORs the Base64-decoded bytes with a 16-byte key from a linear congruential generator
    private static byte[] decode23(String base64) {
        byte[] data = Base64.getDecoder().decode(base64);
        int len = data.length;
        byte[] key = new byte[16];
        int seed = -230165786;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < len; i++) data[i] = (byte) (data[i] ^ key[i % 16]);
        return data;
    }
}
