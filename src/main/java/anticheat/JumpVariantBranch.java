/*
 * Expands one predicted state into a copy with jump off and, if the player counts as grounded, a
 * second copy with jump on. Grounded means the context flag or the player data reports ground
 * contact. Both copies are new PlayerState objects filled with copyFrom and are appended in a
 * fixed order, no-jump first. A jump copy gets a "+jump" suffix on its parent's identifier, or a
 * fallback identifier if the parent has none.
 */
package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

public final class JumpVariantBranch implements BranchStrategy {

    /**
     * Fallback identifier for a jump copy whose source has none; decodeBase64Xor decodes it once,
     * at class load.
     */
    private static final String[] defaultIdentifier = {
            new String(decodeBase64Xor("nVuUdw=="), java.nio.charset.StandardCharsets.UTF_8)
    };

    @Override
    public void branch(BranchContext ctx, PlayerState currentState, List<PlayerState> output) {
        if (currentState == null) {
            return;
        }

        if (output == null) {
            return;
        }

        boolean playerCanJump;
        // With a null context the player counts as not grounded, so only the no-jump copy is
        // added.
        if (ctx != null && (ctx.onGround || (ctx.data != null && ctx.data.isActuallyOnGround()))) {
            playerCanJump = true;
        } else {
            playerCanJump = false;
        }

        // Non-jump variant (copy with jump=false)
        PlayerState withoutJump = new PlayerState();
        withoutJump.copyFrom(currentState);
        withoutJump.jump = false;
        output.add(withoutJump);

        // Jump variant (only when player appears grounded)
        if (playerCanJump) {
            PlayerState withJump = new PlayerState();
            withJump.copyFrom(currentState);
            withJump.jump = true;
            // The suffix keeps the jump branch apart from its parent's identifier.
            if (withJump.branchIdentifier != null) {
                withJump.branchIdentifier = withJump.branchIdentifier + "+jump";
            } else {
                withJump.branchIdentifier = defaultIdentifier[0];
            }
            output.add(withJump);
        }
    }

    /**
     * Base64-decodes the input, then XORs each byte with a 16-byte key. The key is rebuilt from a
     * fixed seed on every call, so the same input always gives the same bytes.
     */
    private static byte[] decodeBase64Xor(String b64) {
        byte[] encoded = Base64.getDecoder().decode(b64);
        int len = encoded.length;
        byte[] key = new byte[16];
        // Key bytes come from a linear congruential generator
        int state = 1951205959;
        for (int i = 0; i < 16; i++) {
            // Int overflow wraps the state to 32 bits, and the top 8 bits of each new state become
            // one key byte.
            state = state * 1103515245 + 12345;
            key[i] = (byte) (state >>> 24);
        }
        byte[] decoded = new byte[len];
        for (int i = 0; i < len; i++) {
            // i % 16 makes the key repeat; for example, byte 17 uses key[1].
            decoded[i] = (byte) (encoded[i] ^ key[i % 16]);
        }
        return decoded;
    }
}
