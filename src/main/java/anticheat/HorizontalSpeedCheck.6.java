package anticheat;

import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

// Computes client-side horizontal deltas, caches item-use reflection methods,
// and decides whether a player is using an item or blocking.
public final class HorizontalSpeedCheck extends Check {
    private static final ConcurrentHashMap<Class<?>, ItemUseMethods> methodCache;

    // Every fallback value below decodes to -1.0.
    private static double getClientHorizontalDelta(PlayerData data, PredictionResult prediction) {
        try {
            final DeltaHistory history = data.clientDeltaHistory();

            if (history != null && history.size() >= 2) {
                final DeltaHistory.DeltaEntry current = history.get(0);
                final DeltaHistory.DeltaEntry previous = history.get(1);

                // Both entries must exist and sit exactly one tick apart, otherwise the fallback
                // is returned.
                if (current == null || previous == null || current.tickIndex - previous.tickIndex != 1) {
                    return Double.longBitsToDouble(0x761ec390c582c0ebL ^ 0xc9eec390c582c0ebL);
                }

                // The speed comes from the older entry (index 1), not the newest one; for example,
                // dx 3 and dz 4 give 5.0.
                final double horizontal = Math.hypot(previous.clientDx, previous.clientDz);
                // Non-finite deltas make hypot non-finite, so they fall back as well.
                return Double.isFinite(horizontal) ? horizontal : Double.longBitsToDouble(0x5bf7a94e381f90fL ^ 0xba4f7a94e381f90fL);
            }
        } catch (final Throwable ignored) {
            return Double.longBitsToDouble(0x1186da53c613d130L ^ 0xae76da53c613d130L);
        }

        return Double.longBitsToDouble(0xc571d34a3b3bee4eL ^ 0x7a81d34a3b3bee4eL);
    }

    private static String getHeldMaterialName(Player player) {
        // This returns the name of the material from getBlockBelow, or null when there is none.
        final Material support = getBlockBelow(player);
        return support != null ? support.name() : null;
    }

    private static void resetClientBuffers(PlayerData data) {
        if (data == null) {
            return;
        }

        data.setBuffer(strings[3], 0.0D);
        data.setBuffer(strings[4], 0.0D);
        data.setBuffer(strings[5], 0.0D);
        data.setBuffer(strings[34], 0.0D);
    }

    static boolean isThrowableOrSplashInHand(Player player) {
        if (player == null) {
            return false;
        }
        try {
            final ItemStack main = player.getInventory().getItemInMainHand();
            final ItemStack off = player.getInventory().getItemInOffHand();
            return isThrowableOrSplash(main) || isThrowableOrSplash(off);
        } catch (Throwable ignored) {
            return false;
        }
    }

    static boolean isThrowableOrSplash(ItemStack item) {
        if (item == null || item.getType() == null || item.getType() == Material.AIR) return false;
        String n = item.getType().name();
        if (n.contains(strings[35])) return true;
        if (n.contains(strings[36])) return true;
        if (n.equals(strings[37])) return true;
        if (n.equals(strings[38])) return true;
        if (n.equals(strings[39])) return true;
        if (n.equals(strings[40])) return true;
        if (n.equals(strings[41])) return true;
        if (n.equals(strings[42])) return true;
        // Both substrings must be present.
        if (n.contains(strings[43]) && n.contains(strings[44])) return true;
        return false;
    }

    private static final class ItemUseMethods {
        private final Method itemUseRemainingTimeMethod;
        private final Method activeItemMethod;

        private ItemUseMethods(final Method itemUseRemainingTimeMethod, final Method activeItemMethod) {
            this.itemUseRemainingTimeMethod = itemUseRemainingTimeMethod;
            this.activeItemMethod = activeItemMethod;
        }
    }

    private static ItemUseMethods lookupMethodCache(Class<?> cls) {
        ItemUseMethods cached = methodCache.get(cls);
        if (cached != null) return cached;

        // A method that cannot be found stays null and is still cached, so a failed lookup is not
        // retried for that class.
        Method remaining = null;
        Method active = null;
        try {
            remaining = cls.getMethod(strings[45]);
        } catch (Throwable ignored) {}
        try {
            active = cls.getMethod(strings[46]);
        } catch (Throwable ignored) {}

        ItemUseMethods m = new ItemUseMethods(remaining, active);
        // If two threads race, putIfAbsent keeps the first instance, so every caller ends up
        // sharing one cached entry.
        ItemUseMethods prev = methodCache.putIfAbsent(cls, m);
        return prev != null ? prev : m;
    }

    static boolean isConfirmedItemUseOrBlock(Player player, PlayerData data) {
        if (player == null || data == null) return false;

        boolean isBlocking = false;
        try {
            // If the API call throws, only the packet-level blocking state is used.
            isBlocking = player.isBlocking() || data.isBlockingPacketLevel();
        } catch (Throwable ignored) {
            isBlocking = data.isBlockingPacketLevel();
        }

        boolean handRaised = false;
        try {
            handRaised = player.isHandRaised();
        } catch (Throwable ignored) {}

        // The reflective checks run only when isHandRaised returned false or threw.
        if (!handRaised) {
            try {
                Method m = lookupMethodCache(player.getClass()).itemUseRemainingTimeMethod;
                Object v = m != null ? m.invoke(player) : null;
                if (v instanceof Number && ((Number) v).intValue() > 0) handRaised = true;
            } catch (Throwable ignored) {}
        }

        if (!handRaised) {
            try {
                Method m = lookupMethodCache(player.getClass()).activeItemMethod;
                Object item = m != null ? m.invoke(player) : null;
                if (item instanceof ItemStack && ((ItemStack) item).getType() != Material.AIR) handRaised = true;
            } catch (Throwable ignored) {}
        }

        long now = System.currentTimeMillis();
        long lastUse = data.getLastUseItemTime();
        long diff = now - lastUse;
        // A negative difference, meaning a use time in the future, does not count; otherwise the
        // window is 0 to 1500 ms inclusive.
        boolean recentItemUse = diff >= 0 && diff <= 1500L;

        boolean inUseClientFlag = data.isUsingItem();
        // A client in-use flag with no blocking, no raised hand and no recent use is treated as
        // stale, and all three states are cleared.
        if (inUseClientFlag && !isBlocking && !handRaised && !recentItemUse) {
            data.setUsingItem(false);
            data.setUsingItemTicks(0);
            data.setBlockingPacketLevel(false);
            return false;
        }

        // After more than 80 use ticks without a blocking or raised-hand signal, use is reset, but
        // the packet-level blocking flag is left as it is.
        if (data.getUsingItemTicks() > 80 && !isBlocking && !handRaised) {
            data.setUsingItem(false);
            data.setUsingItemTicks(0);
            return false;
        }

        if (isBlocking) return true;
        if (handRaised) return true;
        if (data.isUsingItem() && recentItemUse) return true;
        return false;
    }

    static PhysicsMode selectPhysics(PhysicsMode profilePhysics) {
        // A null profile falls back to MODERN.
        return profilePhysics != null ? profilePhysics : PhysicsMode.MODERN;
    }
}
