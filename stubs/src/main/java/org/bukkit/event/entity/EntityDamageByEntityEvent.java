// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** An entity is damaged by another; its handlers are those of EntityDamageEvent. */
public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, double damage) {
        super(damagee, cause, damage);
        this.damager = damager;
    }

    public Entity getDamager() {
        return damager;
    }
}
