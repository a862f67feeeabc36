// Stand-in host: Bukkit's dropped Item entity: it ages and despawns after 6000 ticks with an ItemDespawnEvent.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    public static final int DESPAWN_AGE = 6000;

    private ItemStack itemStack;
    private int pickupDelay = 10;
    private boolean unlimitedLifetime;

    public Item(Location location) {
        super(location);
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    public void setItemStack(ItemStack itemStack) {
        this.itemStack = itemStack.clone();
    }

    public int getPickupDelay() {
        return pickupDelay;
    }

    public void setPickupDelay(int pickupDelay) {
        this.pickupDelay = pickupDelay;
    }

    public boolean isUnlimitedLifetime() {
        return unlimitedLifetime;
    }

    public void setUnlimitedLifetime(boolean unlimitedLifetime) {
        this.unlimitedLifetime = unlimitedLifetime;
    }

    @Override
    public void tick() {
        super.tick();
        if (pickupDelay > 0 && pickupDelay < Short.MAX_VALUE) pickupDelay--;
        if (!unlimitedLifetime && ticksLived >= DESPAWN_AGE && !isDead()) {
            ItemDespawnEvent event = new ItemDespawnEvent(this, getLocation());
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) ticksLived = 0;
            else remove();
        }
    }
}
