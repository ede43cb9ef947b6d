package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class MovementAnalyzer {
    private static final String[] labels = { new String(decrypt(""), StandardCharsets.UTF_8), new String(decrypt(""), StandardCharsets.UTF_8) };

    private MovementAnalyzer() { }

    public static AnalysisResult analyze(PlayerData data, Player player, Location from, Location to) {
        if (data == null || player == null || from == null || to == null) return AnalysisResult.NONE;
        if (PlayerStates.inVehicle(player) || player.isGliding() || player.isRiptiding() || player.isSwimming() || player.isClimbing()) return AnalysisResult.NONE;
        if (data.isTeleportExempt() || data.isVelocityExempt() || data.isMovementExempt() || data.isLagSpiking()) return AnalysisResult.NONE;
        if (data.getPing() > 250 || data.getPingVariance() > 90.0D) return AnalysisResult.NONE;

        List<TimelineEntry> recent = data.getRecentMovementTimeline(6);
        if (recent.size() < 3) return AnalysisResult.NONE;

        TimelineEntry newest = recent.get(0);
        if (newest.location() == null || newest.location().getWorld() == null) return AnalysisResult.NONE;
        final int MAX_TIMELINE_ENTRIES = 6;
        int maxConsecutive = Math.min(MAX_TIMELINE_ENTRIES, recent.size());
        double maxDy = 0.0D;
        int positiveY = 0;
        double totalHorizontal = 0.0D;
        int horizontalSegments = 0;
        long newestTime = newest.timestamp();
        long oldestTime = newestTime;
        TimelineEntry previous = null;
        TimelineEntry oldest = null;

        // Walk from the newest entry backwards while entries stay in the same world and within 120 ms
        for (int i = 0; i < maxConsecutive; i++) {
            TimelineEntry entry = recent.get(i);
            if (entry == null || entry.location() == null || entry.location().getWorld() == null) break;
            if (!entry.location().getWorld().equals(newest.location().getWorld())) break;
            if (newestTime - entry.timestamp() > 120L) break;
            oldestTime = entry.timestamp();
            oldest = entry;
            if (previous != null) {
                double dx = previous.location().getX() - entry.location().getX();
                double dy = previous.location().getY() - entry.location().getY();
                double dz = previous.location().getZ() - entry.location().getZ();
                double h = Math.hypot(dx, dz);
                if (dy > 0.045D) {
                    positiveY++;
                    maxDy = Math.max(maxDy, dy);
                }
                if (h > 0.015D) {
                    horizontalSegments++;
                    totalHorizontal += h;
                }
            }
            previous = entry;
        }

        if (oldest == null || oldest.location() == null || previous == null || positiveY < 1 || horizontalSegments < 1) return AnalysisResult.NONE;
        double totalDy2 = newest.location().getY() - oldest.location().getY();
        double elapsedMs = Math.max(0L, newestTime - oldestTime);
        double directHorizontal = Math.hypot(newest.location().getX() - oldest.location().getX(), newest.location().getZ() - oldest.location().getZ());
        if (totalDy2 < 0.7D || directHorizontal < 0.035D || totalHorizontal < 0.05D || data.getJumpTicks() > 1 || data.getAirTicks() > 2) return AnalysisResult.NONE;
        if (!hasSupportAt(data, oldest.location()) || !hasSupportAt(data, newest.location())) return AnalysisResult.NONE;

        boolean rapidMultiPacket = elapsedMs <= 85.0D && positiveY >= 2 && totalDy2 >= 0.7D && maxDy <= 0.82D;
        boolean oversizedStep = elapsedMs <= 120.0D && totalDy2 > 0.82D;
        if (!rapidMultiPacket && !oversizedStep) return AnalysisResult.NONE;

        String kind = oversizedStep && totalDy2 > 1.05D ? labels[0] : labels[1];
        return new AnalysisResult(true, totalDy2, directHorizontal, elapsedMs, positiveY, kind);
    }

    // Uses the cached world data when available, otherwise checks the live world
    private static boolean hasSupportAt(PlayerData data, Location location) {
        return data.getWorldCache() != null && data.getWorldCache().hasKnownData()
                ? BlockSupport.hasSupportBelow(data.getWorldCache(), location.getX(), location.getY(), location.getZ(), 0.72D)
                : BlockSupport.hasSupportBelow(location);
    }

    public record AnalysisResult(boolean suspicious, double dy, double horizontal, double elapsedMs, int positiveSegments, String kind) {
        private static final String[] labels = { new String(decrypt(""), StandardCharsets.UTF_8) };
        public static final AnalysisResult NONE = new AnalysisResult(false, 0.0D, 0.0D, 0.0D, 0, labels[0]);

        // XORs the Base64-decoded bytes with a 16-byte key from a linear congruential generator
        private static byte[] decrypt(String s) {
            byte[] data = java.util.Base64.getDecoder().decode(s);
            int len = data.length;
            byte[] key = new byte[16];
            int seed = 1087537182;
            for (int i = 0; i < key.length; i++) {
                seed = seed * 1103515245 + 12345;
                key[i] = (byte) (seed >>> 24);
            }
            for (int i = 0; i < len; i++) {
                data[i] ^= key[i % key.length];
            }
            return data;
        }
    }

    // XORs the Base64-decoded bytes with a 16-byte key from a linear congruential generator
    private static byte[] decrypt(String s) {
        byte[] data = java.util.Base64.getDecoder().decode(s);
        int len = data.length;
        byte[] key = new byte[16];
        int seed = -1470781849;
        for (int i = 0; i < key.length; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < len; i++) {
            data[i] ^= key[i % key.length];
        }
        return data;
    }
}
