/*
 * Handle to a scheduled task: cancel it, query cancellation, owner and async.
 */
package de.cyrevo.easter.lib.folialib.wrapper.task;

import org.bukkit.plugin.Plugin;

public interface WrappedTask {
    void cancel();
    boolean isCancelled();
    Plugin getOwningPlugin();
    boolean isAsync();
}
