/*
 * Runs the boss feature end to end through StandInHost, whose run method takes console lines, can
 * act as a player with "as", advances time with "tick" and returns everything printed. Each test
 * first writes config overrides with StandInHost.config, then starts the host inside
 * try-with-resources so it is closed even when an assertion fails. Most checks compare the printed
 * output with exact strings, so a change to message texts, the percentage rounding or the entity
 * listing format breaks them. The helpers strip colour codes and count how often a string occurs.
 */
package de.cyrevo.easter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 23: the Easter boss fight, driven through the stand-in host's console. */
class BossFightTest {

    /**
     * Prefix of a boss line in the entity listing; the coordinates and health follow it, which is
     * how the random spawn test reads the position back.
     */
    private static final String BOSS = "RABBIT \"Easter Boss\" at world ";

    /** The printed text without colour codes (the sidebar and boss bar titles keep theirs). */
    private static String plain(String text) {
        // Removes each section sign together with the character after it, so "§cBoss" becomes
        // "Boss".
        return text.replaceAll("§.", "");
    }

    private static int count(String text, String part) {
        // The limit -1 keeps trailing empty pieces, so a match at the very end still counts:
        // splitting "aXbX" on "X" gives ["a", "b", ""], one fewer than the pieces, so 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void bossFightFromSpawnToDeath(@TempDir Path dir) throws IOException {
        // Egg bomb chance 1.0 with carrot barrage 0.0 makes the egg bomb the attack seen during
        // the fight, and the thorn shield and melee counter are off so that only the listed hits
        // change anyone's health.
        StandInHost.config(dir, "easterBunny.enabled", false,
            "easterBoss.attacks.carrotBarrage.chance", 0.0, "easterBoss.attacks.eggBomb.chance", 1.0,
            "easterBoss.attacks.thornShield.enabled", false, "easterBoss.attacks.meleeCounter.enabled", false);
        try (StandInHost host = StandInHost.start(dir)) {
            host.run("easter on", "join Alice", "op Alice", "join Bob");
            // The console is not a player, so the boss command is refused.
            assertTrue(host.run("easter boss").contains("Only players can use this command."));

            String spawned = plain(host.run("as Alice easter boss", "entities", "show Bob"));
            assertTrue(spawned.contains("* The Easter Boss appeared in world at 0, 64, 0!"));
            assertTrue(spawned.contains(BOSS + "0.0 64.0 0.0 health 500.0"));
            assertTrue(spawned.contains("sidebar: Boss Damage"));
            assertTrue(spawned.contains("boss bar: Easter Boss 100%"));

            // the AI throws an egg bomb at the players near it: the blast hurts them, not the boss
            String bombed = plain(host.run("tick 130", "show Alice", "entities"));
            assertFalse(bombed.contains("Alice at world 0.0 64.0 0.0 health 20.0"), bombed);
            assertTrue(bombed.contains(BOSS + "0.0 64.0 0.0 health 500.0"), bombed);

            // After 50 and 30 damage the boss has 420 of 500 health, 84%; the sidebar shares are
            // 50 of 80 = 62.5% shown as 63% and 30 of 80 = 37.5% shown as 38%.
            host.run("hit Alice rabbit 50", "hit Bob rabbit 30", "tick 10");
            String fight = plain(host.run("show Alice"));
            assertTrue(fight.contains("boss bar: Easter Boss 84%"), fight);
            assertTrue(fight.contains("    Alice (63%) 50\n    Bob (38%) 30\n"), fight);

            // Only the 420 health left is counted from this 500 hit, so Alice ends at 50 + 420 =
            // 470 of 500 = 94.0% and Bob at 30 = 6.0%.
            String death = host.run("hit Alice rabbit 500");
            assertTrue(death.contains("Bob <- ⭐ 1. Alice - 470 damage (94.0%)"), death);
            assertTrue(death.contains("Alice <- ⭐ 2. Bob - 30 damage (6.0%)"), death);
            assertTrue(death.contains("* ⭐ MVP: Alice dealt 470 damage (94.0%)!"), death);
            assertTrue(death.contains("Bob <- [title] VICTORY! / The Easter Boss is defeated"), death);
            assertTrue(death.contains("Bob <- + 5 Diamonds"), death);
            assertTrue(death.contains("* The Easter Boss has been defeated!"), death);

            // After the death the fireworks, the strength effect, the rewards in the inventory and
            // the dropped nether star must be present, while the sidebar, boss bar and boss entity
            // are gone.
            String after = plain(host.run("tick 70", "effects", "show Bob", "inv Bob", "entities"));
            assertTrue(after.contains("firework 1 effect(s) x5"), after);
            assertTrue(after.contains("effect STRENGTH 2"), after);
            assertTrue(after.contains("5 x DIAMOND") && after.contains("1 x ENCHANTED_GOLDEN_APPLE"), after);
            assertTrue(after.contains("item 1 x NETHER_STAR"), after);
            assertFalse(after.contains("sidebar:") || after.contains("boss bar:") || after.contains(BOSS), after);

            // A second boss is spawned only to check that killboss removes the entity along with
            // its boss bar and sidebar within one tick.
            host.run("as Alice easter boss");
            assertTrue(host.run("easter killboss").contains("The Easter Boss has been removed."));
            String killed = plain(host.run("tick", "entities", "show Alice"));
            assertFalse(killed.contains(BOSS) || killed.contains("boss bar:") || killed.contains("sidebar:"), killed);
        }
    }

    @Test
    void oneBossPerWorldAndItsBarInRange(@TempDir Path dir) throws IOException {
        StandInHost.config(dir, "easterBunny.enabled", false);
        try (StandInHost host = StandInHost.start(dir)) {
            // Bob starts at x 100, far from the boss that will appear at 0, 64, 0, so at first he
            // gets no boss bar.
            host.run("easter on", "world w2", "join Alice", "op Alice", "join Bob", "goto Bob world 100 64 0");
            host.run("as Alice easter boss");
            String second = plain(host.run("as Alice easter boss", "entities world", "show Bob"));
            assertTrue(second.contains("Alice <- There is already an Easter Boss in this world."), second);
            // The refused second spawn leaves exactly one boss in the listing.
            assertEquals(1, count(second, BOSS), second);
            assertFalse(second.contains("boss bar:"), second);

            // Stepping to x 10 brings Bob into range; after 10 ticks he sees both the boss bar and
            // the sidebar.
            String near = plain(host.run("step Bob 10 64 0", "tick 10", "show Bob"));
            assertTrue(near.contains("boss bar: Easter Boss 100%") && near.contains("sidebar: Boss Damage"), near);

            String other = host.run("goto Alice w2 0 64 0", "as Alice easter boss");
            assertTrue(other.contains("* The Easter Boss appeared in w2 at 0, 64, 0!"), other);
            // killboss skips the boss outside the Easter worlds, which stays tracked
            String again = plain(host.run("easter killboss", "as Alice easter boss", "entities w2"));
            assertTrue(again.contains("Alice <- There is already an Easter Boss in this world."), again);
            // The w2 boss survives killboss and still blocks a new spawn there, so w2 keeps
            // exactly one boss.
            assertEquals(1, count(again, "RABBIT \"Easter Boss\" at w2"), again);
        }
    }

    @Test
    void damageRankingAndMvp(@TempDir Path dir) throws IOException {
        StandInHost.config(dir, "easterBunny.enabled", false, "easterBoss.attacks.thornShield.enabled", false,
            "easterBoss.attacks.meleeCounter.enabled", false);
        try (StandInHost host = StandInHost.start(dir)) {
            host.run("easter on", "join Alice", "op Alice", "join Bob", "join Carol", "as Alice easter boss");
            host.run("hit Alice rabbit 50", "hit Bob rabbit 300");
            String board = plain(host.run("show Carol"));
            // Bob 300 of 350 total = 85.7% shown as 86%, Alice 50 of 350 = 14.3% shown as 14%.
            assertTrue(board.contains("    Bob (86%) 300\n    Alice (14%) 50\n"), board);

            // the finishing blow only counts the health that was left
            String death = host.run("hit Alice rabbit 1000");
            // With 150 health left, Alice's 1000 hit counts as 150, giving her 200; Bob's 300 of
            // 500 is 60.0% and he is MVP.
            assertTrue(death.contains("Carol <- ⭐ 1. Bob - 300 damage (60.0%)"), death);
            assertTrue(death.contains("Carol <- ⭐ 2. Alice - 200 damage (40.0%)"), death);
            assertTrue(death.contains("Carol <- Total Damage Dealt: 500"), death);
            assertTrue(death.contains("* ⭐ MVP: Bob dealt 300 damage (60.0%)!"), death);
            assertTrue(death.contains("Bob <- [title] ⭐ MVP ⭐ / 300 damage (60.0%)"), death);
            assertFalse(death.contains("Alice <- [title] ⭐ MVP"), death);
            assertTrue(death.contains("Alice <- Boss rewards:") && death.contains("Bob <- Boss rewards:"), death);
            // Carol dealt no damage, so she gets the ranking but no rewards.
            assertFalse(death.contains("Carol <- Boss rewards:"), death);
        }
    }

    @Test
    void bossJumpsWithoutFallDamageAndCountersMelee(@TempDir Path dir) throws IOException {
        StandInHost.config(dir, "easterBunny.enabled", false, "carrotGarden.enabled", false,
            "easterBoss.attacks.carrotBarrage.chance", 0.0, "easterBoss.attacks.eggBomb.chance", 0.0,
            "easterBoss.attacks.jumpStomp.chance", 1.0, "easterBoss.attacks.thornShield.thornsChance", 1.0,
            "easterBoss.attacks.meleeCounter.chance", 1.0);
        try (StandInHost host = StandInHost.start(dir)) {
            host.run("easter on", "join Alice", "op Alice", "goto Alice world 30 64 0", "as Alice easter boss",
                "goto Alice world 50 64 0");
            // Alice stands 20 blocks from the boss at x 30; after 30 ticks it has not moved and
            // still has 500 health.
            assertTrue(host.run("tick 30", "entities").contains(" at world 30.0 64.0 0.0 health 500.0"));

            host.run("goto Alice world 35 64 0", "join Bob", "goto Bob world 32 64 0");
            String jump = host.run("tick 60", "entities");
            // With Alice 5 and Bob 2 blocks away and jump stomp at chance 1.0, the boss has left
            // its spot within 60 ticks.
            assertFalse(jump.contains(" at world 30.0 64.0 0.0"), jump);
            String landed = host.run("tick 30", "entities");
            // Back at x 30 with full 500 health, so the landing caused no fall damage.
            assertTrue(landed.contains(" at world 30.0 64.0 0.0 health 500.0"), landed);
            // the stomp on landing hurts Bob, 2 blocks away
            assertFalse(host.run("show Bob").contains("health 20.0"));

            // thorn shield reflects half of the hit, the melee counter adds its own damage and knockback
            String hit = host.run("hit Alice rabbit 10", "show Alice");
            assertTrue(hit.contains("Alice at world 35.0 64.0 0.0 health 9.0"), hit);
            // The knockback points along +x, from the boss at x 30 towards Alice at x 35.
            assertTrue(hit.contains("velocity 2.00,0.50,0.00"), hit);
        }
    }

    @Test
    void randomSpawnIsAnnouncedThenAppearsNearAPlayer(@TempDir Path dir) throws IOException {
        // Zero minimum and maximum intervals make the next random spawn due at once, announced one
        // minute ahead.
        StandInHost.config(dir, "easterBunny.enabled", false, "easterBoss.randomSpawn.minIntervalMinutes", 0,
            "easterBoss.randomSpawn.maxIntervalMinutes", 0, "easterBoss.randomSpawn.announceMinutesBefore", 1);
        try (StandInHost host = StandInHost.start(dir)) {
            host.run("join Alice", "easter on");
            String announced = host.run("tick 100", "entities");
            assertTrue(announced.contains("* The Easter Boss appears in 1 minute(s)!"), announced);
            assertFalse(announced.contains("Easter Boss\""), announced);

            // One minute is 1200 ticks; 1201 more ticks pass the announced time.
            String spawned = plain(host.run("tick 1201", "entities"));
            assertEquals(1, count(spawned, "* The Easter Boss appeared in world at "), spawned);
            String at = spawned.substring(spawned.indexOf(BOSS) + BOSS.length()).split(" health")[0];
            String[] xyz = at.split(" ");
            double distance = Math.hypot(Double.parseDouble(xyz[0]), Double.parseDouble(xyz[2]));
            // Alice is at the origin, so the horizontal distance to the boss is hypot(x, z) and
            // must lie between 20 and 55 blocks.
            assertTrue(distance >= 20 && distance <= 55, at);
        }
    }
}
