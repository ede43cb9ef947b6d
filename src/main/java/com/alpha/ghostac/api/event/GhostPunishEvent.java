/*
 * Cancellable Bukkit event describing a punishment: the player, two check identifiers, category,
 * punishment type, violation level, threshold and attempt count. All values except cancelled are
 * final and set once in the constructor. Listeners can change only whether the event is cancelled.
 * The event marks itself asynchronous when built off the primary thread, and registers listeners
 * through its own static HandlerList.
 */
package com.alpha.ghostac.api.event;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Cancellable event fired when a punishment is about to be executed.
 */
public class GhostPunishEvent extends Event implements Cancellable {

    /**
     * Shared by all instances and returned by both getHandlers and getHandlerList, as Bukkit
     * requires.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final String checkName;
    private final String check;
    private final String category;
    private final String punishmentType;
    private final int    violationLevel;
    private final int    threshold;
    private final int    attempt;
    /**
     * Starts false; setCancelled is the only way to change it.
     */
    private boolean cancelled;

    public GhostPunishEvent(Player player, String checkName, String check, String category,
                            String punishmentType, int violationLevel, int threshold, int attempt) {
        // Computed from the constructing thread, so firing must happen on that same kind of thread
        // or Bukkit rejects the call.
        super(!Bukkit.isPrimaryThread());
        this.player         = player;
        this.checkName      = checkName;
        this.check          = check;
        this.category       = category;
        this.punishmentType = punishmentType;
        this.violationLevel = violationLevel;
        this.threshold      = threshold;
        this.attempt        = attempt;
    }

    public Player getPlayer()         { return player; }
    public String getCheckName()      { return checkName; }
    public String getCheck()          { return check; }
    public String getCategory()       { return category; }
    public String getPunishmentType() { return punishmentType; }
    public int    getViolationLevel() { return violationLevel; }
    public int    getThreshold()      { return threshold; }
    public int    getAttempt()        { return attempt; }

    @Override public boolean isCancelled()          { return cancelled; }
    @Override public void    setCancelled(boolean v){ this.cancelled = v; }

    @Override public HandlerList getHandlers()      { return HANDLERS; }
    public static HandlerList getHandlerList()      { return HANDLERS; }
}
