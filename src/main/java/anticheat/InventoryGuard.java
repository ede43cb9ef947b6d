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
        int nano = (int) System.nanoTime();
        if (((nano ^ nano >>> 5) & 1) != 0) {
            int v1 = 27 + 13;
            int v2 = 5 - 25;
            int v3 = 32 * 32 - 1024;
        } else {
            int v1 = 83 % 4 - 3;
        }
        HumanEntity whoClicked = event.getWhoClicked();
        if (((nano ^ nano >>> 2) & 1) != 0) {
            int v1 = 12 * 12 - 144;
        } else {
            int v1 = 35 % 5 - 0;
        }
        if (whoClicked instanceof Player) {
            if (((nano ^ nano >>> 16) & 1) != 0) {
                int v1 = 48 << 2;
                int v2 = 24 * 24 - 576;
            } else {
                int v1 = 22 + 1;
                int v2 = 76 % 3 - 1;
            }
            HumanEntity whoClicked1 = event.getWhoClicked();
            int v1 = ~0x36 & 0x29;
            if (checkInventoryWalk((Player) whoClicked1)) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onInventoryDragWhileMoving(InventoryDragEvent event) {
        int nano = (int) System.nanoTime();
        if (event.getWhoClicked() instanceof Player && checkInventoryWalk((Player) event.getWhoClicked())) {
            if (((nano ^ nano >>> 10) & 1) != 0) {
                int v1 = 27 * 27 - 729;
            } else {
                int v1 = 20 % 2 - 0;
            }
            event.setCancelled(true);
        }
    }

    private boolean checkInventoryWalk(Player player) {
        int nano = (int) System.nanoTime();
        int v1 = 2 + 13;
        if (this.plugin.isAnticheatEnabled()) {
            Main plugin = this.plugin;
            int v2 = 31 - 23;
            if (((nano ^ nano >>> 15) & 1) != 0) {
                int v3 = 18 * 18 - 324;
            } else {
                int v3 = 80 % 8;
                int v4 = 29 + 2;
                int v5 = v3 - 0;
            }
            if (plugin.isCheckEnabled(messages[0], messages[1])) {
                if (!PlayerStates.isSurvival(player)) {
                    int v3 = 15 << 6;
                    if (((nano ^ nano >>> 14) & 1) != 0) {
                        int v4 = 29 * 29 - 841;
                    } else {
                        int v4 = 30 % 7;
                        int v5 = 9 - 26;
                        int v6 = v4 - 2;
                    }
                    return false;
                } else {
                    if (((nano ^ nano >>> 15) & 1) != 0) {
                        int v3 = ~0x1f & 0x28;
                        int v4 = 22 * 22 - 484;
                    } else {
                        int v3 = 17 % 6 - 5;
                    }
                    PlayerData data = this.plugin.getData(player);
                    int v3 = 15 + 22;
                    if (((nano ^ nano >>> 10) & 1) != 0) {
                        int v4 = 39 * 39 - 1521;
                    } else {
                        int v4 = 3 + 28;
                        int v5 = 37 % 8 - 5;
                    }
                    PlayerData playerData = data;
                    if (playerData != null) {
                        int v4 = 53 << 5;
                        int v5 = ~0x18 & ~0x67;
                        if (((nano ^ nano >>> 12) & 1) != 0) {
                            int v6 = 0x49 | 0xffffffd0;
                            int v7 = 32 * 32 - 1024;
                        } else {
                            int v6 = 41 % 6 - 5;
                        }
                        int v6 = 7 >>> 3;
                        if (!playerData.isMobile()) {
                            int v7 = ~0x6c & ~1;
                            if (((nano ^ nano >>> 5) & 1) != 0) {
                                int v8 = 37 * 37 - 1369;
                            } else {
                                int v8 = 60 % 9;
                                int v9 = 0x45 | 0xffffff9f;
                                int v10 = v8 - 6;
                            }
                            int invWalkMoveTicks = playerData.getInvWalkMoveTicks();
                            int v8 = 13 - 20;
                            if (invWalkMoveTicks < 3) {
                                return false;
                            } else {
                                long nowMillis = System.currentTimeMillis();
                                if (((nano ^ nano >>> 5) & 1) != 0) {
                                    int v9 = 26 - 14;
                                    int v10 = 40 * 40 - 1600;
                                } else {
                                    int v9 = 64 % 9 - 1;
                                }
                                long elapsed = nowMillis - playerData.getInvWalkMoveAt();
                                if (((nano ^ nano >>> 7) & 1) != 0) {
                                    int v9 = 8 * 8 - 64;
                                } else {
                                    int v9 = 0xffffffbc | 0x1c;
                                    int v10 = 53 % 9 - 8;
                                }
                                long sinceMove = elapsed;
                                int v9 = 0xffffffb3 ^ 0xffffffc0;
                                if (sinceMove >= 0L) {
                                    if (((nano ^ nano >>> 9) & 1) != 0) {
                                        int v10 = 13 * 13 - 169;
                                    } else {
                                        int v10 = 48 % 3 - 0;
                                    }
                                    int v10 = 63 << 1;
                                    if (((nano ^ nano >>> 4) & 1) != 0) {
                                        int v11 = 22 * 22 - 484;
                                    } else {
                                        int v11 = 39 % 9 - 3;
                                    }
                                    if (sinceMove <= 120L) {
                                        Main plugin1 = this.plugin;
                                        String checkName = messages[2];
                                        String[] localMessages = messages;
                                        if (((nano ^ nano >>> 12) & 1) != 0) {
                                            int v11 = 25 * 25 - 625;
                                        } else {
                                            int v11 = 57 % 7 - 1;
                                        }
                                        String messageFormat = localMessages[3];
                                        Object[] args = new Object[1];
                                        int v11 = 0x28 | 0x54;
                                        int v12 = 18 + 14;
                                        if (((nano ^ nano >>> 11) & 1) != 0) {
                                            int v13 = 22 * 22 - 484;
                                        } else {
                                            int v13 = 27 % 3 - 0;
                                        }
                                        Double invWalkH = playerData.getInvWalkMoveH();
                                        int v13 = 0xffffffd8 ^ 0xffffffb2;
                                        args[0] = invWalkH;
                                        plugin1.sendAlert(player, checkName, String.format(messageFormat, args), null);
                                        if (((nano ^ nano >>> 16) & 1) != 0) {
                                            int v14 = 9 * 9 - 81;
                                        } else {
                                            int v14 = 75 % 8 - 3;
                                        }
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
        int nano = (int) System.nanoTime();
        Main plugin = this.plugin;
        int v1 = 29 + 19;
        if (((nano ^ nano >>> 12) & 1) != 0) {
            int v2 = 29 * 29 - 841;
        } else {
            int v2 = 70 % 9 - 7;
        }
        if (((nano ^ nano >>> 14) & 1) != 0) {
            int v2 = 1 << 6;
            int v3 = 6 * 6 - 36;
        } else {
            int v2 = 82 % 7 - 5;
        }
        if (((nano ^ nano >>> 6) & 1) != 0) {
            int v2 = 10 * 10 - 100;
        } else {
            int v2 = 45 % 5 - 0;
        }
        AsyncTasks.runForEntity(plugin, player, player::updateInventory);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        int nano = (int) System.nanoTime();
        if (((nano ^ nano >>> 10) & 1) != 0) {
            int v1 = 37 * 37 - 1369;
        } else {
            int v1 = 0x3f & 0x6d;
            int v2 = 31 % 9 - 4;
        }
        if (!this.plugin.isAnticheatEnabled()) {
            return;
        } else {
            if (((nano ^ nano >>> 14) & 1) != 0) {
                int v1 = 11 * 11 - 121;
            } else {
                int v1 = 71 % 7 - 1;
            }
            Main plugin = this.plugin;
            if (((nano ^ nano >>> 7) & 1) != 0) {
                int v1 = 22 * 22 - 484;
            } else {
                int v1 = 71 % 2 - 1;
            }
            String[] localMessages1 = messages;
            int v1 = ~0x49 & ~0x70;
            String checkName = localMessages1[4];
            String[] localMessages2 = messages;
            if (((nano ^ nano >>> 7) & 1) != 0) {
                int v2 = 7 * 7 - 49;
            } else {
                int v2 = 47 % 9 - 2;
            }
            if (!plugin.isCheckEnabled(checkName, localMessages2[5])) {
                return;
            } else {
                HumanEntity whoClicked = event.getWhoClicked();
                int v2 = 9 << 3;
                if (((nano ^ nano >>> 15) & 1) != 0) {
                    int v3 = 39 * 39 - 1521;
                } else {
                    int v3 = 39 % 7 - 4;
                }
                if (!(whoClicked instanceof Player)) {
                    return;
                } else {
                    HumanEntity whoClicked1 = event.getWhoClicked();
                    int v3 = 0xffffffff ^ 0xffffffab;
                    Player player = (Player) whoClicked1;
                    if (((nano ^ nano >>> 10) & 1) != 0) {
                        int v4 = 36 * 36 - 1296;
                    } else {
                        int v4 = 52 >>> 6;
                        int v5 = 56 % 6 - 2;
                    }
                    Player player1 = player;
                    if (!PlayerStates.isSurvival(player1)) {
                        return;
                    } else {
                        boolean isBurstAction = event.getClick() == ClickType.DOUBLE_CLICK || event.getAction() == InventoryAction.COLLECT_TO_CURSOR;
                        int v4 = 33 >>> 4;
                        PlayerData data = this.plugin.getData(player1);
                        int v5 = 8 - 10;
                        PlayerData playerData = data;
                        if (playerData == null) {
                            return;
                        } else {
                            long nowMillis = System.currentTimeMillis();
                            int v6 = 7 - 20;
                            long elapsed = nowMillis - playerData.getLastInventoryClearTime();
                            int v7 = 0x2a & 0x22;
                            if (((nano ^ nano >>> 2) & 1) != 0) {
                                int v8 = 24 * 24 - 576;
                            } else {
                                int v8 = 23 >>> 3;
                                int v9 = 62 % 5 - 2;
                            }
                            if (elapsed < 5000L) {
                                return;
                            } else {
                                if (((nano ^ nano >>> 11) & 1) != 0) {
                                    int v8 = 0x56 ^ 0xffffffd0;
                                    int v9 = 15 * 15 - 225;
                                } else {
                                    int v8 = 21 % 3;
                                    int v9 = 23 << 7;
                                    int v10 = v8 - 0;
                                }
                                int v8 = 15 + 26;
                                if (((nano ^ nano >>> 12) & 1) != 0) {
                                    int v9 = 29 * 29 - 841;
                                } else {
                                    int v9 = 0xffffff98 | 0xffffffc5;
                                    int v10 = 0xfffffff1 | 0x79;
                                    int v11 = 46 % 8 - 6;
                                }
                                Object trackerObject = this.trackers.computeIfAbsent(player1.getUniqueId(), uuid -> new ClickTracker());
                                if (((nano ^ nano >>> 11) & 1) != 0) {
                                    int v9 = 17 * 17 - 289;
                                } else {
                                    int v9 = 56 % 3 - 2;
                                }
                                ClickTracker tracker = (ClickTracker) trackerObject;
                                long timeNow = System.currentTimeMillis();
                                if (((nano ^ nano >>> 14) & 1) != 0) {
                                    int v9 = 42 * 42 - 1764;
                                } else {
                                    int v9 = 64 % 8 - 0;
                                }
                                long now = timeNow;
                                int v9 = 26 >>> 5;
                                if (((nano ^ nano >>> 11) & 1) != 0) {
                                    int v10 = 13 * 13 - 169;
                                } else {
                                    int v10 = 16 % 5 - 1;
                                }
                                playerData.setLastInventoryClickTime(now);
                                if (((nano ^ nano >>> 13) & 1) != 0) {
                                    int v10 = 16 * 16 - 256;
                                } else {
                                    int v10 = 68 % 5 - 3;
                                }
                                double clickSpeed = 0.0;
                                if (((nano ^ nano >>> 11) & 1) != 0) {
                                    int v10 = 30 * 30 - 900;
                                } else {
                                    int v10 = 24 % 6 - 0;
                                }
                                if (!isBurstAction) {
                                    int v10 = 29 + 14;
                                    if (((nano ^ nano >>> 10) & 1) != 0) {
                                        int v11 = 16 * 16 - 256;
                                    } else {
                                        int v11 = 77 % 6 - 5;
                                    }
                                    tracker.recordClick(now);
                                    int v11 = 9 - 4;
                                    int recentClicks = tracker.countRecentClicks(now - 120L);
                                    if (((nano ^ nano >>> 4) & 1) != 0) {
                                        int v12 = 28 * 28 - 784;
                                    } else {
                                        int v12 = 17 % 3 - 2;
                                    }
                                    int v12 = 5 - 9;
                                    int v13 = 22 >>> 7;
                                    if (((nano ^ nano >>> 6) & 1) != 0) {
                                        int v14 = 20 * 20 - 400;
                                    } else {
                                        int v14 = 65 % 6 - 5;
                                    }
                                    if (recentClicks > 8) {
                                        Main plugin1 = this.plugin;
                                        String[] localMessages3 = messages;
                                        int v14 = 10 + 11;
                                        if (((nano ^ nano >>> 16) & 1) != 0) {
                                            int v15 = 37 * 37 - 1369;
                                        } else {
                                            int v15 = 0xfffffff8 ^ 0x30;
                                            int v16 = 55 % 4 - 3;
                                        }
                                        String alertName = localMessages3[6];
                                        String[] localMessages4 = messages;
                                        if (((nano ^ nano >>> 2) & 1) != 0) {
                                            int v15 = 45 >>> 6;
                                            int v16 = 34 * 34 - 1156;
                                        } else {
                                            int v15 = 20 % 9 - 2;
                                        }
                                        String alertFormat = localMessages4[7];
                                        if (((nano ^ nano >>> 16) & 1) != 0) {
                                            int v15 = 37 * 37 - 1369;
                                        } else {
                                            int v15 = 56 % 2 - 0;
                                        }
                                        Object[] args = new Object[2];
                                        args[0] = recentClicks;
                                        int v15 = 9 << 3;
                                        if (((nano ^ nano >>> 13) & 1) != 0) {
                                            int v16 = 34 * 34 - 1156;
                                        } else {
                                            int v16 = 21 % 4 - 1;
                                        }
                                        Long windowMs = 120L;
                                        int v16 = 18 - 16;
                                        if (((nano ^ nano >>> 6) & 1) != 0) {
                                            int v17 = 16 * 16 - 256;
                                        } else {
                                            int v17 = 48 % 2 - 0;
                                        }
                                        args[1] = windowMs;
                                        String formatted = String.format(alertFormat, args);
                                        if (((nano ^ nano >>> 8) & 1) != 0) {
                                            int v17 = 0xfffffff5 ^ 0x40;
                                            int v18 = 13 * 13 - 169;
                                        } else {
                                            int v17 = 67 % 2 - 1;
                                        }
                                        int v17 = 22 - 25;
                                        plugin1.sendAlert(player1, alertName, formatted, null);
                                        tracker.clearRecent(now - 120L);
                                    }
                                    double averageClickSpeed = tracker.getAverageClickSpeed();
                                    if (((nano ^ nano >>> 6) & 1) != 0) {
                                        int v14 = 29 * 29 - 841;
                                    } else {
                                        int v14 = 27 << 6;
                                        int v15 = 77 % 2 - 1;
                                    }
                                    clickSpeed = averageClickSpeed;
                                    double speed = clickSpeed;
                                    if (((nano ^ nano >>> 16) & 1) != 0) {
                                        int v14 = 6 * 6 - 36;
                                    } else {
                                        int v14 = 43 % 7 - 1;
                                    }
                                    double longBitsToDouble = Double.longBitsToDouble(0xb570bf5ffb616b10L ^ 0xf548bf5ffb616b10L);
                                    if (((nano ^ nano >>> 10) & 1) != 0) {
                                        int v14 = 18 * 18 - 324;
                                    } else {
                                        int v14 = 45 % 8 - 5;
                                    }
                                    if (speed > longBitsToDouble && recentClicks >= 6) {
                                        Main plugin1 = this.plugin;
                                        if (((nano ^ nano >>> 2) & 1) != 0) {
                                            int v14 = 0x39 ^ 0xffffffc0;
                                            int v15 = 34 * 34 - 1156;
                                        } else {
                                            int v14 = 26 % 6 - 2;
                                        }
                                        String[] localMessages3 = messages;
                                        if (((nano ^ nano >>> 3) & 1) != 0) {
                                            int v14 = 28 * 28 - 784;
                                        } else {
                                            int v14 = 59 % 9 - 5;
                                        }
                                        String alertName = localMessages3[6];
                                        String[] localMessages4 = messages;
                                        if (((nano ^ nano >>> 2) & 1) != 0) {
                                            int v14 = 5 - 2;
                                            int v15 = 17 * 17 - 289;
                                        } else {
                                            int v14 = 77 % 4 - 1;
                                        }
                                        String alertFormat = localMessages4[8];
                                        Object[] args = new Object[1];
                                        int v14 = 16 >>> 0;
                                        if (((nano ^ nano >>> 8) & 1) != 0) {
                                            int v15 = 14 * 14 - 196;
                                        } else {
                                            int v15 = 72 % 7 - 2;
                                        }
                                        args[0] = clickSpeed;
                                        String formatted = String.format(alertFormat, args);
                                        int v15 = 30 - 25;
                                        plugin1.sendAlert(player1, alertName, formatted, null);
                                    }
                                }
                                if (event.getCurrentItem() != null) {
                                    if (((nano ^ nano >>> 7) & 1) != 0) {
                                        int v10 = 11 << 0;
                                        int v11 = 12 * 12 - 144;
                                    } else {
                                        int v10 = ~0x2f & 0x4e;
                                        int v11 = 30 % 5 - 0;
                                    }
                                    if (event.getCursor() != null && event.getClickedInventory() != null) {
                                        if (((nano ^ nano >>> 7) & 1) != 0) {
                                            int v10 = 30 * 30 - 900;
                                        } else {
                                            int v10 = 17 % 4 - 1;
                                        }
                                        if (event.getClickedInventory().getType() == InventoryType.PLAYER) {
                                            ItemStack currentItem = event.getCurrentItem();
                                            int v10 = 0x28 | 0xffffff8d;
                                            ItemStack current = currentItem;
                                            ItemStack cursor = event.getCursor();
                                            Material type = current.getType();
                                            if (((nano ^ nano >>> 14) & 1) != 0) {
                                                int v11 = 15 * 15 - 225;
                                            } else {
                                                int v11 = 34 % 5 - 4;
                                            }
                                            if (type != Material.AIR && cursor.getType() != Material.AIR) {
                                                if (tracker.checkDuplicationPattern(current, cursor)) {
                                                    tracker.recordDuplicationSuspicion();
                                                    int v11 = 61 >>> 4;
                                                    if (((nano ^ nano >>> 11) & 1) != 0) {
                                                        int v12 = 18 - 19;
                                                        int v13 = 13 * 13 - 169;
                                                    } else {
                                                        int v12 = 41 % 7 - 6;
                                                    }
                                                    if (tracker.getDuplicationSuspicions() >= 8) {
                                                        double speed = clickSpeed;
                                                        if (((nano ^ nano >>> 16) & 1) != 0) {
                                                            int v12 = 28 + 14;
                                                            int v13 = 38 * 38 - 1444;
                                                        } else {
                                                            int v12 = 34 % 5 - 4;
                                                        }
                                                        if (((nano ^ nano >>> 16) & 1) != 0) {
                                                            int v12 = 12 << 0;
                                                            int v13 = 8 - 20;
                                                            int v14 = 21 * 21 - 441;
                                                        } else {
                                                            int v12 = 23 % 3 - 2;
                                                        }
                                                        double longBitsToDouble = Double.longBitsToDouble(0x9b6f6ce1ff34ef87L ^ 0xdb5b6ce1ff34ef87L);
                                                        if (((nano ^ nano >>> 16) & 1) != 0) {
                                                            int v12 = 40 >>> 5;
                                                            int v13 = 25 * 25 - 625;
                                                        } else {
                                                            int v12 = 48 % 2 - 0;
                                                        }
                                                        if (speed > longBitsToDouble) {
                                                            Main plugin1 = this.plugin;
                                                            String[] localMessages3 = messages;
                                                            int v12 = 21 - 15;
                                                            String alertName = localMessages3[6];
                                                            String[] localMessages4 = messages;
                                                            if (((nano ^ nano >>> 12) & 1) != 0) {
                                                                int v13 = 5 - 21;
                                                                int v14 = 42 * 42 - 1764;
                                                            } else {
                                                                int v13 = 22 % 2 - 0;
                                                            }
                                                            int v13 = 0xffffff95 | 0x3a;
                                                            if (((nano ^ nano >>> 11) & 1) != 0) {
                                                                int v14 = 25 * 25 - 625;
                                                            } else {
                                                                int v14 = 56 % 8 - 0;
                                                            }
                                                            plugin1.sendAlert(player1, alertName, localMessages4[9], null);
                                                            if (((nano ^ nano >>> 3) & 1) != 0) {
                                                                int v14 = 0x50 ^ 0x58;
                                                                int v15 = 25 >>> 0;
                                                                int v16 = 28 * 28 - 784;
                                                            } else {
                                                                int v14 = 62 % 6 - 2;
                                                            }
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
        int nano = (int) System.nanoTime();
        int v1 = 25 + 30;
        if (((nano ^ nano >>> 13) & 1) != 0) {
            int v2 = 9 * 9 - 81;
        } else {
            int v2 = 0xffffffe8 ^ 0xffffffda;
            int v3 = 76 % 8 - 4;
        }
        Map trackers = this.trackers;
        int v2 = 0xffffffbf | 0xffffff88;
        if (((nano ^ nano >>> 10) & 1) != 0) {
            int v3 = 12 * 12 - 144;
        } else {
            int v3 = 81 % 5 - 1;
        }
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
            int nano = (int) System.nanoTime();
            if (((nano ^ nano >>> 16) & 1) != 0) {
                int v1 = 34 * 34 - 1156;
            } else {
                int v1 = 0x71 ^ 0x40;
                int v2 = 38 % 3 - 2;
            }
            this.clicks.addLast(new ClickRecord(timestamp));
            int size = this.clicks.size();
            int v1 = 40 >>> 4;
            if (size > 50) {
                int v2 = 10 >>> 2;
                this.clicks.removeFirst();
            }
        }

        int countRecentClicks(long since) {
            int nano = (int) System.nanoTime();
            int count = 0;

            for (Iterator iterator = this.clicks.iterator(); iterator.hasNext(); ) {
                if (((nano ^ nano >>> 12) & 1) != 0) {
                    int v1 = 20 * 20 - 400;
                } else {
                    int v1 = 17 % 4;
                    int v2 = 22 + 0;
                    int v3 = v1 - 1;
                }
                ClickRecord click = (ClickRecord) iterator.next();
                int v1 = 48 << 4;
                int v2 = 6 << 2;
                if (((nano ^ nano >>> 9) & 1) != 0) {
                    int v3 = 5 * 5 - 25;
                } else {
                    int v3 = 20 % 2 - 0;
                }
                int v3 = 0x22 | 0xffffffcf;
                if (((nano ^ nano >>> 13) & 1) != 0) {
                    int v4 = 5 * 5 - 25;
                } else {
                    int v4 = 74 % 5 - 4;
                }
                long timestamp = click.timestamp;
                if (((nano ^ nano >>> 10) & 1) != 0) {
                    int v4 = 10 * 10 - 100;
                } else {
                    int v4 = 56 % 3 - 2;
                }
                if (timestamp >= since) {
                    ++count;
                }
            }

            return count;
        }

        void clearRecent(long since) {
            long nanoTime = System.nanoTime();
            int nano = 0x52 | 0xffffffd3;
            int nanov2 = (int) nanoTime;
            ArrayDeque clicks = this.clicks;
            if (((nanov2 ^ nanov2 >>> 1) & 1) != 0) {
                int v2 = 5 * 5 - 25;
            } else {
                int v2 = 2 << 0;
                int v3 = 64 % 9;
                int v4 = 12 - 10;
                int v5 = v3 - 1;
            }
            int v2 = 9 + 20;
            clicks.removeIf((Predicate<ClickRecord>) click -> click.timestamp >= since);
        }

        double getAverageClickSpeed() {
            int nano = (int) System.nanoTime();
            int v1 = ~0x23 & 0x51;
            if (this.clicks.size() < 2) {
                return 0.0;
            } else {
                Object firstRecord = this.clicks.peekFirst();
                int v2 = 2 ^ 0x66;
                if (((nano ^ nano >>> 16) & 1) != 0) {
                    int v3 = 5 * 5 - 25;
                } else {
                    int v3 = 65 % 4 - 1;
                }
                long first = ((InventoryGuard.ClickRecord) firstRecord).timestamp;
                int v3 = 18 + 23;
                long last = this.clicks.peekLast().timestamp;
                if (((nano ^ nano >>> 14) & 1) != 0) {
                    int v4 = 13 * 13 - 169;
                } else {
                    int v4 = 54 % 5 - 4;
                }
                long l = last - first;
                if (((nano ^ nano >>> 2) & 1) != 0) {
                    int v4 = 5 * 5 - 25;
                } else {
                    int v4 = 78 % 6 - 0;
                }
                long duration = l;
                int v4 = 12 >>> 7;
                if (((nano ^ nano >>> 12) & 1) != 0) {
                    int v5 = 11 * 11 - 121;
                } else {
                    int v5 = 70 % 9 - 7;
                }
                int v5 = 37 << 5;
                if (duration <= 0L) {
                    return 0.0;
                } else {
                    int v6 = 0xffffff96 ^ 0xffffffa7;
                    double size = this.clicks.size();
                    if (((nano ^ nano >>> 8) & 1) != 0) {
                        int v7 = 20 * 20 - 400;
                    } else {
                        int v7 = 22 % 4 - 2;
                    }
                    int v7 = 15 + 21;
                    int v8 = 3 & 0x2b;
                    double scaled = size * Double.longBitsToDouble(0x357d0df14508d6e9L ^ 0x75f24df14508d6e9L);
                    if (((nano ^ nano >>> 1) & 1) != 0) {
                        int v9 = 12 * 12 - 144;
                    } else {
                        int v9 = 69 % 8 - 5;
                    }
                    return scaled / duration;
                }
            }
        }

        boolean checkDuplicationPattern(ItemStack current, ItemStack cursor) {
            int nano = (int) System.nanoTime();
            int v1 = 0x2d | 0x76;
            if (((nano ^ nano >>> 13) & 1) != 0) {
                int v2 = 18 * 18 - 324;
            } else {
                int v2 = 42 % 5 - 2;
            }
            if (this.lastCurrentItem != null && this.lastCursorItem != null) {
                if (((nano ^ nano >>> 6) & 1) != 0) {
                    int v2 = 14 * 14 - 196;
                } else {
                    int v2 = 36 % 8 - 4;
                }
                if (((nano ^ nano >>> 7) & 1) != 0) {
                    int v2 = 14 * 14 - 196;
                } else {
                    int v2 = 0x1e & 0x64;
                    int v3 = 32 % 9;
                    int v4 = 38 << 4;
                    int v5 = v3 - 5;
                }
                int v2 = 0xffffff9e | 0xffffff8c;
                if (current.isSimilar(this.lastCursorItem)) {
                    int v3 = 9 + 1;
                    if (((nano ^ nano >>> 3) & 1) != 0) {
                        int v4 = 32 * 32 - 1024;
                    } else {
                        int v4 = 19 % 3 - 1;
                    }
                    if (((nano ^ nano >>> 8) & 1) != 0) {
                        int v4 = 55 << 4;
                        int v5 = 13 * 13 - 169;
                    } else {
                        int v4 = 20 % 5 - 0;
                    }
                    if (cursor.isSimilar(this.lastCurrentItem)) {
                        return true;
                    }
                }
            }

            int v2 = 0x2b ^ 0x28;
            if (((nano ^ nano >>> 1) & 1) != 0) {
                int v3 = 35 * 35 - 1225;
            } else {
                int v3 = 0xffffff98 ^ 0xffffffab;
                int v4 = 20 % 3;
                int v5 = 26 + 19;
                int v6 = v4 - 2;
            }
            ItemStack stack = current.clone();
            int v3 = 47 << 6;
            if (((nano ^ nano >>> 15) & 1) != 0) {
                int v4 = 6 - 22;
                int v5 = 41 * 41 - 1681;
            } else {
                int v4 = 76 % 6 - 4;
            }
            this.lastCurrentItem = stack;
            this.lastCursorItem = cursor.clone();
            int v4 = 0x1a ^ 0xffffff93;
            if (((nano ^ nano >>> 7) & 1) != 0) {
                int v5 = 7 * 7 - 49;
            } else {
                int v5 = 79 % 7 - 2;
            }
            return false;
        }

        void recordDuplicationSuspicion() {
            ++this.duplicationSuspicions;
        }

        void decayDuplicationSuspicion() {
            int nano = (int) System.nanoTime();
            int v1 = 0x53 ^ 0xffffffe1;
            if (((nano ^ nano >>> 14) & 1) != 0) {
                int v2 = 36 * 36 - 1296;
            } else {
                int v2 = 48 % 7 - 6;
            }
            if (this.duplicationSuspicions > 0) {
                if (((nano ^ nano >>> 4) & 1) != 0) {
                    int v2 = 41 * 41 - 1681;
                } else {
                    int v2 = 49 % 3 - 1;
                }
                if (((nano ^ nano >>> 6) & 1) != 0) {
                    int v2 = 14 * 14 - 196;
                } else {
                    int v2 = 30 % 2 - 0;
                }
                --this.duplicationSuspicions;
            }
        }

        void clearDuplicationSuspicion() {
            int nano = (int) System.nanoTime();
            if (((nano ^ nano >>> 10) & 1) != 0) {
                int v1 = 11 * 11 - 121;
            } else {
                int v1 = 42 % 4 - 2;
            }
            if (((nano ^ nano >>> 12) & 1) != 0) {
                int v1 = 23 * 23 - 529;
            } else {
                int v1 = 21 - 20;
                int v2 = 21 % 9 - 3;
            }
            this.duplicationSuspicions = 0;
        }

        int getDuplicationSuspicions() {
            int nano = (int) System.nanoTime();
            if (((nano ^ nano >>> 6) & 1) != 0) {
                int v1 = 15 * 15 - 225;
            } else {
                int v1 = 72 % 5;
                int v2 = 28 - 0;
                int v3 = 20 << 7;
                int v4 = v1 - 2;
            }
            return this.duplicationSuspicions;
        }
    }
}
