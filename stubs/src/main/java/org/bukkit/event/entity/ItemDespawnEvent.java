// Stand-in host: Bukkit's ItemDespawnEvent.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Item;
import org.bukkit.event.CancellableEvent;

public class ItemDespawnEvent extends CancellableEvent {
    private final Item item;
    private final Location location;

    public ItemDespawnEvent(Item item, Location location) {
        this.item = item;
        this.location = location;
    }

    public Item getEntity() {
        return item;
    }

    public Location getLocation() {
        return location;
    }
}
