/*
 * Spawns temporary carrot gardens near players in Easter worlds and later restores the ground.
 * start runs a global timer that, while the plugin is active, visits each loaded Easter world,
 * skips it once it holds maxPerWorld gardens, and otherwise picks a random player there. A spot is
 * sought near that player in a task at their location, and spawnGarden turns suitable blocks into
 * farmland with ripe carrots, records each changed block's former material in a GardenData under
 * the centre, and schedules despawnGarden after the lifetime. cleanup and stop undo gardens
 * through the same despawn path.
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
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;
import org.bukkit.entity.Player;

@SuppressWarnings("deprecation")
public class CarrotGardenManager {

    private final EasterHolidays plugin;
    private final FoliaSchedulerHelper scheduler;
    private final Random random = new Random();
    private TaskWrapper globalSpawnTask;
    /**
     * Keyed by the centre passed to spawnGarden as given, not a block location; counted per world
     * to enforce maxPerWorld.
     */
    private final Map<Location, GardenData> activeGardens = new ConcurrentHashMap<>();

    public CarrotGardenManager(EasterHolidays plugin) {
        this.plugin = plugin;
        this.scheduler = new FoliaSchedulerHelper(plugin);
    }

    public void start() {
        // Stopping first cancels any earlier timer so repeated start calls leave one running; it
        // also tears down existing gardens through cleanup.
        stop();

        if (!plugin.getConfig().getBoolean("carrotGarden.enabled", true)) {
            return;
        }

        int interval = plugin.getConfig().getInt("carrotGarden.spawnIntervalMinutes", 15);

        // First run after 100 ticks (five seconds), then every interval in ticks: 15 minutes gives
        // 15*60*20 = 18000. While the plugin is inactive the timer keeps running but does nothing.
        globalSpawnTask = scheduler.runGlobalTimer(() -> {
            if (!plugin.isActive())
                return;
            trySpawnGarden();
        }, 100L, interval * 60 * 20L);

        plugin.debug("CarrotGardenManager started (interval: " + interval + " minutes)");
    }

    public void stop() {
        if (globalSpawnTask != null) {
            globalSpawnTask.cancel();
            globalSpawnTask = null;
        }
        cleanup();
    }

    private void trySpawnGarden() {
        List<String> easterWorlds = plugin.getEasterWorlds();

        for (String worldName : easterWorlds) {
            World world = Bukkit.getWorld(worldName);
            // Names whose world is not loaded are skipped.
            if (world == null)
                continue;

            trySpawnGardenInWorld(world);
        }
    }

    private void trySpawnGardenInWorld(World world) {
        int maxPerWorld = plugin.getConfig().getInt("carrotGarden.maxPerWorld", 3);
        // Counts existing gardens in this world by comparing each centre's world.
        long gardensInWorld = activeGardens.keySet().stream()
                .filter(location -> location.getWorld().equals(world))
                .count();

        if (gardensInWorld >= maxPerWorld) {
            plugin.debug("Max carrot gardens reached in " + world.getName());
            return;
        }

        List<Player> players = new ArrayList<>(world.getPlayers());

        if (players.isEmpty())
            return;

        // Any player in the world is equally likely to be picked.
        Player targetPlayer = players.get(random.nextInt(players.size()));

        spawnGardenNearPlayer(targetPlayer);
    }

    private void spawnGardenNearPlayer(Player player) {
        World world = player.getWorld();
        Location playerLoc = player.getLocation();
        int radius = plugin.getConfig().getInt("carrotGarden.spawnRadius", 30);

        // Player and location are captured when the task is queued. Nothing is built when no spot
        // is found (null) or the region refuses the spot.
        scheduler.runAtLocation(playerLoc, () -> {
            Location gardenCenter = SpawnUtil.findSafeSpawnLocation(world, playerLoc, radius, 20);

            if (gardenCenter != null) {
                if (plugin.getRegionIntegration() != null && !plugin.getRegionIntegration().canSpawnAt(gardenCenter)) {
                    plugin.debug("Cannot spawn carrot garden near " + player.getName() + " - protected region");
                    return;
                }

                spawnGarden(gardenCenter);

                if (plugin.getConfig().getBoolean("carrotGarden.broadcastSpawn", true)) {
                    Bukkit.broadcastMessage(plugin.getLanguageManager().getMessage("broadcast.garden-spawned",
                            world.getName(),
                            gardenCenter.getBlockX(),
                            gardenCenter.getBlockY(),
                            gardenCenter.getBlockZ()));
                }
            }
        });
    }

    /**
     * Repeats the region check itself so direct callers such as spawnGardenForEvent are covered
     * too.
     */
    public void spawnGarden(Location center) {
        // Check if spawn is allowed in this region
        if (plugin.getRegionIntegration() != null && !plugin.getRegionIntegration().canSpawnAt(center)) {
            plugin.debug("Cannot spawn carrot garden at " + center + " - protected region");
            return;
        }

        int size = plugin.getConfig().getInt("carrotGarden.size", 5);

        GardenData gardenData = new GardenData();

        // The square spans -size/2..size/2 on both axes: size 5 gives -2..2, 25 columns; size 4
        // also gives -2..2, so the width is always odd.
        for (int x = -size / 2; x <= size / 2; x++) {
            for (int z = -size / 2; z <= size / 2; z++) {
                // Ground is one block below the centre's height and the crop sits at the centre's
                // height.
                Location loc = center.clone().add(x, -1, z);

                Block ground = loc.getBlock();
                Block above = ground.getRelative(0, 1, 0);

                // Only columns with solid ground and air above are changed and recorded; both
                // materials are stored before being overwritten.
                if (ground.getType().isSolid() && above.getType().isAir()) {
                    gardenData.originalBlocks.put(ground.getLocation(), ground.getType());
                    gardenData.originalBlocks.put(above.getLocation(), above.getType());

                    ground.setType(Material.FARMLAND);
                    above.setType(Material.CARROTS);

                    // Setting the age to its maximum makes the carrots fully grown at once.
                    if (above.getBlockData() instanceof Ageable ageable) {
                        ageable.setAge(ageable.getMaximumAge());
                        above.setBlockData(ageable);
                    }
                }
            }
        }

        // Registered after all blocks are placed; despawnGarden and cleanup restore from this
        // entry.
        activeGardens.put(center, gardenData);

        spawnGardenParticles(center);
        center.getWorld().playSound(center, Sound.BLOCK_CROP_BREAK, 1f, 1.5f);

        int lifetime = plugin.getConfig().getInt("carrotGarden.lifetimeMinutes", 10);
        // The default 10 minutes becomes 12000 ticks.
        scheduler.runAtLocationLater(center, () -> despawnGarden(center), lifetime * 60 * 20L);

        plugin.debug("Carrot garden spawned at " + center);
    }

    private void despawnGarden(Location center) {
        // Removing first makes a second call for the same centre return without touching blocks.
        GardenData gardenData = activeGardens.remove(center);
        if (gardenData == null)
            return;

        for (Map.Entry<Location, Material> entry : gardenData.originalBlocks.entrySet()) {
            Location loc = entry.getKey();
            Material originalType = entry.getValue();

            Block block = loc.getBlock();
            // Only blocks still farmland or carrots are reverted; farmland turned into another
            // block, or a crop harvested to air, is left as found.
            if (block.getType() == Material.FARMLAND || block.getType() == Material.CARROTS) {
                block.setType(originalType);
            }
        }

        center.getWorld().spawnParticle(
                Particle.CLOUD,
                center,
                20,
                2, 0.5, 2,
                0.05);

        plugin.debug("Carrot garden despawned at " + center);
    }

    private void spawnGardenParticles(Location loc) {
        World world = loc.getWorld();

        world.spawnParticle(
                Particle.HAPPY_VILLAGER,
                loc,
                30,
                2, 0.5, 2,
                0.1);

        world.spawnParticle(
                Particle.COMPOSTER,
                loc,
                20,
                2, 0.5, 2,
                0.1);
    }

    public void cleanup() {
        int removed = 0;
        int skipped = 0;

        // Iterates a copy of the keys because entries are removed during and after the loop.
        for (Location center : new ArrayList<>(activeGardens.keySet())) {
            // Gardens in loaded non-Easter worlds are left alone and stay registered.
            if (center.isWorldLoaded() && !plugin.isEasterWorld(center.getWorld().getName()))
                continue;

            if (center.getWorld() != null && center.isWorldLoaded()) {
                // The entry stays until the queued despawnGarden removes it, yet the garden is
                // already counted as removed.
                scheduler.runAtLocation(center, () -> despawnGarden(center));
                removed++;
            } else {
                plugin.debug("Skipping garden cleanup for unloaded world at " + center);
                // Gardens in unloaded worlds are dropped from the map without restoring their
                // blocks.
                activeGardens.remove(center);
                skipped++;
            }
        }

        plugin.getLogger().info(plugin.getLanguageManager().getMessage("log.cleanup.gardens", removed));
        if (skipped > 0) {
            plugin.debug("Skipped " + skipped + " gardens in unloaded worlds");
        }
    }

    public void spawnGardenForEvent(Location location) {
        // Goes through spawnGarden, so the region check and lifetime timer apply as for timed
        // spawns.
        spawnGarden(location);
    }

    private static class GardenData {
        /**
         * Former material for each changed position, both ground and crop blocks; block data
         * beyond the material is not kept.
         */
        private final Map<Location, Material> originalBlocks = new ConcurrentHashMap<>();
    }
}
