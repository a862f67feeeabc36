// Stand-in host: Bukkit's PlayerInventory: 36 slots, the held item in the selected hotbar slot.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

public class PlayerInventory extends Inventory {
    private final Player owner;
    private int heldItemSlot;

    public PlayerInventory(Player owner) {
        // Storage slots only; Bukkit's player inventory adds armor and off-hand slots.
        super(null, 36, "Inventory");
        this.owner = owner;
    }

    @Override
    public InventoryHolder getHolder() {
        return owner::getInventory;
    }

    public int getHeldItemSlot() {
        return heldItemSlot;
    }

    public void setHeldItemSlot(int slot) {
        this.heldItemSlot = slot;
    }

    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldItemSlot);
        return item == null ? new ItemStack(org.bukkit.Material.AIR, 0) : item;
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(heldItemSlot, item);
    }
}
