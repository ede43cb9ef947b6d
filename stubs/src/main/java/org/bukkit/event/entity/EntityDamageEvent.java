// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** An entity takes damage; cancelled, it takes none. */
public class EntityDamageEvent extends EntityEvent implements Cancellable {
    /** What caused damage. */
    public enum DamageCause {
        /**
         * Only these two causes exist in this stub; Bukkit's DamageCause has many more, such as
         * FIRE and DROWNING.
         */
        ENTITY_ATTACK, FALL
    }

    private static final HandlerList HANDLERS = new HandlerList();
    private final DamageCause cause;
    private double damage;
    private boolean cancelled;

    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        super(damagee);
        this.cause = cause;
        this.damage = damage;
    }

    public DamageCause getCause() {
        return cause;
    }

    public double getDamage() {
        return damage;
    }

    public void setDamage(double damage) {
        this.damage = damage;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
