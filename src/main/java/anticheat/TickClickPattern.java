package anticheat;

import com.alpha.ghostac.Main;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Fingerprints a player's clicking in client ticks. Every movement packet closes one client tick;
 * a tick in which the client swung or attacked, without placing or digging, is a click tick, and
 * the sequence of clicks is kept as (ticks since the previous click, swings in the tick). A human
 * click rhythm never repeats exactly in that form; a clicking program with fixed or cycled delays
 * does. Each block of 20 clicks that repeats with a short period raises the AutoclickerPattern
 * buffer, which the packet handler empties when the player digs, breaks or places.
 */
public final class TickClickPattern {

    /** Intervals per judged block. */
    private static final int BLOCK = 20;
    /** A longer pause between clicks starts a new sequence. */
    private static final int MAX_GAP_TICKS = 10;
    private static final long TICK_MS = 50L;
    /**
     * When the wall-clock gap between two clicks differs more than this from their tick distance,
     * the movement packets are no clock (a standing 1.9+ client sends none) and the sequence
     * starts anew.
     */
    private static final long CLOCK_TOLERANCE_MS = 150L;
    /** Slower clicking is not judged: holding use on an entity repeats every 4 ticks. */
    private static final double MAX_MEAN_TICKS = 3.5;
    private static final int MAX_PERIOD = 4;
    private static final int MAX_MISMATCHES = 1;
    private static final String BUFFER = "AutoclickerPattern";
    private static final double ALERT_BUFFER = 3.0;

    /** One player's current tick and click sequence. */
    private static final class State {
        int tick;
        boolean swung;
        boolean attacked;
        boolean placed;
        boolean dug;
        int swingsThisTick;
        long firstClickTime;
        int lastClickTick = -1;
        long lastClickTime;
        final int[] intervals = new int[BLOCK];
        final int[] symbols = new int[BLOCK];
        int count;

        void restart() {
            count = 0;
            lastClickTick = -1;
        }
    }

    private final Main main;
    private final Map<UUID, State> states = new ConcurrentHashMap<>();

    public TickClickPattern(Main main) {
        this.main = main;
    }

    /** A movement packet: the client tick it ends is judged and a new one starts. */
    public void onFlyingPacket(Player player, long now) {
        State state = state(player);
        if (state == null) return;
        synchronized (state) {
            closeTick(player, state);
            state.tick++;
            state.swung = false;
            state.attacked = false;
            state.placed = false;
            state.dug = false;
            state.swingsThisTick = 0;
        }
    }

    /** An arm swing outside digging: a click in the current tick. */
    public void onAnimationPacket(Player player, long now) {
        State state = state(player);
        if (state == null) return;
        synchronized (state) {
            markClick(state, now);
            state.swung = true;
            state.swingsThisTick++;
        }
    }

    /** An entity interaction: a click in the current tick, even when the client sent no swing. */
    public void onInteractPacket(Player player, long now) {
        State state = state(player);
        if (state == null) return;
        synchronized (state) {
            markClick(state, now);
            state.attacked = true;
        }
    }

    /** A block placement: the swing of this tick belongs to the placement, not to a click. */
    public void onBlockPlacePacket(Player player, long now) {
        State state = state(player);
        if (state == null) return;
        synchronized (state) {
            state.placed = true;
        }
    }

    /** Digging swings every tick, so the click sequence starts anew. */
    public void onBlockDiggingPacket(Player player, long now) {
        State state = state(player);
        if (state == null) return;
        synchronized (state) {
            state.dug = true;
            state.restart();
        }
    }

    /** Forgets the player's sequence (quit). */
    public void cleanup(UUID uuid) {
        if (uuid != null) {
            states.remove(uuid);
        }
    }

    private State state(Player player) {
        return player == null ? null : states.computeIfAbsent(player.getUniqueId(), id -> new State());
    }

    private static void markClick(State state, long now) {
        if (!state.swung && !state.attacked) {
            state.firstClickTime = now;
        }
    }

    private void closeTick(Player player, State state) {
        if (!(state.swung || state.attacked) || state.placed || state.dug) {
            return;
        }
        if (state.lastClickTick >= 0) {
            int ticks = state.tick - state.lastClickTick;
            long millis = state.firstClickTime - state.lastClickTime;
            if (ticks > MAX_GAP_TICKS || Math.abs(ticks * TICK_MS - millis) > CLOCK_TOLERANCE_MS) {
                state.count = 0;
            } else {
                state.intervals[state.count] = ticks;
                state.symbols[state.count] = ticks * 8 + Math.min(7, state.swingsThisTick);
                state.count++;
                if (state.count == BLOCK) {
                    judge(player, state);
                    state.count = 0;
                }
            }
        }
        state.lastClickTick = state.tick;
        state.lastClickTime = state.firstClickTime;
    }

    /** Judges one full block of 20 click intervals. */
    private void judge(Player player, State state) {
        PlayerData data = main.getData(player);
        // Bedrock swings arrive translated and are judged by the Bedrock autoclicker check.
        if (data == null || data.isBedrockPlayer() || !main.isCheckEnabled("combat", "autoclicker")
                || PlayerStates.isCreativeOrSpectator(player) || data.isLagSpiking()) {
            return;
        }
        int sum = 0;
        for (int interval : state.intervals) {
            sum += interval;
        }
        double meanTicks = sum / (double) BLOCK;
        int period = meanTicks <= MAX_MEAN_TICKS ? periodOf(state.symbols) : 0;
        if (period == 0) {
            data.decrementBuffer(BUFFER, 0.5);
            return;
        }
        data.incrementBuffer(BUFFER, 1.0);
        if (data.getBuffer(BUFFER) >= ALERT_BUFFER) {
            main.sendAlert(player, "Autoclicker",
                    String.format("tick-pattern (period=%d, cps=%.1f)", period, 20.0 / meanTicks), null);
            data.setBuffer(BUFFER, 1.0);
        }
    }

    /** The shortest period of at most 4 with which the block repeats (one slip allowed), 0 if none. */
    private static int periodOf(int[] symbols) {
        for (int period = 1; period <= MAX_PERIOD; period++) {
            int mismatches = 0;
            for (int i = period; i < symbols.length && mismatches <= MAX_MISMATCHES; i++) {
                if (symbols[i] != symbols[i - period]) {
                    mismatches++;
                }
            }
            if (mismatches <= MAX_MISMATCHES) {
                return period;
            }
        }
        return 0;
    }
}
