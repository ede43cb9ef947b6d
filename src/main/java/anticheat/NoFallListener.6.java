/*
 * Detects players who take no fall damage, or too little, by comparing each fall-damage event with
 * an estimate. onEntityDamage first drops players and situations where damage can legitimately
 * differ. It then takes the largest of three tracked fall distances and estimates damage through
 * calculateFallDamage, applyBlockDamageFactor and reduceDamage, in that order. The per-player
 * FallTracker counts violations across events, and PlayerData's falling state is reset on most
 * exits so the next fall starts fresh.
 */
package anticheat;

import com.alpha.ghostac.Main;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;

public class NoFallListener implements Listener {
	private final Main plugin;
    /**
     * Only read here: a player with no entry is never checked. The concurrent map allows access
     * from threads other than the event thread.
     */
    private final Map<UUID, FallTracker> trackers = new ConcurrentHashMap<>();
	/**
	 * Compares the fall damage a player actually takes with the damage expected from the
	 * tracked fall distance and the landing block, and alerts when it is missing or too low.
	 */
	@EventHandler
	public void onEntityDamage(EntityDamageEvent event) {
		if (!plugin.isAnticheatEnabled()) return;
		if (!isNoFallEnabled()) return;
		if (!(event.getEntity() instanceof Player)) return;
		if (event.getCause() != EntityDamageEvent.DamageCause.FALL) return;
		// Exempt players are not checked.
		if (event.getEntity() instanceof Player && isFallDamageDisabled((Player) event.getEntity())) return;
        Player player = (Player) event.getEntity();
        
		if (!PlayerUtil.isSurvival(player))
            return;
		PlayerData data = plugin.getData(player);
		if (data == null) return;
		FallTracker tracker = trackers.get(player.getUniqueId());
		if (tracker == null)
			return;

		// Runs before the exemption and environment returns, so the tracker sees every survival
		// fall-damage event, including exempt ones.
		tracker.markFallDamage();

		if (!data.isVelocityExempt() && !data.isTeleportExempt()) {
			// no velocity/teleport exempt
		} else {
			// Exempt from velocity/teleport: only reset the falling state.
			data.resetFallingTicks();
			return;
		}
		if (hasFloatEffect(player)) return;
		if (isHoldingMace(player)) return;

		// elytra handling
		ItemStack chestplate = player.getInventory().getChestplate();
		// Matches by substring of the chestplate's material name rather than by an exact Material.
		boolean hasElytra = chestplate != null && chestplate.getType().name().contains(STRINGS[0]);

		if (hasElytra || player.isGliding() || player.isRiptiding()) {
			return;
		}

		// Environment detection check
		if (isInSpecialEnvironment(player) || isNearSpecialBlock(player.getLocation()) || isInCobweb(player.getLocation())) {
			return;
		}

		// Use the largest of the client and server-tracked fall distances.
		double actualFallDistance = player.getFallDistance();
		double serverFallDistance = data.getServerFallDistance();
		// The largest value wins. For example, client 2.0, server 6.0 and last completed 4.0 give
		// 6.0, so a low client-reported distance cannot hide a fall.
		actualFallDistance = Math.max(actualFallDistance, Math.max(serverFallDistance, data.getLastCompletedFallDistance()));
		if (actualFallDistance < Double.longBitsToDouble(0x400C000000000000L)) {
			// Short falls are not checked.
			data.resetFallingTicks();
			return;
		}

		double theoreticalDamage = calculateFallDamage(actualFallDistance);
		theoreticalDamage = applyBlockDamageFactor(player, theoreticalDamage);
		theoreticalDamage = reduceDamage(player, theoreticalDamage);
		double actualDamage = event.getDamage();
		// Reset before any alert, so every landing that reaches this point clears the state, even
		// when it returns without flagging.
		data.resetFallingTicks();

		// Avoid sub-meaningful damage flags.
		if (theoreticalDamage < Double.longBitsToDouble(0x3ff0000000000000L))
			return;

		// No damage at all after a long fall.
		if (actualFallDistance >= Double.longBitsToDouble(0x401C000000000000L) &&
				theoreticalDamage >= Double.longBitsToDouble(0x4010000000000000L) &&
				actualDamage == Double.longBitsToDouble(0x0000000000000000L)) {
			this.plugin.sendAlert(player, STRINGS[1], String.format(STRINGS[36], actualFallDistance, theoreticalDamage), null);
			return;
		}

		// No damage although some was expected.
		if (theoreticalDamage > Double.longBitsToDouble(0x3ff8000000000000L) &&
				actualDamage == Double.longBitsToDouble(0x0000000000000000L)) {
			// Counted on every zero-damage case past this threshold, even when neither branch
			// below sends an alert.
			tracker.recordViolation();
			if (actualFallDistance >= Double.longBitsToDouble(0x4014000000000000L)
					&& theoreticalDamage >= Double.longBitsToDouble(0x4000000000000000L)) {
				this.plugin.sendAlert(player, STRINGS[1],
						String.format(STRINGS[37], actualFallDistance, theoreticalDamage), null);
			} else if (tracker.getViolationCount() >= 1
					&& actualFallDistance >= Double.longBitsToDouble(0x4010000000000000L)) {
							this.plugin.sendAlert(player, STRINGS[1],
								String.format(STRINGS[38], actualFallDistance, theoreticalDamage, tracker.getViolationCount()), null);
			}
		}

		// Damage reduced far below the expected value.
		if (theoreticalDamage > Double.longBitsToDouble(0x4004000000000000L)) {
			double minExpected = theoreticalDamage * Double.longBitsToDouble(0x3fe0000000000000L);
			if (actualDamage < minExpected) {
				// A ratio of actual to expected damage. For example, 2 of 10 gives 0.2, and the
				// lower this ratio, the higher the suspicion.
				double factor = actualDamage / theoreticalDamage;
				double suspicion = Double.longBitsToDouble(0x3ff0000000000000L) - factor;
				if (suspicion > Double.longBitsToDouble(0x3fe6666666666666L) &&
						actualFallDistance >= Double.longBitsToDouble(0x4012000000000000L)) {
					// Suspicion is scaled by a constant only for the message.
					this.plugin.sendAlert(player, STRINGS[1], String.format(STRINGS[39], actualFallDistance, suspicion * Double.longBitsToDouble(0x4059000000000000L)), null);
				}
			}

		}
	}

    private double calculateFallDamage(double fallDistance) {
        // Only whole blocks count, so 5.9 becomes 5. Math.max clamps the result at zero, so short
        // falls never yield negative damage.
        double dist = Math.floor(fallDistance);
		return Math.max(Double.longBitsToDouble(0x0000000000000000L),
				dist - Double.longBitsToDouble(0x4008000000000000L));
	}

    private double applyBlockDamageFactor(Player player, double damage) {
		Location loc = player.getLocation();
		// Assumes the player's location has a world. The block one below the feet is the landing
		// surface.
		Block block = loc.getWorld().getBlockAt(loc.getBlockX(), loc.getBlockY() - 1, loc.getBlockZ());
		Material below = block.getType();
		Material current = player.getLocation().getBlock().getType();
		// Water factor
		if (isWaterLandingType(current)) {
			return damage * Double.longBitsToDouble(0x3fe0000000000000L);
		}

		// Bounce blocks
		if (below == Material.SLIME_BLOCK) {
			return Double.longBitsToDouble(0x0000000000000000L);
		}

		// Hay bale
		if (below == Material.HAY_BLOCK) {
			return damage * Double.longBitsToDouble(0x3fc999999999999aL);
		}

		if (below == Material.HONEY_BLOCK) {
			return damage * Double.longBitsToDouble(0x3fc999999999999aL);
		}

		if (below == Material.POWDER_SNOW) {
			return Double.longBitsToDouble(0x0000000000000000L);
		}

		if (isWaterLandingType(below)) {
			return damage * Double.longBitsToDouble(0x3fe0000000000000L);
		}

		// A name substring match, tried last, so the exact materials above take priority over it.
		if (below.name().contains(STRINGS[40])) {
			return Double.longBitsToDouble(0x0000000000000000L);
		}

		return damage;
	}
}
