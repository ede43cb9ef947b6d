// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;

/** An entity in a world. */
public interface Entity extends CommandSender {
    UUID getUniqueId();

    int getEntityId();

    Location getLocation();

    World getWorld();

    boolean isDead();

    boolean isValid();

    double getHeight();

    double getWidth();

    boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause);

    Entity getVehicle();

    boolean isInsideVehicle();
}
