/*
 * Drives the egg launcher, bunny hop pads and the bunny hop challenge through StandInHost text
 * commands, and checks the printed output with substring and regex assertions. Each test builds
 * its host with start, which writes a config that keeps self-spawning features quiet, then layers
 * the test's own settings on top, turns Easter mode on and joins Alice as an operator. Server time
 * moves only through tick commands, so each tick count in a test is the delay it checks. The pad
 * cooldown is the exception: it is crossed with a real sleep. Every test ends with host.stop.
 */
package de.cyrevo.easter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cyrevo.easter.util.FoliaSchedulerHelper;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 20 to 22: the egg launcher, bunny hop pads and the bunny hop challenge. */
class LauncherPadsChallengeTest {
    /**
     * JUnit gives each test a fresh empty directory, so config files and saved data never carry
     * over from one test to the next.
     */
    @TempDir
    Path dir;

    /** Starts with the features that spawn things on their own switched off, then the given settings. */
    private StandInHost start(Object... settings) throws Exception {
        // This call runs before the test's own settings are written, so a test can switch any of
        // these features back on by naming the same key again, as the launcher test does with
        // easterBunny.enabled.
        StandInHost.config(dir, "easterEggs.enabled", false, "carrotGarden.enabled", false,
            "themedMobs.easterChicks.enabled", false, "themedMobs.rainbowSheep.enabled", false,
            "easterBunny.enabled", false, "easterBunny.particles", false);
        // settings alternates key and value, in the same form as the call above. An empty array
        // leaves only the defaults.
        StandInHost.config(dir, settings);
        StandInHost host = StandInHost.start(dir);
        // Operator rights let Alice use the gated subcommands, such as infinite ammo, which Bob is
        // refused later because he is never made an operator.
        host.run("easter on", "join Alice", "op Alice");
        return host;
    }

    @Test
    void launcherShootsWithTrailAndItsHitDamagesAndKnocksBackMobs() throws Exception {
        // The bunny is switched back on so that the launcher's last shot has a mob to hit.
        StandInHost host = start("easterBunny.enabled", true);
        String out = host.run("as Alice easter launcher", "inv Alice");
        assertTrue(out.contains("Alice <- You received 1 egg launcher(s)!"), out);
        assertTrue(out.contains("1 x SNOWBALL \"Egg Launcher\"") && out.contains("Ammo: 16/16"), out);
        // The count argument stacks onto the existing launcher, and a non-number falls back to 1
        // with a message. Slot 0 therefore ends at 1 + 3 + 1 = 5 snowballs.
        out = host.run("as Alice easter launcher 3", "as Alice easter launcher abc", "inv Alice");
        assertTrue(out.contains("You received 3 egg launcher(s)!"), out);
        assertTrue(out.contains("Alice <- Invalid amount, using 1."), out);
        assertTrue(out.contains("[0] 5 x SNOWBALL"), out);

        // straight ahead: the trail follows the projectile until it comes down
        host.run("effects");
        out = host.run("use Alice right");
        // Each shot uses one of the 16 rounds. The action bar and the item's lore both show the
        // new count of 15.
        assertTrue(out.contains("Alice <- [action bar] 🎯 Ammo: 15/16"), out);
        assertTrue(host.run("inv Alice").contains("Ammo: 15/16"));
        // Four ticks after the shot, the dust trail and the throw sound are out but no explosion
        // yet. After 34 ticks in all, the egg has come down and exploded exactly once.
        out = host.run("tick 4", "effects");
        assertTrue(out.contains("particle DUST") && out.contains("sound ENTITY_SNOWBALL_THROW"), out);
        assertFalse(out.contains("EXPLOSION"), out);
        out = host.run("tick 30", "effects");
        assertTrue(out.contains("particle EXPLOSION x1") && out.contains("sound ENTITY_GENERIC_EXPLODE x1"), out);

        // down at the ground two blocks beside the Easter bunny
        out = host.run("tick 80");
        // The bunny's announced block coordinates are read so that Alice can be placed relative to
        // it, wherever it happened to spawn.
        Matcher at = Pattern.compile("appeared in world at (-?\\d+), 64, (-?\\d+)").matcher(out);
        assertTrue(at.find(), out);
        int x = Integer.parseInt(at.group(1));
        int z = Integer.parseInt(at.group(2));
        // The z - 1.5 versus z + 0.5 offset sets Alice two blocks from the bunny. For example,
        // with x = 3 and z = -2, Alice stands at 3.5, 64, -3.5 and the bunny's block centre is
        // 3.5, 64, -1.5. Pitch 90 makes her shot go straight down at her own feet.
        host.run("goto Alice world " + (x + 0.5) + " 64 " + (z - 1.5) + " 0 90", "use Alice right", "tick");
        out = host.run("entities");
        // The bunny ends at 1.0 health and is pushed 0.30 up and 0.50 along +z, away from the
        // impact. Alice, standing at the blast, keeps her full 20.0 health.
        assertTrue(out.contains("RABBIT \"Easter Bunny\" at world " + (x + 0.5) + " 64.0 " + (z + 0.5)
            + " health 1.0 velocity 0.00,0.30,0.50"), out);
        assertTrue(out.contains("PLAYER at world " + (x + 0.5) + " 64.0 " + (z - 1.5) + " health 20.0"), out);
        host.stop();
    }

    @Test
    void ammoIsUsedAndReloadedFromEggsUnlessInfinite() throws Exception {
        // A two-round magazine and three eggs per common loot roll keep the reload arithmetic
        // small. The launcher permission is lifted so that only the infinite toggle stays gated.
        StandInHost host = start("easterEggLauncher.magazineSize", 2, "easterEggs.lootTables.common", List.of("EGG:3"),
            "permissions.requirePermissionFor.launcher", false);
        host.run("as Alice easter launcher");
        assertTrue(host.run("use Alice right").contains("Ammo: 1/2"));
        // Left and right clicks both fire.
        assertTrue(host.run("use Alice left").contains("Ammo: 0/2"));
        String out = host.run("use Alice right");
        assertTrue(out.contains("Alice <- Out of ammo!") && out.contains("Alice <- Sneak and click to reload with eggs."), out);
        // An empty launcher sends only chat messages and fires nothing, so no action bar update
        // appears.
        assertFalse(out.contains("action bar"), out);

        // Sneaking turns a click into a reload attempt. With no eggs in the inventory, the ammo
        // stays at 0.
        out = host.run("sneak Alice on", "use Alice right");
        assertTrue(out.contains("Alice <- You have no eggs to reload with."), out);
        host.run("easter giveloot Alice common");
        out = host.run("use Alice right", "inv Alice");
        // The three looted eggs fill the empty two-round magazine, leaving one egg in slot 1. The
        // item's stored launcherammo value matches the displayed ammo.
        assertTrue(out.contains("Alice <- Reloaded 2 egg(s).") && out.contains("Alice <- Ammo: 2/2"), out);
        assertTrue(out.contains("[1] 1 x EGG") && out.contains("launcherammo=2"), out);
        assertTrue(host.run("use Alice right").contains("Alice <- The launcher is already full (2/2)."));
        // Two unsneaked shots empty the magazine again. The next sneaking reload can take only the
        // single egg left, giving 1/2 with no EGG remaining.
        host.run("sneak Alice off", "use Alice right", "use Alice right", "sneak Alice on");
        out = host.run("use Alice right", "inv Alice");
        assertTrue(out.contains("Reloaded 1 egg(s).") && out.contains("Ammo: 1/2"), out);
        assertFalse(out.contains("EGG"), out);

        host.run("sneak Alice off");
        // The infinite subcommand toggles. While it is on, two shots leave launcherammo untouched
        // at 1. Once it is off, the next shot draws that round and shows 0/2.
        assertTrue(host.run("as Alice easter launcher infinite").contains("Alice <- Infinite ammo enabled!"));
        out = host.run("use Alice right", "use Alice right", "inv Alice");
        assertTrue(out.contains("Alice <- [action bar] 🎯 Ammo: ∞") && out.contains("launcherammo=1"), out);
        assertTrue(host.run("as Alice easter launcher infinite").contains("Alice <- Infinite ammo disabled!"));
        assertTrue(host.run("use Alice right").contains("Ammo: 0/2"));

        host.run("join Bob");
        assertTrue(host.run("as Bob easter launcher").contains("Bob <- You received 1 egg launcher(s)!"));
        // Bob can get a launcher because the permission was lifted, but without operator rights
        // the infinite toggle is denied. A command run without "as" comes from the console and is
        // refused as a non-player.
        assertTrue(host.run("as Bob easter launcher infinite").contains("Bob <- You do not have permission to do that."));
        assertTrue(host.run("easter launcher").contains("Only players can use this command."));
        host.stop();
    }

    @Test
    void hopPadLaunchesThePlayerAndVanishesAfterItsLifetime() throws Exception {
        // A one-minute lifetime is 1200 ticks. It is checked at the boundary: the pad is still
        // present after 1199 ticks and gone after one more.
        StandInHost host = start("bunnyHopPads.blockType", "SLIME_BLOCK", "bunnyHopPads.lifetimeMinutes", 1);
        // Pitch 90 makes Alice look straight down, so the pad goes where her feet are, at 0,64,0.
        host.run("goto Alice world 0 64 0 0 90");
        assertTrue(host.run("as Alice easter hoppad").contains("Alice <- Bunny hop pad placed!"));
        assertTrue(host.run("block world 0 64 0").contains("SLIME_BLOCK at 0,64,0"));
        String out = host.run("step Alice 0 65 0", "show Alice");
        // Stepping onto the space above the pad launches the player straight up at 2.0 and gives
        // jump boost 5 for 100 ticks.
        assertTrue(out.contains("Alice <- MEGA JUMP!") && out.contains("velocity 0.00,2.00,0.00"), out);
        assertTrue(out.contains("effect JUMP_BOOST 5 for 100 ticks"), out);
        host.run("tick 1199");
        assertTrue(host.run("block world 0 64 0").contains("SLIME_BLOCK"));
        host.run("tick");
        assertTrue(host.run("block world 0 64 0").contains("AIR at 0,64,0"));
        // After the block reverts to AIR, stepping off and back on no longer launches.
        assertFalse(host.run("step Alice 0 65 1", "step Alice 0 65 0").contains("MEGA JUMP"));
        host.stop();
    }

    @Test
    void hopPadTargetSpaceCooldownAndCleanup() throws Exception {
        StandInHost host = start();
        // From where Alice joins, no block is within reach, so the command refuses.
        assertTrue(host.run("as Alice easter hoppad").contains("Alice <- Look at a block within 5 blocks."));
        // Climbing one block between placements stacks pads at y 64, 65 and 66.
        host.run("goto Alice world 0 64 0 0 90", "as Alice easter hoppad", "goto Alice world 0 65 0 0 90",
            "as Alice easter hoppad", "goto Alice world 0 66 0 0 90", "as Alice easter hoppad");
        assertTrue(host.run("block world 0 66 0").contains("LIGHT_BLUE_CONCRETE"));
        // looking at the middle of the three-pad tower
        host.run("goto Alice world 0 64 -2 0 0");
        // The pad above the middle one fills the space a new pad would need.
        assertTrue(host.run("as Alice easter hoppad").contains("Alice <- There is no room above that block."));

        // The top pad is at y 66, so standing at y 67 is standing on it.
        assertTrue(host.run("step Alice 0 67 0").contains("MEGA JUMP!"));
        host.run("step Alice 0 67 1");
        assertFalse(host.run("step Alice 0 67 0").contains("MEGA JUMP!"));
        // The relaunch cooldown is crossed by sleeping 600 ms instead of ticking, so it is
        // measured in real time. Before the sleep, a second step onto the pad does not launch.
        Thread.sleep(600);
        host.run("step Alice 0 67 1");
        assertTrue(host.run("step Alice 0 67 0").contains("MEGA JUMP!"));

        // World w2 is created only here, so the pad placed in it is the one the cleanup leaves
        // alone.
        host.run("world w2", "goto Alice w2 0 64 0 0 90", "as Alice easter hoppad");
        String out = host.run("easter cleanup", "tick");
        // The removal count is 3, the tower in world only.
        assertTrue(out.contains("[EasterHolidays] Removed 3 Bunny Hop Pads"), out);
        out = host.run("block world 0 64 0", "block world 0 65 0", "block world 0 66 0");
        // Splitting with limit -1 counts each "AIR at", so all three tower blocks read as
        // restored.
        assertEquals(3, out.split("AIR at", -1).length - 1, out);
        // cleanup skips the pad outside the Easter worlds; its lifetime still restores it
        assertTrue(host.run("block w2 0 64 0").contains("LIGHT_BLUE_CONCRETE"));
        // With no lifetime setting, 6000 ticks is long enough for the w2 pad to expire and revert
        // to AIR.
        assertTrue(host.run("tick 6000", "block w2 0 64 0").contains("AIR at 0,64,0"));
        host.stop();
    }

    @Test
    void cancelledDelayedLocationAndAsyncTasksDoNotRun() throws Exception {
        StandInHost host = start();
        // the scheduling a pad's lifetime uses: cancelling the returned task before its delay ends stops it
        FoliaSchedulerHelper scheduler = new FoliaSchedulerHelper(host.console().getPlugin());
        Location at = new Location(host.console().getServer().getWorld("world"), 0, 64, 0);
        AtomicInteger runs = new AtomicInteger();
        scheduler.runAtLocationLater(at, runs::incrementAndGet, 20).cancel();
        scheduler.runAsyncLater(runs::incrementAndGet, 20).cancel();
        scheduler.runAtLocationLater(at, runs::incrementAndGet, 20);
        host.run("tick 40");
        // Three tasks are queued 20 ticks out and two are cancelled right away. After 40 ticks,
        // only the uncancelled location task has run, so the counter reads 1.
        assertEquals(1, runs.get());
        host.stop();
    }

    @Test
    void challengeGivesEffectsAndCompletesWithExperience() throws Exception {
        // 60 seconds is 1200 ticks. The effects are granted for that long, and completion fires on
        // tick 1200, not 1199.
        StandInHost host = start("bunnyChallenge.durationSeconds", 60, "bunnyChallenge.rewards.experience", 100);
        String out = host.run("as Alice easter challenge start", "show Alice");
        assertTrue(out.contains("Alice <-   Bunny Hop Challenge Started!") && out.contains("Duration: 1 minutes"), out);
        assertTrue(out.contains("effect SPEED 2 for 1200 ticks") && out.contains("effect JUMP_BOOST 3 for 1200 ticks"), out);
        out = host.run("tick 1199", "show Alice");
        assertFalse(out.contains("completed"), out);
        out = host.run("tick", "show Alice");
        assertTrue(out.contains("Alice <- Bunny Hop Challenge completed!") && out.contains("Alice <- + 100 Experience!"), out);
        // 100 experience points put Alice at level 7: levels 1 to 7 cost 7 + 9 + ... + 19 = 91
        // points, and level 8 would need 112. The challenge effects are gone once it completes.
        assertTrue(out.contains("level 7 exp 100") && !out.contains("effect"), out);
        host.stop();
    }

    @Test
    void challengeRunsOncePerPlayerStopsAndIsPlayerOnly() throws Exception {
        StandInHost host = start();
        host.run("as Alice easter challenge start");
        assertTrue(host.run("as Alice easter challenge start")
            .contains("Alice <- You already have an active Bunny Hop Challenge!"));
        String out = host.run("as Alice easter challenge stop", "show Alice");
        assertTrue(out.contains("Alice <- Bunny Hop Challenge stopped.") && !out.contains("effect"), out);
        // the stopped challenge's end timer neither pays nor ends the one started after it
        out = host.run("tick 3000", "as Alice easter challenge", "tick 3000", "show Alice");
        assertFalse(out.contains("completed") || out.contains("Experience"), out);
        assertTrue(out.contains("Bunny Hop Challenge Started!") && out.contains("level 0 exp 0"), out);
        // The same bare subcommand, given while a run is active, stops it.
        assertTrue(host.run("as Alice easter challenge").contains("Bunny Hop Challenge stopped."));
        assertTrue(host.run("easter challenge start").contains("Only players can use this command."));
        host.stop();
    }
}
