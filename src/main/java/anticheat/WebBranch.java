package anticheat;

import java.util.Base64;
import java.util.List;

public final class WebBranch implements BranchStrategy {

    private static final CobwebModifier WEB = new CobwebModifier();

    private static final String[] branchTags = {
            new String(decodeBytes("W7kt"), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeBytes("W7ktZiOuwTI="), java.nio.charset.StandardCharsets.UTF_8)
    };

    @Override
    public boolean deferTruncation() {
        return true;
    }

    @Override
    public void branch(BranchContext ctx, PlayerState in, List<PlayerState> out) {
        if (in == null || out == null) {
            return;
        }

        if (ctx == null || !ctx.inCobweb) {
            PlayerState s = new PlayerState();
            s.copyFrom(in);
            out.add(s);
            return;
        }

        PhysicsMode physics = (ctx.physics != null) ? ctx.physics : PhysicsMode.MODERN;
        PhysicsMode physicsMode = physics;

        // Branch with cobweb slowdown applied
        PlayerState wSlow = new PlayerState();
        wSlow.copyFrom(in);
        MotionState bctx = new MotionState(wSlow.velX, wSlow.velY, wSlow.velZ);
        bctx.onGround = ctx.onGround;
        bctx.jump = wSlow.jump;
        bctx.sneaking = wSlow.sneak;

        WEB.apply(bctx, physicsMode);

        wSlow.velX = bctx.velX;
        wSlow.velY = bctx.velY;
        wSlow.velZ = bctx.velZ;
        if (wSlow.branchIdentifier != null) {
            wSlow.branchIdentifier += "+web";
        } else {
            wSlow.branchIdentifier = branchTags[0];
        }
        out.add(wSlow);

        // Shortly after entering, also allow the unslowed motion
        if (ctx.webTicks <= 2) {
            PlayerState wExit = new PlayerState();
            wExit.copyFrom(in);
            if (wExit.branchIdentifier != null) {
                wExit.branchIdentifier += "+web-exit";
            } else {
                wExit.branchIdentifier = branchTags[1];
            }
            out.add(wExit);
        }
    }

    // XORs the Base64-decoded bytes with a 16-byte key from a linear congruential generator
    private static byte[] decodeBytes(String encoded) {
        byte[] raw = Base64.getDecoder().decode(encoded);
        int len = raw.length;
        byte[] key = new byte[16];
        int seed = 566740160;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < len; i++) {
            raw[i] = (byte) (raw[i] ^ key[i % 16]);
        }
        return raw;
    }
}
