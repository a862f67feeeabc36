package de.cyrevo.easter.util;

import de.cyrevo.easter.EasterHolidays;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Migrates old configuration files to new versions while preserving user settings.
 * Adds new configuration options with default values.
 * Preserves comments from the default config.yml for better documentation.
 */
public class ConfigMigrator {

    private final EasterHolidays plugin;
    private boolean changesMade = false;
    private final List<String> addedKeys = new ArrayList<>();

    public ConfigMigrator(EasterHolidays plugin) {
        this.plugin = plugin;
    }

    /**
     * Creates a backup of the current config.yml before migration
     * Keeps the current backup (config.yml.backup) and the previous one (config.yml.backup.old)
     */
    private void createBackup() {
        try {
            File configFile = new File(plugin.getDataFolder(), "config.yml");
            if (!configFile.exists()) {
                return;
            }

            // Use single backup filename (no timestamp)
            File backupFile = new File(plugin.getDataFolder(), "config.yml.backup");
            File oldBackupFile = new File(plugin.getDataFolder(), "config.yml.backup.old");

            // If a backup already exists, rename it to .old
            if (backupFile.exists()) {
                if (oldBackupFile.exists()) {
                    oldBackupFile.delete();
                }
                backupFile.renameTo(oldBackupFile);
            }

            // Copy current config to backup
            try (InputStream in = new FileInputStream(configFile);
                 OutputStream out = new FileOutputStream(backupFile)) {

                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at end of file; a partial last chunk is written with its real
                // length.
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            }

            plugin.getLogger().info("Created config backup: config.yml.backup");

            // Clean up old timestamped backups if any exist
            cleanupOldTimestampedBackups();

        } catch (Exception e) {
            plugin.getLogger().warning("Could not create config backup: " + e.getMessage());
        }
    }

    /**
     * Appends version information to the end of config.yml
     */
    private void appendVersionToConfig(File configFile) {
        try {
            // Read current config
            List<String> lines = readFile(configFile);

            // Add version section at the end
            lines.add("");
            lines.add("# ============================================================================");
            lines.add("# WARNING: DO NOT MODIFY THE CONFIG VERSION!");
            lines.add("# This is used for automatic configuration updates.");
            lines.add("# Changing this value may cause configuration issues!");
            lines.add("# ============================================================================");
            lines.add("config-version: \"" + plugin.getDescription().getVersion() + "\"");

            // Write back
            writeFile(configFile, lines);
            changesMade = true;

        } catch (Exception e) {
            plugin.getLogger().warning("Could not append version to config: " + e.getMessage());
        }
    }

    /**
     * Cleans up old timestamped backup files
     */
    private void cleanupOldTimestampedBackups() {
        try {
            File dataFolder = plugin.getDataFolder();
            // Only names made of config.yml.backup- followed by digit groups of 4, 2, 2 and 6
            // joined by hyphens match. config.yml.backup and config.yml.backup.old never match.
            File[] files = dataFolder.listFiles((dir, name) ->
                name.startsWith("config.yml.backup-") && name.matches(".*\\d{4}-\\d{2}-\\d{2}-\\d{6}.*")
            );

            // listFiles returns null when the folder cannot be read.
            if (files != null && files.length > 0) {
                plugin.getLogger().info("Cleaning up " + files.length + " old timestamped backup(s)...");
                for (File file : files) {
                    if (file.delete()) {
                        plugin.getLogger().info("Deleted old backup: " + file.getName());
                    }
                }
            }
        } catch (Exception e) {
            // Silently fail - not critical if cleanup fails
        }
    }

    /**
     * Main migration method - updates config while preserving existing settings
     * Also updates the config-version field to match the current plugin version
     */
    public boolean migrate() {
        // State is per call; both fields are reset so a second run does not report keys from the
        // first.
        changesMade = false;
        addedKeys.clear();

        File configFile = new File(plugin.getDataFolder(), "config.yml");
        if (!configFile.exists()) {
            plugin.getLogger().warning("No config.yml found to migrate!");
            return false;
        }

        try {
            // Create backup before migration
            createBackup();

            // Load default config from JAR
            InputStream defaultStream = plugin.getResource("config.yml");
            // The backup has already been written at this point, even though nothing is migrated.
            if (defaultStream == null) {
                plugin.getLogger().warning("Could not find default config.yml in JAR!");
                return false;
            }

            YamlConfiguration defaultConfig = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaultStream, StandardCharsets.UTF_8)
            );

            // Load current user's config
            YamlConfiguration currentConfig = YamlConfiguration.loadConfiguration(configFile);

            // Check if version needs updating BEFORE migration
            String currentVersion = currentConfig.getString("config-version", "");
            String pluginVersion = plugin.getDescription().getVersion();
            boolean versionNeedsUpdate = !currentVersion.equals(pluginVersion);

            // Compare and add missing keys
            migrateSection("", defaultConfig, currentConfig);

            if (changesMade || versionNeedsUpdate) {
                // Remove old config-version field
                if (currentConfig.contains("config-version")) {
                    // Removed before saving so the key is not written twice: once by the save and
                    // once by the raw append that follows.
                    currentConfig.set("config-version", null);
                }

                // Save using Bukkit API
                currentConfig.save(configFile);

                // Append version at the end using raw file manipulation
                appendVersionToConfig(configFile);

                // An empty currentVersion means the key was absent, so there is no old version to
                // report.
                if (versionNeedsUpdate && !currentVersion.isEmpty()) {
                    plugin.getLogger().info("Updated config-version from " + currentVersion + " to " + pluginVersion);
                }

                // Added after the append so the summary lists the version key; it is also counted
                // in the "Added N" total.
                addedKeys.add("config-version");

                plugin.getLogger().info("Configuration saved successfully.");
                logMigrationSummary();
            }

            // True also when only the version was rewritten, because the append sets changesMade.
            // False when the append fails and no key was added, even though the save already
            // happened.
            return changesMade;

        } catch (Exception e) {
            plugin.getLogger().severe("Failed to migrate configuration: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Recursively migrates a configuration section
     */
    private void migrateSection(String path, ConfigurationSection defaults, ConfigurationSection current) {
        // Only direct children are visited. Deeper keys are reached by recursing into sections
        // that exist on both sides.
        for (String key : defaults.getKeys(false)) {
            String fullPath = path.isEmpty() ? key : path + "." + key;

            // Skip config-version - it is appended separately
            if (key.equals("config-version")) {
                continue;
            }

            // If key doesn't exist in current config, add it
            if (!current.contains(key)) {
                Object defaultValue = defaults.get(key);

                // Add the missing key with default value
                current.set(key, defaultValue);
                changesMade = true;
                addedKeys.add(fullPath);

                plugin.getLogger().info("Added new config option: " + fullPath +
                                      (defaultValue != null ? " (default: " + defaultValue.toString().substring(0, Math.min(50, defaultValue.toString().length())) + ")" : ""));
            }
            // If it's a section, check if it's new or needs recursion
            else if (defaults.isConfigurationSection(key)) {
                ConfigurationSection defaultSection = defaults.getConfigurationSection(key);
                ConfigurationSection currentSection = current.getConfigurationSection(key);

                // The key exists but holds a non-section value while the default is a section;
                // that user value is replaced by the whole default section.
                if (currentSection == null) {
                    // Entire section is missing
                    current.set(key, defaultSection);
                    changesMade = true;
                    addedKeys.add(fullPath);
                } else {
                    // Recurse into existing section
                    migrateSection(fullPath, defaultSection, currentSection);
                }
            }
        }
    }

    /**
     * Enhanced migration with comment preservation
     * Reads config line by line and inserts the missing permissions section with its original comments
     */
    public boolean migrateWithComments() {
        try {
            File configFile = new File(plugin.getDataFolder(), "config.yml");
            if (!configFile.exists()) {
                // With no file, the bundled default is written as is and counts as a change.
                plugin.saveDefaultConfig();
                return true;
            }

            // Read current config as lines
            List<String> currentLines = readFile(configFile);

            // Read default config as lines (with comments)
            InputStream defaultStream = plugin.getResource("config.yml");
            if (defaultStream == null) {
                return false;
            }

            List<String> defaultLines = readStream(defaultStream);

            // Parse both configs to check which keys exist
            YamlConfiguration defaultConfig = YamlConfiguration.loadConfiguration(
                    new StringReader(String.join("\n", defaultLines))
            );
            YamlConfiguration currentConfig = YamlConfiguration.loadConfiguration(
                    new StringReader(String.join("\n", currentLines))
            );

            // Find sections that are missing
            Map<String, Integer> sectionsToAdd = findMissingSections(defaultConfig, currentConfig);

            if (sectionsToAdd.isEmpty()) {
                return false; // No changes needed
            }

            // Build new config by merging
            List<String> newConfigLines = new ArrayList<>();
            int sectionsAdded = 0;

            for (int i = 0; i < currentLines.size(); i++) {
                String line = currentLines.get(i);
                newConfigLines.add(line);

                // If we hit "# Update Checker" and permissions don't exist, insert the permissions section after it
                if (line.startsWith("# Update Checker") && !currentConfig.contains("permissions")) {
                    // Add permissions section from default
                    newConfigLines.addAll(extractSection(defaultLines, "# Permission Configuration", "# Update Checker"));
                    newConfigLines.add("");
                    sectionsAdded++;
                }
            }

            if (sectionsAdded == 0) {
                return false; // Nothing inserted: only a missing permissions section is added here
            }

            // Save the merged config
            writeFile(configFile, newConfigLines);

            plugin.getLogger().info("===================================");
            plugin.getLogger().info("Configuration updated successfully!");
            plugin.getLogger().info("Added " + sectionsAdded + " new sections");
            plugin.getLogger().info("===================================");

            return true;

        } catch (Exception e) {
            plugin.getLogger().severe("Failed to migrate config with comments: " + e.getMessage());
            return false;
        }
    }

    /**
     * Finds sections that exist in default but not in current config
     */
    private Map<String, Integer> findMissingSections(ConfigurationSection defaults, ConfigurationSection current) {
        // Order follows the defaults. Each value is the key's position among all default top-level
        // keys, present or not: keys a, b, c with only b missing give {b=1}.
        Map<String, Integer> missing = new LinkedHashMap<>();
        int index = 0;

        for (String key : defaults.getKeys(false)) {
            if (!current.contains(key)) {
                missing.put(key, index);
            }
            index++;
        }

        return missing;
    }

    /**
     * Extracts a section of lines between two markers
     */
    private List<String> extractSection(List<String> lines, String startMarker, String endMarker) {
        List<String> section = new ArrayList<>();
        boolean inSection = false;

        for (String line : lines) {
            if (line.contains(startMarker)) {
                inSection = true;
            }

            if (inSection) {
                // The end marker is tested after the start marker, so a line holding both ends the
                // section at once with nothing collected.
                if (line.contains(endMarker)) {
                    break;
                }
                section.add(line);
            }
        }

        return section;
    }

    /**
     * Reads a file line by line
     */
    private List<String> readFile(File file) throws IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        }
        return lines;
    }

    /**
     * Reads an input stream line by line
     */
    private List<String> readStream(InputStream stream) throws IOException {
        List<String> lines = new ArrayList<>();
        // Closing the reader also closes the given stream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        }
        return lines;
    }

    /**
     * Writes lines to a file
     */
    private void writeFile(File file, List<String> lines) throws IOException {
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
            for (String line : lines) {
                writer.write(line);
                // newLine writes the platform line separator, and readFile dropped the original
                // terminators, so line endings may differ from the file that was read.
                writer.newLine();
            }
        }
    }

    /**
     * Logs a summary of all migrations performed
     */
    private void logMigrationSummary() {
        plugin.getLogger().info("===================================");
        plugin.getLogger().info("Configuration Migration Complete!");
        plugin.getLogger().info("Added " + addedKeys.size() + " new config options:");
        for (String key : addedKeys) {
            plugin.getLogger().info("  + " + key);
        }
        plugin.getLogger().info("Your existing settings were preserved.");
        plugin.getLogger().info("===================================");
    }

    /**
     * Checks if a migration is needed
     */
    public boolean isMigrationNeeded() {
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        if (!configFile.exists()) {
            return false;
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);

        // Check if permissions section exists
        if (!config.contains("permissions")) {
            return true;
        }

        // Check if config-version is missing
        if (!config.contains("config-version")) {
            return true;
        }

        // Check for other potentially missing new sections
        if (!config.contains("bunnyHopPads.blockType")) {
            return true;
        }

        // Check if easterEggLauncher section exists
        if (!config.contains("easterEggLauncher")) {
            return true;
        }

        // Check if titles section exists
        if (!config.contains("titles")) {
            return true;
        }

        // Check if dailyQuests section exists
        if (!config.contains("dailyQuests")) {
            return true;
        }

        // Check if damageTracking section exists
        if (!config.contains("easterBoss.damageTracking")) {
            return true;
        }

        // Check if damageTracking.scoreboard exists
        if (!config.contains("easterBoss.damageTracking.scoreboard")) {
            return true;
        }

        // Check if damageTracking.deathReport exists
        if (!config.contains("easterBoss.damageTracking.deathReport")) {
            return true;
        }

        // Check if damageTracking.mvpSystem exists
        if (!config.contains("easterBoss.damageTracking.mvpSystem")) {
            return true;
        }

        // Check if easterBoss.sounds section exists
        if (!config.contains("easterBoss.sounds")) {
            return true;
        }

        // Check if all boss sound sections exist
        if (!config.contains("easterBoss.sounds.spawn")) {
            return true;
        }
        if (!config.contains("easterBoss.sounds.death")) {
            return true;
        }
        if (!config.contains("easterBoss.sounds.attacks")) {
            return true;
        }

        // Check if version needs update
        String configVersion = config.getString("config-version", "0.0.0");
        String pluginVersion = plugin.getDescription().getVersion();

        return !configVersion.equals(pluginVersion);
    }

    /**
     * Gets major.minor version from a version string
     * E.g., "1.4.5" -> "1.4"
     */
    private String getMajorMinorVersion(String version) {
        // split takes a regex, so the dot is escaped. "1.4.5-beta" gives "1.4"; "2" has one part
        // and is returned unchanged.
        String[] parts = version.split("\\.");
        if (parts.length >= 2) {
            return parts[0] + "." + parts[1];
        }
        return version;
    }
}
