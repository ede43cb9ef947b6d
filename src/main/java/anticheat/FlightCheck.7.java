package anticheat;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class FlightCheck extends Check {

    /**
     * Probes the block column at the player's position at a few fixed heights
     * and reports whether any of them is an exempting block.
     */
    private static boolean hasExemptBlockInColumn(Player player, PlayerData data) {
        Location loc = player.getLocation();
        // A missing location or world means nothing can be probed, so the column counts as having
        // no exempting block.
        if (loc != null && loc.getWorld() != null) {
            WorldCache world = data != null ? data.getWorldCache() : null;
            int bx = loc.getBlockX();
            int bz = loc.getBlockZ();
            double baseY = loc.getY();
            // Probes run from just under the feet to head height. With Y 64.1, the -0.2 probe
            // lands at 63.9, which floors to block 63, the block being stood on.
            double[] yOffsets = new double[] { -0.2, 0.0, 0.5, 1.0, 1.5, 1.8 };
            for (double yOff : yOffsets) {
                int by = (int) Math.floor(baseY + yOff);
                if (world == null || !world.hasKnownData()) {
                    // No cached world data: read the live block
                    try {
                        // The location is cloned because add() changes the Location in place.
                        // Without the clone, the offsets would pile up across iterations.
                        Material live = loc.clone().add(0.0, yOff, 0.0).getBlock().getType();
                        if (isExemptBlock(live)) {
                            return true;
                        }
                    } catch (Throwable e) {}
                } else {
                    Material cached = world.getBlockType(bx, by, bz);
                    if (isExemptBlock(cached)) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Scans a 3x3 area around the player from one block below up to two blocks
     * above, in half-block steps, for an exempting block.
     */
    private static boolean hasExemptBlockNearby(Player player, PlayerData data) {
        Location loc = player.getLocation();
        if (loc != null && loc.getWorld() != null) {
            WorldCache world = data != null ? data.getWorldCache() : null;
            double baseX = loc.getX();
            double baseY = loc.getY();
            double baseZ = loc.getZ();
            for (double dx = -1.0; dx <= 1.0; dx += 1.0) {
                for (double dz = -1.0; dz <= 1.0; dz += 1.0) {
                    // Half-block steps are exact in floating point, so dy takes exactly -1.0
                    // through 2.0, which is seven values. Together with the 3x3 area that is 63
                    // probes.
                    for (double dy = -1.0; dy <= 2.0; dy += 0.5) {
                        int bx = (int) Math.floor(baseX + dx);
                        int by = (int) Math.floor(baseY + dy);
                        int bz = (int) Math.floor(baseZ + dz);
                        // This stays null when the live lookup throws.
                        Material type = null;
                        if (world != null && world.hasKnownData()) {
                            type = world.getBlockType(bx, by, bz);
                        } else {
                            try {
                                type = loc.getWorld().getBlockAt(bx, by, bz).getType();
                            } catch (Throwable e) {}
                        }
                        if (isExemptBlock(type)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Whether the player currently has (or very recently had) a levitation or
     * slow falling effect.
     */
    private boolean hasLevitationContext(Player player) {
        if (player == null) {
            return false;
        }
        long nowMs = System.currentTimeMillis();
        // Each lookup strategy is wrapped separately, so a failure in one falls through to the
        // next.
        try {
            if (player.hasPotionEffect(PotionEffectType.LEVITATION)
                    || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
                if (this.data != null) {
                    // The timestamp recorded here feeds the grace window checked below.
                    this.data.markLevitationEffect(nowMs);
                }
                return true;
            }
        } catch (Throwable e) {}
        // Fallback: match active effects by type name
        try {
            for (PotionEffect pe : player.getActivePotionEffects()) {
                if (pe != null && pe.getType() != null) {
                    String tn = pe.getType().getName();
                    if (tn == null) {
                        continue;
                    }
                    // Locale.ROOT keeps the uppercasing independent of the server's default
                    // locale.
                    String u = tn.toUpperCase(Locale.ROOT);
                    if (!u.contains(FlightCheck.encodedStrings[16])) {
                        if (!u.contains(FlightCheck.encodedStrings[17])) {
                            continue;
                        }
                    }
                    if (this.data != null) {
                        this.data.markLevitationEffect(nowMs);
                    }
                    return true;
                }
            }
        } catch (Throwable e) {}
        // Fallback: look up the effect types by name
        try {
            PotionEffectType lev = PotionEffectType.getByName(FlightCheck.encodedStrings[16]);
            PotionEffectType slow = PotionEffectType.getByName(FlightCheck.encodedStrings[18]);
            if (lev != null && player.hasPotionEffect(lev)) {
                if (this.data != null) {
                    this.data.markLevitationEffect(nowMs);
                }
                return true;
            }
            if (slow != null && player.hasPotionEffect(slow)) {
                return true;
            }
        } catch (Throwable e) {}
        if (this.data != null) {
            try {
                if (this.data.getTrustedPotionEffects() != null && (this.data.getTrustedPotionEffects()
                        .containsKey(PotionEffectType.LEVITATION)
                        || this.data.getTrustedPotionEffects().containsKey(PotionEffectType.SLOW_FALLING))) {
                    return true;
                }
                // Keep the exemption for a short while after the effect was last seen
                if (this.data.getLastLevitationEffectTime() <= 0L
                        || nowMs - this.data.getLastLevitationEffectTime() >= 2500L) {
                    return false;
                }
                return true;
            } catch (Throwable e) {
                // Any failure while reading the stored data denies the exemption.
                return false;
            }
        }
        return false;
    }
}
