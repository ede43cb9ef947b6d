package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;

public class InventoryGuard implements Listener {
    private final Main plugin;
    private final Map<UUID, ClickTracker> trackers = new ConcurrentHashMap<>();
    private static final long CLICK_WINDOW_MS = 120L;
    private static final int MAX_RECENT_CLICKS = 8;
    private static double averageSpeedLimit;

    private static final String[] messages = {new String(decodeStrings(""), StandardCharsets.UTF_8), new String(decodeStrings(""), StandardCharsets.UTF_8), new String(decodeStrings(""), StandardCharsets.UTF_8), new String(decodeStrings(""), StandardCharsets.UTF_8), new String(decodeStrings(""), StandardCharsets.UTF_8), new String(decodeStrings(""), StandardCharsets.UTF_8), new String(decodeStrings(""), StandardCharsets.UTF_8), new String(decodeStrings(""), StandardCharsets.UTF_8), new String(decodeStrings(""), StandardCharsets.UTF_8), new String(decodeStrings(""), StandardCharsets.UTF_8)};

    public InventoryGuard(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onInventoryClickWhileMoving(InventoryClickEvent event) {
        HumanEntity whoClicked = event.getWhoClicked();
        if (whoClicked instanceof Player) {
            HumanEntity whoClicked1 = event.getWhoClicked();
            if (checkInventoryWalk((Player) whoClicked1)) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onInventoryDragWhileMoving(InventoryDragEvent event) {
        if (event.getWhoClicked() instanceof Player && checkInventoryWalk((Player) event.getWhoClicked())) {
            event.setCancelled(true);
        }
    }

    private boolean checkInventoryWalk(Player player) {
        if (this.plugin.isAnticheatEnabled()) {
            Main plugin = this.plugin;
            if (plugin.isCheckEnabled(messages[0], messages[1])) {
                if (!PlayerStates.isSurvival(player)) {
                    return false;
                } else {
                    PlayerData data = this.plugin.getData(player);
                    PlayerData playerData = data;
                    if (playerData != null) {
                        if (!playerData.isMobile()) {
                            int invWalkMoveTicks = playerData.getInvWalkMoveTicks();
                            if (invWalkMoveTicks < 3) {
                                return false;
                            } else {
                                long nowMillis = System.currentTimeMillis();
                                long elapsed = nowMillis - playerData.getInvWalkMoveAt();
                                long sinceMove = elapsed;
                                if (sinceMove >= 0L) {
                                    if (sinceMove <= 120L) {
                                        Main plugin1 = this.plugin;
                                        String checkName = messages[2];
                                        String[] localMessages = messages;
                                        String messageFormat = localMessages[3];
                                        Object[] args = new Object[1];
                                        Double invWalkH = playerData.getInvWalkMoveH();
                                        args[0] = invWalkH;
                                        plugin1.sendAlert(player, checkName, String.format(messageFormat, args), null);
                                        refreshInventory(player);
                                        return true;
                                    } else {
                                        return false;
                                    }
                                } else {
                                    return false;
                                }
                            }
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private void refreshInventory(Player player) {
        Main plugin = this.plugin;
        AsyncTasks.runForEntity(plugin, player, player::updateInventory);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!this.plugin.isAnticheatEnabled()) {
            return;
        } else {
            Main plugin = this.plugin;
            String[] localMessages1 = messages;
            String checkName = localMessages1[4];
            String[] localMessages2 = messages;
            if (!plugin.isCheckEnabled(checkName, localMessages2[5])) {
                return;
            } else {
                HumanEntity whoClicked = event.getWhoClicked();
                if (!(whoClicked instanceof Player)) {
                    return;
                } else {
                    HumanEntity whoClicked1 = event.getWhoClicked();
                    Player player = (Player) whoClicked1;
                    Player player1 = player;
                    if (!PlayerStates.isSurvival(player1)) {
                        return;
                    } else {
                        boolean isBurstAction = event.getClick() == ClickType.DOUBLE_CLICK || event.getAction() == InventoryAction.COLLECT_TO_CURSOR;
                        PlayerData data = this.plugin.getData(player1);
                        PlayerData playerData = data;
                        if (playerData == null) {
                            return;
                        } else {
                            long nowMillis = System.currentTimeMillis();
                            long elapsed = nowMillis - playerData.getLastInventoryClearTime();
                            if (elapsed < 5000L) {
                                return;
                            } else {
                                Object trackerObject = this.trackers.computeIfAbsent(player1.getUniqueId(), uuid -> new ClickTracker());
                                ClickTracker tracker = (ClickTracker) trackerObject;
                                long timeNow = System.currentTimeMillis();
                                long now = timeNow;
                                playerData.setLastInventoryClickTime(now);
                                double clickSpeed = 0.0;
                                if (!isBurstAction) {
                                    tracker.recordClick(now);
                                    int recentClicks = tracker.countRecentClicks(now - 120L);
                                    if (recentClicks > 8) {
                                        Main plugin1 = this.plugin;
                                        String[] localMessages3 = messages;
                                        String alertName = localMessages3[6];
                                        String[] localMessages4 = messages;
                                        String alertFormat = localMessages4[7];
                                        Object[] args = new Object[2];
                                        args[0] = recentClicks;
                                        Long windowMs = 120L;
                                        args[1] = windowMs;
                                        String formatted = String.format(alertFormat, args);
                                        plugin1.sendAlert(player1, alertName, formatted, null);
                                        tracker.clearRecent(now - 120L);
                                    }
                                    double averageClickSpeed = tracker.getAverageClickSpeed();
                                    clickSpeed = averageClickSpeed;
                                    double speed = clickSpeed;
                                    double longBitsToDouble = Double.longBitsToDouble(0xb570bf5ffb616b10L ^ 0xf548bf5ffb616b10L);
                                    if (speed > longBitsToDouble && recentClicks >= 6) {
                                        Main plugin1 = this.plugin;
                                        String[] localMessages3 = messages;
                                        String alertName = localMessages3[6];
                                        String[] localMessages4 = messages;
                                        String alertFormat = localMessages4[8];
                                        Object[] args = new Object[1];
                                        args[0] = clickSpeed;
                                        String formatted = String.format(alertFormat, args);
                                        plugin1.sendAlert(player1, alertName, formatted, null);
                                    }
                                }
                                if (event.getCurrentItem() != null) {
                                    if (event.getCursor() != null && event.getClickedInventory() != null) {
                                        if (event.getClickedInventory().getType() == InventoryType.PLAYER) {
                                            ItemStack currentItem = event.getCurrentItem();
                                            ItemStack current = currentItem;
                                            ItemStack cursor = event.getCursor();
                                            Material type = current.getType();
                                            if (type != Material.AIR && cursor.getType() != Material.AIR) {
                                                if (tracker.checkDuplicationPattern(current, cursor)) {
                                                    tracker.recordDuplicationSuspicion();
                                                    if (tracker.getDuplicationSuspicions() >= 8) {
                                                        double speed = clickSpeed;
                                                        double longBitsToDouble = Double.longBitsToDouble(0x9b6f6ce1ff34ef87L ^ 0xdb5b6ce1ff34ef87L);
                                                        if (speed > longBitsToDouble) {
                                                            Main plugin1 = this.plugin;
                                                            String[] localMessages3 = messages;
                                                            String alertName = localMessages3[6];
                                                            String[] localMessages4 = messages;
                                                            plugin1.sendAlert(player1, alertName, localMessages4[9], null);
                                                            tracker.clearDuplicationSuspicion();
                                                        }
                                                    }
                                                } else {
                                                    tracker.decayDuplicationSuspicion();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public void cleanup(UUID playerId) {
        Map trackers = this.trackers;
        trackers.remove(playerId);
    }

    // Base64-decodes the input and XORs it with a 16-byte key derived from a linear congruential generator.
    private static byte[] decodeStrings(String s) {
        byte[] bs = Base64.getDecoder().decode(s);
        int length = bs.length;
        byte[] bs2 = new byte[16];
        int seed = -1875319698;

        for (int i = 0; i < 16; ++i) {
            seed = seed * 1103515245 + 12345;
            bs2[i] = (byte) (seed >>> 24);
        }

        for (int j = 0; j < length; ++j) {
            bs[j] = (byte) (bs[j] ^ bs2[j % 16]);
        }

        return bs;
    }

    private static class ClickRecord {
        final long timestamp;

        ClickRecord(long timestamp) {
            this.timestamp = timestamp;
        }
    }

    private static class ClickTracker {
        private final ArrayDeque<ClickRecord> clicks;
        private int duplicationSuspicions;
        private ItemStack lastCurrentItem;
        private ItemStack lastCursorItem;

        private ClickTracker() {
            this.clicks = new ArrayDeque<>();
            this.duplicationSuspicions = 0;
            this.lastCurrentItem = null;
            this.lastCursorItem = null;
        }

        void recordClick(long timestamp) {
            this.clicks.addLast(new ClickRecord(timestamp));
            int size = this.clicks.size();
            if (size > 50) {
                this.clicks.removeFirst();
            }
        }

        int countRecentClicks(long since) {
            int count = 0;

            for (Iterator iterator = this.clicks.iterator(); iterator.hasNext(); ) {
                ClickRecord click = (ClickRecord) iterator.next();
                long timestamp = click.timestamp;
                if (timestamp >= since) {
                    ++count;
                }
            }

            return count;
        }

        void clearRecent(long since) {
            ArrayDeque clicks = this.clicks;
            clicks.removeIf((Predicate<ClickRecord>) click -> click.timestamp >= since);
        }

        double getAverageClickSpeed() {
            if (this.clicks.size() < 2) {
                return 0.0;
            } else {
                Object firstRecord = this.clicks.peekFirst();
                long first = ((InventoryGuard.ClickRecord) firstRecord).timestamp;
                long last = this.clicks.peekLast().timestamp;
                long l = last - first;
                long duration = l;
                if (duration <= 0L) {
                    return 0.0;
                } else {
                    double size = this.clicks.size();
                    double scaled = size * Double.longBitsToDouble(0x357d0df14508d6e9L ^ 0x75f24df14508d6e9L);
                    return scaled / duration;
                }
            }
        }

        boolean checkDuplicationPattern(ItemStack current, ItemStack cursor) {
            if (this.lastCurrentItem != null && this.lastCursorItem != null) {
                if (current.isSimilar(this.lastCursorItem)) {
                    if (cursor.isSimilar(this.lastCurrentItem)) {
                        return true;
                    }
                }
            }

            ItemStack stack = current.clone();
            this.lastCurrentItem = stack;
            this.lastCursorItem = cursor.clone();
            return false;
        }

        void recordDuplicationSuspicion() {
            ++this.duplicationSuspicions;
        }

        void decayDuplicationSuspicion() {
            if (this.duplicationSuspicions > 0) {
                --this.duplicationSuspicions;
            }
        }

        void clearDuplicationSuspicion() {
            this.duplicationSuspicions = 0;
        }

        int getDuplicationSuspicions() {
            return this.duplicationSuspicions;
        }
    }
}
