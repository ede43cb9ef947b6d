package anticheat;

/**
 * Static mapping from a packed block value and block position to axis-aligned collision bounds in
 * world coordinates. It holds no state.
 */
public final class BlockShapes2 {

    // Single axis-aligned collision box of the block at (bx, by, bz), as {minX, minY, minZ, maxX, maxY, maxZ}.
    public static double[] collisionBox(int packed, int bx, int by, int bz) {
        // shape selects the branch below, and extra supplies the state bits that several cases
        // test.
        int shape = shape(packed);
        int extra = extra(packed);
        // Bounds start as the full unit cube, and each case overrides only the faces its shape
        // changes. For block (3, 64, -2) the default is {3, 64, -2, 4, 65, -1}. Converting int to
        // double is exact, so no block coordinate is rounded.
        double minX = bx;
        double minY = by;
        double minZ = bz;
        double maxX = bx + 1.0;
        double maxY = by + 1.0;
        double maxZ = bz + 1.0;
        // Shape values without a case, such as 0, 5, 6 and 26 to 28, fall to default and keep the
        // full cube.
        switch (shape) {
            case 1:
                maxY = by + Double.longBitsToDouble(0x3e3aaf8b2473ca14L ^ 0x1daaf8b2473ca14L);
                break;
            case 2:
                minY = by + Double.longBitsToDouble(0x4bc32889aea66c9bL ^ 0x74232889aea66c9bL);
                break;
            case 3:
                maxY = by + Double.longBitsToDouble(0x18ae54b8b589c96bL ^ 0x271e54b8b589c96bL);
                break;
            case 4:
                // Height scales with extra but, through Math.max, never drops below the first
                // constant, so extra 0 still yields that floor height.
                maxY = by + Math.max(Double.longBitsToDouble(0x26474228fe466097L ^ 0x19874228fe466097L),
                        extra * Double.longBitsToDouble(0x8d858d3e10a7fc5aL ^ 0xb2458d3e10a7fc5aL));
                break;
            case 7:
            case 12:
                // Shapes 7 and 12 get zero height. minY and maxY both equal by, so the result is a
                // flat box at the block floor rather than null, and callers must cope with a
                // degenerate box.
                maxY = by;
                break;
            case 8:
                minX = bx + Double.longBitsToDouble(0x1001f2851596c392L ^ 0x2fd9f2851596c392L);
                maxX = bx + Double.longBitsToDouble(0x1be0725bc974c1f0L ^ 0x2404725bc974c1f0L);
                minZ = bz + Double.longBitsToDouble(0x994196fb1a289fc0L ^ 0xa69996fb1a289fc0L);
                maxZ = bz + Double.longBitsToDouble(0xf70074a1606cd977L ^ 0xc8e474a1606cd977L);
                maxY = by + Double.longBitsToDouble(0xec1e74e99194e75fL ^ 0xd3e674e99194e75fL);
                break;
            case 9:
                // Only the first box from collisionBoxes is returned, and any further boxes are
                // dropped. An empty array from collisionBoxes would throw
                // ArrayIndexOutOfBoundsException here.
                return collisionBoxes(packed, bx, by, bz)[0];
            case 10:
                {
                    // Bit value 4 of extra selects the upper vertical range. With it clear, the
                    // box starts at the block floor.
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
                // Only the low two bits choose the trimmed side, so extra 4 behaves like extra 0
                // and trims from minX. The maxY assignment above repeats the default full height.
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
                    // One side is trimmed only when bit value 8 is set, and the low three bits
                    // choose which side. Without that bit the full cube is kept whatever face
                    // holds. Faces 5, 6 and 7 all trim from minX.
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
                    boolean open = (extra & 1) != 0;
                    // The shift binds tighter than the mask, so this reads bits 1 and 2 of extra.
                    // For example, extra 5 gives open set and face 2.
                    int face = extra >> 1 & 3;
                    if (open) {
                        // An open state collapses to zero height at the block floor, as shapes 7
                        // and 12 do. The face bits are then ignored.
                        maxY = by;
                        break;
                    }
                    maxY = by + Double.longBitsToDouble(0x63fc0beb02c86e2eL ^ 0x5c040beb02c86e2eL);
                    // Faces 1 and 3 narrow the box along Z, and faces 0 and 2 narrow it along X.
                    // The other horizontal axis keeps its full width.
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
                minX = bx + Double.longBitsToDouble(0x58f399fd8738020L ^ 0x3a5f399fd8738020L);
                maxX = bx + Double.longBitsToDouble(0x1758b085c84104f8L ^ 0x28b0b085c84104f8L);
                minZ = bz + Double.longBitsToDouble(0x8f0d20e4749444deL ^ 0xb0dd20e4749444deL);
                maxZ = bz + Double.longBitsToDouble(0x11265ceafda5abe4L ^ 0x2ece5ceafda5abe4L);
                maxY = by + Double.longBitsToDouble(0x111aa420a6b3b691L ^ 0x2ee2a420a6b3b691L);
                break;
            case 17:
            case 18:
                minX = bx + Double.longBitsToDouble(0x752af9df4c87a09cL ^ 0x4a9af9df4c87a09cL);
                maxX = bx + Double.longBitsToDouble(0x86769a1973446c7L ^ 0x378969a1973446c7L);
                minZ = bz + Double.longBitsToDouble(0x7d959fb1e757878eL ^ 0x42259fb1e757878eL);
                maxZ = bz + Double.longBitsToDouble(0xeaefc8fdac139393L ^ 0xd501c8fdac139393L);
                maxY = by + Double.longBitsToDouble(0x7223e0baabd5186fL ^ 0x4dcfe0baabd5186fL);
                break;
            case 19:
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
                minX = bx + Double.longBitsToDouble(0xbf196fe8a2c9a58fL ^ 0x80cd6fe8a2c9a58fL);
                maxX = bx + Double.longBitsToDouble(0xbeb29029b58ea41fL ^ 0x81549029b58ea41fL);
                minZ = bz + Double.longBitsToDouble(0x2d6419bc74073d3bL ^ 0x12b019bc74073d3bL);
                maxZ = bz + Double.longBitsToDouble(0xcb1bc45e08b067b4L ^ 0xf4fdc45e08b067b4L);
                // The lowest bit of extra selects the raised vertical range. The X and Z limits
                // are the same in both states.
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
                maxY = by + 1.0;
                break;
            case 33:
                minX = bx + Double.longBitsToDouble(0xd503ac15beec0651L ^ 0xeacbac15beec0651L);
                maxX = bx + Double.longBitsToDouble(0x8583ac3db231e7bdL ^ 0xba69ac3db231e7bdL);
                minZ = bz + Double.longBitsToDouble(0x2936bac2116d6580L ^ 0x16febac2116d6580L);
                maxZ = bz + Double.longBitsToDouble(0xc601eca6ce16786bL ^ 0xf9ebeca6ce16786bL);
                maxY = by + 1.0;
                break;
            case 34:
                {
                    // Face 0 reassigns every bound to the full cube before lowering maxY, so its
                    // result does not depend on earlier assignments. Faces 5 to 7 fall through to
                    // the minX trim.
                    int face = extra & 7;
                    switch (face) {
                        case 0:
                            minY = by;
                            maxY = by + 1.0;
                            minX = bx + 0.0;
                            maxX = bx + 1.0;
                            minZ = bz + 0.0;
                            maxZ = bz + 1.0;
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
                // Same side selection as shape 11: only the low two bits count, and both 0 and any
                // value with those bits clear trim from minX.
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
                // These assignments repeat the defaults set above. Only maxY differs from a full
                // cube.
                minY = by + 0.0;
                maxY = by + Double.longBitsToDouble(0x4bd0c510404a38c6L ^ 0x7410c510404a38c6L);
                minX = bx + 0.0;
                maxX = bx + 1.0;
                minZ = bz + 0.0;
                maxZ = bz + 1.0;
                break;
            case 37:
                maxY = by + 1.0;
                break;
            case 38:
                minX = bx + Double.longBitsToDouble(0x6f058fd86c55e213L ^ 0x50d98fd86c55e213L);
                maxX = bx + Double.longBitsToDouble(0x9a7f35bb9e8ee1a0L ^ 0xa59d35bb9e8ee1a0L);
                minZ = bz + Double.longBitsToDouble(0x2609194b86a3caaaL ^ 0x19d5194b86a3caaaL);
                maxZ = bz + Double.longBitsToDouble(0xe2830389e60a5122L ^ 0xdd610389e60a5122L);
                break;
            case 39:
                {
                    boolean open = (extra & 0x10) != 0;
                    int face = extra & 7;
                    if (!open) {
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
                    // When the 0x10 bit is set, the trimmed axis swaps. Faces 2 and 3 move from Z
                    // to X, and face 4 and the rest move from X to Z. Faces 0, 1 and 5 to 7 take
                    // the default branch in both states.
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
            default:
                break;
        }
        // A new array is built on every call, so callers may modify it without affecting other
        // results.
        return new double[] { minX, minY, minZ, maxX, maxY, maxZ };
    }
}
