/*
 * Drives the rabbit boss fight from the event side. It re-enables damage to boss rabbits that
 * other handlers cancelled, blocks their fall damage, and records how much each player hurts a
 * boss in the manager's per-boss instance. When the boss dies, that damage map feeds a ranked chat
 * report, an MVP announcement and the same rewards for every online contributor, followed by
 * particles, sounds and delayed fireworks. Eggs and carrots the boss fired are found through each
 * instance's projectile map and deal their stored damage. Melee hits on the boss can set off thorn
 * reflection and a knockback counter.
 */
package de.cyrevo.easter.listener;

import de.cyrevo.easter.EasterHolidays;
import de.cyrevo.easter.manager.EasterBossManager;
import de.cyrevo.easter.util.FoliaSchedulerHelper;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Egg;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Rabbit;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class EasterBossDeathListener implements Listener {
    
    private final EasterHolidays plugin;
    /**
     * Used only to schedule the delayed fireworks at the death location.
     */
    private final FoliaSchedulerHelper scheduler;
    
    public EasterBossDeathListener(EasterHolidays plugin) {
        this.plugin = plugin;
        this.scheduler = new FoliaSchedulerHelper(plugin);
    }
    
    /**
     * CRITICAL: Uncancel all damage to Easter Boss
     * This allows the boss to take damage even in WorldGuard-protected regions
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBossDamageProtection(EntityDamageByEntityEvent event) {
        // Covers only hits caused by an entity on a registered boss, so a cancelled fire, fall or
        // other environmental hit stays cancelled.
        if (!(event.getEntity() instanceof Rabbit boss)) {
            return;
        }
        
        if (!plugin.getEasterBossManager().isBoss(boss)) {
            return;
        }
        
        // If damage was cancelled (by WorldGuard or other plugins) -> un-cancel it
        if (event.isCancelled()) {
            // HIGHEST runs after the LOW to HIGH handlers, so a protection plugin's cancel at
            // those levels is undone here. The MONITOR trackers below ignore cancelled events, so
            // without this line hits in protected regions would neither land nor be counted.
            event.setCancelled(false);
            plugin.debug("Boss damage un-cancelled (region protection bypassed for Easter Boss)");
        }
    }
    
    /**
     * Prevent fall damage for the rabbit boss
     */
    @EventHandler
    public void onBossFallDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Rabbit boss)) {
            return;
        }
        
        if (!plugin.getEasterBossManager().isBoss(boss)) {
            return;
        }
        
        // Prevent ALL fall damage for the boss
        if (event.getCause() == EntityDamageEvent.DamageCause.FALL) {
            // Cancelling at normal priority also keeps fall damage out of onBossAnyDamage, which
            // ignores cancelled events. onBossDamageProtection cannot undo this cancel because
            // fall damage is not an entity-to-entity event.
            event.setCancelled(true);
            return;
        }
    }
    
    /**
     * Track damage dealt to the boss by players (melee, projectiles, primed TNT)
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBossDamageByPlayer(EntityDamageByEntityEvent event) {
        // With MONITOR and ignoreCancelled, this sees only hits that will land, after every other
        // handler (the un-cancel above included) has run. It reads the event without changing it.
        if (!(event.getEntity() instanceof Rabbit boss)) {
            return;
        }
        
        if (!plugin.getEasterBossManager().isBoss(boss)) {
            return;
        }
        
        // Get the boss instance
        EasterBossManager.BossInstance instance = plugin.getEasterBossManager()
            .getBossInstance(boss.getUniqueId());
        if (instance == null) {
            return;
        }
        
        // Get the player who dealt the damage
        Player damager = null;
        // A hit is credited to a player who struck directly, who shot the projectile, or who is
        // the source of the primed TNT. Other damagers, such as mobs or TNT with no player source,
        // leave damager null, and nothing is recorded.
        if (event.getDamager() instanceof Player player) {
            damager = player;
        } else if (event.getDamager() instanceof Projectile projectile) {
            if (projectile.getShooter() instanceof Player player) {
                damager = player;
            }
        } else if (event.getDamager() instanceof TNTPrimed tnt) {
            if (tnt.getSource() instanceof Player player) {
                damager = player;
            }
        }
        
        if (damager != null) {
            // Cap damage to minimum of (raw damage, boss's actual current health)
            double damageDealt = event.getFinalDamage();
            double bossHealthBefore = boss.getHealth();
            // Health is read before this hit is applied, so overkill is not credited: a 12.0
            // final-damage hit on a boss with 5.0 health records 5.0. This keeps the report's
            // totals close to the boss's real health pool.
            double actualDamage = Math.min(damageDealt, bossHealthBefore);
            instance.addDamage(damager.getUniqueId(), actualDamage);
            plugin.debug("Player " + damager.getName() + " dealt " + actualDamage + " damage to boss (raw: " + damageDealt + ", boss HP: " + bossHealthBefore + ")");
        }
    }
    
    /**
     * Track damage that is not caused by an entity (fire, lava, etc.)
     * 
     * EntityDamageByEntityEvent is skipped here because onBossDamageByPlayer
     * already tracks it; counting it here as well would record it twice.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBossAnyDamage(EntityDamageEvent event) {
        // Handles only damage with no entity behind it. Such damage is credited to a player only
        // if the server already names one as the boss's killer.
        if (!(event.getEntity() instanceof Rabbit boss)) {
            return;
        }
        
        if (!plugin.getEasterBossManager().isBoss(boss)) {
            return;
        }
        
        // Skip player/entity damage - handled by onBossDamageByPlayer
        if (event instanceof EntityDamageByEntityEvent) {
            return;
        }
        
        EasterBossManager.BossInstance instance = plugin.getEasterBossManager()
            .getBossInstance(boss.getUniqueId());
        if (instance == null) {
            return;
        }
        
        // For fire/environmental: attribute to the last player who hurt the boss
        Player lastDamager = boss.getKiller();
        // getKiller gives the player the server currently credits as the boss's killer. When it is
        // null the damage is only logged, so fire or drowning before any player hit adds nothing
        // to the report.
        if (lastDamager != null) {
            double damageDealt = event.getFinalDamage();
            double bossHealthBefore = boss.getHealth();
            double actualDamage = Math.min(damageDealt, bossHealthBefore);
            instance.addDamage(lastDamager.getUniqueId(), actualDamage);
            plugin.debug("Environmental damage attributed to " + lastDamager.getName() + ": " + actualDamage + " (" + event.getCause() + ")");
        } else {
            // No player known - only log the damage
            plugin.debug("Untracked boss damage: " + event.getFinalDamage() + " from " + event.getCause());
        }
    }
    
    @EventHandler
    public void onBossDeath(EntityDeathEvent event) {
        // The damage map is read for the report and again for the rewards before the instance goes
        // to handleBossDeath, so both steps see the same contributors.
        if (!(event.getEntity() instanceof Rabbit boss)) {
            return;
        }
        
        if (!plugin.getEasterBossManager().isBoss(boss)) {
            return;
        }
        
        // Get the boss instance to access damage tracking
        EasterBossManager.BossInstance instance = plugin.getEasterBossManager()
            .getBossInstance(boss.getUniqueId());
        
        // When the manager has an instance, the report, rewards and effects all run before
        // handleBossDeath receives it. That call is the last use of the instance here.
        if (instance != null) {
            // Send Damage Report to ALL participants
            if (!instance.getDamageDealt().isEmpty()) {
                sendDamageReport(instance);
            }
            
            // Reward ALL online players who dealt damage
            if (!instance.getDamageDealt().isEmpty()) {
                // Every online contributor gets the same full reward set, whatever their share. A
                // player who did 1 damage and one who did 500 get identical items and effects, and
                // contributors who are offline get nothing.
                for (java.util.UUID playerId : instance.getDamageDealt().keySet()) {
                    Player player = Bukkit.getPlayer(playerId);
                    if (player != null && player.isOnline()) {
                        // Give rewards to each player
                        giveKillerRewards(player, boss.getLocation());
                        plugin.debug("Rewarding player " + player.getName() + " who dealt damage to boss");
                    }
                }
            } else {
                // Fallback: If no damage tracked, reward the killer
                Player killer = boss.getKiller();
                // Reached only when the instance exists but holds no recorded damage, for example
                // when no player was credited with any hit. The killer, if known, gets the reward.
                if (killer != null) {
                    giveKillerRewards(killer, boss.getLocation());
                }
            }
            
            // Epic death effects (with null killer allowed)
            spawnEpicEffects(boss.getLocation(), boss.getKiller());
            
            // Clean up boss instance
            plugin.getEasterBossManager().handleBossDeath(instance);
        } else {
            // Fallback: reward only killer if instance not found
            Player killer = boss.getKiller();
            // Without an instance there is no report and no handleBossDeath call. The death
            // effects play only when a killer exists, unlike the branch above, where they always
            // play.
            if (killer != null) {
                giveKillerRewards(killer, boss.getLocation());
                spawnEpicEffects(boss.getLocation(), killer);
            }
        }
        
        plugin.debug("Boss killed - rewards distributed to all participants");
    }
    
    /**
     * Puts the fixed loot straight into the inventory, then applies potion effects and sends a
     * title and a block of localized chat lines. The same set is used for every rewarded player.
     */
    private void giveKillerRewards(Player killer, Location bossLocation) {
        // Generous rewards! (no commands - direct inventory)
        killer.getInventory().addItem(new ItemStack(Material.GOLDEN_CARROT, 16));
        killer.getInventory().addItem(new ItemStack(Material.ENCHANTED_GOLDEN_APPLE, 1));
        killer.getInventory().addItem(new ItemStack(Material.DIAMOND, 5));
        killer.getInventory().addItem(new ItemStack(Material.EMERALD, 10));
        
        // Give effects for 5 minutes
        killer.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 6000, 1)); // 5 min
        // 6000 ticks at the normal 20 ticks per second is 300 seconds. Amplifier 1 is level II and
        // amplifier 2 is level III, so speed and luck are one level above the other effects.
        killer.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 6000, 1)); // 5 min
        killer.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 6000, 2)); // 5 min
        killer.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, 6000, 1)); // 5 min
        killer.addPotionEffect(new PotionEffect(PotionEffectType.LUCK, 6000, 2)); // 5 min
        
        // Epic title (use language system)
        killer.sendTitle(
            plugin.getLanguageManager().getMessage("boss.defeated-title"),
            plugin.getLanguageManager().getMessage("boss.defeated-subtitle"),
            10, 70, 20
        );
        
        // Reward message (use language system)
        killer.sendMessage(plugin.getLanguageManager().getMessage("boss.rewards-header"));
        // Each line is a language key looked up on every call. The header key is sent first and
        // last to frame the list.
        killer.sendMessage(plugin.getLanguageManager().getMessage("boss.rewards-title"));
        killer.sendMessage(plugin.getLanguageManager().getMessage("boss.rewards-carrots"));
        killer.sendMessage(plugin.getLanguageManager().getMessage("boss.rewards-apple"));
        killer.sendMessage(plugin.getLanguageManager().getMessage("boss.rewards-diamonds"));
        killer.sendMessage(plugin.getLanguageManager().getMessage("boss.rewards-emeralds"));
        killer.sendMessage(plugin.getLanguageManager().getMessage("boss.rewards-effects"));
        killer.sendMessage(plugin.getLanguageManager().getMessage("boss.rewards-header"));
    }
    // Killer can be null when boss dies to environment (lava, fall damage, etc.)
    private void spawnEpicEffects(Location location, Player killer) {
        // Particles and the two fixed sounds play at once. Config can turn off only the dragon
        // death sound, and the five fireworks are spread over time.
        World world = location.getWorld();
        
        // Tons of particles - VERY visible!
        world.spawnParticle(Particle.EXPLOSION_EMITTER, location, 10, 3, 3, 3);
        world.spawnParticle(Particle.FIREWORK, location, 100, 3, 3, 3, 0.3);
        world.spawnParticle(Particle.TOTEM_OF_UNDYING, location, 50, 2, 2, 2, 0.1);
        world.spawnParticle(Particle.END_ROD, location, 50, 2, 2, 2, 0.2);
        
        // Epic sounds (loud and clear!) - uses config, clamped to 0.0-2.0
        if (plugin.getConfig().getBoolean("easterBoss.sounds.death.enabled", true)) {
            float volume = (float)plugin.getConfig().getDouble("easterBoss.sounds.death.volume", 2.0);
            float pitch = (float)plugin.getConfig().getDouble("easterBoss.sounds.death.pitch", 0.5);
            // Values outside 0.0 to 2.0 are pinned to the nearest end, so a configured volume of
            // 3.5 becomes 2.0 and a pitch of -1.0 becomes 0.0.
            volume = Math.max(0.0f, Math.min(2.0f, volume));
            pitch = Math.max(0.0f, Math.min(2.0f, pitch));
            plugin.debug("Boss death sound - Volume: " + volume + ", Pitch: " + pitch);
            world.playSound(location, Sound.ENTITY_ENDER_DRAGON_DEATH, volume, pitch);
        }
        world.playSound(location, Sound.UI_TOAST_CHALLENGE_COMPLETE, 2.0f, 1.0f);
        world.playSound(location, Sound.ENTITY_PLAYER_LEVELUP, 2.0f, 1.5f);
        
        // Spawn multiple fireworks
        for (int i = 0; i < 5; i++) {
            // Delays are 0, 10, 20, 30 and 40 ticks, so at 20 ticks per second a firework goes off
            // every half second over two seconds.
            int delay = i * 10;
            scheduler.runAtLocationLater(location, () -> {
                // Each task captures the same Location object. spawnFirework clones it before
                // shifting it, so later tasks still see the unchanged death point.
                spawnFirework(location);
            }, delay);
        }
    }
    
    private void spawnFirework(Location location) {
        // The rocket spawns one block above the death point. The clone keeps the caller's location
        // from being moved up by each call.
        Firework firework = location.getWorld().spawn(location.clone().add(0, 1, 0), Firework.class);
        FireworkMeta meta = firework.getFireworkMeta();
        
        FireworkEffect effect = FireworkEffect.builder()
            .with(FireworkEffect.Type.BALL_LARGE)
            .withColor(Color.FUCHSIA, Color.AQUA, Color.LIME, Color.YELLOW)
            .withFade(Color.RED, Color.ORANGE)
            .flicker(true)
            .trail(true)
            .build();
        
        meta.addEffect(effect);
        // Power sets how long the rocket flies before bursting, and 1 keeps the burst close above
        // the spot.
        meta.setPower(1);
        firework.setFireworkMeta(meta);
    }
    
    
    @EventHandler
    public void onEggHit(ProjectileHitEvent event) {
        // Every egg hit is checked against each boss's projectile map, and eggs not found there
        // are left to normal handling.
        if (!(event.getEntity() instanceof Egg egg)) {
            return;
        }
        
        // Check if this egg was shot by the boss
        for (EasterBossManager.BossInstance instance : plugin.getEasterBossManager().getAllBossInstances()) {
            // The map holds the damage for each tracked projectile id. A non-null value marks an
            // egg the boss fired and gives the peak damage of its blast.
            Double damage = instance.getProjectiles().get(egg.getUniqueId());
            if (damage != null) {
                // This egg was from a boss - explode!
                Location hitLoc = egg.getLocation();
                
                // Better explosion!
                float explosionPower = (float) plugin.getConfig().getDouble("easterBoss.attacks.eggBomb.explosionPower", 1.5);
                hitLoc.getWorld().spawnParticle(Particle.EXPLOSION, hitLoc, 10, 1, 1, 1);
                hitLoc.getWorld().playSound(hitLoc, Sound.ENTITY_GENERIC_EXPLODE, 1.5f, 1.0f);
                
                // The search box reaches explosionPower times two in each direction, so the
                // default 1.5 gives 3 blocks. All rabbits are skipped, the boss included.
                hitLoc.getWorld().getNearbyEntities(hitLoc, explosionPower * 2.0f, explosionPower * 2.0f, explosionPower * 2.0f).forEach(entity -> {
                    if (entity instanceof LivingEntity target && !(entity instanceof Rabbit)) {
                        // Use target.damage() to respect damage resistance and armor
                        double distance = entity.getLocation().distance(hitLoc);
                        // Damage falls off linearly with distance. With stored damage 8 and radius
                        // 3, a target 1.5 blocks away takes 8 times (1 minus 0.5) = 4. The box's
                        // corners lie beyond the radius, where the factor turns negative, and the
                        // positive check skips those targets.
                        double finalDamage = damage * (1.0 - (distance / (explosionPower * 2.0f)));
                        if (finalDamage > 0) { // Only damage if positive
                            target.damage(finalDamage);
                        }
                    }
                });
                
                // Remove from tracking
                instance.getProjectiles().remove(egg.getUniqueId());
                // The id leaves tracking and the loop stops at the first boss that owns the egg,
                // so each egg explodes once.
                break;
            }
        }
    }
    
    @EventHandler
    public void onBossCollision(EntityDamageByEntityEvent event) {
        // Runs when a boss is the attacker. Bonus damage is added only while its instance reports
        // a charge, and outside a charge the hit is left unchanged.
        if (!(event.getDamager() instanceof Rabbit boss)) {
            return;
        }
        
        if (!plugin.getEasterBossManager().isBoss(boss)) {
            return;
        }
        
        EasterBossManager.BossInstance instance = plugin.getEasterBossManager()
            .getBossInstance(boss.getUniqueId());
        if (instance == null || !instance.isCharging()) {
            return;
        }
        
        // Bonus damage from charge
        event.setDamage(event.getDamage() + instance.getChargeDamage());
        
        // Hit effect
        if (event.getEntity() instanceof LivingEntity) {
            // The crit particles and sound play only for living targets, but the charge bonus was
            // already added for any target.
            boss.getWorld().spawnParticle(Particle.CRIT, event.getEntity().getLocation(), 10, 0.5, 0.5, 0.5);
            boss.getWorld().playSound(event.getEntity().getLocation(), Sound.ENTITY_PLAYER_ATTACK_CRIT, 1.0f, 1.0f);
        }
    }
    
    /**
     * Handle melee attacks on the boss:
     * 1. Thorn shield - reflects damage back to attacker
     * 2. Melee counter - knockback + bonus damage
     * 3. Proximity attack check
     */
    @EventHandler
    public void onBossMeleeHit(EntityDamageByEntityEvent event) {
        // Only care if the boss is being hit
        if (!(event.getEntity() instanceof Rabbit boss)) {
            // Runs at normal priority without ignoreCancelled, so the thorn and counter rolls also
            // run for hits that an earlier handler cancelled.
            return;
        }
        
        if (!plugin.getEasterBossManager().isBoss(boss)) {
            return;
        }
        
        // Only care about player melee attacks (not projectiles, explosions, etc.)
        if (!(event.getDamager() instanceof Player attacker)) {
            return;
        }
        
        EasterBossManager.BossInstance instance = plugin.getEasterBossManager()
            .getBossInstance(boss.getUniqueId());
        if (instance == null) {
            return;
        }
        
        // 1. THORN SHIELD - reflect damage back (according to config chance)
        if (plugin.getConfig().getBoolean("easterBoss.attacks.thornShield.enabled", true)) {
            double thornsChance = plugin.getConfig().getDouble("easterBoss.attacks.thornShield.thornsChance", 0.75);
            // Math.random returns a value from 0 up to but not including 1. A chance of 0.75 fires
            // on about three hits in four, 0 never fires, and 1 or more fires every time.
            if (Math.random() < thornsChance) {
                double reflectPercent = plugin.getConfig().getDouble("easterBoss.attacks.thornShield.reflectDamage", 0.5);
                // Reflection uses the event's raw damage, not the final damage after armor, so an
                // 8.0 hit with reflectDamage 0.5 sends 4.0 back. The event is not changed, so the
                // boss still takes the full hit.
                double reflectDamage = event.getDamage() * reflectPercent;
                
                // Reflect damage to attacker
                attacker.damage(reflectDamage);
                
                // Visual + sound feedback
                attacker.getWorld().spawnParticle(Particle.DAMAGE_INDICATOR, 
                    attacker.getLocation().add(0, 1, 0), 10, 0.5, 0.5, 0.5);
                attacker.getWorld().playSound(attacker.getLocation(), 
                    Sound.ENCHANT_THORNS_HIT, 1.0f, 1.0f);
            }
        }
        
        // 2. MELEE COUNTER - knockback + bonus damage (according to config chance)
        if (plugin.getConfig().getBoolean("easterBoss.attacks.meleeCounter.enabled", true)) {
            double counterChance = plugin.getConfig().getDouble("easterBoss.attacks.meleeCounter.chance", 0.60);
            // This roll is independent of the thorn shield, so one hit can set off both, either
            // one or neither.
            if (Math.random() < counterChance) {
                double knockbackPower = plugin.getConfig().getDouble("easterBoss.attacks.meleeCounter.knockbackPower", 2.0);
                double counterDamage = plugin.getConfig().getDouble("easterBoss.attacks.meleeCounter.damage", 6.0);
                
                // Knockback player away from boss
                org.bukkit.util.Vector knockback = attacker.getLocation().toVector()
                    .subtract(boss.getLocation().toVector())
                    .normalize()
                    .multiply(knockbackPower)
                    .setY(0.5); // Slight upward boost
                // The direction points from the boss to the attacker and is scaled before Y is
                // overwritten with 0.5. So knockbackPower sets only the horizontal push, and the
                // upward lift stays fixed.
                attacker.setVelocity(knockback);
                
                // Bonus damage
                attacker.damage(counterDamage);
                
                // Visual + sound feedback
                boss.getWorld().spawnParticle(Particle.SWEEP_ATTACK, 
                    boss.getLocation().add(0, 1, 0), 10, 1, 1, 1);
                // Counter attack sound with volume support
                if (plugin.getConfig().getBoolean("easterBoss.sounds.attacks.enabled", true)) {
                    float volume = (float)plugin.getConfig().getDouble("easterBoss.sounds.attacks.volume", 1.5);
                    // Pitch is scaled before clamping. The default 1.0 becomes 0.8, a deeper sound
                    // than configured, and a configured 3.0 becomes 2.4 and is then clamped to
                    // 2.0.
                    float pitch = (float)plugin.getConfig().getDouble("easterBoss.sounds.attacks.pitch", 1.0) * 0.8f;
                    volume = Math.max(0.0f, Math.min(2.0f, volume));
                    pitch = Math.max(0.0f, Math.min(2.0f, pitch));
                    boss.getWorld().playSound(boss.getLocation(), 
                        Sound.ENTITY_IRON_GOLEM_ATTACK, volume, pitch);
                }
            }
        }
        
        // 3. PROXIMITY TRACKING - check proximity attacks
        plugin.getEasterBossManager().checkProximityAttacks(instance);
    }
    
    /**
     * Send damage report to all players who dealt damage to the boss or are near it
     * Shows top contributors with damage amounts and announces the MVP
     */
    private void sendDamageReport(EasterBossManager.BossInstance instance) {
        // Recipients are the online contributors plus anyone in the boss's world within 100
        // blocks. Each gets the same ranked list, optional total and frame. The top entry may then
        // get the MVP broadcast, title and sound.
        if (!plugin.getConfig().getBoolean("easterBoss.damageTracking.deathReport.enabled", true)) {
            return;
        }
        
        java.util.Map<java.util.UUID, Double> damageDealt = instance.getDamageDealt();
        if (damageDealt.isEmpty()) {
            return;
        }
        
        // Calculate total damage and sort by damage dealt
        double totalDamage = damageDealt.values().stream().mapToDouble(Double::doubleValue).sum();
        // Highest damage first, so index 0 is the MVP candidate.
        List<java.util.Map.Entry<java.util.UUID, Double>> sortedDamage = damageDealt.entrySet().stream()
            .sorted(java.util.Map.Entry.<java.util.UUID, Double>comparingByValue().reversed())
            .collect(Collectors.toList());
        
        // Build the report message (with colors)
        String header = org.bukkit.ChatColor.translateAlternateColorCodes('&', 
            "&6&m================&r &c&lBOSS DAMAGE REPORT &6&m================");
        String footer = org.bukkit.ChatColor.translateAlternateColorCodes('&', 
            "&6&m================================================");
        
        // Send to all players who participated OR who are near the boss
        java.util.Set<Player> recipients = new java.util.HashSet<>();
        
        // Add players who dealt damage
        for (java.util.UUID playerId : damageDealt.keySet()) {
            Player player = Bukkit.getPlayer(playerId);
            if (player != null && player.isOnline()) {
                recipients.add(player);
            }
        }
        
        // Add all players within 100 blocks of boss
        for (Player player : instance.getBoss().getWorld().getPlayers()) {
            // Only players in the boss's own world are checked, so distance never compares
            // locations across worlds. The set drops anyone already added as a contributor.
            if (player.getLocation().distance(instance.getBoss().getLocation()) < 100) {
                recipients.add(player);
            }
        }
        
        // Get configurable options
        int maxPlayersToShow = plugin.getConfig().getInt("easterBoss.damageTracking.deathReport.topPlayers", 10);
        // Bounded to 1 through 15: a configured 0 shows one line and 40 shows fifteen.
        maxPlayersToShow = Math.min(Math.max(1, maxPlayersToShow), 15); // Limit 1-15
        boolean showPercentages = plugin.getConfig().getBoolean("easterBoss.damageTracking.deathReport.showPercentages", true);
        boolean showTotal = plugin.getConfig().getBoolean("easterBoss.damageTracking.deathReport.showTotal", true);
        
        // Send report to each recipient
        for (Player recipient : recipients) {
            recipient.sendMessage(header);
            
            int position = 1;
            for (java.util.Map.Entry<java.util.UUID, Double> entry : sortedDamage) {
                Player damager = Bukkit.getPlayer(entry.getKey());
                // Offline contributors are skipped without using up a rank, so positions stay
                // consecutive among online players. Their damage still counts in the total and the
                // percentages.
                if (damager == null) {
                    continue;
                }
                
                double damage = entry.getValue();
                // Shares are of all recorded damage: 30 out of a total of 120 prints as 25.0%.
                double percentage = (damage / totalDamage) * 100;
                
                // Position medals (with colors)
                String medal = "";
                if (position == 1) medal = org.bukkit.ChatColor.translateAlternateColorCodes('&', "&6\u2b50 "); // Gold star for MVP
                else if (position == 2) medal = org.bukkit.ChatColor.translateAlternateColorCodes('&', "&7\u2b50 "); // Silver star
                else if (position == 3) medal = org.bukkit.ChatColor.translateAlternateColorCodes('&', "&c\u2b50 "); // Bronze star
                
                // Build line with colors
                String line;
                if (showPercentages) {
                    line = org.bukkit.ChatColor.translateAlternateColorCodes('&', 
                        String.format("%s&e%d. &a%s &7- &c%.0f damage &7(%.1f%%)", 
                            medal, position, damager.getName(), damage, percentage));
                } else {
                    line = org.bukkit.ChatColor.translateAlternateColorCodes('&', 
                        String.format("%s&e%d. &a%s &7- &c%.0f damage", 
                            medal, position, damager.getName(), damage));
                }
                recipient.sendMessage(line);
                
                position++;
                // position is the next rank to print, so the loop stops once maxPlayersToShow
                // lines are out. With the default 10, ranks 1 to 10 are shown.
                if (position > maxPlayersToShow) {
                    break;
                }
            }
            
            if (showTotal) {
                String totalLine = org.bukkit.ChatColor.translateAlternateColorCodes('&', 
                    String.format("&7Total Damage Dealt: &c%.0f", totalDamage));
                recipient.sendMessage(totalLine);
            }
            
            recipient.sendMessage(footer);
        }
        
        // Epic MVP announcement for the top damage dealer
        if (!sortedDamage.isEmpty() && plugin.getConfig().getBoolean("easterBoss.damageTracking.mvpSystem.enabled", true)) {
            // The MVP is the top entry of the full list. If that player is offline, no MVP is
            // announced at all, rather than passing to the next one.
            java.util.UUID mvpId = sortedDamage.get(0).getKey();
            Player mvp = Bukkit.getPlayer(mvpId);
            if (mvp != null && mvp.isOnline()) {
                double mvpDamage = sortedDamage.get(0).getValue();
                double mvpPercentage = (mvpDamage / totalDamage) * 100;
                
                // Chat announcement for MVP (use language system)
                if (plugin.getConfig().getBoolean("easterBoss.damageTracking.mvpSystem.broadcastMVP", true)) {
                    String mvpMessage = plugin.getLanguageManager().getMessage("boss.damage-mvp",
                        mvp.getName(),
                        String.format("%.0f", mvpDamage),
                        String.format("%.1f", mvpPercentage)
                    );
                    // Fallback if language not available
                    if (mvpMessage == null || mvpMessage.isEmpty()) {
                        // Used when the language lookup gives null or an empty string. Otherwise
                        // the localized text is broadcast to the whole server.
                        String broadcastMsg = org.bukkit.ChatColor.translateAlternateColorCodes('&', 
                            String.format("&6&l\u2b50 MVP: &e%s &7dealt &c%.0f damage &7(%.1f%%)!",
                                mvp.getName(), mvpDamage, mvpPercentage));
                        Bukkit.broadcastMessage(broadcastMsg);
                    } else {
                        Bukkit.broadcastMessage(mvpMessage);
                    }
                }
                
                // Title for MVP
                if (plugin.getConfig().getBoolean("easterBoss.damageTracking.mvpSystem.titleAnimation", true)) {
                    String mvpTitle = org.bukkit.ChatColor.translateAlternateColorCodes('&', "&6&l\u2b50 MVP \u2b50");
                    String mvpSubtitle = org.bukkit.ChatColor.translateAlternateColorCodes('&', 
                        String.format("&e%.0f damage &7(%.1f%%)", mvpDamage, mvpPercentage));
                    mvp.sendTitle(mvpTitle, mvpSubtitle, 10, 70, 20);
                }
                
                // Epic sound for MVP
                if (plugin.getConfig().getBoolean("easterBoss.damageTracking.mvpSystem.soundEffect", true)) {
                    mvp.playSound(mvp.getLocation(), 
                        Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
                }
            }
        }
    }
    
    @EventHandler
    public void onCarrotHit(EntityDamageByEntityEvent event) {
        // Handles boss carrots, which strike as dropped item entities. The stored damage replaces
        // whatever the hit would have done.
        if (!(event.getDamager() instanceof Item item)) {
            return;
        }
        
        if (!(event.getEntity() instanceof LivingEntity target)) {
            return;
        }
        
        // Check if this carrot was shot by the boss
        for (EasterBossManager.BossInstance instance : plugin.getEasterBossManager().getAllBossInstances()) {
            Double damage = instance.getProjectiles().get(item.getUniqueId());
            if (damage != null) {
                // This carrot was from a boss - use custom damage
                event.setDamage(damage);
                
                // Carrot particles
                item.getWorld().spawnParticle(Particle.ITEM, item.getLocation(), 10, 0.3, 0.3, 0.3, 
                    new org.bukkit.inventory.ItemStack(Material.CARROT));
                item.getWorld().playSound(item.getLocation(), Sound.ENTITY_PLAYER_HURT, 1.0f, 1.0f);
                
                // Remove carrot and tracking
                item.remove();
                // The item is removed from the world and from tracking, so the same carrot cannot
                // hit again. The loop stops at the first boss that owns it.
                instance.getProjectiles().remove(item.getUniqueId());
                break;
            }
        }
    }
}
