package anticheat;

import com.alpha.ghostac.Main;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * The packet-ordered form of the combat sync (pipeline flag reachQueue). An attack packet is
 * queued with what the client showed at that moment; the player's next movement packet hands the
 * queued attacks to the player's entity task, which judges each: the target's cached position is
 * refreshed from the live entity, the backtrack check and the combat processor's packet
 * killaura/reach check run. With the flag on, the attack handler schedules no combat sync of its
 * own, so this is where those checks run.
 */
public final class PendingAttackQueue {

    /** Attacks beyond this many between two movement packets drop the oldest. */
    private static final int MAX_QUEUED = 20;
    /** A tracked target position older than this at attack time is not what the client saw. */
    private static final long STALE_TRACKED_MS = 300L;
    /** A buffered target position farther than this from the wanted time is not used. */
    private static final long MAX_SAMPLE_OFFSET_MS = 300L;

    /**
     * One attack: target id, packet time, time of the movement packet before it, the attacker's
     * server location and the target position tracked for the client, both taken at attack time.
     */
    private record QueuedAttack(int entityId, long time, long lastPacketTime, Location attackerLocation,
                                TrackedPosition tracked) {
    }

    private final Main main;
    private final Map<UUID, Deque<QueuedAttack>> queues = new ConcurrentHashMap<>();

    public PendingAttackQueue(Main main) {
        this.main = main;
    }

    /** Queues an attack on entityId that arrived at now, until the player's next movement packet. */
    public void queueAttack(Player player, PlayerData data, int entityId, long now) {
        if (player == null || data == null) {
            return;
        }
        TrackedPosition tracked = data.getEntityPosition(entityId);
        QueuedAttack attack = new QueuedAttack(entityId, now, data.getLastPacketTime(),
                player.getLocation().clone(), tracked != null ? tracked.copy() : null);
        queues.compute(player.getUniqueId(), (id, queue) -> {
            Deque<QueuedAttack> q = queue != null ? queue : new ArrayDeque<>();
            q.addLast(attack);
            while (q.size() > MAX_QUEUED) {
                q.pollFirst();
            }
            return q;
        });
    }

    /** Judges, in packet order, every attack queued since the player's previous movement packet. */
    public void processQueuedAttacks(Player player, PlayerData data, long now) {
        if (player == null || data == null) {
            return;
        }
        List<QueuedAttack> attacks = new ArrayList<>();
        queues.computeIfPresent(player.getUniqueId(), (id, queue) -> {
            attacks.addAll(queue);
            return null;
        });
        if (attacks.isEmpty() || !main.isEnabled()) {
            return;
        }
        // The batch is judged on the player's entity task, where the combat processor runs, in
        // the order the attacks arrived.
        try {
            AsyncTasks.runForEntity(main, player, () -> {
                for (QueuedAttack attack : attacks) {
                    if (!player.isOnline()) {
                        return;
                    }
                    try {
                        judge(player, data, attack);
                    } catch (RuntimeException e) {
                        // context-isolated: one failed attack must not stop the rest of the batch
                    }
                }
            });
        } catch (RuntimeException e) {
            // context-isolated: a scheduling failure must not abort the movement packet's handling
        }
    }

    /** Drops the player's queued attacks (quit). */
    public void cleanup(UUID uuid) {
        if (uuid != null) {
            queues.remove(uuid);
        }
    }

    private void judge(Player player, PlayerData data, QueuedAttack attack) {
        Entity target = Main.entityIdCache.get(attack.entityId());
        if (target == null) {
            target = EntityFinder.byId(player, attack.entityId());
        }
        // Only a live, valid target is judged, as in the server-side sync.
        if (target == null || !target.isValid()) {
            return;
        }
        Location live = target.getLocation();
        Location targetLocation = targetLocationAt(player, data, target, attack, live);
        data.updateEntityPosition(attack.entityId(), live.getX(), live.getY(), live.getZ(),
                live.getYaw(), live.getPitch());
        // The backtrack check measures the attack against the movement packet before it.
        if (main.getExploitProcessor() != null) {
            main.getExploitProcessor().checkBackTrack(player, data, attack.time(), attack.lastPacketTime());
        }
        if (main.getCombatProcessor() != null) {
            main.getCombatProcessor().checkKillauraPacket(player, target, targetLocation, attack.attackerLocation());
        }
    }

    /**
     * Where the client saw the target when it attacked: the tracked position if it was fresh at
     * attack time; for a player target otherwise the buffered position one attacker ping before
     * the attack; else the live location.
     */
    private Location targetLocationAt(Player player, PlayerData data, Entity target, QueuedAttack attack,
                                      Location live) {
        TrackedPosition tracked = attack.tracked();
        if (tracked != null && attack.time() - tracked.getTimestamp() <= STALE_TRACKED_MS) {
            return tracked.toLocation(player.getWorld());
        }
        PositionHistory buffer = main.getEntityPositionBuffer();
        if (target instanceof Player && buffer != null) {
            long wanted = attack.time() - Math.max(0, data.getTransactionPing());
            PositionHistory.PositionSample sample = buffer.nearest(target.getUniqueId(), wanted);
            if (sample != null && Math.abs(sample.timeMs() - wanted) <= MAX_SAMPLE_OFFSET_MS) {
                return sample.toLocation(target.getWorld());
            }
        }
        return live;
    }
}
