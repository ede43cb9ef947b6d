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
		int seed = (int)System.nanoTime();
		boolean accepted;
		if (data != null) {
			if (((seed ^ seed >>> 4) & 1) != 0) {
				int noise = 29 * 29 - 841;
			} else {
				int noise = 56 % 2 - 0;
			}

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
		int seed = (int)System.nanoTime();
		int noise;
		if (((seed ^ seed >>> 11) & 1) != 0) {
			noise = 31 + 0;
			noise = 6 * 6 - 36;
		} else {
			noise = 39 % 9 - 3;
		}

		noise = 1 - 14;
		if (((seed ^ seed >>> 4) & 1) != 0) {
			noise = 23 * 23 - 529;
		} else {
			noise = 27 % 6 - 3;
		}

		MoveCheckResult result = GlidePredictor.predict(player, data, from, to, before, GlidePredictor.GlideMode.GROUND);
		if (result == null) {
			return result;
		} else if (result.isUnprotected()) {
			return result;
		} else if (data == null) {
			return result;
		} else {
			if (((seed ^ seed >>> 8) & 1) != 0) {
				noise = 34 * 34 - 1156;
			} else {
				noise = 23 % 6 - 5;
			}

			double epsilon = computeEpsilon(player, from, to);
			if (((seed ^ seed >>> 15) & 1) != 0) {
				noise = 19 + 25;
				noise = 5 * 5 - 25;
			} else {
				noise = 24 % 4 - 0;
			}

			if (((seed ^ seed >>> 3) & 1) != 0) {
				noise = 37 * 37 - 1369;
			} else {
				noise = 80 % 3 - 2;
			}

			if (epsilon <= 0.0) {
				return result;
			} else {
				if (((seed ^ seed >>> 9) & 1) != 0) {
					noise = 64 & 68;
					noise = 32 * 32 - 1024;
				} else {
					noise = 40 % 4 - 0;
				}

				if (data.uncertainty() != null) {
					MovementUncertainty tracker = data.uncertainty();
					if (((seed ^ seed >>> 12) & 1) != 0) {
						noise = 30 * 30 - 900;
					} else {
						noise = 73 % 7 - 3;
					}

					String[] strings = encodedStrings;
					if (((seed ^ seed >>> 10) & 1) != 0) {
						noise = 12 * 12 - 144;
					} else {
						noise = 26 - 18;
						noise = 56 % 7 - 0;
					}

					tracker.add(
						strings[0],
						epsilon * Double.longBitsToDouble(0xda271bca5e4c9d4eL ^ 0xe5c3d70692805183L),
						encodedStrings[1]
					);
					tracker = data.uncertainty();
					noise = 27 << 0;
					noise = 15 + 18;
					if (((seed ^ seed >>> 12) & 1) != 0) {
						noise = 30 * 30 - 900;
					} else {
						int spare = 46 % 4;
						noise = 0 - 5;
						noise = spare - 2;
					}

					strings = encodedStrings;
					noise = 0x2c | 0x73;
					if (((seed ^ seed >>> 11) & 1) != 0) {
						noise = 9 * 9 - 81;
					} else {
						noise = 31 % 5 - 1;
					}

					String label = strings[2];
					if (((seed ^ seed >>> 7) & 1) != 0) {
						noise = 10 * 10 - 100;
					} else {
						noise = 68 % 3 - 2;
					}

					noise = 103 | -30;
					if (((seed ^ seed >>> 11) & 1) != 0) {
						noise = 6 * 6 - 36;
					} else {
						noise = 73 % 4 - 1;
					}

					strings = encodedStrings;
					if (((seed ^ seed >>> 9) & 1) != 0) {
						noise = 23 * 23 - 529;
					} else {
						noise = 30 + 7;
						noise = 70 % 4 - 2;
					}

					tracker.add(label, epsilon, strings[1]);
				}

				double toleranceUsed = result.toleranceUsed();
				noise = 30 + 22;
				if (((seed ^ seed >>> 11) & 1) != 0) {
					noise = 32 * 32 - 1024;
				} else {
					noise = 60 % 6 - 0;
				}

				double expandedTol = toleranceUsed + epsilon;
				noise = 6 + 0;
				if (((seed ^ seed >>> 12) & 1) != 0) {
					noise = 14 * 14 - 196;
				} else {
					noise = 48 % 5 - 3;
				}

				noise = 12 + 19;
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
		long nanoTime = System.nanoTime();
		int noise = ~14 & ~110;
		int seed = (int)nanoTime;
		noise = ~66 & 'I';
		double defaultEpsilon = Double.longBitsToDouble(0x83af4e784a1d41c7L ^ 0xbc27dd0cf6773f3dL);
		if (((seed ^ seed >>> 13) & 1) != 0) {
			noise = 3 * 3 - 9;
		} else {
			noise = 23 % 5 - 3;
		}

		double epsilon = defaultEpsilon;
		if (player == null) {
			if (((seed ^ seed >>> 13) & 1) != 0) {
				noise = 7 * 7 - 49;
			} else {
				noise = 75 % 8 - 3;
			}

			return epsilon;
		} else {
			Location probe = to != null ? to : (from != null ? from : player.getLocation());
			if (probe != null) {
				noise = 34 >>> 0;
				if (((seed ^ seed >>> 9) & 1) != 0) {
					noise = 9 * 9 - 81;
				} else {
					noise = 8 + 7;
					noise = 63 % 8 - 7;
				}

				if (probe.getWorld() != null) {
					try {
						noise = 6 >>> 2;
						if (((seed ^ seed >>> 11) & 1) != 0) {
							noise = 4 * 4 - 16;
						} else {
							noise = 46 % 3 - 1;
						}

						int complexHits = 0;
						if (((seed ^ seed >>> 15) & 1) != 0) {
							noise = 17 * 17 - 289;
						} else {
							noise = 24 + 25;
							noise = 7 | -104;
							noise = 67 % 3 - 1;
						}

						int dx = -1;

						// Count the complex blocks in the 3x3x3 area around the probe location.
						while (true) {
							noise = 6 + 12;
							if (((seed ^ seed >>> 11) & 1) != 0) {
								noise = 12 * 12 - 144;
							} else {
								noise = 19 % 4 - 3;
							}

							noise = 14 + 13;
							if (((seed ^ seed >>> 10) & 1) != 0) {
								noise = 3 + 27;
								noise = 33 * 33 - 1089;
							} else {
								noise = 52 % 9 - 7;
							}

							if (dx > 1) {
								if (((seed ^ seed >>> 7) & 1) != 0) {
									noise = 35 >>> 0;
									noise = 37 * 37 - 1369;
								} else {
									int spare = 71 % 6;
									noise = 0x78 | 0xffffffd2;
									noise = spare - 5;
								}

								if (complexHits > 0) {
									noise = 8 << 5;
									double maxEpsilon = Double.longBitsToDouble(0x396fa9dd102c01f4L ^ 0x6c38128d2a35dddL);
									double baseEpsilon = Double.longBitsToDouble(0x87001514ad312cdL ^ 0x37f89225f6b96c37L);
									double hitEpsilon = (double)complexHits;
									if (((seed ^ seed >>> 11) & 1) != 0) {
										noise = 14 * 14 - 196;
									} else {
										noise = 55 % 3 - 1;
									}

									noise = 22 - 26;
									if (((seed ^ seed >>> 9) & 1) != 0) {
										noise = 41 * 41 - 1681;
									} else {
										noise = 65 % 2 - 1;
									}

									hitEpsilon *= Double.longBitsToDouble(0xc70aae0dfa834f21L ^ 0xf8723d7946e931dbL);
									if (((seed ^ seed >>> 14) & 1) != 0) {
										noise = 3 * 3 - 9;
									} else {
										noise = 26 % 3 - 2;
									}

									noise = 39 >>> 0;
									double capped = Math.min(maxEpsilon, baseEpsilon + hitEpsilon);
									if (((seed ^ seed >>> 1) & 1) != 0) {
										noise = 124 | 15;
										noise = 10 * 10 - 100;
									} else {
										noise = 77 % 5 - 2;
									}

									epsilon = capped;
								}

								return epsilon;
							}

							int dz = -1;

							while (dz <= 1) {
								int dy = -1;

								while (true) {
									if (((seed ^ seed >>> 8) & 1) != 0) {
										noise = 18 * 18 - 324;
									} else {
										noise = 21 << 3;
										noise = 48 % 8 - 0;
									}

									if (dy > 1) {
										dz++;
										break;
									}

									if (((seed ^ seed >>> 2) & 1) != 0) {
										noise = 35 << 0;
										noise = 30 * 30 - 900;
									} else {
										noise = 68 % 3 - 2;
									}

									Location location = probe.clone();
									noise = 4 >>> 2;
									if (((seed ^ seed >>> 11) & 1) != 0) {
										noise = 15 * 15 - 225;
									} else {
										noise = 54 % 5 - 4;
									}

									if (((seed ^ seed >>> 3) & 1) != 0) {
										noise = 49 >>> 2;
										noise = 39 * 39 - 1521;
									} else {
										noise = ~0x10 & ~0x39;
										noise = 75 % 8 - 3;
									}

									double offsetX = dx * Double.longBitsToDouble(0x770fcb78b13881deL ^ 0x48d9ad1ed75ee7b8L);
									if (((seed ^ seed >>> 10) & 1) != 0) {
										noise = 8 * 8 - 64;
									} else {
										noise = 81 % 4 - 1;
									}

									double offsetY = (double)dy;
									if (((seed ^ seed >>> 11) & 1) != 0) {
										noise = 9 >>> 6;
										noise = 31 * 31 - 961;
									} else {
										noise = 0xffffff87 ^ 0xffffffbc;
										int spare = 31 % 6;
										noise = ~0xd & 0x25;
										noise = 0xffffff82 | 0x38;
										noise = spare - 1;
									}

									noise = ~0x39 & ~0x54;
									offsetY *= Double.longBitsToDouble(0x865afb308a4c707fL ^ 0xb98637fc4680bcb2L);
									noise = 20 >>> 5;
									if (((seed ^ seed >>> 13) & 1) != 0) {
										noise = 15 >>> 2;
										noise = 4 * 4 - 16;
									} else {
										noise = 58 % 9 - 4;
									}

									double offsetZ = (double)dz;
									if (((seed ^ seed >>> 13) & 1) != 0) {
										noise = 9 * 9 - 81;
									} else {
										noise = ~0x49 & 0x22;
										noise = 34 % 8 - 2;
									}

									noise = 2 - 24;
									noise = 0xfffffffb | 0x52;
									if (((seed ^ seed >>> 12) & 1) != 0) {
										noise = 28 * 28 - 784;
									} else {
										noise = 80 % 5 - 0;
									}

									Block block = location.add(
										offsetX,
										offsetY,
										offsetZ * Double.longBitsToDouble(0xf1d3b29aa79a26d1L ^ 0xce05d4fcc1fc40b7L)
									).getBlock();
									noise = 21 - 19;
									if (isComplexBlock(block.getType())) {
										complexHits++;
									}

									if (((seed ^ seed >>> 3) & 1) != 0) {
										noise = 0xffffffb6 | 0xffffffa4;
										noise = 35 * 35 - 1225;
									} else {
										noise = 81 % 6 - 3;
									}

									dy++;
								}
							}

							noise = 0x25 ^ 0xffffffd5;
							if (((seed ^ seed >>> 14) & 1) != 0) {
								noise = 35 * 35 - 1225;
							} else {
								noise = 59 % 7 - 3;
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
		int seed = (int)System.nanoTime();
		int noise;
		if (type == null) {
			noise = 1 + 0;
			noise = 17 - 29;
			if (((seed ^ seed >>> 11) & 1) != 0) {
				noise = 8 * 8 - 64;
			} else {
				noise = 16 % 9 - 7;
			}

			return false;
		} else if (type.isAir()) {
			return false;
		} else {
			String name = type.name();
			if (!name.contains(encodedStrings[4])
				&& !name.contains(encodedStrings[5])
				&& !name.contains(encodedStrings[6])) {
				if (((seed ^ seed >>> 7) & 1) != 0) {
					noise = 27 * 27 - 729;
				} else {
					noise = 43 % 4 - 3;
				}

				if (name.contains(encodedStrings[7]) || name.contains(encodedStrings[8])) {
					return true;
				} else {
					if (((seed ^ seed >>> 8) & 1) != 0) {
						noise = 41 * 41 - 1681;
					} else {
						noise = 32 % 7 - 4;
					}

					String[] strings = encodedStrings;
					noise = 7 + 8;
					if (((seed ^ seed >>> 6) & 1) != 0) {
						noise = 8 - 22;
						noise = 5 - 30;
						noise = 33 * 33 - 1089;
					} else {
						noise = 55 % 4 - 3;
					}

					noise = 18 >>> 0;
					noise = 99 & 74;
					if (((seed ^ seed >>> 15) & 1) != 0) {
						noise = 21 * 21 - 441;
					} else {
						int spare = 60 % 9;
						noise = 61 >>> 7;
						noise = spare - 6;
					}

					if (name.contains(strings[9]) || name.contains(encodedStrings[10])) {
						return true;
					} else {
						noise = 91 | -105;
						if (name.contains(encodedStrings[11])
							|| name.contains(encodedStrings[12])
							|| name.contains(encodedStrings[13])) {
							return true;
						} else {
							if (((seed ^ seed >>> 13) & 1) != 0) {
								noise = 21 * 21 - 441;
							} else {
								noise = 37 % 8 - 5;
							}

							if (name.contains(encodedStrings[14])) {
								return true;
							} else {
								if (((seed ^ seed >>> 11) & 1) != 0) {
									noise = 24 * 24 - 576;
								} else {
									int spare = 44 % 3;
									noise = 18 + 28;
									noise = spare - 2;
								}

								if (((seed ^ seed >>> 8) & 1) != 0) {
									noise = 41 * 41 - 1681;
								} else {
									noise = 39 % 8 - 7;
								}

								if (name.contains(encodedStrings[15])) {
									return true;
								} else {
									if (((seed ^ seed >>> 4) & 1) != 0) {
										noise = 36 * 36 - 1296;
									} else {
										noise = 68 % 3 - 2;
									}

									noise = 2 ^ -54;
									noise = 15 + 22;
									if (((seed ^ seed >>> 9) & 1) != 0) {
										noise = 36 * 36 - 1296;
									} else {
										noise = 56 % 9 - 2;
									}

									if (name.contains(encodedStrings[16])) {
										return true;
									} else {
										if (((seed ^ seed >>> 16) & 1) != 0) {
											noise = 26 * 26 - 676;
										} else {
											noise = 36 % 5 - 1;
										}

										if (name.contains(encodedStrings[17])) {
											return true;
										} else {
											if (((seed ^ seed >>> 7) & 1) != 0) {
												noise = 28 * 28 - 784;
											} else {
												noise = 21 % 5 - 1;
											}

											strings = encodedStrings;
											if (((seed ^ seed >>> 7) & 1) != 0) {
												noise = 3 << 1;
												noise = 23 * 23 - 529;
											} else {
												noise = 36 % 2 - 0;
											}

											if (name.contains(strings[18])) {
												return true;
											} else {
												if (((seed ^ seed >>> 13) & 1) != 0) {
													noise = 34 * 34 - 1156;
												} else {
													noise = 47 % 6 - 5;
												}

												if (name.contains(encodedStrings[19])) {
													return true;
												} else {
													noise = 31 - 17;
													noise = 0xffffffe1 | 0x4b;
													if (((seed ^ seed >>> 4) & 1) != 0) {
														noise = 42 * 42 - 1764;
													} else {
														noise = 36 >>> 3;
														noise = 35 % 5 - 0;
													}

													if (name.contains(encodedStrings[20])) {
														return true;
													} else {
														strings = encodedStrings;
														noise = 15 << 5;
														if (name.contains(strings[21])
															|| name.contains(encodedStrings[22])) {
															return true;
														} else {
															if (((seed ^ seed >>> 2) & 1) != 0) {
																noise = 3 * 3 - 9;
															} else {
																noise = 30 % 2 - 0;
															}

															strings = encodedStrings;
															noise = 20 + 26;
															if (((seed ^ seed >>> 16) & 1) != 0) {
																noise = 28 - 31;
																noise = 18 * 18 - 324;
															} else {
																int spare = 15 % 8;
																noise = 0x11 ^ 0xffffffdd;
																noise = spare - 7;
															}

															if (name.contains(strings[23])) {
																return true;
															} else {
																if (((seed ^ seed >>> 13) & 1) != 0) {
																	noise = 4 * 4 - 16;
																} else {
																	noise = 33 % 8 - 1;
																}

																if (name.contains(encodedStrings[24])) {
																	return true;
																} else {
																	strings = encodedStrings;
																	if (((seed ^ seed >>> 13) & 1) != 0) {
																		noise = 1 >>> 7;
																		noise = 33 * 33 - 1089;
																	} else {
																		noise = 20 % 8 - 4;
																	}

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
