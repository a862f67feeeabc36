/*
 * Boots, runs and shuts down the Easter plugin. onEnable prepares the config and language files,
 * builds each manager with a back-reference to the plugin, and wires the command, listeners,
 * optional placeholder hook, update checker and metrics. It starts the seasonal features only when
 * the active flag is set. startFeatures and stopFeatures bracket the running state, and reloadAll
 * stops, re-reads the config and starts again, so managers are stopped while settings are swapped.
 * The managers live in fields exposed through getters, so listeners and the command reach shared
 * state through this one instance, and isEasterWorld and getEasterWorlds resolve which worlds take
 * part from either the easterWorlds setting or the older easterWorld key.
 */
package de.cyrevo.easter;

import de.cyrevo.easter.cmd.EasterCommand;
import de.cyrevo.easter.integration.EasterPlaceholderExpansion;
import de.cyrevo.easter.integration.RegionIntegration;
import org.bstats.bukkit.Metrics;
import org.bstats.charts.MultiLineChart;
import org.bstats.charts.SimplePie;
import org.bstats.charts.SingleLineChart;
import de.cyrevo.easter.listener.BunnyHopPadListener;
import de.cyrevo.easter.listener.EasterBasketGUIListener;
import de.cyrevo.easter.listener.EasterBossDeathListener;
import de.cyrevo.easter.listener.EasterBunnyClickListener;
import de.cyrevo.easter.listener.EasterChickClickListener;
import de.cyrevo.easter.listener.EasterEggDespawnListener;
import de.cyrevo.easter.listener.EasterEggLauncherListener;
import de.cyrevo.easter.listener.EasterEggPickupListener;
import de.cyrevo.easter.listener.PlayerJoinListener;
import de.cyrevo.easter.listener.PlayerQuitListener;
import de.cyrevo.easter.listener.PlayerWorldChangeListener;
import de.cyrevo.easter.listener.RainbowSheepShearListener;
import de.cyrevo.easter.listener.TitleGUIListener;
import de.cyrevo.easter.manager.AchievementManager;
import de.cyrevo.easter.manager.BunnyHopChallengeManager;
import de.cyrevo.easter.manager.BunnyHopPadManager;
import de.cyrevo.easter.manager.CarrotGardenManager;
import de.cyrevo.easter.manager.DailyQuestManager;
import de.cyrevo.easter.manager.EasterBasketManager;
import de.cyrevo.easter.manager.EasterBossManager;
import de.cyrevo.easter.manager.EasterBunnyManager;
import de.cyrevo.easter.manager.EasterEggLauncherManager;
import de.cyrevo.easter.manager.EasterEggManager;
import de.cyrevo.easter.manager.EasterTitleManager;
import de.cyrevo.easter.manager.EventManager;
import de.cyrevo.easter.manager.JukeboxIntegrationManager;
import de.cyrevo.easter.manager.RainbowTrailManager;
import de.cyrevo.easter.manager.StatisticsManager;
import de.cyrevo.easter.manager.ThemedMobManager;
import de.cyrevo.easter.manager.TimedEventManager;
import de.cyrevo.easter.util.ConfigMigrator;
import de.cyrevo.easter.util.ConfigValidator;
import de.cyrevo.easter.util.LanguageManager;
import de.cyrevo.easter.util.ModrinthUpdateChecker;
import de.cyrevo.easter.util.ParticleEffects;
import de.cyrevo.easter.util.PermissionManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin main class; the server creates one instance and calls onEnable when the plugin loads and
 * onDisable when it is unloaded or the server stops.
 */
public class EasterHolidays extends JavaPlugin {
    
    /**
     * Each manager field stays null until onEnable assigns it, once; the getters below hand the
     * instance out and the shutdown paths guard every use with a null check.
     */
    private LanguageManager languageManager;
    private EasterEggManager easterEggManager;
    private EasterBunnyManager easterBunnyManager;
    private StatisticsManager statisticsManager;
    private JukeboxIntegrationManager jukeboxManager;
    private EventManager eventManager;
    private RainbowTrailManager rainbowTrailManager;
    private AchievementManager achievementManager;
    private CarrotGardenManager carrotGardenManager;
    private BunnyHopChallengeManager bunnyHopChallengeManager;
    private EasterBossManager easterBossManager;
    private ThemedMobManager themedMobManager;
    private TimedEventManager timedEventManager;
    private EasterBasketManager easterBasketManager;
    private EasterEggLauncherManager easterEggLauncherManager;
    private BunnyHopPadManager bunnyHopPadManager;
    private EasterTitleManager easterTitleManager;
    private DailyQuestManager dailyQuestManager;
    private RegionIntegration regionIntegration;
    private ParticleEffects particleEffects;
    private ModrinthUpdateChecker updateChecker;
    private PermissionManager permissionManager;
    /**
     * Held in memory only and starts false; nothing here reads it from the config, so it resets on
     * each restart and changes only through setDebugMode.
     */
    private boolean debugMode = false;
    
    @Override
    public void onEnable() {
        // Create config if not exists
        if (!new File(getDataFolder(), "config.yml").exists()) {
            // The bundled config.yml is written only when no file exists, so the migrator in the
            // else branch runs only for an existing file and a fresh install skips migration.
            saveDefaultConfig();
        } else {
            // Config exists - check if migration is needed
            ConfigMigrator migrator = new ConfigMigrator(this);
            // Migration is attempted only when the migrator reports it is needed, and a false
            // result from migrate leaves the in-memory config as it was loaded.
            if (migrator.isMigrationNeeded()) {
                getLogger().info("Updating configuration with new options...");
                if (migrator.migrate()) {
                    getLogger().info("Configuration updated successfully! New features have been added.");
                    // Without this re-read the in-memory config would still hold the values loaded
                    // before migration, and the added keys would be invisible to the validator and
                    // managers below.
                    reloadConfig(); // Reload config with new values
                }
            }
        }

        // Validate configuration
        ConfigValidator validator = new ConfigValidator(this);
        // A failed validation only logs at severe level; startup continues so the command,
        // listeners and managers still load and the file can be corrected and reloaded without a
        // restart.
        if (!validator.validate()) {
            getLogger().severe("Configuration validation failed! Plugin will not start properly.");
            getLogger().severe("Please fix the errors above and reload the plugin.");
            // Continue anyway, but features may not work
        }

        // Warn if config.yml is outdated
        if (!getConfig().contains("bunnyHopPads.blockType")) {
            // The presence of bunnyHopPads.blockType serves as the marker for a current config;
            // when it is absent this banner is logged and nothing else in startup changes.
            getLogger().warning("=========================================");
            getLogger().warning("Your config.yml is outdated!");
            getLogger().warning("Delete config.yml and restart to get new settings!");
            getLogger().warning("Using safe defaults for missing values.");
            getLogger().warning("=========================================");
        }
        
        // Merge bundled language resources with user files (add new keys after an update)
        mergeLanguageFile("messages_de.yml");
        // Both merges run before LanguageManager is constructed on the next lines, so it reads
        // message files that already carry every key from the bundled versions.
        mergeLanguageFile("messages_en.yml");
        getLogger().info("Language files checked for version " + getDescription().getVersion());

        // Initialize managers
        languageManager = new LanguageManager(this);
        // Managers are built in this fixed order, each receiving the plugin; LanguageManager is
        // created first, on the line above, before any other manager.
        permissionManager = new PermissionManager(this);
        statisticsManager = new StatisticsManager(this);
        achievementManager = new AchievementManager(this);
        easterEggManager = new EasterEggManager(this);
        easterBunnyManager = new EasterBunnyManager(this);
        jukeboxManager = new JukeboxIntegrationManager(this);
        eventManager = new EventManager(this);
        rainbowTrailManager = new RainbowTrailManager(this);
        carrotGardenManager = new CarrotGardenManager(this);
        bunnyHopChallengeManager = new BunnyHopChallengeManager(this);
        easterBossManager = new EasterBossManager(this);
        themedMobManager = new ThemedMobManager(this);
        timedEventManager = new TimedEventManager(this);
        easterBasketManager = new EasterBasketManager(this);
        easterEggLauncherManager = new EasterEggLauncherManager(this);
        bunnyHopPadManager = new BunnyHopPadManager(this);
        easterTitleManager = new EasterTitleManager(this);
        dailyQuestManager = new DailyQuestManager(this);
        regionIntegration = new RegionIntegration(this);
        particleEffects = new ParticleEffects(this);

        // Register PlaceholderAPI expansion (optional)
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // The expansion is created only when a plugin named PlaceholderAPI is loaded, and any
            // exception from building or registering it is caught and logged so a failed hook does
            // not abort enabling.
            try {
                new EasterPlaceholderExpansion(this).register();
                getLogger().info("PlaceholderAPI expansion registered!");
            } catch (Exception e) {
                getLogger().warning("Failed to register PlaceholderAPI expansion: " + e.getMessage());
            }
        }
        
        // Register commands
        getCommand("easter").setExecutor(new EasterCommand(this));
        
        // Register listeners
        Bukkit.getPluginManager().registerEvents(new EasterEggPickupListener(this), this);
        // Listeners are registered whether or not the plugin is active, so they exist even while
        // startFeatures has not run; each receives the plugin to reach the managers through the
        // getters.
        Bukkit.getPluginManager().registerEvents(new EasterEggDespawnListener(this), this);
        Bukkit.getPluginManager().registerEvents(new EasterBunnyClickListener(this), this);
        Bukkit.getPluginManager().registerEvents(new EasterChickClickListener(this), this);
        Bukkit.getPluginManager().registerEvents(new RainbowSheepShearListener(this), this);
        Bukkit.getPluginManager().registerEvents(new EasterBossDeathListener(this), this);
        Bukkit.getPluginManager().registerEvents(new EasterEggLauncherListener(this), this);
        Bukkit.getPluginManager().registerEvents(new BunnyHopPadListener(this), this);
        Bukkit.getPluginManager().registerEvents(new TitleGUIListener(this), this);
        Bukkit.getPluginManager().registerEvents(new EasterBasketGUIListener(this), this);
        Bukkit.getPluginManager().registerEvents(new PlayerJoinListener(this), this);
        Bukkit.getPluginManager().registerEvents(new PlayerQuitListener(this), this);
        Bukkit.getPluginManager().registerEvents(new PlayerWorldChangeListener(this), this);
        
        // Start features if active
        if (isActive()) {
            // Features start here only when active is true; otherwise they stay stopped until
            // startFeatures is called later, for example by reloadAll after the flag has been
            // turned on in the file.
            startFeatures();
        }
        
        // Initialize update checker
        if (getConfig().getBoolean("updateChecker.enabled", true)) {
            // Update checking defaults to enabled when the key is missing, and the project id
            // falls back to the built-in value when its key is absent.
            String projectId = getConfig().getString("updateChecker.modrinthProjectId", "easterholidays");
            updateChecker = new ModrinthUpdateChecker(this, projectId);
            // The checker is also registered as an event listener, so it exists and listens only
            // when the option is on.
            Bukkit.getPluginManager().registerEvents(updateChecker, this);
            
            // Perform initial check
            updateChecker.checkForUpdates().thenAccept(updateAvailable -> {
                // checkForUpdates returns a future and this callback runs when it completes, so
                // onEnable does not wait for the result; a false result logs nothing.
                if (updateAvailable) {
                    getLogger().info("A new update is available!");
                }
            });
        }
        
        // Initialize bStats
        if (getConfig().getBoolean("metrics.enabled", true)) {
            // Metrics default to enabled; with metrics.enabled false no charts are created at all.
            initializeMetrics();
        }
        
        // This is the last step, so the enabled message appears only after every manager, listener
        // and optional hook above has been set up.
        getLogger().info(languageManager.getMessage("log.plugin-enabled"));
    }
    
    /**
     * Stops running features before saving and closing the managers; every call is null-guarded
     * because onEnable may not have reached a given manager if it failed partway.
     */
    @Override
    public void onDisable() {
        // Stop all features
        stopFeatures();
        
        // Save all statistics
        if (statisticsManager != null) {
            statisticsManager.saveAll();
            statisticsManager.close();
        }
        
        // Close achievement manager
        if (achievementManager != null) {
            achievementManager.close();
        }
        
        // Shutdown daily quest manager
        if (dailyQuestManager != null) {
            dailyQuestManager.shutdown();
        }
        
        // Save all baskets
        if (easterBasketManager != null) {
            easterBasketManager.shutdown();
        }
        
        // Shutdown title manager
        if (easterTitleManager != null) {
            easterTitleManager.shutdown();
        }
        
        if (languageManager != null) {
            // Falls back to a literal text when the language manager was never built, since
            // getMessage needs that manager.
            getLogger().info(languageManager.getMessage("log.plugin-disabled"));
        } else {
            getLogger().info("EasterHolidays disabled"); // Fallback without LanguageManager
        }
    }
    
    /**
     * A missing active key counts as false, so a config without it keeps all seasonal features
     * off.
     */
    public boolean isActive() {
        return getConfig().getBoolean("active", false);
    }
    
    /**
     * Logs the resolved world set, starts nine managers that have a start method, then begins egg
     * spawning and bunny tracking for players already standing in an Easter world; the event
     * manager and bunny-hop challenge manager are not started here, only stopped in stopFeatures.
     */
    public void startFeatures() {
        debug("Starting all Easter features...");
        
    // Log which worlds are Easter worlds
    List<String> easterWorlds = getEasterWorlds();
    getLogger().info("=== EASTER WORLDS CONFIGURATION ===");
    // With easterWorlds set to ALL this list holds the worlds loaded at this moment, so the count
    // covers only worlds loaded before startFeatures runs.
    getLogger().info("Configured Easter worlds: " + easterWorlds);
    getLogger().info("Total Easter worlds: " + easterWorlds.size());
    
    // Check that the configured worlds are loaded
    for (String worldName : easterWorlds) {
        // A configured name with no loaded world only produces a warning; features still start for
        // the other worlds.
        World world = Bukkit.getWorld(worldName);
        if (world != null) {
            getLogger().info("✓ World '" + worldName + "' found and active");
        } else {
            getLogger().warning("✗ World '" + worldName + "' configured but not loaded!");
        }
    }
    
    // List all loaded worlds
    getLogger().info("Currently loaded worlds on server:");
    for (World world : Bukkit.getWorlds()) {
        // isEasterWorld is used here rather than list membership, so with the ALL setting every
        // loaded world reports true.
        boolean isEaster = isEasterWorld(world.getName());
        getLogger().info("  - " + world.getName() + " (Easter: " + isEaster + ")");
    }
    getLogger().info("===================================");        // Start Easter egg spawning
        // Each manager start is null-guarded like the stops, so startFeatures tolerates a manager
        // that was never built.
        if (easterEggManager != null) {
            easterEggManager.start();
        }
        
        // Start Easter bunny spawning
        if (easterBunnyManager != null) {
            easterBunnyManager.start();
        }
        
        // Start Jukebox integration (music.autoPlay governs only this automatic start)
        if (jukeboxManager != null && getConfig().getBoolean("music.autoPlay", true)) {
            // music.autoPlay defaults to true; when false the jukebox is left stopped here, while
            // stopFeatures still calls its stop.
            jukeboxManager.start();
        }
        
        // Start Rainbow Trail
        if (rainbowTrailManager != null) {
            rainbowTrailManager.start();
        }
        
        // Start Carrot Garden
        if (carrotGardenManager != null) {
            carrotGardenManager.start();
        }
        
        // Start Themed Mobs
        if (themedMobManager != null) {
            themedMobManager.start();
        }
        
        // Start Timed Events
        if (timedEventManager != null) {
            // Timed events are started after the spawning and mob managers and before the hop pads
            // and boss, following the fixed order of this method.
            timedEventManager.start();
        }
        
        // Start Bunny Hop Pads
        if (bunnyHopPadManager != null) {
            bunnyHopPadManager.start();
        }
        
        // Start Easter Boss
        if (easterBossManager != null) {
            easterBossManager.start();
        }
        
        // Start spawning Easter eggs for all players already online
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Players who were online before this point get no join event, so tracking is started
            // here for those in an Easter world; players elsewhere are skipped and only noted in
            // debug mode.
            if (isEasterWorld(player.getWorld().getName())) {
                if (easterEggManager != null) {
                    easterEggManager.startPlayerSpawning(player);
                }
                if (easterBunnyManager != null) {
                    easterBunnyManager.startPlayerTracking(player);
                }
                debug("Started player tracking for: " + player.getName() + " in Easter world " + player.getWorld().getName());
            } else {
                debug("Skipped player tracking for: " + player.getName() + " in non-Easter world " + player.getWorld().getName());
            }
        }
        
        // Unlike the matching line in stopFeatures this lookup has no null guard, so startFeatures
        // expects onEnable to have built the language manager first.
        getLogger().info(languageManager.getMessage("log.features-started"));
        
        // Show resource pack tip if enabled
        if (getConfig().getBoolean("resourcePackTips.enabled", true) && 
            getConfig().getBoolean("resourcePackTips.showOnStartup", true)) {
            // The tip is logged only when both resourcePackTips flags are true, and each defaults
            // to true when absent.
            getLogger().info("§6[TIP] §eEnhance visuals with EggLauncher Pack: §bhttps://modrinth.com/resourcepack/egglauchner");
        }
    }
    
    /**
     * Ends what startFeatures began and also work it does not start: running events, bunny-hop
     * challenge state via cleanup, and a basket save. onDisable and reloadAll both call it, and
     * every step is null-guarded so it can run on a partly initialised plugin.
     */
    public void stopFeatures() {
        debug("Stopping all Easter features...");
        
        // Stop Easter egg spawning
        if (easterEggManager != null) {
            easterEggManager.stop();
        }
        
        // Stop Easter bunny spawning
        if (easterBunnyManager != null) {
            easterBunnyManager.stop();
        }
        
        // Stop Jukebox integration
        if (jukeboxManager != null) {
            // Called regardless of music.autoPlay, so a jukebox started by other means is stopped
            // as well.
            jukeboxManager.stop();
        }
        
        // Stop Rainbow Trail
        if (rainbowTrailManager != null) {
            rainbowTrailManager.stop();
        }
        
        // Stop Event Manager
        if (eventManager != null) {
            // Running events are ended here although startFeatures never starts the event manager.
            eventManager.stopAllEvents();
        }
        
        // Stop Carrot Garden
        if (carrotGardenManager != null) {
            carrotGardenManager.stop();
        }
        
        // Stop Themed Mobs
        if (themedMobManager != null) {
            themedMobManager.stop();
        }
        
        // Stop Easter Boss
        if (easterBossManager != null) {
            easterBossManager.stop();
        }
        
        // Stop Bunny Hop
        if (bunnyHopChallengeManager != null) {
            // The bunny-hop challenge manager has no start call; cleanup is its only lifecycle
            // hook in this class.
            bunnyHopChallengeManager.cleanup();
        }
        
        // Stop Timed Events
        if (timedEventManager != null) {
            timedEventManager.stop();
        }
        
        // Save all baskets
        if (easterBasketManager != null) {
            // Baskets are saved here in addition to the shutdown call in onDisable, so a reload
            // writes them out before the config is re-read.
            easterBasketManager.saveAll();
        }
        
        // Stop Bunny Hop Pads
        if (bunnyHopPadManager != null) {
            bunnyHopPadManager.stop();
        }
        
        // Guarded because onDisable can reach this method even when onEnable stopped before
        // creating the language manager.
        if (languageManager != null) {
            getLogger().info(languageManager.getMessage("log.features-stopped"));
        }
    }
    
    /**
     * Runs in this order: stop features, re-read the config, validate, clear the timed event
     * cache, reload messages, permissions and quests, then restart if active. Because the active
     * flag is read after the re-read, changing it in the file takes effect on reload.
     */
    public void reloadAll() {
        debug("Reloading configuration...");
        
        // Stop all running features first
        stopFeatures();
        
        // Reload config file
        reloadConfig();
        
        // Validate new configuration
        ConfigValidator validator = new ConfigValidator(this);
        // Same outcome as at startup: a failed check is logged and the reload continues with
        // whatever values were read.
        if (!validator.validate()) {
            getLogger().severe("Configuration validation failed after reload!");
            getLogger().severe("Some features may not work properly.");
        }
        
        // Clear timed event cache before reloading messages
        if (timedEventManager != null) {
            timedEventManager.clearCache();
        }
        
        // Not null-guarded, so reloadAll expects onEnable to have completed past manager
        // construction.
        languageManager.reload();
        
        // Reload permission manager
        if (permissionManager != null) {
            // Permission settings are re-read from the freshly loaded config rather than rebuilt,
            // keeping the same PermissionManager instance.
            permissionManager.loadConfiguration();
        }
        
        // Reload quest manager
        if (dailyQuestManager != null) {
            dailyQuestManager.reload();
        }
        
        // If active is now false the features stay stopped after the reload, so the plugin can be
        // switched off without a restart.
        if (isActive()) {
            startFeatures();
        }
        getLogger().info(languageManager.getMessage("log.config-reloaded"));
    }

    /**
     * Ensures the bundled language file exists on disk and merges any keys missing
     * from the user file in from the bundled version.
     */
    private void mergeLanguageFile(String fileName) {
        File diskFile = new File(getDataFolder(), fileName);
        // A missing file is copied from the JAR with replace set to false and the method returns,
        // since a fresh copy already holds every bundled key.
        if (!diskFile.exists()) {
            saveResource(fileName, false);
            return;
        }
        // getResource returns null when the JAR has no entry of that name; the user file is then
        // left untouched.
        InputStream defStream = getResource(fileName);
        if (defStream == null) {
            getLogger().warning("Bundled language resource not found in JAR: " + fileName);
            return;
        }
        YamlConfiguration defConfig;
        // Read as UTF-8 so non-ASCII message text survives; try-with-resources closes the reader
        // and the stream it wraps.
        try (InputStreamReader reader =
                new InputStreamReader(defStream, StandardCharsets.UTF_8)) {
            defConfig = YamlConfiguration.loadConfiguration(reader);
        } catch (IOException e) {
            getLogger().warning("Could not read bundled language file " + fileName + ": " + e.getMessage());
            return;
        }
        // The user file is loaded with the same YAML loader, so both configurations use identical
        // dotted paths.
        YamlConfiguration diskConfig = YamlConfiguration.loadConfiguration(diskFile);
        int added = 0;
        // getKeys(true) yields every path at every depth, for example a, a.b and a.c for a nested
        // section a.
        for (String key : defConfig.getKeys(true)) {
            // Section paths are skipped so only leaf values are copied; a missing section comes
            // into being when set is called for its leaf paths.
            if (defConfig.isConfigurationSection(key)) {
                continue;
            }
            // Existing keys are never replaced, even when the user's value differs. Example:
            // bundled a.b and a.c, disk a.b only; a.b is skipped, a.c is set and added becomes 1.
            if (diskConfig.contains(key)) {
                continue;
            }
            diskConfig.set(key, defConfig.get(key));
            added++;
        }
        // The file is written only when at least one key was added, so an up-to-date file is not
        // rewritten on each start.
        if (added > 0) {
            try {
                diskConfig.save(diskFile);
                getLogger().info("Added " + added + " missing message key(s) to " + fileName);
            } catch (IOException e) {
                getLogger().warning("Could not save merged language file " + fileName + ": " + e.getMessage());
            }
        }
    }
    
    /**
     * Each getter returns the field as is, so it yields null when called before onEnable has built
     * that manager.
     */
    public LanguageManager getLanguageManager() {
        return languageManager;
    }
    
    public PermissionManager getPermissionManager() {
        return permissionManager;
    }
    
    public EasterEggManager getEasterEggManager() {
        return easterEggManager;
    }

    public EasterBunnyManager getEasterBunnyManager() {
        return easterBunnyManager;
    }

    public StatisticsManager getStatisticsManager() {
        return statisticsManager;
    }
    
    public JukeboxIntegrationManager getJukeboxManager() {
        return jukeboxManager;
    }
    
    public EventManager getEventManager() {
        return eventManager;
    }
    
    public RainbowTrailManager getRainbowTrailManager() {
        return rainbowTrailManager;
    }
    
    public AchievementManager getAchievementManager() {
        return achievementManager;
    }
    
    public CarrotGardenManager getCarrotGardenManager() {
        return carrotGardenManager;
    }
    
    public BunnyHopChallengeManager getBunnyHopChallengeManager() {
        return bunnyHopChallengeManager;
    }
    
    public EasterBossManager getEasterBossManager() {
        return easterBossManager;
    }
    
    public ThemedMobManager getThemedMobManager() {
        return themedMobManager;
    }
    
    public TimedEventManager getTimedEventManager() {
        return timedEventManager;
    }
    
    public EasterBasketManager getEasterBasketManager() {
        return easterBasketManager;
    }
    
    public EasterEggLauncherManager getEasterEggLauncherManager() {
        return easterEggLauncherManager;
    }
    
    public BunnyHopPadManager getBunnyHopPadManager() {
        return bunnyHopPadManager;
    }
    
    public EasterTitleManager getEasterTitleManager() {
        return easterTitleManager;
    }
    
    public DailyQuestManager getDailyQuestManager() {
        return dailyQuestManager;
    }
    
    public RegionIntegration getRegionIntegration() {
        return regionIntegration;
    }
    
    public ParticleEffects getParticleEffects() {
        return particleEffects;
    }
    
    // ==================== Debug Methods ====================
    
    /**
     * Checks if debug mode is enabled.
     * 
     * @return true if debug mode is enabled
     */
    public boolean isDebugMode() {
        return debugMode;
    }
    
    /**
     * Sets the debug mode.
     * 
     * @param enabled true to enable debug mode
     */
    public void setDebugMode(boolean enabled) {
        this.debugMode = enabled;
    }
    
    /**
     * Logs a debug message if debug mode is enabled.
     * 
     * @param message The debug message
     */
    public void debug(String message) {
        if (debugMode) {
            // Debug lines use the normal info logger, prefixed with section-sign color codes.
            getLogger().info("§8[DEBUG] §7" + message);
        }
    }
    
    /**
     * Logs a debug message with language key support.
     * 
     * @param key The language key
     * @param replacements Optional replacements
     */
    public void debugLang(String key, Object... replacements) {
        if (debugMode) {
            // The message is looked up only when debug mode is on, so a disabled debugLang call
            // does no language lookup.
            String message = languageManager.getMessage(key, replacements);
            getLogger().info("§8[DEBUG] §7" + message);
        }
    }
    
    /**
     * Initialize bStats metrics for plugin analytics.
     */
    private void initializeMetrics() {
        // The whole setup sits in one try, so a failure while creating Metrics or adding any chart
        // logs a warning and leaves the plugin running without the remaining charts.
        try {
            int pluginId = 30349; // bStats plugin ID
            Metrics metrics = new Metrics(this, pluginId);
            
            // Custom Chart: Active Status
            metrics.addCustomChart(new SimplePie("easter_mode_status", () -> {
                // Chart lambdas are suppliers that bStats invokes when it collects data, so they
                // read the config at that time and reflect later reloads.
                return isActive() ? "Active" : "Inactive";
            }));
            
            // Custom Chart: Language
            metrics.addCustomChart(new SimplePie("language", () -> {
                // Reports the configured language text as is, with en as the default when the key
                // is missing.
                return getConfig().getString("language", "en");
            }));
            
            // Custom Chart: Enabled Features
            metrics.addCustomChart(new MultiLineChart("enabled_features", () -> {
                // Each enabled feature maps to 1 and disabled ones are left out of the map;
                // because every default is true, a missing key counts as enabled.
                Map<String, Integer> featureMap = new HashMap<>();
                
                // Count enabled features
                if (getConfig().getBoolean("easterEggs.enabled", true)) {
                    featureMap.put("Easter Eggs", 1);
                }
                if (getConfig().getBoolean("easterBunny.enabled", true)) {
                    featureMap.put("Easter Bunny", 1);
                }
                if (getConfig().getBoolean("carrotGarden.enabled", true)) {
                    featureMap.put("Carrot Garden", 1);
                }
                if (getConfig().getBoolean("easterBoss.enabled", true)) {
                    featureMap.put("Boss Fight", 1);
                }
                if (getConfig().getBoolean("themedMobs.easterChicks.enabled", true)) {
                    featureMap.put("Easter Chicks", 1);
                }
                if (getConfig().getBoolean("themedMobs.rainbowSheep.enabled", true)) {
                    featureMap.put("Rainbow Sheep", 1);
                }
                if (getConfig().getBoolean("achievements.enabled", true)) {
                    featureMap.put("Achievements", 1);
                }
                if (getConfig().getBoolean("statistics.enabled", true)) {
                    featureMap.put("Statistics", 1);
                }
                
                return featureMap;
            }));
            
            // Custom Chart: Region Integration
            metrics.addCustomChart(new SimplePie("region_integration", () -> {
                // A disabled region integration decides the label first; otherwise the two
                // sub-flags select one of four labels, e.g. the first true and the second false
                // gives the first-only label.
                if (!getConfig().getBoolean("regionIntegration.enabled", true)) {
                    return "Disabled";
                }
                boolean wg = getConfig().getBoolean("regionIntegration.worldGuard.enabled", true);
                boolean gp = getConfig().getBoolean("regionIntegration.griefPrevention.enabled", true);
                if (wg && gp) return "WorldGuard + GriefPrevention";
                if (wg) return "WorldGuard only";
                if (gp) return "GriefPrevention only";
                return "Enabled (no plugins)";
            }));
            
            // Custom Chart: Server Platform
            metrics.addCustomChart(new SimplePie("server_platform", () -> {
                // The checks run top to bottom and the first substring found in the version text
                // wins, so their order decides the label when the text contains several names.
                String serverVersion = Bukkit.getVersion();
                if (serverVersion.contains("Folia")) return "Folia";
                if (serverVersion.contains("Purpur")) return "Purpur";
                if (serverVersion.contains("Paper")) return "Paper";
                if (serverVersion.contains("Spigot")) return "Spigot";
                return "Other";
            }));
            
            // Custom Chart: Active Features Count
            metrics.addCustomChart(new SingleLineChart("active_features_count", () -> {
                // Counts the same eight keys as the multi-line chart, e.g. all defaults except
                // easterBoss.enabled set to false gives 7.
                int count = 0;
                if (getConfig().getBoolean("easterEggs.enabled", true)) count++;
                if (getConfig().getBoolean("easterBunny.enabled", true)) count++;
                if (getConfig().getBoolean("carrotGarden.enabled", true)) count++;
                if (getConfig().getBoolean("easterBoss.enabled", true)) count++;
                if (getConfig().getBoolean("themedMobs.easterChicks.enabled", true)) count++;
                if (getConfig().getBoolean("themedMobs.rainbowSheep.enabled", true)) count++;
                if (getConfig().getBoolean("achievements.enabled", true)) count++;
                if (getConfig().getBoolean("statistics.enabled", true)) count++;
                return count;
            }));
            
            getLogger().info("Metrics initialized successfully!");
        } catch (Exception e) {
            getLogger().warning("Failed to initialize metrics: " + e.getMessage());
        }
    }
    
    /**
     * Checks if a world is configured as an Easter world.
     * 
     * @param worldName The world name to check
     * @return true if the world is an Easter world or if ALL worlds should be treated as Easter
     */
    public boolean isEasterWorld(String worldName) {
        // Safety check
        if (worldName == null) {
            // Null names are rejected before any config access, so the equalsIgnoreCase call on
            // worldName at the end never sees null.
            return false;
        }
        
        // Any exception while reading easterWorlds is logged with a stack trace and then handled
        // like a missing or invalid setting, by falling through to the legacy key.
        try {
            // Check new config format first
            if (getConfig().contains("easterWorlds")) {
                Object worldConfig = getConfig().get("easterWorlds");
                
                debug("Checking world: " + worldName + " against easterWorlds config");
                debug("Config type: " + (worldConfig != null ? worldConfig.getClass().getSimpleName() : "null"));
                
                // Support for "ALL" String or a single world name
                if (worldConfig instanceof String) {
                    // A text value of ALL, in any case, matches every world; any other text is
                    // compared with the name ignoring case, e.g. World_Nether matches
                    // world_nether.
                    boolean isAll = ((String) worldConfig).equalsIgnoreCase("ALL");
                    boolean isWorld = isAll || ((String) worldConfig).equalsIgnoreCase(worldName);
                    debug("easterWorlds is set to: " + worldConfig + " (returning " + isWorld + ")");
                    return isWorld;
                }
                
                // Support for List of world names
                if (worldConfig instanceof List) {
                    // The list is re-read as strings and matched ignoring case; an empty list
                    // matches nothing and does not fall back to the legacy key.
                    List<String> worlds = getConfig().getStringList("easterWorlds");
                    debug("Easter worlds list: " + worlds);
                    boolean inList = worlds.stream().anyMatch(w -> w.equalsIgnoreCase(worldName));
                    debug("World " + worldName + " is in list: " + inList);
                    return inList;
                }
                
                // Invalid type - warn and fall back to default
                getLogger().warning("Invalid easterWorlds config type: " + worldConfig.getClass().getSimpleName());
                getLogger().warning("Expected String or List. Using default world.");
            } else {
                debug("No easterWorlds config found, falling back to legacy");
            }
            
        } catch (Exception e) {
            getLogger().warning("Error checking Easter world config: " + e.getMessage());
            e.printStackTrace();
        }
        
        // Fall back to legacy easterWorld config
        String legacyWorld = getConfig().getString("easterWorld", "world");
        debug("Using legacy config: " + legacyWorld + " (checking against: " + worldName + ")");
        return worldName.equalsIgnoreCase(legacyWorld);
    }
    
    /**
     * Gets all configured Easter worlds.
     * 
     * @return List of Easter world names, or the names of all loaded worlds if set to ALL
     */
    public List<String> getEasterWorlds() {
        // Mirrors isEasterWorld's branches, but returns names instead of testing one, and on
        // errors or an unsupported type also falls back to the legacy key.
        try {
            if (getConfig().contains("easterWorlds")) {
                Object worldConfig = getConfig().get("easterWorlds");
                
                debug("Getting Easter worlds, config type: " + (worldConfig != null ? worldConfig.getClass().getSimpleName() : "null"));
                
                // Support for "ALL" String
                if (worldConfig instanceof String && ((String) worldConfig).equalsIgnoreCase("ALL")) {
                    // ALL expands to the worlds loaded right now, so a world loaded later is
                    // absent from this list even though isEasterWorld accepts it.
                    List<String> allWorlds = Bukkit.getWorlds().stream()
                        .map(WorldInfo::getName)
                        .collect(Collectors.toList());
                    debug("Returning ALL worlds: " + allWorlds);
                    return allWorlds;
                }

                // A single world name as text
                if (worldConfig instanceof String) {
                    // A single name becomes a one-element list from List.of, which is immutable,
                    // so callers cannot add to it.
                    return List.of((String) worldConfig);
                }
                
                // Support for List of world names
                if (worldConfig instanceof List) {
                    // Returned as read from the config; callers get the names exactly as written,
                    // without the case folding isEasterWorld applies when matching.
                    List<String> worlds = getConfig().getStringList("easterWorlds");
                    debug("Returning configured worlds: " + worlds);
                    return worlds;
                }
                
                // Invalid type
                getLogger().warning("Invalid easterWorlds config type: " + worldConfig.getClass().getSimpleName());
            } else {
                debug("No easterWorlds config found");
            }
        } catch (Exception e) {
            // As in isEasterWorld, the error is logged with a stack trace and the legacy fallback
            // below supplies the result.
            getLogger().warning("Error getting Easter worlds config: " + e.getMessage());
            e.printStackTrace();
        }
        
        // Fall back to legacy config
        String legacyWorld = getConfig().getString("easterWorld", "world");
        debug("Using legacy world: " + legacyWorld);
        return List.of(legacyWorld);
    }
}
