/*
 * Checks how the plug-in works with optional plug-ins and web services, each enabled by passing
 * its name to StandInHost.start and driven with host commands such as papi, region, claim and
 * money. The update tests serve a version list from a local JDK HttpServer and point
 * updateChecker.apiUrl at it. Several tests start a second host in a subfolder with the
 * integration switched off or not installed, to show that the behaviour depends on both. The
 * helpers findEgg, announcesSpawn and assertSpawns share the spawn and pickup steps between tests.
 */
package de.cyrevo.easter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.bukkit.craftbukkit.ModrinthStandIn;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The other plug-ins and services: PlaceholderAPI, the Modrinth update check, WorldGuard and GriefPrevention
 * regions, CustomJukebox music, Vault money, the resource pack tip and bStats metrics.
 */
class IntegrationsTest {

    /**
     * JUnit gives each test a fresh folder, and the subfolders below keep the second and third
     * hosts apart.
     */
    @TempDir
    Path dir;

    /** Alice finds an egg (Alice spawns it in front of her, the player picks up the nearest item). */
    private static String findEgg(StandInHost host, String player) {
        // Returns the output of both commands together, so callers can look for the find message.
        return host.run("as Alice easter spawnegg", "pickup " + player);
    }

    @Test
    void placeholdersAnswerFromStatisticsAndTitles() throws IOException {
        // Two Easter worlds, which %easter_world% lists joined by a comma.
        StandInHost.config(dir, "easterWorlds", List.of("world", "spring"));
        try (StandInHost host = StandInHost.start(dir, "PlaceholderAPI")) {
            assertTrue(host.startOutput().contains("PlaceholderAPI expansion registered!"));
            // Bob finds one egg and Alice 25, and Alice then holds the EGG_FINDER title she
            // selects.
            host.run("easter on", "op Alice", "join Alice", "join Bob");
            findEgg(host, "Bob");
            for (int i = 0; i < 25; i++) {
                findEgg(host, "Alice");
            }
            host.run("as Alice easter title select EGG_FINDER");
            // Known placeholders are replaced, while an unknown easter placeholder and one with
            // another prefix come back unchanged.
            assertEquals("25 1 Egg Finder true Alice %easter_nope% %other_x%\n", host.run(
                "papi Alice %easter_eggs_found% %easter_rank% %easter_title% %easter_active% %easter_top1_name% %easter_nope% %other_x%"));
            // Bob has no title, so the brackets stay empty.
            assertEquals("1 2 [] world, spring\n", host.run("papi Bob %easter_eggs_found% %easter_rank% [%easter_title%] %easter_world%"));
        }
        // In a separate folder without PlaceholderAPI, the start output does not mention the
        // expansion at all.
        try (StandInHost host = StandInHost.start(dir.resolve("without"))) {
            assertFalse(host.startOutput().contains("PlaceholderAPI"));
        }
    }

    /**
     * Builds a JSON array of version objects from pairs of version number and date_published; the
     * arguments must come in pairs, since an odd count reads past the end of the array.
     */
    private static String versions(String... numbersAndDates) {
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < numbersAndDates.length; i += 2) {
            json.append(i == 0 ? "" : ",").append("{\"project_id\":\"easterholidays\",\"version_number\":\"")
                .append(numbersAndDates[i]).append("\",\"date_published\":\"").append(numbersAndDates[i + 1]).append("\"}");
        }
        return json.append("]").toString();
    }

    /** Starts the host in a fresh folder with the update check pointed at apiUrl; returns what the start printed. */
    private String startWithUpdateCheck(String name, boolean enabled, String apiUrl) throws IOException {
        Path run = dir.resolve(name);
        StandInHost.config(run, "updateChecker.enabled", enabled, "updateChecker.apiUrl", apiUrl);
        try (StandInHost host = StandInHost.start(run)) {
            // Returns the start output and the join output together, so both the console notice
            // and the operator message can be checked.
            return host.startOutput() + host.run("op Alice", "join Alice");
        }
    }

    @Test
    void updateCheckTellsOperatorsOfANewerVersion() throws IOException {
        Path versions = dir.resolve("versions.json");
        Files.writeString(versions, versions("2.1.0", "2025-03-20T10:00:00Z", "2.0.0", "2025-02-01T10:00:00Z"));
        // Port 0 lets the system choose a free port, which is read back to build the URL.
        HttpServer api = ModrinthStandIn.start(versions, 0);
        String url = "http://127.0.0.1:" + api.getAddress().getPort() + "/v2";
        try {
            StandInHost.config(dir, "updateChecker.enabled", true, "updateChecker.apiUrl", url);
            try (StandInHost host = StandInHost.start(dir)) {
                // The running version is 2.0.0, and 2.1.0 is the newest published entry.
                assertTrue(host.startOutput().contains("[EasterHolidays] New version available: 2.1.0 (current: 2.0.0)"));
                String join = host.run("op Alice", "join Alice", "join Bob");
                assertTrue(join.contains("Alice <- A new EasterHolidays version is available: 2.0.0 -> 2.1.0"));
                assertTrue(join.contains("Alice <- Download: https://modrinth.com/plugin/easterholidays"));
                // Only the operator hears about updates.
                assertFalse(join.contains("Bob <-"));
            }
        } finally {
            // The server is stopped in finally, so a failed assertion still frees the port.
            api.stop(0);
        }
    }

    @Test
    void updateCheckComparesVersionsAndSurvivesAnUnreachableApi() throws IOException {
        Path versions = dir.resolve("versions.json");
        // The server starts before versions.json exists, and each case below rewrites the file
        // before its own start.
        HttpServer api = ModrinthStandIn.start(versions, 0);
        String url = "http://127.0.0.1:" + api.getAddress().getPort() + "/v2";
        try {
            // equal: a "v" prefix and a missing last part do not count
            Files.writeString(versions, versions("v2.0", "2025-03-20T10:00:00Z"));
            String out = startWithUpdateCheck("equal", true, url);
            // Equal versions give no notice to the operator and no warning.
            assertFalse(out.contains("New version") || out.contains("Alice <-") || out.contains("WARNING"), out);
            // older, although 1.10 > 1.9 as numbers
            Files.writeString(versions, versions("1.10.0", "2025-03-20T10:00:00Z"));
            // The first part, 1, is below 2, so 1.10.0 is older than 2.0.0.
            assertFalse(startWithUpdateCheck("older", true, url).contains("New version"));
            // the latest date_published wins over list order; parts compare as numbers (10 > 9)
            Files.writeString(versions, versions("2.0.9", "2025-01-01T00:00:00Z", "2.0.10", "2025-02-01T00:00:00Z"));
            assertTrue(startWithUpdateCheck("newer", true, url).contains("New version available: 2.0.10 (current: 2.0.0)"));
            // switched off: not even asked
            assertFalse(startWithUpdateCheck("off", false, url).contains("New version"));
        } finally {
            api.stop(0);
        }
        int closedPort;
        // Binding to port 0 and closing the socket at once yields a port with nothing listening on
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String out = startWithUpdateCheck("unreachable", true, "http://127.0.0.1:" + closedPort + "/v2");
        // split with limit -1 keeps trailing pieces, so the piece count minus one is the number of
        // warnings: exactly one, and the start still completes.
        assertEquals(1, out.split("Could not check for updates", -1).length - 1, out);
        assertTrue(out.contains("[EasterHolidays] EasterHolidays enabled."));
        assertFalse(out.contains("Alice <-"));
    }

    @Test
    void nothingSpawnsInAWorldGuardRegionAndOnlyMembersPickUpEggs() throws IOException {
        try (StandInHost host = StandInHost.start(dir, "WorldGuard")) {
            // The region covers -100 to 100 in x and z with Bob as its member, and the egg spawned
            // just before lies inside it.
            host.run("easter on", "op Alice", "join Alice", "join Bob", "join Carol", "as Alice easter spawnegg",
                "region spawn world -100 -100 100 100 Bob");
            String carol = host.run("pickup Carol");
            // Carol is refused the item without any message sent to her.
            assertTrue(carol.contains("Carol could not pick up PLAYER_HEAD"), carol);
            assertFalse(carol.contains("Carol <-"));
            assertTrue(host.run("pickup Bob").contains("Bob <- You found an Easter egg! (Total: 1)"));

            // Inside the region, neither the commanded egg, the boss nor 200 ticks of natural
            // spawning produce anything.
            String spawns = host.run("as Alice easter spawnegg", "as Alice easter boss", "tick 200");
            assertFalse(announcesSpawn(spawns), spawns);
            String entities = host.run("entities");
            assertFalse(entities.contains("Easter Egg") || entities.contains("Easter Boss") || entities.contains("Easter Bunny"),
                entities);
        }
    }

    /** Whether a boss, bunny or carrot garden was announced (timed events broadcast by the wall clock). */
    private static boolean announcesSpawn(String out) {
        return out.contains("* The Easter Boss appeared") || out.contains("* The Easter Bunny appeared")
            || out.contains("* A carrot garden grew");
    }

    private static void assertSpawns(StandInHost host) {
        // Under the default config, boss, bunny and carrot garden are all announced within 200
        // ticks, and the commanded egg exists.
        String out = host.run("as Alice easter spawnegg", "as Alice easter boss", "tick 200");
        assertTrue(out.contains("* The Easter Boss appeared in world"), out);
        assertTrue(out.contains("* The Easter Bunny appeared in world"), out);
        assertTrue(out.contains("* A carrot garden grew in world"), out);
        assertTrue(host.run("entities").contains("Easter Egg"));
    }

    @Test
    void claimsAndRegionsFollowMembershipConfigAndInstallation() throws IOException {
        // GriefPrevention: the owner and trusted players may pick up, others not
        try (StandInHost host = StandInHost.start(dir, "GriefPrevention")) {
            host.run("easter on", "op Alice", "join Alice", "join Bob", "join Carol");
            // Alice owns the claim and trusts Bob, and two eggs are spawned so that both of them
            // can pick one up.
            host.run("as Alice easter spawnegg", "as Alice easter spawnegg", "claim Alice world -100 -100 100 100 Bob");
            assertTrue(host.run("pickup Carol").contains("Carol could not pick up"));
            assertTrue(host.run("pickup Bob").contains("Bob <- You found an Easter egg!"));
            assertTrue(host.run("pickup Alice").contains("Alice <- You found an Easter egg!"));
            // Nothing is announced inside the claim either.
            assertFalse(announcesSpawn(host.run("as Alice easter boss", "tick 200")));
        }
        // WorldGuard switched off in config: spawns and pickups as without it
        Path off = dir.resolve("off");
        StandInHost.config(off, "regionIntegration.worldGuard.enabled", false);
        try (StandInHost host = StandInHost.start(off, "WorldGuard")) {
            // The region exists but the config turns WorldGuard off, so Carol, who is not a
            // member, finds the egg.
            host.run("region spawn world -100 -100 100 100", "easter on", "op Alice", "join Alice", "join Carol");
            assertTrue(findEgg(host, "Carol").contains("Carol <- You found an Easter egg!"));
            assertSpawns(host);
        }
        // GriefPrevention with the whole region integration off
        Path allOff = dir.resolve("all-off");
        StandInHost.config(allOff, "regionIntegration.enabled", false);
        try (StandInHost host = StandInHost.start(allOff, "GriefPrevention")) {
            // The claim exists, but regionIntegration.enabled false turns off every region check.
            host.run("claim Bob world -100 -100 100 100", "easter on", "op Alice", "join Alice");
            assertSpawns(host);
        }
        // not installed: the region line is refused, everything spawns
        try (StandInHost host = StandInHost.start(dir.resolve("none"))) {
            // Without WorldGuard the host refuses the region line.
            assertTrue(host.run("region spawn world -100 -100 100 100").contains("WorldGuard is not installed"));
            host.run("easter on", "op Alice", "join Alice");
            assertSpawns(host);
        }
    }

    @Test
    void musicPlaysThroughCustomJukebox() throws IOException {
        try (StandInHost host = StandInHost.start(dir, "CustomJukebox")) {
            assertTrue(host.startOutput().contains("[EasterHolidays] CustomJukebox integration enabled!"));
            String on = host.run("easter on");
            // With the default autoPlay, Easter mode starts the playlist in a loop at full volume.
            assertTrue(on.contains("[CustomJukebox] Playing playlist easter_ambient (loop) at volume 1.0"), on);
            assertTrue(on.contains("[EasterHolidays] Started Easter music playlist: easter_ambient"));
            String status = host.run("easter music status");
            assertTrue(status.contains("CustomJukebox: Available") && status.contains("Playlist: easter_ambient")
                && status.contains("Volume: 100%"), status);
            String volume = host.run("easter music volume 40");
            // The percent is passed to CustomJukebox as a fraction, so 40 becomes 0.4.
            assertTrue(volume.contains("[CustomJukebox] Volume set to 0.4") && volume.contains("Volume set to 40%."), volume);
            assertTrue(host.run("easter music status").contains("Volume: 40%"));
            String stop = host.run("easter music stop");
            assertTrue(stop.contains("[CustomJukebox] Stopped playlist easter_ambient") && stop.contains("Easter music stopped."));
            assertTrue(host.run("easter music start").contains("[CustomJukebox] Playing playlist easter_ambient"));
        }
    }

    @Test
    void musicCommandArguments() throws IOException {
        StandInHost.config(dir, "music.autoPlay", false);
        try (StandInHost host = StandInHost.start(dir, "CustomJukebox")) {
            assertFalse(host.run("easter on").contains("[CustomJukebox]"));
            assertEquals("The volume must be a number from 0 to 100.\n", host.run("easter music volume abc"));
            // Values above 100 are clamped, so 250 becomes 1.0.
            assertTrue(host.run("easter music volume 250").contains("[CustomJukebox] Volume set to 1.0"));
            assertEquals("Usage: /easter music volume <0-100>\n", host.run("easter music volume"));
            assertEquals("Usage: /easter music <start|stop|status|volume <0-100>>\n", host.run("easter music"));
            assertEquals("Unknown music action: jump\n", host.run("easter music jump"));
            // autoPlay only governs the start with Easter mode: the command plays the playlist
            String start = host.run("easter music start");
            assertTrue(start.contains("[CustomJukebox] Playing playlist easter_ambient") && start.contains("Easter music started."), start);
            host.run("join Bob");
            assertTrue(host.run("as Bob easter music stop").contains("Bob <- You do not have permission to do that."));
        }
        try (StandInHost host = StandInHost.start(dir.resolve("without"))) {
            host.run("easter on");
            // Without CustomJukebox the status prints only the two install lines.
            assertEquals("CustomJukebox is not installed.\nInstall CustomJukebox to play Easter music.\n",
                host.run("easter music status"));
        }
    }

    @Test
    void achievementMoneyIsDepositedThroughVault() throws IOException {
        // Money rewards are switched on at 250.
        StandInHost.config(dir, "achievements.rewards.money.enabled", true, "achievements.rewards.money.amount", 250.0);
        try (StandInHost host = StandInHost.start(dir, "Vault")) {
            host.run("easter on", "op Alice", "join Alice");
            assertEquals("Alice has 0.0\n", host.run("money Alice"));
            // The first egg pays 250, the second egg adds nothing, and the balance stays at 250.
            assertTrue(findEgg(host, "Alice").contains("Alice <- + $250.0"));
            assertEquals("Alice has 250.0\n", host.run("money Alice"));
            findEgg(host, "Alice");
            assertEquals("Alice has 250.0\n", host.run("money Alice"));
        }
    }

    @Test
    void resourcePackLinkAndTheOperatorTipOnce() throws IOException {
        String tip = "[TIP] Enhance visuals with EggLauncher Pack: https://modrinth.com/resourcepack/egglauchner";
        try (StandInHost host = StandInHost.start(dir)) {
            assertTrue(host.run("easter on").contains("[EasterHolidays] " + tip));
            host.run("op Alice", "join Alice", "join Bob");
            // After the join, nothing arrives within 39 ticks; the tip comes with the 40th tick
            // and reaches the operator only.
            assertFalse(host.run("tick 39").contains(tip));
            String due = host.run("tick 1");
            assertTrue(due.contains("Alice <- " + tip) && !due.contains("Bob <-"), due);
            // Rejoining does not bring the tip again.
            assertFalse(host.run("quit Alice", "join Alice", "tick 40").contains(tip));
            // A plain player may use the pack command, and the output shows the click action that
            // the message carries.
            assertTrue(host.run("as Bob easter pack").contains("Bob <- [CLICK HERE TO OPEN MODRINTH PAGE]"
                + " [click: open_url https://modrinth.com/resourcepack/egglauchner]"));
        }
        Path off = dir.resolve("off");
        StandInHost.config(off, "resourcePackTips.enabled", false);
        try (StandInHost host = StandInHost.start(off)) {
            // With resourcePackTips.enabled false, neither the console nor the operator gets the
            // tip.
            assertFalse(host.run("easter on", "op Alice", "join Alice", "tick 40").contains(tip));
        }
    }

    @Test
    void metricsStartBStatsOnlyWhenEnabled() throws IOException {
        // bStats's own switch for running unrelocated (the plug-in jar has it relocated)
        System.setProperty("bstats.relocatecheck", "false");
        StandInHost.config(dir, "metrics.enabled", true);
        try (StandInHost host = StandInHost.start(dir)) {
            assertTrue(host.startOutput().contains("[EasterHolidays] Metrics initialized successfully!"));
            // bStats writes its own config, holding a server id, under plugins/bStats in the host
            // folder.
            assertTrue(Files.readString(dir.resolve("plugins/bStats/config.yml")).contains("serverUuid:"));
        }
        Path off = dir.resolve("off");
        StandInHost.config(off, "metrics.enabled", false);
        try (StandInHost host = StandInHost.start(off)) {
            assertFalse(host.startOutput().contains("Metrics"));
            // With metrics disabled, no bStats folder is created at all.
            assertFalse(Files.exists(off.resolve("plugins/bStats")));
        }
    }
}
