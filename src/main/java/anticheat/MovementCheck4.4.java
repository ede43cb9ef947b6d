/*
 * Decides whether a location is close to certain entities or certain blocks, each test reading the
 * world fresh on every call. isNearBoat scans entities gathered around the player, keeps those
 * whose type name holds one of three keys, and tests the location against each kept entity's
 * enlarged bounding box. isNearHazard samples a three by three by three grid of blocks around the
 * location and matches block type names against two keys. hasBadBlockAround walks a stepped cube
 * of offsets and asks isClimbable about each block. The three methods share no state and all
 * return false when given a null location or one without a world.
 */
package anticheat;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Holds no fields, so no call leaves state behind that could change the answer of a later call,
 * and the helpers may be called in any order.
 */
public class MovementCheck4 implements Listener {

    /**
     * Returns true as soon as one kept entity's grown box catches the location, either directly,
     * one fixed step below it, or through a small probe box lifted above it; otherwise false. The
     * player is the centre of the entity search while loc is the point tested, so the two need not
     * be the same place. Entities are tried in the order the finder yields them, and the first hit
     * ends the scan.
     */
    private boolean isNearBoat(Player player, Location loc) {
        int mask = (int) System.nanoTime();
        // Each missing input (player, location, the location's world) is rejected with false
        // before the search, so the entity lookup and coordinate reads below never see null.
        if (player == null)
            return false;
        if (((mask ^ mask >>> 15) & 1) != 0) {
            int obf1 = 40 * 40 - 1600;
        } else {
            int obf1 = 51 % 6 - 3;
        }
        if (loc == null)
            return false;
        int obf1 = 27 << 7;
        if (((mask ^ mask >>> 9) & 1) != 0) {
            int obf2 = 15 * 15 - 225;
        } else {
            int obf2 = 76 % 9 - 4;
        }
        int obf2 = 50 >>> 6;
        if (loc.getWorld() == null)
            return false;
        // Any RuntimeException thrown inside the scan, including a ClassCastException from the
        // cast below or a failure inside the finder or a bounding box call, is caught and turned
        // into false rather than reaching the caller.
        try {
            int obf3 = 51 >>> 3;
            if (((mask ^ mask >>> 16) & 1) != 0) {
                int obf4 = 6 * 6 - 36;
            } else {
                int obf4 = 22 % 2 - 0;
            }
            int obf4 = 22 >>> 1;
            int obf5 = 0x37 ^ 0x3a;
            if (((mask ^ mask >>> 10) & 1) != 0) {
                int obf6 = 3 * 3 - 9;
            } else {
                int obf6 = 16 + 14;
                int obf7 = 60 % 3 - 0;
            }
            // Radius handed to EntityFinder.nearby together with two further fixed extents; all
            // three are constants, so the search size never varies with the player's speed or
            // position.
            double searchRadius = Double.longBitsToDouble(0x305235B8E3A06A7EL ^ 0xFAEF9742F6CA6B3L);
            if (((mask ^ mask >>> 6) & 1) != 0) {
                int obf6 = 63 << 7;
                int obf7 = 28 * 28 - 784;
            } else {
                int obf6 = 47 % 6 - 5;
            }
            int obf6 = ~0x19 & ~0x1f;
            // The finder's results come back as plain Objects and are each cast to Entity below.
            for (Object o : EntityFinder
                    .nearby(player, searchRadius,
                            Double.longBitsToDouble(0xF1466B001D24218AL ^ 0xCEBE6B001D24218AL),
                            Double.longBitsToDouble(0xD1B0376D78D20E4L ^ 0x32E7CFBA1B41EC29L))) {
                int obf7 = 27 + 12;
                if (((mask ^ mask >>> 11) & 1) != 0) {
                    int obf8 = 11 * 11 - 121;
                } else {
                    int obf8 = 17 - 18;
                    int obf9 = 42 % 2 - 0;
                }
                // The cast assumes every element is an Entity; if one is not, the exception lands
                // in the catch and the whole method answers false, even when a later entity would
                // have matched.
                Entity entity = (Entity) o;
                if (((mask ^ mask >>> 12) & 1) != 0) {
                    int obf8 = 36 * 36 - 1296;
                } else {
                    int obf8 = 13 + 19;
                    int obf9 = 35 % 8 - 3;
                }
                // The EntityType constant name is matched, not a display name, and the matching
                // below uses String.contains, so it is case-sensitive and any key that is a
                // substring of the constant counts.
                final String type = entity.getType().name();
                int obf8 = 23 - 10;
                if (((mask ^ mask >>> 7) & 1) != 0) {
                    int obf9 = 37 * 37 - 1369;
                } else {
                    int obf9 = 39 % 7;
                    int obf10 = ~0x7d & ~0x77;
                    int obf11 = obf9 - 4;
                }
                int obf9 = 0xb ^ 0xffffffe7;
                if (((mask ^ mask >>> 14) & 1) != 0) {
                    int obf10 = 33 * 33 - 1089;
                } else {
                    int obf10 = 54 % 2 - 0;
                }
                // Only entities whose type name matches one of three keys are considered
                if (!type.contains(messages[23])) {
                    int obf10 = 62 << 7;
                    if (((mask ^ mask >>> 4) & 1) != 0) {
                        int obf11 = 16 * 16 - 256;
                    } else {
                        int obf11 = 46 % 5;
                        int obf12 = 19 - 3;
                        int obf13 = obf11 - 1;
                    }
                    int obf11 = 0xffffff99 ^ 0xffffffaf;
                    if (((mask ^ mask >>> 3) & 1) != 0) {
                        int obf12 = 0 << 2;
                        int obf13 = 7 * 7 - 49;
                    } else {
                        int obf12 = 49 % 3 - 1;
                    }
                    // The checks are nested, so messages[24] is only looked at when messages[23]
                    // is absent and messages[25] only when both are; an entity matching none of
                    // them hits continue and no box work is done for it.
                    if (!type.contains(messages[24])) {
                        int obf12 = 40 << 0;
                        if (!type.contains(messages[25]))
                            continue;
                    }
                }
                // The entity's current bounding box is the base for all three location tests that
                // follow.
                final BoundingBox boxType = entity.getBoundingBox();
                if (((mask ^ mask >>> 2) & 1) != 0) {
                    int obf10 = 0xffffff96 | 0x7c;
                    int obf11 = 31 * 31 - 961;
                } else {
                    int obf10 = 32 % 8 - 0;
                }
                if (((mask ^ mask >>> 10) & 1) != 0) {
                    int obf10 = 13 * 13 - 169;
                } else {
                    int obf10 = 54 % 9;
                    int obf11 = 0x2a | 0xffffffb2;
                    int obf12 = obf10 - 0;
                }
                // Amounts added on the X and Y axes; with the Z amount passed below they grow the
                // box on every face before the location tests.
                double boxExpandX = Double.longBitsToDouble(0x314C96ED3EBAAA54L ^ 0xE9AF08B58DCCC32L);
                if (((mask ^ mask >>> 15) & 1) != 0) {
                    int obf10 = 22 * 22 - 484;
                } else {
                    int obf10 = 61 % 9 - 7;
                }
                double boxExpandY = Double.longBitsToDouble(0xF3AC3B7A3691E9BBL ^ 0xCC70F7B6FA5D2576L);
                if (((mask ^ mask >>> 1) & 1) != 0) {
                    int obf10 = 15 - 6;
                    int obf11 = 20 * 20 - 400;
                } else {
                    int obf10 = 82 % 6 - 4;
                }
                // BoundingBox.expand with three arguments grows the box by each amount on both the
                // negative and the positive side of that axis, so each dimension widens by twice
                // its amount; it changes the box in place and returns it.
                final BoundingBox expanded = boxType.expand(boxExpandX, boxExpandY,
                        Double.longBitsToDouble(0xA1B7716876321F49L ^ 0x9E61170E1054792FL));
                if (((mask ^ mask >>> 12) & 1) != 0) {
                    int obf10 = 9 * 9 - 81;
                } else {
                    int obf10 = 47 % 4 - 3;
                }
                int obf10 = 36 << 6;
                if (((mask ^ mask >>> 16) & 1) != 0) {
                    int obf11 = 6 * 6 - 36;
                } else {
                    int obf11 = 67 % 5 - 2;
                }
                if (((mask ^ mask >>> 4) & 1) != 0) {
                    int obf11 = 41 * 41 - 1681;
                } else {
                    int obf11 = 56 % 4 - 0;
                }
                int obf11 = 27 + 29;
                if (((mask ^ mask >>> 9) & 1) != 0) {
                    int obf12 = 43 >>> 3;
                    int obf13 = 34 * 34 - 1156;
                } else {
                    int obf12 = 65 % 5 - 0;
                }
                // First test: the raw location, or the same point lowered by a fixed amount, lies
                // inside the grown box. Only Y changes, so the lowered probe lets a point just
                // above the box top still count; for instance with a lowering of d, a point at top
                // plus d/2 fails the first contains but passes the second, since it becomes top
                // minus d/2.
                if (expanded.contains(loc.getX(), loc.getY(), loc.getZ())
                        || expanded.contains(loc.getX(), loc.getY() - Double.longBitsToDouble(0x2EBB0B75D5ED671DL ^ 0x116292EC4C74FE87L), loc.getZ())) {
                    return true;
                }
                int obf12 = 5 | 0xffffffb3;
                // Second test is centred on the location raised by a fixed Y amount; toVector
                // gives a new Vector, so adding to it does not move loc itself.
                final Vector testVec = loc.toVector().add(
                        new Vector(0.0, Double.longBitsToDouble(0x3764BEDA5B89ED8EL ^ 0x8BD2743C2107414L), 0.0));
                int obf13 = 11 + 2;
                if (((mask ^ mask >>> 2) & 1) != 0) {
                    int obf14 = 32 * 32 - 1024;
                } else {
                    int obf14 = 0x39 ^ 0x3f;
                    int obf15 = 30 % 8 - 6;
                }
                int obf14 = 0x72 | 0xffffffea;
                if (((mask ^ mask >>> 6) & 1) != 0) {
                    int obf15 = 28 * 28 - 784;
                } else {
                    int obf15 = 80 % 8;
                    int obf16 = 26 >>> 7;
                    int obf17 = obf15 - 0;
                }
                // Half-width on X of the probe box; BoundingBox.of with a centre takes half
                // extents, so the probe spans twice this value along X, and likewise for the Y and
                // Z values passed below.
                double testHalfX = Double.longBitsToDouble(0xA4A1315777A6B620L ^ 0x9B41315777A6B620L);
                int obf15 = 60 << 6;
                if (((mask ^ mask >>> 5) & 1) != 0) {
                    int obf16 = 9 * 9 - 81;
                } else {
                    int obf16 = ~0x53 & 0x20;
                    int obf17 = 55 % 4 - 3;
                }
                if (((mask ^ mask >>> 5) & 1) != 0) {
                    int obf16 = 39 * 39 - 1521;
                } else {
                    int obf16 = 75 % 9 - 3;
                }
                // Overlap succeeds when any part of the probe box meets the grown box, which
                // catches locations beside or above the entity that the two point tests missed.
                if (expanded
                        .overlaps(BoundingBox.of(testVec, testHalfX,
                                Double.longBitsToDouble(0xFAFBF9A4DC9AEA64L ^ 0xC51D9FC2BAFC8C02L),
                                Double.longBitsToDouble(0xDDEC3407E5970ED8L ^ 0xE20C3407E5970ED8L)))) {
                    return true;
                }
            }
            // Reached only after every returned entity was either skipped by name or missed all
            // three tests; an empty search result also ends here.
            return false;
        } catch (RuntimeException ignored) {
            if (((mask ^ mask >>> 16) & 1) != 0) {
                int obf3 = 19 * 19 - 361;
            } else {
                int obf3 = 56 % 5 - 1;
            }
            int obf3 = 19 + 12;
            // A failure anywhere in the scan gives the same answer as finding no matching entity.
            return false;
        }
    }

    /**
     * Samples 27 block positions around loc, every mix of the three X/Z offsets with the three Y
     * offsets, and returns true on the first block whose Material name contains messages[26] or
     * messages[27]. The same offset array is used for both X and Z, so those two axes always take
     * identical values. A null location or world skips the scan entirely.
     */
    private boolean isNearHazard(Location loc) {
        int _mask = (int) System.nanoTime();
        int obf1 = 0xe | 0x4a;
        if (((_mask ^ (_mask >>> 1)) & 1) != 0) {
            int obf2 = 22 * 22 - 484;
        } else {
            int obf2 = 62 % 3 - 2;
        }
        if (loc != null && loc.getWorld() != null) {
            if (((_mask ^ (_mask >>> 9)) & 1) != 0) {
                int obf2 = 22 - 28;
                int obf3 = 30 * 30 - 900;
            } else {
                int obf2 = 55 % 3 - 1;
            }
            // Three X/Z offsets: a fixed value, zero, and a second fixed value, so the middle
            // entry keeps the sampled block in line with loc.
            double[] xzOffsets = new double[3];
            if (((_mask ^ (_mask >>> 13)) & 1) != 0) {
                int obf2 = 19 * 19 - 361;
            } else {
                int obf2 = 26 - 20;
                int obf3 = 65 % 6 - 5;
            }
            if (((_mask ^ (_mask >>> 3)) & 1) != 0) {
                int obf2 = 16 * 16 - 256;
            } else {
                int obf2 = 0x58 & 0x51;
                int obf3 = 38 % 8 - 6;
            }
            if (((_mask ^ (_mask >>> 6)) & 1) != 0) {
                int obf2 = 25 * 25 - 625;
            } else {
                int obf2 = 44 % 2 - 0;
            }
            xzOffsets[0] = Double.longBitsToDouble(0x6120588BB0EB257DL ^ 0xDEF36BB883D8164EL);
            int obf2 = ~8 & 0x5b;
            if (((_mask ^ (_mask >>> 9)) & 1) != 0) {
                int obf3 = 28 * 28 - 784;
            } else {
                int obf3 = 57 % 7 - 1;
            }
            xzOffsets[1] = 0.0;
            if (((_mask ^ (_mask >>> 13)) & 1) != 0) {
                int obf3 = 18 * 18 - 324;
            } else {
                int obf3 = 31 << 4;
                int obf4 = 32 % 2 - 0;
            }
            xzOffsets[2] = Double.longBitsToDouble(0x54E477C047F1FF54L ^ 0x6B3744F374C2CC67L);
            int obf3 = 7 << 5;
            if (((_mask ^ (_mask >>> 2)) & 1) != 0) {
                int obf4 = 30 * 30 - 900;
            } else {
                int obf4 = 48 % 3;
                int obf5 = 13 >>> 6;
                int obf6 = obf4 - 0;
            }
            // Y offsets use the same layout, with zero in the middle, so the block at loc's own
            // height is always among the samples.
            double[] yOffsets = new double[3];
            int obf4 = 14 >>> 5;
            if (((_mask ^ (_mask >>> 3)) & 1) != 0) {
                int obf5 = 9 * 9 - 81;
            } else {
                int obf5 = 12 - 13;
                int obf6 = 17 % 5 - 2;
            }
            int obf5 = 19 + 23;
            int obf6 = 22 + 9;
            int obf7 = 25 - 5;
            if (((_mask ^ (_mask >>> 16)) & 1) != 0) {
                int obf8 = 24 * 24 - 576;
            } else {
                int obf8 = 48 % 5;
                int obf9 = 4 - 30;
                int obf10 = obf8 - 3;
            }
            yOffsets[0] = Double.longBitsToDouble(0x47D250D7499DF761L ^ 0xF83250D7499DF761L);
            int obf8 = 9 << 7;
            if (((_mask ^ (_mask >>> 16)) & 1) != 0) {
                int obf9 = 27 - 23;
                int obf10 = 27 * 27 - 729;
            } else {
                int obf9 = 21 % 6 - 3;
            }
            yOffsets[1] = 0.0;
            if (((_mask ^ (_mask >>> 7)) & 1) != 0) {
                int obf9 = 34 * 34 - 1156;
            } else {
                int obf9 = 71 % 4 - 3;
            }
            yOffsets[2] = Double.longBitsToDouble(0x9FCE34C4CDCF8DE9L ^ 0xA022F80801034124L);
            int obf9 = 0x7a | 0xffffffae;
            int obf10 = 14 - 2;
            if (((_mask ^ (_mask >>> 10)) & 1) != 0) {
                int obf11 = 13 * 13 - 169;
            } else {
                int obf11 = 44 % 8 - 4;
            }
            if (((_mask ^ (_mask >>> 8)) & 1) != 0) {
                int obf11 = 16 * 16 - 256;
            } else {
                int obf11 = 55 >>> 1;
                int obf12 = 71 % 9;
                int obf13 = 62 >>> 0;
                int obf14 = obf12 - 8;
            }
            if (((_mask ^ (_mask >>> 9)) & 1) != 0) {
                int obf11 = 26 * 26 - 676;
            } else {
                int obf11 = 49 % 5 - 4;
            }
            // Loops run dx, then dz, then dy; with zero in both arrays the block at loc itself is
            // one of the 27. A repeated value in an array would re-read the same block, which
            // costs time but does not change the answer.
            for (double dx : xzOffsets) {
                if (((_mask ^ (_mask >>> 1)) & 1) != 0) {
                    int obf12 = 41 * 41 - 1681;
                } else {
                    int obf12 = 47 % 8 - 7;
                }
                if (((_mask ^ (_mask >>> 3)) & 1) != 0) {
                    int obf12 = 4 * 4 - 16;
                } else {
                    int obf12 = 60 % 5;
                    int obf13 = 11 - 22;
                    int obf14 = 0xffffffea | 0x4d;
                    int obf15 = obf12 - 0;
                }
                double x = dx;
                int obf12 = 4 | 0xffffffb9;
                int obf13 = 29 + 15;
                if (((_mask ^ (_mask >>> 9)) & 1) != 0) {
                    int obf14 = 9 - 10;
                    int obf15 = 5 * 5 - 25;
                } else {
                    int obf14 = 78 % 9 - 6;
                }
                int obf14 = 16 >>> 0;
                // The Z loop iterates the same array as X, so for each dx every one of the three
                // X/Z offsets is tried on Z.
                for (double dz : xzOffsets) {
                    int obf18 = 8 + 29;
                    int obf19 = 0x5a & ~0x3e;
                    if (((_mask ^ (_mask >>> 10)) & 1) != 0) {
                        int obf20 = 40 * 40 - 1600;
                    } else {
                        int obf20 = 23 % 9 - 5;
                    }
                    int obf20 = 9 + 19;
                    int obf21 = 27 + 1;
                    double z = dz;
                    if (((_mask ^ (_mask >>> 1)) & 1) != 0) {
                        int obf22 = 20 * 20 - 400;
                    } else {
                        int obf22 = 23 % 3 - 2;
                    }
                    int obf22 = 14 >>> 1;
                    int obf23 = ~0x70 & 0x76;
                    if (((_mask ^ (_mask >>> 9)) & 1) != 0) {
                        int obf24 = 0x6a ^ 0x21;
                        int obf25 = 29 * 29 - 841;
                    } else {
                        int obf24 = 81 % 6 - 3;
                    }
                    // All three heights are read for each X/Z pair before moving on, so a block
                    // above or below loc can trigger the return as well as one level with it.
                    for (double dy : yOffsets) {
                        int obf26 = 0xffffffe6 ^ 0x31;
                        if (((_mask ^ (_mask >>> 1)) & 1) != 0) {
                            int obf27 = 18 + 29;
                            int obf28 = 11 * 11 - 121;
                        } else {
                            int obf27 = 31 % 5 - 1;
                        }
                        int obf27 = 0x23 | 0xfffffff8;
                        double y = dy;
                        int obf28 = 12 - 15;
                        if (((_mask ^ (_mask >>> 7)) & 1) != 0) {
                            int obf29 = 26 * 26 - 676;
                        } else {
                            int obf29 = 28 % 3 - 1;
                        }
                        // Location.add changes the Location it is called on, so it runs on a
                        // clone; without that each step would pile onto the previous offsets and
                        // the caller's loc would be moved. Example: loc at (10.5, 64, 10.5) with
                        // all offsets zero reads the block at 10, 64, 10, since getBlock floors
                        // each coordinate.
                        Material type = loc.clone().add(x, y, z).getBlock().getType();
                        String typeName = type.name();
                        if (((_mask ^ (_mask >>> 1)) & 1) != 0) {
                            int obf29 = 23 * 23 - 529;
                        } else {
                            int obf29 = 20 - 20;
                            int obf30 = 39 % 5 - 4;
                        }
                        if (((_mask ^ (_mask >>> 4)) & 1) != 0) {
                            int obf29 = 28 * 28 - 784;
                        } else {
                            int obf29 = 57 << 4;
                            int obf30 = 72 % 9 - 0;
                        }
                        int obf29 = 0x27 | 0xfffffff0;
                        // Both sides call name() on the same Material, so the two keys are checked
                        // against one string; contains makes this a substring match, so any
                        // Material whose constant name includes either key counts.
                        if (typeName.contains(messages[26]) || type.name().contains(messages[27])) {
                            return true;
                        }
                    }
                    int obf25 = 0x3f & ~0x2c;
                }
            }
        }
        // Also the result when loc or its world is null, since the whole scan sits inside that
        // guard.
        return false;
    }

    /**
     * Walks a cube of offsets around loc, each axis running from a start value up to and including
     * an end value by a fixed step, and returns true on the first block for which isClimbable
     * holds. The number of blocks read is the product of the per-axis counts; for example a range
     * giving three values per axis reads 27 blocks, and a hit can end the walk at the very first
     * one.
     */
    private boolean hasBadBlockAround(Location loc) {
        int _mask = (int) System.nanoTime();
        // A null location or world skips the walk and gives false.
        if (loc != null && loc.getWorld() != null) {
            if (((_mask ^ (_mask >>> 12)) & 1) != 0) {
                int obf1 = 14 * 14 - 196;
            } else {
                int obf1 = 52 % 2 - 0;
            }
            // Outer loop over X; its start, end and step are constants, so the cube has the same
            // size on every call.
            for (double dx = Double.longBitsToDouble(0xD14904472625192DL ^ 0x6E95C88BEAE9D5E0L); dx <= Double.longBitsToDouble(0xF489254C9F436305L ^ 0xCB55E980538FAFC8L); dx += Double.longBitsToDouble(0xCF63081062C5397EL ^ 0xF0BFC4DCAE09F5B3L)) {
                if (((_mask ^ (_mask >>> 9)) & 1) != 0) {
                    int obf1 = 23 >>> 2;
                    int obf2 = ~0x27 & 0x6c;
                    int obf3 = 7 * 7 - 49;
                } else {
                    int obf1 = 18 % 2 - 0;
                }
                int obf1 = 37 >>> 1;
                int obf2 = 0x36 | 0xffffffd0;
                if (((_mask ^ (_mask >>> 12)) & 1) != 0) {
                    int obf3 = 10 * 10 - 100;
                } else {
                    int obf3 = 78 % 3 - 0;
                }
                // The Y loop has its own start, end and step, so the cube need not have the same
                // length on every axis.
                for (double dy = Double.longBitsToDouble(0x5D6BDE1389BCBA6AL ^ 0xE2BDB875EFDADC0CL); dy <= Double.longBitsToDouble(0x6204ED79800C8577L ^ 0x5DF8ED79800C8577L); dy += Double.longBitsToDouble(0xBFD26C98AC27F202L ^ 0x80040AFECA419464L)) {
                    int obf3 = 17 >>> 0;
                    if (((_mask ^ (_mask >>> 9)) & 1) != 0) {
                        int obf4 = 0xffffffec ^ 0xffffffa0;
                        int obf5 = 19 * 19 - 361;
                    } else {
                        int obf4 = 71 % 8 - 7;
                    }
                    int obf4 = 14 >>> 7;
                    // Innermost loop over Z; every X and Y pair restarts it from its start value.
                    for (double dz = Double.longBitsToDouble(0xC6A572D813DA67A7L ^ 0x7979BE14DF16AB6AL); dz <= Double.longBitsToDouble(0xA3F2E80841097CCCL ^ 0x9C2E24C48DC5B001L); dz += Double.longBitsToDouble(0xEE0DCD0DDB59AA68L ^ 0xD1D101C1179566A5L)) {
                        if (((_mask ^ (_mask >>> 9)) & 1) != 0) {
                            int obf5 = 31 * 31 - 961;
                        } else {
                            int obf5 = 82 % 8 - 2;
                        }
                        if (((_mask ^ (_mask >>> 14)) & 1) != 0) {
                            int obf5 = 17 * 17 - 289;
                        } else {
                            int obf5 = 47 % 8 - 7;
                        }
                        int obf5 = 9 - 25;
                        int obf6 = 27 + 17;
                        if (((_mask ^ (_mask >>> 9)) & 1) != 0) {
                            int obf7 = 24 * 24 - 576;
                        } else {
                            int obf7 = 71 % 2 - 1;
                        }
                        if (((_mask ^ (_mask >>> 4)) & 1) != 0) {
                            int obf7 = 57 << 1;
                            int obf8 = 26 * 26 - 676;
                        } else {
                            int obf7 = 53 % 5 - 3;
                        }
                        // Cloned before add so loc stays unchanged; each offset is measured from
                        // the original loc rather than accumulated from the previous block.
                        Location check = loc.clone().add(dx, dy, dz);
                        Material type = check.getBlock().getType();
                        // The first climbable block found, in X then Y then Z order, returns
                        // immediately and the remaining blocks are not read.
                        if (isClimbable(type)) {
                            return true;
                        }
                    }
                    if (((_mask ^ (_mask >>> 7)) & 1) != 0) {
                        int obf5 = 8 * 8 - 64;
                    } else {
                        int obf5 = 75 % 9 - 3;
                    }
                    int obf5 = 17 - 2;
                    if (((_mask ^ (_mask >>> 4)) & 1) != 0) {
                        int obf6 = 30 - 10;
                        int obf7 = 37 * 37 - 1369;
                    } else {
                        int obf6 = 76 % 4 - 0;
                    }
                }
                int obf3 = 62 >>> 0;
                if (((_mask ^ (_mask >>> 3)) & 1) != 0) {
                    int obf4 = 35 * 35 - 1225;
                } else {
                    int obf4 = 32 % 2 - 0;
                }
                if (((_mask ^ (_mask >>> 8)) & 1) != 0) {
                    int obf4 = 0x2f | 0xffffffaf;
                    int obf5 = 29 + 15;
                    int obf6 = 12 * 12 - 144;
                } else {
                    int obf4 = 52 % 4;
                    int obf5 = 62 << 6;
                    int obf6 = obf4 - 0;
                }
            }
        }
        // Reached when no sampled block passes isClimbable, or when loc or its world is null.
        return false;
    }
}
