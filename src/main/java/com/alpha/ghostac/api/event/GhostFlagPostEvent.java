/*
 * Non-cancellable counterpart of GhostFlagEvent, carrying the same seven values with no cancelled
 * state, so every field is final. Like the cancellable event, it marks itself asynchronous when
 * built off the primary thread. It has its own static HandlerList, so listeners subscribe to it
 * separately.
 */
package com.alpha.ghostac.api.event;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired after a player has been flagged by a check. Cannot be cancelled.
 */
public class GhostFlagPostEvent extends Event {

    /**
     * Separate from GhostFlagEvent's list, so a listener for one event type never receives the
     * other.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final String checkName;
    private final String check;
    private final String category;
    private final String info;
    private final int    violationLevel;
    private final double confidence;

    public GhostFlagPostEvent(Player player, String checkName, String check, String category,
                              String info, int violationLevel, double confidence) {
        // Async status follows the constructing thread, and Bukkit requires firing on that same
        // kind of thread.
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

    @Override public HandlerList getHandlers()      { return HANDLERS; }
    public static HandlerList getHandlerList()      { return HANDLERS; }
}
