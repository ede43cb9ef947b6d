package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;

public class JumpCheck2 implements Listener {

    private final Main plugin;

    private final Map<UUID, Boolean> airborneByPlayer = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> rapidJumpStreaks = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> perfectJumps = new ConcurrentHashMap<>();

    private static final long RAPID_JUMP_MS = 120L;
    private static final long MIN_PERFECT_MS = 280L;
    private static final long MAX_PERFECT_MS = 420L;
    private static final long BHOP_RESET_MS = 900L;

    public JumpCheck2(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled(strings[0], strings[1]) || event.getTo() == null) return;

        Player player = event.getPlayer();
        if (player.hasPermission(strings[2])
                || player.isFlying()
                || player.getAllowFlight()) return;

        PlayerData data = plugin.getData(player);
        if (data == null) return;

        if (data.isTeleportExempt() || data.isVelocityExempt()
                || PlayerStates.inVehicle(player)
                || player.isGliding()
                || player.isSwimming()
                || player.isRiptiding()) return;

        int tc = data.getTickCount();
        int wc = data.getLastWindChargeTick();
        if (tc - wc < 40) return;

        if (System.currentTimeMillis() - data.getLastBlockPlace() < 500) return;
        if (BlockUtils.isCobwebAt(event.getFrom()) || BlockUtils.isCobwebAt(event.getTo())) return;

        UUID uuid = player.getUniqueId();
        boolean groundedAtLocation = isGroundedAt(event.getFrom()) || isGroundedAt(event.getTo());
        boolean grounded = groundedAtLocation || player.isOnGround();
        if (grounded && event.getTo().getY() <= event.getFrom().getY() + 0.02) {
            airborneByPlayer.put(uuid, false);
            data.decrementBuffer(strings[3], 0.08);
            long lastJump0 = data.getLastJumpTime();
            if (lastJump0 > 0L && System.currentTimeMillis() - data.getLastJumpTime() > 900L) {
                data.resetBhopStreak();
            }
            return;
        }

        double yDelta = event.getTo().getY() - event.getFrom().getY();
        int jumpBoostLevel = 0;
        if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
            jumpBoostLevel = player.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier() + 1;
        }

        double minJumpDelta = 0.34 + (jumpBoostLevel * 0.1);
        double maxJumpDelta = 0.50 + (jumpBoostLevel * 0.1);

        if (yDelta < minJumpDelta || yDelta > maxJumpDelta + 0.05) return;

        boolean alreadyAirborne = airborneByPlayer.getOrDefault(uuid, false);
        boolean launchedFromGround = !alreadyAirborne && (grounded || data.wasLastOnGround() || data.getGroundTicks() > 0);
        if (!launchedFromGround) {
            data.decrementBuffer(strings[3], 0.2);
            return;
        }

        airborneByPlayer.put(uuid, true);
        long now = System.currentTimeMillis();
        long lastJump = data.getLastJumpTime();

        if (lastJump > 0L) {
            long delta = now - lastJump;

            if (delta < RAPID_JUMP_MS) {
                int streak = rapidJumpStreaks.merge(uuid, 1, Integer::sum);
                data.incrementBuffer(strings[3], 1.1);
                data.registerSignal(strings[4], 1.0, now);

                if (streak >= 3 && data.getBuffer(strings[3]) > 8.0) {
                    plugin.sendAlert(player, strings[3], "rapid jump cadence (" + delta + "", event);
                    data.setBuffer(strings[3], 3.0);
                    rapidJumpStreaks.put(uuid, 0);
                }
            } else if (delta >= MIN_PERFECT_MS && delta <= MAX_PERFECT_MS) {
                int perfect = perfectJumps.merge(uuid, 1, Integer::sum);
                rapidJumpStreaks.put(uuid, 0);
                data.incrementBuffer(strings[3], 0.35);
                data.registerSignal(strings[4], 0.6, now);

                if (perfect >= 8 && data.getBuffer(strings[3]) > 6.0) {
                    plugin.sendAlert(player, strings[3],
                            String.format(strings[5], delta, perfect), event);
                    data.setBuffer(strings[3], 2.5);
                    perfectJumps.put(uuid, 3);
                }
            } else {
                rapidJumpStreaks.put(uuid, 0);
                perfectJumps.put(uuid, 0);
                data.decrementBuffer(strings[3], 0.4);
            }

            if (delta >= RAPID_JUMP_MS && delta <= BHOP_RESET_MS) {
                data.incrementBhopStreak();
            } else {
                data.resetBhopStreak();
            }
        }

        data.setLastJumpTime(now);
    }

    private boolean isGroundedAt(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        Material below = loc.clone().subtract(0, 1, 0).getBlock().getType();
        Material feet = loc.getBlock().getType();
        String belowName = below.name();
        String feetName = feet.name();
        boolean liquidBelow = belowName.contains(strings[6]) || belowName.contains(strings[7]);
        boolean liquidFeet = feetName.contains(strings[6]) || feetName.contains(strings[7]);
        if (below.isSolid() && !liquidBelow) return true;
        return feet.isSolid() && !liquidFeet;
    }

    private static final String[] strings = {
        new String(decryptBytes(""), StandardCharsets.UTF_8),
        new String(decryptBytes(""), StandardCharsets.UTF_8),
        new String(decryptBytes(""), StandardCharsets.UTF_8),
        new String(decryptBytes(""), StandardCharsets.UTF_8),
        new String(decryptBytes(""), StandardCharsets.UTF_8),
        new String(decryptBytes(""), StandardCharsets.UTF_8),
        new String(decryptBytes(""), StandardCharsets.UTF_8),
        new String(decryptBytes(""), StandardCharsets.UTF_8)
    };

    // Base64-decodes the input and XORs it with a 16-byte key derived from a linear congruential generator.
    private static byte[] decryptBytes(String input) {
        byte[] data = Base64.getDecoder().decode(input);

        int length = data.length;
        byte[] keyBytes = new byte[16];
        int seed = 489560215;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            keyBytes[i] = (byte) (seed >>> 24);
        }

        for (int i = 0; i < length; i++) {
            data[i] ^= keyBytes[i % 16];
        }
        return data;
    }
}
