/*
 * Turns an item that the launcher manager recognises into a snowball gun. A sneaking click reloads
 * through the manager; any other click spends one round, unless the manager reports infinite ammo,
 * and launches a snowball whose UUID the manager tracks. The launch and hit handlers act only on
 * tracked UUIDs. On launch a repeating particle trail starts. On hit the UUID is untracked, burst
 * particles and sounds play, and living entities near the impact take damage and knockback.
 * Velocity, effects, radius and damage come from the easterEggLauncher config section, each with a
 * default.
 */
package de.cyrevo.easter.listener;

import de.cyrevo.easter.EasterHolidays;
import de.cyrevo.easter.util.FoliaSchedulerHelper;

import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Snowball;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public class EasterEggLauncherListener implements Listener {

    private final EasterHolidays plugin;

    public EasterEggLauncherListener(EasterHolidays plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack item = event.getItem();

        // Check if it's an Easter Egg Launcher
        if (item == null || !plugin.getEasterEggLauncherManager().isLauncher(item)) {
            return;
        }

        // Cancelled before the action check, so every interaction with the launcher suppresses
        // vanilla behaviour, even one that fires nothing.
        event.setCancelled(true);

        // Handle left- or right-click to shoot
        if (event.getAction() == Action.LEFT_CLICK_AIR || event.getAction() == Action.LEFT_CLICK_BLOCK ||
            event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK) {

            // Check if player is sneaking (reload)
            if (player.isSneaking()) {
                // A sneaking click reloads instead of firing, and no ammo is spent.
                handleReload(player, item);
                return;
            }

            // Handle shooting
            handleShoot(player, item);
        }
    }

    private void handleShoot(Player player, ItemStack launcher) {
        // Check for infinite ammo first
        boolean hasInfiniteAmmo = plugin.getEasterEggLauncherManager().hasInfiniteAmmo(player);

        // Check and consume ammo (only if player doesn't have infinite ammo)
        if (!hasInfiniteAmmo) {
            // A false result means the magazine is empty: the player gets two messages and a fail
            // sound, and nothing is launched.
            if (!plugin.getEasterEggLauncherManager().consumeAmmo(launcher)) {
                player.sendMessage(plugin.getLanguageManager().getMessage("launcher.no-ammo"));
                player.sendMessage(plugin.getLanguageManager().getMessage("launcher.reload-hint"));
                player.playSound(player.getLocation(), Sound.BLOCK_DISPENSER_FAIL, 0.5f, 1f);
                return;
            }
        }

        // Launch projectile
        Location eyeLoc = player.getEyeLocation();
        // Scales the unit look direction, so the snowball's speed in blocks per tick equals this
        // value; the default is 3.5.
        double velocity = plugin.getConfig().getDouble("easterEggLauncher.velocity", 3.5);

        // Create projectile, tracked before its launch event
        Vector direction = eyeLoc.getDirection().multiply(velocity);
        // The consumer runs before the projectile enters the world, so its UUID is already tracked
        // when ProjectileLaunchEvent fires and onProjectileLaunch can add the trail. Tracking it
        // after launchProjectile returns would miss that event.
        Projectile projectile = player.launchProjectile(Snowball.class, direction,
            p -> plugin.getEasterEggLauncherManager().trackProjectile(p.getUniqueId()));
        // Sets the same scaled vector again once the projectile has spawned.
        projectile.setVelocity(direction);

        // Effects
        if (plugin.getConfig().getBoolean("easterEggLauncher.shootEffects.particles", true)) {
            player.getWorld().spawnParticle(Particle.FIREWORK, eyeLoc, 10, 0.1, 0.1, 0.1, 0.05);
            player.getWorld().spawnParticle(Particle.CLOUD, eyeLoc, 5, 0.1, 0.1, 0.1, 0.02);
        }

        if (plugin.getConfig().getBoolean("easterEggLauncher.shootEffects.sound", true)) {
            player.getWorld().playSound(player.getLocation(), Sound.ENTITY_SNOWBALL_THROW, 1f, 0.8f);
            player.getWorld().playSound(player.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 0.5f, 1.5f);
        }

        // Show ammo in action bar
        int remaining = plugin.getEasterEggLauncherManager().getAmmo(launcher);
        // remaining is read after consumeAmmo, so it shows the count left after this shot; in
        // infinite mode the count is not shown.
        if (hasInfiniteAmmo) {
            player.sendActionBar(ChatColor.AQUA + "\ud83c\udfaf Ammo: \u221e");
            plugin.debug(player.getName() + " shot Easter Egg Launcher (infinite ammo)");
        } else {
            player.sendActionBar(ChatColor.AQUA + "\ud83c\udfaf Ammo: " + remaining + "/" + plugin.getEasterEggLauncherManager().getMaxMagazineSize());
            plugin.debug(player.getName() + " shot Easter Egg Launcher (" + remaining + " ammo left)");
        }
    }

    private void handleReload(Player player, ItemStack launcher) {
        int reloaded = plugin.getEasterEggLauncherManager().reload(player, launcher);

        // Particles appear only when the reload added at least one round.
        if (reloaded > 0) {
            // Visual feedback
            player.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, player.getLocation().add(0, 1, 0), 10, 0.3, 0.3, 0.3, 0);
        }
    }

    @EventHandler
    public void onProjectileLaunch(ProjectileLaunchEvent event) {
        Projectile projectile = event.getEntity();

        // Check if it's an Easter Launcher projectile
        if (!plugin.getEasterEggLauncherManager().isLauncherProjectile(projectile.getUniqueId())) {
            return;
        }

        // Add particle trail
        if (plugin.getConfig().getBoolean("easterEggLauncher.shootEffects.trail", true)) {
            FoliaSchedulerHelper scheduler = new FoliaSchedulerHelper(plugin);
            // The task first runs after 1 tick and then every 2 ticks; it does nothing once the
            // projectile is invalid or dead.
            scheduler.runForEntityTimer(projectile, () -> {
                if (!projectile.isValid() || projectile.isDead()) {
                    return;
                }

                Location loc = projectile.getLocation();
                projectile.getWorld().spawnParticle(Particle.FIREWORK, loc, 2, 0, 0, 0, 0);
                projectile.getWorld().spawnParticle(Particle.DUST, loc, 3, 0.1, 0.1, 0.1, 0,
                    new Particle.DustOptions(Color.fromRGB(255, 100, 200), 1.0f));
            }, 1L, 2L);
        }
    }

    @EventHandler
    public void onProjectileHit(ProjectileHitEvent event) {
        Projectile projectile = event.getEntity();

        // Check if it's an Easter Launcher projectile
        if (!plugin.getEasterEggLauncherManager().isLauncherProjectile(projectile.getUniqueId())) {
            return;
        }

        // Remove from tracking
        plugin.getEasterEggLauncherManager().untrackProjectile(projectile.getUniqueId());

        // Untracking comes first, so a second hit event for the same UUID fails the check above
        // and does nothing.
        Location hitLoc = projectile.getLocation();
        World world = hitLoc.getWorld();

        // EPIC Effects!
        if (plugin.getConfig().getBoolean("easterEggLauncher.hitEffects.explosion", true)) {
            double radius = plugin.getConfig().getDouble("easterEggLauncher.hitEffects.radius", 3.0);

            // Explosion effect
            world.spawnParticle(Particle.EXPLOSION, hitLoc, 5, 0.3, 0.3, 0.3, 0);
            // The radius is used as the particle spread on each axis, so bursts scale with the
            // damage area.
            world.spawnParticle(Particle.FIREWORK, hitLoc, 30, radius, radius, radius, 0.1);
            world.spawnParticle(Particle.TOTEM_OF_UNDYING, hitLoc, 20, radius, radius, radius, 0.05);

            // Rainbow particles around the hit point
            for (int i = 0; i < 7; i++) {
                // Indices 0 to 6 each give one dust burst of 15 particles; getRainbowColor's white
                // default is never reached here.
                Color color = getRainbowColor(i);
                world.spawnParticle(Particle.DUST, hitLoc, 15, radius, radius, radius, 0,
                    new Particle.DustOptions(color, 1.5f));
            }
        }

        // Sounds
        if (plugin.getConfig().getBoolean("easterEggLauncher.hitEffects.sound", true)) {
            world.playSound(hitLoc, Sound.ENTITY_GENERIC_EXPLODE, 1f, 1.2f);
            world.playSound(hitLoc, Sound.ENTITY_FIREWORK_ROCKET_BLAST, 1f, 1f);
        }

        // Launch nearby entities (like a mini explosion)
        double damageAmount = plugin.getConfig().getDouble("easterEggLauncher.damageOnHit", 2.0);
        // Damage and knockback need a positive damageOnHit and a player shooter, and the shooter
        // is excluded from the loop.
        if (damageAmount > 0 && event.getEntity().getShooter() instanceof Player) {
            Player shooter = (Player) event.getEntity().getShooter();
            double radius = plugin.getConfig().getDouble("easterEggLauncher.hitEffects.radius", 3.0);

            // The query is a box with half-extent radius on each axis, not a sphere; radius 3
            // covers a 6×6×6 block box centred on the impact.
            for (Entity nearby : world.getNearbyEntities(hitLoc, radius, radius, radius)) {
                if (nearby instanceof LivingEntity && nearby != shooter) {
                    LivingEntity living = (LivingEntity) nearby;

                    // Damage
                    living.damage(damageAmount, shooter);

                    // Knockback
                    Vector knockback = living.getLocation().toVector()
                        .subtract(hitLoc.toVector())
                        .normalize()
                        .multiply(0.5)
                        .setY(0.3);
                    // The vector from impact to entity is normalised, scaled to 0.5, and then its
                    // Y is set to 0.3. Example: an entity 2 blocks east gets (0.5, 0.3, 0); one 2
                    // blocks east and 2 up gets about (0.35, 0.3, 0).
                    living.setVelocity(knockback);
                }
            }
        }

        plugin.debug("Easter Egg Launcher projectile hit at " + hitLoc);
    }

    /**
     * Maps 0 to 6 to rainbow order; any other index gives white.
     */
    private Color getRainbowColor(int index) {
        switch (index) {
            case 0: return Color.RED;
            case 1: return Color.ORANGE;
            case 2: return Color.YELLOW;
            case 3: return Color.LIME;
            case 4: return Color.AQUA;
            case 5: return Color.BLUE;
            case 6: return Color.PURPLE;
            default: return Color.WHITE;
        }
    }
}
