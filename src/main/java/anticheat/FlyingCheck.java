package anticheat;

import com.alpha.ghostac.Main;
import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.bukkit.entity.Player;

/**
 * Movement packets per client tick. Clients from 1.21.2 close every tick with a CLIENT_TICK_END
 * packet and send at most one movement packet inside a tick; the only extra one is the position
 * a client echoes right after accepting a server teleport. More movement packets in one tick
 * come from a client that slips in packets of its own between its ticks: fake positions for
 * packet criticals or no-fall, or extra steps that move it further than one tick allows.
 *
 * Counting starts once a tick end has been seen from the player (Bedrock clients never send
 * one). A tick with too many movement packets adds to the buffer; an alert follows when the
 * buffer passes its threshold. Nothing is judged while a server teleport is unanswered, during
 * a grace period (world change, respawn) or while the player is teleport-exempt.
 *
 * Position packets are also checked for coordinates no client can send: non-finite values, or
 * values beyond the world limits the server clamps to.
 *
 * State is kept per Player object and dropped with it, so a rejoin starts fresh.
 */
public final class FlyingCheck {

    /** First protocol whose clients send CLIENT_TICK_END (1.21.2). */
    private static final int TICK_END_PROTOCOL = 768;
    private static final double HORIZONTAL_LIMIT = 3.0E7;
    private static final double VERTICAL_LIMIT = 2.0E7;
    /** A server teleport left unanswered this long no longer holds judging off. */
    private static final long TELEPORT_ANSWER_MS = 5_000L;
    private static final int MAX_PENDING_TELEPORTS = 8;

    // Switched with the catalogued packet checks (CheckRegistry): the per-tick count is a
    // packet-order rule, the impossible position a bad packet.
    private static final String CATEGORY = "packet";
    private static final String CHECK = "packetorder";
    private static final String ALERT = "PacketOrder";
    private static final String BUFFER = "PacketOrderTick";
    private static final String POSITION_CHECK = "badpackets";
    private static final String POSITION_BUFFER = "BadPackets";
    private static final double ALERT_BUFFER = 3.0;
    private static final double CLEAN_TICK_DECAY = 0.01;

    private static final class State {
        int flyingSinceTickEnd;
        int tickEndsSeen;
        int clientProtocol;
        boolean bedrock;
        long graceUntil;
        int pendingTeleports;
        long lastServerTeleport;
        /** Extra movement packets allowed this tick: teleport echoes. */
        int echoCredits;
        long lastPositionTime = Long.MIN_VALUE;
        double lastX;
        double lastY;
        double lastZ;
    }

    private static final Map<Player, State> states = Collections.synchronizedMap(new WeakHashMap<>());
    private static volatile int serverProtocol;

    private FlyingCheck() {
    }

    private static State state(Player player) {
        return states.computeIfAbsent(player, p -> new State());
    }

    /** A movement packet (flying, position, rotation or both) arrived. */
    public static void onFlyingPacket(Main main, Player player, PlayerData data, int clientProtocol, boolean bedrock,
                                      long now) {
        if (player == null) {
            return;
        }
        State s = state(player);
        synchronized (s) {
            remember(s, clientProtocol, bedrock);
            s.flyingSinceTickEnd++;
        }
    }

    /** The client closed a tick: the movement packets of that tick are judged and the count restarts. */
    public static void onTickEndPacket(Main main, Player player, PlayerData data, int clientProtocol, boolean bedrock,
                                       long now) {
        if (player == null) {
            return;
        }
        State s = state(player);
        int count;
        int allowed;
        boolean judge;
        synchronized (s) {
            remember(s, clientProtocol, bedrock);
            s.tickEndsSeen++;
            count = s.flyingSinceTickEnd;
            allowed = 1 + s.echoCredits;
            if (s.pendingTeleports > 0 && now - s.lastServerTeleport > TELEPORT_ANSWER_MS) {
                s.pendingTeleports = 0;
            }
            // The first tick end may close a tick whose start was never seen.
            judge = s.tickEndsSeen > 1 && !s.bedrock && now >= s.graceUntil && s.pendingTeleports == 0;
            s.flyingSinceTickEnd = 0;
            s.echoCredits = 0;
        }
        if (!judge || main == null || data == null) {
            return;
        }
        if (!main.isCheckEnabled(CATEGORY, CHECK) || data.isTeleportExempt()) {
            return;
        }
        if (count <= allowed) {
            data.decrementBuffer(BUFFER, CLEAN_TICK_DECAY);
            return;
        }
        data.incrementBuffer(BUFFER, count - allowed);
        if (data.getBuffer(BUFFER) >= ALERT_BUFFER) {
            main.sendAlert(player, ALERT, String.format("%d movement packets in one client tick", count), null);
            data.setBuffer(BUFFER, 1.0);
        }
    }

    /**
     * Movement packets since the last tick end; 0 for clients that do not send tick ends, where
     * the count means nothing.
     */
    public static int flyingSinceTickEnd(Player player) {
        if (player == null) {
            return 0;
        }
        State s = states.get(player);
        if (s == null) {
            return 0;
        }
        synchronized (s) {
            return supported(s) ? s.flyingSinceTickEnd : 0;
        }
    }

    /** The client closes its ticks with CLIENT_TICK_END, so tick-based counts can be trusted. */
    public static boolean tickEndSupported(Player player) {
        if (player == null) {
            return false;
        }
        State s = states.get(player);
        if (s == null) {
            return false;
        }
        synchronized (s) {
            return supported(s);
        }
    }

    /** Nothing is judged for the next {@code millis} milliseconds (world change, respawn). */
    public static void grace(Player player, long millis) {
        if (player == null) {
            return;
        }
        State s = state(player);
        long until = System.currentTimeMillis() + Math.max(0L, millis);
        synchronized (s) {
            s.graceUntil = Math.max(s.graceUntil, until);
            // The tick in progress straddles the change, so it is not counted.
            s.flyingSinceTickEnd = 0;
        }
    }

    /**
     * The client accepted a server teleport: the position it echoes next may come as an extra
     * movement packet in the current tick. One ack earns one extra packet, and an ack with no
     * teleport seen outstanding earns it only if none is held yet, so a repeated notice of the
     * same ack grants nothing more.
     */
    public static void noteTeleportAck(Player player) {
        if (player == null) {
            return;
        }
        State s = state(player);
        synchronized (s) {
            if (s.pendingTeleports > 0) {
                s.pendingTeleports--;
                s.echoCredits++;
            } else if (s.echoCredits == 0) {
                s.echoCredits = 1;
            }
        }
    }

    /** A packet is going out to the player; server teleports are counted until the client accepts them. */
    public static void onServerPacket(Player player, PacketTypeCommon type, long now) {
        if (player == null || type == null || !type.equals(PacketType.Play.Server.PLAYER_POSITION_AND_LOOK)) {
            return;
        }
        State s = state(player);
        synchronized (s) {
            s.pendingTeleports = Math.min(MAX_PENDING_TELEPORTS, s.pendingTeleports + 1);
            s.lastServerTeleport = now;
        }
    }

    /**
     * A position packet arrived. Coordinates that are not finite or lie beyond the world limits
     * (30 million horizontally, 20 million vertically) cannot come from a real client and alert at
     * once. The same position reported twice for one packet is judged once.
     */
    public static void onPositionPacket(Main main, Player player, PlayerData data, double x, double y, double z,
                                        long now) {
        if (player == null) {
            return;
        }
        State s = state(player);
        synchronized (s) {
            if (s.lastPositionTime == now && same(s.lastX, x) && same(s.lastY, y) && same(s.lastZ, z)) {
                return;
            }
            s.lastPositionTime = now;
            s.lastX = x;
            s.lastY = y;
            s.lastZ = z;
        }
        boolean valid = Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
                && Math.abs(x) <= HORIZONTAL_LIMIT && Math.abs(z) <= HORIZONTAL_LIMIT
                && Math.abs(y) <= VERTICAL_LIMIT;
        if (valid || main == null || data == null || !main.isCheckEnabled(CATEGORY, POSITION_CHECK)) {
            return;
        }
        data.incrementBuffer(POSITION_BUFFER, 1.0);
        main.sendAlert(player, POSITION_BUFFER, String.format("invalid position %s %s %s", x, y, z), null);
    }

    /** The server's own protocol version, or 0 while PacketEvents cannot tell it. */
    public static int serverProtocol() {
        int cached = serverProtocol;
        if (cached > 0) {
            return cached;
        }
        try {
            int protocol = PacketEvents.getAPI().getServerManager().getVersion().getProtocolVersion();
            if (protocol > 0) {
                serverProtocol = protocol;
            }
            return Math.max(0, protocol);
        } catch (RuntimeException | LinkageError e) {
            // PacketEvents absent or not loaded yet.
            return 0;
        }
    }

    private static void remember(State s, int clientProtocol, boolean bedrock) {
        if (clientProtocol > 0) {
            s.clientProtocol = clientProtocol;
        }
        s.bedrock = bedrock;
    }

    private static boolean supported(State s) {
        return s.tickEndsSeen > 0 && !s.bedrock
                && (s.clientProtocol == 0 || s.clientProtocol >= TICK_END_PROTOCOL);
    }

    /** Equal values, with NaN equal to NaN (a NaN position must still be judged only once). */
    private static boolean same(double a, double b) {
        return Double.compare(a, b) == 0;
    }
}
