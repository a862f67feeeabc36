// Stand-in for FoliaLib's class WrappedBukkitTask (com.tcoded.folialib.wrapper.task.WrappedBukkitTask,
// relocated to de.cyrevo.easter.lib.folialib.wrapper.task): a WrappedTask around a BukkitTask.
package de.cyrevo.easter.lib.folialib.wrapper.task;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public class WrappedBukkitTask implements WrappedTask {

    private final BukkitTask task;

    public WrappedBukkitTask(BukkitTask task) {
        this.task = task;
    }

    @Override
    public void cancel() {
        task.cancel();
    }

    @Override
    public boolean isCancelled() {
        return task.isCancelled();
    }

    @Override
    public Plugin getOwningPlugin() {
        return task.getOwner();
    }

    @Override
    public boolean isAsync() {
        return !task.isSync();
    }
}
