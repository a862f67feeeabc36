/*
 * Drives the plug-in's core jobs through StandInHost. Each test writes config values into a fresh
 * temporary folder, starts the host there and checks either the console text that start, run and
 * stop return or the YAML files left in the data folder. Several tests reopen config.yml or a
 * messages file with YamlConfiguration to see what a command persisted. Others edit such a file
 * and then start or reload again to see how the plug-in reacts. try-with-resources closes most
 * hosts, while the tests that call stop() themselves check its output directly.
 */
package de.cyrevo.easter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cyrevo.easter.util.ConfigMigrator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Enable and disable, the admin commands, help and tab completion, language and feature permissions. */
class CoreJobsTest {

    /**
     * JUnit gives each test its own empty folder, so no test sees files that another one left
     * behind.
     */
    @TempDir
    Path dir;

    @Test
    void firstStartWritesItsFilesAndStopSavesAndLogsDisabled() throws Exception {
        // The host starts without a prepared config, so the plug-in has to write every default
        // file itself, and stop() is called directly so its output can be checked.
        StandInHost host = StandInHost.start(dir);
        assertTrue(host.startOutput().contains("[EasterHolidays] EasterHolidays enabled."), host.startOutput());
        // Seven files are expected: the config, both message languages and the four databases.
        for (String file : new String[] {"config.yml", "messages_en.yml", "messages_de.yml", "statistics.db",
                "achievements.db", "baskets.db", "titles.db"}) {
            assertTrue(host.dataFile(file).isFile(), file);
        }
        assertTrue(host.stop().contains("[EasterHolidays] EasterHolidays disabled."));
    }

    @Test
    void olderConfigIsMigratedKeepingTheUsersValues() throws Exception {
        File config = StandInHost.dataFile(dir, "config.yml");
        config.getParentFile().mkdirs();
        // This config has no config-version key and holds a custom spawn chance of 0.42 that the
        // migration must carry over.
        Files.writeString(config.toPath(), "active: false\nlanguage: en\neasterEggs:\n  spawnChance: 0.42\n"
            + "updateChecker:\n  enabled: false\nmetrics:\n  enabled: false\n");
        try (StandInHost host = StandInHost.start(dir)) {
            assertTrue(host.startOutput().contains("Configuration updated successfully"), host.startOutput());
            YamlConfiguration migrated = YamlConfiguration.loadConfiguration(config);
            assertEquals(0.42, migrated.getDouble("easterEggs.spawnChance"));
            assertTrue(migrated.contains("permissions.requirePermissionFor.trail", true));
            assertTrue(migrated.contains("config-version", true));
            // The migration leaves the old file next to the new one as config.yml.backup.
            assertTrue(host.dataFile("config.yml.backup").isFile());
        }
    }

    @Test
    void commentKeepingMigrationReportsOnlyTheSectionItInserts() throws Exception {
        StandInHost.config(dir);
        try (StandInHost host = StandInHost.start(dir)) {
            ConfigMigrator migrator = new ConfigMigrator((EasterHolidays) host.console().getPlugin());
            Path config = host.dataFile("config.yml").toPath();
            // lacks other sections, not the permissions: nothing is inserted, so nothing is reported as migrated
            Files.writeString(config, "language: en\npermissions:\n  requirePermissionFor:\n    trail: false\n");
            // migrateWithComments answers whether it inserted something, and here it answers false
            // because the permissions section it would add is already present.
            assertFalse(migrator.migrateWithComments());
            // The same file now lacks the permissions section, so the call inserts it and returns
            // true.
            Files.writeString(config, "language: en\n# Update Checker\nupdateChecker:\n  enabled: false\n");
            assertTrue(migrator.migrateWithComments());
            assertTrue(YamlConfiguration.loadConfiguration(config.toFile()).contains("permissions.requirePermissionFor.trail"));
        }
    }

    @Test
    void invalidValueIsReportedByTheValidator() throws Exception {
        // A spawn chance of 2 is written so that the start output has to name the offending path.
        StandInHost.config(dir, "easterEggs.spawnChance", 2);
        try (StandInHost host = StandInHost.start(dir)) {
            assertTrue(host.startOutput().contains("easterEggs.spawnChance"), host.startOutput());
            assertTrue(host.startOutput().contains("Configuration validation failed"));
        }
    }

    @Test
    void deletedMessageKeyIsMergedBackOnTheNextStart() throws Exception {
        StandInHost.config(dir);
        // The first start writes messages_en.yml, and stopping right away leaves the file on disk
        // to be edited.
        StandInHost.start(dir).stop();
        File messages = StandInHost.dataFile(dir, "messages_en.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(messages);
        // Setting a key to null removes it from the YAML before saving.
        yaml.set("command.activated", null);
        yaml.save(messages);
        try (StandInHost host = StandInHost.start(dir)) {
            // Exactly the one removed key is added back, so the command that needs it answers
            // again.
            assertTrue(host.startOutput().contains("Added 1 missing message key(s) to messages_en.yml"), host.startOutput());
            assertTrue(host.run("easter on").contains("Easter mode activated."));
        }
    }

    @Test
    void germanAnswersAndFallsBackToEnglishForAMissingKey() throws Exception {
        StandInHost.config(dir, "language", "de");
        try (StandInHost host = StandInHost.start(dir)) {
            assertTrue(host.run("easter on").contains("Oster-Modus aktiviert. Frohe Ostern!"));
            File messages = host.dataFile("messages_de.yml");
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(messages);
            yaml.set("command.deactivated", null);
            yaml.save(messages);
            // Reload rereads messages_de.yml, which now lacks command.deactivated, so the next
            // answer comes in English.
            host.run("easter reload");
            assertTrue(host.run("easter off").contains("Easter mode deactivated."));
        }
    }

    @Test
    void onOffPersistActiveAndNeedTheAdminPermission() throws Exception {
        StandInHost.config(dir);
        try (StandInHost host = StandInHost.start(dir)) {
            host.run("join Bob");
            // The prefix "Bob <-" marks text sent to Bob; without the admin permission he is
            // refused.
            assertTrue(host.run("as Bob easter on").contains("Bob <- You do not have permission to do that."));
            assertTrue(host.run("easter status").contains("Status: INACTIVE"));
            assertTrue(host.run("easter on").contains("Easter mode activated."));
            // Switching on is written back to config.yml as active: true, and switching off below
            // resets it.
            assertTrue(YamlConfiguration.loadConfiguration(host.dataFile("config.yml")).getBoolean("active"));
            assertTrue(host.run("easter status").contains("Status: ACTIVE"));
            assertTrue(host.run("easter debug").contains("Debug mode enabled."));
            assertTrue(host.run("easter reload").contains("EasterHolidays reloaded."));
            assertTrue(host.run("easter cleanup").contains("Cleanup done"));
            assertTrue(host.run("easter off").contains("Easter mode deactivated."));
            assertFalse(YamlConfiguration.loadConfiguration(host.dataFile("config.yml")).getBoolean("active"));
        }
    }

    @Test
    void helpAndTabCompletionFollowPermissionAndActiveState() throws Exception {
        StandInHost.config(dir);
        try (StandInHost host = StandInHost.start(dir)) {
            // run takes several lines at once; Alice is made operator and Bob stays a plain
            // player.
            host.run("join Alice", "op Alice", "join Bob");
            // The trailing space asks for completions of the argument after easter.
            String adminTab = host.run("tab Alice easter ");
            String playerTab = host.run("tab Bob easter ");
            assertTrue(adminTab.contains("reload") && adminTab.contains("status"), adminTab);
            assertFalse(playerTab.contains("reload"), playerTab);
            assertFalse(playerTab.contains("trail"), playerTab);
            assertTrue(host.run("as Alice easter help").contains("Admin commands"));
            assertFalse(host.run("as Bob easter help").contains("Admin commands"));
            // Game subcommands such as trail and boss are offered only once Easter mode is on.
            host.run("easter on");
            assertTrue(host.run("tab Bob easter ").contains("trail"));
            assertTrue(host.run("tab Alice easter ").contains("boss"));
        }
    }

    @Test
    void featurePermissionIsOnlyRequiredWhereConfigured() throws Exception {
        // With the default permission settings the launcher needs a feature permission, so the
        // plain player is refused.
        StandInHost.config(dir, "active", true);
        try (StandInHost host = StandInHost.start(dir)) {
            host.run("join Bob");
            assertTrue(host.run("as Bob easter launcher").contains("Bob <- You do not have permission to do that."));
            host.run("easter reload");
        }
        // This is written after the first host has closed, so the second start reads the launcher
        // as open to every player.
        StandInHost.config(dir, "permissions.requirePermissionFor.launcher", false);
        try (StandInHost host = StandInHost.start(dir)) {
            host.run("join Bob");
            assertTrue(host.run("as Bob easter launcher").contains("egg launcher(s)!"));
        }
    }
}
