package anticheat;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.util.BoundingBox;

// Reach check: computes reach limits and evaluates hits against the target's bounding boxes.
public class ReachCheck extends Check implements Listener {

    private static double cachedReach;

    private static final int BUFFER_THRESHOLD = 3;
    private static final double VISIBLE_DECAY = 0.3;
    private static final double OCCLUDED_DECAY = 0.2;

    private static final double KEYBOARD_MOUSE_REACH = 7.0;
    private static final double CONTROLLER_REACH = 12.0;
    private static final double OTHER_INPUT_REACH = 75.0;

    private static final double ATTRIBUTE_BASE_REACH = 3.0;
    private static final double ATTRIBUTE_MAX_REACH = 32.0;

    private static final double CLOSE_BOX_DISTANCE = 0.35;
    private static final double MAX_FLAG_DISTANCE = 7.0;

    private double getReachLimit(InputMode mode, PlayerData data) {
        double limit;
        if (mode == InputMode.KEYBOARD_MOUSE) {
            limit = KEYBOARD_MOUSE_REACH;
        } else if (mode == InputMode.CONTROLLER) {
            limit = CONTROLLER_REACH;
        } else {
            limit = OTHER_INPUT_REACH;
        }
        return limit + pingAdjustedSlack(data);
    }

    private double getAttributeBonus(Player player) {
        double bonus = HeldReachBonus.bonus(player);
        try {
            AttributeInstance attr = player.getAttribute(Attribute.valueOf(checkKeys[19]));
            if (attr != null) {
                double v = attr.getValue();
                // Only the excess over 3.0 counts, for values up to 32.0, so 4.5 adds 1.5.
                if (v > ATTRIBUTE_BASE_REACH && v <= ATTRIBUTE_MAX_REACH) bonus += (v - ATTRIBUTE_BASE_REACH);
            }
        } catch (Throwable ignored) {}
        return bonus;
    }

    private void checkHit(Player player, PlayerData data, Location eye, List<BoundingBox> boxes, EntityDamageByEntityEvent event) {
        World world = eye.getWorld();
        if (world == null) {
            // A hit that cannot be judged only decays the buffer, by the smaller step.
            data.decrementBuffer(checkKeys[20], OCCLUDED_DECAY);
            return;
        }

        if (isOccluding2(eye.getBlock())) {
            data.decrementBuffer(checkKeys[20], OCCLUDED_DECAY);
            return;
        }

        double bestBoxDist = java.lang.Double.MAX_VALUE;
        for (BoundingBox box : boxes) {
            double boxDist = distanceToBox(eye, box);
            bestBoxDist = Math.min(bestBoxDist, boxDist);
            // One close or visible box clears the hit, and the remaining boxes are skipped.
            if (boxDist <= CLOSE_BOX_DISTANCE || canSeeBox(world, eye, box)) {
                data.decrementBuffer(checkKeys[20], VISIBLE_DECAY);
                return;
            }
        }

        // Hits farther than 7.0 from every box leave the buffer unchanged. So does an empty box
        // list, where the distance stays at MAX_VALUE.
        if (bestBoxDist > MAX_FLAG_DISTANCE) return;

        // Each unexplained hit within range adds one, and a flag needs more than 3, so a buffer
        // starting at zero flags on the fourth net hit.
        data.incrementBuffer(checkKeys[20], 1.0);
        double buf = data.getBuffer(checkKeys[20]);

        if (buf > BUFFER_THRESHOLD) {
            logViolation(player, checkKeys[20], String.format(checkKeys[21], bestBoxDist, boxes.size()));
            // Resetting to 1.0 rather than zero means three more unexplained hits flag again.
            data.setBuffer(checkKeys[20], 1.0);
            event.setCancelled(true);
        }
    }
}
