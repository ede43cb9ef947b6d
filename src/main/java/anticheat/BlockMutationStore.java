package anticheat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Block changes the server has sent to a player but the player has not yet acknowledged, so the
 * checks can tell the client's view of a block from the server's.
 *
 * A BLOCK_CHANGE or MULTI_BLOCK_CHANGE stages its blocks; the flush sends one transaction ping
 * after them and files the batch under the ping's id. When the client answers that id (its Pong,
 * or a teleport or window confirmation with the same id), the batch, and any older one, is
 * written into the player's own block layer and leaves the store. Until then pendingBlockId
 * reports the block the client is about to see.
 *
 * Cobweb changes are also noted per world with their time, for the web checks.
 */
public final class BlockMutationStore {

    private static final BlockMutationStore INSTANCE = new BlockMutationStore();

    /** Unanswered batches kept per player; the oldest go first beyond this. */
    private static final int MAX_PENDING_BATCHES = 256;
    /** Web changes older than this are forgotten; the web check looks back 150 ms. */
    private static final long WEB_CHANGE_RETENTION_MS = 10_000L;
    private static final int WEB_PRUNE_THRESHOLD = 256;

    private static final class Mutation {
        final UUID world;
        final int x;
        final int y;
        final int z;
        final int blockId;

        Mutation(UUID world, int x, int y, int z, int blockId) {
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
            this.blockId = blockId;
        }

        boolean at(UUID world, int x, int y, int z) {
            return this.x == x && this.y == y && this.z == z && this.world.equals(world);
        }
    }

    private static final class PlayerMutations {
        final List<Mutation> staging = new ArrayList<>();
        // Insertion order is send order, so the first batch is the oldest.
        final LinkedHashMap<Integer, List<Mutation>> pending = new LinkedHashMap<>();
    }

    private final Map<UUID, PlayerMutations> players = new ConcurrentHashMap<>();
    private final Map<UUID, Map<Long, Long>> webChanges = new ConcurrentHashMap<>();

    private BlockMutationStore() {
    }

    public static BlockMutationStore getInstance() {
        return INSTANCE;
    }

    /** Stages one block the server is sending to the player; ids use the MaterialCache encoding. */
    public void stageMutation(UUID player, UUID world, int x, int y, int z, int blockId) {
        if (player == null || world == null) {
            return;
        }
        PlayerMutations state = players.computeIfAbsent(player, k -> new PlayerMutations());
        synchronized (state) {
            state.staging.add(new Mutation(world, x, y, z, blockId));
        }
    }

    /**
     * Sends one transaction ping behind the staged blocks and files them under its id. When no
     * ping can be sent there is nothing the client could acknowledge, so the staged blocks are
     * dropped and the shared block cache alone speaks for them.
     */
    public void flushStaging(Player player, PingTracker pings) {
        if (player == null) {
            return;
        }
        PlayerMutations state = players.get(player.getUniqueId());
        if (state == null) {
            return;
        }
        List<Mutation> batch;
        synchronized (state) {
            if (state.staging.isEmpty()) {
                return;
            }
            batch = new ArrayList<>(state.staging);
            state.staging.clear();
        }
        if (pings == null) {
            return;
        }
        // Block updates change the chunk contents the client holds, hence the CHUNK tag.
        int id = pings.sendTagged(player, TransactionClock.PingTag.CHUNK);
        if (id < 0) {
            return;
        }
        synchronized (state) {
            state.pending.put(id, batch);
            Iterator<Integer> it = state.pending.keySet().iterator();
            while (state.pending.size() > MAX_PENDING_BATCHES && it.hasNext()) {
                it.next();
                it.remove();
            }
        }
    }

    /**
     * The client answered the given id. If it belongs to a batch, that batch and every older one
     * (the client answers in order) are written into the player's block layer for their world and
     * removed. Ids of other origins match nothing and change nothing.
     */
    public void confirm(UUID player, int id, ChunkCache2 layer) {
        if (player == null) {
            return;
        }
        PlayerMutations state = players.get(player);
        if (state == null) {
            return;
        }
        List<Mutation> acknowledged = new ArrayList<>();
        synchronized (state) {
            if (!state.pending.containsKey(id)) {
                return;
            }
            Iterator<Map.Entry<Integer, List<Mutation>>> it = state.pending.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, List<Mutation>> entry = it.next();
                acknowledged.addAll(entry.getValue());
                it.remove();
                if (entry.getKey() == id) {
                    break;
                }
            }
        }
        if (layer == null) {
            return;
        }
        UUID layerWorld = layer.getWorldUid();
        for (Mutation m : acknowledged) {
            if (m.world.equals(layerWorld)) {
                layer.setDeltaBlock(m.x, m.y, m.z, m.blockId);
            }
        }
    }

    /**
     * The block id the player has been sent for this position but not yet acknowledged, newest
     * first; -1 when nothing is pending there.
     */
    public int pendingBlockId(UUID player, UUID world, int x, int y, int z) {
        if (player == null || world == null) {
            return -1;
        }
        PlayerMutations state = players.get(player);
        if (state == null) {
            return -1;
        }
        synchronized (state) {
            for (int i = state.staging.size() - 1; i >= 0; i--) {
                Mutation m = state.staging.get(i);
                if (m.at(world, x, y, z)) {
                    return m.blockId;
                }
            }
            List<List<Mutation>> batches = new ArrayList<>(state.pending.values());
            for (int b = batches.size() - 1; b >= 0; b--) {
                List<Mutation> batch = batches.get(b);
                for (int i = batch.size() - 1; i >= 0; i--) {
                    Mutation m = batch.get(i);
                    if (m.at(world, x, y, z)) {
                        return m.blockId;
                    }
                }
            }
        }
        return -1;
    }

    /** Notes that a cobweb appeared or went at this position now. */
    public void noteWebChange(UUID world, int x, int y, int z) {
        if (world == null) {
            return;
        }
        long now = System.currentTimeMillis();
        Map<Long, Long> changes = webChanges.computeIfAbsent(world, k -> new ConcurrentHashMap<>());
        changes.put(ChunkCache2.blockPosKey(x, y, z), now);
        if (changes.size() > WEB_PRUNE_THRESHOLD) {
            changes.values().removeIf(t -> now - t > WEB_CHANGE_RETENTION_MS);
        }
    }

    /** A cobweb at this position changed within the last {@code windowMs} milliseconds. */
    public boolean isRecentWebChange(UUID world, int x, int y, int z, long windowMs) {
        if (world == null) {
            return false;
        }
        Map<Long, Long> changes = webChanges.get(world);
        if (changes == null) {
            return false;
        }
        Long at = changes.get(ChunkCache2.blockPosKey(x, y, z));
        return at != null && System.currentTimeMillis() - at <= windowMs;
    }

    /** Drops everything staged or pending for the player. */
    public void cleanup(UUID player) {
        if (player != null) {
            players.remove(player);
        }
    }
}
