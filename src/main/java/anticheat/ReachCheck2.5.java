package anticheat;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Hitbox check.
 *
 * <p>Records each attack with the target's entity id, the yaw from the
 * player's eye to the target's centre and whether the aim ray missed every
 * candidate hitbox. Rapid switching between at least three targets spread far
 * apart in yaw, combined with off-aim hits, raises a buffer that flags once it
 * passes its limit.</p>
 */
public class ReachCheck2 extends AbstractCheck implements Listener {

    // ── Inner class ──────────────────────────────────────────────────────
    /**
     * Result of an aim-ray intersection test against an entity&rsquo;s bounding box.
     */
    private static final class HitResult {

        /* Distance from the player&rsquo;s eye to the best bounding box hit; {@code Double.MAX_VALUE} if no hit */
        @SuppressWarnings("unused")
        private final double bestDistance;
        /* {@code true} if the aim ray intersected a box */
        @SuppressWarnings("unused")
        private final boolean raycastHit;

        private HitResult(double bestDistance, boolean raycastHit) {
            this.bestDistance = bestDistance;
            this.raycastHit   = raycastHit;
        }

        /* Returns {@code false} if bestDistance == Double.MAX_VALUE */
        @SuppressWarnings("unused")
        private boolean hasDistance() {
            return bestDistance != Double.MAX_VALUE;
        }

        private static HitResult miss() {
            return new HitResult(Double.MAX_VALUE, false);
        }
    }

    // VARIABLES
    private static double maxVerticalSpeed;
    private static double cachedDistance;

    /*
     * Per-player attack history: [time millis, target entity id, yaw to target, off-aim flag (1.0 / 0.0)].
     */
    private final Map<UUID, Deque<double[]>> damageHistory = new ConcurrentHashMap<>();

    /*
     * Player UUID → System.currentTimeMillis() of the last suspicious target-switch burst.
     * A gap of more than 8 seconds resets the buffer.
     */
    private final Map<UUID, Long> inventoryCloseTimes = new ConcurrentHashMap<>();

    // METHODS
    /**
     * Records an attack and checks for rapid switching between widely spread
     * targets while aiming off their hitboxes.
     *
     * @param player the attacking player
     * @param data   the player&rsquo;s {@link PlayerData} instance
     * @param target the entity being attacked
     * @param eye    eye location from which aim rays are cast
     * @param boxes  candidate hitboxes for the aim test
     * @param ping   current ping in milliseconds
     * @see ReachCheck2#checkAimBoxes(Player, PlayerData, Location, List, int, InputMode)
     */
    private void checkReach(Player player,
                            PlayerData data,
                            Entity target,
                            Location eye,
                            List<BoundingBox> boxes,
                            int ping) {

        long now = System.currentTimeMillis();

        InputMode mode = data.getBedrockInputMode();
        boolean directional = mode == InputMode.KEYBOARD_MOUSE || mode == InputMode.CONTROLLER;

        boolean offHitbox = checkAimBoxes(player, data, eye, boxes, ping, mode);

        Deque<double[]> history = damageHistory.computeIfAbsent(player.getUniqueId(), k -> new ArrayDeque<double[]>());
        BoundingBox trackedTargetBox = target.getBoundingBox();
        // Negating X makes atan2 follow Minecraft's yaw convention, where 0° faces +Z. A target
        // straight along +X gives atan2(-1, 0) = -90°.
        double deltaX = -(trackedTargetBox.getCenterX() - eye.getX());
        double deltaZ = trackedTargetBox.getCenterZ() - eye.getZ();
        double rawAttackYaw = Math.toDegrees(Math.atan2(deltaX, deltaZ));

        // Entity ids are ints and are held exactly in a double; they are cast back to int wherever
        // targets are compared.
        double[] attack = {now, target.getEntityId(), rawAttackYaw, offHitbox ? 1.0 : 0.0};
        history.addLast(attack);

        // keep only the last 600 ms of attacks
        while (!history.isEmpty() && now - (long) history.peekFirst()[0] > 600L) {
            history.removeFirst();
        }

        // The current attack was added before pruning, and its age is 0 ms, so the history is
        // never empty here.
        Set<Integer> targetIds = new HashSet<>();
        for (double[] entry : history)
            targetIds.add((int) entry[1]);

        int offHitboxHits = 0;
        for (double[] entry : history)
            if (entry[3] > 0.0) {
                offHitboxHits++;
            }
        // Keyboard-mouse and controller players need two off-aim hits in the window; other modes
        // need one.
        int requiredOffHitbox = directional ? 2 : 1;

        // largest yaw gap between attacks on different targets
        double maxJitterDelta = 0.0;
        // Every pair is visited twice, which leaves the maximum unchanged. Pairs on the same
        // target are skipped.
        if (targetIds.size() >= 3) {
            for (double[] i : history)
                for (double[] j : history) {
                    if ((int) i[1] != (int) j[1]) {
                        maxJitterDelta = Math.max(maxJitterDelta, Math.abs(normalizeYaw(i[2] - j[2])));
                    }
                }
        }

        if (targetIds.size() >= 3 && maxJitterDelta >= 50.0 && offHitboxHits >= requiredOffHitbox) {
            // put returns the previous burst time and records this one. If more than 8000 ms have
            // passed since the last burst, the buffer restarts from 0 before this burst's
            // increment.
            Long lastInvClose = inventoryCloseTimes.put(player.getUniqueId(), now);
            if (lastInvClose != null && now - lastInvClose > 8000L) {
                data.setBuffer(checkKeys[16], 0.0);
            }

            // Each qualifying burst adds 1.5, so with no decay in between the buffer reads 1.5,
            // 3.0, then 4.5, which flags on the third burst.
            data.incrementBuffer(checkKeys[16], 1.5);

            if (data.getBuffer(checkKeys[16]) > 4.0) {
                String violationCode = checkKeys[17];
                String detailFormat = checkKeys[18];
                logViolation(player, violationCode,
                    String.format(detailFormat, targetIds.size(), maxJitterDelta, offHitboxHits, mode.tag(), 600L));
                // The buffer resets to 1.5 rather than 0, so after a flag two more bursts (3.0,
                // 4.5) flag again.
                data.setBuffer(checkKeys[16], 1.5);
            }
            // Returning here skips the decay below, so a qualifying attack never lowers the
            // buffer.
            return;
        }

        // Each attack that doesn't qualify lowers the buffer by 0.1; fifteen of them offset one
        // burst.
        data.decrementBuffer(checkKeys[16], 0.1);
    }

    /**
     * Tests whether the player&rsquo;s aim ray misses every supplied
     * {@link BoundingBox} by more than the angle allowed for their input mode.
     *
     * <p>Each box is expanded by the ping-based hitbox expansion before the
     * aim-to-box angle is measured. Returns {@code false} while the player is
     * lag spiking or when any box is closer than 0.8 blocks.</p>
     *
     * @param player the player being checked
     * @param data   the player&rsquo;s {@link PlayerData} instance
     * @param eye    eye location from which the aim ray is cast
     * @param boxes  list of candidate entity {@link BoundingBox}es
     * @param ping   the player&rsquo;s ping in milliseconds
     * @param mode   input mode of the player
     * @return {@code true} if the smallest aim-to-box angle exceeds the allowed angle
     * @see #distanceToBox(Location, BoundingBox)
     * @see #angleToBox(Location, Vector, BoundingBox)
     */
    private boolean checkAimBoxes(Player player, PlayerData data, Location eye, List<BoundingBox> boxes, int ping, InputMode mode) {

        if (data.isLagSpiking()) return false;

        Vector headDir = eye.getDirection().normalize();

        double expansion = BedrockCollisions.hitboxExpansion(player, data, ping, data.getPingVariance());
        // With an empty box list the angle stays 180 and no distance is found, so the result
        // depends only on the reach limit.
        double bestAngle = 180.0;
        double nearestDist = Double.MAX_VALUE;

        for (BoundingBox box : boxes) {
            nearestDist = Math.min(nearestDist, distanceToBox(eye, box));
            // The box is cloned because expand changes the box in place; distance is taken on the
            // unexpanded box.
            bestAngle = Math.min(bestAngle,
                            angleToBox(eye, headDir, box.clone().expand(expansion)));
        }

        // Any box closer than 0.8 blocks means the attack is not counted as off-aim.
        if (nearestDist < 0.8) {
            return false;
        }

        return bestAngle > getReachLimit(mode, data);
    }

}
