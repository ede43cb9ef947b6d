package anticheat;

import com.alpha.ghostac.api.event.GhostFlagEvent;
import com.alpha.ghostac.api.event.GhostFlagPostEvent;
import com.alpha.ghostac.api.event.GhostPunishEvent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class GhostEvents {

    private GhostEvents() {}

    // fires a cancellable flag event; returns whether it was cancelled
    public static boolean fire(Player player, String checkName, String check, String category,
                               String info, int violationLevel, double confidence) {
        // skip the fire when the event has no listeners at all
        if (GhostFlagEvent.getHandlerList().getRegisteredListeners().length == 0) {
            return false;
        }
        try {
            GhostFlagEvent event = new GhostFlagEvent(player, checkName, check, category, info, violationLevel, confidence);
            Bukkit.getPluginManager().callEvent(event);
            return event.isCancelled();
        } catch (Throwable ignored) {
            return false;
        }
    }

    // fires a post-flag notification event
    public static void firePost(Player player, String checkName, String check, String category,
                                String info, int violationLevel, double confidence) {
        if (GhostFlagPostEvent.getHandlerList().getRegisteredListeners().length == 0) {
            return;
        }
        try {
            Bukkit.getPluginManager().callEvent(
                    new GhostFlagPostEvent(player, checkName, check, category, info, violationLevel, confidence));
        } catch (Throwable ignored) {
        }
    }

    // fires a punishment event; returns true if cancelled
    public static boolean firePunish(Player player, String checkName, String check, String category,
                                     String punishmentType, int violationLevel, int threshold, int attempt) {
        // skip if no listeners
        if (GhostPunishEvent.getHandlerList().getRegisteredListeners().length == 0) {
            return false;
        }
        try {
            GhostPunishEvent event = new GhostPunishEvent(player, checkName, check, category, punishmentType,
                    violationLevel, threshold, attempt);
            Bukkit.getPluginManager().callEvent(event);
            return event.isCancelled();
        } catch (Throwable ignored) {
            return false;
        }
    }
}
