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
    private HikariDataSource dataSource;
    private final Map<UUID, TitleData> playerTitles = new ConcurrentHashMap<>();

    // 数据页面常量
    private static final int ITEMS_PER_PAGE = 27; // 3 rows of titles

    // 复活节称号定义
    public enum EasterTitle {
        NONE("", "", 0, true),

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

        // 终极称号
        EASTER_CHAMPION("§c§l§kXX§r §c§lEASTER CHAMPION §c§l§kXX", "1000+ Total Items!", 1000, true);

        private final String displayName;
        private final String description;
        private final int requiredAmount;
        private final boolean eggTitle; // 真表示复活节金蛋称号, false 表示兔子称号

        EasterTitle(String displayName, String description, int requiredAmount, boolean eggTitle) {
            this.displayName = displayName;
            this.description = description;
            this.requiredAmount = requiredAmount;
            this.eggTitle = eggTitle;
        }

        public String getDisplayName() {
            return ChatColor.translateAlternateColorCodes('&', displayName);
        }

        public String getDescription() {
            return ChatColor.translateAlternateColorCodes('&', description);
        }

        public int getRequiredAmount() {
            return requiredAmount;
        }

        public boolean isEggTitle() {
            return eggTitle;
        }
    }

    private static class TitleData {
        // volatile 确保多线程间的可见性 - 当数据更改时，所有线程都能立即看到
        private volatile EasterTitle selectedTitle;
        // ConcurrentHashMap.newKeySet() 保证线程安全 - 多个线程可以同时读取和更新解锁的头衔
        private final Set<EasterTitle> unlockedTitles;

        public TitleData(EasterTitle selectedTitle, Set<EasterTitle> unlockedTitles) {
            this.selectedTitle = selectedTitle;
            this.unlockedTitles = ConcurrentHashMap.newKeySet();
            this.unlockedTitles.addAll(unlockedTitles);
        }
    }

    public EasterTitleManager(EasterHolidays plugin) {
        this.plugin = plugin;
        this.scheduler = new FoliaSchedulerHelper(plugin);
        initDatabase();
    }

    /**
     * 初始化 SQLite 数据库 - 头衔跟踪表
     * 使用 HikariCP 进行连接池
     * WAL 模式实现更好的并发性
     */
    private void initDatabase() {
        try {
            File dbFile = new File(plugin.getDataFolder(), "titles.db");
            String url = "jdbc:sqlite:" + dbFile.getAbsolutePath();

            // 配置 HikariCP
            HikariConfig config = new HikariConfig();
            config.setJdbcUrl(url);
            config.setMaximumPoolSize(10);
            config.setMinimumIdle(2);
            config.setConnectionTimeout(30000);
            config.setIdleTimeout(600000);
            config.setMaxLifetime(1800000);
            config.setPoolName("EasterHolidays-TitlesPool");

            // 预编译语句缓存配置及连接初始化 PRAGMA
            config.addDataSourceProperty("cachePrepStmts", "true");
            config.addDataSourceProperty("prepStmtCacheSize", "250");
            config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
            config.addDataSourceProperty("journal_mode", "WAL");     // WAL 模式实现更好的并发性
            config.addDataSourceProperty("busy_timeout", "5000");    // 忙等待 5 秒超时
            config.addDataSourceProperty("foreign_keys", "true");    // 启用外键

            dataSource = new HikariDataSource(config);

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
            plugin.getLogger().log(Level.SEVERE, "Failed to initialize title database", e);
        }
    }

    /**
     * 从池中获取连接
     * @return 活动连接或 null 如果池已关闭
     */
    private Connection getConnection() {
        try {
            //  防止关闭后使用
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
     * 玩家加入时加载称号数据
     */
    public void loadPlayer(Player player) {
        UUID uuid = player.getUniqueId();

        // 在加载之前预先创建 TitleData 以防止竞争条件
        playerTitles.putIfAbsent(uuid, new TitleData(EasterTitle.NONE, ConcurrentHashMap.newKeySet()));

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
                        if (rs.next()) {
                            String selectedStr = rs.getString("selected_title");
                            String unlockedStr = rs.getString("unlocked_titles");

                            // 未知的已选称号（例如已重命名）回退为 NONE，其余数据照常加载
                            EasterTitle selected;
                            try {
                                selected = EasterTitle.valueOf(selectedStr);
                            } catch (IllegalArgumentException e) {
                                selected = EasterTitle.NONE;
                            }
                            Set<EasterTitle> unlocked = parseTitles(unlockedStr);

                            TitleData data = playerTitles.get(uuid);
                            if (data != null) {
                                data.selectedTitle = selected;
                                // 从数据库清除并重新添加，保持相同的线程安全集合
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
     * 异步保存玩家的称号数据
     */
    public void savePlayer(Player player) {
        UUID uuid = player.getUniqueId();
        TitleData data = playerTitles.get(uuid);
        if (data == null)return;

        scheduler.runAsync(() -> {
            try (Connection conn = getConnection()) {
                if (conn == null) {
                    plugin.getLogger().warning("Cannot save titles for " + uuid + " - no database connection");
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
    }

    /**
     * 检查并更新基于当前统计信息的可用称号
     */
    public void updateTitle(Player player) {
        UUID uuid = player.getUniqueId();
        StatisticsManager.PlayerStats stats = plugin.getStatisticsManager().getStats(uuid);

        final int eggs;
        final int bunnies;

        if (stats != null) {
            eggs = stats.eggsFound;
            bunnies = stats.bunniesCaught;
        } else {
            eggs = 0;
            bunnies = 0;
        }

        // 检查所有称号并解锁超过阈值达到的称号
        List<EasterTitle> eligibleTitles = calculateUnlockedTitles(eggs, bunnies);

        for (EasterTitle title : eligibleTitles) {
            unlockTitle(player, title);
        }
    }

    private List<EasterTitle> calculateUnlockedTitles(int eggs, int bunnies) {
        int total = eggs + bunnies;
        List<EasterTitle> titles = new ArrayList<>();

        // 检查所有可用称号（解锁所有通过的标题）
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
        if (total >= EasterTitle.EASTER_CHAMPION.getRequiredAmount()) titles.add(EasterTitle.EASTER_CHAMPION);

        return titles;
    }

    /**
     * 解锁称号并通知玩家
     */
    public void unlockTitle(Player player, EasterTitle title) {
        if (title == EasterTitle.NONE) return;

        TitleData data = getTitleData(player);
        if (data.unlockedTitles.contains(title)) {
            return; // Already unlocked
        }

        data.unlockedTitles.add(title);

        // 庆祝信息
        player.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
        player.sendMessage(plugin.getLanguageManager().getMessage("title.unlocked"));
        player.sendMessage(ChatColor.YELLOW + "Title: " + title.getDisplayName());
        player.sendMessage(ChatColor.GRAY + title.getDescription());
        player.sendMessage(ChatColor.AQUA + "/easter title select " + title.name().toLowerCase() + ChatColor.GRAY + " to equip");
        player.sendMessage(ChatColor.GOLD + "━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
        // 播放解锁音效
        player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.0f);

        // 保存到数据库
        savePlayer(player);
    }

    /**
     * 将称号设置为玩家的显示称号
     * @return 如果已选择称号，则为 true，如果称号未解锁，则为 false
     */
    public boolean selectTitle(Player player, EasterTitle title) {
        TitleData data = getTitleData(player);

        // NONE 标题总是可用的
        if (title != EasterTitle.NONE && !data.unlockedTitles.contains(title)) {
            return false;
        }

        data.selectedTitle = title;
        savePlayer(player);
        return true;
    }

    public EasterTitle getTitle(Player player) {
        return getTitleData(player).selectedTitle;
    }

    public Set<EasterTitle> getUnlockedTitles(Player player) {
        return new HashSet<>(getTitleData(player).unlockedTitles);
    }

    /**
     * 打开带有可用头衔的头衔选择 GUI
     * 显示解锁状态和进度
     */
    public void openTitleGUI(Player player) {
        TitleData data = getTitleData(player);
        StatisticsManager.PlayerStats stats = plugin.getStatisticsManager().getStats(player.getUniqueId());
        int eggs = stats != null ? stats.eggsFound : 0;
        int bunnies = stats != null ? stats.bunniesCaught : 0;

        Inventory inv = Bukkit.createInventory(null, ITEMS_PER_PAGE, ChatColor.GOLD + "Easter Titles");

        // 在 GUI 上展示所有头衔
        int slot = 0;
        for (EasterTitle title : EasterTitle.values()) {
            if (title == EasterTitle.NONE) continue;
            if (slot >= ITEMS_PER_PAGE) break;

            boolean unlocked = data.unlockedTitles.contains(title);
            boolean selected = data.selectedTitle == title;

            ItemStack item = createTitleItem(title, unlocked, selected, eggs, bunnies);

            inv.setItem(slot++, item);
        }

        // 在最后一个槽位添加清除称号选项
        final ItemStack clearItem = new ItemStack(Material.BARRIER);
        ItemMeta clearMeta = clearItem.getItemMeta();
        if (clearMeta != null) {
            clearMeta.setDisplayName(ChatColor.RED + plugin.getLanguageManager().getMessage("title.clear-button"));
            List<String> clearLore = new ArrayList<>();
            clearLore.add(ChatColor.GRAY + plugin.getLanguageManager().getMessage("title.clear-button-lore"));
            clearMeta.setLore(clearLore);
            clearItem.setItemMeta(clearMeta);
        }
        inv.setItem(ITEMS_PER_PAGE - 1, clearItem);

        player.openInventory(inv);
    }

    private ItemStack createTitleItem(EasterTitle title, boolean unlocked, boolean selected, int eggs, int bunnies) {
        Material material;
        if (unlocked) {
            material = selected ? Material.ENCHANTED_BOOK : Material.BOOK;
        } else {
            material = Material.GRAY_DYE;
        }

        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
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
            meta.setDisplayName(ChatColor.DARK_GRAY + ChatColor.stripColor(title.getDisplayName()));
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.RED + "✖ " + plugin.getLanguageManager().getMessage("title.gui-locked"));
            lore.add("");
            lore.add(ChatColor.GRAY + title.getDescription());

            // Show progress bar
            int required = title.getRequiredAmount();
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
        int filled = required > 0 ? Math.min(bars, (int)((double)current / required * bars)) : 0;

        StringBuilder sb = new StringBuilder(ChatColor.GREEN.toString());
        for (int i = 0; i < filled; i++) {
            sb.append("|");
        }
        sb.append(ChatColor.DARK_GRAY.toString());
        for (int i = filled; i < bars; i++) {
            sb.append("|");
        }
        return sb.toString();
    }

    private TitleData getTitleData(Player player) {
        // ConcurrentHashMap.computeIfAbsent 是原子的 - 为不存在的玩家原子性地创建新的 TitleData
        // 防止竞争条件，其中多个线程可能同时尝试为新玩家创建数据
        return playerTitles.computeIfAbsent(player.getUniqueId(),
            k -> new TitleData(EasterTitle.NONE, ConcurrentHashMap.newKeySet()));
    }

    private String serializeTitles(Set<EasterTitle> titles) {
        if (titles.isEmpty()) return "[]";
        StringBuilder sb = new StringBuilder("[");
        for (EasterTitle title : titles) {
            sb.append(title.name()).append(",");
        }
        sb.setLength(sb.length() - 1); // 移除最后一个逗号
        sb.append("]");
        return sb.toString();
    }

    /**
     * 将 "[A,B]" 格式的标题字符串解析为 EasterTitle 集合
     * 跳过未知的头衔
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
                // 数据库中的未知称号 - 记录并跳过
                plugin.getLogger().warning("Unknown title in database: '" + part.trim() + "' - skipping");
            }
        }
        return titles;
    }


     // 关闭资源并保存所有数据 - 使用 CompletableFuture 进行异步保存
    public void shutdown() {
        // 收集所有数据库保存操作
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID uuid = player.getUniqueId();
            TitleData data = playerTitles.get(uuid);
            if (data == null) continue;

            // 异步保存操作
            CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                try (Connection conn = getConnection()) {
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

        // 关闭前等待所有保存操作（最多 5 秒）
        try {
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            plugin.getLogger().warning("Timeout waiting for title saves to complete");
        }

        // 最终清理转为关闭连接池
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
            plugin.getLogger().info("Title database connection pool closed");
            plugin.debug("Title database connection pool closed");
        }
    }
}
