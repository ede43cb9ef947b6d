// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.List;

/** Services that plug-ins offer each other; the highest priority wins. */
public final class ServicesManager {
    private final List<RegisteredServiceProvider<?>> providers = new ArrayList<>();

    /**
     * No ServiceRegisterEvent is fired here, unlike in Bukkit.
     */
    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        providers.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        RegisteredServiceProvider<T> best = null;
        for (RegisteredServiceProvider<?> r : providers) {
            if (r.getService() == service && (best == null || r.getPriority().compareTo(best.getPriority()) > 0)) {
                best = (RegisteredServiceProvider<T>) r;
            }
        }
        return best;
    }

    public synchronized void unregister(Class<?> service, Object provider) {
        providers.removeIf(r -> r.getService() == service && r.getProvider() == provider);
    }

    /**
     * No ServiceUnregisterEvent is fired here either.
     */
    public synchronized void unregisterAll(Plugin plugin) {
        providers.removeIf(r -> r.getPlugin() == plugin);
    }
}
