package anticheat;

import com.alpha.ghostac.Main;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

public final class FlightCheck extends Check {

    /**
     * True means falling is legitimately changed or cannot be judged, so callers should not treat
     * the fall as suspicious.
     */
    private static boolean isFallSafe(Player p) {
        if (p.isClimbing() || p.isSwimming() || p.isRiptiding() || p.isGliding() || p.isInsideVehicle() || p.isFlying()) return true;
        if (p.hasPotionEffect(PotionEffectType.SLOW_FALLING) || p.hasPotionEffect(PotionEffectType.LEVITATION)) return true;
        if (p.isInWater()) return true;

        Location loc = p.getLocation();
        if (loc == null || loc.getWorld() == null) return true;

        Material blockMaterial = loc.getBlock().getType();
        Material headMaterial = p.getEyeLocation().getBlock().getType();

        if (blockMaterial == Material.LAVA || headMaterial == Material.LAVA) return true;

        // Blocks that slow or cancel falling at the feet
        if (blockMaterial == Material.POWDER_SNOW
                || blockMaterial == Material.BUBBLE_COLUMN
                || blockMaterial == Material.COBWEB) {
            return true;
        }

        return encodedStrings[12].equals(blockMaterial.name());
    }

    private static boolean hasGroundWithin(Player p, double distance) {
        Location loc = p.getLocation();
        if (loc == null || loc.getWorld() == null) return true;

        LayeredBlockView world = null;
        // Any failure reaching the world cache leaves world null and uses block sampling below.
        try {
            PlayerData d = null;
            Main plugin = Main.getInstance();
            if (plugin != null) d = plugin.getData(p);
            if (d != null) world = d.getWorldCache();
        } catch (Throwable ignored) {}
        if (world != null && world.hasKnownData()) {
            return SupportChecker.hasSupportBelow(world, loc.getX(), loc.getY(), loc.getZ(), distance);
        }

        // Fallback: sample a 3x3 grid around the feet, stepping downwards
        double[] checkX = { -0.3, 0.3, 0.0 };
        double[] checkZ = { -0.3, 0.3, 0.0 };

        // Steps are 0.5 blocks apart, starting 0.05 below the feet. For distance 1.2, steps is 3
        // and offsets are -0.05, -0.55 and -1.05; -1.55 breaks. Distance 0 breaks at once and
        // returns false.
        int steps = Math.max(1, (int) Math.ceil(distance / 0.5));

        for (int s = 0; s <= steps; s++) {
            double yOff = -0.05 - (s * 0.5);
            if (yOff < -distance) break;

            for (double xc : checkX) {
                for (double zc : checkZ) {
                    Material mat;
                    try {
                        mat = loc.clone().add(xc, yOff, zc).getBlock().getType();
                    } catch (Throwable ignored) {
                        // A failed block lookup counts as ground, so errors never produce a false
                        // flag.
                        return true;
                    }
                    if (mat != null) {
                        // Liquids, climbables and slowing blocks count as support alongside solid
                        // ones.
                        if (mat.isSolid() || mat == Material.WATER || mat == Material.LAVA
                                || mat == Material.LADDER || mat == Material.VINE
                                || mat == Material.SCAFFOLDING || mat == Material.COBWEB
                                || mat == Material.POWDER_SNOW || mat == Material.SLIME_BLOCK
                                || mat == Material.HONEY_BLOCK || mat == Material.BUBBLE_COLUMN) return true;
                    }
                }
            }
        }
        return false;
    }

}
