/*
 * Runs timed server-wide Easter events: egg waves, bunny parades and rainbow trails. Each start
 * method announces the event, spawns or enables its effects, and, for the parade and the trail,
 * schedules a global end task whose handle is kept in activeEvents under the event's name. That
 * map is the shared record of running events: an event counts as active while its key is present,
 * and the end task or stopEvent removes it. Spawning work is handed to the scheduler helper at
 * each player's location rather than done inline.
 */
package de.cyrevo.easter.manager;

import de.cyrevo.easter.EasterHolidays;
import de.cyrevo.easter.util.FoliaSchedulerHelper;
import de.cyrevo.easter.util.SpawnUtil;
import de.cyrevo.easter.util.TaskWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class EventManager {
    private final EasterHolidays plugin;
    private final FoliaSchedulerHelper scheduler;
    private final Random random = new Random();

    /**
     * Maps an event name such as "bunny_parade" to its pending end task, so stopEvent can cancel
     * it. It is a concurrent map because end tasks remove their own key from scheduler threads.
     */
    private final Map<String, TaskWrapper> activeEvents;

    public EventManager(EasterHolidays plugin) {
        this.plugin = plugin;
        this.scheduler = new FoliaSchedulerHelper(plugin);
        this.activeEvents = new ConcurrentHashMap<>();
    }

    public void startEggWave() {
        if (activeEvents.containsKey("egg_wave")) {
            plugin.debug("Egg wave already active");
            return;
        }

        int eggsPerPlayer = plugin.getConfig().getInt("specialEvents.eggWave.eggsPerPlayer", 20);
        int radius = plugin.getConfig().getInt("specialEvents.eggWave.radius", 50);

        // The announcement is broadcast before any eggs are queued, so players see it even if no
        // spawn spot is found.
        Bukkit.broadcastMessage(plugin.getLanguageManager().getMessage("event.egg-wave-start"));

        for (Player player : Bukkit.getOnlinePlayers()) {
            spawnEggsAroundPlayer(player, eggsPerPlayer, radius);
        }

        plugin.getLogger().info("Egg Wave event started!");
    }

    /**
     * World and center are read now, so eggs land around where the player stood at wave start, not
     * where they are when the task runs.
     */
    private void spawnEggsAroundPlayer(Player player, int count, int radius) {
        World world = player.getWorld();
        Location center = player.getLocation();

        scheduler.runAtLocation(center, () -> {
            for (int i = 0; i < count; i++) {
                // A null result means no grass spot was found, and that egg is skipped, so a
                // player can get fewer than count eggs.
                Location spawnLoc = SpawnUtil.findGrassBlockSpawnLocation(world, center, radius, 5);
                if (spawnLoc != null) {
                    plugin.getEasterEggManager().spawnEgg(world, spawnLoc);
                }
            }
        });
    }

    public void startBunnyParade() {
        if (activeEvents.containsKey("bunny_parade")) {
            plugin.debug("Bunny parade already active");
            return;
        }

        int bunnyCount = plugin.getConfig().getInt("specialEvents.bunnyParade.bunnyCount", 5);
        int duration = plugin.getConfig().getInt("specialEvents.bunnyParade.duration", 300);

        Bukkit.broadcastMessage(plugin.getLanguageManager().getMessage("event.bunny-parade-start"));

        // Copies the online players into a list so random indexes can be drawn from it.
        List<Player> players = new ArrayList<>(Bukkit.getOnlinePlayers());
        // With no one online it returns after the broadcast, so no end task is scheduled and the
        // parade is not marked active.
        if (players.isEmpty()) {
            return;
        }

        for (int i = 0; i < bunnyCount; i++) {
            // Players are drawn with replacement, so one player can get several bunnies while
            // others get none.
            Player randomPlayer = players.get(random.nextInt(players.size()));
            spawnBunnyNearPlayer(randomPlayer);
        }

        // The end task clears its own key, so a later parade can start once this one ends.
        TaskWrapper task = scheduler.runGlobalTaskLater(() -> {
            Bukkit.broadcastMessage(plugin.getLanguageManager().getMessage("event.bunny-parade-end"));
            activeEvents.remove("bunny_parade");
        }, duration * 20L);
        activeEvents.put("bunny_parade", task);

        plugin.getLogger().info("Bunny Parade event started!");
    }

    private void spawnBunnyNearPlayer(Player player) {
        World world = player.getWorld();
        Location center = player.getLocation();
        int radius = 50;

        scheduler.runAtLocation(center, () -> {
            Location spawnLoc = SpawnUtil.findSafeSpawnLocation(world, center, radius, 10);
            if (spawnLoc != null) {
                plugin.getEasterBunnyManager().spawnBunnyForEvent(spawnLoc);
            }
        });
    }

    public void startRainbowTrailEvent(int duration) {
        if (activeEvents.containsKey("rainbow_trail")) {
            plugin.debug("Rainbow trail event already active");
            return;
        }

        Bukkit.broadcastMessage(plugin.getLanguageManager().getMessage("event.rainbow-trail-start"));

        for (Player player : Bukkit.getOnlinePlayers()) {
            plugin.getRainbowTrailManager().enableTrail(player);
        }

        TaskWrapper task = scheduler.runGlobalTaskLater(() -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                plugin.getRainbowTrailManager().disableTrail(player);
            }
            Bukkit.broadcastMessage(plugin.getLanguageManager().getMessage("event.rainbow-trail-end"));
            activeEvents.remove("rainbow_trail");
        }, duration * 20L);
        activeEvents.put("rainbow_trail", task);

        plugin.getLogger().info("Rainbow Trail event started!");
    }

    /**
     * Removes before cancelling, so a concurrent end task or second stop finds no key and does
     * nothing.
     */
    public synchronized void stopEvent(String eventName) {
        TaskWrapper task = activeEvents.remove(eventName);
        if (task != null) {
            task.cancel();

            // The trail's end task, which would have turned trails off, was just cancelled, so
            // trails are disabled here instead.
            if (eventName.equals("rainbow_trail")) {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    plugin.getRainbowTrailManager().disableTrail(player);
                }
            }

            plugin.getLogger().info("Event stopped: " + eventName);
        }
    }

    public void stopAllEvents() {
        // Iterates a snapshot of the keys because each stopEvent call removes one from the live
        // map.
        for (String eventName : new ArrayList<>(activeEvents.keySet())) {
            stopEvent(eventName);
        }
    }

    public boolean isEventActive(String eventName) {
        return activeEvents.containsKey(eventName);
    }

    public Set<String> getActiveEvents() {
        // Returns a copy, so callers cannot alter the event registry.
        return new HashSet<>(activeEvents.keySet());
    }
}
