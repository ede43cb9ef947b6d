/*
 * Checks each main-hand block click by a survival player for signs of cheating and raises alerts
 * through the plugin. After the enable, game-mode, exemption and Bedrock filters, it runs four
 * tests in a fixed order: distance to the block centre, a right-click reach test with a ray trace
 * for obstructions, a burst-click count that allows for pillaring, and a test for several clicks
 * landing in one 50 ms bucket. Per-player click history lives in InteractionTracker objects held
 * in a concurrent map. Suspicion scores are kept in PlayerData buffers that rise on bad clicks and
 * decay on good ones. All check names and alert texts come from a table that the static
 * initializer builds once at class load.
 */
package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class BlockInteractCheck implements Listener {

    private final Main plugin;

    private static double idleScore;
    /**
     * Filled by the static initializer. Indexes 0 and 1 go to isCheckEnabled, index 2 is both a
     * buffer key and the alert check name, index 4 is a second buffer key, indexes 3, 5 and 6 are
     * alert format strings, and index 7 is a fixed alert text.
     */
    private static final String[] strings;
    /**
     * Holds one tracker per player UUID, created lazily on that player's first qualifying click;
     * entries leave only through cleanup.
     */
    private final Map<UUID, InteractionTracker> trackers = new ConcurrentHashMap<>();

    // Click rate monitoring constants
    private static final long WINDOW_MS = 500L;
    private static final int MAX_HISTORY = 8;

    public BlockInteractCheck(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (!plugin.isAnticheatEnabled() || !plugin.isCheckEnabled(strings[0], strings[1])) return;
        Player player = event.getPlayer();
        if (!PlayerStates.isSurvival(player)) return;
        if (ExemptionManager.isPlayerExempt(player, ExemptionManager.ExemptionCategory.BLOCK) ||
                ExemptionManager.isPlayerExempt(player, ExemptionManager.ExemptionCategory.MOVEMENT) ||
                ExemptionManager.isPlayerExempt(player, ExemptionManager.ExemptionCategory.ALL)) return;

        PlayerData data = plugin.getData(player);
        // A null data skips the Bedrock filter here but still returns below, before any tracker is
        // created or any click is recorded.
        if (data != null && data.isBedrockPlayer()) return;

        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_BLOCK && action != Action.LEFT_CLICK_BLOCK) return;

        // Only main-hand events count, so an off-hand event for the same click adds nothing to the
        // history.
        if (event.getHand() == EquipmentSlot.OFF_HAND) return;
        Block clickedBlock = event.getClickedBlock();
        if (clickedBlock == null) return;
        if (data == null) return;

        InteractionTracker tracker = trackers.computeIfAbsent(
                player.getUniqueId(), k -> new InteractionTracker());

        long currentTime = System.currentTimeMillis();

        Location eyeLoc = player.getEyeLocation();
        // Uses the block centre, for example block (10, 64, -3) gives (10.5, 64.5, -2.5); clone
        // keeps the block's own location unchanged.
        Location blockLoc = clickedBlock.getLocation().clone().add(0.5, 0.5, 0.5);
        // Location.distance throws for points in different worlds, so the check stops here
        // instead.
        if (!LocationWorlds.sameWorld(eyeLoc, blockLoc)) return;
        double distance = eyeLoc.distance(blockLoc);

        // Store interaction for click rate tracking
        tracker.recordInteraction(currentTime);

        // Record any block interaction time for other checks
        data.setLastBlockInteractionTime(currentTime);

        // General reach check
        if (distance > 7.5) {
            // Each click beyond 7.5 adds 1.8 and each nearer click removes 0.4. Two far clicks in
            // a row reach 3.6, which is above 3.0 and alerts. The reset to 1.5 means one more far
            // click (3.3) alerts again.
            data.incrementBuffer(strings[2], 1.8);
            if (data.getBuffer(strings[2]) > 3.0) {
                plugin.sendAlert(player, strings[2], String.format(strings[3], distance, 6.0), event);
                data.setBuffer(strings[2], 1.5);
            }
        } else {
            data.decrementBuffer(strings[2], 0.4);
        }

        // Any damage, attack or entity use within the last 2.5 s exempts the player from the
        // obstruction test.
        boolean recentCombat = data.wasRecentlyDamaged() ||
                currentTime - data.getLastAttackTime() < 2500 ||
                currentTime - data.getLastUseEntityTime() < 2500;

        // Click rate check: >= 4 interactions in 500ms
        double recentInteractions = tracker.countRecentInteractions(currentTime - WINDOW_MS);
        boolean highClickRate = recentInteractions >= 4;

        // Right-click reach check through obstructions
        boolean placementFlagged = false;
        if (action == Action.RIGHT_CLICK_BLOCK) {
            double maxReach = 4.8;
            if (distance > maxReach) {
                // The obstruction test runs only when the reach exceeds 4.8 and there is no
                // combat, no high click rate, no lag spike, ping variance is below 50 and ping is
                // below 220.
                if (!recentCombat && !highClickRate && !data.isLagSpiking() &&
                        data.getPingVariance() < 50 && data.getPing() < 220) {
                    if (!hasClearLineOfSight(player, clickedBlock, event.getBlockFace())) {
                        // At 0.7 per obstructed click, nine in a row are needed from zero (6.3 >
                        // 6.0). After the reset to 2.0, six more are needed (6.2).
                        data.incrementBuffer(strings[4], 0.7);
                        if (data.getBuffer(strings[4]) > 6.0) {
                            plugin.sendAlert(player, strings[2], String.format(strings[5], distance), event);
                            data.setBuffer(strings[4], 2.0);
                        }
                        placementFlagged = true;
                    }
                }
            }
        }
        // Decays on every unflagged click, including left clicks and near or unobstructed right
        // clicks.
        if (!placementFlagged) {
            // Valid, decay
            data.decrementBuffer(strings[4], 0.65);
        }

        // Rapid interaction check, relaxed while pillaring
        double burstCPS = tracker.countRecentInteractions(currentTime - 500);
        // A pitch above 65 means looking steeply down. Combined with a placement within 900 ms,
        // this raises the allowed burst from 13 to 18 clicks per 500 ms.
        boolean pillarContext = player.getLocation().getPitch() > 65f && currentTime - data.getLastBlockPlace() < 900; // Pillaring
        int maxClicksLimit = pillarContext ? 18 : 13;
        if (burstCPS > maxClicksLimit) {
            // Shares the reach buffer, so far clicks and bursts add up. From zero, six bursts of
            // 14 or more clicks give 9.0 and alert, and the buffer is then reset to 4.0.
            data.incrementBuffer(strings[2], 1.5);
            if (data.getBuffer(strings[2]) > 8.0) {
                plugin.sendAlert(player, strings[2], String.format(strings[6], burstCPS, 500L), event);
                data.setBuffer(strings[2], 4.0);
            }
        }

        long timeSincePlacement = currentTime - data.getLastBlockPlace();
        boolean hasRecentPlacement = timeSincePlacement < 1200;

        // Several interactions within the same tick
        if (!recentCombat && !hasRecentPlacement && !data.isLagSpiking() &&
                data.getPingVariance() < 50 && tracker.hasImpossiblePattern(currentTime)) {
            plugin.sendAlert(player, strings[2], strings[7], event);
            // Clearing the history stops the same records from firing this alert again on the next
            // click.
            tracker.clearAll();
        }
    }

    /**
     * Returns false only for different worlds or a solid occluding block struck before the target;
     * every other outcome counts as a clear view.
     */
    private boolean hasClearLineOfSight(Player player, Block targetBlock, BlockFace face) {
        Location eye = player.getEyeLocation();
        Location target = targetBlock.getLocation().clone().add(0.5, 0.5, 0.5);
        if (face != null && face != BlockFace.SELF) {
            // Moves the aim point 0.49 toward the clicked face, just inside its surface, so face
            // UP on block y=64 aims at y=64.99.
            target.add(face.getModX() * 0.49, face.getModY() * 0.49, face.getModZ() * 0.49);
        }
        if (!LocationWorlds.sameWorld(eye, target)) return false;
        double distance = eye.distance(target);
        if (distance < 4.5) return true;
        Vector direction = target.toVector().subtract(eye.toVector());
        if (direction.lengthSquared() < 1.0E-6) return true;
        direction.normalize();
        World world = player.getWorld();
        // Extends the ray 0.15 past the face point so that it reaches the target block itself.
        double maxDist = Math.max(0.5, distance + 0.15);
        // Fluids are ignored, but passable blocks such as plants can still be hit, which is why
        // isPassable is tested below.
        RayTraceResult rt = world.rayTraceBlocks(eye, direction, maxDist, FluidCollisionMode.NEVER, false);
        if (rt != null && rt.getHitBlock() != null) {
            Block hit = rt.getHitBlock();
            
            if (hit.equals(targetBlock)) return true;
            // Adjacent blocks count as the target
            if (Math.abs(hit.getX() - targetBlock.getX()) + Math.abs(hit.getY() - targetBlock.getY()) + Math.abs(hit.getZ() - targetBlock.getZ()) <= 1) {
                return true;
            }
            if (hit.getType().isOccluding() && !hit.isPassable()) {
                // Block below the player's feet
                Block playerFeetBlock = player.getLocation().clone().subtract(0, 1, 0).getBlock();
                if (hit.equals(playerFeetBlock)) {
                    // Assume false positive, allow
                    return true;
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Removing the entry discards the player's click history; a later click starts a new, empty
     * tracker.
     */
    public void cleanup(UUID playerId) {
        trackers.remove(playerId);
    }

    private static class InteractionTracker {
        private final ArrayDeque<InteractionRecord> timestamps = new ArrayDeque<>();

        void recordInteraction(long timestamp) {
            timestamps.addLast(new InteractionRecord(timestamp));
            // Trims to the 15 newest records, but never drops a record still inside the click
            // window, so window counts can exceed 15.
            while (timestamps.size() > 15 && timestamps.peekFirst().timestamp < timestamp - WINDOW_MS) {
                timestamps.removeFirst();
            }
        }

        /**
         * Scans the whole deque and counts records at or after the cutoff, with the cutoff itself
         * included.
         */
        double countRecentInteractions(long cutoffTime) {
            int count = 0;
            for (InteractionRecord record : timestamps) {
                if (record.timestamp >= cutoffTime) {
                    count++;
                }
            }
            return count;
        }

        void clearAll() {
            timestamps.clear();
        }

        /**
         * Buckets each timestamp by integer division by 50 and counts runs inside one bucket.
         * Times 1000, 1010, 1020, 1030 and 1040 all fall in bucket 20: the first resets the run
         * and the next four reach 4, so this returns true. Clicks at 1045 and 1052 fall in
         * different buckets even though they are 7 ms apart.
         */
        boolean hasImpossiblePattern(long now) {
            if (timestamps.size() < 3) return false;
            int consecutiveRapid = 0; long prevTick = 0L;
            final long TICK_MS = 50; // Minecraft tick duration (1/20 sec)
            Iterator<InteractionRecord> it = timestamps.iterator();
            while (it.hasNext()) {
                long t = it.next().timestamp;
                long tick = t / TICK_MS;
                if (tick == prevTick) {
                    consecutiveRapid++;
                    if (consecutiveRapid >= 4) return true;
                } else {
                    consecutiveRapid = 0;
                }
                prevTick = tick;
            }
            return false;
        }
    }

    private static class InteractionRecord {
        final long timestamp;
        InteractionRecord(long timestamp) { this.timestamp = timestamp; }
    }

    /**
     * Base64-decodes the text, then XORs each byte with a 16-byte key that repeats. Each key byte
     * is the top 8 bits of a linear congruential step from a fixed seed; int overflow wraps, so
     * the key is the same on every run.
     */
    private static byte[] decodeBytes(String enc) {
        byte[] data = Base64.getDecoder().decode(enc);
        int len = data.length;
        int seed = 1883731779;
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < len; i++) {
            data[i] = (byte) (data[i] ^ key[i % 16]);
        }
        return data;
    }

    static {
        // Each entry is decoded and read as UTF-8 into the same index of strings, before any event
        // handler can run.
        String[] plain = new String[] {
            "t3EvtwE=",
            "t3EvtwGes92Sf/YLgzEGdw==",
            "l3EvtwG+s92Sf/YLgzEGdw==",
            "sXQzoAuZvszXJbJGxT5JJ/U4buUM3g==",
            "l3EvtwG+s92Sf/YLgzEGd5lSEw==",
            "u3JtuAOZuISYa7obnj8BbfU1JL0Zg+CM2T/xQQ==",
            "p3wwvQ7atMeDaOUJlCwAdrtuYPxP2ezP2CjzBYRx",
            "vHAwuxmEtMubaLoBmSwMa7R+NL0FmfDZlnnjDYU2"
        };
        int len = plain.length;
        strings = new String[len];
        for (int i = 0; i < len; i++) strings[i] = new String(decodeBytes(plain[i]) , StandardCharsets.UTF_8);
    }

}
