package anticheat;

import com.alpha.ghostac.Main;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.util.Vector;

/**
 * Setback manager: resolves safe rollback locations, sends setback teleports
 * and tracks their confirmation.
 *
 * - Tracks setback times to prevent repeated teleport spam
 * - Looks up safe locations from stored anchors and movement history
 */
public class SetbackManager {

    private final Main plugin;
    private final MovementProcessor movementProcessor;

    // Track pending setbacks that need confirmation
    private final Map<UUID, PendingSetback> pendingSetbacks = new ConcurrentHashMap<>();

    // Track last setback time for cooldown enforcement
    private final Map<UUID, Long> lastSetbackTimes = new ConcurrentHashMap<>();

    // Track reactive Bukkit teleports to avoid repeated teleport loops.
    private final Map<UUID, Long> lastReactiveTeleportTimes = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> pendingTransactionIds = new ConcurrentHashMap<>();
    private final AtomicInteger transactionIdCounter = new AtomicInteger(1000);
    private static final long minAckTimeoutMillis = 350L;
    private static final long maxAckTimeoutMillis = 2000L;
    private static final long checkIntervalTicks = 2L;

    private static class PendingSetback {
        final Location destination;
        final long timestamp;
        final int transactionId;
        final boolean packetSent;
        final long timeoutMillis;
        Object timeoutTask;
        boolean ackReceived;

        PendingSetback(Location destination, int transactionId, boolean packetSent, long timeoutMillis) {
            this.destination = destination;
            this.timestamp = System.currentTimeMillis();
            this.transactionId = transactionId;
            this.packetSent = packetSent;
            this.timeoutMillis = timeoutMillis;
        }
    }

    public SetbackManager(Main plugin, MovementProcessor movementProcessor) {
        this.plugin = plugin;
        this.movementProcessor = movementProcessor;
    }

    /**
     * Called when the client answers the transaction sent with a teleport.
     * This marks the pending setback as acknowledged.
     */
    public void confirmTeleport(Player player, int pongId) {
        if (player == null)
            return;
        UUID uuid = player.getUniqueId();
        PendingSetback pending = pendingSetbacks.get(uuid);

        if (pending != null) {
            // Verify this confirmation matches the specific pending setback
            if (pending.transactionId == pongId && !pending.ackReceived) {
                // Cancel the timeout check immediately
                if (pending.timeoutTask != null) {
                    AsyncTasks.cancel(pending.timeoutTask);
                }

                if (plugin.getTransactionPingManager() != null) {
                    plugin.getTransactionPingManager().clockOf(uuid).confirm(pongId);
                }

                pending.ackReceived = true;
                // Verify the position after a short delay: one tick if the client already
                // answered the setback, two ticks otherwise.
                boolean alreadyResponded = false;
                PlayerData data = plugin.getData(player);
                if (data != null && data.getSetbackResponseAt() >= pending.timestamp) {
                    alreadyResponded = true;
                }

                scheduleAckVerification(player, pending, alreadyResponded ? 1L : 2L);
            }
        }
    }

    /**
     * Alert once the setback buffer reaches its threshold, then reduce the buffer.
     */
    private void raiseAlert(Player player, PlayerData data) {
        if (data == null)
            return;

        double buffer = data.getBuffer(lookupKeys[0]);
        double threshold = Double.longBitsToDouble(0xb1a7f041c66f4e5dL ^ 0xf1a7f041c66f4e5dL);
        if (!(buffer < threshold)) {
            plugin.sendAlert(player, lookupKeys[1], String.format(lookupKeys[2], data.getBuffer(lookupKeys[0])), null);
            data.setBuffer(lookupKeys[0], Double.longBitsToDouble(0xaef1287dfc11579eL ^ 0x9111287dfc11579eL));
        }
    }

    private void scheduleAckVerification(Player player, PendingSetback pending, long delayTicks) {
        final UUID uuid = player.getUniqueId();
        Object task = AsyncTasks.runForEntityLater(plugin, player, () -> {
            try {
                PendingSetback currentPending = pendingSetbacks.get(uuid);
                if (currentPending != pending)
                    return;
                pendingSetbacks.remove(uuid);

                PlayerData data = plugin.getData(player);
                if (!player.isOnline())
                    return;

                Location actualLoc = player.getLocation();
                boolean atDest = LocationWorlds.sameWorld(actualLoc, pending.destination)
                        && actualLoc.distanceSquared(pending.destination) <= Double
                                .longBitsToDouble(0x69ee71c253d0e354L ^ 0x568a0b23147ef72fL);

                // Converged if the player is at the destination or already answered the setback.
                boolean atDestAndPacketProcessed = atDest
                        || (data != null && data.getSetbackResponseAt() >= pending.timestamp);

                if (atDestAndPacketProcessed) {
                    if (data != null) {
                        if (atDest) {
                            data.syncPredictedSetback(
                                    pending.destination.getX(),
                                    pending.destination.getY(),
                                    pending.destination.getZ(),
                                    pending.destination.getYaw(),
                                    pending.destination.getPitch());
                        }
                        data.setRollbackLocation(pending.destination.clone());
                        data.capTeleportSettle(2);
                        data.markInternalSetbackConverged();
                        data.setBuffer(lookupKeys[0], 0.0);
                        data.setBlockPredictedOffsets(false);
                        data.clearInternalSetbackTeleport();
                    }
                } else {
                    // Position verification failed.
                    // Skip the penalty while the player is still settling from a recent teleport.
                    if (data != null) {
                        boolean freshJoin = data.isTeleportSettling() || data.getTimeSinceTeleport() <= 400L;
                        if (!freshJoin) {
                            data.incrementBuffer(lookupKeys[0], Double.longBitsToDouble(0x00000000000000L ^ 0x3ff0000000000000L));
                            raiseAlert(player, data);
                        }
                        data.applyInternalSetbackSettle(8);
                    }
                    resyncPosition(player, pending.destination);
                }
            } catch (Throwable e) {
                pendingSetbacks.remove(uuid);
                PlayerData data = plugin.getData(player);
                if (data != null) {
                    data.setBlockPredictedOffsets(false);
                }
                plugin.getLogger().warning(
                        "[GhostAC] Ack position verification failed for " + player.getName() + ": " + e.getMessage());
            }
        }, delayTicks);
        pending.timeoutTask = task;
    }

    /**
     * Clean up all state.
     */
    public void shutdown() {
        for (PendingSetback pending : pendingSetbacks.values()) {
            if (pending.timeoutTask != null) {
                AsyncTasks.cancel(pending.timeoutTask);
            }
        }
        pendingSetbacks.clear();
        lastSetbackTimes.clear();
        lastReactiveTeleportTimes.clear();
        pendingTransactionIds.clear();
    }

    public void cleanup(Player player) {
        if (player == null)
            return;
        UUID uuid = player.getUniqueId();
        PendingSetback pending = pendingSetbacks.remove(uuid);
        if (pending != null && pending.timeoutTask != null) {
            AsyncTasks.cancel(pending.timeoutTask);
        }
        lastSetbackTimes.remove(uuid);
        lastReactiveTeleportTimes.remove(uuid);
        pendingTransactionIds.remove(uuid);
    }

    /**
     * Apply rollback for a movement event that would exceed thresholds.
     */
    public void applyMovementRollback(Player player, PlayerData data, Cancellable event) {
        if (plugin == null)
            return;
        if (!plugin.isRollbackEnabled())
            return;

        if (!(event instanceof PlayerMoveEvent))
            return;

        PlayerMoveEvent e = (PlayerMoveEvent) event;

        if (isAwaitingTeleport(player))
            return;

        Location fromLoc = e.getFrom();

        // Prefer the resolved safe rollback; fall back to grounding the persistent
        // rollback location, then the event's origin.
        Location rollback = resolveSafeRollback(player, data, fromLoc);
        if (rollback == null) {
            rollback = data.getPersistentRollbackLocation();
            rollback = findSafeGround(player, data, rollback);
        }
        if (rollback == null)
            rollback = findSafeGround(player, data, fromLoc);

        if (rollback != null) {
            if (isLocationSafe(player, data, rollback)) {
                if (isSafeForSetback(player, data, rollback)) {
                    float playerYaw = player.getLocation().getYaw();
                    float playerPitch = player.getLocation().getPitch();
                    rollback.setYaw(playerYaw);
                    rollback.setPitch(playerPitch);

                    data.syncPredictedSetback(
                            rollback.getX(),
                            rollback.getY(),
                            rollback.getZ(),
                            rollback.getYaw(),
                            rollback.getPitch());
                    data.setBlockPredictedOffsets(true);

                    data.setRollbackLocation(rollback.clone());
                    if (!data.isAnchorFrozen()) {
                        data.freezeAnchorAt(rollback);
                    }

                    e.setTo(rollback.clone());
                    player.setVelocity(new Vector(0, 0, 0));
                    data.markInternalSetbackTeleport();
                    // Protect the landing spot with a settle window.
                    data.applyInternalSetbackSettle(10);
                    bkb(player, data, rollback);
                    return;
                }
            }
        }

        // Fallback: if no safe-ground candidate is available, snap back to the
        // persistent rollback point, or the event's origin.
        Location fallback = data.getPersistentRollbackLocation();
        if (fallback == null) {
            fallback = e.getFrom();
        }
        if (fallback != null) {
            e.setTo(fallback.clone());
            player.setVelocity(new Vector(0, 0, 0));
        }
    }

    /**
     * Tracks a setback that the move event carries out itself (its destination is the rollback).
     * On the next tick, once the server's teleport has gone out, a tagged ping follows it; its
     * answer confirms the landing through confirmTeleport, as for a packet setback.
     */
    private void bkb(Player player, PlayerData data, Location rollback) {
        final UUID uuid = player.getUniqueId();
        lastSetbackTimes.put(uuid, System.currentTimeMillis());
        final Location destination = rollback.clone();
        AsyncTasks.runForEntityLater(plugin, player, () -> {
            if (!player.isOnline() || plugin.getTransactionPingManager() == null)
                return;
            int pingId = plugin.getTransactionPingManager().sendTagged(player, TransactionClock.PingTag.TELEPORT);
            if (pingId < 0)
                return;
            data.addTeleportEntry(destination, pingId);
            pendingSetbacks.put(uuid, new PendingSetback(destination, pingId, false, computeAckTimeout(data)));
        }, 1L);
    }

    /**
     * Teleport a player to a safe location due to flight/movement cheats.
     * Uses a scheduled Bukkit teleport instead of a tracked packet setback.
     */
    public void teleportToSafeLocationReactive(Player player, PlayerData data, Location from) {
        if (plugin == null)
            return;
        if (!plugin.isRollbackEnabled())
            return;
        if (player == null || data == null)
            return;
        if (!player.isOnline())
            return;
        if (PlayerStates.isCreativeOrSpectator(player))
            return;
        if (data.isTeleportExempt())
            return;

        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();

        long lastTeleport = lastReactiveTeleportTimes.getOrDefault(uuid, 0L);
        // Process at most one reactive teleport every 20ms.
        if (now - lastTeleport < 20L) {
            return;
        }

        try {
            if (player.isInsideVehicle()) {
                player.leaveVehicle();
            }
        } catch (Throwable ignored) {
        }

        Location snapshotLoc = player.getLocation();

        Location currentLoc = snapshotLoc;
        Location candidate = resolveSafeRollback(player, data, from != null ? from : currentLoc);
        if (candidate == null || !LocationWorlds.sameWorld(currentLoc, candidate))
            return;

        double dist = currentLoc.distanceSquared(candidate);
        if (dist < Double.longBitsToDouble(0x6e2cc4bd4618779fL ^ 0x51bbce8036bba095L))
            return;

        Location safe = candidate;

        // Ensure the safe location is not inside a solid block and has ground support
        Location adjusted = findGroundedCandidate(player, data, safe);
        if (adjusted != null)
            safe = adjusted;
        if (isLocationSafe(player, data, safe) && isSafeForSetback(player, data, safe)) {
            // Keep the player's current orientation
            copyRotation(player, safe);

            data.syncPredictedSetback(
                    safe.getX(),
                    safe.getY(),
                    safe.getZ(),
                    safe.getYaw(),
                    safe.getPitch());
            data.setBlockPredictedOffsets(true);

            data.setRollbackLocation(safe.clone());
            if (!data.isAnchorFrozen()) {
                data.freezeAnchorAt(safe);
            }

            data.markInternalSetbackTeleport();
            data.applyInternalSetbackSettle(10);
            lastReactiveTeleportTimes.put(uuid, now);
            player.setVelocity(new Vector(0, 0, 0));

            final Location teleportLocation = safe;
            AsyncTasks.teleport(player, teleportLocation, PlayerTeleportEvent.TeleportCause.PLUGIN);
        }
    }

    /**
     * Teleport a player to a safe location due to flight/movement cheats.
     * Prefers a tracked packet teleport and falls back to a scheduled teleport.
     */
    public void teleportToSafeLocation(Player player, PlayerData data, Location currentLoc) {
        teleportToSafeLocation(player, data, currentLoc, 10);
    }

    public void teleportToSafeLocation(Player player, PlayerData data, Location currentLoc, int settleTicks) {
        if (plugin == null)
            return;
        if (!plugin.isRollbackEnabled())
            return;
        if (player == null || data == null)
            return;
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        long lastSetback = lastSetbackTimes.getOrDefault(uuid, 0L);
        int settle = Math.max(1, settleTicks);
        long minInterval = settle <= 3 ? 20L : settle <= 5 ? 40L : 80L;
        if (now - lastSetback < minInterval) {
            return;
        }

        // Drop any setback still awaiting confirmation
        if (isAwaitingTeleport(player)) {
            pendingSetbacks.remove(uuid);
            data.setBlockPredictedOffsets(false);
        }

        try {
            if (player.isInsideVehicle()) {
                player.leaveVehicle();
            }
        } catch (Throwable ignored) {
            // Best-effort: fall through and still teleport.
        }

        Location safe = resolveSafeRollback(player, data, currentLoc);
        if (safe == null)
            return;

        Location adjusted = findGroundedCandidate(player, data, safe);
        if (adjusted == null)
            return;
        safe = adjusted;
        if (isLocationSafe(player, data, safe) && isSafeForSetback(player, data, safe)) {
            if (data.isAnchorFrozen()) {
                data.freezeAnchorAt(safe);
            }

            if (data.hasExplosionVelocity()) {
                return;
            }

            copyRotation(player, safe);

            data.syncPredictedSetback(safe.getX(), safe.getY(), safe.getZ(), safe.getYaw(),
                    safe.getPitch());
            data.setBlockPredictedOffsets(true);

            data.setRollbackLocation(safe.clone());
            if (!data.isAnchorFrozen()) {
                data.freezeAnchorAt(safe);
            }

            player.setVelocity(new Vector(0, 0, 0));
            lastSetbackTimes.put(uuid, now);

            data.markInternalSetbackTeleport();
            data.applyInternalSetbackSettle(settle);

            sendSetbackTeleport(player, data, safe);
        }
    }

    private static void copyRotation(Player player, Location dest) {
        if (player == null || dest == null)
            return;
        try {
            Location current = player.getLocation();
            dest.setYaw(current.getYaw());
            dest.setPitch(current.getPitch());
        } catch (Throwable ignored) {
        }
    }

    private void sendSetbackTeleport(Player player, PlayerData data, Location safe) {
        if (this.plugin == null)
            return;
        if (!this.plugin.isRollbackEnabled())
            return;

        int teleportId;
        if (this.plugin.getTransactionPingManager() != null) {
            teleportId = this.plugin.getTransactionPingManager().clockOf(player).send(TransactionClock.PingTag.TELEPORT);
        } else {
            int id = this.transactionIdCounter.incrementAndGet();
            if (id > 2147482647) {
                this.transactionIdCounter.set(1000);
                id = this.transactionIdCounter.incrementAndGet();
            }
            teleportId = id;
        }

        copyRotation(player, safe);

        double x = safe.getX();
        double y = safe.getY();
        double z = safe.getZ();
        float yaw = safe.getYaw();
        float pitch = safe.getPitch();

        boolean sent = false;
        if (this.plugin.isUsingPacketEvents()) {
            sent = sendReflectiveTeleportPacket(player, x, y, z, yaw, pitch, teleportId);
        }

        if (!sent) {
            if (this.plugin.getTransactionPingManager() != null)
                this.plugin.getTransactionPingManager().clockOf(player).cancel(teleportId);
            resyncPosition(player, safe);
            return;
        }

        // Record entry for Transaction Tracking
        data.addTeleportEntry(safe, teleportId);
        data.recordTransactionSent(teleportId);
        long transactionAckTimeoutMillis = computeAckTimeout(data);
        PendingSetback pending = new PendingSetback(safe.clone(), teleportId, true, transactionAckTimeoutMillis);
        pendingSetbacks.put(player.getUniqueId(), pending);

        // Start timeout check (Must use the UUID consistently)
        final UUID uuid = player.getUniqueId();

        long checkTicks = Math.max(1L, (transactionAckTimeoutMillis + 49L) / 50L);
        pending.timeoutTask = AsyncTasks.runForEntityLater(plugin, player, () -> {
            try {
                PendingSetback current = pendingSetbacks.get(uuid);

                // If current pending is not us, or we got confirmed, STOP.
                if (current != pending)
                    return;
                if (pending.ackReceived)
                    return;

                // Setback timed out
                pendingSetbacks.remove(uuid);

                PlayerData timeoutData = plugin.getData(player);
                if (player.isOnline()) {
                    // Did not respond to the teleport in time
                    if (timeoutData != null) {
                        timeoutData.incrementBuffer(lookupKeys[0], Double.longBitsToDouble(0x00000000000000L ^ 0x3ff0000000000000L));
                        raiseAlert(player, timeoutData);
                    }
                    // Force a resync by teleporting back to the destination.
                    resyncPosition(player, safe);
                } else {
                    // Player logged off. Clean up synthetic offsets.
                    if (timeoutData != null) {
                        timeoutData.setBlockPredictedOffsets(false);
                    }
                }
            } catch (Throwable e) {
                // Ensure we clean up pendingSetbacks if an exception occurs
                pendingSetbacks.remove(uuid);
                PlayerData timeoutData = plugin.getData(player);
                if (timeoutData != null) {
                    timeoutData.setBlockPredictedOffsets(false);
                }
                plugin.getLogger().warning(
                        "[GhostAC] Setback timeout task failed for " + player.getName() + ": " + e.getMessage());
            }
        }, checkTicks);
    }

    /**
     * Look up and invoke the teleport packet sender by reflection.
     */
    private static boolean sendReflectiveTeleportPacket(Player player, double x, double y, double z, float yaw,
            float pitch, int teleportId) {
        try {
            Class<?> plReflect = Class.forName(lookupKeys[3]);
            Method sendMethod = plReflect.getMethod(lookupKeys[4], Player.class, double.class, double.class, double.class, float.class, float.class, int.class);
            
            Object result = sendMethod.invoke(null, player, x, y, z, yaw, pitch, teleportId);
            return Boolean.TRUE.equals(result);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void resyncPosition(Player player, Location safe) {
        if (plugin == null)
            return;
        if (!plugin.isRollbackEnabled())
            return;
        if (!player.isOnline())
            return;

        AsyncTasks.runForEntity(plugin, player, () -> {
            // Re-check online state once the task runs

            if (player.isOnline()) {
                PlayerData data = plugin.getData(player);
                Location current = safe.clone();
                Location playerLoc = player.getLocation();

                // Use player's current rotation (yaw/pitch) instead of captured safe
                // rotation
                current.setYaw(playerLoc.getYaw());
                current.setPitch(playerLoc.getPitch());
                if (data != null) {
                    data.markInternalSetbackTeleport();
                    data.syncPredictedSetback(
                            current.getX(),
                            current.getY(),
                            current.getZ(),
                            current.getYaw(),
                            current.getPitch());
                }
                AsyncTasks.teleport(player, current, PlayerTeleportEvent.TeleportCause.PLUGIN);
                // Replace the velocity with a small downward push
                player.setVelocity(new Vector(0, Double.longBitsToDouble(0x9c01ef041d8912b6L ^ 0x23b595e55a2706cdL), 0));
            }
        });
    }

    public boolean isAwaitingTeleport(Player player) {
        if (player == null)
            return false;
        UUID uuid = player.getUniqueId();
        PendingSetback pending = pendingSetbacks.get(uuid);
        if (pending == null)
            return false;

        // Safety: clear stale pending states after the ack window plus a short grace period.
        // This ensures the pending flag is transient and can self-heal if the client
        // never confirms.
        long elapsed = System.currentTimeMillis() - pending.timestamp;
        long staleTimeout = pending.timeoutMillis + 100L + 200L;
        if (elapsed > staleTimeout) {
            pendingSetbacks.remove(uuid);
            return false;
        }

        return true;
    }

    private static long computeAckTimeout(PlayerData data) {
        long latency = Math.max(0, data != null ? data.getPing() : 0);
        double jitterSamples = data != null ? data.getPingVariance() : 0.0;
        long jitterBudget = Math.min(300L, Math.max(0L, Math.round(jitterSamples * Double.longBitsToDouble(0xff73fb4253666b8cL ^ 0xbf73fb4253666b8cL))));
        return Math.min(maxAckTimeoutMillis,
                Math.max(minAckTimeoutMillis, latency + jitterBudget + 150L));
    }

    public void freezeAnchorSafely(Player player, PlayerData data, Location preferred) {
        if (data == null) {
            return;
        }
        if (preferred != null && movementProcessor != null && movementProcessor.isStandableGroundPublic(preferred)) {
            data.freezeAnchorAt(preferred);
            return;
        }
        if (data.getPersistentRollbackLocation() != null) {
            data.freezeAnchorIfNeeded();
            Location stored = data.getPersistentRollbackLocation();
            stored = findSafeGround(player, data, stored);
            if (stored != null) {
                data.freezeAnchorAt(stored);
            }
            return;
        }

        if (preferred != null && movementProcessor != null) {
            Location safe = movementProcessor.findSafeGroundLocation(preferred);
            if (safe != null && movementProcessor.isStandableGroundPublic(safe)) {
                data.freezeAnchorAt(safe);
                return;
            }
            preferred = findSafeGround(player, data, preferred);
            if (preferred != null) {
                data.freezeAnchorAt(preferred);
                return;
            }
        }

        data.freezeAnchorIfNeeded();
    }

    public Location resolveSafeRollback(Player player, PlayerData data, Location currentLoc) {
        if (data != null && data.isAnchorFrozen()) {
            World world = player != null ? player.getWorld() : null;
            Location frozen = data.exactSetbackLocation(world);
            if (frozen == null) {
                frozen = data.getPersistentRollbackLocation();
            }
            frozen = findGroundedCandidate(player, data, frozen);
            if (frozen != null) {
                data.freezeAnchorAt(frozen);
                return frozen;
            }
        }
        Location rollback = data != null ? data.getRollbackLocation() : null;
        rollback = findSafeGround(player, data, rollback);
        if (rollback != null) {
            return rollback;
        }
        Location persistent = data != null ? data.getPersistentRollbackLocation() : null;
        persistent = findSafeGround(player, data, persistent);
        if (persistent != null) {
            return persistent;
        }
        Location predicted = findPredictedSafeLocation(player, data);
        predicted = findSafeGround(player, data, predicted);
        if (predicted != null) {
            return predicted;
        }
        Location safeGround = movementProcessor.findSafeGroundLocation(currentLoc);
        if (safeGround != null && isLocationSafe(player, data, safeGround)
                && isSafeForSetback(player, data, safeGround)) {
            return safeGround;
        }
        rollback = findSafeGround(player, data, currentLoc);
        if (rollback != null) {
            return rollback;
        }
        return null;
    }

    private Location findGroundedCandidate(Player player, PlayerData data, Location candidate) {
        if (candidate == null || candidate.getWorld() == null)
            return null;

        if (movementProcessor != null && movementProcessor.isStandableGroundPublic(candidate)
                && isLocationSafe(player, data, candidate)) {
            return candidate.clone();
        }

        Location nearest = findNearestStandable(
                player, data, candidate, Double.longBitsToDouble(0x9bc62190d90f8f45L ^ 0xa43e2190d90f8f45L));
        if (nearest != null) {
            return nearest;
        }

        return null;
    }

    private Location findNearestStandable(Player player, PlayerData data, Location candidate, double vertical) {
        if (candidate == null || candidate.getWorld() == null)
            return null;

        Location best = null;
        double bestDelta = Double.longBitsToDouble(0xfe84af8e6c55294dL ^ 0x816b507193aad6b2L);
        int minY = Math.max(candidate.getWorld().getMinHeight() + 1,
                (int) Math.floor(candidate.getY() - vertical));
        int maxY = Math.min(candidate.getWorld().getMaxHeight() - 2,
                (int) Math.ceil(candidate.getY() + vertical));

        for (int y = minY; y <= maxY; y++) {
            Location test = candidate.clone();
            test.setY(y);
            if (!isSolidBelow(test))
                continue;
            if (!isLocationSafe(player, data, test))
                continue;
            double delta = Math.abs(test.getY() - candidate.getY());
            if (delta < bestDelta) {
                bestDelta = delta;
                best = test;
            }
        }

        return best;
    }

    public Location findLastSolidGround(Player player, PlayerData data, Location currentLoc, Location fallbackLoc) {
        if (player == null || player.getWorld() == null)
            return null;
        try {
            if (data != null && data.rewindHistory() != null) {
                for (int tick = 2; tick <= 40; tick++) {
                PlayerState2 rewound = data.rewindHistory().rewind(tick);
                if (rewound == null || !rewound.initialized)
                    continue;
                Location loc = new Location(player.getWorld(), rewound.x, rewound.y, rewound.z,
                        rewound.yaw, rewound.pitch);
                if (!isSolidBelow(loc) || isLiquidAt(loc))
                    continue;
                if (!isLocationSafe(player, data, loc))
                    continue;
                return loc;
                }
            }

            Location persistentLoc = data != null ? data.getPersistentRollbackLocation() : null;
            if (persistentLoc != null && isSolidBelow(persistentLoc) && !isLiquidAt(persistentLoc)) {
                if (isLocationSafe(player, data, persistentLoc)) {
                    return persistentLoc.clone();
                }
            }

            if (currentLoc != null) {
                if (isSolidBelow(currentLoc) && !isLiquidAt(currentLoc)) {
                    if (isLocationSafe(player, data, currentLoc)) {
                    return currentLoc.clone();
                    }
                }
            }

            Location hintLoc = currentLoc != null ? currentLoc
                    : (fallbackLoc != null ? fallbackLoc : player.getLocation());
            if (hintLoc == null || hintLoc.getWorld() == null)
                return null;

            for (int radius = 1; radius <= 6; radius++) {
                for (int x = -radius; x <= radius; x++) {
                    for (int z = -radius; z <= radius; z++) {
                        if (Math.abs(x) != radius && Math.abs(z) != radius)
                            continue;
                        Location baseLoc = hintLoc.clone().add(x, 0, z);
                        Location safe = findSafeGround(player, data, baseLoc);
                        if (safe == null)
                            continue;
                        if (!isSolidBelow(safe) || isLiquidAt(safe))
                            continue;
                        return safe;
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        return null;
    }

    private Location findSafeGround(Player player, PlayerData data, Location candidate) {
        if (candidate == null || candidate.getWorld() == null)
            return null;
        if (isSolidBelow(candidate) && isLocationSafe(player, data, candidate)
                && !isLiquidAt(candidate)) {
            return candidate.clone();
        }
        World world = candidate.getWorld();

        int worldMin = world.getMinHeight();
        int worldMax = world.getMaxHeight();
        int startY = Math.min(worldMax - 2, (int) Math.floor(candidate.getY()));
        int minY = worldMin + 1;
        int endY = Math.max(minY, startY - 8);

        for (int y = startY; y >= endY; y--) {
            Block below = world.getBlockAt(candidate.getBlockX(), y - 1, candidate.getBlockZ());
            Block feet = world.getBlockAt(candidate.getBlockX(), y, candidate.getBlockZ());
            Block head = world.getBlockAt(candidate.getBlockX(), y + 1, candidate.getBlockZ());

            if (!below.getType().isSolid())
                continue;
            if (below.isLiquid())
                continue;
            if (feet.getType().isSolid())
                continue;
            if (head.getType().isSolid())
                continue;
            if (feet.isLiquid())
                continue;

            Location safe = new Location(world, candidate.getX(), y, candidate.getZ(), candidate.getYaw(),
                    candidate.getPitch());

            if (isLocationSafe(player, data, safe)) {
                return safe;
            }
        }

        Location safeground = null;
        try {
            if (movementProcessor != null)
                safeground = movementProcessor.findSafeGroundLocation(candidate);
        } catch (Throwable ignored) {
        }
        if (safeground != null && isSolidBelow(safeground) && !isLiquidAt(safeground)
                && isLocationSafe(player, data, safeground)
                        && Math.abs(safeground.getY() - candidate.getY()) <= Double.longBitsToDouble(0xcc47d21a42b336L ^ 0x40fc47d21a42b336L)) {
            return safeground;
        }

        try {
            int topY = world.getHighestBlockYAt(candidate.getBlockX(), candidate.getBlockZ());
            Location top = new Location(world, candidate.getX(), topY + 1.0, candidate.getZ(), candidate.getYaw(),
                    candidate.getPitch());
            double maxTopDeltaY = Double.longBitsToDouble(0xa5dffa758203a621L ^ 0xe5effa758203a621L);
            if (top.getY() > world.getMinHeight() + 1.0 && Math.abs(top.getY() - candidate.getY()) <= maxTopDeltaY
                    && isSolidBelow(top) && !isLiquidAt(top) && isLocationSafe(player, data, top)) {
                return top;
            }
        } catch (Throwable ignored) {
        }

        return null;
    }

    private boolean isLiquidAt(Location loc) {
        if (loc == null || loc.getWorld() == null)
            return true;
        World world = loc.getWorld();
        Block feet = world.getBlockAt(loc.getBlockX(), (int) Math.floor(loc.getY()), loc.getBlockZ());
        Block below = world.getBlockAt(loc.getBlockX(),
                (int) Math.floor(loc.getY() - Double.longBitsToDouble(0x396f8fdc7f0c1ee7L ^ 0x6c61645e695877dL)), loc.getBlockZ());
        if (feet != null && feet.isLiquid())
            return true;
        if (below != null && below.isLiquid())
            return true;
        return false;
    }

    private boolean isSolidBelow(Location loc) {
        if (loc == null || loc.getWorld() == null)
            return false;
        World world = loc.getWorld();
        Block below = world.getBlockAt(loc.getBlockX(), (int) Math.floor(loc.getY() - Double.longBitsToDouble(0xe85e6dfc03700aeeL ^ 0xd7f7f4659ae99374L)),
                loc.getBlockZ());
        if (below != null && below.getType().isSolid())
            return true;
        return false;
    }

    private boolean isSafeForSetback(Player player, PlayerData data, Location loc) {
        return isSolidBelow(loc);
    }

    /**
     * Try to find a safe location from predicted history or predicted position.
     */
    private Location findPredictedSafeLocation(Player player, PlayerData data) {
        if (player == null || data == null || player.getWorld() == null)
            return null;

        if (data.rewindHistory() != null) {
            for (int ticksBack = 3; ticksBack <= 16; ticksBack++) {
                PlayerState2 rewound = data.rewindHistory().rewind(ticksBack);
                if (rewound == null || !rewound.initialized)
                    continue;
                Location rewoundLoc = new Location(player.getWorld(), rewound.x, rewound.y, rewound.z, rewound.yaw,
                        rewound.pitch);
                if (isLocationSafe(player, data, rewoundLoc)) {
                    return rewoundLoc;
                }
            }
        }

        // Try predicted position
        PlayerState2 predicted = data.predicted();
        if (predicted != null && predicted.initialized) {
            Location predictedLoc = new Location(player.getWorld(), predicted.x, predicted.y, predicted.z,
                    predicted.yaw, predicted.pitch);
            if (isLocationSafe(player, data, predictedLoc)) {
                return predictedLoc;
            }
        }

        return null;
    }

    /**
     * Check if a location is safe for the player.
     * 
     * SAFETY-CRITICAL: Checks multiple block positions to prevent suffocation.
     * We check exact position, and Y-level above for player's head.
     */
    public static boolean isLocationSafe(Player player, PlayerData data, Location dest) {
        if (dest == null || dest.getWorld() == null)
            return false;

        // Check Y-level limits
        int minY = dest.getWorld().getMinHeight();
        int maxY = dest.getWorld().getMaxHeight();
        if (dest.getY() < minY + 1 || dest.getY() > maxY - Double.longBitsToDouble(0x61eff4ba3d8fbcc9L ^ 0x21eff4ba3d8fbcc9L))
            return false;
        // Solid blocks collision via MovementResolver
        double playerHeight = Double.longBitsToDouble(0x2a64d4e42fd32130L ^ 0x15981828e31fedfdL);
        if (player != null && player.isSneaking())
            playerHeight = Double.longBitsToDouble(0x439554cbb71a7a45L ^ 0x7c6d54cbb71a7a45L);

        if (data != null && data.getWorldCache() != null) {
            if (MovementResolver.collides(data.getWorldCache(), dest.getX(), dest.getY(), dest.getZ(),
                    playerHeight))
                return false;
            if (MovementResolver.collides(data.getWorldCache(), dest.getX(), dest.getY() + Double.longBitsToDouble(0xd692b1352fb1a978L ^ 0xe95b28acb62830e2L),
                    dest.getZ(), Math.max(Double.longBitsToDouble(0xb0f94c538f1abacdL ^ 0x8f1a7f60bc2989feL), playerHeight - Double.longBitsToDouble(0x4a17e35026d621daL ^ 0x75de7ac9bf4fb840L))))
                return false;
        }

        return true;

    }

    private static byte[] decryptString(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        int length = data.length;
        int mask = -1368689546;
        byte[] key = new byte[16];
        int state = mask;
        for (int i = 0; i < 16; i++) {
            state = state * 1103515245 + 12345;
            key[i] = (byte) (state >>> 24);
        }
        for (int i = 0; i < length; i++) {
            data[i] = (byte) (data[i] ^ key[i % 16]);
        }
        return data;
    }

    private static final String lookupKeys[];
    private static final String bufferKey;
    private static double maxBufferValue;
    private static double resetBufferValue;

    static {
        lookupKeys = new String[] {
            new String(decryptString(""), StandardCharsets.UTF_8),
            new String(decryptString(""), StandardCharsets.UTF_8),
            new String(decryptString(""), StandardCharsets.UTF_8),
            new String(decryptString(""), StandardCharsets.UTF_8),
            new String(decryptString(""), StandardCharsets.UTF_8)
        };
        bufferKey = new String(decryptString(""), StandardCharsets.UTF_8);
    }
}
