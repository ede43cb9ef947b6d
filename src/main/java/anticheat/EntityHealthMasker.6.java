package anticheat;

import com.alpha.ghostac.Main;
import com.github.retrooper.packetevents.event.PacketListener;
import com.github.retrooper.packetevents.event.PacketListenerCommon;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import java.util.Base64;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;

public class EntityHealthMasker extends PacketListenerCommon implements PacketListenerHandle, PacketListener, Runnable {
   private Main main;

   private void handleFlyingPacket(Player player, PlayerData data, WrapperPlayClientPlayerFlying wrapper, long now) {
      if (player == null || data == null || wrapper == null || main == null) return;
      if (!main.isCheckEnabled(STRINGS[19], STRINGS[20]) || !main.isAnticheatEnabled()) return;

      // Any exemption decays the buffers and resets the tracked movement
      if (PlayerUtil.isCreativeOrSpectator(player) || PlayerUtil.inVehicle(player)
            || player.isGliding() || player.isRiptiding()
            || now - data.getLastGlideTime() < 3000L
            || now - data.getElytraLandingTime() < 3000L
            || now - data.getLastRealFireworkBoost() < 4500L
            || now - data.getLastFireworkBoost() < 4500L
            || now - data.getLastRiptideTime() < 3000L
            || data.isLagSpiking() || data.isTeleportExempt()
            || data.isTeleportSettling() || data.isVelocityExempt()
            || data.hasRecentExplosionVelocity()
            || now - data.getLastVelocityTime() < 2000L
            || now - data.getLastDamageTime() < 1500L
            || data.getTicksSinceVelocity() < 45
            || now - data.getLastVehicleExitTime() < 3000L) {
         data.decrementBuffer(STRINGS[21], 0.6);
         data.decrementBuffer(STRINGS[22], 1.0);
         data.resetInvWalkMovement();
         return;
      }

      // Only resets movement; the buffers are left unchanged.
      if (data.getTimeSinceTeleport() < 1500L) {
         data.resetInvWalkMovement();
         return;
      }

      processFlyingPacket(player, data, wrapper, now);

      // A real container counts as open; the player's own crafting/creative view does not
      boolean containerOpen = false;
      // If the inventory lookup throws, containerOpen stays false.
      try {
         if (player.getOpenInventory() != null && player.getOpenInventory().getTopInventory() != null) {
            InventoryType top = player.getOpenInventory().getTopInventory().getType();
            containerOpen = top != InventoryType.CRAFTING && top != InventoryType.CREATIVE;
         }
      } catch (Throwable ignored) {
      }

      // A click time of zero means no click yet; MAX_VALUE keeps recentClick false and the alert
      // reports -1.
      long sinceClick = data.getLastInventoryClickTime() > 0L
            ? now - data.getLastInventoryClickTime()
            : Long.MAX_VALUE;
      boolean recentClick = sinceClick <= 2000L;
      // Read before the decay below, so this packet still sees the undecayed value.
      boolean ownClickCtx = data.isInventoryOpen() && data.getBuffer(STRINGS[23]) > 2.0;

      if (data.getBuffer(STRINGS[23]) > 0.0) {
         // Clamped at zero, so a buffer of 0.05 ends at 0.0, not -0.07.
         data.setBuffer(STRINGS[23], Math.max(0.0, data.getBuffer(STRINGS[23]) - 0.12));
      }

      boolean guiActive = containerOpen || (ownClickCtx && recentClick);
      if (!guiActive) {
         data.decrementBuffer(STRINGS[21], 0.7);
         data.decrementBuffer(STRINGS[22], 1.2);
         return;
      }

      long sinceOpen = data.getLastInventoryOpenTime() > 0L
            ? now - data.getLastInventoryOpenTime()
            : Long.MAX_VALUE;
      if (sinceOpen < 900L) {
         data.decrementBuffer(STRINGS[21], 0.85);
         data.decrementBuffer(STRINGS[22], 1.5);
         return;
      }

      // Packets without a position change leave the buffers untouched.
      if (!wrapper.hasPositionChanged()) return;

      Location previous = data.getLastRawMovementPacketLocation();
      com.github.retrooper.packetevents.protocol.world.Location loc = wrapper.getLocation();
      if (previous == null || loc == null || previous.getWorld() == null
            || !previous.getWorld().equals(player.getWorld())) {
         return;
      }

      double h = Math.hypot(loc.getX() - previous.getX(), loc.getZ() - previous.getZ());
      double dy = loc.getY() - previous.getY();

      if (h < 0.15) {
         data.decrementBuffer(STRINGS[21], 0.45);
         // Saved even when small, so the next packet compares against it.
         data.setBuffer(STRINGS[24], h);
         return;
      }

      // Read before overwriting with the current h.
      double prevH = data.getBuffer(STRINGS[24]);
      data.setBuffer(STRINGS[24], h);

      // Horizontal speed carried over from before the inventory opened and slowly decaying
      boolean decayingMomentum = prevH > 0.05 && h <= prevH * 0.995;
      boolean airborneFalling = !wrapper.isOnGround() && dy <= 0.05;

      if (decayingMomentum || (airborneFalling && prevH > 0.0 && h <= prevH * 0.98)) {
         data.decrementBuffer(STRINGS[21], 0.7);
         data.decrementBuffer(STRINGS[22], 0.8);
         return;
      }

      if (sinceOpen < 1800L && h < 0.32) {
         data.decrementBuffer(STRINGS[21], 0.55);
         data.decrementBuffer(STRINGS[22], 0.6);
         return;
      }

      // For example, h 0.36 with dy 0.2 and no decaying momentum adds 1.1 + 0.35 + 0.4 = 1.85.
      double add = h >= 0.28 ? 1.1 : 0.55;
      if (dy > 0.18) {
         add += 0.35;
      }
      if (h >= 0.35 && !decayingMomentum) {
         add += 0.4;
      }

      data.incrementBuffer(STRINGS[21], add);
      data.incrementBuffer(STRINGS[22], 1.0);

      // Both buffers must reach their thresholds. Resetting to 2.0 rather than zero lets a repeat
      // alert come sooner.
      if (data.getBuffer(STRINGS[21]) >= 7.0 && data.getBuffer(STRINGS[22]) >= 8.0) {
         main.sendAlert(player, STRINGS[21],
               String.format(STRINGS[25], h,
                     sinceClick == Long.MAX_VALUE ? -1L : sinceClick,
                     containerOpen ? STRINGS[26] : STRINGS[27]),
               null);
         data.setBuffer(STRINGS[21], 2.0);
         data.setBuffer(STRINGS[22], 2.0);
      }
   }

   private void handlePositionPacket(Player player, PlayerData data, WrapperPlayClientPlayerFlying wrapper, long now) {
      if (player == null || data == null || wrapper == null || wrapper.getLocation() == null) return;
      PositionTracker.onPositionPacket(main, player, data, wrapper.getLocation().getY(), wrapper.isOnGround(), now);
   }

   // Base64-decodes and XORs with a 16-byte keystream from a fixed-seed LCG
   private static byte[] decode(String encoded) {
      byte[] bytes = Base64.getDecoder().decode(encoded);
      int length = bytes.length;
      byte[] key = new byte[16];
      int seed = -276459442;
      for (int i = 0; i < 16; i++) {
         // The int multiply wraps modulo 2^32, and each key byte is the top 8 bits of the new
         // state, so the 16-byte key is the same on every call.
         seed = seed * 1103515245 + 12345;
         key[i] = (byte) (seed >>> 24);
      }
      for (int i = 0; i < length; i++) {
         // The key repeats every 16 bytes and XOR is its own inverse; empty input returns an empty
         // array.
         bytes[i] = (byte) (bytes[i] ^ key[i % 16]);
      }
      return bytes;
   }
}
