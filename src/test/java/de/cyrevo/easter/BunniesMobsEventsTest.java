/*
 * Checks the Easter bunny, the Easter chicks and rainbow sheep, carrot gardens, the special events
 * and the per-player rainbow trail by driving StandInHost with console lines and reading back its
 * printed output, entity listing and world state. Each test writes config overrides, usually
 * turning other spawners off so that only the feature under test changes the world, then starts
 * the host in try-with-resources. Some tests also reach the server world directly, to place
 * ordinary mobs that the plugin did not create or to inspect blocks and entity state. Time passes
 * only through "tick", so spawn intervals, lifetimes and cooldowns are checked as tick counts.
 */
package de.cyrevo.easter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.Ageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Rabbit;
import org.bukkit.entity.Sheep;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Easter bunnies, themed mobs, carrot gardens, special events and the rainbow trail (jobs 10 to 14). */
class BunniesMobsEventsTest {
    /**
     * JUnit gives each test method a new empty directory, so configs and data files never carry
     * over between tests.
     */
    @TempDir
    Path dir;

    private static int count(String text, String part) {
        // The limit -1 keeps trailing empty pieces, so an occurrence at the end of the text is
        // counted too.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    private static World world(StandInHost host) {
        return host.console().getServer().getWorld("world");
    }

    private static Entity spawnAtSpawn(StandInHost host, EntityType type) {
        // Creates a mob directly in the world rather than through the plugin, so it carries no
        // Easter name or tracking and lets the tests check that ordinary mobs are ignored.
        return world(host).spawnEntity(new Location(world(host), 0, 64, 0), type);
    }

    @Test
    void bunnySpawnsNearPlayerAndIsCaught() throws Exception {
        StandInHost.config(dir, "easterBunny.spawnIntervalMinutes", 30);
        try (StandInHost host = StandInHost.start(dir)) {
            host.run("easter on", "join Alice");
            // The first timed spawns only happen once more than 100 ticks have passed.
            String spawned = host.run("tick 101");
            assertTrue(spawned.contains("* The Easter Bunny appeared in world at"), spawned);
            assertEquals(1, count(host.run("entities"), "RABBIT \"Easter Bunny\""));

            String caught = host.run("click Alice rabbit");
            assertTrue(caught.contains("* Alice caught the Easter Bunny!"), caught);
            assertTrue(caught.contains("Alice <- You caught the Easter Bunny!"), caught);
            assertTrue(caught.contains("Alice <- You received the special loot of the Easter Bunny!"), caught);
            // 72000 ticks is one hour at 20 ticks per second.
            assertTrue(host.run("show Alice").contains("effect SPEED 1 for 72000 ticks"));
            String inv = host.run("inv Alice");
            assertTrue(inv.contains("1 x RABBIT_FOOT") && inv.contains("3 x EMERALD"), inv);
            // Catching removes the bunny, so no rabbit is left in the world.
            assertFalse(host.run("entities").contains("RABBIT"));
            assertTrue(host.run("easter stats Alice").contains("Bunnies caught: 1"));
        }
    }

    @Test
    void bunnyMaxPerWorldLifetimeCooldownAndOrdinaryRabbit() throws Exception {
        StandInHost.config(dir, "easterBunny.spawnIntervalMinutes", 1, "easterBunny.maxPerWorld", 1,
            "easterBunny.lifetimeMinutes", 1, "easterBunny.catchCooldown", 60);
        try (StandInHost host = StandInHost.start(dir)) {
            host.run("easter on", "join Alice", "tick 101", "effects");
            // the spawn at tick 1300 finds the first bunny still there; it leaves a tick later
            String later = host.run("tick 1201");
            assertFalse(later.contains("Easter Bunny appeared"), later);
            // The bunny is removed once its one-minute lifetime runs out, leaving a cloud particle
            // and a rabbit sound.
            assertFalse(host.run("entities").contains("RABBIT"));
            String gone = host.run("effects");
            assertTrue(gone.contains("particle CLOUD") && gone.contains("sound ENTITY_RABBIT_AMBIENT"), gone);

            assertTrue(host.run("tick 1200").contains("Easter Bunny appeared"));
            Entity ordinary = spawnAtSpawn(host, EntityType.RABBIT);
            String ignored = host.run("click Alice rabbit");
            // Clicking the plain rabbit neither catches it nor cancels the click.
            assertFalse(ignored.contains("caught") || ignored.contains("(cancelled)"), ignored);
            ordinary.remove();
            assertTrue(host.run("click Alice rabbit").contains("* Alice caught the Easter Bunny!"));

            assertTrue(host.run("tick 1200").contains("Easter Bunny appeared"));
            String again = host.run("click Alice rabbit");
            // The 60-second catch cooldown from the first catch is still running, so this bunny
            // stays in the world and the caught count remains 1.
            assertTrue(again.matches("(?s).*Alice <- Wait \\d+ seconds before catching another bunny\\..*"), again);
            assertFalse(again.contains("caught"), again);
            assertEquals(1, count(host.run("entities"), "Easter Bunny"));
            assertTrue(host.run("easter stats Alice").contains("Bunnies caught: 1"));
        }
    }

    @Test
    void bunnyWhoseChunkUnloadedAndLoadedAgainLeavesAfterItsLifetime() throws Exception {
        StandInHost.config(dir, "easterBunny.spawnIntervalMinutes", 30, "easterBunny.lifetimeMinutes", 1);
        try (StandInHost host = StandInHost.start(dir)) {
            host.run("easter on", "join Alice", "tick 101");
            Rabbit bunny = world(host).getEntitiesByClass(Rabbit.class).iterator().next();
            Location at = bunny.getLocation();
            // Shifting block coordinates right by 4 gives chunk coordinates, since a chunk is 16
            // blocks wide.
            host.run("unload world " + (at.getBlockX() >> 4) + " " + (at.getBlockZ() >> 4), "tick 600");
            // the chunk loads again: the bunny comes back as a new entity with the same id
            Rabbit reloaded = new Rabbit(at) {
                {
                    setUniqueId(bunny.getUniqueId());
                }
            };
            world(host).addEntity(reloaded);
            // 600 + 601 ticks exceed the 1200-tick lifetime, so the reloaded bunny must be
            // removed.
            host.run("effects", "tick 601");
            assertFalse(reloaded.isValid());
            assertTrue(host.run("effects").contains("particle CLOUD"));
        }
    }

    @Test
    void chicksAndRainbowSheepSpawnLayEggsAndDropWool() throws Exception {
        StandInHost.config(dir, "easterBunny.enabled", false, "carrotGarden.enabled", false,
            "themedMobs.easterChicks.spawnIntervalSeconds", 1, "themedMobs.easterChicks.maxPerWorld", 2,
            "themedMobs.rainbowSheep.spawnIntervalSeconds", 1, "themedMobs.rainbowSheep.maxPerWorld", 2);
        try (StandInHost host = StandInHost.start(dir)) {
            // With one-second intervals, 400 ticks allow many spawns, but maxPerWorld 2 caps each
            // kind at two.
            host.run("easter on", "join Alice", "tick 400");
            String mobs = host.run("entities");
            assertEquals(2, count(mobs, "CHICKEN \"Easter Chick\""), mobs);
            assertEquals(2, count(mobs, "SHEEP \"Rainbow Sheep\""), mobs);

            assertTrue(host.run("click Alice chicken").contains("Alice <- The Easter chick laid an egg for you!"));
            assertEquals(1, count(host.run("entities"), "item 1 x EGG"));

            String sheared = host.run("shear Alice");
            // The vanilla shear is cancelled and replaced by the plugin's own drop.
            assertTrue(sheared.contains("Alice <- You sheared rainbow wool!") && sheared.contains("(cancelled)"), sheared);
            int wool = count(host.run("entities"), "_WOOL");
            // The rainbow drop gives two or three wool items, so both counts are accepted.
            assertTrue(wool == 2 || wool == 3, "wool items: " + wool);
            assertEquals(1, world(host).getEntitiesByClass(Sheep.class).stream().filter(Sheep::isSheared).count());
        }
    }

    @Test
    void chickClickCooldownAndOrdinarySheep() throws Exception {
        StandInHost.config(dir, "easterBunny.enabled", false, "carrotGarden.enabled", false,
            "themedMobs.easterChicks.spawnIntervalSeconds", 60, "themedMobs.rainbowSheep.enabled", false);
        try (StandInHost host = StandInHost.start(dir)) {
            host.run("easter on", "join Alice", "tick 101");
            assertTrue(host.run("click Alice chicken").contains("laid an egg"));
            String second = host.run("click Alice chicken");
            // A second click within the chick's cooldown lays no further egg.
            assertFalse(second.contains("laid an egg"), second);
            assertEquals(1, count(host.run("entities"), "item 1 x EGG"));

            Sheep sheep = (Sheep) spawnAtSpawn(host, EntityType.SHEEP);
            String sheared = host.run("shear Alice");
            // An ordinary sheep is sheared the usual way: one white wool item and no cancellation.
            assertFalse(sheared.contains("rainbow") || sheared.contains("(cancelled)"), sheared);
            String items = host.run("entities");
            assertEquals(1, count(items, "_WOOL"), items);
            assertTrue(items.contains("item 1 x WHITE_WOOL") && sheep.isSheared(), items);
        }
    }

    @Test
    void carrotGardenGrowsOnceAndCleanupRestoresBlocks() throws Exception {
        StandInHost.config(dir, "easterBunny.enabled", false, "themedMobs.easterChicks.enabled", false,
            "themedMobs.rainbowSheep.enabled", false, "carrotGarden.spawnIntervalMinutes", 1,
            "carrotGarden.maxPerWorld", 1, "carrotGarden.size", 3);
        try (StandInHost host = StandInHost.start(dir)) {
            host.run("easter on", "join Alice");
            String grown = host.run("tick 101");
            Matcher at = Pattern.compile("\\* A carrot garden grew in world at (-?\\d+), 64, (-?\\d+)!").matcher(grown);
            assertTrue(at.find(), grown);
            int x = Integer.parseInt(at.group(1));
            int z = Integer.parseInt(at.group(2));
            World world = world(host);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    assertEquals(Material.FARMLAND, world.getBlockAt(x + dx, 63, z + dz).getType());
                    Ageable crop = (Ageable) world.getBlockAt(x + dx, 64, z + dz).getBlockData();
                    assertEquals(Material.CARROTS, crop.getMaterial());
                    // Each carrot is planted at its maximum age, so it is ripe at once.
                    assertEquals(crop.getMaximumAge(), crop.getAge());
                }
            }
            // maxPerWorld 1 means a second garden does not grow even after another full interval.
            assertFalse(host.run("tick 1200").contains("carrot garden grew"));

            assertTrue(host.run("easter cleanup").contains("Cleanup: removing 1 carrot garden(s)."));
            // The blocks are restored only after a tick, not during the cleanup command itself.
            host.run("tick 1");
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    assertEquals(Material.GRASS_BLOCK, world.getBlockAt(x + dx, 63, z + dz).getType());
                    assertEquals(Material.AIR, world.getBlockAt(x + dx, 64, z + dz).getType());
                }
            }
        }
    }

    @Test
    void specialEventsRunAroundEveryPlayerAndStop() throws Exception {
        StandInHost.config(dir, "specialEvents.eggWave.eggsPerPlayer", 3, "specialEvents.bunnyParade.bunnyCount", 2,
            "specialEvents.bunnyParade.duration", 2);
        try (StandInHost host = StandInHost.start(dir)) {
            // all within the first 100 ticks, before the timed spawners start
            host.run("easter on", "join Alice", "join Bob");
            String trail = host.run("easter event rainbow-trail 30");
            assertTrue(trail.contains("* RAINBOW TRAILS for everyone!") && trail.contains("Event started: Rainbow Trail"), trail);
            host.run("tick 10");
            assertTrue(host.run("effects").contains("particle DUST x10"));
            String stopped = host.run("easter event stop");
            assertTrue(stopped.contains("Event stopped: rainbow_trail") && stopped.contains("All Easter events stopped."), stopped);
            host.run("tick 10");
            assertFalse(host.run("effects").contains("DUST"));

            assertTrue(host.run("easter event egg-wave").contains("* EGG WAVE! Easter eggs are falling all around!"));
            host.run("tick 1");
            // Three eggs for each of the two players gives six.
            assertEquals(6, count(host.run("entities"), "Easter Egg"));

            assertTrue(host.run("easter event bunny-parade").contains("* BUNNY PARADE!"));
            host.run("tick 1");
            assertEquals(2, count(host.run("entities"), "RABBIT \"Easter Bunny\""));
            // The two-second parade lasts 40 ticks.
            assertTrue(host.run("tick 40").contains("* The bunny parade is over."));
        }
    }

    @Test
    void eventArguments() throws Exception {
        StandInHost.config(dir);
        try (StandInHost host = StandInHost.start(dir)) {
            host.run("easter on", "join Alice");
            assertTrue(host.run("easter event").contains(
                "Usage: /easter event <egg-wave|bunny-parade|rainbow-trail [seconds]|stop>"));
            assertTrue(host.run("easter event fireworks").contains("Unknown event: fireworks"));
            // the stopped event's end timer does not end the next one early
            host.run("easter event rainbow-trail 1", "easter event stop", "easter event rainbow-trail 2");
            // The second trail lasts 2 seconds, 40 ticks, and the 20-tick timer of the stopped
            // first trail must not end it; it ends exactly on tick 40.
            assertFalse(host.run("tick 39").contains("rainbow trail event is over"));
            assertTrue(host.run("tick 1").contains("* The rainbow trail event is over."));
            host.run("effects", "tick 10");
            // Once the event is over, no more dust particles appear.
            assertFalse(host.run("effects").contains("DUST"));
        }
    }

    @Test
    void trailTogglesForPlayersOnly() throws Exception {
        StandInHost.config(dir);
        try (StandInHost host = StandInHost.start(dir)) {
            host.run("easter on", "join Alice");
            assertTrue(host.run("easter trail").contains("Only players can use this command."));
            assertTrue(host.run("as Alice easter trail").contains("Alice <- Rainbow trail enabled!"));
            host.run("tick 4", "step Alice 5 64 5", "tick 4");
            // While the toggle is on, the trail leaves dust particles.
            assertTrue(host.run("effects").contains("particle DUST x4"));
            assertTrue(host.run("as Alice easter trail").contains("Alice <- Rainbow trail disabled."));
            host.run("tick 10");
            assertFalse(host.run("effects").contains("DUST"));
        }
    }
}
