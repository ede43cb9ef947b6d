/*
 * Each menu is a Menu that holds a fresh chest inventory and whatever its clicks need. A render
 * method draws it, open shows it, and openMenus records it under the viewer's UUID.
 * onInventoryClick finds that Menu, cancels the click and dispatches on its kind. Setting changes
 * redraw the same inventory in place, while moves to another menu go through later so they run on
 * a following tick. The bans menu is the exception: UnbanGui opens it and this class only adopts
 * it. Alert on/off, alert sound and spy state live in three concurrent collections that
 * playAlertSound, hasAlertsEnabled and the command listener read.
 */
package anticheat;

import com.alpha.ghostac.Main;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;

/**
 * The staff GUIs behind {@code /ghost}: the control panel and its menus (alert settings, bans,
 * checks, replays, runtime mode, anti-lag limits, command spy) and the offline inspect view. Keeps each
 * staff member's alert and spy settings in memory, handles the clicks in its menus and shows
 * players' commands to staff who have spy on.
 */
public class GuiManager implements Listener {

    /** Runtime modes offered by the mode menu, as {@link ConfigManager#setRuntimeMode} takes them. */
    private static final String MODE_FULL = "FULL";
    private static final String MODE_BEDROCK_ONLY = "BEDROCK_ONLY";
    private static final String MODE_BEDROCK_COMBAT = "BEDROCK_COMBAT";
    private static final String MODE_AUTOMATIC = "AUTOMATIC";
    /**
     * MODES and MODE_SLOTS are parallel, so the mode at index i is drawn and clicked in slot
     * MODE_SLOTS[i], and slot 14 means BEDROCK_COMBAT. Both arrays must keep the same length and
     * order.
     */
    private static final String[] MODES = {MODE_FULL, MODE_BEDROCK_ONLY, MODE_BEDROCK_COMBAT, MODE_AUTOMATIC};
    /**
     * These are every other slot of the middle row of a 27-slot menu, which leaves a gap between
     * the four entries.
     */
    private static final int[] MODE_SLOTS = {10, 12, 14, 16};

    /** Punishment types that the check menu cycles through, as Main's punishment reads them ("none" punishes not). */
    private static final String[] PUNISHMENT_TYPES = {"none", "kick", "tempban", "ban"};

    /**
     * Alert sounds a staff member can choose: the first, null, is the configured notification sound;
     * the last, null too, is no sound.
     */
    private static final Sound[] ALERT_SOUNDS = {
        null, Sound.BLOCK_NOTE_BLOCK_PLING, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, Sound.ENTITY_PLAYER_LEVELUP, null
    };
    /**
     * Indices 1 to 3 are real sounds. The click handler cycles the choice modulo
     * ALERT_SOUNDS.length, so a stored choice always stays within 0 to 4.
     */
    private static final int SOUND_DEFAULT = 0;
    private static final int SOUND_NONE = ALERT_SOUNDS.length - 1;

    /**
     * Entries fill the top five rows of a 54-slot menu (slots 0 to 44) and the sixth row (45 to
     * 53) holds the paging, back and sound buttons. An entry's slot therefore equals its index
     * within the page.
     */
    private static final int PAGE_SIZE = 45;
    /**
     * BACK_LARGE is the centre of the bottom row of a 54-slot menu (45 + 4), and BACK_SMALL is the
     * same spot in a 27-slot menu (18 + 4).
     */
    private static final int BACK_LARGE = 49;
    private static final int BACK_SMALL = 22;

    // Control panel slots
    private static final int PANEL_ALERTS = 10;
    private static final int PANEL_BANS = 11;
    private static final int PANEL_CHECKS = 12;
    private static final int PANEL_REPLAYS = 13;
    private static final int PANEL_MODE = 14;
    private static final int PANEL_ANTILAG = 15;
    private static final int PANEL_SPY = 16;

    // Alert menu slots
    private static final int ALERT_SOUND = 53;

    // Check list slots
    private static final int PAGE_PREVIOUS = 45;
    /**
     * PAGE_NEXT shares slot 53 with ALERT_SOUND. They appear in different menus, so the dispatch
     * on the menu's kind keeps them apart.
     */
    private static final int PAGE_NEXT = 53;

    // Check editor slots
    private static final int CHECK_ENABLED = 10;
    private static final int CHECK_LAGBACK = 11;
    private static final int CHECK_THRESHOLD_DOWN = 13;
    private static final int CHECK_THRESHOLD = 14;
    private static final int CHECK_THRESHOLD_UP = 15;
    private static final int CHECK_PUNISHMENT = 16;

    // Anti-lag slots
    private static final int LAG_INFO = 4;
    private static final int LAG_REDSTONE = 10;
    private static final int LAG_ENTITY = 11;
    private static final int LAG_EXPLOSION = 12;
    private static final int LAG_DYNAMIC = 13;
    private static final int LAG_CHUNK_CLEAR = 14;
    private static final int LAG_HOPPER = 15;
    private static final int LAG_CLEAR_NOW = 16;

    // Offline inspect slots
    private static final int INSPECT_VITALS = 45;
    private static final int INSPECT_EFFECTS = 46;
    private static final int INSPECT_PLAYTIME = 47;
    private static final int INSPECT_MODE = 48;
    private static final int INSPECT_ENDER_CHEST = 49;
    /**
     * This is the centre of the extra row under the 27 ender-chest slots in the 36-slot view (27 +
     * 4).
     */
    private static final int ENDER_BACK = 31;

    /**
     * Each menu has one kind, and onInventoryClick dispatches on it to decide what a slot means.
     */
    private enum Kind { PANEL, ALERTS, BANS, CHECKS, CHECK, REPLAYS, MODE, ANTILAG, INSPECT, ENDER_CHEST }

    /** A menu open for one viewer, with what its clicks need. */
    private static final class Menu {
        final Kind kind;
        final Inventory inventory;
        /**
         * For CHECKS this is the page on screen; for CHECK it is the checks page that Back returns
         * to.
         */
        int page;
        CheckRegistry.CheckDefinition check;
        /**
         * The empty defaults let the click handler bound slots by size() without null checks in
         * menus that never fill these lists.
         */
        List<UUID> staff = Collections.emptyList();
        List<String> banKeys = Collections.emptyList();
        List<File> replays = Collections.emptyList();
        String targetName;
        /**
         * The name and profile are kept so that the inspect and ender-chest views can rebuild each
         * other when the viewer switches between them.
         */
        Main.OfflineProfile profile;

        Menu(Kind kind, Inventory inventory) {
            this.kind = kind;
            this.inventory = inventory;
        }
    }

    private final Main plugin;
    /**
     * Each viewer has at most one entry here, and opening another menu replaces it. A click only
     * counts when the clicked inventory equals the stored one, so an entry left behind after the
     * viewer closed the menu stays inert.
     */
    private final Map<UUID, Menu> openMenus = new ConcurrentHashMap<>();
    /**
     * The set records who has alerts off rather than on, so any staff member without an entry gets
     * alerts.
     */
    private final Set<UUID> alertsOff = ConcurrentHashMap.newKeySet();
    /**
     * The value is an index into ALERT_SOUNDS, and a missing entry means SOUND_DEFAULT.
     */
    private final Map<UUID, Integer> alertSoundChoice = new ConcurrentHashMap<>();
    private final Set<UUID> spies = ConcurrentHashMap.newKeySet();

    public GuiManager(Main plugin) {
        this.plugin = plugin;
    }

    /** An item with a display name and lore lines; an amount below 1 gives one item. */
    public ItemStack createItem(Material material, int amount, String name, String... lore) {
        // Math.max raises amounts of zero or below to one, so an amount of 0 gives a single item.
        ItemStack item = new ItemStack(material, Math.max(1, amount));
        ItemMeta meta = item.getItemMeta();
        // getItemMeta returns null for some materials, such as AIR; the item then comes back
        // without a name or lore.
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore != null && lore.length > 0) {
                meta.setLore(Arrays.asList(lore));
            }
            // ItemStack hands out a copy of its meta, so the name and lore only take effect once
            // the meta is set back.
            item.setItemMeta(meta);
        }
        return item;
    }

    // ===== Alerts =====

    /** Whether the staff member receives alerts (on until they turn them off). */
    public boolean hasAlertsEnabled(Player staff) {
        return !alertsOff.contains(staff.getUniqueId());
    }

    /**
     * Plays the staff member's chosen alert sound (at first the configured notification sound),
     * unless sounds are off in the configuration or the staff member chose none; for each staff
     * member that an alert goes to.
     */
    public void playAlertSound(Player staff) {
        int choice = soundChoice(staff.getUniqueId());
        // The default choice goes to Main without the isSoundEnabled test below.
        if (choice == SOUND_DEFAULT) {
            plugin.playNotificationSound(staff);
            return;
        }
        ConfigManager config = plugin.getConfigManager();
        // Here the choice can only be 1 to 3, because 0 returned above and 4 is excluded, so
        // ALERT_SOUNDS[choice] is a real sound. Volume and pitch come from the configuration
        // whichever sound is chosen.
        if (choice != SOUND_NONE && config.isSoundEnabled()) {
            staff.playSound(staff.getLocation(), ALERT_SOUNDS[choice], config.getAlertVolume(), config.getAlertPitch());
        }
    }

    private int soundChoice(UUID staff) {
        return alertSoundChoice.getOrDefault(staff, SOUND_DEFAULT);
    }

    private static String soundName(int choice) {
        if (choice == SOUND_DEFAULT) return "configured";
        if (choice == SOUND_NONE) return "none";
        // Locale.ROOT keeps the lower-casing the same under every server locale;
        // ENTITY_PLAYER_LEVELUP, for example, shows as entity_player_levelup.
        return ALERT_SOUNDS[choice].name().toLowerCase(Locale.ROOT);
    }

    /** The alert settings: one head per online staff member (click: alerts on/off) and the viewer's alert sound. */
    public void openAlertManagementGUI(Player viewer) {
        Menu menu = new Menu(Kind.ALERTS, Bukkit.createInventory(null, 54, "Alert settings"));
        List<UUID> staff = new ArrayList<>();
        // Staff are snapshotted when the menu opens and capped at PAGE_SIZE, and list index i is
        // slot i, which the ALERTS click case relies on. Staff who join later appear only after
        // the menu is reopened.
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (staff.size() < PAGE_SIZE && plugin.isAuthorized(online)) {
                staff.add(online.getUniqueId());
            }
        }
        menu.staff = staff;
        renderAlerts(viewer, menu);
        open(viewer, menu);
    }

    private void renderAlerts(Player viewer, Menu menu) {
        Inventory inv = menu.inventory;
        inv.clear();
        for (int i = 0; i < menu.staff.size(); i++) {
            UUID id = menu.staff.get(i);
            Player staff = Bukkit.getPlayer(id);
            // A listed staff member may have logged off since the snapshot, so the name falls back
            // to the offline record.
            String name = staff != null ? staff.getName() : Bukkit.getOfflinePlayer(id).getName();
            boolean on = !alertsOff.contains(id);
            inv.setItem(i, createItem(Material.PLAYER_HEAD, 1, ChatColor.YELLOW + String.valueOf(name),
                    ChatColor.GRAY + "Alerts: " + onOff(on),
                    ChatColor.GRAY + "Sound: " + ChatColor.WHITE + soundName(soundChoice(id)),
                    ChatColor.DARK_GRAY + "Click to turn alerts " + (on ? "off" : "on")));
        }
        // Slot 53 shows the viewer's own choice rather than that of any listed head, and clicking
        // it changes only the viewer's sound.
        inv.setItem(ALERT_SOUND, createItem(Material.NOTE_BLOCK, 1,
                ChatColor.AQUA + "Your alert sound: " + soundName(soundChoice(viewer.getUniqueId())),
                ChatColor.DARK_GRAY + "Click for the next sound"));
        inv.setItem(BACK_LARGE, backItem());
    }

    // ===== Spy =====

    /** Turns command spy on or off for the staff member and tells them which. */
    public void toggleSpy(Player staff) {
        // Set.add returns false when the UUID is already present, which means spy was on and is
        // now removed. One call both tests and flips the state.
        boolean on = spies.add(staff.getUniqueId());
        if (!on) {
            spies.remove(staff.getUniqueId());
        }
        staff.sendMessage(plugin.getGradientPrefix() + " - Command spy " + (on ? "enabled." : "disabled."));
    }

    /** Shows each command a player runs to the online staff who have spy on. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onCommandPreprocess(PlayerCommandPreprocessEvent event) {
        // Returning early avoids building the line for every command when nobody spies.
        if (spies.isEmpty()) return;
        Player sender = event.getPlayer();
        // The message is the full command line as typed, slash included. MONITOR priority runs
        // after the other listeners, and ignoreCancelled is left false, so cancelled commands are
        // shown too.
        String line = ChatColor.GRAY + "[Spy] " + ChatColor.WHITE + sender.getName() + ChatColor.GRAY + ": " + event.getMessage();
        for (Player staff : Bukkit.getOnlinePlayers()) {
            // Senders never see their own commands. Authorization is rechecked, so a spy entry
            // kept by someone who lost access sends them nothing.
            if (!staff.equals(sender) && spies.contains(staff.getUniqueId()) && plugin.isAuthorized(staff)) {
                staff.sendMessage(line);
            }
        }
    }

    // ===== Control panel =====

    /** The control panel that {@code /ghost} opens. */
    public void openMainGUI(Player viewer) {
        Menu menu = new Menu(Kind.PANEL, Bukkit.createInventory(null, 27, "Control panel"));
        renderPanel(viewer, menu);
        open(viewer, menu);
    }

    private void renderPanel(Player viewer, Menu menu) {
        Inventory inv = menu.inventory;
        inv.clear();
        inv.setItem(PANEL_ALERTS, createItem(Material.BELL, 1, ChatColor.GOLD + "Alert settings",
                ChatColor.GRAY + "Alerts and alert sound of each staff member"));
        inv.setItem(PANEL_BANS, createItem(Material.BARRIER, 1, ChatColor.RED + "Bans",
                ChatColor.GRAY + "Recorded bans; click one to pardon it"));
        inv.setItem(PANEL_CHECKS, createItem(Material.BOOK, 1, ChatColor.AQUA + "Checks",
                ChatColor.GRAY.toString() + CheckRegistry.definitions().size() + " checks: enabled, lagback, threshold, punishment"));
        inv.setItem(PANEL_REPLAYS, createItem(Material.CLOCK, 1, ChatColor.YELLOW + "Replays",
                ChatColor.GRAY + "Recorded replays, newest first; click one to play it back"));
        inv.setItem(PANEL_MODE, createItem(Material.COMPARATOR, 1, ChatColor.LIGHT_PURPLE + "Runtime mode",
                ChatColor.GRAY + "Current: " + ChatColor.WHITE + currentMode()));
        inv.setItem(PANEL_ANTILAG, createItem(Material.REDSTONE, 1, ChatColor.RED + "Anti-lag",
                ChatColor.GRAY + "Limiters and their limits"));
        // The spy button shows the viewer's own state; the PANEL_SPY click redraws this inventory,
        // so the lore follows each toggle.
        boolean spy = spies.contains(viewer.getUniqueId());
        inv.setItem(PANEL_SPY, createItem(Material.ENDER_EYE, 1, ChatColor.GREEN + "Command spy",
                ChatColor.GRAY + "Spy: " + onOff(spy),
                ChatColor.DARK_GRAY + "Click to turn it " + (spy ? "off" : "on")));
    }

    // ===== Bans =====

    private void openBans(Player viewer) {
        // UnbanGui opens its own inventory, so comparing the viewer's top inventory before and
        // after is how this method learns whether it did. With no menu open, the top is the
        // player's CRAFTING view, which the CHEST test rejects.
        Inventory before = viewer.getOpenInventory().getTopInventory();
        plugin.getUnbanGui().openBansGUI(viewer);
        Inventory opened = viewer.getOpenInventory().getTopInventory();
        if (opened.equals(before) || opened.getType() != InventoryType.CHEST) {
            return; // the bans GUI did not open
        }
        // The menu is adopted rather than created, so openMenus is filled directly; going through
        // open would open the inventory a second time.
        Menu menu = new Menu(Kind.BANS, opened);
        // The entries in the order UnbanGui lists them: record i stands in slot i
        List<String> keys = new ArrayList<>();
        ConfigurationSection bans = plugin.getBansConfig().getConfigurationSection("bans");
        if (bans != null) {
            for (String key : bans.getKeys(false)) {
                // Only the first PAGE_SIZE keys are kept, one for each entry slot.
                if (keys.size() >= PAGE_SIZE) break;
                keys.add(key);
            }
        }
        menu.banKeys = keys;
        openMenus.put(viewer.getUniqueId(), menu);
    }

    /** Pardons the record in the clicked slot, when the entry there shows that record's player. */
    private void pardon(Player viewer, Menu menu, int slot, ItemStack clicked) {
        // Slots past the listed records, empty slots and items without meta are ignored.
        if (slot >= menu.banKeys.size() || clicked == null || !clicked.hasItemMeta()) {
            return;
        }
        String key = menu.banKeys.get(slot);
        FileConfiguration bansConfig = plugin.getBansConfig();
        String name = bansConfig.getString("bans." + key + ".name");
        // The display name, with its colours stripped, must equal the record's stored name. If the
        // listing order differs or the file changed since the menu opened, the click does nothing
        // rather than pardoning someone else.
        if (name == null || !name.equals(ChatColor.stripColor(clicked.getItemMeta().getDisplayName()))) {
            return;
        }
        UUID uuid;
        // Only keys that parse as UUIDs count as player records; any other key is reported and
        // left alone.
        try {
            uuid = UUID.fromString(key);
        } catch (IllegalArgumentException e) {
            viewer.sendMessage(plugin.getGradientPrefix() + " - Not a player's ban record: " + key);
            return;
        }
        // The pardon goes through BanManager by UUID, and the name is also removed from Bukkit's
        // name ban list.
        plugin.getBanManager().pardonPlayer(uuid);
        BanList banList = Bukkit.getBanList(BanList.Type.NAME);
        banList.pardon(name);
        plugin.getLogger().info(viewer.getName() + " pardoned " + name);
        viewer.sendMessage(plugin.getGradientPrefix() + " - Pardoned " + name + ".");
        // Reopening on a later tick rebuilds banKeys from the changed file, so the slot indices
        // match the new listing.
        later(viewer, () -> openBans(viewer));
    }

    // ===== Checks =====

    private void openChecks(Player viewer, int page) {
        Menu menu = new Menu(Kind.CHECKS, Bukkit.createInventory(null, 54, "Checks"));
        menu.page = page;
        renderChecks(menu);
        open(viewer, menu);
    }

    private static List<CheckRegistry.CheckDefinition> catalogue() {
        // Each call builds a fresh list from the registry. The click handler rebuilds and indexes
        // it the same way renderChecks does, so both depend on definitions() returning the same
        // order each time.
        return new ArrayList<>(CheckRegistry.definitions().values());
    }

    private static int lastPage() {
        // The last page is (count - 1) / 45: 100 checks give 99 / 45 = 2, so pages 0 to 2, and 45
        // checks give page 0 only. With no checks, -1 / 45 truncates to 0, and Math.max also
        // guards that case.
        return Math.max(0, (CheckRegistry.definitions().size() - 1) / PAGE_SIZE);
    }

    private void renderChecks(Menu menu) {
        Inventory inv = menu.inventory;
        inv.clear();
        List<CheckRegistry.CheckDefinition> all = catalogue();
        // Page p shows catalogue entries p*45 to p*45+44; page 1, for example, starts at entry 45.
        int from = menu.page * PAGE_SIZE;
        for (int i = 0; i < PAGE_SIZE && from + i < all.size(); i++) {
            CheckRegistry.CheckDefinition check = all.get(from + i);
            boolean enabled = plugin.getConfigManager().isCheckConfiguredEnabled(check.category(), check.name());
            // checkLore returns an unmodifiable List.of, so it is copied before the click hint is
            // added.
            List<String> lore = new ArrayList<>(checkLore(check));
            lore.add(ChatColor.DARK_GRAY + "Click to edit");
            inv.setItem(i, createItem(enabled ? Material.LIME_DYE : Material.GRAY_DYE, 1,
                    ChatColor.WHITE + check.category() + "." + check.name(), lore.toArray(new String[0])));
        }
        // An arrow appears only where another page exists. The click handler repeats these bounds,
        // so a click on an empty slot 45 or 53 falls through and does nothing.
        if (menu.page > 0) {
            inv.setItem(PAGE_PREVIOUS, createItem(Material.ARROW, 1, ChatColor.YELLOW + "Previous page"));
        }
        if (menu.page < lastPage()) {
            inv.setItem(PAGE_NEXT, createItem(Material.ARROW, 1, ChatColor.YELLOW + "Next page"));
        }
        inv.setItem(BACK_LARGE, backItem());
    }

    private List<String> checkLore(CheckRegistry.CheckDefinition check) {
        ConfigManager config = plugin.getConfigManager();
        return List.of(
                ChatColor.GRAY + "Enabled: " + onOff(config.isCheckConfiguredEnabled(check.category(), check.name())),
                ChatColor.GRAY + "Lagback: " + onOff(config.isLagbackStoredEnabled(check.category(), check.name())),
                ChatColor.GRAY + "Threshold: " + ChatColor.WHITE + config.getViolationThreshold(check.category(), check.name()),
                ChatColor.GRAY + "Punishment: " + ChatColor.WHITE + config.getPunishmentType(check.category(), check.name()));
    }

    private void openCheck(Player viewer, CheckRegistry.CheckDefinition check, int page) {
        Menu menu = new Menu(Kind.CHECK, Bukkit.createInventory(null, 27, "Check " + check.category() + "." + check.name()));
        menu.check = check;
        // The page is kept so that Back in the editor returns to the list page the check was
        // picked from.
        menu.page = page;
        renderCheck(menu);
        open(viewer, menu);
    }

    private void renderCheck(Menu menu) {
        ConfigManager config = plugin.getConfigManager();
        String category = menu.check.category();
        String name = menu.check.name();
        boolean enabled = config.isCheckConfiguredEnabled(category, name);
        boolean lagback = config.isLagbackStoredEnabled(category, name);
        int threshold = config.getViolationThreshold(category, name);
        Inventory inv = menu.inventory;
        inv.clear();
        inv.setItem(CHECK_ENABLED, createItem(enabled ? Material.LIME_DYE : Material.GRAY_DYE, 1,
                ChatColor.WHITE + "Enabled: " + onOff(enabled), ChatColor.DARK_GRAY + "Click to switch"));
        inv.setItem(CHECK_LAGBACK, createItem(Material.ENDER_PEARL, 1,
                ChatColor.WHITE + "Lagback: " + onOff(lagback), ChatColor.DARK_GRAY + "Click to switch"));
        inv.setItem(CHECK_THRESHOLD_DOWN, createItem(Material.RED_STAINED_GLASS_PANE, 1, ChatColor.RED + "Threshold -1"));
        inv.setItem(CHECK_THRESHOLD, createItem(Material.PAPER, 1,
                ChatColor.WHITE + "Threshold: " + threshold, ChatColor.GRAY + "Violations before punishment"));
        inv.setItem(CHECK_THRESHOLD_UP, createItem(Material.LIME_STAINED_GLASS_PANE, 1, ChatColor.GREEN + "Threshold +1"));
        inv.setItem(CHECK_PUNISHMENT, createItem(Material.ANVIL, 1,
                ChatColor.WHITE + "Punishment: " + config.getPunishmentType(category, name),
                ChatColor.DARK_GRAY + "Click for the next type (" + String.join(", ", PUNISHMENT_TYPES) + ")"));
        inv.setItem(BACK_SMALL, backItem());
    }

    private void clickCheck(Menu menu, int slot) {
        ConfigManager config = plugin.getConfigManager();
        String category = menu.check.category();
        String name = menu.check.name();
        switch (slot) {
            // Each case reads the current value and writes the next one, and only these five slots
            // change anything.
            case CHECK_ENABLED -> config.setCheckEnabled(category, name, !config.isCheckConfiguredEnabled(category, name));
            case CHECK_LAGBACK -> config.setLagbackEnabled(category, name, !config.isLagbackStoredEnabled(category, name));
            // Lowering stops at 1, so a threshold of 1 stays 1 and 5 becomes 4. Raising has no
            // upper bound.
            case CHECK_THRESHOLD_DOWN -> config.setViolationThreshold(category, name,
                    Math.max(1, config.getViolationThreshold(category, name) - 1));
            case CHECK_THRESHOLD_UP -> config.setViolationThreshold(category, name, config.getViolationThreshold(category, name) + 1);
            case CHECK_PUNISHMENT -> config.setPunishmentType(category, name, nextPunishment(config.getPunishmentType(category, name)));
            // Any other slot, including empty ones, returns without redrawing; the caller handles
            // Back before it gets here.
            default -> {
                return;
            }
        }
        // Redrawing reads every value back from the configuration, so the items show what was
        // stored.
        renderCheck(menu);
    }

    private static String nextPunishment(String current) {
        for (int i = 0; i < PUNISHMENT_TYPES.length; i++) {
            // equalsIgnoreCase matches stored values in any case and is false for null, so "KICK"
            // gives "tempban". The modulo wraps "ban" back to "none".
            if (PUNISHMENT_TYPES[i].equalsIgnoreCase(current)) {
                return PUNISHMENT_TYPES[(i + 1) % PUNISHMENT_TYPES.length];
            }
        }
        // An unknown or null type restarts the cycle at "none".
        return PUNISHMENT_TYPES[0];
    }

    // ===== Replays =====

    /** The recorded replays, newest first; a click on one plays it back for the viewer. */
    private void openReplays(Player viewer) {
        Menu menu = new Menu(Kind.REPLAYS, Bukkit.createInventory(null, 54, "Replays"));
        List<File> replays = plugin.getReplayManager().listReplays();
        // subList is a view of the list, limited to PAGE_SIZE entries. Slot i maps to the same
        // File that the click handler later starts.
        menu.replays = replays.subList(0, Math.min(PAGE_SIZE, replays.size()));
        for (int i = 0; i < menu.replays.size(); i++) {
            menu.inventory.setItem(i, createItem(Material.PAPER, 1, ChatColor.WHITE + menu.replays.get(i).getName()));
        }
        menu.inventory.setItem(BACK_LARGE, backItem());
        open(viewer, menu);
    }

    // ===== Runtime mode =====

    private String currentMode() {
        ConfigManager config = plugin.getConfigManager();
        // The flags are tested in this order, so if several are set the first true one wins, and
        // with none set the mode is FULL.
        if (config.isBedrockOnlyMode()) return MODE_BEDROCK_ONLY;
        if (config.isBedrockCombatMode()) return MODE_BEDROCK_COMBAT;
        if (config.isAutomaticMode()) return MODE_AUTOMATIC;
        return MODE_FULL;
    }

    private void openMode(Player viewer) {
        Menu menu = new Menu(Kind.MODE, Bukkit.createInventory(null, 27, "Runtime mode"));
        renderMode(menu);
        open(viewer, menu);
    }

    private void renderMode(Menu menu) {
        Inventory inv = menu.inventory;
        inv.clear();
        String current = currentMode();
        for (int i = 0; i < MODES.length; i++) {
            boolean active = MODES[i].equals(current);
            inv.setItem(MODE_SLOTS[i], createItem(active ? Material.LIME_DYE : Material.GRAY_DYE, 1,
                    ChatColor.WHITE + MODES[i], active ? ChatColor.GREEN + "Current mode" : ChatColor.DARK_GRAY + "Click to switch to it"));
        }
        inv.setItem(BACK_SMALL, backItem());
    }

    private void clickMode(Player viewer, Menu menu, int slot) {
        for (int i = 0; i < MODES.length; i++) {
            if (MODE_SLOTS[i] == slot) {
                // A slot outside MODE_SLOTS matches nothing, and the loop ends without effect. The
                // message reads the mode back through currentMode, so it reports what the
                // configuration now says rather than the name that was requested.
                plugin.getConfigManager().setRuntimeMode(MODES[i]);
                viewer.sendMessage(plugin.getGradientPrefix() + " - Runtime mode: " + currentMode());
                renderMode(menu);
                return;
            }
        }
    }

    // ===== Anti-lag =====

    private void openAntiLag(Player viewer) {
        // renderAntiLag and clickAntiLag are only reached through an ANTILAG menu, which this test
        // lets open only while a limiter exists.
        if (plugin.getLagLimiter() == null) {
            viewer.sendMessage(plugin.getGradientPrefix() + ChatColor.GRAY + " Anti-lag is not running.");
            return;
        }
        Menu menu = new Menu(Kind.ANTILAG, Bukkit.createInventory(null, 27, "Anti-lag"));
        renderAntiLag(menu);
        open(viewer, menu);
    }

    private void renderAntiLag(Menu menu) {
        LagLimiter lag = plugin.getLagLimiter();
        Inventory inv = menu.inventory;
        inv.clear();
        // Locale.ROOT fixes the decimal point, so 19.96 shows as "20.0". TPS and limits are read
        // each time the menu is drawn.
        inv.setItem(LAG_INFO, createItem(Material.CLOCK, 1,
                ChatColor.WHITE + "TPS: " + String.format(Locale.ROOT, "%.1f", lag.getCurrentTPS()),
                ChatColor.GRAY + "Redstone updates per world: " + lag.getMaxRedstoneUpdates(),
                ChatColor.GRAY + "Entities per chunk: " + lag.getMaxEntitiesPerChunk(),
                ChatColor.GRAY + "Items per chunk: " + lag.getMaxItemsPerChunk(),
                ChatColor.GRAY + "Explosions per chunk: " + lag.getMaxExplosionsPerChunk()));
        inv.setItem(LAG_REDSTONE, toggleItem("Redstone limiter", lag.isRedstoneLimiter()));
        inv.setItem(LAG_ENTITY, toggleItem("Entity limiter", lag.isEntityLimiter()));
        inv.setItem(LAG_EXPLOSION, toggleItem("Explosion limiter", lag.isExplosionLimiter()));
        inv.setItem(LAG_DYNAMIC, toggleItem("Dynamic limits (by TPS)", lag.isDynamicLimiter()));
        inv.setItem(LAG_CHUNK_CLEAR, toggleItem("Clear chunk on explosion flood", lag.isAutoChunkClear()));
        inv.setItem(LAG_HOPPER, toggleItem("Hopper throttling", lag.isHopperThrottling()));
        inv.setItem(LAG_CLEAR_NOW, createItem(Material.TNT, 1, ChatColor.RED + "Clear lag now",
                ChatColor.GRAY + "Removes dropped items, primed TNT and falling blocks"));
        inv.setItem(BACK_SMALL, backItem());
    }

    private void clickAntiLag(Menu menu, int slot) {
        LagLimiter lag = plugin.getLagLimiter();
        switch (slot) {
            case LAG_REDSTONE -> lag.setRedstoneLimiter(!lag.isRedstoneLimiter());
            case LAG_ENTITY -> lag.setEntityLimiter(!lag.isEntityLimiter());
            case LAG_EXPLOSION -> lag.setExplosionLimiter(!lag.isExplosionLimiter());
            case LAG_DYNAMIC -> lag.setDynamicLimiter(!lag.isDynamicLimiter());
            case LAG_CHUNK_CLEAR -> lag.setAutoChunkClear(!lag.isAutoChunkClear());
            case LAG_HOPPER -> lag.setHopperThrottling(!lag.isHopperThrottling());
            // LAG_CLEAR_NOW acts instead of toggling, and the redraw after it refreshes the TPS
            // and limit figures.
            case LAG_CLEAR_NOW -> lag.clearLag();
            // LAG_INFO, empty slots and any other slot end here without a redraw.
            default -> {
                return;
            }
        }
        renderAntiLag(menu);
    }

    // ===== Offline inspect =====

    /** The inventory, armour, ender chest, effects and vitals that a player had when they left. */
    public void openOfflineInspectGUI(Player viewer, String targetName, Main.OfflineProfile profile) {
        Menu menu = new Menu(Kind.INSPECT, Bukkit.createInventory(null, 54, "Inspect " + targetName));
        menu.targetName = targetName;
        menu.profile = profile;
        Inventory inv = menu.inventory;
        // A missing inventory is treated as empty, so the loops below copy nothing.
        ItemStack[] contents = profile.inventory != null ? profile.inventory : new ItemStack[0];
        // Storage rows first, the hotbar below them, as the player's own inventory shows them
        for (int i = 9; i < 36 && i < contents.length; i++) {
            inv.setItem(i - 9, copy(contents[i]));
        }
        // Hotbar indices 0 to 8 go to slots 27 to 35. The length tests let shorter arrays through
        // without running out of bounds.
        for (int i = 0; i < 9 && i < contents.length; i++) {
            inv.setItem(27 + i, copy(contents[i]));
        }
        // Helmet to boots, then the off hand
        ItemStack[] armor = profile.armor != null ? profile.armor : new ItemStack[0];
        // armor[i] goes to slot 39 - i, so index 3 fills slot 36 and index 0 fills slot 39;
        // entries past four are ignored.
        for (int i = 0; i < armor.length && i < 4; i++) {
            inv.setItem(39 - i, copy(armor[i]));
        }
        // Index 40 of a player's contents is the off hand, which is shown in slot 40. The length
        // test skips arrays that stop before it. Indices 36 to 39 are never read from contents,
        // because the armor array supplies those slots.
        if (contents.length > 40) {
            inv.setItem(40, copy(contents[40]));
        }

        inv.setItem(INSPECT_VITALS, createItem(Material.APPLE, 1, ChatColor.WHITE + "Vitals",
                ChatColor.GRAY + "Health: " + ChatColor.WHITE + String.format(Locale.ROOT, "%.1f", (double) profile.health),
                ChatColor.GRAY + "Food: " + ChatColor.WHITE + profile.food));
        List<String> effects = new ArrayList<>();
        if (profile.effects != null) {
            for (PotionEffect effect : profile.effects) {
                // An amplifier of 0 means level I, so one is added. Duration is in ticks at 20 per
                // second, so 600 ticks shows as 30s.
                effects.add(ChatColor.GRAY + effect.getType().getName() + " " + (effect.getAmplifier() + 1)
                        + ChatColor.DARK_GRAY + " (" + effect.getDuration() / 20 + "s)");
            }
        }
        if (effects.isEmpty()) {
            effects.add(ChatColor.GRAY + "None");
        }
        inv.setItem(INSPECT_EFFECTS, createItem(Material.POTION, 1, ChatColor.WHITE + "Effects", effects.toArray(new String[0])));
        // Ticks become seconds, then whole hours and leftover minutes: 90000 ticks is 4500 s,
        // shown as 1h 15m. Seconds under a minute are dropped.
        long seconds = profile.playtimeTicks / 20L;
        inv.setItem(INSPECT_PLAYTIME, createItem(Material.CLOCK, 1, ChatColor.WHITE + "Playtime",
                ChatColor.GRAY.toString() + (seconds / 3600) + "h " + (seconds % 3600 / 60) + "m"));
        inv.setItem(INSPECT_MODE, createItem(Material.GRASS_BLOCK, 1, ChatColor.WHITE + "Game mode and world",
                ChatColor.GRAY + "Game mode: " + ChatColor.WHITE + (profile.gamemode != null ? profile.gamemode.name() : "unknown"),
                ChatColor.GRAY + "World: " + ChatColor.WHITE + (profile.world != null ? profile.world.getName() : "unknown")));
        inv.setItem(INSPECT_ENDER_CHEST, createItem(Material.ENDER_CHEST, 1, ChatColor.LIGHT_PURPLE + "Ender chest",
                ChatColor.DARK_GRAY + "Click to view"));
        open(viewer, menu);
    }

    private void openEnderChest(Player viewer, String targetName, Main.OfflineProfile profile) {
        Menu menu = new Menu(Kind.ENDER_CHEST, Bukkit.createInventory(null, 36, "Ender chest of " + targetName));
        menu.targetName = targetName;
        menu.profile = profile;
        ItemStack[] contents = profile.enderChest != null ? profile.enderChest : new ItemStack[0];
        // At most 27 stacks are shown, one chest's worth, above the row that holds Back.
        for (int i = 0; i < 27 && i < contents.length; i++) {
            menu.inventory.setItem(i, copy(contents[i]));
        }
        menu.inventory.setItem(ENDER_BACK, backItem());
        open(viewer, menu);
    }

    private static ItemStack copy(ItemStack item) {
        // Clones keep the menu's stacks separate from the profile's arrays, so nothing done to the
        // displayed items reaches the stored profile.
        return item == null ? null : item.clone();
    }

    // ===== Clicks =====

    /** Clicks in these menus never move items; a click on an entry does what the entry says. */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player viewer)) return;
        Menu menu = openMenus.get(viewer.getUniqueId());
        // getInventory returns the view's top inventory, so a match means the viewer's recorded
        // menu is the one on screen. Clicks in any other inventory are left to other listeners.
        if (menu == null || !menu.inventory.equals(event.getInventory())) return;
        // The click is cancelled before the slot checks, so clicks in the viewer's own inventory
        // below the menu, shift-clicks included, are blocked too while a menu is open.
        event.setCancelled(true);
        int slot = event.getRawSlot();
        // Raw slots at or above the menu's size belong to the viewer's inventory, and -999 means
        // outside the window; both end here. Authorization is rechecked on every click, not only
        // when a menu opens.
        if (slot < 0 || slot >= menu.inventory.getSize() || !plugin.isAuthorized(viewer)) return;

        switch (menu.kind) {
            case PANEL -> {
                switch (slot) {
                    // Moves to other menus run through later; only the spy toggle redraws this
                    // inventory in place.
                    case PANEL_ALERTS -> later(viewer, () -> openAlertManagementGUI(viewer));
                    case PANEL_BANS -> later(viewer, () -> openBans(viewer));
                    case PANEL_CHECKS -> later(viewer, () -> openChecks(viewer, 0));
                    case PANEL_REPLAYS -> later(viewer, () -> openReplays(viewer));
                    case PANEL_MODE -> later(viewer, () -> openMode(viewer));
                    case PANEL_ANTILAG -> later(viewer, () -> openAntiLag(viewer));
                    case PANEL_SPY -> {
                        toggleSpy(viewer);
                        renderPanel(viewer, menu);
                    }
                    default -> { }
                }
            }
            case ALERTS -> {
                if (slot == BACK_LARGE) {
                    later(viewer, () -> openMainGUI(viewer));
                } else if (slot == ALERT_SOUND) {
                    UUID id = viewer.getUniqueId();
                    // The choice cycles 0, 1, 2, 3, 4 and back to 0, then the new choice is
                    // previewed; on none (4) the preview is silent.
                    alertSoundChoice.put(id, (soundChoice(id) + 1) % ALERT_SOUNDS.length);
                    playAlertSound(viewer);
                    renderAlerts(viewer, menu);
                } else if (slot < menu.staff.size()) {
                    UUID id = menu.staff.get(slot);
                    if (!alertsOff.remove(id)) {
                        alertsOff.add(id);
                    }
                    renderAlerts(viewer, menu);
                }
            }
            case BANS -> {
                if (slot == BACK_LARGE) {
                    later(viewer, () -> openMainGUI(viewer));
                } else if (slot < PAGE_SIZE) {
                    // Only the entry rows can pardon, and pardon checks the slot against banKeys
                    // itself.
                    pardon(viewer, menu, slot, menu.inventory.getItem(slot));
                }
            }
            case CHECKS -> {
                if (slot == BACK_LARGE) {
                    later(viewer, () -> openMainGUI(viewer));
                } else if (slot == PAGE_PREVIOUS && menu.page > 0) {
                    // Page changes redraw in place, and the guards keep the page within 0 to
                    // lastPage().
                    menu.page--;
                    renderChecks(menu);
                } else if (slot == PAGE_NEXT && menu.page < lastPage()) {
                    menu.page++;
                    renderChecks(menu);
                } else if (slot < PAGE_SIZE) {
                    // The catalogue is rebuilt and indexed the way renderChecks drew it, so page
                    // 1, slot 3 is entry 48. The page is copied so the editor's Back returns to
                    // it.
                    List<CheckRegistry.CheckDefinition> all = catalogue();
                    int index = menu.page * PAGE_SIZE + slot;
                    if (index < all.size()) {
                        int page = menu.page;
                        later(viewer, () -> openCheck(viewer, all.get(index), page));
                    }
                }
            }
            case CHECK -> {
                if (slot == BACK_SMALL) {
                    int page = menu.page;
                    // The stored page is captured so the list reopens where the check was chosen.
                    later(viewer, () -> openChecks(viewer, page));
                } else {
                    clickCheck(menu, slot);
                }
            }
            case REPLAYS -> {
                if (slot == BACK_LARGE) {
                    later(viewer, () -> openMainGUI(viewer));
                } else if (slot < menu.replays.size()) {
                    File replay = menu.replays.get(slot);
                    later(viewer, () -> {
                        // The menu is closed before playback starts, within the same delayed task.
                        viewer.closeInventory();
                        plugin.getReplayViewer().startReplay(viewer, replay);
                    });
                }
            }
            case MODE -> {
                if (slot == BACK_SMALL) {
                    later(viewer, () -> openMainGUI(viewer));
                } else {
                    clickMode(viewer, menu, slot);
                }
            }
            case ANTILAG -> {
                if (slot == BACK_SMALL) {
                    later(viewer, () -> openMainGUI(viewer));
                } else {
                    clickAntiLag(menu, slot);
                }
            }
            case INSPECT -> {
                if (slot == INSPECT_ENDER_CHEST) {
                    // The ender-chest view carries the same name and profile, so its Back can
                    // rebuild this inspect view from them.
                    later(viewer, () -> openEnderChest(viewer, menu.targetName, menu.profile));
                }
            }
            case ENDER_CHEST -> {
                if (slot == ENDER_BACK) {
                    later(viewer, () -> openOfflineInspectGUI(viewer, menu.targetName, menu.profile));
                }
            }
        }
    }

    // ===== Helpers =====

    private void open(Player viewer, Menu menu) {
        // The entry replaces any earlier one for the viewer, so only the newest menu answers
        // clicks.
        viewer.openInventory(menu.inventory);
        openMenus.put(viewer.getUniqueId(), menu);
    }

    /** Opens menus on the next tick: Bukkit forbids opening an inventory inside its click event. */
    private void later(Player viewer, Runnable task) {
        AsyncTasks.runForEntityLater(plugin, viewer, task, 1L);
    }

    private ItemStack backItem() {
        return createItem(Material.OAK_DOOR, 1, ChatColor.YELLOW + "Back");
    }

    private ItemStack toggleItem(String name, boolean on) {
        return createItem(on ? Material.LIME_DYE : Material.GRAY_DYE, 1, ChatColor.WHITE + name + ": " + onOff(on),
                ChatColor.DARK_GRAY + "Click to switch");
    }

    private static String onOff(boolean on) {
        return on ? ChatColor.GREEN + "on" : ChatColor.RED + "off";
    }
}
