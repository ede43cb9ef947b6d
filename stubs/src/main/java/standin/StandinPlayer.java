// Stand-in server (stubs/): a simulated client's player; what the server sends it is printed.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;

/** A player on the stand-in server. */
final class StandinPlayer implements Player {
    static final AtomicInteger ENTITY_IDS = new AtomicInteger();
    private final StandinServer server;
    private final String name;
    private final UUID uuid;
    private final int entityId = ENTITY_IDS.incrementAndGet();
    private Location location;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean op;
    private boolean online = true;

    StandinPlayer(StandinServer server, String name, Location spawn) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = spawn;
    }

    void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public int getEntityId() {
        return entityId;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean hasPlayedBefore() {
        return true;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    @Override
    public void sendMessage(String message) {
        for (String line : message.split("\n")) {
            StandinServer.out("[to " + name + "] " + ChatColor.stripColor(line));
        }
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public boolean isDead() {
        return false;
    }

    @Override
    public boolean isValid() {
        return online;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        this.gameMode = mode;
    }

    @Override
    public void kickPlayer(String reason) {
        StandinServer.out("[kick " + name + "] " + ChatColor.stripColor(reason));
        server.quit(this);
    }

    @Override
    public double getHeight() {
        return 1.8;
    }

    @Override
    public double getWidth() {
        return 0.6;
    }

    /** Fires PlayerTeleportEvent; unless cancelled the player stands at the event's target. */
    @Override
    public boolean teleport(Location target, PlayerTeleportEvent.TeleportCause cause) {
        PlayerTeleportEvent e = new PlayerTeleportEvent(this, getLocation(), target.clone(), cause);
        server.getPluginManager().callEvent(e);
        if (e.isCancelled()) {
            return false;
        }
        location = e.getTo().clone();
        StandinServer.out("[teleport " + name + "] " + location.getX() + " " + location.getY() + " " + location.getZ());
        return true;
    }

    @Override
    public Entity getVehicle() {
        return null;
    }

    @Override
    public boolean isInsideVehicle() {
        return false;
    }

    @Override
    public int getPing() {
        return 0;
    }
}
