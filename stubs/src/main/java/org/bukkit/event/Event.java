// Stand-in host: Bukkit's Event, the base of everything the host fires.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() {
        return getClass().getSimpleName();
    }
}
