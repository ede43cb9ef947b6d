package anticheat;

import com.alpha.ghostac.Main;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class CombatCheck {
    private static final int attackThreshold = 2;
    private static final String[] decodedStrings = {new String(decode2(""), StandardCharsets.UTF_8),
            new String(decode2(""), StandardCharsets.UTF_8),
            new String(decode2(""), StandardCharsets.UTF_8),
            new String(decode2(""), StandardCharsets.UTF_8),
            new String(decode2(""), StandardCharsets.UTF_8),
            new String(decode2(""), StandardCharsets.UTF_8),
            new String(decode2(""), StandardCharsets.UTF_8),
            new String(decode2(""), StandardCharsets.UTF_8),
            new String(decode2(""), StandardCharsets.UTF_8),
            new String(decode2(""), StandardCharsets.UTF_8),
            new String(decode2(""), StandardCharsets.UTF_8),
            new String(decode2(""), StandardCharsets.UTF_8),
            new String(decode2(""), StandardCharsets.UTF_8),
            new String(decode2(""), StandardCharsets.UTF_8),
            new String(decode2(""), StandardCharsets.UTF_8),
            new String(decode2(""), StandardCharsets.UTF_8),
            new String(decode2(""), StandardCharsets.UTF_8),
            new String(decode2(""), StandardCharsets.UTF_8),
            new String(decode2(""), StandardCharsets.UTF_8)};

    public static void handlePacketReceive(Player player, PlayerData data, PacketReceiveEvent event, Main plugin) {
        if (data.isLagSpiking() || data.isMobile()) {
            return;
        }
        if (event.getPacketType() == PacketType.Play.Client.ANIMATION) {
            handleAnimation(player, data, event, plugin);
        } else if (event.getPacketType() == PacketType.Play.Client.INTERACT_ENTITY) {
            handleInteractEntity(player, data, event, plugin);
        } else if (event.getPacketType() == PacketType.Play.Client.PLAYER_DIGGING) {
            handleBlockDigging(player, data, event, plugin);
        } else {
            PacketTypeCommon packetType = event.getPacketType();
            if (packetType == PacketType.Play.Client.USE_ITEM) {
                handleUseItem(player, data, event, plugin);
            } else if (event.getPacketType() == PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT) {
                handleBlockPlacement(player, data, event, plugin);
            } else {
                PacketTypeCommon eventPacketType = event.getPacketType();
                if (eventPacketType == PacketType.Play.Client.HELD_ITEM_CHANGE) {
                    data.setLastItemSwitch(System.currentTimeMillis());
                } else if (event.getPacketType() == PacketType.Play.Client.CLICK_WINDOW) {
                    checkInteractSpeed(player, data, event, plugin);
                }
            }
        }
    }

    private static void handleAnimation(Player player, PlayerData data, PacketReceiveEvent event, Main plugin) {
        long now = event.getTimestamp() > 0L ? event.getTimestamp() : System.currentTimeMillis();
        data.setLastAnimationTime(now);
        data.setLastSwingPacketTime(now);
        data.setSwungThisTick(true);
        data.setLastSwingTick(data.getTickCount());
    }

    private static void handleInteractEntity(Player player, PlayerData data, PacketReceiveEvent event, Main plugin) {
        WrapperPlayClientInteractEntity interact = new WrapperPlayClientInteractEntity(event);
        WrapperPlayClientInteractEntity.InteractAction action = interact.getAction();
        long currentTime = event.getTimestamp() > 0L ? event.getTimestamp() : System.currentTimeMillis();
        long lastAnimationTime = data.getLastAnimationTime();
        long timeSinceAnimation = currentTime - lastAnimationTime;
        if (action == WrapperPlayClientInteractEntity.InteractAction.ATTACK) {
            checkSwingTiming(player, data, timeSinceAnimation, currentTime, event, plugin);
            int attacksInCurrentTick = data.recordAttackPacket(currentTime, 200L);
            checkMultipleHits(player, data, attacksInCurrentTick, event, plugin);
            checkBlocking(player, data, currentTime, event, plugin);
        }
    }

    private static void checkSwingTiming(Player player, PlayerData data, long timeSinceAnimation, long currentTime,
            PacketReceiveEvent event, Main plugin) {
        long lastAnimationTime = data.getLastAnimationTime();
        if (lastAnimationTime == 0L) {
            return;
        }
        long currentSystemTime = System.currentTimeMillis();
        long timeSinceClickSwing = currentSystemTime - data.getLastSwingTime();
        int ticksSinceSwing = Math.min(data.getTickCount() - data.getLastSwingTick(),
                data.getTickCount() - data.getLastAnimationTick());
        CorrelationTimeline correlationTimeline = data.getPacketCorrelationTimeline();
        boolean hasPacketAnimation = correlationTimeline.hasRecent(
                CorrelationTimeline.CorrelationType.ANIMATION, currentTime, 500L);
        // any sign of a swing shortly before the attack counts as a legitimate swing
        boolean recentlySwung = ticksSinceSwing <= 3 || timeSinceAnimation < 500L
                || (timeSinceClickSwing < 500L || data.isSwungThisTick()) || hasPacketAnimation;
        if (!recentlySwung) {
            double pingVariance = data.getPingVariance();
            if (pingVariance < 45.0) {
                int cps = data.getCPS();
                if (cps > 4) {
                    data.incrementBuffer(decodedStrings[0], 0.35);
                    double buffer = data.getBuffer(decodedStrings[0]);
                    if (buffer > 20.0) {
                        plugin.sendAlert(player, decodedStrings[1], decodedStrings[2], null);
                        data.setBuffer(decodedStrings[0], 8.0);
                    }
                } else {
                    data.decrementBuffer(decodedStrings[0], 0.45);
                }
            } else {
                data.decrementBuffer(decodedStrings[0], 0.45);
            }
        } else {
            data.decrementBuffer(decodedStrings[0], 0.45);
        }
        if (timeSinceAnimation > 80L) {
            data.setSwungThisTick(false);
        }
    }

    private static void checkMultipleHits(Player player, PlayerData data, int attacksInCurrentTick,
            PacketReceiveEvent event, Main plugin) {
        if (attacksInCurrentTick > attackThreshold) {
            data.incrementBuffer(decodedStrings[3], 2.5);
            if (data.getBuffer(decodedStrings[3]) > 10.0) {
                plugin.sendAlert(player, decodedStrings[1],
                        "MultipleHit (" + attacksInCurrentTick + " attacks in same tick)", null);
                data.setBuffer(decodedStrings[3], 5.0);
            }
        } else {
            data.decrementBuffer(decodedStrings[3], 0.2);
        }
    }

    private static void handleBlockDigging(Player player, PlayerData data, PacketReceiveEvent event, Main plugin) {
        WrapperPlayClientPlayerDigging digging = new WrapperPlayClientPlayerDigging(event);
        if (digging.getAction() == DiggingAction.START_DIGGING
                || digging.getAction() == DiggingAction.CANCELLED_DIGGING
                || digging.getAction() == DiggingAction.FINISHED_DIGGING) {
            data.setLastBlockInteractionTime(System.currentTimeMillis());
        }
    }

    private static void handleUseItem(Player player, PlayerData data, PacketReceiveEvent event, Main plugin) {
        data.setLastUseItemTime(System.currentTimeMillis());
    }

    private static void handleBlockPlacement(Player player, PlayerData data, PacketReceiveEvent event, Main plugin) {
        long now = System.currentTimeMillis();
        if (!isHoldingSolidBlock(player)) {
            // not a real block placement, treat it as an item use
            data.setLastUseItemTime(now);
            data.decrementBuffer(decodedStrings[4], 0.9);
            data.decrementBuffer(decodedStrings[5], 0.35);
            return;
        }
        long lastAnimationTime = data.getLastAnimationTime();
        long timeSinceLastAnimation = now - lastAnimationTime;
        long timeSinceUseItem = now - data.getLastUseItemTime();
        long sinceUseItem = timeSinceUseItem;
        boolean likelyContinuousUseItem = sinceUseItem >= 0L && sinceUseItem < 900L;
        if (!likelyContinuousUseItem && !data.isMobile() && data.getLastAnimationTime() > 0L
                && timeSinceLastAnimation > 650L
                && player.getLocation().getPitch() < 70.0f && data.getPingVariance() < 32.5) {
            String booster = decodedStrings[4];
            data.incrementBuffer(booster, 0.75);
            double buffer = data.getBuffer(decodedStrings[4]);
            double threshold = 8.0;
            if (buffer > threshold) {
                plugin.sendAlert(player, decodedStrings[6], decodedStrings[7], null);
                data.setBuffer(decodedStrings[4], 4.0);
            }
        } else {
            data.decrementBuffer(decodedStrings[4], 0.15);
        }
        if (now - data.getLastUseEntityTime() < 35L && data.getPingVariance() < 35.0) {
            data.incrementBuffer(decodedStrings[5], 1.0);
            double buffer = data.getBuffer(decodedStrings[5]);
            if (buffer > 7.0) {
                plugin.sendAlert(player, decodedStrings[8], decodedStrings[9], null);
                data.setBuffer(decodedStrings[5], 3.5);
            }
        }
    }

    private static boolean isHoldingSolidBlock(Player player) {
        return isSolidBlockItem(player.getInventory().getItemInMainHand())
                || isSolidBlockItem(player.getInventory().getItemInOffHand());
    }

    private static boolean isSolidBlockItem(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            return false;
        }
        Material blockType = item.getType();
        return blockType.isBlock() && blockType.isSolid();
    }

    private static void checkInteractSpeed(Player player, PlayerData data, PacketReceiveEvent event, Main plugin) {
        long now = System.currentTimeMillis();
        if (now - data.getLastUseEntityTime() < 75L && !data.isMobile()) {
            double pingVariance = data.getPingVariance();
            if (pingVariance < 35.0) {
                String failString = decodedStrings[10];
                data.incrementBuffer(failString, 1.25);
                double buffer = data.getBuffer(decodedStrings[10]);
                if (buffer > 6.0) {
                    plugin.sendAlert(player, decodedStrings[11], decodedStrings[12], null);
                    data.setBuffer(decodedStrings[10], 3.0);
                }
                return;
            }
        }
        String interactSpeed = decodedStrings[10];
        data.decrementBuffer(interactSpeed, 0.2);
    }

    private static void checkBlocking(Player player, PlayerData data, long currentTime, PacketReceiveEvent event,
            Main plugin) {
        if (data.isMobile() || data.isLagSpiking()) {
            return;
        }
        long timeSinceItemSwitch = currentTime - data.getLastItemSwitch();
        if (timeSinceItemSwitch >= 0L && timeSinceItemSwitch < 20L && data.getPingVariance() < 60.0) {
            data.incrementBuffer(decodedStrings[13], 1.0);
            double buffer = data.getBuffer(decodedStrings[13]);
            if (buffer > 7.0) {
                plugin.sendAlert(player, decodedStrings[14], decodedStrings[15], null);
                data.setBuffer(decodedStrings[13], 3.5);
            }
        } else {
            data.decrementBuffer(decodedStrings[13], 0.15);
        }
        long timeSinceUseItem = currentTime - data.getLastUseItemTime();
        if (timeSinceUseItem >= 0L && timeSinceUseItem < 35L) {
            int consecutiveTicks = data.getBlockingTicks();
            if (consecutiveTicks > 2) {
                double pingVariance = data.getPingVariance();
                if (pingVariance < 35.0) {
                    data.incrementBuffer(decodedStrings[16], 1.2);
                    double buffer = data.getBuffer(decodedStrings[16]);
                    if (buffer > 7.0) {
                        String str = decodedStrings[17];
                        plugin.sendAlert(player, str, decodedStrings[18], null);
                        data.setBuffer(decodedStrings[16], 3.5);
                    }
                    return;
                }
            }
        }
        String decrementBuffer = decodedStrings[16];
        data.decrementBuffer(decrementBuffer, 0.15);
    }

    // Base64 decode, then XOR with a 16-byte key derived from a fixed LCG seed
    private static byte[] decode2(String encoded) {
        byte[] bytes = Base64.getDecoder().decode(encoded);
        int length = bytes.length;
        byte[] key = new byte[16];
        int seed = -43791070;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (bytes[i] ^ key[i % 16]);
        }
        return bytes;
    }
}
