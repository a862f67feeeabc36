// Stand-in for FoliaLib's class LegacySpigotImplementation (com.tcoded.folialib.impl.LegacySpigotImplementation,
// relocated to de.cyrevo.easter.lib.folialib.impl): schedules everything through Bukkit.getScheduler().
// Location and entity tasks run on the main thread, as on a non-Folia server.
package de.cyrevo.easter.lib.folialib.impl;

import de.cyrevo.easter.lib.folialib.FoliaLib;
import de.cyrevo.easter.lib.folialib.enums.EntityTaskResult;
import de.cyrevo.easter.lib.folialib.wrapper.task.WrappedBukkitTask;
import de.cyrevo.easter.lib.folialib.wrapper.task.WrappedTask;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class LegacySpigotImplementation implements PlatformScheduler {

    private final JavaPlugin plugin;
    private final BukkitScheduler scheduler;

    public LegacySpigotImplementation(FoliaLib foliaLib) {
        this.plugin = foliaLib.getPlugin();
        this.scheduler = Bukkit.getScheduler();
    }

    @Override
    public CompletableFuture<Void> runNextTick(Consumer<WrappedTask> consumer) {
        return runOnce(consumer, null, task -> scheduler.runTask(plugin, task));
    }

    @Override
    public CompletableFuture<Void> runLater(Consumer<WrappedTask> consumer, long delay) {
        return runOnce(consumer, null, task -> scheduler.runTaskLater(plugin, task, delay));
    }

    @Override
    public void runTimer(Consumer<WrappedTask> consumer, long delay, long period) {
        runRepeating(consumer, task -> scheduler.runTaskTimer(plugin, task, delay, period));
    }

    @Override
    public CompletableFuture<Void> runAtLocation(Location location, Consumer<WrappedTask> consumer) {
        return runOnce(consumer, null, task -> scheduler.runTask(plugin, task));
    }

    @Override
    public CompletableFuture<Void> runAtLocationLater(Location location, Consumer<WrappedTask> consumer, long delay) {
        return runOnce(consumer, null, task -> scheduler.runTaskLater(plugin, task, delay));
    }

    @Override
    public void runAtLocationTimer(Location location, Consumer<WrappedTask> consumer, long delay, long period) {
        runRepeating(consumer, task -> scheduler.runTaskTimer(plugin, task, delay, period));
    }

    @Override
    public CompletableFuture<EntityTaskResult> runAtEntity(Entity entity, Consumer<WrappedTask> consumer) {
        return runOnce(consumer, EntityTaskResult.SUCCESS, task -> scheduler.runTask(plugin, task));
    }

    @Override
    public CompletableFuture<Void> runAtEntityLater(Entity entity, Consumer<WrappedTask> consumer, long delay) {
        return runOnce(consumer, null, task -> scheduler.runTaskLater(plugin, task, delay));
    }

    @Override
    public void runAtEntityTimer(Entity entity, Consumer<WrappedTask> consumer, long delay, long period) {
        runRepeating(consumer, task -> scheduler.runTaskTimer(plugin, task, delay, period));
    }

    @Override
    public CompletableFuture<Void> runAsync(Consumer<WrappedTask> consumer) {
        return runOnce(consumer, null, task -> scheduler.runTaskAsynchronously(plugin, task));
    }

    @Override
    public CompletableFuture<Void> runLaterAsync(Consumer<WrappedTask> consumer, long delay) {
        return runOnce(consumer, null, task -> scheduler.runTaskLaterAsynchronously(plugin, task, delay));
    }

    @Override
    public void runTimerAsync(Consumer<WrappedTask> consumer, long delay, long period) {
        runRepeating(consumer, task -> scheduler.runTaskTimerAsynchronously(plugin, task, delay, period));
    }

    /**
     * Schedules a one-off task; the future completes with the result once the task ran.
     * (An async task the scheduler starts at once may see no WrappedTask yet: null.)
     */
    private <T> CompletableFuture<T> runOnce(Consumer<WrappedTask> consumer, T result,
                                             Function<Runnable, BukkitTask> schedule) {
        CompletableFuture<T> future = new CompletableFuture<>();
        AtomicReference<WrappedTask> wrapped = new AtomicReference<>();
        BukkitTask task = schedule.apply(() -> {
            consumer.accept(wrapped.get());
            future.complete(result);
        });
        wrapped.set(new WrappedBukkitTask(task));
        return future;
    }

    /**
     * Schedules a repeating task; each run hands the consumer the task so it can cancel itself.
     */
    private void runRepeating(Consumer<WrappedTask> consumer, Function<Runnable, BukkitTask> schedule) {
        AtomicReference<WrappedTask> wrapped = new AtomicReference<>();
        BukkitTask task = schedule.apply(() -> consumer.accept(wrapped.get()));
        wrapped.set(new WrappedBukkitTask(task));
    }
}
