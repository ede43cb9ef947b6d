/*
 * Scores melee hits made by players that BedrockDetection.isBedrockPlayer accepts, along three
 * paths: hits landed while a container inventory is still open, hits whose eye-to-box distance
 * exceeds a limit built from ping, movement and session state, and quick attacks spread over
 * several targets far apart in yaw while aiming off their hitboxes. onAttack passes each
 * qualifying damage event to handleCheck, which calls checkReach, checkDamage and checkAttack
 * according to the sub-checks the plugin reports enabled. The inventory listeners fill and clear
 * the open-container map that checkDamage reads. Each path raises a named buffer on PlayerData for
 * suspicious hits, lowers it for clean ones and alerts through Main.sendAlert once the buffer
 * passes its limit, then resets it to a lower value. Target hitboxes are rebuilt at positions
 * rewound by the attacker's ping through the target's tick history.
 */
package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import java.util.Objects;
import org.bukkit.GameMode;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.util.Vector;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.util.BoundingBox;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import org.bukkit.util.RayTraceResult;
import java.util.Base64;
import java.util.Iterator;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.potion.PotionEffectType;

/**
 * Acts both as an AbstractCheck, through getCheckName, getCategory and handleCheck, and as a
 * Bukkit listener that receives the damage and inventory events itself.
 */
public class ReachCheck2 extends AbstractCheck implements Listener {

    private final Main plugin;

    private static double maxHorizontalSpeed;
    // VARIABLES
    private static double maxVerticalSpeed;
    private static double jumpBoost;
    private static double minDistance;
    private static double distanceThreshold;
    private static double hitDelay;
    private static double angleLimit;
    private static double cachedDistance;
    private static double airDrag;
    private static double fallTolerance;
    private static double minSpeed;
    private static double searchStep;

    private static double angleTolerance;
    private static final int maxStrikes = 3;
    private static final int warningLevel = 2;
    private static final int alertLevel = 1;
    private static final long windowMillis = 600L;
    private static final long historyMillis = 8000L;

    private static double yawTolerance;
    private static double pitchTolerance;
    private static double speedFactor;
    private static double jitterLimit;
    private static double moveTolerance;
    private static double lagAllowance;
    private static double spikeFactor;
    private static double burstLimit;
    private static double decayRate;
    private static double distanceLimit;
    private static double heightLimit;
    private static final long graceMillis = 350L;

    private static double sprintFactor;
    private static double sneakFactor;
    private static double waterFactor;
    private static double GRAVITY;
    private static double minSpeed2;

    private static final class MoveState {
        private long timestamp;
        private double distance;
        private int airTicks;
    }
    /*
     * Per-player attack history: [time millis, target entity id, yaw to target, off-aim flag (1.0 / 0.0)].
     */
    private final Map<UUID, Deque<double[]>> damageHistory = new ConcurrentHashMap<>();
    private final Map<UUID, MoveState> moveStates = new ConcurrentHashMap<>();
    // INVENTORY GRACE PERIOD
    private final Map<UUID, Long> firstSeenNanos = new ConcurrentHashMap<>();
    /*
     * Player UUID → System.currentTimeMillis() of the last suspicious target-switch burst.
     * A gap of more than 8 seconds resets the buffer.
     */
    private final Map<UUID, Long> inventoryCloseTimes = new ConcurrentHashMap<>();

    /**
     * Each entry is built once, when the class initializes, by passing it through decryptString.
     * Code elsewhere reads the entries only by position: 0 and 1 are the check name and category
     * (1 is also the category argument of every isCheckEnabled call), and the rest serve as
     * sub-check names, buffer keys, alert formats and name fragments. Reordering the entries would
     * change the meaning of every lookup.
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
     * Holds the plugin for data lookup, config queries, session tracking and alert delivery.
     */
    public ReachCheck2(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * Each alert raised in this class goes through here, with null as the fourth sendAlert
     * argument.
     */
    private void logViolation(Player player, String type, String details) {
        plugin.sendAlert(player, type, details, null);
    }

    /**
     * Name and category both come straight from fixed checkKeys positions.
     */
    @Override
    public String getCheckName() {
        return checkKeys[0];
    }

    @Override
    public String getCategory() {
        return checkKeys[1];
    }

    /**
     * MONITOR priority with ignoreCancelled runs after the other listeners and skips events they
     * already cancelled. Only player damagers are handled. The Bedrock test is repeated in
     * handleCheck, which also rejects null data.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAttack(EntityDamageByEntityEvent event) {
        if (event.getDamager() instanceof Player player) {
            PlayerData data = plugin.getData(player);
            if (!BedrockDetection.isBedrockPlayer(player, data)) return;
            handleCheck(player, data, event);
        }
    }

    /**
     * The event is typed Object to fit AbstractCheck, and only EntityDamageByEntityEvent is acted
     * on. The reach, inventory and attack paths run in that order. Cancellation by an earlier path
     * is not rechecked, so the later paths still score the same hit.
     */
    @Override
    public void handleCheck(Player player, PlayerData data, Object event) {
        if (data == null || !BedrockDetection.isBedrockPlayer(player, data)) return;

        if (event instanceof EntityDamageByEntityEvent damageEvent) {
            if (plugin.isCheckEnabled(checkKeys[1], checkKeys[2]) || plugin.isCheckEnabled(checkKeys[1], checkKeys[3])) {
                checkReach(player, data, damageEvent);
            }
            if (plugin.isCheckEnabled(checkKeys[1], checkKeys[4])) checkDamage(player, data, damageEvent);
            if (plugin.isCheckEnabled(checkKeys[1], checkKeys[5])
                || plugin.isCheckEnabled(checkKeys[1], checkKeys[6])
                || plugin.isCheckEnabled(checkKeys[1], checkKeys[7])) {
                checkAttack(player, data, damageEvent);
            }
        }
    }

    /**
     * ignoreCancelled is left false here, so a timestamp is recorded even for an open that another
     * listener cancelled. Only Bedrock players with PlayerData are tracked.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        PlayerData data = plugin.getData(player);
        if (data == null || !BedrockDetection.isBedrockPlayer(player, data)) return;

        // The three excluded types must match the list in checkDamage. Otherwise a timestamp could
        // be stored for a view that checkDamage treats as a non-container and discards.
        InventoryType type = event.getInventory().getType();
        // Only container inventories are tracked, not the player's own
        if (type != InventoryType.CRAFTING && type != InventoryType.CREATIVE && type != InventoryType.PLAYER) {
            firstSeenNanos.put(player.getUniqueId(), System.currentTimeMillis());
        }
    }

    /**
     * Removes the entry for every player that closes an inventory, Bedrock or not. Removing a
     * missing key has no effect.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClose(InventoryCloseEvent event) {
        HumanEntity player = event.getPlayer();
        if (!(player instanceof Player)) return;
        firstSeenNanos.remove(((Player) player).getUniqueId());
    }

    // Flags players that attack while a container inventory is still open.
    private void checkDamage(Player attacker, PlayerData data, EntityDamageByEntityEvent e) {
        // An entry exists only between a tracked open and its close. During a lag spike the entry
        // stays in place and the buffer just decays.
        Long openedAt = firstSeenNanos.get(attacker.getUniqueId());
        if (openedAt != null && !data.isLagSpiking()) {
            InventoryType invType = attacker.getOpenInventory().getType();
            if (invType != InventoryType.CRAFTING
                    && invType != InventoryType.CREATIVE
                    && invType != InventoryType.PLAYER) {
                long now = System.currentTimeMillis();

                // Grace time grows with ping and ping jitter, each part capped
                long grace = 350L + Math.min(800L, Math.max(0, data.getTransactionPing()));
                grace += (long) Math.min(300.0, data.getPingVariance() * 2.0);

                // With no session tracker, or no session for this player, no acknowledgement
                // allowance is added. With one, an ack tolerance of 500 adds the capped 300,
                // taking the example above to 850 ms.
                BedrockSessionTracker.BedrockSession session = plugin.getBedrockSessionTracker() != null
                        ? plugin.getBedrockSessionTracker().get(attacker)
                        : null;
                if (session != null) {
                    grace += (long) Math.min(300.0, session.getAckTolerance(now));
                }

                // Hits inside the grace window return without touching the buffer at all.
                long sinceOpen = now - openedAt;
                if (sinceOpen < grace) return;

                // Each late hit adds 1.0. Starting from 0, the fourth consecutive late hit brings
                // the buffer to 4.0, which passes 3.0 and alerts.
                data.incrementBuffer(checkKeys[8], 1.0);
                if (data.getBuffer(checkKeys[8]) > 3.0) {
                    String checkType = checkKeys[8];
                    // The format receives the inventory type name, the milliseconds since opening
                    // and the grace, in that order.
                    String details = String.format(checkKeys[9],
                            invType.name(), sinceOpen, grace);
                    logViolation(attacker, checkType, details);
                    // Resetting to 1.0 rather than 0 means three more late hits (1 → 4) alert
                    // again. Hits counted as clean take away only 0.25 each.
                    data.setBuffer(checkKeys[8], 1.0);
                    e.setCancelled(true);
                }
                return;
            }
            // The stale entry is dropped, so later hits skip straight to the decay at the end of
            // the method until a new container open is recorded.
            firstSeenNanos.remove(attacker.getUniqueId());
            data.decrementBuffer(checkKeys[8], 0.25);
            return;
        }
        data.decrementBuffer(checkKeys[8], 0.25);
    }

/**
 * Reach and hitbox check on melee hits, scored through decaying buffers so that a single outlier
 * never flags.
 */
    // ── Inner class ──────────────────────────────────────────────────────
    /**
     * Result of an aim-ray intersection test against an entity&rsquo;s bounding box.
     */
    private record HitResult(double bestDistance, boolean raycastHit) {
        /* Distance from the player&rsquo;s eye to the best bounding box hit; {@code Double.MAX_VALUE} if no hit */
        /* {@code true} if the aim ray intersected a box */

        /* Returns {@code false} if bestDistance == Double.MAX_VALUE */
        /**
         * Exact double comparison against a fixed bit pattern. Only a value bit-identical to that
         * constant reads as "no distance"; a computed distance that is merely close to it still
         * counts as a distance.
         */
        // Double.MAX_VALUE marks a sample without any measured distance
        private boolean hasDistance() {
            return this.bestDistance != Double.MAX_VALUE;
        }

        /**
         * Marks a sample that produced no distance. checkReach tests hasDistance on the result and
         * returns before reading bestDistance.
         */
        private static HitResult miss() {
            return new HitResult(Double.MAX_VALUE, false);
        }
    }

    /**
     * Builds the allowed reach for this hit, measures the hit distance two ways and keeps the
     * smaller one, then scores the hitbox buffer and the reach buffer.
     */
    private void checkReach(Player player, PlayerData data, EntityDamageByEntityEvent event) {
        Entity entity = event.getEntity();
        Entity damaged = entity;
        if (damaged instanceof LivingEntity) {
            LivingEntity target = (LivingEntity)damaged;
            // Only direct melee damage on living entities is measured, and creative players are
            // skipped.
            if (event.getCause() != EntityDamageEvent.DamageCause.ENTITY_ATTACK) {
                return;
            }

            if (Objects.equals(PlayerStates.gameMode(player), GameMode.CREATIVE)) {
                return;
            }

            boolean reachEnabled = this.plugin.isCheckEnabled(checkKeys[1], checkKeys[2]);
            InputMode inputMode = data.getBedrockInputMode();
            // The hitbox part runs only for keyboard-and-mouse or controller input. Any other
            // input mode skips it, while the reach part still runs.
            boolean hitboxEnabled = this.plugin.isCheckEnabled(checkKeys[1], checkKeys[3]) && (inputMode == InputMode.KEYBOARD_MOUSE || inputMode == InputMode.CONTROLLER);
            // A target without PlayerData, including any non-player, has no position history. It
            // gets the ping and speed allowances below instead of a rewind.
            PlayerData targetLookup = target instanceof Player ? this.plugin.getData((Player)target) : null;
            PlayerData targetData = targetLookup;
            ProtocolAdapter.ProtocolProfile profile = this.plugin.getProtocolVersionAdapter() != null ? this.plugin.getProtocolVersionAdapter().getProfile(player, data) : null;
            int ping = data.getTransactionPing();
            // The limit starts at 3.0 blocks and then adds the protocol profile's reachBonus, the
            // combat processor's attribute bonus and 0.15 when the attacker is sprinting or last
            // moved more than 0.22 blocks horizontally.
            double maxReach = 3.0;
            if (profile != null) {
                maxReach += profile.reachBonus;
            }

            maxReach += this.plugin.getCombatProcessor().getAttributeBonus(player);
            if (player.isSprinting() || data.getLastHorizontalDistance() > 0.22) {
                maxReach += 0.15;
            }

            if (targetData == null) {
                // Ping widens the limit by 0.002 per ms, capped at 0.4. For example, 150 ms adds
                // 0.3, and 200 ms or more adds the full 0.4.
                maxReach += Math.min(0.4, (double)ping * 0.002);
                Vector velocity = target.getVelocity();
                double targetSpeed = Math.hypot(velocity.getX(), velocity.getZ());
                // Target speed is horizontal velocity in blocks per tick, scaled by ping in ticks.
                // For example, 0.2 × 150 / 50 gives 0.6, which is capped to 0.5.
                maxReach += Math.min(0.5, targetSpeed * (double)Math.max(0, ping) / 50.0);
            }

            BedrockSessionTracker.BedrockSession session = this.plugin.getBedrockSessionTracker() != null ? this.plugin.getBedrockSessionTracker().get(player) : null;
            if (session != null) {
                long now = System.currentTimeMillis();
                // During teleport grace the reach buffer decays by 0.4 and the method stops, so
                // hits right after a teleport can only lower it.
                if (session.isTeleportGrace(now)) {
                    data.decrementBuffer(checkKeys[10], 0.4);
                    return;
                }

                // The session's history bonus for this target and 85% of its ack tolerance are
                // added directly to the limit.
                maxReach += session.getReachHistoryBonus(target, now);
                maxReach += session.getAckTolerance(now) * 0.85;
                // This second buffer goes up by 0.25 while ack debt is high and that sub-check is
                // enabled, and otherwise down by 0.08. Nothing in this method reads it back.
                if (this.plugin.isCheckEnabled(checkKeys[1], checkKeys[11]) && session.isAckDebtHigh(now)) {
                    data.incrementBuffer(checkKeys[12], 0.25);
                } else {
                    data.decrementBuffer(checkKeys[12], 0.08);
                }
            }

            // Distance to the rewound hitboxes, together with whether the aim ray hit one of them.
            // A result with no distance ends the check for this hit.
            HitResult sampledResult = checkReach(player, data, target, targetData, ping, data.getPingVariance());
            if (!sampledResult.hasDistance()) {
                return;
            }

            // Distance to the positions the attacker's tracking engine saw. The smaller of the two
            // measurements is used, so either one alone can clear a hit: a sampled 3.4 against a
            // tracked 3.1 gives 3.1.
            double reach = calculateReach(player, data, target, targetData, ping, data.getPingVariance());
            if (reach == Double.MAX_VALUE) {
                reach = sampledResult.bestDistance();
            } else {
                reach = Math.min(reach, sampledResult.bestDistance());
            }

            double hitDistance = reach;
            // A distance above 10 blocks leaves every buffer untouched.
            if (hitDistance > 10.0) {
                return;
            }

            // The hitbox path is suppressed near Bedrock collision spots at either player, during
            // lag spikes, or when the speed bound exceeds 10 blocks per second (0.5 blocks per
            // tick).
            boolean nearBedrock = BedrockDetection.isNearBedrockCollision(player.getLocation()) || BedrockDetection.isNearBedrockCollision(target.getLocation());
            boolean nearCollision = nearBedrock;
            boolean hitboxAmbiguous = data.isLagSpiking() || this.getSpeedBound(data) > 10.0;
            // A hitbox strike needs the aim ray to miss every rewound box (or be blocked by
            // hasClearPath) while the nearest box is over 2.0 blocks away. At 2.5 blocks each
            // strike adds 0.9 + 0.5 = 1.4, so five such hits (7.0) pass 6.0. After an alert the
            // buffer restarts at 2.5, and clean hits take away 0.15.
            if (hitboxEnabled && !hitboxAmbiguous && !sampledResult.raycastHit()
                    && sampledResult.bestDistance() > 2.0 && !nearCollision) {
                data.incrementBuffer(checkKeys[13], 0.9 + Math.min(1.2, sampledResult.bestDistance() - 2.0));
                double buffer = data.getBuffer(checkKeys[13]);
                if (buffer > 6.0) {
                    this.logViolation(player, checkKeys[13], String.format(checkKeys[14], sampledResult.bestDistance(), maxReach));
                    data.setBuffer(checkKeys[13], 2.5);
                }
            } else {
                data.decrementBuffer(checkKeys[13], 0.15);
            }

            // With reach disabled, control falls through to the decay, so the reach buffer only
            // shrinks.
            if (reachEnabled) {
                if (hitDistance > maxReach) {
                    // Worked example: a reach of 3.6 against a limit of 3.15 is 0.45 over, which
                    // adds 1.9. Four such hits (7.6) pass 6.0, alert and cancel the event, and the
                    // buffer drops back to 3.0.
                    double over = reach - maxReach;
                    data.incrementBuffer(checkKeys[10], 1.0 + over * 2.0);
                    if (data.getBuffer(checkKeys[10]) > 6.0) {
                        this.logViolation(player, checkKeys[10], String.format(checkKeys[15], reach, maxReach));
                        data.setBuffer(checkKeys[10], 3.0);
                        event.setCancelled(true);
                    }
                    return;
                }
            }

            // Reached only by hits within the limit, or by every hit when reach is disabled, and
            // lowers the buffer by 0.2.
            data.decrementBuffer(checkKeys[10], 0.2);
        }
    }

	private static double primaryTolerance;
	private static double secondaryTolerance;

	/**
	 * Builds the candidate hitboxes once and shares them with the target-switch check and the
	 * combat processor's hit and aim checks.
	 */
	private void checkAttack(final Player player, final PlayerData data, final EntityDamageByEntityEvent event) {
		final Entity entity = event.getEntity();
		final Entity entity_tmp_data = entity;
		if (!(entity_tmp_data instanceof LivingEntity)) {
			return;
		}
		final LivingEntity target = (LivingEntity) entity_tmp_data;
		if (Objects.equals(PlayerStates.gameMode(player), GameMode.CREATIVE)) {
			return;
		}
		// Teleport grace skips all three sub-checks.
		final BedrockSessionTracker.BedrockCombatSession bedrock = this.plugin.getBedrockSessionTracker() != null ? this.plugin.getBedrockSessionTracker().get(player) : null;
		if (bedrock != null && bedrock.isTeleportGrace(System.currentTimeMillis())) {
			return;
		}
		final Location eye = player.getEyeLocation();
		// Only the target-switch sub-check requires direct melee damage. The processor's hit and
		// aim checks run for any damage cause that reaches here.
		final boolean reachEnable = this.plugin.isCheckEnabled(checkKeys[1], checkKeys[7]) && event.getCause() == EntityDamageEvent.DamageCause.ENTITY_ATTACK;
		final boolean combatEnable = this.plugin.isCheckEnabled(checkKeys[1], checkKeys[6]);
		final boolean legitEnable = this.plugin.isCheckEnabled(checkKeys[1], checkKeys[5]);
		if (!reachEnable && !combatEnable && !legitEnable) {
			return;
		}
		final PlayerData targetDataTmpData = target instanceof Player ? this.plugin.getData((Player)target) : null;
		final PlayerData targetData = targetDataTmpData;
		final int ping = data.getTransactionPing();
		// Boxes are rewound using the attacker's raw transaction ping.
		final List<BoundingBox> boxes = this.buildHitboxes(target, targetData, ping);
		if (reachEnable) {
			this.checkReach(player, data, target, eye, boxes, ping);
		}

		if (combatEnable) {
			this.plugin.getCombatProcessor().checkHit(player, data, eye, boxes, event);
		}

		if (legitEnable) {
			this.plugin.getCombatProcessor().checkAim(player, data, eye, boxes, ping);
		}
	}

	/**
	 * Produces at most six boxes: the target's current server box plus one for each of up to five
	 * rewound positions.
	 */
	private List<BoundingBox> buildHitboxes(final Entity target, final PlayerData targetData, final int ping) {
		final List<BoundingBox> boxes = new ArrayList<>(6);
		// The current box is cloned so that callers can expand boxes in the list without changing
		// the entity's own box.
		boxes.add(target.getBoundingBox().clone());

		for (final Location sampled : this.sampleTargetLocations(target, targetData, ping)) {
			boxes.add(this.createHitbox(target, sampled));
		}

		return boxes;
	}

/**
 * Hitbox check.
 *
 * <p>Records each attack with the target's entity id, the yaw from the
 * player's eye to the target's centre and whether the aim ray missed every
 * candidate hitbox. Rapid switching between at least three targets spread far
 * apart in yaw, combined with off-aim hits, raises a buffer that flags once it
 * passes its limit.</p>
 */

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

        // Records this hit in the 600 ms window and then looks at the whole window for a spread
        // burst.
        long now = System.currentTimeMillis();

        // Keyboard-and-mouse and controller players need two off-hitbox hits in the window. Every
        // other mode needs one.
        InputMode mode = data.getBedrockInputMode();
        boolean directional = mode == InputMode.KEYBOARD_MOUSE || mode == InputMode.CONTROLLER;

        boolean offHitbox = checkAimBoxes(player, data, eye, boxes, ping, mode);

        Deque<double[]> history = damageHistory.computeIfAbsent(player.getUniqueId(), k -> new ArrayDeque<double[]>());
        BoundingBox trackedTargetBox = target.getBoundingBox();
        // atan2(-dx, dz) in degrees follows Minecraft's yaw convention. A target straight along +Z
        // gives 0°, and one along -X gives 90°. It uses the current box, not a rewound one.
        double deltaX = -(trackedTargetBox.getCenterX() - eye.getX());
        double deltaZ = trackedTargetBox.getCenterZ() - eye.getZ();
        double rawAttackYaw = Math.toDegrees(Math.atan2(deltaX, deltaZ));

        // The entity id is stored as a double, which holds any int exactly, and the off-hitbox
        // flag is stored as 1.0 or 0.0.
        double[] attack = {now, target.getEntityId(), rawAttackYaw, offHitbox ? 1.0 : 0.0};
        history.addLast(attack);

        // keep only the last 600 ms of attacks
        while (!history.isEmpty() && now - (long) history.peekFirst()[0] > 600L) {
            history.removeFirst();
        }

        // Pruning happens after adding, so the current hit is always part of the window that gets
        // counted.
        Set<Integer> targetIds = new HashSet<>();
        for (double[] entry : history)
            targetIds.add((int) entry[1]);

        // Counts every off-hitbox hit in the window, including several on the same target.
        int offHitboxHits = 0;
        for (double[] entry : history)
            if (entry[3] > 0.0) {
                offHitboxHits++;
            }
        int requiredOffHitbox = directional ? 2 : 1;

        // largest yaw gap between attacks on different targets
        double maxJitterDelta = 0.0;
        // Compares every pair of hits on different targets, normalizing each yaw difference before
        // taking its absolute value. Pairs on the same target never contribute.
        if (targetIds.size() >= 3) {
            for (double[] i : history)
                for (double[] j : history) {
                    if ((int) i[1] != (int) j[1]) {
                        maxJitterDelta = Math.max(maxJitterDelta, Math.abs(RotationMath.normalizeYaw(i[2] - j[2])));
                    }
                }
        }

        // A burst requires at least three distinct targets, a yaw gap of at least 50° and enough
        // off-hitbox hits, all inside 600 ms.
        if (targetIds.size() >= 3 && maxJitterDelta >= 50.0 && offHitboxHits >= requiredOffHitbox) {
            // If the previous burst was more than 8000 ms ago, the buffer starts over from 0. A
            // burst at 9000 ms after one at 5000 ms is only 4000 ms later and keeps the count.
            Long lastInvClose = inventoryCloseTimes.put(player.getUniqueId(), now);
            if (lastInvClose != null && now - lastInvClose > 8000L) {
                data.setBuffer(checkKeys[16], 0.0);
            }

            // Each burst adds 1.5, so the third burst within the reset window (4.5) passes 4.0 and
            // alerts, and the buffer then restarts at 1.5.
            data.incrementBuffer(checkKeys[16], 1.5);

            if (data.getBuffer(checkKeys[16]) > 4.0) {
                String violationCode = checkKeys[17];
                String detailFormat = checkKeys[18];
                logViolation(player, violationCode,
                    String.format(detailFormat, targetIds.size(), maxJitterDelta, offHitboxHits, mode.tag(), 600L));
                data.setBuffer(checkKeys[16], 1.5);
            }
            return;
        }

        // Any hit that does not form a burst lowers the buffer by 0.1.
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

        // Lag spikes never count as off-hitbox.
        if (data.isLagSpiking()) return false;

        Vector headDir = eye.getDirection().normalize();

        // The expansion widens only the boxes used for the angle test. The distance test uses the
        // boxes unexpanded.
        double expansion = BedrockDetection.hitboxExpansion(player, data, ping, data.getPingVariance());
        double bestAngle = 180.0;
        double nearestDist = Double.MAX_VALUE;

        for (BoundingBox box : boxes) {
            nearestDist = Math.min(nearestDist, distanceToBox(eye, box));
            // The angle comes from ReachCheck's static angleToBox. The smallest angle over all
            // boxes decides the result, so aiming at any one candidate clears the hit.
            bestAngle = Math.min(bestAngle,
                            ReachCheck.angleToBox(eye, headDir, box.clone().expand(expansion)));
        }

        // When any box is under 0.8 blocks away, the hit never counts as off-hitbox.
        if (nearestDist < 0.8) {
            return false;
        }

        // The allowed angle comes from the combat processor for this input mode and player.
        return bestAngle > plugin.getCombatProcessor().getReachLimit(mode, data);
    }
    
    private HitResult checkReach(Player attacker, PlayerData attackerData, 
                             Entity target, PlayerData targetData, int latencyMs, double jitterMs) {
        // Ray and nearest-point distances are measured from the same eye location for every
        // rewound sample.
        Location eyeLoc = attacker.getEyeLocation();
        Vector lookDir = eyeLoc.getDirection().normalize();
        double expansion = BedrockDetection.hitboxExpansion(attacker, attackerData, latencyMs, jitterMs);
        double bestDistance = Double.MAX_VALUE;
        boolean raycastHit = false;

        // Always returns at least one location, so the loop runs at least once.
        List<Location> targetSamples = sampleTargetLocations(target, targetData, latencyMs);
        for (Location targetLoc : targetSamples) {
            // The expansion that depends on ping and jitter is applied to each rewound box before
            // both the ray test and the distance test.
            BoundingBox hitbox = createHitbox(target, targetLoc).expand(expansion);
            
            // Try ray tracing first
            RayTraceResult rayTrace = hitbox.rayTrace(eyeLoc.toVector(), lookDir, 7.0);
            // The ray is cast up to 7 blocks. A hit counts only if hasClearPath finds nothing
            // solid between the eye and the hit point.
            if (rayTrace != null) {
                double distance = rayTrace.getHitPosition().distance(eyeLoc.toVector());

                Vector hitPos = rayTrace.getHitPosition();
                if (hasClearPath(eyeLoc, hitPos.toLocation(attacker.getWorld()))) {
                    raycastHit = true;
                    bestDistance = Math.min(bestDistance, distance);
                }
            }

            // Distance from the eye to the nearest point of the hitbox
            double distToBbox = distanceToBox(eyeLoc, hitbox);
            // The ray's hit point lies on the box, so its distance is never below this
            // nearest-point distance. bestDistance is therefore set by distanceToBox, and the ray
            // mainly decides raycastHit.
            bestDistance = Math.min(bestDistance, distToBbox);
        }

        if (bestDistance == Double.MAX_VALUE) {
            return HitResult.miss();
        }
        return new HitResult(bestDistance, raycastHit);
    }
    
    /**
     * Rewinds the target by the attacker's ping in ticks and samples five ticks around that point.
     */
    private List<Location> sampleTargetLocations(Entity target, PlayerData targetData, int latencyMs) {
        List<Location> locations = new ArrayList<Location>(5);
        Deque<TickFrame> history = targetData != null ? targetData.getPositionHistory() : null;
        // A usable history needs at least two frames. Anything shorter falls back to the target's
        // current location only.
        if (history != null && history.size() >= 2) {
            double latestTick = targetData.getTickCount() + 1;
            // Worked example: with tick count 500 and 100 ms ping, latestTick is 501 and the
            // rewind is 2 ticks, so ticks 497 to 501 are sampled. 75 ms gives a 1.5-tick rewind
            // and half-tick sample points.
            double rewindTicks = Math.max(0, latencyMs) / 50.0;
            for (int i = -2; i <= 2; i++) {
                Location sampled = sampleAtTick(history, latestTick - rewindTicks + i);
                if (sampled != null) {
                    locations.add(sampled);
                }
            }
            // If every sampled tick was older than the whole history, the current location is used
            // instead.
            if (locations.isEmpty()) {
                locations.add(target.getLocation());
            }
            return locations;
        }

        locations.add(target.getLocation());
        return locations;
    }

    /**
     * Returns the target's position at a possibly fractional tick, interpolated between the two
     * frames around it, or null when the tick is older than every frame.
     */
    private Location sampleAtTick(Deque<TickFrame> history, double targetTick) {
        TickFrame older = null;
        TickFrame newer = null;
        // The loop reads the deque as newest first. The first frame at or below the target tick
        // becomes older, and the last frame seen before it becomes newer. The pair is only correct
        // with that ordering.
        for (TickFrame frame : history) {
            if (frame.tick <= targetTick) {
                older = frame;
                break;
            } else {
                newer = frame;
            }
        }

        if (older == null) {
            return null;
        }
        // Without a later frame, or when the ticks do not increase, the older position is returned
        // as a copy so callers cannot alter the history.
        if (newer == null || newer.tick <= older.tick) {
            return older.location.clone();
        }

        // Example: with older at tick 497, newer at 498 and a target of 497.5, alpha is 0.5. The
        // clamp keeps the result between the two frames.
        double alpha = (targetTick - older.tick) / (double) (newer.tick - older.tick);
        alpha = Math.max(0.0, Math.min(1.0, alpha));
        return TickFrame.getInterpolated(older, newer, alpha);
    }
    
    /**
     * Builds a box at loc using the entity's current width and height, centred on x and z with its
     * bottom at loc's y. Every rewound sample therefore has the current size.
     */
    private BoundingBox createHitbox(Entity entity, Location loc) {
        BoundingBox original = entity.getBoundingBox();
        double halfWidthX = original.getWidthX() / 2.0;
        double halfWidthZ = original.getWidthZ() / 2.0;
        double height = original.getHeight();
        
        return new BoundingBox(
            loc.getX() - halfWidthX, loc.getY(), loc.getZ() - halfWidthZ,
            loc.getX() + halfWidthX, loc.getY() + height, loc.getZ() + halfWidthZ
        );
    }
    
    /**
     * The reach of the hit as the attacker saw the target: the eye's distance to the target's box
     * at each position the server sent the attacker within its latency plus jitter (the target's
     * own position history is the part of checkReach). Double.MAX_VALUE when no such position is
     * known.
     */
    private double calculateReach(Player attacker, PlayerData attackerData, LivingEntity target,
                                  PlayerData targetData, int latencyMs, double jitterMs) {
        Location eye = attacker.getEyeLocation();
        // The lookback window is ping plus jitter rounded up, each clamped at 0. For example, 80
        // ms with 12.3 jitter gives 93 ms.
        int window = Math.max(0, latencyMs) + (int) Math.ceil(Math.max(0.0, jitterMs));
        List<Location> seen = attackerData.getCombatTrackingEngine().compensatedLocations(
                target.getEntityId(), attacker.getWorld(), window, System.currentTimeMillis());
        // Stays Double.MAX_VALUE when the engine returns no locations. The caller checks for this
        // and falls back to the sampled distance.
        double best = Double.MAX_VALUE;
        for (Location loc : seen) {
            best = Math.min(best, distanceToBox(eye, createHitbox(target, loc)));
        }
        return best;
    }

    /**
     * Upper bound of the attacker's horizontal speed in blocks per second: the larger of its last
     * move and the knockback still queued for it.
     */
    private double getSpeedBound(PlayerData data) {
        // Both the last move and the queued knockback are in blocks per tick.
        double perTick = data.getLastHorizontalDistance();
        for (VelocityTransaction pending : data.getVelocityQueue()) {
            perTick = Math.max(perTick, Math.hypot(pending.velocity.getX(), pending.velocity.getZ()));
        }
        // Multiplying by 20 ticks per second gives blocks per second. Pending knockback of 0.6
        // gives 12, which is above the threshold of 10 that marks a hit as ambiguous.
        return perTick * 20.0;
    }

    /**
     * True when nothing solid stands between the two points: a block that the ray meets counts
     * only if it is not air, transparent, a cobweb or a material whose name contains checkKeys 25.
     */
    private boolean hasClearPath(Location from, Location to) {
        Vector direction = to.toVector().subtract(from.toVector());
        double distance = direction.length();
        // Very short paths are clear without a ray trace, which also avoids normalizing a
        // zero-length vector.
        if (distance <= 0.001) {
            return true;
        }
        // Fluids are ignored and passable blocks are skipped. Only the first block the ray hits is
        // examined, and a ray that hits nothing counts as a clear path.
        RayTraceResult result = from.getWorld().rayTraceBlocks(from, direction.normalize(), distance, FluidCollisionMode.NEVER, true);
        if (result != null && result.getHitBlock() != null) {
            Material type = result.getHitBlock().getType();
            // A solid hit block blocks the path only when it is not air, not transparent, not a
            // cobweb and its name lacks the checkKeys[25] fragment.
            return type.isAir() || type.isTransparent() || type == Material.COBWEB || type.name().contains(checkKeys[25]);
        }
        return true;
    }

    /**
     * Distance from a point to the nearest point of an axis-aligned box, and 0 when the point is
     * inside it.
     */
    static double distanceToBox(Location point, BoundingBox box) {
        // Each axis contributes only the gap outside the box's range. An eye at x 0 with the box
        // from 1 to 2, and inside the box on y and z, gives 1.0.
        double dx = Math.max(Math.max(box.getMinX() - point.getX(), 0), point.getX() - box.getMaxX());
        double dy = Math.max(Math.max(box.getMinY() - point.getY(), 0), point.getY() - box.getMaxY());
        double dz = Math.max(Math.max(box.getMinZ() - point.getZ(), 0), point.getZ() - box.getMaxZ());
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }


    private boolean isExempt(Player player, PlayerData data) {
        GameMode mode = PlayerStates.gameMode(player);
        if (mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR) {
            return true;
        }
        if (player.getAllowFlight()
                || player.isFlying()
                || player.isGliding()
                || player.isRiptiding()
                || player.isInsideVehicle()
                || player.isDead()) {
            return true;
        }
        if (player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
            return true;
        }
        if (data.isTeleportExempt()
                || data.isMovementExempt()
                || data.isLagSpiking()
                || data.getTicksSinceVelocity() < 20) {
            return true;
        }

        BedrockSessionTracker bedrockSessionTracker;
        if (plugin.getBedrockSessionTracker() != null) {
            bedrockSessionTracker = plugin.getBedrockSessionTracker();
        } else {
            bedrockSessionTracker = null;
        }
        BedrockSessionTracker.BedrockCombatSession bedrockCombatSession = bedrockSessionTracker != null
                ? bedrockSessionTracker.get(player)
                : null;
        boolean bedrockSessionTracker1;
        if (bedrockCombatSession != null && bedrockCombatSession.isTeleportGrace(System.currentTimeMillis())) {
            bedrockSessionTracker1 = true;
        } else {
            bedrockSessionTracker1 = false;
        }
        return bedrockSessionTracker1;
    }

    private boolean hasSolidPathTo(Player player, Location target) {
        World world = target.getWorld();
        if (world == null)  {
            return true;
        }
        BoundingBox box = player.getBoundingBox();
        double targetX = target.getX();
        double playerX = player.getLocation().getX();
        double shiftX = (targetX - playerX);
        double shiftY = (target.getY() - player.getLocation().getY());
        double targetZ = target.getZ();
        double playerZ = player.getLocation().getZ();
        double shiftZ = (targetZ - playerZ);
        double boxMinX = box.getMinX();
        double minBoundX = boxMinX + shiftX;
        double expandXZ = Double.longBitsToDouble(0xd4ae29cf95b1907aL ^ 0xeb7d1afca682a349L);
        int minBlockX = (int) Math.floor(minBoundX - expandXZ);
        double maxBoundX = box.getMaxX();
        int maxBlockX = (int) Math.floor(maxBoundX + shiftX + Double.longBitsToDouble(0xcc88d7db79af3ebbL ^ 0xf35be4e84a9c0d88L));
        double minBoundY = box.getMinY() + shiftY;
        double expandY = Double.longBitsToDouble(0xc48c8dd9a6448f17L ^ 0xfb648dd9a6448f17L);
        int minBlockY = (int) Math.floor(minBoundY - expandY);
        double maxBoundY = box.getMaxY();
        int maxYFloor = (int) Math.floor(maxBoundY + shiftY);
        int maxBlockY = maxYFloor;
        int minZFloor = (int) Math.floor(box.getMinZ() + shiftZ - Double.longBitsToDouble(0x415bca1940197de7L ^ 0x7e88f92a732a4ed4L));
        int minBlockZ = minZFloor;
        double maxBoundZ = box.getMaxZ() + shiftZ;
        double maxZFloor = Math.floor(maxBoundZ + Double.longBitsToDouble(0x3b75e98b35fcfa54L ^ 0x4a6dab806cfc967L));
        int maxBlockZ = (int) maxZFloor;
        // Scan every block the player's box would cover at the target position
        int blockX = minBlockX;
        while (true) {
            int xIndex = blockX;
            if (xIndex > maxBlockX) {
                break;
            }
            int zIndex = minBlockZ;
            while (zIndex <= maxBlockZ) {
                int chunkX = blockX >> 4;
                int zCopy = zIndex;
                if (!world.isChunkLoaded(chunkX, zCopy >> 4)) {
                    return true;
                }
                int y = minBlockY;
                while (true) {
                    int yCopy = y;
                    if (yCopy > maxBlockY) {
                        break;
                    }
                    int blockX2 = xIndex;
                    int blockY = y;
                    Block blockAt = world.getBlockAt(blockX2, blockY, zIndex);
                    Block block = blockAt;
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

    private boolean isSolidBlock(Block block) {
        Material type = block.getType();
        if (type.isAir()) {
            return false;
        }
        if (block.isLiquid()) {
            return true;
        }
        if (!block.isPassable()) {
            return true;
        }
        if (Tag.CLIMBABLE.isTagged(type)) {
            return true;
        }
        String name = type.name();
        String[] keys1 = checkKeys;
        if (name.contains(keys1[30]) || name.contains(checkKeys[31])) {
            return true;
        }
        String[] keys2 = checkKeys;
        if (name.contains(keys2[32])) {
            return true;
        }
        if (name.contains(checkKeys[33])
                || name.contains(checkKeys[34])) {
            return true;
        }
        String[] keys3 = checkKeys;
        if (name.contains(keys3[35])) {
            return true;
        }
        String[] keys4 = checkKeys;
        if (name.contains(keys4[36])
                || name.contains(checkKeys[37])) {
            return true;
        }
        String[] keys5 = checkKeys;
        return name.contains(keys5[38]);
    }

    private boolean hasNearbyBlockingEntity(Player player) {
        double range = Double.longBitsToDouble(0x1bdbcc195cd525ccL ^ 0x2428ff2a6fe616ffL);
        Iterator nearbyIterator = player.getNearbyEntities(
                range,
                Double.longBitsToDouble(0x1b8e0772c83ff382L ^ 0x24779eeb51a66a18L),
                Double.longBitsToDouble(0x46b813bb42ab8599L ^ 0x794b20887198b6aaL))
                .iterator();
        Iterator iterator = nearbyIterator;
        while (iterator.hasNext()) {
            Object candidate = iterator.next();
            Entity nearby = (Entity) candidate;
            String typeName = nearby.getType().name();
            String name = typeName;
            String[] keys1 = checkKeys;
            if (name.contains(keys1[39])) {
                return true;
            }
            if (name.contains(checkKeys[40])
                    || name.contains(checkKeys[41])) {
                return true;
            }
            String[] keys2 = checkKeys;
            if (name.contains(keys2[42])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns an entry of checkKeys into its byte form, which the caller converts with UTF-8.
     */
    private static byte[] decryptString(String encoded) {
        // Decode the base64 data string
        byte[] bytes = Base64.getDecoder().decode(encoded);
        // Base64 decoding throws IllegalArgumentException on malformed input. During static
        // initialization that would stop the class from loading.
        int length = bytes.length;

        // 16-byte key stream from a fixed-seed linear congruential generator
        byte[] keyBytes = new byte[16];
        // The fixed seed makes the 16-byte key identical on every run. int multiplication wraps
        // modulo 2^32, as the generator needs, and each key byte is the top 8 bits of the state.
        int seed = 984590082;

        for(int index = 0; index < 16; index++) {
            seed = seed * 1103515245 + 12345;
            keyBytes[index] = (byte) (seed >>> 24);
        }

        // Each byte is XORed with the key byte at its position modulo 16, so the key repeats every
        // 16 bytes and the array is changed in place.
        for(int index = 0; index < length; index++) {
            bytes[index] = (byte) (bytes[index] ^ keyBytes[index % 16]);
        }

        return bytes;
    }

}
