/*
 * Flags airborne players whose movement keeps a steady descent across several move events. onMove
 * first drops disabled checks, creative or spectator mode, flying, gliding, swimming, riptiding
 * and pure rotations. It then resets state near boats, walls, climbables, honey or other exempt
 * spots, and otherwise runs checkFall. Once air time builds, it records vertical and horizontal
 * motion in a per-player MotionTracker and raises a buffer that triggers alerts at 2.0.
 */
package anticheat;

import com.alpha.ghostac.Main;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

public class MovementCheck4 implements Listener {
    private final Main plugin;
    /**
     * Entries are created only once a player reaches two air ticks (computeIfAbsent below), so
     * earlier paths must handle a missing tracker.
     */
    private final Map<UUID, MotionTracker> playerData = new ConcurrentHashMap<>();


    /**
     * MONITOR priority with ignoreCancelled false runs after other handlers and still sees
     * cancelled moves.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onMove(PlayerMoveEvent event) {
        if (!plugin.isAnticheatEnabled()) return;
        // Returns only when both check entries are disabled; either one enabled keeps the check
        // running.
        if (!plugin.isCheckEnabled(messages[0], messages[1]) && !plugin.isCheckEnabled(messages[0], messages[2])) return;

        Player player = event.getPlayer();
        if (Objects.equals(PlayerUtil.gameMode(player), GameMode.CREATIVE) || Objects.equals(PlayerUtil.gameMode(player), GameMode.SPECTATOR) || player.isFlying()) return;

        PlayerData data = plugin.getData(player);
        if (data == null) return;
        if (player.isGliding() || player.isSwimming() || player.isRiptiding()) return;

        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) return;

        boolean hasPositionChanged = from.getX() != to.getX() ||
                                    from.getY() != to.getY() ||
                                    from.getZ() != to.getZ();

        // Head rotation alone leaves coordinates equal and must not feed motion samples.
        if (!hasPositionChanged) return;

        // Exempt, near a boat or still within the boat grace period: reset state instead of checking
        if (isExempt(player, data) || hasBadBlockAround(from) || hasBadBlockAround(to) || player.isClimbing()
                || isNearBoat(player, from) || isNearBoat(player, to)
                || data.getTickCount() - data.getLastStandingOnBoatTick() < 40) {
            // Refreshing the boat tick restarts the 40-tick grace window, so a player last beside
            // a boat at tick 100 stays exempt until tick 140.
            if (isNearBoat(player, to) || isNearBoat(player, from)) {
                data.setLastStandingOnBoatTick(data.getTickCount());
            }
            resetSeeded(player);
            return;
        }

        double deltaY = to.getY() - from.getY();
        double hSpeed = Math.sqrt((to.getX() - from.getX()) * (to.getX() - from.getX()) +
                                 (to.getZ() - from.getZ()) * (to.getZ() - from.getZ()));
        int airTicks = data.getAirTicks();

        // Sliding down honey descends slowly on purpose, so falling samples there are discarded
        // instead of judged.
        if (deltaY < 0 && (touchesHoney(from) || touchesHoney(to))) {
            resetSeeded(player);
            MotionTracker trackerData = playerData.get(player.getUniqueId());
            if (trackerData != null) trackerData.clearSamples();
            return;
        }

        boolean airborne = !data.isActuallyOnGround() &&
                          !isNearGround(to) && !isNearGround(from);
        boolean nearLandingSurface = (isNearGround2(to) || isNearGround2(from));
        boolean clearBelow = !nearLandingSurface && !touchesSolidBlocks(to) && !touchesSolidBlocks(from);

        if (isNearWall(from) || isNearWall(to)) {
            resetSeeded(player);
        } else {
            checkFall(player, airborne, deltaY, clearBelow, airTicks, event);
        }

        // Below two air ticks the player is treated as grounded or just leaving ground. Three
        // grounded events in a row clear the samples, any airborne event restarts that count, and
        // the buffer decays by 0.6 each time.
        if (airTicks < 2) {
            MotionTracker trackerData = playerData.get(player.getUniqueId());
            if (trackerData != null) {
                if (!airborne) {
                    trackerData.sampleTicks++;
                    if (trackerData.sampleTicks >= 3) {
                        trackerData.clearSamples();
                    }
                } else {
                    trackerData.sampleTicks = 0;
                }
                trackerData.decrementBuffer(0.6);
            }
            return;
        }

        MotionTracker trackerData = playerData.computeIfAbsent(player.getUniqueId(), k -> new MotionTracker());
        trackerData.sampleTicks = 0;

        trackerData.recordMotion(deltaY, hSpeed);
        // At least three recorded vertical motions are needed before the descent pattern is
        // judged.
        if (trackerData.yMotions.size() < 3) return;

        if (isSteadyDescent(trackerData, airTicks)) {
            trackerData.incrementBuffer();

            double avgH = trackerData.getAverageHSpeed();
            double hSpeedThreshold = 0.5;

            // Averaged horizontal speed above 0.5 adds a second increment, so moving quickly while
            // descending steadily reaches the alert level sooner.
            if (avgH > hSpeedThreshold) {
                trackerData.incrementBuffer();
            }

            if (trackerData.getBuffer() >= 2.0) {
                double avgY = trackerData.getAverageYMotion();
                double fastThreshold = 0.5;
                String motionType = avgH > fastThreshold ? messages[3] : messages[4];

                plugin.sendAlert(player, messages[5], String.format(
                    messages[6], motionType, avgY, avgH, airTicks, trackerData.yMotions.size()), event);
                // Leaving 0.5 instead of zero keeps part of the evidence, so continued descent
                // alerts again after fewer events.
                trackerData.setBuffer(0.5);

                if (avgH > 0.5) {
                    plugin.sendAlert(player, messages[7], String.format(messages[8], avgH, 0.5), event);
                }
            }
        } else {
            // Events that do not match the pattern decay the buffer by 0.4, so occasional matches
            // fade out over time.
            trackerData.decrementBuffer(0.4);
        }
    }
}
