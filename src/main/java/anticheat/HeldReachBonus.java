package anticheat;

import java.util.Locale;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Extra attack reach that the held item grants. Spears (1.21.11) reach 4.5 blocks against the
 * player's base 3.0, so holding one adds 1.5; other items add nothing. The interaction-range
 * attribute is not counted here: the reach checks add it on their own.
 */
public final class HeldReachBonus {

    private static final double SPEAR_BONUS = 1.5;
    private static final String SPEAR_SUFFIX = "_SPEAR";

    private HeldReachBonus() {
    }

    public static double bonus(Player player) {
        if (player == null) {
            return 0.0;
        }
        ItemStack held = player.getInventory().getItemInMainHand();
        if (held == null) {
            return 0.0;
        }
        // Matched by name: servers older than the spear update have no spear constants.
        return held.getType().name().toUpperCase(Locale.ROOT).endsWith(SPEAR_SUFFIX) ? SPEAR_BONUS : 0.0;
    }
}
