/*
 * Cancellable Bukkit event describing a single flag: the player, two check identifiers, category,
 * info text, violation level and confidence. All data fields are final and set once in the
 * constructor; only the cancelled flag can change afterward. The event marks itself asynchronous
 * when built off the primary thread. Listeners register through the static HandlerList.
 */
package com.alpha.ghostac.api.event;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Cancellable event fired when a player is flagged by a check.
 */
public class GhostFlagEvent extends Event implements Cancellable {

    /**
     * One list shared by every instance; getHandlers and the static getHandlerList return the same
     * object, as Bukkit's event registration requires.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final String checkName;
    private final String check;
    private final String category;
    private final String info;
    private final int    violationLevel;
    private final double confidence;
    /**
     * Starts false, and only setCancelled changes it.
     */
    private boolean cancelled;

    public GhostFlagEvent(Player player, String checkName, String check, String category,
                          String info, int violationLevel, double confidence) {
        // The async flag is fixed at construction. Bukkit rejects firing an async event on the
        // primary thread and a sync event off it, so the event must be fired from the same kind of
        // thread that created it.
        super(!Bukkit.isPrimaryThread());
        this.player         = player;
        this.checkName      = checkName;
        this.check          = check;
        this.category       = category;
        this.info           = info;
        this.violationLevel = violationLevel;
        this.confidence     = confidence;
    }

    public Player getPlayer()         { return player; }
    public String getCheckName()      { return checkName; }
    public String getCheck()          { return check; }
    public String getCategory()       { return category; }
    public String getInfo()           { return info; }
    public int    getViolationLevel() { return violationLevel; }
    public double getConfidence()     { return confidence; }

    @Override public boolean isCancelled()          { return cancelled; }
    @Override public void    setCancelled(boolean v){ this.cancelled = v; }

    @Override public HandlerList getHandlers()      { return HANDLERS; }
    public static HandlerList getHandlerList()      { return HANDLERS; }
}
