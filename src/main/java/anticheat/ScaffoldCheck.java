package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Heuristic scaffold check.
 *
 * The check looks at players who placed a block shortly before moving,
 * with the placed block close to their feet while they move horizontally.
 * It increments a buffer and emits an alert once the buffer reaches a threshold.
 */
public final class ScaffoldCheck extends Check {
    private static final String[] strings = {
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8)
    };

    public ScaffoldCheck(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        return strings[0];
    }

    @Override
    public String category() {
        return strings[1];
    }

    @Override
    public EvidenceLevel evidence() {
        return EvidenceLevel.HARD;
    }

    @Override
    public CheckTier tier() {
        // run as a lightweight heuristic
        return CheckTier.HEURISTIC;
    }

    @Override
    public void onPostPrediction(PredictionResult prediction) {
        Player player = player();
        MoveContext frame = data == null ? null : data.lastMoveFrame();
        MovementProcessor mp = plugin() == null ? null : plugin().getMovementProcessor();
        if (player == null || frame == null || mp == null || frame.lowTps) return;
        if (frame.to == null || frame.motion == null) return;

        // check enabled
        if (plugin() != null && !plugin().isCheckEnabled(strings[1], strings[0]) && !plugin().isCheckEnabled(strings[2], strings[0])) return;

        mp.handleScaffoldCheck(player, data, frame.motion, frame.to, frame.event, frame.mobile);

        long now = System.currentTimeMillis();
        long lastPlace = data.getLastBlockPlace();
        if (lastPlace == 0L) return;
        if (now - lastPlace > 600L) return; // require rapid placement

        if (data.isTeleportExempt()) return;
        if (data.isVelocityExempt()) return;
        if (data.isLagSpiking()) return;


        Location placed = data.getLastBlockLocation();
        if (placed == null) return;

        // Skip suspicion if pattern doesn't reach minimum consecutive placements
        int cons = data.getScaffoldConsecutive();
        if (cons < 2) return;


        Vector motion = frame.motion;
        double horizontal = Math.hypot(motion.getX(), motion.getZ());
        if (horizontal < 0.08D) return;



        // Only consider blocks placed close to the player's feet height
        double placeY = placed.getY();
        double posY = frame.to.getY();
        if (placeY > posY + 0.5D || placeY < posY - 2.5D) return;

        double dx = placed.getX() + 0.5D - frame.to.getX();
        double dz = placed.getZ() + 0.5D - frame.to.getZ();
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        if (horizontalDistance > 2.0D) return;

        // If player is on-ground with collision support right next to the block, they aren't scaffolding
        if (Math.sqrt(dx * dx + dz * dz) <= 1.0D && data.getAirTicks() <= 0
                && (player.isOnGround() || data.isServerOnGround())) {
            data.decrementBuffer(strings[3], 1.0D);
            return;
        }



        float pitch = frame.to.getPitch();

        double add = 0.7D;
        if (cons >= 3) add += 0.55D;
        if (cons >= 5) add += 0.65D;
        if (player.isSprinting() && horizontal > 0.15D) add += 0.6D;
        if (pitch > 45F && !player.isSneaking()) add += 0.5D;
        if (now - lastPlace < 200L && cons >= 2) add += 0.45D;
        if (data.getAirTicks() > 0 && data.getAirTicks() < 14) add += 0.35D;

        data.incrementBuffer(strings[3], add);



        double buffer = data.getBuffer(strings[3]);
        double limit = player.isSprinting() ? 2.8D : 3.4D;

        if (buffer >= limit) {
            if (plugin() != null) {
                    plugin().sendAlert(player, strings[3], String.format(strings[4], cons, horizontal, pitch), frame.event);
            }
            // Don't reset buffer to zero; keep part of the suspicion after alerting
            data.setBuffer(strings[3], 1.2D);
        }
    }



    private static byte[] decodeString(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        int len = data.length;
        byte[] keyStream = new byte[16];
        int key = -701866111;
        for (int i = 0; i < keyStream.length; i++) {
            key = key * 1103515245 + 12345;
            keyStream[i] = (byte) (key >>> 24);
        }
        for (int i = 0; i < len; i++) {
            data[i] = (byte) (data[i] ^ keyStream[i % keyStream.length]);
        }
        return data;
    }
}
