// Stand-in server (stubs/): the server's end of one player's connection: how it handles the client's packets.
package standin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.PacketEventsAPI;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClickWindow;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientEntityAction;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientHeldItemChange;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientKeepAlive;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerBlockPlacement;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerInput;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientTeleportConfirm;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientUseItem;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientVehicleMove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBlockChange;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityEffect;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerKeepAlive;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerPositionAndLook;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerRemoveEntityEffect;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerInputEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.event.vehicle.VehicleMoveEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * The server's end of a player's connection. A packet from the client passes the PacketEvents receive listeners when
 * it arrives; the packets that got through are then handled in order on the main thread, as a real server's game
 * packet listener does: moves (PlayerMoveEvent, ignored while a teleport waits for its confirmation), vehicle moves,
 * input, sprint and glide toggles, swings, attacks, mounting, digging, placing, opening containers, slot changes,
 * item use, window clicks and closes.
 */
final class StandinConnection {
    /** Ticks between keep-alives (15 seconds). */
    private static final int KEEP_ALIVE_TICKS = 300;
    /** Ticks an item is used before it is eaten. */
    private static final int EAT_TICKS = 32;
    private final StandinServer server;
    private final StandinNetwork network;
    private final StandinPlayer player;
    private final User user;
    private final StandinClient client;
    /** Packets that got through the receive listeners and wait for the server; main thread only. */
    private final Queue<Object> accepted = new ArrayDeque<>();
    private final Set<Long> chunks = new HashSet<>();
    private final Map<PotionEffectType, Integer> effectsSent = new HashMap<>();
    private int teleportId;
    private int awaitingTeleport;
    /** Where the last teleport put the player while it waits for the client's confirmation; null when none waits. */
    private Location awaitingLocation;
    private long awaitingTick;
    /** Where the player was at the last PlayerMoveEvent (or teleport): the event's from. */
    private Location lastEvent;
    private StandinInput lastInput = StandinInput.NONE;
    private long keepAliveId;
    private long keepAliveTick;
    private long keepAliveNanos;
    private boolean keepAlivePending;
    private int latency;
    private Vector3i digging;
    private long digStart;
    private int useTicks;

    StandinConnection(StandinServer server, StandinNetwork network, StandinPlayer player, User user) {
        this.server = server;
        this.network = network;
        this.player = player;
        this.user = user;
        this.client = new StandinClient(server, player, this);
        this.lastEvent = player.getLocation();
        this.keepAliveTick = network.ticks();
    }

    StandinPlayer player() {
        return player;
    }

    StandinClient client() {
        return client;
    }

    Set<Long> chunks() {
        return chunks;
    }

    boolean hasChunk(int cx, int cz) {
        return chunks.contains(StandinWorld.chunkKey(cx, cz));
    }

    private StandinWorld world() {
        return (StandinWorld) player.getWorld();
    }

    /** A packet from the client reaches the receive listeners; unless one cancels it, the server handles it next. */
    void receive(PacketWrapper<?> packet) {
        PacketEventsAPI api = PacketEvents.getAPI();
        if (api == null || api.getEventManager().callEvent(new PacketReceiveEvent(user, player, packet))) {
            accepted.add(packet);
        }
    }

    /** A packet of the configuration phase, before the server has a player object for the connection. */
    void configure(PacketWrapper<?> packet) {
        PacketEventsAPI api = PacketEvents.getAPI();
        if (api != null) {
            api.getEventManager().callEvent(new PacketReceiveEvent(user, null, packet));
        }
    }

    /** A packet whose content nobody reads, known by its type. */
    void receive(PacketTypeCommon type) {
        PacketEventsAPI api = PacketEvents.getAPI();
        if (api == null || api.getEventManager().callEvent(new PacketReceiveEvent(user, player, type))) {
            accepted.add(type);
        }
    }

    /** Handles the accepted packets in the order they came; a player who is gone handles none. */
    void process() {
        Object packet;
        while ((packet = accepted.poll()) != null) {
            if (!player.isOnline()) {
                accepted.clear();
                return;
            }
            handle(packet);
        }
    }

    private void handle(Object packet) {
        if (packet instanceof WrapperPlayClientPlayerFlying f) {
            move(f);
        } else if (packet instanceof WrapperPlayClientTeleportConfirm t) {
            if (awaitingLocation != null && t.getTeleportId() == awaitingTeleport) {
                awaitingLocation = null;
            }
        } else if (packet instanceof WrapperPlayClientKeepAlive k) {
            keepAlive(k.getId());
        } else if (packet instanceof WrapperPlayClientPlayerInput i) {
            input(new StandinInput(i.isForward(), i.isBackward(), i.isLeft(), i.isRight(), i.isShift(), i.isSprint()));
        } else if (packet instanceof WrapperPlayClientEntityAction a) {
            entityAction(a.getAction());
        } else if (packet instanceof WrapperPlayClientInteractEntity i) {
            interact(i);
        } else if (packet instanceof WrapperPlayClientVehicleMove v) {
            vehicleMove(v);
        } else if (packet instanceof WrapperPlayClientPlayerDigging d) {
            dig(d);
        } else if (packet instanceof WrapperPlayClientPlayerBlockPlacement b) {
            place(b);
        } else if (packet instanceof WrapperPlayClientHeldItemChange h) {
            hold(h.getSlot());
        } else if (packet instanceof WrapperPlayClientUseItem) {
            useItem();
        } else if (packet instanceof WrapperPlayClientClickWindow c) {
            click(c);
        } else if (packet == PacketType.Play.Client.ANIMATION) {
            swing();
        } else if (packet == PacketType.Play.Client.CLOSE_WINDOW) {
            player.clientClosed();
        }
        // PONG and CLIENT_TICK_END leave nothing for the server to do.
    }

    private void call(org.bukkit.event.Event event) {
        server.getPluginManager().callEvent(event);
    }

    /** Sends a teleport the client must confirm; its moves are ignored until it does. */
    void teleport(Location to) {
        teleportId = teleportId == Integer.MAX_VALUE ? 0 : teleportId + 1;
        awaitingTeleport = teleportId;
        awaitingLocation = to.clone();
        awaitingTick = network.ticks();
        lastEvent = to.clone();
        network.send(player, new WrapperPlayServerPlayerPositionAndLook(to.getX(), to.getY(), to.getZ(), to.getYaw(),
                to.getPitch(), (byte) 0, teleportId, false));
        network.updateChunks(this);
    }

    /** Puts the player back without an event, as the server does for a cancelled move. */
    private void setBack(Location to) {
        player.place(to);
        player.setFallDistance(0);
        teleport(to);
    }

    /**
     * A movement packet: the player takes the reported position, look and ground state; a landing may hurt; a move
     * of more than 1/16 block or a turn of more than 10 degrees since the last event fires PlayerMoveEvent, and a
     * cancelled event or a changed target puts the player back or sends it there.
     */
    private void move(WrapperPlayClientPlayerFlying f) {
        if (awaitingLocation != null) {
            // A teleport that stays unconfirmed for a second is sent again.
            if (network.ticks() - awaitingTick > 20) {
                teleport(awaitingLocation);
            }
            return;
        }
        Location from = player.getLocation();
        Location to = from.clone();
        if (f.hasPositionChanged()) {
            to.setX(f.getLocation().getX());
            to.setY(f.getLocation().getY());
            to.setZ(f.getLocation().getZ());
        }
        if (f.hasRotationChanged()) {
            to.setYaw(f.getLocation().getYaw());
            to.setPitch(f.getLocation().getPitch());
        }
        float fall = player.getFallDistance() + (float) Math.max(0, from.getY() - to.getY());
        player.move(to, f.isOnGround());
        if (player.isInsideVehicle()) {
            // A passenger only turns; the real server fires no PlayerMoveEvent for it.
            return;
        }
        if (f.isOnGround() && player.isGliding()) {
            glide(false);
        }
        Location previous = lastEvent;
        double delta = previous.distanceSquared(to);
        float turn = Math.abs(previous.getYaw() - to.getYaw()) + Math.abs(previous.getPitch() - to.getPitch());
        if (delta > 1.0 / 256 || turn > 10f) {
            lastEvent = to.clone();
            PlayerMoveEvent e = new PlayerMoveEvent(player, previous.clone(), to.clone());
            call(e);
            if (e.isCancelled()) {
                setBack(previous);
                return;
            }
            if (!to.equals(e.getTo())) {
                player.teleport(e.getTo(), PlayerTeleportEvent.TeleportCause.PLUGIN);
                return;
            }
        }
        if (f.isOnGround() && fall > 0) {
            land(fall);
        }
        network.updateChunks(this);
    }

    /** Fall damage: a point for each block fallen beyond the safe fall distance. */
    private void land(float fall) {
        double safe = player.getAttribute(Attribute.SAFE_FALL_DISTANCE).getValue();
        double damage = Math.ceil((fall - safe) * player.getAttribute(Attribute.FALL_DAMAGE_MULTIPLIER).getValue());
        if (damage <= 0 || player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR
                || player.isFlying() || !Boolean.TRUE.equals(world().getGameRuleValue(GameRule.FALL_DAMAGE))) {
            return;
        }
        EntityDamageEvent e = new EntityDamageEvent(player, EntityDamageEvent.DamageCause.FALL, damage);
        // As on the real server, the fall distance is reset only after the damage event.
        player.setFallDistance(fall);
        call(e);
        player.setFallDistance(0);
        if (!e.isCancelled()) {
            player.hurt(e);
            network.refresh(player);
            if (player.getHealth() <= 0) {
                die(player, player.getName() + " fell from a high place");
            }
        }
    }

    /** The vehicle the player steers moves there with its passengers, and VehicleMoveEvent fires. */
    private void vehicleMove(WrapperPlayClientVehicleMove packet) {
        if (!(player.getVehicle() instanceof StandinEntity v)) {
            return;
        }
        Location from = v.getLocation();
        Location to = new Location(world(), packet.getPosition().getX(), packet.getPosition().getY(),
                packet.getPosition().getZ(), packet.getYaw(), packet.getPitch());
        v.moveTo(to, false);
        if (v.isOnGround()) {
            v.setFallDistance(0);
        }
        if (!from.equals(to)) {
            call(new VehicleMoveEvent((Vehicle) v, from, to));
        }
        network.updateChunks(this);
    }

    /** Gets off the vehicle: VehicleExitEvent, and unless it is cancelled the player is put on top of it. */
    private void dismount() {
        StandinEntity v = (StandinEntity) player.getVehicle();
        VehicleExitEvent e = new VehicleExitEvent((Vehicle) v, player);
        call(e);
        if (e.isCancelled()) {
            return;
        }
        Location top = v.getLocation();
        top.setY(v.getBoundingBox().getMaxY());
        top.setYaw(player.getLocation().getYaw());
        top.setPitch(player.getLocation().getPitch());
        player.teleport(top, PlayerTeleportEvent.TeleportCause.UNKNOWN);
    }

    /** Starts or stops gliding: EntityToggleGlideEvent, and unless it is cancelled the player's state changes. */
    private void glide(boolean on) {
        EntityToggleGlideEvent e = new EntityToggleGlideEvent(player, on);
        call(e);
        if (!e.isCancelled()) {
            player.setGliding(on);
            network.refresh(player);
        }
    }

    /** The held keys: PlayerInputEvent when they change, PlayerToggleSneakEvent when the sneak key does. */
    private void input(StandinInput in) {
        StandinInput before = lastInput;
        lastInput = in;
        if (in.equals(before)) {
            return;
        }
        call(new PlayerInputEvent(player, in));
        player.setInput(in.withSneak(player.isSneaking()));
        if (in.isSneak() != before.isSneak()) {
            PlayerToggleSneakEvent e = new PlayerToggleSneakEvent(player, in.isSneak());
            call(e);
            if (!e.isCancelled()) {
                player.setSneaking(in.isSneak());
                network.refresh(player);
            }
            if (in.isSneak() && player.isInsideVehicle()) {
                dismount();
            }
        }
    }

    private void entityAction(WrapperPlayClientEntityAction.Action action) {
        switch (action) {
            case START_SPRINTING:
            case STOP_SPRINTING: {
                boolean on = action == WrapperPlayClientEntityAction.Action.START_SPRINTING;
                PlayerToggleSprintEvent e = new PlayerToggleSprintEvent(player, on);
                call(e);
                if (!e.isCancelled()) {
                    player.setSprinting(on);
                    network.refresh(player);
                }
                break;
            }
            case START_SNEAKING:
            case STOP_SNEAKING: {
                boolean on = action == WrapperPlayClientEntityAction.Action.START_SNEAKING;
                PlayerToggleSneakEvent e = new PlayerToggleSneakEvent(player, on);
                call(e);
                if (!e.isCancelled()) {
                    player.setSneaking(on);
                    network.refresh(player);
                }
                break;
            }
            case START_FLYING_WITH_ELYTRA: {
                ItemStack chest = player.getInventory().getChestplate();
                if (!player.isGliding() && !player.isOnGround() && !player.isInsideVehicle() && chest != null
                        && chest.getType() == Material.ELYTRA) {
                    glide(true);
                }
                break;
            }
            default:
                break;
        }
    }

    private void keepAlive(long id) {
        if (keepAlivePending && id == keepAliveId) {
            keepAlivePending = false;
            int rtt = (int) ((System.nanoTime() - keepAliveNanos) / 1_000_000L);
            latency = (latency * 3 + rtt) / 4;
            player.setPing(latency);
        }
    }

    /** One server tick: a keep-alive every 15 seconds, eating, and the potion effects the client must learn of. */
    void tick() {
        long now = network.ticks();
        if (now - keepAliveTick >= KEEP_ALIVE_TICKS && !keepAlivePending) {
            keepAliveTick = now;
            keepAliveId = System.currentTimeMillis();
            keepAliveNanos = System.nanoTime();
            keepAlivePending = true;
            network.send(player, new WrapperPlayServerKeepAlive(keepAliveId));
        }
        if (useTicks > 0 && --useTicks == 0) {
            finishEating();
        }
        syncEffects();
    }

    /** Sends the effects that began or changed level, and the ends of those that are gone. */
    void syncEffects() {
        Map<PotionEffectType, Integer> now = new HashMap<>();
        for (PotionEffect e : player.getActivePotionEffects()) {
            now.put(e.getType(), e.getAmplifier());
            Integer sent = effectsSent.get(e.getType());
            if (sent == null || sent != e.getAmplifier()) {
                network.send(player, new WrapperPlayServerEntityEffect(player.getEntityId(),
                        e.getType().getKey().toString(), e.getAmplifier(), e.getDuration()));
            }
        }
        for (PotionEffectType gone : effectsSent.keySet()) {
            if (!now.containsKey(gone)) {
                network.send(player, new WrapperPlayServerRemoveEntityEffect(player.getEntityId(),
                        gone.getKey().toString()));
            }
        }
        effectsSent.clear();
        effectsSent.putAll(now);
    }

    private ItemStack held() {
        return player.getInventory().getItemInMainHand();
    }

    /** The held item as events carry it: null for an empty hand. */
    private ItemStack heldOrNull() {
        ItemStack i = held();
        return i.getType().isAir() ? null : i;
    }

    private static double distanceSquared(Vector p, BoundingBox b) {
        double dx = Math.max(0, Math.max(b.getMinX() - p.getX(), p.getX() - b.getMaxX()));
        double dy = Math.max(0, Math.max(b.getMinY() - p.getY(), p.getY() - b.getMaxY()));
        double dz = Math.max(0, Math.max(b.getMinZ() - p.getZ(), p.getZ() - b.getMaxZ()));
        return dx * dx + dy * dy + dz * dz;
    }

    /** Whether the eyes are within the block interaction range and one block more of the block. */
    private boolean canReachBlock(int x, int y, int z) {
        double range = player.getAttribute(Attribute.BLOCK_INTERACTION_RANGE).getValue() + 1;
        return distanceSquared(player.getEyeLocation().toVector(), new BoundingBox(x, y, z, x + 1, y + 1, z + 1))
                < range * range;
    }

    /** The client shows the block as the server has it again (after a refused dig or placement). */
    private void resend(int x, int y, int z) {
        network.send(player, new WrapperPlayServerBlockChange(new Vector3i(x, y, z),
                StandinNetwork.stateId(world().dataAt(x, y, z))));
    }

    /** An arm swing: LEFT_CLICK_AIR when no block is in reach of the look, then PlayerAnimationEvent. */
    private void swing() {
        Location eye = player.getEyeLocation();
        RayTraceResult hit = world().rayTraceBlocks(eye, eye.getDirection(),
                player.getAttribute(Attribute.BLOCK_INTERACTION_RANGE).getValue(), FluidCollisionMode.NEVER, false);
        if (hit == null || hit.getHitBlock() == null) {
            call(new PlayerInteractEvent(player, Action.LEFT_CLICK_AIR, heldOrNull(), null, null, EquipmentSlot.HAND));
        }
        call(new PlayerAnimationEvent(player, PlayerAnimationType.ARM_SWING));
    }

    private StandinEntity entity(int id) {
        for (Entity e : world().getEntities()) {
            if (e.getEntityId() == id) {
                return (StandinEntity) e;
            }
        }
        return null;
    }

    /**
     * An attack or interaction; the target must be within the entity interaction range and three blocks more. A
     * player who is not sneaking gets into a vehicle used.
     */
    private void interact(WrapperPlayClientInteractEntity packet) {
        StandinEntity target = entity(packet.getEntityId());
        if (target == null || target == player) {
            return;
        }
        double range = player.getAttribute(Attribute.ENTITY_INTERACTION_RANGE).getValue() + 3;
        if (distanceSquared(player.getEyeLocation().toVector(), target.getBoundingBox()) >= range * range) {
            return;
        }
        if (packet.getAction() == WrapperPlayClientInteractEntity.InteractAction.ATTACK) {
            attack(target);
        } else if (packet.getAction() == WrapperPlayClientInteractEntity.InteractAction.INTERACT
                && target instanceof Vehicle && !player.isSneaking() && target.getPassengers().isEmpty()) {
            player.ride(target);
        }
    }

    /**
     * A melee hit: the attack damage scaled by the attack cooldown, half again for a critical hit; the attack
     * cooldown starts over; unless the target is immune from its last hit, EntityDamageByEntityEvent, and if it is
     * not cancelled the target is hurt and knocked back (further by a sprinting attacker, who stops sprinting). An end
     * crystal takes the damage event and, unless it is cancelled, explodes.
     */
    private void attack(StandinEntity target) {
        float cooldown = player.getAttackCooldown();
        double damage = player.getAttribute(Attribute.ATTACK_DAMAGE).getValue() * (0.2 + cooldown * cooldown * 0.8);
        boolean strong = cooldown > 0.9f;
        boolean sprintHit = strong && player.isSprinting();
        if (strong && player.getFallDistance() > 0 && !player.isOnGround() && !player.isClimbing()
                && !player.isInWater() && !player.hasPotionEffect(PotionEffectType.BLINDNESS)
                && !player.isInsideVehicle() && !player.isSprinting()) {
            damage *= 1.5;
        }
        player.swing();
        if (target.getType() == EntityType.END_CRYSTAL) {
            EntityDamageByEntityEvent e = new EntityDamageByEntityEvent(player, target,
                    EntityDamageEvent.DamageCause.ENTITY_ATTACK, damage);
            call(e);
            if (!e.isCancelled()) {
                explode(target);
            }
            return;
        }
        if (!(target instanceof StandinLiving living) || living.isDead()) {
            return;
        }
        if (target instanceof StandinPlayer p && (p.getGameMode() == GameMode.CREATIVE
                || p.getGameMode() == GameMode.SPECTATOR)) {
            return;
        }
        if (living.getNoDamageTicks() > living.getMaximumNoDamageTicks() / 2.0) {
            EntityDamageEvent last = living.getLastDamageCause();
            if (last == null || damage <= last.getDamage()) {
                return;
            }
        }
        EntityDamageByEntityEvent e = new EntityDamageByEntityEvent(player, target,
                EntityDamageEvent.DamageCause.ENTITY_ATTACK, damage);
        call(e);
        if (e.isCancelled()) {
            return;
        }
        living.hurt(e);
        Location at = player.getLocation();
        Location tl = target.getLocation();
        boolean ground = target.isOnGround();
        Vector v = knock(new Vector(), 0.4, at.getX() - tl.getX(), at.getZ() - tl.getZ(), ground, living);
        if (sprintHit) {
            double yaw = Math.toRadians(at.getYaw());
            v = knock(v, 0.5, Math.sin(yaw), -Math.cos(yaw), ground, living);
            player.setSprinting(false);
            network.refresh(player);
        }
        target.setVelocity(v);
        network.refresh(target);
        if (living.getHealth() <= 0) {
            die(living, living.getName() + " was slain by " + player.getName());
        }
    }

    /** A knockback of the given strength away from the direction (x, z), less the target's resistance. */
    private static Vector knock(Vector v, double strength, double x, double z, boolean onGround, StandinLiving target) {
        org.bukkit.attribute.AttributeInstance resistance = target.getAttribute(Attribute.KNOCKBACK_RESISTANCE);
        strength *= 1 - (resistance == null ? 0 : resistance.getValue());
        if (strength <= 0) {
            return v;
        }
        Vector push = new Vector(x, 0, z);
        push = push.lengthSquared() < 1.0E-8 ? new Vector() : push.normalize().multiply(strength);
        return new Vector(v.getX() / 2 - push.getX(), onGround ? Math.min(0.4, v.getY() / 2 + strength) : v.getY(),
                v.getZ() / 2 - push.getZ());
    }

    /** An end crystal explodes: it is removed and EntityExplodeEvent fires; the stand-in's blast breaks no block. */
    private void explode(StandinEntity crystal) {
        crystal.remove();
        call(new EntityExplodeEvent(crystal, crystal.getLocation(), new ArrayList<>()));
    }

    /**
     * A dying player holding a totem of undying in either hand: EntityResurrectEvent, and unless it is cancelled the
     * totem is used up and the player lives on with 1 health.
     */
    private boolean resurrect(StandinPlayer p) {
        boolean main = p.getInventory().getItemInMainHand().getType() == Material.TOTEM_OF_UNDYING;
        if (!main && p.getInventory().getItemInOffHand().getType() != Material.TOTEM_OF_UNDYING) {
            return false;
        }
        EntityResurrectEvent e = new EntityResurrectEvent(p);
        call(e);
        if (e.isCancelled()) {
            return false;
        }
        if (main) {
            p.getInventory().setItem(p.getInventory().getHeldItemSlot(), null);
        } else {
            p.getInventory().setItemInOffHand(null);
        }
        p.setHealth(1);
        network.refresh(p);
        return true;
    }

    /**
     * Death: PlayerDeathEvent for a player (it stays dead) unless a totem saves it, EntityDeathEvent and removal for
     * another entity.
     */
    private void die(StandinLiving living, String message) {
        if (living instanceof StandinPlayer p) {
            if (resurrect(p)) {
                return;
            }
            PlayerDeathEvent e = new PlayerDeathEvent(p, message);
            call(e);
            if (e.getDeathMessage() != null) {
                server.getLogger().info(e.getDeathMessage());
            }
        } else {
            call(new EntityDeathEvent(living));
            living.remove();
        }
    }

    private static BlockFace face(com.github.retrooper.packetevents.protocol.world.BlockFace face) {
        return face == null ? null : BlockFace.valueOf(face.name());
    }

    /**
     * Digging: start fires LEFT_CLICK_BLOCK and breaks at once in creative or for a block that breaks instantly;
     * finish breaks the block if the digging has lasted long enough; a refused dig shows the block again.
     */
    private void dig(WrapperPlayClientPlayerDigging packet) {
        Vector3i pos = packet.getBlockPosition();
        switch (packet.getAction()) {
            case START_DIGGING: {
                if (!canReachBlock(pos.getX(), pos.getY(), pos.getZ())) {
                    resend(pos.getX(), pos.getY(), pos.getZ());
                    return;
                }
                Block block = world().getBlockAt(pos.getX(), pos.getY(), pos.getZ());
                PlayerInteractEvent e = new PlayerInteractEvent(player, Action.LEFT_CLICK_BLOCK, heldOrNull(), block,
                        face(packet.getBlockFace()), EquipmentSlot.HAND);
                call(e);
                if (e.isCancelled()) {
                    resend(pos.getX(), pos.getY(), pos.getZ());
                    return;
                }
                Material m = block.getType();
                if (m.isAir()) {
                    return;
                }
                if (player.getGameMode() == GameMode.CREATIVE || digProgress(player, m) >= 1) {
                    destroy(pos.getX(), pos.getY(), pos.getZ());
                    return;
                }
                digging = pos;
                digStart = network.ticks();
                return;
            }
            case CANCELLED_DIGGING:
                digging = null;
                return;
            case FINISHED_DIGGING: {
                boolean same = pos.equals(digging);
                float done = same ? digProgress(player, world().dataAt(pos.getX(), pos.getY(), pos.getZ())
                        .getMaterial()) * (network.ticks() - digStart + 1) : 0;
                digging = null;
                if (done < 0.7f) {
                    resend(pos.getX(), pos.getY(), pos.getZ());
                    return;
                }
                destroy(pos.getX(), pos.getY(), pos.getZ());
                return;
            }
            default:
                return;
        }
    }

    /** BlockBreakEvent; unless it is cancelled the block becomes air and the players who see it are told. */
    private void destroy(int x, int y, int z) {
        Block block = world().getBlockAt(x, y, z);
        if (block.getType().isAir()) {
            return;
        }
        BlockBreakEvent e = new BlockBreakEvent(block, player);
        call(e);
        if (e.isCancelled()) {
            resend(x, y, z);
            return;
        }
        world().setBlock(x, y, z, StandinBlockData.of(Material.AIR));
        network.blockChanged(x, y, z);
    }

    /** The share of a block dug per tick, as the vanilla game computes it (tools, haste, fatigue, water, air). */
    static float digProgress(StandinPlayer p, Material block) {
        float hardness = block.getHardness();
        if (hardness < 0) {
            return 0;
        }
        if (hardness == 0) {
            return 1;
        }
        Material tool = p.getInventory().getItemInMainHand().getType();
        boolean right = rightTool(tool, block);
        float speed = right ? toolSpeed(tool) : 1;
        PotionEffect haste = p.getPotionEffect(PotionEffectType.HASTE);
        if (haste != null) {
            speed *= 1 + (haste.getAmplifier() + 1) * 0.2f;
        }
        PotionEffect fatigue = p.getPotionEffect(PotionEffectType.MINING_FATIGUE);
        if (fatigue != null) {
            speed *= (float) Math.pow(0.3, Math.min(fatigue.getAmplifier(), 3) + 1);
        }
        if (p.isInWater()) {
            speed /= 5;
        }
        if (!p.isOnGround()) {
            speed /= 5;
        }
        boolean harvest = right || !needsTool(block);
        return speed / hardness / (harvest ? 30 : 100);
    }

    /** Blocks that drop nothing unless mined with a pickaxe. */
    private static boolean needsTool(Material block) {
        String n = block.name();
        return block == Material.STONE || block == Material.COBBLESTONE || n.endsWith("_ORE")
                || n.endsWith("OBSIDIAN") || n.endsWith("_BRICKS") || n.startsWith("DEEPSLATE");
    }

    private static boolean rightTool(Material tool, Material block) {
        String t = tool.name();
        String b = block.name();
        if (t.endsWith("_PICKAXE")) {
            return needsTool(block) || block == Material.ICE || block == Material.PACKED_ICE;
        }
        if (t.endsWith("_SHOVEL")) {
            return block == Material.DIRT || block == Material.GRASS_BLOCK || block == Material.SAND
                    || block == Material.GRAVEL || b.startsWith("SNOW");
        }
        if (t.endsWith("_AXE")) {
            return b.endsWith("_LOG") || b.endsWith("_PLANKS") || b.endsWith("_WOOD");
        }
        if (t.endsWith("_HOE")) {
            return b.endsWith("_LEAVES");
        }
        return false;
    }

    private static float toolSpeed(Material tool) {
        String t = tool.name();
        return t.startsWith("WOODEN_") ? 2 : t.startsWith("STONE_") ? 4 : t.startsWith("IRON_") ? 6
                : t.startsWith("DIAMOND_") ? 8 : t.startsWith("NETHERITE_") ? 9 : t.startsWith("GOLDEN_") ? 12 : 1;
    }

    /**
     * The held block used on a block face: RIGHT_CLICK_BLOCK, then a container block opens (unless the player sneaks
     * with something in hand); else, where the block fits (air or fluid, no entity in the way), the block is placed
     * and BlockPlaceEvent fires; a cancelled placement is undone and shown again.
     */
    private void place(WrapperPlayClientPlayerBlockPlacement packet) {
        Vector3i against = packet.getBlockPosition();
        int x = against.getX() + packet.getFace().getModX();
        int y = against.getY() + packet.getFace().getModY();
        int z = against.getZ() + packet.getFace().getModZ();
        boolean offHand = packet.getHand() == InteractionHand.OFF_HAND;
        ItemStack hand = offHand ? player.getInventory().getItemInOffHand() : held();
        if (!canReachBlock(against.getX(), against.getY(), against.getZ())) {
            resend(against.getX(), against.getY(), against.getZ());
            resend(x, y, z);
            return;
        }
        Block clicked = world().getBlockAt(against.getX(), against.getY(), against.getZ());
        PlayerInteractEvent e = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK,
                hand.getType().isAir() ? null : hand, clicked, face(packet.getFace()),
                offHand ? EquipmentSlot.OFF_HAND : EquipmentSlot.HAND);
        call(e);
        if (e.isCancelled()) {
            resend(against.getX(), against.getY(), against.getZ());
            resend(x, y, z);
            return;
        }
        StandinInventory container = world().container(against.getX(), against.getY(), against.getZ());
        if (container != null && !(player.isSneaking() && !hand.getType().isAir())) {
            player.openInventory(container);
            return;
        }
        Material m = hand.getType();
        if (!m.isBlock() || m.isAir()) {
            return;
        }
        StandinBlockData old = world().dataAt(x, y, z);
        Material there = old.getMaterial();
        StandinBlockData placed = StandinBlockData.of(m);
        if (!(there.isAir() || there == Material.WATER || there == Material.LAVA) || blocked(placed, x, y, z)) {
            resend(x, y, z);
            return;
        }
        world().setBlock(x, y, z, placed);
        BlockPlaceEvent pe = new BlockPlaceEvent(world().getBlockAt(x, y, z), player);
        call(pe);
        if (pe.isCancelled()) {
            world().setBlock(x, y, z, old);
            resend(x, y, z);
            return;
        }
        if (player.getGameMode() != GameMode.CREATIVE) {
            hand.setAmount(hand.getAmount() - 1);
            if (hand.getAmount() <= 0) {
                if (offHand) {
                    player.getInventory().setItemInOffHand(null);
                } else {
                    player.getInventory().setItem(player.getInventory().getHeldItemSlot(), null);
                }
            }
        }
        network.blockChanged(x, y, z);
    }

    /** Whether a living entity stands where the block's collision box would be. */
    private boolean blocked(StandinBlockData block, int x, int y, int z) {
        for (BoundingBox b : StandinShapes.collision(block)) {
            BoundingBox abs = b.clone().shift(x, y, z);
            for (Entity e : world().getEntities()) {
                if (e instanceof StandinLiving && !e.isDead() && abs.overlaps(e.getBoundingBox())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A hot-bar slot change: PlayerItemHeldEvent, and unless it is cancelled the slot changes and eating stops. */
    private void hold(int slot) {
        if (slot < 0 || slot > 8) {
            return;
        }
        PlayerItemHeldEvent e = new PlayerItemHeldEvent(player, player.getInventory().getHeldItemSlot(), slot);
        call(e);
        if (e.isCancelled()) {
            return;
        }
        player.getInventory().setHeldItemSlot(slot);
        useTicks = 0;
        player.setHandRaised(false);
    }

    /** The held item used in the air: RIGHT_CLICK_AIR; food then takes 32 ticks to eat. */
    private void useItem() {
        PlayerInteractEvent e = new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, heldOrNull(), null, null,
                EquipmentSlot.HAND);
        call(e);
        if (!e.isCancelled() && held().getType().isEdible()) {
            useTicks = EAT_TICKS;
            player.setHandRaised(true);
        }
    }

    /** The food is eaten: PlayerItemConsumeEvent, and unless it is cancelled one item of the stack is used up. */
    private void finishEating() {
        player.setHandRaised(false);
        ItemStack hand = held();
        if (!hand.getType().isEdible()) {
            return;
        }
        PlayerItemConsumeEvent e = new PlayerItemConsumeEvent(player, hand.clone(), EquipmentSlot.HAND);
        call(e);
        if (e.isCancelled() || player.getGameMode() == GameMode.CREATIVE) {
            return;
        }
        hand.setAmount(hand.getAmount() - 1);
        if (hand.getAmount() <= 0) {
            player.getInventory().setItem(player.getInventory().getHeldItemSlot(), null);
        }
    }

    /**
     * A click in the open window: InventoryClickEvent with the click and the action it makes; unless it is
     * cancelled, the items move between the slot, the cursor and (shift) the other inventory of the view.
     */
    private void click(WrapperPlayClientClickWindow packet) {
        StandinView view = (StandinView) player.getOpenInventory();
        if (packet.getWindowId() != view.windowId()) {
            return;
        }
        int raw = packet.getSlot();
        Inventory inv = view.getInventory(raw);
        if (inv == null) {
            return;
        }
        int slot = view.convertSlot(raw);
        ItemStack current = inv.getItem(slot);
        ItemStack cursor = player.getItemOnCursor();
        boolean shift = packet.getWindowClickType() == WrapperPlayClientClickWindow.WindowClickType.QUICK_MOVE;
        boolean right = packet.getButton() == 1;
        ClickType click = shift ? (right ? ClickType.SHIFT_RIGHT : ClickType.SHIFT_LEFT)
                : right ? ClickType.RIGHT : ClickType.LEFT;
        InventoryAction action;
        if (shift) {
            action = current == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
        } else if (current == null) {
            action = cursor == null ? InventoryAction.NOTHING : InventoryAction.PLACE_ALL;
        } else if (cursor == null) {
            action = InventoryAction.PICKUP_ALL;
        } else {
            action = current.isSimilar(cursor) ? InventoryAction.PLACE_ALL : InventoryAction.SWAP_WITH_CURSOR;
        }
        InventoryClickEvent e = new InventoryClickEvent(view, raw, click, action);
        call(e);
        if (e.isCancelled()) {
            return;
        }
        switch (action) {
            case PICKUP_ALL:
                player.setItemOnCursor(current);
                inv.setItem(slot, null);
                break;
            case PLACE_ALL:
                if (current == null) {
                    inv.setItem(slot, cursor);
                    player.setItemOnCursor(null);
                } else {
                    int max = StandinInventory.maxStack(current.getType());
                    int moved = Math.min(cursor.getAmount(), max - current.getAmount());
                    current.setAmount(current.getAmount() + moved);
                    cursor.setAmount(cursor.getAmount() - moved);
                    player.setItemOnCursor(cursor.getAmount() > 0 ? cursor : null);
                }
                break;
            case SWAP_WITH_CURSOR:
                inv.setItem(slot, cursor);
                player.setItemOnCursor(current);
                break;
            case MOVE_TO_OTHER_INVENTORY: {
                Inventory other = inv == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
                if (view.windowId() == 0) {
                    // In the player's own view shift moves between the hot bar and the rows above it.
                    other = player.getInventory();
                    inv.setItem(slot, null);
                    int from = slot < 9 ? 9 : 0;
                    int to = slot < 9 ? 36 : 9;
                    ItemStack rest = current;
                    for (int s = from; s < to && rest != null; s++) {
                        if (other.getItem(s) == null) {
                            other.setItem(s, rest);
                            rest = null;
                        }
                    }
                    inv.setItem(slot, rest);
                } else {
                    inv.setItem(slot, null);
                    ItemStack left = other.addItem(current).get(0);
                    inv.setItem(slot, left);
                }
                break;
            }
            default:
                break;
        }
    }
}
