/*
 * Plays whole game rounds through StandInHost: players join, ticks pass, eggs appear and are
 * picked up, and the console text and entity listings show what happened. The start helper first
 * writes a base config that keeps block changes and wall-clock events out of the way, then the
 * test's own pairs, so every test starts active with only the features it names. The count helper
 * and the field splits on entity lines turn that text into numbers. Commands are checked for their
 * answers and, after stop, for what they wrote to config.yml. The last test also opens a SQLite
 * backup directly and damages a database file to exercise the repair command.
 */
package de.cyrevo.easter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Easter eggs, statistics, loot admin, timed events and database repair, driven from the stand-in console. */
class EggsStatsLootTest {
    /**
     * Formats clock times for the timed event windows written into the config.
     */
    private static final DateTimeFormatter HMS = DateTimeFormatter.ofPattern("HH:mm:ss");

    @TempDir
    Path dir;

    /**
     * Active, update check and metrics off, no carrot gardens (their blocks would cover grass), no timed events (they
     * follow the wall clock), plus the given pairs.
     */
    private StandInHost start(Object... pathsAndValues) throws Exception {
        // The baseline is written first and the test's pairs after it, so a pair for the same
        // path, such as timedEvents.enabled true, replaces the baseline value.
        StandInHost.config(dir, "active", true, "carrotGarden.enabled", false, "timedEvents.enabled", false);
        StandInHost.config(dir, pathsAndValues);
        return StandInHost.start(dir);
    }

    /**
     * Counts the output lines that hold part; the host prints one line per entity or message.
     */
    private static long count(String text, String part) {
        return text.lines().filter(l -> l.contains(part)).count();
    }

    private static String time(LocalTime t) {
        return t.format(HMS);
    }

    @Test
    void eggsSpawnInEasterWorldsAndPickupGivesLoot() throws Exception {
        // A spawn interval of 5 seconds is 100 ticks, so 200 ticks run the egg timer twice; with
        // chance 1.0 and only normal eggs allowed, that makes two eggs around Alice.
        StandInHost host = start("easterEggs.spawnChance", 1.0, "easterEggs.spawnIntervalSeconds", 5,
            "easterEggs.typeChances.normal", 100, "easterEggs.typeChances.golden", 0, "easterEggs.typeChances.diamond", 0);
        // Bob waits in the second world, nether, where no eggs are expected around him.
        host.run("world nether", "join Alice", "join Bob nether", "op Alice");
        host.run("tick 200");
        // Entity lines split on spaces, and fields 4, 5 and 6 hold x, y and z; an item on grass at
        // y 63 stands at 64.0, and 3 chunks of 16 blocks put the bubble's edge near 48 blocks.
        String eggs = host.run("entities world");
        assertEquals(2, count(eggs, "Easter Egg"), eggs);
        // on the grass (y 63) within the player's bubble of 3 chunks
        assertTrue(eggs.lines().filter(l -> l.contains("ITEM")).map(l -> l.split(" "))
            .allMatch(w -> w[5].equals("64.0") && Math.abs(Double.parseDouble(w[4])) <= 48.5 && Math.abs(Double.parseDouble(w[6])) <= 48.5), eggs);
        assertEquals(0, count(host.run("entities nether"), "ITEM"));

        // Alice takes the nearest item, which yields common loot, a basket entry and her first
        // find.
        String out = host.run("pickup Alice");
        assertTrue(out.contains("Alice <- You received common loot."), out);
        assertTrue(out.contains("to your Easter Basket!"), out);
        assertTrue(out.contains("Alice <- You found an Easter egg! (Total: 1)"), out);
        String inv = host.run("inv Alice");
        // Common loot is one of these five items, so finding any one of them proves the drop.
        assertTrue(List.of("COOKIE", "BREAD", "CARROT", "EGG", "APPLE").stream().anyMatch(inv::contains), inv);

        assertTrue(host.run("as Alice easter spawnegg golden").contains("Alice <- Spawned golden Easter egg"));
        assertTrue(host.run("entities world").contains("GOLDEN Easter Egg"));
        assertTrue(host.run("as Alice easter spawnegg random").contains("Alice <- Spawned "));
        // debug prints counters instead of spawning an egg, which is why the cleanup below finds
        // three.
        assertTrue(host.run("as Alice easter spawnegg debug").contains("Alice <- Common: 0"));
        assertTrue(host.run("as Alice easter spawnegg dragon").contains("Unknown egg type. Use: normal/golden/diamond/random/debug"));

        // Three eggs remain: the two timer eggs less the one Alice picked up, plus the golden egg
        // and the random egg.
        out = host.run("easter cleanup", "tick");
        assertTrue(out.contains("Cleanup: removing 3 Easter egg(s)."), out);
        assertEquals(0, count(host.run("entities world"), "ITEM"));
        host.stop();
    }

    @Test
    void eggsVanishAfterTheirLifetimeAndWithTheirChunk() throws Exception {
        // Random spawning is off; 10 seconds are 200 ticks, so the commanded egg is still there
        // after 199 ticks and gone after 201.
        StandInHost host = start("easterEggs.spawnChance", 0.0, "easterEggs.lifetimeSeconds", 10);
        host.run("join Alice", "op Alice", "easter debug", "as Alice easter spawnegg");
        assertEquals(1, count(host.run("tick 199", "entities"), "ITEM"));
        assertEquals(0, count(host.run("tick 2", "entities"), "ITEM"));

        host.run("as Alice easter spawnegg");
        // Unloading the chunk at 0 0, which holds the new egg, takes the egg with it and the
        // plug-in reports that.
        String out = host.run("unload world 0 0", "entities");
        assertTrue(out.contains("Easter egg in unloaded chunk"), out);
        assertEquals(0, count(out, "ITEM"));

        // a lifetime beyond the host's 6000 ticks: the item despawns by itself and the plug-in forgets it
        StandInHost.config(dir, "easterEggs.lifetimeSeconds", 600);
        // Reload applies the 600 second lifetime, which is 12000 ticks, to the next egg.
        host.run("easter reload", "as Alice easter spawnegg");
        // One tick short of 6000 the item is still there; two more ticks pass the host's despawn,
        // and the plug-in notices that the item is gone.
        out = host.run("tick 5999");
        assertFalse(out.contains("naturally despawned"), out);
        out = host.run("tick 2", "entities");
        assertTrue(out.contains("Easter egg naturally despawned"), out);
        assertEquals(0, count(out, "ITEM"));
        host.stop();
    }

    @Test
    void eggTypeChancesMaxPerPlayerAndLootFallback() throws Exception {
        // One second is 20 ticks, so 400 ticks run the timer 20 times, yet maxPerPlayer 2 keeps
        // the eggs within the bubble at two, and only diamond eggs can spawn.
        StandInHost host = start("easterEggs.spawnChance", 1.0, "easterEggs.spawnIntervalSeconds", 1,
            "easterEggs.maxPerPlayer", 2, "easterEggs.typeChances.normal", 0, "easterEggs.typeChances.golden", 0,
            "easterEggs.typeChances.diamond", 100, "easterEggs.lootTables.legendary", List.of());
        host.run("join Alice", "tick 400");
        String eggs = host.run("entities");
        // the limit counts the eggs within the bubble (48 blocks) around the player
        assertEquals(2, eggs.lines().filter(l -> l.contains("Easter Egg")).map(l -> l.split(" "))
            .filter(w -> Math.abs(Double.parseDouble(w[4])) <= 48 && Math.abs(Double.parseDouble(w[6])) <= 48).count(), eggs);
        // Every egg listed is a diamond egg, whether it lies inside the bubble or not.
        assertEquals(count(eggs, "Easter Egg"), count(eggs, "DIAMOND Easter Egg"), eggs);

        // the empty legendary table falls back to the common one
        String out = host.run("pickup Alice");
        assertTrue(out.contains("Alice <- You received common loot."), out);
        // The pickup drops the count below the limit, and the two timer runs in the next 40 ticks
        // spawn another diamond egg.
        assertTrue(host.run("tick 40", "entities").contains("DIAMOND Easter Egg"));
        host.stop();
    }

    @Test
    void statisticsCountEggsAndBunniesAndRankPlayers() throws Exception {
        // With no timed eggs, each egg comes from a spawnegg command and is picked up at once:
        // Alice finds two and Bob finds one.
        StandInHost host = start("easterEggs.spawnChance", 0.0);
        host.run("join Alice", "join Bob", "op Alice");
        host.run("as Alice easter spawnegg", "pickup Alice", "as Alice easter spawnegg", "pickup Alice");
        host.run("as Alice easter spawnegg", "pickup Bob", "tick 200");
        // The 200 ticks before this let the bunny appear, and clicking it counts as a catch for
        // Bob.
        assertTrue(host.run("click Bob rabbit").contains("Bob <- You caught the Easter Bunny!"));

        String own = host.run("as Alice easter stats");
        assertTrue(own.contains("Alice <- Eggs found: 2") && own.contains("Alice <- Rank: #1"), own);
        // Bob's score of 11 comes from one egg and one bunny, and his one egg against Alice's two
        // ranks him second.
        String other = host.run("as Alice easter stats Bob");
        assertTrue(other.contains("Alice <- === Easter statistics of Bob ===") && other.contains("Alice <- Eggs found: 1")
            && other.contains("Alice <- Bunnies caught: 1") && other.contains("Alice <- Total score: 11")
            && other.contains("Alice <- Rank: #2"), other);
        // Bob may not look up another player, while the console may look up anyone.
        assertTrue(host.run("as Bob easter stats Alice").contains("Bob <- You do not have permission to do that."));
        assertTrue(host.run("easter stats Nobody").contains("Player Nobody was not found."));
        // a player without a statistics row ranks behind everyone who found an egg
        assertTrue(host.run("join Dave", "as Dave easter stats").contains("Dave <- Rank: #3"));

        // Order is checked by index: the second entry must come after the first.
        String eggs = host.run("easter leaderboard eggs");
        assertTrue(eggs.indexOf("#1 Alice - 2 eggs") >= 0 && eggs.indexOf("#2 Bob - 1 eggs") > eggs.indexOf("#1 Alice"), eggs);
        String bunnies = host.run("easter leaderboard bunnies");
        // Here the order flips: Bob's one catch ranks him above Alice, who still appears with 0.
        assertTrue(bunnies.contains("=== Top Bunny Catchers ===") && bunnies.indexOf("#1 Bob - 1 bunnies") >= 0
            && bunnies.indexOf("#2 Alice - 0 bunnies") > bunnies.indexOf("#1 Bob"), bunnies);
        host.stop();
    }

    @Test
    void lootAdminGivesLootAndEditsConfig() throws Exception {
        // A rare table with a single entry makes giveloot deterministic: exactly two emeralds.
        StandInHost host = start("easterEggs.lootTables.rare", List.of("EMERALD:2"));
        host.run("join Alice");
        String out = host.run("easter giveloot Alice rare");
        assertTrue(out.contains("Alice <- You received rare loot!") && out.contains("Gave Alice 2x EMERALD from the rare loot table."), out);
        assertTrue(host.run("inv Alice").contains("2 x EMERALD"));

        out = host.run("easter drops list common");
        // The default common table has five entries, with COOKIE x3 first.
        assertTrue(out.contains("=== Loot table: common ===") && out.contains("1. COOKIE x3") && out.contains("Entries: 5"), out);
        assertTrue(host.run("easter drops add common DIAMOND:2").contains("Added 2x DIAMOND to the common loot table."));
        // Entry numbers start at 1, so entry 1 removes COOKIE:3 from the table that now ends with
        // DIAMOND:2.
        assertTrue(host.run("easter drops remove common 1").contains("Removed COOKIE:3 from the common loot table."));
        out = host.run("easter drops chance");
        // The defaults are 94 normal and 5 golden, so diamond holds the remaining 1; golden at 10
        // makes 94 + 10 + 1 = 105, which is reported yet still saved.
        assertTrue(out.contains("Normal: 94%") && out.contains("Total: 100%"), out);
        out = host.run("easter drops chance golden 10");
        assertTrue(out.contains("Chance for golden eggs set to 10%.") && out.contains("the chances add up to 105%"), out);
        host.stop();

        // The file is read after stop, so it reflects everything the commands saved during the
        // run.
        String config = host.read("config.yml");
        assertTrue(config.contains("    - APPLE:2\n    - DIAMOND:2\n") && !config.contains("COOKIE"), config);
        assertTrue(config.contains("golden: 10"), config);
    }

    @Test
    void lootAdminRefusesBadInput() throws Exception {
        // An empty legendary table and a rare table with an unknown material produce the two table
        // failures of giveloot.
        StandInHost host = start("easterEggs.lootTables.legendary", List.of(),
            "easterEggs.lootTables.rare", List.of("MOONSTONE:1"));
        host.run("join Alice");
        assertTrue(host.run("easter giveloot Alice mythic").contains("Invalid tier. Use common, rare, legendary or boss."));
        assertTrue(host.run("easter giveloot Alice legendary").contains("The loot table legendary is empty."));
        assertTrue(host.run("easter giveloot Alice rare").contains("Invalid item in the loot table: MOONSTONE"));
        assertFalse(host.run("inv Alice").contains("["));

        // Amounts must lie from 1 to 64, so 65 is refused.
        assertTrue(host.run("easter drops add common DIAMOND:65").contains("The amount must be a number from 1 to 64."));
        assertTrue(host.run("easter drops add common MOONSTONE:1").contains("Unknown material: MOONSTONE"));
        // The common table has five entries by default, so entry 6 is out of range.
        assertTrue(host.run("easter drops remove common 6").contains("Invalid entry number, see /easter drops list."));
        assertTrue(host.run("easter drops remove common one").contains("Invalid entry number"));
        assertTrue(host.run("easter drops chance golden 101").contains("The chance must be a number from 0 to 100."));
        assertTrue(host.run("easter drops list mythic").contains("Invalid tier"));
        host.stop();
        String config = host.read("config.yml");
        // No refused edit changed the file: the default COOKIE:3 and golden 5 remain.
        assertTrue(config.contains("COOKIE:3") && !config.contains("DIAMOND:65") && config.contains("golden: 5"), config);
    }

    @Test
    void timedEventsStartAndEndByTheClockAndChangeEggSpawning() throws Exception {
        // Both event windows opened a minute ago and close 8 seconds from now by the wall clock.
        LocalTime now = LocalTime.now();
        // This deadline lies 9 seconds ahead on the monotonic clock, one second past the end of
        // the 8 second window.
        long ended = System.nanoTime() + 9_000_000_000L;
        LocalTime end = now.plusSeconds(8);
        StandInHost host = start("timedEvents.enabled", true, "easterEggs.spawnChance", 0.1, "easterEggs.spawnIntervalSeconds", 5,
            "easterEggs.maxPerPlayer", 50, "easterEggs.typeChances.normal", 100, "easterEggs.typeChances.golden", 0,
            "easterEggs.typeChances.diamond", 0,
            "timedEvents.happyHour.startTime", time(now.minusMinutes(1)), "timedEvents.happyHour.endTime", time(end),
            "timedEvents.happyHour.spawnMultiplier", 10.0,
            "timedEvents.nightHunt.startTime", time(now.minusMinutes(1)), "timedEvents.nightHunt.endTime", time(end),
            "timedEvents.nightHunt.rareBonusChance", 1.0);
        host.run("join Alice");
        String out = host.run("tick 200");
        assertTrue(out.contains("* HAPPY HOUR! More Easter eggs for a while!"), out);
        assertTrue(out.contains("* NIGHT HUNT! Rare eggs are more likely now!"), out);

        // chance 0.1 x 10 spawns on each of the next five runs of the egg timer, and night hunt makes them golden
        long before = count(host.run("entities"), "Easter Egg");
        // 500 ticks are five runs of the 100 tick timer, and maxPerPlayer 50 keeps the limit out
        // of the way.
        String eggs = host.run("tick 500", "entities");
        assertEquals(before + 5, count(eggs, "Easter Egg"), eggs);
        assertEquals(5, count(eggs, "GOLDEN Easter Egg"), eggs);

        // waits by elapsed time, since the window may end after midnight
        Thread.sleep(Math.max(0, (ended - System.nanoTime()) / 1_000_000));
        // After the deadline has passed, 1200 more ticks run before both ends are expected in the
        // output.
        out = host.run("tick 1200");
        assertTrue(out.contains("* Happy hour is over.") && out.contains("* The night hunt is over."), out);
        host.stop();
    }

    @Test
    void timeWindowsAcrossMidnight() throws Exception {
        // For example, at 12:00:00 happy hour runs from 11:59:00 to 11:58:00 the next day, while
        // night hunt runs from 12:01:00 to 11:59:00, which leaves 11:59:00 to 12:01:00 outside it.
        LocalTime now = LocalTime.now();
        // happy hour from a minute ago over midnight until two minutes ago: now is inside;
        // night hunt from a minute ahead over midnight until a minute ago: now is outside
        StandInHost host = start("timedEvents.enabled", true,
            "timedEvents.happyHour.startTime", time(now.minusMinutes(1)), "timedEvents.happyHour.endTime", time(now.minusMinutes(2)),
            "timedEvents.nightHunt.startTime", time(now.plusMinutes(1)), "timedEvents.nightHunt.endTime", time(now.minusMinutes(1)));
        String out = host.run("tick 200");
        assertTrue(out.contains("* HAPPY HOUR!"), out);
        assertFalse(out.contains("NIGHT HUNT"), out);
        host.stop();
    }

    @Test
    void dbRepairChecksFixesAndBacksUpDatabases() throws Exception {
        // Two players each find one egg, so statistics.db holds two rows.
        StandInHost host = start();
        host.run("join Alice", "join Bob", "op Alice", "as Alice easter spawnegg", "pickup Alice",
            "as Alice easter spawnegg", "pickup Bob", "tick");
        String out = host.run("easter dbrepair check");
        assertTrue(out.contains("statistics.db: OK") && out.contains("baskets.db: OK") && out.contains("titles.db: OK")
            && out.contains("All databases are OK."), out);
        out = host.run("easter dbrepair fix");
        // fix repairs the databases and then reloads the configuration, messages and quests.
        assertTrue(out.contains("statistics.db repaired.") && out.contains("Database repair complete.")
            && out.contains("Configuration, messages and quests reloaded."), out);
        out = host.run("easter dbrepair backup");
        assertTrue(out.contains("Database backup complete."), out);
        File folder = host.dataFile("statistics.db").getParentFile();
        for (String db : List.of("statistics.db", "baskets.db", "titles.db")) {
            // Each database gets exactly one backup whose name ends in .backup_ followed by eight
            // digits, an underscore and six digits.
            assertEquals(1, Arrays.stream(folder.list()).filter(n -> n.matches(db.replace(".", "\\.") + "\\.backup_\\d{8}_\\d{6}")).count(), db);
        }
        // the copy holds what the open database has written so far, both players
        String backup = Arrays.stream(folder.list()).filter(n -> n.startsWith("statistics.db.backup_")).findFirst().orElseThrow();
        // The backup is opened straight through the SQLite JDBC driver, outside the plug-in.
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + new File(folder, backup));
             ResultSet rows = conn.createStatement().executeQuery("SELECT COUNT(*) FROM player_statistics")) {
            assertEquals(2, rows.getInt(1));
        }
        host.stop();

        // garbage over every page after the first (the schema page stays readable, so the plug-in still starts)
        Path copy = dir.resolve("statistics.copy");
        // The damage is made on a copy, which is then copied over the real file while the host is
        // stopped.
        Files.copy(host.dataFile("statistics.db").toPath(), copy);
        try (RandomAccessFile file = new RandomAccessFile(copy.toFile(), "rw")) {
            // Everything past the first 4096 bytes is overwritten with one repeated byte; the file
            // must be longer than 4096 bytes, or the array size turns negative.
            byte[] garbage = new byte[(int) file.length() - 4096];
            Arrays.fill(garbage, (byte) 0xA5);
            file.seek(4096);
            file.write(garbage);
        }
        Files.copy(copy, host.dataFile("statistics.db").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // A new host on the same folder opens the damaged file, and the check reports damage in
        // statistics.db only.
        host = StandInHost.start(dir);
        out = host.run("easter dbrepair check");
        assertTrue(out.contains("statistics.db: *** in database main ***") && out.contains("baskets.db: OK")
            && out.contains("Found 1 error(s) in 1 database(s).") && out.contains("Run /easter dbrepair fix"), out);
        host.stop();
    }
}
