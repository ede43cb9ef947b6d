package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

public final class ContextApplier {
    private static final String[] encodedStrings = new String[]{
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8)
    };

    private ContextApplier() {
    }

    public static void apply(PlayerData data, Player player, Location from, Location to,
                             MovementModifiers.PredictedState modifiers, MovementDomain domain,
                             MoveCheckResult prediction) {
        if (data == null || data.uncertainty() == null) {
            return;
        }
        if (modifiers != null) {
            double uncertaintyH = modifiers.uncertaintyH;
            if (uncertaintyH > 0.0) {
                data.uncertainty().addHorizontal(modifiers.uncertaintyH, encodedStrings[0]);
            }
            double uncertaintyV = modifiers.uncertaintyV;
            if (uncertaintyV > 0.0) {
                data.uncertainty().addVertical(modifiers.uncertaintyV, encodedStrings[0]);
            }
            if (modifiers.stuckInBlock) {
                data.uncertainty().addAll(Double.longBitsToDouble(0x9c7dc4ec4cdb7c84L ^ 0xa3d37cbda75e623cL),
                        Double.longBitsToDouble(0xa2c299970ea0862cL ^ 0x9d76e376490e9257L),
                        Double.longBitsToDouble(0x6ed8452f9b2ca101L ^ 0x5176fd7e70a9bfb9L), encodedStrings[1]);
            }
            if (modifiers.inFluid) {
                data.uncertainty().addAll(Double.longBitsToDouble(0x495ee432e059f8f3L ^ 0x76c05c630bdce64bL),
                        Double.longBitsToDouble(0x28e216c6e19cdb20L ^ 0x17466c27a632cf5bL),
                        Double.longBitsToDouble(0x3636f9e4a4460436L ^ 0x9a841b54fc31a8eL), encodedStrings[2]);
            }
        }
        if (domain == MovementDomain.RIPTIDE) {
            data.uncertainty().addAll(Double.longBitsToDouble(0x506814d52e12367L ^ 0x3ac5b27e61d21054L),
                    Double.longBitsToDouble(0x64571d7fa4eb537eL ^ 0x5b9e84e63d72cae4L),
                    Double.longBitsToDouble(0xfeae1b1b1eeca3feL ^ 0xc16d28282ddf90cdL), encodedStrings[3]);
        } else if (domain == MovementDomain.VEHICLE) {
            data.uncertainty().addAll(Double.longBitsToDouble(0xb6feaa5047454d09L ^ 0x895733c9dedcd493L),
                    Double.longBitsToDouble(0x7896f9bbc6c921beL ^ 0x473841ea2d4c3f06L),
                    Double.longBitsToDouble(0xa201c57bd5a69fb9L ^ 0x9da85ce24c3f0623L), encodedStrings[4]);
        } else if (domain == MovementDomain.ELYTRA) {
            data.uncertainty().addAll(Double.longBitsToDouble(0x45b7faf69f32bcbaL ^ 0x7a138017d89ca8c1L),
                    Double.longBitsToDouble(0x47d8fd68966f1efeL ^ 0x787164f10ff68764L),
                    Double.longBitsToDouble(0xc0322aa6bf6bd89bL ^ 0xff965047f8c5cce0L), encodedStrings[5]);
        } else if (domain == MovementDomain.WATER || domain == MovementDomain.LAVA) {
            data.uncertainty().addAll(Double.longBitsToDouble(0x41b03856015ba42fL ^ 0x7e29a1cf98c23db5L),
                    Double.longBitsToDouble(0x17926e196e57fdf5L ^ 0x280cd64885d2e34dL),
                    Double.longBitsToDouble(0x6ba4d7e7d2892918L ^ 0x543d4e7e4b10b082L), encodedStrings[6]);
        }
        if (data.getPingVariance() > Double.longBitsToDouble(0x29e650544c453f19L ^ 0x69a0d0544c453f19L)) {
            data.uncertainty().addHorizontal(Double.longBitsToDouble(0x1eb3942ada2c2cb6L ^ 0x213d2c7b31a9320eL),
                    encodedStrings[7]);
        }
        if (data.getPingVariance() > Double.longBitsToDouble(0x5fe18a81178daee7L ^ 0x1fb00a81178daee7L)) {
            data.uncertainty().addAll(Double.longBitsToDouble(0x7cc21cb5db164409L ^ 0x435666549cb85072L),
                    Double.longBitsToDouble(0x27cb8ce205896611L ^ 0x1852157b9c10ff8bL),
                    Double.longBitsToDouble(0x9759fd60dfedc69fL ^ 0xa8cd87819843d2e4L), encodedStrings[8]);
        }
        if (data.getTransactionPing() > 180) {
            // scale the extra horizontal allowance with the ping above 180, capped
            int excessPing = data.getTransactionPing() - 180;
            double extra = Math.min(Double.longBitsToDouble(0x94424e9919b19096L ^ 0xabf634785e1f84edL),
                    excessPing / Double.longBitsToDouble(0x360fdd6ff88ac73cL ^ 0x76909d6ff88ac73cL));
            data.uncertainty().addHorizontal(extra, encodedStrings[9]);
        }
        if (player != null && player.isInsideVehicle()) {
            data.uncertainty().addAll(Double.longBitsToDouble(0x3b9cc8320cfd948L ^ 0x3c1db6626761cd33L),
                    Double.longBitsToDouble(0x72084c401983fa2eL ^ 0x4da1d5d9801a63b4L),
                    Double.longBitsToDouble(0x7a6254bb6814f664L ^ 0x45c62e5a2fbae21fL), encodedStrings[10]);
        }
        long now = System.currentTimeMillis();
        long sinceDamage = now - data.getLastDamageTime();
        if (data.getLastDamageTime() > 0L) {
            if (sinceDamage < 300L && data.hasRealVelocityWithin(1500L)) {
                double decay = Math.max(Double.longBitsToDouble(0x85d954bc5706d494L ^ 0xba5d2e5d10a8c0efL),
                        Double.longBitsToDouble(0x9afe45bc846ca8cfL ^ 0xa55a3f5dc3c2bcb4L)
                                * (1.0 - sinceDamage / Double.longBitsToDouble(0x2dc3c94ae952b03cL ^ 0x6db1094ae952b03cL)));
                data.uncertainty().add(encodedStrings[11], decay, encodedStrings[12]);
            }
        }
        long sinceGlide = now - data.getLastGlideTime();
        if (data.getLastGlideTime() > 0L && sinceGlide < 3000L) {
            double decay = Math.max(Double.longBitsToDouble(0x1bb295a6a7afdb64L ^ 0x2436ef47e001cf1fL),
                    Double.longBitsToDouble(0x162b5038345263f7L ^ 0x298abbbd2aea321bL)
                            * (1.0 - sinceGlide / Double.longBitsToDouble(0x4699c4f98740c8d5L ^ 0x63eb4f98740c8d5L)));
            data.uncertainty().add(encodedStrings[13], decay, encodedStrings[14]);
        }
        long sinceIce = now - data.getLastIceTime();
        if (data.getLastIceTime() > 0L) {
            if (sinceIce < 4000L) {
                double decay = Math.max(Double.longBitsToDouble(0x4bb1120f3e794484L ^ 0x743568ee79d750ffL),
                        Double.longBitsToDouble(0xa04c0d87e248e640L ^ 0x9fd2b5d609cdf8f8L)
                                * (1.0 - sinceIce / Double.longBitsToDouble(0x33d5fec6e4e56455L ^ 0x737abec6e4e56455L)));
                data.uncertainty().add(encodedStrings[13], decay, encodedStrings[15]);
            }
        }
        if (from != null) {
            if (data.getWorldCache() != null) {
                Material feet = data.getWorldCache()
                        .getBlockType(from.getBlockX(), from.getBlockY(), from.getBlockZ());
                Material below = data.getWorldCache()
                        .getBlockType(from.getBlockX(), from.getBlockY() - 1, from.getBlockZ());
                if (isSolidMaterial(feet) || isSolidMaterial(below)) {
                    data.uncertainty().addAll(Double.longBitsToDouble(0x7a835e224e4eec46L ^ 0x451de673a5cbf2feL),
                            Double.longBitsToDouble(0xea9e1d5582dcebbeL ^ 0xd53a67b4c572ffc5L),
                            Double.longBitsToDouble(0x65bbbadc0836472cL ^ 0x5a25028de3b35994L), encodedStrings[16]);
                }
            }
        }
        if (prediction != null && !prediction.worldKnown()) {
            data.uncertainty().addAll(Double.longBitsToDouble(0xaec645c2281b12b7L ^ 0x912645c2281b12b7L),
                    Double.longBitsToDouble(0x6529903ec06bf3bfL ^ 0x5ac9903ec06bf3bfL),
                    Double.longBitsToDouble(0x2c7ecae34951fc18L ^ 0x139ecae34951fc18L), encodedStrings[17]);
        }
        if (data.uncertainty().horizontal() < Double.longBitsToDouble(0x583da3dce7a6efdL ^ 0x3a1d626c25ff7045L)) {
            data.uncertainty().addHorizontal(0.0, encodedStrings[18]);
        }
        data.uncertainty().clampTotal(Double.longBitsToDouble(0x2a78028da7d9965dL ^ 0x158c028da7d9965dL));
        data.setBuffer(encodedStrings[19], Math.max(data.uncertainty().horizontal(), data.uncertainty().vertical()));
    }

    // matches the material name against a fixed set of name fragments
    private static boolean isSolidMaterial(Material m) {
        if (m == null) {
            return false;
        }
        String name = m.name();
        return name.contains(encodedStrings[20])
                || name.contains(encodedStrings[21])
                || name.contains(encodedStrings[22])
                || name.contains(encodedStrings[23])
                || name.contains(encodedStrings[24])
                || name.contains(encodedStrings[25])
                || name.contains(encodedStrings[26])
                || name.contains(encodedStrings[27]);
    }

    private static byte[] decodeBytes(String b64) {
        byte[] src = Base64.getDecoder().decode(b64);
        byte[] res = new byte[src.length];
        byte[] key = new byte[16];
        int x = 429193380;
        for (int i = 0; i < 16; i++) {
            x = x * 1103515245 + 12345;
            key[i] = (byte) (x >>> 24);
        }

        for (int i = 0; i < src.length; i++) {
            res[i] = (byte) (src[i] ^ key[i % key.length]);
        }
        return res;
    }

}
