/*
 * Spawns decorative chickens and sheep near random players in the configured Easter worlds on
 * repeating global timers, tracks them by UUID and removes them again on stop. start() first calls
 * stop(), then schedules one timer per enabled mob type; each tick checks plugin.isActive(), picks
 * a world and a player, and moves to the region thread of that player's location to find a spot
 * and spawn. Each spawned mob gets its own entity-scheduled task that draws particles (and for
 * sheep recolours the wool) and cancels itself once the entity is invalid or dead. The UUID sets
 * and the per-sheep task map are shared by those tasks, the isEasterChick/isRainbowSheep checks
 * and cleanup(), so they are concurrent collections.
 */
package de.cyrevo.easter.manager;

import de.cyrevo.easter.EasterHolidays;
import de.cyrevo.easter.util.FoliaSchedulerHelper;
import de.cyrevo.easter.util.SpawnUtil;
import de.cyrevo.easter.util.TaskWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Chicken;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Sheep;

/**
 * Manages all Easter-themed mob spawning
 * - Easter Chicks (tiny, cute chickens)
 * - Rainbow Sheep (color-changing sheep)
 */
public class ThemedMobManager {

    private final EasterHolidays plugin;
    private final FoliaSchedulerHelper scheduler;
    /**
     * One Random shared by the timer callbacks and every sheep colour task, used to pick the
     * target player and the wool colour.
     */
    private final Random random = new Random();

    // Spawn tasks
    private TaskWrapper chickSpawnTask;
    /**
     * Handles of the two global timers; stop() cancels them and resets them to null so a later
     * start() schedules fresh ones.
     */
    private TaskWrapper sheepSpawnTask;

    // Special mob tracking
    private final Set<UUID> easterChicks = ConcurrentHashMap.newKeySet();
    /**
     * Colour task of each rainbow sheep keyed by its UUID; the task removes and cancels its own
     * entry once the sheep is gone.
     */
    private final Map<UUID, TaskWrapper> rainbowSheepTasks = new ConcurrentHashMap<>();
    /**
     * UUIDs of spawned rainbow sheep as answered by isRainbowSheep; unlike the task map, entries
     * are only dropped in cleanup().
     */
    private final Set<UUID> rainbowSheep = ConcurrentHashMap.newKeySet();

    // Rainbow colors for sheep
    private static final DyeColor[] RAINBOW_COLORS = {
        DyeColor.RED, DyeColor.ORANGE, DyeColor.YELLOW,
        DyeColor.LIME, DyeColor.LIGHT_BLUE, DyeColor.BLUE,
        DyeColor.PURPLE, DyeColor.MAGENTA, DyeColor.PINK
    };

    public ThemedMobManager(EasterHolidays plugin) {
        this.plugin = plugin;
        // Every spawn, particle task and removal below goes through this scheduler wrapper rather
        // than the Bukkit scheduler directly.
        this.scheduler = new FoliaSchedulerHelper(plugin);
    }

    /**
     * Start all themed mob spawn tasks
     */
    public void start() {
        // Cancelling timers and sheep tasks and removing spawned mobs first means a second start()
        // does not leave duplicate timers running.
        stop(); // Ensure clean state

        // Easter Chicks task
        if (plugin.getConfig().getBoolean("themedMobs.easterChicks.enabled", true)) {
            // Config is in seconds, the timer in ticks at 20 per second: the default 120 s becomes
            // 2400 ticks, with the first run after 100 ticks (5 s).
            int interval = plugin.getConfig().getInt("themedMobs.easterChicks.spawnIntervalSeconds", 120);
            chickSpawnTask = scheduler.runGlobalTimer(() -> {
                // The timer keeps running while the plugin is inactive; each tick just returns
                // without spawning.
                if (!plugin.isActive()) return;
                trySpawnEasterChick();
            }, 100L, interval * 20L);
        }

        // Rainbow Sheep task
        if (plugin.getConfig().getBoolean("themedMobs.rainbowSheep.enabled", true)) {
            // Default 180 s becomes 3600 ticks; the first run after 200 ticks is offset from the
            // chick timer's 100.
            int interval = plugin.getConfig().getInt("themedMobs.rainbowSheep.spawnIntervalSeconds", 180);
            sheepSpawnTask = scheduler.runGlobalTimer(() -> {
                if (!plugin.isActive()) return;
                trySpawnRainbowSheep();
            }, 200L, interval * 20L);
        }

        plugin.debug("ThemedMobManager started");
    }

    /**
     * Stop all spawn tasks
     */
    public void stop() {
        // Null checks let stop() run when nothing was scheduled, as happens on the first start().
        if (chickSpawnTask != null) {
            chickSpawnTask.cancel();
            chickSpawnTask = null;
        }

        if (sheepSpawnTask != null) {
            sheepSpawnTask.cancel();
            sheepSpawnTask = null;
        }

        // Cancel all rainbow sheep task
        for (TaskWrapper task : rainbowSheepTasks.values()) {
            if (task != null) task.cancel();
        }
        rainbowSheepTasks.clear();

        // Clean up all spawned mobs
        cleanup();
    }

    // ==================== EASTER CHICKS ====================

    private void trySpawnEasterChick() {
        // Every world is tried independently, so a single tick can spawn up to one chick per
        // world.
        List<String> easterWorlds = plugin.getEasterWorlds();

        for (String worldName : easterWorlds) {
            World world = Bukkit.getWorld(worldName);
            if (world == null) continue;

            // Check if we should spawn based on max count
            int maxPerWorld = plugin.getConfig().getInt("themedMobs.easterChicks.maxPerWorld", 10);
            // Only loaded chickens whose UUIDs are tracked count: with the default max 10 and 10
            // counted, the world is skipped.
            int currentCount = countChicksInWorld(world);
            if (currentCount >= maxPerWorld) continue;

            // Pick a random player in the world to spawn near
            List<Player> players = new ArrayList<>(world.getPlayers());
            if (players.isEmpty()) continue;

            // The players are copied into a list so one can be picked by random index.
            Player targetPlayer = players.get(random.nextInt(players.size()));

            // Spawning itself is scheduled on the region thread of the player's location
            spawnEasterChickNearPlayer(targetPlayer);
        }
    }

    private void spawnEasterChickNearPlayer(Player player) {
        // Calculate spawn location
        World world = player.getWorld();
        // World and location are captured on the timer thread; the search and spawn happen later
        // on the location's region thread.
        Location playerLoc = player.getLocation();

        // Switch to region thread for spawning
        scheduler.runAtLocation(playerLoc, () -> {
            // A null result means no spot was found and the attempt is dropped without retry;
            // sheep pass 25 instead of 20 here.
            Location spawnLoc = SpawnUtil.findSafeSpawnLocation(
                world,
                playerLoc,
                20,
                10
            );

            if (spawnLoc != null) {
                spawnEasterChick(spawnLoc);
            }
        });
    }

    public void spawnEasterChick(Location location) {
        // The cast relies on spawnEntity returning a Chicken for EntityType.CHICKEN.
        Chicken chick = (Chicken) location.getWorld().spawnEntity(location, EntityType.CHICKEN);

        // Make it cute and special
        chick.setAdult(); // Keep as adult but small (scale handles size)
        // Age lock and disabled breeding keep the chick from changing age or producing offspring.
        chick.setAgeLock(true);
        chick.setBreed(false);

        // Set custom name using language system
        chick.setCustomName(ChatColor.translateAlternateColorCodes('&',
            plugin.getLanguageManager().get("entity.easter-chick.name")));
        chick.setCustomNameVisible(true);

        // Glowing effect (optional)
        if (plugin.getConfig().getBoolean("themedMobs.easterChicks.glowing", false)) {
            chick.setGlowing(true);
        }

        // Set scale attribute for small size
        AttributeInstance scaleAttr = chick.getAttribute(Attribute.SCALE);
        // The SCALE attribute can be absent, so the base value is only set when it exists; default
        // size is 0.6.
        if (scaleAttr != null) {
            double scale = plugin.getConfig().getDouble("themedMobs.easterChicks.scale", 0.6);
            scaleAttr.setBaseValue(scale);
        }

        // Track this chick
        easterChicks.add(chick.getUniqueId());

        // Particle effects task - tied to entity for automatic cleanup
        TaskWrapper[] particleTask = new TaskWrapper[1]; // Array to hold reference in lambda
        // The one-element array lets the lambda reach its own handle, assigned only after
        // runForEntityTimer returns; the null check covers a run before that.
        particleTask[0] = scheduler.runForEntityTimer(chick, () -> {
            // Dropping the UUID makes countChicksInWorld and isEasterChick forget the chick; the
            // timer starts after 20 ticks and repeats every 40 (2 s).
            if (!chick.isValid() || chick.isDead()) {
                easterChicks.remove(chick.getUniqueId());
                if (particleTask[0] != null) particleTask[0].cancel();
                return;
            }

            // Spawn love particles
            chick.getWorld().spawnParticle(
                Particle.HEART,
                chick.getLocation().add(0, 0.6, 0),
                1
            );
        }, 20L, 40L); // Run on entity scheduler

        plugin.debug("Easter Chick spawned at " + location + " (scale: " + scaleAttr.getBaseValue() + ")");
    }

    // ==================== RAINBOW SHEEP ====================

    private void trySpawnRainbowSheep() {
        List<String> easterWorlds = plugin.getEasterWorlds();
        // Read once per tick here, whereas the chick loop rereads its limit for each world.
        int maxPerWorld = plugin.getConfig().getInt("themedMobs.rainbowSheep.maxPerWorld", 5);

        for (String worldName : easterWorlds) {
            World world = Bukkit.getWorld(worldName);
            if (world == null) continue;

            // Check max count (inefficient iteration but okay for few sheep)
            long sheepInWorld = rainbowSheepTasks.keySet().stream()
                .filter(uuid -> {
                    Entity e = Bukkit.getEntity(uuid);
                    return e != null && e.getWorld().equals(world);
                }).count();

            if (sheepInWorld >= maxPerWorld) continue;

            // Pick random player
            List<Player> players = new ArrayList<>(world.getPlayers());
            if (!players.isEmpty()) {
                Player targetPlayer = players.get(random.nextInt(players.size()));
                spawnRainbowSheepNearPlayer(targetPlayer);
                // Stopping at the first world with players gives at most one sheep attempt per
                // tick, and worlds earlier in the list are always tried first.
                break; // Max 1 attempt per interval
            }
        }
    }

    private void spawnRainbowSheepNearPlayer(Player player) {
         World world = player.getWorld();
         Location playerLoc = player.getLocation();

         scheduler.runAtLocation(playerLoc, () -> {
             Location spawnLoc = SpawnUtil.findSafeSpawnLocation(
                 world,
                 playerLoc,
                 25,
                 10
             );

             if (spawnLoc != null) {
                 spawnRainbowSheep(spawnLoc);
             }
         });
    }

    public void spawnRainbowSheep(Location location) {
        // The cast relies on spawnEntity returning a Sheep for EntityType.SHEEP.
        Sheep sheep = (Sheep) location.getWorld().spawnEntity(location, EntityType.SHEEP);

        // Special properties
        sheep.setCustomName(ChatColor.translateAlternateColorCodes('&',
            plugin.getLanguageManager().get("entity.rainbow-sheep.name")));
        sheep.setCustomNameVisible(true);

        // Optional glow
        if (plugin.getConfig().getBoolean("themedMobs.rainbowSheep.glowing", false)) {
            sheep.setGlowing(true);
        }

        // Unshorn wool keeps the colour changes visible.
        sheep.setSheared(false);

        // Size scaling
        AttributeInstance scaleAttr = sheep.getAttribute(Attribute.SCALE);
        if (scaleAttr != null) {
             // Slightly larger than default (1.0)
            scaleAttr.setBaseValue(1.3);
        }

        // Color rainbow effect - tied to entity for automatic cleanup
        TaskWrapper colorTask = scheduler.runForEntityTimer(sheep, () -> {
            // Removing its own map entry and cancelling it ends the task; if cleanup() already
            // cleared the map, there is nothing left to cancel.
            if (!sheep.isValid() || sheep.isDead()) {
                // Task cancels itself
                TaskWrapper own = rainbowSheepTasks.remove(sheep.getUniqueId());
                if (own != null) own.cancel();
                return;
            }
            // Change color
            DyeColor newColor = RAINBOW_COLORS[random.nextInt(RAINBOW_COLORS.length)];
            sheep.setColor(newColor);

            // Rainbow particles
            sheep.getWorld().spawnParticle(
                Particle.DUST,
                sheep.getLocation().add(0, 1.0, 0),
                5, 0.3, 0.5, 0.3,
                new Particle.DustOptions(getColorFromDye(newColor), 1.0f)
            );

        }, 20L, 40L); // Run all checks on entity scheduler

        // Register
        rainbowSheepTasks.put(sheep.getUniqueId(), colorTask);
        rainbowSheep.add(sheep.getUniqueId());

        plugin.debug("Rainbow Sheep spawned at " + location);
    }

    /**
     * Maps each of the nine RAINBOW_COLORS to a particle colour; LIGHT_BLUE uses AQUA, MAGENTA
     * uses FUCHSIA, PINK is built from RGB, and any other dye falls back to white.
     */
    private org.bukkit.Color getColorFromDye(DyeColor dyeColor) {
        return switch (dyeColor) {
            case RED -> org.bukkit.Color.RED;
            case ORANGE -> org.bukkit.Color.ORANGE;
            case YELLOW -> org.bukkit.Color.YELLOW;
            case LIME -> org.bukkit.Color.LIME;
            case LIGHT_BLUE -> org.bukkit.Color.AQUA;
            case BLUE -> org.bukkit.Color.BLUE;
            case PURPLE -> org.bukkit.Color.PURPLE;
            case MAGENTA -> org.bukkit.Color.FUCHSIA;
            case PINK -> org.bukkit.Color.fromRGB(255, 192, 203);
            default -> org.bukkit.Color.WHITE;
        };
    }

    // ==================== HELPERS ====================

    public boolean isEasterChick(Chicken chicken) {
        // UUID lookup only, so chicks spawned by an earlier manager instance are not recognised
        // since the set starts empty.
        return easterChicks.contains(chicken.getUniqueId());
    }

    public boolean isRainbowSheep(Sheep sheep) {
        return rainbowSheep.contains(sheep.getUniqueId());
    }

    private int countChicksInWorld(World world) {
        // This is expensive on large worlds, but ok for moderate counts
        int count = 0;
        // Walks every loaded chicken in the world on each spawn tick.
        for (Chicken chicken : world.getEntitiesByClass(Chicken.class)) {
            if (easterChicks.contains(chicken.getUniqueId())) {
                count++;
            }
        }
        return count;
    }

    public void cleanup() {
        int scheduled = 0;

        for (String worldName : plugin.getEasterWorlds()) {
            World world = Bukkit.getWorld(worldName);
            if (world == null) {
                plugin.debug("Skipping mob cleanup for unloaded world: " + worldName);
                continue;
            }

            // Remove Easter Chicks via entity scheduler
            for (Chicken chicken : world.getEntitiesByClass(Chicken.class)) {
                if (easterChicks.contains(chicken.getUniqueId())) {
                    // In Folia: Must run on entity's region thread
                    scheduler.runForEntity(chicken, () -> {
                        if (chicken.isValid()) chicken.remove();
                    });
                    scheduled++;
                } else {
                     // Also remove untracked ones by name (cleanup-proofing)
                    scheduler.runForEntity(chicken, () -> {
                        if (chicken.isValid() && chicken.getCustomName() != null &&
                            (chicken.getCustomName().contains("Oster-K\u00fcken") || chicken.getCustomName().contains("Easter Chick"))) {
                            chicken.remove();
                        }
                    });
                }
            }

            // Remove Rainbow Sheep via entity scheduler
            for (Sheep sheep : world.getEntitiesByClass(Sheep.class)) {
                if (rainbowSheep.contains(sheep.getUniqueId())) {
                    scheduler.runForEntity(sheep, () -> {
                        if (sheep.isValid()) sheep.remove();
                    });
                    scheduled++;
                } else {
                     // Also remove untracked ones by name
                     scheduler.runForEntity(sheep, () -> {
                        if (sheep.isValid() && sheep.getCustomName() != null &&
                            (sheep.getCustomName().contains("Regenbogen-Schaf") || sheep.getCustomName().contains("Rainbow Sheep"))) {
                            sheep.remove();
                        }
                    });
                }
            }
        }

        // Sets are cleared right after queuing removals; the queued lambdas hold the entity itself
        // and do not consult the sets.
        easterChicks.clear();
        // Tasks cancel themselves in their loops when detecting invalid entities, or we can cancel explicitly
        for (TaskWrapper task : rainbowSheepTasks.values()) {
            task.cancel();
        }
        rainbowSheepTasks.clear();
        rainbowSheep.clear();

        // Logs the number of tracked mobs queued for removal through the language file.
        plugin.getLogger().info(plugin.getLanguageManager()
                .getMessage("log.cleanup.themed-mobs", scheduled));
    }
}
