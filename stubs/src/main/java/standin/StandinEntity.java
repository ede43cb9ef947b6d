// Stand-in server (stubs/): an entity of the flat world.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/** An entity: a box of its type's size at a location, with velocity, fall distance, vehicle and passengers. */
class StandinEntity implements Entity {
    static final AtomicInteger ENTITY_IDS = new AtomicInteger();
    final StandinServer server;
    private final int entityId = ENTITY_IDS.incrementAndGet();
    private final UUID uuid;
    private final EntityType type;
    private final double width;
    private final double height;
    private final List<StandinEntity> passengers = new CopyOnWriteArrayList<>();
    private volatile Location location;
    private volatile Vector velocity = new Vector();
    private volatile boolean removed;
    private volatile boolean gravity = true;
    private volatile boolean invulnerable;
    private volatile String customName;
    private volatile boolean customNameVisible;
    private volatile float fallDistance;
    private volatile int freezeTicks;
    private volatile StandinEntity vehicle;
    private volatile EntityDamageEvent lastDamageCause;

    StandinEntity(StandinServer server, UUID uuid, EntityType type, Location location, double width, double height) {
        this.server = server;
        this.uuid = uuid;
        this.type = type;
        this.location = location.clone();
        this.width = width;
        this.height = height;
    }

    /** A new entity of the type at the location, not yet added to its world. */
    static StandinEntity create(StandinServer server, EntityType type, Location at) {
        UUID id = UUID.randomUUID();
        switch (type) {
            case ARMOR_STAND:
                return new StandinArmorStand(server, id, at);
            case ZOMBIE:
                return new StandinLiving(server, id, type, at, 0.6, 1.95);
            case ENDER_DRAGON:
                return new StandinLiving.Dragon(server, id, at);
            case OAK_BOAT:
                return new BoatEntity(server, id, at);
            case ITEM:
                return new ItemEntity(server, id, at);
            case FALLING_BLOCK:
                return new FallingBlockEntity(server, id, at);
            case TNT:
                return new TntEntity(server, id, at);
            case END_CRYSTAL:
                return new StandinEntity(server, id, type, at, 2, 2);
            default:
                throw new IllegalArgumentException("cannot spawn " + type);
        }
    }

    StandinWorld world() {
        return (StandinWorld) location.getWorld();
    }

    /** Moves the entity; falling adds to the fall distance, landing or water resets it. */
    void moveTo(Location to, boolean onGround) {
        Location from = location;
        location = to.clone();
        if (onGround || isInWater()) {
            fallDistance = 0;
        } else if (to.getY() < from.getY()) {
            fallDistance += (float) (from.getY() - to.getY());
        }
        for (StandinEntity p : passengers) {
            p.location = to.clone();
        }
    }

    /** Puts the entity at the location, as a server-side move does. */
    void place(Location to) {
        location = to.clone();
    }

    /** Marks the entity as gone without it ever having been in the world. */
    void discard() {
        removed = true;
    }

    /** One server tick: freezing in powder snow builds up, elsewhere it thaws. */
    void tick() {
        if (world().anyBlock(getBoundingBox(), d -> d.getMaterial() == Material.POWDER_SNOW)) {
            freezeTicks = Math.min(140, freezeTicks + 1);
        } else {
            freezeTicks = Math.max(0, freezeTicks - 2);
        }
    }

    /** Gets into the vehicle; VehicleEnterEvent may stop it. */
    boolean ride(StandinEntity v) {
        if (v instanceof Vehicle) {
            VehicleEnterEvent e = new VehicleEnterEvent((Vehicle) v, this);
            server.getPluginManager().callEvent(e);
            if (e.isCancelled()) {
                return false;
            }
        }
        leaveVehicle();
        vehicle = v;
        v.passengers.add(this);
        location = v.location.clone();
        return true;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public int getEntityId() {
        return entityId;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public boolean isDead() {
        return removed;
    }

    @Override
    public boolean isValid() {
        // Only the removed flag counts here, while in Bukkit isValid is also false for an entity
        // whose chunk is not loaded.
        return !isDead();
    }

    @Override
    public void remove() {
        eject();
        leaveVehicle();
        removed = true;
        world().removeEntity(this);
        server.network().untrack(this);
    }

    @Override
    public double getHeight() {
        return height;
    }

    @Override
    public double getWidth() {
        return width;
    }

    @Override
    public BoundingBox getBoundingBox() {
        Location l = location;
        double w = getWidth() / 2;
        return new BoundingBox(l.getX() - w, l.getY(), l.getZ() - w, l.getX() + w, l.getY() + getHeight(), l.getZ() + w);
    }

    @Override
    public Vector getVelocity() {
        return velocity.clone();
    }

    /** The clients that see the entity, and its own client for a player, get the velocity. */
    @Override
    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
        server.network().velocity(this, this.velocity);
    }

    /** Whether a block's collision box is right under the entity's feet. */
    @Override
    public boolean isOnGround() {
        BoundingBox b = getBoundingBox();
        BoundingBox feet = new BoundingBox(b.getMinX(), b.getMinY() - 0.001, b.getMinZ(), b.getMaxX(), b.getMinY(),
                b.getMaxZ());
        return !world().collisionBoxes(feet).isEmpty();
    }

    /** Whether the entity's box reaches into water. */
    @Override
    public boolean isInWater() {
        return world().anyBlock(getBoundingBox(), d -> d.getMaterial() == Material.WATER
                || d.getMaterial() == Material.BUBBLE_COLUMN || d.getMaterial() == Material.SEAGRASS
                || d.getMaterial() == Material.TALL_SEAGRASS || d.getMaterial() == Material.KELP
                || d.getMaterial() == Material.KELP_PLANT || "true".equals(d.property("waterlogged")));
    }

    @Override
    public float getFallDistance() {
        return fallDistance;
    }

    void setFallDistance(float fallDistance) {
        this.fallDistance = fallDistance;
    }

    @Override
    public EntityDamageEvent getLastDamageCause() {
        return lastDamageCause;
    }

    void setLastDamageCause(EntityDamageEvent cause) {
        this.lastDamageCause = cause;
    }

    @Override
    public int getFreezeTicks() {
        return freezeTicks;
    }

    @Override
    public boolean hasGravity() {
        return gravity;
    }

    @Override
    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    @Override
    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    @Override
    public void setCustomName(String name) {
        this.customName = name;
    }

    @Override
    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        BoundingBox area = getBoundingBox().expand(x, y, z);
        List<Entity> out = new ArrayList<>();
        for (Entity e : world().getEntities()) {
            if (e != this && e.getBoundingBox().overlaps(area)) {
                out.add(e);
            }
        }
        return out;
    }

    /** Gets off any vehicle and moves there. */
    @Override
    public boolean teleport(Location target, PlayerTeleportEvent.TeleportCause cause) {
        // This stub always succeeds and ignores the cause, unlike Bukkit, which returns false and
        // leaves the entity in place when it has passengers or has been removed.
        leaveVehicle();
        place(target);
        fallDistance = 0;
        return true;
    }

    @Override
    public Entity getVehicle() {
        return vehicle;
    }

    @Override
    public boolean isInsideVehicle() {
        return vehicle != null;
    }

    @Override
    public boolean leaveVehicle() {
        StandinEntity v = vehicle;
        if (v == null) {
            return false;
        }
        v.passengers.remove(this);
        vehicle = null;
        return true;
    }

    @Override
    public List<Entity> getPassengers() {
        return new ArrayList<>(passengers);
    }

    @Override
    public boolean removePassenger(Entity passenger) {
        return passenger instanceof StandinEntity && passengers.contains(passenger)
                && ((StandinEntity) passenger).leaveVehicle();
    }

    @Override
    public boolean eject() {
        if (passengers.isEmpty()) {
            return false;
        }
        for (StandinEntity p : passengers) {
            p.leaveVehicle();
        }
        return true;
    }

    /** An entity other than a player has no client, so a message to it goes nowhere, as on a real server. */
    @Override
    public void sendMessage(String message) {
        server.getLogger().fine("message to " + getName() + " dropped: " + message);
    }

    /** The custom name, or the type's name. */
    @Override
    public String getName() {
        // Without a custom name this stub gives the enum constant's name, such as ZOMBIE, while
        // Bukkit gives the type's display name, such as Zombie.
        return customName != null ? customName : type.name();
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public boolean hasPermission(String name) {
        // This stub always answers false, while Bukkit grants a registered permission whose
        // default is true even to an entity that is not an operator.
        return false;
    }

    @Override
    public boolean isOp() {
        return false;
    }

    @Override
    public void setOp(boolean op) {
        throw new UnsupportedOperationException("Cannot change the operator status of an entity");
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + type + "," + entityId + "," + location + "}";
    }

    /** A boat. */
    static final class BoatEntity extends StandinEntity implements Boat {
        BoatEntity(StandinServer server, UUID id, Location at) {
            super(server, id, EntityType.OAK_BOAT, at, 1.375, 0.5625);
        }
    }

    /** A dropped item. */
    static final class ItemEntity extends StandinEntity implements Item {
        ItemEntity(StandinServer server, UUID id, Location at) {
            super(server, id, EntityType.ITEM, at, 0.25, 0.25);
        }
    }

    /** A falling block. */
    static final class FallingBlockEntity extends StandinEntity implements FallingBlock {
        FallingBlockEntity(StandinServer server, UUID id, Location at) {
            super(server, id, EntityType.FALLING_BLOCK, at, 0.98, 0.98);
        }
    }

    /** Primed TNT. */
    static final class TntEntity extends StandinEntity implements TNTPrimed {
        TntEntity(StandinServer server, UUID id, Location at) {
            super(server, id, EntityType.TNT, at, 0.98, 0.98);
        }
    }
}
