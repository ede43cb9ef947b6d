package anticheat;

import com.alpha.ghostac.Main;

import org.bukkit.entity.Player;

/**
 * Flag sink of the static movement checks (MovementCheck5, FluidMovementCheck): each report adds
 * its weight to the check's buffer, and a full buffer raises the alert and is drained.
 */
public final class CheckReporter {

    /** Buffer at which a report raises the alert. */
    private static final double ALERT_BUFFER = 1.5;
    /** Buffer left after an alert, so a continuing violation alerts again sooner. */
    private static final double AFTER_ALERT_BUFFER = 0.5;

    private CheckReporter() {
    }

    /** Adds {@code buffer} to the check's buffer and alerts with {@code reason} once it is full. */
    public static void report(Player player, PlayerData data, CheckType type, double buffer, String reason) {
        if (player == null || data == null || type == null || !(buffer > 0.0)) return;
        String check = type.checkName();
        data.incrementBuffer(check, buffer);
        if (data.getBuffer(check) < ALERT_BUFFER) return;
        data.setBuffer(check, AFTER_ALERT_BUFFER);
        Main plugin = Main.getInstance();
        if (plugin != null) {
            plugin.sendAlert(player, check, reason, null);
        }
    }

    /** The checks that report here, with their catalogued names ({@link CheckRegistry}). */
    public enum CheckType {
        /** Predictive movement check (MovementCheck5). */
        GENERAL("predictive"),
        /** Movement in liquids (FluidMovementCheck). */
        LIQUID("liquid");

        private final String checkName;

        CheckType(String checkName) {
            this.checkName = checkName;
        }

        public String checkName() {
            return checkName;
        }
    }
}
