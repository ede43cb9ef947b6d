package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public class MovementListener implements Listener {
    private final Main plugin;
    private final Map<UUID, MovementTracker> trackers = new ConcurrentHashMap<>();

    public MovementListener(Main plugin) { this.plugin = plugin; }

    private static class MoveSample { final long timestamp; MoveSample(long timestamp) { this.timestamp = timestamp; } }

    private static class MovementTracker {
        private final ArrayDeque<MoveSample> moves = new ArrayDeque<>();
        private long lastTeleportTime = 0L;
        private int sequenceViolations = 0;
        private int impossibleMoves = 0;

        void recordMove(long timestamp) {
            moves.addLast(new MoveSample(timestamp));
            if (moves.size() > 10) moves.removeFirst();
        }

        void recordTeleport(long timestamp) { 
            lastTeleportTime = timestamp; 
        }

        long getLastTeleportTime() { 
            return lastTeleportTime; 
        }

        boolean hasRecentTeleport() {
            if (lastTeleportTime <= 0) return false;
            return (System.currentTimeMillis() - lastTeleportTime) < 1000L;
        }

        void recordSequenceViolation() { 
            sequenceViolations++; 
        }

        int getSequenceViolations() { 
            return sequenceViolations; 
        }

        void resetSequenceViolations() { 
            sequenceViolations = 0; 
        }

        // A move is impossible when it exceeds the threshold with a large vertical change, or is very long
        boolean isImpossibleMove(Location from, Location to, double threshold) {
            if (from == null || to == null) return false;
            if (!LocationWorlds.sameWorld(from, to)) return false;

            double distance = from.distance(to);
            double heightDiff = to.getY() - from.getY();
            
            if ((distance > threshold && Math.abs(heightDiff) > 8.0) || distance > 20.0) return true;
            
            return false;
        }

        void recordImpossibleMove() { 
            impossibleMoves++; 
        }

        int getImpossibleMoves() { 
            return impossibleMoves; 
        }

        void resetImpossibleMoves() { 
            impossibleMoves = 0; 
        }

        double getRecentSpeed() {
            if (moves.size() < 2) return 0.0D;
            long first = moves.peekFirst().timestamp;
            long last = moves.peekLast().timestamp;
            long dur = last - first;
            if (dur <= 0) return 0.0D;
            return (moves.size() * 1000.0D) / (double) dur;
        }
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent e) {
        if (!plugin.isAnticheatEnabled() || !plugin.isCheckEnabled(encodedStrings[0], encodedStrings[1])) return;
        Player p = e.getPlayer();
        if (!PlayerStates.isSurvival(p)) return;
        
        PlayerData data = plugin.getData(p);
        if (data == null) return;

        if (p.isFlying() && p.getAllowFlight()) return;
        if (p.isGliding()) return;
        if (p.isSwimming()) return;
        if (p.isRiptiding()) return;
        
        if (PlayerStates.inVehicle(p)) return;
        
        if (data.isTeleportExempt()) return;

        long timeSinceTp = data.getTimeSinceTeleport();
        if (timeSinceTp >= 0 && timeSinceTp < 2000) return;

        MovementTracker tracker = trackers.computeIfAbsent(p.getUniqueId(), k -> new MovementTracker());
        long now = System.currentTimeMillis();
        tracker.recordMove(now);

        Location from = e.getFrom();
        Location to = e.getTo();
        if (LocationWorlds.sameWorld(from, to)) {
            // A very large jump right after a real teleport is not checked as a move
            if (from.distanceSquared(to) > 900.0D && tracker.hasRecentTeleport()) return;
        }

        int ping = data.getPing();
        double baseThreshold = 15.0D;
        double extra = ping / 25.0D;
        double threshold = baseThreshold + extra;
        
        if (!tracker.hasRecentTeleport()) {
            if (tracker.isImpossibleMove(from, to, threshold)) {
                tracker.recordImpossibleMove();
                if (tracker.getImpossibleMoves() >= 3) {
                    plugin.sendAlert(p, encodedStrings[2], encodedStrings[3], null);
                    tracker.resetImpossibleMoves();
                }
            }
        }
    }

    @EventHandler
    public void onPlayerTeleport(PlayerTeleportEvent e) {
        MovementTracker tracker = trackers.computeIfAbsent(e.getPlayer().getUniqueId(), k -> new MovementTracker());
        tracker.recordTeleport(System.currentTimeMillis());
    }

    public void cleanup(UUID uuid) { trackers.remove(uuid); }

    private static final String[] encodedStrings = {
        new String(decodeBytes(""), StandardCharsets.UTF_8),
        new String(decodeBytes(""), StandardCharsets.UTF_8),
        new String(decodeBytes(""), StandardCharsets.UTF_8),
        new String(decodeBytes(""), StandardCharsets.UTF_8)
    };

    // XORs the Base64-decoded bytes with a 16-byte key derived from a linear congruential generator
    private static byte[] decodeBytes(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        int len = data.length;
        byte[] key = new byte[16];
        int seed = -430456401;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte)(seed >>> 24);
        }
        for (int i = 0; i < len; i++) {
            data[i] ^= key[i % 16];
        }
        return data;
    }
}
