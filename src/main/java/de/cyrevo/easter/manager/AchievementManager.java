/*
 * Keeps each player's unlocked achievement ids and per-type progress counters in two concurrent
 * in-memory maps, backed by a pooled SQLite file in the plugin data folder. On a player's first
 * access, reads fill these maps through a synchronous loadPlayerData. Writes change the maps and
 * then save asynchronously through the scheduler. addProgress feeds checkAchievements, which
 * unlocks every met achievement of that type; an unlock notifies the player, may broadcast, grants
 * rewards and saves. close saves every cached player, waits for those saves, shuts the pool and
 * empties the caches.
 */
package de.cyrevo.easter.manager;

import de.cyrevo.easter.EasterHolidays;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import de.cyrevo.easter.model.Achievement;
import de.cyrevo.easter.util.FoliaSchedulerHelper;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Manages Easter Achievements system with SQLite storage
 */
public class AchievementManager {

    private final EasterHolidays plugin;
    /**
     * Assigned in initializeDatabase; getConnection treats a null or closed pool as having no
     * database.
     */
    private HikariDataSource dataSource;
    private final Logger logger;
    /**
     * Used only to run saves off the calling thread.
     */
    private final FoliaSchedulerHelper scheduler;

    // In-memory cache for quick access
    private final Map<UUID, Set<String>> playerAchievements = new ConcurrentHashMap<>();
    /**
     * Holding a key here marks a player's progress as loaded; the achievement getters use
     * playerAchievements for the same purpose.
     */
    private final Map<UUID, Map<Achievement.AchievementType, Integer>> playerProgress = new ConcurrentHashMap<>();

    public AchievementManager(EasterHolidays plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.scheduler = new FoliaSchedulerHelper(plugin);
        // The pool and tables are set up during construction, so they exist before the first load.
        initializeDatabase();
    }

    /**
     * Initializes the SQLite database using HikariCP connection pooling
     */
    private void initializeDatabase() {
        try {
            File dbFile = new File(plugin.getDataFolder(), "achievements.db");
            // The database file is achievements.db inside the plugin's data folder.
            String url = "jdbc:sqlite:" + dbFile.getAbsolutePath();

            HikariConfig config = new HikariConfig();
            config.setJdbcUrl(url);
            // At most 10 pooled connections, with 2 kept idle; a borrow waits up to 30000 ms for a
            // free one before throwing.
            config.setMaximumPoolSize(10);
            config.setMinimumIdle(2);
            config.setConnectionTimeout(30000);

            // Pool settings
            config.setIdleTimeout(600000); // 10 minutes
            // Idle connections are retired after 600000 ms, and any connection after 1800000 ms.
            config.setMaxLifetime(1800000); // 30 minutes
            config.setPoolName("EasterHolidays-AchievementsPool");

            // SQLite-specific optimizations
            config.addDataSourceProperty("cachePrepStmts", "true");
            config.addDataSourceProperty("prepStmtCacheSize", "250");
            config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");

            // Enable WAL mode for better concurrent access, set by the driver on each new connection
            config.addDataSourceProperty("journal_mode", "WAL");
            // busy_timeout is in milliseconds, so a connection waits up to 5000 ms on a locked
            // database before failing.
            config.addDataSourceProperty("busy_timeout", "5000");
            config.addDataSourceProperty("foreign_keys", "true");

            dataSource = new HikariDataSource(config);

            // The composite key allows one row per player and achievement; the INSERT OR IGNORE in
            // savePlayerData relies on it.
            String createAchievements = """
                CREATE TABLE IF NOT EXISTS player_achievements (
                    uuid TEXT NOT NULL,
                    achievement_id TEXT NOT NULL,
                    unlocked_at INTEGER NOT NULL,
                    PRIMARY KEY (uuid, achievement_id)
                )
                """;

            // One row per player and progress type; the ON CONFLICT upsert in savePlayerData
            // targets this key.
            String createProgress = """
                CREATE TABLE IF NOT EXISTS player_progress (
                    uuid TEXT NOT NULL,
                    progress_type TEXT NOT NULL,
                    progress_value INTEGER DEFAULT 0,
                    PRIMARY KEY (uuid, progress_type)
                )
                """;

            try (Connection conn = dataSource.getConnection();
                 Statement stmt = conn.createStatement()) {
                stmt.execute(createAchievements);
                stmt.execute(createProgress);
            }

            logger.info("Achievement database initialized with HikariCP connection pooling");
        } catch (SQLException e) {
            // SQL failures are logged, not rethrown, so the manager is still constructed.
            logger.log(Level.SEVERE, "Failed to initialize achievement database", e);
        }
    }

    /**
     * Get database connection from pool, or null if the pool is closed or unavailable
     */
    private Connection getConnection() {
        try {
            // After close() the pool is closed; returning null instead of throwing lets each
            // caller log a warning and skip its work.
            if (dataSource == null || dataSource.isClosed()) {
                logger.warning("DataSource is closed, cannot get connection");
                return null;
            }
            return dataSource.getConnection();
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get connection from pool", e);
            return null;
        }
    }

    /**
     * Loads player data from database
     */
    public void loadPlayerData(UUID uuid) {
        // A null resource is legal in try-with-resources and is simply not closed. The queries run
        // on the calling thread.
        try (Connection conn = getConnection()) {
            // Check for null connection before using
            if (conn == null) {
                logger.warning("Cannot load achievements for " + uuid + " - no database connection");
                return;
            }

            // Load achievements
            String queryAch = "SELECT achievement_id FROM player_achievements WHERE uuid = ?";
            // A concurrent set, because async saves iterate it while unlocks add to it.
            Set<String> achievements = ConcurrentHashMap.newKeySet();

            try (PreparedStatement stmt = conn.prepareStatement(queryAch)) {
                stmt.setString(1, uuid.toString());
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        achievements.add(rs.getString("achievement_id"));
                    }
                }
            }
            // Replaces any cached set for this player; the other methods here call this only while
            // the relevant cache key is absent.
            playerAchievements.put(uuid, achievements);

            // Load progress
            String queryProg = "SELECT progress_type, progress_value FROM player_progress WHERE uuid = ?";
            Map<Achievement.AchievementType, Integer> progress = new EnumMap<>(Achievement.AchievementType.class);

            try (PreparedStatement stmt = conn.prepareStatement(queryProg)) {
                stmt.setString(1, uuid.toString());
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        try {
                            Achievement.AchievementType type = Achievement.AchievementType.valueOf(rs.getString("progress_type"));
                            // getInt returns 0 for a SQL NULL value.
                            progress.put(type, rs.getInt("progress_value"));
                        } catch (IllegalArgumentException e) {
                            // A progress type this version no longer has - skip it
                        }
                    }
                }
            }
            // Progress is stored only after both queries succeed. If the progress query throws,
            // achievements are cached but progress is not, so the next addProgress or getProgress
            // loads again.
            playerProgress.put(uuid, progress);

        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to load achievements for " + uuid, e);
        }
    }

    /**
     * Saves player data to database
     */
    public void savePlayerData(UUID uuid) {
        // Queues a save without waiting for it to finish.
        savePlayerData(uuid, null);
    }

    /**
     * Saves player data to database with optional CountDownLatch for synchronization
     * @param uuid Player UUID
     * @param latch Optional latch to count down when save is complete
     */
    private void savePlayerData(UUID uuid, java.util.concurrent.CountDownLatch latch) {
        // The task reads the live caches when it runs, so it writes the state at execution time,
        // not at queue time.
        scheduler.runAsync(() -> {
            try (Connection conn = getConnection()) {
                // Check for null connection before using
                if (conn == null) {
                    logger.warning("Cannot save achievements for " + uuid + " - no database connection");
                    // Returning inside the try still runs the finally block, so close() gets a
                    // count-down even when there is no connection.
                    return;
                }

                // Save achievements
                Set<String> achievements = playerAchievements.get(uuid);
                // Null for a player never loaded; nothing is written for them.
                if (achievements != null) {
                    // Rows are only ever inserted, so an id removed from the cache stays in the
                    // table.
                    for (String achId : achievements) {
                        String insert = """
                            INSERT OR IGNORE INTO player_achievements (uuid, achievement_id, unlocked_at)
                            VALUES (?, ?, ?)
                            """;
                        try (PreparedStatement stmt = conn.prepareStatement(insert)) {
                            stmt.setString(1, uuid.toString());
                            stmt.setString(2, achId);
                            // unlocked_at receives the time of the first save that inserts the id;
                            // later saves are ignored, so that time stays.
                            stmt.setLong(3, System.currentTimeMillis());
                            stmt.executeUpdate();
                        }
                    }
                }

                // Save progress
                Map<Achievement.AchievementType, Integer> progress = playerProgress.get(uuid);
                if (progress != null) {
                    for (Map.Entry<Achievement.AchievementType, Integer> entry : progress.entrySet()) {
                        String upsert = """
                            INSERT INTO player_progress (uuid, progress_type, progress_value)
                            VALUES (?, ?, ?)
                            ON CONFLICT(uuid, progress_type) DO UPDATE SET
                                progress_value = excluded.progress_value
                            """;
                        try (PreparedStatement stmt = conn.prepareStatement(upsert)) {
                            stmt.setString(1, uuid.toString());
                            stmt.setString(2, entry.getKey().name());
                            // The cached counter overwrites the stored one; for example, a cached
                            // 12 replaces a stored 10.
                            stmt.setInt(3, entry.getValue());
                            stmt.executeUpdate();
                        }
                    }
                }

            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Failed to save achievements for " + uuid, e);
            } finally {
                // Always count down the latch if provided
                if (latch != null) {
                    // Counted down exactly once per call, on success, SQL error or missing
                    // connection.
                    latch.countDown();
                }
            }
        });
    }

    /**
     * Adds progress to an achievement type
     */
    public void addProgress(Player player, Achievement.AchievementType type, int amount) {
        UUID uuid = player.getUniqueId();

        // Ensure player data is loaded
        if (!playerProgress.containsKey(uuid)) {
            // Loads synchronously on the calling thread when progress is not cached.
            loadPlayerData(uuid);
        }

        // Not loaded (no database): counting from zero would overwrite the stored progress on the next save
        Map<Achievement.AchievementType, Integer> progress = playerProgress.get(uuid);
        if (progress == null) {
            // Worked case: stored progress 40 with no database loaded. Counting from 0 plus 1
            // would later save 1 over the stored 40.
            return;
        }

        int currentProgress = progress.getOrDefault(type, 0);
        int newProgress = currentProgress + amount;
        // Example: a cached 7 plus an amount of 3 stores 10, and 10 is passed to
        // checkAchievements.
        progress.put(type, newProgress);

        // Check for achievement unlocks
        checkAchievements(player, type, newProgress);

        // Save whenever progress reaches a multiple of 10
        if (newProgress % 10 == 0) {
            // Only exact multiples save here. For example, 7 + 3 = 10 saves, but 8 + 3 = 11 does
            // not; an unlock saves on its own either way.
            savePlayerData(uuid);
        }
    }

    /**
     * Checks if player unlocked any achievements
     */
    private void checkAchievements(Player player, Achievement.AchievementType type, int progress) {
        // Every achievement of this type with a requirement at or below the progress is passed on,
        // including ones already unlocked. With requirements 10 and 50 and progress 60, both pass
        // on each call, and unlockAchievement filters out repeats.
        for (Achievement achievement : Achievement.values()) {
            if (achievement.getType() == type && progress >= achievement.getRequirement()) {
                unlockAchievement(player, achievement);
            }
        }
    }

    /**
     * Unlocks an achievement for a player
     */
    public void unlockAchievement(Player player, Achievement achievement) {
        UUID uuid = player.getUniqueId();

        // Ensure player data is loaded
        if (!playerAchievements.containsKey(uuid)) {
            // Loads only when no achievement set is cached, even if progress is.
            loadPlayerData(uuid);
        }

        // Creates an empty set if the load found no database, so the unlock still happens in
        // memory.
        Set<String> achievements = playerAchievements.computeIfAbsent(uuid, k -> ConcurrentHashMap.newKeySet());

        if (achievements.contains(achievement.getId())) {
            // This early return makes repeated calls from checkAchievements harmless:
            // notification, rewards and save happen once per id.
            return; // Already unlocked
        }

        // Added before the save is queued, so that save includes the new id.
        achievements.add(achievement.getId());

        // Send achievement notification with effects
        player.sendTitle("§6§l✦ ACHIEVEMENT ✦", "§e" + achievement.getName(), 10, 70, 20);
        // The achievement's name and description fill the language entry's placeholders.
        player.sendMessage(plugin.getLanguageManager().getMessage("achievement.unlocked",
            achievement.getName(), achievement.getDescription()));

        // Sound
        player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);

        // Broadcast
        if (plugin.getConfig().getBoolean("achievements.broadcast", true)) {
            // Broadcasting is on unless achievements.broadcast is set to false.
            Bukkit.broadcastMessage(plugin.getLanguageManager().getMessage("achievement.broadcast",
                player.getName(), achievement.getName()));
        }

        // Give rewards
        giveReward(player, achievement);

        // Save
        savePlayerData(uuid);

        // Debug output only; the player has already been notified above.
        plugin.debug("Achievement unlocked: " + achievement.getName() + " for " + player.getName());
    }

    /**
     * Gives experience, item and money rewards based on configuration
     */
    private void giveReward(Player player, Achievement achievement) {
        // Master switch, on by default; when it is off, no experience, item or money reward is
        // given.
        if (!plugin.getConfig().getBoolean("achievements.rewards.enabled", true)) {
            return;
        }

        // Give experience reward
        int expReward = plugin.getConfig().getInt("achievements.rewards.experience", 100);
        // 100 experience points unless configured otherwise.
        player.giveExp(expReward);

        // Give item rewards
        if (plugin.getConfig().getBoolean("achievements.rewards.items.enabled", true)) {
            giveItemRewards(player, achievement);
        }

        // Give money reward if Vault is available
        if (plugin.getConfig().getBoolean("achievements.rewards.money.enabled", false)) {
            giveMoneyReward(player, achievement);
        }
    }

    /**
     * Gives item-based rewards based on achievement
     */
    private void giveItemRewards(Player player, Achievement achievement) {
        // Check if specific rewards are configured for this achievement
        String path = "achievements.rewards.items." + achievement.getId();

        // Whether the key exists decides the branch, so an empty per-achievement list gives
        // nothing instead of falling back to the tier defaults.
        if (plugin.getConfig().contains(path)) {
            List<String> rewards = plugin.getConfig().getStringList(path);
            giveItemsFromConfig(player, rewards);
        } else {
            // Give default rewards based on achievement category/importance
            String tier = achievement.getId().contains("legend") ? "legendary" :
                         achievement.getId().contains("master") ? "epic" :
                         achievement.getId().contains("hunter") ? "rare" : "common";

            // Tiers are tested in order: an id containing both "legend" and "hunter" is legendary,
            // and an id with none of the words is common. A missing tier list comes back empty and
            // gives nothing.
            List<String> rewards = plugin.getConfig().getStringList(
                "achievements.rewards.items.default." + tier);
            giveItemsFromConfig(player, rewards);
        }
    }

    /**
     * Parses and gives items from config format: "MATERIAL:AMOUNT"
     */
    private void giveItemsFromConfig(Player player, List<String> rewards) {
        for (String reward : rewards) {
            try {
                // "DIAMOND:3" gives 3 diamonds; "DIAMOND" has no amount part and gives 1.
                String[] parts = reward.split(":");
                // The name must exactly match a Material constant, including case.
                Material material = Material.valueOf(parts[0]);
                int amount = parts.length > 1 ? Integer.parseInt(parts[1]) : 1;

                ItemStack item = new ItemStack(material, amount);
                // What does not fit into a full inventory is dropped at the player's feet
                player.getInventory().addItem(item).values()
                    .forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));

                plugin.debug("Gave " + player.getName() + " " + amount + "x " + material.name());
            } catch (Exception e) {
                // A bad entry is skipped with a warning, and the remaining entries are still
                // given.
                plugin.getLogger().warning("Invalid reward item: " + reward);
            }
        }
    }

    /**
     * Gives money reward (requires Vault)
     */
    private void giveMoneyReward(Player player, Achievement achievement) {
        // Without the Vault plugin, no money is given and nothing is reported.
        if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
            return;
        }

        try {
            // Use reflection to avoid hard dependency on Vault
            Class<?> vaultClass = Class.forName("net.milkbowl.vault.economy.Economy");
            // Null when no economy provider is registered, which skips the payment.
            Object registration = Bukkit.getServicesManager().getRegistration(vaultClass);

            if (registration != null) {
                // The default base is 100.0. It becomes 1000.0 for an id with "legend", 500.0 with
                // "master", 200.0 with "hunter", and stays 100.0 otherwise.
                double amount = plugin.getConfig().getDouble("achievements.rewards.money.amount", 100.0);

                // Calculate tier-based money
                if (achievement.getId().contains("legend")) {
                    amount *= 10;
                } else if (achievement.getId().contains("master")) {
                    amount *= 5;
                } else if (achievement.getId().contains("hunter")) {
                    amount *= 2;
                }

                // Use reflection to call depositPlayer
                Object provider = registration.getClass().getMethod("getProvider").invoke(registration);
                provider.getClass().getMethod("depositPlayer", OfflinePlayer.class, double.class)
                    .invoke(provider, player, amount);

                // The raw double is printed, for example "+ $200.0".
                player.sendMessage(ChatColor.GOLD + "+ $" + amount);
                plugin.debug("Gave " + player.getName() + " $" + amount);
            }
        } catch (Exception e) {
            // Reflection failures reach only debug output; the player is told nothing.
            plugin.debug("Vault integration error: " + e.getMessage());
        }
    }

    /**
     * Checks if player has unlocked an achievement
     */
    public boolean hasAchievement(Player player, Achievement achievement) {
        UUID uuid = player.getUniqueId();

        if (!playerAchievements.containsKey(uuid)) {
            loadPlayerData(uuid);
        }

        // Returns false when no set is cached, for example after a failed load.
        return playerAchievements.getOrDefault(uuid, new HashSet<>()).contains(achievement.getId());
    }

    /**
     * Gets all unlocked achievements for a player
     */
    public Set<Achievement> getUnlockedAchievements(Player player) {
        UUID uuid = player.getUniqueId();

        if (!playerAchievements.containsKey(uuid)) {
            loadPlayerData(uuid);
        }

        // Database ids with no matching Achievement constant are left out of the result.
        Set<Achievement> unlocked = new HashSet<>();
        Set<String> achievementIds = playerAchievements.getOrDefault(uuid, new HashSet<>());

        for (Achievement achievement : Achievement.values()) {
            if (achievementIds.contains(achievement.getId())) {
                unlocked.add(achievement);
            }
        }

        return unlocked;
    }

    /**
     * Gets player's progress for an achievement type
     */
    public int getProgress(Player player, Achievement.AchievementType type) {
        UUID uuid = player.getUniqueId();

        if (!playerProgress.containsKey(uuid)) {
            loadPlayerData(uuid);
        }

        Map<Achievement.AchievementType, Integer> progress = playerProgress.getOrDefault(uuid,
            new EnumMap<>(Achievement.AchievementType.class));
        // Returns 0 when the player was never loaded or has no counter for this type.
        return progress.getOrDefault(type, 0);
    }

    /**
     * Saves all player data, waits for the saves to finish and closes the database connection pool
     */
    public void close() {
        // Save all player data and wait before closing
        int playerCount = playerAchievements.size();
        if (playerCount > 0) {
            // The latch is sized to the number of cached players, and each queued save counts it
            // down once.
            java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(playerCount);

            for (UUID uuid : playerAchievements.keySet()) {
                savePlayerData(uuid, latch);
            }

            try {
                // Wait for all saves to complete (max 30 seconds)
                boolean completed = latch.await(30, java.util.concurrent.TimeUnit.SECONDS);
                // After 30 s the pool is closed anyway; saves that start later get no connection
                // and only log a warning.
                if (!completed) {
                    logger.warning("Timeout waiting for achievement saves to complete. Some data may be lost.");
                }
            } catch (InterruptedException e) {
                logger.warning("Interrupted while waiting for achievement saves");
                // Restores the interrupt flag so the caller can still see it.
                Thread.currentThread().interrupt();
            }
        }

        // Close database connection pool
        if (dataSource != null && !dataSource.isClosed()) {
            try {
                dataSource.close();
                logger.info("Achievement database connection pool closed");
                plugin.debug("Achievement database connection pool closed");
            } catch (Exception e) {
                logger.warning("Error closing achievement database: " + e.getMessage());
            }
        }

        // Cleared after the pool closes, so a later getter triggers a load, which finds no
        // database, logs a warning and returns without caching anything.
        playerAchievements.clear();
        playerProgress.clear();
    }
}
