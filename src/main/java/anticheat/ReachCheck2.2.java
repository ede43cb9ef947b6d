package anticheat;

import com.alpha.ghostac.Main;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryType;

public class ReachCheck2 extends Check implements Listener {

    private final Main plugin;

    // INVENTORY GRACE PERIOD
    private final Map<UUID, Long> firstSeenNanos = new ConcurrentHashMap<>();

    // Flags players that attack while a container inventory is still open.
    private void checkDamage(Player attacker, PlayerData data, EntityDamageByEntityEvent e) {
        Long openedAt = firstSeenNanos.get(attacker.getUniqueId());
        if (openedAt != null && !data.isLagSpiking()) {
            InventoryType invType = attacker.getOpenInventory().getType();
            if (invType != InventoryType.CRAFTING
                    && invType != InventoryType.CREATIVE
                    && invType != InventoryType.PLAYER) {
                long now = System.currentTimeMillis();

                // Grace time grows with ping and ping jitter, each part capped
                long grace = 350L + Math.min(800L, Math.max(0, data.getTransactionPing()));
                grace += (long) Math.min(300.0, data.getPingVariance() * 2.0);

                BedrockSessionTracker.BedrockSession session = plugin.getBedrockSessionTracker() != null
                        ? plugin.getBedrockSessionTracker().get(attacker)
                        : null;
                // Bedrock sessions add up to 300 more from their ack tolerance.
                if (session != null) {
                    grace += (long) Math.min(300.0, session.getAckTolerance(now));
                }

                long sinceOpen = now - openedAt;
                if (sinceOpen < grace) return;

                // Flags on the fourth late hit from an empty buffer. Resetting to 1.0 means three
                // more late hits flag again.
                data.incrementBuffer(checkKeys[8], 1.0);
                if (data.getBuffer(checkKeys[8]) > 3.0) {
                    String checkType = checkKeys[8];
                    String details = String.format(checkKeys[9],
                            invType.name(), sinceOpen, grace);
                    logViolation(attacker, checkType, details);
                    data.setBuffer(checkKeys[8], 1.0);
                    e.setCancelled(true);
                }
                return;
            }
            // The player's own inventory view ends tracking and lets the buffer decay.
            firstSeenNanos.remove(attacker.getUniqueId());
            data.decrementBuffer(checkKeys[8], 0.25);
            return;
        }
        // Untracked players and lag spikes only decay the buffer.
        data.decrementBuffer(checkKeys[8], 0.25);
    }
}
