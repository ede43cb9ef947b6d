package anticheat;

import com.alpha.ghostac.Main;
import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListener;
import com.github.retrooper.packetevents.event.PacketListenerCommon;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EntityHealthMasker extends PacketListenerCommon implements PacketListenerHandle, PacketListener, Runnable {
    private volatile boolean enabled = true;
    private static final Set<ChunkKey> chunkKeys = ConcurrentHashMap.newKeySet();
    private static volatile ExecutorService executor;

    private static ExecutorService createExecutor() {
        return Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, lookupNames[28]);
            t.setDaemon(true);
            return t;
        });
    }

    // Double-checked lazy (re)creation of the shared pool after it was shut down
    private static ExecutorService getOrCreateExecutor() {
        ExecutorService exec = executor;
        if (exec == null || exec.isShutdown() || exec.isTerminated()) {
            synchronized (EntityHealthMasker.class) {
                exec = executor;
                if (exec == null || exec.isShutdown() || exec.isTerminated()) {
                    executor = createExecutor();
                    exec = executor;
                }
            }
        }
        return exec;
    }

    public static void shutdownExecutors() {
        ExecutorService exec = executor;
        if (exec != null) {
            exec.shutdownNow();
        }
        executor = null;
    }

    public static String consumePendingConfigBrand(UUID uuid) {
        return BrandCache.consume(uuid);
    }

    private static final int MAX_BRAND_LENGTH = 64;
    private static final int MAX_SHORT = 32767;
    private static final class ChunkKey {
        final long ownerMost;
        final long ownerLeast;
        final long worldMost;
        final long worldLeast;
        final long chunkKey;

        ChunkKey(UUID owner, UUID world, int chunkX, int chunkZ) {
            this.ownerMost = owner.getMostSignificantBits();
            this.ownerLeast = owner.getLeastSignificantBits();
            this.worldMost = world.getMostSignificantBits();
            this.worldLeast = world.getLeastSignificantBits();
            this.chunkKey = (((long) chunkX) << 32) | (chunkZ & 0xFFFFFFFFL);
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ChunkKey)) return false;
            ChunkKey other = (ChunkKey) obj;
            return ownerMost == other.ownerMost
                    && ownerLeast == other.ownerLeast
                    && worldMost == other.worldMost
                    && worldLeast == other.worldLeast
                    && chunkKey == other.chunkKey;
        }

        @Override
        public int hashCode() {
            int result = Long.hashCode(ownerMost);
            result = 31 * result + Long.hashCode(ownerLeast);
            result = 31 * result + Long.hashCode(worldMost);
            result = 31 * result + Long.hashCode(worldLeast);
            result = 31 * result + Long.hashCode(chunkKey);
            return result;
        }
    }


    private static final String[] lookupNames = {new String(decodeStrings(""), StandardCharsets.UTF_8),
            new String(decodeStrings(""), StandardCharsets.UTF_8), new String(decodeStrings(""), StandardCharsets.UTF_8),
            new String(decodeStrings(""), StandardCharsets.UTF_8),
            new String(decodeStrings(""), StandardCharsets.UTF_8),
            new String(decodeStrings(""), StandardCharsets.UTF_8),
            new String(decodeStrings(""), StandardCharsets.UTF_8), new String(decodeStrings(""), StandardCharsets.UTF_8),
            new String(decodeStrings(""), StandardCharsets.UTF_8),
            new String(decodeStrings(""), StandardCharsets.UTF_8),
            new String(decodeStrings(""), StandardCharsets.UTF_8),
            new String(decodeStrings(""), StandardCharsets.UTF_8),
            new String(decodeStrings(""),
            StandardCharsets.UTF_8), new String(decodeStrings(""), StandardCharsets.UTF_8),
            new String(decodeStrings(""), StandardCharsets.UTF_8),
            new String(decodeStrings(""), StandardCharsets.UTF_8), new String(decodeStrings(""), StandardCharsets.UTF_8),
            new String(decodeStrings(""), StandardCharsets.UTF_8), new String(decodeStrings(""), StandardCharsets.UTF_8),
            new String(decodeStrings(""), StandardCharsets.UTF_8),
            new String(decodeStrings(""), StandardCharsets.UTF_8),
            new String(decodeStrings(""), StandardCharsets.UTF_8),
            new String(decodeStrings(""), StandardCharsets.UTF_8),
            new String(decodeStrings(""), StandardCharsets.UTF_8),
            new String(decodeStrings(""), StandardCharsets.UTF_8),
            new String(decodeStrings(""),
            StandardCharsets.UTF_8), new String(decodeStrings(""), StandardCharsets.UTF_8),
            new String(decodeStrings(""), StandardCharsets.UTF_8),
            new String(decodeStrings(""), StandardCharsets.UTF_8)};

    static {
        // Created after the string table, which supplies the thread name
        executor = createExecutor();
    }

    private volatile PacketListenerCommon listener;

    private Main main;
    private static PacketRateCheck checker;

    public EntityHealthMasker(Main main) {
        this.main = main;
        checker = new PacketRateCheck(main);
    }

    @Override
    public void run() {
        enabled = true;
        if (checker == null) checker = new PacketRateCheck(main);
        boolean ok = false;
        try {
            // Prefer the bridge-provided PacketEvents API object, falling back to the static one
            Object peApi = PacketEventsBridge.getApi();
            if (peApi == null) {
                peApi = PacketEvents.getAPI();
            }
            if (peApi != null) {
                Object eventManager = peApi.getClass().getMethod("getEventManager").invoke(peApi);
                unregisterListener(eventManager);
                try {
                    Object registered = eventManager.getClass()
                            .getMethod("registerListener", PacketListener.class, PacketListenerPriority.class)
                            .invoke(eventManager, this, PacketListenerPriority.LOWEST);
                    if (registered instanceof PacketListenerCommon) {
                        listener = (PacketListenerCommon) registered;
                    }
                    ok = true;
                } catch (Throwable t) {
                    // Reflective registration failed; try the direct API
                    try {
                        listener = PacketEvents.getAPI().getEventManager()
                                .registerListener(this, PacketListenerPriority.LOWEST);
                        ok = true;
                    } catch (Throwable t2) {
                        main.getLogger().severe("[GhostAC] PE listener register failed: " + t2.getMessage());
                    }
                }
            }
        } catch (Throwable t) {
            unregisterListener(null);
            try {
                listener = PacketEvents.getAPI().getEventManager()
                        .registerListener(this, PacketListenerPriority.LOWEST);
                ok = true;
            } catch (Throwable t2) {
                main.getLogger().severe("[GhostAC] PE listener register fallback failed: " + t2.getMessage());
            }
        }
        enabled = ok || enabled;
    }

    private void unregisterListener(Object eventManager) {
        PacketListenerCommon current = listener;
        listener = null;
        if (current == null) return;
        try {
            Object manager = eventManager != null ? eventManager : PacketEvents.getAPI().getEventManager();
            Method unregister = manager.getClass()
                    .getMethod(lookupNames[0], PacketListenerCommon.class);
            unregister.invoke(manager, current);
        } catch (Throwable ignored) {}
    }

    @Override
    public void stop() {
        enabled = false;
        chunkKeys.clear();
        Object eventManager = null;
        try {
            Object peApi = PacketEventsBridge.getApi();
            if (peApi == null) {
                peApi = PacketEvents.getAPI();
            }
            if (peApi != null) {
                eventManager = peApi.getClass().getMethod(lookupNames[1]).invoke(peApi);
            }
        } catch (Throwable ignored) {
        }
        unregisterListener(eventManager);
        checker = null;
    }

    @Override
    public void shutdown() {
        stop();
        shutdownExecutors();
    }

}
