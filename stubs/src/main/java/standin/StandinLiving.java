// Stand-in server (stubs/): a living entity: potion effects, attributes, equipment and movement states.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Tag;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** A mob or player; effects count down each tick. */
class StandinLiving extends StandinEntity implements LivingEntity {
    /** The vanilla base values every living entity has. */
    private static final Map<Attribute, Double> LIVING_BASE = new EnumMap<>(Attribute.class);

    static {
        LIVING_BASE.put(Attribute.ARMOR, 0.0);
        LIVING_BASE.put(Attribute.ARMOR_TOUGHNESS, 0.0);
        LIVING_BASE.put(Attribute.BURNING_TIME, 1.0);
        LIVING_BASE.put(Attribute.EXPLOSION_KNOCKBACK_RESISTANCE, 0.0);
        LIVING_BASE.put(Attribute.FALL_DAMAGE_MULTIPLIER, 1.0);
        LIVING_BASE.put(Attribute.GRAVITY, 0.08);
        LIVING_BASE.put(Attribute.JUMP_STRENGTH, 0.42);
        LIVING_BASE.put(Attribute.KNOCKBACK_RESISTANCE, 0.0);
        LIVING_BASE.put(Attribute.MAX_ABSORPTION, 0.0);
        LIVING_BASE.put(Attribute.MAX_HEALTH, 20.0);
        LIVING_BASE.put(Attribute.MOVEMENT_EFFICIENCY, 0.0);
        LIVING_BASE.put(Attribute.MOVEMENT_SPEED, 0.7);
        LIVING_BASE.put(Attribute.OXYGEN_BONUS, 0.0);
        LIVING_BASE.put(Attribute.SAFE_FALL_DISTANCE, 3.0);
        LIVING_BASE.put(Attribute.SCALE, 1.0);
        LIVING_BASE.put(Attribute.STEP_HEIGHT, 0.6);
        LIVING_BASE.put(Attribute.WATER_MOVEMENT_EFFICIENCY, 0.0);
    }

    private final Map<PotionEffectType, int[]> effects = new LinkedHashMap<>();
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final EntityEquipment equipment = new StandinEquipment();
    private volatile double health;
    private volatile int maximumNoDamageTicks = 20;
    private volatile int noDamageTicks;
    private volatile boolean gliding;
    private volatile boolean swimming;
    private volatile boolean riptiding;
    private volatile boolean canPickupItems = true;
    private volatile boolean collidable = true;

    StandinLiving(StandinServer server, UUID uuid, EntityType type, Location location, double width, double height) {
        super(server, uuid, type, location, width, height);
        for (Map.Entry<Attribute, Double> e : baseValues().entrySet()) {
            attributes.put(e.getKey(), new StandinAttribute(this, e.getKey(), e.getValue()));
        }
        this.health = baseValues().get(Attribute.MAX_HEALTH);
    }

    /** The attributes this kind of entity has, with their base values. */
    Map<Attribute, Double> baseValues() {
        return LIVING_BASE;
    }

    /** Adds an effect; one of the same type is replaced. */
    void addPotionEffect(PotionEffect effect) {
        synchronized (effects) {
            // Only the duration and amplifier are kept. An effect read back through
            // getActivePotionEffects or getPotionEffect therefore has ambient off and particles
            // and icon on, whatever the added effect had, unlike a real server.
            effects.put(effect.getType(), new int[]{effect.getDuration(), effect.getAmplifier()});
        }
    }

    void removePotionEffect(PotionEffectType type) {
        synchronized (effects) {
            effects.remove(type);
        }
    }

    /** A hit that got through its damage event: health drops and the immunity starts over. */
    void hurt(EntityDamageEvent event) {
        health = Math.max(0, health - event.getDamage());
        noDamageTicks = maximumNoDamageTicks;
        setLastDamageCause(event);
    }

    /** Effects and damage immunity count down; infinite effects (-1) stay. */
    @Override
    void tick() {
        super.tick();
        if (noDamageTicks > 0) {
            noDamageTicks--;
        }
        synchronized (effects) {
            effects.values().removeIf(e -> e[0] != -1 && --e[0] <= 0);
        }
    }

    void setHealth(double health) {
        this.health = health;
    }

    void setGliding(boolean gliding) {
        this.gliding = gliding;
    }

    void setSwimming(boolean swimming) {
        this.swimming = swimming;
    }

    void setRiptiding(boolean riptiding) {
        this.riptiding = riptiding;
    }

    @Override
    public double getHealth() {
        return health;
    }

    /** Removed, or out of health. */
    @Override
    public boolean isDead() {
        return super.isDead() || health <= 0;
    }

    @Override
    public int getNoDamageTicks() {
        return noDamageTicks;
    }

    @Override
    public int getMaximumNoDamageTicks() {
        return maximumNoDamageTicks;
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    /** A mob's eyes are at 85% of its height. */
    @Override
    public double getEyeHeight() {
        return getHeight() * 0.85;
    }

    @Override
    public Location getEyeLocation() {
        return getLocation().add(0, getEyeHeight(), 0);
    }

    @Override
    public Collection<PotionEffect> getActivePotionEffects() {
        List<PotionEffect> out = new ArrayList<>();
        synchronized (effects) {
            for (Map.Entry<PotionEffectType, int[]> e : effects.entrySet()) {
                out.add(new PotionEffect(e.getKey(), e.getValue()[0], e.getValue()[1]));
            }
        }
        return out;
    }

    @Override
    public boolean hasPotionEffect(PotionEffectType type) {
        synchronized (effects) {
            return effects.containsKey(type);
        }
    }

    @Override
    public PotionEffect getPotionEffect(PotionEffectType type) {
        synchronized (effects) {
            int[] e = effects.get(type);
            return e == null ? null : new PotionEffect(type, e[0], e[1]);
        }
    }

    /** Whether the block at the feet is climbable. */
    @Override
    public boolean isClimbing() {
        Location l = getLocation();
        // Only the CLIMBABLE tag of the block at the feet counts. An open trapdoor above a ladder
        // does not count, and spectators are not excluded, both unlike the game.
        return Tag.CLIMBABLE.isTagged(world().dataAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()).getMaterial());
    }

    @Override
    public boolean isGliding() {
        return gliding;
    }

    @Override
    public boolean isSwimming() {
        return swimming;
    }

    /** The stand-in world has no leads, so no entity is ever tied. */
    @Override
    public boolean isLeashed() {
        return false;
    }

    @Override
    public boolean isRiptiding() {
        return riptiding;
    }

    @Override
    public EntityEquipment getEquipment() {
        return equipment;
    }

    @Override
    public void setCanPickupItems(boolean pickup) {
        this.canPickupItems = pickup;
    }

    @Override
    public void setCollidable(boolean collidable) {
        this.collidable = collidable;
    }

    /** The ender dragon. */
    static final class Dragon extends StandinLiving implements EnderDragon {
        Dragon(StandinServer server, UUID id, Location at) {
            // The dragon keeps the living defaults, so its max health and starting health are 20,
            // where the game's ender dragon has 200.
            super(server, id, EntityType.ENDER_DRAGON, at, 16, 8);
        }
    }
}
