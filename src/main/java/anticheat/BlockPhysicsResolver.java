package anticheat;

import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.Material;

/**
 * Derives movement modifiers (soft-collision drag + velocity caps) from blocks
 * near the player.
 */
public final class BlockPhysicsResolver {

    private static final String[] materialKeywords = {
        new String(decodeKeyBytes(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeKeyBytes(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeKeyBytes(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeKeyBytes(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeKeyBytes(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeKeyBytes(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeKeyBytes(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeKeyBytes(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeKeyBytes(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeKeyBytes(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeKeyBytes(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeKeyBytes(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeKeyBytes(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeKeyBytes(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeKeyBytes(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeKeyBytes(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeKeyBytes(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeKeyBytes(""), java.nio.charset.StandardCharsets.UTF_8)
    };

    /**
     * Additive physics modifiers from blocks.
     */
    public static final class MovementModifiers {
        public double horizontalMul = 1.0;
        public double verticalMul = 1.0;
        public double gravityMul = 1.0;
        public double maxY = Double.POSITIVE_INFINITY;
        public double minY = Double.NEGATIVE_INFINITY;
        public boolean web;
        public boolean honey;
        public boolean slime;
        public boolean soulSand;
        public boolean powderSnow;
        public boolean bubble;
        public boolean bubbleDown;
        /** Extra horizontal uncertainty caused by blocks. */
        public double uncertaintyH;
        /** Extra vertical uncertainty caused by blocks. */
        public double uncertaintyV;
    }

    private BlockPhysicsResolver() {}

    public static MovementModifiers resolve(LayeredBlockView world, Location from, PhysicsMode physics) {
        MovementModifiers m = new MovementModifiers();
        if (world == null || from == null) return m;
        if (physics == null) {
            physics = PhysicsMode.MODERN;
        }

        boolean legacyCollisions = physics.family != null
                && (physics.family.startsWith(materialKeywords[0])
                    || physics.family.startsWith(materialKeywords[1])
                    || physics.family.startsWith(materialKeywords[2])
                    || physics.family.startsWith(materialKeywords[3])
                    || physics.family.startsWith(materialKeywords[4]));
        boolean modernSoftCollisions = physics.family != null && (physics.family.startsWith(materialKeywords[5])
                || physics.family.startsWith(materialKeywords[6]));

        int floorX = from.getBlockX();
        int floorY = from.getBlockY();
        int floorZ = from.getBlockZ();
        Material feet = world.getBlockType(floorX, floorY, floorZ);
        Material head = world.getBlockType(floorX, floorY + 1, floorZ);
        // Probe slightly below the feet to catch the supporting block.
        double bodyProbe = from.getY() - Double.longBitsToDouble(0x795989475dadd23L ^ 0x385c010dec4344b9L);
        Material below = world.getBlockType(floorX, (int) Math.floor(bodyProbe), floorZ);

        applyBlockEffect(m, feet, physics, legacyCollisions, modernSoftCollisions, true);
        applyBlockEffect(m, head, physics, legacyCollisions, modernSoftCollisions, false);
        applyBlockEffect(m, below, physics, legacyCollisions, modernSoftCollisions, false);

        if (m.web) {
            m.horizontalMul *= Double.longBitsToDouble(0x3b90bd1b27008a41L ^ 0x4292482be9913dbL);
            m.verticalMul *= Double.longBitsToDouble(0x70a955bbb12ee59L ^ 0x38a30cc2228b77c3L);
            m.maxY = Math.min(m.maxY, Double.longBitsToDouble(0x6b7d9a8ed677c8b8L ^ 0x54bea9bde544fb8bL));
            m.uncertaintyH += (!legacyCollisions
                    ? Double.longBitsToDouble(0x66f3eaa0323a9565L ^ 0x595790417594811eL)
                    : Double.longBitsToDouble(0x1757f9323047d2L ^ 0x3fbece60aba9de48L));
            m.uncertaintyV += (!legacyCollisions
                    ? Double.longBitsToDouble(0xdeb3eb43ffb5a9a0L ^ 0xe11791a2b81bbddbL)
                    : Double.longBitsToDouble(0x2d2038fb69cef8b5L ^ 0x1289a162f057612fL));
        }
        if (m.honey) {
            m.horizontalMul *= Double.longBitsToDouble(0x8a51985caec70aaaL ^ 0xb58801c5375e9330L);
            m.maxY = Math.min(m.maxY, Double.longBitsToDouble(0x146f71a1bb9e101cL ^ 0xabc6e83822078986L));
            m.uncertaintyH += (!modernSoftCollisions
                    ? Double.longBitsToDouble(0xefca6d2ff9cbc0a7L ^ 0xd053f4b66052593dL)
                    : Double.longBitsToDouble(0x6582d2ed1cb722fcL ^ 0x5a16a80c5b193687L));
            m.uncertaintyV += Double.longBitsToDouble(0xd81b9b6855fdfd98L ^ 0xe78fe1891253e9e3L);
        }
        if (m.soulSand) {
            m.horizontalMul *= Double.longBitsToDouble(0x63ce838014fe2e19L ^ 0x5c171a198d67b783L);
            m.uncertaintyH += Double.longBitsToDouble(0x8590a2e21a28e7aeL ^ 0xba37a8df6a8b30a4L);
        }
        if (m.powderSnow) {
            m.horizontalMul *= Double.longBitsToDouble(0xe3fb95aa3f98cffbL ^ 0xdc1df3cc59fea99dL);
            m.uncertaintyH += Double.longBitsToDouble(0xbf2cfa93cb7154feL ^ 0x80b242c220f44a46L);
            m.uncertaintyV += Double.longBitsToDouble(0x51eff250ae2188a4L ^ 0x6e714a0145a4961cL);
        }
        if (m.slime) {
            m.uncertaintyV += Double.longBitsToDouble(0x3d5fdb512c7293afL ^ 0x2c16300c7f78d17L);
        }
        if (m.bubble) {
            m.uncertaintyV += Double.longBitsToDouble(0x6505d031b3729e03L ^ 0x5a9b686058f780bbL);
        }

        String familyLower = materialKeywords[7];
        if (familyLower.equals(physics.family)) {
            m.uncertaintyH += Double.longBitsToDouble(0x82d46725a9472c4bL ^ 0xbd401dc4eee93830L);
            m.uncertaintyV += Double.longBitsToDouble(0x137ec007b389bb11L ^ 0x2ceabae6f427af6aL);
        }
        return m;
    }

    private static void applyBlockEffect(
            MovementModifiers m, Material type, PhysicsMode physics,
            boolean legacyCollisions, boolean modernSoftCollisions, boolean feetCell) {
        if (type == null) return;
        String n = type.name();

        if (n.contains(materialKeywords[8]) || n.contains(materialKeywords[9])) {
            m.web = true;
        }
        if (n.contains(materialKeywords[10])) {
            m.honey = true;
        }
        if (n.contains(materialKeywords[11])) {
            m.slime = true;
        }
        if (n.contains(materialKeywords[12]) || n.contains(materialKeywords[13])) {
            m.soulSand = true;
        }
        if (n.contains(materialKeywords[14])) {
            m.powderSnow = true;
        }
        if (n.contains(materialKeywords[15])) {
            m.bubble = true;
            boolean bubbleDown = n.contains(materialKeywords[16]) || (legacyCollisions && !modernSoftCollisions);
            m.bubbleDown = bubbleDown;
        }
        if (feetCell) {
            if (n.contains(materialKeywords[17])) {
                m.horizontalMul *= Double.longBitsToDouble(0xefffb08044b16938L ^ 0xd0162919dd28f0a2L);
                m.uncertaintyH += Double.longBitsToDouble(0xed2aff10ae818d1L ^ 0x3146d5104d460caaL);
            }
        }
    }

    /**
     * Applies movement modifiers to a velocity vector in place.
     */
    public static void applyToVelocity(MovementModifiers m, double[] velocity, boolean hadJump) {
        if (m == null || velocity == null) return;
        if (velocity.length < 3) return;

        velocity[0] *= m.horizontalMul;
        velocity[2] *= m.horizontalMul;
        velocity[1] *= m.verticalMul;

        if (!hadJump) {
            if (velocity[1] > m.maxY) {
                velocity[1] = m.maxY;
            }
        }
        if (velocity[1] < m.minY) {
            velocity[1] = m.minY;
        }
        if (m.bubble) {
            if (m.bubbleDown) {
                velocity[1] -= Double.longBitsToDouble(0x90c18afeb41a4356L ^ 0xaf5f32af5f9f5deeL);
                velocity[1] = Math.max(velocity[1], Double.longBitsToDouble(0x20ff741def56e828L ^ 0x9f2c472edc65db1bL));
            } else {
                if (velocity[1] < Double.longBitsToDouble(0x6615f58930918703L ^ 0x598b4dd8db1499bbL)) {
                    velocity[1] += Double.longBitsToDouble(0x1d5b5e4d5f6890ebL ^ 0x22c5e61cb4ed8e53L);
                    velocity[1] = Math.min(velocity[1], Double.longBitsToDouble(0x82efdbbb103700a4L ^ 0xbd09bddd765166c2L));
                }
            }
        }
    }

    private static byte[] decodeKeyBytes(String encoded) {
        byte[] b = Base64.getDecoder().decode(encoded);
        int length = b.length;
        // 16-byte key stream from a linear congruential generator
        byte[] ks = new byte[16];
        int seed = -764461604;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            ks[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < length; i++) {
            b[i] = (byte) (b[i] ^ ks[i % 16]);
        }
        return b;
    }
}
