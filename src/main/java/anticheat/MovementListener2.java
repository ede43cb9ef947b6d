package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;

public class MovementListener2
        implements Listener {

    private final Main plugin;

    private final Map<UUID, SpoofTracker> jumpTrackers = new ConcurrentHashMap<>();
    private final Map<UUID, PositionTracker> positionTrackers = new ConcurrentHashMap<>();

    private static final int CONFIRM_SAMPLES = 10;
    private static final long BASE_DELAY_MS = 500L;
    private static double MAX_HORIZONTAL_SPEED;
    private static final int BOAT_GRACE_TICKS = 15;

    public MovementListener2(Main plugin) {
        this.plugin = plugin;
    }

    private static double MAX_VERTICAL_SPEED;
    private static double MAX_FALL_SPEED;
    private static final long NOTE_WINDOW_MS = 4000L;
    private static final int JUMP_SPOOF_LIMIT = 3;

    private static final String[] encodedStrings = {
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
            new String(decodeBytes(""), StandardCharsets.UTF_8)
    };

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        long nanoTime = System.nanoTime();
        int pad = (45 >>> 4);
        int nano = (int) nanoTime;
        int pad2 = (25 + 28);
        if (!this.plugin.isAnticheatEnabled()) {
            return;
        }
        Player player = event.getPlayer();
        PlayerData data = this.plugin.getData(player);
        int pad3 = (0x1e ^ 0xffffffe1);
        if (((nano ^ (nano >>> 9)) & 1) != 0) {
            int pad4 = (40 * 40 - 1600);
        } else {
            int pad4 = (76 % 5 - 1);
        }
        if (data != null) {
            Location from = event.getFrom();
            if (((nano ^ (nano >>> 4)) & 1) != 0) {
                int pad4 = (6 * 6 - 36);
            } else {
                int pad4 = (65 % 5);
                int pad5 = (17 - 6);
                int pad6 = pad4 - 0;
            }
            if (isBoatNearby(player, from, event.getTo())) {
                int pad4 = (62 >>> 7);
                data.setLastStandingOnBoatTick(data.getTickCount());
            }
        }
        int pad4 = (9 + 14);
        if (((nano ^ (nano >>> 8)) & 1) != 0) {
            int pad5 = (40 * 40 - 1600);
        } else {
            int pad5 = (71 % 9 - 8);
        }
        if (data != null) {
            if (((nano ^ (nano >>> 14)) & 1) != 0) {
                int pad5 = (30 * 30 - 900);
            } else {
                int pad5 = (63 % 5 - 3);
            }
            if (this.plugin.isUsingPacketEvents()) {
                CheckManager checks = data.checks();
                if (((nano ^ (nano >>> 16)) & 1) != 0) {
                    int pad5 = (31 + 21);
                    int pad6 = (31 * 31 - 961);
                } else {
                    int pad5 = (30 % 7 - 2);
                }
                String[] strings = encodedStrings;
                int pad5 = (0x4c & 0x73);
                if (((nano ^ (nano >>> 9)) & 1) != 0) {
                    int pad6 = (22 + 4);
                    int pad7 = (33 * 33 - 1089);
                } else {
                    int pad6 = (38 % 7);
                    int pad7 = (31 - 15);
                    int pad8 = pad6 - 3;
                }
                if (checks.has(strings[0])) {
                    return;
                }
            }
        }
        if (((nano ^ (nano >>> 6)) & 1) != 0) {
            int pad5 = (28 * 28 - 784);
        } else {
            int pad5 = (20 + 2);
            int pad6 = (79 % 2 - 1);
        }
        Location from = event.getFrom();
        if (((nano ^ (nano >>> 13)) & 1) != 0) {
            int pad5 = (20 * 20 - 400);
        } else {
            int pad5 = (~5 & 0x33);
            int pad6 = (15 % 7 - 1);
        }
        handle(player, data, from, event.getTo());
    }

    public void handle(Player player, PlayerData data, Location from, Location to) {
        int nano = (int) System.nanoTime();
        if (!this.plugin.isAnticheatEnabled()) {
            return;
        }
        if (((nano ^ (nano >>> 13)) & 1) != 0) {
            int pad2 = (1 - 7);
            int pad3 = (39 * 39 - 1521);
        } else {
            int pad2 = (64 % 8);
            int pad3 = (0 ^ 0xffffffc5);
            int pad4 = pad2 - 0;
        }
        Main plugin = this.plugin;
        if (((nano ^ (nano >>> 8)) & 1) != 0) {
            int pad2 = (32 * 32 - 1024);
        } else {
            int pad2 = (65 % 9 - 2);
        }
        if (!plugin.isCheckEnabled(this.encodedStrings[1], this.encodedStrings[0])) {
            return;
        }
        if (player == null || data == null || to == null || from == null) {
            return;
        }
        if (!PlayerStates.isSurvival(player)) {
            return;
        }
        if (player.isFlying() && player.getAllowFlight()) {
            return;
        }
        if (player.isGliding() || player.isSwimming() || player.isRiptiding() || player.isClimbing()) {
            return;
        }
        if (PlayerStates.inVehicle(player) || player.isInsideVehicle()) {
            return;
        }
        int pad2 = (26 + 1);
        if (((nano ^ (nano >>> 12)) & 1) != 0) {
            int pad3 = (0x69 | 0xffffffbb);
            int pad4 = (30 * 30 - 900);
        } else {
            int pad3 = (0x1f | 0x69);
            int pad4 = (63 % 6 - 3);
        }
        if (data != null) {
            if (((nano ^ (nano >>> 6)) & 1) != 0) {
                int pad3 = (8 * 8 - 64);
            } else {
                int pad3 = (24 >>> 4);
                int pad4 = (75 % 3 - 0);
            }
            if (data.getTickCount() - data.getLastStandingOnBoatTick() <= 15) {
                return;
            }
        }
        if (data.isVelocityExempt()) {
            return;
        }
        if (data.wasRecentlyDamaged()) {
            return;
        }
        long timeSinceTeleport = data.getTimeSinceTeleport();
        int pad3 = (24 - 29);
        if (((nano ^ (nano >>> 3)) & 1) != 0) {
            int pad4 = (59 << 0);
            int pad5 = (28 * 28 - 784);
        } else {
            int pad4 = (74 % 8 - 2);
        }
        if (((nano ^ (nano >>> 7)) & 1) != 0) {
            int pad4 = (5 * 5 - 25);
        } else {
            int pad4 = (59 % 3 - 2);
        }
        if (timeSinceTeleport < 60L) {
            return;
        }
        if (((nano ^ (nano >>> 1)) & 1) != 0) {
            int pad4 = (32 * 32 - 1024);
        } else {
            int pad4 = (16 % 4 - 0);
        }
        SpoofTracker tracker = this.jumpTrackers.computeIfAbsent(player.getUniqueId(), id -> new SpoofTracker());
        double toY = to.getY();
        if (((nano ^ (nano >>> 4)) & 1) != 0) {
            int pad4 = (30 + 2);
            int pad5 = (27 * 27 - 729);
        } else {
            int pad4 = (63 % 3 - 0);
        }
        double deltaY = toY - from.getY();
        double toX = to.getX();
        double fromX = from.getX();
        if (((nano ^ (nano >>> 1)) & 1) != 0) {
            int pad4 = (19 * 19 - 361);
        } else {
            int pad4 = (27 % 6 - 3);
        }
        double dx = toX - fromX;
        double toZ = to.getZ();
        if (((nano ^ (nano >>> 7)) & 1) != 0) {
            int pad4 = (41 * 41 - 1681);
        } else {
            int pad4 = (34 % 8 - 2);
        }
        double deltaH = Math.hypot(dx, toZ - from.getZ());
        boolean clientOnGround = data.isClientOnGround();
        boolean actuallyOnGround;
        groundCheck:
        {
            if (!BlockSupport.hasSupportBelow(data.getWorldCache(), to.getX(), to.getY(), to.getZ())) {
                if (data.getWorldCache() == null) {
                    actuallyOnGround = false;
                    break groundCheck;
                }
                if (((nano ^ (nano >>> 6)) & 1) != 0) {
                    int pad4 = (33 * 33 - 1089);
                } else {
                    int pad4 = (65 % 4 - 1);
                }
                if (!BlockFriction.isOnGround(data.getWorldCache(), to.getX(), to.getY(), to.getZ())) {
                    actuallyOnGround = false;
                    break groundCheck;
                }
            }
            if (((nano ^ (nano >>> 5)) & 1) != 0) {
                int pad4 = (0x19 | 0xffffffff);
                int pad5 = (6 * 6 - 36);
            } else {
                int pad4 = (71 % 2 - 1);
            }
            actuallyOnGround = true;
        }
        LayeredBlockView worldCache = data.getWorldCache();
        if (((nano ^ (nano >>> 6)) & 1) != 0) {
            int pad4 = (29 * 29 - 841);
        } else {
            int pad4 = (66 % 7 - 3);
        }
        if (BlockSupport.isThinSupportDecoration(worldCache, to.getBlockX(), to.getBlockY(), to.getBlockZ())) {
            return;
        }
        int air = data.getAirTicks();
        int jumpTicks = 0;
        try {
            int currentJumpTicks = data.getJumpTicks();
            if (((nano ^ (nano >>> 13)) & 1) != 0) {
                int pad4 = (36 * 36 - 1296);
            } else {
                int pad4 = (72 % 6);
                int pad5 = (5 - 7);
                int pad6 = pad4 - 0;
            }
            int pad4 = (18 + 4);
            jumpTicks = currentJumpTicks;
        } catch (Throwable t) {
        }
        int pad4 = (32 >>> 2);
        boolean inJumpWindow;
        if (jumpTicks > 0) {
            int pad5 = (29 + 9);
            int pad6 = (35 >>> 7);
            if (((nano ^ (nano >>> 13)) & 1) != 0) {
                int pad7 = (15 * 15 - 225);
            } else {
                int pad7 = (13 + 0);
                int pad8 = (81 % 4 - 1);
            }
            if (jumpTicks <= 10) {
                inJumpWindow = true;
            } else {
                inJumpWindow = false;
            }
        } else {
            inJumpWindow = false;
        }
        boolean jumpWindow = inJumpWindow;
        boolean jumpMotionFlag;
        if (deltaY > Double.longBitsToDouble(0x5941b305f685e2d2L ^ 0x66882a9c6f1c7b48L)) {
            int pad5 = (0x45 ^ 0xfffffffc);
            if (((nano ^ (nano >>> 12)) & 1) != 0) {
                int pad6 = (31 * 31 - 961);
            } else {
                int pad6 = (40 % 4 - 0);
            }
            if (((nano ^ (nano >>> 4)) & 1) != 0) {
                int pad6 = (31 * 31 - 961);
            } else {
                int pad6 = (28 % 3 - 1);
            }
            if (deltaY < Double.longBitsToDouble(0x3907d20e7bf5dbfaL ^ 0x6e64b97e26c4260L)) {
                jumpMotionFlag = true;
            } else {
                jumpMotionFlag = false;
            }
        } else {
            jumpMotionFlag = false;
        }
        boolean jumpMotion = jumpMotionFlag;
        int pad5 = (0x27 & ~0x32);
        if (((nano ^ (nano >>> 10)) & 1) != 0) {
            int pad6 = (12 * 12 - 144);
        } else {
            int pad6 = (57 % 4 - 1);
        }
        int pad6 = (0 + 27);
        if (((nano ^ (nano >>> 4)) & 1) != 0) {
            int pad7 = (55 << 6);
            int pad8 = (45 << 5);
            int pad9 = (7 + 17);
            int pad10 = (40 * 40 - 1600);
        } else {
            int pad7 = (9 + 4);
            int pad8 = (52 % 5 - 2);
        }
        final boolean landMotion;
        landCheck:
        {
            if (deltaY < Double.longBitsToDouble(0x891160c4aa69f87dL ^ 0x36c253f7995acb4eL)) {
                if (((nano ^ (nano >>> 16)) & 1) != 0) {
                    int pad7 = (4 * 4 - 16);
                } else {
                    int pad7 = (80 % 4 - 0);
                }
                if (air <= 2) {
                    if (((nano ^ (nano >>> 7)) & 1) != 0) {
                        int pad7 = (32 * 32 - 1024);
                    } else {
                        int pad7 = (22 % 2 - 0);
                    }
                    landMotion = true;
                    break landCheck;
                }
            }
            int pad7 = (35 >>> 6);
            if (((nano ^ (nano >>> 13)) & 1) != 0) {
                int pad8 = (24 * 24 - 576);
            } else {
                int pad8 = (63 % 2 - 1);
            }
            landMotion = false;
        }
        int pad7 = (0xffffffc8 | 0xffffffc5);
        if (((nano ^ (nano >>> 11)) & 1) != 0) {
            int pad8 = (36 * 36 - 1296);
        } else {
            int pad8 = (78 % 5 - 3);
        }
        int pad8 = (8 + 31);
        boolean fallingFlag;
        if (clientOnGround && !actuallyOnGround) {
            if (((nano ^ (nano >>> 4)) & 1) != 0) {
                int pad9 = (4 * 4 - 16);
            } else {
                int pad9 = (55 % 5 - 0);
            }
            double fallThreshold = Double.longBitsToDouble(0xcd151a03acc4bac2L ^ 0x72c4f186b27ceb2eL);
            if (((nano ^ (nano >>> 11)) & 1) != 0) {
                int pad9 = (30 + 3);
                int pad10 = (22 * 22 - 484);
            } else {
                int pad9 = (40 % 9 - 4);
            }
            if (deltaY < fallThreshold) {
                int pad9 = (19 - 3);
                if (((nano ^ (nano >>> 6)) & 1) != 0) {
                    int pad10 = (0xffffffdd ^ 0xa);
                    int pad11 = (22 * 22 - 484);
                } else {
                    int pad10 = (0x46 | 0x15);
                    int pad11 = (51 % 6 - 3);
                }
                if (air >= 4 && !jumpWindow) {
                    int pad10 = (0x46 | 0x56);
                    int pad11 = (0x3a ^ 0x2b);
                    if (((nano ^ (nano >>> 4)) & 1) != 0) {
                        int pad12 = (24 * 24 - 576);
                    } else {
                        int pad12 = (25 % 2 - 1);
                    }
                    fallingFlag = true;
                } else {
                    fallingFlag = false;
                }
            } else {
                fallingFlag = false;
            }
        } else {
            fallingFlag = false;
        }
        if (((nano ^ (nano >>> 14)) & 1) != 0) {
            int pad9 = (13 * 13 - 169);
        } else {
            int pad9 = (22 % 5 - 2);
        }
        boolean fallingSpoof = fallingFlag;
        if (((nano ^ (nano >>> 13)) & 1) != 0) {
            int pad9 = (24 * 24 - 576);
        } else {
            int pad9 = (53 % 5 - 3);
        }
        boolean surfaceSpoof = false;
        if (((nano ^ (nano >>> 6)) & 1) != 0) {
            int pad9 = (20 * 20 - 400);
        } else {
            int pad9 = (50 % 5 - 0);
        }
        surfaceCheck:
        {
            if (clientOnGround && !actuallyOnGround) {
                int pad9 = (0x21 & ~0x1b);
                if (Math.abs(deltaY) < Double.longBitsToDouble(0x33c019ee036cdc10L ^ 0xc0713d373cf0b1aL)
                        && !jumpWindow) {
                    int pad10 = (~0x50 & ~0x41);
                    int pad11 = (0xffffffaa ^ 0xffffffef);
                    if (((nano ^ (nano >>> 12)) & 1) != 0) {
                        int pad12 = (4 * 4 - 16);
                    } else {
                        int pad12 = (50 % 6 - 2);
                    }
                    boolean overLiquid = isNearLiquid(data, to);
                    int pad12 = (27 + 24);
                    if (overLiquid
                            && deltaH >= Double.longBitsToDouble(0x7649cfd193b4d4f3L ^ 0x49fdb530d41ac088L)) {
                        if (air < 1) {
                            int pad13 = (26 << 3);
                            if (((nano ^ (nano >>> 12)) & 1) != 0) {
                                int pad14 = (14 * 14 - 196);
                            } else {
                                int pad14 = (68 % 9 - 5);
                            }
                            if (((nano ^ (nano >>> 13)) & 1) != 0) {
                                int pad14 = (14 - 31);
                                int pad15 = (55 >>> 2);
                                int pad16 = (21 * 21 - 441);
                            } else {
                                int pad14 = (74 % 8 - 2);
                            }
                            if (!(deltaH >= Double.longBitsToDouble(0x516b8b06f42ec2eL ^ 0x3ad58b835c71df1dL))) {
                                break surfaceCheck;
                            }
                        }
                        if (((nano ^ (nano >>> 9)) & 1) != 0) {
                            int pad13 = (25 * 25 - 625);
                        } else {
                            int pad13 = (28 % 8);
                            int pad14 = (12 << 4);
                            int pad15 = pad13 - 4;
                        }
                        surfaceSpoof = true;
                    }
                }
            }
        }
        int pad9 = (32 << 7);
        int pad10 = (0x72 ^ 0x1b);
        if (((nano ^ (nano >>> 1)) & 1) != 0) {
            int pad11 = (5 * 5 - 25);
        } else {
            int pad11 = (44 % 9 - 8);
        }
        boolean airWalkSpoof = false;
        if (((nano ^ (nano >>> 11)) & 1) != 0) {
            int pad11 = (0x14 & 3);
            int pad12 = (5 * 5 - 25);
        } else {
            int pad11 = (68 % 5 - 3);
        }
        airWalkCheck:
        {
            if (clientOnGround) {
                if (((nano ^ (nano >>> 14)) & 1) != 0) {
                    int pad11 = (34 * 34 - 1156);
                } else {
                    int pad11 = (46 % 8 - 6);
                }
                if (!actuallyOnGround) {
                    double abs = Math.abs(deltaY);
                    if (((nano ^ (nano >>> 5)) & 1) != 0) {
                        int pad11 = (12 * 12 - 144);
                    } else {
                        int pad11 = (47 << 3);
                        int pad12 = (44 % 9 - 8);
                    }
                    int pad11 = (~0x5e & ~0x67);
                    if (((nano ^ (nano >>> 14)) & 1) != 0) {
                        int pad12 = (19 * 19 - 361);
                    } else {
                        int pad12 = (62 % 2 - 0);
                    }
                    if (((nano ^ (nano >>> 14)) & 1) != 0) {
                        int pad12 = (41 * 41 - 1681);
                    } else {
                        int pad12 = (43 % 5 - 3);
                    }
                    if (abs <= Double.longBitsToDouble(0x61c9f2b4912099aL ^ 0x39a2277aa2971722L)
                            && !jumpWindow && !jumpMotion) {
                        int pad12 = (22 << 7);
                        if (((nano ^ (nano >>> 4)) & 1) != 0) {
                            int pad13 = (23 * 23 - 529);
                        } else {
                            int pad13 = (71 % 7 - 1);
                        }
                        if (!landMotion) {
                            LayeredBlockView worldCache2 = data.getWorldCache();
                            double checkX = to.getX();
                            int pad13 = (0xffffff93 ^ 0xfffffffd);
                            if (((nano ^ (nano >>> 7)) & 1) != 0) {
                                int pad14 = (11 * 11 - 121);
                            } else {
                                int pad14 = (26 % 7 - 5);
                            }
                            double checkY = to.getY();
                            if (((nano ^ (nano >>> 5)) & 1) != 0) {
                                int pad14 = (19 * 19 - 361);
                            } else {
                                int pad14 = (70 % 8 - 6);
                            }
                            double checkBelowY = checkY - Double.longBitsToDouble(0x7fdf03ef2d2a159cL ^ 0x40769a76b4b38c06L);
                            if (((nano ^ (nano >>> 1)) & 1) != 0) {
                                int pad14 = (17 * 17 - 289);
                            } else {
                                int pad14 = (33 % 4 - 1);
                            }
                            boolean noSupportTo = !BlockSupport.hasSupportBelow(worldCache2, checkX, checkBelowY, to.getZ());
                            if (((nano ^ (nano >>> 15)) & 1) != 0) {
                                int pad14 = (26 * 26 - 676);
                            } else {
                                int pad14 = (31 % 7 - 3);
                            }
                            boolean noSupport = noSupportTo;
                            int pad14 = (1 + 31);
                            if (((nano ^ (nano >>> 14)) & 1) != 0) {
                                int pad15 = (20 - 3);
                                int pad16 = (36 * 36 - 1296);
                            } else {
                                int pad15 = (25 % 9 - 7);
                            }
                            boolean fromUnsupported;
                            if (from != null) {
                                LayeredBlockView worldCache3 = data.getWorldCache();
                                double fromX2 = from.getX();
                                double fromY = from.getY();
                                int pad15 = (26 + 24);
                                if (!BlockSupport.hasSupportBelow(worldCache3, fromX2,
                                        fromY - Double.longBitsToDouble(0xaace57bd4f371910L ^ 0x9567ce24d6ae808aL),
                                        from.getZ())) {
                                    fromUnsupported = true;
                                } else {
                                    fromUnsupported = false;
                                }
                            } else {
                                fromUnsupported = false;
                            }
                            boolean noSupportFrom = fromUnsupported;
                            boolean horizontalMove = deltaH >= Double.longBitsToDouble(0x698f646ce196c6f0L ^ 0x563b1e8da638d28bL);
                            if (((nano ^ (nano >>> 4)) & 1) != 0) {
                                int pad15 = (4 * 4 - 16);
                            } else {
                                int pad15 = (17 + 29);
                                int pad16 = (51 % 5 - 1);
                            }
                            boolean moving = horizontalMove;
                            if (noSupport && noSupportFrom && air >= 6) {
                                int pad15 = (25 >>> 0);
                                if (((nano ^ (nano >>> 2)) & 1) != 0) {
                                    int pad16 = (34 >>> 1);
                                    int pad17 = (26 * 26 - 676);
                                } else {
                                    int pad16 = (28 % 3 - 1);
                                }
                                if (!moving) {
                                    if (((nano ^ (nano >>> 6)) & 1) != 0) {
                                        int pad16 = (33 * 33 - 1089);
                                    } else {
                                        int pad16 = (23 % 3 - 2);
                                    }
                                    if (!isAirWalkSuspect(data, to, from)) {
                                        break airWalkCheck;
                                    }
                                }
                                if (((nano ^ (nano >>> 14)) & 1) != 0) {
                                    int pad16 = (23 >>> 0);
                                    int pad17 = (23 * 23 - 529);
                                } else {
                                    int pad16 = (25 % 9 - 7);
                                }
                                airWalkSpoof = true;
                            }
                        }
                    }
                }
            }
        }
        if (clientOnGround && deltaY >= Double.longBitsToDouble(0x658a57a74b8d0f16L ^ 0x5a33ce3ed214968cL)) {
            int pad11 = (0x1b | 0xffffffd3);
            double jumpCeiling = Double.longBitsToDouble(0x5314fc3cb33adaf2L ^ 0x6ced65a52aa34368L);
            if (((nano ^ (nano >>> 1)) & 1) != 0) {
                int pad12 = (5 * 5 - 25);
            } else {
                int pad12 = (13 + 21);
                int pad13 = (0x73 | 9);
                int pad14 = (76 % 9 - 4);
            }
            int pad12 = (26 - 28);
            if (deltaY <= jumpCeiling) {
                if (((nano ^ (nano >>> 4)) & 1) != 0) {
                    int pad13 = (11 * 11 - 121);
                } else {
                    int pad13 = (63 % 4 - 3);
                }
                if (this.isJumpEligible(player, data)) {
                    int pad13 = (41 >>> 1);
                    int pad14 = (0xffffffb4 ^ 0x3c);
                    if (((nano ^ (nano >>> 13)) & 1) != 0) {
                        int pad15 = (4 * 4 - 16);
                    } else {
                        int pad15 = (82 % 6 - 4);
                    }
                    if (isUnsupportedAt(data, to) && tracker.noteJumpSpoof(System.currentTimeMillis())) {
                        Main alertPlugin = this.plugin;
                        if (((nano ^ (nano >>> 13)) & 1) != 0) {
                            int pad15 = (33 * 33 - 1089);
                        } else {
                            int pad15 = (0x78 & ~0x5a);
                            int pad16 = (48 % 2 - 0);
                        }
                        String alertKey = this.encodedStrings[2];
                        if (((nano ^ (nano >>> 13)) & 1) != 0) {
                            int pad15 = (4 * 4 - 16);
                        } else {
                            int pad15 = (78 % 7 - 1);
                        }
                        String formatKey = this.encodedStrings[3];
                        Object[] args = new Object[5];
                        if (((nano ^ (nano >>> 4)) & 1) != 0) {
                            int pad15 = (0xffffff98 ^ 0xc);
                            int pad16 = (11 * 11 - 121);
                        } else {
                            int pad15 = (65 % 2 - 1);
                        }
                        args[0] = clientOnGround;
                        Boolean flag = false;
                        int pad15 = (24 << 7);
                        args[1] = flag;
                        Double deltaYBoxed = deltaY;
                        int pad16 = (0xffffffc7 ^ 0xffffff95);
                        int pad17 = (0x73 & 1);
                        if (((nano ^ (nano >>> 7)) & 1) != 0) {
                            int pad18 = (7 * 7 - 49);
                        } else {
                            int pad18 = (~0x57 & 0x37);
                            int pad19 = (23 % 3 - 2);
                        }
                        args[2] = deltaYBoxed;
                        args[3] = deltaH;
                        int pad18 = (3 << 5);
                        if (((nano ^ (nano >>> 10)) & 1) != 0) {
                            int pad19 = (9 * 9 - 81);
                        } else {
                            int pad19 = (46 % 3 - 1);
                        }
                        args[4] = air;
                        alertPlugin.sendAlert(player, alertKey, String.format(formatKey, args), null);
                        tracker.resetJumpSpoof();
                    }
                }
            }
        }
        if (!fallingSpoof) {
            if (((nano ^ (nano >>> 2)) & 1) != 0) {
                int pad11 = (40 * 40 - 1600);
            } else {
                int pad11 = (47 % 8 - 7);
            }
            if (!surfaceSpoof) {
                int pad11 = (~0x6b & 0x5b);
                if (((nano ^ (nano >>> 5)) & 1) != 0) {
                    int pad12 = (25 * 25 - 625);
                } else {
                    int pad12 = (34 % 3 - 1);
                }
                if (!airWalkSpoof) {
                    tracker.clearMismatch();
                    int pad12 = (50 << 5);
                    if (((nano ^ (nano >>> 3)) & 1) != 0) {
                        int pad13 = (3 + 28);
                        int pad14 = (7 * 7 - 49);
                    } else {
                        int pad13 = (39 % 6 - 3);
                    }
                    tracker.decay();
                    return;
                }
            }
        }
        tracker.noteMismatch();
        if (((nano ^ (nano >>> 9)) & 1) != 0) {
            int pad11 = (35 * 35 - 1225);
        } else {
            int pad11 = (52 % 7 - 3);
        }
        int pad11 = (29 - 13);
        if (surfaceSpoof) {
            tracker.noteMismatch();
        }
        if (((nano ^ (nano >>> 16)) & 1) != 0) {
            int pad12 = (37 * 37 - 1369);
        } else {
            int pad12 = (43 % 7 - 1);
        }
        if (tracker.consumeConfirmedSpoof()) {
            final int threshold = surfaceSpoof ? 2 : (airWalkSpoof ? 3 : 4);
            int spoofCount = tracker.getSpoofCount();
            int pad12 = (0xffffffd2 ^ 0xffffffdd);
            if (((nano ^ (nano >>> 2)) & 1) != 0) {
                int pad13 = (39 * 39 - 1521);
            } else {
                int pad13 = (57 % 9);
                int pad14 = (19 - 26);
                int pad15 = pad13 - 3;
            }
            if (spoofCount >= threshold) {
                String key;
                if (airWalkSpoof) {
                    if (((nano ^ (nano >>> 14)) & 1) != 0) {
                        int pad13 = (10 * 10 - 100);
                    } else {
                        int pad13 = (49 % 8 - 1);
                    }
                    key = this.encodedStrings[4];
                } else if (surfaceSpoof) {
                    if (((nano ^ (nano >>> 7)) & 1) != 0) {
                        int pad13 = (37 * 37 - 1369);
                    } else {
                        int pad13 = (81 % 6 - 3);
                    }
                    key = this.encodedStrings[5];
                } else {
                    int pad13 = (48 >>> 6);
                    int pad14 = (4 + 13);
                    if (((nano ^ (nano >>> 9)) & 1) != 0) {
                        int pad15 = (5 * 5 - 25);
                    } else {
                        int pad15 = (83 % 7 - 6);
                    }
                    String[] strings2 = encodedStrings;
                    int pad15 = (0xffffff95 ^ 0x38);
                    if (((nano ^ (nano >>> 2)) & 1) != 0) {
                        int pad16 = (15 * 15 - 225);
                    } else {
                        int pad16 = (56 % 3 - 2);
                    }
                    key = strings2[6];
                }
                String reason = key;
                Main alertPlugin = this.plugin;
                int pad13 = (0x47 | 0x1e);
                if (((nano ^ (nano >>> 3)) & 1) != 0) {
                    int pad14 = (29 * 29 - 841);
                } else {
                    int pad14 = (38 % 8 - 6);
                }
                String alertKey2 = this.encodedStrings[2];
                String formatKey2 = this.encodedStrings[7];
                Object[] args2 = new Object[6];
                args2[0] = reason;
                if (((nano ^ (nano >>> 7)) & 1) != 0) {
                    int pad14 = (12 * 12 - 144);
                } else {
                    int pad14 = (15 % 7 - 1);
                }
                int pad14 = (32 << 2);
                final Boolean groundBoxed = clientOnGround;
                if (((nano ^ (nano >>> 7)) & 1) != 0) {
                    int pad15 = (0x4d | 0x7b);
                    int pad16 = (57 >>> 0);
                    int pad17 = (38 * 38 - 1444);
                } else {
                    int pad15 = (61 >>> 6);
                    int pad16 = (21 % 4 - 1);
                }
                args2[1] = groundBoxed;
                if (((nano ^ (nano >>> 15)) & 1) != 0) {
                    int pad15 = (60 << 0);
                    int pad16 = (32 * 32 - 1024);
                } else {
                    int pad15 = (65 % 6 - 5);
                }
                args2[2] = actuallyOnGround;
                if (((nano ^ (nano >>> 13)) & 1) != 0) {
                    int pad15 = (0x45 & 0x46);
                    int pad16 = (10 * 10 - 100);
                } else {
                    int pad15 = (72 % 3);
                    int pad16 = (24 + 4);
                    int pad17 = (21 - 5);
                    int pad18 = pad15 - 0;
                }
                int pad15 = (25 + 24);
                args2[3] = deltaY;
                args2[4] = deltaH;
                args2[5] = air;
                final String message = String.format(formatKey2, args2);
                int pad16 = (39 >>> 3);
                int pad17 = (3 - 20);
                if (((nano ^ (nano >>> 2)) & 1) != 0) {
                    int pad18 = (30 * 30 - 900);
                } else {
                    int pad18 = (31 - 31);
                    int pad19 = (36 % 5 - 1);
                }
                alertPlugin.sendAlert(player, alertKey2, message, null);
                tracker.reset();
            }
        }
    }

    public void handleFlyingPacket(Player player, PlayerData data, boolean claimedGround, boolean hasPosition, double x, double y, double z) {
        int nano = (int) System.nanoTime();
        int pad2 = (~0x13 & ~0x5d);
        if (((nano ^ (nano >>> 6)) & 1) != 0) {
            int pad3 = (4 + 17);
            int pad4 = (32 * 32 - 1024);
        } else {
            int pad3 = (26 % 9);
            int pad4 = (10 << 7);
            int pad5 = pad3 - 8;
        }
        if (player != null) {
            if (data != null) {
                int pad3 = (13 >>> 7);
                int pad4 = (18 - 21);
                if (((nano ^ (nano >>> 13)) & 1) != 0) {
                    int pad5 = (~0x79 & ~0x47);
                    int pad6 = (12 * 12 - 144);
                } else {
                    int pad5 = (76 % 3 - 1);
                }
                Object tracker = this.positionTrackers.computeIfAbsent(player.getUniqueId(), id -> new PositionTracker());
                int pad5 = (3 + 12);
                if (((nano ^ (nano >>> 8)) & 1) != 0) {
                    int pad6 = (7 + 13);
                    int pad7 = (10 * 10 - 100);
                } else {
                    int pad6 = (47 % 9 - 2);
                }
                PositionTracker positionTracker = (PositionTracker) tracker;
                if (((nano ^ (nano >>> 15)) & 1) != 0) {
                    int pad6 = (49 >>> 0);
                    int pad7 = (32 * 32 - 1024);
                } else {
                    int pad6 = (20 % 5 - 0);
                }
                PositionTracker tracker2 = positionTracker;
                if (((nano ^ (nano >>> 7)) & 1) != 0) {
                    int pad6 = (23 * 23 - 529);
                } else {
                    int pad6 = (38 % 4 - 2);
                }
                int pad6 = (19 >>> 0);
                if (this.plugin.isAnticheatEnabled()) {
                    if (((nano ^ (nano >>> 5)) & 1) != 0) {
                        int pad7 = (21 * 21 - 441);
                    } else {
                        int pad7 = (77 % 4);
                        int pad8 = (20 << 5);
                        int pad9 = pad7 - 1;
                    }
                    Main plugin = this.plugin;
                    int pad7 = (0x61 | 0xfffffff2);
                    String checkName = this.encodedStrings[1];
                    int pad8 = (0x4b | 0xffffffc4);
                    if (((nano ^ (nano >>> 7)) & 1) != 0) {
                        int pad9 = (9 * 9 - 81);
                    } else {
                        int pad9 = (22 % 5 - 2);
                    }
                    if (plugin.isCheckEnabled(checkName, this.encodedStrings[0]) && this.isMovementCheckable(player, data)) {
                        if (((nano ^ (nano >>> 16)) & 1) != 0) {
                            int pad9 = (42 * 42 - 1764);
                        } else {
                            int pad9 = (44 % 8 - 4);
                        }
                        final boolean flat;
                        if (hasPosition && tracker2.hasReference) {
                            if (((nano ^ (nano >>> 9)) & 1) != 0) {
                                int pad9 = (34 * 34 - 1156);
                            } else {
                                int pad9 = (80 % 3 - 2);
                            }
                            flat = Math.abs(y - tracker2.referenceY) < Double.longBitsToDouble(0x5afadaae490ce62dL ^ 0x659249daf56698d7L);
                        } else {
                            if (((nano ^ (nano >>> 9)) & 1) != 0) {
                                int pad9 = (27 << 5);
                                int pad10 = (39 * 39 - 1521);
                            } else {
                                int pad9 = (43 % 4 - 3);
                            }
                            if (hasPosition) {
                                int pad9 = (0xffffff99 | 0xffffff98);
                                if (((nano ^ (nano >>> 1)) & 1) != 0) {
                                    int pad10 = (60 << 2);
                                    int pad11 = (7 * 7 - 49);
                                } else {
                                    int pad10 = (40 % 6 - 4);
                                }
                                flat = false;
                            } else {
                                if (((nano ^ (nano >>> 13)) & 1) != 0) {
                                    int pad9 = (6 * 6 - 36);
                                } else {
                                    int pad9 = (59 % 5 - 4);
                                }
                                if (((nano ^ (nano >>> 13)) & 1) != 0) {
                                    int pad9 = (7 * 7 - 49);
                                } else {
                                    int pad9 = (25 % 6 - 1);
                                }
                                int pad9 = (2 - 6);
                                final boolean closeToReference;
                                if (tracker2.hasReference) {
                                    if (((nano ^ (nano >>> 8)) & 1) != 0) {
                                        int pad10 = (22 * 22 - 484);
                                    } else {
                                        int pad10 = (75 % 7 - 5);
                                    }
                                    double abs2 = Math.abs(y - tracker2.referenceY);
                                    if (((nano ^ (nano >>> 2)) & 1) != 0) {
                                        int pad10 = (30 * 30 - 900);
                                    } else {
                                        int pad10 = (61 % 2 - 1);
                                    }
                                    int pad10 = (29 + 22);
                                    double flatThreshold = Double.longBitsToDouble(0x768737068fd6315dL ^ 0x49efa47233bc4fa7L);
                                    if (((nano ^ (nano >>> 15)) & 1) != 0) {
                                        int pad11 = (18 * 18 - 324);
                                    } else {
                                        int pad11 = (28 % 4 - 0);
                                    }
                                    if (abs2 < flatThreshold) {
                                        closeToReference = true;
                                    } else {
                                        closeToReference = false;
                                    }
                                } else {
                                    closeToReference = false;
                                }
                                flat = closeToReference;
                            }
                        }
                        tracker2.remember(x, y, z);
                        int pad9 = (35 << 2);
                        int pad10 = (0 >>> 7);
                        if (((nano ^ (nano >>> 5)) & 1) != 0) {
                            int pad11 = (10 * 10 - 100);
                        } else {
                            int pad11 = (62 % 7 - 6);
                        }
                        if (!flat) {
                            tracker2.reset();
                            return;
                        }
                        int pad11 = (15 << 2);
                        if (((nano ^ (nano >>> 5)) & 1) != 0) {
                            int pad12 = (0xffffff8b | 0x25);
                            int pad13 = (28 * 28 - 784);
                        } else {
                            int pad12 = (56 % 9);
                            int pad13 = (0xffffffb4 ^ 0x3f);
                            int pad14 = pad12 - 2;
                        }
                        LayeredBlockView world = data.getWorldCache();
                        if (world != null && world.hasKnownData()) {
                            if (((nano ^ (nano >>> 4)) & 1) != 0) {
                                int pad12 = (4 * 4 - 16);
                            } else {
                                int pad12 = (35 % 5 - 0);
                            }
                            int verdict = scanAirColumn(world, x, y, z);
                            if (verdict != 1) {
                                tracker2.reset();
                                return;
                            }
                            long currentTimeMillis = System.currentTimeMillis();
                            int pad12 = (7 << 0);
                            if (((nano ^ (nano >>> 4)) & 1) != 0) {
                                int pad13 = (10 * 10 - 100);
                            } else {
                                int pad13 = (70 % 8 - 6);
                            }
                            long now = currentTimeMillis;
                            if (tracker2.count == 0) {
                                tracker2.startTime = now;
                            }
                            int pad13 = (8 << 6);
                            ++tracker2.count;
                            long needMs = 500L + Math.min(400L, Math.max(0L, data.getPing()));
                            if (tracker2.count >= 10) {
                                if (((nano ^ (nano >>> 1)) & 1) != 0) {
                                    int pad14 = (39 * 39 - 1521);
                                } else {
                                    int pad14 = (80 % 5 - 0);
                                }
                                if (now - tracker2.startTime >= needMs) {
                                    if (((nano ^ (nano >>> 8)) & 1) != 0) {
                                        int pad14 = (19 * 19 - 361);
                                    } else {
                                        int pad14 = (17 - 17);
                                        int pad15 = (32 % 2 - 0);
                                    }
                                    Main alertPlugin = this.plugin;
                                    if (((nano ^ (nano >>> 3)) & 1) != 0) {
                                        int pad14 = (37 * 37 - 1369);
                                    } else {
                                        int pad14 = (55 % 6 - 1);
                                    }
                                    String alertKey3 = encodedStrings[2];
                                    if (((nano ^ (nano >>> 14)) & 1) != 0) {
                                        int pad14 = (24 + 22);
                                        int pad15 = (16 * 16 - 256);
                                    } else {
                                        int pad14 = (72 % 3 - 0);
                                    }
                                    int pad14 = (4 - 15);
                                    String formatKey3 = encodedStrings[8];
                                    int pad15 = (15 >>> 6);
                                    Object[] args3 = new Object[4];
                                    if (((nano ^ (nano >>> 16)) & 1) != 0) {
                                        int pad16 = (23 * 23 - 529);
                                    } else {
                                        int pad16 = (50 % 3 - 2);
                                    }
                                    args3[0] = claimedGround;
                                    args3[1] = tracker2.count;
                                    if (((nano ^ (nano >>> 16)) & 1) != 0) {
                                        int pad16 = (13 * 13 - 169);
                                    } else {
                                        int pad16 = (43 % 7 - 1);
                                    }
                                    if (((nano ^ (nano >>> 7)) & 1) != 0) {
                                        int pad16 = (27 * 27 - 729);
                                    } else {
                                        int pad16 = (15 % 4 - 3);
                                    }
                                    args3[2] = y;
                                    if (((nano ^ (nano >>> 14)) & 1) != 0) {
                                        int pad16 = (15 * 15 - 225);
                                    } else {
                                        int pad16 = (8 + 21);
                                        int pad17 = (47 % 8 - 7);
                                    }
                                    int pad16 = (12 << 5);
                                    if (((nano ^ (nano >>> 14)) & 1) != 0) {
                                        int pad17 = (21 * 21 - 441);
                                    } else {
                                        int pad17 = (26 % 6);
                                        int pad18 = (16 + 23);
                                        int pad19 = pad17 - 2;
                                    }
                                    final Integer airBoxed = data.getAirTicks();
                                    if (((nano ^ (nano >>> 4)) & 1) != 0) {
                                        int pad17 = (25 + 12);
                                        int pad18 = (37 * 37 - 1369);
                                    } else {
                                        int pad17 = (21 % 6 - 3);
                                    }
                                    args3[3] = airBoxed;
                                    alertPlugin.sendAlert(player, alertKey3, String.format(formatKey3, args3), null);
                                    if (((nano ^ (nano >>> 11)) & 1) != 0) {
                                        int pad17 = (23 + 23);
                                        int pad18 = (24 * 24 - 576);
                                    } else {
                                        int pad17 = (53 % 9 - 8);
                                    }
                                    Main configPlugin = this.plugin;
                                    if (((nano ^ (nano >>> 7)) & 1) != 0) {
                                        int pad17 = (25 + 8);
                                        int pad18 = (32 * 32 - 1024);
                                    } else {
                                        int pad17 = (23 % 6 - 5);
                                    }
                                    String checkName2 = encodedStrings[1];
                                    int pad17 = (0x56 & ~0x71);
                                    if (((nano ^ (nano >>> 8)) & 1) != 0) {
                                        int pad18 = (36 * 36 - 1296);
                                    } else {
                                        int pad18 = (38 % 4 - 2);
                                    }
                                    if (configPlugin.isCheckEnabled(checkName2, encodedStrings[9])) {
                                        Main secondAlertPlugin = this.plugin;
                                        if (((nano ^ (nano >>> 4)) & 1) != 0) {
                                            int pad18 = (12 * 12 - 144);
                                        } else {
                                            int pad18 = (61 << 4);
                                            int pad19 = (43 % 6 - 1);
                                        }
                                        String alertKey4 = encodedStrings[10];
                                        if (((nano ^ (nano >>> 1)) & 1) != 0) {
                                            int pad18 = (7 * 7 - 49);
                                        } else {
                                            int pad18 = (69 % 5);
                                            int pad19 = (17 + 8);
                                            int pad20 = pad18 - 4;
                                        }
                                        String formatKey4 = this.encodedStrings[11];
                                        Object[] args4 = new Object[3];
                                        args4[0] = y;
                                        Integer airBoxed2 = data.getAirTicks();
                                        if (((nano ^ (nano >>> 2)) & 1) != 0) {
                                            int pad18 = (3 - 19);
                                            int pad19 = (15 * 15 - 225);
                                        } else {
                                            int pad18 = (52 % 4 - 0);
                                        }
                                        args4[1] = airBoxed2;
                                        int pad18 = (19 + 3);
                                        if (((nano ^ (nano >>> 2)) & 1) != 0) {
                                            int pad19 = (14 * 14 - 196);
                                        } else {
                                            int pad19 = (66 % 3 - 0);
                                        }
                                        args4[2] = tracker2.count;
                                        final String message4 = String.format(formatKey4, args4);
                                        int pad19 = (23 << 2);
                                        if (((nano ^ (nano >>> 10)) & 1) != 0) {
                                            int pad20 = (31 * 31 - 961);
                                        } else {
                                            int pad20 = (32 % 5 - 2);
                                        }
                                        secondAlertPlugin.sendAlert(player, alertKey4, message4, null);
                                    }
                                    tracker2.reset();
                                }
                            }
                            return;
                        }
                        tracker2.reset();
                        return;
                    }
                }
                if (((nano ^ (nano >>> 10)) & 1) != 0) {
                    int pad7 = (24 + 7);
                    int pad8 = (3 * 3 - 9);
                } else {
                    int pad7 = (82 % 9 - 1);
                }
                tracker2.reset();
                if (((nano ^ (nano >>> 11)) & 1) != 0) {
                    int pad7 = (29 * 29 - 841);
                } else {
                    int pad7 = (63 % 6 - 3);
                }
                tracker2.remember(x, y, z);
            }
        }
    }

    private boolean isJumpEligible(final Player player, final PlayerData data) {
        int nano = (int) System.nanoTime();
        int pad1 = (0xffffff9e ^ 0xffffff80);
        if (!this.isMovementCheckable(player, data)) {
            int pad2 = (~0x5d & ~0x1a);
            if (((nano ^ (nano >>> 4)) & 1) != 0) {
                int pad3 = (26 * 26 - 676);
            } else {
                int pad3 = (12 - 18);
                int pad4 = (20 % 7 - 6);
            }
            return false;
        }
        try {
            if (!data.isBedrockPlayer()) {
                int pad2 = (7 << 1);
                if (((nano ^ (nano >>> 3)) & 1) != 0) {
                    int pad3 = (20 * 20 - 400);
                } else {
                    int pad3 = (27 % 2 - 1);
                }
                if (!data.isGeyserExempt()) {
                    final long ticksSinceSlime = data.getTickCount() - data.getLastSlimeBounceTick();
                    int pad3 = (40 >>> 0);
                    if (ticksSinceSlime < 60L) {
                        if (((nano ^ (nano >>> 4)) & 1) != 0) {
                            int pad4 = (11 * 11 - 121);
                        } else {
                            int pad4 = (55 << 1);
                            int pad5 = (19 % 2 - 1);
                        }
                        return false;
                    }
                    if (data.getTickCount() - data.getLastWindChargeTick() < 40) {
                        if (((nano ^ (nano >>> 10)) & 1) != 0) {
                            int pad4 = (4 * 4 - 16);
                        } else {
                            int pad4 = (22 % 4 - 2);
                        }
                        return false;
                    }
                    long currentTimeMillis = System.currentTimeMillis();
                    int pad4 = (23 + 27);
                    if (currentTimeMillis - data.getLastFireworkBoost() < 2500L) {
                        return false;
                    }
                    if (System.currentTimeMillis() - data.getLastBlockPlace() < 600L) {
                        if (((nano ^ (nano >>> 9)) & 1) != 0) {
                            int pad5 = (35 * 35 - 1225);
                        } else {
                            int pad5 = (51 << 6);
                            int pad6 = (24 % 3 - 0);
                        }
                        return false;
                    }
                    final int ticksSinceVelocity = data.getTicksSinceVelocity();
                    if (((nano ^ (nano >>> 7)) & 1) != 0) {
                        int pad5 = (31 * 31 - 961);
                    } else {
                        int pad5 = (2 + 6);
                        int pad6 = (76 % 3 - 1);
                    }
                    if (ticksSinceVelocity >= 8) {
                        int pad5 = (0xffffffab ^ 0xfffffff8);
                        int pad6 = (0x46 & 0x25);
                        int pad7 = (24 + 10);
                        if (((nano ^ (nano >>> 4)) & 1) != 0) {
                            int pad8 = (37 * 37 - 1369);
                        } else {
                            int pad8 = (32 % 3 - 2);
                        }
                        if (data.getTicksSinceServerVelocity() >= 8) {
                            return true;
                        }
                    }
                    if (((nano ^ (nano >>> 6)) & 1) != 0) {
                        int pad5 = (17 + 7);
                        int pad6 = (24 * 24 - 576);
                    } else {
                        int pad5 = (73 % 3 - 1);
                    }
                    return false;
                }
            }
        } catch (Throwable t) {
            int pad2 = (0xf | 0x4f);
            int pad3 = (0x38 | 0xffffffc5);
            if (((nano ^ (nano >>> 14)) & 1) != 0) {
                int pad4 = (26 * 26 - 676);
            } else {
                int pad4 = (67 % 6 - 1);
            }
            return false;
        }
        int pad2 = (3 & 0x47);
        return false;
    }

    private static boolean isUnsupportedAt(PlayerData data, Location to) {
        int nano = (int) System.nanoTime();
        final LayeredBlockView world = data.getWorldCache();
        if (((nano ^ (nano >>> 6)) & 1) != 0) {
            int pad1 = (27 * 27 - 729);
        } else {
            int pad1 = (73 % 7);
            int pad2 = (~0x20 & 0x15);
            int pad3 = pad1 - 3;
        }
        if (world != null && world.hasKnownData()) {
            final int blockX = to.getBlockX();
            int pad1 = (0x79 & 0x47);
            if (((nano ^ (nano >>> 15)) & 1) != 0) {
                int pad2 = (11 * 11 - 121);
            } else {
                int pad2 = (58 % 6 - 4);
            }
            final int bx = blockX;
            if (((nano ^ (nano >>> 2)) & 1) != 0) {
                int pad2 = (21 * 21 - 441);
            } else {
                int pad2 = (40 % 7 - 5);
            }
            final int blockZ = to.getBlockZ();
            if (((nano ^ (nano >>> 7)) & 1) != 0) {
                int pad2 = (25 * 25 - 625);
            } else {
                int pad2 = (44 % 4 - 0);
            }
            final int bz = blockZ;
            if (((nano ^ (nano >>> 10)) & 1) != 0) {
                int pad2 = (29 + 28);
                int pad3 = (37 * 37 - 1369);
            } else {
                int pad2 = (34 % 8 - 2);
            }
            final double y = to.getY();
            int pad2 = (7 << 2);
            if (((nano ^ (nano >>> 7)) & 1) != 0) {
                int pad3 = (37 * 37 - 1369);
            } else {
                int pad3 = (62 % 4 - 2);
            }
            final int floorY = (int) Math.floor(y - Double.longBitsToDouble(0x8b96502b1f7c0e0L ^ 0x37596502b1f7c0e0L));
            int pad4 = (0x15 ^ 0xfffffff3);
            int pad5 = (0 - 24);
            if (((nano ^ (nano >>> 13)) & 1) != 0) {
                int pad6 = (39 >>> 0);
                int pad7 = (10 * 10 - 100);
            } else {
                int pad6 = (60 % 9 - 6);
            }
            int pad6 = (15 - 15);
            final int by = floorY;
            if (((nano ^ (nano >>> 10)) & 1) != 0) {
                int pad7 = (34 * 34 - 1156);
            } else {
                int pad7 = (84 % 9 - 3);
            }
            int pad7 = (19 + 10);
            if (((nano ^ (nano >>> 2)) & 1) != 0) {
                int pad8 = (37 * 37 - 1369);
            } else {
                int pad8 = (54 % 3 - 0);
            }
            if (!world.isKnown(bx, by, bz)) {
                return false;
            }
            int pad8 = (25 - 1);
            int pad9 = (24 >>> 3);
            if (((nano ^ (nano >>> 16)) & 1) != 0) {
                int pad10 = (31 * 31 - 961);
            } else {
                int pad10 = (41 % 7 - 6);
            }
            final Player player = data.getPlayer();
            int pad10 = (12 + 14);
            if (((nano ^ (nano >>> 9)) & 1) != 0) {
                int pad11 = (38 * 38 - 1444);
            } else {
                int pad11 = (21 + 7);
                int pad12 = (~0x4a & 0x51);
                int pad13 = (58 % 8 - 2);
            }
            int pad11 = (19 << 2);
            if (BoatProximity.isNearBoat(player, data, to.getX(), to.getY(), to.getZ())) {
                return false;
            }
            if (((nano ^ (nano >>> 10)) & 1) != 0) {
                int pad12 = (42 * 42 - 1764);
            } else {
                int pad12 = (67 % 8 - 3);
            }
            return !BlockSupport.hasTightSupport(world, to.getX(), to.getY(), to.getZ());
        }
        return false;
    }

    private boolean isMovementCheckable(final Player player, final PlayerData data) {
        long nanoTime = System.nanoTime();
        int pad = (0x57 | 0x13);
        int nano = (int) nanoTime;
        try {
            if (!PlayerStates.isSurvival(player)) {
                return false;
            }
            if (((nano ^ (nano >>> 15)) & 1) != 0) {
                int pad2 = (11 * 11 - 121);
            } else {
                int pad2 = (38 % 6);
                int pad3 = (1 - 3);
                int pad4 = pad2 - 2;
            }
            if (player.isFlying() || player.getAllowFlight()) {
                return false;
            }
            if (player.isGliding()) {
                return false;
            }
            if (((nano ^ (nano >>> 4)) & 1) != 0) {
                int pad2 = (35 * 35 - 1225);
            } else {
                int pad2 = (24 % 3 - 0);
            }
            if (player.isSwimming() || player.isRiptiding()) {
                return false;
            }
            if (((nano ^ (nano >>> 8)) & 1) != 0) {
                int pad2 = (22 * 22 - 484);
            } else {
                int pad2 = (54 % 8);
                int pad3 = (7 + 5);
                int pad4 = pad2 - 6;
            }
            if (player.isClimbing()) {
                return false;
            }
            if (PlayerStates.inVehicle(player) || player.isInsideVehicle()) {
                return false;
            }
            int pad2 = (30 - 17);
            if (((nano ^ (nano >>> 11)) & 1) != 0) {
                int pad3 = (22 + 9);
                int pad4 = (26 * 26 - 676);
            } else {
                int pad3 = (57 << 5);
                int pad4 = (40 % 8 - 0);
            }
            if (data.isLagSpiking() || data.isTeleportExempt()) {
                return false;
            }
            int pad3 = (19 + 12);
            int pad4 = (32 >>> 6);
            int pad5 = (14 + 2);
            if (((nano ^ (nano >>> 13)) & 1) != 0) {
                int pad6 = (~0x54 & 0x3a);
                int pad7 = (30 * 30 - 900);
            } else {
                int pad6 = (0x51 | 0x33);
                int pad7 = (60 % 3 - 0);
            }
            if (data.isVelocityExempt() || data.isMovementExempt()) {
                return false;
            }
            final long timeSinceTeleport = data.getTimeSinceTeleport();
            int pad6 = (0xffffff90 ^ 0x62);
            if (((nano ^ (nano >>> 13)) & 1) != 0) {
                int pad7 = (51 << 0);
                int pad8 = (26 * 26 - 676);
            } else {
                int pad7 = (28 % 9 - 1);
            }
            if (timeSinceTeleport < 2000L || data.wasRecentlyDamaged()) {
                return false;
            }
            if (((nano ^ (nano >>> 4)) & 1) != 0) {
                int pad7 = (16 * 16 - 256);
            } else {
                int pad7 = (25 % 7 - 4);
            }
            if (data.isInGracePeriod(3000L)) {
                return false;
            }
            if (((nano ^ (nano >>> 11)) & 1) != 0) {
                int pad7 = (0x64 & 0x4a);
                int pad8 = (0x1c | 0x30);
                int pad9 = (18 * 18 - 324);
            } else {
                int pad7 = (60 % 9 - 6);
            }
            final int ticksSinceBoat = data.getTickCount() - data.getLastStandingOnBoatTick();
            int pad8 = (0xfffffff5 ^ 0xffffffd8);
            if (((nano ^ (nano >>> 2)) & 1) != 0) {
                int pad9 = (42 * 42 - 1764);
            } else {
                int pad9 = (34 % 8 - 2);
            }
            if (ticksSinceBoat <= 15) {
                return false;
            }
            if (BoatProximity.isNearBoat(player, data)) {
                return false;
            }
            int pad9 = (0x22 | 0xffffffe2);
            if (!player.hasPotionEffect(PotionEffectType.LEVITATION)) {
                int pad10 = (8 << 6);
                if (!player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
                    long currentTimeMillis = System.currentTimeMillis();
                    if (((nano ^ (nano >>> 12)) & 1) != 0) {
                        int pad11 = (4 * 4 - 16);
                    } else {
                        int pad11 = (60 % 9 - 6);
                    }
                    int pad11 = (17 << 5);
                    long lastGlideTime = data.getLastGlideTime();
                    if (((nano ^ (nano >>> 8)) & 1) != 0) {
                        int pad12 = (11 * 11 - 121);
                    } else {
                        int pad12 = (18 >>> 5);
                        int pad13 = (50 % 9 - 5);
                    }
                    final long sinceGlide = currentTimeMillis - lastGlideTime;
                    if (((nano ^ (nano >>> 10)) & 1) != 0) {
                        int pad12 = (10 * 10 - 100);
                    } else {
                        int pad12 = (38 % 9 - 2);
                    }
                    if (sinceGlide < 3000L) {
                        return false;
                    }
                    long currentTimeMillis2 = System.currentTimeMillis();
                    if (((nano ^ (nano >>> 3)) & 1) != 0) {
                        int pad12 = (23 * 23 - 529);
                    } else {
                        int pad12 = (41 % 7 - 6);
                    }
                    final long sinceVehicleExit = currentTimeMillis2 - data.getLastVehicleExitTime();
                    if (((nano ^ (nano >>> 16)) & 1) != 0) {
                        int pad12 = (28 * 28 - 784);
                    } else {
                        int pad12 = (72 % 4 - 0);
                    }
                    if (sinceVehicleExit < 3000L) {
                        return false;
                    }
                    return true;
                }
            }
            int pad10 = (~0x43 & ~0x46);
            if (((nano ^ (nano >>> 3)) & 1) != 0) {
                int pad11 = (42 * 42 - 1764);
            } else {
                int pad11 = (76 % 4 - 0);
            }
            return false;
        } catch (Throwable t) {
            if (((nano ^ (nano >>> 9)) & 1) != 0) {
                int pad2 = (7 - 8);
                int pad3 = (26 * 26 - 676);
            } else {
                int pad2 = (82 % 2 - 0);
            }
            int pad2 = (3 - 27);
            return false;
        }
    }

    // Returns -1 if part of the column is not loaded, 0 if a non-air block is found, 1 if it is all air.
    private static int scanAirColumn(final LayeredBlockView world, final double x, final double y, final double z) {
        int nano = (int) System.nanoTime();
        final double[] base = new double[3];
        if (((nano ^ (nano >>> 12)) & 1) != 0) {
            int pad1 = (24 * 24 - 576);
        } else {
            int pad1 = (21 % 5 - 1);
        }
        final double firstOffset = Double.longBitsToDouble(0x319b5bc8a39aa11L ^ 0xbcca868fb90a9922L);
        int pad1 = (9 - 13);
        int pad2 = (24 - 30);
        if (((nano ^ (nano >>> 5)) & 1) != 0) {
            int pad3 = (25 * 25 - 625);
        } else {
            int pad3 = (63 % 6 - 3);
        }
        int pad3 = (~0x77 & 0x6d);
        base[0] = firstOffset;
        base[1] = 0.0;
        int pad4 = (52 >>> 6);
        if (((nano ^ (nano >>> 15)) & 1) != 0) {
            int pad5 = (3 * 3 - 9);
        } else {
            int pad5 = (28 % 9 - 1);
        }
        int pad5 = (0 >>> 0);
        if (((nano ^ (nano >>> 13)) & 1) != 0) {
            int pad6 = (12 * 12 - 144);
        } else {
            int pad6 = (63 % 9 - 0);
        }
        base[2] = Double.longBitsToDouble(0xad9016dfc1874335L ^ 0x924325ecf2b47006L);
        final double[] offsets = base;
        if (((nano ^ (nano >>> 8)) & 1) != 0) {
            int pad6 = (4 * 4 - 16);
        } else {
            int pad6 = (25 + 0);
            int pad7 = (69 % 2 - 1);
        }
        final int top = (int) Math.floor(y + Double.longBitsToDouble(0x1bdc4997e8bceebaL ^ 0x248c2bda3a4d4746L));
        int pad6 = (28 >>> 3);
        if (((nano ^ (nano >>> 10)) & 1) != 0) {
            int pad7 = (29 * 29 - 841);
        } else {
            int pad7 = (20 % 9 - 2);
        }
        final double depth = Double.longBitsToDouble(0xcaab975e38b4a8c5L ^ 0xf548a46d0b879bf6L);
        if (((nano ^ (nano >>> 7)) & 1) != 0) {
            int pad7 = (26 * 26 - 676);
        } else {
            int pad7 = (70 % 3 - 1);
        }
        int pad7 = (0x71 | 0xffffff83);
        final double floor = Math.floor(y - depth);
        if (((nano ^ (nano >>> 7)) & 1) != 0) {
            int pad8 = (33 * 33 - 1089);
        } else {
            int pad8 = (0xffffffba ^ 0x7c);
            int pad9 = (76 % 7 - 6);
        }
        int pad8 = (20 << 1);
        final int bottom = (int) floor;
        int by = top;
        while (true) {
            int pad9 = (48 >>> 1);
            if (by < bottom) {
                return 1;
            }
            final double[] xOffsets = offsets;
            int length = xOffsets.length;
            int xIndex = 0;
            while (true) {
                if (((nano ^ (nano >>> 13)) & 1) != 0) {
                    int pad11 = (38 * 38 - 1444);
                } else {
                    int pad11 = (14 >>> 2);
                    int pad12 = (66 % 5);
                    int pad13 = (34 >>> 7);
                    int pad14 = pad12 - 1;
                }
                int pad11 = (50 << 6);
                if (xIndex >= length) {
                    break;
                }
                int pad12 = (4 + 14);
                double ox = xOffsets[xIndex];
                int pad13 = (0xffffffb4 ^ 0xfffffff0);
                if (((nano ^ (nano >>> 15)) & 1) != 0) {
                    int pad14 = (6 * 6 - 36);
                } else {
                    int pad14 = (26 + 3);
                    int pad15 = (81 % 6);
                    int pad16 = (~0x14 & 0x42);
                    int pad17 = pad15 - 3;
                }
                int pad14 = (33 << 0);
                final double[] zOffsets = offsets;
                if (((nano ^ (nano >>> 14)) & 1) != 0) {
                    int pad15 = (13 * 13 - 169);
                } else {
                    int pad15 = (68 % 8 - 4);
                }
                for (double oz : zOffsets) {
                    if (((nano ^ (nano >>> 7)) & 1) != 0) {
                        int pad15 = (28 * 28 - 784);
                    } else {
                        int pad15 = (50 % 5 - 0);
                    }
                    int bx = (int) Math.floor(x + ox);
                    if (((nano ^ (nano >>> 1)) & 1) != 0) {
                        int pad15 = (~0x4a & ~0xd);
                        int pad16 = (42 * 42 - 1764);
                    } else {
                        int pad15 = (51 % 8);
                        int pad16 = (33 >>> 1);
                        int pad17 = pad15 - 3;
                    }
                    int bz = (int) Math.floor(z + oz);
                    int knownY = by;
                    int pad16 = (~0x26 & 0x5d);
                    if (((nano ^ (nano >>> 9)) & 1) != 0) {
                        int pad17 = (38 * 38 - 1444);
                    } else {
                        int pad17 = (82 % 3 - 1);
                    }
                    if (!world.isKnown(bx, knownY, bz)) {
                        int pad17 = (8 + 23);
                        if (((nano ^ (nano >>> 4)) & 1) != 0) {
                            int pad18 = (15 * 15 - 225);
                        } else {
                            int pad18 = (42 >>> 4);
                            int pad19 = (83 % 7 - 6);
                        }
                        int pad18 = (17 - 30);
                        return -1;
                    }
                    if (((nano ^ (nano >>> 11)) & 1) != 0) {
                        int pad17 = (40 * 40 - 1600);
                    } else {
                        int pad17 = (81 % 9 - 0);
                    }
                    int typeY = by;
                    if (((nano ^ (nano >>> 9)) & 1) != 0) {
                        int pad18 = (34 * 34 - 1156);
                    } else {
                        int pad18 = (15 % 3);
                        int pad19 = (52 >>> 4);
                        int pad20 = pad18 - 0;
                    }
                    Material blockType = world.getBlockType(bx, typeY, bz);
                    if (((nano ^ (nano >>> 4)) & 1) != 0) {
                        int pad18 = (40 * 40 - 1600);
                    } else {
                        int pad18 = (57 % 7);
                        int pad19 = (2 + 18);
                        int pad20 = pad18 - 1;
                    }
                    Material type = blockType;
                    int pad18 = (0xffffffe2 ^ 0x10);
                    if (((nano ^ (nano >>> 15)) & 1) != 0) {
                        int pad19 = (17 * 17 - 289);
                    } else {
                        int pad19 = (74 % 7 - 4);
                    }
                    if (type != null) {
                        int pad19 = (0x2b & ~0x74);
                        if (!type.isAir()) {
                            return 0;
                        }
                    }
                    if (((nano ^ (nano >>> 4)) & 1) != 0) {
                        int pad19 = (6 * 6 - 36);
                    } else {
                        int pad19 = (0xffffff94 | 0xffffffd1);
                        int pad20 = (33 % 9 - 6);
                    }
                }
                int pad15 = (58 >>> 5);
                if (((nano ^ (nano >>> 3)) & 1) != 0) {
                    int pad16 = (9 * 9 - 81);
                } else {
                    int pad16 = (83 % 4 - 3);
                }
                xIndex++;
            }
            by--;
        }
    }

    private static boolean isAirWalkSuspect(final PlayerData data, final Location to, final Location from) {
        long nanoTime = System.nanoTime();
        int pad = (0x61 ^ 0x2f);
        int nano = (int) nanoTime;
        int pad2 = (30 - 7);
        int pad3 = (12 - 3);
        if (((nano ^ (nano >>> 6)) & 1) != 0) {
            int pad4 = (42 * 42 - 1764);
        } else {
            int pad4 = (36 % 2 - 0);
        }
        final LayeredBlockView worldCache = data.getWorldCache();
        if (((nano ^ nano >>> 12) & 0x1) != 0x0) {
            pad = (14 >>> 0);
            pad2 = (0x25 | 0xffffffce);
            pad3 = (27 * 27 - 729);
        }
        else {
            pad = (0x62 | 0xffffffcc);
            pad2 = (36 % 8);
            pad3 = (17 - 28);
            final int n = pad2 - 4;
        }
        final LayeredBlockView world = worldCache;
        if (world != null) {
            if (world.hasKnownData() && to != null && from != null) {
                final int airTicks = data.getAirTicks();
                if (((nano ^ nano >>> 8) & 0x1) != 0x0) {
                    pad = (50 >>> 0);
                    pad2 = (7 - 11);
                    pad3 = (12 * 12 - 144);
                }
                else {
                    pad = (52 % 9 - 7);
                }
                if (airTicks >= 8 && !data.isMobile()) {
                    if (!data.isLagSpiking()) {
                        if (isColumnClear(world, to)) {
                            if (((nano ^ nano >>> 1) & 0x1) != 0x0) {
                                pad = (10 - 4);
                                pad2 = (32 * 32 - 1024);
                            }
                            else {
                                pad = (42 % 7);
                                pad2 = (15 + 8);
                                pad3 = pad - 0;
                            }
                            if (isColumnClear(world, from)) {
                                if (((nano ^ nano >>> 3) & 0x1) != 0x0) {
                                    pad = (0x6c | 0xffffffe6);
                                    pad2 = (3 * 3 - 9);
                                }
                                else {
                                    pad = (31 + 20);
                                    pad2 = (71 % 2 - 1);
                                }
                                return true;
                            }
                        }
                        if (((nano ^ nano >>> 2) & 0x1) != 0x0) {
                            pad = (6 * 6 - 36);
                        }
                        else {
                            pad = (24 % 6 - 0);
                        }
                        return false;
                    }
                }
                return false;
            }
        }
        return false;
    }

    private static boolean isColumnClear(final LayeredBlockView world, final Location loc) {
        int nano = (int) System.nanoTime();
        final double[] base = new double[3];
        base[0] = Double.longBitsToDouble(0x9e50bf634248fd83L ^ 0x218926fadbd16419L);
        if (((nano ^ (nano >>> 4)) & 1) != 0) {
            int pad1 = (4 * 4 - 16);
        } else {
            int pad1 = (41 % 5);
            int pad2 = (14 + 26);
            int pad3 = pad1 - 1;
        }
        int pad1 = (0xffffffaa | 0xffffffc1);
        if (((nano ^ (nano >>> 12)) & 1) != 0) {
            int pad2 = (6 + 10);
            int pad3 = (31 * 31 - 961);
        } else {
            int pad2 = (44 % 9);
            int pad3 = (0x64 | 0x7c);
            int pad4 = pad2 - 8;
        }
        int pad2 = (18 - 4);
        base[1] = 0.0;
        int pad3 = (0x3a & ~0x6e);
        base[2] = Double.longBitsToDouble(0xaae5a533c61984caL ^ 0x953c3caa5f801d50L);
        final double[] offsets = base;
        int pad4 = (27 - 12);
        double y = loc.getY();
        int pad5 = (1 + 6);
        int pad6 = (34 >>> 6);
        if (((nano ^ (nano >>> 16)) & 1) != 0) {
            int pad7 = (15 << 1);
            int pad8 = (7 * 7 - 49);
        } else {
            int pad7 = (71 % 8 - 7);
        }
        final int top = (int) Math.floor(y + Double.longBitsToDouble(0xb04633091ca02c81L ^ 0x8f165144ce51857dL));
        double y1 = loc.getY();
        final double depth = Double.longBitsToDouble(0xb43fb91401a9c48aL ^ 0x8bc7b91401a9c48aL);
        int pad7 = (37 >>> 7);
        if (((nano ^ (nano >>> 5)) & 1) != 0) {
            int pad8 = (0xfffffff7 ^ 0xffffffbd);
            int pad9 = (3 * 3 - 9);
        } else {
            int pad8 = (22 + 20);
            int pad9 = (25 % 8 - 1);
        }
        int pad8 = (0x44 ^ 0xffffff86);
        final int bottom = (int) Math.floor(y1 - depth);
        int by = top;
        while (true) {
            int pad9 = (0xffffffd2 ^ 0x1b);
            int currentY = by;
            if (((nano ^ (nano >>> 12)) & 1) != 0) {
                int pad11 = (6 * 6 - 36);
            } else {
                int pad11 = (0x31 | 0xa);
                int pad12 = (45 % 3 - 0);
            }
            if (currentY < bottom) {
                break;
            }
            if (((nano ^ (nano >>> 1)) & 1) != 0) {
                int pad11 = (31 * 31 - 961);
            } else {
                int pad11 = (69 % 7 - 6);
            }
            final double[] xOffsets = offsets;
            int pad11 = (0x2d & ~0x61);
            if (((nano ^ (nano >>> 4)) & 1) != 0) {
                int pad12 = (9 * 9 - 81);
            } else {
                int pad12 = (38 % 8 - 6);
            }
            final int length = xOffsets.length;
            if (((nano ^ (nano >>> 2)) & 1) != 0) {
                int pad12 = (14 * 14 - 196);
            } else {
                int pad12 = (73 % 3 - 1);
            }
            int xCount = length;
            for (int xIndex = 0; xIndex < xCount; xIndex++) {
                if (((nano ^ (nano >>> 12)) & 1) != 0) {
                    int pad14 = (63 << 5);
                    int pad15 = (5 * 5 - 25);
                } else {
                    int pad14 = (83 % 5 - 3);
                }
                double offsetX = xOffsets[xIndex];
                if (((nano ^ (nano >>> 2)) & 1) != 0) {
                    int pad14 = (4 * 4 - 16);
                } else {
                    int pad14 = (35 % 8 - 3);
                }
                double ox = offsetX;
                int pad14 = (40 << 1);
                if (((nano ^ (nano >>> 6)) & 1) != 0) {
                    int pad15 = (4 * 4 - 16);
                } else {
                    int pad15 = (32 % 8 - 0);
                }
                final double[] zOffsets = offsets;
                if (((nano ^ (nano >>> 1)) & 1) != 0) {
                    int pad15 = (~0x63 & 0x3d);
                    int pad16 = (28 + 21);
                    int pad17 = (8 * 8 - 64);
                } else {
                    int pad15 = (18 % 4 - 2);
                }
                int zLength = zOffsets.length;
                int zIndex = 0;
                while (true) {
                    if (((nano ^ (nano >>> 16)) & 1) != 0) {
                        int pad16 = (33 * 33 - 1089);
                    } else {
                        int pad16 = (20 % 5 - 0);
                    }
                    if (zIndex >= zLength) {
                        break;
                    }
                    double oz = zOffsets[zIndex];
                    double floorX = Math.floor(loc.getX() + ox);
                    int pad16 = (0 - 17);
                    int pad17 = (15 - 25);
                    if (((nano ^ (nano >>> 5)) & 1) != 0) {
                        int pad18 = (42 * 42 - 1764);
                    } else {
                        int pad18 = (25 % 8 - 1);
                    }
                    int pad18 = (38 >>> 1);
                    int bx = (int) floorX;
                    int bz = (int) Math.floor(loc.getZ() + oz);
                    int blockY = by;
                    int pad20 = (62 >>> 0);
                    if (((nano ^ (nano >>> 4)) & 1) != 0) {
                        int pad21 = (42 * 42 - 1764);
                    } else {
                        int pad21 = (33 % 7 - 5);
                    }
                    Material type = world.getBlockType(bx, blockY, bz);
                    if (type != null && !type.isAir()) {
                        if (((nano ^ (nano >>> 10)) & 1) != 0) {
                            int pad21 = (35 * 35 - 1225);
                        } else {
                            int pad21 = (73 % 9 - 1);
                        }
                        return false;
                    }
                    zIndex++;
                }
                int pad16 = (7 + 8);
                if (((nano ^ (nano >>> 2)) & 1) != 0) {
                    int pad17 = (6 * 6 - 36);
                } else {
                    int pad17 = (78 % 6 - 0);
                }
            }
            int pad13 = (30 - 21);
            by--;
        }
        int pad9 = (20 >>> 3);
        if (((nano ^ (nano >>> 10)) & 1) != 0) {
            int pad10 = (25 * 25 - 625);
        } else {
            int pad10 = (62 % 8 - 6);
        }
        return true;
    }

    private static boolean isNearLiquid(final PlayerData data, final Location to) {
        int nano = (int) System.nanoTime();
        int pad1 = (0x42 & ~0x75);
        if (((nano ^ (nano >>> 13)) & 1) != 0) {
            int pad2 = (7 - 29);
            int pad3 = (33 * 33 - 1089);
        } else {
            int pad2 = (17 % 3 - 2);
        }
        int pad2 = (15 + 7);
        if (data != null && to != null) {
            int pad3 = (50 >>> 7);
            final LayeredBlockView world = data.getWorldCache();
            if (((nano ^ (nano >>> 1)) & 1) != 0) {
                int pad4 = (41 * 41 - 1681);
            } else {
                int pad4 = (15 % 5 - 0);
            }
            int pad4 = (0xffffffd9 | 0xfffffffb);
            if (world == null) {
                return false;
            }
            if (((nano ^ (nano >>> 10)) & 1) != 0) {
                int pad5 = (7 * 7 - 49);
            } else {
                int pad5 = (49 % 4 - 1);
            }
            final int bx = to.getBlockX();
            final int by = to.getBlockY();
            final int blockZ = to.getBlockZ();
            if (((nano ^ (nano >>> 4)) & 1) != 0) {
                int pad5 = (16 * 16 - 256);
            } else {
                int pad5 = (51 % 2);
                int pad6 = (2 >>> 0);
                int pad7 = pad5 - 1;
            }
            int pad5 = (~0x34 & 0x7b);
            final int bz = blockZ;
            int pad6 = (0x31 ^ 0x51);
            if (((nano ^ (nano >>> 4)) & 1) != 0) {
                int pad7 = (0x30 & 0x4f);
                int pad8 = (19 * 19 - 361);
            } else {
                int pad7 = (64 % 5 - 4);
            }
            for (int dy = -1; dy <= 0; dy++) {
                if (((nano ^ (nano >>> 15)) & 1) != 0) {
                    int pad7 = (9 * 9 - 81);
                } else {
                    int pad7 = (43 >>> 2);
                    int pad8 = (15 % 4);
                    int pad9 = (10 << 6);
                    int pad10 = pad8 - 3;
                }
                final Material mat = world.getBlockType(bx, by + dy, bz);
                if (((nano ^ (nano >>> 4)) & 1) != 0) {
                    int pad7 = (9 + 25);
                    int pad8 = (28 * 28 - 784);
                } else {
                    int pad7 = (41 % 2 - 1);
                }
                if (BlockUtils.isLiquid(mat)) {
                    return true;
                }
            }
            final double[] probe = new double[3];
            if (((nano ^ (nano >>> 16)) & 1) != 0) {
                int pad7 = (9 * 9 - 81);
            } else {
                int pad7 = (71 % 3 - 2);
            }
            int pad7 = (0xe & ~0x3e);
            int pad8 = (26 >>> 1);
            if (((nano ^ (nano >>> 12)) & 1) != 0) {
                int pad9 = (19 * 19 - 361);
            } else {
                int pad9 = (41 % 8 - 1);
            }
            if (((nano ^ (nano >>> 10)) & 1) != 0) {
                int pad9 = (37 * 37 - 1369);
            } else {
                int pad9 = (18 % 6 - 0);
            }
            probe[0] = Double.longBitsToDouble(0xbd38b4f2db637586L ^ 0x2eb87c1e85046b5L);
            probe[1] = 0.0;
            if (((nano ^ (nano >>> 13)) & 1) != 0) {
                int pad9 = (12 * 12 - 144);
            } else {
                int pad9 = (32 % 9 - 5);
            }
            int pad9 = (24 - 21);
            if (((nano ^ (nano >>> 1)) & 1) != 0) {
                int pad10 = (0x10 ^ 0x52);
                int pad11 = (43 << 3);
                int pad12 = (15 * 15 - 225);
            } else {
                int pad10 = (67 % 4 - 3);
            }
            final double lastOffsetX = Double.longBitsToDouble(0xd61d94a7b65b6a27L ^ 0xe9cea79485685914L);
            int pad10 = (11 >>> 2);
            if (((nano ^ (nano >>> 5)) & 1) != 0) {
                int pad11 = (36 * 36 - 1296);
            } else {
                int pad11 = (69 % 9 - 6);
            }
            probe[2] = lastOffsetX;
            final double[] probeX = probe;
            int pad11 = (18 << 2);
            final int length = probeX.length;
            for (int xIndex = 0; xIndex < length; xIndex++) {
                int pad13 = (0xffffff82 | 0xffffff8b);
                if (((nano ^ (nano >>> 7)) & 1) != 0) {
                    int pad14 = (40 * 40 - 1600);
                } else {
                    int pad14 = (64 % 4 - 0);
                }
                final double ox = probeX[xIndex];
                int pad14 = (0x29 & ~0x3b);
                final double[] probeZ = new double[3];
                final double firstOffsetZ = Double.longBitsToDouble(0xd9f96b495d1651bL ^ 0xb24ca587a6e25628L);
                if (((nano ^ (nano >>> 14)) & 1) != 0) {
                    int pad15 = (42 * 42 - 1764);
                } else {
                    int pad15 = (81 % 9 - 0);
                }
                probeZ[0] = firstOffsetZ;
                probeZ[1] = 0.0;
                final double lastOffsetZ = Double.longBitsToDouble(0x1577d351c53d58eL ^ 0x3e844e062f60e6bdL);
                int pad15 = (9 << 1);
                if (((nano ^ (nano >>> 4)) & 1) != 0) {
                    int pad16 = (12 * 12 - 144);
                } else {
                    int pad16 = (23 % 9 - 5);
                }
                probeZ[2] = lastOffsetZ;
                int pad16 = (~0x28 & 0x72);
                int pad17 = (0xffffff96 ^ 0x7d);
                if (((nano ^ (nano >>> 4)) & 1) != 0) {
                    int pad18 = (15 * 15 - 225);
                } else {
                    int pad18 = (22 % 8 - 6);
                }
                final double[] probeZCopy = probeZ;
                if (((nano ^ (nano >>> 7)) & 1) != 0) {
                    int pad18 = (0x27 ^ 0xffffffa1);
                    int pad19 = (0x61 & 0x45);
                    int pad20 = (11 * 11 - 121);
                } else {
                    int pad18 = (31 % 3 - 1);
                }
                int pad18 = (1 >>> 3);
                if (((nano ^ (nano >>> 14)) & 1) != 0) {
                    int pad19 = (16 * 16 - 256);
                } else {
                    int pad19 = (~0x29 & ~0x3a);
                    int pad20 = (61 % 9 - 7);
                }
                final int zLength = probeZCopy.length;
                if (((nano ^ (nano >>> 9)) & 1) != 0) {
                    int pad19 = (11 * 11 - 121);
                } else {
                    int pad19 = (50 % 7 - 1);
                }
                for (int zIndex = 0; zIndex < zLength; zIndex++) {
                    double offsetZ = probeZCopy[zIndex];
                    if (((nano ^ (nano >>> 13)) & 1) != 0) {
                        int pad20 = (0xfffffffb ^ 0xfffffff2);
                        int pad21 = (16 * 16 - 256);
                    } else {
                        int pad20 = (73 % 8 - 1);
                    }
                    final double oz = offsetZ;
                    if (((nano ^ (nano >>> 5)) & 1) != 0) {
                        int pad20 = (33 * 33 - 1089);
                    } else {
                        int pad20 = (56 << 4);
                        int pad21 = (47 % 5 - 2);
                    }
                    final double x = to.getX();
                    int pad20 = (0x5c & 0x79);
                    final int sx = (int) Math.floor(x + ox);
                    if (((nano ^ (nano >>> 8)) & 1) != 0) {
                        int pad21 = (49 >>> 2);
                        int pad22 = (16 * 16 - 256);
                    } else {
                        int pad21 = (32 % 4);
                        int pad22 = (0xffffffb2 | 0xffffffec);
                        int pad23 = pad21 - 0;
                    }
                    final int sz = (int) Math.floor(to.getZ() + oz);
                    final Material feet = world.getBlockType(sx, by, sz);
                    if (((nano ^ (nano >>> 1)) & 1) != 0) {
                        int pad21 = (39 * 39 - 1521);
                    } else {
                        int pad21 = (22 % 2 - 0);
                    }
                    int belowY = by - 1;
                    if (((nano ^ (nano >>> 16)) & 1) != 0) {
                        int pad22 = (41 * 41 - 1681);
                    } else {
                        int pad22 = (56 % 9 - 2);
                    }
                    final Material below = world.getBlockType(sx, belowY, sz);
                    int pad22 = (0xffffffd8 ^ 0x61);
                    if (((nano ^ (nano >>> 4)) & 1) != 0) {
                        int pad23 = (20 * 20 - 400);
                    } else {
                        int pad23 = (21 % 2 - 1);
                    }
                    if (BlockUtils.isLiquid(feet) || BlockUtils.isLiquid(below)) {
                        return true;
                    }
                }
                int pad19 = (1 + 16);
                int pad20 = (0xffffff90 | 0xffffffc3);
                if (((nano ^ (nano >>> 12)) & 1) != 0) {
                    int pad21 = (38 * 38 - 1444);
                } else {
                    int pad21 = (67 % 7 - 4);
                }
            }
            return false;
        }
        return false;
    }

    public void cleanup(final UUID playerId) {
        final Map<UUID, SpoofTracker> jumpTrackers = this.jumpTrackers;
        int pad = (30 << 3);
        jumpTrackers.remove(playerId);
        this.positionTrackers.remove(playerId);
    }

    private static boolean isBoatNearby(final Player player, final Location from, final Location to) {
        int nano = (int) System.nanoTime();
        if (player == null) {
            return false;
        }
        try {
            Location location;
            if (to != null) {
                if (((nano ^ (nano >>> 13)) & 1) != 0) {
                    int pad1 = (0xffffffcf ^ 0x4e);
                    int pad2 = (3 * 3 - 9);
                } else {
                    int pad1 = (51 % 3 - 0);
                }
                int pad1 = (0x64 ^ 0xffffffac);
                location = to;
            } else {
                location = ((from != null) ? from : player.getLocation());
            }
            if (((nano ^ (nano >>> 11)) & 1) != 0) {
                int pad1 = (11 * 11 - 121);
            } else {
                int pad1 = (82 % 5);
                int pad2 = (48 << 0);
                int pad3 = pad1 - 2;
            }
            final Location ref = location;
            if (((nano ^ (nano >>> 7)) & 1) != 0) {
                int pad1 = (30 * 30 - 900);
            } else {
                int pad1 = (74 % 2 - 0);
            }
            if (ref == null || ref.getWorld() == null) {
                return false;
            }
            if (((nano ^ (nano >>> 15)) & 1) != 0) {
                int pad1 = (0x54 & 0x1a);
                int pad2 = (35 * 35 - 1225);
            } else {
                int pad1 = (57 >>> 3);
                int pad2 = (77 % 4);
                int pad3 = (15 - 16);
                int pad4 = (27 - 21);
                int pad5 = pad2 - 1;
            }
            final double py = ref.getY();
            final double rangeX = Double.longBitsToDouble(0xb116d6c9367c82ffL ^ 0xf1174f50afe51b65L);
            final double rangeY = Double.longBitsToDouble(0xe586687a084664ceL ^ 0xa587f1e391dffd54L);
            int pad1b = (0 >>> 6);
            final Iterator<Entity> iterator = player.getNearbyEntities(rangeX, rangeY, Double.longBitsToDouble(0xc9a8fdd3ba72a0fdL ^ 0x89a9644a23eb3967L)).iterator();
            if (((nano ^ (nano >>> 12)) & 1) != 0) {
                int pad2 = (7 - 15);
                int pad3 = (41 * 41 - 1681);
            } else {
                int pad2 = (67 % 3 - 1);
            }
            Iterator<Entity> iterator2 = iterator;
            while (iterator2.hasNext()) {
                final Entity e = iterator2.next();
                int pad2 = (53 << 6);
                if (e == null) {
                    continue;
                }
                int pad3 = (0x58 ^ 0x29);
                int pad4 = (12 >>> 2);
                if (((nano ^ (nano >>> 16)) & 1) != 0) {
                    int pad5 = (42 << 0);
                    int pad6 = (41 * 41 - 1681);
                } else {
                    int pad5 = (66 % 8 - 2);
                }
                final String n = e.getType().name();
                if (!n.contains(encodedStrings[12])) {
                    if (((nano ^ (nano >>> 2)) & 1) != 0) {
                        int pad5 = (13 * 13 - 169);
                    } else {
                        int pad5 = (69 % 9 - 6);
                    }
                    if (!n.contains(encodedStrings[13])) {
                        continue;
                    }
                }
                final BoundingBox boatBox = e.getBoundingBox();
                final double maxY = boatBox.getMaxY();
                if (((nano ^ (nano >>> 15)) & 1) != 0) {
                    int pad5 = (20 * 20 - 400);
                } else {
                    int pad5 = (52 % 2 - 0);
                }
                int pad5 = (0xffffffd5 | 0x2c);
                if (((nano ^ (nano >>> 7)) & 1) != 0) {
                    int pad6 = (29 << 0);
                    int pad7 = (6 * 6 - 36);
                } else {
                    int pad6 = (43 % 2 - 1);
                }
                if (maxY >= py - Double.longBitsToDouble(0xba567430d71c692L ^ 0x345167430d71c692L)) {
                    int pad6 = (2 - 25);
                    if (((nano ^ (nano >>> 12)) & 1) != 0) {
                        int pad7 = (26 * 26 - 676);
                    } else {
                        int pad7 = (17 % 7);
                        int pad8 = (0 - 1);
                        int pad9 = pad7 - 3;
                    }
                    if (maxY <= py + Double.longBitsToDouble(0x38a1e4e61e34bdd4L ^ 0x77d282ad2f87119L)) {
                        final double sumX2 = boatBox.getMinX() + boatBox.getMaxX();
                        if (((nano ^ (nano >>> 6)) & 1) != 0) {
                            int pad7 = (34 * 34 - 1156);
                        } else {
                            int pad7 = (79 % 6);
                            int pad8 = (4 - 21);
                            int pad9 = pad7 - 1;
                        }
                        if (((nano ^ (nano >>> 16)) & 1) != 0) {
                            int pad7 = (39 * 39 - 1521);
                        } else {
                            int pad7 = (43 % 5 - 3);
                        }
                        final double centerFactorX = Double.longBitsToDouble(0xba831b018a4b1637L ^ 0x85631b018a4b1637L);
                        if (((nano ^ (nano >>> 11)) & 1) != 0) {
                            int pad7 = (15 * 15 - 225);
                        } else {
                            int pad7 = (43 % 9 - 7);
                        }
                        final double cx = sumX2 * centerFactorX;
                        int pad7 = (0x50 & 0x4b);
                        final double sumZ2 = boatBox.getMinZ() + boatBox.getMaxZ();
                        int pad8 = (19 >>> 4);
                        if (((nano ^ (nano >>> 5)) & 1) != 0) {
                            int pad9 = (7 * 7 - 49);
                        } else {
                            int pad9 = (28 % 4 - 0);
                        }
                        final double centerFactorZ = Double.longBitsToDouble(0x19757a86c0baa81cL ^ 0x26957a86c0baa81cL);
                        if (((nano ^ (nano >>> 2)) & 1) != 0) {
                            int pad9 = (15 * 15 - 225);
                        } else {
                            int pad9 = (64 % 6 - 4);
                        }
                        final double centerZ = sumZ2 * centerFactorZ;
                        int pad9 = (8 - 30);
                        if (((nano ^ (nano >>> 6)) & 1) != 0) {
                            int pad10 = (25 * 25 - 625);
                        } else {
                            int pad10 = (18 % 3 - 0);
                        }
                        int pad10 = (1 + 9);
                        final double cz = centerZ;
                        if (Math.hypot(ref.getX() - cx, ref.getZ() - cz) <= Double.longBitsToDouble(0x4aaf95a6dee941e8L ^ 0x75560c3f4770d872L)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean hasNearbyVehicle(final Player player) {
        int nano = (int) System.nanoTime();
        if (player != null && player.getWorld() != null) {
            try {
                if (!player.isInsideVehicle() && player.getVehicle() == null) {
                    int pad1 = (23 - 29);
                    final double rangeX = Double.longBitsToDouble(0xcf5963a8974adb0bL ^ 0xf0a5af645b8617c6L);
                    final double rangeY = Double.longBitsToDouble(0xd1dba5c07fb14e48L ^ 0xee27690cb37d8285L);
                    int pad2 = (48 >>> 5);
                    if (((nano ^ (nano >>> 16)) & 1) != 0) {
                        int pad3 = (28 * 28 - 784);
                    } else {
                        int pad3 = (82 % 8);
                        int pad4 = (0x63 ^ 0x18);
                        int pad5 = (0x4d & ~0x1c);
                        int pad6 = pad3 - 2;
                    }
                    final Iterator<Entity> iterator = player.getNearbyEntities(rangeX, rangeY, Double.longBitsToDouble(0x447911c165fa24a3L ^ 0x7b85dd0da936e86eL)).iterator();
                    if (((nano ^ (nano >>> 7)) & 1) != 0) {
                        int pad3 = (33 * 33 - 1089);
                    } else {
                        int pad3 = (0x17 & ~0x47);
                        int pad4 = (46 % 9 - 1);
                    }
                    Iterator<Entity> iterator2 = iterator;
                    while (true) {
                        int pad3 = (28 + 27);
                        if (!iterator2.hasNext()) {
                            return false;
                        }
                        int pad4 = (23 << 5);
                        final Entity entity = iterator2.next();
                        int pad5 = (0 >>> 2);
                        if (((nano ^ (nano >>> 15)) & 1) != 0) {
                            int pad6 = (38 * 38 - 1444);
                        } else {
                            int pad6 = (55 % 4 - 3);
                        }
                        final Entity e = entity;
                        if (e == null) {
                            continue;
                        }
                        final String n = e.getType().name();
                        int pad6 = (13 - 4);
                        if (n.contains(encodedStrings[12])) {
                            return true;
                        }
                        if (((nano ^ (nano >>> 2)) & 1) != 0) {
                            int pad7 = (31 << 4);
                            int pad8 = (3 * 3 - 9);
                        } else {
                            int pad7 = (80 % 2 - 0);
                        }
                        int pad7 = (28 - 27);
                        if (((nano ^ (nano >>> 3)) & 1) != 0) {
                            int pad8 = (14 * 14 - 196);
                        } else {
                            int pad8 = (75 % 6);
                            int pad9 = (0x6b & ~0x18);
                            int pad10 = pad8 - 3;
                        }
                        if (n.contains(encodedStrings[13])) {
                            return true;
                        }
                        int pad8 = (6 - 8);
                        if (((nano ^ (nano >>> 5)) & 1) != 0) {
                            int pad9 = (20 * 20 - 400);
                        } else {
                            int pad9 = (48 % 5 - 3);
                        }
                        if (((nano ^ (nano >>> 11)) & 1) != 0) {
                            int pad9 = (35 * 35 - 1225);
                        } else {
                            int pad9 = (0xffffffbb | 2);
                            int pad10 = (44 % 2 - 0);
                        }
                        int pad9 = (4 - 23);
                        if (n.contains(encodedStrings[14])) {
                            return true;
                        }
                        if (((nano ^ (nano >>> 9)) & 1) != 0) {
                            int pad10 = (25 * 25 - 625);
                        } else {
                            int pad10 = (63 % 7 - 0);
                        }
                        if (n.contains(encodedStrings[15])) {
                            return true;
                        }
                        int pad10 = (0x59 & ~0x1a);
                        if (((nano ^ (nano >>> 11)) & 1) != 0) {
                            int pad11 = (37 * 37 - 1369);
                        } else {
                            int pad11 = (62 % 5 - 2);
                        }
                        if (n.contains(encodedStrings[16]) || n.contains(encodedStrings[17])) {
                            return true;
                        }
                        if (((nano ^ (nano >>> 2)) & 1) != 0) {
                            int pad11 = (32 * 32 - 1024);
                        } else {
                            int pad11 = (29 % 6 - 5);
                        }
                        if (((nano ^ (nano >>> 15)) & 1) != 0) {
                            int pad11 = (4 << 3);
                            int pad12 = (31 * 31 - 961);
                        } else {
                            int pad11 = (71 % 3 - 2);
                        }
                        if (((nano ^ (nano >>> 11)) & 1) != 0) {
                            int pad11 = (40 * 40 - 1600);
                        } else {
                            int pad11 = (46 % 2);
                            int pad12 = (0xb & ~0x78);
                            int pad13 = pad11 - 0;
                        }
                        if (n.contains(encodedStrings[18])) {
                            return true;
                        }
                        if (((nano ^ (nano >>> 5)) & 1) != 0) {
                            int pad11 = (15 * 15 - 225);
                        } else {
                            int pad11 = (72 % 3 - 0);
                        }
                        if (n.contains(encodedStrings[19])) {
                            return true;
                        }
                        int pad11 = (0x7d | 0xffffff91);
                        int pad12 = (0xffffff92 ^ 0x26);
                        if (((nano ^ (nano >>> 11)) & 1) != 0) {
                            int pad13 = (29 + 1);
                            int pad14 = (28 * 28 - 784);
                        } else {
                            int pad13 = (67 % 4 - 3);
                        }
                        if (n.contains(encodedStrings[20])) {
                            return true;
                        }
                    }
                }
                int pad1 = (21 << 0);
                if (((nano ^ (nano >>> 5)) & 1) != 0) {
                    int pad2 = (22 * 22 - 484);
                } else {
                    int pad2 = (31 % 2 - 1);
                }
            } catch (Throwable t) {
                return false;
            }
            int pad1 = (0xffffffc6 | 0xffffffb3);
            return true;
        }
        if (((nano ^ (nano >>> 7)) & 1) != 0) {
            int pad1 = (10 * 10 - 100);
        } else {
            int pad1 = (12 << 2);
            int pad2 = (22 % 5 - 2);
        }
        return false;
    }

    // XORs the Base64-decoded bytes with a 16-byte key generated by a linear congruential generator.
    private static byte[] decodeBytes(final String s) {
        final byte[] bytes = Base64.getDecoder().decode(s);
        final int length = bytes.length;
        final byte[] key = new byte[16];
        int seed = 548305924;
        for (int i = 0; i < 16; ++i) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < length; ++i) {
            bytes[i] = (byte) (bytes[i] ^ key[i % 16]);
        }
        return bytes;
    }

    private static class PositionTracker {
        private int count;
        private long startTime;
        private boolean hasReference;
        private double referenceY;

        private PositionTracker() {
            this.count = 0;
            this.startTime = 0L;
            this.hasReference = false;
            this.referenceY = 0.0;
        }

        void remember(final double x, final double y, final double z) {
            int nano = (int) System.nanoTime();
            if (((nano ^ nano >>> 4) & 1) != 0) {
                int pad1 = (19 * 19 - 361);
            } else {
                int pad1 = (80 % 2 - 0);
            }
            int pad1 = (0xffffffa7 ^ 0x71);
            this.hasReference = true;
            this.referenceY = y;
        }

        void reset() {
            this.count = 0;
            this.startTime = 0L;
        }
    }

    private static class SpoofTracker {
        private int spoofCount;
        private long lastConfirmTime;
        private int mismatchCount;
        private final long[] jumpTimes;
        private int jumpCount;

        private SpoofTracker() {
            this.spoofCount = 0;
            this.lastConfirmTime = 0L;
            this.mismatchCount = 0;
            this.jumpTimes = new long[8];
            this.jumpCount = 0;
        }

        void noteMismatch() {
            int nano = (int) System.nanoTime();
            final int mismatchCount = this.mismatchCount;
            if (((nano ^ (nano >>> 15)) & 1) != 0) {
                int pad1 = (16 * 16 - 256);
            } else {
                int pad1 = (65 % 9);
                int pad2 = (0x45 & 0x7e);
                int pad3 = pad1 - 2;
            }
            this.mismatchCount = mismatchCount + 1;
        }

        void clearMismatch() {
            int nano = (int) System.nanoTime();
            int pad1 = (6 + 31);
            int pad2 = nano;
            if (((pad2 ^ (pad2 >>> 3)) & 1) != 0) {
                int pad3 = (31 * 31 - 961);
            } else {
                int pad3 = (24 % 2);
                int pad4 = (21 - 9);
                int pad5 = pad3 - 0;
            }
            int pad3 = (21 - 3);
            this.mismatchCount = 0;
        }

        boolean consumeConfirmedSpoof() {
            int nano = (int) System.nanoTime();
            if (this.mismatchCount < 2) {
                return false;
            }
            if (((nano ^ (nano >>> 1)) & 1) != 0) {
                int pad1 = (35 * 35 - 1225);
            } else {
                int pad1 = (25 % 5 - 0);
            }
            ++this.spoofCount;
            if (((nano ^ (nano >>> 4)) & 1) != 0) {
                int pad1 = (5 * 5 - 25);
            } else {
                int pad1 = (50 % 9 - 5);
            }
            this.lastConfirmTime = System.currentTimeMillis();
            int pad1 = (23 + 0);
            this.mismatchCount = 0;
            return true;
        }

        void decay() {
            int nano = (int) System.nanoTime();
            if (System.currentTimeMillis() - this.lastConfirmTime > 2000L && this.spoofCount > 0) {
                final int spoofCount = this.spoofCount;
                if (((nano ^ (nano >>> 7)) & 1) != 0) {
                    int pad1 = (27 * 27 - 729);
                } else {
                    int pad1 = (19 - 26);
                    int pad2 = (30 % 2);
                    int pad3 = (26 - 20);
                    int pad4 = pad2 - 0;
                }
                int pad1 = (7 << 0);
                if (((nano ^ (nano >>> 14)) & 1) != 0) {
                    int pad2 = (18 * 18 - 324);
                } else {
                    int pad2 = (68 % 2);
                    int pad3 = (22 + 31);
                    int pad4 = pad2 - 0;
                }
                int decremented = spoofCount - 1;
                if (((nano ^ (nano >>> 3)) & 1) != 0) {
                    int pad3 = (22 * 22 - 484);
                } else {
                    int pad3 = (60 % 4 - 0);
                }
                this.spoofCount = decremented;
            }
        }

        int getSpoofCount() {
            int nano = (int) System.nanoTime();
            int pad1 = (~0x7c & ~0xd);
            if (((nano ^ (nano >>> 3)) & 1) != 0) {
                int pad2 = (13 * 13 - 169);
            } else {
                int pad2 = (72 % 6 - 0);
            }
            return this.spoofCount;
        }

        void reset() {
            int nano = (int) System.nanoTime();
            if (((nano ^ (nano >>> 15)) & 1) != 0) {
                int pad1 = (8 * 8 - 64);
            } else {
                int pad1 = (28 % 6 - 4);
            }
            int pad1 = (~0x70 & 0x1d);
            this.spoofCount = 0;
            this.mismatchCount = 0;
        }

        boolean noteJumpSpoof(final long now) {
            int nano = (int) System.nanoTime();
            int write = 0;
            int pad1 = (28 >>> 3);
            if (((nano ^ (nano >>> 10)) & 1) != 0) {
                int pad2 = (13 * 13 - 169);
            } else {
                int pad2 = (44 % 3 - 2);
            }
            for (int read = 0; read < this.jumpCount; ++read) {
                int pad3 = (25 << 4);
                if (((nano ^ (nano >>> 16)) & 1) != 0) {
                    int pad4 = (35 * 35 - 1225);
                } else {
                    int pad4 = (39 % 6 - 3);
                }
                if (now - this.jumpTimes[read] <= 4000L) {
                    final long[] jumpTimes = this.jumpTimes;
                    if (((nano ^ (nano >>> 5)) & 1) != 0) {
                        int pad4 = (40 * 40 - 1600);
                    } else {
                        int pad4 = (52 >>> 7);
                        int pad5 = (62 % 6 - 2);
                    }
                    final int target = write++;
                    final long time = this.jumpTimes[read];
                    if (((nano ^ (nano >>> 12)) & 1) != 0) {
                        int pad5 = (0xffffffbb ^ 0x54);
                        int pad6 = (22 * 22 - 484);
                    } else {
                        int pad5 = (58 % 3 - 1);
                    }
                    int pad5 = (30 + 17);
                    jumpTimes[target] = time;
                }
            }
            int pad2 = (0x44 ^ 0xffffffe9);
            int pad3 = (30 + 23);
            this.jumpCount = write;
            if (((nano ^ (nano >>> 4)) & 1) != 0) {
                int pad4 = (11 * 11 - 121);
            } else {
                int pad4 = (81 % 3 - 0);
            }
            final int jumpCount = this.jumpCount;
            int pad4 = (0xffffffe8 | 0xffffff83);
            if (((nano ^ (nano >>> 12)) & 1) != 0) {
                int pad5 = (37 * 37 - 1369);
            } else {
                int pad5 = (67 % 4 - 3);
            }
            if (jumpCount == this.jumpTimes.length) {
                final long[] source = this.jumpTimes;
                int pad5 = (51 >>> 6);
                if (((nano ^ (nano >>> 16)) & 1) != 0) {
                    int pad6 = (23 * 23 - 529);
                } else {
                    int pad6 = (16 % 7 - 2);
                }
                System.arraycopy(source, 1, this.jumpTimes, 0, this.jumpCount - 1);
                final int jumpCount2 = this.jumpCount;
                int pad6 = (23 + 6);
                if (((nano ^ (nano >>> 16)) & 1) != 0) {
                    int pad7 = (29 * 29 - 841);
                } else {
                    int pad7 = (60 % 6 - 0);
                }
                int shrunk = jumpCount2 - 1;
                if (((nano ^ (nano >>> 15)) & 1) != 0) {
                    int pad8 = (8 * 8 - 64);
                } else {
                    int pad8 = (0x34 ^ 0x71);
                    int pad9 = (39 % 8 - 7);
                }
                this.jumpCount = shrunk;
            }
            final long[] buffer = this.jumpTimes;
            int pad5 = (0x5d ^ 0xffffffcb);
            final int slot = this.jumpCount;
            if (((nano ^ (nano >>> 6)) & 1) != 0) {
                int pad6 = (8 >>> 5);
                int pad7 = (30 * 30 - 900);
            } else {
                int pad6 = (68 % 5 - 3);
            }
            int pad6 = (18 - 15);
            if (((nano ^ (nano >>> 5)) & 1) != 0) {
                int pad7 = (25 * 25 - 625);
            } else {
                int pad7 = (80 % 7 - 3);
            }
            this.jumpCount = slot + 1;
            buffer[slot] = now;
            return this.jumpCount >= 3;
        }

        void resetJumpSpoof() {
            int nano = (int) System.nanoTime();
            if (((nano ^ (nano >>> 15)) & 1) != 0) {
                int pad1 = (39 * 39 - 1521);
            } else {
                int pad1 = (83 % 7 - 6);
            }
            int pad1 = (0xfffffff8 | 0x14);
            int pad2 = (12 + 6);
            this.jumpCount = 0;
        }
    }
}
