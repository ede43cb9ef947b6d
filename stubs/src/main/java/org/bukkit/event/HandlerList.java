// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** The handlers registered for one event type, kept in priority order. */
public class HandlerList {
    private static final List<HandlerList> ALL = new ArrayList<>();
    private final List<RegisteredListener> handlers = new ArrayList<>();
    private volatile RegisteredListener[] baked = new RegisteredListener[0];

    public HandlerList() {
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    /**
     * A listener registered twice is simply added twice here, where Bukkit throws an
     * IllegalStateException.
     */
    public synchronized void register(RegisteredListener listener) {
        handlers.add(listener);
        handlers.sort(Comparator.comparing(RegisteredListener::getPriority));
        baked = handlers.toArray(new RegisteredListener[0]);
    }

    public synchronized void unregister(Plugin plugin) {
        handlers.removeIf(r -> r.getPlugin() == plugin);
        baked = handlers.toArray(new RegisteredListener[0]);
    }

    public RegisteredListener[] getRegisteredListeners() {
        return baked;
    }

    public static void unregisterAll(Plugin plugin) {
        synchronized (ALL) {
            for (HandlerList h : ALL) {
                h.unregister(plugin);
            }
        }
    }
}
