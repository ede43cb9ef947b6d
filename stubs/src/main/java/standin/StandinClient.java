// Stand-in server (stubs/): a simulated game client: the packets a vanilla 1.21.4 client sends, and its answers.
package standin;

import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.protocol.world.BlockFace;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.util.Vector3f;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.configuration.client.WrapperConfigClientPluginMessage;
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
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPong;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientTeleportConfirm;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientUseItem;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientVehicleMove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityVelocity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerKeepAlive;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPing;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerPositionAndLook;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * The client of one player. It sends only what the console tells it to do, packet by packet as the vanilla client
 * sends them, and answers what the server sends as the vanilla client does: a pong for each ping, a keep-alive for
 * each keep-alive, a teleport confirmation and a position for each teleport. Packets from the server are queued and
 * handled on the main thread after the job that sent them, in the order they came.
 */
final class StandinClient {
    private final StandinServer server;
    private final StandinPlayer player;
    private final StandinConnection connection;
    private final Queue<PacketWrapper<?>> inbox = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean drainPosted = new AtomicBoolean();
    /** Where the client last told the server it is, and its look and ground state. */
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;
    private boolean onGround;
    private boolean sneaking;
    private boolean sprinting;
    /** Whether the player's own inventory screen is open. */
    private boolean inventoryOpen;
    private StandinInput keys = StandinInput.NONE;
    /** Ticks since the position was last sent; the vanilla client sends it at least every 20 ticks. */
    private int positionReminder;
    private int sequence;
    /** Whether the client has had its login position, the first teleport, which is not printed. */
    private boolean spawned;
    private volatile Vector velocity = new Vector();
    private volatile long lastTick;

    StandinClient(StandinServer server, StandinPlayer player, StandinConnection connection) {
        this.server = server;
        this.player = player;
        this.connection = connection;
        Location l = player.getLocation();
        x = l.getX();
        y = l.getY();
        z = l.getZ();
        yaw = l.getYaw();
        pitch = l.getPitch();
        onGround = player.isOnGround();
    }

    /** When the client's last tick ended (System.nanoTime), 0 before its first. */
    long lastTick() {
        return lastTick;
    }

    /** The last velocity the server gave the player. */
    Vector velocity() {
        return velocity.clone();
    }

    /** A packet from the server arrives (on any thread); the client handles it on the main thread. */
    void receive(PacketWrapper<?> packet) {
        inbox.add(packet);
        if (drainPosted.compareAndSet(false, true)) {
            server.post(this::drain);
        }
    }

    /** Handles the packets that have arrived, then the server handles the answers. */
    private void drain() {
        drainPosted.set(false);
        PacketWrapper<?> packet;
        while ((packet = inbox.poll()) != null) {
            if (!player.isOnline()) {
                inbox.clear();
                return;
            }
            handle(packet);
        }
        connection.process();
    }

    private void handle(PacketWrapper<?> packet) {
        if (packet instanceof WrapperPlayServerPing ping) {
            send(new WrapperPlayClientPong(ping.getId()));
        } else if (packet instanceof WrapperPlayServerKeepAlive keepAlive) {
            send(new WrapperPlayClientKeepAlive(keepAlive.getId()));
        } else if (packet instanceof WrapperPlayServerPlayerPositionAndLook teleport) {
            teleported(teleport);
        } else if (packet instanceof WrapperPlayServerEntityVelocity v && v.getEntityId() == player.getEntityId()) {
            velocity = new Vector(v.getVelocity().getX(), v.getVelocity().getY(), v.getVelocity().getZ());
        }
    }

    /** A server teleport: the client stands there, confirms it and sends its position, not on the ground. */
    private void teleported(WrapperPlayServerPlayerPositionAndLook t) {
        x = t.isRelative(0x01) ? x + t.getX() : t.getX();
        y = t.isRelative(0x02) ? y + t.getY() : t.getY();
        z = t.isRelative(0x04) ? z + t.getZ() : t.getZ();
        yaw = t.isRelative(0x08) ? yaw + t.getYaw() : t.getYaw();
        pitch = t.isRelative(0x10) ? pitch + t.getPitch() : t.getPitch();
        if (spawned) {
            StandinServer.out("[teleport " + player.getName() + "] " + x + " " + y + " " + z);
        }
        spawned = true;
        send(new WrapperPlayClientTeleportConfirm(t.getTeleportId()));
        send(new WrapperPlayClientPlayerFlying(true, true, false, false,
                new com.github.retrooper.packetevents.protocol.world.Location(x, y, z, yaw, pitch)));
        positionReminder = 0;
        onGround = groundAt(x, y, z);
    }

    /** Logging in: during configuration the vanilla client tells its brand ("vanilla"), as a string with its length. */
    void login() {
        byte[] brand = "vanilla".getBytes(java.nio.charset.StandardCharsets.UTF_8);
        byte[] payload = new byte[brand.length + 1];
        payload[0] = (byte) brand.length;
        System.arraycopy(brand, 0, payload, 1, brand.length);
        connection.configure(new WrapperConfigClientPluginMessage("minecraft:brand", payload));
    }

    private void send(PacketWrapper<?> packet) {
        connection.receive(packet);
    }

    private void send(com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon type) {
        connection.receive(type);
    }

    /** Whether a block's collision box is right under the feet at that position. */
    private boolean groundAt(double px, double py, double pz) {
        StandinWorld world = (StandinWorld) player.getWorld();
        return !world.collisionBoxes(new BoundingBox(px - 0.3, py - 0.001, pz - 0.3, px + 0.3, py, pz + 0.3))
                .isEmpty();
    }

    /** The movement keys that move the player by (dx, dz) facing the yaw: those within 67.5 degrees of the move. */
    private StandinInput keysFor(double dx, double dz, float facing) {
        double h = Math.sqrt(dx * dx + dz * dz);
        boolean forward = false;
        boolean backward = false;
        boolean left = false;
        boolean right = false;
        if (h > 0.003) {
            double rad = Math.toRadians(facing);
            double ahead = (-Math.sin(rad) * dx + Math.cos(rad) * dz) / h;
            double side = (Math.cos(rad) * dx + Math.sin(rad) * dz) / h;
            forward = ahead > 0.38;
            backward = ahead < -0.38;
            left = side > 0.38;
            right = side < -0.38;
        }
        return new StandinInput(forward, backward, left, right, sneaking, sprinting);
    }

    /**
     * One client tick: first what the player does in it (digging, swings), then the held keys if they changed, the
     * movement packet of the kind that fits what changed (the position at least every 20 ticks), and the end of the
     * tick. A null position, look or ground state keeps the client's own. A passenger sends its look, then the
     * position it steers the vehicle to.
     */
    void tick(double[] position, float[] look, Boolean ground, Runnable actions) {
        if (actions != null) {
            actions.run();
        }
        Entity vehicle = player.getVehicle();
        Location from = vehicle != null ? vehicle.getLocation() : null;
        double fx = from != null ? from.getX() : x;
        double fy = from != null ? from.getY() : y;
        double fz = from != null ? from.getZ() : z;
        double nx = position != null ? position[0] : fx;
        double ny = position != null ? position[1] : fy;
        double nz = position != null ? position[2] : fz;
        float nyaw = look != null ? look[0] : yaw;
        float npitch = look != null ? look[1] : pitch;
        double dx = nx - fx;
        double dy = ny - fy;
        double dz = nz - fz;
        positionReminder++;
        boolean moved = dx * dx + dy * dy + dz * dz > 4.0E-8 || positionReminder >= 20;
        boolean turned = nyaw != yaw || npitch != pitch;
        boolean standing = ground != null ? ground : position != null ? groundAt(nx, ny, nz) : onGround;
        StandinInput held = keysFor(dx, dz, nyaw);
        if (!held.equals(keys)) {
            keys = held;
            send(new WrapperPlayClientPlayerInput(held.isForward(), held.isBackward(), held.isLeft(), held.isRight(),
                    held.isSneak(), held.isSprint()));
        }
        if (vehicle != null) {
            send(new WrapperPlayClientPlayerFlying(false, true, false, false,
                    new com.github.retrooper.packetevents.protocol.world.Location(x, y, z, nyaw, npitch)));
            send(new WrapperPlayClientVehicleMove(new Vector3d(nx, ny, nz), nyaw, npitch));
        } else {
            send(new WrapperPlayClientPlayerFlying(moved, turned, standing, false,
                    new com.github.retrooper.packetevents.protocol.world.Location(nx, ny, nz, nyaw, npitch)));
        }
        if (moved && vehicle == null) {
            x = nx;
            y = ny;
            z = nz;
            positionReminder = 0;
        }
        yaw = nyaw;
        pitch = npitch;
        onGround = standing;
        send(PacketType.Play.Client.CLIENT_TICK_END);
        lastTick = System.nanoTime();
        connection.process();
    }

    /** Starts or stops sprinting: the entity action. */
    void sprint(boolean on) {
        sprinting = on;
        send(new WrapperPlayClientEntityAction(on ? WrapperPlayClientEntityAction.Action.START_SPRINTING
                : WrapperPlayClientEntityAction.Action.STOP_SPRINTING));
        connection.process();
    }

    /** Presses or lets go of the sneak key: a 1.21.2+ client sends its held keys. */
    void sneak(boolean on) {
        sneaking = on;
        keys = keys.withSneak(on);
        send(new WrapperPlayClientPlayerInput(keys.isForward(), keys.isBackward(), keys.isLeft(), keys.isRight(),
                keys.isSneak(), keys.isSprint()));
        connection.process();
    }

    /** Swings the main hand. */
    void swing() {
        send(PacketType.Play.Client.ANIMATION);
        connection.process();
    }

    /** Attacks an entity: the attack, then the swing, in the order the vanilla client sends them. */
    void attack(StandinEntity target) {
        send(new WrapperPlayClientInteractEntity(target.getEntityId(),
                WrapperPlayClientInteractEntity.InteractAction.ATTACK, Optional.empty()));
        send(PacketType.Play.Client.ANIMATION);
        connection.process();
    }

    /** Uses the hand on an entity: the interaction at the point looked at on it, then the plain interaction. */
    void use(StandinEntity target) {
        Location eye = player.getEyeLocation();
        Location at = target.getLocation();
        RayTraceResult hit = target.getBoundingBox().rayTrace(eye.toVector(), eye.getDirection(), 64);
        Vector point = hit != null ? hit.getHitPosition().subtract(at.toVector())
                : new Vector(0, target.getHeight() / 2, 0);
        send(new WrapperPlayClientInteractEntity(target.getEntityId(),
                WrapperPlayClientInteractEntity.InteractAction.INTERACT_AT,
                Optional.of(new Vector3f((float) point.getX(), (float) point.getY(), (float) point.getZ()))));
        send(new WrapperPlayClientInteractEntity(target.getEntityId(),
                WrapperPlayClientInteractEntity.InteractAction.INTERACT, Optional.empty()));
        connection.process();
    }

    /** Uses the hand on a block: on the face the eyes see, at the point looked at on it, then the swing. */
    void use(int bx, int by, int bz) {
        BlockFace face = faceSeen(bx, by, bz);
        send(new WrapperPlayClientPlayerBlockPlacement(InteractionHand.MAIN_HAND, new Vector3i(bx, by, bz), face,
                cursor(bx, by, bz, face)));
        send(PacketType.Play.Client.ANIMATION);
        connection.process();
    }

    /** Starts gliding with an elytra: the entity action. */
    void glide() {
        send(new WrapperPlayClientEntityAction(WrapperPlayClientEntityAction.Action.START_FLYING_WITH_ELYTRA));
        connection.process();
    }

    /** The face of the block the eyes see, the one facing them. */
    private BlockFace faceSeen(int bx, int by, int bz) {
        Location eye = player.getEyeLocation();
        double ex = eye.getX() - (bx + 0.5);
        double ey = eye.getY() - (by + 0.5);
        double ez = eye.getZ() - (bz + 0.5);
        if (Math.abs(ey) >= Math.abs(ex) && Math.abs(ey) >= Math.abs(ez)) {
            return ey > 0 ? BlockFace.UP : BlockFace.DOWN;
        }
        if (Math.abs(ex) >= Math.abs(ez)) {
            return ex > 0 ? BlockFace.EAST : BlockFace.WEST;
        }
        return ez > 0 ? BlockFace.SOUTH : BlockFace.NORTH;
    }

    /** Client ticks the block takes to dig: 0 when it breaks at once (creative, or a block of no hardness). */
    int digTicks(int bx, int by, int bz) {
        if (player.getGameMode() == org.bukkit.GameMode.CREATIVE) {
            return 0;
        }
        Material m = ((StandinWorld) player.getWorld()).dataAt(bx, by, bz).getMaterial();
        float progress = StandinConnection.digProgress(player, m);
        if (progress <= 0) {
            throw new IllegalArgumentException(m + " cannot be broken");
        }
        return progress >= 1 ? 0 : (int) Math.ceil(1 / progress);
    }

    /** The first tick of digging: start digging the block and swing, then the tick's movement packet. */
    void startDigging(int bx, int by, int bz) {
        BlockFace face = faceSeen(bx, by, bz);
        tick(null, null, null, () -> {
            send(new WrapperPlayClientPlayerDigging(DiggingAction.START_DIGGING, new Vector3i(bx, by, bz), face));
            send(PacketType.Play.Client.ANIMATION);
        });
    }

    /** A further tick of digging: a swing, after finishing the block on the last one. */
    void digTick(int bx, int by, int bz, boolean last) {
        BlockFace face = faceSeen(bx, by, bz);
        tick(null, null, null, () -> {
            if (last) {
                send(new WrapperPlayClientPlayerDigging(DiggingAction.FINISHED_DIGGING, new Vector3i(bx, by, bz),
                        face));
            }
            send(PacketType.Play.Client.ANIMATION);
        });
    }

    /** Where the eye ray meets the clicked face, relative to the block; the face's centre when the ray misses it. */
    private Vector3f cursor(int ax, int ay, int az, BlockFace face) {
        Location eye = player.getEyeLocation();
        RayTraceResult hit = new BoundingBox(ax, ay, az, ax + 1, ay + 1, az + 1).rayTrace(eye.toVector(),
                eye.getDirection(), 64);
        Vector centre = new Vector(0.5 + 0.5 * face.getModX(), 0.5 + 0.5 * face.getModY(), 0.5 + 0.5 * face.getModZ());
        Vector at = hit == null ? centre : hit.getHitPosition().subtract(new Vector(ax, ay, az));
        Vector off = at.clone().subtract(centre);
        Vector c = Math.abs(off.getX() * face.getModX() + off.getY() * face.getModY() + off.getZ() * face.getModZ())
                < 1.0E-6 ? at : centre;
        return new Vector3f((float) c.getX(), (float) c.getY(), (float) c.getZ());
    }

    /**
     * Places the held block at a position: used on the face of a neighbour (the block below first) that points
     * there, at the point looked at on it, then the swing.
     */
    void place(int bx, int by, int bz, Material material) {
        Material heldType = player.getInventory().getItemInMainHand().getType();
        if (heldType != material) {
            throw new IllegalArgumentException(player.getName() + " holds " + heldType + ", not " + material);
        }
        StandinWorld world = (StandinWorld) player.getWorld();
        BlockFace[] order = {BlockFace.UP, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.WEST, BlockFace.EAST,
            BlockFace.DOWN};
        for (BlockFace face : order) {
            int ax = bx - face.getModX();
            int ay = by - face.getModY();
            int az = bz - face.getModZ();
            if (!world.dataAt(ax, ay, az).getMaterial().isAir()) {
                send(new WrapperPlayClientPlayerBlockPlacement(InteractionHand.MAIN_HAND, new Vector3i(ax, ay, az), face,
                        cursor(ax, ay, az, face)));
                send(PacketType.Play.Client.ANIMATION);
                connection.process();
                return;
            }
        }
        throw new IllegalArgumentException("no block next to " + bx + " " + by + " " + bz + " to place against");
    }

    /** Selects a hot-bar slot. */
    void hold(int slot) {
        send(new WrapperPlayClientHeldItemChange(slot));
        connection.process();
    }

    /** Uses the held item (starts eating food). */
    void useItem() {
        if (player.getInventory().getItemInMainHand().getType().isAir()) {
            throw new IllegalArgumentException(player.getName() + " holds nothing");
        }
        send(new WrapperPlayClientUseItem(++sequence));
        connection.process();
    }

    /** Opens the player's own inventory screen and shows it; a 1.21.4 client tells the server nothing of it. */
    void openInventory() {
        inventoryOpen = true;
        StandinServer.out("[inventory " + player.getName() + "] " + ((StandinInventory) player.getInventory()).describe());
    }

    /** The window the client has open: the server's container, else its own inventory (0); -1 for none. */
    private int openWindow() {
        int id = ((StandinView) player.getOpenInventory()).windowId();
        return id != 0 ? id : inventoryOpen ? 0 : -1;
    }

    /** Clicks a slot of the open window (shift: quick move). */
    void click(int slot, boolean shift) {
        int window = openWindow();
        if (window < 0) {
            throw new IllegalStateException(player.getName() + " has no inventory open");
        }
        send(new WrapperPlayClientClickWindow(window, slot, 0,
                shift ? WrapperPlayClientClickWindow.WindowClickType.QUICK_MOVE
                        : WrapperPlayClientClickWindow.WindowClickType.PICKUP));
        connection.process();
    }

    /** Closes the open window. */
    void close() {
        if (openWindow() < 0) {
            throw new IllegalStateException(player.getName() + " has no inventory open");
        }
        inventoryOpen = false;
        send(PacketType.Play.Client.CLOSE_WINDOW);
        connection.process();
    }
}
