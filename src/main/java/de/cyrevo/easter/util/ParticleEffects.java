/*
 * Spawns particle effects for each effect type, reading the particle name, count, spread, speed
 * and dust color and size from the plugin config, or using hard-coded patterns when that config is
 * missing or unusable. The enabled flag and the sections are read from the config on every call,
 * so changes to the loaded config apply immediately. Color helpers turn config values, names or
 * rainbow indices into colors. Separate methods draw shapes (a spiral, a circle and a random
 * sphere) from single dust particles around a center location.
 */
package de.cyrevo.easter.util;

import de.cyrevo.easter.EasterHolidays;

import java.util.Random;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Utility class for spawning particle effects
 */
public class ParticleEffects {

    private final EasterHolidays plugin;
    /**
     * Used only to pick random rainbow colors in the default effects; the sphere uses Math.random
     * instead.
     */
    private final Random random = new Random();

    /**
     * Each constant names both a config subsection and a hard-coded default pattern in
     * spawnDefaultEffect.
     */
    public enum EffectType {
        EGG_SPAWN,
        EGG_PICKUP,
        BUNNY_SPAWN,
        BUNNY_CATCH,
        RAINBOW_TRAIL,
        BOSS_ATTACK,
        ACHIEVEMENT
    }

    public ParticleEffects(EasterHolidays plugin) {
        this.plugin = plugin;
    }

    /**
     * Spawn a particle effect at a location
     */
    public void spawnEffect(Location location, EffectType type) {
        // Check if particle effects are enabled
        if (!plugin.getConfig().getBoolean("particleEffects.enabled", true)) {
            // A missing enabled key counts as enabled, so only an explicit false turns all effects
            // off.
            return;
        }

        // The lower-cased enum name with underscores turned into hyphens, for example BUNNY_CATCH
        // gives "particleEffects.bunny-catch".
        String path = "particleEffects." + type.name().toLowerCase().replace("_", "-");
        ConfigurationSection config = plugin.getConfig().getConfigurationSection(path);

        if (config == null) {
            // Fallback to default effects if config is missing
            spawnDefaultEffect(location, type);
            return;
        }

        // Each key falls back on its own default: DUST, 10 particles, 0.3 spread on each axis and
        // speed 0.
        String particleType = config.getString("type", "DUST");
        int count = config.getInt("count", 10);
        double offsetX = config.getDouble("offset.x", 0.3);
        double offsetY = config.getDouble("offset.y", 0.3);
        double offsetZ = config.getDouble("offset.z", 0.3);
        double speed = config.getDouble("speed", 0.0);

        try {
            // valueOf throws for an unknown name, and any exception from getColor or spawnParticle
            // also lands in the catch, so a bad entry still shows the default effect.
            Particle particle = Particle.valueOf(particleType);

            // Dust particles need DustOptions data, so only DUST gets a color and size; other
            // particles are spawned without data.
            if (particle == Particle.DUST) {
                Color color = getColor(config);
                float size = (float) config.getDouble("size", 1.0);
                Particle.DustOptions dustOptions = new Particle.DustOptions(color, size);
                location.getWorld().spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, speed, dustOptions);
            } else {
                location.getWorld().spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, speed);
            }
        } catch (Exception e) {
            plugin.debug("Invalid particle type: " + particleType);
            spawnDefaultEffect(location, type);
        }
    }

    /**
     * Get a Color from config (supports RGB values or color names)
     */
    private Color getColor(ConfigurationSection config) {
        // Try to get color as named color first
        if (config.contains("color")) {
            // A plain string is looked up as a color name; otherwise color is read as a section
            // whose r, g and b each default on their own, so {r: 0} gives (0, 100, 200).
            if (config.isString("color")) {
                return getNamedColor(config.getString("color"));
            }

            // Try RGB
            int r = config.getInt("color.r", 255);
            int g = config.getInt("color.g", 100);
            int b = config.getInt("color.b", 200);
            // fromRGB throws for a component outside 0 to 255; because spawnEffect calls this
            // inside its try, such a value leads to the default effect.
            return Color.fromRGB(r, g, b);
        }

        // Default easter-themed colors
        return Color.FUCHSIA;
    }

    /**
     * Get Color from name
     */
    private Color getNamedColor(String name) {
        // Lower-casing makes "Pink" and "pink" match, and any unknown name gives fuchsia.
        return switch (name.toLowerCase()) {
            case "red" -> Color.RED;
            case "orange" -> Color.ORANGE;
            case "yellow" -> Color.YELLOW;
            case "lime" -> Color.LIME;
            case "green" -> Color.GREEN;
            case "aqua", "cyan" -> Color.AQUA;
            case "blue" -> Color.BLUE;
            case "purple" -> Color.PURPLE;
            case "magenta", "pink" -> Color.FUCHSIA;
            case "white" -> Color.WHITE;
            case "black" -> Color.BLACK;
            default -> Color.FUCHSIA;
        };
    }

    /**
     * Spawn default effect when config is missing
     */
    private void spawnDefaultEffect(Location location, EffectType type) {
        switch (type) {
            case EGG_SPAWN -> {
                Particle.DustOptions dust = new Particle.DustOptions(Color.FUCHSIA, 1.0f);
                location.getWorld().spawnParticle(Particle.DUST, location, 15, 0.3, 0.3, 0.3, 0, dust);
            }
            case EGG_PICKUP -> {
                // Rainbow explosion
                for (int i = 0; i < 7; i++) {
                    Color color = getRainbowColor(i);
                    Particle.DustOptions dust = new Particle.DustOptions(color, 1.0f);
                    location.getWorld().spawnParticle(Particle.DUST, location, 10, 0.5, 0.5, 0.5, 0, dust);
                }
            }
            case BUNNY_SPAWN -> {
                Particle.DustOptions dust = new Particle.DustOptions(Color.ORANGE, 1.5f);
                location.getWorld().spawnParticle(Particle.DUST, location, 20, 0.5, 0.5, 0.5, 0, dust);
            }
            case BUNNY_CATCH -> {
                // Celebration confetti
                for (int i = 0; i < 50; i++) {
                    Color color = getRainbowColor(random.nextInt(7));
                    Particle.DustOptions dust = new Particle.DustOptions(color, 1.0f);
                    location.getWorld().spawnParticle(Particle.DUST, location, 1, 1.0, 1.0, 1.0, 0, dust);
                }
            }
            case RAINBOW_TRAIL -> {
                Color color = getRainbowColor(random.nextInt(7));
                Particle.DustOptions dust = new Particle.DustOptions(color, 1.0f);
                location.getWorld().spawnParticle(Particle.DUST, location, 3, 0.2, 0.2, 0.2, 0, dust);
            }
            case BOSS_ATTACK -> {
                location.getWorld().spawnParticle(Particle.EXPLOSION, location, 5, 1.0, 0.5, 1.0);
            }
            case ACHIEVEMENT -> {
                location.getWorld().spawnParticle(Particle.FIREWORK, location, 20, 0.5, 0.5, 0.5, 0.1);
            }
        }
    }

    /**
     * Get rainbow color by index (0-6)
     */
    private Color getRainbowColor(int index) {
        // Modulo maps any non-negative index into 0 to 6, for example 9 gives orange; a negative
        // index leaves a negative remainder and gives fuchsia.
        return switch (index % 7) {
            case 0 -> Color.RED;
            case 1 -> Color.ORANGE;
            case 2 -> Color.YELLOW;
            case 3 -> Color.LIME;
            case 4 -> Color.AQUA;
            case 5 -> Color.BLUE;
            case 6 -> Color.PURPLE;
            default -> Color.FUCHSIA;
        };
    }

    /**
     * Spawn spiral effect
     */
    public void spawnSpiral(Location location, Color color, int points) {
        for (int i = 0; i < points; i++) {
            // Steps of pi/8 make a full turn every 16 points at a fixed radius of 0.5, while the
            // height rises by 0.1 per point, so 16 points end 1.5 blocks above the center.
            double angle = (i * Math.PI) / 8;
            double x = Math.cos(angle) * 0.5;
            double z = Math.sin(angle) * 0.5;
            double y = i * 0.1;

            // Location.add changes the object it is called on, so cloning keeps the caller's
            // location and later points unchanged.
            Location particleLoc = location.clone().add(x, y, z);
            Particle.DustOptions dust = new Particle.DustOptions(color, 1.0f);
            location.getWorld().spawnParticle(Particle.DUST, particleLoc, 1, 0, 0, 0, 0, dust);
        }
    }

    /**
     * Spawn circle effect
     */
    public void spawnCircle(Location location, Color color, double radius, int points) {
        for (int i = 0; i < points; i++) {
            // Points are evenly spaced around the ring, for example 4 points fall at 0, pi/2, pi
            // and 3pi/2; with 0 points the loop never runs.
            double angle = (2 * Math.PI * i) / points;
            double x = Math.cos(angle) * radius;
            double z = Math.sin(angle) * radius;

            Location particleLoc = location.clone().add(x, 0, z);
            Particle.DustOptions dust = new Particle.DustOptions(color, 1.0f);
            location.getWorld().spawnParticle(Particle.DUST, particleLoc, 1, 0, 0, 0, 0, dust);
        }
    }

    /**
     * Spawn sphere effect
     */
    public void spawnSphere(Location location, Color color, double radius, int points) {
        for (int i = 0; i < points; i++) {
            double phi = Math.random() * 2 * Math.PI;
            // Both angles are drawn uniformly, so points lie closer together near the two ends of
            // the z axis than around its middle.
            double theta = Math.random() * Math.PI;

            double x = radius * Math.sin(theta) * Math.cos(phi);
            double y = radius * Math.sin(theta) * Math.sin(phi);
            double z = radius * Math.cos(theta);

            Location particleLoc = location.clone().add(x, y, z);
            Particle.DustOptions dust = new Particle.DustOptions(color, 1.0f);
            location.getWorld().spawnParticle(Particle.DUST, particleLoc, 1, 0, 0, 0, 0, dust);
        }
    }
}
