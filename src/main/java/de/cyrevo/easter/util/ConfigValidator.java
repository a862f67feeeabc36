/*
 * Checks the plugin's loaded configuration against fixed ranges and formats and reports problems
 * in two grades. validate() runs each section check in turn, and the section checks pass key paths
 * and bounds to shared helpers that append messages to the errors and warnings lists. Any error
 * makes validate() log the errors and return false. Warnings alone are logged and still give true.
 * Both lists are emptied at the start of every run, so the getters always reflect the most recent
 * call to validate().
 */
package de.cyrevo.easter.util;

import de.cyrevo.easter.EasterHolidays;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Validates configuration values and provides helpful error messages.
 */
public class ConfigValidator {

    private final EasterHolidays plugin;
    /**
     * Problems that make validate() fail: wrong types, out-of-range values and malformed times.
     */
    private final List<String> errors = new ArrayList<>();
    /**
     * Non-fatal notices, such as missing keys or disabled features; these never change
     * validate()'s result.
     */
    private final List<String> warnings = new ArrayList<>();

    public ConfigValidator(EasterHolidays plugin) {
        this.plugin = plugin;
    }

    /**
     * Validates the entire configuration file
     * @return true if config is valid (no errors), false otherwise
     */
    public boolean validate() {
        // Without clearing, a second call (for example after a reload) would report the earlier
        // run's messages again and could fail on errors that were already fixed.
        errors.clear();
        warnings.clear();

        // Validates whatever configuration the plugin currently holds in memory, not a fresh read
        // of the file.
        FileConfiguration config = plugin.getConfig();

        // Validate each section
        validateEasterEggs(config);
        // The call order fixes the order in which messages appear in the log; each check only
        // appends and none stops the others.
        validateEasterBunny(config);
        validateStatistics(config);
        validateAchievements(config);
        validateEvents(config);
        validateCarrotGarden(config);
        validateBoss(config);
        validateThemedMobs(config);
        validateTimedEvents(config);
        validateRegionIntegration(config);
        validateParticleEffects(config);

        // Log results
        if (!errors.isEmpty()) {
            plugin.getLogger().severe("========================================");
            plugin.getLogger().severe("CONFIG VALIDATION ERRORS FOUND:");
            plugin.getLogger().severe("========================================");
            for (String error : errors) {
                plugin.getLogger().severe("  - " + error);
            }
            plugin.getLogger().severe("========================================");
            plugin.getLogger().severe("Please fix these errors in config.yml and reload!");
            // Returning here means warnings are not logged when errors exist, although
            // getWarnings() still holds them.
            return false;
        }

        if (!warnings.isEmpty()) {
            plugin.getLogger().warning("========================================");
            plugin.getLogger().warning("CONFIG VALIDATION WARNINGS:");
            plugin.getLogger().warning("========================================");
            for (String warning : warnings) {
                plugin.getLogger().warning("  - " + warning);
            }
            plugin.getLogger().warning("========================================");
        }

        plugin.getLogger().info("Configuration validated successfully!");
        return true;
    }

    private void validateEasterEggs(FileConfiguration config) {
        // The trailing dot lets each helper call build a full path, e.g. "easterEggs." +
        // "spawnChance" gives "easterEggs.spawnChance".
        String path = "easterEggs.";

        validatePositiveInt(config, path + "spawnIntervalSeconds", 1, 3600);
        validateProbability(config, path + "spawnChance");
        validatePositiveInt(config, path + "playerBubble.radiusChunks", 1, 100);
        validatePositiveInt(config, path + "maxPerPlayer", 1, 100);
        // Unlike the other bounds here, the lifetime must be at least 10 seconds, so a value of 5
        // is reported as an error.
        validatePositiveInt(config, path + "lifetimeSeconds", 10, 600);
    }

    private void validateEasterBunny(FileConfiguration config) {
        String path = "easterBunny.";

        validatePositiveInt(config, path + "spawnIntervalMinutes", 1, 3600);
        validateProbability(config, path + "spawnChance");
        validatePositiveInt(config, path + "spawnRadius", 1, 100);
        validatePositiveInt(config, path + "lifetimeMinutes", 10, 600);
    }

    private void validateStatistics(FileConfiguration config) {
        String path = "statistics.";

        // The default of true means an absent key counts as enabled and produces no warning; only
        // an explicit false is reported.
        if (!config.getBoolean(path + "enabled", true)) {
            warnings.add("Statistics are disabled - leaderboards will not work");
        }
    }

    private void validateAchievements(FileConfiguration config) {
        String path = "achievements.";

        if (!config.getBoolean(path + "enabled", true)) {
            warnings.add("Achievements are disabled");
        }
    }

    private void validateEvents(FileConfiguration config) {
        String path = "specialEvents.";

        validatePositiveInt(config, path + "eggWave.eggsPerPlayer", 1, 1000);
        validatePositiveInt(config, path + "eggWave.radius", 1, 100);
        validatePositiveInt(config, path + "bunnyParade.bunnyCount", 1, 100);
        validatePositiveInt(config, path + "bunnyParade.spawnRadius", 1, 100);
    }

    private void validateCarrotGarden(FileConfiguration config) {
        String path = "carrotGarden.";

        validatePositiveInt(config, path + "spawnIntervalMinutes", 1, 3600);
        validateProbability(config, path + "spawnChance");
        validatePositiveInt(config, path + "spawnRadius", 1, 100);
        validatePositiveInt(config, path + "lifetimeMinutes", 10, 600);
    }

    private void validateBoss(FileConfiguration config) {
        String path = "easterBoss.";

        validatePositiveDouble(config, path + "health", 1.0, 10000.0);
        validatePositiveDouble(config, path + "damage", 0.1, 100.0);
        validatePositiveDouble(config, path + "speed", 0.1, 2.0);
    }

    private void validateThemedMobs(FileConfiguration config) {
        String path = "themedMobs.";

        // Easter Chick
        validatePositiveInt(config, path + "easterChicks.spawnIntervalSeconds", 1, 3600);
        validateProbability(config, path + "easterChicks.spawnChance");
        validatePositiveInt(config, path + "easterChicks.spawnRadius", 1, 100);

        // Rainbow Sheep
        validatePositiveInt(config, path + "rainbowSheep.spawnIntervalSeconds", 1, 3600);
        validateProbability(config, path + "rainbowSheep.spawnChance");
        validatePositiveInt(config, path + "rainbowSheep.spawnRadius", 1, 100);
    }

    private void validateTimedEvents(FileConfiguration config) {
        String path = "timedEvents.";

        // Happy Hour
        validateTimeFormat(config, path + "happyHour.startTime");
        validateTimeFormat(config, path + "happyHour.endTime");

        // Night Hunt
        validateTimeFormat(config, path + "nightHunt.startTime");
        validateTimeFormat(config, path + "nightHunt.endTime");

        // Multipliers
        validatePositiveDouble(config, path + "happyHour.spawnMultiplier", 0.1, 10.0);
        validatePositiveDouble(config, path + "nightHunt.spawnRateMultiplier", 0.1, 10.0);
    }

    private void validateRegionIntegration(FileConfiguration config) {
        String path = "regionIntegration.";

        // With every default set to true, the warning appears only when integration is on and both
        // plugin flags are explicitly false.
        if (config.getBoolean(path + "enabled", true)) {
            boolean wgEnabled = config.getBoolean(path + "worldGuard.enabled", true);
            boolean gpEnabled = config.getBoolean(path + "griefPrevention.enabled", true);

            if (!wgEnabled && !gpEnabled) {
                warnings.add("Region integration is enabled but both WorldGuard and GriefPrevention are disabled");
            }
        }
    }

    private void validateParticleEffects(FileConfiguration config) {
        String path = "particleEffects.";

        validatePositiveDouble(config, path + "particleDensity", 0.1, 10.0);
        validatePositiveInt(config, path + "particleCount", 1, 100);
    }

    // Helper validation methods

    private void validatePositiveInt(FileConfiguration config, String path, int min, int max) {
        // A missing key is only a warning because the value is expected to fall back to a default
        // elsewhere; range checking is skipped for it.
        if (!config.contains(path)) {
            warnings.add("Missing config value: " + path + " (will use default)");
            return;
        }

        // A quoted number such as "5" or a decimal such as 5.5 is not an integer here, so it is
        // reported as a type error rather than converted.
        if (!config.isInt(path)) {
            errors.add(path + " must be an integer!");
            return;
        }

        int value = config.getInt(path);
        // Both bounds are inclusive: with min 1 and max 3600, a value of 3600 passes and 0 or 3601
        // fails.
        if (value < min || value > max) {
            errors.add(path + " must be between " + min + " and " + max + " (current: " + value + ")");
        }
    }

    private void validatePositiveDouble(FileConfiguration config, String path, double min, double max) {
        if (!config.contains(path)) {
            warnings.add("Missing config value: " + path + " (will use default)");
            return;
        }

        // Integers are accepted as well, because YAML reads a whole number such as 2 as an
        // integer; getDouble then widens it to 2.0.
        if (!config.isDouble(path) && !config.isInt(path)) {
            errors.add(path + " must be a number!");
            return;
        }

        double value = config.getDouble(path);
        // The bounds are inclusive, so for speed (0.1 to 2.0) a value of 2.0 passes and 2.5 is an
        // error quoting 2.5.
        if (value < min || value > max) {
            errors.add(path + " must be between " + min + " and " + max + " (current: " + value + ")");
        }
    }

    private void validateProbability(FileConfiguration config, String path) {
        if (!config.contains(path)) {
            warnings.add("Missing config value: " + path + " (will use default)");
            return;
        }

        if (!config.isDouble(path) && !config.isInt(path)) {
            errors.add(path + " must be a number!");
            return;
        }

        double value = config.getDouble(path);
        // The range is 0.0 to 1.0 inclusive: 0.25 passes, while 1.5 or -0.1 adds an error.
        if (value < 0.0 || value > 1.0) {
            errors.add(path + " must be between 0.0 and 1.0 (current: " + value + ")");
        }
    }

    private void validateTimeFormat(FileConfiguration config, String path) {
        if (!config.contains(path)) {
            warnings.add("Missing config value: " + path + " (will use default)");
            return;
        }

        String timeStr = config.getString(path);
        // The pattern needs one or two hour digits and exactly two minute digits, so "9:05" and
        // "21:30" pass the format check but "09:5" and "9.05" fail.
        if (timeStr == null || !timeStr.matches("\\d{1,2}:\\d{2}")) {
            errors.add(path + " must be in format HH:MM (current: " + timeStr + ")");
            return;
        }

        // Once the pattern has matched, the split always yields exactly two digit groups; the two
        // ranges are checked separately, so "24:60" adds two errors.
        String[] parts = timeStr.split(":");
        try {
            int hours = Integer.parseInt(parts[0]);
            int minutes = Integer.parseInt(parts[1]);

            if (hours < 0 || hours > 23) {
                errors.add(path + " hours must be between 0 and 23 (current: " + hours + ")");
            }
            if (minutes < 0 || minutes > 59) {
                errors.add(path + " minutes must be between 0 and 59 (current: " + minutes + ")");
            }
        } catch (NumberFormatException e) {
            errors.add(path + " contains invalid numbers: " + timeStr);
        }
    }

    /**
     * Get list of validation errors
     */
    public List<String> getErrors() {
        // Returns the internal list itself rather than a copy, so its contents change on the next
        // call to validate().
        return errors;
    }

    /**
     * Get list of validation warnings
     */
    public List<String> getWarnings() {
        // Also holds warnings from a run that ended with errors, even though validate() did not
        // log them in that case.
        return warnings;
    }
}
