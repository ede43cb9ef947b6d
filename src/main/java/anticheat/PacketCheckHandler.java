package anticheat;

import com.alpha.ghostac.Main;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.protocol.world.BlockFace;
import com.github.retrooper.packetevents.util.Vector3f;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientHeldItemChange;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;

public final class PacketCheckHandler {

    private static final String labelPrimary = new String(decodeBytes(""), StandardCharsets.UTF_8);
    private static final String labelReach = new String(decodeBytes(""), StandardCharsets.UTF_8);
    private static final String labelTeleport = new String(decodeBytes(""), StandardCharsets.UTF_8);
    private static final String labelDigging = new String(decodeBytes(""), StandardCharsets.UTF_8);
    private static final String labelRotation = new String(decodeBytes(""), StandardCharsets.UTF_8);
    private static final String labelVelocity = new String(decodeBytes(""), StandardCharsets.UTF_8);
    private static final String labelGlide = new String(decodeBytes(""), StandardCharsets.UTF_8);

    // Bits recorded per packet kind for the post-tick mask.
    private static final int flagOne = 1;
    private static final int flagTwo = 2;
    private static final int flagFour = 4;
    private static final int flagEight = 8;
    private static final int flagSixteen = 16;

    // Tuning ---------------------------------------------------------------------------------
    private static final int minTickEnds = 40;
    private static final long settleDelayMs = 500L;
    private static double reachTolerance;
    private static double heightTolerance;
    private static double widthTolerance;
    private static double speedTolerance;
    private static final int minDigSamplesA = 4;
    private static final int minDigSamplesB = 5;
    private static final long glideGraceMs = 3000L;
    private static final long fireworkGraceMs = 5000L;
    private static final int minTicksSinceVelocity = 40;
    private static double airGraceA;
    private static double airGraceB;
    private static double airGraceC;
    private static double airGraceD;
    private static final int minSamples = 3;
    private static final long teleportGraceMs = 1000L;
    private static double bufferLimitA;
    private static double bufferLimitB;
    private static double bufferLimitC;
    private static double bufferLimitD;

    private static final String[] messages = {
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
    };
    // ---------------------------------------------------------------------------------

    private PacketCheckHandler() {}

    public static void handle(Player player, PlayerData data, PacketReceiveEvent event, Main main) {
        if (player == null || data == null || event == null) {
            return;
        }
        if (main == null) {
            return;
        }
        // Bedrock and mobile clients are not checked here.
        if (data.isBedrockPlayer()) {
            return;
        }
        if (data.isMobile()) {
            return;
        }
        PacketTypeCommon type = event.getPacketType();
        try {
            if (type.equals(PacketType.Play.Client.INTERACT_ENTITY)) {
                data.postRecord(flagOne);
                handleInteractEntity(player, data, event, main);
            } else if (type.equals(PacketType.Play.Client.PLAYER_DIGGING)) {
                data.postRecord(flagFour);
                handlePlayerDigging(player, data, event, main);
            } else if (type.equals(PacketType.Play.Client.HELD_ITEM_CHANGE)) {
                if (data.consumePostHeldSeen()) {
                    data.postRecord(flagSixteen);
                }
                checkHeldItemSlot(player, data, event, main);
            } else if (type.equals(PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT)) {
                data.postRecord(flagTwo);
            } else if (type.equals(PacketType.Play.Client.ANIMATION)) {
                data.postRecord(flagEight);
            } else if (type.equals(PacketType.Play.Client.CLIENT_TICK_END)) {
                checkPostTickEnd(player, data, main);
            } else if (type.equals(PacketType.Play.Client.PLAYER_FLYING)
                    || type.equals(PacketType.Play.Client.PLAYER_POSITION)
                    || type.equals(PacketType.Play.Client.PLAYER_ROTATION)
                    || type.equals(PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION)) {
                data.postMarkFlying();
                checkFlyingPacket(player, data, event, main, type);
            }
        } catch (Throwable ignored) {}
    }

    // ========================================================================
    //  INTERACT_ENTITY
    // ========================================================================

    private static void handleInteractEntity(Player player, PlayerData data, PacketReceiveEvent event, Main main) {
        WrapperPlayClientInteractEntity wrapper = new WrapperPlayClientInteractEntity(event);
        if (wrapper.getAction() != WrapperPlayClientInteractEntity.InteractAction.INTERACT_AT) {
            return;
        }
        Optional<Vector3f> targetOptional = wrapper.getTarget();
        if (targetOptional == null || targetOptional.isEmpty()) {
            return;
        }
        Vector3f target = targetOptional.get();
        float tx = target.getX();
        float ty = target.getY();
        float tz = target.getZ();
        if (!Float.isFinite(tx) || !Float.isFinite(ty) || !Float.isFinite(tz)) {
            bufferAndAlert(player, data, main, messages[0], 3.0, 3.0, 1.0, messages[1], messages[2]);
            return;
        }
        Entity entity = EntityFinder.byId(player, wrapper.getEntityId());
        if (!(entity instanceof LivingEntity) || entity instanceof EnderDragon || entity == player) {
            return;
        }
        BoundingBox box = entity.getBoundingBox();
        if (box == null) {
            return;
        }
        double width = Math.max(box.getWidthX(), box.getWidthZ());
        double height = box.getHeight();
        if (!(width > 0.0 && width < 16.0 && height > 0.0 && height < 32.0)) {
            return;
        }
        // The interaction point is relative to the target's feet; it must lie inside the hitbox plus some slack.
        double verticalMargin = entity instanceof Player ? 0.6 : 0.1;
        double ax = Math.abs(tx);
        double az = Math.abs(tz);
        String reason = null;
        if (ax > width + 0.1) {
            reason = String.format(messages[3], ax, width);
        } else if (az > width + 0.1) {
            reason = String.format(messages[4], az, width);
        } else if (ty > height + verticalMargin) {
            reason = String.format(messages[5], ty, height);
        } else if (ty < -0.1) {
            reason = String.format(messages[6], ty);
        }
        if (reason == null) {
            data.decrementBuffer(messages[0], 0.25);
            return;
        }
        bufferAndAlert(player, data, main, messages[0], 1.5, 3.0, 1.0, messages[1], reason);
    }

    // ========================================================================
    //  PLAYER_DIGGING
    // ========================================================================

    private static void handlePlayerDigging(Player player, PlayerData data, PacketReceiveEvent event, Main main) {
        WrapperPlayClientPlayerDigging wrapper = new WrapperPlayClientPlayerDigging(event);
        DiggingAction action = wrapper.getAction();
        if (action == DiggingAction.RELEASE_USE_ITEM) {
            checkInvalidDigBlock(player, data, main, wrapper);
        } else if (action == DiggingAction.START_DIGGING || action == DiggingAction.FINISHED_DIGGING) {
            checkDigReach(player, data, main, wrapper);
        }
    }

    private static void checkInvalidDigBlock(Player player, PlayerData data, Main main, WrapperPlayClientPlayerDigging wrapper) {
        Vector3i position = wrapper.getBlockPosition();
        BlockFace blockFace = wrapper.getBlockFace();
        // Releasing a used item is expected with a zero position and a downward face.
        boolean validFace = blockFace == BlockFace.DOWN;
        boolean validPosition = position != null && position.getX() == 0 && position.getY() == 0 && position.getZ() == 0;
        if (validFace && validPosition) {
            data.decrementBuffer(messages[7], 0.25);
            return;
        }
        bufferAndAlert(player, data, main, messages[7], 1.5, 3.0, 1.0, messages[8], messages[9]);
    }

    private static void checkDigReach(Player player, PlayerData data, Main main, WrapperPlayClientPlayerDigging wrapper) {
        Vector3i position = wrapper.getBlockPosition();
        if (position == null) {
            return;
        }
        if (!PlayerStates.isSurvival(player) || PlayerStates.inVehicle(player)) {
            return;
        }
        if (data.getDigSamples() < minSamples || data.isTeleportExempt() || data.isTeleportSettling()
                || data.getTimeSinceTeleport() < teleportGraceMs) {
            return;
        }
        double range = getAttackRange(player);
        if (range <= 0.0) {
            return;
        }
        double distance = distanceToDigPath(data, position);
        if (distance <= range + 0.5) {
            data.decrementBuffer(messages[10], 0.25);
            return;
        }
        bufferAndAlert(player, data, main, messages[10], 1.5, 4.0, 1.5, messages[11],
                String.format(messages[12], distance, range));
    }

    /** Allowed block interaction range, or -1 when a scale attribute is not at its default. */
    private static double getAttackRange(Player player) {
        double range = 4.5;
        try {
            if (getSpeedAttributeScale(player) != 1.0) {
                return -1.0;
            }
            AttributeInstance instance = player.getAttribute(Attribute.valueOf(messages[13]));
            if (instance != null) {
                double value = instance.getValue();
                if (value >= 1.0 && value <= 64.0) {
                    range = Math.max(range, value);
                }
            }
        } catch (Throwable ignored) {}
        return range;
    }

    private static double getSpeedAttributeScale(Player player) {
        String[] names = new String[]{messages[14], messages[15]};
        for (String name : names) {
            try {
                AttributeInstance instance = player.getAttribute(Attribute.valueOf(name));
                if (instance == null) {
                    continue;
                }
                return instance.getValue();
            } catch (Throwable ignored) {}
        }
        return 1.0;
    }

    /**
     * Smallest distance from the eye span sampled along the last movement segment to the block,
     * reduced by an eighth of the segment length.
     */
    private static double distanceToDigPath(PlayerData data, Vector3i block) {
        double px0 = data.getDigPrevX();
        double py0 = data.getDigPrevY();
        double pz0 = data.getDigPrevZ();
        double px1 = data.getDigLastX();
        double py1 = data.getDigLastY();
        double pz1 = data.getDigLastZ();
        double segment = Math.sqrt((px1 - px0) * (px1 - px0) + (py1 - py0) * (py1 - py0) + (pz1 - pz0) * (pz1 - pz0));
        double best = Double.MAX_VALUE;
        for (int i = 0; i <= 4; i++) {
            double t = i / 4.0;
            double px = px0 + (px1 - px0) * t;
            double py = py0 + (py1 - py0) * t;
            double pz = pz0 + (pz1 - pz0) * t;
            double dx = Math.max(Math.max(block.getX() - px, px - (block.getX() + 1.0)), 0.0);
            double dz = Math.max(Math.max(block.getZ() - pz, pz - (block.getZ() + 1.0)), 0.0);
            double eyeLow = py + 0.4;
            double eyeHigh = py + 1.62;
            double dy = 0.0;
            if (eyeHigh < block.getY()) {
                dy = block.getY() - eyeHigh;
            } else if (eyeLow > block.getY() + 1.0) {
                dy = eyeLow - (block.getY() + 1.0);
            }
            best = Math.min(best, Math.sqrt(dx * dx + dy * dy + dz * dz));
        }
        return Math.max(0.0, best - segment / 8.0);
    }

    // ========================================================================
    //  HELD_ITEM_CHANGE
    // ========================================================================

    private static void checkHeldItemSlot(Player player, PlayerData data, PacketReceiveEvent event, Main main) {
        WrapperPlayClientHeldItemChange wrapper = new WrapperPlayClientHeldItemChange(event);
        int slot = wrapper.getSlot();
        if (slot >= 0 && slot <= 8) {
            data.decrementBuffer(messages[16], 0.25);
            return;
        }
        bufferAndAlert(player, data, main, messages[16], 3.0, 3.0, 1.0, messages[17], "impossible hotbar slot " + slot);
    }

    // ========================================================================
    //  *_POSITION[_AND_ROTATION] / PLAYER_ROTATION
    // ========================================================================

    private static void checkFlyingPacket(Player player, PlayerData data, PacketReceiveEvent event, Main main, PacketTypeCommon type) {
        WrapperPlayClientPlayerFlying flying = new WrapperPlayClientPlayerFlying(event);
        if (PlayerStates.inVehicle(player) || data.isTeleportExempt() || data.isTeleportSettling()
                || data.getTimeSinceTeleport() < teleportGraceMs) {
            data.resetDigPosition();
        }

        if (flying.hasPositionChanged()) {
            double fx = flying.getLocation().getX();
            double fy = flying.getLocation().getY();
            double fz = flying.getLocation().getZ();
            if (Double.isFinite(fx) && Double.isFinite(fy) && Double.isFinite(fz)) {
                data.recordDigPosition(fx, fy, fz);
            } else {
                data.resetDigPosition();
            }
        }

        if (flying.hasPositionChanged()) {
            checkVerticalMovement(player, data, main);
        }

        if (!flying.hasRotationChanged()) {
            return;
        }
        float yaw = flying.getLocation().getYaw();
        float pitch = flying.getLocation().getPitch();
        if (!Float.isFinite(yaw) || !Float.isFinite(pitch)) {
            data.clearPacketRotation();
            return;
        }
        boolean repeated = data.hasPacketRotation()
                && yaw == data.getPacketRotationYaw()
                && pitch == data.getPacketRotationPitch();
        data.recordPacketRotation(yaw, pitch);
        // Only a rotation-only packet repeating the previous rotation is suspicious.
        if (!type.equals(PacketType.Play.Client.PLAYER_ROTATION)) {
            return;
        }
        if (PlayerStates.inVehicle(player) || data.isTeleportExempt() || data.isLagSpiking()
                || data.isConnectionUnstable() || PlayerStates.isCreativeOrSpectator(player)) {
            return;
        }
        if (!repeated) {
            data.decrementBuffer(messages[18], 0.5);
            return;
        }
        bufferAndAlert(player, data, main, messages[18], 1.0, 4.0, 1.5, messages[19], messages[20]);
    }

    private static void checkVerticalMovement(Player player, PlayerData data, Main main) {
        if (!main.isCheckEnabled(messages[21], messages[22]) || !isGlideExempt(player, data)) {
            data.setAirFreeTicks(0);
            return;
        }
        LayeredBlockView world = data.getWorldCache();
        if (world == null || !world.hasKnownData()
                || !isSpaceClear(world, data.getDigLastX(), data.getDigLastY(), data.getDigLastZ())) {
            data.setAirFreeTicks(0);
            return;
        }
        double dy = data.getDigLastY() - data.getDigPrevY();
        int ticks = data.getAirFreeTicks();
        double prevDy = data.getAirPrevDy();
        data.setAirPrevDy(dy);
        data.setAirFreeTicks(Math.min(ticks + 1, 1000));
        if (ticks < 4 || Math.abs(prevDy) <= 0.003) {
            return;
        }
        // Vanilla free fall: next dy = (prevDy - gravity) * drag.
        double expected = (prevDy - 0.08) * 0.98;
        double excess = dy - expected;
        if (excess <= 0.02) {
            data.decrementBuffer(messages[23], 0.1);
            return;
        }
        data.incrementBuffer(messages[23], 1.0);
        double buffer = data.getBuffer(messages[23]);
        if (buffer >= 4.0) {
            main.sendAlert(player, messages[24], String.format(messages[25], dy, expected), null);
            data.setBuffer(messages[23], 1.5);
        }
    }

    /** Whether the player is in a plain free-fall state that the vertical movement check can judge. */
    private static boolean isGlideExempt(Player player, PlayerData data) {
        if (data.getDigSamples() < minDigSamplesB || data.isMovementExempt() || data.isTeleportSettling()
                || data.getTimeSinceTeleport() < teleportGraceMs || PlayerStates.inVehicle(player)
                || data.getTicksSinceVelocity() < minTicksSinceVelocity) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (now - data.getLastFireworkBoost() < fireworkGraceMs) {
            return false;
        }
        if (now - data.getLastGlideTime() < glideGraceMs) {
            return false;
        }
        if (now - data.getLastRiptideTime() < glideGraceMs) {
            return false;
        }
        try {
            if (player.isGliding() || player.isRiptiding() || player.isFlying()) {
                return false;
            }
            if (player.getAllowFlight() || !player.hasGravity() || player.hasPotionEffect(PotionEffectType.LEVITATION)) {
                return false;
            }
            if (player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
                return false;
            }
            if (getSpeedAttributeScale(player) == 1.0 && getFallbackAttributeValue(player) == 0.08) {
                return !BoatProximity.isNearBoat(player, data);
            }
        } catch (Throwable ignored) {
            return false;
        }
        return false;
    }

    /** First available attribute value of the two names, or 0.08 when none is present. */
    private static double getFallbackAttributeValue(Player player) {
        String[] names = new String[]{messages[26], messages[27]};
        for (String name : names) {
            try {
                AttributeInstance instance = player.getAttribute(Attribute.valueOf(name));
                if (instance != null) {
                    return instance.getValue();
                }
            } catch (Throwable ignored) {}
        }
        return 0.08;
    }

    /** Whether every block around the position is known and air. */
    private static boolean isSpaceClear(LayeredBlockView world, double x, double y, double z) {
        int minX = (int) Math.floor(x - 0.5);
        int maxX = (int) Math.floor(x + 0.5);
        int minZ = (int) Math.floor(z - 0.5);
        int maxZ = (int) Math.floor(z + 0.5);
        int minY = (int) Math.floor(y - 1.0);
        int maxY = (int) Math.floor(y + 2.2);
        for (int by = minY; by <= maxY; by++) {
            for (int bx = minX; bx <= maxX; bx++) {
                for (int bz = minZ; bz <= maxZ; bz++) {
                    if (!world.isKnown(bx, by, bz) || !world.isAir(bx, by, bz)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    // ========================================================================
    //  Post-tick consume
    // ========================================================================

    private static void checkPostTickEnd(Player player, PlayerData data, Main main) {
        int mask = data.postConsumeTickEnd();
        if (!FlyingCheck.tickEndSupported(player)) {
            return;
        }
        if (mask == 0) {
            data.decrementBuffer(messages[28], 0.05);
            return;
        }
        if (data.getPostTickEnds() < minTickEnds || PlayerStates.inVehicle(player) || data.isTeleportExempt()
                || data.isTeleportSettling() || data.getTimeSinceTeleport() < settleDelayMs) {
            return;
        }
        bufferAndAlert(player, data, main, messages[28], 1.5, 3.0, 1.0,
                messages[29], "packets sent after movement in tick: " + describeTickMask(mask));
    }

    /** Comma-separated names of the bits set in the mask. */
    private static String describeTickMask(int mask) {
        StringBuilder out = new StringBuilder();
        appendMaskName(out, mask, flagOne, messages[30]);
        appendMaskName(out, mask, flagTwo, messages[31]);
        appendMaskName(out, mask, flagFour, messages[32]);
        appendMaskName(out, mask, flagEight, messages[33]);
        appendMaskName(out, mask, flagSixteen, messages[34]);
        return out.toString();
    }

    private static void appendMaskName(StringBuilder out, int mask, int bit, String name) {
        if ((mask & bit) == 0) {
            return;
        }
        if (out.length() > 0) {
            out.append(',');
        }
        out.append(name);
    }

    // ========================================================================

    /** Adds {@code increment} to the buffer; alerts and sets the buffer to {@code reset} once it reaches {@code threshold}. */
    private static void bufferAndAlert(Player player, PlayerData data, Main main, String buffer, double increment, double threshold, double reset, String alert, String detail) {
        data.incrementBuffer(buffer, increment);
        if (data.getBuffer(buffer) >= threshold) {
            main.sendAlert(player, alert, detail, null);
            data.setBuffer(buffer, reset);
        }
    }

    // ========================================================================
    //  String decoding
    // ========================================================================

    /** XORs the Base64-decoded bytes with a 16-byte keystream from a fixed-seed linear congruential generator. */
    private static byte[] decodeBytes(String ivEncoded) {
        byte[] data = Base64.getDecoder().decode(ivEncoded);
        int l = data.length;
        byte[] poster = new byte[16];
        int state = 173511960;
        for (int i = 0; i < 16; i++) {state = state * 1103515245 + 12345; poster[i] = (byte) (state >>> 24);}
        for (int i = 0; i < l; i++) {data[i] = (byte) (data[i] ^ poster[i % 16]);}
        return data;
    }
}
