// Stand-in server (stubs/): a simulated client's player; what the server sends it is printed.
package standin;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Input;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

/** A player on the stand-in server; its flags are what its client last reported. */
final class StandinPlayer extends StandinLiving implements Player {
    /** A player's base attribute values. */
    private static final Map<Attribute, Double> PLAYER_BASE = new EnumMap<>(Attribute.class);

    static {
        for (Attribute a : Attribute.values()) {
            switch (a) {
                case FLYING_SPEED:
                case FOLLOW_RANGE:
                case SPAWN_REINFORCEMENTS:
                case TEMPT_RANGE:
                    break;
                case ATTACK_DAMAGE:
                case BLOCK_BREAK_SPEED:
                case BURNING_TIME:
                case FALL_DAMAGE_MULTIPLIER:
                case SCALE:
                    PLAYER_BASE.put(a, 1.0);
                    break;
                case ATTACK_SPEED:
                    PLAYER_BASE.put(a, 4.0);
                    break;
                case BLOCK_INTERACTION_RANGE:
                    PLAYER_BASE.put(a, 4.5);
                    break;
                case ENTITY_INTERACTION_RANGE:
                    PLAYER_BASE.put(a, 3.0);
                    break;
                case GRAVITY:
                    PLAYER_BASE.put(a, 0.08);
                    break;
                case JUMP_STRENGTH:
                    PLAYER_BASE.put(a, 0.42);
                    break;
                case MAX_HEALTH:
                    PLAYER_BASE.put(a, 20.0);
                    break;
                case MOVEMENT_SPEED:
                    PLAYER_BASE.put(a, 0.1);
                    break;
                case SAFE_FALL_DISTANCE:
                    PLAYER_BASE.put(a, 3.0);
                    break;
                case SNEAKING_SPEED:
                    PLAYER_BASE.put(a, 0.3);
                    break;
                case STEP_HEIGHT:
                    PLAYER_BASE.put(a, 0.6);
                    break;
                case SUBMERGED_MINING_SPEED:
                    PLAYER_BASE.put(a, 0.2);
                    break;
                default:
                    PLAYER_BASE.put(a, 0.0);
            }
        }
    }

    private final String name;
    private final boolean playedBefore;
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    /** The players hidden from this one, with the plug-ins that hide each. */
    private final Map<UUID, Set<Plugin>> hidden = new ConcurrentHashMap<>();
    private final StandinPlayerInventory inventory = new StandinPlayerInventory(this);
    private final StandinInventory enderChest;
    private final StandinView ownView;
    private final Player.Spigot spigot = new Chat();
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile boolean op;
    private volatile boolean online = true;
    private volatile boolean onGround;
    private volatile boolean sneaking;
    private volatile boolean sprinting;
    private volatile boolean flying;
    private volatile boolean allowFlight;
    private volatile boolean blocking;
    private volatile boolean handRaised;
    private volatile float walkSpeed = 0.2f;
    private volatile int foodLevel = 20;
    private volatile int ping;
    private volatile Input input = StandinInput.NONE;
    private volatile int playTicks;
    private volatile int ticksSinceSwing = 100;
    private volatile StandinView openView;
    /** The id of the last container window opened, 1 to 100. */
    private int containerCounter;
    private volatile ItemStack cursor;
    private volatile Collection<String> commands = new ArrayList<>();

    StandinPlayer(StandinServer server, String name, UUID uuid, Location spawn, boolean playedBefore) {
        super(server, uuid, EntityType.PLAYER, spawn, 0.6, 1.8);
        this.name = name;
        this.playedBefore = playedBefore;
        this.enderChest = new StandinInventory(InventoryType.ENDER_CHEST, 27,
                InventoryType.ENDER_CHEST.getDefaultTitle(), this);
        this.ownView = new StandinView(this, new StandinInventory(InventoryType.CRAFTING, 5,
                InventoryType.CRAFTING.getDefaultTitle(), this), inventory, InventoryType.CRAFTING.getDefaultTitle(),
                0);
        this.onGround = super.isOnGround();
    }

    /** The id an offline-mode server gives the name. */
    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The id the Bedrock bridge gives: version 0, the XUID (here made from the name) in the low bits. */
    static UUID bedrockUuid(String name) {
        return new UUID(0, offlineUuid(name).getLeastSignificantBits() & Long.MAX_VALUE);
    }

    @Override
    Map<Attribute, Double> baseValues() {
        return PLAYER_BASE;
    }

    /** What the server keeps about a player between sessions (operator status, play time, inventory, game mode). */
    void carryOver(StandinPlayer previous) {
        op = previous.op;
        playTicks = previous.playTicks;
        inventory.setContents(previous.inventory.getContents());
        setGameMode(previous.gameMode);
    }

    void setOnline(boolean online) {
        this.online = online;
    }

    /** Grants a permission, as a permissions plug-in would. */
    void grant(String permission) {
        permissions.add(permission);
    }

    /** A move the client reports. */
    void move(Location to, boolean onGround) {
        moveTo(to, onGround);
        this.onGround = onGround;
        world().loadAround(to, StandinWorld.VIEW_DISTANCE);
    }

    void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
        input = ((StandinInput) input).withSneak(sneaking);
    }

    void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
        input = ((StandinInput) input).withSprint(sprinting);
    }

    void setInput(StandinInput input) {
        this.input = input;
    }

    void setFlying(boolean flying) {
        this.flying = flying;
    }

    void setAllowFlight(boolean allowFlight) {
        this.allowFlight = allowFlight;
    }

    void setBlocking(boolean blocking) {
        this.blocking = blocking;
    }

    void setHandRaised(boolean handRaised) {
        this.handRaised = handRaised;
    }

    void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    void setPing(int ping) {
        this.ping = ping;
    }

    /** The player attacked: the attack cooldown starts over. */
    void swing() {
        ticksSinceSwing = 0;
    }

    ItemStack getItemOnCursor() {
        return cursor;
    }

    void setItemOnCursor(ItemStack item) {
        this.cursor = item;
    }

    /** The commands the server last sent the client. */
    Collection<String> commands() {
        return commands;
    }

    void setCommands(Collection<String> commands) {
        this.commands = new ArrayList<>(commands);
    }

    /** Play time and the attack cooldown count up each tick. */
    @Override
    void tick() {
        super.tick();
        playTicks++;
        ticksSinceSwing++;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public int getStatistic(Statistic statistic) {
        // Whatever statistic is asked for, this stub returns the ticks played, which carry over
        // from an earlier session; Bukkit's player returns that statistic's own count and throws
        // IllegalArgumentException for a statistic that needs a block, item or entity.
        return playTicks;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(boolean op) {
        this.op = op;
    }

    /** Operators have every permission; others only those granted. */
    @Override
    /** Granted, or given by the permission's declared default (ops get undeclared ones). */
    public boolean hasPermission(String permission) {
        if (permissions.contains(permission)) {
            return true;
        }
        switch (server.permissionDefault(permission)) {
            case "true":
                return true;
            case "false":
                return false;
            case "not op":
                return !op;
            default:
                return op;
        }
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
    public boolean isValid() {
        return online && !isDead();
    }

    /** A player leaves the world only by quitting. */
    @Override
    public void remove() {
        throw new UnsupportedOperationException("Cannot remove a player; kick them instead");
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    /** Creative and spectator may fly; a spectator always flies; survival and adventure stop flying. */
    @Override
    public void setGameMode(GameMode mode) {
        // No PlayerGameModeChangeEvent is fired here, so a listener can neither see nor cancel the
        // change; Bukkit fires that event before it changes the mode.
        if (mode != gameMode) {
            StandinServer.out("[gamemode " + name + "] " + mode);
        }
        this.gameMode = mode;
        allowFlight = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
        flying = mode == GameMode.SPECTATOR || flying && allowFlight;
    }

    @Override
    public void kickPlayer(String reason) {
        StandinServer.out("[kick " + name + "] " + ChatColor.stripColor(String.valueOf(reason)));
        server.quit(this);
    }

    @Override
    public int getPing() {
        return ping;
    }

    @Override
    public InetSocketAddress getAddress() {
        // The address is made up from the loopback address and 50000 plus the entity id, unlike
        // Bukkit, which returns the address the client connected from.
        return new InetSocketAddress(InetAddress.getLoopbackAddress(), 50000 + getEntityId());
    }

    /** Standing 1.8, sneaking 1.5, swimming or gliding 0.6 blocks high. */
    @Override
    public double getHeight() {
        return isSwimming() || isGliding() ? 0.6 : sneaking ? 1.5 : 1.8;
    }

    /** Eyes at 1.62 standing, 1.27 sneaking, 0.4 swimming or gliding. */
    @Override
    public double getEyeHeight() {
        return isSwimming() || isGliding() ? 0.4 : sneaking ? 1.27 : 1.62;
    }

    @Override
    public boolean isOnGround() {
        return onGround;
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    @Override
    public boolean isSprinting() {
        return sprinting;
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    @Override
    public boolean getAllowFlight() {
        return allowFlight;
    }

    @Override
    public float getWalkSpeed() {
        return walkSpeed;
    }

    @Override
    public Input getCurrentInput() {
        return input;
    }

    @Override
    public boolean isBlocking() {
        return blocking;
    }

    /** The stand-in world has no beds to sleep in. */
    @Override
    public boolean isSleeping() {
        return false;
    }

    @Override
    public boolean isHandRaised() {
        return handRaised;
    }

    @Override
    public int getFoodLevel() {
        return foodLevel;
    }

    /** The share of the attack delay (20 / attack speed ticks) passed since the last swing, at most 1. */
    @Override
    public float getAttackCooldown() {
        double delay = 20 / getAttribute(Attribute.ATTACK_SPEED).getValue();
        return (float) Math.max(0, Math.min(1, (ticksSinceSwing + 0.5) / delay));
    }

    /**
     * Fires PlayerTeleportEvent; unless cancelled the player leaves any vehicle and stands at the event's target, and
     * the client gets the teleport.
     */
    @Override
    public boolean teleport(Location target, PlayerTeleportEvent.TeleportCause cause) {
        PlayerTeleportEvent e = new PlayerTeleportEvent(this, getLocation(), target.clone(), cause);
        server.getPluginManager().callEvent(e);
        if (e.isCancelled()) {
            return false;
        }
        leaveVehicle();
        Location to = e.getTo().clone();
        place(to);
        setFallDistance(0);
        world().loadAround(to, StandinWorld.VIEW_DISTANCE);
        StandinConnection c = server.network().connection(this);
        if (c != null) {
            c.teleport(to);
        }
        return true;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public EntityEquipment getEquipment() {
        return inventory;
    }

    @Override
    public Inventory getEnderChest() {
        return enderChest;
    }

    @Override
    public InventoryView getOpenInventory() {
        StandinView v = openView;
        return v != null ? v : ownView;
    }

    /** Closes what is open, then opens the inventory unless InventoryOpenEvent is cancelled, and shows it. */
    @Override
    public InventoryView openInventory(Inventory inv) {
        closeInventory();
        StandinInventory top = (StandinInventory) inv;
        containerCounter = containerCounter % 100 + 1;
        StandinView view = new StandinView(this, top, inventory, top.title(), containerCounter);
        InventoryOpenEvent e = new InventoryOpenEvent(view);
        server.getPluginManager().callEvent(e);
        if (e.isCancelled()) {
            return null;
        }
        openView = view;
        StandinServer.out("[inventory " + name + "] " + top.describe());
        return view;
    }

    /**
     * The client closed its window: InventoryCloseEvent for the open container, else for the player's own inventory,
     * whose cursor item goes back into the inventory.
     */
    void clientClosed() {
        StandinView v = openView != null ? openView : ownView;
        openView = null;
        server.getPluginManager().callEvent(new InventoryCloseEvent(v));
        if (v == ownView && cursor != null) {
            inventory.addItem(cursor);
            cursor = null;
        }
    }

    /** Closes an open container, firing InventoryCloseEvent; the player's own view stays. */
    @Override
    public void closeInventory() {
        StandinView v = openView;
        if (v == null) {
            return;
        }
        openView = null;
        server.getPluginManager().callEvent(new InventoryCloseEvent(v));
    }

    @Override
    public void hidePlayer(Plugin plugin, Player player) {
        if (player != this) {
            boolean wasSeen = canSee(player);
            hidden.computeIfAbsent(player.getUniqueId(), k -> ConcurrentHashMap.newKeySet()).add(plugin);
            if (wasSeen) {
                StandinServer.out("[hide " + name + "] " + player.getName());
            }
        }
    }

    @Override
    public void showPlayer(Plugin plugin, Player player) {
        boolean wasSeen = canSee(player);
        hidden.computeIfPresent(player.getUniqueId(), (k, plugins) -> {
            plugins.remove(plugin);
            return plugins.isEmpty() ? null : plugins;
        });
        if (!wasSeen && canSee(player)) {
            StandinServer.out("[show " + name + "] " + player.getName());
        }
    }

    @Override
    public boolean canSee(Player player) {
        return !hidden.containsKey(player.getUniqueId());
    }

    /** Shows the client the open container again, or the player's own inventory. */
    @Override
    public void updateInventory() {
        StandinView v = openView;
        StandinInventory shown = v != null ? (StandinInventory) v.getTopInventory() : inventory;
        StandinServer.out("[inventory " + name + "] " + shown.describe());
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // The fade, stay and fade-out times are ignored here and the two lines are only printed;
        // Bukkit sends them to the client, which shows the title for those times.
        StandinServer.out("[title " + name + "] " + ChatColor.stripColor(title == null ? "" : title) + " "
                + ChatColor.stripColor(subtitle == null ? "" : subtitle));
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Only the sound is printed; the location, volume and pitch are ignored, whereas Bukkit
        // plays the sound to the client at that location with that volume and pitch.
        StandinServer.out("[sound " + name + "] " + sound);
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        StandinServer.out("[sound " + name + "] " + sound);
    }

    @Override
    public Player.Spigot spigot() {
        return spigot;
    }

    @Override
    public String toString() {
        return "StandinPlayer{" + name + "}";
    }

    /** Chat components: the action bar as [actionbar name], everything else as [to name]. */
    private final class Chat extends Player.Spigot {
        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            String text = ChatColor.stripColor(BaseComponent.toPlainText(components));
            if (position == ChatMessageType.ACTION_BAR) {
                StandinServer.out("[actionbar " + name + "] " + text);
            } else {
                for (String line : text.split("\n")) {
                    StandinServer.out("[to " + name + "] " + line);
                }
            }
        }
    }
}
