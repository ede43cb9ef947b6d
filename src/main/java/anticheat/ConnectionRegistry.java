package anticheat;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Ledger of the block changes a client makes on its own screen before the server answers: a
 * placed block shows at once, and a block the client finishes digging (or breaks instantly)
 * turns to air at once. Each such change is written into the player's own block layer, so the
 * checks see what the client sees; the server's answer later arrives as a block update and
 * overwrites it through BlockMutationStore.
 *
 * An instant break is assumed on START_DIGGING in creative mode or for blocks without hardness;
 * the ledger keeps what stood there, so a CANCEL_DIGGING for that block (the client did not break
 * it after all) puts it back.
 */
public final class ConnectionRegistry {

    /** The digging steps the client reports. */
    public enum LedgerAction {
        START_DIGGING,
        FINISHED_DIGGING,
        CANCEL_DIGGING
    }

    private static final ConnectionRegistry INSTANCE = new ConnectionRegistry();
    /** Assumed instant breaks remembered per player; older ones are forgotten first. */
    private static final int MAX_ENTRIES = 64;

    private static final class Ledger {
        // Position key -> block id that stood there before an assumed instant break.
        final LinkedHashMap<Long, Integer> instantBreaks = new LinkedHashMap<Long, Integer>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, Integer> eldest) {
                return size() > MAX_ENTRIES;
            }
        };
    }

    private final Map<UUID, Ledger> ledgers = new ConcurrentHashMap<>();

    private ConnectionRegistry() {
    }

    public static ConnectionRegistry getInstance() {
        return INSTANCE;
    }

    /** The client placed a block (id in the MaterialCache encoding) and shows it at once. */
    public void recordPlacement(UUID player, ChunkCache2 layer, int x, int y, int z, int blockId) {
        if (player == null || layer == null) {
            return;
        }
        Ledger ledger = ledgers.computeIfAbsent(player, k -> new Ledger());
        synchronized (ledger) {
            // A placement replaces whatever the client was digging there.
            ledger.instantBreaks.remove(ChunkCache2.blockPosKey(x, y, z));
        }
        layer.setDeltaBlock(x, y, z, blockId);
    }

    /** The client reported a digging step at this block. */
    public void recordDigging(UUID player, ChunkCache2 layer, int x, int y, int z, LedgerAction action) {
        if (player == null || layer == null || action == null) {
            return;
        }
        long key = ChunkCache2.blockPosKey(x, y, z);
        Ledger ledger = ledgers.computeIfAbsent(player, k -> new Ledger());
        int air = MaterialCache.encodeMaterial(Material.AIR);
        switch (action) {
            case START_DIGGING: {
                Material type = layer.getBlockType(x, y, z);
                if (type == null || type.isAir() || !breaksInstantly(player, type)) {
                    return;
                }
                synchronized (ledger) {
                    ledger.instantBreaks.put(key, layer.getBlockId(x, y, z));
                }
                layer.setDeltaBlock(x, y, z, air);
                return;
            }
            case FINISHED_DIGGING:
                synchronized (ledger) {
                    ledger.instantBreaks.remove(key);
                }
                layer.setDeltaBlock(x, y, z, air);
                return;
            case CANCEL_DIGGING: {
                Integer before;
                synchronized (ledger) {
                    before = ledger.instantBreaks.remove(key);
                }
                if (before != null) {
                    layer.setDeltaBlock(x, y, z, before);
                }
                return;
            }
            default:
                return;
        }
    }

    /** Forgets the player's ledger. */
    public void cleanup(UUID player) {
        if (player != null) {
            ledgers.remove(player);
        }
    }

    private static boolean breaksInstantly(UUID playerId, Material type) {
        Player online = Bukkit.getPlayer(playerId);
        if (online != null && PlayerStates.gameMode(online) == GameMode.CREATIVE) {
            return true;
        }
        return type.isBlock() && type.getHardness() == 0.0f;
    }
}
