// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Nameable;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/** An entity in a world. */
public interface Entity extends CommandSender, Nameable {
    UUID getUniqueId();

    int getEntityId();

    EntityType getType();

    Location getLocation();

    World getWorld();

    boolean isDead();

    boolean isValid();

    /** Takes the entity out of the world. */
    void remove();

    double getHeight();

    double getWidth();

    /** The entity's box in world coordinates. */
    BoundingBox getBoundingBox();

    Vector getVelocity();

    void setVelocity(Vector velocity);

    boolean isOnGround();

    boolean isInWater();

    float getFallDistance();

    /** The event of the last damage the entity took, or null. */
    EntityDamageEvent getLastDamageCause();

    /** Ticks spent freezing in powder snow. */
    int getFreezeTicks();

    boolean hasGravity();

    void setGravity(boolean gravity);

    void setInvulnerable(boolean invulnerable);

    void setCustomNameVisible(boolean visible);

    /** The other entities whose boxes reach into this entity's box grown by x, y and z. */
    List<Entity> getNearbyEntities(double x, double y, double z);

    boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause);

    Entity getVehicle();

    boolean isInsideVehicle();

    /** Gets off the vehicle; false if there was none. */
    boolean leaveVehicle();

    List<Entity> getPassengers();

    boolean removePassenger(Entity passenger);

    /** Throws every passenger off; false if there were none. */
    boolean eject();
}
