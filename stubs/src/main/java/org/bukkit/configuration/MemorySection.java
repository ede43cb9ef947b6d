// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A configuration section held in memory: nested maps under dotted paths. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final String path;
    private final String name;

    protected MemorySection() {
        this.path = "";
        this.name = "";
    }

    protected MemorySection(String path, String name) {
        this.path = path;
        this.name = name;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        // Only values stored in this section are listed; unlike Bukkit, no keys from the root's
        // defaults are added.
        return new LinkedHashSet<>(getValues(deep).keySet());
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(e.getKey(), e.getValue());
            if (deep && e.getValue() instanceof MemorySection) {
                for (Map.Entry<String, Object> d : ((MemorySection) e.getValue()).getValues(true).entrySet()) {
                    out.put(e.getKey() + "." + d.getKey(), d.getValue());
                }
            }
        }
        return out;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        return contains(path);
    }

    @Override
    public String getCurrentPath() {
        return path;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object get(String path) {
        return get(path, null);
    }

    @Override
    public Object get(String path, Object def) {
        // As in Bukkit, the empty path is this section itself.
        if (path.isEmpty()) {
            return this;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object v = map.get(path);
            return v == null ? def : v;
        }
        Object sub = map.get(path.substring(0, dot));
        return sub instanceof MemorySection ? ((MemorySection) sub).get(path.substring(dot + 1), def) : def;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                map.remove(path);
            } else if (value instanceof Map) {
                MemorySection s = (MemorySection) createSection(path);
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    s.set(String.valueOf(e.getKey()), e.getValue());
                }
            } else {
                map.put(path, value);
            }
            return;
        }
        String head = path.substring(0, dot);
        Object sub = map.get(head);
        if (!(sub instanceof MemorySection)) {
            if (value == null) {
                return;
            }
            sub = createSection(head);
        }
        ((MemorySection) sub).set(path.substring(dot + 1), value);
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            Object sub = map.get(head);
            if (!(sub instanceof MemorySection)) {
                sub = createSection(head);
            }
            return ((MemorySection) sub).createSection(path.substring(dot + 1));
        }
        MemorySection s = new MemorySection(this.path.isEmpty() ? path : this.path + "." + path, path);
        map.put(path, s);
        return s;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object v = get(path);
        return v instanceof ConfigurationSection ? (ConfigurationSection) v : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object v = get(path);
        return v == null || v instanceof ConfigurationSection ? def : String.valueOf(v);
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        Object v = get(path);
        return v instanceof Number ? ((Number) v).intValue() : def;
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object v = get(path);
        return v instanceof Boolean ? (Boolean) v : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, 0.0);
    }

    @Override
    public double getDouble(String path, double def) {
        Object v = get(path);
        return v instanceof Number ? ((Number) v).doubleValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, 0L);
    }

    @Override
    public long getLong(String path, long def) {
        Object v = get(path);
        return v instanceof Number ? ((Number) v).longValue() : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        Object v = get(path);
        // Every element, null and maps included, is turned into text here; Bukkit's getStringList
        // keeps only strings and primitive wrappers and drops other elements.
        if (v instanceof List) {
            for (Object o : (List<?>) v) {
                out.add(String.valueOf(o));
            }
        }
        return out;
    }

    @Override
    public List<?> getList(String path) {
        Object v = get(path);
        return v instanceof List ? (List<?>) v : null;
    }

    /** Plain maps and lists of this section, as YAML writes them. */
    protected Map<String, Object> toPlain() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object v = e.getValue();
            out.put(e.getKey(), v instanceof MemorySection ? ((MemorySection) v).toPlain() : v);
        }
        return out;
    }
}
