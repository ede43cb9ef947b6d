/*
 * Raises a fall alert when a player enters a vehicle while the server-tracked fall distance and
 * falling-tick count are both large, unless one of many exemptions applies. Those exemptions cover
 * flight, gliding, swimming, teleports, knockback, recent damage and unstable connections.
 * shouldSkipFallCheck wraps isFlightOrGlideExempt and adds the damage and latency rules. The other
 * helpers test boot enchantments, liquids or climbables below a point, boats, and a pending
 * landing held on a FallTracker. Every timing rule compares System.currentTimeMillis with
 * timestamps stored in PlayerData, so those timestamps must use the same millisecond clock.
 */
package anticheat;

import com.alpha.ghostac.Main;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.inventory.ItemStack;

public class NoFallListener implements Listener {
    private final Main plugin;

    private boolean isHoldingMace(Player player) {
        Material mace;
        Material type;
        try {
            // The material is looked up by name at runtime, so a server without it makes valueOf
            // throw and the method returns false.
            mace = Material.valueOf(encodedMessages[48]);
            type = player.getInventory().getItemInMainHand().getType();
        }
        catch (IllegalArgumentException ignored) {
            // the material does not exist on this server version
            return false;
        }
        return type == mace;
    }

    @EventHandler
    public void onVehicleEnter(VehicleEnterEvent event) {
        // The cheap global and per-check switches come first, so disabled checks never touch
        // player data.
        if (!this.plugin.isAnticheatEnabled()) {
            return;
        }
        if (!this.isNoFallEnabled()) {
            return;
        }
        if (!(event.getEntered() instanceof Player)) {
            return;
        }
        Player player = (Player) event.getEntered();
        if (!PlayerUtil.isSurvival(player)) {
            return;
        }
        Main main = this.plugin;
        PlayerData data = main.getData(player);
        if (data == null) {
            return;
        }
        // Exemptions are tested before the distance thresholds, so any single exemption suppresses
        // the alert whatever the fall.
        if (this.shouldSkipFallCheck(player, data)) {
            return;
        }
        // Both thresholds must hold. For example, 5.0 blocks over 7 ticks alerts, but 5.0 blocks
        // over 5 ticks or 4.0 blocks over 10 ticks does not.
        if (data.getServerFallDistance() < 4.5) {
            return;
        }
        if (data.getFallingTicks() < 6) {
            return;
        }
        this.plugin.sendAlert(player, encodedMessages[1], String.format(encodedMessages[49], data.getServerFallDistance(), data.getFallingTicks()), null);
    }

    // Flags a pending landing that produced no fall damage once 220 ms have passed.
    private void checkPendingLanding(Player player, PlayerData data, FallTracker tracker) {
        if (!tracker.hasPendingLand()) {
            return;
        }
        long nowTime = System.currentTimeMillis();
        // The wait gives a damage event for the same landing time to set sawFallDamage before the
        // landing is judged. A landing stored at t=1000 is judged on the first call at or after
        // t=1220.
        if (nowTime - tracker.getPendingLandAt() < 220L) {
            return;
        }
        if (!tracker.sawFallDamage()) {
            // Only falls of at least 3.8 blocks that feather falling does not excuse add 2.5 to
            // the buffer and alert.
            if (tracker.getPendingFall() >= 3.8 && !this.isFeatherFallExempt(player, tracker.getPendingFall())) {
                data.incrementBuffer(encodedMessages[1], 2.5);
                this.plugin.sendAlert(player, encodedMessages[1], String.format(encodedMessages[50], tracker.getPendingFall(), tracker.pendingClaimedGround()), null);
            }
        }
        // This runs on every path past the wait, so each landing is judged once whether or not it
        // was flagged.
        tracker.clearPendingLand();
    }

    private boolean isFeatherFallExempt(Player player, double fall) {
        ItemStack boots = player.getInventory().getBoots();
        // Missing boots or an air slot count as level 0, which never exempts.
        int featherLevel = boots == null || boots.getType() == Material.AIR ? 0 : boots.getEnchantmentLevel(Enchantment.FEATHER_FALLING);
        if (featherLevel <= 0) {
            return false;
        }
        // With level 2, a 7.0 fall is exempt but 9.0 is not. Level 4 or higher stretches the limit
        // to below 12.0, so 11.0 is exempt.
        return fall < 8.0 || featherLevel >= 4 && fall < 12.0;
    }

    // Scans up to four blocks downward from the given position.
    private boolean isNearLiquidOrClimbable(Player player, PlayerData data, double x, double y, double z) {
        try {
            World world = player.getWorld();
            if (world == null) {
                return false;
            }
            int step = 0;
            while (step <= 3) {
                int blockY = (int) Math.floor(y) - step;
                // When the player's world cache has known data it is used instead of the live
                // world. A null type from the cache skips that block.
                Material type = data != null && data.getWorldCache() != null 
                    && data.getWorldCache().hasKnownData() 
                    ? data.getWorldCache().getBlockType((int) Math.floor(x), blockY, (int) Math.floor(z))
                    : world.getBlockAt((int) Math.floor(x), blockY, (int) Math.floor(z)).getType();
                if (type == null) {
                    ++step;
                    continue;
                }
                String name = type.name();
                if (type == Material.WATER) return true;
                if (type == Material.LAVA) return true;
                if (name.contains(encodedMessages[31])) return true;
                if (name.contains(encodedMessages[32]) || name.contains(encodedMessages[51])) return true;
                // The first solid block that matches nothing ends the scan, so liquid below a
                // solid floor is not counted.
                if (type.isSolid()) return false;
                ++step;
            }
            return false;
        }
        catch (Throwable error) {
            // Any lookup error is treated as not near, which leaves the fall check active.
            return false;
        }
    }

    private boolean isInVehicleOrNearBoat(Player player, double x, double y, double z) {
        if (player == null) {
            return false;
        }
        try {
            if (PlayerUtil.inVehicle(player)) {
                Entity vehicle = PlayerUtil.vehicle(player);
                if (vehicle != null) {
                    String type = vehicle.getType().name();
                    if (type.contains(encodedMessages[52])) return true;
                    if (type.contains(encodedMessages[53])) return true;
                    if (type.contains(encodedMessages[54])) return true;
                }
            }
            PlayerData data = this.plugin.getData(player);
            // An exit within the last 3000 ms counts as being in a vehicle.
            if (data != null && System.currentTimeMillis() - data.getLastVehicleExitTime() < 3000L) return true;
            return BoatProximity.isNearBoat(player, data, x, y, z);
        }
        catch (Throwable error) {
            return false;
        }
    }

    private boolean isFlightOrGlideExempt(Player player, PlayerData data) {
        if (player.isFlying() && player.getAllowFlight()) {
            return true;
        }
        ItemStack chest = player.getInventory().getChestplate();
        boolean hasElytra = chest != null && chest.getType().name().contains(encodedMessages[0]);
        long now = System.currentTimeMillis();
        // Wearing a matching chestplate exempts the player even when not gliding.
        if (hasElytra || player.isGliding()) return true;
        // Gliding and elytra landings each exempt for 3000 ms afterwards.
        if (now - data.getLastGlideTime() < 3000L) return true;
        if (now - data.getElytraLandingTime() < 3000L) return true;
        if (player.isSwimming()) return true;
        if (player.isRiptiding() || player.isClimbing() || PlayerUtil.inVehicle(player)) return true;
        if (this.hasFloatEffect(player)) return true;
        if (data.isTeleportExempt()) return true;
        if (data.getTimeSinceExternalTeleport() < 2000L) return true;
        if (data.isVelocityExempt()) return true;
        if (data.hasRecentExplosionVelocity()) return true;
        return now - data.getLastVehicleExitTime() < 5000L;
    }

    private boolean shouldSkipFallCheck(Player player, PlayerData data) {
        if (this.isFlightOrGlideExempt(player, data)) {
            return true;
        }
        if (data.wasRecentlyDamaged()) return true;
        // Mobile or lag-spiking players are always skipped. Other players are skipped when ping
        // variance is above 65 or ping is above 300.
        if (!data.isMobile()) if (!data.isLagSpiking()) {
            if (data.getPingVariance() > 65.0) return true;
            return player.getPing() > 300;
        }
        return true;
    }
}
