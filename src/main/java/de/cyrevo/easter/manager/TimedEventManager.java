package de.cyrevo.easter.manager;

import de.cyrevo.easter.EasterHolidays;
import de.cyrevo.easter.util.FoliaSchedulerHelper;
import de.cyrevo.easter.util.TaskWrapper;

import java.time.LocalTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;

/**
 * Manages timed events and happy hours
 *
 */
public class TimedEventManager {

    public enum TimedEvent {
        HAPPY_HOUR,
        NIGHT_HUNT
    }

    private final EasterHolidays plugin;
    private final FoliaSchedulerHelper scheduler;

    private final Map<TimedEvent, TaskWrapper> activeEvents = new ConcurrentHashMap<>();
    private TaskWrapper checkTask;

    // Happy Hour multiplier
    private double happyHourMultiplier = 2.0;

    // Volatile flags so other threads see the current event state
    private volatile boolean isHappyHourActive = false;
    private volatile boolean isNightHuntActive = false;

    // Für LocalTime-Parsing ohne wiederholte Exceptions
    private final Map<String, LocalTime> timeParseCache = new HashMap<>();
    private final Set<String> invalidTimeFormats = new HashSet<>();

    public TimedEventManager(EasterHolidays plugin) {
        this.plugin = plugin;
        this.scheduler = new FoliaSchedulerHelper(plugin);
    }

    /**
     * Clears the parsed-time cache and the list of known invalid time formats
     */
    public void clearCache() {
        timeParseCache.clear();
        invalidTimeFormats.clear();
        plugin.debug("TimedEventManager cache cleared");
    }

    /**
     * Startet den Event-Manager
     */
    public void start() {
        // Stopping first keeps a repeated start() from leaving a second timer running, and it ends
        // any running events before the config is read again.
        stop();

        if (!plugin.getConfig().getBoolean("timedEvents.enabled", true)) {
            return;
        }

        // Prüft jede Minute nach aktiven Events
        checkTask = scheduler.runGlobalTimer(() -> {
            // Skip the check while the plugin is not active
            if (!plugin.isActive()) {
                return;
            }
            // Event start and end are only noticed on this one-minute check, so they can take
            // effect up to about a minute after the configured time.
            checkAndStartEvents();
        }, 200L, 1200L); // Ersterer Check nach 10 Sekunden, dann jede Minute

        plugin.debug("TimedEventManager started");
    }

    /**
     * Stoppt den Event-Manager
     */
    public void stop() {
        if (checkTask != null) {
            checkTask.cancel();
            checkTask = null;
        }

        stopAllEvents();
    }

    /**
     * Prüft und startet zeitbasierte Events
     */
    private void checkAndStartEvents() {
        // LocalTime.now() uses the JVM's default time zone, so configured times are server-local.
        LocalTime now = LocalTime.now();

        // Happy Hour Check
        if (plugin.getConfig().getBoolean("timedEvents.happyHour.enabled", true)) {
            // An unparsable start or end time makes isInTimeRange return false, which ends an
            // active event instead of keeping it running.
            if (isInTimeRange(now, plugin.getConfig().getString("timedEvents.happyHour.startTime", "18:00"),
                             plugin.getConfig().getString("timedEvents.happyHour.endTime", "20:00"))) {
                if (!isHappyHourActive) {
                    startHappyHour();
                }
            } else {
                if (isHappyHourActive) {
                    stopHappyHour();
                }
            }
        }

        // Night Hunt Check
        if (plugin.getConfig().getBoolean("timedEvents.nightHunt.enabled", true)) {
            if (isInTimeRange(now, plugin.getConfig().getString("timedEvents.nightHunt.startTime", "22:00"),
                             plugin.getConfig().getString("timedEvents.nightHunt.endTime", "06:00"))) {
                if (!isNightHuntActive) {
                    startNightHunt();
                }
            } else {
                if (isNightHuntActive) {
                    stopNightHunt();
                }
            }
        }
    }

    /**
     * Prüft ob aktuelle Zeit in einem Bereich liegt
     */
    private boolean isInTimeRange(LocalTime now, String startStr, String endStr) {
        // Zeit-Parse-Fehler werden gecacht, um wiederholte Versuche zu vermeiden
        String cacheKey = startStr + "|" + endStr;
        // A bad start/end pair is remembered under the key "start|end" and is only tried again
        // after clearCache(), so the warning is logged once.
        if (invalidTimeFormats.contains(cacheKey)) {
            return false; // Bereits bekannt als ungültig
        }

        try {
            // If the lambda returns null, computeIfAbsent stores nothing, so only valid times are
            // ever cached.
            LocalTime start = timeParseCache.computeIfAbsent(startStr, s -> {
                try {
                    return LocalTime.parse(s);
                } catch (Exception e) {
                    return null;
                }
            });

            LocalTime end = timeParseCache.computeIfAbsent(endStr, s -> {
                try {
                    return LocalTime.parse(s);
                } catch (Exception e) {
                    return null;
                }
            });

            // Either time failing to parse counts as invalid for the whole pair.
            if (start == null || end == null) {
                plugin.getLogger().warning("Invalid time format: " + startStr + " or " + endStr + " (will not log again)");
                invalidTimeFormats.add(cacheKey); // Fehler merken
                return false;
            }

            // Handle midnight crossing (e.g., 22:00 - 06:00)
            if (end.isBefore(start)) {
                return now.isAfter(start) || now.isBefore(end);
            }

            // Both bounds are exclusive, so exactly 18:00:00.000 is not yet inside. If start
            // equals end, neither branch matches and the event never runs.
            return now.isAfter(start) && now.isBefore(end);
        } catch (Exception e) {
            // Unerwartete Exceptions auch cachen
            if (!invalidTimeFormats.contains(cacheKey)) {
                plugin.getLogger().warning("Unexpected error parsing time format: " + startStr + " or " + endStr + " - " + e.getMessage());
                invalidTimeFormats.add(cacheKey);
            }
            return false;
        }
    }

    /**
     * Startet Happy Hour
     */
    public void startHappyHour() {
        if (isHappyHourActive) return;

        // The multiplier is read only when Happy Hour starts, so a config change takes effect at
        // the next start.
        happyHourMultiplier = plugin.getConfig().getDouble("timedEvents.happyHour.spawnMultiplier", 2.0);
        isHappyHourActive = true; // published after the multiplier: a reader that sees the flag sees its value

        if (plugin.getConfig().getBoolean("timedEvents.happyHour.broadcast", true)) {
            Bukkit.broadcastMessage(plugin.getLanguageManager().getMessage("event.happy-hour-start"));
        }

        plugin.debug("Happy Hour started (multiplier: " + happyHourMultiplier + "x)");
    }

    /**
     * Stoppt Happy Hour
     */
    public void stopHappyHour() {
        if (!isHappyHourActive) return;

        isHappyHourActive = false;
        // getSpawnMultiplier already returns 1.0 while inactive; this reset only keeps the stored
        // value consistent.
        happyHourMultiplier = 1.0; // Reset to normal

        if (plugin.getConfig().getBoolean("timedEvents.happyHour.broadcast", true)) {
            Bukkit.broadcastMessage(plugin.getLanguageManager().getMessage("event.happy-hour-end"));
        }

        plugin.debug("Happy Hour ended");
    }

    /**
     * Startet Night Hunt Event
     */
    public void startNightHunt() {
        if (isNightHuntActive) return;

        isNightHuntActive = true;

        if (plugin.getConfig().getBoolean("timedEvents.nightHunt.broadcast", true)) {
            Bukkit.broadcastMessage(plugin.getLanguageManager().getMessage("event.night-hunt-start"));
        }

        plugin.debug("Night Hunt started");
    }

    /**
     * Stoppt Night Hunt Event
     */
    public void stopNightHunt() {
        if (!isNightHuntActive) return;

        isNightHuntActive = false;

        if (plugin.getConfig().getBoolean("timedEvents.nightHunt.broadcast", true)) {
            Bukkit.broadcastMessage(plugin.getLanguageManager().getMessage("event.night-hunt-end"));
        }

        plugin.debug("Night Hunt ended");
    }

    /**
     * Stoppt alle aktiven Events
     */
    public void stopAllEvents() {
        // These calls broadcast end messages for any active events, including when stop() runs.
        stopHappyHour();
        stopNightHunt();

        for (TaskWrapper task : activeEvents.values()) {
            if (task != null) {
                task.cancel();
            }
        }
        activeEvents.clear();
    }

    /**
     * Gibt den aktuellen Spawn-Multiplikator zurück
     *
     * @return Spawn multiplier (1.0 = normal, 2.0 = double rate)
     */
    public double getSpawnMultiplier() {
        // The flag is checked before the multiplier is read, which relies on startHappyHour
        // writing the multiplier before setting the flag.
        if (isHappyHourActive) {
            return happyHourMultiplier;
        }
        return 1.0;
    }

    /**
     * Prüft ob Night Hunt aktiv ist
     */
    public boolean isNightHuntActive() {
        return isNightHuntActive;
    }

    /**
     * Prüft ob Happy Hour aktiv ist
     */
    public boolean isHappyHourActive() {
        return isHappyHourActive;
    }

    /**
     * Gibt die Chance für seltene Eier während Night Hunt zurück
     */
    public double getNightHuntBonusChance() {
        if (isNightHuntActive) {
            // The chance is read from config on every call, with 0.10 as the default.
            return plugin.getConfig().getDouble("timedEvents.nightHunt.rareBonusChance", 0.10);
        }
        return 0.0;
    }
}
