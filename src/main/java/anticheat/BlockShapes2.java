package anticheat;

import org.bukkit.Material;

public final class BlockShapes2 {

    /**
     * Maps a material and its block-state text to one packed value built by pack(material id,
     * shape code, extra bits). A null material returns 0 at once. A null state text, or a material
     * for which requiresState is false, packs the inferred shape with extra 0. Otherwise the text
     * is matched against entries of encodedNames to pick a shape code and its flag bits. The
     * checks below run in a fixed order, and a later match overwrites both shape and extra, so the
     * order of the blocks sets their priority. A material whose name matches several keys ends
     * with the result of the last block that matched.
     */
    public static int fromStateText(Material material, String stateText) {
        int entropy = (int) System.nanoTime();
        if (material == null) {
            return 0;
        }
        if (((entropy ^ entropy >>> 4) & 1) != 0) {
            int scratch1 = 24 + 4;
            int scratch2 = 37 >>> 0;
            int scratch3 = 18 * 18 - 324;
        } else {
            int scratch1 = 51 % 9 - 6;
        }
        // The shape inferred from the material alone is the starting point. The state branch may
        // replace it, and it is the final shape whenever state is not read.
        int inferredShape = inferShape(material);
        if (((entropy ^ entropy >>> 12) & 1) != 0) {
            int scratch1 = 19 * 19 - 361;
        } else {
            int scratch1 = 62 % 7 - 6;
        }
        int shape = inferredShape;
        // A null state text skips every keyword check, even for materials that normally need
        // state. The inferred shape is then packed with extra 0.
        if (stateText != null) {
            if (((entropy ^ entropy >>> 7) & 1) != 0) {
                int scratch1 = 41 * 41 - 1681;
            } else {
                int scratch1 = 77 % 9 - 5;
            }
            // Only materials for which requiresState is true read the state text at all. For all
            // others the text is ignored and the code falls through to pack the inferred shape
            // with extra 0.
            if (requiresState(material)) {
                int scratch1 = 0xffffffa3 ^ 0x66;
                int scratch2 = 7 + 30;
                if (((entropy ^ entropy >>> 2) & 1) != 0) {
                    int scratch3 = 19 * 19 - 361;
                } else {
                    int scratch3 = 61 % 2 - 1;
                }
                // Extra stays 0 unless a block below sets it. If no block matches, the packed
                // value carries extra 0 with the shape left by the half-shape check or by
                // inferShape.
                int extra = 0;
                if (((entropy ^ entropy >>> 8) & 1) != 0) {
                    int scratch3 = 27 * 27 - 729;
                } else {
                    int scratch3 = 71 % 7 - 1;
                }
                // Lower-casing uses the JVM default locale. Every text check below runs on this
                // lower-cased copy, while every name check runs on the unchanged enum name.
                String text = stateText.toLowerCase();
                // These tests use contains on the enum constant name, so a key matches any
                // material whose name includes it as a substring. That is why several blocks add
                // explicit exclusions.
                String name = material.name();
                // The shape stays as inferred unless the lower-cased text holds at least one of
                // encodedNames[66] to [70]. If it holds [66] or [67], the shape becomes 2. If it
                // holds none of those but holds one of [68], [69] or [70], the shape becomes 0
                // when [71] is present and 1 when it is not.
                halfShape: {
                    // Entered for shapes 1 and 2 from inferShape, or for names holding
                    // encodedNames[0] or [1]. Every later block can still replace the shape chosen
                    // here.
                    if (shape == 1 || shape == 2 || name.contains(encodedNames[0]) || name.contains(encodedNames[1])) {
                        int scratch3 = 14 << 2;
                        if (!text.contains(encodedNames[66]) && !text.contains(encodedNames[67])) {
                            if (!text.contains(encodedNames[68])) {
                                if (((entropy ^ entropy >>> 15) & 1) != 0) {
                                    int scratch4 = 16 * 16 - 256;
                                } else {
                                    int scratch4 = 50 % 6 - 2;
                                }
                                if (((entropy ^ entropy >>> 6) & 1) != 0) {
                                    int scratch4 = 35 * 35 - 1225;
                                } else {
                                    int scratch4 = 79 % 7;
                                    int scratch5 = 0xc ^ 0xfffffffc;
                                    int scratch6 = scratch4 - 2;
                                }
                                if (!text.contains(encodedNames[69])) {
                                    if (((entropy ^ entropy >>> 10) & 1) != 0) {
                                        int scratch4 = 32 * 32 - 1024;
                                    } else {
                                        int scratch4 = 21 << 3;
                                        int scratch5 = 45 % 2 - 1;
                                    }
                                    if (((entropy ^ entropy >>> 7) & 1) != 0) {
                                        int scratch4 = 35 * 35 - 1225;
                                    } else {
                                        int scratch4 = 45 % 6 - 3;
                                    }
                                    if (((entropy ^ entropy >>> 3) & 1) != 0) {
                                        int scratch4 = 31 * 31 - 961;
                                    } else {
                                        int scratch4 = 81 % 6 - 3;
                                    }
                                    int scratch4 = 46 >>> 3;
                                    if (((entropy ^ entropy >>> 9) & 1) != 0) {
                                        int scratch5 = 10 * 10 - 100;
                                    } else {
                                        int scratch5 = 27 % 4 - 3;
                                    }
                                    if (!text.contains(encodedNames[70])) {
                                        break halfShape;
                                    }
                                }
                            }
                            if (((entropy ^ entropy >>> 9) & 1) != 0) {
                                int scratch4 = 16 * 16 - 256;
                            } else {
                                int scratch4 = 51 % 5 - 1;
                            }
                            if (((entropy ^ entropy >>> 1) & 1) != 0) {
                                int scratch4 = 0x7d ^ 4;
                                int scratch5 = 11 * 11 - 121;
                            } else {
                                int scratch4 = 53 % 4 - 1;
                            }
                            int scratch4 = 0x5d ^ 0x5d;
                            int halfValue;
                            if (text.contains(encodedNames[71])) {
                                int scratch6 = 25 + 10;
                                if (((entropy ^ entropy >>> 13) & 1) != 0) {
                                    int scratch7 = 14 >>> 7;
                                    int scratch8 = 12 * 12 - 144;
                                } else {
                                    int scratch7 = 29 % 5 - 4;
                                }
                                halfValue = 0;
                            } else {
                                if (((entropy ^ entropy >>> 10) & 1) != 0) {
                                    int scratch6 = 32 * 32 - 1024;
                                } else {
                                    int scratch6 = 50 % 5 - 0;
                                }
                                halfValue = 1;
                            }
                            shape = halfValue;
                        } else {
                            shape = 2;
                        }
                    }
                }
                int scratch3 = 3 + 6;
                // Names holding [3] but not [4] take shape 4. Extra then comes entirely from
                // parseLevel, with no keyword flags added.
                if (name.contains(encodedNames[3]) && !name.contains(encodedNames[4])) {
                    shape = 4;
                    int levelBits = parseLevel(text);
                    if (((entropy ^ entropy >>> 4) & 1) != 0) {
                        int scratch4 = 0xffffff80 | 0x39;
                        int scratch5 = 42 * 42 - 1764;
                    } else {
                        int scratch4 = 73 % 9;
                        int scratch5 = 12 + 15;
                        int scratch6 = scratch4 - 1;
                    }
                    extra = levelBits;
                }
                if (((entropy ^ entropy >>> 11) & 1) != 0) {
                    int scratch4 = 17 + 30;
                    int scratch5 = 41 * 41 - 1681;
                } else {
                    int scratch4 = 43 % 9;
                    int scratch5 = 10 + 5;
                    int scratch6 = scratch4 - 7;
                }
                int scratch4 = 57 << 6;
                int scratch5 = 44 << 3;
                if (((entropy ^ entropy >>> 5) & 1) != 0) {
                    int scratch6 = 5 << 6;
                    int scratch7 = 20 >>> 0;
                    int scratch8 = 14 * 14 - 196;
                } else {
                    int scratch6 = 36 % 6 - 0;
                }
                // Names holding [17] take shape 9. Extra is built from classifyKeyword plus the
                // [67] bit.
                if (name.contains(encodedNames[17])) {
                    if (((entropy ^ entropy >>> 7) & 1) != 0) {
                        int scratch6 = 28 * 28 - 784;
                    } else {
                        int scratch6 = 41 << 2;
                        int scratch7 = 57 % 8 - 1;
                    }
                    shape = 9;
                    extra = classifyKeyword(text);
                    // Adding 4 gives the same result as setting bit 2 only while classifyKeyword
                    // leaves that bit clear. For example, a keyword result of 2 with the key
                    // present gives 6.
                    if (text.contains(encodedNames[67])) {
                        extra += 4;
                    }
                }
                if (((entropy ^ entropy >>> 3) & 1) != 0) {
                    int scratch6 = 4 * 4 - 16;
                } else {
                    int scratch6 = 68 % 9;
                    int scratch7 = 17 - 14;
                    int scratch8 = scratch6 - 5;
                }
                if (((entropy ^ entropy >>> 4) & 1) != 0) {
                    int scratch6 = 3 * 3 - 9;
                } else {
                    int scratch6 = 52 % 9 - 7;
                }
                // Names holding [18] take shape 10 or 11. The open state is read from [72], the
                // same key used for the open bit of shape 14.
                if (name.contains(encodedNames[18])) {
                    boolean top = text.contains(encodedNames[67]);
                    int scratch6 = ~0x50 & 0x56;
                    if (((entropy ^ entropy >>> 10) & 1) != 0) {
                        int scratch7 = 0x68 ^ 0x2a;
                        int scratch8 = 3 * 3 - 9;
                    } else {
                        int scratch7 = 32 % 4 - 0;
                    }
                    boolean open = text.contains(encodedNames[72]);
                    // Shape 11 marks the open state and 10 the closed state. Both use the same
                    // extra layout.
                    shape = open ? 11 : 10;
                    int keywordBits = classifyKeyword(text);
                    if (((entropy ^ entropy >>> 5) & 1) != 0) {
                        int scratch7 = 35 * 35 - 1225;
                    } else {
                        int scratch7 = 27 % 7 - 6;
                    }
                    int scratch7 = 59 << 7;
                    // Bit 4 records [67], the same key that selects shape 2 in the half-shape
                    // check above. Any bit 4 in the keyword result stays set whether or not [67]
                    // appears.
                    extra = keywordBits | (top ? 4 : 0);
                }
                // Names holding [39] take shape 14, with the open bit in bit 0.
                if (name.contains(encodedNames[39])) {
                    shape = 14;
                    int scratch6 = 16 - 19;
                    int openBit = text.contains(encodedNames[72]) ? 1 : 0;
                    int scratch8 = 57 >>> 2;
                    int scratch9 = 17 - 20;
                    if (((entropy ^ entropy >>> 2) & 1) != 0) {
                        int scratch10 = 0xffffff9a ^ 0xffffff83;
                        int scratch11 = 12 * 12 - 144;
                    } else {
                        int scratch10 = 0xffffffcc | 0xffffff9e;
                        int scratch11 = 29 % 3 - 2;
                    }
                    extra = openBit;
                    int altBits = classifyAltKeyword(text);
                    int previousExtra = extra;
                    if (((entropy ^ entropy >>> 4) & 1) != 0) {
                        int scratch11 = 9 + 17;
                        int scratch12 = 9 * 9 - 81;
                    } else {
                        int scratch11 = 55 % 3 - 1;
                    }
                    if (((entropy ^ entropy >>> 3) & 1) != 0) {
                        int scratch11 = 41 * 41 - 1681;
                    } else {
                        int scratch11 = 2 + 22;
                        int scratch12 = 57 % 8;
                        int scratch13 = 23 + 24;
                        int scratch14 = scratch12 - 1;
                    }
                    if (((entropy ^ entropy >>> 3) & 1) != 0) {
                        int scratch11 = 21 * 21 - 441;
                    } else {
                        int scratch11 = 71 % 8 - 7;
                    }
                    int lowBits = altBits & 3;
                    if (((entropy ^ entropy >>> 1) & 1) != 0) {
                        int scratch12 = 8 << 4;
                        int scratch13 = 8 * 8 - 64;
                    } else {
                        int scratch12 = 43 % 4 - 3;
                    }
                    // Only the low two bits of the alternate keyword result are kept, and they
                    // move up one place above the open bit. For example, altBits 7 with the text
                    // open gives 1 | (3 << 1) = 7, and altBits 2 closed gives 4. The extra value
                    // here therefore stays within 0 to 7.
                    int shiftedBits = lowBits << 1;
                    if (((entropy ^ entropy >>> 13) & 1) != 0) {
                        int scratch13 = 8 * 8 - 64;
                    } else {
                        int scratch13 = 23 % 9 - 5;
                    }
                    int combined = previousExtra | shiftedBits;
                    if (((entropy ^ entropy >>> 14) & 1) != 0) {
                        int scratch14 = 8 * 8 - 64;
                    } else {
                        int scratch14 = 80 % 7 - 3;
                    }
                    extra = combined;
                }
                shape8: {
                    if (shape != 8) {
                        if (((entropy ^ entropy >>> 16) & 1) != 0) {
                            int scratch6 = 31 * 31 - 961;
                        } else {
                            int scratch6 = 56 % 2 - 0;
                        }
                        // A name holding encodedNames[39] has already been given shape 14 above.
                        // It is kept out of this block even though its name may also hold [16].
                        // The block is still entered when the shape is already 8, even if the name
                        // does not hold [16].
                        if (!name.contains(encodedNames[16]) || name.contains(encodedNames[39])) {
                            break shape8;
                        }
                    }
                    if (((entropy ^ entropy >>> 8) & 1) != 0) {
                        int scratch6 = 33 * 33 - 1089;
                    } else {
                        int scratch6 = 50 % 3 - 2;
                    }
                    shape = 8;
                    int scratch6 = 0x6c & 0x19;
                    if (((entropy ^ entropy >>> 11) & 1) != 0) {
                        int scratch7 = 31 * 31 - 961;
                    } else {
                        int scratch7 = 61 % 8 - 5;
                    }
                    int flag2;
                    if (text.contains(encodedNames[73])) {
                        flag2 = 2;
                    } else {
                        if (((entropy ^ entropy >>> 8) & 1) != 0) {
                            int scratch8 = 13 * 13 - 169;
                        } else {
                            int scratch8 = 67 % 7;
                            int scratch9 = 23 - 28;
                            int scratch10 = scratch8 - 4;
                        }
                        flag2 = 0;
                    }
                    int scratch8 = 0xfffffff8 ^ 0xffffffa2;
                    if (((entropy ^ entropy >>> 7) & 1) != 0) {
                        int scratch9 = 17 * 17 - 289;
                    } else {
                        int scratch9 = 0x27 | 0xfffffff6;
                        int scratch10 = 50 % 7 - 1;
                    }
                    if (((entropy ^ entropy >>> 7) & 1) != 0) {
                        int scratch9 = 27 * 27 - 729;
                    } else {
                        int scratch9 = 47 % 4 - 3;
                    }
                    int flag4;
                    if (text.contains(encodedNames[74])) {
                        flag4 = 4;
                    } else {
                        int scratch10 = 0x4f | 0xffffff8f;
                        if (((entropy ^ entropy >>> 2) & 1) != 0) {
                            int scratch11 = 13 * 13 - 169;
                        } else {
                            int scratch11 = 80 % 4 - 0;
                        }
                        flag4 = 0;
                    }
                    int lowFlags = flag2 | flag4;
                    int scratch11 = 0xffffff8a ^ 0xfffffffb;
                    if (((entropy ^ entropy >>> 4) & 1) != 0) {
                        int scratch12 = 32 * 32 - 1024;
                    } else {
                        int scratch12 = 0x6c ^ 0x1a;
                        int scratch13 = 19 % 8 - 3;
                    }
                    if (((entropy ^ entropy >>> 5) & 1) != 0) {
                        int scratch12 = 40 * 40 - 1600;
                    } else {
                        int scratch12 = 71 % 2 - 1;
                    }
                    int scratch12 = 17 << 7;
                    int scratch13 = 63 >>> 3;
                    if (((entropy ^ entropy >>> 15) & 1) != 0) {
                        int scratch14 = 37 * 37 - 1369;
                    } else {
                        int scratch14 = 40 << 3;
                        int scratch15 = 51 % 5 - 1;
                    }
                    int flag8;
                    if (text.contains(encodedNames[75])) {
                        flag8 = 8;
                    } else {
                        int scratch15 = 21 - 22;
                        if (((entropy ^ entropy >>> 7) & 1) != 0) {
                            int scratch16 = 16 * 16 - 256;
                        } else {
                            int scratch16 = 34 % 5 - 4;
                        }
                        flag8 = 0;
                    }
                    int midFlags = lowFlags | flag8;
                    int scratch16 = 33 >>> 6;
                    int scratch17 = 0xffffffe9 | 0x78;
                    if (((entropy ^ entropy >>> 11) & 1) != 0) {
                        int scratch18 = 30 * 30 - 900;
                    } else {
                        int scratch18 = 53 % 8 - 5;
                    }
                    int scratch18 = 0xffffffcd | 0xffffffa8;
                    if (((entropy ^ entropy >>> 2) & 1) != 0) {
                        int scratch19 = 20 * 20 - 400;
                    } else {
                        int scratch19 = 32 % 2 - 0;
                    }
                    // Shape 8 uses bits 2, 4, 8 and 16 and never bit 1. For example, text holding
                    // [73] and [76] gives extra 18, and the largest value is 30.
                    extra = midFlags | (text.contains(encodedNames[76]) ? 16 : 0);
                }
                if (((entropy ^ entropy >>> 12) & 1) != 0) {
                    int scratch6 = 7 << 5;
                    int scratch7 = 25 - 12;
                    int scratch8 = 15 * 15 - 225;
                } else {
                    int scratch6 = 69 % 2 - 1;
                }
                shape38: {
                    // Shape 38 applies to names holding [27] or [28], whatever shape was chosen
                    // before.
                    if (!name.contains(encodedNames[27])) {
                        if (((entropy ^ entropy >>> 14) & 1) != 0) {
                            int scratch6 = 2 - 29;
                            int scratch7 = 30 * 30 - 900;
                        } else {
                            int scratch6 = 20 % 6;
                            int scratch7 = 59 >>> 0;
                            int scratch8 = scratch6 - 2;
                        }
                        if (!name.contains(encodedNames[28])) {
                            break shape38;
                        }
                    }
                    if (((entropy ^ entropy >>> 8) & 1) != 0) {
                        int scratch6 = 23 * 23 - 529;
                    } else {
                        int scratch6 = 38 % 4;
                        int scratch7 = 0xffffff87 | 0xffffffda;
                        int scratch8 = scratch6 - 2;
                    }
                    int scratch6 = 12 << 7;
                    shape = 38;
                    int scratch7 = 2 << 3;
                    if (((entropy ^ entropy >>> 10) & 1) != 0) {
                        int scratch8 = 18 * 18 - 324;
                    } else {
                        int scratch8 = 0x44 | 0x37;
                        int scratch9 = 39 % 4;
                        int scratch10 = 39 << 4;
                        int scratch11 = scratch9 - 3;
                    }
                    int flag2 = text.contains(encodedNames[73]) ? 2 : 0;
                    if (((entropy ^ entropy >>> 8) & 1) != 0) {
                        int scratch9 = 51 >>> 1;
                        int scratch10 = 14 * 14 - 196;
                    } else {
                        int scratch9 = 28 % 8 - 4;
                    }
                    int lowFlags = flag2 | (text.contains(encodedNames[74]) ? 4 : 0);
                    if (((entropy ^ entropy >>> 11) & 1) != 0) {
                        int scratch10 = 1 - 27;
                        int scratch11 = 14 * 14 - 196;
                    } else {
                        int scratch10 = 63 >>> 6;
                        int scratch11 = 43 % 8 - 3;
                    }
                    int flag8;
                    if (text.contains(encodedNames[75])) {
                        flag8 = 8;
                    } else {
                        if (((entropy ^ entropy >>> 5) & 1) != 0) {
                            int scratch11 = 0xffffff8c ^ 0x53;
                            int scratch12 = 24 * 24 - 576;
                        } else {
                            int scratch11 = 48 % 6;
                            int scratch12 = ~0x1f & 0x47;
                            int scratch13 = scratch11 - 0;
                        }
                        flag8 = 0;
                    }
                    int midFlags = lowFlags | flag8;
                    int flag16;
                    if (text.contains(encodedNames[76])) {
                        flag16 = 16;
                    } else {
                        int scratch13 = 16 >>> 4;
                        if (((entropy ^ entropy >>> 9) & 1) != 0) {
                            int scratch14 = 42 * 42 - 1764;
                        } else {
                            int scratch14 = 84 % 2 - 0;
                        }
                        flag16 = 0;
                    }
                    if (((entropy ^ entropy >>> 16) & 1) != 0) {
                        int scratch13 = 9 * 9 - 81;
                    } else {
                        int scratch13 = 30 % 8 - 6;
                    }
                    // Shape 38 uses the same keywords and bit positions as shape 8, so the two
                    // decode the same way. Text holding [74] and [75] gives 12.
                    extra = midFlags | flag16;
                }
                if (((entropy ^ entropy >>> 8) & 1) != 0) {
                    int scratch6 = 0x36 ^ 0xffffff8e;
                    int scratch7 = 23 * 23 - 529;
                } else {
                    int scratch6 = 30 % 5 - 0;
                }
                // Names holding [30] as well as [29] skip this block and keep the shape set by the
                // earlier blocks.
                if (name.contains(encodedNames[29])) {
                    if (((entropy ^ entropy >>> 2) & 1) != 0) {
                        int scratch6 = 24 * 24 - 576;
                    } else {
                        int scratch6 = 67 % 7 - 4;
                    }
                    if (!name.contains(encodedNames[30])) {
                        int scratch6 = 21 + 14;
                        if (((entropy ^ entropy >>> 16) & 1) != 0) {
                            int scratch7 = 9 - 3;
                            int scratch8 = 25 * 25 - 625;
                        } else {
                            int scratch7 = 0x72 & 0x7a;
                            int scratch8 = 74 % 8 - 2;
                        }
                        int scratch7 = 13 + 13;
                        shape = 39;
                        extra = classifyAltKeyword(text);
                        int scratch8 = 16 + 26;
                        int scratch9 = 0xffffffb2 | 0xffffffb4;
                        if (((entropy ^ entropy >>> 4) & 1) != 0) {
                            int scratch10 = 14 * 14 - 196;
                        } else {
                            int scratch10 = 70 % 3 - 1;
                        }
                        int scratch10 = 20 - 2;
                        if (((entropy ^ entropy >>> 16) & 1) != 0) {
                            int scratch11 = 15 * 15 - 225;
                        } else {
                            int scratch11 = 0xffffffa9 ^ 0xffffff87;
                            int scratch12 = 66 % 6 - 0;
                        }
                        if (text.contains(encodedNames[72])) {
                            int scratch11 = 11 + 0;
                            // Bits 0x10 and 0x20 sit above the alternate keyword result. They stay
                            // separate from it only while classifyAltKeyword returns values below
                            // 16.
                            extra |= 0x10;
                        }
                        if (((entropy ^ entropy >>> 11) & 1) != 0) {
                            int scratch11 = 14 * 14 - 196;
                        } else {
                            int scratch11 = 61 % 8;
                            int scratch12 = 31 + 29;
                            int scratch13 = scratch11 - 5;
                        }
                        if (((entropy ^ entropy >>> 11) & 1) != 0) {
                            int scratch11 = 15 * 15 - 225;
                        } else {
                            int scratch11 = 42 % 2 - 0;
                        }
                        if (((entropy ^ entropy >>> 4) & 1) != 0) {
                            int scratch11 = 12 * 12 - 144;
                        } else {
                            int scratch11 = 82 % 6 - 4;
                        }
                        if (text.contains(encodedNames[77])) {
                            int scratch11 = 0xffffffc8 ^ 0x5b;
                            extra |= 0x20;
                        }
                    }
                }
                shape16: {
                    if (shape != 16) {
                        int scratch6 = 46 >>> 1;
                        if (((entropy ^ entropy >>> 10) & 1) != 0) {
                            int scratch7 = 47 << 3;
                            int scratch8 = 0xffffff85 | 0xb;
                            int scratch9 = 12 * 12 - 144;
                        } else {
                            int scratch7 = 64 % 5 - 4;
                        }
                        // Shape 16 is taken when the inferred or earlier shape is already 16.
                        // Otherwise the name must hold encodedNames[9] and none of [10], [11],
                        // [12], [13], [14] or [15]. Because contains matches substrings, these
                        // exclusions keep longer names that include [9] out of this shape.
                        if (!name.contains(encodedNames[9])) {
                            break shape16;
                        }
                        int scratch7 = 5 | 0xffffff88;
                        int scratch8 = 25 + 31;
                        int scratch9 = 0x1e & 0x3b;
                        if (((entropy ^ entropy >>> 7) & 1) != 0) {
                            int scratch10 = 16 * 16 - 256;
                        } else {
                            int scratch10 = 57 % 6 - 3;
                        }
                        int scratch10 = 36 >>> 0;
                        if (((entropy ^ entropy >>> 16) & 1) != 0) {
                            int scratch11 = 18 * 18 - 324;
                        } else {
                            int scratch11 = 45 % 9 - 0;
                        }
                        if (((entropy ^ entropy >>> 6) & 1) != 0) {
                            int scratch11 = 7 >>> 5;
                            int scratch12 = 26 * 26 - 676;
                        } else {
                            int scratch11 = 0xffffff84 ^ 0xffffffe6;
                            int scratch12 = 71 % 7 - 1;
                        }
                        if (name.contains(encodedNames[10])) {
                            break shape16;
                        }
                        int scratch11 = 29 >>> 7;
                        if (((entropy ^ entropy >>> 6) & 1) != 0) {
                            int scratch12 = 22 * 22 - 484;
                        } else {
                            int scratch12 = 51 % 4 - 3;
                        }
                        if (((entropy ^ entropy >>> 15) & 1) != 0) {
                            int scratch12 = 21 * 21 - 441;
                        } else {
                            int scratch12 = 23 % 6 - 5;
                        }
                        int scratch12 = 21 << 5;
                        int scratch13 = 17 >>> 6;
                        if (name.contains(encodedNames[11])) {
                            break shape16;
                        }
                        int scratch14 = 38 << 4;
                        if (((entropy ^ entropy >>> 3) & 1) != 0) {
                            int scratch15 = 24 * 24 - 576;
                        } else {
                            int scratch15 = 15 + 29;
                            int scratch16 = 38 % 5 - 3;
                        }
                        if (name.contains(encodedNames[12]) || name.contains(encodedNames[13])) {
                            break shape16;
                        }
                        if (((entropy ^ entropy >>> 15) & 1) != 0) {
                            int scratch15 = 29 * 29 - 841;
                        } else {
                            int scratch15 = 68 % 7 - 5;
                        }
                        if (name.contains(encodedNames[14])) {
                            break shape16;
                        }
                        if (((entropy ^ entropy >>> 4) & 1) != 0) {
                            int scratch15 = 34 * 34 - 1156;
                        } else {
                            int scratch15 = 36 % 5 - 1;
                        }
                        int scratch15 = ~0x7c & 0x12;
                        int scratch16 = 11 << 4;
                        int scratch17 = 2 + 11;
                        if (((entropy ^ entropy >>> 16) & 1) != 0) {
                            int scratch18 = 0xffffffde | 0x63;
                            int scratch19 = 26 * 26 - 676;
                        } else {
                            int scratch18 = 29 % 6 - 5;
                        }
                        if (name.contains(encodedNames[15])) {
                            break shape16;
                        }
                    }
                    // Each flag below is set by any one of a group of keywords. Bit 1 is [78]. Bit
                    // 2 is [73], [79] or [80]. Bit 4 is [74], [81] or [82]. Bit 8 is [75], [83] or
                    // [84]. Bit 16 is [76], [85] or [86]. The result ranges from 0 to 31. For
                    // example, text holding [79] and [85] gives 18.
                    shape = 16;
                    int flag1 = text.contains(encodedNames[78]) ? 1 : 0;
                    if (((entropy ^ entropy >>> 6) & 1) != 0) {
                        int scratch7 = 39 * 39 - 1521;
                    } else {
                        int scratch7 = 53 % 6 - 5;
                    }
                    if (((entropy ^ entropy >>> 2) & 1) != 0) {
                        int scratch7 = 5 * 5 - 25;
                    } else {
                        int scratch7 = 63 % 7 - 0;
                    }
                    int flag2;
                    flag2Block: {
                        if (!text.contains(encodedNames[73]) && !text.contains(encodedNames[79])) {
                            if (((entropy ^ entropy >>> 11) & 1) != 0) {
                                int scratch8 = 23 * 23 - 529;
                            } else {
                                int scratch8 = 68 % 3 - 2;
                            }
                            if (!text.contains(encodedNames[80])) {
                                if (((entropy ^ entropy >>> 4) & 1) != 0) {
                                    int scratch8 = 15 * 15 - 225;
                                } else {
                                    int scratch8 = 29 % 4;
                                    int scratch9 = 9 - 20;
                                    int scratch10 = scratch8 - 1;
                                }
                                int scratch8 = 4 + 17;
                                flag2 = 0;
                                break flag2Block;
                            }
                        }
                        if (((entropy ^ entropy >>> 2) & 1) != 0) {
                            int scratch8 = 24 * 24 - 576;
                        } else {
                            int scratch8 = 43 % 4 - 3;
                        }
                        flag2 = 2;
                    }
                    if (((entropy ^ entropy >>> 14) & 1) != 0) {
                        int scratch8 = 8 * 8 - 64;
                    } else {
                        int scratch8 = 0x69 | 0x1e;
                        int scratch9 = 80 % 9;
                        int scratch10 = ~0x32 & 0x59;
                        int scratch11 = scratch9 - 8;
                    }
                    int scratch8 = 0xffffffe0 | 0xa;
                    int lowFlags = flag1 | flag2;
                    if (((entropy ^ entropy >>> 8) & 1) != 0) {
                        int scratch10 = 3 * 3 - 9;
                    } else {
                        int scratch10 = 42 % 2 - 0;
                    }
                    int flag4;
                    flag4Block: {
                        if (!text.contains(encodedNames[74])) {
                            int scratch11 = 29 << 0;
                            if (((entropy ^ entropy >>> 2) & 1) != 0) {
                                int scratch12 = ~0x4a & 0x17;
                                int scratch13 = 28 * 28 - 784;
                            } else {
                                int scratch12 = 64 % 8 - 0;
                            }
                            if (!text.contains(encodedNames[81])) {
                                int scratch12 = 0xfffffffe ^ 0x43;
                                int scratch13 = 0x20 ^ 0x5a;
                                if (((entropy ^ entropy >>> 13) & 1) != 0) {
                                    int scratch14 = 38 * 38 - 1444;
                                } else {
                                    int scratch14 = 64 % 5;
                                    int scratch15 = 0xffffffdc ^ 0xfffffff3;
                                    int scratch16 = scratch14 - 4;
                                }
                                if (!text.contains(encodedNames[82])) {
                                    int scratch14 = 35 >>> 5;
                                    flag4 = 0;
                                    break flag4Block;
                                }
                            }
                        }
                        if (((entropy ^ entropy >>> 4) & 1) != 0) {
                            int scratch11 = 12 * 12 - 144;
                        } else {
                            int scratch11 = 27 % 5 - 2;
                        }
                        flag4 = 4;
                    }
                    int scratch11 = 13 + 12;
                    int midFlags = lowFlags | flag4;
                    int scratch13 = 30 << 2;
                    if (((entropy ^ entropy >>> 5) & 1) != 0) {
                        int scratch14 = 15 - 31;
                        int scratch15 = 22 * 22 - 484;
                    } else {
                        int scratch14 = 17 % 3 - 2;
                    }
                    int flag8;
                    if (!text.contains(encodedNames[75]) && !text.contains(encodedNames[83]) && !text.contains(encodedNames[84])) {
                        if (((entropy ^ entropy >>> 12) & 1) != 0) {
                            int scratch15 = 4 * 4 - 16;
                        } else {
                            int scratch15 = 51 % 4 - 3;
                        }
                        flag8 = 0;
                    } else {
                        flag8 = 8;
                    }
                    int highFlags = midFlags | flag8;
                    int scratch16 = 46 >>> 6;
                    if (((entropy ^ entropy >>> 3) & 1) != 0) {
                        int scratch17 = 26 * 26 - 676;
                    } else {
                        int scratch17 = 55 % 8;
                        int scratch18 = 0x68 ^ 0x13;
                        int scratch19 = scratch17 - 7;
                    }
                    int flag16;
                    if (!text.contains(encodedNames[76])) {
                        if (((entropy ^ entropy >>> 12) & 1) != 0) {
                            int scratch18 = 22 >>> 2;
                            int scratch19 = 40 * 40 - 1600;
                        } else {
                            int scratch18 = 19 % 8 - 3;
                        }
                        if (((entropy ^ entropy >>> 1) & 1) != 0) {
                            int scratch18 = 13 * 13 - 169;
                        } else {
                            int scratch18 = 34 % 6 - 4;
                        }
                        if (!text.contains(encodedNames[85])) {
                            int scratch18 = 52 << 0;
                            if (((entropy ^ entropy >>> 12) & 1) != 0) {
                                int scratch19 = 16 * 16 - 256;
                            } else {
                                int scratch19 = 78 % 6 - 0;
                            }
                            int scratch19 = 13 - 21;
                            if (((entropy ^ entropy >>> 14) & 1) != 0) {
                                int scratch20 = 2 << 4;
                                int scratch21 = 10 * 10 - 100;
                            } else {
                                int scratch20 = 7 << 6;
                                int scratch21 = 76 % 6 - 4;
                            }
                            if (!text.contains(encodedNames[86])) {
                                flag16 = 0;
                            } else {
                                flag16 = 16;
                            }
                        } else {
                            flag16 = 16;
                        }
                    } else {
                        flag16 = 16;
                    }
                    if (((entropy ^ entropy >>> 3) & 1) != 0) {
                        int scratch18 = 3 * 3 - 9;
                    } else {
                        int scratch18 = 62 % 7 - 6;
                    }
                    extra = highFlags | flag16;
                }
                // The block is entered when the shape is already 19, even if the name lacks [45].
                shape19: {
                    if (shape != 19) {
                        int scratch6 = 8 - 12;
                        if (((entropy ^ entropy >>> 9) & 1) != 0) {
                            int scratch7 = 23 * 23 - 529;
                        } else {
                            int scratch7 = 56 % 9;
                            int scratch8 = 30 >>> 4;
                            int scratch9 = scratch7 - 2;
                        }
                        if (!name.contains(encodedNames[45])) {
                            break shape19;
                        }
                    }
                    if (((entropy ^ entropy >>> 14) & 1) != 0) {
                        int scratch6 = 29 * 29 - 841;
                    } else {
                        int scratch6 = 62 % 6 - 2;
                    }
                    shape = 19;
                    // Shape 19 takes extra straight from classifyKeyword. Any flags set by earlier
                    // blocks are replaced.
                    extra = classifyKeyword(text);
                }
                int currentShape = shape;
                int scratch7 = 23 << 0;
                if (((entropy ^ entropy >>> 12) & 1) != 0) {
                    int scratch8 = 18 - 12;
                    int scratch9 = 20 * 20 - 400;
                } else {
                    int scratch8 = 69 % 8 - 5;
                }
                // This uses the shape as it stood before this block. An inferred or earlier shape
                // of 24 is kept, and its extra is rebuilt from [87] alone.
                if (currentShape == 24 || name.contains(encodedNames[51])) {
                    if (((entropy ^ entropy >>> 1) & 1) != 0) {
                        int scratch8 = 18 * 18 - 324;
                    } else {
                        int scratch8 = 0x36 | 0x6b;
                        int scratch9 = 64 % 2 - 0;
                    }
                    if (((entropy ^ entropy >>> 3) & 1) != 0) {
                        int scratch8 = 60 << 0;
                        int scratch9 = 3 * 3 - 9;
                    } else {
                        int scratch8 = 64 % 4 - 0;
                    }
                    shape = 24;
                    if (((entropy ^ entropy >>> 6) & 1) != 0) {
                        int scratch8 = ~0x28 & 0x52;
                        int scratch9 = 10 * 10 - 100;
                    } else {
                        int scratch8 = 31 % 2 - 1;
                    }
                    if (((entropy ^ entropy >>> 7) & 1) != 0) {
                        int scratch8 = 34 << 6;
                        int scratch9 = 15 * 15 - 225;
                    } else {
                        int scratch8 = 51 % 2 - 1;
                    }
                    // Any flags from earlier blocks are replaced here. Extra is only ever 0 or 1
                    // for shape 24.
                    extra = text.contains(encodedNames[87]) ? 1 : 0;
                }
                int scratch8 = 0xffffff8b | 0xfffffff7;
                if (((entropy ^ entropy >>> 16) & 1) != 0) {
                    int scratch9 = 37 * 37 - 1369;
                } else {
                    int scratch9 = 31 >>> 3;
                    int scratch10 = 53 % 4 - 1;
                }
                if (name.contains(encodedNames[21])) {
                    if (((entropy ^ entropy >>> 8) & 1) != 0) {
                        int scratch9 = 31 * 31 - 961;
                    } else {
                        int scratch9 = 35 % 6 - 5;
                    }
                    // Names holding both [21] and [13] get shape 34, and other [21] names get 13.
                    // Both share the same extra layout.
                    if (name.contains(encodedNames[13])) {
                        int scratch9 = 0xd | 0x61;
                        if (((entropy ^ entropy >>> 8) & 1) != 0) {
                            int scratch10 = 6 * 6 - 36;
                        } else {
                            int scratch10 = 80 % 5 - 0;
                        }
                        shape = 34;
                    } else {
                        shape = 13;
                    }
                    if (((entropy ^ entropy >>> 16) & 1) != 0) {
                        int scratch9 = 33 * 33 - 1089;
                    } else {
                        int scratch9 = 69 % 5 - 4;
                    }
                    int altBits = classifyAltKeyword(text);
                    if (((entropy ^ entropy >>> 2) & 1) != 0) {
                        int scratch9 = 27 + 2;
                        int scratch10 = 34 * 34 - 1156;
                    } else {
                        int scratch9 = 80 % 2 - 0;
                    }
                    extra = altBits;
                    if (((entropy ^ entropy >>> 14) & 1) != 0) {
                        int scratch9 = 33 * 33 - 1089;
                    } else {
                        int scratch9 = 22 - 31;
                        int scratch10 = 64 % 8 - 0;
                    }
                    // Bit 8 is ORed onto the alternate keyword result. It is set if either [88] or
                    // [89] appears, and is set once even when both appear.
                    if (text.contains(encodedNames[88]) || text.contains(encodedNames[89])) {
                        extra |= 8;
                    }
                }
                if (((entropy ^ entropy >>> 11) & 1) != 0) {
                    int scratch9 = 39 * 39 - 1521;
                } else {
                    int scratch9 = 72 % 4 - 0;
                }
                int scratch9 = 0xffffff8d ^ 0x43;
                int scratch10 = 11 + 17;
                // Names holding [22] take shape 32 with only the alternate keyword bits. This runs
                // after the [21] block and replaces its result when a name holds both keys.
                if (name.contains(encodedNames[22])) {
                    shape = 32;
                    extra = classifyAltKeyword(text);
                }
                if (((entropy ^ entropy >>> 10) & 1) != 0) {
                    int scratch11 = 41 >>> 2;
                    int scratch12 = 41 * 41 - 1681;
                } else {
                    int scratch11 = 32 % 5 - 2;
                }
                // Names holding [24] take shape 35. This runs after the [22] block and overrides
                // it when a name holds both keys.
                if (name.contains(encodedNames[24])) {
                    if (((entropy ^ entropy >>> 3) & 1) != 0) {
                        int scratch11 = 15 * 15 - 225;
                    } else {
                        int scratch11 = 55 % 7 - 6;
                    }
                    int scratch11 = 59 >>> 0;
                    shape = 35;
                    extra = classifyAltKeyword(text);
                }
                int scratch11 = 9 + 21;
                if (((entropy ^ entropy >>> 14) & 1) != 0) {
                    int scratch12 = 0xfffffffc | 0x79;
                    int scratch13 = 16 * 16 - 256;
                } else {
                    int scratch12 = 70 % 8;
                    int scratch13 = 1 + 26;
                    int scratch14 = scratch12 - 6;
                }
                shape33: {
                    // Shape 33 applies to names holding [90] or [91]. It does not check the
                    // current shape, so it overrides any earlier block the name also matched.
                    if (!name.contains(encodedNames[90])) {
                        if (((entropy ^ entropy >>> 7) & 1) != 0) {
                            int scratch12 = 4 * 4 - 16;
                        } else {
                            int scratch12 = 46 % 4;
                            int scratch13 = 31 - 21;
                            int scratch14 = scratch12 - 2;
                        }
                        if (!name.contains(encodedNames[91])) {
                            break shape33;
                        }
                    }
                    int scratch12 = 0xffffffd9 ^ 0x63;
                    if (((entropy ^ entropy >>> 3) & 1) != 0) {
                        int scratch13 = 6 * 6 - 36;
                    } else {
                        int scratch13 = 21 % 7 - 0;
                    }
                    shape = 33;
                    if (((entropy ^ entropy >>> 8) & 1) != 0) {
                        int scratch13 = 3 * 3 - 9;
                    } else {
                        int scratch13 = 49 % 2 - 1;
                    }
                    int scratch13 = 33 >>> 2;
                    int scratch14 = 0xfffffff6 | 0xffffffde;
                    if (((entropy ^ entropy >>> 16) & 1) != 0) {
                        int scratch15 = 19 * 19 - 361;
                    } else {
                        int scratch15 = 81 % 8 - 1;
                    }
                    // In this block encodedNames[73] sets bit 1 and [75] sets bit 2. In the shape
                    // 8 and shape 38 blocks the same keys set bits 2 and 8. The same keyword does
                    // not map to the same bit in every shape.
                    int flag1;
                    if (text.contains(encodedNames[73])) {
                        flag1 = 1;
                    } else {
                        if (((entropy ^ entropy >>> 9) & 1) != 0) {
                            int scratch16 = 0xffffffdd | 0xfffffff0;
                            int scratch17 = 11 * 11 - 121;
                        } else {
                            int scratch16 = 28 % 3 - 1;
                        }
                        flag1 = 0;
                    }
                    if (((entropy ^ entropy >>> 16) & 1) != 0) {
                        int scratch16 = 5 * 5 - 25;
                    } else {
                        int scratch16 = 68 % 4 - 0;
                    }
                    int flag2;
                    if (text.contains(encodedNames[75])) {
                        flag2 = 2;
                    } else {
                        if (((entropy ^ entropy >>> 10) & 1) != 0) {
                            int scratch17 = 29 * 29 - 841;
                        } else {
                            int scratch17 = 45 % 8;
                            int scratch18 = 54 << 6;
                            int scratch19 = scratch17 - 5;
                        }
                        flag2 = 0;
                    }
                    int lowFlags = flag1 | flag2;
                    int scratch18 = 54 << 3;
                    int scratch19 = 0x76 ^ 0xfffffff1;
                    if (((entropy ^ entropy >>> 10) & 1) != 0) {
                        int scratch20 = 16 * 16 - 256;
                    } else {
                        int scratch20 = 79 % 6 - 1;
                    }
                    int flag4;
                    if (text.contains(encodedNames[74])) {
                        flag4 = 4;
                    } else {
                        if (((entropy ^ entropy >>> 4) & 1) != 0) {
                            int scratch21 = 27 * 27 - 729;
                        } else {
                            int scratch21 = ~0x1b & ~0x73;
                            int scratch22 = 13 >>> 1;
                            int scratch23 = 76 % 3 - 1;
                        }
                        int scratch21 = 50 << 6;
                        flag4 = 0;
                    }
                    int midFlags = lowFlags | flag4;
                    int flag8;
                    if (text.contains(encodedNames[76])) {
                        int scratch23 = 0xffffffd0 | 0xffffffe9;
                        flag8 = 8;
                    } else {
                        flag8 = 0;
                    }
                    int highFlags = midFlags | flag8;
                    if (((entropy ^ entropy >>> 2) & 1) != 0) {
                        int scratch24 = 21 * 21 - 441;
                    } else {
                        int scratch24 = 21 - 31;
                        int scratch25 = 0x34 ^ 0xffffff87;
                        int scratch26 = 14 + 27;
                        int scratch27 = 37 % 5 - 2;
                    }
                    if (((entropy ^ entropy >>> 9) & 1) != 0) {
                        int scratch24 = 13 - 19;
                        int scratch25 = 10 * 10 - 100;
                    } else {
                        int scratch24 = 32 % 3;
                        int scratch25 = 62 >>> 7;
                        int scratch26 = scratch24 - 2;
                    }
                    int flag16 = text.contains(encodedNames[78]) ? 16 : 0;
                    if (((entropy ^ entropy >>> 9) & 1) != 0) {
                        int scratch25 = 30 * 30 - 900;
                    } else {
                        int scratch25 = 18 % 6 - 0;
                    }
                    int upperFlags = highFlags | flag16;
                    int scratch26 = 20 << 1;
                    if (((entropy ^ entropy >>> 6) & 1) != 0) {
                        int scratch27 = 42 * 42 - 1764;
                    } else {
                        int scratch27 = 75 % 4 - 3;
                    }
                    int scratch27 = 15 + 12;
                    if (((entropy ^ entropy >>> 14) & 1) != 0) {
                        int scratch28 = 5 * 5 - 25;
                    } else {
                        int scratch28 = 62 % 8 - 6;
                    }
                    int flag32;
                    if (text.contains(encodedNames[92])) {
                        if (((entropy ^ entropy >>> 2) & 1) != 0) {
                            int scratch29 = 0x6f | 0x59;
                            int scratch30 = 34 * 34 - 1156;
                        } else {
                            int scratch29 = 50 % 2 - 0;
                        }
                        flag32 = 32;
                    } else {
                        flag32 = 0;
                    }
                    // Flags here are 1 for [73], 2 for [75], 4 for [74], 8 for [76], 16 for [78]
                    // and 32 for [92]. For example, text holding [73] and [92] gives extra 33, and
                    // the largest value is 63.
                    extra = upperFlags | flag32;
                }
                if (((entropy ^ entropy >>> 7) & 1) != 0) {
                    int scratch12 = 42 * 42 - 1764;
                } else {
                    int scratch12 = 71 % 5;
                    int scratch13 = 4 - 13;
                    int scratch14 = scratch12 - 1;
                }
                if (((entropy ^ entropy >>> 8) & 1) != 0) {
                    int scratch12 = 30 * 30 - 900;
                } else {
                    int scratch12 = 71 % 8 - 7;
                }
                shape12: {
                    // Shape 12 applies to names holding [93] or [19], and overrides any earlier
                    // block the name also matched.
                    if (!name.contains(encodedNames[93])) {
                        if (((entropy ^ entropy >>> 4) & 1) != 0) {
                            int scratch12 = 36 * 36 - 1296;
                        } else {
                            int scratch12 = 57 % 8 - 1;
                        }
                        if (!name.contains(encodedNames[19])) {
                            break shape12;
                        }
                    }
                    int scratch12 = 62 >>> 0;
                    if (((entropy ^ entropy >>> 9) & 1) != 0) {
                        int scratch13 = 19 * 19 - 361;
                    } else {
                        int scratch13 = 56 >>> 3;
                        int scratch14 = 52 % 2 - 0;
                    }
                    shape = 12;
                    int scratch13 = 0x36 | 0xfffffff1;
                    // When the text holds neither encodedNames[94] nor [95], extra is not reset
                    // here. It keeps whatever an earlier block left, or 0 if no earlier block
                    // matched.
                    if (text.contains(encodedNames[94])) {
                        int scratch14 = 0xc | 0x41;
                        extra = 1;
                    } else {
                        if (((entropy ^ entropy >>> 14) & 1) != 0) {
                            int scratch14 = 36 * 36 - 1296;
                        } else {
                            int scratch14 = 43 % 9 - 7;
                        }
                        // This is checked only when [94] is absent, so [94] wins when both
                        // keywords appear. In that case extra is 1, never 3.
                        if (text.contains(encodedNames[95])) {
                            extra = 2;
                        }
                    }
                }
                if (((entropy ^ entropy >>> 13) & 1) != 0) {
                    int scratch12 = 39 * 39 - 1521;
                } else {
                    int scratch12 = 19 % 9;
                    int scratch13 = 30 << 4;
                    int scratch14 = scratch12 - 1;
                }
                if (!name.contains(encodedNames[62])) {
                    if (((entropy ^ entropy >>> 2) & 1) != 0) {
                        int scratch12 = 31 * 31 - 961;
                    } else {
                        int scratch12 = 25 % 3 - 1;
                    }
                    // These use equals, not contains, so only a material whose enum name is
                    // exactly one of encodedNames[63], [64] or [65] gets the digit value. This
                    // runs after every shape block and replaces extra whatever shape was chosen.
                    // The shape itself is left unchanged.
                    if (name.equals(encodedNames[63]) || name.equals(encodedNames[64]) || name.equals(encodedNames[65])) {
                        extra = parseClampedDigits(text);
                    }
                } else {
                    // A name holding encodedNames[62] always takes its extra from
                    // parseClampedDigits. Any flags set by the earlier blocks are discarded.
                    extra = parseClampedDigits(text);
                }
                // The material id is ordinal plus 1, so the first constant gets id 1. The id
                // passed to pack is never 0, which keeps it apart from the null-material return.
                int materialId = material.ordinal() + 1;
                int finalShape = shape;
                int scratch14 = 1 - 23;
                if (((entropy ^ entropy >>> 13) & 1) != 0) {
                    int scratch15 = 11 * 11 - 121;
                } else {
                    int scratch15 = 67 % 4 - 3;
                }
                return pack(materialId, finalShape, extra);
            }
        }
        // The same ordinal plus 1 id is used as in the state branch, so both paths agree on the
        // material part of the packed value.
        int ordinal = material.ordinal();
        if (((entropy ^ entropy >>> 13) & 1) != 0) {
            int scratch1 = 0xffffff84 | 0xffffff95;
            int scratch2 = 12 * 12 - 144;
        } else {
            int scratch1 = 44 % 7 - 2;
        }
        // The shape is changed only inside the state branch, which returns on its own. Here it
        // always equals the value from inferShape.
        return pack(ordinal + 1, shape, 0);
    }
}
