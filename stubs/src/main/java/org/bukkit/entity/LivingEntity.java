// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.attribute.Attributable;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** A mob or a player. */
public interface LivingEntity extends Attributable, Damageable {
    double getEyeHeight();

    Location getEyeLocation();

    Collection<PotionEffect> getActivePotionEffects();

    boolean hasPotionEffect(PotionEffectType type);

    /** The active effect of that type, or null. */
    PotionEffect getPotionEffect(PotionEffectType type);

    /** Whether the entity is on a ladder, vine or other climbable block. */
    boolean isClimbing();

    boolean isGliding();

    boolean isSwimming();

    /** Whether a lead ties the entity. */
    boolean isLeashed();

    boolean isRiptiding();

    EntityEquipment getEquipment();

    /** The ticks of damage immunity left after the last hit. */
    int getNoDamageTicks();

    /** The immunity a hit gives, in ticks. */
    int getMaximumNoDamageTicks();

    void setCanPickupItems(boolean pickup);

    void setCollidable(boolean collidable);
}
