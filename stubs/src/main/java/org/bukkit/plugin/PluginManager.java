// Stand-in host: Bukkit's PluginManager: installed plug-ins, event dispatch and plugin.yml permission defaults.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * Keeps plug-ins by name and every listener method in one list sorted by priority, which callEvent
 * walks for each event, skipping disabled plug-ins; hasPermission resolves nodes only from
 * plugin.yml defaults and children, unlike Bukkit, where a player's permissions also come from
 * attachments.
 */
public class PluginManager {
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler annotation) {
    }

    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }

    /**
     * Unlike Bukkit, this does not check that the plug-in is enabled, and a method with a wrong
     * signature is skipped silently rather than logged.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.getParameterCount() != 1
                || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, annotation));
        }
        handlers.sort(Comparator.comparing(h -> h.annotation().priority()));
    }

    public void unregisterAll(Plugin plugin) {
        handlers.removeIf(h -> h.plugin() == plugin);
    }

    /** Calls every registered handler whose parameter accepts the event, by priority. */
    public void callEvent(Event event) {
        for (Handler h : handlers) {
            if (!h.method().getParameterTypes()[0].isInstance(event) || !h.plugin().isEnabled()) continue;
            if (h.annotation().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                h.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                    + h.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A node listed in a plugin.yml follows its default (op, true, false) or a granted parent; unlisted nodes are op-only. */
    public boolean hasPermission(Player player, String node) {
        return hasPermission(player, node, new HashSet<>());
    }

    private boolean hasPermission(Player player, String node, Set<String> seen) {
        if (!seen.add(node)) return false;
        Map<String, Object> spec = findPermission(node);
        if (spec == null) {
            return player.isOp() || grantedByParent(player, node, seen);
        }
        String def = String.valueOf(spec.getOrDefault("default", "op")).toLowerCase();
        boolean byDefault = switch (def) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op", "notop" -> !player.isOp();
            default -> player.isOp();
        };
        return byDefault || grantedByParent(player, node, seen);
    }

    private boolean grantedByParent(Player player, String node, Set<String> seen) {
        for (Plugin plugin : plugins.values()) {
            for (Map.Entry<String, Map<String, Object>> e : plugin.getDescription().getPermissions().entrySet()) {
                Object children = e.getValue() == null ? null : e.getValue().get("children");
                if (children instanceof Map<?, ?> map && Boolean.TRUE.equals(map.get(node))
                    && hasPermission(player, e.getKey(), seen)) {
                    return true;
                }
            }
        }
        return false;
    }

    private Map<String, Object> findPermission(String node) {
        for (Plugin plugin : plugins.values()) {
            Map<String, Map<String, Object>> permissions = plugin.getDescription().getPermissions();
            if (permissions.containsKey(node)) {
                Map<String, Object> spec = permissions.get(node);
                return spec == null ? new LinkedHashMap<>() : spec;
            }
        }
        return null;
    }

    public List<Plugin> getPluginList() {
        return new ArrayList<>(plugins.values());
    }
}
