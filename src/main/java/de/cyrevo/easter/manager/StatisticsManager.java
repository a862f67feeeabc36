package de.cyrevo.easter.manager;

import de.cyrevo.easter.EasterHolidays;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Manages player statistics and leaderboards
 * - Tracks eggs found and bunnies caught per player
 * - Stores statistics in an SQLite database
 * - Supports leaderboard queries
 */
public class StatisticsManager {

    private final EasterHolidays plugin;
    private final Logger logger;
    private HikariDataSource dataSource;

    // Cache of player statistics (loaded on-demand)
    private final Map<UUID, PlayerStats> statsCache = new ConcurrentHashMap<>();

    /**
     * Mutable holder with no synchronization. The instance held in statsCache is the one that
     * recordEggFound and recordBunnyCaught change and saveAll writes.
     */
    public static class PlayerStats {
        public final UUID uuid;
        public String playerName;
        public int eggsFound;
        public int bunniesCaught;

        public PlayerStats(UUID uuid, String playerName, int eggsFound, int bunniesCaught) {
            this.uuid = uuid;
            this.playerName = playerName;
            this.eggsFound = eggsFound;
            this.bunniesCaught = bunniesCaught;
        }

        /**
         * Calculate total score (eggs + bunnies weighted)
         */
        public int getTotalScore() {
            // Example: 12 eggs and 3 bunnies give 12 + 30 = 42.
            return eggsFound + (bunniesCaught * 10); // Bunnies worth 10x
        }
    }

    public StatisticsManager(EasterHolidays plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        // SQL errors during setup are logged rather than thrown. Later calls then get a null
        // connection or a failing query.
        initializeDatabase();
    }

    // ==================== DATABASE INITIALIZATION ====================

    /**
     * Initialize HikariCP connection pool and create table
     */
    private void initializeDatabase() {
        try {
            // SQLite database file in plugin data folder
            File dbFile = new File(plugin.getDataFolder(), "statistics.db");
            // Absolute path, so the URL does not depend on the server's working directory.
            String url = "jdbc:sqlite:" + dbFile.getAbsolutePath();

            // HikariCP configuration
            HikariConfig config = new HikariConfig();
            config.setJdbcUrl(url);
            config.setMaximumPoolSize(10);
            config.setMinimumIdle(2);
            // Values are in milliseconds: wait up to 30 s for a free connection, retire idle
            // connections after 10 min, and cap each connection's lifetime at 30 min.
            config.setConnectionTimeout(30000);
            config.setIdleTimeout(600000);
            config.setMaxLifetime(1800000);
            config.setPoolName("EasterHolidays-StatisticsPool");

            // Prepared statement caching properties
            config.addDataSourceProperty("cachePrepStmts", "true");
            config.addDataSourceProperty("prepStmtCacheSize", "250");
            config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");

            // WAL mode initialization to reduce locking, set by the driver on each new connection
            config.addDataSourceProperty("journal_mode", "WAL");
            // Milliseconds a statement waits on a locked database before it fails.
            config.addDataSourceProperty("busy_timeout", "5000");
            config.addDataSourceProperty("foreign_keys", "true");

            // The pool opens here, and the table is created through it right after.
            dataSource = new HikariDataSource(config);

            // Create player_statistics table
            String createTable = """
                CREATE TABLE IF NOT EXISTS player_statistics (
                    uuid TEXT PRIMARY KEY,
                    player_name TEXT NOT NULL,
                    eggs_found INTEGER DEFAULT 0,
                    bunnies_caught INTEGER DEFAULT 0,
                    last_updated INTEGER DEFAULT 0
                )
                """;

            // IF NOT EXISTS keeps existing rows across restarts.
            try (Connection conn = dataSource.getConnection();
                 Statement stmt = conn.createStatement()) {
                stmt.execute(createTable);
            }

            logger.info("Statistics database initialized with HikariCP connection pooling");

        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to initialize statistics database", e);
        }
    }

    /**
     * Get a database connection from the pool
     * Returns null if pool is closed or connection fails
     */
    private Connection getConnection() {
        try {
            // Null if the pool was never assigned; closed once close() has run.
            if (dataSource == null || dataSource.isClosed()) {
                logger.warning("DataSource is closed, cannot get connection");
                return null;
            }
            // Callers must close the connection to return it to the pool. Every caller here uses
            // try-with-resources.
            return dataSource.getConnection();
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get connection from pool", e);
            return null;
        }
    }

    // ==================== STATISTICS OPERATIONS ====================

    /**
     * Load player statistics from database
     * Returns null if they could not be read, so that no save overwrites the stored totals
     */
    public PlayerStats loadPlayerStats(UUID uuid, String playerName) {
        // Check cache first
        if (statsCache.containsKey(uuid)) {
            // Nothing in this class removes cache entries, so this returns the same instance that
            // getStats stored.
            return statsCache.get(uuid);
        }

        // A null resource is allowed in try-with-resources and is simply not closed.
        try (Connection conn = getConnection()) {
            if (conn == null) {
                logger.warning("Cannot load stats for " + uuid + " - no database connection");
                return null;
            }

            String query = "SELECT * FROM player_statistics WHERE uuid = ?";
            try (PreparedStatement stmt = conn.prepareStatement(query)) {
                stmt.setString(1, uuid.toString());

                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        // The playerName argument is used only when no row exists. An existing
                        // row's name wins.
                        String dbPlayerName = rs.getString("player_name");

                        // Resolve player name if missing or unknown
                        if (dbPlayerName == null || dbPlayerName.isEmpty() ||
                            dbPlayerName.equals("Unknown") || dbPlayerName.equals("Unknown User")) {
                            // This may again yield "Unknown User". In that case the name is
                            // resolved again on every later read of this row.
                            dbPlayerName = resolvePlayerName(uuid);
                            // Update database with resolved name
                            updatePlayerName(uuid, dbPlayerName);
                        }

                        PlayerStats stats = new PlayerStats(
                            uuid,
                            dbPlayerName,
                            rs.getInt("eggs_found"),
                            rs.getInt("bunnies_caught")
                        );
                        // NOTE: Do NOT cache here - let getStats() handle it to avoid duplicate cache entries
                        return stats;
                    }
                }
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to load stats for " + uuid, e);
            // Null rather than a zeroed entry, so callers skip the save and the stored totals stay
            // intact.
            return null;
        }

        // Create new entry if not exists - return unsaved (will be saved by caller when needed)
        // NOTE: Do NOT cache here - let getStats() handle it to avoid duplicate cache entries
        return new PlayerStats(uuid, playerName, 0, 0);
    }

    /**
     * Save player statistics to database
     */
    public void savePlayerStats(PlayerStats stats) {
        try (Connection conn = getConnection()) {
            if (conn == null) {
                // Without a connection the change is kept only in memory, and only if this
                // instance is the cached one.
                logger.warning("Cannot save stats for " + stats.uuid + " - no database connection");
                return;
            }

            // Writes absolute totals, not increments, so the last save for a UUID wins. The row is
            // created on the first save.
            String upsert = """
                INSERT INTO player_statistics (uuid, player_name, eggs_found, bunnies_caught, last_updated)
                VALUES (?, ?, ?, ?, ?)
                ON CONFLICT(uuid) DO UPDATE SET
                    player_name = excluded.player_name,
                    eggs_found = excluded.eggs_found,
                    bunnies_caught = excluded.bunnies_caught,
                    last_updated = excluded.last_updated
                """;

            try (PreparedStatement stmt = conn.prepareStatement(upsert)) {
                stmt.setString(1, stats.uuid.toString());
                stmt.setString(2, stats.playerName);
                stmt.setInt(3, stats.eggsFound);
                stmt.setInt(4, stats.bunniesCaught);
                // Epoch milliseconds of this write.
                stmt.setLong(5, System.currentTimeMillis());
                stmt.executeUpdate();
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to save stats for " + stats.uuid, e);
        }
    }

    /**
     * Save all cached statistics to database
     */
    public void saveAll() {
        plugin.debug("Saving all player statistics...");
        // Only cached entries are saved. Stats that loadPlayerStats returned without caching are
        // not held here.
        for (PlayerStats stats : statsCache.values()) {
            savePlayerStats(stats);
        }
        // The count is the cache size, including entries whose save failed and was only logged.
        plugin.debug("Saved " + statsCache.size() + " player statistics");
    }

    // ==================== LEADERBOARD QUERIES ====================

    /**
     * Get top N players by eggs found
     */
    public List<PlayerStats> getTopPlayersByEggs(int limit) {
        List<PlayerStats> topPlayers = new ArrayList<>();

        try (Connection conn = getConnection()) {
            if (conn == null) {
                logger.warning("Cannot get top players - no database connection");
                return topPlayers;
            }

            // Ties on eggs_found come back in no defined order.
            String query = "SELECT * FROM player_statistics ORDER BY eggs_found DESC LIMIT ?";
            try (PreparedStatement stmt = conn.prepareStatement(query)) {
                // In SQLite a negative LIMIT means no limit, and 0 returns an empty list.
                stmt.setInt(1, limit);

                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        // Expects uuid text in the form written by savePlayerStats.
                        UUID playerUuid = UUID.fromString(rs.getString("uuid"));
                        String dbPlayerName = rs.getString("player_name");

                        // Resolve player name if missing or unknown
                        if (dbPlayerName == null || dbPlayerName.isEmpty() ||
                            dbPlayerName.equals("Unknown") || dbPlayerName.equals("Unknown User")) {
                            dbPlayerName = resolvePlayerName(playerUuid);
                            // Update database with resolved name
                            updatePlayerName(playerUuid, dbPlayerName);
                        }

                        topPlayers.add(new PlayerStats(
                            playerUuid,
                            dbPlayerName,
                            rs.getInt("eggs_found"),
                            rs.getInt("bunnies_caught")
                        ));
                    }
                }
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get top players", e);
        }

        // Empty, never null, when there is no connection or the query fails.
        return topPlayers;
    }

    /**
     * Get top N players by bunnies caught
     */
    public List<PlayerStats> getTopPlayersByBunnies(int limit) {
        List<PlayerStats> topPlayers = new ArrayList<>();

        try (Connection conn = getConnection()) {
            if (conn == null) {
                logger.warning("Cannot get top bunny catchers - no database connection");
                return topPlayers;
            }

            // Same shape as the egg leaderboard, ordered by bunnies_caught. Ties have no defined
            // order.
            String query = "SELECT * FROM player_statistics ORDER BY bunnies_caught DESC LIMIT ?";
            try (PreparedStatement stmt = conn.prepareStatement(query)) {
                stmt.setInt(1, limit);

                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        UUID playerUuid = UUID.fromString(rs.getString("uuid"));
                        String dbPlayerName = rs.getString("player_name");

                        // Resolve player name if missing or unknown
                        if (dbPlayerName == null || dbPlayerName.isEmpty() ||
                            dbPlayerName.equals("Unknown") || dbPlayerName.equals("Unknown User")) {
                            dbPlayerName = resolvePlayerName(playerUuid);
                            // Update database with resolved name
                            updatePlayerName(playerUuid, dbPlayerName);
                        }

                        topPlayers.add(new PlayerStats(
                            playerUuid,
                            dbPlayerName,
                            rs.getInt("eggs_found"),
                            rs.getInt("bunnies_caught")
                        ));
                    }
                }
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get top bunny catchers", e);
        }

        return topPlayers;
    }

    /**
     * Get player rank by eggs found
     */
    public int getPlayerRankByEggs(UUID uuid) {
        try (Connection conn = getConnection()) {
            if (conn == null) {
                logger.warning("Cannot get player rank - no database connection");
                // -1 means no rank could be read; valid ranks start at 1.
                return -1;
            }

            // Rank is 1 plus the number of players with strictly more eggs, so ties share a rank.
            // With 10, 7, 7 and 3 eggs, both 7s rank 2 and the 3 ranks 4. An unknown UUID is
            // compared as 0 eggs.
            String query = """
                SELECT COUNT(*) + 1 as rank
                FROM player_statistics
                WHERE eggs_found > COALESCE((
                    SELECT eggs_found FROM player_statistics WHERE uuid = ?
                ), 0)
                """;
            try (PreparedStatement stmt = conn.prepareStatement(query)) {
                stmt.setString(1, uuid.toString());

                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt("rank");
                    }
                }
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get player rank", e);
        }

        return -1;
    }

    // ==================== INCREMENTAL UPDATES ====================

    /**
     * Record egg found for player
     */
    public void recordEggFound(Player player) {
        // Returns the cached instance if there is one. Otherwise it returns a fresh copy read from
        // the database, which is not kept.
        PlayerStats stats = loadPlayerStats(player.getUniqueId(), player.getName());
        // On a failed read nothing is saved, so the stored total is not replaced by 1.
        if (stats == null) return;
        stats.eggsFound++;
        // Writes the whole row, including the current name and bunny total.
        savePlayerStats(stats);

        plugin.debug(player.getName() + " found an egg! Total: " + stats.eggsFound);
    }

    /**
     * Record bunny caught for player
     */
    public void recordBunnyCaught(Player player) {
        PlayerStats stats = loadPlayerStats(player.getUniqueId(), player.getName());
        if (stats == null) return;
        stats.bunniesCaught++;
        savePlayerStats(stats);

        plugin.debug(player.getName() + " caught a bunny! Total: " + stats.bunniesCaught);
    }

    // ==================== GETTERS ====================

    /**
     * Get cached stats for player, loading and caching them on first access (null if they could not be loaded)
     */
    public PlayerStats getStats(UUID uuid) {
        // computeIfAbsent stores no mapping when loadPlayerStats returns null, so a failed load is
        // tried again on the next call.
        return statsCache.computeIfAbsent(uuid, k -> {
            // The name only matters for a player without a row.
            String playerName = resolvePlayerName(uuid);
            return loadPlayerStats(k, playerName);
        });
    }

    // ==================== UTILITY ====================

    /**
     * Resolve player name from UUID with fallback
     * When player is online or has logged in before, returns their name
     * Otherwise returns "Unknown User"
     */
    private String resolvePlayerName(UUID uuid) {
        // An object comes back for any UUID. Its name is used only for players this server has
        // seen.
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);

        // Check if we can get the name
        if (offlinePlayer.hasPlayedBefore() || offlinePlayer.isOnline()) {
            String name = offlinePlayer.getName();
            if (name != null && !name.isEmpty()) {
                return name;
            }
        }

        // Fallback: "Unknown User" when no name is known
        return "Unknown User";
    }

    /**
     * Update player name in database
     * Called when we discover a valid name for a player
     */
    private void updatePlayerName(UUID uuid, String newName) {
        try (Connection conn = getConnection()) {
            // Skipped silently without a connection; the caller still uses the resolved name in
            // memory.
            if (conn == null) return;

            // Only changes an existing row. For a UUID with no row, nothing is written.
            String update = "UPDATE player_statistics SET player_name = ? WHERE uuid = ?";
            try (PreparedStatement stmt = conn.prepareStatement(update)) {
                stmt.setString(1, newName);
                stmt.setString(2, uuid.toString());
                stmt.executeUpdate();
                plugin.debug("Updated player name for " + uuid + " to " + newName);
            }
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Failed to update player name for " + uuid, e);
        }
    }

    /**
     * Close database connection and save all data
     */
    public void close() {
        // Saves first, while the pool is still open to serve them.
        saveAll();

        // A second close() still runs saveAll, which then only logs the missing connections.
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
            logger.info("Statistics database connection pool closed");
            plugin.debug("Statistics database connection pool closed");
        }
    }
}
