package anticheat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Splits the online players into two variants, A and B, and keeps the halves even: a joining
 * player goes to the smaller half (on a tie, the half its UUID picks) and keeps that variant until
 * quitting.
 */
public final class VariantSplit {

    private enum Variant { A, B }

    private final Map<UUID, Variant> variants = new HashMap<>();
    private int countA;
    private int countB;

    /** Gives a joining player its variant; a player who already has one keeps it. */
    public synchronized void assignVariant(Player player) {
        if (player == null) {
            return;
        }
        UUID uuid = player.getUniqueId();
        if (variants.containsKey(uuid)) {
            return;
        }
        Variant variant;
        if (countA != countB) {
            variant = countA < countB ? Variant.A : Variant.B;
        } else {
            variant = (uuid.hashCode() & 1) == 0 ? Variant.A : Variant.B;
        }
        variants.put(uuid, variant);
        if (variant == Variant.A) {
            countA++;
        } else {
            countB++;
        }
    }

    /** Takes a quitting player out of its half. */
    public synchronized void removePlayer(Player player) {
        if (player == null) {
            return;
        }
        Variant variant = variants.remove(player.getUniqueId());
        if (variant == Variant.A) {
            countA--;
        } else if (variant == Variant.B) {
            countB--;
        }
    }
}
