/*
 * Assigns each player one daily quest, tracks progress toward its goal, and pays item and
 * experience rewards when the goal is reached. Quest definitions come from dailyQuests.quests in
 * the config, with two built-in quests as a fallback, and are held in availableQuests. Per-player
 * state lives in playerProgress, keyed by UUID and tied to a calendar date. getDailyQuest is the
 * entry point for updateProgress and showProgress: it returns the player's entry for today, or
 * rolls a new random quest when the stored date is older. Progress is written to dailyquests.yml
 * by saveProgress and read back once in the constructor, which restores only today's entries.
 */
package de.cyrevo.easter.manager;

import de.cyrevo.easter.EasterHolidays;
import de.cyrevo.easter.util.FoliaSchedulerHelper;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class DailyQuestManager {
    
    private final EasterHolidays plugin;
    private final FoliaSchedulerHelper scheduler;
    /**
     * One entry per player UUID; an entry whose date is not today counts as expired and is
     * replaced on the next getDailyQuest call rather than removed.
     */
    private final Map<UUID, QuestProgress> playerProgress = new ConcurrentHashMap<>();
    /**
     * Quest definitions drawn from by getRandomQuest and looked up by id in findQuestById;
     * loadQuestsFromConfig refills this list in place.
     */
    private List<DailyQuest> availableQuests = new ArrayList<>();
    
    public DailyQuestManager(EasterHolidays plugin) {
        this.plugin = plugin;
        this.scheduler = new FoliaSchedulerHelper(plugin);
        // Quests must be loaded before progress, because loadProgress resolves each saved questId
        // against availableQuests and skips entries whose quest is not found.
        loadQuestsFromConfig();
        loadProgress();
    }
    
    /**
     * Rebuilds availableQuests from the config. Invalid quests are skipped with a warning, and
     * when the section is missing or nothing valid remains, the two default quests are used
     * instead. When quests are disabled the list is left empty.
     */
    private void loadQuestsFromConfig() {
        availableQuests.clear();
        
        if (!plugin.getConfig().getBoolean("dailyQuests.enabled", true)) {
            plugin.debug("Daily Quests are disabled in config");
            return;
        }
        
        ConfigurationSection questsSection = plugin.getConfig().getConfigurationSection("dailyQuests.quests");
        if (questsSection == null) {
            plugin.getLogger().warning("No daily quests configured! Add quests to dailyQuests.quests in config.yml");
            createDefaultQuests();
            return;
        }
        
        for (String questId : questsSection.getKeys(false)) {
            ConfigurationSection quest = questsSection.getConfigurationSection(questId);
            if (quest == null) continue;
            
            String description = quest.getString("description", "Complete quest");
            int goal = quest.getInt("goal", 1);
            // Missing keys fall back to a one-step COLLECT_EGGS quest described as "Complete
            // quest". The type must match a QuestType constant exactly, since Enum.valueOf is
            // case-sensitive.
            String typeStr = quest.getString("type", "COLLECT_EGGS");
            
            QuestType type;
            try {
                type = QuestType.valueOf(typeStr);
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid quest type: " + typeStr + " for quest: " + questId);
                continue;
            }
            
            List<org.bukkit.inventory.ItemStack> rewards = new ArrayList<>();
            List<String> rewardStrings = quest.getStringList("rewards");
            // Each reward is "MATERIAL AMOUNT", e.g. "DIAMOND 5" gives one stack of five diamonds.
            // Entries with fewer than two words are dropped without a warning, words after the
            // second are ignored, and a bad material name or amount is logged and skipped.
            for (String reward : rewardStrings) {
                String[] parts = reward.split(" ");
                if (parts.length >= 2) {
                    try {
                        org.bukkit.Material material = org.bukkit.Material.valueOf(parts[0]);
                        int amount = Integer.parseInt(parts[1]);
                        rewards.add(new org.bukkit.inventory.ItemStack(material, amount));
                    } catch (Exception e) {
                        plugin.getLogger().warning("Invalid reward: " + reward);
                    }
                }
            }
            
            int experience = quest.getInt("experience", 100);
            
            availableQuests.add(new DailyQuest(questId, description, goal, type, rewards, experience));
            plugin.debug("Loaded quest: " + questId);
        }
        
        if (availableQuests.isEmpty()) {
            plugin.getLogger().warning("No valid quests loaded! Using defaults");
            createDefaultQuests();
        }
        
        plugin.getLogger().info("Loaded " + availableQuests.size() + " daily quests");
    }
    
    /**
     * Appends rather than replaces, so callers use it only when availableQuests is empty or has
     * just been cleared.
     */
    private void createDefaultQuests() {
        availableQuests.add(new DailyQuest("collect_10_eggs", "Collect 10 Easter Eggs", 10, QuestType.COLLECT_EGGS,
                List.of(new org.bukkit.inventory.ItemStack(org.bukkit.Material.DIAMOND, 5)), 500));
        availableQuests.add(new DailyQuest("catch_3_bunnies", "Catch 3 Easter Bunnies", 3, QuestType.CATCH_BUNNIES,
                List.of(new org.bukkit.inventory.ItemStack(org.bukkit.Material.EMERALD, 10)), 1000));
    }
    
    /**
     * Returns null when quests are disabled; otherwise it returns the same QuestProgress object
     * for the whole day, so changes made through it stay in playerProgress. Days follow
     * LocalDate.now() in the system default time zone, so a new quest is rolled on the first
     * access after local midnight.
     */
    public QuestProgress getDailyQuest(Player player) {
        if (!plugin.getConfig().getBoolean("dailyQuests.enabled", true)) {
            return null;
        }
        UUID uuid = player.getUniqueId();
        LocalDate today = LocalDate.now();
        
        QuestProgress existing = playerProgress.get(uuid);
        if (existing != null && existing.date.equals(today)) {
            return existing;
        }
        
        // Generate new daily quest
        DailyQuest quest = getRandomQuest();
        QuestProgress progress = new QuestProgress(quest, today);
        playerProgress.put(uuid, progress);
        
        return progress;
    }
    
    /**
     * Counts progress only for the quest type the player was given today; other types and
     * completed quests are ignored. Progress is capped at the goal, e.g. 8 of 10 eggs plus 5 gives
     * 10, which completes the quest and then reports 10/10.
     */
    public void updateProgress(Player player, QuestType type, int amount) {
        QuestProgress progress = getDailyQuest(player);
        if (progress == null || progress.completed) return;
        
        if (progress.quest.type != type) return;
        
        progress.progress = Math.min(progress.progress + amount, progress.quest.goal);
        
        if (progress.progress >= progress.quest.goal) {
            completeQuest(player, progress);
        }
        
        // Sent after completeQuest, so on the final step the player sees the completion message
        // followed by the final count.
        String progressMsg = plugin.getLanguageManager().getMessage("quest.progress", 
                progress.progress, progress.quest.goal);
        player.sendMessage(progressMsg);
    }
    
    /**
     * Marking the quest done first makes later updateProgress calls return early, which keeps the
     * rewards from being paid twice.
     */
    private void completeQuest(Player player, QuestProgress progress) {
        progress.completed = true;
        
        // Give rewards
        for (org.bukkit.inventory.ItemStack reward : progress.quest.rewardItems) {
            // What does not fit into a full inventory is dropped at the player's feet
            player.getInventory().addItem(reward).values()
                    .forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
        }
        
        // Experience of zero or below grants nothing.
        if (progress.quest.experience > 0) {
            player.giveExp(progress.quest.experience);
        }
        
        String completeMsg = plugin.getLanguageManager().getMessage("quest.completed-title");
        player.sendMessage(completeMsg);
        player.playSound(player.getLocation(), org.bukkit.Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.0f);
    }
    
    /**
     * Picks a uniformly random quest from a copy of availableQuests. Because the method is
     * synchronized, concurrent callers run the empty-list fill-in one at a time.
     */
    private synchronized DailyQuest getRandomQuest() {
        // Defensive: snapshot the list
        List<DailyQuest> questsCopy = new ArrayList<>(availableQuests);
        
        if (questsCopy.isEmpty()) {
            createDefaultQuests();
            questsCopy = new ArrayList<>(availableQuests);
        }
        
        // This quest is never added to availableQuests, so findQuestById cannot resolve
        // "emergency_quest" and loadProgress skips saved entries for it.
        if (questsCopy.isEmpty()) {
            // Emergency fallback (should never happen)
            return new DailyQuest("emergency_quest", "Collect 5 Easter Eggs", 5, 
                    QuestType.COLLECT_EGGS, 
                    List.of(new org.bukkit.inventory.ItemStack(org.bukkit.Material.IRON_INGOT, 10)), 
                    100);
        }
        
        // nextInt(size) yields 0 to size-1, e.g. with two quests the index is 0 or 1.
        return questsCopy.get(new Random().nextInt(questsCopy.size()));
    }
    
    /**
     * Calling this can itself assign today's quest, since it goes through getDailyQuest.
     */
    public void showProgress(Player player) {
        QuestProgress progress = getDailyQuest(player);
        if (progress == null) {
            player.sendMessage(ChatColor.RED + "No daily quest available!");
            return;
        }
        
        player.sendMessage(ChatColor.GOLD + "=== Daily Easter Quest ===");
        player.sendMessage(ChatColor.YELLOW + progress.quest.description);
        
        if (progress.completed) {
            player.sendMessage(ChatColor.GREEN + "✓ Completed!");
        } else {
            player.sendMessage(ChatColor.AQUA + "Progress: " + progress.progress + "/" + progress.quest.goal);
        }
        
        // Rewards are listed only while the quest is still open, and experience only when it is
        // positive.
        if (!progress.completed && !progress.quest.rewardItems.isEmpty()) {
            player.sendMessage(ChatColor.GRAY + "Rewards:");
            for (org.bukkit.inventory.ItemStack reward : progress.quest.rewardItems) {
                player.sendMessage(ChatColor.GRAY + "  - " + reward.getAmount() + "x " + reward.getType().name());
            }
            
            if (progress.quest.experience > 0) {
                player.sendMessage(ChatColor.GRAY + "  - " + progress.quest.experience + " XP");
            }
        }
    }
    
    /**
     * Replaces definitions only; QuestProgress entries already in playerProgress keep references
     * to their old DailyQuest objects until they expire.
     */
    public void reload() {
        loadQuestsFromConfig();
    }
    
    /**
     * Linear search by exact id; returns null when no loaded quest has that id.
     */
    private DailyQuest findQuestById(String questId) {
        for (DailyQuest quest : availableQuests) {
            if (quest.id.equals(questId)) {
                return quest;
            }
        }
        return null;
    }
    
    /**
     * Reads dailyquests.yml from the plugin data folder; a missing file or missing progress
     * section leaves playerProgress empty.
     */
    private void loadProgress() {
        File file = new File(plugin.getDataFolder(), "dailyquests.yml");
        if (!file.exists()) return;
        
        YamlConfiguration data = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection section = data.getConfigurationSection("progress");
        if (section == null) return;
        
        LocalDate today = LocalDate.now();
        int restored = 0;
        int skipped = 0;
        
        for (String uuidStr : section.getKeys(false)) {
            ConfigurationSection entry = section.getConfigurationSection(uuidStr);
            if (entry == null) continue;
            
            try {
                UUID uuid = UUID.fromString(uuidStr);
                // A missing date becomes an empty string, which LocalDate.parse rejects, so the
                // entry is logged as corrupt rather than counted as skipped. A malformed UUID key
                // takes the same path through IllegalArgumentException.
                LocalDate date = LocalDate.parse(entry.getString("date", ""));
                
                // Only restore today's progress
                if (!date.equals(today)) {
                    skipped++;
                    continue;
                }
                
                DailyQuest quest = findQuestById(entry.getString("questId", ""));
                if (quest == null) {
                    skipped++;
                    continue;
                }
                
                QuestProgress progress = new QuestProgress(quest, date);
                // Clamped in case the quest's goal was lowered in the config after the entry was
                // saved.
                progress.progress = Math.min(entry.getInt("progress", 0), quest.goal);
                progress.completed = entry.getBoolean("completed", false);
                playerProgress.put(uuid, progress);
                restored++;
            } catch (IllegalArgumentException | java.time.format.DateTimeParseException e) {
                plugin.getLogger().warning("Skipping corrupt daily quest entry for: " + uuidStr);
            }
        }
        
        plugin.debug("Restored " + restored + " daily quest entries (" + skipped + " stale/invalid skipped)");
    }
    
    /**
     * Writes every entry in playerProgress into a fresh YAML document that replaces the whole
     * file. Each entry goes under progress.<uuid> with questId, date, progress and completed.
     * Entries from earlier days are still written and loadProgress filters them out. Dates are ISO
     * strings from LocalDate.toString, which LocalDate.parse reads back.
     */
    public void saveProgress() {
        YamlConfiguration data = new YamlConfiguration();
        
        for (Map.Entry<UUID, QuestProgress> e : playerProgress.entrySet()) {
            QuestProgress progress = e.getValue();
            String base = "progress." + e.getKey();
            
            data.set(base + ".questId", progress.quest.id);
            data.set(base + ".date", progress.date.toString());
            data.set(base + ".progress", progress.progress);
            data.set(base + ".completed", progress.completed);
        }
        
        try {
            data.save(new File(plugin.getDataFolder(), "dailyquests.yml"));
            plugin.debug("Saved " + playerProgress.size() + " daily quest entries");
        } catch (IOException ex) {
            plugin.getLogger().warning("Failed to save daily quest progress: " + ex.getMessage());
        }
    }
    
    /**
     * Persists progress so today's quests survive a restart.
     */
    public void shutdown() {
        saveProgress();
    }
    
    /**
     * Mutable state for one player on one day; updateProgress and loadProgress never let progress
     * exceed quest.goal.
     */
    private static class QuestProgress {
        private final DailyQuest quest;
        private final LocalDate date;
        private int progress = 0;
        private boolean completed = false;
        
        public QuestProgress(DailyQuest quest, LocalDate date) {
            this.quest = quest;
            this.date = date;
        }
    }
    
    /**
     * Quest definition shared by every player assigned it; rewardItems are the stacks handed out
     * by completeQuest.
     */
    private static class DailyQuest {
        private final String id;
        private final String description;
        private final int goal;
        private final QuestType type;
        private final List<org.bukkit.inventory.ItemStack> rewardItems;
        private final int experience;
        
        public DailyQuest(String id, String description, int goal, QuestType type, 
                         List<org.bukkit.inventory.ItemStack> rewardItems, int experience) {
            this.id = id;
            this.description = description;
            this.goal = goal;
            this.type = type;
            this.rewardItems = rewardItems;
            this.experience = experience;
        }
    }
    
    /**
     * The constant names are also the type values accepted in the config.
     */
    public enum QuestType {
        COLLECT_EGGS,
        CATCH_BUNNIES
    }
}
