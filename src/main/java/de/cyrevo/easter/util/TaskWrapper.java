package de.cyrevo.easter.util;

import java.util.concurrent.CompletableFuture;

/**
 * Wrapper for scheduled tasks
 */
public class TaskWrapper {
    private CompletableFuture<?> future;
    private boolean cancelled = false;
    private Runnable cancellationCallback;

    public TaskWrapper() {
        this.future = null;
    }

    public TaskWrapper(CompletableFuture<?> future) {
        this.future = future;
    }

    /**
     * Set a callback to be executed when the task is cancelled
     */
    public void setCancellationCallback(Runnable callback) {
        this.cancellationCallback = callback;
    }

    /**
     * Cancel the task
     */
    public void cancel() {
        // Cancel runs at most once. Exceptions from the callback are swallowed, so the future is
        // still cancelled.
        if (!cancelled) {
            // Execute cancellation callback if set
            if (cancellationCallback != null) {
                try {
                    cancellationCallback.run();
                } catch (Exception e) {
                    // Ignore
                }
            }

            // Cancel the future if it's set
            if (future != null) {
                try {
                    future.cancel(true);
                } catch (Exception e) {
                    // Ignore
                }
            }

            // Set last, after the callback and the future cancellation.
            cancelled = true;
        }
    }

    /**
     * Check if the task is cancelled
     */
    public boolean isCancelled() {
        if (future != null) {
            try {
                // True if either this wrapper or someone holding the future cancelled it.
                return future.isCancelled() || cancelled;
            } catch (Exception e) {
                return cancelled;
            }
        }
        return cancelled;
    }
}
