package anticheat;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Task and teleport helpers.
 *
 * The global, region, async and entity schedulers and the teleport methods are
 * looked up by reflection; when they are missing or fail, the Bukkit scheduler
 * and the plain teleport are used instead.
 */
public final class AsyncTasks {

    private static final boolean folia;
    private static final Method globalExecuteMethod;
    private static final Method globalDelayedMethod;
    private static final Method globalFixedMethod;
    private static final Method asyncNowMethod;
    private static final Method asyncDelayedMethod;
    private static final Method asyncFixedMethod;
    private static final Method entityGetSchedulerMethod;
    private static final Method entityRunMethod;
    private static final Method entityRunDelayedMethod;
    private static final Method entityRunFixedMethod;
    private static final Method taskCancelMethod;
    private static final Method serverGetGlobalMethod;
    private static final Method serverGetAsyncMethod;
    private static final Method serverGetRegionMethod;
    private static final Method regionExecuteMethod;
    private static final Method regionDelayedMethod;
    private static final Method regionFixedMethod;
    private static final Method isOwnedEntityMethod;
    private static final Method isOwnedLocationMethod;
    private static final Method teleportAsyncCauseMethod;
    private static final Method teleportAsyncMethod;

    private AsyncTasks() {
    }

    public static boolean isFolia() {
        return folia;
    }

    public static boolean isOwnedByCurrentRegion(Entity entity) {
        if (entity == null) return false;
        if (folia && isOwnedEntityMethod != null) {
            try {
                Object result = isOwnedEntityMethod.invoke(null, entity);
                return (Boolean) result;
            } catch (Throwable ignored) {
            }
        }
        try {
            return Bukkit.isPrimaryThread();
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isOwnedByCurrentRegion(Location location) {
        if (location == null) return false;
        if (folia && isOwnedLocationMethod != null) {
            try {
                Object result = isOwnedLocationMethod.invoke(null, location);
                return (Boolean) result;
            } catch (Throwable ignored) {
            }
        }
        try {
            return Bukkit.isPrimaryThread();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static Object getGlobalScheduler() throws Exception {
        return serverGetGlobalMethod == null ? null : serverGetGlobalMethod.invoke(Bukkit.getServer());
    }

    private static Object getRegionScheduler() throws Exception {
        return serverGetRegionMethod == null ? null : serverGetRegionMethod.invoke(Bukkit.getServer());
    }

    private static Object getAsyncScheduler() throws Exception {
        return serverGetAsyncMethod == null ? null : serverGetAsyncMethod.invoke(Bukkit.getServer());
    }

    private static Consumer<Object> toConsumer(Runnable task) {
        return scheduledTask -> task.run();
    }

    public static void run(Plugin plugin, Runnable task) {
        if (plugin == null || task == null) return;
        if (folia && globalExecuteMethod != null) {
            try {
                Object scheduler = getGlobalScheduler();
                if (scheduler != null) {
                    globalExecuteMethod.invoke(scheduler, plugin, task);
                    return;
                }
            } catch (Throwable ignored) {
            }
        }
        Bukkit.getScheduler().runTask(plugin, task);
    }

    public static Object runLater(Plugin plugin, Runnable task, long delayTicks) {
        if (plugin == null || task == null) return null;
        long delay = Math.max(1L, delayTicks);
        if (folia && globalDelayedMethod != null) {
            try {
                Object scheduler = getGlobalScheduler();
                if (scheduler != null) {
                    return globalDelayedMethod.invoke(scheduler, plugin, toConsumer(task), delay);
                }
            } catch (Throwable ignored) {
            }
        }
        return Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks);
    }

    public static Object runTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        if (plugin == null || task == null) return null;
        long delay = Math.max(1L, delayTicks);
        long period = Math.max(1L, periodTicks);
        if (folia && globalFixedMethod != null) {
            try {
                Object scheduler = getGlobalScheduler();
                if (scheduler != null) {
                    return globalFixedMethod.invoke(scheduler, plugin, toConsumer(task), delay, period);
                }
            } catch (Throwable ignored) {
            }
        }
        BukkitScheduler scheduler = Bukkit.getScheduler();
        return scheduler.runTaskTimer(plugin, task, delayTicks, periodTicks);
    }

    public static void runAtLocation(Plugin plugin, Location location, Runnable task) {
        if (plugin == null || task == null) return;
        if (location == null) {
            run(plugin, task);
            return;
        }
        if (folia && regionExecuteMethod != null) {
            try {
                Object scheduler = getRegionScheduler();
                if (scheduler != null) {
                    regionExecuteMethod.invoke(scheduler, plugin, location, task);
                    return;
                }
            } catch (Throwable ignored) {
            }
        }
        run(plugin, task);
    }

    public static Object runAtLocationLater(Plugin plugin, Location location, Runnable task, long delayTicks) {
        if (plugin == null || task == null) return null;
        if (location == null) return runLater(plugin, task, delayTicks);
        long delay = Math.max(1L, delayTicks);
        if (folia && regionDelayedMethod != null) {
            try {
                Object scheduler = getRegionScheduler();
                if (scheduler != null) {
                    return regionDelayedMethod.invoke(scheduler, plugin, location, toConsumer(task), delay);
                }
            } catch (Throwable ignored) {
            }
        }
        return runLater(plugin, task, delayTicks);
    }

    public static Object runAtLocationTimer(Plugin plugin, Location location, Runnable task, long delayTicks, long periodTicks) {
        if (plugin == null || task == null) return null;
        if (location == null) return runTimer(plugin, task, delayTicks, periodTicks);
        long delay = Math.max(1L, delayTicks);
        long period = Math.max(1L, periodTicks);
        if (folia && regionFixedMethod != null) {
            try {
                Object scheduler = getRegionScheduler();
                if (scheduler != null) {
                    return regionFixedMethod.invoke(scheduler, plugin, location, toConsumer(task), delay, period);
                }
            } catch (Throwable ignored) {
            }
        }
        return runTimer(plugin, task, delayTicks, periodTicks);
    }

    public static void runAsync(Plugin plugin, Runnable task) {
        if (plugin == null || task == null) return;
        if (folia && asyncNowMethod != null) {
            try {
                Object scheduler = getAsyncScheduler();
                if (scheduler != null) {
                    asyncNowMethod.invoke(scheduler, plugin, toConsumer(task));
                    return;
                }
            } catch (Throwable ignored) {
            }
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
    }

    public static Object runAsyncLater(Plugin plugin, Runnable task, long delayTicks) {
        if (plugin == null || task == null) return null;
        if (folia && asyncDelayedMethod != null) {
            try {
                Object scheduler = getAsyncScheduler();
                if (scheduler != null) {
                    // one tick is 50 ms
                    long delayMs = Math.max(1L, delayTicks) * 50L;
                    return asyncDelayedMethod.invoke(scheduler, plugin, toConsumer(task), delayMs, TimeUnit.MILLISECONDS);
                }
            } catch (Throwable ignored) {
            }
        }
        return Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, task, delayTicks);
    }

    public static Object runAsyncTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        if (plugin == null || task == null) return null;
        if (folia && asyncFixedMethod != null) {
            try {
                Object scheduler = getAsyncScheduler();
                if (scheduler != null) {
                    long delayMs = Math.max(1L, delayTicks) * 50L;
                    long periodMs = Math.max(1L, periodTicks) * 50L;
                    return asyncFixedMethod.invoke(scheduler, plugin, toConsumer(task), delayMs, periodMs, TimeUnit.MILLISECONDS);
                }
            } catch (Throwable ignored) {
            }
        }
        return Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, delayTicks, periodTicks);
    }

    public static Object runForEntity(Plugin plugin, Entity entity, Runnable task) {
        if (plugin == null || task == null) return null;
        if (folia && entity != null && entityGetSchedulerMethod != null && entityRunMethod != null) {
            try {
                Object scheduler = entityGetSchedulerMethod.invoke(entity);
                if (scheduler != null) {
                    return entityRunMethod.invoke(scheduler, plugin, toConsumer(task), null);
                }
            } catch (Throwable ignored) {
            }
        }
        boolean primary = false;
        try {
            primary = Bukkit.isPrimaryThread();
        } catch (Throwable ignored) {
        }
        if (primary) {
            task.run();
            return null;
        }
        return Bukkit.getScheduler().runTask(plugin, task);
    }

    public static Object runForEntityLater(Plugin plugin, Entity entity, Runnable task, long delayTicks) {
        if (plugin == null || task == null) return null;
        long delay = Math.max(1L, delayTicks);
        if (folia && entity != null && entityGetSchedulerMethod != null && entityRunDelayedMethod != null) {
            try {
                Object scheduler = entityGetSchedulerMethod.invoke(entity);
                if (scheduler != null) {
                    return entityRunDelayedMethod.invoke(scheduler, plugin, toConsumer(task), null, delay);
                }
            } catch (Throwable ignored) {
            }
        }
        return Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks);
    }

    public static Object runForEntityTimer(Plugin plugin, Entity entity, Runnable task, long delayTicks, long periodTicks) {
        if (plugin == null || task == null) return null;
        long delay = Math.max(1L, delayTicks);
        long period = Math.max(1L, periodTicks);
        if (folia && entity != null && entityGetSchedulerMethod != null && entityRunFixedMethod != null) {
            try {
                Object scheduler = entityGetSchedulerMethod.invoke(entity);
                if (scheduler != null) {
                    return entityRunFixedMethod.invoke(scheduler, plugin, toConsumer(task), null, delay, period);
                }
            } catch (Throwable ignored) {
            }
        }
        return Bukkit.getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks);
    }

    public static CompletableFuture<Boolean> teleport(Entity entity, Location location) {
        return teleport(entity, location, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    @SuppressWarnings("unchecked")
    public static CompletableFuture<Boolean> teleport(Entity entity, Location location, PlayerTeleportEvent.TeleportCause cause) {
        if (entity == null || location == null) {
            return CompletableFuture.completedFuture(false);
        }
        if (teleportAsyncCauseMethod != null) {
            try {
                Object result = teleportAsyncCauseMethod.invoke(entity, location, cause);
                if (result instanceof CompletableFuture) {
                    return (CompletableFuture<Boolean>) result;
                }
            } catch (Throwable ignored) {
            }
        }
        if (teleportAsyncMethod != null) {
            try {
                Object result = teleportAsyncMethod.invoke(entity, location);
                if (result instanceof CompletableFuture) {
                    return (CompletableFuture<Boolean>) result;
                }
            } catch (Throwable ignored) {
            }
        }
        try {
            boolean result = entity.teleport(location, cause == null ? PlayerTeleportEvent.TeleportCause.PLUGIN : cause);
            return CompletableFuture.completedFuture(result);
        } catch (Throwable ignored) {
            return CompletableFuture.completedFuture(false);
        }
    }

    public static void cancel(Object task) {
        if (task == null) return;
        if (task instanceof BukkitTask) {
            ((BukkitTask) task).cancel();
            return;
        }
        if (taskCancelMethod != null) {
            try {
                taskCancelMethod.invoke(task);
                return;
            } catch (Throwable ignored) {
            }
        }
        try {
            Method method = task.getClass().getMethod(lookupNames[0]);
            method.invoke(task);
        } catch (Throwable ignored) {
        }
    }

    public static void cancelAll(Plugin plugin) {
        if (plugin == null) return;
        if (folia) {
            return;
        }
        Bukkit.getScheduler().cancelTasks(plugin);
    }

    private static final String[] lookupNames = {new String(decodeConstant(""), StandardCharsets.UTF_8),
            new String(decodeConstant(""), StandardCharsets.UTF_8),
            new String(decodeConstant(""), StandardCharsets.UTF_8),
            new String(decodeConstant(""), StandardCharsets.UTF_8),
            new String(decodeConstant(""), StandardCharsets.UTF_8),
            new String(decodeConstant(""), StandardCharsets.UTF_8),
            new String(decodeConstant(""), StandardCharsets.UTF_8),
            new String(decodeConstant(""), StandardCharsets.UTF_8),
            new String(decodeConstant(""), StandardCharsets.UTF_8),
            new String(decodeConstant(""), StandardCharsets.UTF_8),
            new String(decodeConstant(""), StandardCharsets.UTF_8),
            new String(decodeConstant(""), StandardCharsets.UTF_8),
            new String(decodeConstant(""), StandardCharsets.UTF_8),
            new String(decodeConstant(""), StandardCharsets.UTF_8)};

    private static byte[] decodeConstant(String encoded) {
        byte[] result = Base64.getDecoder().decode(encoded);
        int length = result.length;
        int seed = -2137352451;
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < length; i++) {
            result[i] = (byte) (result[i] ^ key[i % 16]);
        }
        return result;
    }

    static {
        Method globalExecute = null;
        Method globalDelayed = null;
        Method globalFixed = null;
        Method asyncNow = null;
        Method asyncDelayed = null;
        Method asyncFixed = null;
        Method entityGetScheduler = null;
        Method entityRun = null;
        Method entityRunDelayed = null;
        Method entityRunFixed = null;
        Method taskCancel = null;
        Method serverGetGlobal = null;
        Method serverGetAsync = null;
        Method serverGetRegion = null;
        Method regionExecute = null;
        Method regionDelayed = null;
        Method regionFixed = null;
        Method isOwnedEntity = null;
        Method isOwnedLocation = null;
        Method teleportAsyncCause = null;
        Method teleportAsync = null;
        boolean detected = false;
        try {
            Class.forName(lookupNames[1]);
            Class<?> serverClass = Bukkit.getServer().getClass();
            for (Method method : serverClass.getMethods()) {
                if (lookupNames[2].equals(method.getName()) && method.getParameterCount() == 0) {
                    serverGetGlobal = method;
                } else if (lookupNames[3].equals(method.getName()) && method.getParameterCount() == 0) {
                    serverGetAsync = method;
                } else if (lookupNames[4].equals(method.getName()) && method.getParameterCount() == 0) {
                    serverGetRegion = method;
                }
            }
            if (serverGetGlobal != null) {
                Object global = serverGetGlobal.invoke(Bukkit.getServer());
                if (global != null) {
                    Class<?> globalClass = global.getClass();
                    for (Method method : globalClass.getMethods()) {
                        String name = method.getName();
                        int params = method.getParameterCount();
                        if (lookupNames[5].equals(name) && params == 2) {
                            globalExecute = method;
                        } else if (lookupNames[6].equals(name) && params == 3) {
                            globalDelayed = method;
                        } else if (lookupNames[7].equals(name) && params == 4) {
                            globalFixed = method;
                        }
                    }
                }
            }
            if (serverGetRegion != null) {
                Object region = serverGetRegion.invoke(Bukkit.getServer());
                if (region != null) {
                    Class<?> regionClass = region.getClass();
                    for (Method method : regionClass.getMethods()) {
                        String name = method.getName();
                        Class<?>[] pts = method.getParameterTypes();
                        if (lookupNames[5].equals(name) && pts.length == 3 && Location.class.isAssignableFrom(pts[1])) {
                            regionExecute = method;
                        } else if (lookupNames[6].equals(name) && pts.length == 4 && Location.class.isAssignableFrom(pts[1])) {
                            regionDelayed = method;
                        } else if (lookupNames[7].equals(name) && pts.length == 5 && Location.class.isAssignableFrom(pts[1])) {
                            regionFixed = method;
                        }
                    }
                }
            }
            if (serverGetAsync != null) {
                Object async = serverGetAsync.invoke(Bukkit.getServer());
                if (async != null) {
                    Class<?> asyncClass = async.getClass();
                    for (Method method : asyncClass.getMethods()) {
                        String name = method.getName();
                        int params = method.getParameterCount();
                        if (lookupNames[8].equals(name) && params == 2) {
                            asyncNow = method;
                        } else if (lookupNames[6].equals(name) && params >= 3 && asyncDelayed == null) {
                            asyncDelayed = method;
                        } else if (lookupNames[7].equals(name) && params >= 4 && asyncFixed == null) {
                            asyncFixed = method;
                        }
                    }
                }
            }
            for (Method method : Entity.class.getMethods()) {
                if (lookupNames[9].equals(method.getName()) && method.getParameterCount() == 0) {
                    entityGetScheduler = method;
                    Class<?> schedulerType = method.getReturnType();
                    for (Method runMethod : schedulerType.getMethods()) {
                        String rName = runMethod.getName();
                        int rCount = runMethod.getParameterCount();
                        if (lookupNames[10].equals(rName) && rCount == 3) {
                            entityRun = runMethod;
                        } else if (lookupNames[6].equals(rName) && rCount == 4) {
                            entityRunDelayed = runMethod;
                        } else if (lookupNames[7].equals(rName) && rCount == 5) {
                            entityRunFixed = runMethod;
                        }
                    }
                    break;
                }
            }
            try {
                Class<?> scheduledTaskClass = Class.forName(lookupNames[11]);
                taskCancel = scheduledTaskClass.getMethod(lookupNames[0]);
            } catch (Throwable ignored2) {
            }
            detected = globalExecute != null || globalFixed != null;
        } catch (Throwable ignored) {
            detected = false;
        }
        try {
            isOwnedEntity = Bukkit.class.getMethod(lookupNames[12], Entity.class);
        } catch (Throwable ignored) {
        }
        try {
            isOwnedLocation = Bukkit.class.getMethod(lookupNames[12], Location.class);
        } catch (Throwable ignored) {
        }
        try {
            teleportAsyncCause = Entity.class.getMethod(lookupNames[13], Location.class, PlayerTeleportEvent.TeleportCause.class);
        } catch (Throwable ignored) {
        }
        try {
            teleportAsync = Entity.class.getMethod(lookupNames[13], Location.class);
        } catch (Throwable ignored) {
        }
        folia = detected;
        globalExecuteMethod = globalExecute;
        globalDelayedMethod = globalDelayed;
        globalFixedMethod = globalFixed;
        asyncNowMethod = asyncNow;
        asyncDelayedMethod = asyncDelayed;
        asyncFixedMethod = asyncFixed;
        entityGetSchedulerMethod = entityGetScheduler;
        entityRunMethod = entityRun;
        entityRunDelayedMethod = entityRunDelayed;
        entityRunFixedMethod = entityRunFixed;
        taskCancelMethod = taskCancel;
        serverGetGlobalMethod = serverGetGlobal;
        serverGetAsyncMethod = serverGetAsync;
        serverGetRegionMethod = serverGetRegion;
        regionExecuteMethod = regionExecute;
        regionDelayedMethod = regionDelayed;
        regionFixedMethod = regionFixed;
        isOwnedEntityMethod = isOwnedEntity;
        isOwnedLocationMethod = isOwnedLocation;
        teleportAsyncCauseMethod = teleportAsyncCause;
        teleportAsyncMethod = teleportAsync;
    }
}
