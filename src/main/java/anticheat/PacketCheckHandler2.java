package anticheat;

import com.alpha.ghostac.Main;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Queue;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;

public class PacketCheckHandler2 {

    private static final String[] STRINGS = {
        new String(d(""), StandardCharsets.UTF_8),
        new String(d(""), StandardCharsets.UTF_8),
        new String(d(""), StandardCharsets.UTF_8),
        new String(d(""), StandardCharsets.UTF_8),
        new String(d(""), StandardCharsets.UTF_8),
        new String(d(""), StandardCharsets.UTF_8),
        new String(d(""), StandardCharsets.UTF_8),
        new String(d(""), StandardCharsets.UTF_8),
        new String(d(""), StandardCharsets.UTF_8),
        new String(d(""), StandardCharsets.UTF_8),
        new String(d(""), StandardCharsets.UTF_8),
        new String(d(""), StandardCharsets.UTF_8),
        new String(d(""), StandardCharsets.UTF_8),
        new String(d(""), StandardCharsets.UTF_8),
        new String(d(""), StandardCharsets.UTF_8),
        new String(d(""), StandardCharsets.UTF_8),
        new String(d(""), StandardCharsets.UTF_8),
        new String(d(""), StandardCharsets.UTF_8),
        new String(d(""), StandardCharsets.UTF_8),
        new String(d(""), StandardCharsets.UTF_8),
        new String(d(""), StandardCharsets.UTF_8),
        new String(d(""), StandardCharsets.UTF_8),
        new String(d(""), StandardCharsets.UTF_8),
        new String(d(""), StandardCharsets.UTF_8),
        new String(d(""), StandardCharsets.UTF_8),
        new String(d(""), StandardCharsets.UTF_8),
        new String(d(""), StandardCharsets.UTF_8)
    };

    public static void handle(Player player, PlayerData data, PacketReceiveEvent event, Main plugin) {
        if (!plugin.isCheckEnabled(STRINGS[0], STRINGS[1])) {
            return;
        }
        PacketTypeCommon type = event.getPacketType();
        PacketCheckHandler.handle(player, data, event, plugin);
        long serverNow = System.currentTimeMillis();
        long packetTs = event.getTimestamp();
        // Use the packet timestamp only when it is plausible (within a minute of the server clock)
        long now = (packetTs > 0 && Math.abs(packetTs - serverNow) < 60_000) ? packetTs : serverNow;
        if (type.equals(PacketType.Play.Client.PLAYER_FLYING)
                || type.equals(PacketType.Play.Client.PLAYER_POSITION)
                || type.equals(PacketType.Play.Client.PLAYER_ROTATION)
                || type.equals(PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION)) {
            data.addPacketTimestamp(now);
            if (PlayerStates.inVehicle(player)) {
                data.setBuffer(STRINGS[2], 0.0D);
                return;
            }
            data.decrementBuffer(STRINGS[2], 0.1D);
            checkPacketRate(player, data, now, plugin);
            checkRotation(player, data, event, plugin);
            trackFlyingPosition(player, data, event, plugin);
            checkSneakSprint(player, data, now, plugin);
        }
        if (type.equals(PacketType.Play.Client.PLAYER_DIGGING)
                || type.equals(PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT)) {
            if (data.isInventoryOpen()) {
                long timeSinceClick = now - data.getLastInventoryClickTime();
                int ticksOpen = data.getTicksSinceInventoryOpen();
                boolean staleInvOpen = timeSinceClick > 250 && ticksOpen > 3;
                boolean hasContainer = false;
                try {
                    InventoryType top = player.getOpenInventory().getTopInventory().getType();
                    hasContainer = top != InventoryType.CRAFTING
                            && top != InventoryType.PLAYER
                            && top != InventoryType.CREATIVE;
                } catch (Throwable e) {
                }
                if (staleInvOpen && !hasContainer) {
                    data.setInventoryOpen(false);
                    data.decrementBuffer(STRINGS[3], 0.5D);
                } else if (hasContainer && ticksOpen >= 2 && ticksOpen <= 40 && timeSinceClick < 2000) {
                    data.incrementBuffer(STRINGS[3], 0.9D);
                    if (data.getBuffer(STRINGS[3]) > 12.0D) {
                        String msg1 = STRINGS[4];
                        String msg2 = STRINGS[5];
                        plugin.sendAlert(player, msg1, msg2, null);
                        data.setBuffer(STRINGS[3], 4.0D);
                    }
                } else {
                    data.decrementBuffer(STRINGS[3], 0.25D);
                }
            } else {
                data.decrementBuffer(STRINGS[3], 0.25D);
            }
        }
        if (type.equals(PacketType.Play.Client.INTERACT_ENTITY)) {
            checkSwingAnimation(player, data, now, plugin);
        } else if (type.equals(PacketType.Play.Client.CLICK_WINDOW)) {
            data.setBuffer(STRINGS[6], Math.max(1.0D, data.getBuffer(STRINGS[6])));
        } else if (type.equals(PacketType.Play.Client.CLOSE_WINDOW)) {
            data.setBuffer(STRINGS[6], 0.0D);
        }
    }

    private static void checkPacketRate(Player player, PlayerData data, long now, Main plugin) {
        if (!data.isLagSpiking() && !data.isMobile() && !data.isConnectionUnstable()
                && !(data.getPingVariance() > 30.0D) && data.getPing() <= 100 && !data.isTeleportExempt()
                && !data.isMovementExempt()
                && !player.isClimbing() && !player.isGliding() && !player.isRiptiding()
                && !player.isFlying() && !player.isSwimming() && !player.isInWater()
                && !(data.getBuffer(STRINGS[7]) > 0.0D) && data.getAirTicks() <= 0) {
            Queue<Long> timestamps = data.getPacketTimestamps();
            if (timestamps == null || timestamps.size() < 36) {
                data.decrementBuffer(STRINGS[8], 0.8D);
                return;
            }

            Long[] arr = timestamps.toArray(new Long[0]);
            long window = Math.max(1L, arr[arr.length - 1] - arr[0]);

            if (window > 500L) {
                data.decrementBuffer(STRINGS[8], 0.6D);
                data.decrementBuffer(STRINGS[9], 0.8D);
                return;
            }

            // Packets per second over the sampled window
            double rate = (arr.length * 1000.0D) / window;
            int identical = 0;

            for (int i = 1; i < arr.length; i++) {
                if (arr[i] - arr[i - 1] < 1L) identical++;
            }

            if (rate > 110.0D && identical >= 18 && data.getPingVariance() < 12.0D) {
                data.incrementBuffer(STRINGS[9], 1.0D);
                data.incrementBuffer(STRINGS[8], 0.5D);
                data.registerSignal(STRINGS[11], 0.2D, now);
            } else {
                data.decrementBuffer(STRINGS[8], 1.0D);
                data.decrementBuffer(STRINGS[9], 1.2D);
            }

            double r = data.getBuffer(STRINGS[8]);
            if (r > 60.0D) {
                if (data.getBuffer(STRINGS[9]) > 20.0D) {
                    plugin.sendAlert(player, STRINGS[12], STRINGS[13], null);
                    data.setBuffer(STRINGS[8], 2.0D);
                    data.setBuffer(STRINGS[9], 0.5D);
                    data.setBuffer(STRINGS[10], 0.0D);
                }
            }
        } else {
            data.decrementBuffer(STRINGS[8], 3.0D);
            data.decrementBuffer(STRINGS[9], 3.0D);
            data.decrementBuffer(STRINGS[10], 2.0D);
        }
    }

    private static void checkRotation(Player player, PlayerData data, PacketReceiveEvent event, Main plugin) {
        try {
            WrapperPlayClientPlayerFlying wrapper = new WrapperPlayClientPlayerFlying(event);
            float pitch = wrapper.getLocation().getPitch();
            float yaw = wrapper.getLocation().getYaw();

            if (!Float.isNaN(pitch) && !Float.isNaN(yaw) && !Float.isInfinite(pitch) && !Float.isInfinite(yaw)
                    && !(Math.abs(pitch) > 90.0001f)) {

                RotationSample last = data.getLastRotation();

                if (last != null && !data.isMobile()) {
                    long sincePlace = System.currentTimeMillis() - data.getLastBlockPlace();
                    if (sincePlace >= 0 && sincePlace < 900) {
                        data.decrementBuffer(STRINGS[14], 0.8D);
                        return;
                    }
                    if (data.isLagSpiking()) {
                        data.decrementBuffer(STRINGS[14], 0.1D);
                        return;
                    }
                    float yawDelta = Math.abs(wrapAngleDelta(yaw - last.yaw()));
                    float pitchDelta = Math.abs(pitch - last.pitch());
                    long delta = System.currentTimeMillis() - last.timestamp();

                    if (yawDelta > 160.0f && pitchDelta > 80.0f && delta < 60L
                            && data.getPingVariance() < 50.0D) {
                        data.incrementBuffer(STRINGS[14], 0.75D);
                        double rb = data.getBuffer(STRINGS[14]);

                        if (rb > 8.0D) {
                            String msg1 = STRINGS[15], msg2 = STRINGS[17];
                            String yawStr = String.format(msg2, yawDelta, pitchDelta);
                            plugin.sendAlert(player, msg1, yawStr, null);
                            data.setBuffer(STRINGS[14], 4.0D);
                        }
                        return;
                    }
                    data.decrementBuffer(STRINGS[14], 0.1D);
                }
                return;
            }
            // Non-finite or out-of-range pitch
            String m = STRINGS[14];
            String msg1 = STRINGS[15], msg2 = STRINGS[16];
            data.incrementBuffer(m, 6.0D);
            plugin.sendAlert(player, msg1, msg2, null);
            data.setBuffer(m, 3.0D);
        } catch (Exception ignored) {
        }
    }

    private static void checkSwingAnimation(Player player, PlayerData data, long now, Main plugin) {
        if (!data.isLagSpiking() && !data.isMobile()) {
            long sinceAnim = now - data.getLastAnimationTime();
            long sinceSwing = now - data.getLastSwingTime();

            boolean recentSwing = (data.getLastAnimationTime() > 0 && sinceAnim <= 900)
                    || (data.getLastSwingTime() > 0 && sinceSwing <= 900)
                    || data.isSwungThisTick()
                    || (data.getTickCount() - data.getLastAnimationTick() <= 3);

            if (!recentSwing && data.getLastAnimationTime() > 0
                    && data.getPingVariance() < 45.0D && data.getCPS() > 4) {
                data.registerSignal(STRINGS[11], 0.4D, now);
                data.incrementBuffer(STRINGS[18], 0.55D);
                if (data.getBuffer(STRINGS[18]) > 14.0D) {
                    plugin.sendAlert(player, STRINGS[19], STRINGS[20], null);
                    data.setBuffer(STRINGS[18], 6.0D);
                }
            } else {
                data.decrementBuffer(STRINGS[18], 0.55D);
            }
            if (data.getTicksSinceInventoryOpen() > 4
                    && InventoryStateChecker.isOpen(player, data, now)) {
                data.incrementBuffer(STRINGS[21], 1.5D);
                if (data.getBuffer(STRINGS[21]) > 6.0D) {
                    plugin.sendAlert(player, STRINGS[22], STRINGS[23], null);
                    data.setBuffer(STRINGS[21], 3.0D);
                }
            }
        }
    }

    private static void trackFlyingPosition(Player player, PlayerData data, PacketReceiveEvent event, Main plugin) {
        if (data.isLagSpiking() || data.isMobile() || data.isConnectionUnstable() || player.isGliding() || player.isRiptiding()
                || PlayerStates.inVehicle(player)) {
            data.resetIdenticalFlyingStreak();
            return;
        }

        try {
            WrapperPlayClientPlayerFlying flying = new WrapperPlayClientPlayerFlying(event);
            boolean hasPosition = flying.hasPositionChanged();
            boolean hasRotation = flying.hasRotationChanged();
            boolean onGround = flying.isOnGround();

            if (!hasPosition || onGround) {
                data.resetIdenticalFlyingStreak();
                if (hasPosition) {
                    data.setLastFlyingX(flying.getLocation().getX());
                    data.setLastFlyingY(flying.getLocation().getY());
                    data.setLastFlyingZ(flying.getLocation().getZ());
                }
                if (hasRotation) {
                    data.setLastFlyingYaw(flying.getLocation().getYaw());
                    data.setLastFlyingPitch(flying.getLocation().getPitch());
                }
                data.setLastFlyingOnGround(onGround);
                data.setLastFlyingHasPosition(hasPosition);
                data.setLastFlyingHasRotation(hasRotation);
                return;
            }

            double x = flying.getLocation().getX();
            double y = flying.getLocation().getY();
            double z = flying.getLocation().getZ();

            float yaw = hasRotation ? flying.getLocation().getYaw() : data.getLastFlyingYaw();
            float pitch = hasRotation ? flying.getLocation().getPitch() : data.getLastFlyingPitch();

            // Airborne position packet repeating the previous coordinates exactly
            boolean identical = (!onGround) && onGround == data.getLastFlyingOnGround()
                    && x == data.getLastFlyingX()
                    && y == data.getLastFlyingY()
                    && z == data.getLastFlyingZ();

            if (identical) {
                data.incrementIdenticalFlyingStreak();
                if (data.getIdenticalFlyingStreak() >= 40) {
                    plugin.sendAlert(player, STRINGS[24],
                        "identical airborne position streak=" + data.getIdenticalFlyingStreak(),
                        null);
                    data.resetIdenticalFlyingStreak();
                }
            } else {
                data.resetIdenticalFlyingStreak();
            }

            data.setLastFlyingOnGround(onGround);
            data.setLastFlyingHasPosition(hasPosition);
            data.setLastFlyingHasRotation(hasRotation);
            data.setLastFlyingX(x);
            data.setLastFlyingY(y);
            data.setLastFlyingZ(z);
            data.setLastFlyingYaw(yaw);
            data.setLastFlyingPitch(pitch);
        } catch (Exception e) {}
    }

    private static void checkSneakSprint(Player player, PlayerData data, long now, Main plugin) {
        if (!data.isLastDeclaredSneak() || !data.isLastDeclaredSprint()) return;
        if (data.isMobile() || data.isLagSpiking()) return;
        if (now - data.getLastSneakSprintAlertTime() < 3000L) return;
        data.setLastSneakSprintAlertTime(now);
        String msg1 = STRINGS[25], msg2 = STRINGS[26];
        plugin.sendAlert(player, msg1, msg2, null);
    }

    // Wraps an angle difference into [-180, 180)
    private static float wrapAngleDelta(float angle) {
        angle = angle % 360.0f;
        if (angle >= 180.0f) angle -= 360.0f;
        if (angle < -180.0f) angle += 360.0f;
        return angle;
    }

    // XOR-decodes a Base64 string with a 16-byte keystream from a linear congruential generator
    private static byte[] d(String encoded) {
        byte[] enc = Base64.getDecoder().decode(encoded);
        int n = enc.length;
        byte[] key = new byte[16];
        int seed = -2040816577;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < n; i++) {
            enc[i] = (byte) (enc[i] ^ key[i % 16]);
        }
        return enc;
    }
}
