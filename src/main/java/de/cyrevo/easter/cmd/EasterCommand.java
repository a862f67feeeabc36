/*
 * Dispatches the plugin's root command and supplies its tab completion. onCommand lowercases the
 * first argument and first tries a switch of subcommands that work whatever the plugin's state:
 * on/off, reload, cleanup, debug, status, stats, leaderboard, help and database repair. Only when
 * the plugin reports itself active does it fall through to a second switch of gameplay
 * subcommands. Most handlers check either a permission node directly or the permission manager's
 * feature check, then forward to a manager fetched from the plugin and reply with keyed messages
 * from the language manager. Handlers that edit settings write to the plugin config and save it at
 * once, and the database repair handlers open SQLite files in the data folder directly over JDBC.
 */
package de.cyrevo.easter.cmd;

import de.cyrevo.easter.EasterHolidays;
import de.cyrevo.easter.manager.EasterTitleManager;
import de.cyrevo.easter.manager.StatisticsManager;
import de.cyrevo.easter.model.EggType;
import de.cyrevo.easter.util.LanguageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Registered as both executor and tab completer for the same command. It keeps no per-player state
 * of its own, so every piece of state it reads or changes lives in the plugin, its config or one
 * of its managers.
 */
public class EasterCommand implements CommandExecutor, TabCompleter {
    
    /**
     * Source of every manager, the config and the active flag. Handlers look up each manager
     * through it at call time rather than caching it, so they always act on whatever instance the
     * plugin currently holds.
     */
    private final EasterHolidays plugin;
    /**
     * Captured once in the constructor, so the language manager must already exist when this
     * command is built. Every reply passes a message key, and sometimes format arguments, to
     * getMessage.
     */
    private final LanguageManager lang;
    
    public EasterCommand(EasterHolidays plugin) {
        this.plugin = plugin;
        this.lang = plugin.getLanguageManager();
    }
    
    /**
     * Always returns true, so the server never prints the command's usage text from the plugin
     * description. Every misuse is answered by a handler's own message or by the help listing
     * instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare command with no subcommand shows the help listing rather than an error.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }
        
        // Lowercasing makes only the first word case-insensitive. Later arguments reach the
        // handlers unchanged, and each handler normalizes them itself, for example with
        // toLowerCase or toUpperCase.
        String subCommand = args[0].toLowerCase();
        
        // Commands available regardless of active state
        switch (subCommand) {
            // Each case in this first switch returns, so a matched word never reaches the active
            // check below and these commands also work while the gameplay features are switched
            // off.
            case "on":
                handleOn(sender);
                return true;
            case "off":
                handleOff(sender);
                return true;
            case "reload":
                handleReload(sender);
                return true;
            case "cleanup":
                handleCleanup(sender);
                return true;
            case "debug":
                handleDebug(sender);
                return true;
            case "status":
                handleStatus(sender);
                return true;

            // stats and leaderboard only read stored statistics, which is why they sit in the
            // state-independent group.
            case "stats":
                handleStats(sender, args);
                return true;
            case "leaderboard":
            case "lb":
            case "top":
                handleLeaderboard(sender, args);
                return true;
            case "help":
                sendHelp(sender);
                return true;
            case "dbrepair":
            case "repairdb":
                handleDbRepair(sender, args);
                return true;
        }
        
        // Remaining commands (only when active)
        if (!plugin.isActive()) {
            // Any word not matched above, including a misspelled one, is refused here while
            // inactive. A typo made while inactive therefore gets the disabled notice rather than
            // the unknown-subcommand reply.
            sender.sendMessage(lang.getMessage("general.mode-disabled"));
            sender.sendMessage(lang.getMessage("general.use-easter-on"));
            return true;
        }
        
        // Reached only when the plugin is active. Aliases share a case, so for example hoppad and
        // pad, or music and jukebox, run the same handler.
        switch (subCommand) {
            case "trail":
                handleTrail(sender);
                break;
            case "event":
                handleEvent(sender, args);
                break;
            case "boss":
                handleBoss(sender, args);
                break;
            case "killboss":
                handleKillBoss(sender);
                break;
            case "challenge":
                handleChallenge(sender, args);
                break;
            case "quest":
                handleQuest(sender);
                break;
            case "basket":
                handleBasket(sender);
                break;
            case "launcher":
                handleLauncher(sender, args);
                break;
            case "hoppad":
            case "pad":
                handleHopPad(sender);
                break;
            case "title":
                handleTitle(sender, args);
                break;
            case "music":
            case "jukebox":
                handleMusic(sender, args);
                break;
            case "spawnegg":
            case "egg":
                handleSpawnEgg(sender, args);
                break;
            case "giveloot":
            case "loot":
                handleGiveLoot(sender, args);
                break;
            case "drops":
                handleDrops(sender, args);
                break;
            case "pack":
            case "resourcepack":
            case "texturepack":
                handleResourcePack(sender);
                break;
            default:
                // An unknown word while active echoes the word back and then prints the help
                // listing, which is itself filtered by permission and active state.
                sender.sendMessage(lang.getMessage("command.unknown-subcommand", subCommand));
                sendHelp(sender);
                break;
        }
        
        return true;
    }
    
    /**
     * Guarded by easter.admin. It refuses when the plugin is already active, so this path never
     * calls startFeatures a second time while the features are running.
     */
    private void handleOn(CommandSender sender) {
        if (!sender.hasPermission("easter.admin")) {
            sender.sendMessage(lang.getMessage("command.no-permission"));
            return;
        }
        
        if (plugin.isActive()) {
            sender.sendMessage(lang.getMessage("command.already-active"));
            return;
        }
        
        // The flag is set and the config saved before startFeatures runs, so the chosen state is
        // already in the config file when the features start and is kept across restarts.
        plugin.getConfig().set("active", true);
        plugin.saveConfig();
        plugin.startFeatures();
        
        sender.sendMessage(lang.getMessage("command.activated"));
    }
    
    private void handleOff(CommandSender sender) {
        if (!sender.hasPermission("easter.admin")) {
            sender.sendMessage(lang.getMessage("command.no-permission"));
            return;
        }
        
        if (!plugin.isActive()) {
            sender.sendMessage(lang.getMessage("command.already-inactive"));
            return;
        }
        
        // Mirrors handleOn: the flag is persisted as false and saved, then stopFeatures runs, and
        // a second off while inactive is refused before anything is written.
        plugin.getConfig().set("active", false);
        plugin.saveConfig();
        plugin.stopFeatures();
        
        sender.sendMessage(lang.getMessage("command.deactivated"));
    }
    
    /**
     * Needs easter.status, not admin. The header, status, language and world lines are always
     * shown, and the per-feature flags only while the plugin is active.
     */
    private void handleStatus(CommandSender sender) {
        if (!sender.hasPermission("easter.status")) {
            sender.sendMessage(lang.getMessage("command.no-permission"));
            return;
        }
        
        boolean active = plugin.isActive();
        String status = active ? ChatColor.GREEN + "ACTIVE" : ChatColor.RED + "INACTIVE";
        sender.sendMessage(lang.getMessage("status.header"));
        sender.sendMessage(lang.getMessage("status.status-label", status));
        sender.sendMessage(lang.getMessage("status.language-label", lang.getCurrentLanguage()));

        java.util.List<String> easterWorlds = plugin.getEasterWorlds();
        // The configured world names are joined with commas, so an empty list prints an empty
        // world label.
        String worldsList = String.join(", ", easterWorlds);
        sender.sendMessage(lang.getMessage("status.world-label", worldsList));

        if (active) {
            // The three feature lines are read straight from the config, so they show the stored
            // settings whether or not any matching manager is currently running.
            sender.sendMessage(lang.getMessage("status.eggs-enabled", plugin.getConfig().getBoolean("easterEggs.enabled")));
            sender.sendMessage(lang.getMessage("status.bunnies-enabled", plugin.getConfig().getBoolean("easterBunny.enabled")));
            sender.sendMessage(lang.getMessage("status.music-enabled", plugin.getConfig().getBoolean("music.enabled")));
        }
    }
    
    /**
     * Admin-only. reloadAll runs before the confirmation is sent, so the message only appears once
     * the reload call has returned.
     */
    private void handleReload(CommandSender sender) {
        if (!sender.hasPermission("easter.admin")) {
            sender.sendMessage(lang.getMessage("command.no-permission"));
            return;
        }
        
        plugin.reloadAll();
        sender.sendMessage(lang.getMessage("command.reloaded"));
    }
    
    /**
     * Uses two permission layers. /easter stats on its own needs easter.stats and a player sender.
     * /easter stats Name also needs easter.stats.others and works from the console. A console
     * sender without a name gets the player-only reply.
     */
    private void handleStats(CommandSender sender, String[] args) {
        if (!sender.hasPermission("easter.stats")) {
            sender.sendMessage(lang.getMessage("command.no-permission"));
            return;
        }
        
        Player target;
        if (args.length > 1) {
            if (!sender.hasPermission("easter.stats.others")) {
                sender.sendMessage(lang.getMessage("command.no-permission"));
                return;
            }
            
            // The server lookup only finds online players, so asking for the stats of someone who
            // is offline reports player-not-found even if stats are stored for them.
            target = plugin.getServer().getPlayer(args[1]);
            if (target == null) {
                sender.sendMessage(lang.getMessage("command.player-not-found", args[1]));
                return;
            }
        } else {
            if (!(sender instanceof Player)) {
                sender.sendMessage(lang.getMessage("command.player-only"));
                return;
            }
            target = (Player) sender;
        }
        
        // Stats are loaded by UUID with the current name passed along. A null result means nothing
        // could be loaded, and the handler stops before printing any stat lines.
        StatisticsManager.PlayerStats stats = plugin.getStatisticsManager()
            .loadPlayerStats(target.getUniqueId(), target.getName());
        if (stats == null) {
            sender.sendMessage(lang.getMessage("stats.no-stats"));
            return;
        }
        
        sender.sendMessage(lang.getMessage("stats.header", target.getName()));
        sender.sendMessage(lang.getMessage("stats.eggs-found", stats.eggsFound));
        sender.sendMessage(lang.getMessage("stats.bunnies-caught", stats.bunniesCaught));
        sender.sendMessage(lang.getMessage("stats.total-score", stats.getTotalScore()));
        
        // The rank comes from the egg ranking even though the total score is shown above it. A
        // value of zero or below is treated as unranked and the rank line is left out.
        int rank = plugin.getStatisticsManager().getPlayerRankByEggs(target.getUniqueId());
        if (rank > 0) {
            sender.sendMessage(lang.getMessage("stats.rank", "#" + rank));
        }
    }
    
    /**
     * Needs easter.leaderboard. The optional second word picks the ranking, and any word other
     * than bunnies, including a typo such as bunny, falls back to the egg ranking.
     */
    private void handleLeaderboard(CommandSender sender, String[] args) {
        if (!sender.hasPermission("easter.leaderboard")) {
            sender.sendMessage(lang.getMessage("command.no-permission"));
            return;
        }
        
        String type = args.length > 1 ? args[1].toLowerCase() : "eggs";
        // The list length is fixed at ten and cannot be changed by an argument.
        int limit = 10;
        
        java.util.List<StatisticsManager.PlayerStats> topPlayers;
        
        if (type.equals("bunnies")) {
            topPlayers = plugin.getStatisticsManager().getTopPlayersByBunnies(limit);
            sender.sendMessage(lang.getMessage("leaderboard.top-bunny"));
        } else {
            topPlayers = plugin.getStatisticsManager().getTopPlayersByEggs(limit);
            sender.sendMessage(lang.getMessage("leaderboard.top-eggs"));
        }
        
        // An empty result prints the shared no-stats message after the header, so the sender still
        // sees which ranking was asked for.
        if (topPlayers.isEmpty()) {
            sender.sendMessage(lang.getMessage("stats.no-stats"));
            return;
        }
        
        // Positions are numbered from the list order as i + 1, so the first entry returned by the
        // statistics manager is shown as #1 and the list is expected to come back already sorted.
        for (int i = 0; i < topPlayers.size(); i++) {
            StatisticsManager.PlayerStats stats = topPlayers.get(i);
            String position = ChatColor.YELLOW + "#" + (i + 1) + " ";
            String name = ChatColor.WHITE + stats.playerName + ChatColor.GRAY + " - ";
            
            if (type.equals("bunnies")) {
                sender.sendMessage(position + name + ChatColor.AQUA + stats.bunniesCaught + " bunnies");
            } else {
                sender.sendMessage(position + name + ChatColor.GREEN + stats.eggsFound + " eggs");
            }
        }
    }
    
    /**
     * Player-only, because the trail belongs to the sending player. The player check comes before
     * the feature permission, so the console gets the player-only reply whatever its permissions
     * are.
     */
    private void handleTrail(CommandSender sender) {
        if (sender instanceof Player) {
            Player player = (Player) sender;
            
            // Check feature permission
            if (!plugin.getPermissionManager().hasFeaturePermission(sender, "trail")) {
                plugin.getPermissionManager().sendNoPermissionMessage(sender, "trail");
                return;
            }
            
            // toggleTrail returns the new state, and that value alone decides which message is
            // sent, so no separate lookup of the current state is needed.
            boolean enabled = plugin.getRainbowTrailManager().toggleTrail(player);
            
            if (enabled) {
                sender.sendMessage(lang.getMessage("command.trail-enabled"));
            } else {
                sender.sendMessage(lang.getMessage("command.trail-disabled"));
            }
        } else {
            sender.sendMessage(lang.getMessage("command.player-only"));
        }
    }
    
    /**
     * The feature permission is checked before the usage hint, so a sender without it never learns
     * the accepted event names. The command also works from the console because no event needs a
     * player location.
     */
    private void handleEvent(CommandSender sender, String[] args) {
        // Check feature permission
        if (!plugin.getPermissionManager().hasFeaturePermission(sender, "event")) {
            plugin.getPermissionManager().sendNoPermissionMessage(sender, "event");
            return;
        }
        
        if (args.length < 2) {
            sender.sendMessage(lang.getMessage("general.event-usage"));
            return;
        }
        
        // Each event accepts hyphenated, joined and short aliases, for example egg-wave and
        // eggwave, or rainbow-trail, rainbowtrail and rainbow.
        String eventType = args[1].toLowerCase();
        
        switch (eventType) {
            case "egg-wave":
            case "eggwave":
                plugin.getEventManager().startEggWave();
                sender.sendMessage(lang.getMessage("command.event-started", "Egg Wave"));
                break;
                
            case "bunny-parade":
            case "bunnyparade":
            case "parade":
                plugin.getEventManager().startBunnyParade();
                sender.sendMessage(lang.getMessage("command.event-started", "Bunny Parade"));
                break;
                
            case "rainbow-trail":
            case "rainbowtrail":
            case "rainbow":
                // The optional third word overrides the duration. A non-numeric value such as abc
                // is ignored silently and 300 is kept, while a number is passed on exactly as
                // typed without any range check here.
                int duration = 300; // default duration
                if (args.length > 2) {
                    try {
                        duration = Integer.parseInt(args[2]);
                    } catch (NumberFormatException ignored) {}
                }
                plugin.getEventManager().startRainbowTrailEvent(duration);
                sender.sendMessage(lang.getMessage("command.event-started", "Rainbow Trail"));
                break;
                
            // stop and end stop every running event at once; no single event can be stopped on its
            // own.
            case "stop":
            case "end":
                plugin.getEventManager().stopAllEvents();
                sender.sendMessage(lang.getMessage("general.event-stopped"));
                break;
                
            default:
                sender.sendMessage(lang.getMessage("general.event-unknown", eventType));
                break;
        }
    }
    
    /**
     * Admin-only and allowed while inactive. It asks seven managers in turn to clean up what they
     * have spawned, and confirms only after every call has returned, so an exception in one call
     * stops the rest.
     */
    private void handleCleanup(CommandSender sender) {
        if (!sender.hasPermission("easter.admin")) {
            sender.sendMessage(lang.getMessage("command.no-permission"));
            return;
        }
        
        plugin.getEasterEggManager().cleanup();
        plugin.getEasterBunnyManager().cleanup();
        plugin.getThemedMobManager().cleanup();
        plugin.getCarrotGardenManager().cleanup();
        plugin.getEasterBossManager().cleanup();
        plugin.getBunnyHopChallengeManager().cleanup();
        plugin.getBunnyHopPadManager().cleanup();
        
        sender.sendMessage(lang.getMessage("command.cleanup-complete"));
    }
    
    /**
     * Flips the debug flag held by the plugin. Only the switch to on prints the world diagnostics,
     * and switching off just confirms.
     */
    private void handleDebug(CommandSender sender) {
        if (!sender.hasPermission("easter.admin")) {
            sender.sendMessage(lang.getMessage("command.no-permission"));
            return;
        }

        boolean newState = !plugin.isDebugMode();
        plugin.setDebugMode(newState);

        if (newState) {
            sender.sendMessage(lang.getMessage("debug.enabled"));
            // The literal strings here use section-sign formatting codes inline instead of
            // language keys, so this output is the same in every language.
            sender.sendMessage("§6=== EASTER WORLDS DEBUG INFO ===");

            java.util.List<String> easterWorlds = plugin.getEasterWorlds();
            sender.sendMessage("§eConfigured Easter worlds: §f" + easterWorlds);
            sender.sendMessage("§eTotal configured: §f" + easterWorlds.size());

            // Check if each configured world is loaded
            for (String worldName : easterWorlds) {
                // A configured name with no loaded world is flagged as not loaded, which tells a
                // configured world apart from one the server actually has.
                World world = Bukkit.getWorld(worldName);
                if (world != null) {
                    sender.sendMessage("§a✓ World '" + worldName + "' §7- §aFOUND");
                } else {
                    sender.sendMessage("§c✗ World '" + worldName + "' §7- §cNOT LOADED!");
                }
            }

            // Show all worlds
            sender.sendMessage("§eAll loaded worlds:");
            // Every loaded world is listed and tagged by isEasterWorld, so worlds that are loaded
            // but not configured also show up as normal.
            for (World world : Bukkit.getWorlds()) {
                boolean isEaster = plugin.isEasterWorld(world.getName());
                String status = isEaster ? "§a[EASTER]" : "§7[NORMAL]";
                sender.sendMessage("  §7- §f" + world.getName() + " " + status);
            }

            sender.sendMessage("§ePlayer tracking status:");
            for (Player player : Bukkit.getOnlinePlayers()) {
                // A player counts as tracked purely by whether their current world is an Easter
                // world, using the same isEasterWorld check as above.
                boolean inEasterWorld = plugin.isEasterWorld(player.getWorld().getName());
                String status = inEasterWorld ? "§a[TRACKED]" : "§7[NOT TRACKED]";
                sender.sendMessage("  §7- §f" + player.getName() + " in " + player.getWorld().getName() + " " + status);
            }
            sender.sendMessage("§6================================");
        } else {
            sender.sendMessage(lang.getMessage("debug.disabled"));
        }
    }
    
    /**
     * Admin-only and allowed while inactive. Without an operation it prints usage plus one line
     * each for check, fix and backup. Each operation then visits statistics.db, baskets.db and
     * titles.db in that order.
     */
    private void handleDbRepair(CommandSender sender, String[] args) {
        if (!sender.hasPermission("easter.admin")) {
            sender.sendMessage(lang.getMessage("command.no-permission"));
            return;
        }
        
        if (args.length < 2) {
            sender.sendMessage(lang.getMessage("repair.usage"));
            sender.sendMessage(lang.getMessage("repair.check-desc"));
            sender.sendMessage(lang.getMessage("repair.fix-desc"));
            sender.sendMessage(lang.getMessage("repair.backup-desc"));
            return;
        }
        
        String operation = args[1].toLowerCase();
        
        switch (operation) {
            case "check":
                sender.sendMessage(lang.getMessage("repair.checking"));
                // checkDatabaseIntegrity returns only 0 or 1, so the total and the count of
                // databases with errors always come out equal. For example, failing statistics and
                // titles gives 2 and 2.
                int statErrors = checkDatabaseIntegrity(sender, "statistics.db");
                int basketErrors = checkDatabaseIntegrity(sender, "baskets.db");
                int titleErrors = checkDatabaseIntegrity(sender, "titles.db");
                int totalErrors = statErrors + basketErrors + titleErrors;
                int dbsWithErrors = (statErrors > 0 ? 1 : 0) + (basketErrors > 0 ? 1 : 0) + (titleErrors > 0 ? 1 : 0);
                if (totalErrors == 0) {
                    sender.sendMessage(lang.getMessage("repair.all-ok"));
                } else {
                    sender.sendMessage(lang.getMessage("repair.found-errors", totalErrors, dbsWithErrors));
                    sender.sendMessage(lang.getMessage("repair.run-fix"));
                }
                break;

            case "fix":
                sender.sendMessage(lang.getMessage("repair.repairing"));
                boolean success = true;

                // All three repairs run even after one fails, because each call stands on its own.
                // reloadAll only runs when all three report success, so the plugin is not reloaded
                // over a database that failed to repair.
                if (!repairDatabase(sender, "statistics.db")) {
                    success = false;
                }
                if (!repairDatabase(sender, "baskets.db")) {
                    success = false;
                }
                if (!repairDatabase(sender, "titles.db")) {
                    success = false;
                }

                if (success) {
                    sender.sendMessage(lang.getMessage("repair.repair-complete"));
                    sender.sendMessage(lang.getMessage("repair.reloading"));
                    plugin.reloadAll();
                } else {
                    sender.sendMessage(lang.getMessage("repair.repair-failed"));
                }
                break;

            case "backup":
                sender.sendMessage(lang.getMessage("repair.backing-up"));
                boolean backupSuccess = true;
                // As with fix, every database is backed up even if an earlier copy failed. A
                // missing file counts as success, so the overall result only turns false on an
                // exception.
                if (!backupDatabase(sender, "statistics.db")) {
                    backupSuccess = false;
                }
                if (!backupDatabase(sender, "baskets.db")) {
                    backupSuccess = false;
                }
                if (!backupDatabase(sender, "titles.db")) {
                    backupSuccess = false;
                }
                if (backupSuccess) {
                    sender.sendMessage(lang.getMessage("repair.backup-complete"));
                } else {
                    sender.sendMessage(lang.getMessage("repair.backup-failed"));
                }
                break;

            default:
                sender.sendMessage(lang.getMessage("repair.unknown-operation", operation));
                break;
        }
    }

    /**
     * Check integrity of a SQLite database
     * @return Number of integrity errors found (0 = OK)
     */
    private int checkDatabaseIntegrity(CommandSender sender, String dbName) {
        // A missing file prints a not-found notice and counts as OK. The exists check matters
        // because opening a SQLite connection to a path that does not exist creates a new, empty
        // database file there.
        try {
            java.io.File dbFile = new java.io.File(plugin.getDataFolder(), dbName);
            if (!dbFile.exists()) {
                sender.sendMessage(lang.getMessage("repair.not-found", dbName));
                return 0;
            }

            // The connection goes through DriverManager with a jdbc:sqlite URL built from the
            // absolute path, which needs a SQLite JDBC driver on the classpath. Without one,
            // getConnection throws and the catch below counts it as an error.
            String url = "jdbc:sqlite:" + dbFile.getAbsolutePath();

            try (java.sql.Connection conn = java.sql.DriverManager.getConnection(url);
                 java.sql.Statement stmt = conn.createStatement()) {

                // Run integrity check
                java.sql.ResultSet rs = stmt.executeQuery("PRAGMA integrity_check");

                // When the database has no problems, SQLite's integrity_check returns a single row
                // holding ok. Otherwise its rows describe the problems, and only the first row is
                // reported here.
                if (rs.next()) {
                    String result = rs.getString(1);

                    if ("ok".equalsIgnoreCase(result)) {
                        sender.sendMessage(lang.getMessage("repair.db-ok", dbName));
                        return 0;
                    } else {
                        sender.sendMessage(lang.getMessage("repair.db-error", dbName, result));
                        return 1;
                    }
                }
            }

            return 0;

        } catch (Exception e) {
            sender.sendMessage(lang.getMessage("repair.db-error", dbName, e.getMessage()));
            return 1;
        }
    }

    /**
     * Repair a SQLite database
     * @return true if repair was successful
     */
    private boolean repairDatabase(CommandSender sender, String dbName) {
        // Uses the same file resolution and missing-file rule as the integrity check, but here a
        // missing file is reported as a successful repair, so fix still reloads the plugin when a
        // database is absent.
        try {
            java.io.File dbFile = new java.io.File(plugin.getDataFolder(), dbName);
            if (!dbFile.exists()) {
                sender.sendMessage(lang.getMessage("repair.not-found", dbName));
                return true; // Not an error if file doesn't exist
            }

            String url = "jdbc:sqlite:" + dbFile.getAbsolutePath();

            try (java.sql.Connection conn = java.sql.DriverManager.getConnection(url);
                 java.sql.Statement stmt = conn.createStatement()) {

                // Run integrity check first
                stmt.execute("PRAGMA integrity_check");

                // Rebuild database
                stmt.execute("VACUUM");

                // Rebuild indexes
                stmt.execute("REINDEX");

                // Reached only if every statement ran without throwing. VACUUM rewrites the whole
                // database into a new file and fails when another connection holds a lock or a
                // transaction is open; such a failure goes to the catch below.
                sender.sendMessage(lang.getMessage("repair.db-repaired", dbName));
                return true;
            }

        } catch (Exception e) {
            // A failure is shown to the sender, logged as severe with its stack trace, and
            // returned as false, which makes fix report failure and skip the reload.
            sender.sendMessage(lang.getMessage("repair.db-error", dbName, e.getMessage()));
            plugin.getLogger().severe("Database repair error: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Create a backup of a database
     * @return true if backup was successful
     */
    private boolean backupDatabase(CommandSender sender, String dbName) {
        // A missing file is skipped as a success. Otherwise the copy is named after the database,
        // with .backup_ and a timestamp added, and placed in the same data folder.
        try {
            java.io.File dbFile = new java.io.File(plugin.getDataFolder(), dbName);
            if (!dbFile.exists()) {
                sender.sendMessage(lang.getMessage("repair.not-found", dbName));
                return true; // Not an error if file doesn't exist
            }

            // Create backup with timestamp
            String timestamp = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss").format(new java.util.Date());
            // The timestamp has one-second resolution. Files.copy is called without a replace
            // option, so a second backup in the same second finds the target already there and
            // throws, which ends up in the catch as a failed backup.
            java.io.File backupFile = new java.io.File(plugin.getDataFolder(),
                dbName + ".backup_" + timestamp);

            // Write the WAL into the main file first, so the copy holds everything written so far
            try (java.sql.Connection conn = java.sql.DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
                 java.sql.Statement stmt = conn.createStatement()) {
                // On a database not in WAL mode the checkpoint does nothing. Try-with-resources
                // closes the connection before the copy starts, so this handler holds no SQLite
                // connection to the file while it is copied.
                stmt.execute("PRAGMA wal_checkpoint(TRUNCATE)");
            }

            // Copy file
            java.nio.file.Files.copy(dbFile.toPath(), backupFile.toPath());
            // The sender is told the name of the backup file only, not its full path, and the copy
            // sits in the plugin's data folder next to the database.
            sender.sendMessage(lang.getMessage("repair.db-backed-up", dbName, backupFile.getName()));
            return true;

        } catch (Exception e) {
            sender.sendMessage(lang.getMessage("repair.db-error", dbName, e.getMessage()));
            plugin.getLogger().severe("Database backup error: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * The feature permission is checked before the player check, so a console sender with the
     * permission still gets the player-only reply. The boss spawns at the sender's own location.
     */
    private void handleBoss(CommandSender sender, String[] args) {
        // Check feature permission
        if (!plugin.getPermissionManager().hasFeaturePermission(sender, "boss")) {
            plugin.getPermissionManager().sendNoPermissionMessage(sender, "boss");
            return;
        }
        
        if (sender instanceof Player) {
            Player player = (Player) sender;
            plugin.getEasterBossManager().spawnBoss(player.getLocation());
            sender.sendMessage(lang.getMessage("general.boss-spawned"));
        } else {
            sender.sendMessage(lang.getMessage("command.player-only"));
        }
    }
    
    /**
     * Removes the boss through the same boss-manager cleanup that the cleanup command uses. It
     * shares the boss feature permission and, unlike spawning, works from the console.
     */
    private void handleKillBoss(CommandSender sender) {
        // Check feature permission
        if (!plugin.getPermissionManager().hasFeaturePermission(sender, "boss")) {
            plugin.getPermissionManager().sendNoPermissionMessage(sender, "boss");
            return;
        }
        
        plugin.getEasterBossManager().cleanup();
        sender.sendMessage(lang.getMessage("general.boss-removed"));
    }
    
    /**
     * Player-only. The player check comes before the feature permission, and the manager sends its
     * own start and end feedback, since no message is sent from here.
     */
    private void handleChallenge(CommandSender sender, String[] args) {
        if (sender instanceof Player) {
            Player player = (Player) sender;
            
            // Check feature permission
            if (!plugin.getPermissionManager().hasFeaturePermission(sender, "challenge")) {
                plugin.getPermissionManager().sendNoPermissionMessage(sender, "challenge");
                return;
            }
            
            // Without a second word the action defaults to toggle, and any unrecognized word such
            // as foo lands in the default branch, so it toggles too.
            String action = args.length > 1 ? args[1].toLowerCase() : "toggle";
            
            switch (action) {
                case "start":
                    plugin.getBunnyHopChallengeManager().startChallenge(player);
                    break;
                    
                case "stop":
                case "end":
                case "quit":
                    // Every exit from here passes false as the second argument, the same value the
                    // toggle branch passes when it ends a challenge.
                    plugin.getBunnyHopChallengeManager().endChallenge(player, false);
                    break;
                    
                default:
                    // Toggle
                    if (plugin.getBunnyHopChallengeManager().isInChallenge(player)) {
                        plugin.getBunnyHopChallengeManager().endChallenge(player, false);
                    } else {
                        plugin.getBunnyHopChallengeManager().startChallenge(player);
                    }
                    break;
            }
        } else {
            sender.sendMessage(lang.getMessage("command.player-only"));
        }
    }
    
    /**
     * Gated by the plain easter.quest node rather than the feature check. The progress display
     * itself is left entirely to the daily quest manager.
     */
    private void handleQuest(CommandSender sender) {
        if (sender instanceof Player) {
            Player player = (Player) sender;
            
            if (!sender.hasPermission("easter.quest")) {
                sender.sendMessage(lang.getMessage("command.no-permission"));
                return;
            }
            
            plugin.getDailyQuestManager().showProgress(player);
        } else {
            sender.sendMessage(lang.getMessage("command.player-only"));
        }
    }
    
    /**
     * Gated by easter.basket. Opening and filling the basket view is done by the basket manager,
     * and this handler only checks the sender and permission.
     */
    private void handleBasket(CommandSender sender) {
        if (sender instanceof Player) {
            Player player = (Player) sender;
            
            if (!sender.hasPermission("easter.basket")) {
                sender.sendMessage(lang.getMessage("command.no-permission"));
                return;
            }
            
            plugin.getEasterBasketManager().openBasket(player);
        } else {
            sender.sendMessage(lang.getMessage("command.player-only"));
        }
    }
    
    /**
     * Player-only and gated by the launcher feature permission. The second word either toggles
     * infinite ammo or sets how many launchers to give.
     */
    private void handleLauncher(CommandSender sender, String[] args) {
        if (sender instanceof Player) {
            Player player = (Player) sender;

            // Check feature permission
            if (!plugin.getPermissionManager().hasFeaturePermission(sender, "launcher")) {
                plugin.getPermissionManager().sendNoPermissionMessage(sender, "launcher");
                return;
            }

            // Toggle infinite ammo (requires easter.admin.launcher.infinite)
            if (args.length > 1 && args[1].equalsIgnoreCase("infinite")) {
                // Infinite ammo needs a further node on top of the feature permission, and the
                // check is made on the player.
                if (!player.hasPermission("easter.admin.launcher.infinite")) {
                    sender.sendMessage(lang.getMessage("command.no-permission"));
                    return;
                }

                // The state is toggled and then read back, so the message reflects what the
                // manager actually holds after the toggle.
                plugin.getEasterEggLauncherManager().toggleInfiniteAmmo(player);
                boolean infiniteAmmo = plugin.getEasterEggLauncherManager().getInfiniteAmmoState(player);
                if (infiniteAmmo) {
                    sender.sendMessage("§aInfinite ammo enabled! §7You will not consume ammo when shooting.");
                } else {
                    sender.sendMessage("§cInfinite ammo disabled! §7You will consume ammo normally.");
                }
                return;
            }

            // Give launcher
            int amount = 1;
            // A numeric amount is clamped to 1 through 64, so 100 gives 64 and 0 or -5 give 1. A
            // non-numeric word such as abc sends the invalid-amount message, then the handler
            // carries on and gives one launcher.
            if (args.length > 1) {
                try {
                    amount = Integer.parseInt(args[1]);
                    amount = Math.max(1, Math.min(64, amount));
                } catch (NumberFormatException e) {
                    sender.sendMessage(lang.getMessage("general.invalid-amount"));
                }
            }

            // A new launcher stack is built on each call, its size set to the chosen amount, and
            // it goes into the player's inventory through addItem.
            ItemStack launcher = plugin.getEasterEggLauncherManager().createLauncher();
            launcher.setAmount(amount);
            player.getInventory().addItem(launcher);
            sender.sendMessage(lang.getMessage("general.launcher-received", amount));
        } else {
            sender.sendMessage(lang.getMessage("command.player-only"));
        }
    }
    
    /**
     * Player-only and gated by the hoppad feature permission. The pad is placed on top of the
     * block the player is looking at.
     */
    private void handleHopPad(CommandSender sender) {
        if (sender instanceof Player) {
            Player player = (Player) sender;
            
            // Check feature permission
            if (!plugin.getPermissionManager().hasFeaturePermission(sender, "hoppad")) {
                plugin.getPermissionManager().sendNoPermissionMessage(sender, "hoppad");
                return;
            }
            
            // Get target block
            org.bukkit.block.Block targetBlock = player.getTargetBlockExact(5);
            // getTargetBlockExact looks at most five blocks along the player's line of sight and
            // returns null when no block is hit within that range.
            if (targetBlock == null) {
                sender.sendMessage(lang.getMessage("hoppad.no-target"));
                return;
            }
            
            // Check if space above is clear
            org.bukkit.block.Block aboveTarget = targetBlock.getRelative(0, 1, 0);
            // The block above the target must be air, so the pad always takes an empty space and
            // never replaces an existing block.
            if (!aboveTarget.getType().isAir()) {
                sender.sendMessage(lang.getMessage("hoppad.no-space"));
                return;
            }
            
            plugin.getBunnyHopPadManager().spawnHopPad(aboveTarget.getLocation());
            sender.sendMessage(lang.getMessage("hoppad.spawned"));
        } else {
            sender.sendMessage(lang.getMessage("command.player-only"));
        }
    }
    
    /**
     * Player-only and gated by the spawnegg feature permission. With no type word the egg is
     * NORMAL.
     */
    private void handleSpawnEgg(CommandSender sender, String[] args) {
        if (sender instanceof Player) {
            Player player = (Player) sender;
            
            // Check feature permission
            if (!plugin.getPermissionManager().hasFeaturePermission(sender, "spawnegg")) {
                plugin.getPermissionManager().sendNoPermissionMessage(sender, "spawnegg");
                return;
            }
            
            // Determine egg type
            EggType eggType = EggType.NORMAL;
            // The type word is uppercased before matching, so gold, Gold and GOLD all give GOLDEN.
            // Rarity words act as aliases: common maps to NORMAL, rare to GOLDEN and legendary to
            // DIAMOND.
            if (args.length > 1) {
                String typeArg = args[1].toUpperCase();
                try {
                    switch (typeArg) {
                        case "NORMAL":
                        case "COMMON":
                            eggType = EggType.NORMAL;
                            break;
                        case "GOLDEN":
                        case "GOLD":
                        case "RARE":
                            eggType = EggType.GOLDEN;
                            break;
                        case "DIAMOND":
                        case "LEGENDARY":
                            eggType = EggType.DIAMOND;
                            break;
                        case "RANDOM":
                            eggType = EggType.getRandomType();
                            break;
                        // DEBUG only prints the three configured model data strings, each
                        // defaulting to 0 when missing, and returns without spawning anything.
                        case "DEBUG":
                            sender.sendMessage("§6=== CustomModelData Config ===");
                            String common = plugin.getConfig().getString("easterEggs.customModelData.common", "0");
                            String rare = plugin.getConfig().getString("easterEggs.customModelData.rare", "0");
                            String legendary = plugin.getConfig().getString("easterEggs.customModelData.legendary", "0");
                            sender.sendMessage("§eCommon: §f" + common);
                            sender.sendMessage("§eRare: §f" + rare);
                            sender.sendMessage("§eLegendary: §f" + legendary);
                            return;
                        default:
                            // An unknown word returns before any egg is spawned, so a misspelled
                            // type never falls back to NORMAL.
                            sender.sendMessage("§cUnknown egg type. Use: normal/golden/diamond/random/debug");
                            return;
                    }
                } catch (Exception e) {
                    // Catches any exception thrown inside the switch, including one from
                    // getRandomType, and stops without spawning.
                    sender.sendMessage("§cInvalid egg type. Use: normal/golden/diamond/random");
                    return;
                }
            }
            
            // Spawn egg in front of the player
            Location spawnLoc = player.getLocation().add(player.getLocation().getDirection().multiply(2));
            // The spawn point is two blocks along the player's view direction, then raised by one.
            // A player at x 10, y 64 looking level along +x gets an egg at x 12, y 65.
            spawnLoc.setY(spawnLoc.getY() + 1);
            
            // The egg is spawned in the player's current world at the computed point; the type
            // decided above is passed on unchanged.
            plugin.getEasterEggManager().spawnEgg(player.getWorld(), spawnLoc, eggType);
            String typeName = eggType.name().toLowerCase();
            // The type name comes from the enum constant, so an alias such as gold is reported as
            // golden.
            sender.sendMessage("§aSpawned " + typeName + " Easter egg at your location!");
        } else {
            sender.sendMessage(lang.getMessage("command.player-only"));
        }
    }
    
    /**
     * Has no player check, so it works from the console and hands loot to a named online player.
     * The tier decides which config list is drawn from.
     */
    private void handleGiveLoot(CommandSender sender, String[] args) {
        // Check feature permission
        if (!plugin.getPermissionManager().hasFeaturePermission(sender, "giveloot")) {
            plugin.getPermissionManager().sendNoPermissionMessage(sender, "giveloot");
            return;
        }
        
        // Needs both a player name and a tier, so fewer than three words only prints usage.
        if (args.length < 3) {
            sender.sendMessage(lang.getMessage("giveloot.usage"));
            return;
        }
        
        Player target = plugin.getServer().getPlayer(args[1]);
        if (target == null) {
            sender.sendMessage(lang.getMessage("command.player-not-found", args[1]));
            return;
        }
        
        String tier = args[2].toLowerCase();
        
        List<String> lootTable;
        // Maps tiers to the same config paths as getDropsConfigPath, with boss reading the boss
        // loot list. Any other tier stops with an invalid-tier message.
        switch (tier) {
            case "common":
                lootTable = plugin.getConfig().getStringList("easterEggs.lootTables.common");
                break;
            case "rare":
                lootTable = plugin.getConfig().getStringList("easterEggs.lootTables.rare");
                break;
            case "legendary":
                lootTable = plugin.getConfig().getStringList("easterEggs.lootTables.legendary");
                break;
            case "boss":
                lootTable = plugin.getConfig().getStringList("easterBoss.loot");
                break;
            default:
                sender.sendMessage(lang.getMessage("giveloot.invalid-tier"));
                return;
        }
        
        // getStringList gives an empty list when the path is missing, so a tier with no configured
        // list ends here as well.
        if (lootTable.isEmpty()) {
            sender.sendMessage(lang.getMessage("giveloot.empty-table", tier));
            return;
        }
        
        // Give random loot from table
        Random random = new Random();
        // Each entry has the same chance of being picked, whatever its material or amount.
        String entry = lootTable.get(random.nextInt(lootTable.size()));
        // Entries have the form MATERIAL or MATERIAL:AMOUNT, split on colons. For example
        // DIAMOND:3 gives material DIAMOND and amount 3.
        String[] parts = entry.split(":");
        
        // matchMaterial accepts material names without regard to case and returns null for an
        // unknown name, which is reported by name and gives nothing.
        Material material = Material.matchMaterial(parts[0]);
        if (material == null) {
            sender.sendMessage(lang.getMessage("giveloot.invalid-item", parts[0]));
            return;
        }
        
        int amount = 1;
        // A missing amount or a non-numeric one keeps 1, and a numeric amount is used as written,
        // without any range check.
        if (parts.length > 1) {
            try {
                amount = Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
                // Default to 1
            }
        }
        
        ItemStack item = new ItemStack(material, amount);
        target.getInventory().addItem(item);
        
        // The target gets a tier-specific message whose key is built from the tier name. The boss
        // tier reuses the legendary key, so rare gives game.loot-received-rare and boss gives
        // game.loot-received-legendary.
        target.sendMessage(lang.getMessage("game.loot-received-" + (tier.equals("boss") ? "legendary" : tier)));
        sender.sendMessage(lang.getMessage("giveloot.success", target.getName(), tier, amount + "x " + material.name()));
    }
    
    /**
     * Gated by the drops feature permission and forwards to list, add, remove or chance. A missing
     * or unknown action prints the same usage text.
     */
    private void handleDrops(CommandSender sender, String[] args) {
        // Check feature permission
        if (!plugin.getPermissionManager().hasFeaturePermission(sender, "drops")) {
            plugin.getPermissionManager().sendNoPermissionMessage(sender, "drops");
            return;
        }
        if (args.length < 2) {
            sender.sendMessage(lang.getMessage("drops.usage"));
            return;
        }

        String action = args[1].toLowerCase();

        switch (action) {
            case "list":
                handleDropsList(sender, args);
                break;
            case "add":
                handleDropsAdd(sender, args);
                break;
            case "remove":
                handleDropsRemove(sender, args);
                break;
            case "chance":
                handleDropsChance(sender, args);
                break;
            default:
                sender.sendMessage(lang.getMessage("drops.usage"));
                break;
        }
    }

    /**
     * Lists one tier's loot entries, numbered from 1 so the numbers shown can be used directly
     * with drops remove.
     */
    private void handleDropsList(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(lang.getMessage("drops.list-usage"));
            return;
        }

        String tier = args[2].toLowerCase();
        String configPath = getDropsConfigPath(tier);

        if (configPath == null) {
            sender.sendMessage(lang.getMessage("drops.invalid-tier"));
            return;
        }

        List<String> items = plugin.getConfig().getStringList(configPath);

        sender.sendMessage(lang.getMessage("drops.list-header", tier));
        if (items.isEmpty()) {
            sender.sendMessage(lang.getMessage("drops.list-empty"));
        } else {
            for (int i = 0; i < items.size(); i++) {
                String entry = items.get(i);
                String[] parts = entry.split(":");
                String materialName = parts[0];
                // An entry without a colon is shown with amount 1, which matches the default used
                // when loot is given.
                String amount = parts.length > 1 ? parts[1] : "1";
                sender.sendMessage("§e" + (i + 1) + ". §f" + materialName + " §7x" + amount);
            }
        }
        sender.sendMessage(lang.getMessage("drops.list-total", items.size()));
    }

    /**
     * Adds an entry to a tier's loot list after checking the material name and, if given, an
     * amount from 1 to 64.
     */
    private void handleDropsAdd(CommandSender sender, String[] args) {
        if (args.length < 4) {
            sender.sendMessage(lang.getMessage("drops.add-usage"));
            return;
        }

        String tier = args[2].toLowerCase();
        String configPath = getDropsConfigPath(tier);

        if (configPath == null) {
            sender.sendMessage(lang.getMessage("drops.invalid-tier"));
            return;
        }

        // The entry is uppercased before it is checked and stored, so diamond:5 is saved as
        // DIAMOND:5.
        String entry = args[3].toUpperCase();
        String[] parts = entry.split(":");

        // Validate material
        Material material = Material.matchMaterial(parts[0]);
        if (material == null) {
            sender.sendMessage(lang.getMessage("drops.invalid-material", parts[0]));
            return;
        }

        // Validate amount if provided
        if (parts.length > 1) {
            try {
                int amount = Integer.parseInt(parts[1]);
                if (amount < 1 || amount > 64) {
                    sender.sendMessage(lang.getMessage("drops.invalid-amount"));
                    return;
                }
            } catch (NumberFormatException e) {
                sender.sendMessage(lang.getMessage("drops.invalid-amount"));
                return;
            }
        }

        // Add to config
        List<String> items = new ArrayList<>(plugin.getConfig().getStringList(configPath));
        // The list is copied, extended and written back with set, followed by an immediate save.
        // The same entry can be added more than once, which makes it more likely to be drawn.
        items.add(entry);
        plugin.getConfig().set(configPath, items);
        plugin.saveConfig();

        // The confirmation shows the amount as typed, or 1 when none was given, next to the
        // resolved material name.
        String amount = parts.length > 1 ? parts[1] : "1";
        sender.sendMessage(lang.getMessage("drops.added", material.name(), amount, tier));
    }

    /**
     * Removes one entry from a tier's loot list by its 1-based position as shown by drops list.
     */
    private void handleDropsRemove(CommandSender sender, String[] args) {
        if (args.length < 4) {
            sender.sendMessage(lang.getMessage("drops.remove-usage"));
            return;
        }

        String tier = args[2].toLowerCase();
        String configPath = getDropsConfigPath(tier);

        if (configPath == null) {
            sender.sendMessage(lang.getMessage("drops.invalid-tier"));
            return;
        }

        List<String> items = new ArrayList<>(plugin.getConfig().getStringList(configPath));

        if (items.isEmpty()) {
            sender.sendMessage(lang.getMessage("drops.list-empty"));
            return;
        }

        int index;
        try {
            // For example, entering 2 gives index 1 and removes the second listed entry. A
            // non-numeric value stops before any change is made.
            index = Integer.parseInt(args[3]) - 1; // User-facing is 1-indexed
        } catch (NumberFormatException e) {
            sender.sendMessage(lang.getMessage("drops.invalid-index"));
            return;
        }

        // The bounds check also rejects 0 and negative numbers, because they become indexes below
        // zero.
        if (index < 0 || index >= items.size()) {
            sender.sendMessage(lang.getMessage("drops.invalid-index"));
            return;
        }

        // The removed entry's text is shown back, and the shortened list is written and saved at
        // once.
        String removed = items.remove(index);
        plugin.getConfig().set(configPath, items);
        plugin.saveConfig();

        sender.sendMessage(lang.getMessage("drops.removed", removed, tier));
    }

    /**
     * With no type word it only shows the three chances. Missing keys default to 94, 5 and 1,
     * which add up to 100.
     */
    private void handleDropsChance(CommandSender sender, String[] args) {
        if (args.length < 3) {
            // Show current chances
            int normal = plugin.getConfig().getInt("easterEggs.typeChances.normal", 94);
            int golden = plugin.getConfig().getInt("easterEggs.typeChances.golden", 5);
            int diamond = plugin.getConfig().getInt("easterEggs.typeChances.diamond", 1);

            sender.sendMessage(lang.getMessage("drops.chance-header"));
            sender.sendMessage("§f  Normal: §a" + normal + "%");
            sender.sendMessage("§6  Golden: §a" + golden + "%");
            sender.sendMessage("§b  Diamond: §a" + diamond + "%");
            sender.sendMessage(lang.getMessage("drops.chance-total", normal + golden + diamond));
            return;
        }

        // A type without a value prints usage rather than showing that type's current chance.
        if (args.length < 4) {
            sender.sendMessage(lang.getMessage("drops.chance-usage"));
            return;
        }

        String type = args[2].toLowerCase();
        String configKey;

        switch (type) {
            case "normal":
                configKey = "easterEggs.typeChances.normal";
                break;
            case "golden":
                configKey = "easterEggs.typeChances.golden";
                break;
            case "diamond":
                configKey = "easterEggs.typeChances.diamond";
                break;
            default:
                sender.sendMessage(lang.getMessage("drops.chance-invalid-type"));
                return;
        }

        int percent;
        try {
            percent = Integer.parseInt(args[3]);
        } catch (NumberFormatException e) {
            sender.sendMessage(lang.getMessage("drops.chance-invalid-value"));
            return;
        }

        // Each chance must be between 0 and 100 inclusive, but their sum is not enforced, so a
        // single change can leave the three out of balance.
        if (percent < 0 || percent > 100) {
            sender.sendMessage(lang.getMessage("drops.chance-invalid-value"));
            return;
        }

        // Set the chance
        plugin.getConfig().set(configKey, percent);
        // The new value is saved before the total is worked out, so the warning below describes
        // the config as it now stands.
        plugin.saveConfig();

        // Calculate total to warn if not 100
        int normal = plugin.getConfig().getInt("easterEggs.typeChances.normal", 94);
        int golden = plugin.getConfig().getInt("easterEggs.typeChances.golden", 5);
        int diamond = plugin.getConfig().getInt("easterEggs.typeChances.diamond", 1);
        // The total is worked out from the saved config, so with the defaults, setting golden to
        // 10 gives 94 + 10 + 1 = 105 and triggers the warning.
        int total = normal + golden + diamond;

        sender.sendMessage(lang.getMessage("drops.chance-set", type, percent));

        // The warning only tells the sender the total; the value has already been saved and stays
        // in place.
        if (total != 100) {
            sender.sendMessage(lang.getMessage("drops.chance-warning", total));
        }
    }

    /**
     * Shared by list, add and remove to turn a lowercase tier into its config path. It returns
     * null for any unknown tier, and each caller checks for that before reading the config.
     */
    private String getDropsConfigPath(String tier) {
        switch (tier) {
            case "common":
                return "easterEggs.lootTables.common";
            case "rare":
                return "easterEggs.lootTables.rare";
            case "legendary":
                return "easterEggs.lootTables.legendary";
            case "boss":
                return "easterBoss.loot";
            default:
                return null;
        }
    }

    /**
     * Has no permission check and is only reachable while the plugin is active. It prints a fixed,
     * untranslated announcement of the resource pack with a download line.
     */
    private void handleResourcePack(CommandSender sender) {
        sender.sendMessage("");
        sender.sendMessage("§6§l━━━━━ EASTER RESOURCE PACK ━━━━━");
        sender.sendMessage("");
        sender.sendMessage("§e✨ §fEnhance your Easter experience with custom textures!");
        sender.sendMessage("");
        sender.sendMessage("§b▶ §fDownload: §bhttps://modrinth.com/resourcepack/egglauchner");
        sender.sendMessage("");
        sender.sendMessage("§7Features:");
        sender.sendMessage("§7• §fCustom Easter Egg models (30+ variations)");
        sender.sendMessage("§7• §fEaster Egg Launcher textures");
        sender.sendMessage("§7• §fAnimated effects and particles");
        sender.sendMessage("");
        sender.sendMessage("§aInstallation:");
        sender.sendMessage("§71. Download the pack from Modrinth");
        sender.sendMessage("§72. Put it in your resourcepacks folder");
        sender.sendMessage("§73. Enable it in Minecraft settings");
        sender.sendMessage("");
        sender.sendMessage("§6§l\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501");
        
        // The clickable line is only sent to players and is built as an Adventure component whose
        // click opens the link and whose hover shows a short hint. Other senders only get the
        // plain text above.
        if (sender instanceof Player) {
            net.kyori.adventure.text.Component clickable = net.kyori.adventure.text.Component.text()
                .append(net.kyori.adventure.text.Component.text("§b§l[CLICK HERE TO OPEN MODRINTH PAGE]"))
                .clickEvent(net.kyori.adventure.text.event.ClickEvent.openUrl("https://modrinth.com/resourcepack/egglauchner"))
                .hoverEvent(net.kyori.adventure.text.event.HoverEvent.showText(
                    net.kyori.adventure.text.Component.text("§eClick to open in browser")))
                .build();
            sender.sendMessage(clickable);
        }
    }
    
    /**
     * Player-only and gated by easter.title. With no further word it shows the current title,
     * otherwise it runs gui, list or select.
     */
    private void handleTitle(CommandSender sender, String[] args) {
        if (sender instanceof Player) {
            Player player = (Player) sender;
            
            if (!sender.hasPermission("easter.title")) {
                sender.sendMessage(lang.getMessage("command.no-permission"));
                return;
            }
            
            if (args.length >= 2) {
                String subCmd = args[1].toLowerCase();
                
                switch (subCmd) {
                    case "gui":
                        plugin.getEasterTitleManager().openTitleGUI(player);
                        break;
                        
                    case "list":
                        // Shows each unlocked title with its description, or a no-titles message
                        // when the set is empty.
                        Set<EasterTitleManager.EasterTitle> unlocked = plugin.getEasterTitleManager().getUnlockedTitles(player);
                        
                        if (unlocked.isEmpty()) {
                            player.sendMessage(lang.getMessage("title.no-titles"));
                            return;
                        }
                        
                        player.sendMessage(lang.getMessage("title.your-titles-header"));
                        for (EasterTitleManager.EasterTitle title : unlocked) {
                            player.sendMessage(ChatColor.YELLOW + "• " + title.getDisplayName() + ChatColor.GRAY + " - " + title.getDescription());
                        }
                        break;
                        
                    case "select":
                        // select without a title name reuses the unknown-subcommand message with
                        // the expected form as its argument.
                        if (args.length < 3) {
                            player.sendMessage(lang.getMessage("command.unknown-subcommand", "select <title|none>"));
                            return;
                        }
                        
                        String titleName = args[2].toUpperCase();
                        
                        // NONE and CLEAR both reset to the NONE title, which is handled before the
                        // enum lookup.
                        if (titleName.equals("NONE") || titleName.equals("CLEAR")) {
                            plugin.getEasterTitleManager().selectTitle(player, EasterTitleManager.EasterTitle.NONE);
                            player.sendMessage(lang.getMessage("title.cleared"));
                            return;
                        }
                        
                        try {
                            // The uppercased name must match an enum constant exactly. An unknown
                            // name makes valueOf throw, and the catch answers with the locked
                            // message.
                            EasterTitleManager.EasterTitle title = EasterTitleManager.EasterTitle.valueOf(titleName);
                            
                            // selectTitle returns false when the player has not unlocked the
                            // title, and then nothing is selected.
                            if (plugin.getEasterTitleManager().selectTitle(player, title)) {
                                player.sendMessage(lang.getMessage("title.selected", title.getDisplayName()));
                            } else {
                                player.sendMessage(lang.getMessage("title.not-unlocked"));
                            }
                        } catch (IllegalArgumentException e) {
                            player.sendMessage(lang.getMessage("title.locked"));
                        }
                        break;
                        
                    default:
                        player.sendMessage(lang.getMessage("command.unknown-subcommand", "title [list|select|gui]"));
                        break;
                }
            } else {
                // Show current title
                EasterTitleManager.EasterTitle title = plugin.getEasterTitleManager().getTitle(player);
                
                // A player without a title is pointed to the GUI command instead of being shown an
                // empty title.
                if (title == EasterTitleManager.EasterTitle.NONE) {
                    player.sendMessage(lang.getMessage("title.no-title"));
                    player.sendMessage(lang.getMessage("title.use-command", "/easter title gui"));
                } else {
                    player.sendMessage(lang.getMessage("title.your-title-header"));
                    player.sendMessage(lang.getMessage("title.current-title", title.getDisplayName()));
                    player.sendMessage(ChatColor.GRAY + title.getDescription());
                }
            }
        } else {
            sender.sendMessage(lang.getMessage("command.player-only"));
        }
    }
    
    /**
     * Admin-only for every action. Availability is checked before the arguments, so without the
     * jukebox integration even a correct command only prints the install hint.
     */
    private void handleMusic(CommandSender sender, String[] args) {
        if (!sender.hasPermission("easter.admin")) {
            sender.sendMessage(lang.getMessage("command.no-permission"));
            return;
        }
        
        if (!plugin.getJukeboxManager().isAvailable()) {
            sender.sendMessage(lang.getMessage("music.not-installed"));
            sender.sendMessage(lang.getMessage("music.install-hint"));
            return;
        }
        
        if (args.length < 2) {
            sender.sendMessage(lang.getMessage("music.usage"));
            return;
        }
        
        String action = args[1].toLowerCase();
        
        switch (action) {
            case "start":
            case "play":
                // start and play both call the manager's start; stop and pause both call stop, so
                // pause does not keep a separate paused state here.
                plugin.getJukeboxManager().start();
                sender.sendMessage(lang.getMessage("music.started"));
                break;
                
            case "stop":
            case "pause":
                plugin.getJukeboxManager().stop();
                sender.sendMessage(lang.getMessage("music.stopped"));
                break;
                
            case "status":
                // The status lines read the config with defaults, so they show stored settings
                // even if the running jukebox currently differs.
                boolean enabled = plugin.getConfig().getBoolean("music.enabled", true);
                boolean autoPlay = plugin.getConfig().getBoolean("music.autoPlay", true);
                String playlist = plugin.getConfig().getString("music.playlistName", "easter_ambient");
                float volume = (float) plugin.getConfig().getDouble("music.volume", 1.0);
                
                sender.sendMessage(lang.getMessage("music.status-header"));
                sender.sendMessage(lang.getMessage("music.status-plugin", ChatColor.GREEN + "Available"));
                sender.sendMessage(lang.getMessage("music.status-enabled", enabled ? ChatColor.GREEN + "Yes" : ChatColor.RED + "No"));
                sender.sendMessage(lang.getMessage("music.status-autoplay", autoPlay ? ChatColor.GREEN + "Yes" : ChatColor.RED + "No"));
                sender.sendMessage(lang.getMessage("music.status-playlist", playlist));
                // Volume is stored as a fraction and shown as a truncated percentage, so 0.75
                // shows as 75 and 0.333 as 33.
                sender.sendMessage(lang.getMessage("music.status-volume", (int)(volume * 100)));
                break;
                
            case "volume":
            case "vol":
                if (args.length < 3) {
                    sender.sendMessage(lang.getMessage("music.volume-usage"));
                    return;
                }
                
                try {
                    // The percentage is clamped to 0 through 100 and then scaled, so 150 becomes
                    // 100 and 1.0f, and -5 becomes 0. The value is saved to the config and then
                    // applied to the running jukebox.
                    int volumePercent = Integer.parseInt(args[2]);
                    volumePercent = Math.max(0, Math.min(100, volumePercent));
                    float newVolume = volumePercent / 100.0f;
                    
                    plugin.getConfig().set("music.volume", newVolume);
                    plugin.saveConfig();
                    plugin.getJukeboxManager().setVolume(newVolume);
                    sender.sendMessage(lang.getMessage("music.volume-set", volumePercent));
                } catch (NumberFormatException e) {
                    sender.sendMessage(lang.getMessage("music.volume-invalid"));
                }
                break;
                
            default:
                sender.sendMessage(lang.getMessage("music.action-unknown", action));
                break;
        }
    }
    
    /**
     * The help listing follows the dispatch rules: admin lines only for easter.admin, and gameplay
     * lines only while the plugin is active. Each line is a separate language key.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(lang.getMessage("help.header"));
        
        // Admin Commands
        if (sender.hasPermission("easter.admin")) {
            sender.sendMessage(lang.getMessage("help.admin-commands"));
            sender.sendMessage(lang.getMessage("help.cmd-on"));
            sender.sendMessage(lang.getMessage("help.cmd-off"));
            sender.sendMessage(lang.getMessage("help.cmd-reload"));
            sender.sendMessage(lang.getMessage("help.cmd-cleanup"));
            sender.sendMessage(lang.getMessage("help.cmd-debug"));
            if (plugin.isActive()) {
                sender.sendMessage(lang.getMessage("help.cmd-event"));
                sender.sendMessage(lang.getMessage("help.cmd-boss"));
                sender.sendMessage(lang.getMessage("help.cmd-killboss"));
            }
        }
        
        // Player Commands
        sender.sendMessage(lang.getMessage("help.player-commands"));
        sender.sendMessage(lang.getMessage("help.cmd-status"));

        sender.sendMessage(lang.getMessage("help.cmd-stats"));
        sender.sendMessage(lang.getMessage("help.cmd-leaderboard"));

        if (plugin.isActive()) {
            sender.sendMessage(lang.getMessage("help.cmd-trail"));
            sender.sendMessage(lang.getMessage("help.cmd-challenge"));
            sender.sendMessage(lang.getMessage("help.cmd-quest"));
            sender.sendMessage(lang.getMessage("help.cmd-basket"));
            sender.sendMessage(lang.getMessage("help.cmd-title"));
            
            // Admin-only commands in player section
            if (sender.hasPermission("easter.admin")) {
                sender.sendMessage(lang.getMessage("help.cmd-launcher"));
                sender.sendMessage(lang.getMessage("help.cmd-hoppad"));
                sender.sendMessage(lang.getMessage("help.cmd-spawnegg"));
                sender.sendMessage(lang.getMessage("help.cmd-giveloot"));
                sender.sendMessage(lang.getMessage("help.cmd-drops"));
            }
        }
    }
    
    /**
     * Suggests completions for the first three argument positions, filtering each list by what has
     * already been typed.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            List<String> subCommands = new ArrayList<>();
            
            // Admin Commands
            if (sender.hasPermission("easter.admin")) {
                // Admin words include both database repair aliases, while the event and boss words
                // are only added while the plugin is active.
                subCommands.addAll(Arrays.asList("on", "off", "reload", "cleanup", "debug", "dbrepair", "repairdb"));
                if (plugin.isActive()) {
                    subCommands.addAll(Arrays.asList("event", "boss", "killboss"));
                }
            }
            
            // Always available commands
            subCommands.addAll(Arrays.asList("status", "stats", "leaderboard", "lb", "top", "help"));

            // Player Commands
            if (plugin.isActive()) {
                // Gameplay words, including all three pack aliases, are only offered while the
                // plugin is active, since onCommand refuses them otherwise.
                subCommands.addAll(Arrays.asList(
                    "trail", "challenge", "quest", "basket", "title", "pack", "resourcepack", "texturepack"
                ));

                // Admin-only commands
                if (sender.hasPermission("easter.admin")) {
                    subCommands.addAll(Arrays.asList(
                        "launcher", "hoppad", "pad", "music", "jukebox", "spawnegg", "egg", "giveloot", "loot", "drops"
                    ));
                }
            }
            
            // The first word is matched by prefix without regard to case, so r offers reload and
            // repairdb for an admin.
            return filterStartingWith(args[0], subCommands);
        }
        
        if (args.length == 2) {
            if ((args[0].equalsIgnoreCase("dbrepair") || args[0].equalsIgnoreCase("repairdb")) && sender.hasPermission("easter.admin")) {
                // Second-word suggestions are chosen by the first word and a permission node, and
                // the first matching branch returns.
                return filterStartingWith(args[1], Arrays.asList("check", "fix", "backup"));
            }
            if (args[0].equalsIgnoreCase("event") && sender.hasPermission("easter.admin.event")) {
                // Only some of the aliases accepted by handleEvent are offered, together with
                // stop.
                return filterStartingWith(args[1], Arrays.asList("egg-wave", "bunny-parade", "parade", "rainbow-trail", "stop"));
            }
            if (args[0].equalsIgnoreCase("leaderboard")) {
                return filterStartingWith(args[1], Arrays.asList("eggs", "bunnies"));
            }
            if (args[0].equalsIgnoreCase("challenge") && sender.hasPermission("easter.challenge")) {
                return filterStartingWith(args[1], Arrays.asList("start", "stop"));
            }
            if (args[0].equalsIgnoreCase("launcher") && sender.hasPermission("easter.admin.launcher")) {
                List<String> suggestions = new ArrayList<>();
                suggestions.add("infinite");
                // infinite comes first, followed by common stack sizes, all of which fall inside
                // the 1 to 64 clamp that handleLauncher applies.
                suggestions.addAll(Arrays.asList("1", "2", "4", "8", "16", "32", "64"));
                return filterStartingWith(args[1], suggestions);
            }
            if ((args[0].equalsIgnoreCase("music") || args[0].equalsIgnoreCase("jukebox")) && sender.hasPermission("easter.admin")) {
                return filterStartingWith(args[1], Arrays.asList("start", "stop", "status", "volume"));
            }
            if ((args[0].equalsIgnoreCase("spawnegg") || args[0].equalsIgnoreCase("egg")) && sender.hasPermission("easter.admin.spawnegg")) {
                return filterStartingWith(args[1], Arrays.asList("normal", "golden", "diamond", "random"));
            }
            if ((args[0].equalsIgnoreCase("giveloot") || args[0].equalsIgnoreCase("loot")) && sender.hasPermission("easter.admin.giveloot")) {
                // Tab-complete player names
                List<String> players = new ArrayList<>();
                // Names come from the online player list, the same set that the server lookup in
                // handleGiveLoot can resolve.
                for (Player p : plugin.getServer().getOnlinePlayers()) {
                    players.add(p.getName());
                }
                return filterStartingWith(args[1], players);
            }
            if (args[0].equalsIgnoreCase("drops") && sender.hasPermission("easter.admin.drops")) {
                return filterStartingWith(args[1], Arrays.asList("list", "add", "remove", "chance"));
            }
        }

        // The third word is only completed for giveloot tiers and for the drops actions, where
        // list, add and remove take a tier and chance takes an egg type.
        if (args.length == 3) {
            if ((args[0].equalsIgnoreCase("giveloot") || args[0].equalsIgnoreCase("loot")) && sender.hasPermission("easter.admin.giveloot")) {
                return filterStartingWith(args[2], Arrays.asList("common", "rare", "legendary", "boss"));
            }
            if (args[0].equalsIgnoreCase("drops") && sender.hasPermission("easter.admin.drops")) {
                String sub = args[1].toLowerCase();
                if (sub.equals("list") || sub.equals("add") || sub.equals("remove")) {
                    return filterStartingWith(args[2], Arrays.asList("common", "rare", "legendary", "boss"));
                } else if (sub.equals("chance")) {
                    return filterStartingWith(args[2], Arrays.asList("normal", "golden", "diamond"));
                }
            }
        }
        
        // Returning an empty list rather than null keeps the server from falling back to its
        // default suggestion of online player names.
        return new ArrayList<>();
    }
    
    /**
     * Keeps the options whose lowercase form starts with the lowercased prefix, in their original
     * order, so an empty prefix returns every option. Stream.toList returns a list that cannot be
     * modified.
     */
    private List<String> filterStartingWith(String prefix, List<String> options) {
        return options.stream()
            .filter(s -> s.toLowerCase().startsWith(prefix.toLowerCase()))
            .toList();
    }
}
