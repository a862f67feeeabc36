/*
 * Tracks which Easter titles each player has unlocked and which one is equipped. The data lives in
 * a concurrent in-memory map keyed by UUID and is persisted to an SQLite table through a HikariCP
 * pool. loadPlayer seeds a default entry and fills it from the database on an async task;
 * unlockTitle and selectTitle change that entry and then queue an async save. updateTitle reads
 * the egg and bunny counts from the statistics manager, works out every title whose threshold is
 * met and unlocks each one, while openTitleGUI renders unlock state and progress as inventory
 * items. shutdown writes the entries of online players, waits up to five seconds and then closes
 * the pool, after which getConnection returns null.
 */
package de.cyrevo.easter.manager;

import de.cyrevo.easter.EasterHolidays;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import de.cyrevo.easter.util.FoliaSchedulerHelper;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class EasterTitleManager {

    private final EasterHolidays plugin;
    private final FoliaSchedulerHelper scheduler;
    /**
     * Set by initDatabase. getConnection checks it for null or closed before every use, so each
     * database path ends in a logged warning instead of an exception.
     */
    private HikariDataSource dataSource;
    /**
     * Holds the titles of players in memory and is read and written by both the main thread and
     * async load/save tasks. Entries come from loadPlayer or lazily from getTitleData, and nothing
     * here removes them.
     */
    private final Map<UUID, TitleData> playerTitles = new ConcurrentHashMap<>();

    // GUI page constants
    private static final int ITEMS_PER_PAGE = 27; // 3 rows of titles

    // Easter title definitions
    public enum EasterTitle {
        /**
         * Stands for "no equipped title": unlockTitle ignores it, selectTitle accepts it without
         * requiring an unlock, and the GUI skips it.
         */
        NONE("", "", 0, true),

        /**
         * The arguments are display name, description, threshold, and whether eggs (true) or
         * bunnies (false) count toward it. calculateUnlockedTitles reads only the threshold and
         * has its own hard-coded egg or bunny choice per title.
         */
        EGG_FINDER("§7Egg Finder", "Find 25 eggs", 25, true),
        BUNNY_SPOTTER("§7Bunny Spotter", "Catch 10 bunnies", 10, false),
        EGG_COLLECTOR("§fEgg Collector", "Collect 100 eggs", 100, true),
        BUNNY_FRIEND("§fBunny Friend", "Catch 50 bunnies", 50, false),
        EGG_MASTER("§9Egg Master", "Master 250 eggs", 250, true),
        BUNNY_HUNTER("§9Bunny Hunter", "Hunt 100 bunnies", 100, false),
        EPIC_EGG_HUNTER("§5§lEpic Egg Hunter", "Find 500 eggs!", 500, true),
        BUNNY_WHISPERER("§5§lBunny Whisperer", "Tame 250 bunnies!", 250, false),
        LEGENDARY_EGG_MASTER("§6§l§kX§r §6§lLEGENDARY Egg Master §6§l§kX", "Found 1000 eggs!!!", 1000, true),
        LEGENDARY_BUNNY_LORD("§6§l§kX§r §6§lBUNNY LORD §6§l§kX", "Caught 500 bunnies!!!", 500, false),

        // Ultimate title
        EASTER_CHAMPION("§c§l§kXX§r §c§lEASTER CHAMPION §c§l§kXX", "1000+ Total Items!", 1000, true);

        private final String displayName;
        private final String description;
        private final int requiredAmount;
        private final boolean eggTitle; // true for titles counted by eggs, false for those counted by bunnies

        EasterTitle(String displayName, String description, int requiredAmount, boolean eggTitle) {
            this.displayName = displayName;
            this.description = description;
            this.requiredAmount = requiredAmount;
            this.eggTitle = eggTitle;
        }

        /**
         * Translates '&' color codes on every call. The stored value is kept raw, and
         * createTitleItem strips the colors again for locked titles.
         */
        public String getDisplayName() {
            return ChatColor.translateAlternateColorCodes('&', displayName);
        }

        public String getDescription() {
            return ChatColor.translateAlternateColorCodes('&', description);
        }

        public int getRequiredAmount() {
            return requiredAmount;
        }

        /**
         * Read only by createTitleItem to choose the progress counter. EASTER_CHAMPION is
         * special-cased there, because its true flag alone would count eggs only.
         */
        public boolean isEggTitle() {
            return eggTitle;
        }
    }

    /**
     * Per-player mutable state, shared between the main thread and the async load and save tasks.
     */
    private static class TitleData {
        // volatile for visibility across threads - when the data changes, every thread sees it at once
        private volatile EasterTitle selectedTitle;
        // ConcurrentHashMap.newKeySet() for thread safety - several threads can read and update the unlocked titles at once
        private final Set<EasterTitle> unlockedTitles;

        /**
         * Copies the given titles into a fresh concurrent set rather than keeping the caller's
         * set. Every caller here passes an empty set.
         */
        public TitleData(EasterTitle selectedTitle, Set<EasterTitle> unlockedTitles) {
            this.selectedTitle = selectedTitle;
            this.unlockedTitles = ConcurrentHashMap.newKeySet();
            this.unlockedTitles.addAll(unlockedTitles);
        }
    }

    /**
     * The database setup runs synchronously, so construction blocks until the table exists or the
     * failure has been logged.
     */
    public EasterTitleManager(EasterHolidays plugin) {
        this.plugin = plugin;
        this.scheduler = new FoliaSchedulerHelper(plugin);
        initDatabase();
    }

    /**
     * Initializes the SQLite database - the title tracking table
     * Uses HikariCP for connection pooling
     * WAL mode for better concurrency
     */
    private void initDatabase() {
        try {
            File dbFile = new File(plugin.getDataFolder(), "titles.db");
            String url = "jdbc:sqlite:" + dbFile.getAbsolutePath();

            // Configure HikariCP
            HikariConfig config = new HikariConfig();
            config.setJdbcUrl(url);
            // Keeps up to 10 pooled connections with 2 idle. The timeouts are in milliseconds:
            // wait 30 s for a connection, retire idle connections after 10 minutes and any
            // connection after 30 minutes.
            config.setMaximumPoolSize(10);
            config.setMinimumIdle(2);
            config.setConnectionTimeout(30000);
            config.setIdleTimeout(600000);
            config.setMaxLifetime(1800000);
            config.setPoolName("EasterHolidays-TitlesPool");

            // Prepared statement cache settings and connection init PRAGMAs
            config.addDataSourceProperty("cachePrepStmts", "true");
            config.addDataSourceProperty("prepStmtCacheSize", "250");
            config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
            config.addDataSourceProperty("journal_mode", "WAL");     // WAL mode for better concurrency
            config.addDataSourceProperty("busy_timeout", "5000");    // wait up to 5 seconds while busy
            config.addDataSourceProperty("foreign_keys", "true");    // enable foreign keys

            dataSource = new HikariDataSource(config);

            // One row per player UUID. The selected title is stored as its enum name, and the
            // unlocked titles as the bracketed comma list that serializeTitles writes and
            // parseTitles reads, so renaming a constant makes old rows fall back to NONE or drop
            // that title.
            String createTable = """
                CREATE TABLE IF NOT EXISTS easter_titles (
                    uuid TEXT PRIMARY KEY,
                    selected_title TEXT NOT NULL DEFAULT 'NONE',
                    unlocked_titles TEXT NOT NULL DEFAULT '[]'
                )
                """;

            try (Connection conn = dataSource.getConnection();
                 Statement stmt = conn.createStatement()) {
                stmt.execute(createTable);
            }

            plugin.getLogger().info("Title database initialized with HikariCP connection pooling");
        } catch (SQLException e) {
            // The failure is only logged and the plugin keeps running. Later loads and saves then
            // either get no connection or fail and log in their turn.
            plugin.getLogger().log(Level.SEVERE, "Failed to initialize title database", e);
        }
    }

    /**
     * Gets a connection from the pool
     * @return an active connection, or null if the pool is closed
     */
    private Connection getConnection() {
        try {
            // Prevent use after close
            if (dataSource == null || dataSource.isClosed()) {
                plugin.getLogger().warning("DataSource is closed, cannot get connection");
                return null;
            }
            return dataSource.getConnection();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to get connection from pool", e);
            return null;
        }
    }

    /**
     * Loads the title data when a player joins
     */
    public void loadPlayer(Player player) {
        UUID uuid = player.getUniqueId();

        // Create the TitleData before loading to prevent race conditions
        playerTitles.putIfAbsent(uuid, new TitleData(EasterTitle.NONE, ConcurrentHashMap.newKeySet()));

        // The query runs off the main thread. Until it finishes, getTitle reports NONE and the
        // player holds no unlocked titles in memory.
        scheduler.runAsync(() -> {
            try (Connection conn = getConnection()) {
                if (conn == null) {
                    plugin.getLogger().warning("Cannot load titles for " + uuid + " - no database connection");
                    return;
                }
                String query = "SELECT selected_title, unlocked_titles FROM easter_titles WHERE uuid = ?";
                try (PreparedStatement stmt = conn.prepareStatement(query)) {
                    stmt.setString(1, uuid.toString());

                    try (ResultSet rs = stmt.executeQuery()) {
                        // No row means a player with no saved data, so the default entry stays as
                        // it is and the first save creates the row.
                        if (rs.next()) {
                            String selectedStr = rs.getString("selected_title");
                            String unlockedStr = rs.getString("unlocked_titles");

                            // An unknown selected title (e.g. renamed) falls back to NONE; the rest of the data loads as usual
                            EasterTitle selected;
                            try {
                                selected = EasterTitle.valueOf(selectedStr);
                            } catch (IllegalArgumentException e) {
                                selected = EasterTitle.NONE;
                            }
                            Set<EasterTitle> unlocked = parseTitles(unlockedStr);

                            // Looks the entry up again instead of capturing the seeded object, so
                            // it updates whatever entry is current. If the entry is gone, the
                            // loaded data is dropped.
                            TitleData data = playerTitles.get(uuid);
                            if (data != null) {
                                data.selectedTitle = selected;
                                // Clear and re-add from the database, keeping the same thread-safe set
                                data.unlockedTitles.clear();
                                data.unlockedTitles.addAll(unlocked);
                            }
                        }
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to load titles for " + player.getName(), e);
            }
        });
    }

    /**
     * Saves the player's title data asynchronously
     */
    public void savePlayer(Player player) {
        UUID uuid = player.getUniqueId();
        // Players without an entry are skipped, so nothing is written for them.
        TitleData data = playerTitles.get(uuid);
        if (data == null)return;

        // The task captures the TitleData object, not a snapshot of it, so the row holds the field
        // values as they are when the task runs, which may include later changes.
        scheduler.runAsync(() -> {
            try (Connection conn = getConnection()) {
                if (conn == null) {
                    plugin.getLogger().warning("Cannot save titles for " + uuid + " - no database connection");
                    return;
                }
                // INSERT OR REPLACE acts on the uuid primary key and rewrites the whole row, so
                // both columns must always be supplied.
                String query = "INSERT OR REPLACE INTO easter_titles (uuid, selected_title, unlocked_titles) VALUES (?, ?, ?)";
                try (PreparedStatement stmt = conn.prepareStatement(query)) {
                    stmt.setString(1, uuid.toString());
                    stmt.setString(2, data.selectedTitle.name());
                    stmt.setString(3, serializeTitles(data.unlockedTitles));

                    stmt.executeUpdate();
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to save titles for " + player.getName(), e);
            }
        });
    }

    /**
     * Checks and updates the available titles from the current statistics
     */
    public void updateTitle(Player player) {
        UUID uuid = player.getUniqueId();
        StatisticsManager.PlayerStats stats = plugin.getStatisticsManager().getStats(uuid);

        final int eggs;
        final int bunnies;

        // Missing stats count as zero, which unlocks nothing.
        if (stats != null) {
            eggs = stats.eggsFound;
            bunnies = stats.bunniesCaught;
        } else {
            eggs = 0;
            bunnies = 0;
        }

        // Check all titles and unlock those whose threshold is reached
        List<EasterTitle> eligibleTitles = calculateUnlockedTitles(eggs, bunnies);

        for (EasterTitle title : eligibleTitles) {
            unlockTitle(player, title);
        }
    }

    /**
     * Each check is independent, so a higher tier always comes together with every lower tier on
     * the same track. For example, 600 eggs and 450 bunnies give EGG_FINDER, EGG_COLLECTOR,
     * EGG_MASTER and EPIC_EGG_HUNTER plus BUNNY_SPOTTER, BUNNY_FRIEND, BUNNY_HUNTER and
     * BUNNY_WHISPERER. The total of 1050 also adds EASTER_CHAMPION, but neither legendary title is
     * reached.
     */
    private List<EasterTitle> calculateUnlockedTitles(int eggs, int bunnies) {
        int total = eggs + bunnies;
        List<EasterTitle> titles = new ArrayList<>();

        // Check all available titles (unlock every one that is reached)
        if (eggs >= EasterTitle.EGG_FINDER.getRequiredAmount()) titles.add(EasterTitle.EGG_FINDER);
        if (bunnies >= EasterTitle.BUNNY_SPOTTER.getRequiredAmount()) titles.add(EasterTitle.BUNNY_SPOTTER);
        if (eggs >= EasterTitle.EGG_COLLECTOR.getRequiredAmount()) titles.add(EasterTitle.EGG_COLLECTOR);
        if (bunnies >= EasterTitle.BUNNY_FRIEND.getRequiredAmount()) titles.add(EasterTitle.BUNNY_FRIEND);
        if (eggs >= EasterTitle.EGG_MASTER.getRequiredAmount()) titles.add(EasterTitle.EGG_MASTER);
        if (bunnies >= EasterTitle.BUNNY_HUNTER.getRequiredAmount()) titles.add(EasterTitle.BUNNY_HUNTER);
        if (eggs >= EasterTitle.EPIC_EGG_HUNTER.getRequiredAmount()) titles.add(EasterTitle.EPIC_EGG_HUNTER);
        if (bunnies >= EasterTitle.BUNNY_WHISPERER.getRequiredAmount()) titles.add(EasterTitle.BUNNY_WHISPERER);
        if (eggs >= EasterTitle.LEGENDARY_EGG_MASTER.getRequiredAmount()) titles.add(EasterTitle.LEGENDARY_EGG_MASTER);
        if (bunnies >= EasterTitle.LEGENDARY_BUNNY_LORD.getRequiredAmount()) titles.add(EasterTitle.LEGENDARY_BUNNY_LORD);
        // Only EASTER_CHAMPION is measured against the sum of eggs and bunnies, so 700 eggs plus
        // 300 bunnies reach it.
        if (total >= EasterTitle.EASTER_CHAMPION.getRequiredAmount()) titles.add(EasterTitle.EASTER_CHAMPION);

        return titles;
    }

    /**
     * Unlocks a title and notifies the player
     */
    public void unlockTitle(Player player, EasterTitle title) {
        if (title == EasterTitle.NONE) return;

        TitleData data = getTitleData(player);
        // Returning early for owned titles keeps repeated updateTitle calls silent and avoids a
        // needless save.
        if (data.unlockedTitles.contains(title)) {
            return; // Already unlocked
        }

        data.unlockedTitles.add(title);

        // Celebration message
        player.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
        player.sendMessage(plugin.getLanguageManager().getMessage("title.unlocked"));
        player.sendMessage(ChatColor.YELLOW + "Title: " + title.getDisplayName());
        player.sendMessage(ChatColor.GRAY + title.getDescription());
        // The hint uses the lowercase enum name, so EGG_MASTER is shown as egg_master.
        player.sendMessage(ChatColor.AQUA + "/easter title select " + title.name().toLowerCase() + ChatColor.GRAY + " to equip");
        player.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
        // Play the unlock sound
        player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.0f);

        // Save to the database
        savePlayer(player);
    }

    /**
     * Sets the title as the player's displayed title
     * @return true if the title was selected, false if the title is not unlocked
     */
    public boolean selectTitle(Player player, EasterTitle title) {
        TitleData data = getTitleData(player);

        // The NONE title is always available
        if (title != EasterTitle.NONE && !data.unlockedTitles.contains(title)) {
            return false;
        }

        // Memory is updated first and the save runs asynchronously, so a true result does not mean
        // the row has been written yet.
        data.selectedTitle = title;
        savePlayer(player);
        return true;
    }

    public EasterTitle getTitle(Player player) {
        return getTitleData(player).selectedTitle;
    }

    public Set<EasterTitle> getUnlockedTitles(Player player) {
        // Returns a copy, so callers cannot change the stored set through it.
        return new HashSet<>(getTitleData(player).unlockedTitles);
    }

    /**
     * Opens the title selection GUI with the available titles
     * Shows the unlock status and progress
     */
    public void openTitleGUI(Player player) {
        TitleData data = getTitleData(player);
        StatisticsManager.PlayerStats stats = plugin.getStatisticsManager().getStats(player.getUniqueId());
        int eggs = stats != null ? stats.eggsFound : 0;
        int bunnies = stats != null ? stats.bunniesCaught : 0;

        // 27 slots form three rows of nine.
        Inventory inv = Bukkit.createInventory(null, ITEMS_PER_PAGE, ChatColor.GOLD + "Easter Titles");

        // Show all titles in the GUI
        int slot = 0;
        // Slots follow enum declaration order. The 11 titles other than NONE fill slots 0 to 10.
        for (EasterTitle title : EasterTitle.values()) {
            if (title == EasterTitle.NONE) continue;
            if (slot >= ITEMS_PER_PAGE) break;

            boolean unlocked = data.unlockedTitles.contains(title);
            boolean selected = data.selectedTitle == title;

            ItemStack item = createTitleItem(title, unlocked, selected, eggs, bunnies);

            inv.setItem(slot++, item);
        }

        // Add the clear title option in the last slot
        final ItemStack clearItem = new ItemStack(Material.BARRIER);
        ItemMeta clearMeta = clearItem.getItemMeta();
        if (clearMeta != null) {
            clearMeta.setDisplayName(ChatColor.RED + plugin.getLanguageManager().getMessage("title.clear-button"));
            List<String> clearLore = new ArrayList<>();
            clearLore.add(ChatColor.GRAY + plugin.getLanguageManager().getMessage("title.clear-button-lore"));
            clearMeta.setLore(clearLore);
            clearItem.setItemMeta(clearMeta);
        }
        // The clear button always goes in the final slot, 26.
        inv.setItem(ITEMS_PER_PAGE - 1, clearItem);

        player.openInventory(inv);
    }

    private ItemStack createTitleItem(EasterTitle title, boolean unlocked, boolean selected, int eggs, int bunnies) {
        Material material;
        if (unlocked) {
            // An unlocked and equipped title shows as an enchanted book, an unlocked one as a
            // book, and a locked one as gray dye.
            material = selected ? Material.ENCHANTED_BOOK : Material.BOOK;
        } else {
            material = Material.GRAY_DYE;
        }

        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // Without item meta the bare item is returned, with no name or lore.
        if (meta == null) return item;

        if (unlocked) {
            meta.setDisplayName(title.getDisplayName());
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + title.getDescription());
            lore.add("");
            if (selected) {
                lore.add(ChatColor.GREEN + plugin.getLanguageManager().getMessage("title.gui-equipped"));
            } else {
                lore.add(ChatColor.YELLOW + plugin.getLanguageManager().getMessage("title.gui-click-equip"));
            }
            meta.setLore(lore);
        } else {
            // Locked titles lose their colors and are shown dark gray, so only unlocked titles
            // appear in their own colors.
            meta.setDisplayName(ChatColor.DARK_GRAY + ChatColor.stripColor(title.getDisplayName()));
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.RED + "✖ " + plugin.getLanguageManager().getMessage("title.gui-locked"));
            lore.add("");
            lore.add(ChatColor.GRAY + title.getDescription());

            // Show progress bar
            int required = title.getRequiredAmount();
            // The counter matches calculateUnlockedTitles. With 300 eggs and 200 bunnies,
            // EASTER_CHAMPION shows 500/1000, an egg title shows 300 and a bunny title shows 200.
            int current = (title == EasterTitle.EASTER_CHAMPION)
                ? (eggs + bunnies)
                : (title.isEggTitle() ? eggs : bunnies);

            String progressBar = buildProgressBar(current, required);
            lore.add(ChatColor.GRAY + "Progress: " + progressBar + " " + ChatColor.WHITE + current + "/" + required);

            meta.setLore(lore);
        }

        item.setItemMeta(meta);
        return item;
    }

    private String buildProgressBar(int current, int required) {
        int bars = 10;
        // filled is current/required×10 truncated and capped at 10. 37/100 gives 3.7, so 3 green
        // and 7 gray; 150/100 gives 15, capped to 10; a zero requirement gives 0 filled.
        int filled = required > 0 ? Math.min(bars, (int)((double)current / required * bars)) : 0;

        StringBuilder sb = new StringBuilder(ChatColor.GREEN.toString());
        for (int i = 0; i < filled; i++) {
            sb.append("|");
        }
        sb.append(ChatColor.DARK_GRAY.toString());
        // Always draws ten bars in total, so every bar has the same width whatever the progress.
        for (int i = filled; i < bars; i++) {
            sb.append("|");
        }
        return sb.toString();
    }

    /**
     * Never returns null. An unknown player gets a default entry with NONE and no titles, which a
     * later save will persist.
     */
    private TitleData getTitleData(Player player) {
        // ConcurrentHashMap.computeIfAbsent is atomic - creates new TitleData for a missing player atomically
        // Prevents race conditions where several threads might try to create data for a new player at once
        return playerTitles.computeIfAbsent(player.getUniqueId(),
            k -> new TitleData(EasterTitle.NONE, ConcurrentHashMap.newKeySet()));
    }

    /**
     * The order follows the iteration of the concurrent set and is not fixed, which parseTitles
     * ignores. For example, {EGG_FINDER, BUNNY_SPOTTER} becomes "[EGG_FINDER,BUNNY_SPOTTER]" or
     * the reverse.
     */
    private String serializeTitles(Set<EasterTitle> titles) {
        if (titles.isEmpty()) return "[]";
        StringBuilder sb = new StringBuilder("[");
        for (EasterTitle title : titles) {
            sb.append(title.name()).append(",");
        }
        // The set is known to be non-empty here, so a trailing comma is always present to cut.
        sb.setLength(sb.length() - 1); // remove the last comma
        sb.append("]");
        return sb.toString();
    }

    /**
     * Parses a title string in the "[A,B]" format into a set of EasterTitle
     * Skips unknown titles
     */
    private Set<EasterTitle> parseTitles(String serialized) {
        Set<EasterTitle> titles = new HashSet<>();
        if (serialized.equals("[]")) return titles;

        String content = serialized.substring(1, serialized.length() - 1);
        String[] parts = content.split(",");

        for (String part : parts) {
            try {
                titles.add(EasterTitle.valueOf(part.trim()));
            } catch (IllegalArgumentException e) {
                // Unknown title in the database - log and skip
                plugin.getLogger().warning("Unknown title in database: '" + part.trim() + "' - skipping");
            }
        }
        return titles;
    }


     // Close resources and save all data - using CompletableFuture for asynchronous saves
    public void shutdown() {
        // Collect all database save operations
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        // Walks only online players, so entries kept in the map for players who are no longer
        // online are not written here.
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID uuid = player.getUniqueId();
            TitleData data = playerTitles.get(uuid);
            if (data == null) continue;

            // Asynchronous save operation
            CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                // Runs on the common fork-join pool, not on the plugin scheduler. The SQL and
                // parameters match savePlayer's.
                try (Connection conn = getConnection()) {
                    // Unlike savePlayer, a missing connection is skipped here without any log
                    // line.
                    if (conn == null) {
                        return;
                    }

                    String query = "INSERT OR REPLACE INTO easter_titles (uuid, selected_title, unlocked_titles) VALUES (?, ?, ?)";

                    try (PreparedStatement stmt = conn.prepareStatement(query)) {
                        stmt.setString(1, uuid.toString());
                        stmt.setString(2, data.selectedTitle.name());
                        stmt.setString(3, serializeTitles(data.unlockedTitles));
                        stmt.executeUpdate();
                    }
                } catch (SQLException e) {
                    plugin.getLogger().log(Level.SEVERE, "Failed to save titles for " + player.getName(), e);
                }
            });

            futures.add(future);
        }

        // Wait for all save operations before closing (at most 5 seconds)
        try {
            // allOf completes only when every save has finished. A timeout, an interruption or a
            // failed save all log the same warning, and the pool is closed afterwards either way.
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            plugin.getLogger().warning("Timeout waiting for title saves to complete");
        }

        // Final cleanup: close the connection pool
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
            plugin.getLogger().info("Title database connection pool closed");
            plugin.debug("Title database connection pool closed");
        }
    }
}
