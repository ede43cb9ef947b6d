package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public final class GroundAirPredictor implements Predictor {
	private static final String[] encodedStrings = new String[] {
		new String(decodeXor(""), StandardCharsets.UTF_8), new String(
			decodeXor(""), StandardCharsets.UTF_8
		), new String(decodeXor(""), StandardCharsets.UTF_8), new String(
			decodeXor(""), StandardCharsets.UTF_8
		),
		new String(decodeXor(""), StandardCharsets.UTF_8), new String(
			decodeXor(""), StandardCharsets.UTF_8
		), new String(decodeXor(""), StandardCharsets.UTF_8), new String(
			decodeXor(""), StandardCharsets.UTF_8
		),
		new String(decodeXor(""), StandardCharsets.UTF_8), new String(
			decodeXor(""), StandardCharsets.UTF_8
		), new String(decodeXor(""), StandardCharsets.UTF_8), new String(
			decodeXor(""), StandardCharsets.UTF_8
		),
		new String(decodeXor(""), StandardCharsets.UTF_8), new String(
			decodeXor(""), StandardCharsets.UTF_8
		), new String(decodeXor(""), StandardCharsets.UTF_8), new String(
			decodeXor(""), StandardCharsets.UTF_8
		),
		new String(decodeXor(""), StandardCharsets.UTF_8), new String(
			decodeXor(""), StandardCharsets.UTF_8
		), new String(
			decodeXor(""), StandardCharsets.UTF_8
		), new String(decodeXor(""), StandardCharsets.UTF_8),
		new String(decodeXor(""), StandardCharsets.UTF_8), new String(
			decodeXor(""), StandardCharsets.UTF_8
		), new String(decodeXor(""), StandardCharsets.UTF_8),
		new String(decodeXor(""), StandardCharsets.UTF_8), new String(
			decodeXor(""), StandardCharsets.UTF_8
		), new String(decodeXor(""), StandardCharsets.UTF_8)
	};
	private static double scratchValue;
	private static double spareValue;

	@Override
	public MovementDomain domain() {
		return MovementDomain.GROUND_AIR;
	}

	@Override
	public boolean accepts(Player player, PlayerData data, PlayerInput snapshot, PlayerState2 state) {
		boolean accepted;
		if (data != null) {
			if (data.isBedrockPlayer()) {
				accepted = true;
				return accepted;
			}
		}

		accepted = false;
		return accepted;
	}

	@Override
	public MoveCheckResult predict(Player player, PlayerData data, Location from, Location to, PlayerState2 before) {
		MoveCheckResult result = GlidePredictor.predict(player, data, from, to, before, GlidePredictor.GlideMode.GROUND);
		if (result == null) {
			return result;
		} else if (result.isUnprotected()) {
			return result;
		} else if (data == null) {
			return result;
		} else {
			double epsilon = computeEpsilon(player, from, to);

			if (epsilon <= 0.0) {
				return result;
			} else {
				if (data.uncertainty() != null) {
					MovementUncertainty tracker = data.uncertainty();

					String[] strings = encodedStrings;

					tracker.add(
						strings[0],
						epsilon * Double.longBitsToDouble(0xda271bca5e4c9d4eL ^ 0xe5c3d70692805183L),
						encodedStrings[1]
					);
					tracker = data.uncertainty();

					strings = encodedStrings;

					String label = strings[2];

					strings = encodedStrings;

					tracker.add(label, epsilon, strings[1]);
				}

				double toleranceUsed = result.toleranceUsed();

				double expandedTol = toleranceUsed + epsilon;

				data.setBuffer(encodedStrings[3], epsilon);
				return new MoveCheckResult(
					result.deviation(),
					expandedTol,
					result.mode(),
					Math.max(result.uncertainty(), expandedTol),
					result.worldKnown(),
					result.predictedDx(),
					result.predictedDy(),
					result.predictedDz(),
					result.unprotectedDomain()
				);
			}
		}
	}

	private static double computeEpsilon(Player player, Location from, Location to) {
		double defaultEpsilon = Double.longBitsToDouble(0x83af4e784a1d41c7L ^ 0xbc27dd0cf6773f3dL);

		double epsilon = defaultEpsilon;
		if (player == null) {
			return epsilon;
		} else {
			Location probe = to != null ? to : (from != null ? from : player.getLocation());
			if (probe != null) {
				if (probe.getWorld() != null) {
					try {
						int complexHits = 0;

						int dx = -1;

						// Count the complex blocks in the 3x3x3 area around the probe location.
						while (true) {
							if (dx > 1) {
								if (complexHits > 0) {
									double maxEpsilon = Double.longBitsToDouble(0x396fa9dd102c01f4L ^ 0x6c38128d2a35dddL);
									double baseEpsilon = Double.longBitsToDouble(0x87001514ad312cdL ^ 0x37f89225f6b96c37L);
									double hitEpsilon = (double)complexHits;

									hitEpsilon *= Double.longBitsToDouble(0xc70aae0dfa834f21L ^ 0xf8723d7946e931dbL);

									double capped = Math.min(maxEpsilon, baseEpsilon + hitEpsilon);

									epsilon = capped;
								}

								return epsilon;
							}

							int dz = -1;

							while (dz <= 1) {
								int dy = -1;

								while (true) {
									if (dy > 1) {
										dz++;
										break;
									}

									Location location = probe.clone();

									double offsetX = dx * Double.longBitsToDouble(0x770fcb78b13881deL ^ 0x48d9ad1ed75ee7b8L);

									double offsetY = (double)dy;

									offsetY *= Double.longBitsToDouble(0x865afb308a4c707fL ^ 0xb98637fc4680bcb2L);

									double offsetZ = (double)dz;

									Block block = location.add(
										offsetX,
										offsetY,
										offsetZ * Double.longBitsToDouble(0xf1d3b29aa79a26d1L ^ 0xce05d4fcc1fc40b7L)
									).getBlock();
									if (isComplexBlock(block.getType())) {
										complexHits++;
									}

									dy++;
								}
							}

							dx++;
						}
					} catch (Throwable ignored) {
						epsilon = Double.longBitsToDouble(0xba824887728d4256L ^ 0x850adbf3cee73cacL);
						return epsilon;
					}
				}
			}

			return epsilon;
		}
	}

	private static boolean isComplexBlock(Material type) {
		if (type == null) {
			return false;
		} else if (type.isAir()) {
			return false;
		} else {
			String name = type.name();
			if (!name.contains(encodedStrings[4])
				&& !name.contains(encodedStrings[5])
				&& !name.contains(encodedStrings[6])) {
				if (name.contains(encodedStrings[7]) || name.contains(encodedStrings[8])) {
					return true;
				} else {
					String[] strings = encodedStrings;

					if (name.contains(strings[9]) || name.contains(encodedStrings[10])) {
						return true;
					} else {
						if (name.contains(encodedStrings[11])
							|| name.contains(encodedStrings[12])
							|| name.contains(encodedStrings[13])) {
							return true;
						} else {
							if (name.contains(encodedStrings[14])) {
								return true;
							} else {
								if (name.contains(encodedStrings[15])) {
									return true;
								} else {
									if (name.contains(encodedStrings[16])) {
										return true;
									} else {
										if (name.contains(encodedStrings[17])) {
											return true;
										} else {
											strings = encodedStrings;

											if (name.contains(strings[18])) {
												return true;
											} else {
												if (name.contains(encodedStrings[19])) {
													return true;
												} else {
													if (name.contains(encodedStrings[20])) {
														return true;
													} else {
														strings = encodedStrings;
														if (name.contains(strings[21])
															|| name.contains(encodedStrings[22])) {
															return true;
														} else {
															strings = encodedStrings;

															if (name.contains(strings[23])) {
																return true;
															} else {
																if (name.contains(encodedStrings[24])) {
																	return true;
																} else {
																	strings = encodedStrings;

																	return name.contains(strings[25]);
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			} else {
				return true;
			}
		}
	}

	// Base64-decodes and XORs with a 16-byte key derived from a linear congruential generator.
	private static byte[] decodeXor(String encoded) {
		byte[] bytes = Base64.getDecoder().decode(encoded);
		int length = bytes.length;
		byte[] key = new byte[16];
		int state = 1968595919;

		for (int keyIndex = 0; keyIndex < 16; keyIndex++) {
			state = state * 1103515245 + 12345;
			key[keyIndex] = (byte)(state >>> 24);
		}

		for (int index = 0; index < length; index++) {
			bytes[index] = (byte)(bytes[index] ^ key[index % 16]);
		}

		return bytes;
	}
}
