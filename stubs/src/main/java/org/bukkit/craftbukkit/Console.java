// Stand-in host: the start. Lays out the server folder, creates the flat world, installs the stand-in host plug-ins,
// loads the plug-in from its plugin.yml (a jar, or the class path when none is given), enables it, and then runs
// console lines until `stop` or the end of input.
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;

import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import de.cyrevo.customjukebox.CustomJukebox;
import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.PlaceholderAPIPlugin;
import me.ryanhamshire.GriefPrevention.Claim;
import me.ryanhamshire.GriefPrevention.GriefPrevention;
import net.milkbowl.vault.Vault;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Sheep;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerShearEntityEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;

public class Console {
    /** The stand-in host plug-ins `--plugins=` can install, by name. */
    public static final Map<String, Supplier<Plugin>> STAND_INS = new java.util.LinkedHashMap<>();

    static {
        // CompletableFuture runs its async work on the common pool (which awaitAsync waits for) only when that pool
        // has 2 or more threads; below 3 CPUs it would start a thread per task that nobody waits for.
        System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism", System.getProperty(
            "java.util.concurrent.ForkJoinPool.common.parallelism", String.valueOf(Math.max(2, Runtime.getRuntime().availableProcessors() - 1))));
        STAND_INS.put("PlaceholderAPI", PlaceholderAPIPlugin::new);
        STAND_INS.put("Vault", Vault::new);
        STAND_INS.put("CustomJukebox", CustomJukebox::new);
        STAND_INS.put("WorldGuard", WorldGuardPlugin::new);
        STAND_INS.put("GriefPrevention", GriefPrevention::new);
    }

    private final File serverDir;
    private final File jar;
    private final List<String> standIns;
    private final Consumer<String> out;
    private final StringBuilder captured = new StringBuilder();
    private Server server;
    private JavaPlugin plugin;
    private boolean stopped;

    public Console(File serverDir, File jar, List<String> standIns, Consumer<String> out) {
        this.serverDir = serverDir;
        this.jar = jar;
        this.standIns = standIns;
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        PrintStream stdout = new PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.out), true, StandardCharsets.UTF_8);
        File jar = null;
        File dir = new File("run");
        List<String> standIns = new ArrayList<>();
        for (String arg : args) {
            if (arg.startsWith("--plugins=")) standIns.addAll(Arrays.asList(arg.substring(10).split(",")));
            else if (arg.startsWith("--dir=")) dir = new File(arg.substring(6));
            else jar = new File(arg);
        }
        Console console = new Console(dir, jar, standIns, stdout::println);
        console.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!console.stopped && (line = in.readLine()) != null) {
            if (line.isBlank() || line.trim().startsWith("#")) continue;
            stdout.println("> " + line);
            console.run(line);
        }
        console.stop();
        System.exit(0);
    }

    private void emit(String line) {
        line = org.bukkit.ChatColor.stripColor(line);
        synchronized (captured) {
            captured.append(line).append('\n');
        }
        out.accept(line);
    }

    public Server getServer() {
        return server;
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    /** Creates the server and the world, installs the stand-ins, loads and enables the plug-in; returns what it printed. */
    public String start() throws IOException {
        server = new Server(this::emit);
        Bukkit.setServer(server);
        server.createWorld("world");
        File pluginsDir = new File(serverDir, "plugins");
        pluginsDir.mkdirs();
        for (String name : standIns) {
            Supplier<Plugin> standIn = STAND_INS.get(name.trim());
            if (standIn == null) {
                emit("Unknown stand-in plug-in: " + name);
                continue;
            }
            Plugin installed = standIn.get();
            server.getPluginManager().addPlugin(installed);
            if (installed instanceof StandInPlugin p) p.enable(server, new File(pluginsDir, p.getName()));
            emit("Installed stand-in plug-in " + name.trim());
        }
        ClassLoader loader = jar == null ? Thread.currentThread().getContextClassLoader()
            : new URLClassLoader(new URL[] {jar.toURI().toURL()}, Console.class.getClassLoader());
        URL descriptor = loader instanceof URLClassLoader u && jar != null ? u.findResource("plugin.yml") : loader.getResource("plugin.yml");
        if (descriptor == null) throw new IOException("No plugin.yml in " + (jar == null ? "the class path" : jar));
        PluginDescriptionFile description;
        try (InputStream in = descriptor.openStream()) {
            description = new PluginDescriptionFile(in);
        }
        try {
            plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("Cannot create " + description.getMain(), e);
        }
        plugin.init(server, description, new File(pluginsDir, description.getName()), loader);
        server.getPluginManager().addPlugin(plugin);
        emit("Enabling " + description.getFullName());
        try {
            plugin.setEnabled(true);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + description.getFullName(), t);
        }
        awaitAsync();
        return take();
    }

    /** Disables the plug-in and ends the host. */
    public String stop() {
        if (stopped || plugin == null) return take();
        stopped = true;
        emit("Disabling " + plugin.getDescription().getFullName());
        try {
            plugin.setEnabled(false);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling the plug-in", t);
        }
        server.getScheduler().cancelTasks(plugin);
        server.getScheduler().shutdown();
        return take();
    }

    private String take() {
        synchronized (captured) {
            String text = captured.toString();
            captured.setLength(0);
            return text;
        }
    }

    /** Runs one console line; returns what the host printed meanwhile. */
    public String run(String line) {
        take();
        try {
            execute(line.stripLeading());
        } catch (RuntimeException e) {
            emit("Error: " + e);
            for (StackTraceElement el : e.getStackTrace()) {
                if (el.getClassName().startsWith("de.cyrevo")) {
                    emit("    at " + el);
                }
            }
        }
        awaitAsync();
        return take();
    }

    /** Waits for the host's async tasks and the plug-in's own CompletableFuture work. */
    private void awaitAsync() {
        server.getScheduler().awaitAsync();
        java.util.concurrent.ForkJoinPool.commonPool().awaitQuiescence(10, java.util.concurrent.TimeUnit.SECONDS);
        server.getScheduler().awaitAsync();
    }

    private Player player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("No player online named " + name);
        return p;
    }

    private World world(String name) {
        World w = server.getWorld(name);
        if (w == null) throw new IllegalArgumentException("No world named " + name);
        return w;
    }

    private <T extends Entity> T nearest(Player p, Class<T> type) {
        return p.getWorld().getEntitiesByClass(type).stream().filter(e -> e != p && !e.isDead())
            .min(Comparator.comparingDouble(e -> e.getLocation().distanceSquared(p.getLocation())))
            .orElseThrow(() -> new IllegalArgumentException("No " + type.getSimpleName() + " near " + p.getName()));
    }

    private InventoryView openView(Player p) {
        InventoryView view = p.getOpenInventory();
        if (view == null) throw new IllegalArgumentException(p.getName() + " has no open inventory");
        return view;
    }

    private void execute(String line) {
        String[] a = line.trim().split("\\s+");
        switch (a[0]) {
            case "stop" -> stop();
            case "as" -> server.dispatchCommand(player(a[1]), line.split("\\s+", 3)[2]);
            case "tab" -> emit("completions: " + server.tabComplete(player(a[1]), line.split(" ", 3)[2]));
            case "join" -> join(a[1], a.length > 2 ? world(a[2]) : world("world"));
            case "quit" -> {
                Player p = player(a[1]);
                if (p.getOpenInventory() != null) p.closeInventory();
                server.getPluginManager().callEvent(new PlayerQuitEvent(p));
                server.removePlayer(p);
                emit(p.getName() + " left the game");
            }
            case "op" -> {
                server.addOperator(a[1]);
                emit(a[1] + " is now an operator");
            }
            case "world" -> {
                server.createWorld(a[1]);
                emit("Loaded world " + a[1]);
            }
            case "goto" -> {
                Player p = player(a[1]);
                World from = p.getWorld();
                World to = world(a[2]);
                p.teleport(new Location(to, Double.parseDouble(a[3]), Double.parseDouble(a[4]), Double.parseDouble(a[5]),
                    a.length > 6 ? Float.parseFloat(a[6]) : 0, a.length > 7 ? Float.parseFloat(a[7]) : 0));
                if (from != to) server.getPluginManager().callEvent(new PlayerChangedWorldEvent(p, from));
                emit(p.getName() + " is at " + p.getLocation());
            }
            case "step" -> {
                Player p = player(a[1]);
                Location to = new Location(p.getWorld(), Double.parseDouble(a[2]), Double.parseDouble(a[3]),
                    Double.parseDouble(a[4]), p.getLocation().getYaw(), p.getLocation().getPitch());
                PlayerMoveEvent event = new PlayerMoveEvent(p, p.getLocation(), to);
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled()) p.teleport(to);
                emit(p.getName() + " is at " + p.getLocation() + " velocity " + p.getVelocity());
            }
            case "sneak" -> {
                player(a[1]).setSneaking(a[2].equals("on"));
                emit(a[1] + " sneaking: " + a[2]);
            }
            case "use" -> use(player(a[1]), a[2].equals("left"), a.length > 3);
            case "pickup" -> pickup(player(a[1]));
            case "click" -> {
                Player p = player(a[1]);
                Entity target = nearest(p, EntityType.valueOf(a[2].toUpperCase()).getEntityClass());
                PlayerInteractEntityEvent event = new PlayerInteractEntityEvent(p, target);
                server.getPluginManager().callEvent(event);
                emit(p.getName() + " clicked " + target + (event.isCancelled() ? " (cancelled)" : ""));
            }
            case "shear" -> {
                Player p = player(a[1]);
                Sheep sheep = nearest(p, Sheep.class);
                if (sheep.isSheared()) throw new IllegalArgumentException(sheep + " is already sheared");
                PlayerShearEntityEvent event = new PlayerShearEntityEvent(p, sheep);
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled() && !sheep.isSheared()) {
                    sheep.setSheared(true);
                    sheep.getWorld().dropItemNaturally(sheep.getLocation(),
                        new ItemStack(org.bukkit.Material.valueOf(sheep.getColor().name() + "_WOOL")));
                }
                emit(p.getName() + " sheared " + sheep + (event.isCancelled() ? " (cancelled)" : ""));
            }
            case "hit" -> {
                Player p = player(a[1]);
                LivingEntity target = (LivingEntity) nearest(p, EntityType.valueOf(a[2].toUpperCase()).getEntityClass());
                target.damage(Double.parseDouble(a[3]), p);
                emit(p.getName() + " hit " + target + ": health " + target.getHealth() + (target.isDead() ? " (dead)" : ""));
            }
            case "gui" -> {
                Player p = player(a[1]);
                InventoryView view = openView(p);
                int slot = Integer.parseInt(a[2]);
                boolean shift = a.length > 3 && a[3].equals("shift");
                InventoryClickEvent event = new InventoryClickEvent(view, slot, shift);
                server.getPluginManager().callEvent(event);
                ItemStack item = view.getItem(slot);
                if (!event.isCancelled() && shift && item != null && p.getOpenInventory() == view) {
                    Map<Integer, ItemStack> left = p.getInventory().addItem(item);
                    view.setItem(slot, left.isEmpty() ? null : left.get(0));
                }
                emit(p.getName() + " clicked slot " + slot + (event.isCancelled() ? " (cancelled)" : ""));
            }
            case "drag" -> {
                Player p = player(a[1]);
                InventoryDragEvent event = new InventoryDragEvent(openView(p), Set.of(Integer.parseInt(a[2])));
                server.getPluginManager().callEvent(event);
                emit(p.getName() + " dragged onto slot " + a[2] + (event.isCancelled() ? " (cancelled)" : ""));
            }
            case "close" -> {
                Player p = player(a[1]);
                openView(p);
                p.closeInventory();
                emit(p.getName() + " closed the inventory");
            }
            case "unload" -> {
                org.bukkit.Chunk chunk = world(a[1]).getChunkAt(Integer.parseInt(a[2]), Integer.parseInt(a[3]));
                server.getPluginManager().callEvent(new ChunkUnloadEvent(chunk));
                // the chunk's entities leave the loaded world with it (players stay)
                for (Entity e : chunk.getEntities()) if (!(e instanceof Player)) e.remove();
                emit("Unloaded chunk " + a[2] + "," + a[3] + " of " + a[1]);
            }
            case "tick" -> {
                int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
                for (int i = 0; i < n; i++) server.tick();
                emit("Ticked " + n + " (now " + server.getScheduler().getCurrentTick() + ")");
            }
            case "inv" -> printInventory(player(a[1]).getInventory());
            case "view" -> {
                InventoryView view = openView(player(a[1]));
                emit("view: " + view.getTitle());
                printInventory(view.getTopInventory());
            }
            case "show" -> show(player(a[1]));
            case "entities" -> {
                for (World w : a.length > 1 ? List.of(world(a[1])) : server.getWorlds()) {
                    for (Entity e : w.getEntities()) {
                        emit(e.getEntityId() + " " + e.getType() + (e.getCustomName() != null ? " \"" + e.getCustomName() + "\"" : "")
                            + " at " + e.getLocation() + (e instanceof LivingEntity l ? " health " + l.getHealth() : "")
                            + (e instanceof Item i ? " item " + i.getItemStack() : "")
                            + (e instanceof LivingEntity && e.getVelocity().length() > 0 ? " velocity " + e.getVelocity() : ""));
                    }
                }
            }
            case "block" -> emit(world(a[1]).getBlockAt(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]))
                .getBlockData() + " at " + a[2] + "," + a[3] + "," + a[4]);
            case "effects" -> server.takeEffects().forEach((kind, count) -> emit(kind + " x" + count));
            case "papi" -> {
                installed("PlaceholderAPI");
                String text = PlaceholderAPI.setPlaceholders(server.getOfflinePlayer(a[1]), line.split("\\s+", 3)[2]);
                emit(org.bukkit.ChatColor.stripColor(text));
            }
            case "region" -> {
                installed("WorldGuard");
                ProtectedRegion region = new ProtectedRegion(a[1], Integer.parseInt(a[3]), Integer.parseInt(a[4]),
                    Integer.parseInt(a[5]), Integer.parseInt(a[6]));
                for (int i = 7; i < a.length; i++) region.getMembers().addPlayer(Server.offlineUuid(a[i]));
                WorldGuard.getInstance().getPlatform().getRegionContainer().addRegion(world(a[2]).getName(), region);
                emit("Region " + a[1] + " in " + a[2] + " from " + a[3] + "," + a[4] + " to " + a[5] + "," + a[6]
                    + " members " + Arrays.asList(a).subList(7, a.length));
            }
            case "claim" -> {
                installed("GriefPrevention");
                Set<java.util.UUID> trusted = new java.util.HashSet<>();
                for (int i = 7; i < a.length; i++) trusted.add(Server.offlineUuid(a[i]));
                GriefPrevention.instance.dataStore.addClaim(new Claim(Server.offlineUuid(a[1]), world(a[2]).getName(),
                    Integer.parseInt(a[3]), Integer.parseInt(a[4]), Integer.parseInt(a[5]), Integer.parseInt(a[6]), trusted));
                emit("Claim of " + a[1] + " in " + a[2] + " from " + a[3] + "," + a[4] + " to " + a[5] + "," + a[6]
                    + " trusted " + Arrays.asList(a).subList(7, a.length));
            }
            case "money" -> {
                installed("Vault");
                emit(a[1] + " has " + server.getServicesManager().getRegistration(Economy.class).getProvider()
                    .getBalance(server.getOfflinePlayer(a[1])));
            }
            default -> {
                if (server.findCommand(a[0]) == null) throw new IllegalArgumentException("Unknown console line: " + line);
                server.dispatchCommand(server.getConsoleSender(), line);
            }
        }
    }

    private void installed(String standIn) {
        if (server.getPluginManager().getPlugin(standIn) == null) {
            throw new IllegalArgumentException(standIn + " is not installed (--plugins=" + standIn + ")");
        }
    }

    private void join(String name, World world) {
        if (server.getPlayerExact(name) != null) throw new IllegalArgumentException(name + " is already online");
        Player p = server.addPlayer(name, world);
        emit(name + " joined the game in " + world.getName());
        server.getPluginManager().callEvent(new PlayerJoinEvent(p));
    }

    private void use(Player p, boolean left, boolean onBlock) {
        Block block = onBlock ? p.getTargetBlockExact(5) : null;
        Action action = left ? (block != null ? Action.LEFT_CLICK_BLOCK : Action.LEFT_CLICK_AIR)
            : (block != null ? Action.RIGHT_CLICK_BLOCK : Action.RIGHT_CLICK_AIR);
        ItemStack held = p.getInventory().getItem(p.getInventory().getHeldItemSlot());
        PlayerInteractEvent event = new PlayerInteractEvent(p, action, held, block);
        server.getPluginManager().callEvent(event);
        emit(p.getName() + " used " + (held == null ? "an empty hand" : held.getType()) + " (" + action + ")"
            + (event.isCancelled() ? " (cancelled)" : ""));
    }

    private void pickup(Player p) {
        Item item = nearest(p, Item.class);
        EntityPickupItemEvent event = new EntityPickupItemEvent(p, item);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            emit(p.getName() + " could not pick up " + item.getItemStack().getType());
            return;
        }
        if (!item.isDead()) {
            p.getInventory().addItem(item.getItemStack());
            item.remove();
        }
        emit(p.getName() + " picked up " + item.getItemStack());
    }

    private void printInventory(Inventory inventory) {
        for (int i = 0; i < inventory.getSize(); i++) {
            if (inventory.getItem(i) != null) emit("  [" + i + "] " + inventory.getItem(i));
        }
    }

    private void show(Player p) {
        emit(p.getName() + " at " + p.getLocation() + " health " + p.getHealth() + " level " + p.getLevel()
            + " exp " + p.getTotalExperience() + " velocity " + p.getVelocity());
        for (PotionEffect e : p.getActivePotionEffects()) {
            emit("  effect " + e.getType() + " " + (e.getAmplifier() + 1) + " for " + e.getDuration() + " ticks");
        }
        Objective sidebar = p.getScoreboard().getObjective(DisplaySlot.SIDEBAR);
        if (sidebar != null) {
            emit("  sidebar: " + sidebar.getDisplayName());
            sidebar.getSortedScores().forEach((entry, score) -> emit("    " + entry + " " + score));
        }
        for (BossBar bar : server.getBossBars()) {
            if (bar.getPlayers().contains(p)) {
                emit("  boss bar: " + bar.getTitle() + " " + Math.round(bar.getProgress() * 100) + "%");
            }
        }
    }
}
