package anticheat;

import anticheat.ReplayManager.ReplayAction;
import anticheat.ReplayManager.ReplayFrame;
import anticheat.ReplayManager.ReplaySession;
import com.alpha.ghostac.Main;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.util.Vector;

public class ReplayManager2 implements Listener {
    private final Main plugin;
    private static final double[] SPEEDS = new double[]{0.5, 1.0, 2.0, 4.0};
    private static final String[] MESSAGES = new String[]{
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8)
    };
    private Player viewer;
    private ArmorStand npc;
    private PacketNpc packetNpc;
    private Object replayTask;
    private ReplaySession session;
    private List<ReplayFrame> frames;
    private List<ReplayAction> actions;
    private int frameIndex = 0;
    private int actionIndex = 0;
    private long lastActionTime = 0L;
    private ItemStack[] savedContents;
    private ItemStack[] savedArmor;
    private ItemStack savedOffhand;
    private GameMode savedGameMode;
    private int savedHeldSlot;
    private Location savedLocation;
    private int speedIndex = 1;
    private double frameAccumulator;
    private boolean paused;
    private boolean usingPacketNpc;
    private World replayWorld;

    public void startReplay(Player player, File replayFile) {
        if (this.viewer != null) {
            this.stopReplay(this.viewer);
        }
        ReplaySession replaySession = this.loadReplay(replayFile);
        if (replaySession == null) {
            player.sendMessage(this.plugin.formatMessage(MESSAGES[0], MESSAGES[1]));
            return;
        }
        if (replaySession.getFrames().isEmpty()) {
            player.sendMessage(this.plugin.formatMessage(MESSAGES[2], MESSAGES[3]));
            return;
        }
        List<ReplayFrame> replayFrames = replaySession.getFrames();
        ReplayFrame replayFrame = replayFrames.get(0);
        World world;
        if (replaySession.getWorld() != null) {
            world = Bukkit.getWorld(replaySession.getWorld());
            if (world == null) {
                player.sendMessage(this.plugin.formatMessage(MESSAGES[4], MESSAGES[5]).replace(MESSAGES[6], replaySession.getWorld()));
                return;
            }
        } else {
            player.sendMessage(this.plugin.formatMessage(MESSAGES[7], MESSAGES[8]));
            world = player.getWorld();
        }
        Location location = new Location(world, replayFrame.x, replayFrame.y, replayFrame.z, replayFrame.yaw, replayFrame.pitch);
        this.viewer = player;
        this.session = replaySession;
        this.frames = replayFrames;
        this.actions = replaySession.getActions();
        this.frameIndex = 0;
        this.actionIndex = 0;
        this.lastActionTime = 0L;
        this.speedIndex = 1;
        this.frameAccumulator = 0.0;
        this.paused = false;
        this.replayWorld = world;
        this.backupInventory(player);
        AsyncTasks.teleport(player, location);
        if (this.npc != null) {
            this.npc.remove();
        }
        if (this.replayTask != null) {
            AsyncTasks.cancel(this.replayTask);
        }
        this.usingPacketNpc = this.spawnPacketNpc(player, replaySession, location);
        if (!this.usingPacketNpc) {
            this.spawnArmorStand(player, replaySession, location);
        }
        this.replayTask = AsyncTasks.runForEntityTimer(this.plugin, player, () -> {
            if (!player.isOnline() || this.frames == null || this.frames.isEmpty() || !this.usingPacketNpc && (this.npc == null || this.npc.isDead())) {
                this.stopReplay(player);
                return;
            }
            if (this.paused) {
                this.applyFrame(player);
            } else {
                this.frameAccumulator += SPEEDS[this.speedIndex];
                int steps = Math.min(8, (int)this.frameAccumulator);
                this.frameAccumulator -= (double)steps;
                for (int i = 0; i < steps; ++i) {
                    this.applyFrame(player);
                    this.frameIndex++;
                    if (this.frameIndex < this.frames.size()) continue;
                    this.frameIndex = 0;
                    this.actionIndex = 0;
                }
            }
            int progress = (int)((double)this.frameIndex / (double)this.frames.size() * 100.0);
            String status = "Replay: " + this.session.getPlayerName() + " | " + progress + "% | Speed: " + SPEEDS[this.speedIndex] + "x" + (this.paused ? MESSAGES[45] : MESSAGES[13]);
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(status));
            this.sendActions(player);
        }, 0L, 1L);
        player.sendMessage(this.plugin.formatMessage(MESSAGES[9], MESSAGES[10]).replace(MESSAGES[11], replaySession.getPlayerName()));
    }

    private void applyFrame(Player player) {
        if (this.frames == null || this.frames.isEmpty()) {
            return;
        }
        ReplayFrame replayFrame = this.frames.get(Math.max(0, Math.min(this.frameIndex, this.frames.size() - 1)));
        Location location = new Location(this.replayWorld != null ? this.replayWorld : player.getWorld(), replayFrame.x, replayFrame.y, replayFrame.z, replayFrame.yaw, replayFrame.pitch);
        if (this.usingPacketNpc) {
            // fall back to an armor stand when the packet NPC can no longer be moved
            if (this.packetNpc == null || !this.packetNpc.teleport(location, replayFrame.ground)) {
                if (this.packetNpc != null) {
                    this.packetNpc.destroy();
                }
                this.packetNpc = null;
                this.usingPacketNpc = false;
                this.spawnArmorStand(player, this.session, location);
            }
        }
        if (!this.usingPacketNpc) {
            if (this.npc == null) {
                return;
            }
            AsyncTasks.teleport(this.npc, location);
            ItemStack[] armorItems = replayFrame.getArmorItems();
            if (armorItems != null && this.npc.getEquipment() != null) {
                this.npc.getEquipment().setArmorContents(armorItems);
                if (this.session != null) {
                    this.applySkin(this.npc, this.session);
                }
            }
        }
    }

    private void sendActions(Player player) {
        if (this.actions == null || this.actions.isEmpty() || player == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - this.lastActionTime < 500L) {
            return;
        }
        ReplayFrame replayFrame = this.frames.get(Math.max(0, Math.min(this.frameIndex, this.frames.size() - 1)));
        long time = replayFrame.time;
        StringBuilder sb = new StringBuilder();
        int count = 0;
        while (this.actionIndex < this.actions.size() && count < 2) {
            ReplayAction replayAction = this.actions.get(this.actionIndex);
            if (replayAction.time > time) break;
            if (sb.length() > 0) {
                sb.append(MESSAGES[12]);
            }
            sb.append(this.describeAction(replayAction));
            ++this.actionIndex;
            ++count;
        }
        if (sb.length() > 0) {
            player.sendMessage("\u00a77[Action] " + sb.toString());
            this.lastActionTime = now;
        }
    }

    private String describeAction(ReplayAction replayAction) {
        String type = (replayAction.type != null ? replayAction.type : MESSAGES[13]).toLowerCase();
        if (type.equals(MESSAGES[14])) {
            return MESSAGES[21];
        }
        if (type.equals(MESSAGES[15])) {
            return "Dropped " + replayAction.details;
        }
        if (type.equals(MESSAGES[16])) {
            return "Picked up " + replayAction.details;
        }
        if (type.equals(MESSAGES[17])) {
            return "Consumed " + replayAction.details;
        }
        if (type.equals(MESSAGES[18])) {
            return "Equipped " + replayAction.details;
        }
        if (type.equals(MESSAGES[19])) {
            return "Unequipped " + replayAction.details;
        }
        if (type.equals(MESSAGES[20])) {
            return MESSAGES[22];
        }
        return (replayAction.type != null ? replayAction.type : MESSAGES[23]) + (replayAction.details == null || replayAction.details.isEmpty() ? MESSAGES[13] : " (" + replayAction.details + ")");
    }

    private void backupInventory(Player player) {
        PlayerInventory playerInventory = player.getInventory();
        this.savedContents = (ItemStack[])playerInventory.getContents().clone();
        this.savedArmor = (ItemStack[])playerInventory.getArmorContents().clone();
        ItemStack itemStack = playerInventory.getItemInOffHand();
        this.savedOffhand = itemStack == null ? null : itemStack.clone();
        this.savedGameMode = PlayerStates.gameMode(player);
        this.savedHeldSlot = playerInventory.getHeldItemSlot();
        this.savedLocation = player.getLocation().clone();
        playerInventory.clear();
        playerInventory.setArmorContents(null);
        playerInventory.setItemInOffHand(new ItemStack(Material.AIR));
        this.giveControlItems(player);
        player.setGameMode(GameMode.CREATIVE);
    }

    private void giveControlItems(Player player) {
        PlayerInventory playerInventory = player.getInventory();
        playerInventory.setItem(0, this.createItem(this.paused ? Material.SLIME_BALL : Material.MAGMA_CREAM, this.paused ? MESSAGES[24] : MESSAGES[25]));
        playerInventory.setItem(2, this.createItem(Material.REDSTONE_TORCH, MESSAGES[26]));
        playerInventory.setItem(4, this.createItem(Material.CLOCK, MESSAGES[27]));
        playerInventory.setItem(6, this.createItem(Material.GLOWSTONE_DUST, MESSAGES[28]));
        playerInventory.setItem(8, this.createItem(Material.BARRIER, MESSAGES[29]));
        playerInventory.setHeldItemSlot(0);
    }

    private ItemStack createItem(Material material, String name) {
        ItemStack itemStack = new ItemStack(material);
        ItemMeta itemMeta = itemStack.getItemMeta();
        if (itemMeta != null) {
            itemMeta.setDisplayName(name);
            itemStack.setItemMeta(itemMeta);
        }
        return itemStack;
    }

    private void rewindReplay(Player player) {
        this.frameIndex = 0;
        this.actionIndex = 0;
        this.frameAccumulator = 0.0;
        this.applyFrame(player);
        player.sendMessage(this.plugin.formatMessage(MESSAGES[30], MESSAGES[31]));
    }

    private void changeSpeed(Player player, int direction) {
        this.speedIndex += direction;
        if (this.speedIndex < 0) {
            this.speedIndex = SPEEDS.length - 1;
        } else if (this.speedIndex >= SPEEDS.length) {
            this.speedIndex = 0;
        }
        player.sendMessage(this.plugin.formatMessage(MESSAGES[32], MESSAGES[33]).replace(MESSAGES[34], String.valueOf(SPEEDS[this.speedIndex])));
    }

    private boolean handleControlItem(Player player, ItemStack itemStack) {
        if (player == null || this.viewer == null || !player.getUniqueId().equals(this.viewer.getUniqueId()) || itemStack == null || !itemStack.hasItemMeta()) {
            return false;
        }
        String name = ChatColor.stripColor(itemStack.getItemMeta().getDisplayName());
        if (name == null) {
            return false;
        }
        if (name.equals(MESSAGES[25]) || name.equals(MESSAGES[24])) {
            this.paused = !this.paused;
            this.giveControlItems(player);
            player.sendMessage(this.plugin.formatMessage(this.paused ? MESSAGES[35] : MESSAGES[36], this.paused ? MESSAGES[37] : MESSAGES[38]));
            return true;
        }
        if (name.equals(MESSAGES[26])) {
            this.changeSpeed(player, -1);
            return true;
        }
        if (name.equals(MESSAGES[28])) {
            this.changeSpeed(player, 1);
            return true;
        }
        if (name.equals(MESSAGES[27])) {
            this.rewindReplay(player);
            return true;
        }
        if (name.equals(MESSAGES[29])) {
            this.stopReplay(player);
            return true;
        }
        return false;
    }

    private boolean spawnPacketNpc(Player viewer, ReplaySession session, Location location) {
        if (!this.plugin.isUsingPacketEvents()) {
            return false;
        }
        try {
            this.packetNpc = ReplayNpc.create(viewer, session.getPlayerName(), location);
            return this.packetNpc != null;
        }
        catch (Throwable throwable) {
            this.packetNpc = null;
            this.plugin.getLogger().warning("Packet replay NPC failed, falling back to armor stand: " + throwable.getMessage());
            return false;
        }
    }

    private void spawnArmorStand(Player player, ReplaySession replaySession, Location location) {
        if (this.npc != null) {
            this.npc.remove();
        }
        World world = player.getWorld();
        this.npc = (ArmorStand)world.spawnEntity(location, EntityType.ARMOR_STAND);
        this.npc.setVisible(true);
        this.npc.setBasePlate(false);
        this.npc.setArms(true);
        this.npc.setCustomName(ChatColor.GOLD + "[REPLAY] " + ChatColor.WHITE + replaySession.getPlayerName());
        this.npc.setCustomNameVisible(true);
        this.npc.setGravity(false);
        this.npc.setCollidable(false);
        this.npc.setInvulnerable(true);
        this.npc.setCanPickupItems(false);
        this.applySkin(this.npc, replaySession);
    }

    private void applySkin(ArmorStand armorStand, ReplaySession replaySession) {
        if (armorStand == null || armorStand.getEquipment() == null || replaySession == null) {
            return;
        }
        ItemStack itemStack = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta skullMeta = (SkullMeta)itemStack.getItemMeta();
        if (skullMeta != null) {
            OfflinePlayer offlinePlayer = null;
            try {
                if (replaySession.getUuid() != null) {
                    offlinePlayer = Bukkit.getOfflinePlayer(replaySession.getUuid());
                }
            } catch (Throwable ignored) {
            }
            if (offlinePlayer == null || !offlinePlayer.hasPlayedBefore() && offlinePlayer.getName() == null) {
                offlinePlayer = Bukkit.getOfflinePlayer(replaySession.getPlayerName());
            }
            skullMeta.setOwningPlayer(offlinePlayer);
            try {
                skullMeta.setDisplayName(replaySession.getPlayerName());
            } catch (Throwable ignored) {
            }
            itemStack.setItemMeta(skullMeta);
        }
        armorStand.getEquipment().setHelmet(itemStack);
    }

    private ReplaySession loadReplay(File file) {
        if (file.getName().endsWith(MESSAGES[39])) {
            try {
                return ReplayManager.loadArcFile(file);
            } catch (Exception exception) {
                this.plugin.getLogger().warning("Failed to read visual replay " + file.getName() + ": " + exception.getMessage());
                return null;
            }
        }
        if (!file.getName().endsWith(MESSAGES[40])) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            long startTime = in.readLong();
            String playerName = in.readUTF();
            boolean suspicious = in.readBoolean();
            String reason = in.readUTF();
            ReplaySession replaySession = new ReplaySession(UUID.nameUUIDFromBytes((playerName + startTime).getBytes(StandardCharsets.UTF_8)), playerName, suspicious ? reason : MESSAGES[41], null);
            int frameCount = in.readInt();
            ArrayList<ReplayFrame> frameList = new ArrayList<ReplayFrame>();
            int frameNumber = 0;
            while (frameNumber < frameCount) {
                long timestamp = in.readLong();
                double x = in.readDouble();
                double y = in.readDouble();
                double z = in.readDouble();
                float yaw = in.readFloat();
                float pitch = in.readFloat();
                // fields not used for playback
                in.readDouble();
                in.readInt();
                in.readUTF();
                ItemStack[] armor = this.readItems(in);
                ItemStack[] inventory = this.readItems(in);
                Location location = new Location(null, x, y, z, yaw, pitch);
                frameList.add(new ReplayFrame(location, new Vector(0, 0, 0), true, false, false, timestamp, inventory, armor));
                ++frameNumber;
            }
            Iterator<ReplayFrame> iterator = frameList.iterator();
            while (iterator.hasNext()) {
                ReplayFrame replayFrame = iterator.next();
                replaySession.addFrame(replayFrame);
            }
            int actionCount = in.readInt();
            int actionNumber = 0;
            while (actionNumber < actionCount) {
                long actionTime = in.readLong();
                String actionType = in.readUTF();
                String actionDetails = in.readUTF();
                replaySession.addAction(new ReplayAction(actionTime, actionType, actionDetails));
                ++actionNumber;
            }
            return replaySession;
        } catch (Exception exception) {
            this.plugin.getLogger().warning("Failed to read legacy replay " + file.getName() + ": " + exception.getMessage());
            return null;
        }
    }

    private ItemStack[] readItems(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length == 0) {
            return new ItemStack[0];
        }
        ItemStack[] items = new ItemStack[length];
        boolean useNewFormat = true;
        in.mark(8192);
        try {
            int i = 0;
            while (i < length) {
                String materialKey = in.readUTF();
                short amount = in.readShort();
                if (materialKey.isEmpty() || materialKey.equals(MESSAGES[42])) {
                    items[i] = null;
                } else {
                    Material material = Material.getMaterial(materialKey);
                    ItemStack itemStack = material != null ? new ItemStack(material, amount) : null;
                    items[i] = itemStack;
                }
                ++i;
            }
        } catch (Exception exception) {
            useNewFormat = false;
        }
        if (!useNewFormat) {
            // fall back to numeric material ids
            in.reset();
            try {
                for (int i = 0; i < length; ++i) {
                    int materialId = in.readInt();
                    short amount = in.readShort();
                    if (materialId == 0) {
                        items[i] = null;
                        continue;
                    }
                    Material material = MaterialCache.decodeCachedMaterial(materialId);
                    ItemStack itemStack = material != null ? new ItemStack(material, amount) : null;
                    items[i] = itemStack;
                }
            } catch (Exception exception) {
                return new ItemStack[0];
            }
        }
        return items;
    }

    public void stopReplay(Player player) {
        if (this.replayTask != null) {
            AsyncTasks.cancel(this.replayTask);
            this.replayTask = null;
        }
        if (this.packetNpc != null) {
            this.packetNpc.destroy();
            this.packetNpc = null;
        }
        if (this.npc != null) {
            this.npc.remove();
            this.npc = null;
        }
        if (player != null && player.isOnline() && this.savedLocation != null) {
            AsyncTasks.teleport(player, this.savedLocation);
        }
        this.restoreInventory(player);
        this.viewer = null;
        this.session = null;
        this.frames = null;
        this.actions = null;
        this.actionIndex = 0;
        this.lastActionTime = 0L;
        this.savedContents = null;
        this.savedArmor = null;
        this.savedOffhand = null;
        this.savedGameMode = null;
        this.savedLocation = null;
        this.frameIndex = 0;
        this.frameAccumulator = 0.0;
        this.paused = false;
        this.usingPacketNpc = false;
        this.replayWorld = null;
        if (player != null && player.isOnline()) {
            player.sendMessage(this.plugin.formatMessage(MESSAGES[43], MESSAGES[44]));
        }
    }

    private void restoreInventory(Player player) {
        if (player == null) {
            return;
        }
        if (this.savedContents == null) {
            return;
        }
        PlayerInventory playerInventory = player.getInventory();
        playerInventory.clear();
        playerInventory.setContents(this.savedContents);
        playerInventory.setArmorContents(this.savedArmor);
        playerInventory.setItemInOffHand(this.savedOffhand == null ? new ItemStack(Material.AIR) : this.savedOffhand);
        playerInventory.setHeldItemSlot(Math.max(0, Math.min(8, this.savedHeldSlot)));
        if (this.savedGameMode != null) {
            player.setGameMode(this.savedGameMode);
        }
    }

    @EventHandler
    public void onReplayToolUse(PlayerInteractEvent playerInteractEvent) {
        if (playerInteractEvent.getAction() == Action.RIGHT_CLICK_AIR || playerInteractEvent.getAction() == Action.RIGHT_CLICK_BLOCK || playerInteractEvent.getAction() == Action.LEFT_CLICK_AIR || playerInteractEvent.getAction() == Action.LEFT_CLICK_BLOCK) {
            if (this.handleControlItem(playerInteractEvent.getPlayer(), playerInteractEvent.getItem())) {
                playerInteractEvent.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void onReplayInventoryClick(InventoryClickEvent inventoryClickEvent) {
        if (!(inventoryClickEvent.getWhoClicked() instanceof Player)) {
            return;
        }
        Player player = (Player)inventoryClickEvent.getWhoClicked();
        if (this.viewer == null || !player.getUniqueId().equals(this.viewer.getUniqueId())) {
            return;
        }
        inventoryClickEvent.setCancelled(true);
        this.handleControlItem(player, inventoryClickEvent.getCurrentItem());
    }

    @EventHandler
    public void onReplayDrop(PlayerDropItemEvent playerDropItemEvent) {
        if (this.viewer == null) {
            return;
        }
        if (playerDropItemEvent.getPlayer().getUniqueId().equals(this.viewer.getUniqueId())) {
            playerDropItemEvent.setCancelled(true);
        }
    }

    @EventHandler
    public void onReplaySwap(PlayerSwapHandItemsEvent playerSwapHandItemsEvent) {
        if (this.viewer == null) {
            return;
        }
        if (playerSwapHandItemsEvent.getPlayer().getUniqueId().equals(this.viewer.getUniqueId())) {
            playerSwapHandItemsEvent.setCancelled(true);
        }
    }

    @EventHandler
    public void onReplayHeld(PlayerItemHeldEvent playerItemHeldEvent) {
        if (this.viewer == null) {
            return;
        }
        if (playerItemHeldEvent.getPlayer().getUniqueId().equals(this.viewer.getUniqueId())) {
        }
    }

    @EventHandler
    public void onReplayQuit(PlayerQuitEvent playerQuitEvent) {
        if (this.viewer == null) {
            return;
        }
        if (playerQuitEvent.getPlayer().getUniqueId().equals(this.viewer.getUniqueId())) {
            this.stopReplay(playerQuitEvent.getPlayer());
        }
    }

    public ReplayManager2(Main main) {
        this.plugin = main;
        Bukkit.getPluginManager().registerEvents(this, main);
    }

    private static byte[] decodeString(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        int length = data.length;
        byte[] keyStream = new byte[16];
        int seed = -1067586773;
        for (int i = 0; i < 16; ++i) {
            keyStream[i] = (byte)((seed = seed * 1103515245 + 12345) >>> 24);
        }
        for (int i = 0; i < length; ++i) {
            data[i] = (byte)(data[i] ^ keyStream[i % 16]);
        }
        return data;
    }

    static interface PacketNpc {
        public boolean teleport(Location location, boolean onGround);

        public void destroy();
    }
}
