/*
 * Decides whether an attacker's view of a target is blocked by other living entities.
 * fullyOccluded first asks collectBlockerBoxes for nearby blockers, each as shrunken boxes at
 * every position that LocationCompensation reports for the attacker's ping. It then casts each
 * direction from the origin at the target's margin-expanded box in each compensated location. Each
 * ray that reaches the target is handed to blocksAllPositions. The class keeps no state, so every
 * call works only from its arguments.
 */
package anticheat;

import com.alpha.ghostac.Main;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Occlusion test between an attacker and a target. The target counts as fully occluded only when at least one
 * ray reaches a compensated target location and every such ray is blocked by a nearby living entity in all of
 * that entity's compensated locations.
 */
final class OcclusionChecker {

    /**
     * Once eight blockers are accepted, the rest of the nearby entities are skipped, so the order
     * of getNearbyEntities decides which ones count.
     */
    private static final int MAX_CANDIDATES = 8;

    private OcclusionChecker() {
    }

    static boolean fullyOccluded(Main plugin, Player player, PlayerData data, Entity target, Vector origin,
                                 List<Location> victimLocations, List<Vector> directions, double hitboxMargin,
                                 int ping, long now) {
        // With no locations or directions no ray can be tested, so the answer is false rather than
        // an empty, vacuous true.
        if (victimLocations.isEmpty() || directions.isEmpty()) return false;

        List<List<BoundingBox>> blockers = collectBlockerBoxes(plugin, player, data, target, ping, now);
        // Without any blocker nothing can occlude, so ray tracing is skipped.
        if (blockers.isEmpty()) return false;

        boolean targetDirectionHit = false;
        for (Location location : victimLocations) {
            BoundingBox targetBox = boxAt(target, location).expand(hitboxMargin);
            for (Vector direction : directions) {
                RayTraceResult result = targetBox.rayTrace(origin, direction, 7.5D);
                if (result == null) continue;

                targetDirectionHit = true;
                double targetDistance = result.getHitPosition().distance(origin);
                // A single ray that reaches the target unblocked is enough to return false at
                // once, without checking the remaining locations.
                if (!blocksAllPositions(blockers, origin, direction, targetDistance)) return false;
            }
        }
        // Stays false when no ray touched any target box, even though no ray was left unblocked.
        return targetDirectionHit;
    }

    // True when one blocker is hit in front of the target in every one of its compensated positions.
    private static boolean blocksAllPositions(List<List<BoundingBox>> blockers, Vector origin, Vector direction, double targetDistance) {
        for (List<BoundingBox> positions : blockers) {
            boolean blocksEveryPosition = true;
            for (BoundingBox blocker : positions) {
                RayTraceResult result = blocker.rayTrace(origin, direction, 7.5D);
                // The blocker must be hit at least 0.15 nearer than the target. With a target hit
                // at 3.0, a blocker hit at 2.9 fails and one at 2.8 counts. A miss in any single
                // position disqualifies this blocker for the ray.
                if (result == null || result.getHitPosition().distance(origin) > targetDistance - 0.15D) {
                    blocksEveryPosition = false;
                    break;
                }
            }
            if (blocksEveryPosition) return true;
        }
        return false;
    }

    private static List<List<BoundingBox>> collectBlockerBoxes(Main plugin, Player player, PlayerData data, Entity target,
                                                               int ping, long now) {
        List<List<BoundingBox>> blockers = new ArrayList<>();
        List<Entity> nearby;
        try {
            nearby = player.getNearbyEntities(8.0D, 8.0D, 8.0D);
        } catch (Throwable ignored) {
            return blockers;
        }

        Entity vehicle = player.getVehicle();
        for (Entity candidate : nearby) {
            if (blockers.size() >= MAX_CANDIDATES) break;
            if (!isEligibleCandidate(candidate, player, target, vehicle)) continue;
            if (overlapsPlayer(player, candidate)) continue;

            // Moving blockers are shrunk more, capped at 0.5.
            double motionMargin = Math.min(0.5D, candidate.getVelocity().length() * 4.0D);
            List<Location> locations = LocationCompensation.compensatedTargetLocations(candidate, data,
                    LocationCompensation.victimData(candidate, plugin), ping, now);
            if (locations.isEmpty()) continue;

            List<BoundingBox> boxes = new ArrayList<>(locations.size());
            boolean allRayEligible = true;
            for (Location location : locations) {
                // Each side shrinks by 0.12 plus the motion margin. A still entity 0.6 wide
                // shrinks to 0.36. At speed 0.05 the margin is 0.2, so it shrinks by 0.64 to a
                // negative width.
                BoundingBox box = boxAt(candidate, location).expand(-(0.12D + motionMargin));
                // If any one position's box is thinner than 0.08 on any axis, the whole candidate
                // is dropped, not just that position.
                if (box.getWidthX() < 0.08D || box.getWidthZ() < 0.08D || box.getHeight() < 0.08D) {
                    allRayEligible = false;
                    break;
                }
                boxes.add(box);
            }
            if (allRayEligible) blockers.add(boxes);
        }
        return blockers;
    }

    private static boolean overlapsPlayer(Player player, Entity candidate) {
        try {
            // Entities within 0.35 of the attacker's box are ignored as blockers.
            BoundingBox playerBox = player.getBoundingBox().expand(0.35D);
            return playerBox.overlaps(candidate.getBoundingBox());
        } catch (Throwable ignored) {
            // On failure the candidate is treated as overlapping, so it is skipped.
            return true;
        }
    }

    private static boolean isEligibleCandidate(Entity candidate, Player player, Entity target, Entity vehicle) {
        // Only living, valid, live entities other than the two fighters qualify. Marker armor
        // stands and spectators are excluded, as are the rider links of the attacker and target:
        // vehicles and passengers.
        if (candidate == null || candidate.equals(player) || candidate.equals(target)) return false;
        if (!(candidate instanceof LivingEntity living) || living.isDead() || !candidate.isValid()) return false;

        if (candidate instanceof ArmorStand stand && stand.isMarker()) return false;
        if (candidate instanceof Player other && other.getGameMode() == GameMode.SPECTATOR) return false;
        if (vehicle != null && (candidate.equals(vehicle) || vehicle.getPassengers().contains(candidate))) return false;
        if (player.getPassengers().contains(candidate)) return false;
        return !target.getPassengers().contains(candidate) && !candidate.equals(target.getVehicle());
    }

    private static BoundingBox boxAt(Entity entity, Location location) {
        // The box is centred horizontally on the location with its base at the location's Y, sized
        // from the entity's current width and height.
        double width = entity.getWidth();
        double height = entity.getHeight();
        return new BoundingBox(
                location.getX() - width / 2.0D, location.getY(), location.getZ() - width / 2.0D,
                location.getX() + width / 2.0D, location.getY() + height, location.getZ() + width / 2.0D
        );
    }
}
