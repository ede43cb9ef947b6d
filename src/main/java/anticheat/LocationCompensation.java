/*
 * Builds an ordered list of candidate positions for an attack target, so a hit can be checked
 * against where the target may have been given latency. Sources are added in a fixed order: the
 * victim's rewound interpolation, the attacker's tracked positions, the victim's ping history,
 * then the live location. A null target or attacker data yields an empty list.
 */
package anticheat;

import com.alpha.ghostac.Main;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class LocationCompensation {
   private LocationCompensation() {
   }

   public static List<Location> compensatedTargetLocations(Entity target, PlayerData attackerData, PlayerData victimData, int ping, long now) {
      List<Location> locations = new ArrayList<>();
      if (target != null && attackerData != null) {
         if (victimData != null) {
            // ping is in milliseconds, one tick is 50 ms
            double tick = victimData.getTickCount() - (double)Math.max(0, ping) / 50.0D;
            // For example, tick count 1000 and ping 120 give lookup tick 997.6; negative ping is
            // clamped to 0, so the lookup never moves forward.
            Location interpolated = victimData.getInterpolatedLocation(tick);
            if (interpolated != null) {
               locations.add(interpolated);
            }
         }

         World world = target.getWorld();
         // This source uses the attacker's transaction ping, not the ping argument.
         List<Location> tracked = attackerData.getCombatTrackingEngine().compensatedLocations(target.getEntityId(), world, attackerData.getTransactionPing(), now);
         Iterator iterator = tracked.iterator();

         while(iterator.hasNext()) {
            Location loc = (Location)iterator.next();
            // Duplicates are skipped by Location equality, so earlier sources keep their place in
            // the list.
            if (loc != null && !locations.contains(loc)) {
               locations.add(loc);
            }
         }

         if (victimData != null) {
            List<Location> history = victimData.getHistoryForPing(ping);
            Iterator historyIterator = history.iterator();

            while(historyIterator.hasNext()) {
               Location loc = (Location)historyIterator.next();
               if (loc != null && !locations.contains(loc)) {
                  locations.add(loc);
               }
            }
         }

         Location live = target.getLocation();
         if (live != null && !locations.contains(live)) {
            locations.add(live);
         }

         return locations;
      } else {
         return locations;
      }
   }

   /**
    * Only players have data; any other entity gets null, so interpolation and history are skipped.
    */
   public static PlayerData victimData(Entity target, Main plugin) {
      if (target instanceof Player) {
         Player player = (Player)target;
         return plugin.getData(player);
      } else {
         return null;
      }
   }
}
