// Stand-in host: the scheduler. Sync tasks run on the ticking thread when due; async tasks on a pool, started
// at once (or when due) and awaited at the end of each tick.
package org.bukkit.craftbukkit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class HostScheduler implements BukkitScheduler {
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final List<Task> tasks = new ArrayList<>();
    private final List<Future<?>> running = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-async");
        t.setDaemon(true);
        return t;
    });
    private long currentTick;

    private final class Task implements BukkitTask {
        final int id = nextId.getAndIncrement();
        final Plugin owner;
        final Runnable runnable;
        final boolean sync;
        final long period;
        long nextRun;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable runnable, boolean sync, long delay, long period) {
            this.owner = owner;
            this.runnable = runnable;
            this.sync = sync;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public boolean isSync() {
            return sync;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (tasks) {
                tasks.remove(this);
            }
        }

        void run() {
            try {
                runnable.run();
            } catch (Throwable t) {
                owner.getLogger().log(java.util.logging.Level.WARNING, "Task #" + id + " generated an exception", t);
            }
        }
    }

    public long getCurrentTick() {
        return currentTick;
    }

    private Task schedule(Plugin plugin, Runnable runnable, boolean sync, long delay, long period) {
        Task task = new Task(plugin, runnable, sync, delay, period);
        if (!sync && delay <= 0 && period <= 0) {
            submit(task);
            return task;
        }
        synchronized (tasks) {
            task.nextRun = currentTick + Math.max(1, delay);
            tasks.add(task);
        }
        return task;
    }

    private void submit(Task task) {
        Future<?> future = pool.submit(() -> {
            if (!task.cancelled) task.run();
        });
        synchronized (running) {
            running.add(future);
        }
    }

    /** Advances one tick and runs what is due, in order. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            currentTick++;
            for (Task t : tasks) if (t.nextRun <= currentTick) due.add(t);
            due.sort(Comparator.comparingLong((Task t) -> t.nextRun).thenComparingInt(t -> t.id));
            for (Task t : due) {
                if (t.period > 0) t.nextRun = currentTick + t.period;
                else tasks.remove(t);
            }
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.sync) t.run();
            else submit(t);
        }
    }

    /** Waits for every async task started so far (and those they start) to finish. */
    public void awaitAsync() {
        while (true) {
            List<Future<?>> pending;
            synchronized (running) {
                pending = new ArrayList<>(running);
                running.clear();
            }
            if (pending.isEmpty()) return;
            for (Future<?> f : pending) {
                try {
                    f.get(30, TimeUnit.SECONDS);
                } catch (Exception e) {
                    // the task logged its own failure
                }
            }
        }
    }

    public void shutdown() {
        awaitAsync();
        pool.shutdownNow();
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, true, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period is raised to 1 here, so the task repeats every tick, unlike
        // CraftBukkit, which runs a task with a period below zero only once and turns only 0 into
        // 1; runTaskTimerAsynchronously does the same.
        return schedule(plugin, task, true, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, false, 0, -1);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, false, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, false, delay, Math.max(1, period));
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (tasks) {
            tasks.removeIf(t -> {
                // Async tasks already handed to the pool are no longer in tasks, so they are not
                // marked cancelled here, unlike CraftBukkit, whose cancelTasks also cancels the
                // plugin's running tasks.
                if (t.owner == plugin) t.cancelled = true;
                return t.owner == plugin;
            });
        }
    }
}
