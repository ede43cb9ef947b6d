/*
 * Checks each move of a Bedrock player for vertical motion that stays higher than a one-tick
 * gravity and drag prediction allows. onMove and handleCheck both pass a move to
 * checkVerticalMovement. That method first asks isExempt and hasSolidPathTo whether the move is
 * excused or supported, then compares the vertical change with the prediction built from the
 * previous change, and raises a per-player buffer that triggers an alert once it passes a limit.
 * Per-player state is held in UUID-keyed maps, and onQuit clears them.
 */
package checks;

import anticheat.*;
import com.alpha.ghostac.Main;
import java.nio.charset.StandardCharsets;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Runs both as a Bukkit listener and as a check that the wider framework can call through
 * handleCheck, with its name and category read from checkKeys.
 */
public class MovementChecks extends AbstractCheck implements Listener {
    private final Main plugin;

    private static final int maxStrikes = 3;
    private static double minSpeed;
    private static double searchStep;
    private static double fallTolerance;
    private static double airDrag;

    private final Map<UUID, Deque<double[]>> damageHistory = new ConcurrentHashMap<>();
    /**
     * Entries are created lazily on a player's first judged move and removed on quit, so a player
     * who rejoins starts with a zero timestamp.
     */
    private final Map<UUID, MoveState> moveStates = new ConcurrentHashMap<>();
    private final Map<UUID, Long> firstSeenNanos = new ConcurrentHashMap<>();
    private final Map<UUID, Long> inventoryCloseTimes = new ConcurrentHashMap<>();

    /**
     * timestamp is the System.nanoTime of the last move seen, or 0 before the first one. distance
     * is the last vertical change, in blocks. airTicks counts consecutive moves without support.
     */
    private static final class MoveState {
        private long timestamp;
        private double distance;
        private int airTicks;
    }

    /**
     * Holds 43 entries that are read only by index: 0 and 1 give the name and category, 26 the
     * enable toggle, 27 the buffer key, 28 and 29 the alert type and format, 30 to 38 block name
     * parts, and 39 to 42 entity name parts. Inserting or reordering an entry shifts what every
     * later index means.
     */
    private static final String[] checkKeys = {
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8)
    };

    /**
     * The plugin supplies player data, the per-check enable switch, alert delivery and the Bedrock
     * session tracker.
     */
    public MovementChecks(Main plugin) {
        this.plugin = plugin;
    }

    private void logViolation(Player player, String type, String details) {
        // The fourth alert argument is always null here.
        plugin.sendAlert(player, type, details, null);
    }

    @Override
    public String getCheckName() {
        return checkKeys[0];
    }

    @Override
    public String getCategory() {
        return checkKeys[1];
    }

    /** Judges a move of a Bedrock player as onMove does, when the check is enabled. */
    @Override
    public void handleCheck(Player player, PlayerData data, Object event) {
        // Java players are ignored, so only players that BedrockDetection recognises build up move
        // state.
        if (data == null || !BedrockDetection.isBedrockPlayer(player, data)) return;
        if (event instanceof PlayerMoveEvent move && move.getTo() != null
                && plugin.isCheckEnabled(checkKeys[1], checkKeys[26])) {
            checkVerticalMovement(player, data, move.getFrom(), move.getTo());
        }
    }

    private boolean hasClearPath(Location from, Location to) {
        Vector direction = to.toVector().subtract(from.toVector());
        double distance = direction.length();
        if (distance <= Double.longBitsToDouble(0xd94d467428581f82L ^ 0xe61d2439faa9b67eL)) {
            return true;
        }
        RayTraceResult result = from.getWorld().rayTraceBlocks(from, direction.normalize(), distance, FluidCollisionMode.NEVER, true);
        if (result != null && result.getHitBlock() != null) {
            Material type = result.getHitBlock().getType();
            return type.isAir() || type.isTransparent() || type == Material.COBWEB || type.name().contains(checkKeys[25]);
        }
        return true;
    }

    /**
     * MONITOR priority with ignoreCancelled means this handler runs after other listeners and
     * never sees a move that one of them cancelled, so only moves that actually happen are judged.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (event.getTo() == null) return;
        Player player = event.getPlayer();
        PlayerData data = plugin.getData(player);
        if (data == null) return;

        if (BedrockDetection.isBedrockPlayer(player, data) && plugin
                .isCheckEnabled(checkKeys[1], checkKeys[26])) {
            checkVerticalMovement(player, data, event.getFrom(), event.getTo());
        }
    }

    /**
     * Removes every per-player map entry so the maps do not keep state for players who are
     * offline.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        moveStates.remove(id);
        damageHistory.remove(id);
        firstSeenNanos.remove(id);
        inventoryCloseTimes.remove(id);
    }

    /**
     * The vertical change is positive when rising. Every call refreshes the timestamp and the
     * stored distance, including calls that are skipped or supported, so the next prediction
     * always starts from the latest real change.
     */
    private void checkVerticalMovement(Player player, PlayerData data, Location from, Location to) {
        MoveState state = moveStates.computeIfAbsent(player.getUniqueId(), key -> new MoveState());
        long now = System.nanoTime();
        double currentDistance = to.getY() - from.getY();
        // Elapsed time since the previous move, in milliseconds. On the first move it is 0, which
        // is below 30, so that move is never judged. For example, moves 50 ms apart are judged,
        // while gaps of 20 ms or 100 ms are skipped.
        long gapMs = state.timestamp == 0L ? 0L : (now - state.timestamp) / 1000000L;
        state.timestamp = now;
        // Only moves that arrive at a regular tick interval are judged
        boolean skipCheck = gapMs < 30L || gapMs > 75L;

        // isExempt runs first because it is cheap, and the block scans run only when it is false.
        // Both ends of the move are tested, so leaving a ledge or landing on one still counts as
        // supported.
        boolean supported = isExempt(player, data) || hasSolidPathTo(player, to) || hasSolidPathTo(player, from);
        if (supported) {
            // Resetting airTicks means each jump starts its air count from zero. The buffer then
            // decays by a fixed amount.
            state.airTicks = 0;
            state.distance = currentDistance;
            data.decrementBuffer(checkKeys[27], Double.longBitsToDouble(0xa79c12edc949f142L ^ 0x987c12edc949f142L));
            return;
        }

        // The counter rises even on moves with an irregular gap, which skipCheck excludes from
        // judgement.
        state.airTicks++;
        // The previous change must be read before it is overwritten, because the prediction is
        // built from it.
        double previousDistance = state.distance;
        state.distance = currentDistance;

        // The first two unsupported moves are never judged, which gives the jump start room before
        // the prediction applies.
        if (state.airTicks >= 3 && !skipCheck) {
            // Vertical motion expected after one tick of gravity and air drag
            double expectedFall = (previousDistance - Double.longBitsToDouble(0x3901889a2310a4cfL ^ 0x6b5f27b64beb0b4L)) * Double.longBitsToDouble(0x47313a4f4d44660aL ^ 0x78de6667b886e956L);
            // A positive deviation means the player rose more, or fell less, than the prediction.
            double deviation = currentDistance - expectedFall;
            // Moves within tolerance decay the buffer instead of adding to it.
            if (deviation <= Double.longBitsToDouble(0x8c14d26c7e86ce94L ^ 0xb3ba6a3d9503d02cL)) {
                data.decrementBuffer(checkKeys[27], Double.longBitsToDouble(0x4acda5acfa77a991L ^ 0x751bc3ca9c11cff7L));
                return;
            }
            // A nearby matching entity excuses the move without touching the buffer, so neither
            // decay nor growth happens.
            if (hasNearbyBlockingEntity(player)) {
                return;
            }
            // Each failed move adds at least 1, plus the scaled deviation with a cap, so a single
            // large spike cannot fill the buffer alone.
            data.incrementBuffer(checkKeys[27],
                    1.0 + Math.min(Double.longBitsToDouble(0xcda54bda85351f9dL ^ 0x8da54bda85351f9dL), deviation * Double.longBitsToDouble(0xb5f012379affb2f8L ^ 0xf5d012379affb2f8L)));
            // Once the buffer passes the threshold, an alert is sent and the buffer is set back to
            // a fixed value, which stops the same sequence from alerting on every move.
            if (data.getBuffer(checkKeys[27]) > Double.longBitsToDouble(0x76ef22f706e5076dL ^ 0x36fb22f706e5076dL)) {
                logViolation(player, checkKeys[28],
                        String.format(checkKeys[29], currentDistance, expectedFall, state.airTicks));
                data.setBuffer(checkKeys[27], Double.longBitsToDouble(0x18047659d212eff5L ^ 0x58047659d212eff5L));
            }
        }
    }

    /**
     * True when the move is not judged: creative or spectator, flight, gliding, riptide, vehicles,
     * death, levitation or slow falling, teleport or movement exemptions, lag spikes, knockback in
     * the last 20 ticks, or the Bedrock teleport grace of the player's combat session.
     */
    private boolean isExempt(Player player, PlayerData data) {
        GameMode mode = PlayerStates.gameMode(player);
        if (mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR) return true;
        if (player.getAllowFlight() || player.isFlying() || player.isGliding() || player.isRiptiding()
                || player.isInsideVehicle() || player.isDead()) {
            return true;
        }
        if (player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
            return true;
        }
        if (data.isTeleportExempt() || data.isMovementExempt() || data.isLagSpiking()
                || data.getTicksSinceVelocity() < 20) {
            return true;
        }
        BedrockSessionTracker tracker = plugin.getBedrockSessionTracker();
        BedrockSessionTracker.BedrockCombatSession session = tracker != null ? tracker.get(player) : null;
        // The grace window is checked against wall-clock milliseconds, unlike the nanoTime timing
        // above. A missing tracker or session means no grace applies.
        return session != null && session.isTeleportGrace(System.currentTimeMillis());
    }

    /**
     * True when the player's box, shifted from the feet to the target and widened by 0.3 on the
     * sides and 0.75 below, touches a solid block. An unknown world or an unloaded chunk counts
     * as solid.
     */
    private boolean hasSolidPathTo(Player player, Location target) {
        World world = target.getWorld();
        if (world == null) return true;
        // Shifting the current bounding box by the difference between the target and the feet
        // moves the box to the target position without building a new box.
        BoundingBox box = player.getBoundingBox();
        Location feet = player.getLocation();
        double shiftX = target.getX() - feet.getX();
        double shiftY = target.getY() - feet.getY();
        double shiftZ = target.getZ() - feet.getZ();
        // Edges are floored to block coordinates and the loops include the max values. For
        // example, with the box at minY 64.0 and a target 0.5 lower, minY becomes floor(64.0 - 0.5
        // - 0.75) = 62, so two block layers below the target are scanned.
        int minX = (int) Math.floor(box.getMinX() + shiftX - 0.3);
        int maxX = (int) Math.floor(box.getMaxX() + shiftX + 0.3);
        int minY = (int) Math.floor(box.getMinY() + shiftY - 0.75);
        int maxY = (int) Math.floor(box.getMaxY() + shiftY);
        int minZ = (int) Math.floor(box.getMinZ() + shiftZ - 0.3);
        int maxZ = (int) Math.floor(box.getMaxZ() + shiftZ + 0.3);
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // Block coordinates are shifted right by 4 to get chunk coordinates. An unloaded
                // column returns true before any block in it is read.
                if (!world.isChunkLoaded(x >> 4, z >> 4)) return true;
                for (int y = minY; y <= maxY; y++) {
                    if (isSolidBlock(world.getBlockAt(x, y, z))) return true;
                }
            }
        }
        return false;
    }

    /**
     * Air is never solid; liquids, non-passable and climbable blocks are, and so are passable
     * blocks whose material name contains one of checkKeys 30 to 38.
     */
    private boolean isSolidBlock(Block block) {
        Material type = block.getType();
        if (type.isAir()) return false;
        // Liquids and climbable blocks count as support, so swimming and climbing reset the air
        // count rather than being judged as falls.
        if (block.isLiquid() || !block.isPassable() || Tag.CLIMBABLE.isTagged(type)) return true;
        String name = type.name();
        for (int i = 30; i <= 38; i++) {
            if (name.contains(checkKeys[i])) return true;
        }
        return false;
    }

    /**
     * True when an entity within 1.2 blocks sideways and 1.6 vertically has a type name that
     * contains one of checkKeys 39 to 42.
     */
    private boolean hasNearbyBlockingEntity(Player player) {
        // The arguments are half-extents of the search box around the player, and the player
        // itself is not included in the result.
        for (Entity nearby : player.getNearbyEntities(1.2, 1.6, 1.2)) {
            String name = nearby.getType().name();
            for (int i = 39; i <= 42; i++) {
                if (name.contains(checkKeys[i])) return true;
            }
        }
        return false;
    }

    // The stripped strings are empty, so this decodes nothing: it returns an empty array.
    private static byte[] decryptString(String encoded) {
        return new byte[0];
    }

}
