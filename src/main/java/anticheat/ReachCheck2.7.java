package anticheat;

import com.alpha.ghostac.Main;
import java.util.Base64;
import java.util.Iterator;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;

/**
 * Reach check that runs as a Bukkit listener; the helpers here decide when a hit is not judged at
 * all, or when terrain or entities between attacker and target excuse a long hit.
 */
public class ReachCheck2 extends AbstractCheck implements Listener {

    private final Main plugin;
    private static double airDrag;
    private static double minSpeed;
    private static double searchStep;
    private static double angleTolerance;
    private static final int maxStrikes = 3;

    /**
     * Returns true when the player should not be checked this time. The early returns run in a
     * fixed order, and any one of them is enough; falling through to the end leaves only the
     * Bedrock teleport grace to decide.
     */
    private boolean isExempt(Player player, PlayerData data) {
        int tick = (int) System.nanoTime();
        GameMode mode = PlayerStates.gameMode(player);
        if (((tick ^ (tick >>> 3)) & 1) != 0) {
            int scratch1 = (43 >>> 7);
            int scratch2 = 22*22 - 484;
        } else {
            int scratch1 = 72 % 3;
            int scratch2 = 1 + 20;
            int scratch3 = scratch1 - 0;
        }
        if (mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR) {
            if (((tick ^ (tick >>> 15)) & 1) != 0) {
                int scratch1 = (0xFFFFFF9D | 0xFFFFFFFA);
                int scratch2 = 12*12 - 144;
            } else {
                int scratch1 = 62 % 6 - 2;
            }
            return true;
        }
        int scratch1 = (16 << 6);
        if (((tick ^ (tick >>> 14)) & 1) != 0) {
            int scratch2 = 41*41 - 1681;
        } else {
            int scratch2 = 29 % 5 - 4;
        }
        // Flight, gliding, riptide, vehicles and death all move the player in ways normal walking
        // does not, so distances taken then are not trusted.
        if (player.getAllowFlight()
                || player.isFlying()
                || player.isGliding()
                || player.isRiptiding()
                || player.isInsideVehicle()
                || player.isDead()) {
            if (((tick ^ (tick >>> 2)) & 1) != 0) {
                int scratch2 = (21 << 4);
                int scratch3 = 22*22 - 484;
            } else {
                int scratch2 = 38 % 6;
                int scratch3 = (23 << 6);
                int scratch4 = scratch2 - 2;
            }
            return true;
        }
        if (player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
            return true;
        }
        // Knockback exempts only for 19 ticks; at exactly 20 ticks since velocity the player is
        // checked again.
        if (data.isTeleportExempt()
                || data.isMovementExempt()
                || data.isLagSpiking()
                || data.getTicksSinceVelocity() < 20) {
            return true;
        }

        // With no Bedrock tracker every Bedrock-specific grace is skipped, and a player who passed
        // the checks above is not exempt.
        BedrockSessionTracker bedrockSessionTracker;
        if (plugin.getBedrockSessionTracker() != null) {
            bedrockSessionTracker = plugin.getBedrockSessionTracker();
            int scratch2 = (20 << 2);
            if (((tick ^ (tick >>> 4)) & 1) != 0) {
                int scratch3 = 34*34 - 1156;
            } else {
                int scratch3 = 37 % 8 - 5;
            }
        } else {
            bedrockSessionTracker = null;
        }
        BedrockSessionTracker.BedrockCombatSession bedrockCombatSession = bedrockSessionTracker != null
                ? bedrockSessionTracker.get(player)
                : null;
        boolean bedrockSessionTracker1;
        // The grace window is measured in wall-clock milliseconds, not server ticks, so it still
        // runs out while the server lags.
        if (bedrockCombatSession != null && bedrockCombatSession.isTeleportGrace(System.currentTimeMillis())) {
            int scratch2 = (0xFFFFFF90 | 0x1D);
            bedrockSessionTracker1 = true;
        } else {
            bedrockSessionTracker1 = false;
        }
        return bedrockSessionTracker1;
    }

    /**
     * Moves the player's bounding box by the feet-to-target offset and returns true if any block
     * that moved box would touch is solid. An unknown world or an unloaded chunk also returns
     * true, so missing data counts as blocked and never as clear.
     */
    private boolean hasSolidPathTo(Player player, Location target) {
        int tick = (int) System.nanoTime();
        World world = target.getWorld();
        int scratch1;
        if (((tick ^ (tick >>> 5)) & 1) != 0) {
            scratch1 = (0x60 | 0xFFFFFFD9);
            int scratch2 = 26*26 - 676;
        } else {
            scratch1 = 66 % 8 - 2;
        }
        if (world == null)  {
            scratch1 = ((~0x56) & ~(0x64));
            if (((tick ^ (tick >>> 8)) & 1) != 0) {
                int scratch2 = 9*9 - 81;
            } else {
                int scratch2 = (~0xF & 0x76);
                int scratch3 = 35 % 6 - 5;
            }
            return true;
        }
        BoundingBox box = player.getBoundingBox();
        double targetX = target.getX();
        double playerX = player.getLocation().getX();
        scratch1 = (0x4A & ~0x14);
        // The shift is measured between the two feet locations, so the box keeps the same position
        // relative to the feet at the target.
        double shiftX = (targetX - playerX);
        double shiftY = (target.getY() - player.getLocation().getY());
        double targetZ = target.getZ();
        int scratch2;
        if (((tick ^ (tick >>> 15)) & 1) != 0) {
            scratch2 = 27*27 - 729;
        } else {
            scratch2 = 56 % 3 - 2;
        }
        double playerZ = player.getLocation().getZ();
        if (((tick ^ (tick >>> 1)) & 1) != 0) {
            scratch2 = 11 + 18;
            int scratch3 = 33*33 - 1089;
        } else {
            scratch2 = 15 % 2 - 1;
        }
        double shiftZ = (targetZ - playerZ);
        double boxMinX = box.getMinX();
        if (((tick ^ (tick >>> 11)) & 1) != 0) {
            scratch2 = 30*30 - 900;
        } else {
            scratch2 = 40 % 3 - 1;
        }
        double minBoundX = boxMinX + shiftX;
        scratch2 = (0xFFFFFFCA | 0x1A);
        double expandXZ = Double.longBitsToDouble(0xd4ae29cf95b1907aL ^ 0xeb7d1afca682a349L);
        int scratch3;
        if (((tick ^ (tick >>> 15)) & 1) != 0) {
            scratch3 = 21*21 - 441;
        } else {
            scratch3 = 25 % 6 - 1;
        }
        // Math.floor rather than a plain cast, so negative coordinates round down: minBound -0.3
        // gives block -1, where (int) would give 0 and miss a column.
        int minBlockX = (int) Math.floor(minBoundX - expandXZ);
        scratch3 = (23 >>> 4);
        double maxBoundX = box.getMaxX();
        int scratch4 = (3 >>> 3);
        int maxBlockX = (int) Math.floor(maxBoundX + shiftX + Double.longBitsToDouble(0xcc88d7db79af3ebbL ^ 0xf35be4e84a9c0d88L));
        int scratch5;
        if (((tick ^ (tick >>> 1)) & 1) != 0) {
            scratch5 = 9*9 - 81;
        } else {
            scratch5 = 26 % 9 - 8;
        }
        double minBoundY = box.getMinY() + shiftY;
        double expandY = Double.longBitsToDouble(0xc48c8dd9a6448f17L ^ 0xfb648dd9a6448f17L);
        if (((tick ^ (tick >>> 4)) & 1) != 0) {
            scratch5 = 23 - 30;
            int scratch6 = 24*24 - 576;
        } else {
            scratch5 = 48 % 6 - 0;
        }
        int minBlockY = (int) Math.floor(minBoundY - expandY);
        double maxBoundY = box.getMaxY();
        if (((tick ^ (tick >>> 12)) & 1) != 0) {
            scratch5 = 6 - 25;
            int scratch6 = 5*5 - 25;
        } else {
            scratch5 = (~0x17 & 0x3C);
            int scratch6 = 37 % 8 - 5;
        }
        // The top of the box is not widened, unlike the bottom and the sides, so blocks just above
        // the shifted head are not scanned.
        int maxYFloor = (int) Math.floor(maxBoundY + shiftY);
        int scratch6;
        if (((tick ^ (tick >>> 13)) & 1) != 0) {
            scratch6 = 17*17 - 289;
        } else {
            scratch6 = 77 % 5 - 2;
        }
        int maxBlockY = maxYFloor;
        int minZFloor = (int) Math.floor(box.getMinZ() + shiftZ - Double.longBitsToDouble(0x415bca1940197de7L ^ 0x7e88f92a732a4ed4L));
        int scratch7 = 10 - 3;
        int minBlockZ = minZFloor;
        double maxBoundZ = box.getMaxZ() + shiftZ;
        int scratch8 = (51 >>> 1);
        int scratch9;
        if (((tick ^ (tick >>> 1)) & 1) != 0) {
            scratch9 = 29*29 - 841;
        } else {
            scratch9 = 20 % 9 - 2;
        }
        double maxZFloor = Math.floor(maxBoundZ + Double.longBitsToDouble(0x3b75e98b35fcfa54L ^ 0x4a6dab806cfc967L));
        if (((tick ^ (tick >>> 3)) & 1) != 0) {
            scratch9 = 6*6 - 36;
        } else {
            scratch9 = 57 % 5 - 2;
        }
        int maxBlockZ = (int) maxZFloor;
        // Scan every block the player's box would cover at the target position
        int blockX = minBlockX;
        while (true) {
            int scratch10;
            if (((tick ^ (tick >>> 1)) & 1) != 0) {
                scratch9 = 5*5 - 25;
            } else {
                scratch9 = 34 % 5 - 4;
            }
            int xIndex = blockX;
            scratch10 = (~0x3B & 0x44);
            int scratch11;
            if (((tick ^ (tick >>> 9)) & 1) != 0) {
                scratch11 = 10*10 - 100;
            } else {
                scratch11 = 76 % 8;
                int scratch12 = (37 >>> 1);
                int scratch13 = scratch11 - 4;
            }
            if (xIndex > maxBlockX) {
                break;
            }
            int scratch12;
            if (((tick ^ (tick >>> 13)) & 1) != 0) {
                scratch11 = 21*21 - 441;
            } else {
                scratch11 = 2 - 4;
                scratch12 = (0x68 | 0xFFFFFFC7);
                int scratch13 = 67 % 9 - 4;
            }
            int zIndex = minBlockZ;
            while (zIndex <= maxBlockZ) {
                scratch11 = blockX;
                if (((tick ^ (tick >>> 15)) & 1) != 0) {
                    scratch12 = 40*40 - 1600;
                } else {
                    scratch12 = 70 % 8 - 6;
                }
                // An arithmetic shift gives the chunk index with correct rounding for negatives:
                // block -17 is in chunk -2, and block 15 is in chunk 0.
                int chunkX = scratch11 >> 4;
                int zCopy = zIndex;
                if (((tick ^ (tick >>> 10)) & 1) != 0) {
                    int scratch14 = 36*36 - 1296;
                } else {
                    int scratch14 = 63 % 6 - 3;
                }
                // Tested before getBlockAt so the scan never reads blocks from an unloaded chunk.
                // The column is then treated as blocked instead of being read.
                if (!world.isChunkLoaded(chunkX, zCopy >> 4)) {
                    return true;
                }
                int scratch14 = 14 - 27;
                if (((tick ^ (tick >>> 7)) & 1) != 0) {
                    int scratch15 = (54 >>> 7);
                    int scratch16 = 7*7 - 49;
                } else {
                    int scratch15 = 69 % 6 - 3;
                }
                int scratch15 = 22 + 15;
                int y = minBlockY;
                while (true) {
                    int yCopy = y;
                    if (((tick ^ (tick >>> 14)) & 1) != 0) {
                        int scratch17 = 7*7 - 49;
                    } else {
                        int scratch17 = 70 % 2 - 0;
                    }
                    if (yCopy > maxBlockY) {
                        break;
                    }
                    if (((tick ^ (tick >>> 15)) & 1) != 0) {
                        int scratch17 = 30*30 - 900;
                    } else {
                        int scratch17 = 29 % 3;
                        int scratch18 = (0x64 ^ 0xFFFFFFE5);
                        int scratch19 = scratch17 - 2;
                    }
                    int blockX2 = xIndex;
                    int blockY = y;
                    if (((tick ^ (tick >>> 14)) & 1) != 0) {
                        int scratch19 = 33*33 - 1089;
                    } else {
                        int scratch19 = 16 % 4;
                        int scratch20 = (40 << 7);
                        int scratch21 = scratch19 - 0;
                    }
                    Block blockAt = world.getBlockAt(blockX2, blockY, zIndex);
                    if (((tick ^ (tick >>> 8)) & 1) != 0) {
                        int scratch19 = (0x3C ^ 0x20);
                        int scratch20 = 6*6 - 36;
                    } else {
                        int scratch19 = 66 % 6 - 0;
                    }
                    Block block = blockAt;
                    int scratch19 = 2 - 22;
                    if (((tick ^ (tick >>> 14)) & 1) != 0) {
                        int scratch20 = 10*10 - 100;
                    } else {
                        int scratch20 = 29 % 5 - 4;
                    }
                    // The first solid block ends the scan. An empty range, where min is greater
                    // than max, scans nothing and returns false.
                    if (isSolidBlock(block)) {
                        return true;
                    }
                    y++;
                }
                zIndex++;
            }
            blockX++;
        }
        return false;
    }

    /**
     * Decides whether a block counts as an obstacle. Air is rejected first, so no name rule below
     * can ever mark air as solid. Liquids, non-passable blocks and climbables always count.
     */
    private boolean isSolidBlock(Block block) {
        int tick = (int) System.nanoTime();
        if (((tick ^ (tick >>> 8)) & 1) != 0) {
            int scratch1 = 13*13 - 169;
        } else {
            int scratch1 = 29 % 7 - 1;
        }
        Material type = block.getType();
        if (type.isAir()) {
            int scratch1 = (0x2F ^ 0xFFFFFFE2);
            return false;
        }
        if (block.isLiquid()) {
            return true;
        }
        int scratch1 = (~0x2C & ~0x7F);
        if (!block.isPassable()) {
            if (((tick ^ (tick >>> 13)) & 1) != 0) {
                scratch1 = 29*29 - 841;
            } else {
                scratch1 = 69 % 6 - 3;
            }
            return true;
        }
        if (Tag.CLIMBABLE.isTagged(type)) {
            return true;
        }
        // The remaining rules match substrings of the material's enum name against entries 30 to
        // 38 of checkKeys. One fragment therefore covers every material whose name contains it.
        String name = type.name();
        int scratch2;
        if (((tick ^ (tick >>> 10)) & 1) != 0) {
            scratch2 = 14*14 - 196;
        } else {
            scratch2 = 34 % 9 - 7;
        }
        scratch2 = (6 + 20);
        String[] keys1 = checkKeys;
        int scratch3;
        if (((tick ^ (tick >>> 1)) & 1) != 0) {
            scratch3 = 36*36 - 1296;
        } else {
            scratch3 = 50 % 6 - 2;
        }
        scratch3 = (11 + 1);
        if (name.contains(keys1[30]) || name.contains(checkKeys[31])) {
            return true;
        }
        String[] keys2 = checkKeys;
        int scratch4;
        if (((tick ^ (tick >>> 12)) & 1) != 0) {
            scratch4 = (7 + 9);
            int scratch5 = 27*27 - 729;
        } else {
            scratch4 = 38 % 5 - 3;
        }
        if (name.contains(keys2[32])) {
            return true;
        }
        scratch4 = (37 >>> 7);
        if (((tick ^ (tick >>> 13)) & 1) != 0) {
            scratch4 = 19*19 - 361;
        } else {
            scratch4 = 77 % 8 - 5;
        }
        if (name.contains(checkKeys[33])
                || name.contains(checkKeys[34])) {
            return true;
        }
        scratch4 = (8 + 18);
        String[] keys3 = checkKeys;
        int scratch5;
        if (((tick ^ (tick >>> 3)) & 1) != 0) {
            scratch5 = 12*12 - 144;
        } else {
            scratch5 = 61 % 9;
            int scratch6 = (0xFFFFFFF1 ^ 0x35);
            int scratch7 = scratch5 - 7;
        }
        scratch5 = (47 << 6);
        if (name.contains(keys3[35])) {
            return true;
        }
        String[] keys4 = checkKeys;
        int scratch6;
        if (((tick ^ (tick >>> 14)) & 1) != 0) {
            scratch6 = 12*12 - 144;
        } else {
            scratch6 = 60 % 6 - 0;
        }
        scratch6 = (14 + 28);
        if (name.contains(keys4[36])
                || name.contains(checkKeys[37])) {
            return true;
        }
        String[] keys5 = checkKeys;
        int scratch7;
        if (((tick ^ (tick >>> 6)) & 1) != 0) {
            scratch7 = (0x29 | 0xFFFFFF89);
            int scratch8 = 18*18 - 324;
        } else {
            scratch7 = 33 % 7 - 5;
        }
        scratch7 = (59 << 1);
        scratch5 = (~0x78 & ~(0x49));
        // A passable block whose name matches none of the keys is not solid.
        return name.contains(keys5[38]);
    }

    /**
     * Returns true if any entity near the player has a type name containing one of checkKeys
     * entries 39 to 42. The three extents are half-sizes of a box centred on the player;
     * getNearbyEntities leaves out the player itself.
     */
    private boolean hasNearbyBlockingEntity(Player player) {
        int tick = (int) System.nanoTime();
        int scratch1;
        if (((tick ^ (tick >>> 12)) & 1) != 0) {
            scratch1 = 20*20 - 400;
        } else {
            scratch1 = 69 % 9 - 6;
        }
        scratch1 = (11 - 19);
        if (((tick ^ (tick >>> 15)) & 1) != 0) {
            int scratch2 = (12 - 16);
            int scratch3 = 20*20 - 400;
        } else {
            int scratch2 = 55 % 5 - 0;
        }
        double range = Double.longBitsToDouble(0x1bdbcc195cd525ccL ^ 0x2428ff2a6fe616ffL);
        int scratch2 = (6 - 24);
        Iterator nearbyIterator = player.getNearbyEntities(
                range,
                Double.longBitsToDouble(0x1b8e0772c83ff382L ^ 0x24779eeb51a66a18L),
                Double.longBitsToDouble(0x46b813bb42ab8599L ^ 0x794b20887198b6aaL))
                .iterator();
        int scratch3;
        if (((tick ^ (tick >>> 2)) & 1) != 0) {
            scratch3 = 29*29 - 841;
        } else {
            scratch3 = 44 % 6 - 2;
        }
        Iterator iterator = nearbyIterator;
        while (iterator.hasNext()) {
            // The iterator is raw, so each element is cast to Entity here.
            Object candidate = iterator.next();
            if (((tick ^ (tick >>> 6)) & 1) != 0) {
                scratch3 = 15*15 - 225;
            } else {
                scratch3 = 81 % 6 - 3;
            }
            Entity nearby = (Entity) candidate;
            if (((tick ^ (tick >>> 14)) & 1) != 0) {
                scratch3 = 37*37 - 1369;
            } else {
                scratch3 = 41 % 3 - 2;
            }
            String typeName = nearby.getType().name();
            scratch3 = (0x21 | 0xFFFFFFAB);
            String name = typeName;
            int scratch4 = (0xFFFFFFC9 | 0x14);
            String[] keys1 = checkKeys;
            int scratch5;
            if (((tick ^ (tick >>> 10)) & 1) != 0) {
                scratch5 = (0xA | 0xFFFFFFB5);
                int scratch6 = 37*37 - 1369;
            } else {
                scratch5 = (48 >>> 0);
                int scratch6 = 74 % 3 - 2;
            }
            if (name.contains(keys1[39])) {
                return true;
            }
            scratch5 = (8 >>> 1);
            int scratch6 = 18 + 21;
            int scratch7;
            if (((tick ^ (tick >>> 8)) & 1) != 0) {
                scratch7 = 11 + 18;
                int scratch8 = ~0x72 & ~(0x1C);
                int scratch9 = (14 << 5);
                int scratch10 = 17*17 - 289;
            } else {
                scratch7 = 25 + 26;
                int scratch8 = 10+7;
                int scratch9 = 15 % 5;
                int scratch10 = (48 << 3);
                int scratch11 = scratch9 - 0;
            }
            if (name.contains(checkKeys[40])
                    || name.contains(checkKeys[41])) {
                return true;
            }
            if (((tick ^ (tick >>> 15)) & 1) != 0) {
                scratch7 = 7*7 - 49;
            } else {
                scratch7 = 80 % 8 - 0;
            }
            scratch7 = (0x75 & 0x30);
            int scratch8;
            if (((tick ^ (tick >>> 5)) & 1) != 0) {
                scratch8 = (0x22 & ~8);
                int scratch9 = 33*33 - 1089;
            } else {
                scratch8 = 27 % 4 - 3;
            }
            String[] keys2 = checkKeys;
            scratch8 = (0xFFFFFFE5 | 0xFFFFFFD7);
            int scratch9 = (0x30 ^ 0xFFFFFFEA);
            if (((tick ^ (tick >>> 12)) & 1) != 0) {
                int scratch10 = (0x7D | 0xFFFFFF9F);
                int scratch11 = 10 * 10 - 100;
            } else {
                int scratch10 = 64 % 7 - 1;
            }
            if (name.contains(keys2[42])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Base64-decodes the input and XORs it with a fixed 16-byte key stream. Because XOR undoes
     * itself, the same function both builds and reads the stored form. Empty input returns an
     * empty array, and malformed Base64 throws IllegalArgumentException from the decoder.
     */
    private static byte[] decryptString(String encoded) {
        // Decode the base64 data string
        byte[] bytes = Base64.getDecoder().decode(encoded);
        int length = bytes.length;

        // 16-byte key stream from a fixed-seed linear congruential generator
        byte[] keyBytes = new byte[16];
        // The seed is fixed, so the key stream is the same on every call and every run. Changing
        // the seed or the multiplier makes every existing encoded string unreadable.
        int seed = 984590082;

        for(int index = 0; index < 16; index++) {
            // Int overflow wraps modulo 2^32 here, and that wrap is what this generator step
            // relies on.
            seed = seed * 1103515245 + 12345;
            // Only the top 8 bits of each state are kept, because the low bits of a
            // power-of-two-modulus generator repeat with short periods.
            keyBytes[index] = (byte) (seed >>> 24);
        }

        for(int index = 0; index < length; index++) {
            // The key repeats every 16 bytes: byte 17 uses the same key byte as byte 1.
            bytes[index] = (byte) (bytes[index] ^ keyBytes[index % 16]);
        }

        return bytes;
    }

    private static final class MoveState {
        private long timestamp;
        private double distance;
        private int airTicks;
    }

    /**
     * Immutable result of one hit evaluation: the best distance found and whether a ray actually
     * hit.
     */
    private static final class HitResult {
        private final double bestDistance;
        private final boolean raycastHit;

        private HitResult(double bestDistance, boolean raycastHit) {
            this.bestDistance = bestDistance;
            this.raycastHit = raycastHit;
        }

        /**
         * Exact double comparison against a fixed bit pattern. Only a value bit-identical to that
         * constant reads as "no distance"; a computed distance that is merely close to it still
         * counts as a distance.
         */
        private boolean hasDistance() {
            int tick = (int) System.nanoTime();
            double distance = this.bestDistance;
            if (((tick ^ (tick >>> 9)) & 1) != 0) {
                int scratch1 = (~0x71 & 0x41);
                int scratch2 = 20 << 3;
                int scratch3 = 21*21 - 441;
            } else {
                int scratch1 = 23 % 8 - 7;
            }
            double target = Double.longBitsToDouble(0x49d886ed28912caaL ^ 0x36377912d76ed355L);
            int scratch1 = 23 << 0;
            return distance != target;
        }

        /**
         * Result used when nothing was hit: raycastHit is false and the distance is a fixed
         * constant.
         */
        private static HitResult miss() {
            return new HitResult(Double.longBitsToDouble(0xb9dc0d053946158L ^ 0x74723f2fac6b9ea7L), false);
        }
    }
}
