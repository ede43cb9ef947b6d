/*
 * Reads a player's game mode and vehicle state through wrappers that turn a null player or any
 * throwable into null or false. The mode predicates all build on gameMode, so a mode that cannot
 * be read matches none of them.
 */
package anticheat;

import org.bukkit.GameMode;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class PlayerStates {
    private PlayerStates() {
    }

    public static GameMode gameMode(Player player) {
        if (player == null) {
            return null;
        }
        try {
            return player.getGameMode();
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static boolean isCreativeOrSpectator(Player player) {
        GameMode mode = gameMode(player);
        // A null mode, from a null player or a failed read, reaches neither branch and gives
        // false.
        if (mode == GameMode.CREATIVE) {
            return true;
        }
        if (mode == GameMode.SPECTATOR) {
            return true;
        }
        return false;
    }

    public static boolean isSurvival(Player player) {
        GameMode mode = gameMode(player);
        return mode == GameMode.SURVIVAL;
    }

    public static boolean isAdventureOrSurvival(Player player) {
        GameMode mode = gameMode(player);
        return mode == GameMode.SURVIVAL || mode == GameMode.ADVENTURE;
    }

    public static Entity vehicle(Player player) {
        if (player == null) {
            return null;
        }
        try {
            return player.getVehicle();
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static boolean inVehicle(Player player) {
        if (player == null) {
            return false;
        }
        try {
            // A true result returns at once; false or a throwable falls back to getVehicle through
            // vehicle(player).
            if (player.isInsideVehicle()) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        boolean inVehicle = vehicle(player) != null;
        return inVehicle;
    }

    public static boolean inVehicle(Entity entity) {
        if (entity == null) {
            return false;
        }

        // Players go through inVehicle(Player) for the same fallback order; other entities count
        // as riding when either check is true.
        if (entity instanceof Player) {
            Player player = (Player) entity;
            return inVehicle(player);
        }

        try {
            return entity.getVehicle() != null || entity.isInsideVehicle();
        } catch (Throwable ignored) {
            return false;
        }
    }
}
