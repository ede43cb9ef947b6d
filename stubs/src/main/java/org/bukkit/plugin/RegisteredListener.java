// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** One @EventHandler method of a listener, registered for a plug-in. */
public class RegisteredListener {
    private final Listener listener;
    private final Method method;
    private final Class<?> eventType;
    private final Plugin plugin;
    private final EventPriority priority;
    private final boolean ignoreCancelled;

    public RegisteredListener(Listener listener, Method method, Class<?> eventType, Plugin plugin,
                              EventPriority priority, boolean ignoreCancelled) {
        this.listener = listener;
        this.method = method;
        this.eventType = eventType;
        this.plugin = plugin;
        this.priority = priority;
        this.ignoreCancelled = ignoreCancelled;
    }

    public Listener getListener() {
        return listener;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public EventPriority getPriority() {
        return priority;
    }

    /** Runs the handler, unless the event is cancelled and the handler ignores cancelled events. */
    public void callEvent(Event event) throws InvocationTargetException, IllegalAccessException {
        if (!eventType.isInstance(event)) {
            return;
        }
        if (ignoreCancelled && event instanceof Cancellable && ((Cancellable) event).isCancelled()) {
            return;
        }
        method.invoke(listener, event);
    }
}
