package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.event.Listener;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import java.util.Base64;
import org.bukkit.GameRule;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;

public class NoFallListener implements Listener {
    // Horizontal (x, z) offsets sampled around the player's position.
    private static final double[][] directionOffsets;
    private static double lastSpeed;
    private static double lastDistance;
    private static double lastYaw;
    private static double lastX;
    private static final long windowMillis = 30_000L;
    private static double lastY;
    private static double lastZ;
    private static final long tickIntervalMillis = 250L;
    private static final long graceMillis = 15_000L;
    private static double lastPitch;
    private static double lastDeltaY;
    private static double lastHorizontal;
    private static double lastVertical;
    private static final long timeoutMillis = 20_000L;
    private static volatile boolean enabled;
    private final Main plugin;
    /**
     * Concurrent map so each player's tracker persists between move events; entries are only
     * created further down, once a move has passed the exemptions.
     */
    /**
     * Holds one FallTracker per player UUID, created lazily on that player's first checked packet;
     * the concurrent map allows packet handling off the main thread.
     */
    /**
     * Only read here: a player with no entry is never checked. The concurrent map allows access
     * from threads other than the event thread.
     */
    private final Map<UUID, FallTracker> trackers = new ConcurrentHashMap<>();
    private static final String[] encodedMessages = {new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""),
            StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""),
            StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""),
            StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8), new String(decodeXor(""), StandardCharsets.UTF_8)};
    // Encoded strings of the fall-damage check, decoded once at class load.
    private static final String[] STRINGS = {
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8),
            new String(decodeXor(""), StandardCharsets.UTF_8)};

    static {
        directionOffsets = new double[][] {
                {0.0D, 0.0D},
                {-0.3D, 0.0D},
                {0.3D, 0.0D},
                {0.0D, -0.3D},
                {0.0D, 0.3D}
        };
        enabled = false;
    }

    public NoFallListener(Main plugin) {
        this.plugin = plugin;
    }

/*
 * Flags a falling player on PlayerMoveEvent when the server sees a landing that the client hid,
 * either by not reporting ground contact or by reporting a much shorter fall. Each move first
 * passes a chain of early returns for states where fall damage does not apply. It then compares
 * the client ground flag and fall distance against server-side support lookups from the player's
 * world cache. Landing history is kept per player in a FallTracker keyed by UUID and reused across
 * moves, while fall ticks, buffers and exemptions live in PlayerData.
 */
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {

        if (!plugin.isAnticheatEnabled())
            return;

        if (!isNoFallEnabled())
            return;

        if (isFallDamageDisabled(event.getPlayer()))
            return;

        Player player = event.getPlayer();
        if (!PlayerStates.isSurvival(player))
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
        if (PlayerStates.inVehicle(player)) {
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
        boolean playerActuallyStandingOnGround = BlockSupport.hasSupportBelow(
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
        if (BlockSupport.isThinSupportDecoration(data.getWorldCache(), to.getBlockX(), to.getBlockY(), to.getBlockZ())) {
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

/*
 * Tracks each survival player's fall from movement packets and raises NoFall alerts when ground
 * claims, landings or hops do not fit the tracked fall. Each packet either resets the tracker
 * (flight or glide exemption) or goes through one long pass that works out a position, fall delta
 * and fall distance, then through a series of independent checks. Those checks share one
 * per-player FallTracker and one violation buffer in PlayerData, keyed by encodedMessages[1]. Only
 * packets that carry a position update the stored position and air flags, so packets without one
 * are judged against the last positional packet.
 */
    /**
     * Called once per movement packet; claimedGround is the client's on-ground flag, and x, y, z
     * are meaningful only when hasPosition is true.
     */
    public void handleFlyingPacket(Player player, PlayerData data, boolean claimedGround, boolean hasPosition, double x, double y, double z) {
        // These early exits leave the tracker untouched, so its state resumes from where it was
        // when checking applies again.
        if (isFallDamageDisabled(player)) {
            return;
        }
        if (!plugin.isAnticheatEnabled() || !isNoFallEnabled()) {
            return;
        }
        if (!PlayerStates.isSurvival(player)) {
            return;
        }
        // Packets that pass the gates above always get a tracker, even when they turn out to be
        // exempt.
        FallTracker tracker = trackers.computeIfAbsent(player.getUniqueId(), ignored -> new FallTracker());
        // Exempt players take the else branch at the end, which wipes the tracker so no fall
        // carries over past flight or gliding.
        if (!isFlightOrGlideExempt(player, data)) {
            Location bukkitLocation = player.getLocation();
            // Cobwebs, special environments and nearby special blocks skip every check but do not
            // reset the tracker, unlike the flight exemption.
            boolean genericExempt = isInSpecialEnvironment(player) || isInCobweb(bukkitLocation) || isNearSpecialBlock(bukkitLocation);
            if (!genericExempt) {
                long now = System.currentTimeMillis();
                // A long gap since the previous packet hints at held-back movement
                boolean blinkWindow = tracker.lastAirTime > 0L && now - tracker.lastAirTime > 450L;
                // The timestamp is updated after the gap is measured, so blinkWindow always
                // compares against the previous checked packet. Example: last 1 000 ms, now 1 500
                // ms gives a 500 ms gap, which is over 450, so the window is open.
                tracker.lastAirTime = now;
                double checkX;
                double checkY;
                double checkZ;
                // Packets without a position reuse the stored previous position if there is one,
                // else the server's current location. The stored X, Y and Z live in the fields
                // lastY, lastVelocity and peakHeight respectively.
                if (hasPosition) {
                    checkX = x;
                    checkY = y;
                    checkZ = z;
                } else if (tracker.inAir) {
                    checkX = tracker.lastY;
                    checkY = tracker.lastVelocity;
                    checkZ = tracker.peakHeight;
                } else {
                    checkX = bukkitLocation.getX();
                    checkY = bukkitLocation.getY();
                    checkZ = bukkitLocation.getZ();
                }
                double fallDelta = 0.0;
                // fallDelta is the Y change since the last positional packet, and stays 0.0 for
                // packets without a position or with no stored position. Example: stored Y 70.0,
                // new Y 68.5 gives -1.5.
                if (hasPosition && tracker.inAir) {
                    fallDelta = checkY - tracker.lastVelocity;
                    double minFallDelta = java.lang.Double.longBitsToDouble(0x1abd7fb4157b328eL ^ 0xa539055552d526f5L);
                    if (fallDelta < minFallDelta) {
                        // Downward movement past minFallDelta adds its size to the tracked fall,
                        // so -1.5 adds 1.5.
                        tracker.fallDistance += -fallDelta;
                    } else if (fallDelta > java.lang.Double.longBitsToDouble(0xc22a6c1ccd05a580L ^ 0xfd9e16fd8aabb1fbL) && claimedGround) {
                        tracker.fallDistance = 0.0;
                    }
                }
                // Taking the larger of the tracked and server fall distance keeps checks working
                // when one of the two sources lags behind.
                double currentFallDistance = Math.max(tracker.fallDistance, data.getServerFallDistance());
                double feetGap = measureGap(player, data, checkX, checkY, checkZ);
                boolean feetTouchingSolid = feetGap < java.lang.Double.longBitsToDouble(0x5beb849d3ca4da3eL ^ 0x6427ac68fe2b8617L);
                boolean specialSupport = isStandingOnSpecialBlock(player, data, checkX, checkY, checkZ);
                Location bukkitPacketLocation = new Location(player.getWorld(), checkX, checkY, checkZ);

                boolean boatOrVehicle = isInVehicleOrNearBoat(player, checkX, checkY, checkZ);
                // Any one of these sources counts as support: the world cache, the Bukkit block
                // below, a passable block at the feet, a vehicle or boat, or a thin decoration
                // block at the floored coordinates.
                boolean hasSupportBelow = BlockSupport.hasSupportBelow(data.getWorldCache(), checkX, checkY, checkZ, java.lang.Double.longBitsToDouble(0x8aad9c955b02d519L ^ 0xb546afa66831e62aL))
                        || BlockSupport.hasSupportBelow(bukkitPacketLocation)
                        || isInPassableBlock(bukkitPacketLocation)
                        || boatOrVehicle
                        || BlockSupport.isThinSupportDecoration(data.getWorldCache(), (int) Math.floor(checkX), (int) Math.floor(checkY), (int) Math.floor(checkZ));
                boolean unknownLanding = isWorldUnknown(data, checkX, checkY, checkZ);
                double physicalAirThreshold = java.lang.Double.longBitsToDouble(0x71b6ee6ea8786371L ^ 0x4e5777f731e1faebL);
                // Being clearly airborne needs a large feet gap and no support of any kind,
                // including an unknown world at that point.
                boolean clearlyAirborne = feetGap > physicalAirThreshold && !hasSupportBelow && !specialSupport && !boatOrVehicle && !unknownLanding;
                // Any sign of a real landing: small gap, support, last tick on a block or an unknown world
                boolean nearTrueLanding = feetGap <= java.lang.Double.longBitsToDouble(0x8d7583819dce0630L ^ 0xb28983819dce0630L)
                        || hasSupportBelow || specialSupport || boatOrVehicle || tracker.onGroundLastTick || unknownLanding;
                // Lag spikes or high ping variance mark the player as a lag victim, which several
                // checks below use to hold back.
                boolean lagVictim = data.isLagSpiking()
                        || data.getPingVariance() > java.lang.Double.longBitsToDouble(0xada7804480ba6136L ^ 0xedf7c04480ba6136L);

                if (hasPosition) {
                    double maxFallDelta = java.lang.Double.longBitsToDouble(0xbb333bdf8d0eb9c8L ^ 0x7b23f71341c27505L);
                    // A single positional drop beyond maxFallDelta alerts at once unless lag or a
                    // blink gap could explain it.
                    if (tracker.inAir && fallDelta < maxFallDelta && !lagVictim && !blinkWindow) {
                        plugin.sendAlert(player, encodedMessages[1],
                                String.format(encodedMessages[4], Double.valueOf(fallDelta), Double.valueOf(currentFallDistance)), null);
                        data.setBuffer(encodedMessages[1], java.lang.Double.longBitsToDouble(0xf7bec5096c4b0dfaL ^ 0xc84f5c90f5d29460L));
                        tracker.resetAirFlags();
                    }
                }
                // In or near a vehicle or boat, the fall is forgiven, the buffer drops and the
                // player counts as landed. The return skips all later checks for this packet.
                if (boatOrVehicle) {
                    tracker.fallDistance = 0.0;
                    data.decrementBuffer(encodedMessages[1], java.lang.Double.longBitsToDouble(0x1ae43f97e921b0dfL ^ 0x5ae43f97e921b0dfL));
                    data.resetFallingTicks();
                    tracker.resetAirFlags();
                    tracker.onGroundLastTick = true;
                    tracker.lastLandTime = now;
                    return;
                }
                // Near liquid or a climbable block with little vertical change, the fall distance
                // is capped rather than cleared, and the method returns early.
                if (Math.abs(fallDelta) < java.lang.Double.longBitsToDouble(0x95e6b84ac25f549L ^ 0x36ea1165eb8be132L)
                        && isNearLiquidOrClimbable(player, data, checkX, checkY, checkZ)) {
                    tracker.fallDistance = Math.min(tracker.fallDistance, java.lang.Double.longBitsToDouble(0x92caeb7e50ada490L ^ 0xad1aeb7e50ada490L));
                    data.decrementBuffer(encodedMessages[1], 1.0);
                    tracker.resetAirFlags();
                    tracker.onGroundLastTick = true;
                    return;
                }
                // Ground claimed while clearly in the air after a fall
                if (claimedGround && clearlyAirborne
                        && currentFallDistance > java.lang.Double.longBitsToDouble(0x8e0789b64448d67aL ^ 0xb1fe102fddd14fe0L)
                        && !nearTrueLanding) {
                    // Under lag a short, slow fall with a position is let through
                    boolean lagTolerated = lagVictim
                            && !(currentFallDistance > java.lang.Double.longBitsToDouble(0x7eb198708a764d4aL ^ 0x3eb7fe16ec102b2cL))
                            && !(fallDelta < java.lang.Double.longBitsToDouble(0x9b273a756c8c6c2cL ^ 0x24f15c130aea0a4aL))
                            && hasPosition;
                    // Each tolerated-lag condition must hold for the packet to pass; otherwise the
                    // spoof is counted.
                    if (!lagTolerated) {
                        // Packets without a position also bump the status-ground counter, which
                        // feeds recordJumpSpoofBurst below.
                        tracker.recordAirGroundSpoof();
                        if (!hasPosition) {
                            tracker.recordStatusGround();
                        }
                        if (blinkWindow && fallDelta < java.lang.Double.longBitsToDouble(0xb1cf2adbd620b756L ^ 0xe71928a3da5a9eeL)
                                && currentFallDistance > java.lang.Double.longBitsToDouble(0xac19be6efc8cfbe4L ^ 0xec1027f76515627eL)) {
                            tracker.recordBlinkBurst();
                        }
                        // The buffer weight depends on the packet: one for status-only packets,
                        // and for positional packets one of two weights chosen by how large the
                        // drop was.
                        data.incrementBuffer(encodedMessages[1], !hasPosition
                                ? java.lang.Double.longBitsToDouble(0x93be09397a0fd768L ^ 0xd3bd3a0a493ce45bL)
                                : fallDelta < java.lang.Double.longBitsToDouble(0x6dde4d2a33cef14cL ^ 0xd20281e6ff023d81L)
                                        ? java.lang.Double.longBitsToDouble(0x9c42ef2ff2db08ceL ^ 0xdc44894994bd6ea8L)
                                        : java.lang.Double.longBitsToDouble(0x3256b9fd606d8029L ^ 0xda0df9b060be64fL));
                        // Each burst flag can alert on its own, without waiting for the buffer to
                        // reach its limit.
                        boolean recordFallGroundSpoofBurst = hasPosition
                                && fallDelta < java.lang.Double.longBitsToDouble(0x82c6ef567abe043eL ^ 0x3d1089301cd86258L)
                                && currentFallDistance > java.lang.Double.longBitsToDouble(0xb2af53602071be2cL ^ 0xf2ac605313428d1fL)
                                && feetGap > java.lang.Double.longBitsToDouble(0x7fd2fec86ffd3929L ^ 0x402efec86ffd3929L);
                        boolean recordJumpSpoofBurst = !hasPosition
                                && tracker.getStatusGroundCount() >= 3
                                && currentFallDistance > java.lang.Double.longBitsToDouble(0xaaebe4d61cd6c5d9L ^ 0xeae8d7e52fe5f6eaL);
                        boolean recordAirGroundSpoofBurst = tracker.getAirGroundSpoofCount() >= 3
                                && currentFallDistance > java.lang.Double.longBitsToDouble(0x8c4b72b63dca3efdL ^ 0xcc4fbe7af106f230L)
                                && fallDelta < java.lang.Double.longBitsToDouble(0x61d78df868f33555L ^ 0xde63f7192f5d212eL);
                        boolean recordBlinkFlushSpoof = tracker.getBlinkBurstCount() >= 2
                                && currentFallDistance > java.lang.Double.longBitsToDouble(0x610b7e7fa3b3e542L ^ 0x21077e7fa3b3e542L)
                                && fallDelta < java.lang.Double.longBitsToDouble(0x3d551600e32eeeddL ^ 0x82962533d01dddeeL)
                                && clearlyAirborne;
                        // Any burst flag or a full buffer raises a single alert for this packet.
                        if (recordFallGroundSpoofBurst
                                || recordJumpSpoofBurst
                                || recordAirGroundSpoofBurst
                                || recordBlinkFlushSpoof
                                || data.getBuffer(encodedMessages[1]) >= java.lang.Double.longBitsToDouble(0x7b5adc91093ce896L ^ 0x3b48dc91093ce896L)) {
                            String alertTag;
                            // The tag follows a fixed priority: fall-ground burst first, then
                            // blink flush, then a tag chosen by whether the packet had a position.
                            if (recordFallGroundSpoofBurst) {
                                alertTag = encodedMessages[5];
                            } else if (recordBlinkFlushSpoof) {
                                alertTag = encodedMessages[6];
                            } else {
                                alertTag = !hasPosition ? encodedMessages[7] : encodedMessages[8];
                            }
                            String details = String.format(encodedMessages[9], alertTag, Double.valueOf(currentFallDistance),
                                    Double.valueOf(fallDelta), Double.valueOf(feetGap));
                            plugin.sendAlert(player, encodedMessages[1], details, null);
                            // After an alert the buffer is set to a fixed value and the air flags
                            // are cleared, so the same fall does not alert again on every
                            // following packet.
                            data.setBuffer(encodedMessages[1], java.lang.Double.longBitsToDouble(0xc24f4748133a3264L ^ 0xfdbeded18aa3abfeL));
                            tracker.resetAirFlags();
                        }
                    }
                }
                // Rebuilds a condition of the same shape as the block above, so the status-only
                // check below does not count a packet that block already handled.
                boolean airSpoofHandled = claimedGround && clearlyAirborne
                        && currentFallDistance > java.lang.Double.longBitsToDouble(0x2e821378081f3532L ^ 0x117b8ae19186aca8L)
                        && !nearTrueLanding;

                // Status-only packet claiming ground while the last position was still in the air
                if (!hasPosition && claimedGround && !airSpoofHandled && !lagVictim && !specialSupport
                        && tracker.inAir
                        && tracker.landingY < java.lang.Double.longBitsToDouble(0x60749ec482f67c4fL ^ 0xdfa7adf7b1c54f7cL)
                        && !tracker.onGroundLastTick
                        && feetGap > java.lang.Double.longBitsToDouble(0x6f77eb7d0481416cL ^ 0x50a4d84e37b2725fL)
                        && currentFallDistance > java.lang.Double.longBitsToDouble(0xcfee0f68eeaceea1L ^ 0xf0160f68eeaceea1L)) {
                    // The ground-tick count starts over on its first use or after 30 s of quiet.
                    // Example: last hit at 10 000 ms, now 45 000 ms gives 35 000 > 30 000, so the
                    // count resets to 0 and then becomes 1.
                    if (tracker.groundSince == 0L || now - tracker.groundSince > 30000L) {
                        tracker.groundTicks = 0;
                    }
                    tracker.groundSince = now;
                    tracker.groundTicks++;
                    data.incrementBuffer(encodedMessages[1], java.lang.Double.longBitsToDouble(0xcb9734e196b24c42L ^ 0x8b9407d2a5817f71L));
                    // Two status-only ground claims within the window, or a full buffer, are
                    // enough to alert.
                    if (tracker.groundTicks >= 2
                            || data.getBuffer(encodedMessages[1]) >= java.lang.Double.longBitsToDouble(0xdef7d9379caeb6b9L ^ 0x9ee5d9379caeb6b9L)) {
                        String biDetails = String.format(encodedMessages[10], Double.valueOf(currentFallDistance),
                                Double.valueOf(tracker.landingY), Double.valueOf(feetGap));
                        plugin.sendAlert(player, encodedMessages[1], biDetails, null);
                        data.setBuffer(encodedMessages[1], java.lang.Double.longBitsToDouble(0xfac9b2a66bc96c9cL ^ 0xc5382b3ff250f506L));
                        tracker.resetAirFlags();
                    }
                }

                // With no recorded landing, sinceLand is Long.MAX_VALUE, so the 800 ms condition
                // below passes.
                long sinceLand = tracker.lastLandTime == 0L ? Long.MAX_VALUE : now - tracker.lastLandTime;
                // A fall with a small delta and a mid-range gap while not claiming ground, at
                // least 800 ms after the last landing, counts as a forced jump.
                if (hasPosition
                        && currentFallDistance >= java.lang.Double.longBitsToDouble(0xef463a510eba81a2L ^ 0xaf4af69dc2764d6fL)
                        && fallDelta > java.lang.Double.longBitsToDouble(0x80b424c063b754c9L ^ 0xbf6c752be6a9ec9bL)
                        && fallDelta < java.lang.Double.longBitsToDouble(0xef890812369279cbL ^ 0xd0528d0c8ec3924eL)
                        && feetGap > java.lang.Double.longBitsToDouble(0xb50b3629e6bbff29L ^ 0x8ae33629e6bbff29L)
                        && feetGap < java.lang.Double.longBitsToDouble(0x6a5d471cd2eaed1eL ^ 0x55a8de854b737484L)
                        && !claimedGround && !tracker.onGroundLastTick
                        && tracker.landingY < java.lang.Double.longBitsToDouble(0x456f60a06b4f031cL ^ 0xfaa6f939f2d69a86L)
                        && sinceLand > 800L && !specialSupport) {
                    tracker.recordForceJump();
                    data.incrementBuffer(encodedMessages[1], java.lang.Double.longBitsToDouble(0xe1d6b1e86ed52c25L ^ 0xde2a7d24a219e0e8L));
                    // Alerts on the second forced jump, or on the first one if the fall distance,
                    // gap and buffer all reach their higher thresholds.
                    if (tracker.forceJumps >= 2
                            || (currentFallDistance >= java.lang.Double.longBitsToDouble(0x49387380df57c90aL ^ 0x92c7380df57c90aL)
                                    && feetGap >= java.lang.Double.longBitsToDouble(0xd0f068c8c2f2c0f0L ^ 0xef1ca4040e3e0c3dL)
                                    && data.getBuffer(encodedMessages[1]) >= java.lang.Double.longBitsToDouble(0x2a9bf7f0ff0183b9L ^ 0x15673b3c33cd4f74L))) {
                        String cLTFFormatted = String.format(encodedMessages[11], Double.valueOf(currentFallDistance),
                                Double.valueOf(fallDelta), Double.valueOf(feetGap));
                        plugin.sendAlert(player, encodedMessages[1], cLTFFormatted, null);
                        data.setBuffer(encodedMessages[1], 1.0);
                        tracker.forceJumps = 0;
                    }
                }

                // A pending micro hop followed quickly by a ground claim
                if (tracker.wasOnGround) {
                    // Example: hop recorded at 5 000 ms, ground claim at 5 200 ms gives a 200 ms
                    // gap, which falls within the 250 ms window.
                    boolean withinWindow = now - tracker.groundTime <= 250L;
                    if (claimedGround && withinWindow
                            && currentFallDistance > java.lang.Double.longBitsToDouble(0xbc55c941329a9db8L ^ 0xfc51c941329a9db8L)
                            && !specialSupport) {
                        // speedSample holds the fallDelta saved when the hop was recorded.
                        double fiDecl = tracker.speedSample;
                        String fvsiFormat = String.format(encodedMessages[12], Double.valueOf(currentFallDistance), Double.valueOf(fiDecl));
                        plugin.sendAlert(player, encodedMessages[1], fvsiFormat, null);
                        data.setBuffer(encodedMessages[1], 1.0);
                        tracker.resetAirFlags();
                    }
                    // The pending hop is used up whether or not it alerted.
                    tracker.wasOnGround = false;
                }

                if (hasPosition && currentFallDistance > java.lang.Double.longBitsToDouble(0x3efa79f2656f450fL ^ 0x7efe79f2656f450fL)
                        && !claimedGround && fallDelta > java.lang.Double.longBitsToDouble(0xd14d2ace7dfa97aeL ^ 0xec3cbd57fcd77dbfL)
                        && fallDelta < java.lang.Double.longBitsToDouble(0x5f869e9da583f4eaL ^ 0x60de0de919e98a10L)
                        && !specialSupport && tracker.landingY < java.lang.Double.longBitsToDouble(0xdb95ebb69e4b4cf3L ^ 0x6445ebb69e4b4cf3L)) {
                    // The hop count starts over if the previous hop was more than 15 s ago.
                    if (tracker.airSince > 0L && now - tracker.airSince > 15000L) {
                        tracker.microHops = 0;
                    }
                    tracker.airSince = now;
                    tracker.recordMicroHop();
                    data.incrementBuffer(encodedMessages[1], java.lang.Double.longBitsToDouble(0x43c5a8bc48bda624L ^ 0x7c33ceda2edbc042L));
                    // A second hop alerts at once. A first hop instead arms the pending
                    // ground-claim check above for the next packet.
                    if (tracker.getMicroHopCount() >= 2) {
                        String aoDetails = String.format(encodedMessages[13], Double.valueOf(currentFallDistance), Double.valueOf(fallDelta));
                        plugin.sendAlert(player, encodedMessages[1], aoDetails, null);
                        data.setBuffer(encodedMessages[1], 1.0);
                        tracker.resetAirFlags();
                    } else {
                        tracker.wasOnGround = true;
                        tracker.groundTime = now;
                        tracker.speedSample = fallDelta;
                    }
                }

                // Falling onto a block-aligned height with a block below without claiming ground
                if (hasPosition && tracker.inAir && !claimedGround && !lagVictim
                        && !blinkWindow && !specialSupport
                        && fallDelta < java.lang.Double.longBitsToDouble(0xdd6fea716b00d30bL ^ 0x62db90902caec770L)
                        && currentFallDistance >= java.lang.Double.longBitsToDouble(0xaa58f80c8abcf82L ^ 0x4aafe9e6aecda9e4L)
                        && Math.abs(checkY - Math.rint(checkY)) <= java.lang.Double.longBitsToDouble(0x7586649b37e6e6a9L ^ 0x4aeef7ef8b8c9853L)
                        && hasBlockBelowFeet(data, checkX, checkY, checkZ)) {
                    // Same windowed counting as the other checks, here with a 20 s reset.
                    if (tracker.lastNoGroundTime > 0L && now - tracker.lastNoGroundTime > 20000L) {
                        tracker.noGroundCount = 0;
                    }
                    tracker.lastNoGroundTime = now;
                    tracker.noGroundCount++;
                    data.incrementBuffer(encodedMessages[1], java.lang.Double.longBitsToDouble(0x6f23115596498b4bL ^ 0x50da88cc0fd012d1L));
                    // Alerts on a second occurrence, or at once if the fall distance is already
                    // large.
                    if (tracker.noGroundCount >= 2
                            || currentFallDistance >= java.lang.Double.longBitsToDouble(0x50c1a1022dc617cL ^ 0x451e1a1022dc617cL)) {
                        String mhDetails = String.format(encodedMessages[14], Double.valueOf(currentFallDistance), Double.valueOf(fallDelta));
                        plugin.sendAlert(player, encodedMessages[1], mhDetails, null);
                        data.setBuffer(encodedMessages[1], 1.0);
                        tracker.resetAirFlags();
                    }
                }

                // Only positional packets reach the remaining checks and the state updates at the
                // end.
                if (hasPosition) {
                    Location prev = data.getLastRawMovementPacketLocation();
                    // Requiring the same world keeps a teleport across worlds from looking like
                    // horizontal movement.
                    if (prev != null && prev.getWorld() != null
                            && prev.getWorld().equals(player.getWorld())) {
                        double edx = checkX - prev.getX();
                        double edz = checkZ - prev.getZ();
                        double flyLim = java.lang.Double.longBitsToDouble(0x7c83854e0e0a7e1L ^ 0x47c03854e0e0a7e1L);
                        if (currentFallDistance > flyLim && !claimedGround) {
                            // The limit is tested on |dx| + |dz|, while the alert reports the
                            // straight-line distance. Example: dx 0.3 and dz 0.4 give 0.7 for the
                            // test and 0.5 for the report.
                            double flyH = Math.abs(edx) + Math.abs(edz);
                            double flyHLim = java.lang.Double.longBitsToDouble(0x4eda28eaf8dffb94L ^ 0xeea28eaf8dffb94L);
                            if (flyH > flyHLim) {
                                double flyV = Math.abs(fallDelta);
                                double flyVLim = java.lang.Double.longBitsToDouble(0x2359c20edba9608fL ^ 0x6359c20edba9608fL);
                                if (flyV < flyVLim) {
                                    String isf = String.format(encodedMessages[15],
                                            Double.valueOf(currentFallDistance),
                                            Double.valueOf(Math.hypot(edx, edz)));
                                    // This alert leaves the buffer and the air flags as they are.
                                    plugin.sendAlert(player, encodedMessages[1], isf, null);
                                }
                            }
                        }
                    }

                    if (claimedGround
                            && currentFallDistance > java.lang.Double.longBitsToDouble(0x5d5ce31061463251L ^ 0x1d50e31061463251L)
                            && fallDelta < java.lang.Double.longBitsToDouble(0x1f9a86c760220f37L ^ 0xa02b6d427e9a5edbL)
                            && fallDelta > java.lang.Double.longBitsToDouble(0x28e3c5583da89483L ^ 0x9727bfb97a0680f8L)) {
                        double nFSSCPX = checkX;
                        double nFSSCPY = checkY;
                        double nFSSCPZ = checkZ;
                        // A ground claim onto solid footing with a delta in this band counts as a
                        // clip landing; the third one alerts.
                        if (isStandingOnSolid(player, data, nFSSCPX, nFSSCPY, nFSSCPZ)) {
                            tracker.recordClipLand();
                            if (tracker.getClipLandCount() >= 3) {
                                String ocFormatted = String.format(encodedMessages[16], Double.valueOf(currentFallDistance), Double.valueOf(fallDelta));
                                plugin.sendAlert(player, encodedMessages[1], ocFormatted, null);
                                tracker.resetAirFlags();
                            }
                        }
                    }

                    // Ground claimed above the actual ground level
                    if (claimedGround && !lagVictim && getGroundOffset(data, checkX, checkY, checkZ) > 0.0) {
                        // Three ground claims above the real ground level alert. Packets that do
                        // not show this lower the count by one, so isolated cases fade out.
                        tracker.hoverTicks++;
                        if (tracker.hoverTicks >= 3) {
                            String hDetails = String.format(encodedMessages[17],
                                    Double.valueOf(getGroundOffset(data, checkX, checkY, checkZ)),
                                    Double.valueOf(fallDelta));
                            plugin.sendAlert(player, encodedMessages[1], hDetails, null);
                            tracker.hoverTicks = 0;
                        }
                    } else if (tracker.hoverTicks > 0 && hasPosition) {
                        tracker.hoverTicks--;
                    }

                    // Touching solid stamps the landing time used by sinceLand and clears forced
                    // jumps. The fall itself is cleared only when the delta is above the
                    // threshold.
                    if (feetTouchingSolid) {
                        tracker.lastLandTime = now;
                        tracker.forceJumps = 0;
                        if (fallDelta > java.lang.Double.longBitsToDouble(0x2632db1d59e76971L ^ 0x99e2db1d59e76971L)) {
                            tracker.fallDistance = 0.0;
                            tracker.blinkBursts = 0;
                        }
                    }
                    // Stores this packet's X, Y, Z and fallDelta in the fields lastY,
                    // lastVelocity, peakHeight and landingY, which the next packet reads back.
                    tracker.lastY = checkX;
                    tracker.lastVelocity = checkY;
                    tracker.peakHeight = checkZ;
                    tracker.landingY = fallDelta;
                    tracker.onGroundLastTick = feetTouchingSolid;
                    // inAir is set true on every positional packet, so from the next one fallDelta
                    // is measured against this stored position.
                    tracker.inAir = true;
                }
            }
        } else {
            tracker.fallDistance = 0.0;
            // While exempt, the tracker is reset and the position stored, so that once the
            // exemption ends fallDelta starts from a fresh baseline.
            tracker.reset();
            if (hasPosition) {
                tracker.lastY = x;
                tracker.lastVelocity = y;
                tracker.peakHeight = z;
                tracker.inAir = true;
            }
        }
    }

/*
 * Classifies the blocks around a player's foot position for fall checks, giving yes/no verdicts or
 * a small vertical correction. Block types come from the player's WorldCache when it reports known
 * data. Without usable cache data, isStandingOnSpecialBlock and isStandingOnSolid read the live
 * World instead, while the other methods return false or 0.0. isFullSolidBlock is the shared
 * filter behind isTouchingSolid and getGroundOffset. Several methods also exclude blocks by name
 * fragments from encodedMessages or through matchesNameSuffix.
 */
    // X/Z offsets of the hitbox points sampled by isTouchingSolid
    private static final double[][] cornerOffsets = { {-0.3D, -0.3D}, {-0.3D, 0.3D}, {0.3D, -0.3D}, {0.3D, 0.3D} };


    // ==================== ✅ GROUNDED STATE DETECTION ====================

    private boolean isStandingOnSpecialBlock(Player player, PlayerData data, double x, double y, double z) {
        World world = player.getWorld();
        if (world == null) return false;
        
        int blockX = (int) Math.floor(x);
        int blockY = (int) Math.floor(y); // y is already foot position
        int blockZ = (int) Math.floor(z);

        // Search up to 3 blocks below player's feet.
        for (int dy = 0; dy <= 3; dy++) {
            // Prefer the world cache when it has data
            Material type;
            if (data.getWorldCache() != null && data.getWorldCache().hasKnownData()) {
                // With blockY = 64, the loop probes y 64, 63, 62 and 61, which is the foot block
                // plus three below. It returns true at the first match.
                type = data.getWorldCache().getBlockType(blockX, blockY - dy, blockZ);
            } else {
                type = world.getBlockAt(blockX, blockY - dy, blockZ).getType();
            }
            
            String name = type.name();

            // ✅ IMPROVED: Check for exact Slime/Honey blocks
            if (type == Material.SLIME_BLOCK || type == Material.HONEY_BLOCK) return true;
            
            // Specific surfaces that are ground-like but not fully-occluding in some data versions
            if (type == Material.HAY_BLOCK || type == Material.POWDER_SNOW) return true;

            // Name-based matches
            if (matchesNameSuffix(type) || name.contains(encodedMessages[18])) return true;

            if (name.contains(encodedMessages[19])) return true;
        }
        
        return false;
    }

    private boolean isTouchingSolid(PlayerData data, double x, double y, double z) {
        LayeredBlockView world = data.getWorldCache();
        if (world == null || !world.hasKnownData()) return false;
        
        // 1. Precise Edge Logic
        // Check bounding box at the quantized position
        double footY = y - 0.001; // Grounded tolerance
        // The 0.001 tolerance makes a player resting exactly on a block top count that block: y =
        // 65.0 gives bottomBlock 64, whereas floor(65.0) would test block 65 above it.
        int bottomBlock = (int) Math.floor(footY);
        
        // One sampled point over a full solid block is enough, so a player hanging partly over an
        // edge still counts as touching.
        for (double[] dir : cornerOffsets) {
            int checkX = (int) Math.floor(x + dir[0]);
            int checkZ = (int) Math.floor(z + dir[1]);
            
            if (isFullSolidBlock(world.getBlockType(checkX, bottomBlock, checkZ))) {
                return true;
            }
        }
        
        return false;
    }

    private double getGroundOffset(PlayerData data, double x, double y, double z) {
        LayeredBlockView world = data.getWorldCache();
        if (world == null || !world.hasKnownData()) return 0.0;
        
        int bx = (int) Math.floor(x);
        int by = (int) Math.floor(y);
        int bz = (int) Math.floor(z);
        
        // For y = 64.9, by is 64 and fractionalY is about 0.9, which is inside the 0.84–0.97
        // window, so the method returns about 0.1.
        double fractionalY = y - by;
        
        // Only positions slightly below the top of a block are considered
        if (fractionalY < 0.84 || fractionalY > 0.97) return 0.0;
        
        // Make sure it's actually a solid block at that top position
        Material belowType = world.getBlockType(bx, by, bz);
        if (!isFullSolidBlock(belowType)) return 0.0;
        
        // The block above the ground block must be known and not solid.
        Material aboveType = world.getBlockType(bx, by + 1, bz);
        // A null block above rejects the offset, just as a solid one does.
        if (aboveType == null || aboveType.isSolid()) return 0.0;
        
        // Distance up to the top of the block
        return 1.0 - fractionalY;
    }
    
    private boolean isFullSolidBlock(Material type) {
        // BARRIER is rejected even though it is solid and occluding.
        if (type == null || !type.isSolid() || !type.isOccluding() || type == Material.BARRIER) return false;
        
        String name = type.name();
        
        // Exclude blocks whose names contain any of the listed fragments
        if (name.contains(encodedMessages[20])) return false;
        
        if (name.contains(encodedMessages[21]) 
            || name.contains(encodedMessages[22]) 
            || name.contains(encodedMessages[23])) return false;

        if (name.contains(encodedMessages[24]) 
            || name.contains(encodedMessages[25]) 
            || name.contains(encodedMessages[26]) 
            || name.contains(encodedMessages[27])) return false;

        if (name.contains(encodedMessages[28])
            || name.contains(encodedMessages[29])) return false;

        if (matchesNameSuffix(type) || name.contains(encodedMessages[30])) return false;

        return true;
    }

    private boolean isStandingOnSolid(Player player, PlayerData data, double x, double y, double z) {
        World world = player.getWorld();
        if (world == null) return false;
        
        int bx = (int) Math.floor(x);
        int by = (int) Math.floor(y);
        int bz = (int) Math.floor(z);
        
        Material type;
        if (data.getWorldCache() != null && data.getWorldCache().hasKnownData()) {
            type = data.getWorldCache().getBlockType(bx, by, bz);
        } else {
            type = world.getBlockAt(bx, by, bz).getType();
        }
        
        // Unlike isFullSolidBlock, this check requires only solidity, not occlusion, and it
        // excludes a smaller set of name fragments.
        if (type.isSolid() && type != Material.BARRIER) {
            String name2 = type.name();
            if (name2.contains(encodedMessages[26]) || name2.contains(encodedMessages[27])
                || name2.contains(encodedMessages[30]) || name2.contains(encodedMessages[25])) return false;

            // Only count positions inside the block between 0.06 and 0.88
            double fractionalYs = y - Math.floor(y);
            // Both bounds are exclusive, so y = 64.5 counts while 64.0 and 64.9 do not; only feet
            // sunk partway into the block qualify.
            return fractionalYs > 0.06 && fractionalYs < 0.88;
        }
        
        return false;
    }

    private boolean isGroundUnknown(PlayerData data, double x, double y, double z) {
        LayeredBlockView world = data.getWorldCache();
        if (world == null || !world.hasKnownData()) return false;
        
        int bx = (int) Math.floor(x);
        // Subtracting 1 after flooring means y = 65.0 checks block 64, directly under the feet.
        // Without usable cache data the method returns false, the same answer as for known ground.
        int by = (int) Math.floor(y) - 1; // Directly check below feet
        int bz = (int) Math.floor(z);
        
        return !world.isKnown(bx, by, bz);
    }

/*
 * Measures how far a position sits above the nearest collidable surface beneath it. measureGap
 * samples the position at each horizontal offset in directionOffsets and keeps the smallest result
 * of findSolidBelow. findSolidBelow steps downward, reading block types from the player's world
 * cache when it reports known data and from the live world otherwise. isCollidable decides which
 * materials count as ground, and getBlockTop turns the block that was hit into a surface height,
 * preferring the cache's collision box over per-material heights.
 */
/**
 * Holds no per-player state: every per-player lookup comes through the PlayerData argument, and
 * the only field is the static offset table.
 */
    /**
     * Calculates the smallest vertical gap between the given position and the
     * solid ground below it, sampled at every offset in {@code directionOffsets}.
     *
     * @param player The player whose world is searched.
     * @param data Player data holding the optional world cache.
     * @param originX Starting X-coordinate.
     * @param originY Starting Y-coordinate.
     * @param originZ Starting Z-coordinate.
     * @return Shortest distance to a solid block, 0 if touching one.
     */
    private double measureGap(Player player, PlayerData data, double originX, double originY, double originZ) {
        World originWorld = player.getWorld();
        // Without a world nothing can be sampled, so a fixed constant is returned instead of a
        // measured distance.
        if (originWorld == null) {
            return Double.longBitsToDouble(0x730d20a099f56f8bL ^ 0x3355e0a099f56f8bL);
        }

        // The starting value is the upper bound of the result, because Math.min can only lower it.
        double groundGap = Double.longBitsToDouble(0x958c6876ae06bec1L ^ 0xd5d4a876ae06bec1L);

        for (double[] offset : directionOffsets) {
            groundGap = Math.min(groundGap, findSolidBelow(data, originWorld, originX + offset[0], originY, originZ + offset[1]));
            // findSolidBelow clamps its results at zero, so once one offset touches ground the
            // minimum cannot fall any further and the remaining offsets are skipped.
            if (groundGap <= 0.0) {
                return 0.0;
            }
        }
        return groundGap;
    }

    private double findSolidBelow(PlayerData data, World originWorld, double originX, double originY, double originZ) {
        // Math.floor maps negative coordinates to the correct block: -0.5 floors to -1, where a
        // plain cast would give 0.
        int blockX = (int) Math.floor(originX);
        int blockZ = (int) Math.floor(originZ);

        // Takes 41 samples, each a fixed step lower than the last, and step 0 checks the block
        // that contains originY itself.
        for (int step = 0; step <= 40; step++) {
            double checkY = originY - step * Double.longBitsToDouble(0xacbc551339ed15abL ^ 0x9315cc8aa0748c31L);
            int blockY = (int) Math.floor(checkY);

            Material type;
            // The cache is used only when it exists and reports known data, and the live world is
            // read otherwise.
            if (data.getWorldCache() != null && data.getWorldCache().hasKnownData()) {
                LayeredBlockView worldCache = data.getWorldCache();
                type = worldCache.getBlockType(blockX, blockY, blockZ);
            } else {
                type = originWorld.getBlockAt(blockX, blockY, blockZ).getType();
            }

            if (isCollidable(type)) {
                // Clamped at zero so that an origin level with or below the block top reports
                // contact. For example, origin 65.0 above a full block at blockY 63 (top 64.0)
                // gives a gap of 1.0.
                return Math.max(0.0, originY - getBlockTop(data, type, blockX, blockY, blockZ));
            }
        }
        // No collidable block found within the search range
        return Double.longBitsToDouble(0x8cd290254e8e325eL ^ 0xcc8a50254e8e325eL);
    }

    /**
     * Determines whether a material is a collidable block. Air, water, lava and
     * barrier are never collidable; materials not matched by name fall back to
     * {@link Material#isSolid()}.
     *
     * @param type The material
     * @return true if the material has a collision box, false otherwise.
     */
    private boolean isCollidable(Material type) {
        // The exclusions run before the checks that return true, so a name that contains both an
        // excluded fragment and an included one is treated as not collidable.
        if (type == Material.AIR || type == Material.WATER
                || type == Material.LAVA || type == Material.BARRIER) {
            return false;
        }
        String typeName = type.name();
        if (typeName.contains(encodedMessages[31])) {
            return false;
        }
        if (typeName.contains(encodedMessages[32]) || type == Material.COBWEB) {
            return false;
        }
        if (type == Material.SNOW || type == Material.LILY_PAD || type == Material.SCAFFOLDING) {
            return true;
        }
        if (typeName.contains(encodedMessages[30])) {
            return true;
        }
        return type.isSolid();
    }

    /**
     * Gets the real collision top of a block, preferring the world cache's
     * collision box when available.
     *
     * @param data Player data holding the optional world cache.
     * @param type The block type
     * @param blockX Block X position
     * @param blockY Block Y position
     * @param blockZ Block Z position
     * @return The Y-coordinate of the block's top surface
     */
    private double getBlockTop(PlayerData data, Material type, int blockX, int blockY, int blockZ) {
        // Unlike findSolidBelow, this method tolerates a null data argument and then uses the
        // material heights.
        if (data != null && data.getWorldCache() != null && data.getWorldCache().hasKnownData()) {
            LayeredBlockView worldCache = data.getWorldCache();
            double[] collisionBox = worldCache.getCollisionBox(blockX, blockY, blockZ);
            // The cached box is used only if it has at least five entries and its index-4 value
            // lies above blockY plus a fixed threshold.
            if (collisionBox != null && collisionBox.length >= 5
                    && collisionBox[4] > blockY + Double.longBitsToDouble(0x65c9f699031340a6L ^ 0x5a4d8c7844bd54ddL)) {
                return collisionBox[4];
            }
        }
        return getBlockTopHeight(type, blockY);
    }

    private double getBlockTopHeight(Material type, int blockY) {
        String typeName = type.name();
        // A NaN from knownPartialTop means there is no known height, so the name-based checks
        // below decide instead.
        double partial = BlockSupport.knownPartialTop(type);
        if (!Double.isNaN(partial)) {
            return blockY + partial;
        }

        // The first branch that matches wins, so the order of these checks sets the height for
        // names that match several fragments.
        if (typeName.contains(encodedMessages[33])
                || typeName.endsWith(encodedMessages[34])
                || typeName.contains(encodedMessages[35])) {
            return blockY + Double.longBitsToDouble(0xe55ecd6e9ebbd4bbL ^ 0xdaa6cd6e9ebbd4bbL);
        }

        if (typeName.contains(encodedMessages[30])
                || type == Material.SNOW
                || type == Material.LILY_PAD) {
            return blockY + Double.longBitsToDouble(0xabfe7b6316bce72eL ^ 0x943e7b6316bce72eL);
        }

        if (typeName.contains(encodedMessages[24])
                || typeName.contains(encodedMessages[23])) {
            return blockY + Double.longBitsToDouble(0x98b7a75ea8066981L ^ 0xa759a75ea8066981L);
        }

        if (type == Material.SOUL_SAND
                || type == Material.HONEY_BLOCK
                || typeName.contains(encodedMessages[29])) {
            return blockY + Double.longBitsToDouble(0x8480de9a16578b65L ^ 0xbb6cde9a16578b65L);
        }

        if (matchesNameSuffix(type)) {
            return blockY + Double.longBitsToDouble(0x6cc1eb47eb47b105L ^ 0x5323eb47eb47b105L);
        }

        // Any other material is treated as full height: blockY 63 gives a top of 64.0.
        return blockY + 1.0;
    }

/*
 * Detects players who take no fall damage, or too little, by comparing each fall-damage event with
 * an estimate. onEntityDamage first drops players and situations where damage can legitimately
 * differ. It then takes the largest of three tracked fall distances and estimates damage through
 * calculateFallDamage, applyBlockDamageFactor and reduceDamage, in that order. The per-player
 * FallTracker counts violations across events, and PlayerData's falling state is reset on most
 * exits so the next fall starts fresh.
 */
	/**
	 * Compares the fall damage a player actually takes with the damage expected from the
	 * tracked fall distance and the landing block, and alerts when it is missing or too low.
	 */
	@EventHandler
	public void onEntityDamage(EntityDamageEvent event) {
		if (!plugin.isAnticheatEnabled()) return;
		if (!isNoFallEnabled()) return;
		if (!(event.getEntity() instanceof Player)) return;
		if (event.getCause() != EntityDamageEvent.DamageCause.FALL) return;
		// Exempt players are not checked.
		if (event.getEntity() instanceof Player && isFallDamageDisabled((Player) event.getEntity())) return;
        Player player = (Player) event.getEntity();
        
		if (!PlayerStates.isSurvival(player))
            return;
		PlayerData data = plugin.getData(player);
		if (data == null) return;
		FallTracker tracker = trackers.get(player.getUniqueId());
		if (tracker == null)
			return;

		// Runs before the exemption and environment returns, so the tracker sees every survival
		// fall-damage event, including exempt ones.
		tracker.markFallDamage();

		if (!data.isVelocityExempt() && !data.isTeleportExempt()) {
			// no velocity/teleport exempt
		} else {
			// Exempt from velocity/teleport: only reset the falling state.
			data.resetFallingTicks();
			return;
		}
		if (hasFloatEffect(player)) return;
		if (isHoldingMace(player)) return;

		// elytra handling
		ItemStack chestplate = player.getInventory().getChestplate();
		// Matches by substring of the chestplate's material name rather than by an exact Material.
		boolean hasElytra = chestplate != null && chestplate.getType().name().contains(STRINGS[0]);

		if (hasElytra || player.isGliding() || player.isRiptiding()) {
			return;
		}

		// Environment detection check
		if (isInSpecialEnvironment(player) || isNearSpecialBlock(player.getLocation()) || isInCobweb(player.getLocation())) {
			return;
		}

		// Use the largest of the client and server-tracked fall distances.
		double actualFallDistance = player.getFallDistance();
		double serverFallDistance = data.getServerFallDistance();
		// The largest value wins. For example, client 2.0, server 6.0 and last completed 4.0 give
		// 6.0, so a low client-reported distance cannot hide a fall.
		actualFallDistance = Math.max(actualFallDistance, Math.max(serverFallDistance, data.getLastCompletedFallDistance()));
		if (actualFallDistance < Double.longBitsToDouble(0x400C000000000000L)) {
			// Short falls are not checked.
			data.resetFallingTicks();
			return;
		}

		double theoreticalDamage = calculateFallDamage(actualFallDistance);
		theoreticalDamage = applyBlockDamageFactor(player, theoreticalDamage);
		theoreticalDamage = reduceDamage(player, theoreticalDamage);
		double actualDamage = event.getDamage();
		// Reset before any alert, so every landing that reaches this point clears the state, even
		// when it returns without flagging.
		data.resetFallingTicks();

		// Avoid sub-meaningful damage flags.
		if (theoreticalDamage < Double.longBitsToDouble(0x3ff0000000000000L))
			return;

		// No damage at all after a long fall.
		if (actualFallDistance >= Double.longBitsToDouble(0x401C000000000000L) &&
				theoreticalDamage >= Double.longBitsToDouble(0x4010000000000000L) &&
				actualDamage == Double.longBitsToDouble(0x0000000000000000L)) {
			this.plugin.sendAlert(player, STRINGS[1], String.format(STRINGS[36], actualFallDistance, theoreticalDamage), null);
			return;
		}

		// No damage although some was expected.
		if (theoreticalDamage > Double.longBitsToDouble(0x3ff8000000000000L) &&
				actualDamage == Double.longBitsToDouble(0x0000000000000000L)) {
			// Counted on every zero-damage case past this threshold, even when neither branch
			// below sends an alert.
			tracker.recordViolation();
			if (actualFallDistance >= Double.longBitsToDouble(0x4014000000000000L)
					&& theoreticalDamage >= Double.longBitsToDouble(0x4000000000000000L)) {
				this.plugin.sendAlert(player, STRINGS[1],
						String.format(STRINGS[37], actualFallDistance, theoreticalDamage), null);
			} else if (tracker.getViolationCount() >= 1
					&& actualFallDistance >= Double.longBitsToDouble(0x4010000000000000L)) {
							this.plugin.sendAlert(player, STRINGS[1],
								String.format(STRINGS[38], actualFallDistance, theoreticalDamage, tracker.getViolationCount()), null);
			}
		}

		// Damage reduced far below the expected value.
		if (theoreticalDamage > Double.longBitsToDouble(0x4004000000000000L)) {
			double minExpected = theoreticalDamage * Double.longBitsToDouble(0x3fe0000000000000L);
			if (actualDamage < minExpected) {
				// A ratio of actual to expected damage. For example, 2 of 10 gives 0.2, and the
				// lower this ratio, the higher the suspicion.
				double factor = actualDamage / theoreticalDamage;
				double suspicion = Double.longBitsToDouble(0x3ff0000000000000L) - factor;
				if (suspicion > Double.longBitsToDouble(0x3fe6666666666666L) &&
						actualFallDistance >= Double.longBitsToDouble(0x4012000000000000L)) {
					// Suspicion is scaled by a constant only for the message.
					this.plugin.sendAlert(player, STRINGS[1], String.format(STRINGS[39], actualFallDistance, suspicion * Double.longBitsToDouble(0x4059000000000000L)), null);
				}
			}

		}
	}

    private double calculateFallDamage(double fallDistance) {
        // Only whole blocks count, so 5.9 becomes 5. Math.max clamps the result at zero, so short
        // falls never yield negative damage.
        double dist = Math.floor(fallDistance);
		return Math.max(Double.longBitsToDouble(0x0000000000000000L),
				dist - Double.longBitsToDouble(0x4008000000000000L));
	}

    private double applyBlockDamageFactor(Player player, double damage) {
		Location loc = player.getLocation();
		// Assumes the player's location has a world. The block one below the feet is the landing
		// surface.
		Block block = loc.getWorld().getBlockAt(loc.getBlockX(), loc.getBlockY() - 1, loc.getBlockZ());
		Material below = block.getType();
		Material current = player.getLocation().getBlock().getType();
		// Water factor
		if (isWaterLandingType(current)) {
			return damage * Double.longBitsToDouble(0x3fe0000000000000L);
		}

		// Bounce blocks
		if (below == Material.SLIME_BLOCK) {
			return Double.longBitsToDouble(0x0000000000000000L);
		}

		// Hay bale
		if (below == Material.HAY_BLOCK) {
			return damage * Double.longBitsToDouble(0x3fc999999999999aL);
		}

		if (below == Material.HONEY_BLOCK) {
			return damage * Double.longBitsToDouble(0x3fc999999999999aL);
		}

		if (below == Material.POWDER_SNOW) {
			return Double.longBitsToDouble(0x0000000000000000L);
		}

		if (isWaterLandingType(below)) {
			return damage * Double.longBitsToDouble(0x3fe0000000000000L);
		}

		// A name substring match, tried last, so the exact materials above take priority over it.
		if (below.name().contains(STRINGS[40])) {
			return Double.longBitsToDouble(0x0000000000000000L);
		}

		return damage;
	}

/*
 * Works out how much fall damage armour enchantments remove, and whether blocks at or around a
 * player match certain materials. reduceDamage scales a damage value by the boots' Feather Falling
 * and by Protection summed over all armour. The other two methods read block materials and test
 * them against fixed constants and name fragments held in encodedMessages, returning true on the
 * first match.
 */
    /**
     * Each enchantment lowers a multiplier that starts at 1.0. Example: Feather Falling 4 removes
     * 0.64, and Protection levels totalling 4 remove 0.16, leaving 0.2, so 10 damage becomes 2.0.
     */
    private double reduceDamage(Player player, double damage) {
        // Check for Feather Falling
        double damageReduction = 1.0;
        int featherFallingLevel = 0;
        ItemStack boots = player.getInventory().getBoots();
        if (boots != null && boots.getType() != Material.AIR) {
            featherFallingLevel = boots.getEnchantmentLevel(Enchantment.FEATHER_FALLING);
        }

        int protectionLevel = 0;
        // The armour contents include the boots, so Protection on the boots counts here as well as
        // their Feather Falling above.
        for (ItemStack armor : player.getInventory().getArmorContents()) {
            if (armor != null && armor.getType() != Material.AIR) {
                protectionLevel += armor.getEnchantmentLevel(Enchantment.PROTECTION);
            }
        }
        if (featherFallingLevel > 0) {
            damageReduction -= Math.min(0.8, featherFallingLevel * 0.16);
        }
        if (protectionLevel > 0) {
            damageReduction -= Math.min(0.4, protectionLevel * 0.04);
        }
        // With both caps reached, 1 - 0.8 - 0.4 = -0.2, so this clamp holds the total reduction at
        // the game's 80% cap and keeps a fifth of the damage.
        damageReduction = Math.max(0.2, damageReduction);
        return damage * damageReduction;
    }
    private static boolean matchesNameSuffix(Material mat) {
        // Returns false for null; otherwise it tests the ending of the material's enum constant
        // name.
        return mat != null && mat.name().endsWith(encodedMessages[41]);
    }

    private boolean isInSpecialEnvironment(Player player) {
        Location loc = player.getLocation();
        
        // Check if in water or lava.
        Material block = loc.getBlock().getType();
        Material entireBlock = loc.getWorld().getBlockAt(
            loc.getBlockX(),
            loc.getBlockY() - 1,
            loc.getBlockZ()
        ).getType();

        // Block below the player's feet
        Material aboveBlock = entireBlock;
        
        if (block == Material.WATER || block == Material.LAVA) {
            return true;
        }
        
        if (block == Material.COBWEB || block == Material.POWDER_SNOW) {
            return true;
        }

        // These substring tests on the constant name match whole groups of materials that share a
        // name fragment.
        String type = block.name();
        if (matchesNameSuffix(block) || type.contains(encodedMessages[42]) || type.contains(encodedMessages[43])) {
            return true;
        }
        if (type.contains(encodedMessages[40])) {
            return true;
        }
        // aboveBlock holds the same material as entireBlock, the block one below the player's
        // block position, so these checks look under the feet.
        if (aboveBlock == Material.SLIME_BLOCK || aboveBlock == Material.HONEY_BLOCK ||
            aboveBlock == Material.HAY_BLOCK || matchesNameSuffix(aboveBlock)) {
            return true;
        }
        return false;
    }
    
    private boolean isNearSpecialBlock(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;

        // Samples a 3 by 3 horizontal grid of offsets with heights stepping by 0.4 from -0.2,
        // which covers from just below the feet to about head height.
        for (double x = -0.45; x <= 0.45; x += 0.45) {
            for (double z = -0.45; z <= 0.45; z += 0.45) {
                for (double y = -0.2; y <= 1.8; y += 0.4) {
                    Block b = loc.clone().add(x, y, z).getBlock();
                    Material mat = b.getType();
                    String type = mat.name();

                    if (type.contains(encodedMessages[43])) return true;
                    if (type.contains(encodedMessages[42])) return true;
                    if (type.contains(encodedMessages[44]) || type.contains(encodedMessages[45])) {
                        return true;
                    }
                    if (type.contains(encodedMessages[46])) return true;
                    if (type.contains(encodedMessages[47]) || type.contains(encodedMessages[40])) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

/*
 * Raises a fall alert when a player enters a vehicle while the server-tracked fall distance and
 * falling-tick count are both large, unless one of many exemptions applies. Those exemptions cover
 * flight, gliding, swimming, teleports, knockback, recent damage and unstable connections.
 * shouldSkipFallCheck wraps isFlightOrGlideExempt and adds the damage and latency rules. The other
 * helpers test boot enchantments, liquids or climbables below a point, boats, and a pending
 * landing held on a FallTracker. Every timing rule compares System.currentTimeMillis with
 * timestamps stored in PlayerData, so those timestamps must use the same millisecond clock.
 */
    private boolean isHoldingMace(Player player) {
        Material mace;
        Material type;
        try {
            // The material is looked up by name at runtime, so a server without it makes valueOf
            // throw and the method returns false.
            mace = Material.valueOf(encodedMessages[48]);
            type = player.getInventory().getItemInMainHand().getType();
        }
        catch (IllegalArgumentException ignored) {
            // the material does not exist on this server version
            return false;
        }
        return type == mace;
    }

    @EventHandler
    public void onVehicleEnter(VehicleEnterEvent event) {
        // The cheap global and per-check switches come first, so disabled checks never touch
        // player data.
        if (!this.plugin.isAnticheatEnabled()) {
            return;
        }
        if (!this.isNoFallEnabled()) {
            return;
        }
        if (!(event.getEntered() instanceof Player)) {
            return;
        }
        Player player = (Player) event.getEntered();
        if (!PlayerStates.isSurvival(player)) {
            return;
        }
        Main main = this.plugin;
        PlayerData data = main.getData(player);
        if (data == null) {
            return;
        }
        // Exemptions are tested before the distance thresholds, so any single exemption suppresses
        // the alert whatever the fall.
        if (this.shouldSkipFallCheck(player, data)) {
            return;
        }
        // Both thresholds must hold. For example, 5.0 blocks over 7 ticks alerts, but 5.0 blocks
        // over 5 ticks or 4.0 blocks over 10 ticks does not.
        if (data.getServerFallDistance() < 4.5) {
            return;
        }
        if (data.getFallingTicks() < 6) {
            return;
        }
        this.plugin.sendAlert(player, encodedMessages[1], String.format(encodedMessages[49], data.getServerFallDistance(), data.getFallingTicks()), null);
    }

    // Flags a pending landing that produced no fall damage once 220 ms have passed.
    private void checkPendingLanding(Player player, PlayerData data, FallTracker tracker) {
        if (!tracker.hasPendingLand()) {
            return;
        }
        long nowTime = System.currentTimeMillis();
        // The wait gives a damage event for the same landing time to set sawFallDamage before the
        // landing is judged. A landing stored at t=1000 is judged on the first call at or after
        // t=1220.
        if (nowTime - tracker.getPendingLandAt() < 220L) {
            return;
        }
        if (!tracker.sawFallDamage()) {
            // Only falls of at least 3.8 blocks that feather falling does not excuse add 2.5 to
            // the buffer and alert.
            if (tracker.getPendingFall() >= 3.8 && !this.isFeatherFallExempt(player, tracker.getPendingFall())) {
                data.incrementBuffer(encodedMessages[1], 2.5);
                this.plugin.sendAlert(player, encodedMessages[1], String.format(encodedMessages[50], tracker.getPendingFall(), tracker.pendingClaimedGround()), null);
            }
        }
        // This runs on every path past the wait, so each landing is judged once whether or not it
        // was flagged.
        tracker.clearPendingLand();
    }

    private boolean isFeatherFallExempt(Player player, double fall) {
        ItemStack boots = player.getInventory().getBoots();
        // Missing boots or an air slot count as level 0, which never exempts.
        int featherLevel = boots == null || boots.getType() == Material.AIR ? 0 : boots.getEnchantmentLevel(Enchantment.FEATHER_FALLING);
        if (featherLevel <= 0) {
            return false;
        }
        // With level 2, a 7.0 fall is exempt but 9.0 is not. Level 4 or higher stretches the limit
        // to below 12.0, so 11.0 is exempt.
        return fall < 8.0 || featherLevel >= 4 && fall < 12.0;
    }

    // Scans up to four blocks downward from the given position.
    private boolean isNearLiquidOrClimbable(Player player, PlayerData data, double x, double y, double z) {
        try {
            World world = player.getWorld();
            if (world == null) {
                return false;
            }
            int step = 0;
            while (step <= 3) {
                int blockY = (int) Math.floor(y) - step;
                // When the player's world cache has known data it is used instead of the live
                // world. A null type from the cache skips that block.
                Material type = data != null && data.getWorldCache() != null 
                    && data.getWorldCache().hasKnownData() 
                    ? data.getWorldCache().getBlockType((int) Math.floor(x), blockY, (int) Math.floor(z))
                    : world.getBlockAt((int) Math.floor(x), blockY, (int) Math.floor(z)).getType();
                if (type == null) {
                    ++step;
                    continue;
                }
                String name = type.name();
                if (type == Material.WATER) return true;
                if (type == Material.LAVA) return true;
                if (name.contains(encodedMessages[31])) return true;
                if (name.contains(encodedMessages[32]) || name.contains(encodedMessages[51])) return true;
                // The first solid block that matches nothing ends the scan, so liquid below a
                // solid floor is not counted.
                if (type.isSolid()) return false;
                ++step;
            }
            return false;
        }
        catch (Throwable error) {
            // Any lookup error is treated as not near, which leaves the fall check active.
            return false;
        }
    }

    private boolean isInVehicleOrNearBoat(Player player, double x, double y, double z) {
        if (player == null) {
            return false;
        }
        try {
            if (PlayerStates.inVehicle(player)) {
                Entity vehicle = PlayerStates.vehicle(player);
                if (vehicle != null) {
                    String type = vehicle.getType().name();
                    if (type.contains(encodedMessages[52])) return true;
                    if (type.contains(encodedMessages[53])) return true;
                    if (type.contains(encodedMessages[54])) return true;
                }
            }
            PlayerData data = this.plugin.getData(player);
            // An exit within the last 3000 ms counts as being in a vehicle.
            if (data != null && System.currentTimeMillis() - data.getLastVehicleExitTime() < 3000L) return true;
            return BoatProximity.isNearBoat(player, data, x, y, z);
        }
        catch (Throwable error) {
            return false;
        }
    }

    private boolean isFlightOrGlideExempt(Player player, PlayerData data) {
        if (player.isFlying() && player.getAllowFlight()) {
            return true;
        }
        ItemStack chest = player.getInventory().getChestplate();
        boolean hasElytra = chest != null && chest.getType().name().contains(encodedMessages[0]);
        long now = System.currentTimeMillis();
        // Wearing a matching chestplate exempts the player even when not gliding.
        if (hasElytra || player.isGliding()) return true;
        // Gliding and elytra landings each exempt for 3000 ms afterwards.
        if (now - data.getLastGlideTime() < 3000L) return true;
        if (now - data.getElytraLandingTime() < 3000L) return true;
        if (player.isSwimming()) return true;
        if (player.isRiptiding() || player.isClimbing() || PlayerStates.inVehicle(player)) return true;
        if (this.hasFloatEffect(player)) return true;
        if (data.isTeleportExempt()) return true;
        if (data.getTimeSinceExternalTeleport() < 2000L) return true;
        if (data.isVelocityExempt()) return true;
        if (data.hasRecentExplosionVelocity()) return true;
        return now - data.getLastVehicleExitTime() < 5000L;
    }

    private boolean shouldSkipFallCheck(Player player, PlayerData data) {
        if (this.isFlightOrGlideExempt(player, data)) {
            return true;
        }
        if (data.wasRecentlyDamaged()) return true;
        // Mobile or lag-spiking players are always skipped. Other players are skipped when ping
        // variance is above 65 or ping is above 300.
        if (!data.isMobile()) if (!data.isLagSpiking()) {
            if (data.getPingVariance() > 65.0) return true;
            return player.getPing() > 300;
        }
        return true;
    }

/*
 * Tracks per-player fall state for a no-fall check and decides whether that check applies.
 * Trackers live in a concurrent map keyed by player UUID: cleanup drops one, while resetTracker
 * zeroes an existing one in place and never creates one. Each FallTracker holds landing counters,
 * in-air counters and a pending-landing record that is armed on landing and cleared when fall
 * damage is seen or when cleared explicitly. The gating helpers consult the plugin's check
 * settings, the client's protocol profile and the world's fall-damage game rule.
 */
    /**
     * Shared by all players and threads: once the typed game-rule lookup throws, this is set and
     * stays set, so every later call goes straight to the lookup by name.
     */
    private static volatile boolean GR_DISABLED = false;

    private boolean isLegacyClient(Player player, PlayerData data) {
        // The old-combat-mechanics flag wins first; without it, a missing protocol adapter means
        // not legacy, and otherwise the adapter's profile decides.
        if (data != null && data.hasOldCombatMechanics()) {
            return true;
        }
        if (plugin.getProtocolVersionAdapter() == null) {
            return false;
        }
        return plugin.getProtocolVersionAdapter().getProfile(player, data).legacy;
    }

    private boolean isFallDamageDisabled(Player player) {
        if (player == null || player.getWorld() == null) {
            return false;
        }
        if (!GR_DISABLED) {
            try {
                Boolean fallDamage = player.getWorld().getGameRuleValue(GameRule.FALL_DAMAGE);
                // The typed lookup returns true only when the rule is explicitly false; an enabled
                // or null rule still falls through to the name lookup below.
                if (fallDamage != null && !fallDamage) {
                    return true;
                }
            } catch (Throwable ignored) {
                GR_DISABLED = true;
            }
        }
        // Fallback: look up the game rule by its name.
        try {
            World world = player.getWorld();
            String enabled = world.getGameRuleValue(encodedMessages[55]);
            // The rule value comes back as a string and yields true only on a case-insensitive
            // match with entry 56; any exception here yields false.
            return enabled != null && enabled.equalsIgnoreCase(encodedMessages[56]);
        } catch (Throwable ignored) {
            return false;
        }
    }

    boolean isNoFallEnabled() {
        // True when either of two check names (entries 57 and 59) is enabled under the same second
        // key and the legacy movement heuristics are also on.
        return (plugin.isCheckEnabled(encodedMessages[57], encodedMessages[58])
                || plugin.isCheckEnabled(encodedMessages[59], encodedMessages[58]))
                && MovementHeuristics.legacyMovementHeuristicsEnabled(plugin);
    }

    public void cleanup(UUID playerId) {
        trackers.remove(playerId);
    }

    /** Clears the tracked fall distance and all counters for a player. */
    public void resetTracker(UUID uuid) {
        if (uuid == null) {
            return;
        }
        FallTracker tracker = trackers.get(uuid);
        if (tracker != null) {
            // reset() leaves fallDistance alone, so it is zeroed here first; a player without a
            // tracker is left untouched rather than given one.
            tracker.fallDistance = 0.0D;
            tracker.reset();
        }
    }

    /** Decodes a Base64 string and XORs it with a fixed 16-byte LCG keystream. */
    private static byte[] decodeXor(String value) {
        // Base64 decoding runs first, and the XOR then rewrites the decoded bytes in place.
        byte[] data = Base64.getDecoder().decode(value);
        int dataLen = data.length;
        byte[] key = new byte[16];
        int seed = -1676216480;
        for (int i = 0; i < key.length; i++) {
            // Each step of the linear congruential generator keeps only its top eight bits, so the
            // fixed seed always yields the same 16 key bytes.
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < dataLen; i++) {
            // The key repeats every 16 bytes, so index 16 is XORed with key[0] again, index 17
            // with key[1], and so on.
            data[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return data;
    }

    /** Levitation and slow falling float the player, so the fall rules do not apply. */
    private boolean hasFloatEffect(Player player) {
        return player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.hasPotionEffect(PotionEffectType.SLOW_FALLING);
    }

    /** A cobweb in the feet block or the block above it, where the body is. */
    private boolean isInCobweb(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        return BlockUtils.isCobwebAt(loc) || BlockUtils.isCobwebAt(loc.clone().add(0.0, 1.0, 0.0));
    }

    /**
     * True when the player's feet or body, at any footprint point (directionOffsets) from just
     * below the feet to the head, touch a block that cancels or softens a fall: a liquid, a web,
     * a climbable block, powder snow, a berry bush, or slime, honey or hay.
     */
    private boolean touchesHazardBlock(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        double[] heights = { -0.1, 0.0, 1.0, 1.7 };
        for (double[] off : directionOffsets) {
            for (double dy : heights) {
                Material type = loc.clone().add(off[0], dy, off[1]).getBlock().getType();
                if (BlockUtils.isLiquid(type) || type == Material.COBWEB || type == Material.POWDER_SNOW
                        || type == Material.SWEET_BERRY_BUSH || type == Material.LADDER || type == Material.VINE
                        || type == Material.SCAFFOLDING || type == Material.TWISTING_VINES
                        || type == Material.TWISTING_VINES_PLANT || type == Material.WEEPING_VINES
                        || type == Material.WEEPING_VINES_PLANT || type == Material.CAVE_VINES
                        || type == Material.CAVE_VINES_PLANT || type == Material.SLIME_BLOCK
                        || type == Material.HONEY_BLOCK || type == Material.HAY_BLOCK) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the feet stand inside a block that fills only the lower part of its cell (a
     * slab, carpet, snow layer and the like), within 0.05 of its top: the player rests on that
     * partial block although the block below the feet may be air.
     */
    private boolean isInPassableBlock(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        Block block = loc.getBlock();
        if (block.isPassable() || block.isLiquid()) return false;
        BoundingBox box = block.getBoundingBox();
        double height = box.getMaxY() - block.getY();
        if (height <= 0.0 || height >= 1.0) return false;
        return Math.abs(loc.getY() - box.getMaxY()) <= 0.05;
    }

    /**
     * True when the player's world view holds data but does not know the feet block or the one
     * under it, so the client may see ground the server cannot judge. Without cache data the
     * live world is read elsewhere, so that counts as known, as in isGroundUnknown.
     */
    private boolean isWorldUnknown(PlayerData data, double x, double y, double z) {
        LayeredBlockView world = data.getWorldCache();
        if (world == null || !world.hasKnownData()) return false;
        int bx = (int) Math.floor(x);
        int by = (int) Math.floor(y);
        int bz = (int) Math.floor(z);
        return !world.isKnown(bx, by, bz) || !world.isKnown(bx, by - 1, bz);
    }

    /**
     * True when a solid block lies directly under the feet at any footprint point
     * (directionOffsets), read from the world cache when it has data and from the live world
     * otherwise.
     */
    private boolean hasBlockBelowFeet(PlayerData data, double x, double y, double z) {
        LayeredBlockView cache = data.getWorldCache();
        boolean cached = cache != null && cache.hasKnownData();
        Player player = data.getPlayer();
        World world = player != null ? player.getWorld() : null;
        if (!cached && world == null) return false;
        // The 0.001 tolerance makes feet resting exactly on a block top test that block.
        int by = (int) Math.floor(y - 0.001);
        for (double[] off : directionOffsets) {
            int bx = (int) Math.floor(x + off[0]);
            int bz = (int) Math.floor(z + off[1]);
            Material type = cached ? cache.getBlockType(bx, by, bz) : world.getBlockAt(bx, by, bz).getType();
            if (type != null && type.isSolid()) return true;
        }
        return false;
    }

    /**
     * Water and the blocks that only exist in water (bubble columns, kelp, seagrass): a landing
     * in them softens the fall.
     */
    private boolean isWaterLandingType(Material type) {
        return type != Material.LAVA && BlockUtils.isLiquid(type);
    }

    /**
     * Mutable per-player state with no locking of its own; counters only grow through the record
     * methods and fall back through decay or the reset methods.
     */
    private static class FallTracker {
        private int violations = 0;
        private int fallMismatches = 0;
        private int spoofedGround = 0;
        private int silentLand = 0;
        private int airGroundSpoof = 0;
        private int statusGround = 0;
        private int microHops = 0;
        private int forceJumps = 0;
        private int clipLand = 0;
        private int blinkBursts = 0;
        private int groundTicks = 0;
        private int hoverTicks = 0;
        private long groundSince = 0L;
        private long airSince = 0L;
        private long landSince = 0L;
        private int airTicks = 0;
        private long groundTime = 0L;
        private double speedSample = 0.0;

        private boolean wasOnGround = false;
        private double fallDistance = 0.0;
        private double lastY = 0.0;
        private double lastVelocity = 0.0;
        private double peakHeight = 0.0;
        private boolean inAir = false;
        private double landingY = 0.0;
        private boolean onGroundLastTick = false;
        private long lastLandTime = 0L;
        private long lastAirTime = 0L;
        private double pendingFall = 0.0;
        private long pendingLandAt = 0L;
        private boolean pendingClaimedGround = false;
        private boolean sawFallDamage = false;
        /** Fall distance of the move-event path; an exempt move clears it with the tracker. */
        private double trackedFallDistance = 0.0;
        /** Block-aligned landings without a ground claim, counted within 20 s windows. */
        private int noGroundCount = 0;
        private long lastNoGroundTime = 0L;

        void recordViolation() {
            violations++;
        }

        void recordFallMismatch() {
            fallMismatches++;
        }

        int getFallMismatchCount() {
            return fallMismatches;
        }

        void recordSpoofedGround() {
            spoofedGround++;
        }

        int getSpoofedGroundCount() {
            return spoofedGround;
        }

        void recordSilentLand() {
            silentLand++;
        }

        int getSilentLandCount() {
            return silentLand;
        }

        void recordAirGroundSpoof() {
            airGroundSpoof++;
        }

        int getAirGroundSpoofCount() {
            return airGroundSpoof;
        }

        void recordStatusGround() {
            statusGround++;
        }

        int getStatusGroundCount() {
            return statusGround;
        }

        void recordMicroHop() {
            microHops++;
        }

        int getMicroHopCount() {
            return microHops;
        }

        void recordForceJump() {
            forceJumps++;
        }

        void recordClipLand() {
            clipLand++;
        }

        int getClipLandCount() {
            return clipLand;
        }

        void recordBlinkBurst() {
            blinkBursts++;
        }

        int getBlinkBurstCount() {
            return blinkBursts;
        }

        void armPendingLand(double fall, long now, boolean claimedGround) {
            pendingFall = fall;
            pendingLandAt = now;
            pendingClaimedGround = claimedGround;
            // Arming also clears sawFallDamage, so damage seen before this landing does not count
            // toward it.
            sawFallDamage = false;
        }

        boolean hasPendingLand() {
            // A timestamp above zero is the only sign of a pending landing, so arming with now
            // equal to zero leaves nothing pending.
            return pendingLandAt > 0L;
        }

        long getPendingLandAt() {
            return pendingLandAt;
        }

        double getPendingFall() {
            return pendingFall;
        }

        boolean pendingClaimedGround() {
            return pendingClaimedGround;
        }

        void markFallDamage() {
            sawFallDamage = true;
            // Disarms the landing but keeps pendingFall, unlike clearPendingLand, so the fall
            // amount stays readable afterwards.
            pendingLandAt = 0L;
        }

        boolean sawFallDamage() {
            return sawFallDamage;
        }

        void clearPendingLand() {
            pendingLandAt = 0L;
            pendingFall = 0.0D;
            pendingClaimedGround = false;
        }

        void decayLandingFlags() {
            // Each call lowers both counters by one with a floor at zero; silentLand is never
            // decayed here.
            if (fallMismatches > 0) {
                fallMismatches--;
            }
            if (spoofedGround > 0) {
                spoofedGround--;
            }
        }

        void resetLandingFlags() {
            fallMismatches = 0;
            spoofedGround = 0;
            silentLand = 0;
        }

        void resetAirFlags() {
            airGroundSpoof = 0;
            statusGround = 0;
            microHops = 0;
            forceJumps = 0;
            clipLand = 0;
            blinkBursts = 0;
            // Besides the counters this clears wasOnGround and the tick counts, but keeps
            // timestamps, positions and fall distance.
            wasOnGround = false;
            airTicks = 0;
            groundTicks = 0;
            hoverTicks = 0;
        }

        void reset() {
            // Violations are cleared only here, and clearPendingLand leaves sawFallDamage set, so
            // it is cleared separately.
            resetLandingFlags();
            resetAirFlags();
            clearPendingLand();
            sawFallDamage = false;
            violations = 0;
        }

        int getViolationCount() {
            return violations;
        }
    }
}
