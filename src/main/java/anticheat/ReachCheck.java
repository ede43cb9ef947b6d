package anticheat;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.util.BoundingBox;
import org.bukkit.FluidCollisionMode;
import org.bukkit.block.Block;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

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
        new String(decryptString(""), StandardCharsets.UTF_8)
    };

    /** Runs the killaura and criticals analyses of hits for the combat processor. */
    private final CombatCheck3 analyzer;

    /**
     * The one combat processor that Main holds ({@code getCombatProcessor()}), created once the
     * plug-in instance is set. It judges the hits of every player, so it is bound to no player's
     * data.
     */
    public ReachCheck() {
        super(null);
        this.analyzer = new CombatCheck3(plugin());
    }

    @Override
    public String name() {
        return checkKeys[0];
    }

    @Override
    public String category() {
        return checkKeys[1];
    }

    @Override
    public EvidenceLevel evidence() {
        return EvidenceLevel.HARD;
    }

    private void logViolation(Player player, String type, String details) {
        plugin().sendAlert(player, type, details, null);
    }

    /**
     * The alert threshold of a heuristic whose plain threshold is {@code base}, scaled by the
     * player's trust: 0.8 times base without trust, base at the neutral 0.5, 1.2 times base at
     * full trust.
     */
    public double getTrustAdjustedAlertThreshold(PlayerData data, double base) {
        double trust = data == null ? 0.5 : Math.max(0.0, Math.min(1.0, data.getTrustScore()));
        return base * (0.8 + trust * 0.4);
    }

    /**
     * The second look before a heuristic flag of {@code check} alerts: the false-positive filter
     * judges it at a confidence that falls with the player's trust (1.0 without trust, 0.5 at full
     * trust). Without the filter, teleports and lag spikes still hold the flag back.
     */
    public boolean passesLayer2HeuristicFiltering(Player player, PlayerData data, String check) {
        if (player == null || data == null) return false;
        FalsePositiveFilter filter = plugin().getFalsePositiveFilter();
        if (filter == null) {
            return !data.isTeleportExempt() && !data.isLagSpiking();
        }
        double confidence = 1.0 - 0.5 * Math.max(0.0, Math.min(1.0, data.getTrustScore()));
        return !filter.evaluate(player, data, check, confidence, "layer 2").shouldFilter;
    }

    /**
     * Judges an attack packet on the main thread: the look that the player sent with the packet,
     * from where the player stood then, against the target's box where the attacker saw it and
     * where it stands now (the aim rule of checkAim); then the killaura heuristics of the hit.
     */
    public void checkKillauraPacket(Player player, Entity target, Location targetLocation, Location playerLocOnPacket) {
        if (player == null || target == null) return;
        PlayerData data = plugin().getData(player);
        if (data == null) return;
        if (playerLocOnPacket != null && targetLocation != null
                && LocationWorlds.sameWorld(playerLocOnPacket, targetLocation)
                && !PlayerStates.isCreativeOrSpectator(player)
                && plugin().isCheckEnabled(category(), name())) {
            BoundingBox live = target.getBoundingBox();
            double halfX = live.getWidthX() / 2.0;
            double halfZ = live.getWidthZ() / 2.0;
            List<BoundingBox> boxes = new ArrayList<>(2);
            boxes.add(new BoundingBox(
                    targetLocation.getX() - halfX, targetLocation.getY(), targetLocation.getZ() - halfZ,
                    targetLocation.getX() + halfX, targetLocation.getY() + live.getHeight(), targetLocation.getZ() + halfZ));
            boxes.add(live.clone());
            Location eye = playerLocOnPacket.clone().add(0.0, player.getEyeHeight(), 0.0);
            checkAim(player, data, eye, boxes, data.getTransactionPing());
        }
        analyzer.analyzeKillaura(player, data, target);
    }

    /**
     * Criticals on a melee hit: the hit is recorded as a real critical or not, and criticals that
     * the player's fall does not explain are flagged.
     */
    public void handleCriticalsCheck(Player player, PlayerData data, EntityDamageByEntityEvent event) {
        if (player == null || data == null || event == null) return;
        if (event.getCause() != EntityDamageEvent.DamageCause.ENTITY_ATTACK) return;
        if (PlayerStates.isCreativeOrSpectator(player) || player.isFlying()) return;
        analyzer.analyzeCriticals(player, data, event.getEntity());
    }

    /**
     * Extra aim angle, in degrees, allowed for latency: 0.1 degree per millisecond of ping above
     * 30 ms.
     */
    private double pingAdjustedSlack(PlayerData data) {
        return Math.max(0.0, (data.getTransactionPing() - 30) * 0.002) * 50.0;
    }

    /**
     * Angle in degrees between the aim and the box: 0 when the eye is inside the box or the aim
     * ray enters it, otherwise the angle to the box point nearest the aim ray at the distance of
     * the box's centre.
     */
    static double angleToBox(Location eye, Vector dir, BoundingBox box) {
        Vector origin = eye.toVector();
        if (box.contains(origin.getX(), origin.getY(), origin.getZ())) return 0.0;
        Vector aim = dir.clone().normalize();
        if (box.rayTrace(origin, aim, 64.0) != null) return 0.0;
        Vector onRay = origin.clone().add(aim.clone().multiply(origin.distance(centreOf(box))));
        Vector toBox = clampToBox(onRay, box).subtract(origin);
        if (toBox.lengthSquared() < 1.0E-9) return 0.0;
        double cos = Math.max(-1.0, Math.min(1.0, aim.dot(toBox.normalize())));
        return Math.toDegrees(Math.acos(cos));
    }

    /**
     * True when a line of sight from the eye reaches the box: the point of the box nearest the
     * eye, or its centre.
     */
    private boolean canSeeBox(World world, Location eye, BoundingBox box) {
        Vector from = eye.toVector();
        return hasLineOfSight(world, from, clampToBox(from, box))
                || hasLineOfSight(world, from, centreOf(box));
    }

    private static Vector centreOf(BoundingBox box) {
        return new Vector(box.getCenterX(), box.getCenterY(), box.getCenterZ());
    }

    /** The point of the box nearest to {@code point}. */
    private static Vector clampToBox(Vector point, BoundingBox box) {
        return new Vector(
                Math.max(box.getMinX(), Math.min(box.getMaxX(), point.getX())),
                Math.max(box.getMinY(), Math.min(box.getMaxY(), point.getY())),
                Math.max(box.getMinZ(), Math.min(box.getMaxZ(), point.getZ())));
    }

    double getReachLimit(InputMode mode, PlayerData data) {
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

    double getAttributeBonus(Player player) {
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

    void checkHit(Player player, PlayerData data, Location eye, List<BoundingBox> boxes, EntityDamageByEntityEvent event) {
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
            double boxDist = ReachCheck2.distanceToBox(eye, box);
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

    private static double cachedDistance;

    private boolean hasLineOfSight(World world, Vector eye, Vector target) {
        // Vector.subtract changes the vector it is called on, so the target is cloned first.
        Vector currentTarget = target.clone();
        Vector dir = currentTarget.subtract(eye);
        double distance = dir.length();
        // Below 0.05 the direction is too short to normalize reliably, so the target counts as
        // visible.
        if (distance < 0.05) {
            return true;
        }
        dir.normalize();
        Vector checkPos = eye.clone();
        int steps = 0;
        // Steps past non-occluding blocks, at most six times, until the ray gets through or is blocked
        while (steps < 6 && distance > Double.longBitsToDouble(0xbdf4cfb6370d59e4L ^ 0x8270b55770a34d9fL)) {
            RayTraceResult result = world.rayTraceBlocks(checkPos.toLocation(world), dir, distance, FluidCollisionMode.NEVER, true);
            if (result != null && result.getHitBlock() != null) {
                if (isOccluding2(result.getHitBlock())) {
                    return false;
                }
                Vector hitPos = result.getHitPosition();
                double prevDistance = distance;
                // Moving the start 0.02 past the hit point keeps the next trace from stopping on
                // the same face again; the remaining length shrinks by the distance travelled plus
                // that nudge.
                double blockThickness = hitPos.distance(checkPos) + 0.02;
                distance = prevDistance - blockThickness;
                checkPos = hitPos.clone().add(dir.clone().multiply(0.02));
            } else {
                return true;
            }
            steps++;
        }
        return true;
    }

    private boolean isOccluding2(Block block) {
        if (block != null && block.getType().isOccluding()) return true;
        return false;
    }

    void checkAim(Player player, PlayerData data, Location eye, List<BoundingBox> targets, int ping) {
        if (data.isLagSpiking()) return;
        InputMode inputMode = data.getBedrockInputMode();
        Vector aim = eye.getDirection().normalize();
        double hitboxExp = BedrockDetection.hitboxExpansion(player, data, ping, data.getPingVariance());
        double bestAngle = 180.0;
        double minDist = Double.MAX_VALUE;
        for (BoundingBox raw : targets) {
            double dist = ReachCheck2.distanceToBox(eye, raw);
            minDist = Math.min(minDist, dist);
            // BoundingBox.expand changes the box in place; cloning keeps the caller's boxes
            // unchanged.
            BoundingBox target = raw.clone().expand(hitboxExp);
            double angle = angleToBox(eye, aim, target);
            bestAngle = Math.min(bestAngle, angle);
        }
        // Within 0.8 blocks of any box the angle is not judged, and the buffer decays.
        if (minDist < 0.8) {
            data.decrementBuffer(checkKeys[22], 0.5);
            return;
        }
        double distLimit = getReachLimit(inputMode, data);
        if (bestAngle <= distLimit) {
            data.decrementBuffer(checkKeys[22], 0.5);
            return;
        }
        double diff = bestAngle - distLimit;
        // Severity ranges from 1 to 3; an excess of 15 degrees gives 2.
        double severity = 1.0 + Math.min(2.0, diff / 15.0);
        if (bestAngle >= 100.0) {
            double spikeBonus = 1.5;
            severity += spikeBonus;
        }
        data.incrementBuffer(checkKeys[22], severity);
        double totalBuffer = data.getBuffer(checkKeys[22]);
        if (totalBuffer > 5.0) {
            logViolation(
                    player,
                    checkKeys[23],
                    String.format(checkKeys[24], bestAngle, distLimit, minDist, inputMode.tag())
            );
            // The buffer drops to 2.5 rather than zero, so repeated misses flag again sooner.
            data.setBuffer(checkKeys[22], 2.5);
        }
    }

    // The stripped strings are empty, so this decodes nothing: it returns an empty array.
    private static byte[] decryptString(String encoded) {
        return new byte[0];
    }
}
