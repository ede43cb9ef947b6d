// Stand-in server (stubs/): the flat world "world", its block map, chunks and entities.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.bukkit.Chunk;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * A flat world: stone from the bottom up to y=62, grass at y=63, air above; blocks set since then are kept in a
 * map per chunk. Chunks around spawn and around players are loaded; reading a block loads its chunk.
 */
final class StandinWorld implements World {
    static final int MIN_Y = -64;
    static final int MAX_Y = 320;
    /** Chunks loaded around each player, as the server's view distance. */
    static final int VIEW_DISTANCE = 10;
    private static final StandinBlockData STONE = StandinBlockData.of(Material.STONE);
    private static final StandinBlockData GRASS = StandinBlockData.of(Material.GRASS_BLOCK);
    private static final StandinBlockData AIR = StandinBlockData.of(Material.AIR);
    private static final StandinBlockData VOID_AIR = StandinBlockData.of(Material.VOID_AIR);

    private final StandinServer server;
    private final String name;
    private final UUID uid;
    private final Map<Long, Map<Integer, StandinBlockData>> changed = new ConcurrentHashMap<>();
    private final Set<Long> loaded = ConcurrentHashMap.newKeySet();
    private final Map<Integer, StandinEntity> entities = new ConcurrentHashMap<>();
    /** The inventories of the container blocks, by position. */
    private final Map<List<Integer>, StandinInventory> containers = new ConcurrentHashMap<>();
    private final Map<String, String> gameRules = new ConcurrentHashMap<>();
    private final WorldBorder border = new Border();

    StandinWorld(StandinServer server, String name) {
        this.server = server;
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(name.getBytes());
        gameRules.put(GameRule.FALL_DAMAGE.getName(), "true");
        loadAround(spawn(), 2);
    }

    Location spawn() {
        return new Location(this, 0.5, 64, 0.5);
    }

    static long chunkKey(int cx, int cz) {
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    /** The key of a position within its chunk's map. */
    static int local(int x, int y, int z) {
        return ((y - MIN_Y) << 8) | ((z & 15) << 4) | (x & 15);
    }

    /** The block the flat world has at that height. */
    static StandinBlockData base(int y) {
        if (y < MIN_Y || y >= MAX_Y) {
            return VOID_AIR;
        }
        return y <= 62 ? STONE : y == 63 ? GRASS : AIR;
    }

    StandinBlockData dataAt(int x, int y, int z) {
        if (y < MIN_Y || y >= MAX_Y) {
            return VOID_AIR;
        }
        Map<Integer, StandinBlockData> c = changed.get(chunkKey(x >> 4, z >> 4));
        StandinBlockData d = c == null ? null : c.get(local(x, y, z));
        return d != null ? d : base(y);
    }

    /** Puts a block into the world; the contents of a container that stood there are gone. */
    void setBlock(int x, int y, int z, StandinBlockData data) {
        if (y < MIN_Y || y >= MAX_Y) {
            throw new IllegalArgumentException("y " + y + " is outside " + MIN_Y + ".." + (MAX_Y - 1));
        }
        containers.remove(List.of(x, y, z));
        load(x >> 4, z >> 4);
        Map<Integer, StandinBlockData> c = changed.computeIfAbsent(chunkKey(x >> 4, z >> 4),
                k -> new ConcurrentHashMap<>());
        if (data.equals(base(y))) {
            c.remove(local(x, y, z));
        } else {
            c.put(local(x, y, z), data);
        }
    }

    /** The inventory of the chest, barrel or shulker box at the position (empty when new); null for other blocks. */
    StandinInventory container(int x, int y, int z) {
        Material m = dataAt(x, y, z).getMaterial();
        InventoryType type = m == Material.CHEST || m == Material.TRAPPED_CHEST ? InventoryType.CHEST
                : m == Material.BARREL ? InventoryType.BARREL : m == Material.SHULKER_BOX ? InventoryType.SHULKER_BOX
                : null;
        return type == null ? null : containers.computeIfAbsent(List.of(x, y, z),
                k -> new StandinInventory(type, type.getDefaultSize(), type.getDefaultTitle(), null));
    }

    /** A copy of the changed blocks of a chunk. */
    Map<Integer, StandinBlockData> chunkBlocks(int cx, int cz) {
        Map<Integer, StandinBlockData> c = changed.get(chunkKey(cx, cz));
        return c == null ? new HashMap<>() : new HashMap<>(c);
    }

    void load(int cx, int cz) {
        loaded.add(chunkKey(cx, cz));
    }

    /** Loads the chunks within radius chunks of the location. */
    void loadAround(Location l, int radius) {
        int cx = l.getBlockX() >> 4;
        int cz = l.getBlockZ() >> 4;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                load(cx + dx, cz + dz);
            }
        }
    }

    /** The light a block emits. */
    private static int emission(Material m) {
        switch (m) {
            case GLOWSTONE:
            case LAVA:
                return 15;
            case TORCH:
                return 14;
            case REDSTONE_TORCH:
                return 7;
            case MAGMA_BLOCK:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * The light at a position in daylight: 15 under open sky, else the light of the brightest source nearby less one
     * per block of distance; 0 inside an opaque block that gives no light.
     */
    int lightAt(int x, int y, int z) {
        Material here = dataAt(x, y, z).getMaterial();
        int light = emission(here);
        if (here.isOccluding()) {
            return light;
        }
        boolean sky = true;
        for (int up = y + 1; up < MAX_Y && sky; up++) {
            sky = !dataAt(x, up, z).getMaterial().isOccluding();
        }
        if (sky) {
            return 15;
        }
        for (int cx = (x - 14) >> 4; cx <= (x + 14) >> 4; cx++) {
            for (int cz = (z - 14) >> 4; cz <= (z + 14) >> 4; cz++) {
                Map<Integer, StandinBlockData> c = changed.get(chunkKey(cx, cz));
                if (c == null) {
                    continue;
                }
                for (Map.Entry<Integer, StandinBlockData> e : c.entrySet()) {
                    int k = e.getKey();
                    int ex = (cx << 4) + (k & 15);
                    int ez = (cz << 4) + ((k >> 4) & 15);
                    int ey = (k >> 8) + MIN_Y;
                    int dist = Math.abs(ex - x) + Math.abs(ey - y) + Math.abs(ez - z);
                    light = Math.max(light, emission(e.getValue().getMaterial()) - dist);
                }
            }
        }
        return Math.max(0, light);
    }

    /** The collision boxes, in world coordinates, of the blocks that reach into the area. */
    List<BoundingBox> collisionBoxes(BoundingBox area) {
        List<BoundingBox> out = new ArrayList<>();
        // One block lower as well: fences reach half a block above their own block.
        for (int y = (int) Math.floor(area.getMinY()) - 1; y <= (int) Math.floor(area.getMaxY()); y++) {
            for (int x = (int) Math.floor(area.getMinX()); x <= (int) Math.floor(area.getMaxX()); x++) {
                for (int z = (int) Math.floor(area.getMinZ()); z <= (int) Math.floor(area.getMaxZ()); z++) {
                    for (BoundingBox b : StandinShapes.collision(dataAt(x, y, z))) {
                        BoundingBox abs = b.clone().shift(x, y, z);
                        if (abs.overlaps(area)) {
                            out.add(abs);
                        }
                    }
                }
            }
        }
        return out;
    }

    /** Whether a block the area reaches into matches. */
    boolean anyBlock(BoundingBox area, Predicate<StandinBlockData> test) {
        for (int y = (int) Math.floor(area.getMinY()); y <= (int) Math.floor(area.getMaxY()); y++) {
            for (int x = (int) Math.floor(area.getMinX()); x <= (int) Math.floor(area.getMaxX()); x++) {
                for (int z = (int) Math.floor(area.getMinZ()); z <= (int) Math.floor(area.getMaxZ()); z++) {
                    if (test.test(dataAt(x, y, z))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** The entity comes into the world and into the players' view. */
    void addEntity(StandinEntity e) {
        entities.put(e.getEntityId(), e);
        server.network().track(e);
    }

    void removeEntity(StandinEntity e) {
        entities.remove(e.getEntityId());
    }

    /** One server tick of every entity in the world. */
    void tick() {
        for (Entity e : getEntities()) {
            ((StandinEntity) e).tick();
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public int getMinHeight() {
        return MIN_Y;
    }

    @Override
    public int getMaxHeight() {
        return MAX_Y;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        load(x >> 4, z >> 4);
        return new StandinBlock(this, x, y, z);
    }

    @Override
    public int getHighestBlockYAt(int x, int z) {
        for (int y = MAX_Y - 1; y >= MIN_Y; y--) {
            StandinBlockData d = dataAt(x, y, z);
            Material m = d.getMaterial();
            if (!StandinShapes.collision(d).isEmpty() || m == Material.WATER || m == Material.LAVA) {
                return y;
            }
        }
        return MIN_Y;
    }

    @Override
    public Chunk getChunkAt(int x, int z) {
        load(x, z);
        return new StandinChunk(this, x, z);
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        return loaded.contains(chunkKey(x, z));
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) {
            if (p.getWorld() == this) {
                out.add(p);
            }
        }
        return out;
    }

    @Override
    public List<Entity> getEntities() {
        List<Entity> out = new ArrayList<>(getPlayers());
        out.addAll(entities.values());
        return out;
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        BoundingBox area = BoundingBox.of(location.toVector(), x, y, z);
        List<Entity> out = new ArrayList<>();
        for (Entity e : getEntities()) {
            if (e.getBoundingBox().overlaps(area)) {
                out.add(e);
            }
        }
        return out;
    }

    /** Creates the entity and fires EntitySpawnEvent; a cancelled spawn gives an entity that is not valid. */
    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        StandinEntity e = StandinEntity.create(server, type, location);
        EntitySpawnEvent event = new EntitySpawnEvent(e);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            e.discard();
        } else {
            addEntity(e);
        }
        return e;
    }

    @Override
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
                                         FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks) {
        if (direction.lengthSquared() == 0 || maxDistance <= 0) {
            return null;
        }
        Vector s = start.toVector();
        Vector d = direction.clone().normalize();
        double[] pos = {s.getX(), s.getY(), s.getZ()};
        double[] dir = {d.getX(), d.getY(), d.getZ()};
        int[] cell = new int[3];
        int[] step = new int[3];
        double[] tMax = new double[3];
        double[] tDelta = new double[3];
        for (int a = 0; a < 3; a++) {
            cell[a] = (int) Math.floor(pos[a]);
            step[a] = dir[a] > 0 ? 1 : dir[a] < 0 ? -1 : 0;
            tDelta[a] = dir[a] == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dir[a]);
            tMax[a] = dir[a] > 0 ? (cell[a] + 1 - pos[a]) / dir[a]
                    : dir[a] < 0 ? (pos[a] - cell[a]) / -dir[a] : Double.POSITIVE_INFINITY;
        }
        double entered = 0;
        while (entered <= maxDistance) {
            StandinBlockData data = dataAt(cell[0], cell[1], cell[2]);
            List<BoundingBox> boxes = ignorePassableBlocks ? StandinShapes.collision(data) : StandinShapes.outline(data);
            RayTraceResult best = null;
            double bestDist = Double.POSITIVE_INFINITY;
            for (BoundingBox b : boxes) {
                RayTraceResult r = b.clone().shift(cell[0], cell[1], cell[2]).rayTrace(s, d, maxDistance);
                if (r != null && r.getHitPosition().distance(s) < bestDist) {
                    best = r;
                    bestDist = r.getHitPosition().distance(s);
                }
            }
            if (best != null) {
                return new RayTraceResult(best.getHitPosition(), getBlockAt(cell[0], cell[1], cell[2]));
            }
            int a = tMax[0] < tMax[1] ? (tMax[0] < tMax[2] ? 0 : 2) : (tMax[1] < tMax[2] ? 1 : 2);
            entered = tMax[a];
            cell[a] += step[a];
            tMax[a] += tDelta[a];
        }
        return null;
    }

    @Override
    public WorldBorder getWorldBorder() {
        return border;
    }

    @Override
    public String getGameRuleValue(String rule) {
        return rule == null ? null : gameRules.get(rule);
    }

    /** Every game rule the stand-in keeps is a true/false rule. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) {
        String v = gameRules.get(rule.getName());
        return v == null ? null : (T) Boolean.valueOf(v);
    }

    /** Sets a game rule the world has, as /gamerule does. */
    void setGameRule(String rule, String value) {
        if (!gameRules.containsKey(rule)) {
            throw new IllegalArgumentException("no game rule " + rule);
        }
        gameRules.put(rule, value);
    }

    @Override
    public String toString() {
        return "StandinWorld{" + name + "}";
    }

    /** The default border: centered on 0,0, as wide as a world can be. */
    private final class Border implements WorldBorder {
        @Override
        public Location getCenter() {
            return new Location(StandinWorld.this, 0, 0, 0);
        }

        @Override
        public double getSize() {
            return 59_999_968;
        }
    }
}
