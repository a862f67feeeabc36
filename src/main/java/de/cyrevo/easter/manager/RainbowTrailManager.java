/*
 * Gives players a rainbow-colored particle trail. enableTrail starts a repeating task per player
 * that spawns dust particles at the player's location every 2 ticks, cycling through seven colors.
 * activeTrails maps player UUID to that task and is the single source of truth: a task that finds
 * its player missing from the map cancels itself, and a task whose player has gone offline or is
 * invalid removes itself through disableTrail. stop cancels every task and clears the map.
 */
package de.cyrevo.easter.manager;

import de.cyrevo.easter.EasterHolidays;
import de.cyrevo.easter.util.FoliaSchedulerHelper;
import de.cyrevo.easter.util.TaskWrapper;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Player;

public class RainbowTrailManager {
    private final EasterHolidays plugin;
    private final FoliaSchedulerHelper scheduler;

    /**
     * One entry per player with a running trail; keys are UUIDs so the entry survives a change of
     * Player object.
     */
    private final Map<UUID, TaskWrapper> activeTrails;

    private static final Particle.DustOptions[] RAINBOW_COLORS = {
            new Particle.DustOptions(Color.RED, 1.0f),
            new Particle.DustOptions(Color.ORANGE, 1.0f),
            new Particle.DustOptions(Color.YELLOW, 1.0f),
            new Particle.DustOptions(Color.LIME, 1.0f),
            new Particle.DustOptions(Color.AQUA, 1.0f),
            new Particle.DustOptions(Color.BLUE, 1.0f),
            new Particle.DustOptions(Color.fromRGB(128, 0, 128), 1.0f)
    };

    /**
     * Shared by all trails, so every tick of any player's task advances the color; with several
     * trails active each player skips colors.
     */
    private final AtomicInteger colorIndex = new AtomicInteger(0);

    public RainbowTrailManager(EasterHolidays plugin) {
        this.plugin = plugin;
        this.scheduler = new FoliaSchedulerHelper(plugin);
        this.activeTrails = new ConcurrentHashMap<>();
    }

    public void start() {
        plugin.debug("RainbowTrailManager started");
    }

    public void stop() {
        for (TaskWrapper task : activeTrails.values()) {
            if (task != null) {
                task.cancel();
            }
        }
        activeTrails.clear();
    }

    public synchronized void enableTrail(Player player) {
        UUID playerId = player.getUniqueId();

        if (activeTrails.containsKey(playerId)) {
            return;
        }

        // A one-slot array lets the lambda reach its own task handle, which only exists after
        // runForEntityTimer returns.
        TaskWrapper[] taskHolder = new TaskWrapper[1];
        TaskWrapper task = scheduler.runForEntityTimer(
                player,
                () -> {
                    // Catches the case where the map entry was removed but the task still ran, for
                    // example after stop cleared the map.
                    if (!activeTrails.containsKey(playerId)) {
                        // Guards against the first run happening before taskHolder is filled in.
                        if (taskHolder[0] != null) {
                            taskHolder[0].cancel();
                        }
                        return;
                    }

                    if (!player.isOnline() || !player.isValid()) {
                        disableTrail(player);
                        return;
                    }

                    Location loc = player.getLocation();
                    // Wraps the counter onto the seven colors: index 9 gives 9 % 7 = 2, yellow.
                    Particle.DustOptions color = RAINBOW_COLORS[colorIndex.get() % RAINBOW_COLORS.length];

                    player.getWorld().spawnParticle(
                            Particle.DUST,
                            loc,
                            3,
                            0.2, 0.1, 0.2,
                            0.0,
                            color
                    );

                    colorIndex.getAndIncrement();
                },
                2L,
                2L
        );
        // Filled in only now, after the task handle exists.
        taskHolder[0] = task;

        // Registering after scheduling means a run before this line sees no key and cancels
        // itself.
        activeTrails.put(playerId, task);

        plugin.debug("Rainbow trail enabled for " + player.getName());
    }

    public synchronized void disableTrail(Player player) {
        // Removing the key first also stops the task if cancel does not take effect at once, since
        // its next run finds no entry.
        TaskWrapper task = activeTrails.remove(player.getUniqueId());

        if (task != null) {
            task.cancel();
            plugin.debug("Rainbow trail disabled for " + player.getName());
        }
    }

    /**
     * Returns the new state: true if the trail is now on.
     */
    public boolean toggleTrail(Player player) {
        if (hasTrail(player)) {
            disableTrail(player);
            return false;
        } else {
            enableTrail(player);
            return true;
        }
    }

    public boolean hasTrail(Player player) {
        return activeTrails.containsKey(player.getUniqueId());
    }
}
