package de.cyrevo.easter.util;

import de.cyrevo.easter.lib.folialib.FoliaLib;

import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Helper class for Folia-compatible scheduling
 * Wraps FoliaLib to provide easy region-aware and cancellable tasks
 */
public class FoliaSchedulerHelper {
    private final FoliaLib foliaLib;

    public FoliaSchedulerHelper(JavaPlugin plugin) {
        this.foliaLib = new FoliaLib(plugin);
    }

    /**
     * Run a task on the global region (not tied to any specific location)
     */
    public TaskWrapper runGlobalTask(Runnable task) {
        // The returned wrapper holds this future, so isCancelled() also reports true if the future
        // itself was cancelled.
        CompletableFuture<Void> future = foliaLib.getScheduler().runNextTick(t -> task.run());
        return new TaskWrapper(future);
    }

    /**
     * Run a delayed task on the global region
     */
    public TaskWrapper runGlobalTaskLater(Runnable task, long delayTicks) {
        // Delayed tasks keep no future in the wrapper. Cancelling only sets a flag, so the
        // scheduled run still fires but skips the task body.
        TaskWrapper wrapper = new TaskWrapper();
        foliaLib.getScheduler().runLater(t -> {
            if (!wrapper.isCancelled()) {
                task.run();
            }
        }, delayTicks);
        return wrapper;
    }

    /**
     * Run a repeating task on the global region
     */
    public TaskWrapper runGlobalTimer(Runnable task, long delayTicks, long periodTicks) {
        // A one-element array acts as a mutable cell the lambda can capture. The wrapper's
        // cancellation callback sets it.
        boolean[] cancelled = new boolean[]{false};
        TaskWrapper wrapper = new TaskWrapper();

        // After cancellation the timer stops itself on its next tick rather than immediately, so
        // one more scheduled run happens without running the task.
        foliaLib.getScheduler().runTimer(t -> {
            if (!cancelled[0] && !wrapper.isCancelled()) {
                task.run();
            } else {
                t.cancel();
            }
        }, delayTicks, periodTicks);

        // The callback is registered after scheduling. A tick that fires before this line is still
        // covered by the wrapper.isCancelled() check.
        wrapper.setCancellationCallback(() -> cancelled[0] = true);
        return wrapper;
    }

    /**
     * Run a task at a specific location (region-aware)
     */
    public TaskWrapper runAtLocation(Location location, Runnable task) {
        CompletableFuture<Void> future = foliaLib.getScheduler().runAtLocation(location, t -> task.run());
        return new TaskWrapper(future);
    }

    /**
     * Run a delayed task at a specific location
     */
    public TaskWrapper runAtLocationLater(Location location, Runnable task, long delayTicks) {
        TaskWrapper wrapper = new TaskWrapper();
        foliaLib.getScheduler().runAtLocationLater(location, t -> {
            if (!wrapper.isCancelled()) {
                task.run();
            }
        }, delayTicks);
        return wrapper;
    }

    /**
     * Run a repeating task at a specific location
     */
    public TaskWrapper runAtLocationTimer(Location location, Runnable task, long delayTicks, long periodTicks) {
        // Same self-cancelling timer pattern as runGlobalTimer, but the task runs on the region
        // owning the location.
        boolean[] cancelled = new boolean[]{false};
        TaskWrapper wrapper = new TaskWrapper();

        foliaLib.getScheduler().runAtLocationTimer(location, t -> {
            if (!cancelled[0] && !wrapper.isCancelled()) {
                task.run();
            } else {
                t.cancel();
            }
        }, delayTicks, periodTicks);

        wrapper.setCancellationCallback(() -> cancelled[0] = true);
        return wrapper;
    }

    /**
     * Run a task for a specific entity
     */
    public TaskWrapper runForEntity(Entity entity, Runnable task) {
        CompletableFuture<?> future = foliaLib.getScheduler().runAtEntity(entity, t -> task.run());
        return new TaskWrapper(future);
    }

    /**
     * Run a delayed task for a specific entity
     */
    public TaskWrapper runForEntityLater(Entity entity, Runnable task, long delayTicks) {
        TaskWrapper wrapper = new TaskWrapper();
        foliaLib.getScheduler().runAtEntityLater(entity, t -> {
            if (!wrapper.isCancelled()) {
                task.run();
            }
        }, delayTicks);
        return wrapper;
    }

    /**
     * Run a repeating task for a specific entity
     */
    public TaskWrapper runForEntityTimer(Entity entity, Runnable task, long delayTicks, long periodTicks) {
        // Same self-cancelling timer pattern as runGlobalTimer, but the task follows the entity's
        // scheduler.
        boolean[] cancelled = new boolean[]{false};
        TaskWrapper wrapper = new TaskWrapper();

        foliaLib.getScheduler().runAtEntityTimer(entity, t -> {
            if (!cancelled[0] && !wrapper.isCancelled()) {
                task.run();
            } else {
                t.cancel();
            }
        }, delayTicks, periodTicks);

        wrapper.setCancellationCallback(() -> cancelled[0] = true);
        return wrapper;
    }

    /**
     * Run an async task
     */
    public TaskWrapper runAsync(Runnable task) {
        CompletableFuture<Void> future = foliaLib.getScheduler().runAsync(t -> task.run());
        return new TaskWrapper(future);
    }

    /**
     * Run a delayed async task
     */
    public TaskWrapper runAsyncLater(Runnable task, long delayTicks) {
        TaskWrapper wrapper = new TaskWrapper();
        foliaLib.getScheduler().runLaterAsync(t -> {
            if (!wrapper.isCancelled()) {
                task.run();
            }
        }, delayTicks);
        return wrapper;
    }

    /**
     * Run a repeating async task
     */
    public TaskWrapper runAsyncTimer(Runnable task, long delayTicks, long periodTicks) {
        // Same self-cancelling timer pattern as runGlobalTimer, run off the main thread.
        boolean[] cancelled = new boolean[]{false};
        TaskWrapper wrapper = new TaskWrapper();

        foliaLib.getScheduler().runTimerAsync(t -> {
            if (!cancelled[0] && !wrapper.isCancelled()) {
                task.run();
            } else {
                t.cancel();
            }
        }, delayTicks, periodTicks);

        wrapper.setCancellationCallback(() -> cancelled[0] = true);
        return wrapper;
    }
}
