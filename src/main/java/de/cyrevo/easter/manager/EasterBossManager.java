package de.cyrevo.easter.manager;

import de.cyrevo.easter.EasterHolidays;
import de.cyrevo.easter.util.FoliaSchedulerHelper;
import de.cyrevo.easter.util.TaskWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Egg;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Rabbit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.bukkit.util.Vector;

/**
 * Manages the Easter Boss event
 * Handles boss spawning, AI attacks, boss bar, and loot
 *
 * Folia Compatible: All entity operations use entity scheduler,
 * location operations use region scheduler, and global operations use global scheduler.
 */
public class EasterBossManager {

    private final EasterHolidays plugin;
    private final FoliaSchedulerHelper scheduler;
    private final Random random = new Random();
    /**
     * Keyed by the boss entity's UUID. Entries are read and removed from global, region and entity
     * scheduler tasks, so a concurrent map is used.
     */
    private final Map<UUID, BossInstance> activeBosses = new ConcurrentHashMap<>();
    private TaskWrapper randomSpawnTask;
    private TaskWrapper spawnWarningTask;
    /**
     * Set on spawn, on death, on a failed placement and on start. shouldSpawnBoss and trySpawnBoss
     * measure the cooldown from it.
     */
    private long lastBossSpawn = 0L;

    public EasterBossManager(EasterHolidays plugin) {
        this.plugin = plugin;
        this.scheduler = new FoliaSchedulerHelper(plugin);
    }

    public void spawnBoss(Location location) {
        World world = location.getWorld();

        // Region protection: Check if boss spawn is allowed at this location
        if (plugin.getRegionIntegration() != null && !plugin.getRegionIntegration().canSpawnAt(location)) {
            plugin.debug("Boss spawn cancelled (region protection at " + location + ")");
            return;
        }

        // Check if there's already a boss in this world (configurable max)
        int maxPerWorld = plugin.getConfig().getInt("easterBoss.maxPerWorld", 1);

        // Only bosses in the target world count toward maxPerWorld.
        long currentBosses = activeBosses.values().stream()
            .filter(instance -> instance.boss.getWorld().equals(world))
            .count();

        if (currentBosses >= maxPerWorld) {
            plugin.debug("Max bosses reached in world " + world.getName() + " (" + currentBosses + "/" + maxPerWorld + ")");

            // Notify players near the spawn location
            if (location.getWorld().getPlayers().stream()
                    .anyMatch(p -> p.getLocation().distance(location) < 10)) {
                world.getPlayers().stream()
                    .filter(p -> p.getLocation().distance(location) < 10)
                    .forEach(p -> p.sendMessage(plugin.getLanguageManager().getMessage("error.max-bosses-reached")));
            }
            return;
        }

        // Create the boss
        Rabbit boss = (Rabbit) world.spawnEntity(location, EntityType.RABBIT);
        boss.setRabbitType(Rabbit.Type.GOLD);
        boss.setAdult();
        boss.setCustomName(ChatColor.translateAlternateColorCodes('&',
            plugin.getLanguageManager().get("entity.easter-boss.name")));
        boss.setCustomNameVisible(true);

        if (plugin.getConfig().getBoolean("easterBoss.glowing", false)) {
            boss.setGlowing(true);
        }

        double desiredScale = plugin.getConfig().getDouble("easterBoss.scale", 4.0);
        try {
            // SCALE is matched by name rather than referenced directly, so the code also runs on
            // servers whose API has no such attribute. In that case the boss keeps its normal
            // size.
            for (Attribute attr : Attribute.values()) {
                if (attr.name().equals("SCALE")) {
                    AttributeInstance scaleAttr = boss.getAttribute(attr);
                    if (scaleAttr != null) {
                        scaleAttr.setBaseValue(desiredScale);
                        plugin.debug("Boss scale set to: " + desiredScale);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            plugin.debug("Scale attribute not available in MC " + Bukkit.getVersion() + " - boss will have normal size");
        }

        double maxHealth = plugin.getConfig().getDouble("easterBoss.health", 500);
        plugin.debug("Attempting to set boss health to: " + maxHealth);

        try {
            // Max health has to be raised before setHealth, because Bukkit rejects a health value
            // above the current maximum. Setting 500 while the base maximum is still the rabbit
            // default would throw.
            AttributeInstance healthAttr = boss.getAttribute(Attribute.MAX_HEALTH);
            if (healthAttr != null) {
                double oldMaxHealth = healthAttr.getBaseValue();
                healthAttr.setBaseValue(maxHealth);
                plugin.debug("MAX_HEALTH attribute changed from " + oldMaxHealth + " to " + healthAttr.getBaseValue());
                boss.setHealth(maxHealth);
                plugin.debug("Boss health after setting: " + boss.getHealth() + "/" + boss.getMaxHealth());
            } else {
                plugin.getLogger().warning("MAX_HEALTH attribute is null!");
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to set boss health via attribute: " + e.getMessage());
            try {
                boss.setMaxHealth(maxHealth);
                boss.setHealth(maxHealth);
                plugin.debug("Boss health set via direct method: " + boss.getHealth() + "/" + boss.getMaxHealth());
            } catch (Exception e2) {
                plugin.getLogger().warning("Could not set boss health at all: " + e2.getMessage());
            }
        }

        AttributeInstance speedAttr = boss.getAttribute(Attribute.MOVEMENT_SPEED);
        if (speedAttr != null) {
            speedAttr.setBaseValue(0.4);
        }

        boss.setFallDistance(0);

        BossBar bossBar = null;
        if (plugin.getConfig().getBoolean("easterBoss.bossBar.enabled", true)) {
            BarColor barColor;
            try {
                // valueOf throws for an unknown or missing name, so a bad config value falls back
                // to the default color.
                barColor = BarColor.valueOf(plugin.getConfig().getString("easterBoss.bossBar.color", "PINK"));
            } catch (Exception e) {
                barColor = BarColor.PINK;
            }

            BarStyle barStyle;
            try {
                // An unknown or missing style name falls back to SEGMENTED_10 the same way.
                barStyle = BarStyle.valueOf(plugin.getConfig().getString("easterBoss.bossBar.style", "SEGMENTED_10"));
            } catch (Exception e) {
                barStyle = BarStyle.SEGMENTED_10;
            }

            bossBar = Bukkit.createBossBar(boss.getCustomName(), barColor, barStyle);
            bossBar.setVisible(true);
            bossBar.setProgress(1.0);

            double bossBarRange = plugin.getConfig().getDouble("easterBoss.bossBar.range", 50);
            for (Player player : world.getPlayers()) {
                if (player.getLocation().distance(location) < bossBarRange) {
                    bossBar.addPlayer(player);
                }
            }
            plugin.debug("Boss bar created with color " + barColor + " and style " + barStyle);
        } else {
            plugin.debug("Boss bar disabled in config");
        }

        // The instance is put in activeBosses before its timers start. handleBossDeath returns
        // early for bosses not in the map, so a timer firing before registration would otherwise
        // do nothing.
        BossInstance instance = new BossInstance(boss, bossBar, location, plugin);
        activeBosses.put(boss.getUniqueId(), instance);

        startBossAI(instance);

        if (instance.getDamageScoreboard() != null && plugin.getConfig().getBoolean("easterBoss.damageTracking.scoreboard.enabled", true)) {
            try {
                // Scoreboard reach uses the boss bar range setting.
                double scoreboardRange = plugin.getConfig().getDouble("easterBoss.bossBar.range", 50);
                for (Player player : world.getPlayers()) {
                    if (player.getLocation().distance(location) < scoreboardRange) {
                        player.setScoreboard(instance.getDamageScoreboard());
                        plugin.debug("Initial scoreboard set for player: " + player.getName());
                    }
                }
                instance.updateDamageScoreboard();
            } catch (UnsupportedOperationException e) {
                plugin.debug("Scoreboard API not available (Folia) - skipping scoreboard setup");
            }
        }

        // Manual spawns also restart the random-spawn cooldown.
        this.lastBossSpawn = System.currentTimeMillis();

        Bukkit.broadcastMessage(plugin.getLanguageManager().getMessage("broadcast.boss-spawned",
            world.getName(), location.getBlockX(), location.getBlockY(), location.getBlockZ()));

        world.spawnParticle(Particle.EXPLOSION_EMITTER, location, 5, 2, 2, 2);

        if (plugin.getConfig().getBoolean("easterBoss.sounds.spawn.enabled", true)) {
            float volume = (float) plugin.getConfig().getDouble("easterBoss.sounds.spawn.volume", 2.0);
            float pitch = (float) plugin.getConfig().getDouble("easterBoss.sounds.spawn.pitch", 0.5);

            // Volume and pitch from config are clamped to 0 to 2.
            volume = Math.max(0.0f, Math.min(2.0f, volume));
            pitch = Math.max(0.0f, Math.min(2.0f, pitch));

            plugin.debug("Boss spawn sound - Volume: " + volume + ", Pitch: " + pitch);
            world.playSound(location, Sound.ENTITY_ENDER_DRAGON_GROWL, volume, pitch);
        }

        plugin.debug("Easter Boss spawned at " + location + ", lastBossSpawn updated to: " + this.lastBossSpawn);
    }

    private void startBossAI(BossInstance instance) {
        // Folia: Boss AI runs on entity scheduler for thread safety
        long updateInterval = plugin.getConfig().getLong("easterBoss.damageTracking.scoreboard.updateInterval", 10);
        // The health timer first runs after 5 ticks, then every updateInterval ticks (default 10,
        // half a second). It also doubles as a death detector alongside the AI timer.
        TaskWrapper healthTask = scheduler.runForEntityTimer(instance.boss, () -> {
            if (!instance.boss.isValid() || instance.boss.isDead()) {
                handleBossDeath(instance);
                return;
            }

            if (instance.bossBar != null) {
                try {
                    double currentHealth = instance.boss.getHealth();
                    double maxHealth = instance.boss.getMaxHealth();
                    // BossBar.setProgress accepts only 0.0 to 1.0, so the ratio is clamped. For
                    // example, 250/500 gives 0.5.
                    double healthPercent = Math.max(0.0, Math.min(1.0, currentHealth / maxHealth));

                    instance.bossBar.setProgress(healthPercent);
                } catch (Exception e) {
                    plugin.debug("Could not update boss bar: " + e.getMessage());
                }

                updateBossBarPlayers(instance);
            }
        }, 5L, updateInterval);

        // Attacks are chosen every 60 ticks (3 s), starting 20 ticks after spawn.
        TaskWrapper aiTask = scheduler.runForEntityTimer(instance.boss, () -> {
            if (!instance.boss.isValid() || instance.boss.isDead()) {
                handleBossDeath(instance);
                return;
            }

            performBossAttack(instance);
        }, 20L, 60L);

        instance.aiTask = aiTask;
        instance.healthTask = healthTask;
    }

    private void performBossAttack(BossInstance instance) {
        List<Player> nearbyPlayers = instance.boss.getWorld().getPlayers().stream()
            .filter(p -> p.getLocation().distance(instance.boss.getLocation()) < 20)
            .toList();

        if (nearbyPlayers.isEmpty()) return;

        double roll = random.nextDouble();
        double carrotChance = plugin.getConfig().getDouble("easterBoss.attacks.carrotBarrage.chance", 0.4);
        double eggChance = plugin.getConfig().getDouble("easterBoss.attacks.eggBomb.chance", 0.3);
        double jumpChance = plugin.getConfig().getDouble("easterBoss.attacks.jumpStomp.chance", 0.15);
        double chargeChance = plugin.getConfig().getDouble("easterBoss.attacks.speedCharge.chance", 0.15);

        // The chances are cumulative bands over one roll. With the defaults, 0.0–0.4 is carrots,
        // 0.4–0.7 eggs and 0.7–0.85 stomp. A roll of 0.55 gives an egg bomb. If a band's attack is
        // disabled, the roll falls through to the next enabled branch. The last branch takes every
        // remaining roll, so speed charge gets whatever the first three leave.
        if (roll < carrotChance && plugin.getConfig().getBoolean("easterBoss.attacks.carrotBarrage.enabled", true)) {
            carrotBarrage(instance, nearbyPlayers);
        } else if (roll < carrotChance + eggChance && plugin.getConfig().getBoolean("easterBoss.attacks.eggBomb.enabled", true)) {
            eggBomb(instance, nearbyPlayers);
        } else if (roll < carrotChance + eggChance + jumpChance && plugin.getConfig().getBoolean("easterBoss.attacks.jumpStomp.enabled", true)) {
            jumpStomp(instance);
        } else if (plugin.getConfig().getBoolean("easterBoss.attacks.speedCharge.enabled", true)) {
            speedCharge(instance, nearbyPlayers);
        }
    }

    private void carrotBarrage(BossInstance instance, List<Player> targets) {
        // Validate instance at start
        if (instance == null || instance.boss == null || !instance.boss.isValid()) {
            return;
        }

        int projectileCount = plugin.getConfig().getInt("easterBoss.attacks.carrotBarrage.projectileCount", 8);
        double damage = plugin.getConfig().getDouble("easterBoss.attacks.carrotBarrage.damage", 4.0);

        // Carrots are staggered 3 ticks apart, so the default 8 fly over ticks 0 to 21. Each
        // carrot picks its own random target.
        for (int i = 0; i < projectileCount; i++) {
            // Use entity scheduler for thread safety
            scheduler.runForEntityLater(instance.boss, () -> {
                // Validate each iteration
                if (instance.boss == null || !instance.boss.isValid()) return;
                if (targets.isEmpty()) return;

                Player target = targets.get(random.nextInt(targets.size()));
                if (target == null || !target.isOnline()) return;

                try {
                    Item carrot = instance.boss.getWorld().dropItem(
                        instance.boss.getLocation().add(0, 1, 0),
                        new ItemStack(Material.CARROT)
                    );

                    Vector direction = target.getLocation().add(0, 1, 0).subtract(instance.boss.getLocation()).toVector().normalize().multiply(1.2);
                    carrot.setVelocity(direction);
                    // A maximum pickup delay keeps players from collecting the carrot before it is
                    // removed.
                    carrot.setPickupDelay(Integer.MAX_VALUE);

                    // The damage is stored under the item's UUID, so a hit can be matched back to
                    // this boss and its damage value.
                    instance.projectiles.put(carrot.getUniqueId(), damage);

                    // Folia: Entity scheduler for carrot despawn for thread safety
                    scheduler.runForEntityLater(carrot, () -> {
                        if (carrot.isValid()) carrot.remove();
                        instance.projectiles.remove(carrot.getUniqueId());
                    }, 100L);
                } catch (Exception e) {
                    plugin.debug("Error during carrot barrage: " + e.getMessage());
                }
            }, i * 3L);
        }

        // Validate after loop
        if (instance.boss.isValid()) {
            instance.boss.getWorld().spawnParticle(Particle.ITEM,
                instance.boss.getLocation(),
                20, 0.5, 0.5, 0.5,
                new ItemStack(Material.CARROT));

            if (plugin.getConfig().getBoolean("easterBoss.sounds.attacks.enabled", true)) {
                float volume = (float) plugin.getConfig().getDouble("easterBoss.sounds.attacks.volume", 1.5);
                // The attack pitch is scaled before clamping. The default 1.0 becomes 0.8.
                float pitch = (float) plugin.getConfig().getDouble("easterBoss.sounds.attacks.pitch", 1.0) * 0.8f;
                volume = Math.max(0.0f, Math.min(2.0f, volume));
                pitch = Math.max(0.0f, Math.min(2.0f, pitch));
                instance.boss.getWorld().playSound(instance.boss.getLocation(), Sound.ENTITY_RABBIT_ATTACK, volume, pitch);
            }
        }
    }

    private void eggBomb(BossInstance instance, List<Player> targets) {
        // targets is never empty here, because performBossAttack returns early on an empty list.
        Player target = targets.get(random.nextInt(targets.size()));

        Egg egg = instance.boss.launchProjectile(Egg.class);
        Vector direction = target.getLocation().add(0, 1, 0).subtract(instance.boss.getLocation()).toVector().normalize().multiply(1.5);
        egg.setVelocity(direction);

        double damage = plugin.getConfig().getDouble("easterBoss.attacks.eggBomb.damage", 6.0);

        instance.projectiles.put(egg.getUniqueId(), damage);

        instance.boss.getWorld().playSound(instance.boss.getLocation(), Sound.ENTITY_CHICKEN_EGG, 2.0f, 0.5f);
    }

    private void jumpStomp(BossInstance instance) {
        instance.boss.setVelocity(instance.boss.getVelocity().add(new Vector(0, 1.5, 0)));

        instance.boss.getWorld().spawnParticle(Particle.EXPLOSION,
            instance.boss.getLocation(), 5, 1, 0.5, 1);

        if (plugin.getConfig().getBoolean("easterBoss.sounds.attacks.enabled", true)) {
            float volume = (float) plugin.getConfig().getDouble("easterBoss.sounds.attacks.volume", 1.5);
            float pitch = (float) plugin.getConfig().getDouble("easterBoss.sounds.attacks.pitch", 1.0) * 0.5f;
            volume = Math.max(0.0f, Math.min(2.0f, volume));
            pitch = Math.max(0.0f, Math.min(2.0f, pitch));
            instance.boss.getWorld().playSound(instance.boss.getLocation(), Sound.ENTITY_RABBIT_JUMP, volume, pitch);
        }

        // Folia: Entity scheduler for thread safety
        scheduler.runForEntityLater(instance.boss, () -> {
            if (instance.boss.isValid() && instance.boss.isOnGround()) {
                double damage = plugin.getConfig().getDouble("easterBoss.attacks.jumpStomp.damage", 8.0);
                double radius = plugin.getConfig().getDouble("easterBoss.attacks.jumpStomp.radius", 4.0);

                // The hit area is a box of radius horizontally and 2 blocks vertically around the
                // boss, and it hits any living entity, not only players.
                instance.boss.getWorld().getNearbyEntities(instance.boss.getLocation(), radius, 2, radius)
                    .forEach(entity -> {
                        if (entity instanceof LivingEntity target && entity != instance.boss) {
                            target.damage(damage);

                            Vector knockback = entity.getLocation().subtract(instance.boss.getLocation())
                                .toVector().normalize().multiply(1.5).setY(0.5);
                            entity.setVelocity(knockback);
                        }
                    });

                instance.boss.getWorld().spawnParticle(Particle.EXPLOSION,
                    instance.boss.getLocation(), 10, radius/2, 0.5, radius/2);
                instance.boss.getWorld().playSound(instance.boss.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 2.0f, 0.8f);
            }
        }, 40L); // once landed: a jump of 1.5 comes down after about 36 ticks
    }

    private void speedCharge(BossInstance instance, List<Player> targets) {
        int speedLevel = plugin.getConfig().getInt("easterBoss.attacks.speedCharge.speedLevel", 3);
        int duration = plugin.getConfig().getInt("easterBoss.attacks.speedCharge.duration", 60);

        // The amplifier is zero-based, so level 3 is Speed IV. Duration is in ticks, and 60 ticks
        // is 3 s.
        instance.boss.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, duration, speedLevel, false, true));

        instance.isCharging = true;
        instance.chargeDamage = plugin.getConfig().getDouble("easterBoss.attacks.speedCharge.damage", 5.0);

        // Folia: Entity scheduler for thread safety
        scheduler.runForEntityLater(instance.boss, () -> instance.isCharging = false, duration);

        instance.boss.getWorld().spawnParticle(Particle.CLOUD,
            instance.boss.getLocation(), 20, 1, 0.5, 1, 0.1);

        if (plugin.getConfig().getBoolean("easterBoss.sounds.attacks.enabled", true)) {
            float volume = (float) plugin.getConfig().getDouble("easterBoss.sounds.attacks.volume", 1.5);
            float pitch = (float) plugin.getConfig().getDouble("easterBoss.sounds.attacks.pitch", 1.0) * 1.2f;
            volume = Math.max(0.0f, Math.min(2.0f, volume));
            pitch = Math.max(0.0f, Math.min(2.0f, pitch));
            instance.boss.getWorld().playSound(instance.boss.getLocation(), Sound.ENTITY_RAVAGER_ROAR, volume, pitch);
        }
    }

    private void updateBossBarPlayers(BossInstance instance) {
        if (instance.boss == null || !instance.boss.isValid()) {
            return;
        }

        Location bossLoc = instance.boss.getLocation();
        double maxDistance = plugin.getConfig().getDouble("easterBoss.bossBar.range", 50);
        // Squared distances avoid a square root per player. A range of 50 compares against 2500.
        double maxDistanceSquared = maxDistance * maxDistance;

        // A copy is taken because addPlayer and removePlayer change the bar's own player list
        // during the loops below.
        Set<Player> currentBossBarPlayers = new HashSet<>(instance.bossBar.getPlayers());
        Set<Player> shouldBeVisible = new HashSet<>();

        for (Player player : instance.boss.getWorld().getPlayers()) {
            double distanceSquared = player.getLocation().distanceSquared(bossLoc);
            if (distanceSquared <= maxDistanceSquared) {
                shouldBeVisible.add(player);
            }
        }

        // The damage scoreboard is assigned only when a player enters bar range, and the main
        // scoreboard is restored when they leave.
        for (Player player : shouldBeVisible) {
            if (!currentBossBarPlayers.contains(player)) {
                instance.bossBar.addPlayer(player);

                if (instance.getDamageScoreboard() != null && plugin.getConfig().getBoolean("easterBoss.damageTracking.scoreboard.enabled", true)) {
                    try {
                        player.setScoreboard(instance.getDamageScoreboard());
                        plugin.debug("Set damage scoreboard for player: " + player.getName());
                        instance.updateDamageScoreboard();
                    } catch (UnsupportedOperationException e) {
                        // Folia: Scoreboard not supported
                    }
                }
            }
        }

        for (Player player : currentBossBarPlayers) {
            if (!shouldBeVisible.contains(player)) {
                instance.bossBar.removePlayer(player);

                if (instance.getDamageScoreboard() != null) {
                    try {
                        player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
                    } catch (UnsupportedOperationException e) {
                        // Folia: Scoreboard not supported
                    }
                }
            }
        }
    }

    public void handleBossDeath(BossInstance instance) {
        // Both timers, and any outside caller, can reach this for the same boss. The map check
        // lets only the first call run, so loot, sound and broadcast happen once per boss.
        if (!activeBosses.containsKey(instance.boss.getUniqueId())) {
            return;
        }

        activeBosses.remove(instance.boss.getUniqueId());

        if (instance.aiTask != null) instance.aiTask.cancel();
        if (instance.healthTask != null) instance.healthTask.cancel();

        if (instance.getDamageScoreboard() != null) {
            try {
                for (Player player : instance.boss.getWorld().getPlayers()) {
                    if (player.getScoreboard() == instance.getDamageScoreboard()) {
                        player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
                    }
                }
            } catch (UnsupportedOperationException e) {
                plugin.debug("Scoreboard API not available (Folia) - skipping scoreboard reset");
            }
        }
        // Player scoreboards are switched back first, then the objective is unregistered.
        instance.cleanupScoreboard();

        if (instance.bossBar != null) {
            instance.bossBar.removeAll();
            instance.bossBar.setVisible(false);
            // Global scheduler for boss bar cleanup
            scheduler.runGlobalTaskLater(() -> {
                if (instance.bossBar != null) {
                    instance.bossBar.removeAll();
                }
            }, 1L);
        }

        dropBossLoot(instance.boss.getLocation());

        instance.boss.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER,
            instance.boss.getLocation(), 10, 2, 2, 2);

        if (plugin.getConfig().getBoolean("easterBoss.sounds.death.enabled", true)) {
            float volume = (float) plugin.getConfig().getDouble("easterBoss.sounds.death.volume", 2.0);
            float pitch = (float) plugin.getConfig().getDouble("easterBoss.sounds.death.pitch", 0.5);

            volume = Math.max(0.0f, Math.min(2.0f, volume));
            pitch = Math.max(0.0f, Math.min(2.0f, pitch));

            plugin.debug("Boss death sound - Volume: " + volume + ", Pitch: " + pitch);
            instance.boss.getWorld().playSound(instance.boss.getLocation(), Sound.ENTITY_ENDER_DRAGON_DEATH, volume, pitch);
        }

        Bukkit.broadcastMessage(plugin.getLanguageManager().getMessage("broadcast.boss-defeated"));

        plugin.debug("Easter Boss defeated");

        // The cooldown restarts at defeat, so minIntervalMinutes counts from when the last boss
        // died, not from when it spawned.
        this.lastBossSpawn = System.currentTimeMillis();
    }

    private void dropBossLoot(Location location) {
        List<String> loot = plugin.getConfig().getStringList("easterBoss.loot");

        for (String entry : loot) {
            // Entries have the form "MATERIAL:amount", for example "DIAMOND:3". Without a colon
            // the amount is 1. Because the colon separates the name from the amount, names must be
            // given without a namespace. Unknown materials are skipped silently, while a bad
            // amount is logged.
            String[] parts = entry.split(":");
            Material material = Material.matchMaterial(parts[0]);

            if (material == null) continue;

            try {
                int amount = parts.length > 1 ? Integer.parseInt(parts[1]) : 1;
                location.getWorld().dropItemNaturally(location, new ItemStack(material, amount));
            } catch (NumberFormatException e) {
                plugin.getLogger().warning("Invalid amount in boss loot: " + entry);
            }
        }
    }

    public boolean isBoss(Rabbit rabbit) {
        return activeBosses.containsKey(rabbit.getUniqueId());
    }

    public void cleanup() {
        cleanup(false);
    }

    /**
     * With forceAll false, bosses outside Easter worlds are left untouched. They stay in the map
     * and their timers keep running.
     */
    public void cleanup(boolean forceAll) {
        int removed = 0;
        int skipped = 0;

        // The loop iterates over a snapshot of the values while entries are removed from the map.
        for (BossInstance instance : new ArrayList<>(activeBosses.values())) {
            if (!forceAll && !plugin.isEasterWorld(instance.boss.getWorld().getName())) {
                plugin.debug("Skipping boss cleanup in non-Easter world: " + instance.boss.getWorld().getName());
                continue;
            }

            // Bosses that are no longer valid are only dropped from the map. No entity removal is
            // scheduled for them.
            if (!instance.boss.isValid() || instance.boss.getWorld() == null) {
                plugin.debug("Skipping boss cleanup for invalid/unloaded entity");
                skipped++;
                activeBosses.remove(instance.boss.getUniqueId());
                continue;
            }

            if (instance.aiTask != null) instance.aiTask.cancel();
            if (instance.healthTask != null) instance.healthTask.cancel();

            if (instance.getDamageScoreboard() != null) {
                try {
                    for (Player player : instance.boss.getWorld().getPlayers()) {
                        if (player.getScoreboard() == instance.getDamageScoreboard()) {
                            player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
                        }
                    }
                } catch (UnsupportedOperationException e) {
                    plugin.debug("Scoreboard API not available (Folia) - skipping scoreboard reset");
                }
            }
            instance.cleanupScoreboard();

            if (instance.bossBar != null) {
                instance.bossBar.removeAll();
                instance.bossBar.setVisible(false);
            }

            // Folia: Entity scheduler for thread safety
            scheduler.runForEntity(instance.boss, () -> {
                if (instance.boss.isValid()) {
                    instance.boss.remove();
                }
            });
            activeBosses.remove(instance.boss.getUniqueId());
            removed++;
        }

        if (removed > 0 || skipped > 0) {
            plugin.getLogger().info("Removed " + removed + " Easter Bosses");
            if (skipped > 0) {
                plugin.debug("Skipped " + skipped + " bosses in unloaded/invalid state");
            }
        }
    }

    public BossInstance getBossInstance(UUID bossUUID) {
        return activeBosses.get(bossUUID);
    }

    public Collection<BossInstance> getAllBossInstances() {
        // This returns the live map view, so it reflects bosses added or removed after the call.
        return activeBosses.values();
    }

    /**
     * Stale entries are removed without loot, sound or broadcast. This keeps despawned or unloaded
     * bosses from counting toward maxBosses.
     */
    private void cleanupDeadBosses() {
        Iterator<Map.Entry<UUID, BossInstance>> iterator = activeBosses.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<UUID, BossInstance> entry = iterator.next();
            BossInstance instance = entry.getValue();

            if (instance.boss == null || !instance.boss.isValid() || instance.boss.isDead()) {
                if (instance.bossBar != null) {
                    try {
                        instance.bossBar.removeAll();
                        instance.bossBar.setVisible(false);
                        plugin.debug("Cleaned up orphaned boss bar for " + entry.getKey());
                    } catch (Exception e) {
                        plugin.debug("Error cleaning up boss bar: " + e.getMessage());
                    }
                }

                if (instance.aiTask != null) {
                    instance.aiTask.cancel();
                }
                if (instance.healthTask != null) {
                    instance.healthTask.cancel();
                }

                iterator.remove();
                plugin.debug("Removed dead/invalid boss instance: " + entry.getKey());
            }
        }
    }

    public void start() {
        // Restarting first removes every boss in every world, since stop calls cleanup(true).
        stop();

        if (!plugin.getConfig().getBoolean("easterBoss.enabled", true)) {
            plugin.debug("EasterBossManager disabled in config");
            return;
        }

        if (!plugin.getConfig().getBoolean("easterBoss.randomSpawn.enabled", true)) {
            plugin.debug("EasterBossManager random spawn disabled");
            return;
        }

        // Resetting here makes the first random spawn after a start wait at least
        // minIntervalMinutes.
        this.lastBossSpawn = System.currentTimeMillis();

        int minInterval = plugin.getConfig().getInt("easterBoss.randomSpawn.minIntervalMinutes", 60);
        int maxInterval = plugin.getConfig().getInt("easterBoss.randomSpawn.maxIntervalMinutes", 120);
        // One interval is drawn per start, inclusive of both ends. For example, 60 and 120 give 60
        // to 120 minutes. If max is below min, Math.max(1, ...) makes nextInt return 0, so the
        // interval is just min. The same interval is reused until the next start.
        int intervalMinutes = minInterval + random.nextInt(Math.max(1, maxInterval - minInterval + 1));
        int announceMinutes = plugin.getConfig().getInt("easterBoss.randomSpawn.announceMinutesBefore", 5);

        // Create interval task (Global scheduler for world-independent timing)
        randomSpawnTask = scheduler.runGlobalTimer(() -> {
            if (!plugin.isActive()) return;

            cleanupDeadBosses();

            if (shouldSpawnBoss()) {
                if (announceMinutes > 0) {
                    Bukkit.broadcastMessage(plugin.getLanguageManager().getMessage("broadcast.boss-spawn-soon",
                        String.valueOf(announceMinutes)));

                    // The spawn is delayed by announceMinutes * 1200 ticks (5 minutes is 6000
                    // ticks). trySpawnBoss rechecks players, boss count and cooldown, because
                    // these can change during the warning.
                    spawnWarningTask = scheduler.runGlobalTaskLater(() -> {
                        trySpawnBoss();
                        spawnWarningTask = null;
                    }, announceMinutes * 60 * 20L);
                } else {
                    trySpawnBoss();
                }
            } else {
                plugin.debug("Boss spawn check skipped (conditions not met)");
            }
        }, 100L, intervalMinutes * 60 * 20L);

        plugin.debug("EasterBossManager started (interval: " + intervalMinutes + " minutes, warning: " + announceMinutes + " min before)");
    }

    public void stop() {
        if (randomSpawnTask != null) {
            randomSpawnTask.cancel();
            randomSpawnTask = null;
        }

        if (spawnWarningTask != null) {
            spawnWarningTask.cancel();
            spawnWarningTask = null;
        }

        // Remove all bosses regardless of world
        cleanup(true);
        plugin.debug("EasterBossManager stopped - all bosses removed");
    }

    /**
     * This attacks in addition to the 3-second timer, with a 30% chance per call while any player
     * is within 3 blocks.
     */
    public void checkProximityAttacks(BossInstance instance) {
        if (instance == null || instance.boss == null || !instance.boss.isValid()) {
            return;
        }

        List<Player> veryClosePlayers = instance.boss.getWorld().getPlayers().stream()
                .filter(p -> p.getLocation().distance(instance.boss.getLocation()) < 3.0)
                .toList();

        if (!veryClosePlayers.isEmpty() && random.nextDouble() < 0.3) {
            performBossAttack(instance);
        }
    }

    private boolean shouldSpawnBoss() {
        long timeSinceLastBoss = System.currentTimeMillis() - lastBossSpawn;
        int minIntervalMinutes = plugin.getConfig().getInt("easterBoss.randomSpawn.minIntervalMinutes", 60);
        // The 60L keeps the multiplication in long arithmetic.
        long minIntervalMillis = minIntervalMinutes * 60L * 1000L;

        if (timeSinceLastBoss < minIntervalMillis) {
            plugin.debug("Too soon for boss spawn. Time since last: " + (timeSinceLastBoss / 1000) + "s, required: " + (minIntervalMillis / 1000) + "s");
            return false;
        }

        int minPlayers = plugin.getConfig().getInt("easterBoss.randomSpawn.requireMinPlayers", 1);
        if (Bukkit.getOnlinePlayers().size() < minPlayers) {
            plugin.debug("Not enough players for boss spawn: " + Bukkit.getOnlinePlayers().size() + "/" + minPlayers);
            return false;
        }

        boolean onlyAtNight = plugin.getConfig().getBoolean("easterBoss.randomSpawn.onlyAtNight", false);
        if (onlyAtNight) {
            boolean isNightSomewhere = false;
            for (String worldName : plugin.getEasterWorlds()) {
                World world = Bukkit.getWorld(worldName);
                // Night here is day time 13000 to 23000 inclusive. Night in any Easter world is
                // enough to pass this check.
                if (world != null && world.getTime() >= 13000 && world.getTime() <= 23000) {
                    isNightSomewhere = true;
                    break;
                }
            }
            if (!isNightSomewhere) {
                plugin.debug("Boss spawn skipped - not nighttime");
                return false;
            }
        }

        int maxBosses = plugin.getConfig().getInt("easterBoss.randomSpawn.maxBosses", 1);

        // Stale entries are dropped before counting, so they don't block a spawn.
        activeBosses.entrySet().removeIf(entry -> {
            BossInstance instance = entry.getValue();
            return instance.boss == null || !instance.boss.isValid() || instance.boss.isDead();
        });

        // maxBosses is a server-wide total. spawnBoss separately enforces maxPerWorld per world.
        if (activeBosses.size() >= maxBosses) {
            plugin.debug("Max bosses reached: " + activeBosses.size() + "/" + maxBosses);
            return false;
        }

        // A spawn also needs at least one player in a loaded Easter world.
        for (String worldName : plugin.getEasterWorlds()) {
            World world = Bukkit.getWorld(worldName);
            if (world != null && !world.getPlayers().isEmpty()) {
                return true;
            }
        }

        return false;
    }

    private void trySpawnBoss() {
        if (!plugin.isActive()) return;

        int minPlayers = plugin.getConfig().getInt("easterBoss.randomSpawn.requireMinPlayers", 1);
        if (Bukkit.getOnlinePlayers().size() < minPlayers) {
            plugin.debug("Boss spawn cancelled (not enough players: " + Bukkit.getOnlinePlayers().size() + "/" + minPlayers + ")");
            return;
        }

        int maxBosses = plugin.getConfig().getInt("easterBoss.randomSpawn.maxBosses", 1);

        cleanupDeadBosses();

        if (activeBosses.size() >= maxBosses) {
            plugin.debug("Boss spawn cancelled (max bosses reached: " + activeBosses.size() + "/" + maxBosses + ")");
            return;
        }

        long timeSinceLastBoss = System.currentTimeMillis() - lastBossSpawn;
        int minIntervalMinutes = plugin.getConfig().getInt("easterBoss.randomSpawn.minIntervalMinutes", 60);
        long minIntervalMillis = minIntervalMinutes * 60L * 1000L;

        if (timeSinceLastBoss < minIntervalMillis) {
            plugin.debug("Boss spawn cancelled (too soon since last boss). Time passed: " +
                (timeSinceLastBoss / 1000) + "s, required: " + (minIntervalMillis / 1000) + "s");
            return;
        }

        List<Player> eligiblePlayers = new ArrayList<>();
        for (String worldName : plugin.getEasterWorlds()) {
            World world = Bukkit.getWorld(worldName);
            if (world == null) continue;

            // With onlyAtNight set, only players in worlds where it is currently night can be
            // picked as the spawn anchor.
            boolean onlyAtNight = plugin.getConfig().getBoolean("easterBoss.randomSpawn.onlyAtNight", false);
            if (onlyAtNight) {
                long worldTime = world.getTime();
                if (worldTime < 13000 || worldTime > 23000) {
                    plugin.debug("Skipping world " + worldName + " - not nighttime");
                    continue;
                }
            }

            eligiblePlayers.addAll(world.getPlayers());
        }

        if (eligiblePlayers.isEmpty()) {
            plugin.debug("Boss spawn skipped (no eligible players found)");
            return;
        }

        Player targetPlayer = eligiblePlayers.get(random.nextInt(eligiblePlayers.size()));

        // Folia: Location operations must run on region scheduler of target location
        scheduler.runAtLocation(targetPlayer.getLocation(), () -> {
            Location spawnLoc = findSafeSpawnLocation(targetPlayer.getLocation());

            if (spawnLoc == null) {
                plugin.debug("Boss spawn failed (no safe location found near " + targetPlayer.getName() + " - all locations protected or unsafe)");
                // A failed location search still counts as a spawn for the cooldown, so the next
                // attempt waits the full minimum interval.
                lastBossSpawn = System.currentTimeMillis();
                return;
            }

            spawnBoss(spawnLoc);
            plugin.debug("Boss spawned randomly near " + targetPlayer.getName());
        });
    }

    private Location findSafeSpawnLocation(Location center) {
        World world = center.getWorld();
        int spawnRadius = plugin.getConfig().getInt("easterBoss.randomSpawn.spawnRadius", 50);

        for (int attempts = 0; attempts < 10; attempts++) {
            // The distance is between half and all of spawnRadius, so a radius of 50 places the
            // boss 25 to 50 blocks away.
            double distance = spawnRadius * (0.5 + random.nextDouble() * 0.5);
            double angle = random.nextDouble() * 2 * Math.PI;

            int x = center.getBlockX() + (int) (Math.cos(angle) * distance);
            int z = center.getBlockZ() + (int) (Math.sin(angle) * distance);
            int y = world.getHighestBlockYAt(x, z);

            // The boss is placed one block above the highest block, centred on it. Both that block
            // and the one above must be air.
            Location spawnLoc = new Location(world, x + 0.5, y + 1, z + 0.5);

            if (spawnLoc.getBlock().getType().isAir()) {
                Location above = spawnLoc.clone().add(0, 1, 0);
                if (above.getBlock().getType().isAir()) {
                    // Region protection: Check before accepting location
                    if (plugin.getRegionIntegration() == null ||
                        plugin.getRegionIntegration().canSpawnAt(spawnLoc)) {
                        return spawnLoc;
                    }
                    plugin.debug("Boss spawn location rejected by region protection at " + spawnLoc);
                }
            }
        }

        // The fallback sits 10 blocks east and south of the player at the same height. It is
        // checked only against region protection, not for air.
        Location fallback = center.clone().add(10, 0, 10);
        if (plugin.getRegionIntegration() != null &&
            !plugin.getRegionIntegration().canSpawnAt(fallback)) {
            plugin.debug("Boss spawn failed - all locations including fallback are in protected regions");
            return null;
        }
        return fallback;
    }

    /**
     * Per-boss state: the entity, its bar, the timers, projectile damage, the charge flag and
     * per-player damage with the sidebar showing it.
     */
    public static class BossInstance {
        private final Rabbit boss;
        private final BossBar bossBar;
        private final Location spawnLocation;
        private final EasterHolidays plugin;
        private TaskWrapper aiTask;
        private TaskWrapper healthTask;
        /**
         * Maps projectile entity UUIDs to the damage each one deals.
         */
        private final Map<UUID, Double> projectiles = new ConcurrentHashMap<>();
        private boolean isCharging = false;
        private double chargeDamage = 0;
        /**
         * Maps player UUIDs to the total damage each has dealt to this boss.
         */
        private final Map<UUID, Double> damageDealt = new ConcurrentHashMap<>();
        private Scoreboard damageScoreboard;
        private Objective damageObjective;
        private final Map<UUID, Team> playerTeams = new ConcurrentHashMap<>();

        public BossInstance(Rabbit boss, BossBar bossBar, Location spawnLocation, EasterHolidays plugin) {
            this.boss = boss;
            this.bossBar = bossBar;
            this.spawnLocation = spawnLocation;
            this.plugin = plugin;

            initializeDamageScoreboard();
        }

        private void initializeDamageScoreboard() {
            // With scoreboards disabled, damageScoreboard stays null, and callers test for that
            // before using it.
            if (!plugin.getConfig().getBoolean("easterBoss.damageTracking.scoreboard.enabled", true)) {
                return;
            }

            try {
                damageScoreboard = Bukkit.getScoreboardManager().getNewScoreboard();
                damageObjective = damageScoreboard.registerNewObjective(
                    "boss_damage_" + boss.getUniqueId().toString().substring(0, 8),
                    Criteria.DUMMY,
                    ChatColor.translateAlternateColorCodes('&', "&c&lBoss Damage")
                );
                damageObjective.setDisplaySlot(DisplaySlot.SIDEBAR);

                String waitingMsg = ChatColor.translateAlternateColorCodes('&', "&7Waiting for combat...");
                // A score-0 placeholder line shows until the first damage is recorded.
                damageObjective.getScore(waitingMsg).setScore(0);
            } catch (UnsupportedOperationException e) {
                plugin.debug("Scoreboard API not available (Folia) - damage scoreboard disabled");
                damageScoreboard = null;
                damageObjective = null;
            }
        }

        public Rabbit getBoss() {
            return boss;
        }

        public Map<UUID, Double> getProjectiles() {
            return projectiles;
        }

        public boolean isCharging() {
            return isCharging;
        }

        public double getChargeDamage() {
            return chargeDamage;
        }

        public Map<UUID, Double> getDamageDealt() {
            return damageDealt;
        }

        public void addDamage(UUID playerId, double damage) {
            // Hits from the same player are summed.
            damageDealt.merge(playerId, damage, Double::sum);

            updateDamageScoreboard();
        }

        public void updateDamageScoreboard() {
            if (damageObjective == null || boss == null || !boss.isValid()) {
                return;
            }

            if (!plugin.getConfig().getBoolean("easterBoss.damageTracking.scoreboard.enabled", true)) {
                return;
            }

            // Every line is reset before redrawing. Each line's text contains the percentage, so a
            // changed share becomes a new entry, and without the reset the old line would stay on
            // the sidebar.
            for (String entry : damageScoreboard.getEntries()) {
                damageScoreboard.resetScores(entry);
            }

            double totalDamage = damageDealt.values().stream().mapToDouble(Double::doubleValue).sum();
            if (totalDamage == 0) {
                String waitingMsg = ChatColor.translateAlternateColorCodes('&', "&7Waiting for combat...");
                damageObjective.getScore(waitingMsg).setScore(0);
                return;
            }

            int topPlayersToShow = plugin.getConfig().getInt("easterBoss.damageTracking.scoreboard.topPlayers", 5);
            // The number of lines shown is clamped to 1 to 10.
            topPlayersToShow = Math.min(Math.max(1, topPlayersToShow), 10);

            List<Map.Entry<UUID, Double>> sortedDamage = damageDealt.entrySet().stream()
                .sorted(Map.Entry.<UUID, Double>comparingByValue().reversed())
                .limit(topPlayersToShow)
                .collect(Collectors.toList());

            // Offline players still count in totalDamage and still take one of the top slots, but
            // they get no line. The score is the rounded damage, so the sidebar orders by damage.
            // For example, 250 of 1000 total shows "(25%)" with score 250.
            for (Map.Entry<UUID, Double> entry : sortedDamage) {
                Player player = Bukkit.getPlayer(entry.getKey());
                if (player != null) {
                    double percentage = (entry.getValue() / totalDamage) * 100.0;

                    // Names are cut to 10 characters, and the percentage is rounded to a whole
                    // number.
                    String displayName = String.format("%s &7(%.0f%%)",
                        player.getName().length() > 10 ? player.getName().substring(0, 10) : player.getName(),
                        percentage);

                    displayName = ChatColor.translateAlternateColorCodes('&', displayName);

                    damageObjective.getScore(displayName).setScore((int) Math.round(entry.getValue()));
                }
            }
        }

        public Scoreboard getDamageScoreboard() {
            return damageScoreboard;
        }

        public void cleanupScoreboard() {
            // A failure to unregister is ignored so cleanup can go on.
            if (damageScoreboard != null && damageObjective != null) {
                try {
                    damageObjective.unregister();
                } catch (Exception e) {
                }
            }
            playerTeams.clear();
        }
    }
}
