/*
 * Keeps a per-player Easter basket of material counts that can be shown in a chest GUI and
 * exchanged for experience. A basket is loaded from a SQLite table through a HikariCP pool the
 * first time getBasket sees its player, and is then kept in the baskets map. Every change made
 * through EasterBasket marks the player in modifiedBaskets, and a repeating async task drains that
 * set by saving those baskets. saveBasket writes only the difference between memory and the stored
 * rows, inside one transaction. shutdown saves every cached basket and then closes the pool, after
 * which loads and saves fail.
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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class EasterBasketManager {
    
    private final EasterHolidays plugin;
    private final FoliaSchedulerHelper scheduler;
    /**
     * Stays null if initializeDatabase fails; getConnection then returns null and every load or
     * save reports failure.
     */
    private HikariDataSource dataSource;
    /**
     * Cached baskets, holding only those that loaded successfully; nothing in this class removes
     * entries.
     */
    private final Map<UUID, EasterBasket> baskets = new ConcurrentHashMap<>();
    /**
     * UUIDs with unsaved changes; an entry is removed only after its basket was written
     * successfully.
     */
    private final Set<UUID> modifiedBaskets = ConcurrentHashMap.newKeySet();
    
    public EasterBasketManager(EasterHolidays plugin) {
        this.plugin = plugin;
        this.scheduler = new FoliaSchedulerHelper(plugin);
        initializeDatabase();
        startAutoSave();
    }
    
    /**
     * Iterates over a copy so concurrent additions do not disturb the loop, and a failed save
     * keeps the UUID in the set so the next run retries it. The first run waits one full period,
     * since the initial delay equals the interval.
     */
    private void startAutoSave() {
        scheduler.runAsyncTimer(() -> {
            if (!modifiedBaskets.isEmpty()) {
                plugin.debug("Auto-saving " + modifiedBaskets.size() + " modified baskets...");
                for (UUID uuid : new HashSet<>(modifiedBaskets)) {
                    EasterBasket basket = baskets.get(uuid);
                    if (basket != null && saveBasket(uuid, basket)) {
                        modifiedBaskets.remove(uuid);
                    }
                }
            }
        }, 6000L, 6000L); // Every 5 minutes
    }
    
    /**
     * Creates the pool and the basket_items table. Any SQLException is logged and leaves the
     * manager running without storage.
     */
    private void initializeDatabase() {
        try {
            File dbFile = new File(plugin.getDataFolder(), "baskets.db");
            String url = "jdbc:sqlite:" + dbFile.getAbsolutePath();
            
            // Configure HikariCP connection pool
            HikariConfig config = new HikariConfig();
            config.setJdbcUrl(url);
            config.setMaximumPoolSize(10);
            config.setMinimumIdle(2);       // Keep 2 connections ready
            // HikariCP times are in milliseconds: callers wait up to 30 s for a connection, idle
            // connections retire after 10 minutes, and every connection retires after 30 minutes.
            config.setConnectionTimeout(30000);
            config.setIdleTimeout(600000);
            config.setMaxLifetime(1800000);
            config.setPoolName("EasterHolidays-BasketsPool");
            
            config.addDataSourceProperty("cachePrepStmts", "true");
            config.addDataSourceProperty("prepStmtCacheSize", "250");
            config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
            
            // SQLite-specific pragmas, set by the driver on each new connection
            config.addDataSourceProperty("journal_mode", "WAL");
            config.addDataSourceProperty("busy_timeout", "5000");
            config.addDataSourceProperty("foreign_keys", "true");
            
            dataSource = new HikariDataSource(config);
            
            // Create table
            String createTable = """
                CREATE TABLE IF NOT EXISTS basket_items (
                    uuid TEXT NOT NULL,
                    material TEXT NOT NULL,
                    amount INTEGER NOT NULL,
                    PRIMARY KEY (uuid, material)
                )
                """;
            
            // The composite key (uuid, material) allows one row per material per player, which
            // REPLACE INTO in saveBasket relies on to overwrite an amount instead of adding a
            // second row.
            try (Connection conn = dataSource.getConnection();
                 Statement stmt = conn.createStatement()) {
                stmt.execute(createTable);
            }
            
            plugin.getLogger().info("Basket database initialized with HikariCP connection pooling");
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to initialize basket database", e);
        }
    }
    
    /**
     * Returns null instead of throwing when the pool is missing, closed or cannot supply a
     * connection, so callers must check for null.
     */
    private Connection getConnection() {
        try {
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
     * A null from computeIfAbsent stores nothing, so a failed load is retried on the next call. In
     * that case the caller gets a fresh empty basket that is not in baskets, so neither the
     * autosave nor saveAll ever writes it.
     */
    public EasterBasket getBasket(Player player) {
        EasterBasket cached = baskets.computeIfAbsent(player.getUniqueId(), uuid -> {
            EasterBasket basket = new EasterBasket(player);
            // A basket that could not be loaded is not kept, so no save replaces the stored items with it
            return loadBasket(basket, uuid) ? basket : null;
        });
        if (cached == null) {
            return new EasterBasket(player);
        }
        cached.player = player; // the player object of the current session
        return cached;
    }
    
    /**
     * Fills the given basket and returns true even when some rows were skipped for unknown
     * material names; it returns false only when there is no connection or the query fails.
     * try-with-resources accepts the null connection and simply does not close it.
     */
    private boolean loadBasket(EasterBasket basket, UUID uuid) {
        try (Connection conn = getConnection()) {
            if (conn == null) {
                plugin.getLogger().warning("Cannot load basket for " + uuid + " - no database connection");
                return false;
            }
            
            String query = "SELECT material, amount FROM basket_items WHERE uuid = ?";
            try (PreparedStatement stmt = conn.prepareStatement(query)) {
                stmt.setString(1, uuid.toString());
                
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        try {
                            org.bukkit.Material material = org.bukkit.Material.valueOf(rs.getString("material"));
                            int amount = rs.getInt("amount");
                            basket.contents.put(material, amount);
                        } catch (IllegalArgumentException e) {
                            plugin.getLogger().warning("Invalid material in basket database: " + rs.getString("material"));
                        }
                    }
                }
            }
            
            plugin.debug("Loaded basket for " + uuid + " with " + basket.contents.size() + " items");
            return true;
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load basket for " + uuid, e);
            return false;
        }
    }
    
    public void openBasket(Player player) {
        EasterBasket basket = getBasket(player);
        basket.openGUI();
    }
    
    /**
     * The amount is added unchecked; removeItem is the only path that floors counts at zero.
     */
    public void addToBasket(Player player, org.bukkit.Material material, int amount) {
        EasterBasket basket = getBasket(player);
        basket.addItem(material, amount);
        
        player.sendMessage(ChatColor.GREEN + "Added " + amount + "x " + material.name() + " to your Easter Basket!");
    }
    
    /**
     * The value is summed over all items, e.g. 3 eggs at 1 and 2 diamonds at 8 give 19. That
     * clears the default minimum of 10, and at the default 10 XP per value point the player gets
     * 190 experience while the basket is emptied.
     */
    public void exchangeBasket(Player player) {
        EasterBasket basket = getBasket(player);
        int totalValue = basket.calculateValue();
        
        if (totalValue < plugin.getConfig().getInt("easterBasket.minExchangeValue", 10)) {
            player.sendMessage(ChatColor.RED + "Your basket doesn't have enough items to exchange!");
            return;
        }
        
        // Reward experience
        int experienceReward = totalValue * plugin.getConfig().getInt("easterBasket.experiencePerValue", 10);
        player.giveExp(experienceReward);
        
        // Clear basket
        basket.clear();
        
        player.sendMessage(ChatColor.GOLD + "✦ Easter Basket Exchanged! ✦");
        player.sendMessage(ChatColor.YELLOW + "Received: " + experienceReward + " experience!");
    }
    
    /**
     * Saves synchronously on the calling thread, ignores failures, and leaves modifiedBaskets
     * unchanged.
     */
    public void saveAll() {
        for (Map.Entry<UUID, EasterBasket> entry : baskets.entrySet()) {
            saveBasket(entry.getKey(), entry.getValue());
        }
        plugin.debug("Easter baskets saved (" + baskets.size() + " baskets)");
    }
    
    /**
     * Only cached baskets are saved; the write runs on an async task using the basket object
     * captured at call time.
     */
    public void saveBasket(Player player) {
        EasterBasket basket = baskets.get(player.getUniqueId());
        if (basket != null) {
            scheduler.runAsync(() -> saveBasket(player.getUniqueId(), basket));
        }
    }
    
    /**
     * Copies contents first, so every row written comes from one moment even if the basket changes
     * during the save. Inside one transaction it reads the stored materials, deletes rows for
     * materials no longer held, and rewrites every held material. For example, stored {EGG,
     * DIAMOND} and snapshot {EGG=4, EMERALD=2} delete DIAMOND and replace EGG and EMERALD. An
     * empty snapshot deletes all of the player's rows. Returns true only after commit.
     */
    private boolean saveBasket(UUID uuid, EasterBasket basket) {
        // Snapshot the contents before the DB operations
        Map<org.bukkit.Material, Integer> snapshot = new HashMap<>(basket.contents);
        
        try (Connection conn = getConnection()) {
            if (conn == null) {
                plugin.getLogger().severe("CRITICAL: Cannot save basket for " + uuid + " - no database connection!");
                plugin.getLogger().severe("Player basket data may be lost!");
                return false;
            }
            
            conn.setAutoCommit(false);
            
            try {
                // Load current DB materials for this player
                Set<String> dbMaterials = new HashSet<>();
                String selectQuery = "SELECT material FROM basket_items WHERE uuid = ?";
                try (PreparedStatement stmt = conn.prepareStatement(selectQuery)) {
                    stmt.setString(1, uuid.toString());
                    try (ResultSet rs = stmt.executeQuery()) {
                        while (rs.next()) {
                            dbMaterials.add(rs.getString("material"));
                        }
                    }
                }
                
                // Calculate diff: in DB but not in snapshot = delete
                Set<String> currentMaterials = snapshot.keySet().stream()
                        .map(org.bukkit.Material::name)
                        .collect(Collectors.toSet());
                // The names left are stored rows with no matching material in memory, including
                // names that no longer parse as a Material.
                dbMaterials.removeAll(currentMaterials);
                
                // Hard DELETE removed items in one IN-list call
                if (!dbMaterials.isEmpty()) {
                    // One placeholder per material, e.g. two materials give "?,?", bound to
                    // indices 2 and 3 because index 1 holds the uuid.
                    String deletePlaceholders = String.join(",", Collections.nCopies(dbMaterials.size(), "?"));
                    String delete = "DELETE FROM basket_items WHERE uuid = ? AND material IN (" + deletePlaceholders + ")";
                    try (PreparedStatement stmt = conn.prepareStatement(delete)) {
                        stmt.setString(1, uuid.toString());
                        int idx = 2;
                        for (String material : dbMaterials) {
                            stmt.setString(idx++, material);
                        }
                        stmt.executeUpdate();
                    }
                }
                
                // REPLACE all current items in one batch
                if (!snapshot.isEmpty()) {
                    String replace = "REPLACE INTO basket_items (uuid, material, amount) VALUES (?, ?, ?)";
                    try (PreparedStatement stmt = conn.prepareStatement(replace)) {
                        for (Map.Entry<org.bukkit.Material, Integer> item : snapshot.entrySet()) {
                            stmt.setString(1, uuid.toString());
                            stmt.setString(2, item.getKey().name());
                            stmt.setInt(3, item.getValue());
                            stmt.addBatch();
                        }
                        stmt.executeBatch();
                    }
                }
                
                conn.commit();
                plugin.debug("Saved basket for " + uuid);
                return true;
            } catch (SQLException e) {
                // Rolling back undoes a delete already executed, so a failed save leaves the
                // stored basket as it was. The exception is rethrown to the outer catch, which
                // logs it and returns false.
                conn.rollback();
                throw e;
            } finally {
                // Restores auto-commit before the connection returns to the pool, since the pool
                // hands it to other callers.
                conn.setAutoCommit(true);
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to save basket for " + uuid, e);
            return false;
        }
    }
    
    public void loadAll() {
        // Baskets are loaded on demand
        plugin.debug("Easter baskets ready (on-demand loading)");
    }
    
    /**
     * Saving runs before close because every save needs a pooled connection.
     */
    public void shutdown() {
        saveAll();
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
            plugin.getLogger().info("Basket database connection pool closed");
            plugin.debug("Basket database connection pool closed");
        }
    }
    
    /**
     * An inner class, so each mutator can reach the manager's modifiedBaskets and plugin.
     */
    public class EasterBasket {
        /**
         * getBasket reassigns this to each session's Player object; it supplies the UUID when
         * marking changes and is the viewer of the GUI.
         */
        private Player player;
        // Read by the async saves while the main thread changes it
        private final Map<org.bukkit.Material, Integer> contents = new ConcurrentHashMap<>();
        
        public EasterBasket(Player player) {
            this.player = player;
        }
        
        /**
         * Each mutator marks the basket dirty for the autosave task.
         */
        public void addItem(org.bukkit.Material material, int amount) {
            contents.put(material, contents.getOrDefault(material, 0) + amount);
            modifiedBaskets.add(player.getUniqueId());
        }
        
        /**
         * Floors at zero, e.g. 5 eggs minus 7 gives 0, which removes EGG entirely instead of
         * storing a zero that would become a row.
         */
        public void removeItem(org.bukkit.Material material, int amount) {
            int current = contents.getOrDefault(material, 0);
            int newAmount = Math.max(0, current - amount);
            if (newAmount == 0) {
                contents.remove(material);
            } else {
                contents.put(material, newAmount);
            }
            modifiedBaskets.add(player.getUniqueId());
        }
        
        public int getItemCount(org.bukkit.Material material) {
            return contents.getOrDefault(material, 0);
        }
        
        public void clear() {
            contents.clear();
            modifiedBaskets.add(player.getUniqueId());
        }
        
        /**
         * Unlisted materials count 1 each, e.g. 64 cobblestone are worth 64.
         */
        public int calculateValue() {
            int total = 0;
            for (Map.Entry<org.bukkit.Material, Integer> entry : contents.entrySet()) {
                int value = getItemValue(entry.getKey());
                total += value * entry.getValue();
            }
            return total;
        }
        
        private int getItemValue(org.bukkit.Material material) {
            return switch (material) {
                case EGG -> 1;
                case GOLDEN_CARROT -> 3;
                case GOLDEN_APPLE -> 5;
                case ENCHANTED_GOLDEN_APPLE -> 10;
                case DIAMOND -> 8;
                case EMERALD -> 6;
                default -> 1;
            };
        }
        
        /**
         * Lays out up to 26 materials in slots 0 to 25 of a three-row inventory, in the map's
         * unsorted iteration order; further materials are not shown.
         */
        public void openGUI() {
            org.bukkit.inventory.Inventory gui = plugin.getServer().createInventory(null, 27, 
                    ChatColor.translateAlternateColorCodes('&', "&6&lEaster Basket"));
            
            int slot = 0;
            for (Map.Entry<org.bukkit.Material, Integer> entry : contents.entrySet()) {
                if (slot >= 26) break; // slot 26 holds the exchange button
                
                // The displayed stack is capped at 64 while the lore shows the real count, e.g.
                // 130 eggs appear as 64 with Amount: 130.
                org.bukkit.inventory.ItemStack item = new org.bukkit.inventory.ItemStack(
                        entry.getKey(), Math.min(entry.getValue(), 64));
                
                org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();
                if (meta != null) {
                    List<String> lore = new ArrayList<>();
                    lore.add(ChatColor.GRAY + "Amount: " + ChatColor.WHITE + entry.getValue());
                    lore.add(ChatColor.GRAY + "Value: " + ChatColor.GOLD + getItemValue(entry.getKey()));
                    meta.setLore(lore);
                    item.setItemMeta(meta);
                }
                
                gui.setItem(slot++, item);
            }
            
            // Exchange button
            org.bukkit.inventory.ItemStack exchangeButton = new org.bukkit.inventory.ItemStack(org.bukkit.Material.GOLD_BLOCK);
            org.bukkit.inventory.meta.ItemMeta exchangeMeta = exchangeButton.getItemMeta();
            if (exchangeMeta != null) {
                exchangeMeta.setDisplayName(ChatColor.GOLD + "Exchange Basket");
                List<String> lore = new ArrayList<>();
                lore.add(ChatColor.GRAY + "Total Value: " + ChatColor.YELLOW + calculateValue());
                lore.add("");
                lore.add(ChatColor.GREEN + "Click to exchange!");
                exchangeMeta.setLore(lore);
                exchangeButton.setItemMeta(exchangeMeta);
            }
            gui.setItem(26, exchangeButton);
            
            player.openInventory(gui);
        }
        
        /**
         * Returns a copy, so editing the result changes neither the basket nor modifiedBaskets.
         */
        public Map<org.bukkit.Material, Integer> getContents() {
            return new HashMap<>(contents);
        }
    }
}
