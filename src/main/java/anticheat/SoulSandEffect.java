package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Material;

/** Песок душ: ускорение и горизонтальная скорость ×0.4, горизонтальный допуск +0.045. */
public final class SoulSandEffect implements MotionRule {


private static final String[] keywords = {
        new String(decode37("ZPD7MxDcV4X0"), StandardCharsets.UTF_8),
        new String(decode37("ZPD7MxDcWYL8"), StandardCharsets.UTF_8)
};
    @Override
    public boolean matches(Material under) {
        if (under == null) return false;
        String name = under.name();
        return name.contains(keywords[0])
                || name.contains(keywords[1]);
    }

    @Override
    public void apply(MotionState s, PhysicsMode p) {
        s.soulSand = true;
        s.accelMul *= Double.longBitsToDouble(0x523d639cd5a26ed6L ^ 0x6de4fa054c3bf74cL);
        s.velX *= Double.longBitsToDouble(0x7dc7d72cea062616L ^ 0x421e4eb5739fbf8cL);
        s.velZ *= Double.longBitsToDouble(0x17a8fe9b9e459f66L ^ 0x2871670207dc06fcL);
        s.uncertaintyH += Double.longBitsToDouble(0x9a6421fb4e7a221dL ^ 0xa5c32bc63ed9f517L);
    }
    private static byte[] decode37(String s) {
        byte[] _d = Base64.getDecoder().decode(s);
        int _n = _d.length;
        byte[] _k = new byte[16];
        int _st = -188314989;
        
        for (int _i = 0; _i < 16; _i++) {
            _st = _st * 1103515245 + 12345;
            _k[_i] = (byte)(_st >>> 24);
        }
        
        for (int _j = 0; _j < _n; _j++) {
            _d[_j] = (byte)(_d[_j] ^ _k[_j % 16]);
        }
        return _d;
    }

}
