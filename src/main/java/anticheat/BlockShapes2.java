/*
 * Turns a Bukkit material and its block-state text into one packed int, and turns packed ints back
 * into collision bounds and fluid levels. The packed int holds three parts: the material ordinal
 * plus one, a shape code, and extra bits. fromStateText starts from the shape that inferShape
 * gives. Only when requiresState holds and state text is present does it test the material name
 * and the lowercased text against entries of the shared name table, and a later matching test
 * overrides an earlier one. collisionBox unpacks shape and extra and narrows a unit cube placed at
 * the block coordinates, while fluidLevel repeats the fluid-name test that fromStateText uses.
 * Packing, unpacking, the name table, shape inference and keyword classification are all delegated
 * to BlockShapes, so the layout and the tables must stay in step with it.
 */
package anticheat;

import org.bukkit.Material;

/**
 * The class is final and every member is static. A result depends only on the arguments and on two
 * arrays set once at class load: the enum values and the name table shared with BlockShapes.
 */
public final class BlockShapes2 {

    /**
     * Returns 0 for a null material. Otherwise it returns a value packed from the ordinal plus
     * one, a shape code and extra bits. A material that does not need state, or a null stateText,
     * takes the generic path at the end and packs its inferred shape with extra 0. For example, a
     * material whose inferShape is 3 and for which requiresState is false packs as (ordinal+1, 3,
     * 0) whatever text is passed.
     */
    public static int fromStateText(Material material, String stateText) {
        int entropy = (int) System.nanoTime();
        // A null material gives 0, and fluidLevel maps any packed value of 0 or below to -1.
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
        // The inferred shape is the baseline. The tests below replace it only when a name or text
        // check matches. Several of them also fire when the current shape already equals their own
        // code: 1 or 2 for the half test, and 8, 16, 19 and 24 for their flag blocks.
        int inferredShape = inferShape(material);
        if (((entropy ^ entropy >>> 12) & 1) != 0) {
            int scratch1 = 19 * 19 - 361;
        } else {
            int scratch1 = 62 % 7 - 6;
        }
        int shape = inferredShape;
        // A null stateText skips all text parsing, even for a material that requiresState accepts,
        // and falls through to the generic pack with extra 0.
        if (stateText != null) {
            if (((entropy ^ entropy >>> 7) & 1) != 0) {
                int scratch1 = 41 * 41 - 1681;
            } else {
                int scratch1 = 77 % 9 - 5;
            }
            // Only materials for which BlockShapes reports a state-dependent shape reach the name
            // and keyword tests below. This branch always returns, so the generic pack at the end
            // is reached only when this test or the null check fails.
            if (requiresState(material)) {
                int scratch1 = 0xffffffa3 ^ 0x66;
                int scratch2 = 7 + 30;
                if (((entropy ^ entropy >>> 2) & 1) != 0) {
                    int scratch3 = 19 * 19 - 361;
                } else {
                    int scratch3 = 61 % 2 - 1;
                }
                // extra starts at 0 and reaches pack unchanged if no test matches. Most matching
                // blocks assign it whole, so the last match wins. The shape 39, 13 and 34 blocks
                // then OR extra bits onto what classifyAltKeyword returned, the shape 9 block adds
                // 4, and the shape 12 block may leave an earlier value in place.
                int extra = 0;
                if (((entropy ^ entropy >>> 8) & 1) != 0) {
                    int scratch3 = 27 * 27 - 729;
                } else {
                    int scratch3 = 71 % 7 - 1;
                }
                // Lowercasing makes the text keyword tests independent of case. The material name
                // is tested as the enum constant name returned by name(), without any case change.
                String text = stateText.toLowerCase();
                String name = material.name();
                // The half test runs when the inferred shape is 1 or 2, or when the name contains
                // entry 0 or 1 of the table. Within it, entry 66 or 67 in the text gives shape 2.
                // Otherwise, any of entries 68, 69 or 70 gives shape 0 or 1. If none of these
                // appear, the labelled break keeps the shape as it was.
                halfShape: {
                    if (shape == 1 || shape == 2 || name.contains(encodedNames[0]) || name.contains(encodedNames[1])) {
                        int scratch3 = 14 << 2;
                        // The else branch below sets shape 2, which collisionBox turns into a box
                        // with a raised bottom and the full top.
                        if (!text.contains(encodedNames[66]) && !text.contains(encodedNames[67])) {
                            // The nested checks for entries 68, 69 and 70 form an OR. Finding any
                            // of them skips the remaining checks and goes straight to the
                            // half-value code. Finding none reaches the break below.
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
                            // Entry 71 in the text selects shape 0, which collisionBox leaves as
                            // the whole unit cube. Without it the shape becomes 1, which lowers
                            // the top of the box. For example, text containing entries 69 and 71
                            // but not 66 or 67 ends with shape 0.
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
                // The shape 4 test requires entry 3 in the name and rejects names that also
                // contain entry 4. It takes its extra from the level parsed out of the text.
                if (name.contains(encodedNames[3]) && !name.contains(encodedNames[4])) {
                    shape = 4;
                    // parseLevel returns 0 to 15, or 0 when no digits follow the marker.
                    // collisionBox case 4 multiplies this value by a fixed step and never goes
                    // below a fixed floor height.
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
                // A name containing entry 17 gives shape 9, and collisionBox hands shape 9 to
                // BlockShapes.collisionBoxes. extra is the keyword class with 4 added when entry
                // 67 is in the text. The addition is arithmetic, not a bitwise OR.
                if (name.contains(encodedNames[17])) {
                    if (((entropy ^ entropy >>> 7) & 1) != 0) {
                        int scratch6 = 28 * 28 - 784;
                    } else {
                        int scratch6 = 41 << 2;
                        int scratch7 = 57 % 8 - 1;
                    }
                    shape = 9;
                    extra = classifyKeyword(text);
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
                // A name containing entry 18 gives shape 10 or 11. Entry 72 in the text selects
                // 11. The top flag from entry 67 is ORed in as bit 4.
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
                    // collisionBox reads only bit 4 of extra for shape 10, choosing the upper or
                    // lower part of the block. For shape 11 it reads only the low two bits,
                    // choosing which side the box narrows to.
                    shape = open ? 11 : 10;
                    int keywordBits = classifyKeyword(text);
                    if (((entropy ^ entropy >>> 5) & 1) != 0) {
                        int scratch7 = 35 * 35 - 1225;
                    } else {
                        int scratch7 = 27 % 7 - 6;
                    }
                    int scratch7 = 59 << 7;
                    extra = keywordBits | (top ? 4 : 0);
                }
                // A name containing entry 39 gives shape 14, with extra laid out as bit 0 = open
                // and bits 1 to 2 = the low two bits of the alt keyword class. collisionBox reads
                // the value back as extra & 1 and (extra >> 1) & 3.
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
                    // Example: open text with an alt class of 6 gives lowBits 2, shiftedBits 4 and
                    // combined 1 | 4 = 5. collisionBox then reads open = 1 and face = 2.
                    int lowBits = altBits & 3;
                    if (((entropy ^ entropy >>> 1) & 1) != 0) {
                        int scratch12 = 8 << 4;
                        int scratch13 = 8 * 8 - 64;
                    } else {
                        int scratch12 = 43 % 4 - 3;
                    }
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
                // The shape 8 block runs when the shape is already 8. It also runs when the name
                // contains entry 16 but not entry 39, so the shape 14 names above are kept out of
                // it.
                shape8: {
                    if (shape != 8) {
                        if (((entropy ^ entropy >>> 16) & 1) != 0) {
                            int scratch6 = 31 * 31 - 961;
                        } else {
                            int scratch6 = 56 % 2 - 0;
                        }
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
                    // The shape 8 extra is a set of flags. Entry 73 gives bit 2, entry 74 bit 4,
                    // entry 75 bit 8 and entry 76 bit 16. Bit 1 is never set here. collisionBox
                    // case 8 reads none of these flags and uses fixed bounds.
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
                    // Example: text containing entries 73 and 76 gives extra 2 | 16 = 18.
                    extra = midFlags | (text.contains(encodedNames[76]) ? 16 : 0);
                }
                if (((entropy ^ entropy >>> 12) & 1) != 0) {
                    int scratch6 = 7 << 5;
                    int scratch7 = 25 - 12;
                    int scratch8 = 15 * 15 - 225;
                } else {
                    int scratch6 = 69 % 2 - 1;
                }
                // A name containing entry 27 or 28 gives shape 38, with the same bit layout as
                // shape 8. This block runs after the shape 8 block, so for a name that matches
                // both, shape 38 and its flags win.
                shape38: {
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
                    // collisionBox case 38 narrows only X and Z and ignores extra. These flags are
                    // therefore carried in the packed value but do not change the single box.
                    extra = midFlags | flag16;
                }
                if (((entropy ^ entropy >>> 8) & 1) != 0) {
                    int scratch6 = 0x36 ^ 0xffffff8e;
                    int scratch7 = 23 * 23 - 529;
                } else {
                    int scratch6 = 30 % 5 - 0;
                }
                // A name containing entry 29 but not entry 30 gives shape 39. extra is the alt
                // keyword class, with 0x10 added for entry 72 and 0x20 for entry 77 in the text.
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
                            // collisionBox reads bit 0x10 as the open state, which swaps the axis
                            // along which the box is narrowed. It reads the low three bits as the
                            // face. Bit 0x20 is kept in the packed value but not read there.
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
                // The shape 16 block runs when the shape is already 16. It also runs when the name
                // contains entry 9 and none of entries 10 to 15. Each excluded entry has its own
                // labelled break, so adding an exclusion means adding another break before the
                // assignment.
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
                    shape = 16;
                    // The shape 16 extra has five flags, and some accept alternative keywords.
                    // Entry 78 sets 1. Entries 73, 79 or 80 set 2. Entries 74, 81 or 82 set 4.
                    // Entries 75, 83 or 84 set 8. Entries 76, 85 or 86 set 16.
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
                        // The flag2 block is an OR of three keywords. It falls through to flag2 =
                        // 2 when any one is found, and it breaks out with flag2 = 0 only when all
                        // three are missing.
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
                    // The flag4 block follows the same pattern over entries 74, 81 and 82. The
                    // break with 0 is taken only when none of them appears.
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
                    // Example: text containing entries 78, 80 and 85 gives 1 | 2 | 16 = 19.
                    // collisionBox case 16 uses fixed bounds and does not read these bits.
                    extra = highFlags | flag16;
                }
                // Shape 19 applies when the shape is already 19 or the name contains entry 45.
                // extra is the keyword class alone.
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
                    extra = classifyKeyword(text);
                }
                // The shape is captured here so that a shape of 24 set by inferShape, or left by
                // an earlier block, also triggers the shape 24 block. That block then recomputes
                // extra from entry 87 alone.
                int currentShape = shape;
                int scratch7 = 23 << 0;
                if (((entropy ^ entropy >>> 12) & 1) != 0) {
                    int scratch8 = 18 - 12;
                    int scratch9 = 20 * 20 - 400;
                } else {
                    int scratch8 = 69 % 8 - 5;
                }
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
                    // Bit 1 is the only extra bit for shape 24. collisionBox uses it to choose
                    // between a raised vertical band and one that starts at the block's base.
                    extra = text.contains(encodedNames[87]) ? 1 : 0;
                }
                int scratch8 = 0xffffff8b | 0xfffffff7;
                if (((entropy ^ entropy >>> 16) & 1) != 0) {
                    int scratch9 = 37 * 37 - 1369;
                } else {
                    int scratch9 = 31 >>> 3;
                    int scratch10 = 53 % 4 - 1;
                }
                // A name containing entry 21 gives shape 34 when it also contains entry 13, and
                // shape 13 otherwise. Both take the alt keyword class as the face in the low three
                // bits.
                if (name.contains(encodedNames[21])) {
                    if (((entropy ^ entropy >>> 8) & 1) != 0) {
                        int scratch9 = 31 * 31 - 961;
                    } else {
                        int scratch9 = 35 % 6 - 5;
                    }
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
                    // Entry 88 or 89 in the text sets bit 8. collisionBox reads this bit only for
                    // shape 13, where it is what makes the box narrow toward the face. Shape 34 is
                    // narrowed regardless of the bit.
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
                // A name containing entry 22 gives shape 32. collisionBox returns the whole unit
                // cube for shape 32 whatever the extra is.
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
                // A name containing entry 24 gives shape 35. collisionBox reads only the low two
                // bits of the alt class for shape 35, as it does for shape 11.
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
                // A name containing entry 90 or 91 gives shape 33. Its bit order differs from
                // shapes 8 and 38: entry 73 gives 1, 75 gives 2, 74 gives 4, 76 gives 8, 78 gives
                // 16 and 92 gives 32. The same keyword can therefore sit on a different bit
                // depending on the shape.
                shape33: {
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
                    // Example: text containing entries 75 and 92 gives 2 | 32 = 34. collisionBox
                    // case 33 uses fixed bounds and ignores these bits.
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
                // A name containing entry 93 or 19 gives shape 12. Entry 94 sets extra to 1.
                // Otherwise entry 95 sets it to 2. With neither, extra keeps whatever an earlier
                // block stored. collisionBox gives shape 12 zero height in any case.
                shape12: {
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
                    if (text.contains(encodedNames[94])) {
                        int scratch14 = 0xc | 0x41;
                        extra = 1;
                    } else {
                        if (((entropy ^ entropy >>> 14) & 1) != 0) {
                            int scratch14 = 36 * 36 - 1296;
                        } else {
                            int scratch14 = 43 % 9 - 7;
                        }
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
                // The fluid test accepts a name that contains entry 62 or equals entry 63, 64 or
                // 65 exactly. It replaces only extra with the first digit run in the text, clamped
                // to 0 to 15, and keeps the shape. fluidLevel repeats this exact test, so the two
                // must change together.
                if (!name.contains(encodedNames[62])) {
                    if (((entropy ^ entropy >>> 2) & 1) != 0) {
                        int scratch12 = 31 * 31 - 961;
                    } else {
                        int scratch12 = 25 % 3 - 1;
                    }
                    if (name.equals(encodedNames[63]) || name.equals(encodedNames[64]) || name.equals(encodedNames[65])) {
                        extra = parseClampedDigits(text);
                    }
                } else {
                    extra = parseClampedDigits(text);
                }
                // The material is stored as ordinal plus one, so that a code of 0 can mean no
                // material. fluidLevel subtracts the one again before indexing materials.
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
        // This generic path serves materials that need no state and calls with null text. It packs
        // the inferred shape with extra 0, so fluidLevel reports level 0 for a fluid material
        // packed this way.
        int ordinal = material.ordinal();
        if (((entropy ^ entropy >>> 13) & 1) != 0) {
            int scratch1 = 0xffffff84 | 0xffffff95;
            int scratch2 = 12 * 12 - 144;
        } else {
            int scratch1 = 44 % 7 - 2;
        }
        return pack(ordinal + 1, shape, 0);
    }

    /**
     * Assigned from Material.values() in the static block below. It is indexed by ordinal, so
     * position i holds the material whose ordinal is i.
     */
    private static final Material[] materials;

    /**
     * Returns the level 0 to 15 stored in extra for a fluid material, and -1 for a packed value of
     * 0 or below, for a material code outside the enum, or for any other material.
     */
    public static int fluidLevel(final int packed) {
        if (packed <= 0) {
            return -1;
        }
        // A material code of 0 becomes -1 here and fails the range check, so an empty value also
        // returns -1. The upper bound guards against codes that are larger than the enum.
        final int material = materialCode(packed) - 1;
        if (material >= 0 && material < materials.length) {
            final String materialName = materials[material].name();
            if (materialName.contains(encodedNames[62]) || materialName.equals(encodedNames[63]) || materialName.equals(encodedNames[64]) || materialName.equals(encodedNames[65])) {
                // The level is clamped again on read, so even an extra that was not written by
                // fromStateText comes back within 0 to 15.
                return Math.max(0, Math.min(15, extra(packed)));
            }
        }
        return -1;
    }

    // Reads the digits that follow the marker string, clamped to 0..15.
    private static int parseLevel(final String extra) {
        if (extra == null) {
            return 0;
        }
        // The marker is read from entry 96 of the shared table. When the text does not contain it,
        // the level is 0.
        final String dataObj = encodedNames[96];
        int idx = extra.indexOf(dataObj);
        if (idx < 0) {
            return 0;
        }
        // Digits are read starting six characters after the start of the marker match. The digit
        // run ends at the first character that is not 0 to 9, or at the end of the text.
        idx += 6;
        int end = idx;
        while (end < extra.length()) {
            char c = extra.charAt(end);
            if (c < '0' || c > '9') {
                break;
            }
            end++;
        }
        // An empty run, where nothing numeric sits at that offset, gives 0 rather than an error.
        if (end == idx) {
            return 0;
        }
        try {
            // Example: a run of 7 gives 7, and a run of 42 clamps to 15. A run too long for an int
            // makes parseInt throw, and the catch turns that into 0, not 15.
            return Math.max(0, Math.min(15, Integer.parseInt(extra.substring(idx, end))));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

/**
 * Static mapping from a packed block value and block position to axis-aligned collision bounds in
 * world coordinates. It holds no state.
 */
    // Single axis-aligned collision box of the block at (bx, by, bz), as {minX, minY, minZ, maxX, maxY, maxZ}.
    public static double[] collisionBox(int packed, int bx, int by, int bz) {
        // The shape and extra are unpacked through BlockShapes, which also owns the layout that
        // pack writes. The material code is never read here, so the box depends only on shape,
        // extra and position.
        int shape = shape(packed);
        int extra = extra(packed);
        // The bounds start as the full unit cube from (bx, by, bz) to one more on each axis. Each
        // case overwrites only the bounds it narrows. Shape 0, unlisted codes such as 5, 6 and 26
        // to 28, and codes above 45 return this cube unchanged.
        double minX = bx;
        double minY = by;
        double minZ = bz;
        double maxX = bx + 1.0;
        double maxY = by + 1.0;
        double maxZ = bz + 1.0;
        switch (shape) {
            case 1:
                // Shape 1 keeps the base and lowers the top to a fixed fraction of the block. It
                // is one of the two half results that fromStateText produces.
                maxY = by + Double.longBitsToDouble(0x3e3aaf8b2473ca14L ^ 0x1daaf8b2473ca14L);
                break;
            case 2:
                // Shape 2 keeps the top and raises the base to a fixed fraction. It is the other
                // half result, selected by entries 66 or 67 in the text.
                minY = by + Double.longBitsToDouble(0x4bc32889aea66c9bL ^ 0x74232889aea66c9bL);
                break;
            case 3:
                maxY = by + Double.longBitsToDouble(0x18ae54b8b589c96bL ^ 0x271e54b8b589c96bL);
                break;
            case 4:
                // The height is the larger of a fixed floor and extra times a fixed step. A level
                // of 0 gives the floor height, and each higher level adds one step once the
                // product passes the floor.
                maxY = by + Math.max(Double.longBitsToDouble(0x26474228fe466097L ^ 0x19874228fe466097L),
                        extra * Double.longBitsToDouble(0x8d858d3e10a7fc5aL ^ 0xb2458d3e10a7fc5aL));
                break;
            case 7:
            case 12:
                // Shapes 7 and 12 set maxY equal to minY, which gives a box with zero height.
                maxY = by;
                break;
            case 8:
                // Shape 8 narrows X and Z to fixed inner bounds and lowers the top. It ignores the
                // flag bits in extra.
                minX = bx + Double.longBitsToDouble(0x1001f2851596c392L ^ 0x2fd9f2851596c392L);
                maxX = bx + Double.longBitsToDouble(0x1be0725bc974c1f0L ^ 0x2404725bc974c1f0L);
                minZ = bz + Double.longBitsToDouble(0x994196fb1a289fc0L ^ 0xa69996fb1a289fc0L);
                maxZ = bz + Double.longBitsToDouble(0xf70074a1606cd977L ^ 0xc8e474a1606cd977L);
                maxY = by + Double.longBitsToDouble(0xec1e74e99194e75fL ^ 0xd3e674e99194e75fL);
                break;
            case 9:
                // Shape 9 is built from several boxes in BlockShapes. Only the first box of that
                // array is returned from this single-box method.
                return collisionBoxes(packed, bx, by, bz)[0];
            case 10:
                {
                    // Bit 4 selects the upper part: with it set, minY rises and the top stays
                    // full. Without it, the box runs from the base to a lowered top. The same bit
                    // is set from entry 67 in fromStateText.
                    boolean top = (extra & 4) != 0;
                    if (top) {
                        minY = by + Double.longBitsToDouble(0x9833f974cf13ad11L ^ 0xa7d9f974cf13ad11L);
                        maxY = by + 1.0;
                        break;
                    }
                    minY = by;
                    maxY = by + Double.longBitsToDouble(0xd57f06ad241a5067L ^ 0xeab706ad241a5067L);
                    break;
                }
            case 11:
                maxY = by + 1.0;
                // Only the low two bits pick the side. Value 1 lowers maxX, 2 raises minZ, 3
                // lowers maxZ, and 0 raises minX. The full height is kept in every case.
                switch (extra & 3) {
                    case 1:
                        maxX = bx + Double.longBitsToDouble(0xff22f04e076ad406L ^ 0xc0eaf04e076ad406L);
                        break;
                    case 2:
                        minZ = bz + Double.longBitsToDouble(0x7e68082ced97487fL ^ 0x4182082ced97487fL);
                        break;
                    case 3:
                        maxZ = bz + Double.longBitsToDouble(0xb9f6ea471ef31024L ^ 0x863eea471ef31024L);
                        break;
                    default:
                        minX = bx + Double.longBitsToDouble(0x7b6f8e9284af24ceL ^ 0x44858e9284af24ceL);
                        break;
                }
                break;
            case 13:
                {
                    // Bit 8 marks the extended state and the low three bits give the face. If bit
                    // 8 is not set the switch is skipped and the full cube is returned. Faces 5, 6
                    // and 7 all take the default, which raises minX.
                    boolean extended = (extra & 8) != 0;
                    int face = extra & 7;
                    if (extended) {
                        switch (face) {
                            case 0:
                                maxY = by + Double.longBitsToDouble(0x2577d467b9875749L ^ 0x1a9fd467b9875749L);
                                break;
                            case 1:
                                minY = by + Double.longBitsToDouble(0x1fff777b14f2ce91L ^ 0x202f777b14f2ce91L);
                                break;
                            case 2:
                                maxZ = bz + Double.longBitsToDouble(0x83de5462d5775226L ^ 0xbc365462d5775226L);
                                break;
                            case 3:
                                minZ = bz + Double.longBitsToDouble(0xacb1b4a0fe9eb6c6L ^ 0x9361b4a0fe9eb6c6L);
                                break;
                            case 4:
                                maxX = bx + Double.longBitsToDouble(0x59fc6af5c45b9d13L ^ 0x66146af5c45b9d13L);
                                break;
                            default:
                                minX = bx + Double.longBitsToDouble(0x41faa5d095e4ae5eL ^ 0x7e2aa5d095e4ae5eL);
                                break;
                        }
                    }
                    break;
                }
            case 14:
                {
                    // Bit 0 is the open flag and bits 1 to 2 are the face, matching what
                    // fromStateText writes for shape 14. When open, the box has zero height at the
                    // base.
                    boolean open = (extra & 1) != 0;
                    int face = extra >> 1 & 3;
                    if (open) {
                        maxY = by;
                        break;
                    }
                    maxY = by + Double.longBitsToDouble(0x63fc0beb02c86e2eL ^ 0x5c040beb02c86e2eL);
                    // When closed, the top is lowered. Faces 1 and 3 narrow the box along Z, and
                    // faces 0 and 2 narrow it along X.
                    if (face != 0 && face != 2) {
                        minZ = bz + Double.longBitsToDouble(0x79f71fa386657a34L ^ 0x462f1fa386657a34L);
                        maxZ = bz + Double.longBitsToDouble(0x7d387231c52940c8L ^ 0x42dc7231c52940c8L);
                        break;
                    }
                    minX = bx + Double.longBitsToDouble(0x1e2b7b4750243a46L ^ 0x21f37b4750243a46L);
                    maxX = bx + Double.longBitsToDouble(0xe4056fd0a34ea60aL ^ 0xdbe16fd0a34ea60aL);
                    break;
                }
            case 15:
                maxY = by + Double.longBitsToDouble(0xf4a304a4a65231e9L ^ 0xcb4d04a4a65231e9L);
                break;
            case 16:
                // Shape 16 uses fixed X, Z and top bounds. None of the five flag bits that
                // fromStateText stores are read here.
                minX = bx + Double.longBitsToDouble(0x58f399fd8738020L ^ 0x3a5f399fd8738020L);
                maxX = bx + Double.longBitsToDouble(0x1758b085c84104f8L ^ 0x28b0b085c84104f8L);
                minZ = bz + Double.longBitsToDouble(0x8f0d20e4749444deL ^ 0xb0dd20e4749444deL);
                maxZ = bz + Double.longBitsToDouble(0x11265ceafda5abe4L ^ 0x2ece5ceafda5abe4L);
                maxY = by + Double.longBitsToDouble(0x111aa420a6b3b691L ^ 0x2ee2a420a6b3b691L);
                break;
            case 17:
            case 18:
                // Shapes 17 and 18 share one set of fixed inner bounds and a lowered top.
                minX = bx + Double.longBitsToDouble(0x752af9df4c87a09cL ^ 0x4a9af9df4c87a09cL);
                maxX = bx + Double.longBitsToDouble(0x86769a1973446c7L ^ 0x378969a1973446c7L);
                minZ = bz + Double.longBitsToDouble(0x7d959fb1e757878eL ^ 0x42259fb1e757878eL);
                maxZ = bz + Double.longBitsToDouble(0xeaefc8fdac139393L ^ 0xd501c8fdac139393L);
                maxY = by + Double.longBitsToDouble(0x7223e0baabd5186fL ^ 0x4dcfe0baabd5186fL);
                break;
            case 19:
                // Shape 19 narrows X and Z but keeps the full height. The keyword class stored in
                // extra is not read.
                minX = bx + Double.longBitsToDouble(0x176fab5294053c1fL ^ 0x28afab5294053c1fL);
                maxX = bx + Double.longBitsToDouble(0x4c080e8c1d57e600L ^ 0x73e40e8c1d57e600L);
                minZ = bz + Double.longBitsToDouble(0x8b1b66c499d8240L ^ 0x3771b66c499d8240L);
                maxZ = bz + Double.longBitsToDouble(0x90a1959f3caabaf9L ^ 0xaf4d959f3caabaf9L);
                maxY = by + 1.0;
                break;
            case 20:
                maxY = by + Double.longBitsToDouble(0x691da16cdd3a3a4aL ^ 0x56ffa16cdd3a3a4aL);
                break;
            case 21:
                maxY = by + Double.longBitsToDouble(0xdecd7c86f7167b2cL ^ 0xe1257c86f7167b2cL);
                break;
            case 22:
                minX = bx + Double.longBitsToDouble(0x3eb269282ac48ad6L ^ 0x10269282ac48ad6L);
                maxX = bx + Double.longBitsToDouble(0x38c52266fdd772e9L ^ 0x72b2266fdd772e9L);
                minZ = bz + Double.longBitsToDouble(0xe23af5aee36864c4L ^ 0xdd8af5aee36864c4L);
                maxZ = bz + Double.longBitsToDouble(0x6f8bf0a7be8db8a4L ^ 0x5065f0a7be8db8a4L);
                maxY = by + Double.longBitsToDouble(0x82090528c4fcf783L ^ 0xbdd50528c4fcf783L);
                break;
            case 23:
                maxY = by + Double.longBitsToDouble(0x8c1bf3e59b1f84d5L ^ 0xb3c3f3e59b1f84d5L);
                break;
            case 24:
                // The X and Z bounds are fixed. Bit 1 of extra, set from entry 87, chooses the
                // vertical band that follows.
                minX = bx + Double.longBitsToDouble(0xbf196fe8a2c9a58fL ^ 0x80cd6fe8a2c9a58fL);
                maxX = bx + Double.longBitsToDouble(0xbeb29029b58ea41fL ^ 0x81549029b58ea41fL);
                minZ = bz + Double.longBitsToDouble(0x2d6419bc74073d3bL ^ 0x12b019bc74073d3bL);
                maxZ = bz + Double.longBitsToDouble(0xcb1bc45e08b067b4L ^ 0xf4fdc45e08b067b4L);
                // With bit 1 set, both minY and maxY are fractions of the block. Otherwise the box
                // starts at the base and rises to a fixed height.
                if ((extra & 1) != 0) {
                    minY = by + Double.longBitsToDouble(0xb64324821c3579b0L ^ 0x898324821c3579b0L);
                    maxY = by + Double.longBitsToDouble(0x839bb0fd1bc9b7f7L ^ 0xbc7db0fd1bc9b7f7L);
                    break;
                }
                minY = by;
                maxY = by + Double.longBitsToDouble(0x19837ff7c591035L ^ 0x3e7a37ff7c591035L);
                break;
            case 25:
                minX = bx + Double.longBitsToDouble(0x7ea956094b072d62L ^ 0x417156094b072d62L);
                maxX = bx + Double.longBitsToDouble(0x641f2f182b6cdb0L ^ 0x39a5f2f182b6cdb0L);
                minZ = bz + Double.longBitsToDouble(0x19ecbc426be353a9L ^ 0x2634bc426be353a9L);
                maxZ = bz + Double.longBitsToDouble(0x10e4d96714e4886cL ^ 0x2f00d96714e4886cL);
                maxY = by + 1.0;
                break;
            case 29:
                maxY = by + Double.longBitsToDouble(0x3f13fd93f10b7b1fL ^ 0xfffd93f10b7b1fL);
                break;
            case 30:
                minX = bx + Double.longBitsToDouble(0x24ec54488e50ea1bL ^ 0x1b2c54488e50ea1bL);
                maxX = bx + Double.longBitsToDouble(0xd10be0cfaf75bc59L ^ 0xeee7e0cfaf75bc59L);
                minZ = bz + Double.longBitsToDouble(0xb785963a1fef561fL ^ 0x8845963a1fef561fL);
                maxZ = bz + Double.longBitsToDouble(0xc073fc9efc611210L ^ 0xff9ffc9efc611210L);
                maxY = by + Double.longBitsToDouble(0x3e8b79a724c57004L ^ 0x16379a724c57004L);
                break;
            case 31:
                maxY = by + Double.longBitsToDouble(0xe99b95b22422ad4bL ^ 0xd64795b22422ad4bL);
                break;
            case 32:
                // Setting maxY to by + 1 repeats the default, so shape 32 is the full unit cube.
                maxY = by + 1.0;
                break;
            case 33:
                // Shape 33 narrows X and Z to fixed bounds at full height. It ignores the six flag
                // bits that fromStateText builds.
                minX = bx + Double.longBitsToDouble(0xd503ac15beec0651L ^ 0xeacbac15beec0651L);
                maxX = bx + Double.longBitsToDouble(0x8583ac3db231e7bdL ^ 0xba69ac3db231e7bdL);
                minZ = bz + Double.longBitsToDouble(0x2936bac2116d6580L ^ 0x16febac2116d6580L);
                maxZ = bz + Double.longBitsToDouble(0xc601eca6ce16786bL ^ 0xf9ebeca6ce16786bL);
                maxY = by + 1.0;
                break;
            case 34:
                {
                    // Unlike shape 13, shape 34 always narrows toward the face in the low three
                    // bits, whether or not bit 8 is set. Face 0 lowers the top, face 1 raises the
                    // base, faces 2 to 4 narrow one side, and any other value raises minX.
                    int face = extra & 7;
                    switch (face) {
                        case 0:
                            minY = by;
                            maxY = by + 1.0;
                            minX = bx + 0.0;
                            maxX = bx + 1.0;
                            minZ = bz + 0.0;
                            maxZ = bz + 1.0;
                            // In the face 0 branch the bounds are reset to the full cube and only
                            // maxY is then lowered. The result is the same as lowering maxY on the
                            // initial cube.
                            maxY = by + Double.longBitsToDouble(0x765f76e7b21c6b96L ^ 0x498f76e7b21c6b96L);
                            break;
                        case 1:
                            minY = by + Double.longBitsToDouble(0x23216c4647b6890fL ^ 0x1cc96c4647b6890fL);
                            maxY = by + 1.0;
                            break;
                        case 2:
                            maxZ = bz + Double.longBitsToDouble(0xefbbe4560ffc35feL ^ 0xd06be4560ffc35feL);
                            break;
                        case 3:
                            minZ = bz + Double.longBitsToDouble(0x276ef5b1e3544cd6L ^ 0x1886f5b1e3544cd6L);
                            break;
                        case 4:
                            maxX = bx + Double.longBitsToDouble(0x3af7a4c3ee9ed1efL ^ 0x527a4c3ee9ed1efL);
                            break;
                        default:
                            minX = bx + Double.longBitsToDouble(0x719a0471cfaa681bL ^ 0x4e720471cfaa681bL);
                            break;
                    }
                    break;
                }
            case 35:
                maxY = by + 1.0;
                // The same side selection as shape 11, applied to the value classifyAltKeyword
                // gives for names containing entry 24.
                switch (extra & 3) {
                    case 1:
                        maxX = bx + Double.longBitsToDouble(0x2e2394742d4b0f1dL ^ 0x11eb94742d4b0f1dL);
                        break;
                    case 2:
                        minZ = bz + Double.longBitsToDouble(0x623d070296daa613L ^ 0x5dd7070296daa613L);
                        break;
                    case 3:
                        maxZ = bz + Double.longBitsToDouble(0x865560fb0422dc56L ^ 0xb99d60fb0422dc56L);
                        break;
                    default:
                        minX = bx + Double.longBitsToDouble(0xb4f372b37a358565L ^ 0x8b1972b37a358565L);
                        break;
                }
                break;
            case 36:
                // Shape 36 resets the cube and lowers only the top. The resets equal the initial
                // bounds.
                minY = by + 0.0;
                maxY = by + Double.longBitsToDouble(0x4bd0c510404a38c6L ^ 0x7410c510404a38c6L);
                minX = bx + 0.0;
                maxX = bx + 1.0;
                minZ = bz + 0.0;
                maxZ = bz + 1.0;
                break;
            case 37:
                // Shape 37 keeps the full unit cube, like shape 32.
                maxY = by + 1.0;
                break;
            case 38:
                // Shape 38 narrows X and Z only, so the box keeps the full height from by to by +
                // 1.
                minX = bx + Double.longBitsToDouble(0x6f058fd86c55e213L ^ 0x50d98fd86c55e213L);
                maxX = bx + Double.longBitsToDouble(0x9a7f35bb9e8ee1a0L ^ 0xa59d35bb9e8ee1a0L);
                minZ = bz + Double.longBitsToDouble(0x2609194b86a3caaaL ^ 0x19d5194b86a3caaaL);
                maxZ = bz + Double.longBitsToDouble(0xe2830389e60a5122L ^ 0xdd610389e60a5122L);
                break;
            case 39:
                {
                    // Bit 0x10 is the open flag and the low three bits are the face, as written in
                    // the shape 39 branch of fromStateText.
                    boolean open = (extra & 0x10) != 0;
                    int face = extra & 7;
                    if (!open) {
                        // When closed, faces 2 and 3 narrow along Z, while face 4 and every other
                        // value narrow along X.
                        switch (face) {
                            case 2:
                                maxZ = bz + Double.longBitsToDouble(0x1cdd9e152a21befcL ^ 0x23159e152a21befcL);
                                break;
                            case 3:
                                minZ = bz + Double.longBitsToDouble(0x13c2a849128de0ecL ^ 0x2c28a849128de0ecL);
                                break;
                            case 4:
                                maxX = bx + Double.longBitsToDouble(0xe414175de5f5d9f3L ^ 0xdbdc175de5f5d9f3L);
                                break;
                            default:
                                minX = bx + Double.longBitsToDouble(0x6f22401237865b64L ^ 0x50c8401237865b64L);
                                break;
                        }
                        break;
                    }
                    // When open, the axes swap: faces 2 and 3 narrow along X, while face 4 and
                    // every other value narrow along Z.
                    switch (face) {
                        case 2:
                            maxX = bx + Double.longBitsToDouble(0x2864faa5a43d6967L ^ 0x17acfaa5a43d6967L);
                            break;
                        case 3:
                            minX = bx + Double.longBitsToDouble(0x6cbbbbe9a0e99cffL ^ 0x5351bbe9a0e99cffL);
                            break;
                        case 4:
                            maxZ = bz + Double.longBitsToDouble(0x657e3fa4b2ccd8b9L ^ 0x5ab63fa4b2ccd8b9L);
                            break;
                        default:
                            minZ = bz + Double.longBitsToDouble(0xd536741e5522f814L ^ 0xeadc741e5522f814L);
                            break;
                    }
                    break;
                }
            case 40:
                maxY = by + Double.longBitsToDouble(0x840b959aed1fd510L ^ 0xbbbb959aed1fd510L);
                break;
            case 41:
                maxY = by + Double.longBitsToDouble(0x59482da6c9b57576L ^ 0x66f02da6c9b57576L);
                break;
            case 42:
                maxY = by + Double.longBitsToDouble(0xa45713cbe6babb8bL ^ 0x9bbd13cbe6babb8bL);
                break;
            case 43:
                minX = bx + Double.longBitsToDouble(0xd23a1c3daedb8b15L ^ 0xede21c3daedb8b15L);
                maxX = bx + Double.longBitsToDouble(0xe5a383c69ee28c2dL ^ 0xda4783c69ee28c2dL);
                minZ = bz + Double.longBitsToDouble(0x4929da74f31187fbL ^ 0x76f1da74f31187fbL);
                maxZ = bz + Double.longBitsToDouble(0x30c7de32d57b0ecfL ^ 0xf23de32d57b0ecfL);
                maxY = by + Double.longBitsToDouble(0x967f52e3f5205a6aL ^ 0xa99752e3f5205a6aL);
                break;
            case 44:
                minX = bx + Double.longBitsToDouble(0x5532b4c969461dafL ^ 0x6aeab4c969461dafL);
                maxX = bx + Double.longBitsToDouble(0x87c7232834f67b16L ^ 0xb823232834f67b16L);
                minZ = bz + Double.longBitsToDouble(0x135464921febbd96L ^ 0x2c8c64921febbd96L);
                maxZ = bz + Double.longBitsToDouble(0x75f53b3f0d6b3be7L ^ 0x4a113b3f0d6b3be7L);
                maxY = by + Double.longBitsToDouble(0xf935b753d1a9143dL ^ 0xc6edb753d1a9143dL);
                break;
            case 45:
                maxY = by + Double.longBitsToDouble(0xa1e2a1ba5c819ae3L ^ 0x9e0ea1ba5c819ae3L);
                break;
            // Any shape without a case keeps the full unit cube set up before the switch.
            default:
                break;
        }
        // Order is min X, Y, Z then max X, Y, Z. A new array is built on each call.
        return new double[] { minX, minY, minZ, maxX, maxY, maxZ };
    }

    /*
     * BlockShapes holds the other half of this mapping: the name table, the material shape tables,
     * the packed layout and the multi-box shapes. The members below read them from there.
     */
    private static final String[] encodedNames = BlockShapes.encodedNames;

    static {
        // Indexed by material code minus one, that is by ordinal, as fluidLevel reads it.
        materials = Material.values();
    }

    /** Packs material code, shape and extra as BlockShapes lays them out. */
    public static int pack(int materialOrdinalPlusOne, int shape, int extra) {
        // Every packed value produced by fromStateText goes through here. The order of the three
        // arguments must match the order in which BlockShapes lays them out.
        return BlockShapes.pack(materialOrdinalPlusOne, shape, extra);
    }

    /** The ordinal plus one stored in a packed value; 0 means no material. */
    public static int materialCode(int packed) {
        // fluidLevel relies on this code being ordinal plus one when it indexes materials.
        return BlockShapes.materialCode(packed);
    }

    /**
     * The shape code read back from a packed value. collisionBox switches on it.
     */
    public static int shape(int packed) {
        return BlockShapes.shape(packed);
    }

    /**
     * The extra bits read back from a packed value. collisionBox and fluidLevel read them. Their
     * meaning depends on the shape code, so a value is only meaningful together with its shape.
     */
    public static int extra(int packed) {
        return BlockShapes.extra(packed);
    }

    /** The shape a material has from its name alone. */
    public static int inferShape(Material material) {
        // Its result is the baseline shape for fromStateText and the only shape for the generic
        // path.
        return BlockShapes.inferShape(material);
    }

    /** True when the material's shape depends on its block-state text. */
    public static boolean requiresState(Material material) {
        // When this is false, fromStateText never inspects the state text.
        return BlockShapes.requiresState(material);
    }

    private static int classifyKeyword(String text) {
        // Its result is stored as extra for shapes 9, 10, 11 and 19. Case 11 of collisionBox keeps
        // only its low two bits.
        return BlockShapes.classifyKeyword(text);
    }

    private static int classifyAltKeyword(String text) {
        // Its result is stored as extra for shapes 13, 32, 34, 35 and 39, and in shifted form for
        // 14. collisionBox reads its low two or three bits as a face.
        return BlockShapes.classifyAltKeyword(text);
    }

    private static double[][] collisionBoxes(int packed, int bx, int by, int bz) {
        // Used only for shape 9, through collisionBox, which returns the first box of the array.
        return BlockShapes.collisionBoxes(packed, bx, by, bz);
    }

    // Reads the first run of digits in the text, clamped to 0..15; 0 when there is none.
    private static int parseClampedDigits(final String text) {
        if (text == null) {
            return 0;
        }
        int start = 0;
        // Characters are skipped until the first digit, so any prefix is ignored. Example: in text
        // with digits 3, x, 20, this stops at the 3.
        while (start < text.length() && (text.charAt(start) < '0' || text.charAt(start) > '9')) {
            start++;
        }
        int end = start;
        // The run stops at the first non-digit, so only the first group of digits counts. In the
        // example above, the result is 3, not 20.
        while (end < text.length() && text.charAt(end) >= '0' && text.charAt(end) <= '9') {
            end++;
        }
        // Text with no digits at all gives 0. The fluid branch then stores level 0.
        if (end == start) {
            return 0;
        }
        try {
            // Example: 12 stays 12, and 40 clamps to 15. A run too long for an int throws, and the
            // catch maps that to 0.
            return Math.max(0, Math.min(15, Integer.parseInt(text.substring(start, end))));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
