package anticheat;

import java.nio.charset.StandardCharsets;

public final class JumpCheck extends Check {

	private static final MovementEngine groundAir;

	private static final String label;

	private static double offsetX;
	private static double offsetY;

	private static final int windowSize = 12;
	private int tickCount = 0;
	private int flagStreak = 0;
	private int ascentStreak = 0;
	private int missCount = 0;
	private final double[] deltaHistory = new double[6];
	private int sampleCount = 0;

	private int errorCount = 0;
	private int flagCount = 0;
	private static final String[] strings = { new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""),
					StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""),
					StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""),
					StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8),
			new String(decode(""), StandardCharsets.UTF_8) };

	static {
		label = new String(decode(""), StandardCharsets.UTF_8);
		groundAir = MovementEngine.createGroundAir(true);
	}

	public JumpCheck(PlayerData data) {
		super(data);
	}

	@Override
	public String name() {
		return strings[0];
	}

	@Override
	public String category() {
		int noise = (int) System.nanoTime();
		String[] strings = JumpCheck.strings;
		int unused = 29 + 31;
		noise ^= noise >>> 4;
		int sink = 0;
		if (((noise) & 1) != 0) {
			sink = (27 * 27 - 729);
		} else {
			sink = (76 % 8 - 4);
		}

		return strings[1];
	}

	@Override
	public EvidenceLevel evidence() {
		int noise = (int) System.nanoTime();
		int unused = 28 - 19;
		noise ^= noise >>> 13;
		int sink = 0;
		if (((noise) & 1) != 0) {
			sink = (28 * 28 - 784);
		} else {
			sink = (21 % 4 - 1);
		}

		return EvidenceLevel.HARD;
	}

	@Override
	public CheckTier tier() {
		return CheckTier.SIMULATION;
	}

	@Override
	public void onPostPrediction(PredictionResult ctx) {
		if (data != null && data.isGeyserExempt()) return;
		int mask = 0xffffffab | 0x24;

		checkMovement(ctx);
	}

}
