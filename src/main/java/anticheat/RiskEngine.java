package anticheat;

import com.alpha.ghostac.Main;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Turns the verdicts of the shared movement validator into actions, per player. Each actionable
 * verdict adds its severity times its confidence to the player's risk, which halves every few
 * seconds; enough risk calls for a setback, a verdict outside tolerance that is not actionable
 * (low confidence, lag, poor data) is only logged. The simulation checks compare this decision
 * with their own ("risk." shadow statistics) and apply it where both agree.
 */
public final class RiskEngine {

    private static final RiskEngine INSTANCE = new RiskEngine();

    /** Risk at which a setback is called for. */
    private static final double SETBACK_RISK = 3.0;
    /** Time in which risk halves (ns). */
    private static final double HALF_LIFE_NANOS = 5_000_000_000.0;
    /** Share of the risk kept after a setback was applied. */
    private static final double AFTER_SETBACK = 0.5;
    /** Accounts idle this long (ns) are dropped. */
    private static final long IDLE_NANOS = 600_000_000_000L;
    /** Decisions between two sweeps of idle accounts. */
    private static final int SWEEP_EVERY = 1024;

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private int decisionsSinceSweep;

    private RiskEngine() {
    }

    public static RiskEngine instance() {
        return INSTANCE;
    }

    /** Adds the verdict to the player's risk (by UUID string) and decides what to do about it. */
    public RiskAction decide(String playerId, CheckVerdict evidence) {
        if (playerId == null || evidence == null) return RiskAction.NONE;
        long now = System.nanoTime();
        sweepIdle(now);
        Account account = accounts.computeIfAbsent(playerId, id -> new Account());
        synchronized (account) {
            account.decay(now);
            if (evidence.isActionable()) {
                account.risk += Math.max(0.0, evidence.severity) * Math.max(0.0, Math.min(1.0, evidence.confidence));
                if (account.risk >= SETBACK_RISK) return RiskAction.SETBACK;
                return RiskAction.LOG;
            }
            return evidence.measuredError > evidence.toleranceApplied ? RiskAction.LOG : RiskAction.NONE;
        }
    }

    /**
     * Carries out an action: LOG writes a line to the server log, SETBACK puts the player back to
     * a safe place near {@code setback} through the setback manager and lowers the player's risk.
     */
    public void apply(RiskAction action, Player player, PlayerData data, Location setback) {
        if (action == null || action == RiskAction.NONE || player == null) return;
        Main plugin = Main.getInstance();
        if (plugin == null) return;
        if (action == RiskAction.LOG) {
            plugin.getLogger().info("Movement risk: " + player.getName() + " moved outside the simulated range");
            return;
        }
        SetbackManager setbacks = plugin.getRollbackManager();
        if (setbacks != null && data != null) {
            setbacks.teleportToSafeLocation(player, data, setback != null ? setback : player.getLocation());
        }
        Account account = accounts.get(player.getUniqueId().toString());
        if (account != null) {
            synchronized (account) {
                account.risk *= AFTER_SETBACK;
            }
        }
    }

    private void sweepIdle(long now) {
        synchronized (this) {
            if (++decisionsSinceSweep < SWEEP_EVERY) return;
            decisionsSinceSweep = 0;
        }
        accounts.values().removeIf(account -> {
            synchronized (account) {
                return now - account.updated > IDLE_NANOS;
            }
        });
    }

    /** One player's running risk. */
    private static final class Account {
        double risk;
        long updated = System.nanoTime();

        void decay(long now) {
            risk *= Math.pow(0.5, Math.max(0L, now - updated) / HALF_LIFE_NANOS);
            updated = now;
        }
    }

    /** What the engine calls for, from nothing to a setback. */
    public enum RiskAction {
        NONE,
        LOG,
        SETBACK
    }
}
