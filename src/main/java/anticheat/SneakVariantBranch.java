/*
 * Adds a copy of the state whose sneak flag is the declared value, which is true if the context
 * flag, the data's last declared sneak or the live player flag says so. When player data exists,
 * it may also add a second copy with the opposite flag. That happens if the player used or
 * attacked an entity less than 1200 ms ago, or if the client-declared and server-side sneak flags
 * disagree. Without a context or data, only the single copy is added.
 */
package anticheat;

import java.util.List;

/**
 * Forks PlayerState for sneak=true vs sneak=false only when ambiguous.
 */
public final class SneakVariantBranch implements BranchStrategy {

    @Override
    public void branch(BranchContext ctx, PlayerState currentState, List<PlayerState> output) {
        if (currentState == null) {
            return;
        }

        if (output == null) {
            return;
        }

        boolean declaredSneak;
        if (ctx != null && (ctx.sneaking
                || (ctx.data != null && ctx.data.isLastDeclaredSneak())
                || (ctx.player != null && ctx.player.isSneaking()))) {
            declaredSneak = true;
        } else {
            declaredSneak = false;
        }

        PlayerState variant = new PlayerState();
        variant.copyFrom(currentState);
        variant.sneak = declaredSneak;
        output.add(variant);

        if (ctx != null && ctx.data != null) {
            // Wall-clock milliseconds, compared with the later of the last entity-use and
            // last-attack times.
            long tick = System.currentTimeMillis();
            long lastEntityInteract = ctx.data.getLastUseEntityTime();
            long timeSinceInteract = tick - Math.max(lastEntityInteract, ctx.data.getLastAttackTime());
            // Example: if the last attack was at 10000 and now is 11500, the gap is 1500 and the
            // opposite copy is skipped unless the flags differ. At 11000 the gap is 1000, so it is
            // always added.
            boolean shouldSkipSneakBranch = timeSinceInteract >= 1200L;
            if (shouldSkipSneakBranch) {
                boolean clientSneak = ctx.data.isLastDeclaredSneak();
                boolean physicsSneak;
                if (ctx.player != null) {
                    physicsSneak = ctx.player.isSneaking();
                } else {
                    physicsSneak = false;
                }
                // When client and server agree on sneaking there is no doubt, so the single
                // declared copy stands.
                if (clientSneak == physicsSneak) {
                    return;
                }
            }

            PlayerState variantB = new PlayerState();
            variantB.copyFrom(currentState);
            boolean sneakVariantB;
            // This copy always takes the opposite of declaredSneak, so the output then holds both
            // values.
            if (!declaredSneak) {
                sneakVariantB = true;
            } else {
                sneakVariantB = false;
            }
            variantB.sneak = sneakVariantB;
            output.add(variantB);
        }
    }
}
