// Stand-in server (stubs/): loads the plug-in jar, runs 20 ticks a second and reads console lines from standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.TabCompleteEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.geysermc.floodgate.api.FloodgateApi;
import org.yaml.snakeyaml.Yaml;

/**
 * The stand-in server: {@code java -jar stubs.jar --plugin <jar> [--plugin <jar>...] [--dir <folder>]}.
 * Console lines run on the main thread between ticks; each line's output is printed before the next is read.
 */
public final class StandinServer implements Server {
    private static final Object OUT_LOCK = new Object();
    private final Map<String, StandinPlayer> players = new LinkedHashMap<>();
    /** Every player who has joined, by lower-case name, as they were when they last quit or are now. */
    private final Map<String, StandinPlayer> known = new ConcurrentHashMap<>();
    private final ItemFactory itemFactory = new StandinItemFactory();
    private final StandinPluginManager pluginManager = new StandinPluginManager();
    private final StandinScheduler scheduler = new StandinScheduler();
    private final ServicesManager servicesManager = new ServicesManager();
    private final StandinWorld world = new StandinWorld(this, "world");
    private final StandinNetwork network = new StandinNetwork(this);
    private final StandinActions actions = new StandinActions(this);
    private final LinkedBlockingQueue<Runnable> mainQueue = new LinkedBlockingQueue<>();
    private final Logger logger = logger("");
    private final ConsoleCommandSender console = new Console();
    private final BanList banList = new NameBans();
    private volatile Thread mainThread;
    private volatile boolean running = true;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private StandinPacketEvents packetEvents;

    /** Prints one output line. */
    static void out(String line) {
        synchronized (OUT_LOCK) {
            System.out.println(line);
            System.out.flush();
        }
    }

    static Logger logger(String name) {
        Logger l = Logger.getLogger(name.isEmpty() ? "Server" : name);
        l.setUseParentHandlers(false);
        for (Handler h : l.getHandlers()) {
            l.removeHandler(h);
        }
        String tag = name.isEmpty() ? "" : "[" + name + "] ";
        l.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                String msg = r.getParameters() == null ? r.getMessage()
                        : java.text.MessageFormat.format(r.getMessage(), r.getParameters());
                out("[" + r.getLevel().getName() + "] " + tag + ChatColor.stripColor(String.valueOf(msg)));
                if (r.getThrown() != null) {
                    r.getThrown().printStackTrace(System.out);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return l;
    }

    public static void main(String[] args) throws Exception {
        List<File> jars = new ArrayList<>();
        String dir = ".";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--plugin")) {
                jars.add(new File(args[i + 1]));
            } else if (args[i].equals("--dir")) {
                dir = args[i + 1];
            }
        }
        if (jars.isEmpty()) {
            System.err.println("usage: java -jar stubs.jar --plugin <plugin jar> [--plugin <jar>...] [--dir <folder>]");
            System.exit(2);
        }
        StandinServer server = new StandinServer();
        Bukkit.setServer(server);
        server.start(jars, new File(dir));
        server.console(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    private void start(List<File> jars, File dir) throws Exception {
        Thread main = new Thread(this::loop, "Server thread");
        mainThread = main;
        main.start();
        onMain(() -> {
            try {
                disableMetrics(dir);
                loadPacketEvents(dir);
                ClassLoader parent = getClass().getClassLoader();
                for (File jar : jars) {
                    parent = load(jar, dir, parent);
                }
                logger.info("Done");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Loads and enables one plug-in jar. Its class loader sees the classes of the plug-ins loaded before it, so a
     * plug-in can use the API of one it depends on.
     */
    private ClassLoader load(File jar, File dir, ClassLoader parent) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, parent);
        Map<String, Object> yml;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            yml = new Yaml().load(in);
        }
        PluginDescriptionFile desc = new PluginDescriptionFile(yml);
        Class<?> mainClass = Class.forName(desc.getMain(), true, loader);
        JavaPlugin plugin = (JavaPlugin) mainClass.getDeclaredConstructor().newInstance();
        plugins.add(plugin);
        File data = new File(new File(dir, "plugins"), desc.getName());
        data.mkdirs();
        plugin.init(this, desc, data, logger(desc.getName()));
        pluginManager.add(plugin);
        logger.info("Loading " + desc.getName() + " v" + desc.getVersion());
        // The real server calls onLoad for every plug-in before it enables any, and it logs an
        // onLoad failure. Here each jar is loaded and enabled before the next is read, and an
        // onLoad exception stops the loading of the remaining jars.
        plugin.onLoad();
        logger.info("Enabling " + desc.getName() + " v" + desc.getVersion());
        plugin.setEnabled(true);
        try {
            plugin.onEnable();
        } catch (Throwable t) {
            logger.log(java.util.logging.Level.SEVERE, "Error occurred while enabling " + desc.getName(), t);
            pluginManager.disablePlugin(plugin);
        }
        return loader;
    }

    /** This machine has no network: bStats, which plug-ins carry, is switched off as its config file allows. */
    private static void disableMetrics(File dir) throws java.io.IOException {
        File config = new File(new File(new File(dir, "plugins"), "bStats"), "config.yml");
        if (!config.exists()) {
            config.getParentFile().mkdirs();
            java.nio.file.Files.write(config.toPath(), "enabled: false\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The PacketEvents plug-in, loaded and enabled before the plug-in that uses it; its classes are the server's, so
     * a plug-in that looks PacketEvents up through the plug-in's class loader finds the running instance.
     */
    private void loadPacketEvents(File dir) {
        Map<String, Object> yml = new LinkedHashMap<>();
        yml.put("name", StandinPacketEvents.NAME);
        yml.put("version", StandinPacketEvents.VERSION);
        yml.put("main", StandinPacketEvents.class.getName());
        PluginDescriptionFile desc = new PluginDescriptionFile(yml);
        packetEvents = new StandinPacketEvents(network);
        packetEvents.init(this, desc, new File(new File(dir, "plugins"), desc.getName()), logger(desc.getName()));
        pluginManager.add(packetEvents);
        logger.info("Loading " + desc.getName() + " v" + desc.getVersion());
        packetEvents.onLoad();
        logger.info("Enabling " + desc.getName() + " v" + desc.getVersion());
        packetEvents.setEnabled(true);
        packetEvents.onEnable();
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            Runnable r;
            while ((r = mainQueue.poll()) != null) {
                r.run();
            }
            long now = System.nanoTime();
            if (now >= next) {
                scheduler.heartbeat();
                world.tick();
                network.tick();
                next += 50_000_000L;
                synchronized (this) {
                    notifyAll();
                }
            } else {
                try {
                    r = mainQueue.poll((next - now) / 1_000_000L + 1, java.util.concurrent.TimeUnit.MILLISECONDS);
                    if (r != null) {
                        r.run();
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** Runs a job on the main thread after the jobs already waiting, without waiting for it. */
    void post(Runnable job) {
        mainQueue.add(job);
    }

    /** The server's end of the players' connections. */
    StandinNetwork network() {
        return network;
    }

    /** Runs a job on the main thread and waits for it. */
    void onMain(Runnable job) {
        if (Thread.currentThread() == mainThread) {
            job.run();
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        mainQueue.add(() -> {
            try {
                job.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        try {
            done.get();
        } catch (Exception e) {
            System.err.println("[SEVERE] " + e.getCause());
            e.getCause().printStackTrace();
        }
    }

    private void waitTicks(long n) throws InterruptedException {
        long target = scheduler.currentTick() + n;
        synchronized (this) {
            while (scheduler.currentTick() < target) {
                wait(100);
            }
        }
    }

    private void console(BufferedReader in) throws Exception {
        String line;
        while (running && (line = in.readLine()) != null) {
            int hash = line.indexOf('#');
            // Only leading blanks go: a trailing blank is part of a tab-completion request.
            String raw = (hash >= 0 ? line.substring(0, hash) : line).replaceAll("^\\s+", "");
            String cmd = raw.startsWith("tab ") ? raw : raw.trim();
            if (cmd.isEmpty()) {
                continue;
            }
            String[] a = cmd.split("\\s+");
            if (a[0].equals("tick")) {
                waitTicks(a.length > 1 ? Long.parseLong(a[1]) : 1);
            } else if (a[0].equals("stop")) {
                break;
            } else if (!runAction(a, cmd)) {
                onMain(() -> run(a, cmd));
            }
        }
        stop();
    }

    /** A client action or world command (see StandinActions); false for any other line. */
    private boolean runAction(String[] a, String cmd) throws InterruptedException {
        try {
            return actions.run(a, cmd);
        } catch (RuntimeException e) {
            out("[WARNING] " + cmd + ": " + e);
            return true;
        }
    }

    private void stop() {
        onMain(() -> {
            logger.info("Stopping server");
            for (StandinPlayer p : new ArrayList<>(players.values())) {
                quit(p);
            }
            for (int i = plugins.size() - 1; i >= 0; i--) {
                JavaPlugin plugin = plugins.get(i);
                logger.info("Disabling " + plugin.getName());
                pluginManager.disablePlugin(plugin);
                scheduler.cancelTasks(plugin);
            }
            if (packetEvents != null) {
                logger.info("Disabling " + packetEvents.getName());
                pluginManager.disablePlugin(packetEvents);
            }
            running = false;
        });
        scheduler.shutdown();
        out("[INFO] Server stopped");
        System.exit(0);
    }

    private StandinPlayer player(String name) {
        StandinPlayer p = players.get(name.toLowerCase());
        if (p == null) {
            throw new IllegalArgumentException("no player " + name);
        }
        return p;
    }

    private void run(String[] a, String line) {
        try {
            switch (a[0]) {
                case "join":
                    join(a[1], Arrays.asList(a).contains("op"), Arrays.asList(a).contains("bedrock"));
                    break;
                case "quit":
                    quit(player(a[1]));
                    break;
                case "op":
                    player(a[1]).setOp(true);
                    break;
                case "gamemode":
                    player(a[1]).setGameMode(GameMode.valueOf(a[2].toUpperCase()));
                    break;
                case "chat":
                    chat(player(a[1]), line.substring(line.indexOf(a[1]) + a[1].length()).trim());
                    break;
                case "tab":
                    tab(player(a[1]), line.substring(line.indexOf(a[1]) + a[1].length() + 1));
                    break;
                default:
                    dispatch(console, line);
            }
        } catch (RuntimeException e) {
            out("[WARNING] " + line + ": " + e);
        }
    }

    /**
     * Connects the client, sends the commands, fires PlayerJoinEvent, then sends the client its position, chunks and
     * the entities around, as the real server does when a player logs in. A Bedrock player comes through the
     * Bedrock bridge: its id is the bridge's, and FloodgateApi knows it.
     */
    private void join(String name, boolean op, boolean bedrock) {
        // No AsyncPlayerPreLoginEvent or PlayerLoginEvent is fired, though the real server fires
        // both before the join; this ban check stands in for the login refusal.
        BanEntry ban = ((NameBans) banList).activeBan(name);
        if (ban != null) {
            out("[kick " + name + "] You are banned from this server: " + ChatColor.stripColor(String.valueOf(ban.getReason())));
            return;
        }
        StandinPlayer previous = known.get(name.toLowerCase());
        UUID id = bedrock ? StandinPlayer.bedrockUuid(name) : StandinPlayer.offlineUuid(name);
        StandinPlayer p = new StandinPlayer(this, name, id, previous != null ? previous.getLocation() : world.spawn(),
                previous != null);
        if (bedrock) {
            FloodgateApi.getInstance().addPlayer(id);
        }
        if (previous != null) {
            p.carryOver(previous);
        }
        if (op) {
            p.setOp(true);
        }
        players.put(name.toLowerCase(), p);
        known.put(name.toLowerCase(), p);
        world.loadAround(p.getLocation(), StandinWorld.VIEW_DISTANCE);
        network.connect(p);
        sendCommands(p);
        PlayerJoinEvent e = new PlayerJoinEvent(p, name + " joined the game");
        pluginManager.callEvent(e);
        if (e.getJoinMessage() != null) {
            logger.info(e.getJoinMessage());
        }
        if (players.get(name.toLowerCase()) == p) {
            network.joined(p);
        }
    }

    /** The plug-in's commands, plain and namespaced; PlayerCommandSendEvent may hide some from the player. */
    private void sendCommands(StandinPlayer p) {
        List<String> names = new ArrayList<>();
        for (JavaPlugin plugin : plugins) {
            if (plugin.isEnabled()) {
                for (String c : plugin.getDescription().getCommands().keySet()) {
                    names.add(c);
                    names.add(plugin.getName().toLowerCase() + ":" + c);
                }
            }
        }
        // The real server also sends vanilla commands and leaves out those the player lacks
        // permission for. This list holds only plug-in commands, with no permission filter.
        PlayerCommandSendEvent e = new PlayerCommandSendEvent(p, names);
        pluginManager.callEvent(e);
        p.setCommands(e.getCommands());
    }

    void quit(StandinPlayer p) {
        if (!players.containsValue(p)) {
            return;
        }
        p.closeInventory();
        PlayerQuitEvent e = new PlayerQuitEvent(p, p.getName() + " left the game");
        pluginManager.callEvent(e);
        players.remove(p.getName().toLowerCase());
        p.setOnline(false);
        FloodgateApi.getInstance().removePlayer(p.getUniqueId());
        network.disconnect(p);
        if (e.getQuitMessage() != null) {
            logger.info(e.getQuitMessage());
        }
    }

    private void chat(StandinPlayer p, String text) {
        // Unlike the real server, plain chat fires no AsyncPlayerChatEvent here, so chat listeners
        // never see it.
        if (!text.startsWith("/")) {
            logger.info("<" + p.getName() + "> " + text);
            return;
        }
        PlayerCommandPreprocessEvent e = new PlayerCommandPreprocessEvent(p, text);
        pluginManager.callEvent(e);
        if (!e.isCancelled() && !dispatch(p, e.getMessage().substring(1))) {
            p.sendMessage("Unknown command. Type \"/help\" for help.");
        }
    }

    private void tab(StandinPlayer p, String text) {
        String body = text.startsWith("/") ? text.substring(1) : text;
        String[] parts = body.split(" ", -1);
        PluginCommand c = command(parts[0]);
        // Bukkit falls back to online player names when there is no completer or the completer
        // returns null; here the list stays empty.
        List<String> result = Collections.emptyList();
        if (c != null && c.getTabCompleter() != null) {
            result = c.getTabCompleter().onTabComplete(p, c, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        }
        TabCompleteEvent e = new TabCompleteEvent(p, "/" + body,
                new ArrayList<>(result == null ? Collections.<String>emptyList() : result));
        pluginManager.callEvent(e);
        List<String> shown = e.isCancelled() || e.getCompletions() == null ? Collections.emptyList() : e.getCompletions();
        out("[tab " + p.getName() + "] " + String.join(" ", shown));
    }

    /** A permission's default as the loaded plug-ins declare it; "op" for one none declares. */
    String permissionDefault(String permission) {
        for (JavaPlugin plugin : plugins) {
            String def = plugin.getDescription().getPermissionDefaults().get(permission);
            if (def != null) {
                return def;
            }
        }
        return "op";
    }

    private PluginCommand command(String label) {
        for (JavaPlugin plugin : plugins) {
            PluginCommand c = plugin.isEnabled() ? plugin.getCommand(label) : null;
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    private boolean dispatch(CommandSender sender, String line) {
        String[] parts = line.trim().split("\\s+");
        if (sender.isOp() && serverCommand(sender, parts)) {
            return true;
        }
        PluginCommand c = command(parts[0]);
        if (c == null) {
            if (sender == console) {
                logger.info("Unknown command: " + parts[0]);
            }
            return false;
        }
        // Unlike PluginCommand.execute in Bukkit, no permission test is made, and a false return
        // from onCommand sends no usage message.
        CommandExecutor ex = c.getExecutor();
        if (ex != null) {
            ex.onCommand(sender, c, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        }
        return true;
    }

    /** The server's own commands: ban, tempban, pardon and kick; false for any other line. */
    private boolean serverCommand(CommandSender sender, String[] p) {
        String reason = p.length > 2 ? String.join(" ", Arrays.copyOfRange(p, p[0].equalsIgnoreCase("tempban") ? 3 : 2, p.length)) : "";
        switch (p[0].toLowerCase()) {
            case "ban":
            case "tempban":
                if (p.length < (p[0].equalsIgnoreCase("tempban") ? 3 : 2)) {
                    sender.sendMessage("Usage: " + p[0] + " <player>" + (p[0].equalsIgnoreCase("tempban") ? " <time>" : "") + " [reason]");
                    return true;
                }
                Date until = p[0].equalsIgnoreCase("tempban") ? new Date(System.currentTimeMillis() + durationMillis(p[2])) : null;
                banList.addBan(p[1], reason, until, sender.getName());
                StandinPlayer target = players.get(p[1].toLowerCase());
                if (target != null) {
                    target.kickPlayer("You are banned from this server: " + reason);
                }
                return true;
            case "pardon":
                if (p.length > 1) {
                    banList.pardon(p[1]);
                    sender.sendMessage("Unbanned " + p[1]);
                }
                return true;
            case "kick":
                StandinPlayer kicked = p.length > 1 ? players.get(p[1].toLowerCase()) : null;
                if (kicked != null) {
                    kicked.kickPlayer(reason.isEmpty() ? "Kicked by an operator" : reason);
                }
                return true;
            default:
                return false;
        }
    }

    /** 30s, 10m, 24h, 7d; a bare number is seconds. */
    private static long durationMillis(String text) {
        char unit = text.charAt(text.length() - 1);
        long scale = unit == 'd' ? 86_400_000L : unit == 'h' ? 3_600_000L : unit == 'm' ? 60_000L : 1000L;
        String digits = Character.isDigit(unit) ? text : text.substring(0, text.length() - 1);
        return Long.parseLong(digits) * scale;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        out("[command] " + commandLine);
        boolean[] ok = new boolean[1];
        onMain(() -> ok[0] = dispatch(sender, commandLine));
        return ok[0];
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public StandinPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // This is a snapshot copy; CraftBukkit returns an unmodifiable live view that shows later
        // joins and quits.
        return Collections.unmodifiableList(new ArrayList<>(players.values()));
    }

    @Override
    public Player getPlayer(String name) {
        // This matches only an exact name, ignoring case; Bukkit's getPlayer(String) also picks
        // the closest online name that starts with the given text.
        return players.get(name.toLowerCase());
    }

    @Override
    public Player getPlayer(UUID id) {
        for (StandinPlayer p : players.values()) {
            if (p.getUniqueId().equals(id)) {
                return p;
            }
        }
        return null;
    }

    /** The online player, else the player as they last quit, else a player who never played. */
    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        StandinPlayer p = known.get(name.toLowerCase());
        return p != null ? p : new StandinOfflinePlayer(name, StandinPlayer.offlineUuid(name));
    }

    /** The same as by name; an id the server has never seen has no name. */
    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (StandinPlayer p : known.values()) {
            if (p.getUniqueId().equals(id)) {
                return p;
            }
        }
        return new StandinOfflinePlayer(null, id);
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public List<World> getWorlds() {
        return Collections.singletonList(world);
    }

    @Override
    public World getWorld(String name) {
        // This lookup is case-sensitive, while CraftBukkit looks worlds up by lower-case name.
        return world.getName().equals(name) ? world : null;
    }

    @Override
    public World getWorld(UUID id) {
        return world.getUID().equals(id) ? world : null;
    }

    @Override
    public String getVersion() {
        return "standin (MC: 1.21.4)";
    }

    @Override
    public String getName() {
        return "Standin";
    }

    /** The stand-in authenticates nobody: players get offline-mode UUIDs. */
    @Override
    public boolean getOnlineMode() {
        return false;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public BanList getBanList(BanList.Type type) {
        // The type is ignored, so a request for the IP ban list also gets the name bans.
        return banList;
    }

    /** A chest inventory; the size must be a multiple of 9 from 9 to 54. */
    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9 between 9 and 54, not "
                    + size);
        }
        return new StandinInventory(InventoryType.CHEST, size, title == null ? InventoryType.CHEST.getDefaultTitle()
                : title, owner);
    }

    @Override
    public ItemFactory getItemFactory() {
        return itemFactory;
    }

    /** The name ban list; a ban is printed as [ban] name reason. */
    private final class NameBans implements BanList {
        private final Map<String, BanEntry> entries = new LinkedHashMap<>();

        @Override
        public synchronized BanEntry addBan(String target, String reason, Date expires, String source) {
            BanEntry e = new BanEntry(target, reason, expires, source);
            entries.put(target.toLowerCase(), e);
            out("[ban] " + target + " " + ChatColor.stripColor(String.valueOf(reason)));
            return e;
        }

        @Override
        public synchronized void pardon(String target) {
            entries.remove(target.toLowerCase());
        }

        /** The name's ban, unless there is none or it has run out. */
        synchronized BanEntry activeBan(String target) {
            BanEntry e = entries.get(target.toLowerCase());
            return e == null || (e.getExpiration() != null && e.getExpiration().getTime() < System.currentTimeMillis()) ? null : e;
        }
    }

    /** The console: its messages are printed as [to console]. */
    private final class Console implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) {
            for (String l : message.split("\n")) {
                out("[to console] " + ChatColor.stripColor(l));
            }
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public Server getServer() {
            return StandinServer.this;
        }

        @Override
        public boolean hasPermission(String name) {
            // This is always true here; the real console is refused any permission whose default
            // is false.
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }

        /**
         * The call is ignored here; the real console throws UnsupportedOperationException.
         */
        @Override
        public void setOp(boolean op) {
        }
    }
}
