package anticheat;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class LiquidPredictor implements Predictor {
	private final boolean lava;

	public LiquidPredictor(boolean lava) {
		this.lava = lava;
	}

	@Override
	public MovementDomain domain() {
		return this.lava ? MovementDomain.LAVA : MovementDomain.WATER;
	}

	@Override
	public boolean accepts(Player player, PlayerData data, PlayerInput snapshot, PlayerState2 state) {
		if (data != null) {
			if (data.isBedrockPlayer()) {
				return true;
			}
		}

		return false;
	}

	@Override
	public MoveCheckResult predict(Player player, PlayerData data, Location from, Location to, PlayerState2 before) {
		return GlidePredictor.predict(player, data, from, to, before, this.lava
			? GlidePredictor.GlideMode.LAVA
			: GlidePredictor.GlideMode.WATER);
	}
}
