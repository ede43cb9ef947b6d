// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.meta.BookMeta;

/** A player edits or signs a book; cancelled, the book stays as it was. */
public class PlayerEditBookEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final BookMeta previousBookMeta;
    private final BookMeta newBookMeta;
    private boolean cancelled;

    public PlayerEditBookEvent(Player who, BookMeta previousBookMeta, BookMeta newBookMeta) {
        super(who);
        this.previousBookMeta = previousBookMeta;
        this.newBookMeta = newBookMeta;
    }

    public BookMeta getPreviousBookMeta() {
        return previousBookMeta.clone();
    }

    public BookMeta getNewBookMeta() {
        return newBookMeta.clone();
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
