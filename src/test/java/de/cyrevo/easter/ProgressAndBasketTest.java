/*
 * Exercises player progress end to end: achievements and their reward tiers, daily quests, titles,
 * the Easter basket, and how join, quit and world changes start and stop per-player tracking.
 * Tests prepare config.yml, a YAML data file or a SQLite row before StandInHost.start. They then
 * drive players with text commands and read the results from the printed output. Several tests
 * stop the host and start a new one on the same directory to show that state survives a restart.
 * Small helpers handle the common steps: eggs does the pickups one by one, count counts
 * substrings, and exp and slotItem parse the show and view output.
 */
package de.cyrevo.easter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.LocalDate;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Achievements, daily quests, titles, the Easter basket and join/quit/world change through the stand-in host. */
class ProgressAndBasketTest {
    /**
     * Each host a test starts reuses this one directory, which is what lets saved progress carry
     * from one host to the next.
     */
    @TempDir
    Path dir;

    /** Starts the host with Easter on and Alice online as an operator. */
    private StandInHost startWithAlice() throws Exception {
        StandInHost host = StandInHost.start(dir);
        host.run("easter on", "join Alice", "op Alice");
        return host;
    }

    /** Alice picks up n eggs of the type; returns what the pickups printed. */
    private static String eggs(StandInHost host, int n, String type) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < n; i++) {
            // Each egg is spawned and picked up before the next one, so messages come out in order
            // and thresholds like the 50th egg are reached exactly.
            out.append(host.run("as Alice easter spawnegg " + type, "pickup Alice"));
        }
        return out.toString();
    }

    private static int count(String text, String part) {
        // Pattern.quote makes part a literal. Limit -1 keeps trailing empty pieces, so pieces
        // minus one equals the number of matches even when the text ends with one. For example,
        // "a,b," split on "," gives 3 pieces, which means 2 matches.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    /** The total experience `show` prints for Alice. */
    private static int exp(StandInHost host) {
        // The spaces around the number keep it from matching other digits in the show line. The
        // helper fails if no exp is printed.
        Matcher m = Pattern.compile(" exp (\\d+) ").matcher(host.run("show Alice"));
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    @Test
    void eggsUnlockAchievementsOnceWithRewardsKeptAcrossRestart() throws Exception {
        // Every loot tier gives one cookie, so the achievement rewards are the only notable items.
        // first_egg alone gets a nether star.
        StandInHost.config(dir, "easterEggs.lootTables.rare", List.of("COOKIE:1"),
            "easterEggs.lootTables.legendary", List.of("COOKIE:1"), "easterEggs.lootTables.common", List.of("COOKIE:1"),
            "achievements.rewards.items.first_egg", List.of("NETHER_STAR:1"));
        StandInHost host = startWithAlice();
        // A golden egg that is also the first egg unlocks First Egg and Golden Find in one pickup.
        // Each unlock sends a private message and a broadcast line.
        String golden = eggs(host, 1, "golden");
        assertTrue(golden.contains("Alice <- Achievement unlocked: First Egg - Find your first Easter egg"), golden);
        assertTrue(golden.contains("* Alice unlocked the achievement First Egg!"), golden);
        assertTrue(golden.contains("Achievement unlocked: Golden Find"), golden);
        String diamond = eggs(host, 1, "diamond");
        assertTrue(diamond.contains("Achievement unlocked: Diamond Find"), diamond);
        assertFalse(diamond.contains("First Egg"), diamond);
        String inv = host.run("inv Alice");
        // first_egg has its own reward, golden_find and diamond_find the common tier's
        assertTrue(inv.contains("1 x NETHER_STAR") && inv.contains("6 x GOLDEN_CARROT"), inv);
        // The two pickups and their three unlocks total 300 experience.
        assertEquals(300, exp(host));
        host.stop();

        host = startWithAlice();
        // On the restarted host Alice already has 2 eggs, so 7 more reach 9 with no unlock. The
        // 10th gives Egg Collector, and First Egg is not granted again, which shows unlocks were
        // saved.
        String more = eggs(host, 7, "normal");
        assertFalse(more.contains("Achievement"), more);
        String tenth = eggs(host, 1, "normal");
        assertTrue(tenth.contains("Achievement unlocked: Egg Collector"), tenth);
        assertFalse(tenth.contains("First Egg"), tenth);
        host.stop();
    }

    @Test
    void achievementThresholdsPickTheRewardTier() throws Exception {
        // the only daily quest is a bunny one, so no quest reward mixes in
        StandInHost.config(dir, "easterEggs.lootTables.common", List.of("COOKIE:1"), "dailyQuests.quests", null,
            "dailyQuests.quests.bunny.type", "CATCH_BUNNIES", "config-version", version());
        StandInHost host = startWithAlice();
        // 49 eggs stay below the 50-egg threshold, and no golden apples appear before it.
        assertFalse(eggs(host, 49, "normal").contains("Egg Hunter"));
        assertFalse(host.run("inv Alice").contains("GOLDEN_APPLE"));
        String fiftieth = eggs(host, 1, "normal");
        // The 50th egg unlocks Egg Hunter, and its rare-tier reward is the 2 golden apples.
        assertTrue(fiftieth.contains("Achievement unlocked: Egg Hunter"), fiftieth);
        // first_egg and egg_collector: common; egg_hunter: rare
        String inv = host.run("inv Alice");
        assertTrue(inv.contains("6 x GOLDEN_CARROT") && inv.contains("2 x GOLDEN_APPLE"), inv);
        assertFalse(eggs(host, 49, "normal").contains("Egg Master"));
        // Another 49 eggs and then 1 more reach 100 in total, which unlocks Egg Master and pays 3
        // diamonds.
        assertTrue(eggs(host, 1, "normal").contains("Achievement unlocked: Egg Master"));
        assertTrue(host.run("inv Alice").contains("3 x DIAMOND"));
        host.stop();
    }

    @Test
    void achievementsUnlockedTogetherAreSaved() throws Exception {
        // The parade's 30 bunnies give each of the 30 players one to catch. With a zero catch
        // cooldown, every catch can happen within the same tick.
        StandInHost.config(dir, "specialEvents.bunnyParade.bunnyCount", 30, "easterBunny.catchCooldown", 0);
        StandInHost host = StandInHost.start(dir);
        host.run("easter on");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 30; i++) {
            // Each player picks up a golden and a diamond egg before the parade.
            host.run("join P" + i, "op P" + i, "as P" + i + " easter spawnegg golden", "pickup P" + i,
                "as P" + i + " easter spawnegg diamond", "pickup P" + i);
        }
        host.run("tick", "easter event bunny-parade", "tick");
        // the first catch unlocks Bunny Catcher and Speed Demon while the first one's save is running
        for (int i = 0; i < 30; i++) {
            out.append(host.run("click P" + i + " rabbit"));
        }
        out.append(host.run("tick"));
        // Exactly 30 Speed Demon unlocks, one per player, and no exception printed while the saves
        // overlap.
        assertEquals(30, count(out.toString(), "Achievement unlocked: Speed Demon"), out.toString());
        assertFalse(out.toString().contains("Exception"), out.toString());
        host.stop();
    }

    /** The build's version: a config.yml of this version is not migrated, so removed default quests stay removed. */
    private static String version() throws Exception {
        // plugin.yml is read from the test classpath. The try-with-resources block closes the
        // stream.
        try (InputStream in = ProgressAndBasketTest.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            return new PluginDescriptionFile(in).getVersion();
        }
    }

    /**
     * Clears the quest list and defines two_eggs with a 4-emerald, 50-XP reward. It also adds a
     * fly quest of an unknown type, which loading reports and skips, leaving 1 loaded quest.
     * Achievement rewards are off so they add no experience.
     */
    private static final Object[] ONE_QUEST = {"dailyQuests.quests", null,
        "dailyQuests.quests.two_eggs.description", "Collect 2 Easter Eggs", "dailyQuests.quests.two_eggs.type", "COLLECT_EGGS",
        "dailyQuests.quests.two_eggs.goal", 2, "dailyQuests.quests.two_eggs.rewards", List.of("EMERALD 4"),
        "dailyQuests.quests.two_eggs.experience", 50, "dailyQuests.quests.fly.type", "FLY_AROUND",
        "achievements.rewards.enabled", false};

    @Test
    void dailyQuestCompletesOnceAndIsKeptAcrossRestart() throws Exception {
        StandInHost.config(dir, ONE_QUEST);
        // The quest settings are written first and the version afterwards, in two separate calls.
        StandInHost.config(dir, "config-version", version());
        StandInHost host = StandInHost.start(dir);
        assertTrue(host.startOutput().contains("Invalid quest type: FLY_AROUND for quest: fly"), host.startOutput());
        assertTrue(host.startOutput().contains("Loaded 1 daily quests"), host.startOutput());
        host.run("easter on", "join Alice", "op Alice");
        String quest = host.run("as Alice easter quest");
        assertTrue(quest.contains("Alice <- Collect 2 Easter Eggs") && quest.contains("Progress: 0/2")
            && quest.contains("4x EMERALD") && quest.contains("50 XP"), quest);
        assertTrue(eggs(host, 1, "normal").contains("Alice <- Daily quest: 1/2"));
        String done = eggs(host, 1, "normal");
        assertTrue(done.contains("Daily quest completed!"), done);
        // A third egg after completion prints no second completion.
        assertFalse(eggs(host, 1, "normal").contains("completed"));
        assertTrue(host.run("inv Alice").contains("4 x EMERALD"));
        // Experience is exactly the quest's 50 because achievement rewards are disabled.
        assertEquals(50, exp(host));
        host.stop();

        host = startWithAlice();
        // On the restarted host, today's completion is still recorded.
        assertTrue(host.run("as Alice easter quest").contains("Completed!"));
        host.stop();
    }

    @Test
    void questRewardsThatDoNotFitAreDropped() throws Exception {
        StandInHost.config(dir, ONE_QUEST);
        // 2304 stone is 36 stacks of 64, one per main inventory slot. After that loot, the quest's
        // emeralds cannot fit and are dropped in the world as an item.
        StandInHost.config(dir, "config-version", version(), "easterEggs.lootTables.legendary", List.of("STONE:2304"));
        StandInHost host = startWithAlice();
        host.run("easter giveloot Alice legendary");
        assertTrue(eggs(host, 2, "normal").contains("Daily quest completed!"));
        String items = host.run("entities world");
        assertTrue(items.contains("item 4 x EMERALD"), items);
        host.stop();
    }

    @Test
    void questProgressRestoresOnlyTodayAndReloadsFromConfig() throws Exception {
        StandInHost.config(dir, ONE_QUEST);
        StandInHost.config(dir, "config-version", version());
        YamlConfiguration data = new YamlConfiguration();
        // Keys use the offline UUID derived from each name, which is the UUID the host gives a
        // joining player of that name.
        String alice = "progress." + Server.offlineUuid("Alice");
        String bob = "progress." + Server.offlineUuid("Bob");
        data.set(alice + ".questId", "two_eggs");
        data.set(alice + ".date", LocalDate.now().toString());
        data.set(alice + ".progress", 1);
        data.set(bob + ".questId", "two_eggs");
        // Bob's record is dated yesterday while Alice's is dated today. Both have progress 1
        // before the host starts.
        data.set(bob + ".date", LocalDate.now().minusDays(1).toString());
        data.set(bob + ".progress", 1);
        File file = StandInHost.dataFile(dir, "dailyquests.yml");
        data.save(file);

        StandInHost host = StandInHost.start(dir);
        host.run("easter on", "join Alice", "join Bob");
        assertTrue(host.run("as Alice easter quest").contains("Progress: 1/2"));
        // Only today's progress is restored: Alice keeps 1/2 and Bob starts again at 0/2.
        assertTrue(host.run("as Bob easter quest").contains("Progress: 0/2"));
        // The config is changed while the host runs. easter reload then loads the single bunny
        // quest, and Carol, who joins afterwards, gets it.
        StandInHost.config(dir, "dailyQuests.quests.two_eggs", null, "dailyQuests.quests.bunny.description", "Catch a bunny",
            "dailyQuests.quests.bunny.type", "CATCH_BUNNIES");
        assertTrue(host.run("easter reload").contains("Loaded 1 daily quests"));
        host.run("join Carol");
        assertTrue(host.run("as Carol easter quest").contains("Carol <- Catch a bunny"));
        host.stop();
        // The file is read after stop, when Bob's record has been rewritten with today's date and
        // progress 0.
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(file);
        assertEquals(LocalDate.now().toString(), saved.getString(bob + ".date"));
        assertEquals(0, saved.getInt(bob + ".progress"));
    }

    @Test
    void titlesUnlockSelectAndPersist() throws Exception {
        StandInHost.config(dir, "easterEggs.lootTables.common", List.of("COOKIE:1"));
        StandInHost host = startWithAlice();
        assertTrue(host.run("as Alice easter title list").contains("You have not unlocked any titles yet."));
        // egg_finder unlocks at 25 eggs: 24 pickups stay below it, the 25th announces it, and the
        // 26th does not announce again.
        assertFalse(eggs(host, 24, "normal").contains("NEW TITLE UNLOCKED"));
        String unlock = eggs(host, 1, "normal");
        assertTrue(unlock.contains("Alice <- NEW TITLE UNLOCKED!") && unlock.contains("Alice <- Title: Egg Finder")
            && unlock.contains("/easter title select egg_finder to equip"), unlock);
        assertFalse(eggs(host, 1, "normal").contains("NEW TITLE"));

        assertTrue(host.run("as Alice easter title").contains("You have no title selected."));
        assertTrue(host.run("as Alice easter title list").contains("• Egg Finder - Find 25 eggs"));
        assertTrue(host.run("as Alice easter title select bunny_spotter").contains("You have not unlocked this title yet."));
        // An existing but locked title and an unknown name get different refusals.
        assertTrue(host.run("as Alice easter title select crown").contains("This title is locked or does not exist."));
        assertTrue(host.run("as Alice easter title select egg_finder").contains("Title selected: Egg Finder"));
        assertTrue(host.run("as Alice easter title").contains("Current title: Egg Finder"));
        // Selecting "none" clears the current title.
        assertTrue(host.run("as Alice easter title select none").contains("Your title has been removed."));

        host.run("as Alice easter title gui");
        String view = host.run("view Alice");
        // The GUI shows the unlocked Egg Finder as a book in slot 0, a locked title as gray dye in
        // slot 1, and a barrier in slot 26.
        assertTrue(view.contains("Easter Titles") && view.contains("[0] 1 x BOOK") && view.contains("[1] 1 x GRAY_DYE")
            && view.contains("[26] 1 x BARRIER"), view);
        String locked = host.run("gui Alice 1");
        // Clicking a locked entry only prints a message, and the click is cancelled.
        assertTrue(locked.contains("This title is locked") && locked.contains("(cancelled)"), locked);
        assertTrue(host.run("gui Alice 0").contains("Title selected: Egg Finder"));
        // Selecting a title through the book closes the GUI.
        assertTrue(host.run("view Alice").contains("has no open inventory"));
        host.stop();

        // joined while Easter mode was off: the saved title is there once it is on, and kept on quit
        host = StandInHost.start(dir);
        // The order matters here: Easter mode is off when Alice joins and is turned on after.
        host.run("easter off", "join Alice", "easter on");
        assertTrue(host.run("as Alice easter title").contains("Current title: Egg Finder"));
        host.run("quit Alice", "tick");
        host.stop();

        host = startWithAlice();
        assertTrue(host.run("as Alice easter title").contains("Current title: Egg Finder"));
        host.stop();
    }

    @Test
    void storedTitlesLoadWhenTheSelectedTitleNoLongerExists() throws Exception {
        // One start and stop on the empty directory creates titles.db with its easter_titles
        // table.
        StandInHost.start(dir).stop();
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + StandInHost.dataFile(dir, "titles.db"))) {
            // The row holds Alice's UUID, a selected title CROWN that no title matches, and the
            // unlocked list [EGG_FINDER].
            conn.createStatement().executeUpdate("INSERT INTO easter_titles VALUES ('" + Server.offlineUuid("Alice")
                + "', 'CROWN', '[EGG_FINDER]')");
        }
        StandInHost host = startWithAlice();
        assertTrue(host.run("as Alice easter title list").contains("• Egg Finder - Find 25 eggs"));
        // The unlocked list still loads, but the unknown selection is dropped.
        assertTrue(host.run("as Alice easter title").contains("You have no title selected."));
        host.stop();
    }

    private static String slotItem(String view, int slot) {
        // Returns the material of the first stack printed at that slot, or null if none. The
        // escaped closing bracket keeps slot 2 from matching "[26]".
        Matcher m = Pattern.compile("\\[" + slot + "\\] \\d+ x (\\w+)").matcher(view);
        return m.find() ? m.group(1) : null;
    }

    @Test
    void basketTakesLootAndSavesWhatIsLeftOnClose() throws Exception {
        // Loot goes into the basket, not the inventory: one diamond per normal egg and two
        // emeralds per golden egg.
        StandInHost.config(dir, "easterEggs.lootTables.common", List.of("DIAMOND:1"),
            "easterEggs.lootTables.rare", List.of("EMERALD:2"));
        StandInHost host = startWithAlice();
        assertTrue(eggs(host, 1, "normal").contains("Added 1x DIAMOND to your Easter Basket!"));
        eggs(host, 1, "golden");
        host.run("as Alice easter basket");
        String view = host.run("view Alice");
        // Two diamonds are worth 16 elsewhere in this file, so one is worth 8, and the total of 20
        // leaves 12 for the two emeralds.
        assertTrue(view.contains("Easter Basket") && view.contains("[26] 1 x GOLD_BLOCK \"Exchange Basket\"")
            && view.contains("Total Value: 20"), view);
        // Both slots are read from the view rather than assumed, since the order of the basket's
        // items is not fixed here.
        String taken = slotItem(view, 0);
        String left = slotItem(view, 1);
        host.run("gui Alice 0 shift");
        assertTrue(host.run("drag Alice 26").contains("(cancelled)"));
        // The shift-clicked stack reaches the inventory exactly once, with its lore, and dragging
        // onto the exchange button is cancelled.
        assertEquals(1, count(host.run("inv Alice"), taken + " lore="));
        // Closing the GUI saves what is left. After the restart, the remaining item sits in slot 0
        // and the taken one is gone.
        host.run("close Alice");
        host.stop();

        host = startWithAlice();
        host.run("as Alice easter basket");
        view = host.run("view Alice");
        assertEquals(left, slotItem(view, 0), view);
        assertFalse(view.contains(taken), view);
        host.stop();
    }

    @Test
    void basketOpensForAPlayerWhoJoinedAgain() throws Exception {
        StandInHost.config(dir, "easterEggs.lootTables.common", List.of("DIAMOND:1"));
        StandInHost host = startWithAlice();
        eggs(host, 1, "normal");
        // The basket must still open after Alice quits and joins again.
        host.run("quit Alice", "join Alice", "as Alice easter basket");
        String view = host.run("view Alice");
        assertTrue(view.contains("Easter Basket") && view.contains("1 x DIAMOND"), view);
        host.stop();
    }

    @Test
    void basketExchangeNeedsTheMinimumValue() throws Exception {
        // One diamond is below the minimum value of 16, but two diamonds reach it.
        StandInHost.config(dir, "easterEggs.lootTables.common", List.of("DIAMOND:1"), "easterBasket.minExchangeValue", 16,
            "achievements.rewards.enabled", false);
        StandInHost host = startWithAlice();
        eggs(host, 1, "normal");
        host.run("as Alice easter basket");
        String refused = host.run("gui Alice 26");
        assertTrue(refused.contains("Your basket doesn't have enough items to exchange!"), refused);
        // A refused exchange gives no experience.
        assertEquals(0, exp(host));
        eggs(host, 1, "normal");
        host.run("as Alice easter basket");
        String exchanged = host.run("gui Alice 26");
        // Two diamonds, a value of 16, pay 160 experience.
        assertTrue(exchanged.contains("Easter Basket Exchanged!") && exchanged.contains("Received: 160 experience!"), exchanged);
        assertEquals(160, exp(host));
        host.run("as Alice easter basket");
        String view = host.run("view Alice");
        assertEquals("GOLD_BLOCK", slotItem(view, 26));
        // After the exchange, only the button is left in the basket.
        assertFalse(view.contains("DIAMOND"), view);
        host.stop();
    }

    /** Shift-clicks the cookies in Alice's open basket out. */
    private static void takeCookies(StandInHost host) {
        // The index of the first COOKIE stack in the view. The helper fails if there is none.
        Matcher cookies = Pattern.compile("\\[(\\d+)\\] \\d+ x COOKIE").matcher(host.run("view Alice"));
        assertTrue(cookies.find());
        host.run("gui Alice " + cookies.group(1) + " shift");
    }

    @Test
    void basketKeepsWhatTheGuiCannotShowAndExchangesOnlyWhatIsLeft() throws Exception {
        // Two normal eggs put 100 cookies in the basket and the golden egg adds 2 diamonds.
        StandInHost.config(dir, "easterEggs.lootTables.common", List.of("COOKIE:50"),
            "easterEggs.lootTables.rare", List.of("DIAMOND:2"), "achievements.rewards.enabled", false);
        StandInHost host = startWithAlice();
        eggs(host, 2, "normal");
        eggs(host, 1, "golden");
        // the GUI shows 64 of the 100 cookies: after taking those out, 36 stay in the basket
        host.run("as Alice easter basket");
        takeCookies(host);
        host.run("close Alice", "as Alice easter basket");
        String view = host.run("view Alice");
        // The leftover stack's lore gives its real amount.
        assertTrue(view.contains("36 x COOKIE lore=[Amount: 36"), view);
        // cookies taken out before the exchange are not paid for: only the 2 diamonds (value 16)
        takeCookies(host);
        String exchanged = host.run("gui Alice 26");
        // The 160 experience equals the 2 diamonds alone, the same as in the minimum-value test.
        assertTrue(exchanged.contains("Received: 160 experience!"), exchanged);
        host.stop();
    }

    @Test
    void joinWorldChangeAndQuitStartAndStopTracking() throws Exception {
        // A spawn chance of 1.0 makes egg items a direct measure of how long Alice was tracked in
        // world.
        StandInHost.config(dir, "easterEggs.spawnChance", 1.0);
        StandInHost host = StandInHost.start(dir);
        // debug makes the start and stop messages print, and nether is created as a world outside
        // the Easter worlds.
        host.run("easter on", "easter debug", "world nether");
        String join = host.run("join Alice");
        assertTrue(join.contains("Easter egg spawning started for Alice") && join.contains("Started easter bunny tracking for Alice"), join);
        host.run("tick 100");
        // 100 ticks of tracking in world give exactly one egg item.
        assertEquals(1, count(host.run("entities world"), " ITEM "));
        String away = host.run("goto Alice nether 0 64 0");
        assertTrue(away.contains("Easter egg spawning stopped for Alice") && away.contains("Stopped easter bunny tracking for Alice"), away);
        host.run("tick 1800");
        // While Alice is in nether, 1800 ticks add no eggs to world.
        assertEquals(1, count(host.run("entities world"), " ITEM "));
        assertTrue(host.run("goto Alice world 0 64 0").contains("Easter egg spawning started for Alice"));
        host.run("tick 100");
        // Back in world, another 100 ticks add the second egg.
        assertEquals(2, count(host.run("entities world"), " ITEM "));
        String quit = host.run("quit Alice");
        // Quitting stops spawning and saves both statistics and titles.
        assertTrue(quit.contains("Easter egg spawning stopped for Alice") && quit.contains("Saved statistics for Alice")
            && quit.contains("Saved titles for Alice"), quit);
        host.run("tick 1800");
        // After the quit, 1800 more ticks add no eggs.
        assertEquals(2, count(host.run("entities world"), " ITEM "));
        String elsewhere = host.run("join Bob nether");
        // Bob joins straight into nether, so he gets only a notice and no tracking starts.
        assertTrue(elsewhere.contains("Player Bob joined in non-Easter world nether"), elsewhere);
        assertFalse(elsewhere.contains("spawning started"), elsewhere);
        host.stop();
    }
}
