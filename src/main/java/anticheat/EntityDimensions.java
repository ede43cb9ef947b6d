package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Размеры хитбокса по семействам версий клиента. */
public final class EntityDimensions {
    public final double width, height, sneakedHeight, stepHeight, eyeHeight;
    public final String family;

    private static final String[] keys = {
        
        new String(decode38(""), StandardCharsets.UTF_8),
        
        new String(decode38(""), StandardCharsets.UTF_8),
        
        new String(decode38(""), StandardCharsets.UTF_8),
        
        new String(decode38(""), StandardCharsets.UTF_8),
        
        new String(decode38(""), StandardCharsets.UTF_8),
        
        new String(decode38(""), StandardCharsets.UTF_8),
        
        new String(decode38(""), StandardCharsets.UTF_8),
        
        new String(decode38(""), StandardCharsets.UTF_8),
        
        new String(decode38(""), StandardCharsets.UTF_8),
        
        new String(decode38(""), StandardCharsets.UTF_8),
        
        new String(decode38(""), StandardCharsets.UTF_8),
        
        new String(decode38(""), StandardCharsets.UTF_8),
        
        new String(decode38(""), StandardCharsets.UTF_8),
        
        new String(decode38(""), StandardCharsets.UTF_8),
        
        new String(decode38(""), StandardCharsets.UTF_8),
        
        new String(decode38(""), StandardCharsets.UTF_8),
        
        new String(decode38(""), StandardCharsets.UTF_8)
    };

public static final EntityDimensions V8 = new EntityDimensions(
Double.longBitsToDouble(0xb9d9a5314af95518L ^ 0x863a960279ca662bL),
Double.longBitsToDouble(0xfab77f7e30c26748L ^ 0xc54bb3b2fc0eab85L),
Double.longBitsToDouble(0x59b33535fb185b13L ^ 0x664953539d7e3d75L),
Double.longBitsToDouble(0xa22ea0e6cc0ba0adL ^ 0x9dcea0e6cc0ba0adL),
Double.longBitsToDouble(0x2bd6c1bbc053b2f0L ^ 0x142f2a3edeebe31cL),
keys[1]);
public static final EntityDimensions V12 = new EntityDimensions(
Double.longBitsToDouble(0xff4d6f060e597fb8L ^ 0xc0ae5c353d6a4c8bL),
Double.longBitsToDouble(0x87dd6033e4211fdfL ^ 0xb821acff28edd312L),
Double.longBitsToDouble(0x5c8ddfd75888e153L ^ 0x6377b9b13eee8735L),
Double.longBitsToDouble(0x3de521de9ed7379eL ^ 0x20612edade404adL),
Double.longBitsToDouble(0x50749ed1efddc1c8L ^ 0x6f8d7554f1659024L),
keys[13]);

public static final EntityDimensions V14 = new EntityDimensions(
Double.longBitsToDouble(0x3c47f71a21788446L ^ 0x3a4c429124bb775L),
Double.longBitsToDouble(0x8dbc2d8421a595e5L ^ 0xb240e148ed695928L),
Double.longBitsToDouble(0x34ef7b735646b93fL ^ 0xb177b735646b93fL),
Double.longBitsToDouble(0xf93387509f2a3fa8L ^ 0xc6d0b463ac190c9bL),
Double.longBitsToDouble(0xee24c9ddfcb02896L ^ 0xd1dd2258e208797aL),
keys[14]);

public static final EntityDimensions V16 = new EntityDimensions(
Double.longBitsToDouble(0x36448fc1012471eaL ^ 0x9a7bcf2321742d9L),
Double.longBitsToDouble(0xb1f00759fd7cb105L ^ 0x8e0ccb9531b07dc8L),
Double.longBitsToDouble(0xe6757bb6dc319aefL ^ 0xd98d7bb6dc319aefL),
Double.longBitsToDouble(0xb9305c84164c38e3L ^ 0x86d36fb7257f0bd0L),
Double.longBitsToDouble(0x49ef00b10da4fb7dL ^ 0x7616eb34131caa91L),
keys[15]);

public static final EntityDimensions MODERN = new EntityDimensions(
Double.longBitsToDouble(0x7e1d6333aff92f61L ^ 0x41fe50009cca1c52L),
Double.longBitsToDouble(0x45393beb6e26b59cL ^ 0x7ac5f727a2ea7951L),
Double.longBitsToDouble(0xdff62392b9e5eb7bL ^ 0xe00e2392b9e5eb7bL),
Double.longBitsToDouble(0x9fc95b6be9a3c83dL ^ 0xa02a6858da90fb0eL),
Double.longBitsToDouble(0xea949943922deb96L ^ 0xd56d72c68c95ba7aL),
keys[16]);

public static final EntityDimensions BEDROCK = new EntityDimensions(
Double.longBitsToDouble(0x57dc7ba1b00a0e99L ^ 0x683f489283393daaL),
Double.longBitsToDouble(0xabda081280025a9fL ^ 0x9426c4de4cce9652L),
Double.longBitsToDouble(0x7a96649653015b99L ^ 0x456c02f035673dffL),
Double.longBitsToDouble(0xbfff83db41df37f1L ^ 0x801d83db41df37f1L),
Double.longBitsToDouble(0xfbb92fdcd02dc9feL ^ 0xc440c459ce959812L),
keys[0]);
    private EntityDimensions(double w, double h, double s, double st, double eye, String fam) {
        width = w;
height = h;
sneakedHeight = s;
stepHeight = st;
eyeHeight = eye;
family = fam;
    }

    public static EntityDimensions forPhysics(PhysicsMode p) {
if (p == null) {
    return MODERN;
}
if (keys[0].equals(p.family)) return BEDROCK;
if (p.family != null) {
    String f = p.family;
    String[] ks = keys;
    if (f.startsWith(ks[1])) return V8;
    if (!p.family.startsWith(keys[2])) {
        if (!p.family.startsWith(keys[3])) {
            String f2 = p.family;
            String[] k2 = keys;
            if (!f2.startsWith(k2[4]) && !p.family.startsWith(keys[5])) {
                String f3 = p.family;
                String[] k3 = keys;
                if (!f3.startsWith(k3[6])) {
                    String f4 = p.family;
                    String[] k4 = keys;
                    if (!f4.startsWith(k4[7])) {
                        if (!p.family.startsWith(keys[8])) {
                            String f5 = p.family;
                            String[] k5 = keys;
                            if (!f5.startsWith(k5[9]) && !p.family.startsWith(keys[10]) && !p.family.startsWith(keys[11])) {
                                String f6 = p.family;
                                String[] k6 = keys;
                                if (!f6.startsWith(k6[12])) return MODERN;
                            }
                            return V16;
                        }
                    }
                }
                return V14;
            }
            return V12;
        }
    }
    return V12;
}
return MODERN;
    }

    /** Эффективная высота с учётом присяда/плавания. */
    public double height(boolean sneaking, boolean forcedSwim) {
if (forcedSwim) return Double.longBitsToDouble(0xe3d5a55f2cca8b9dL ^ 0xdc36966c1ff9b8aeL);
        double h1;
if (sneaking) {h1 = sneakedHeight;}else {h1 = height;}
return h1;
    }
    private static byte[] decode38(String s) {
        byte[] _d = Base64.getDecoder().decode(s);
        int _n = _d.length;
        byte[] _k = new byte[16];
        int _st = 392743220;
        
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
