// Stand-in host: the server itself. Plain in-memory state for worlds, players, plug-ins, scheduler and effects;
// time only moves when tick() is called. Output (log, player messages, broadcasts) goes to one sink, colours removed.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.craftbukkit.HostScheduler;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.ScoreboardManager;

public class Server {
    private final Consumer<String> sink;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<UUID, String> knownPlayers = new LinkedHashMap<>();
    private final java.util.Set<String> operators = new java.util.HashSet<>();
    private final PluginManager pluginManager = new PluginManager();
    private final HostScheduler scheduler = new HostScheduler();
    private final ServicesManager servicesManager = new ServicesManager();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final List<BossBar> bossBars = new ArrayList<>();
    private final Map<String, Integer> effects = new TreeMap<>();
    private final CommandSender console = new ConsoleSender();

    public Server(Consumer<String> sink) {
        this.sink = sink;
    }

    // ---- output ----

    public synchronized void print(String line) {
        sink.accept(ChatColor.stripColor(line));
    }

    public synchronized void recordEffect(String kind) {
        effects.merge(kind, 1, Integer::sum);
    }

    /** The particles and sounds played since the last call, counted by kind. */
    public synchronized Map<String, Integer> takeEffects() {
        Map<String, Integer> taken = new TreeMap<>(effects);
        effects.clear();
        return taken;
    }

    public Logger createLogger(String name) {
        Logger logger = Logger.getLogger("standin." + name + "." + UUID.randomUUID());
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel() == Level.INFO ? "" : "[" + record.getLevel().getName() + "] ";
                String message = record.getMessage();
                if (record.getParameters() != null) message = java.text.MessageFormat.format(message, record.getParameters());
                print("[" + name + "] " + level + message);
                if (record.getThrown() != null) {
                    java.io.ByteArrayOutputStream trace = new java.io.ByteArrayOutputStream();
                    record.getThrown().printStackTrace(new java.io.PrintStream(trace, true, StandardCharsets.UTF_8));
                    print(trace.toString(StandardCharsets.UTF_8).stripTrailing());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    public Logger getLogger() {
        return Logger.getLogger("standin");
    }

    // ---- identity ----

    public String getName() {
        return "StandIn";
    }

    public String getVersion() {
        return "StandIn-Paper (MC: 1.21)";
    }

    public String getBukkitVersion() {
        return "1.21-R0.1-SNAPSHOT";
    }

    /**
     * Fixed at false here, whereas a real server reports its online-mode setting, so callers that
     * branch on it always take the offline path.
     */
    public boolean getOnlineMode() {
        return false;
    }

    // ---- managers ----

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public HostScheduler getScheduler() {
        return scheduler;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    // ---- worlds ----

    public World createWorld(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    public Entity getEntity(UUID id) {
        for (World world : worlds.values()) {
            for (Entity e : world.getEntities()) if (e.getUniqueId().equals(id)) return e;
        }
        return null;
    }

    // ---- players ----

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public Player addPlayer(String name, World world) {
        Player player = new Player(name, offlineUuid(name), world.getSpawnLocation());
        player.setOp(operators.contains(name.toLowerCase(Locale.ROOT)));
        players.put(name.toLowerCase(Locale.ROOT), player);
        knownPlayers.put(player.getUniqueId(), name);
        world.addEntity(player);
        return player;
    }

    /** Makes the player an operator, now if online and whenever joining (as ops.json does). */
    public void addOperator(String name) {
        operators.add(name.toLowerCase(Locale.ROOT));
        Player online = getPlayerExact(name);
        if (online != null) online.setOp(true);
    }

    public void removePlayer(Player player) {
        players.remove(player.getName().toLowerCase(Locale.ROOT));
        player.setOnline(false);
        player.getWorld().removeEntity(player);
    }

    public Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    public Player getPlayerExact(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    /** Exact name first, then the only online name that starts with it. */
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        Player found = null;
        for (Player p : players.values()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))) {
                // An ambiguous prefix gives null here, whereas Bukkit picks, among the prefix
                // matches, the name closest in length to the given text.
                if (found != null) return null;
                found = p;
            }
        }
        return found;
    }

    public Player getPlayer(UUID id) {
        for (Player p : players.values()) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        return online != null ? online : new KnownPlayer(id, knownPlayers.get(id));
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        if (online != null) return online;
        UUID id = offlineUuid(name);
        return new KnownPlayer(id, knownPlayers.getOrDefault(id, name));
    }

    private final class KnownPlayer implements OfflinePlayer {
        private final UUID id;
        private final String name;

        KnownPlayer(UUID id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public Player getPlayer() {
            return Server.this.getPlayer(id);
        }

        @Override
        public boolean isOnline() {
            return getPlayer() != null;
        }

        @Override
        public boolean hasPlayedBefore() {
            // True for any id ever passed through addPlayer in this run, whereas Bukkit answers
            // from the player data saved on disk.
            return knownPlayers.containsKey(id);
        }
    }

    // ---- chat, GUIs, boss bars ----

    public int broadcastMessage(String message) {
        // Bukkit sends the message to each permitted player and to the console and returns how
        // many received it; here it is printed once to the sink, and the online-player count is
        // returned.
        print("* " + message);
        return players.size();
    }

    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new Inventory(holder, size, title);
    }

    public Inventory createInventory(InventoryHolder holder, int size) {
        return new Inventory(holder, size, "Chest");
    }

    public BossBar createBossBar(String title, BarColor color, BarStyle style) {
        BossBar bar = new BossBar(title, color, style);
        bossBars.add(bar);
        return bar;
    }

    public List<BossBar> getBossBars() {
        return new ArrayList<>(bossBars);
    }

    // ---- commands ----

    public PluginCommand findCommand(String label) {
        for (Plugin plugin : pluginManager.getPluginList()) {
            if (plugin instanceof JavaPlugin jp && jp.getCommand(label) != null) return jp.getCommand(label);
        }
        return null;
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split("\\s+");
        PluginCommand command = findCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String[] args = java.util.Arrays.copyOfRange(parts, 1, parts.length);
        return command.execute(sender, parts[0], args);
    }

    /** Tab completion of a partial line: a trailing space starts a new, empty argument. */
    public List<String> tabComplete(CommandSender sender, String partialLine) {
        String[] parts = partialLine.split(" ", -1);
        PluginCommand command = findCommand(parts[0]);
        TabCompleter completer = command == null ? null : command.getTabCompleter();
        if (completer == null) return List.of();
        List<String> result = completer.onTabComplete(sender, command, parts[0],
            java.util.Arrays.copyOfRange(parts, 1, parts.length));
        return result == null ? List.of() : result;
    }

    // ---- time ----

    /** Runs one server tick: due tasks, then every entity; waits for the async tasks started in it. */
    public void tick() {
        scheduler.tick();
        for (World world : getWorlds()) {
            // The clock advances every tick unconditionally, whereas a real server advances it
            // only while the daylight-cycle game rule is on.
            world.setTime(world.getTime() + 1);
            for (Entity e : world.getEntities()) {
                if (!e.isDead()) e.tick();
            }
        }
        // A real server lets async tasks run independently of ticks; waiting here means their
        // effects are visible as soon as tick() returns.
        scheduler.awaitAsync();
    }

    private final class ConsoleSender implements CommandSender {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public void sendMessage(Component message) {
            print(PlainTextComponentSerializer.plainText().serialize(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }
    }
}
