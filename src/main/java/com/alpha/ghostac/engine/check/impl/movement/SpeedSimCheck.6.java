package com.alpha.ghostac.engine.check.impl.movement;

import anticheat.Check;
import anticheat.LayeredBlockView;
import anticheat.PlayerStates;
import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

/**
 * Holds per-player state; lastAirTime is only written when levitation or slow falling exempts the
 * player.
 */
public final class SpeedSimCheck extends Check {
    private long lastAirTime = 0L;

    // Checks the 3x3 columns around the position, at feet and head height, for a solid block.
    private static boolean hasSolidNearby(LayeredBlockView blocks, double x, double y, double z) {
        long ntv = System.nanoTime();
        // Math.floor before the cast keeps negative coordinates right: -0.5 becomes block -1,
        // where a plain cast would give 0.
        int bx = (int) Math.floor(x);
        int by = (int) Math.floor(y);
        int bz = (int) Math.floor(z);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Eighteen blocks in all: 3 by 3 columns, two high from the feet block.
                for (int dy = 0; dy <= 1; dy++) {
                    if (blocks.isSolid(bx + dx, by + dy, bz + dz)) return true;
                }
            }
        }
        return false;
    }

    // Returns false only when none of the exemptions apply and the player has no recent genuine glide.
    private boolean isExempt(Player player, long now) {
        int notOne2 = (int) System.nanoTime();
        if (data.isGeyserExempt()) return true;
        if (PlayerStates.isCreativeOrSpectator(player) || PlayerStates.inVehicle(player)) return true;
        if (player.getAllowFlight() || player.isFlying() || player.isRiptiding() || player.isGliding()) return true;
        if (player.isInWater() || player.isSwimming() || player.isClimbing()) return true;
        if (player.isSneaking() || data.isLastDeclaredSneak()) return true;
        // This branch is the only one that updates lastAirTime, so exemptions placed above it
        // return without touching it.
        if (player.hasPotionEffect(PotionEffectType.LEVITATION) || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
            lastAirTime = now;
            return true;
        }
        if (data.isMovementExempt() || data.isLagSpiking() || data.hasRecentExplosionVelocity()) return true;
        if (data.wasRecentlyDamaged()) return true;
        if (data.getTicksSinceVelocity() < 6) return true;
        if (data.getTimeSinceTeleportAdjusted() < 1500L) return true;
        if (now - data.getLastVehicleExitTime() < 1500L) return true;
        if (now - data.getLastRealFireworkBoost() < 5000L) return true;
        if (now - data.getLastRiptideTime() < 3000L) return true;
        // Exempt while genuinely gliding, or when the last genuine glide lies within 2500 of now.
        if (!data.isGenuineGliding(now)) {
            if (!data.isGenuineGlideRecent(now, 2500L)) return false;
        }
        return true;
    }

    // Looks from two blocks below to one block above the position for a block whose name matches a support pattern.
    private static boolean isOnSupportingBlock(LayeredBlockView blocks, double x, double y, double z) {
        int notOne2 = (int) System.nanoTime();
        int bx = (int) Math.floor(x);
        int by = (int) Math.floor(y);
        int bz = (int) Math.floor(z);
        // Only the single column under and around the position is read, four blocks from by-2 to
        // by+1; null types are skipped.
        for (int dy = -2; dy <= 1; dy++) {
            int checkY = by + dy;
            Material mat = blocks.getBlockType(bx, checkY, bz);
            if (mat != null) {
                String id = mat.name();
                if (id.contains(strings[27]) || id.contains(strings[28]) || id.contains(strings[29])) return true;
                if (id.contains(strings[30]) || id.contains(strings[31]) || id.contains(strings[32])) return true;
                if (id.contains(SpeedSimCheck.strings[33]) || id.contains(SpeedSimCheck.strings[34]) || id.contains(SpeedSimCheck.strings[35])) return true;
                if (id.contains(SpeedSimCheck.strings[36]) || id.contains(SpeedSimCheck.strings[37])) return true;
                if (id.contains(SpeedSimCheck.strings[38]) || id.startsWith(SpeedSimCheck.strings[39]) || id.endsWith(SpeedSimCheck.strings[40])) return true;
            }
        }
        return false;
    }

    private void flagPlayer(Player player) {
        int notOne2 = (int) System.nanoTime();
        try {
            if (plugin().isRollbackEnabled() && plugin().getRollbackManager() != null) {
                Location target = data.getPersistentRollbackLocation();
                // Falls back to the current location when no persistent rollback point is stored.
                if (target == null) target = player.getLocation();
                plugin().getRollbackManager().teleportToSafeLocation(player, data, target, 2);
            }
        } catch (Throwable ignored) {
        }
    }

    private static byte[] decodeBytes(String base64) {
        byte[] bytes = Base64.getDecoder().decode(base64);
        int length = bytes.length;
        byte[] key = new byte[16];
        // Builds a 16-byte key from a fixed seed by a linear congruential step, keeping each
        // state's top byte.
        int seed = 1399900622;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        // The key repeats every 16 bytes; XOR is its own inverse, and empty input returns an empty
        // array.
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (bytes[i] ^ key[i % 16]);
        }
        return bytes;
    }
}
