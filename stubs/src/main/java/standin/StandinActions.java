// Stand-in server (stubs/): the console lines that make the simulated clients act, and the world commands.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Runs on the console thread. A client tick ({@code move}, {@code look}, {@code idle}, the ticks of {@code break})
 * waits until {@code pace} milliseconds have passed since that client's last tick, then runs on the main thread;
 * every other action runs on the main thread at once. The player's client sends the packets, then the server handles
 * them (see {@link StandinClient} and {@link StandinConnection}).
 */
final class StandinActions {
    /** Most blocks one fill may change, as the vanilla command allows. */
    private static final int FILL_LIMIT = 32768;
    private final StandinServer server;
    private volatile long paceNanos = 50_000_000L;

    StandinActions(StandinServer server) {
        this.server = server;
    }

    /** Runs the line if it is one of these commands; false if it is not. */
    boolean run(String[] a, String line) throws InterruptedException {
        switch (a[0]) {
            case "pace":
                paceNanos = (long) (Double.parseDouble(a[1]) * 1_000_000L);
                return true;
            case "move":
                move(a, line);
                return true;
            case "look": {
                float[] look = {Float.parseFloat(a[2]), Float.parseFloat(a[3])};
                clientTick(a[1], line, c -> c.tick(null, look, null, null));
                return true;
            }
            case "idle": {
                int n = a.length > 2 ? Integer.parseInt(a[2]) : 1;
                for (int i = 0; i < n; i++) {
                    if (!clientTick(a[1], line, c -> c.tick(null, null, null, null))) {
                        break;
                    }
                }
                return true;
            }
            case "break":
                dig(a, line);
                return true;
            case "sprint":
            case "sneak":
            case "swing":
            case "attack":
            case "use":
            case "glide":
            case "place":
            case "hold":
            case "give":
            case "eat":
            case "open":
            case "click":
            case "close":
            case "setblock":
            case "fill":
            case "spawn":
            case "velocity":
            case "effect":
                server.onMain(() -> guarded(line, () -> now(a)));
                return true;
            default:
                return false;
        }
    }

    /** Runs a step, printing what went wrong as the console does for a bad line. */
    private static void guarded(String line, Runnable step) {
        try {
            step.run();
        } catch (RuntimeException e) {
            StandinServer.out("[WARNING] " + line + ": " + e);
        }
    }

    private StandinPlayer player(String name) {
        StandinPlayer p = (StandinPlayer) server.getPlayer(name);
        if (p == null) {
            throw new IllegalArgumentException("no player " + name);
        }
        return p;
    }

    private StandinClient client(String name) {
        return server.network().connection(player(name)).client();
    }

    /**
     * One client tick of a player, once the pace has passed since its last; false (after a warning) when the player
     * is not online.
     */
    private boolean clientTick(String name, String line, Consumer<StandinClient> tick) throws InterruptedException {
        StandinClient[] c = new StandinClient[1];
        server.onMain(() -> guarded(line, () -> c[0] = client(name)));
        if (c[0] == null) {
            return false;
        }
        long wait = c[0].lastTick() + paceNanos - System.nanoTime();
        if (c[0].lastTick() != 0 && wait > 0) {
            Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
        boolean[] done = new boolean[1];
        server.onMain(() -> guarded(line, () -> {
            StandinPlayer p = player(name);
            if (server.network().connection(p).client() != c[0]) {
                throw new IllegalStateException(name + " logged in again");
            }
            tick.accept(c[0]);
            done[0] = true;
        }));
        return done[0];
    }

    /** move name x y z [yaw pitch] [ground|air] */
    private void move(String[] a, String line) throws InterruptedException {
        double[] position = {Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4])};
        float[] look = null;
        int next = 5;
        if (a.length > 6 && !a[5].equals("ground") && !a[5].equals("air")) {
            look = new float[]{Float.parseFloat(a[5]), Float.parseFloat(a[6])};
            next = 7;
        }
        Boolean ground = null;
        if (a.length > next) {
            if (!a[next].equals("ground") && !a[next].equals("air")) {
                throw new IllegalArgumentException("expected ground or air, not " + a[next]);
            }
            ground = a[next].equals("ground");
        }
        float[] l = look;
        Boolean g = ground;
        clientTick(a[1], line, c -> c.tick(position, l, g, null));
    }

    /** break name x y z: the digging ticks the block takes, paced like the other client ticks. */
    private void dig(String[] a, String line) throws InterruptedException {
        int x = Integer.parseInt(a[2]);
        int y = Integer.parseInt(a[3]);
        int z = Integer.parseInt(a[4]);
        int[] ticks = {-1};
        server.onMain(() -> guarded(line, () -> ticks[0] = client(a[1]).digTicks(x, y, z)));
        if (ticks[0] < 0 || !clientTick(a[1], line, c -> c.startDigging(x, y, z))) {
            return;
        }
        for (int i = 1; i <= ticks[0]; i++) {
            boolean last = i == ticks[0];
            if (!clientTick(a[1], line, c -> c.digTick(x, y, z, last))) {
                return;
            }
        }
    }

    /** A player by name, else an entity by id, else the nearest entity of that type to the player. */
    private StandinEntity target(StandinPlayer from, String name) {
        StandinPlayer p = (StandinPlayer) server.getPlayer(name);
        if (p != null) {
            return p;
        }
        List<Entity> all = from.getWorld().getEntities();
        if (name.matches("\\d+")) {
            for (Entity e : all) {
                if (e.getEntityId() == Integer.parseInt(name)) {
                    return (StandinEntity) e;
                }
            }
            throw new IllegalArgumentException("no entity " + name);
        }
        StandinEntity best = null;
        for (Entity e : all) {
            if (e != from && e.getType().name().equalsIgnoreCase(name) && (best == null
                    || e.getLocation().distanceSquared(from.getLocation())
                    < best.getLocation().distanceSquared(from.getLocation()))) {
                best = (StandinEntity) e;
            }
        }
        if (best == null) {
            throw new IllegalArgumentException("no player or entity " + name);
        }
        return best;
    }

    private static Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) {
            throw new IllegalArgumentException("no material " + name);
        }
        return m;
    }

    private static boolean onOff(String s) {
        if (!s.equals("on") && !s.equals("off")) {
            throw new IllegalArgumentException("expected on or off, not " + s);
        }
        return s.equals("on");
    }

    private StandinWorld world() {
        return (StandinWorld) server.getWorlds().get(0);
    }

    /** The actions that take no client tick, on the main thread. */
    private void now(String[] a) {
        switch (a[0]) {
            case "sprint":
                client(a[1]).sprint(onOff(a[2]));
                break;
            case "sneak":
                client(a[1]).sneak(onOff(a[2]));
                break;
            case "swing":
                client(a[1]).swing();
                break;
            case "attack":
                client(a[1]).attack(target(player(a[1]), a[2]));
                break;
            case "use":
                if (a.length > 4) {
                    client(a[1]).use(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]));
                } else {
                    client(a[1]).use(target(player(a[1]), a[2]));
                }
                break;
            case "glide":
                client(a[1]).glide();
                break;
            case "place":
                client(a[1]).place(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]),
                        material(a[5]));
                break;
            case "hold":
                client(a[1]).hold(Integer.parseInt(a[2]));
                break;
            case "eat":
                client(a[1]).useItem();
                break;
            case "open":
                client(a[1]).openInventory();
                break;
            case "click":
                client(a[1]).click(Integer.parseInt(a[2]), a.length > 3 && a[3].equals("shift"));
                break;
            case "close":
                client(a[1]).close();
                break;
            case "give": {
                Material m = material(a[2]);
                int n = a.length > 3 ? Integer.parseInt(a[3]) : 1;
                player(a[1]).getInventory().addItem(new ItemStack(m, n));
                server.getLogger().info("Gave " + n + " [" + m + "] to " + a[1]);
                break;
            }
            case "setblock":
                setBlock(a);
                break;
            case "fill":
                fill(a);
                break;
            case "spawn":
                spawn(a);
                break;
            case "velocity":
                player(a[1]).setVelocity(new Vector(Double.parseDouble(a[2]), Double.parseDouble(a[3]),
                        Double.parseDouble(a[4])));
                break;
            case "effect":
                effect(a);
                break;
            default:
                throw new IllegalArgumentException("unknown action " + a[0]);
        }
    }

    /** setblock x y z material */
    private void setBlock(String[] a) {
        int x = Integer.parseInt(a[1]);
        int y = Integer.parseInt(a[2]);
        int z = Integer.parseInt(a[3]);
        world().setBlock(x, y, z, StandinBlockData.of(material(a[4])));
        server.network().blockChanged(x, y, z);
        // This logs a change even when the block already had that material. The vanilla setblock
        // command fails with an error in that case instead.
        server.getLogger().info("Changed the block at " + x + ", " + y + ", " + z);
    }

    /** fill x1 y1 z1 x2 y2 z2 material */
    private void fill(String[] a) {
        int[] c = new int[6];
        for (int i = 0; i < 6; i++) {
            c[i] = Integer.parseInt(a[i + 1]);
        }
        Material m = material(a[7]);
        long volume = (long) (Math.abs(c[3] - c[0]) + 1) * (Math.abs(c[4] - c[1]) + 1) * (Math.abs(c[5] - c[2]) + 1);
        if (volume > FILL_LIMIT) {
            throw new IllegalArgumentException("Too many blocks in the specified area (maximum " + FILL_LIMIT
                    + ", specified " + volume + ")");
        }
        StandinBlockData data = StandinBlockData.of(m);
        List<int[]> changed = new ArrayList<>();
        for (int x = Math.min(c[0], c[3]); x <= Math.max(c[0], c[3]); x++) {
            for (int y = Math.min(c[1], c[4]); y <= Math.max(c[1], c[4]); y++) {
                for (int z = Math.min(c[2], c[5]); z <= Math.max(c[2], c[5]); z++) {
                    world().setBlock(x, y, z, data);
                    changed.add(new int[]{x, y, z});
                }
            }
        }
        server.network().blocksChanged(changed);
        // The count is every block in the area, whether or not its material changed. Vanilla fill
        // counts only the blocks it actually changed, and fails when there are none.
        server.getLogger().info("Successfully filled " + changed.size() + " block(s)");
    }

    /** spawn type x y z: the entity's id is printed, for attack and use. */
    private void spawn(String[] a) {
        EntityType type = EntityType.valueOf(a[1].toUpperCase(Locale.ROOT));
        Location at = new Location(world(), Double.parseDouble(a[2]), Double.parseDouble(a[3]),
                Double.parseDouble(a[4]));
        Entity e = world().spawnEntity(at, type);
        if (e.isValid()) {
            server.getLogger().info("Summoned new " + type + " with id " + e.getEntityId());
        } else {
            server.getLogger().info("Unable to summon " + type);
        }
    }

    /** effect name type seconds level: level 1 is the effect's first level (amplifier 0). */
    private void effect(String[] a) {
        StandinPlayer p = player(a[1]);
        PotionEffectType type = PotionEffectType.getByName(a[2]);
        if (type == null) {
            throw new IllegalArgumentException("no effect " + a[2]);
        }
        int level = Integer.parseInt(a[4]);
        if (level < 1) {
            throw new IllegalArgumentException("level " + level + " is below 1");
        }
        // Here the last argument is a level one above the amplifier, and both seconds and level
        // must be given. Vanilla /effect give takes the amplifier itself and makes both arguments
        // optional.
        p.addPotionEffect(new PotionEffect(type, Integer.parseInt(a[3]) * 20, level - 1));
        server.network().connection(p).syncEffects();
        server.getLogger().info("Applied effect " + type.getKey() + " to " + p.getName());
    }
}
