// Stand-in for FoliaLib's interface ServerImplementation (com.tcoded.folialib.impl.ServerImplementation,
// relocated to de.cyrevo.easter.lib.folialib.impl): only the run* methods EasterHolidays calls.
package de.cyrevo.easter.lib.folialib.impl;

import de.cyrevo.easter.lib.folialib.enums.EntityTaskResult;
import de.cyrevo.easter.lib.folialib.wrapper.task.WrappedTask;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

public interface ServerImplementation {

    /** Runs the task on the next tick; the future completes once it ran. */
    CompletableFuture<Void> runNextTick(Consumer<WrappedTask> consumer);

    /** Runs the task after the delay (ticks); the future completes once it ran. */
    CompletableFuture<Void> runLater(Consumer<WrappedTask> consumer, long delay);

    /** Runs the task repeatedly; the consumer gets the task so it can cancel itself. */
    void runTimer(Consumer<WrappedTask> consumer, long delay, long period);

    CompletableFuture<Void> runAtLocation(Location location, Consumer<WrappedTask> consumer);

    CompletableFuture<Void> runAtLocationLater(Location location, Consumer<WrappedTask> consumer, long delay);

    void runAtLocationTimer(Location location, Consumer<WrappedTask> consumer, long delay, long period);

    CompletableFuture<EntityTaskResult> runAtEntity(Entity entity, Consumer<WrappedTask> consumer);

    CompletableFuture<Void> runAtEntityLater(Entity entity, Consumer<WrappedTask> consumer, long delay);

    void runAtEntityTimer(Entity entity, Consumer<WrappedTask> consumer, long delay, long period);

    CompletableFuture<Void> runAsync(Consumer<WrappedTask> consumer);

    CompletableFuture<Void> runLaterAsync(Consumer<WrappedTask> consumer, long delay);

    void runTimerAsync(Consumer<WrappedTask> consumer, long delay, long period);
}
