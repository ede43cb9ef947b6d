package anticheat;

import com.alpha.ghostac.Main;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.util.BoundingBox;

public class ReachCheck2 extends Check implements Listener {
	private final Main plugin;
	private static double primaryTolerance;
	private static double secondaryTolerance;

	private void checkAttack(final Player player, final PlayerData data, final EntityDamageByEntityEvent event) {
		final Entity entity = event.getEntity();
		final Entity entity_tmp_data = entity;
		if (!(entity_tmp_data instanceof LivingEntity)) {
			return;
		}
		final LivingEntity target = (LivingEntity) entity_tmp_data;
		if (Objects.equals(PlayerStates.gameMode(player), GameMode.CREATIVE)) {
			return;
		}
		// The tracker may be absent. Bedrock players inside teleport grace are skipped entirely.
		final BedrockSessionTracker.BedrockCombatSession bedrock = this.plugin.getBedrockSessionTracker() != null ? this.plugin.getBedrockSessionTracker().get(player) : null;
		if (bedrock != null && bedrock.isTeleportGrace(System.currentTimeMillis())) {
			return;
		}
		final Location eye = player.getEyeLocation();
		// Only direct melee hits feed the reach check, while the combat and aim checks run for any
		// damage cause that reaches this point.
		final boolean reachEnable = this.plugin.isCheckEnabled(checkKeys[1], checkKeys[7]) && event.getCause() == EntityDamageEvent.DamageCause.ENTITY_ATTACK;
		final boolean combatEnable = this.plugin.isCheckEnabled(checkKeys[1], checkKeys[6]);
		final boolean legitEnable = this.plugin.isCheckEnabled(checkKeys[1], checkKeys[5]);
		// Returns before building hitboxes when no sub-check is enabled.
		if (!reachEnable && !combatEnable && !legitEnable) {
			return;
		}
		// Non-player targets have no data; null is passed through to sampling.
		final PlayerData targetDataTmpData = target instanceof Player ? this.plugin.getData((Player)target) : null;
		final PlayerData targetData = targetDataTmpData;
		final int ping = data.getTransactionPing();
		// One box list, built with the attacker's ping, is shared by all three checks.
		final List<BoundingBox> boxes = this.buildHitboxes(target, targetData, ping);
		if (reachEnable) {
			this.checkHitboxes(player, data, target, eye, boxes, ping);
		}

		if (combatEnable) {
			this.checkHit(player, data, eye, boxes, event);
		}

		if (legitEnable) {
			this.checkAim(player, data, eye, boxes, ping);
		}
	}

	private List<BoundingBox> buildHitboxes(final Entity target, final PlayerData targetData, final int ping) {
		final List<BoundingBox> boxes = new ArrayList<>(6);
		// The target's current box always comes first, followed by one box per sampled location.
		boxes.add(target.getBoundingBox().clone());

		for (final Location sampled : this.sampleTargetLocations(target, targetData, ping)) {
			boxes.add(this.createHitbox(target, sampled));
		}

		return boxes;
	}

}
