/*
 * Flags a falling player on PlayerMoveEvent when the server sees a landing that the client hid,
 * either by not reporting ground contact or by reporting a much shorter fall. Each move first
 * passes a chain of early returns for states where fall damage does not apply. It then compares
 * the client ground flag and fall distance against server-side support lookups from the player's
 * world cache. Landing history is kept per player in a FallTracker keyed by UUID and reused across
 * moves, while fall ticks, buffers and exemptions live in PlayerData.
 */
package anticheat;

import com.alpha.ghostac.Main;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;

public class NoFallListener implements Listener {

    private final Main plugin;
    /**
     * Concurrent map so each player's tracker persists between move events; entries are only
     * created further down, once a move has passed the exemptions.
     */
    private final Map<UUID, FallTracker> trackers = new ConcurrentHashMap<>();

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {

        if (!plugin.isAnticheatEnabled())
            return;

        if (!isNoFallEnabled())
            return;

        if (isFallDamageDisabled(event.getPlayer()))
            return;

        Player player = event.getPlayer();
        if (!PlayerUtil.isSurvival(player))
            return;

        PlayerData data = plugin.getData(player);

        if (data == null)
            return;

        // Allowed flight causes no fall damage, so these moves are skipped without touching any
        // state.
        if (player.isFlying() && player.getAllowFlight()) {
            return;
        }

        // Verificação de elytra: checar item equipado no peito
        ItemStack chestplate = player.getInventory().getChestplate();
        // Matches the chestplate's material name against the first encodedMessages entry as a
        // substring.
        boolean hasElytra = chestplate != null && chestplate.getType().name().contains(encodedMessages[0]);

        long now = System.currentTimeMillis();

        // Jogadores com elytra, planando, nadando, usando riptide ou escalando: limpar o estado de queda
        if (hasElytra || player.isGliding()
                || now - data.getLastGlideTime() < 3000L
                || now - data.getElytraLandingTime() < 3000L
                || player.isSwimming() || player.isRiptiding() || player.isClimbing()) {
            // Uses get rather than computeIfAbsent so exempt players never gain a tracker; the
            // timers give 3000 ms of grace after gliding or an elytra landing.
            FallTracker t = trackers.get(player.getUniqueId());
            if (t != null) {
                t.trackedFallDistance = 0.0;
                t.reset();
            }
            data.resetFallingTicks();
            return;
        }

        // Pular se no veículo
        if (PlayerUtil.inVehicle(player)) {
            return;
        }

        // Pular se perto de barco
        if (isInVehicleOrNearBoat(player, player.getLocation().getX(), player.getLocation().getY(), player.getLocation().getZ())) {
            FallTracker t = trackers.get(player.getUniqueId());
            if (t != null) t.reset();
            data.resetFallingTicks();
            // Lowers the buffer keyed by the second encodedMessages entry by 2.0, the same step
            // the silent-landing path adds, so repeated boat contact wears down earlier suspicion.
            data.decrementBuffer(encodedMessages[1], 2.0);
            return;
        }

        // Pular se com efeito de flutuação
        if (hasFloatEffect(player)) {
            return;
        }

        // Pular em ambientes de fluido, ladder ou cobweb
        if (isInSpecialEnvironment(player) || isInCobweb(player.getLocation())) {
            return;
        }

        // Pular se isentado de teleporte ou acabou de ser teleportado externamente
        if (data.isTeleportExempt())
            return;
        // Gives 2000 ms of grace after an external teleport, since from and to may span the jump.
        if (data.getTimeSinceExternalTeleport() < 2000L)
            return;

        Location to = event.getTo();
        Location from = event.getFrom();

        if (to == null)
            return;

        // Created only here, after every exemption, so only players who reach the real check get a
        // tracker.
        FallTracker tracker = trackers.computeIfAbsent(
                player.getUniqueId(),
                k -> new FallTracker());

        // Runs before this move's landing logic so that a landing armed on an earlier move is
        // resolved first.
        checkPendingLanding(player, data, tracker);

        double deltaY = to.getY() - from.getY();

        // Ignorar mudanças de Y grandes (teleporte)
        if (Math.abs(deltaY) > 4.5) {
            // A vertical change over 4.5 blocks in one move is treated as a teleport, so fall
            // progress is wiped instead of counted.
            data.resetFallingTicks();
            tracker.reset();
            return;
        }

        // Pular se danificado recentemente
        if (data.wasRecentlyDamaged())
            return;

        // Pular durante lag spikes e em clientes móveis
        if (data.isMobile() || data.isLagSpiking()) {
            return;
        }

        // Ignorar ping instável
        double pingVariance = data.getPingVariance();
        // Ping variance above 65 and ping above 300 both skip the move, because late or bunched
        // packets can make the client ground flag trail the server's view.
        if (pingVariance > 65.0) {
            return;
        }
        if (data.isVelocityExempt()
                || data.hasRecentExplosionVelocity()) {
            return;
        }
        int ping = player.getPing();
        if (ping > 300) {
            return;
        }

        // Pular em blocos especiais, blocos que anulam dano de queda e cobweb
        if (isNearSpecialBlock(from) || isNearSpecialBlock(to)
                || touchesHazardBlock(from) || touchesHazardBlock(to)
                || isInCobweb(from) || isInCobweb(to)) {
            data.resetFallingTicks();
            tracker.reset();
            return;
        }

        boolean clientOnGround = data.isClientOnGround();

        // Server-side support check using the world cache
        boolean playerActuallyStandingOnGround = SupportChecker.hasSupportBelow(
                data.getWorldCache(),
                to.getX(),
                to.getY(),
                to.getZ()
        );

        // Partial blocks still count as a landing surface
        boolean onPartialBlock = isInPassableBlock(to);

        // Partial blocks from isInPassableBlock count as support, so landings on them are judged
        // like landings on full blocks.
        boolean landedOnSupport = playerActuallyStandingOnGround || onPartialBlock;

        // A thin decoration under the player resets fall state, since it may register as support
        // without being a real landing surface.
        if (SupportChecker.isThinSupportDecoration(data.getWorldCache(), to.getBlockX(), to.getBlockY(), to.getBlockZ())) {
            data.resetFallingTicks();
            tracker.reset();
            return;
        }

        // A landing counts when support is found and the move is level, downward or rises by at
        // most 0.12; for example, deltaY -0.08 onto a slab qualifies, but a +0.42 jump does not.
        if (landedOnSupport && deltaY <= 0.12) {
            double serverFall = data.getServerFallDistance();
            double clientFall = player.getFallDistance();

            // Only falls over 3.5 blocks of server-tracked distance are judged; shorter falls just
            // clear the ticks below.
            if (serverFall > 3.5) {

                tracker.armPendingLand(serverFall, System.currentTimeMillis(), clientOnGround);

                // Servidor vê a aterrissagem, mas o cliente não declarou estar no chão
                if (!clientOnGround) {
                    // The server found support but the client reported airborne, which is the
                    // silent-landing case; the client flag was also passed to armPendingLand
                    // above.
                    tracker.recordSilentLand();

                    data.incrementBuffer(encodedMessages[1], 2.0);

                    if (tracker.getSilentLandCount() >= 1 && serverFall >= 3.5) {
                        plugin.sendAlert(player,
                                encodedMessages[1],
                                String.format(encodedMessages[2],
                                        serverFall,
                                        clientOnGround),
                                null);
                        tracker.resetLandingFlags();
                    }
                } else if (!isLegacyClient(player, data)) {
                    // Distância de queda do cliente muito menor que a do servidor
                    if (clientFall + 1.0 < serverFall * 0.25) {
                        // The client fall plus one block must be under a quarter of the server
                        // fall: for serverFall 10 the limit is 2.5, so clientFall 1.4 (giving 2.4)
                        // trips it and 1.5 does not.
                        if (serverFall >= 8.0) {
                            tracker.recordFallMismatch();
                            if (tracker.getFallMismatchCount() >= 3) {
                                plugin.sendAlert(player,
                                        encodedMessages[1],
                                        String.format(encodedMessages[3],
                                                serverFall,
                                                clientFall),
                                        null);
                                tracker.resetLandingFlags();
                            }
                        }
                    }
                }
            }

            // Every qualifying landing ends the fall, whether or not it was flagged.
            data.resetFallingTicks();
            return;
        }

        // Ainda caindo sem apoio: manter o pouso pendente
        if (!(deltaY >= 0.0) && !landedOnSupport) {
            // A negative (or NaN) deltaY with no support means the player is still falling, so the
            // pending landing is checked a second time on this move.
            checkPendingLanding(player, data, tracker);
            return;
        }

        // Reached on level or upward moves that did not count as a landing, such as a rise of more
        // than 0.12 while on support, so the fall ticks restart.
        data.resetFallingTicks();
    }

}
