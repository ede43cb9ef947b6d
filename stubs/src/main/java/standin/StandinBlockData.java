// Stand-in server (stubs/): block data, a material with its properties.
package standin;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Powerable;
import org.bukkit.block.data.Rail;
import org.bukkit.block.data.type.Slab;
import org.bukkit.block.data.type.Stairs;

/** An immutable material with properties, written as commands write it: minecraft:stone_slab[type=top,...]. */
class StandinBlockData implements BlockData {
    private final Material material;
    private final Map<String, String> properties;

    StandinBlockData(Material material, Map<String, String> properties) {
        this.material = material;
        this.properties = Collections.unmodifiableMap(new TreeMap<>(properties));
    }

    /** The material with its default properties. */
    static StandinBlockData of(Material material) {
        return create(material, defaults(material));
    }

    /** Parses stone, minecraft:stone_slab or stone_slab[type=top]; unknown materials or properties throw. */
    static StandinBlockData parse(String text) {
        String t = text.trim();
        int bracket = t.indexOf('[');
        String name = bracket < 0 ? t : t.substring(0, bracket);
        Material m = Material.matchMaterial(name);
        if (m == null || !m.isBlock()) {
            throw new IllegalArgumentException("not a block: " + name);
        }
        Map<String, String> props = defaults(m);
        if (bracket >= 0) {
            if (!t.endsWith("]")) {
                throw new IllegalArgumentException("missing ] in " + text);
            }
            String inner = t.substring(bracket + 1, t.length() - 1).trim();
            for (String pair : inner.isEmpty() ? new String[0] : inner.split(",")) {
                String[] kv = pair.split("=", 2);
                String key = kv[0].trim().toLowerCase(Locale.ROOT);
                if (kv.length != 2 || !props.containsKey(key)) {
                    throw new IllegalArgumentException("no property " + pair.trim() + " for " + m);
                }
                // Values are not checked against the ones the game allows, so
                // stone_stairs[facing=sideways] parses here, whereas the game rejects it; only a
                // slab's type and a rail's shape are checked, by the subclass constructors.
                props.put(key, kv[1].trim().toLowerCase(Locale.ROOT));
            }
        }
        return create(m, props);
    }

    private static StandinBlockData create(Material m, Map<String, String> props) {
        if (m.name().endsWith("_SLAB")) {
            return new SlabData(m, props);
        }
        if (m.name().endsWith("_STAIRS")) {
            return new StairsData(m, props);
        }
        if (m == Material.RAIL) {
            return new RailData(m, props);
        }
        if (m == Material.POWERED_RAIL) {
            return new PoweredRailData(m, props);
        }
        return new StandinBlockData(m, props);
    }

    private static Map<String, String> defaults(Material m) {
        Map<String, String> p = new TreeMap<>();
        // Only the materials below get properties; any other block has none here, even where the
        // game gives it some (such as a log's axis), so parse rejects every bracketed property on
        // such a block.
        String n = m.name();
        if (n.endsWith("_SLAB")) {
            p.put("type", "bottom");
            p.put("waterlogged", "false");
        } else if (n.endsWith("_STAIRS")) {
            p.put("facing", "north");
            p.put("half", "bottom");
            p.put("shape", "straight");
            p.put("waterlogged", "false");
        } else if (m == Material.RAIL || m == Material.POWERED_RAIL) {
            p.put("shape", "north_south");
            p.put("waterlogged", "false");
            if (m == Material.POWERED_RAIL) {
                p.put("powered", "false");
            }
        } else if (m == Material.OAK_FENCE_GATE) {
            p.put("facing", "north");
            p.put("in_wall", "false");
            p.put("open", "false");
            p.put("powered", "false");
        } else if (m == Material.OAK_TRAPDOOR) {
            p.put("facing", "north");
            p.put("half", "bottom");
            p.put("open", "false");
            p.put("powered", "false");
            p.put("waterlogged", "false");
        } else if (m == Material.LADDER) {
            p.put("facing", "north");
            p.put("waterlogged", "false");
        } else if (m == Material.SNOW) {
            p.put("layers", "1");
        } else if (m == Material.WATER || m == Material.LAVA) {
            p.put("level", "0");
        }
        return p;
    }

    /** A property's value, or null if the block has no such property. */
    String property(String key) {
        return properties.get(key);
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    @Override
    public String getAsString() {
        StringBuilder sb = new StringBuilder(material.getKey().toString());
        if (!properties.isEmpty()) {
            sb.append('[');
            String sep = "";
            for (Map.Entry<String, String> e : properties.entrySet()) {
                sb.append(sep).append(e.getKey()).append('=').append(e.getValue());
                sep = ",";
            }
            sb.append(']');
        }
        return sb.toString();
    }

    @Override
    public StandinBlockData clone() {
        try {
            return (StandinBlockData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinBlockData && ((StandinBlockData) o).material == material
                && ((StandinBlockData) o).properties.equals(properties);
    }

    @Override
    public int hashCode() {
        return 31 * material.hashCode() + properties.hashCode();
    }

    @Override
    public String toString() {
        return getAsString();
    }

    /** A slab; its type property says which half it fills. */
    static final class SlabData extends StandinBlockData implements Slab {
        SlabData(Material material, Map<String, String> properties) {
            super(material, properties);
            getType();
        }

        @Override
        public Type getType() {
            return Type.valueOf(property("type").toUpperCase(Locale.ROOT));
        }
    }

    /** A rail; its shape property says how the track runs. */
    static class RailData extends StandinBlockData implements Rail {
        RailData(Material material, Map<String, String> properties) {
            super(material, properties);
            getShape();
        }

        @Override
        public Shape getShape() {
            return Shape.valueOf(property("shape").toUpperCase(Locale.ROOT));
        }
    }

    /** A powered rail, which redstone switches on. */
    static final class PoweredRailData extends RailData implements Powerable {
        PoweredRailData(Material material, Map<String, String> properties) {
            super(material, properties);
        }

        @Override
        public boolean isPowered() {
            return Boolean.parseBoolean(property("powered"));
        }
    }

    /** A stairs block. */
    static final class StairsData extends StandinBlockData implements Stairs {
        StairsData(Material material, Map<String, String> properties) {
            super(material, properties);
        }
    }
}
