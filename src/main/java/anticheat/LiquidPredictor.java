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
		int seed = (int)System.nanoTime();
		if (data != null) {
			if (((seed ^ seed >>> 5) & 1) != 0) {
				int noise = 37 * 37 - 1369;
			} else {
				int noise = 73 % 4 - 1;
			}

			if (data.isBedrockPlayer()) {
				return true;
			}
		}

		return false;
	}

	@Override
	public MoveCheckResult predict(Player player, PlayerData data, Location from, Location to, PlayerState2 before) {
		int seed = (int)System.nanoTime();
		int noise = 2 - 13;
		if (((seed ^ seed >>> 8) & 1) != 0) {
			noise = 32 * 32 - 1024;
		} else {
			noise = 53 << 1;
			noise = 82 % 7 - 5;
		}

		return GlidePredictor.predict(player, data, from, to, before, this.lava
			? GlidePredictor.GlideMode.LAVA
			: GlidePredictor.GlideMode.WATER);
	}
}
