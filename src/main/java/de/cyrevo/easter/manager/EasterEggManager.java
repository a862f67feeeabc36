package de.cyrevo.easter.manager;

import de.cyrevo.easter.EasterHolidays;
import de.cyrevo.easter.model.Achievement;
import de.cyrevo.easter.model.EggType;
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
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.Vector;

public class EasterEggManager {
    private final EasterHolidays plugin;
    private final LanguageManager lang;
    private final FoliaSchedulerHelper scheduler;
    private final Random random = new Random();

    // Per-player spawn tasks for Folia compatibility
    private final Map<UUID, TaskWrapper> playerSpawnTasks = new ConcurrentHashMap<>();
    /**
     * An item counts as an egg only while its UUID is in this set. eggTypes is always updated in
     * the same places, so every removal path must clear both.
     */
    private final Set<UUID> trackedEggs = ConcurrentHashMap.newKeySet();
    private final Map<UUID, EggType> eggTypes = new ConcurrentHashMap<>(); // Track egg types

    // Rainbow colors for particles
    private static final Particle.DustOptions[] RAINBOW_COLORS = {
        new Particle.DustOptions(Color.RED, 1.0f),
        new Particle.DustOptions(Color.ORANGE, 1.0f),
        new Particle.DustOptions(Color.YELLOW, 1.0f),
        new Particle.DustOptions(Color.LIME, 1.0f),
        new Particle.DustOptions(Color.AQUA, 1.0f),
        new Particle.DustOptions(Color.BLUE, 1.0f),
        new Particle.DustOptions(Color.fromRGB(128, 0, 128), 1.0f) // Purple
    };

    public EasterEggManager(EasterHolidays plugin) {
        this.plugin = plugin;
        this.lang = plugin.getLanguageManager();
        this.scheduler = new FoliaSchedulerHelper(plugin);
    }

    public void start() {
        // Clean up old tasks
        stop();

        // Per-player spawning is started separately via startPlayerSpawning
        plugin.debug("EasterEggManager started (Folia-compatible: Player-based spawns)");
    }

    /**
     * Cancels every player's spawn task and then removes all eggs. Because start calls this, a
     * restart also clears the existing eggs.
     */
    public void stop() {
        // Cancel all player spawn tasks
        for (TaskWrapper task : playerSpawnTasks.values()) {
            if (task != null) {
                task.cancel();
            }
        }
        playerSpawnTasks.clear();

        cleanup();
    }

    /**
     * Start per-player egg spawning (Folia-compatible)
     * Each player gets their own repeating task on their entity scheduler.
     */
    public void startPlayerSpawning(Player player) {
        // When eggs are disabled no task is created, so an earlier task for this player is left as
        // it was.
        if (!plugin.getConfig().getBoolean("easterEggs.enabled", true)) {
            return;
        }

        // Only start spawning if player is in an Easter world
        if (!plugin.isEasterWorld(player.getWorld().getName())) {
            plugin.debug("Not starting egg spawning for " + player.getName() + " - not in Easter world");
            return;
        }

        UUID uuid = player.getUniqueId();

        // Cancel existing task if present
        TaskWrapper oldTask = playerSpawnTasks.remove(uuid);
        if (oldTask != null) {
            oldTask.cancel();
        }

        int interval = plugin.getConfig().getInt("easterEggs.spawnIntervalSeconds", 45);
        double chance = plugin.getConfig().getDouble("easterEggs.spawnChance", 0.4);

        // Run repeating task on player's entity scheduler
        TaskWrapper task = scheduler.runForEntityTimer(player, () -> {
            if (!plugin.isActive()) {
                // Stopping from inside the task cancels this same repeating task through the map.
                stopPlayerSpawning(player);
                return;
            }

            // Check if player is still online and valid
            if (!player.isOnline() || !player.isValid()) {
                stopPlayerSpawning(player);
                return;
            }

            // Try to spawn egg based on chance
            if (random.nextDouble() <= chance * plugin.getTimedEventManager().getSpawnMultiplier()) {
                spawnEggNearPlayer(player);
            }
        }, 80L, interval * 20L); // 80 ticks delay (4 seconds), then repeat

        // When the scheduler returns no task, nothing is stored, and stopPlayerSpawning has
        // nothing to cancel.
        if (task != null) {
            playerSpawnTasks.put(uuid, task);
            plugin.debug("Easter egg spawning started for " + player.getName());
        }
    }

    /**
     * Stop per-player egg spawning
     */
    public void stopPlayerSpawning(Player player) {
        TaskWrapper task = playerSpawnTasks.remove(player.getUniqueId());
        if (task != null) {
            task.cancel();
            plugin.debug("Easter egg spawning stopped for " + player.getName());
        }
    }

    /**
     * Spawn egg near player
     */
    private void spawnEggNearPlayer(Player player) {
        World world = player.getWorld();

        // Double-check that we're still in an Easter world
        if (!plugin.isEasterWorld(world.getName())) {
            return;
        }

        int maxPerPlayer = plugin.getConfig().getInt("easterEggs.maxPerPlayer", 5);

        // Check egg count near player
        int currentEggs = countEggsNearPlayer(player);
        // The count includes every tracked egg near the player, including eggs spawned for other
        // players in range. Crowded areas therefore hit the cap sooner.
        if (currentEggs >= maxPerPlayer) {
            plugin.debug("Max eggs reached for " + player.getName() + " (" + currentEggs + "/" + maxPerPlayer + ")");
            return;
        }

        // Calculate spawn location near player
        Location playerLoc = player.getLocation();
        // Chunks are converted to blocks: 3 × 16 = 48. The same formula in countEggsNearPlayer
        // keeps the spawn area and the counting area equal.
        int radius = plugin.getConfig().getInt("easterEggs.playerBubble.radiusChunks", 3) * 16;

        // Use location scheduler for block searching (Folia-compatible)
        scheduler.runAtLocation(playerLoc, () -> {
            Location spawnLoc = SpawnUtil.findGrassBlockSpawnLocation(world, playerLoc, radius, 10);

            if (spawnLoc != null) {
                // Check if location is in protected region
                if (plugin.getRegionIntegration() != null) {
                    boolean canSpawn = plugin.getRegionIntegration().canSpawnAt(spawnLoc);
                    plugin.debug("Easter Egg spawn check at " + spawnLoc + " for player " + player.getName() +
                        " - Region Integration: ACTIVE, Can spawn: " + canSpawn);
                    if (!canSpawn) {
                        plugin.debug("BLOCKED: Easter egg spawn prevented in protected region at " + spawnLoc);
                        return; // Don't spawn in protected regions
                    }
                } else {
                    plugin.debug("WARNING: Region Integration is NULL - eggs will spawn everywhere!");
                }

                // Get egg type based on configured chances
                int normalChance = plugin.getConfig().getInt("easterEggs.typeChances.normal", 94);
                int goldenChance = plugin.getConfig().getInt("easterEggs.typeChances.golden", 5);
                int diamondChance = plugin.getConfig().getInt("easterEggs.typeChances.diamond", 1);

                EggType eggType = EggType.getRandomType(normalChance, goldenChance, diamondChance);
                // The night-hunt bonus only upgrades NORMAL to GOLDEN. A rolled DIAMOND is never
                // changed.
                if (eggType == EggType.NORMAL && random.nextDouble() < plugin.getTimedEventManager().getNightHuntBonusChance()) eggType = EggType.GOLDEN;

                spawnEgg(world, spawnLoc, eggType);
            } else {
                plugin.debug("No suitable grass block found for easter egg near " + player.getName());
            }
        });
    }

    /**
     * Spawn a single egg at location (NORMAL type)
     */
    public void spawnEgg(World world, Location location) {
        spawnEgg(world, location, EggType.NORMAL);
    }

    /**
     * Spawn a single egg at location with specific type
     */
    public void spawnEgg(World world, Location location, EggType eggType) {
        // Check if location is in protected region (double-check for manual spawns)
        if (plugin.getRegionIntegration() != null && !plugin.getRegionIntegration().canSpawnAt(location)) {
            plugin.debug("Cannot spawn easter egg at " + location + " - protected region");
            return;
        }

        // Create Easter Egg item based on type
        ItemStack eggItem = createEasterEggItem(eggType);

        // Drop item physically
        Item droppedEgg = world.dropItem(location, eggItem);
        droppedEgg.setPickupDelay(20); // 1 second delay
        // With a limited lifetime the normal item despawn still applies. The lifetime task below
        // leaves tracking alone when the egg is already gone.
        droppedEgg.setUnlimitedLifetime(false);
        droppedEgg.setVelocity(new Vector(0, 0.2, 0)); // Bounce up a bit

        // Optional: Make item glow if configured
        if (plugin.getConfig().getBoolean("easterEggs.glowing", false)) {
            droppedEgg.setGlowing(true);
        }

        trackedEggs.add(droppedEgg.getUniqueId());
        eggTypes.put(droppedEgg.getUniqueId(), eggType); // Track egg type

        // Spawn particles for egg (color based on type)
        if (plugin.getConfig().getBoolean("easterEggs.particles", true)) {
            spawnEggParticles(location, eggType);
        }

        // Play spawn sound if configured
        if (plugin.getConfig().getBoolean("easterEggs.sound", true)) {
            world.playSound(location, Sound.BLOCK_NOTE_BLOCK_BELL, 0.5f, 1.5f);
        }

        // Remove after lifetime (uses entity scheduler for Folia compatibility)
        int lifetime = plugin.getConfig().getInt("easterEggs.lifetimeSeconds", 300);
        scheduler.runForEntityLater(droppedEgg, () -> {
            // If the egg was picked up or has already despawned, nothing is removed here. Tracking
            // for picked-up eggs is cleared by handleEggPickup.
            if (droppedEgg.isValid() && !droppedEgg.isDead()) {
                droppedEgg.remove();
                trackedEggs.remove(droppedEgg.getUniqueId());
                eggTypes.remove(droppedEgg.getUniqueId()); // Clean up tracking
                plugin.debug("Easter egg despawned at " + location);
            }
        }, lifetime * 20L);

        plugin.debug(eggType.name() + " Easter egg spawned at " + location);
    }

    /**
     * Create Easter Egg item (NORMAL type)
     */
    private ItemStack createEasterEggItem() {
        return createEasterEggItem(EggType.NORMAL);
    }

    /**
     * Create Easter Egg item with specific type
     */
    private ItemStack createEasterEggItem(EggType eggType) {
        // valueOf needs the exact enum name, and an unknown name throws, unlike matchMaterial in
        // giveItem.
        Material baseMaterial = Material.valueOf(
            plugin.getConfig().getString("easterEggs.itemMaterial", "PLAYER_HEAD"));
        ItemStack item = new ItemStack(baseMaterial);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            // Set name based on type
            String name = eggType == EggType.NORMAL
                ? lang.get("item.easter-egg.name")
                : eggType.getDisplayName() + " " + lang.get("item.easter-egg.name");
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', name));

            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.translateAlternateColorCodes('&', lang.get("item.easter-egg.lore")));
            meta.setLore(lore);

            // Set CustomModelData for the egg type
            int customModelData = getRandomCustomModelData(eggType);
            // Zero or negative means no custom model data. Every parse failure below returns 0 to
            // hit this branch.
            if (customModelData > 0) {
                meta.setCustomModelData(customModelData);
                plugin.debug("Set CustomModelData to " + customModelData + " for " + eggType.name() + " egg");
            } else {
                plugin.debug("No CustomModelData set for " + eggType.name() + " egg (value was 0)");
            }

            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * Get a random CustomModelData from a range or use exact value (egg type-specific)
     * Config format examples:
     *   "1001-1003" for range
     *   "1003" for exact value
     *   "0" to disable
     */
    private int getRandomCustomModelData(EggType eggType) {
        String lootTable = eggType.getLootTable();
        String cmdConfig = plugin.getConfig().getString("easterEggs.customModelData." + lootTable, "0");

        plugin.debug("CustomModelData for " + lootTable + ": '" + cmdConfig + "'");

        // Check for invalid format with comma
        if (cmdConfig.contains(",")) {
            plugin.getLogger().warning("CustomModelData contains comma for " + lootTable + ": '" + cmdConfig + "'");
            plugin.getLogger().warning("Please use hyphen for ranges (e.g., '1001-1003') not comma!");
            // Try to use first value before comma as fallback
            String firstNumber = cmdConfig.split(",")[0].trim();
            try {
                return Integer.parseInt(firstNumber);
            } catch (NumberFormatException e) {
                return 0; // Disable if we can't parse
            }
        }

        // A leading minus also takes this path. "-5" splits into "" and "5", fails to parse, logs
        // a warning and returns 0.
        if (cmdConfig.contains("-")) {
            String[] parts = cmdConfig.split("-");
            if (parts.length != 2) {
                plugin.getLogger().warning("Invalid customModelData range format for " + lootTable + ": '" + cmdConfig + "' - expected 'min-max'");
                return 0; // Disable if range is invalid
            }

            try {
                int min = Integer.parseInt(parts[0].trim());
                int max = Integer.parseInt(parts[1].trim());

                if (min > max) {
                    plugin.getLogger().warning("Invalid customModelData range for " + lootTable + ": min (" + min + ") > max (" + max + ")");
                    return 0; // Disable if invalid range
                }

                // The range is inclusive on both ends. For "1001-1003": 1001 + nextInt(3) gives
                // 1001 to 1003. With min equal to max, that value is always returned.
                return min + random.nextInt(max - min + 1);
            } catch (NumberFormatException e) {
                plugin.getLogger().warning("Invalid customModelData range for " + lootTable + ": '" + cmdConfig + "' - expected numeric values");
                return 0; // Disable if parsing fails
            }
        }

        // Single value
        try {
            return Integer.parseInt(cmdConfig.trim());
        } catch (NumberFormatException e) {
            plugin.getLogger().warning("Invalid customModelData number for " + lootTable + ": '" + cmdConfig + "' - expected integer");
            return 0;
        }
    }

    /**
     * Handle egg pickup
     */
    public void handleEggPickup(Player player, Item egg) {
        // Untracked items are ignored. Because tracking is removed below, a second call for the
        // same egg returns here without giving loot again.
        if (!trackedEggs.contains(egg.getUniqueId())) {
            return;
        }

        // Get egg type
        EggType eggType = eggTypes.getOrDefault(egg.getUniqueId(), EggType.NORMAL);
        trackedEggs.remove(egg.getUniqueId());
        eggTypes.remove(egg.getUniqueId());

        // Visual effects
        Location loc = egg.getLocation();
        spawnRainbowBurst(loc);

        // Level-up sound at the egg's location
        loc.getWorld().playSound(loc, Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.5f);

        // Give loot based on egg type
        giveLoot(player, eggType);

        // Update stats
        plugin.getStatisticsManager().recordEggFound(player);

        // Update Easter Title (after stats so the new count is reflected)
        if (plugin.getEasterTitleManager() != null) {
            plugin.getEasterTitleManager().updateTitle(player);
        }

        // Update daily quest progress
        if (plugin.getDailyQuestManager() != null) {
            plugin.getDailyQuestManager().updateProgress(player, DailyQuestManager.QuestType.COLLECT_EGGS, 1);
        }

        // Update achievements and unlock rare find achievements
        if (plugin.getAchievementManager() != null) {
            plugin.getAchievementManager().addProgress(player, Achievement.AchievementType.EGGS_FOUND, 1);
            if (eggType == EggType.GOLDEN) {
                plugin.getAchievementManager().unlockAchievement(player, Achievement.GOLDEN_FIND);
            } else if (eggType == EggType.DIAMOND) {
                plugin.getAchievementManager().unlockAchievement(player, Achievement.DIAMOND_FIND);
            }
        }

        // The item is removed only after all rewards and progress updates have run.
        egg.remove();
        StatisticsManager.PlayerStats stats = plugin.getStatisticsManager().getStats(player.getUniqueId());
        // The stats are read after recordEggFound, so the shown count includes this egg.
        player.sendMessage(lang.getMessage("game.egg-found", stats != null ? stats.eggsFound : 0));
    }

    /**
     * Give loot to player based on egg type (rarity tier)
     */
    private void giveLoot(Player player, EggType eggType) {
        FileConfiguration config = plugin.getConfig();
        List<String> common = config.getStringList("easterEggs.lootTables.common");
        List<String> rare = config.getStringList("easterEggs.lootTables.rare");
        List<String> legendary = config.getStringList("easterEggs.lootTables.legendary");

        // Select loot table based on egg type
        List<String> selectedTable;
        String tier;

        switch (eggType) {
            case GOLDEN:
                selectedTable = rare;
                tier = "rare";
                break;
            case DIAMOND:
                selectedTable = legendary;
                tier = "legendary";
                break;
            default:
                selectedTable = common;
                tier = "common";
                break;
        }

        // Fallback to common if selected table is empty
        if (selectedTable.isEmpty()) {
            selectedTable = common;
            tier = "common";
        }

        // No loot configured at all
        if (selectedTable.isEmpty()) {
            // If the common table is empty as well, nothing is given and no message is sent.
            return;
        }

        // Each entry is equally likely. Repeat an entry in the config to weight it.
        String entry = selectedTable.get(random.nextInt(selectedTable.size()));
        giveItem(player, entry);

        // Send tier-specific loot message
        player.sendMessage(lang.getMessage("game.loot-received-" + tier));
    }

    /**
     * Give item from string (e.g., "COOKIE:3", "DIAMOND", "GOLDEN_APPLE:2")
     * Also adds to easter basket if enabled
     */
    private void giveItem(Player player, String entry) {
        // "GOLDEN_APPLE:2" gives 2 golden apples. A missing or non-numeric amount stays at 1, and
        // anything after a second colon is ignored.
        String[] parts = entry.split(":");
        String materialName = parts[0];
        int amount = 1;

        if (parts.length > 1) {
            try {
                amount = Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
                // Default to 1
            }
        }

        // matchMaterial is lenient about case, unlike the valueOf used for the egg item.
        Material material = Material.matchMaterial(materialName);
        if (material == null) {
            plugin.getLogger().warning("Invalid material in loot table: " + materialName);
            return;
        }

        ItemStack item = new ItemStack(material, amount);

        // Check if basket is enabled
        if (plugin.getConfig().getBoolean("easterBasket.enabled", true)) {
            // Items go to the inventory in both branches. The basket only records them in
            // addition.
            player.getInventory().addItem(item); // Always give items

            // Additionally, track in basket
            plugin.getEasterBasketManager().addToBasket(player, material, amount);
        } else {
            // Basket disabled - just give items normally
            player.getInventory().addItem(item);
        }
    }

    /**
     * Spawn particles for egg (color based on type)
     */
    private void spawnEggParticles(Location loc, EggType eggType) {
        // Use egg type color with moderate particle count
        Particle.DustOptions dustOptions = eggType.getParticleColor();
        loc.getWorld().spawnParticle(Particle.DUST, loc, 15, 0.3, 0.3, 0.3, 0.0, dustOptions);
    }

    /**
     * Spawn rainbow particles around egg
     */
    private void spawnRainbowParticles(Location loc) {
        for (int i = 0; i < 5; i++) {
            Particle.DustOptions color = RAINBOW_COLORS[random.nextInt(RAINBOW_COLORS.length)];
            loc.getWorld().spawnParticle(Particle.DUST, loc, 3, 0.3, 0.3, 0.3, 0.0, color);
        }
    }

    /**
     * Spawn rainbow burst when egg is collected
     */
    private void spawnRainbowBurst(Location loc) {
        // Spawn all rainbow colors in a burst
        for (Particle.DustOptions color : RAINBOW_COLORS) {
            loc.getWorld().spawnParticle(Particle.DUST, loc, 10, 0.5, 0.5, 0.5, 0.0, color);
        }
    }

    /**
     * Count eggs near a player
     */
    private int countEggsNearPlayer(Player player) {
        int count = 0;
        double radius = plugin.getConfig().getInt("easterEggs.playerBubble.radiusChunks", 3) * 16;
        Location playerLoc = player.getLocation();

        // getNearbyEntities takes half-extents, so this is a cube reaching radius blocks in each
        // direction. With 3 chunks that is 48 blocks.
        for (Entity entity : player.getWorld().getNearbyEntities(playerLoc, radius, radius, radius)) {
            if (entity instanceof Item item) {
                if (trackedEggs.contains(item.getUniqueId())) {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * Clean up all Easter Eggs
     */
    public void cleanup() {
        int scheduled = 0;

        for (String worldName : plugin.getEasterWorlds()) {
            World world = Bukkit.getWorld(worldName);
            if (world == null) {
                plugin.debug("Skipping cleanup for unloaded world: " + worldName);
                continue;
            }

            for (Item item : world.getEntitiesByClass(Item.class)) {
                if (trackedEggs.contains(item.getUniqueId())) {
                    // Removal is only scheduled here, so "scheduled" counts queued removals of
                    // tracked eggs, not completed ones.
                    scheduler.runForEntity(item, () -> {
                        if (item.isValid()) {
                            item.remove();
                        }
                    });
                    scheduled++;
                } else {
                    // Items that are not tracked are matched by display name, so leftover eggs
                    // whose tracking is gone are removed too. Any item whose stripped name
                    // contains "Easter Egg", "Osterei" or the current language's egg name is
                    // removed, whoever dropped it.
                    String eggName = ChatColor.stripColor(lang.get("item.easter-egg.name"));
                    scheduler.runForEntity(item, () -> {
                        if (!item.isValid()) {
                            return;
                        }
                        ItemStack stack = item.getItemStack();
                        if (stack.hasItemMeta() && stack.getItemMeta().hasDisplayName()) {
                            String stripped = ChatColor.stripColor(stack.getItemMeta().getDisplayName());
                            if (stripped.contains("Easter Egg") || stripped.contains("Osterei") || stripped.contains(eggName)) {
                                item.remove();
                            }
                        }
                    });
                }
            }
        }

        // Tracking is cleared at once, while the removals scheduled above still run later on each
        // entity's scheduler.
        trackedEggs.clear();
        eggTypes.clear(); // Clear egg type tracking
        plugin.getLogger().info(lang.getMessage("log.cleanup.eggs", scheduled));
    }

    public boolean isEasterEgg(Item item) {
        return trackedEggs.contains(item.getUniqueId());
    }

    /**
     * Removes a despawned egg from tracking without giving loot
     */
    public void cleanupEgg(UUID eggId) {
        // The egg's type is only dropped when it was tracked, which keeps the two collections in
        // step.
        if (trackedEggs.remove(eggId)) {
            eggTypes.remove(eggId); // Clean up tracking
            plugin.debug("Cleaned up despawned egg: " + eggId);
        }
    }
}
