/*
 * Sends server Ping packets to players and matches their Pong replies against a per-player
 * TransactionClock to measure round-trip time. Two repeating async timers feed sendPing. One runs
 * every 3 ticks for players who meet any of four thresholds, throttled per player by lastPingSent.
 * The other runs every 20 ticks for all online players, and each send is scheduled per entity
 * through AsyncTasks.runForEntity. sendTagged registers the ID with the clock and PlayerData
 * before the packet goes out, so handleTransaction can confirm the reply, read the RTT and pass it
 * on. cleanup should run when a player leaves, to drop the clock and other per-player state.
 */
package anticheat;

import com.alpha.ghostac.Main;
import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPong;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPing;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Manages ping sending and tracking through a per-player transaction clock.
 * 
 * Sends Ping packets and matches Pong callbacks to the clock's ping IDs.
 */
public class PingTracker {

    private final Main main;
    
    // Persistent transaction clock per player, removed on cleanup
    private final ConcurrentHashMap<UUID, TransactionClock> clocks = new ConcurrentHashMap<>();
        
    // Ping send frequencies (in ticks)
    private static final int FAST_PERIOD = 3;      // High-signal players
    private static final int SLOW_PERIOD = 20;     // Default
    
    // Last fast-ping send time per player, used to keep fast pings at least 100ms apart
    private final ConcurrentHashMap<UUID, Long> lastPingSent = new ConcurrentHashMap<>();

    public PingTracker(Main main) {
        this.main = main;
        
        // Fast pings on suspicious players
        AsyncTasks.runTimer(main, () -> {
            // now is taken once per timer run, before the per-entity tasks execute, so the 100 ms
            // gap compares scheduling times rather than actual send times.
            long now = System.currentTimeMillis();
            for (PlayerData data : main.getActivePlayerData()) {
                Player player = data.getPlayer();
                if (player == null) continue;

                // A single condition is enough: a player 6 ticks in the air qualifies even when
                // both buffers and the variance are zero.
                boolean suspicious = data.getAirTicks() > 5
                        || data.getBuffer(strings[1])
                           > 0.5
                        || data.getBuffer(strings[2])
                           > 0.5
                        || data.getPingVariance() >
                           30.0;

                if (suspicious && player.isOnline()) {
                    AsyncTasks.runForEntity(main, player, () -> {
                        UUID uuid = player.getUniqueId();
                        Long lastSent = lastPingSent.get(uuid);
                        // The gap must be strictly over 100 ms: after a send stamped 1000, a run
                        // stamped 1100 is skipped and one stamped 1101 sends; a player with no
                        // entry always gets a ping.
                        if (lastSent == null || now - lastSent > 100) {
                            sendPing(player);
                            lastPingSent.put(uuid, now);
                        }
                    });
                }
            }
        }, 5L, FAST_PERIOD);

        // Ping all players on timer (RTT refresh)
        AsyncTasks.runTimer(main, () -> {
            for (PlayerData data : main.getActivePlayerData()) {
                Player player = data.getPlayer();
                if (player != null && player.isOnline()) {
                    AsyncTasks.runForEntity(main, player, () -> sendPing(player));
                }
            }
        }, SLOW_PERIOD, SLOW_PERIOD);
    }
    
    // ── Clock registry ────────────────────────────────────────────────────────
    
    /**
     * Get the transaction clock for player.
     */
    public TransactionClock clockOf(UUID uuid) {
        // A null key is rejected here with a clear exception instead of letting ConcurrentHashMap
        // throw NullPointerException.
        if (uuid == null) throw new IllegalArgumentException(strings[0]);
        // computeIfAbsent creates the clock atomically, so concurrent callers for one UUID share
        // one instance, built from that UUID.
        return clocks.computeIfAbsent(uuid, TransactionClock::new);
    }
    
    public TransactionClock clockOf(Player player) {
        return clockOf(player.getUniqueId());
    }
    
    // ── Ping sending ──────────────────────────────────────────────────────────
    
    /**
     * Send ping and mark it in the transaction clock.
     * 
     * @return pingId assigned by the clock, or -1 if nothing was sent
     */
    public int sendTagged(Player player, TransactionClock.PingTag tag) {
        // Every early return yields -1 before clock.send runs, so no ping ID is consumed without a
        // packet being sent.
        if (player == null || !player.isOnline()) return -1;
        
        com.github.retrooper.packetevents.manager.player.PlayerManager pm =
            PacketEvents.getAPI().getPlayerManager();
        User user = pm.getUser(player);
        // Pings go out only in the PLAY connection state; during login or configuration nothing is
        // sent.
        if (user == null || user.getConnectionState() != ConnectionState.PLAY) return -1;
        
        PlayerData data = main.getData(player);
        if (data == null) return -1;
        
        TransactionClock clock = clockOf(player);
        // The clock assigns the ID and PlayerData records it before the packet is sent, so a quick
        // Pong finds the ID already registered.
        int pingId = clock.send(tag);
        
        data.recordTransactionSent(pingId);
        
        WrapperPlayServerPing packet = new WrapperPlayServerPing(pingId);
        PacketEvents.getAPI().getPlayerManager().sendPacket(player, packet);
        
        return pingId;
    }

    // Plain keep-alive ping
    public void sendPing(Player player) {
        sendTagged(player, TransactionClock.PingTag.KEEP_ALIVE);
    }

    
    // ── Queries ───────────────────────────────────────────────────────────────

    // Age of the oldest unconfirmed ping
    public int oldestPendingAge(Player player) {
        if (player == null) return 0;
        TransactionClock clock = clocks.get(player.getUniqueId());
        return clock != null ? clock.oldestPendingAgeMillis() : 0;
    }
    
    public int pendingCount(Player player) {
        if (player == null) return 0;
        TransactionClock clock = clocks.get(player.getUniqueId());
        return clock != null ? clock.pendingCount() : 0;
    }

    // Handle Pong, update the clock + PlayerData RTT
    public void handleTransaction(Player player, PacketReceiveEvent event) {
        // Other packet types return at once, so a caller can pass every received packet through
        // here.
        if (event.getPacketType() != PacketType.Play.Client.PONG) return;

        WrapperPlayClientPong pong = new WrapperPlayClientPong(event);
        int pingId = pong.getId();

        TransactionClock clock = clockOf(player);
        // Only a Pong that the clock confirms updates PlayerData and the latency guard; a rejected
        // ID changes nothing in this method.
        if (clock.confirm(pingId)) {
            int rttMillis = clock.rttMillis();

            PlayerData data = main.getData(player);
            if (data != null) {
                data.recordTransactionAck(pingId);
                data.setTransactionPing(rttMillis);

                if (main.getBacktrackLatencyGuard() != null) {
                    main.getBacktrackLatencyGuard().recordLatency(player.getUniqueId(), rttMillis);
                }
            }
        }
    }
    
    // ── Cleanup ───────────────────────────────────────────────────────────────
    
    public void cleanup(Player player) {
        if (player == null) return;
        UUID uuid = player.getUniqueId();
        // Removing before clearing means later lookups miss this clock; a later clockOf call
        // builds a fresh, empty one.
        TransactionClock clock = clocks.remove(uuid);
        if (clock != null) clock.clear();
        lastPingSent.remove(uuid);
        if (main.getBacktrackLatencyGuard() != null) {
            main.getBacktrackLatencyGuard().cleanup(uuid);
        }
        // These per-player stores are keyed by the same UUID and are released together with the
        // ping state.
        MovementAnalyzer3.cleanup(uuid);
        ArrivalRecorder.cleanup(uuid);
        ConnectionRegistry.getInstance().cleanup(uuid);
        BlockMutationStore.getInstance().cleanup(uuid);
        ChunkCache.getInstance().clearOwner(uuid);
    }

    // ── String decoder ────────────────────────────────────────────────────
    private static final String[] strings = {
        new String(decode46("xNZnWQ=="), StandardCharsets.UTF_8), // 0
        new String(decode46("4tNrWF4="), StandardCharsets.UTF_8), // 1
        new String(decode46("9893"), StandardCharsets.UTF_8)  // 2
    };

    /**
     * Base64-decodes the input, then XORs each byte with a 16-byte key built from a linear
     * congruential generator seeded with a fixed constant, taking the top 8 bits of each state;
     * the key repeats every 16 bytes.
     */
    private static byte[] decode46(String e) {
        byte[] data = java.util.Base64.getDecoder().decode(e);
        final int len = data.length;
        byte[] key = new byte[16];
        int s = -2062755614;
        for (int i = 0; i < 16; i++) {
            s = s * 1103515245 + 12345;
            key[i] = (byte)(s >>> 24);
        }
        for (int i = 0; i < len; i++) {
            data[i] = (byte)(data[i] ^ key[i % 16]);
        }
        return data;
    }
}
