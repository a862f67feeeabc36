package de.cyrevo.easter.manager;

import de.cyrevo.easter.EasterHolidays;
import de.cyrevo.easter.model.Achievement;
import de.cyrevo.easter.util.FoliaSchedulerHelper;
import de.cyrevo.easter.util.LanguageManager;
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
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Rabbit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Easter Bunny Manager
 * Spawns special Easter Bunnies that give bonuses when caught
 * Bunnies despawn after a configurable lifetime (default 10 minutes) if not caught
 * Max bunnies per world is configurable (default 2)
 * Folia/Paper Compatible
 */
public class EasterBunnyManager {

    private final EasterHolidays plugin;
    private final LanguageManager lang;
    private final FoliaSchedulerHelper scheduler;
    private final Random random = new Random();

    private TaskWrapper globalSpawnTask;

    /**
     * Ids of live bunnies spawned by this manager. Membership decides whether a click counts as a
     * catch and which rabbits cleanup treats as ours. The set is concurrent because the global
     * timer, region tasks and entity tasks all touch it.
     */
    private final Set<UUID> trackedBunnies = ConcurrentHashMap.newKeySet();
    /**
     * One particle timer per bunny id. stopParticleTrail removes the entry before cancelling it,
     * so a second stop for the same id does nothing.
     */
    private final Map<UUID, TaskWrapper> bunnyParticleTasks = new ConcurrentHashMap<>();

    /**
     * Player id mapped to the System.currentTimeMillis() of their last successful catch. The
     * cooldown applies across all bunnies, not per bunny.
     */
    private final Map<UUID, Long> catchCooldowns = new ConcurrentHashMap<>();

    // Particle colors for rainbow effect
    private static final Particle.DustOptions[] RAINBOW_COLORS = {
        new Particle.DustOptions(Color.RED, 1.5f),
        new Particle.DustOptions(Color.ORANGE, 1.5f),
        new Particle.DustOptions(Color.YELLOW, 1.5f),
        new Particle.DustOptions(Color.LIME, 1.5f),
        new Particle.DustOptions(Color.AQUA, 1.5f),
        new Particle.DustOptions(Color.BLUE, 1.5f),
        new Particle.DustOptions(Color.fromRGB(128, 0, 128), 1.5f) // Purple
    };

    public EasterBunnyManager(EasterHolidays plugin) {
        this.plugin = plugin;
        this.lang = plugin.getLanguageManager();
        this.scheduler = new FoliaSchedulerHelper(plugin);
    }

    /**
     * Start the easter bunny spawner
     */
    public void start() {
        // First stop any existing task to prevent duplicates
        stop();

        // The stop() call above also runs cleanup, so a restart despawns every tracked bunny. When
        // the feature is disabled, the method returns with no timer left running.
        if (!plugin.getConfig().getBoolean("easterBunny.enabled", true)) {
            return;
        }

        // Minutes become ticks at 20 per second, so the default 30 gives 30 * 60 * 20 = 36000
        // ticks.
        int intervalMinutes = plugin.getConfig().getInt("easterBunny.spawnIntervalMinutes", 30);

        // Spawn bunnies periodically
        globalSpawnTask = scheduler.runGlobalTimer(() -> {
            // The active check runs on every timer pass, so the timer survives inactive periods
            // and spawning resumes without a restart.
            if (!plugin.isActive()) {
                return;
            }
            trySpawnEasterBunny();
        }, 100L, intervalMinutes * 60 * 20L); // Start after 5 sec, repeat every X minutes

        plugin.debug("EasterBunnyManager started (interval: " + intervalMinutes + " minutes)");
    }

    /**
     * Stop the easter bunny spawner
     */
    public void stop() {
        if (globalSpawnTask != null) {
            globalSpawnTask.cancel();
            globalSpawnTask = null;
        }

        // Cancel all particle tasks
        for (TaskWrapper task : bunnyParticleTasks.values()) {
            if (task != null) {
                task.cancel();
            }
        }
        bunnyParticleTasks.clear();

        // Despawn all bunnies - handled by global cleanup
        cleanup();
    }

    /**
     * Log start of player tracking
     */
    public void startPlayerTracking(Player player) {
        plugin.debug("Started easter bunny tracking for " + player.getName());
    }

    /**
     * Log stop of player tracking
     */
    public void stopPlayerTracking(Player player) {
        plugin.debug("Stopped easter bunny tracking for " + player.getName());
    }

    /**
     * Try to spawn an easter bunny near one of the players
     */
    private void trySpawnEasterBunny() {
        List<String> easterWorlds = plugin.getEasterWorlds();

        // Each configured world gets at most one spawn attempt per timer pass. Worlds that are not
        // loaded are skipped.
        for (String worldName : easterWorlds) {
            World world = Bukkit.getWorld(worldName);
            if (world == null) {
                plugin.debug("Easter world not found: " + worldName);
                continue;
            }

            trySpawnBunnyInWorld(world);
        }
    }

    /**
     * Try to spawn a bunny in a specific world
     */
    private void trySpawnBunnyInWorld(World world) {
        String worldName = world.getName();

        // Check max per world limit (configurable, default 2)
        int maxPerWorld = plugin.getConfig().getInt("easterBunny.maxPerWorld", 2);
        // Only bunnies whose entity can currently be looked up are counted. Bunnies in unloaded
        // chunks do not count toward the limit.
        int currentBunnies = countBunniesInWorld(world);
        if (currentBunnies >= maxPerWorld) {
            plugin.debug("Max easter bunnies reached in " + worldName + " (" + currentBunnies + "/" + maxPerWorld + ")");
            return;
        }

        // Get a random player in this world
        List<Player> players = new ArrayList<>(world.getPlayers());
        if (players.isEmpty()) {
            plugin.debug("No players in world for bunny spawn");
            return;
        }

        // The target player is picked uniformly among those in the world.
        Player targetPlayer = players.get(random.nextInt(players.size()));
        spawnEasterBunnyNearPlayer(targetPlayer);
    }

    /**
     * Spawn an easter bunny near a specific player with full safety checks
     */
    private void spawnEasterBunnyNearPlayer(Player player) {
        World world = player.getWorld();
        Location playerLoc = player.getLocation();
        int radius = 50;

        // Use region scheduler for location-based spawning
        scheduler.runAtLocation(playerLoc, () -> {
            // This runs on the region owning the player's position at scheduling time. world and
            // playerLoc were captured earlier, so later player movement has no effect.
            Location spawnLoc = SpawnUtil.findSafeSpawnLocation(world, playerLoc, radius, 20);
            // A null location drops this attempt with no retry until the next timer pass.
            if (spawnLoc != null) {
                // Check region protection before spawning
                if (plugin.getRegionIntegration() != null && !plugin.getRegionIntegration().canSpawnAt(spawnLoc)) {
                    plugin.debug("Cannot spawn easter bunny at " + spawnLoc + " - protected region");
                    return;
                }
                // spawnEasterBunny repeats the region check, so direct callers such as
                // spawnBunnyForEvent are checked too.
                spawnEasterBunny(world, spawnLoc);

                // Broadcast spawn message (configurable)
                if (plugin.getConfig().getBoolean("easterBunny.broadcastSpawn", true)) {
                    Bukkit.broadcastMessage(lang.getMessage("broadcast.bunny-spawned",
                        world.getName(),
                        spawnLoc.getBlockX(),
                        spawnLoc.getBlockY(),
                        spawnLoc.getBlockZ()));
                }
            }
        });
    }

    /**
     * Spawn the actual easter bunny entity with custom configuration
     * Includes region protection check
     */
    public void spawnEasterBunny(World world, Location location) {
        // Check region protection before spawning
        if (plugin.getRegionIntegration() != null && !plugin.getRegionIntegration().canSpawnAt(location)) {
            plugin.debug("Cannot spawn easter bunny at " + location + " - protected region");
            return;
        }

        // The cast relies on a RABBIT spawn returning a Rabbit.
        Rabbit bunny = (Rabbit) world.spawnEntity(location, EntityType.RABBIT);

        // Easter-themed eye-catching appearance
        Rabbit.Type[] cuteTypes = {
            Rabbit.Type.WHITE,           // Classic Easter bunny
            Rabbit.Type.BROWN,           // Natural and cute
            Rabbit.Type.GOLD,            // Eye-catching and special
            Rabbit.Type.BLACK_AND_WHITE  // Elegant panda-like bunny
        };
        bunny.setRabbitType(cuteTypes[random.nextInt(cuteTypes.length)]);

        // Configure baby/adult
        boolean isBaby = plugin.getConfig().getBoolean("easterBunny.isBaby", false);
        if (isBaby) {
            bunny.setBaby();
        } else {
            bunny.setAdult();
        }

        // Set scale using SCALE attribute
        double scale = plugin.getConfig().getDouble("easterBunny.scale", 2.0);
        // The attribute may be absent, which leaves the size unchanged. With the default scale of
        // 2.0 the bunny is twice normal size.
        AttributeInstance scaleAttr = bunny.getAttribute(Attribute.SCALE);
        if (scaleAttr != null) {
            scaleAttr.setBaseValue(scale);
        }

        // Set movement speed from config
        double speed = plugin.getConfig().getDouble("easterBunny.speed", 0.3);
        AttributeInstance speedAttr = bunny.getAttribute(Attribute.MOVEMENT_SPEED);
        if (speedAttr != null) {
            speedAttr.setBaseValue(speed);
        }

        // Set custom name
        bunny.setCustomName(ChatColor.translateAlternateColorCodes('&',
            lang.get("entity.easter-bunny.name")));
        bunny.setCustomNameVisible(true);

        // Make it glow
        if (plugin.getConfig().getBoolean("easterBunny.glowing", false)) {
            bunny.setGlowing(true);
        }

        // Configure behavior
        bunny.setAgeLock(true); // Keep baby/adult state

        // Enable AI for natural, hopping movement
        bunny.setAI(true);

        // Track bunny
        trackedBunnies.add(bunny.getUniqueId());

        // Start particle trail
        startParticleTrail(bunny);

        // Schedule despawn after configured lifetime if not caught; the bunny is looked up by its id,
        // as a chunk that unloaded and loaded again brings it back as a new entity
        int lifetimeMinutes = plugin.getConfig().getInt("easterBunny.lifetimeMinutes", 10);
        // Lifetime minutes become ticks, so the default 10 gives 12000 ticks.
        UUID bunnyId = bunny.getUniqueId();
        scheduler.runGlobalTaskLater(() -> {
            if (Bukkit.getEntity(bunnyId) instanceof Rabbit current) {
                scheduler.runForEntity(current, () -> {
                    // The bunny may have been caught or killed between the lookup and this entity
                    // task, hence the recheck.
                    if (current.isValid() && !current.isDead()) {
                        despawnBunny(current, false);
                    }
                });
            } else {
                trackedBunnies.remove(bunnyId); // caught, dead or in an unloaded chunk
            }
        }, lifetimeMinutes * 60 * 20L);

        plugin.debug("Easter bunny spawned at " + location);
    }

    /**
     * Start rainbow particle trail for a bunny
     */
    private void startParticleTrail(Rabbit bunny) {
        if (!plugin.getConfig().getBoolean("easterBunny.particles", true)) {
            return;
        }

        TaskWrapper task = scheduler.runForEntityTimer(bunny, () -> {
            // The trail cancels itself once the bunny is removed or dies, so a killed bunny does
            // not keep a timer running.
            if (!bunny.isValid() || bunny.isDead()) {
                stopParticleTrail(bunny.getUniqueId());
                return;
            }

            Location loc = bunny.getLocation().add(0, 0.5, 0);

            // Spawn rainbow particles
            Particle.DustOptions color = RAINBOW_COLORS[random.nextInt(RAINBOW_COLORS.length)];
            bunny.getWorld().spawnParticle(Particle.DUST, loc, 3, 0.2, 0.2, 0.2, 0, color);

        }, 5L, 10L); // Every 0.5 seconds

        bunnyParticleTasks.put(bunny.getUniqueId(), task);
    }

    /**
     * Stop particle trail for a bunny
     */
    private void stopParticleTrail(UUID bunnyUUID) {
        TaskWrapper task = bunnyParticleTasks.remove(bunnyUUID);
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Handle bunny being clicked/caught
     */
    public void handleBunnyClick(Player player, Rabbit bunny) {
        // Check if it's our easter bunny
        if (!trackedBunnies.contains(bunny.getUniqueId())) {
            // Rabbits that are not tracked are ignored, including bunnies left over after cleanup
            // cleared the set.
            return;
        }

        // Check cooldown (configurable, default 60 seconds)
        long cooldown = plugin.getConfig().getLong("easterBunny.catchCooldown", 60) * 1000;
        Long lastCatch = catchCooldowns.get(player.getUniqueId());
        // The cooldown is in milliseconds, so the default 60 gives 60000.
        if (lastCatch != null && System.currentTimeMillis() - lastCatch < cooldown) {
            // Seconds are rounded down, so 59500 ms left is shown as 59.
            long remaining = (cooldown - (System.currentTimeMillis() - lastCatch)) / 1000;
            player.sendMessage(lang.getMessage("game.bunny-cooldown", remaining));
            return;
        }

        // Record catch
        catchCooldowns.put(player.getUniqueId(), System.currentTimeMillis());

        // Effects
        Location loc = bunny.getLocation();
        // This is a 50-particle burst, each with its own random colour, spread one block around
        // the bunny.
        for (int i = 0; i < 50; i++) {
            Particle.DustOptions color = RAINBOW_COLORS[random.nextInt(RAINBOW_COLORS.length)];
            bunny.getWorld().spawnParticle(Particle.DUST, loc, 1, 1, 1, 1, 0, color);
        }
        bunny.getWorld().playSound(loc, Sound.ENTITY_PLAYER_LEVELUP, 2.0f, 1.0f);
        bunny.getWorld().playSound(loc, Sound.ENTITY_FIREWORK_ROCKET_BLAST, 1.0f, 1.5f);

        // Give speed effect (configurable)
        int speedDuration = plugin.getConfig().getInt("easterBunny.speedEffectDuration", 3600);
        // The duration setting is in seconds and becomes ticks below, so 3600 gives 72000 ticks.
        int speedLevel = plugin.getConfig().getInt("easterBunny.speedEffectLevel", 1) - 1; // Config is 1-based, Bukkit amplifier is 0-based
        player.addPotionEffect(new PotionEffect(
            PotionEffectType.SPEED,
            speedDuration * 20, // Duration in ticks
            speedLevel,
            false,
            true,
            true
        ));

        // Give all loot entries from config
        giveSpecialLoot(player);

        // Statistics and title
        plugin.getStatisticsManager().recordBunnyCaught(player);
        if (plugin.getEasterTitleManager() != null) {
            plugin.getEasterTitleManager().updateTitle(player);
        }

        // Daily Quest progress - bunnies caught
        if (plugin.getDailyQuestManager() != null) {
            plugin.getDailyQuestManager().updateProgress(player,
                DailyQuestManager.QuestType.CATCH_BUNNIES, 1);
        }

        // Achievement System
        if (plugin.getAchievementManager() != null) {
            plugin.getAchievementManager().addProgress(player, Achievement.AchievementType.BUNNIES_CAUGHT, 1);
            // SPEED_TIME grows by the seconds of effect granted, not by the time the player
            // actually spends boosted.
            plugin.getAchievementManager().addProgress(player, Achievement.AchievementType.SPEED_TIME, speedDuration);
        }

        // Broadcast (configurable)
        if (plugin.getConfig().getBoolean("easterBunny.broadcastCatch", true)) {
            Bukkit.broadcastMessage(lang.getMessage("broadcast.bunny-caught", player.getName()));
        }

        player.sendMessage(lang.getMessage("game.bunny-caught"));
        // Whole minutes by integer division, so 3600 shows 60 and 90 shows 1.
        player.sendMessage(lang.getMessage("game.speed-effect", speedDuration / 60));

        // Despawn
        despawnBunny(bunny, true);
    }

    /**
     * Give special loot from config
     */
    private void giveSpecialLoot(Player player) {
        FileConfiguration config = plugin.getConfig();
        List<String> specialLoot = config.getStringList("easterBunny.specialLoot");

        if (specialLoot.isEmpty()) {
            return;
        }

        // Give each item from config
        for (String entry : specialLoot) {
            giveItem(player, entry);
        }

        player.sendMessage(lang.getMessage("game.special-loot-received"));
    }

    /**
     * Give a single item to player (and optionally add to easter basket)
     */
    private void giveItem(Player player, String entry) {
        // An entry is "MATERIAL" or "MATERIAL:amount", for example "DIAMOND:3". Parts after the
        // second are ignored.
        String[] parts = entry.split(":");
        String materialName = parts[0];
        int amount = 1;

        if (parts.length > 1) {
            try {
                amount = Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
                // Invalid amount: keep default of 1
            }
        }

        // The material is looked up by name. Unknown names are logged and the entry is skipped.
        Material material = Material.matchMaterial(materialName);
        if (material == null) {
            plugin.getLogger().warning("Invalid material in bunny loot table: " + materialName);
            return;
        }

        ItemStack item = new ItemStack(material, amount);
        player.getInventory().addItem(item);

        // Also add to easter basket (configurable)
        if (plugin.getConfig().getBoolean("easterBasket.enabled", true)) {
            // The basket receives the same material and amount whether or not the item fit in the
            // inventory.
            plugin.getEasterBasketManager().addToBasket(player, material, amount);
        }
    }

    /**
     * Despawn an easter bunny
     */
    private void despawnBunny(Rabbit bunny, boolean caught) {
        // Untracking comes before remove(), so a click racing this call is ignored by
        // handleBunnyClick.
        trackedBunnies.remove(bunny.getUniqueId());
        stopParticleTrail(bunny.getUniqueId()); // Also stop particle trail

        // Caught bunnies skip the fade effect because handleBunnyClick already played its own.
        if (!caught) {
            // Despawn effect (fade away)
            Location loc = bunny.getLocation();
            bunny.getWorld().spawnParticle(Particle.CLOUD, loc, 20, 0.5, 0.5, 0.5, 0.1);
            bunny.getWorld().playSound(loc, Sound.ENTITY_RABBIT_AMBIENT, 1.0f, 0.8f);
        }

        bunny.remove();
        plugin.debug("Easter bunny despawned");
    }

    /**
     * Count existing bunnies in a world (looked up by id: the spawn timer runs on the global
     * scheduler, off the region threads that own the world's entity lists)
     */
    private int countBunniesInWorld(World world) {
        int count = 0;
        for (UUID bunnyId : trackedBunnies) {
            Entity rabbit = Bukkit.getEntity(bunnyId);
            // Only bunnies in the given world are counted.
            if (rabbit != null && rabbit.getWorld().equals(world)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Cleanup all bunnies - uses FoliaSchedulerHelper
     * Skips unloaded worlds to prevent errors
     */
    public void cleanup() {
        int scheduled = 0;
        for (String worldName : plugin.getEasterWorlds()) {
            World world = Bukkit.getWorld(worldName);
            if (world == null) {
                plugin.debug("Skipping bunny cleanup for unloaded world: " + worldName);
                continue;
            }

            // Only rabbits in loaded chunks are listed here.
            for (Rabbit rabbit : world.getEntitiesByClass(Rabbit.class)) {
                if (trackedBunnies.contains(rabbit.getUniqueId())) {
                    // The despawn runs on the rabbit's own thread, and the isValid recheck covers
                    // a rabbit already gone by then.
                    scheduler.runForEntity(rabbit, () -> {
                        if (rabbit.isValid()) {
                            despawnBunny(rabbit, false);
                        }
                    });
                    // This counts despawns that were queued, not rabbits actually removed.
                    scheduled++;
                } else {
                    // Untracked leftovers are identified by their name on the entity's own thread
                    scheduler.runForEntity(rabbit, () -> {
                        // Name matching catches bunnies whose ids are not tracked, such as those
                        // from earlier runs. Any rabbit whose name contains either text is
                        // removed.
                        if (rabbit.isValid() && rabbit.getCustomName() != null && (
                            rabbit.getCustomName().contains("Osterhase") ||
                            rabbit.getCustomName().contains("Easter Bunny")
                        )) {
                            despawnBunny(rabbit, false);
                        }
                    });
                }
            }
        }

        // The set is cleared before the queued despawns run. Clicks on those rabbits in between
        // are ignored.
        trackedBunnies.clear();
        plugin.getLogger().info(lang.getMessage("log.cleanup.bunnies", scheduled));
    }

    /**
     * Check if a rabbit is an easter bunny
     */
    public boolean isEasterBunny(Rabbit rabbit) {
        return trackedBunnies.contains(rabbit.getUniqueId());
    }

    /**
     * Spawn a bunny for holiday event
     */
    public void spawnBunnyForEvent(Location location) {
        // The world is taken from the location, so the location must carry one.
        spawnEasterBunny(location.getWorld(), location);
    }
}
