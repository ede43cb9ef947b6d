// Stand-in server (stubs/): plug-in lookup and event dispatch by @EventHandler reflection.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;

/** Registers listeners with the HandlerList of each event type and calls them in priority order. */
final class StandinPluginManager implements PluginManager {
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    void add(Plugin plugin) {
        plugins.put(plugin.getName().toLowerCase(), plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        return name == null ? null : plugins.get(name.toLowerCase());
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    /**
     * Bukkit throws IllegalPluginAccessException when the plug-in is not enabled. This stub
     * registers the listeners of a disabled plug-in too.
     */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            register(listener, m, plugin);
        }
        for (Method m : listener.getClass().getDeclaredMethods()) {
            if (!java.lang.reflect.Modifier.isPublic(m.getModifiers())) {
                register(listener, m, plugin);
            }
        }
    }

    private void register(Listener listener, Method m, Plugin plugin) {
        EventHandler h = m.getAnnotation(EventHandler.class);
        if (h == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])
                || m.isBridge() || m.isSynthetic()) {
            return;
        }
        Class<?> type = m.getParameterTypes()[0];
        HandlerList list = handlerListOf(type);
        if (list == null) {
            throw new IllegalArgumentException("No static getHandlerList in " + type.getName() + " or its supertypes");
        }
        m.setAccessible(true);
        list.register(new RegisteredListener(listener, m, type, plugin, h.priority(), h.ignoreCancelled()));
    }

    private static HandlerList handlerListOf(Class<?> type) {
        for (Class<?> c = type; c != null && Event.class.isAssignableFrom(c); c = c.getSuperclass()) {
            try {
                Method g = c.getDeclaredMethod("getHandlerList");
                g.setAccessible(true);
                return (HandlerList) g.invoke(null);
            } catch (NoSuchMethodException e) {
                continue;
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Unlike Bukkit, no check ties asynchronous events to threads other than the main one.
     */
    @Override
    public void callEvent(Event event) {
        for (RegisteredListener r : event.getHandlers().getRegisteredListeners()) {
            if (!r.getPlugin().isEnabled()) {
                continue;
            }
            try {
                r.callEvent(event);
            } catch (InvocationTargetException e) {
                System.err.println("[SEVERE] Could not pass event " + event.getEventName() + " to "
                        + r.getPlugin().getName());
                e.getCause().printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * When Bukkit disables a plug-in, it also fires PluginDisableEvent and cancels the plug-in's
     * scheduler tasks. This stub does neither, so its server's stop cancels the tasks itself.
     */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            try {
                plugin.onDisable();
            } catch (Throwable t) {
                System.err.println("[SEVERE] Error disabling " + plugin.getName());
                t.printStackTrace();
            }
            if (plugin instanceof JavaPlugin) {
                ((JavaPlugin) plugin).setEnabled(false);
            }
            HandlerList.unregisterAll(plugin);
        }
    }
}
