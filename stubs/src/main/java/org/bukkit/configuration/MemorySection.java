// The stand-in host's version of Bukkit's org.bukkit.configuration.MemorySection.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A section held in a LinkedHashMap (insertion order kept). Nested sections are MemorySections of the
 * same root; values absent here fall back to the root's defaults at the same full path.
 */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Map<String, List<String>> comments = new LinkedHashMap<>();
    private final Map<String, List<String>> inlineComments = new LinkedHashMap<>();
    private final Configuration root;
    private final String fullPath;

    /** The root section: only a Configuration may be one. */
    protected MemorySection() {
        if (!(this instanceof Configuration)) {
            throw new IllegalStateException("Cannot create a root MemorySection without a Configuration");
        }
        this.root = (Configuration) this;
        this.fullPath = "";
    }

    protected MemorySection(MemorySection parent, String key) {
        this(parent.root, parent.fullPath(key));
    }

    private MemorySection(Configuration root, String fullPath) {
        this.root = root;
        this.fullPath = fullPath;
    }

    public String getCurrentPath() {
        return fullPath;
    }

    public Configuration getRoot() {
        return root;
    }

    private String fullPath(String path) {
        return fullPath.isEmpty() ? path : fullPath + "." + path;
    }

    private static String lastKey(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    /** The own section holding the last key of path, creating missing (or replacing scalar) sections if create. */
    private MemorySection holder(String path, boolean create) {
        MemorySection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf('.', start)) >= 0) {
            String key = path.substring(start, dot);
            Object value = section.map.get(key);
            if (!(value instanceof MemorySection)) {
                if (!create) {
                    return null;
                }
                value = new MemorySection(section, key);
                section.map.put(key, value);
            }
            section = (MemorySection) value;
            start = dot + 1;
        }
        return section;
    }

    private boolean copyDefaults() {
        return root.options().copyDefaults();
    }

    private Object getDefault(String path) {
        Configuration defaults = root.getDefaults();
        return defaults == null || defaults == root ? null : defaults.get(fullPath(path));
    }

    private ConfigurationSection defaultSection() {
        Configuration defaults = root.getDefaults();
        if (defaults == null || defaults == root) {
            return null;
        }
        if (fullPath.isEmpty()) {
            return defaults;
        }
        Object value = defaults.get(fullPath);
        return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        if (copyDefaults()) {
            ConfigurationSection defaults = defaultSection();
            if (defaults != null) {
                keys.addAll(defaults.getKeys(deep));
            }
        }
        addKeys(keys, "", deep);
        return keys;
    }

    private void addKeys(Set<String> keys, String prefix, boolean deep) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(prefix + entry.getKey());
            if (deep && entry.getValue() instanceof MemorySection) {
                ((MemorySection) entry.getValue()).addKeys(keys, prefix + entry.getKey() + ".", true);
            }
        }
    }

    @Override
    public boolean contains(String path) {
        return contains(path, false);
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    @Override
    public boolean isSet(String path) {
        return copyDefaults() ? contains(path) : get(path, null) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        MemorySection section = holder(path, false);
        Object value = section == null ? null : section.map.get(lastKey(path));
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        if (path.isEmpty()) {
            throw new IllegalArgumentException("Cannot set to an empty path");
        }
        MemorySection section = holder(path, value != null);
        if (section == null) {
            return;
        }
        String key = lastKey(path);
        if (value == null) {
            section.map.remove(key);
            section.comments.remove(key);
            section.inlineComments.remove(key);
        } else if (value instanceof ConfigurationSection) {
            MemorySection copy = new MemorySection(section, key);
            copy.copyFrom((ConfigurationSection) value);
            section.map.put(key, copy);
        } else if (value instanceof Map) {
            section.createSection(key, (Map<?, ?>) value);
        } else {
            section.map.put(key, value);
        }
    }

    /** Copies another section's own values (and comments) into this one, sections as new sections. */
    private void copyFrom(ConfigurationSection source) {
        if (!(source instanceof MemorySection)) {
            for (String key : source.getKeys(false)) {
                set(key, source.get(key, null));
            }
            return;
        }
        MemorySection from = (MemorySection) source;
        for (Map.Entry<String, Object> entry : new ArrayList<>(from.map.entrySet())) {
            if (entry.getValue() instanceof MemorySection) {
                MemorySection child = new MemorySection(this, entry.getKey());
                child.copyFrom((MemorySection) entry.getValue());
                map.put(entry.getKey(), child);
            } else {
                map.put(entry.getKey(), entry.getValue());
            }
        }
        from.comments.forEach((key, lines) -> comments.put(key, new ArrayList<>(lines)));
        from.inlineComments.forEach((key, lines) -> inlineComments.put(key, new ArrayList<>(lines)));
    }

    @Override
    public ConfigurationSection createSection(String path) {
        if (path.isEmpty()) {
            throw new IllegalArgumentException("Cannot create a section at an empty path");
        }
        MemorySection holder = holder(path, true);
        String key = lastKey(path);
        MemorySection section = new MemorySection(holder, key);
        holder.map.put(key, section);
        return section;
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map) {
                section.createSection(key, (Map<?, ?>) entry.getValue());
            } else {
                section.set(key, entry.getValue());
            }
        }
        return section;
    }

    /** toString of a scalar value; null for absent values and sections. */
    private static String text(Object value) {
        // Sections map to null, so getString on a section path gives the default; Bukkit's
        // getString instead returns the section's toString().
        return value == null || value instanceof ConfigurationSection ? null : value.toString();
    }

    @Override
    public String getString(String path) {
        return getString(path, text(getDefault(path)));
    }

    @Override
    public String getString(String path, String def) {
        String value = text(get(path, def));
        return value != null ? value : def;
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public int getInt(String path) {
        Object def = getDefault(path);
        return getInt(path, def instanceof Number ? ((Number) def).intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        Object value = get(path, def);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    @Override
    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    @Override
    public long getLong(String path) {
        Object def = getDefault(path);
        return getLong(path, def instanceof Number ? ((Number) def).longValue() : 0L);
    }

    @Override
    public long getLong(String path, long def) {
        Object value = get(path, def);
        return value instanceof Number ? ((Number) value).longValue() : def;
    }

    @Override
    public double getDouble(String path) {
        Object def = getDefault(path);
        return getDouble(path, def instanceof Number ? ((Number) def).doubleValue() : 0.0);
    }

    @Override
    public double getDouble(String path, double def) {
        Object value = get(path, def);
        return value instanceof Number ? ((Number) value).doubleValue() : def;
    }

    @Override
    public boolean isDouble(String path) {
        return get(path) instanceof Double;
    }

    @Override
    public boolean getBoolean(String path) {
        Object def = getDefault(path);
        return getBoolean(path, def instanceof Boolean ? (Boolean) def : false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object value = get(path, def);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    @Override
    public List<?> getList(String path) {
        Object def = getDefault(path);
        return getList(path, def instanceof List ? (List<?>) def : null);
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        Object value = get(path, def);
        return value instanceof List ? (List<?>) value : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<?> list = getList(path);
        List<String> result = new ArrayList<>();
        if (list != null) {
            for (Object element : list) {
                // Any Number is kept, including BigInteger or BigDecimal values, whereas Bukkit
                // keeps only strings and primitive wrappers and drops other number types.
                if (element instanceof String || element instanceof Number
                        || element instanceof Boolean || element instanceof Character) {
                    result.add(String.valueOf(element));
                }
            }
        }
        return result;
    }

    /**
     * The section at path. A section that exists only in the defaults is answered with an empty section
     * view at that path (not stored here) whose values read through to the defaults, as a Paper server
     * answers with an empty section there.
     */
    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) {
            return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
        }
        // Bukkit answers this case by calling createSection, which stores the new empty section so
        // it then shows up in getKeys and in saved output; this view leaves the map unchanged.
        return getDefault(path) instanceof ConfigurationSection ? new MemorySection(root, fullPath(path)) : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    private List<String> commentsOf(String path, boolean inline) {
        MemorySection section = holder(path, false);
        List<String> lines = section == null ? null
                : (inline ? section.inlineComments : section.comments).get(lastKey(path));
        return lines == null ? Collections.emptyList() : Collections.unmodifiableList(lines);
    }

    private void setCommentsOf(String path, List<String> lines, boolean inline) {
        MemorySection section = holder(path, false);
        String key = lastKey(path);
        if (section == null || !section.map.containsKey(key)) {
            return;
        }
        Map<String, List<String>> target = inline ? section.inlineComments : section.comments;
        if (lines == null || lines.isEmpty()) {
            target.remove(key);
        } else {
            target.put(key, new ArrayList<>(lines));
        }
    }

    @Override
    public List<String> getComments(String path) {
        return commentsOf(path, false);
    }

    @Override
    public void setComments(String path, List<String> lines) {
        setCommentsOf(path, lines, false);
    }

    @Override
    public List<String> getInlineComments(String path) {
        return commentsOf(path, true);
    }

    @Override
    public void setInlineComments(String path, List<String> lines) {
        setCommentsOf(path, lines, true);
    }

    /** Empties this section: values and comments. */
    protected void clear() {
        map.clear();
        comments.clear();
        inlineComments.clear();
    }

    /**
     * This section as plain nested maps for saving: sections become LinkedHashMaps, lists and maps are
     * copied (so no YAML aliases appear), and with copyDefaults the defaults' values come first.
     */
    protected Map<String, Object> toSaveTree() {
        Map<String, Object> tree = new LinkedHashMap<>();
        ConfigurationSection defaults = copyDefaults() ? defaultSection() : null;
        if (defaults != null) {
            for (String key : defaults.getKeys(false)) {
                tree.put(key, plain(defaults.get(key, null)));
            }
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            tree.put(entry.getKey(), plain(entry.getValue()));
        }
        return tree;
    }

    private static Object plain(Object value) {
        if (value instanceof MemorySection) {
            return ((MemorySection) value).toSaveTree();
        }
        if (value instanceof ConfigurationSection) {
            ConfigurationSection section = (ConfigurationSection) value;
            Map<String, Object> tree = new LinkedHashMap<>();
            for (String key : section.getKeys(false)) {
                tree.put(key, plain(section.get(key, null)));
            }
            return tree;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object element : (List<?>) value) {
                copy.add(plain(element));
            }
            return copy;
        }
        if (value instanceof Map) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> copy.put(k, plain(v)));
            return copy;
        }
        return value;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "', root='"
                + (root == null ? null : root.getClass().getSimpleName()) + "']";
    }
}
