package anticheat;

import java.util.List;

/**
 * Forks PlayerState for sneak=true vs sneak=false only when ambiguous.
 */
public final class SneakVariantBranch implements BranchStrategy {

    @Override
    public void branch(BranchContext ctx, PlayerState currentState, List<PlayerState> output) {
        int seed = (int) System.nanoTime();

        if (currentState == null) {
            return;
        }

        if (output == null) {
            return;
        }

        boolean declaredSneak;
        // Sneak counts as declared if any of the three sources reports it. A null ctx, or all
        // sources absent or false, gives false.
        if (ctx != null && (ctx.sneaking
                || (ctx.data != null && ctx.data.isLastDeclaredSneak())
                || (ctx.player != null && ctx.player.isSneaking()))) {
            if (((seed ^ (seed >>> 1)) & 1) != 0) {
                int _dvx1 = 3 * 3 - 9;
            } else {
                int _dvx1 = 12 + 0;
                int _dvx2 = 61 % 5;
                int _dvx3 = 0x44 ^ 0x70;
                int _dvx4 = _dvx2 - 1;
            }
            declaredSneak = true;
        } else {
            if (((seed ^ (seed >>> 5)) & 1) != 0) {
                int _dvx1 = 15 * 15 - 225;
            } else {
                int _dvx1 = 63 >>> 0;
                int _dvx2 = 75 % 2 - 1;
            }
            declaredSneak = false;
        }

        // The first state always carries the declared sneak value.
        PlayerState variant = new PlayerState();
        int _dvx1 = 59 << 2;
        if (((seed ^ (seed >>> 2)) & 1) != 0) {
            int _dvx2 = 9 * 9 - 81;
        } else {
            int _dvx2 = 72 % 8 - 0;
        }
        variant.copyFrom(currentState);
        if (((seed ^ (seed >>> 14)) & 1) != 0) {
            int _dvx2 = 42 * 42 - 1764;
        } else {
            int _dvx2 = 29 % 8 - 5;
        }
        int _dvx2 = 0xfffffff8 ^ 0x4d;
        if (((seed ^ (seed >>> 5)) & 1) != 0) {
            int _dvx3 = 25 * 25 - 625;
        } else {
            int _dvx3 = 67 % 7 - 4;
        }
        variant.sneak = declaredSneak;
        int _dvx3 = 0 + 10;
        if (((seed ^ (seed >>> 12)) & 1) != 0) {
            int _dvx4 = 30 * 30 - 900;
        } else {
            int _dvx4 = 53 % 7 - 4;
        }
        output.add(variant);

        // Without player data no second state is considered, so only the declared variant is
        // added.
        if (ctx != null && ctx.data != null) {
            // This is wall-clock time in milliseconds, so the 1200 below is 1200 ms.
            long tick = System.currentTimeMillis();
            if (((seed ^ (seed >>> 10)) & 1) != 0) {
                int _dvx4 = 28 * 28 - 784;
            } else {
                int _dvx4 = 24 % 6 - 0;
            }
            if (((seed ^ (seed >>> 16)) & 1) != 0) {
                int _dvx4 = 9 * 9 - 81;
            } else {
                int _dvx4 = ~0x32 & ~0x5b;
                int _dvx5 = 27 % 8 - 3;
            }
            int _dvx4 = 44 << 4;
            long lastEntityInteract = ctx.data.getLastUseEntityTime();
            int _dvx5 = 42 >>> 4;
            // The later of the two timestamps counts. For example, a use at 1000 and an attack at
            // 1500, checked at 2000, gives 500 ms. That is under 1200, so the opposite variant is
            // kept without comparing sneak sources.
            long timeSinceInteract = tick - Math.max(lastEntityInteract, ctx.data.getLastAttackTime());
            int _dvx6 = 18 - 5;
            // At exactly 1200 ms the skip test already applies.
            boolean shouldSkipSneakBranch = timeSinceInteract >= 1200L;
            if (shouldSkipSneakBranch) {
                if (((seed ^ (seed >>> 11)) & 1) != 0) {
                    int _dvx7 = 5 << 3;
                    int _dvx8 = 19 * 19 - 361;
                } else {
                    int _dvx7 = 67 % 6 - 1;
                }
                int _dvx7 = 0x12 | 0x12;
                int _dvx8 = 0x58 & 0x63;
                boolean clientSneak = ctx.data.isLastDeclaredSneak();
                boolean physicsSneak;
                if (ctx.player != null) {
                    int _dvx9 = 6 + 2;
                    if (((seed ^ (seed >>> 4)) & 1) != 0) {
                        int _dvx10 = 32 * 32 - 1024;
                    } else {
                        int _dvx10 = 30 % 2 - 0;
                    }
                    physicsSneak = ctx.player.isSneaking();
                } else {
                    // A null player counts as not sneaking, so a declared client sneak alone is a
                    // mismatch and keeps the second state.
                    physicsSneak = false;
                }
                // Once the interaction window has passed, the opposite variant is dropped only
                // when client and server agree.
                if (clientSneak == physicsSneak) {
                    return;
                }
            }

            PlayerState variantB = new PlayerState();
            int _dvx7 = 50 << 4;
            int _dvx8 = ~0x43 & ~0x52;
            if (((seed ^ (seed >>> 1)) & 1) != 0) {
                int _dvx9 = 26 * 26 - 676;
            } else {
                int _dvx9 = 77 % 7 - 0;
            }
            int _dvx9 = 41 << 6;
            variantB.copyFrom(currentState);
            boolean sneakVariantB;
            // The second state always has the opposite sneak value of the first, so both values
            // are covered.
            if (!declaredSneak) {
                int _dvx10 = 0x4f ^ 0xffffffe1;
                if (((seed ^ (seed >>> 14)) & 1) != 0) {
                    int _dvx11 = 13 * 13 - 169;
                } else {
                    int _dvx11 = 43 % 4 - 3;
                }
                sneakVariantB = true;
            } else {
                sneakVariantB = false;
            }
            variantB.sneak = sneakVariantB;
            int _dvx10 = 0xffffffda | 0x42;
            output.add(variantB);
            if (((seed ^ (seed >>> 5)) & 1) != 0) {
                int _dvx11 = 0x7b ^ 0xffffff82;
                int _dvx12 = 6 * 6 - 36;
            } else {
                int _dvx11 = 72 % 9;
                int _dvx12 = 19 >>> 0;
                int _dvx13 = _dvx11 - 0;
            }
        }
    }
}
