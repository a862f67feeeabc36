// Stand-in host: Bukkit's Inventory, a fixed number of item slots with a title.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final ItemStack[] items;
    private final String title;
    private final InventoryHolder holder;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public int getSize() {
        return items.length;
    }

    public String getTitle() {
        return title;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public ItemStack getItem(int index) {
        return items[index];
    }

    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() ? null : item;
    }

    public ItemStack[] getContents() {
        return items.clone();
    }

    public void setContents(ItemStack[] contents) {
        // Entries past the inventory's size are ignored, unlike Bukkit, which throws
        // IllegalArgumentException when the array is longer; a shorter array empties the remaining
        // slots, as in Bukkit.
        for (int i = 0; i < items.length; i++) setItem(i, i < contents.length ? contents[i] : null);
    }

    public void clear() {
        java.util.Arrays.fill(items, null);
    }

    public int firstEmpty() {
        for (int i = 0; i < items.length; i++) if (items[i] == null) return i;
        return -1;
    }

    /** Merges into similar stacks, then empty slots; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < stacks.length; n++) {
            // A null element throws NullPointerException here, where Bukkit rejects it with
            // IllegalArgumentException.
            ItemStack stack = stacks[n].clone();
            int remaining = stack.getAmount();
            for (int i = 0; i < items.length && remaining > 0; i++) {
                ItemStack slot = items[i];
                if (slot != null && slot.isSimilar(stack) && slot.getAmount() < slot.getMaxStackSize()) {
                    int moved = Math.min(remaining, slot.getMaxStackSize() - slot.getAmount());
                    slot.setAmount(slot.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int i = 0; i < items.length && remaining > 0; i++) {
                if (items[i] == null) {
                    ItemStack placed = stack.clone();
                    placed.setAmount(Math.min(remaining, stack.getMaxStackSize()));
                    items[i] = placed;
                    remaining -= placed.getAmount();
                }
            }
            if (remaining > 0) {
                stack.setAmount(remaining);
                left.put(n, stack);
            }
        }
        return left;
    }

    public Map<Integer, ItemStack> removeItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < stacks.length; n++) {
            int remaining = stacks[n].getAmount();
            for (int i = 0; i < items.length && remaining > 0; i++) {
                if (items[i] != null && items[i].isSimilar(stacks[n])) {
                    int taken = Math.min(remaining, items[i].getAmount());
                    items[i].setAmount(items[i].getAmount() - taken);
                    if (items[i].getAmount() <= 0) items[i] = null;
                    remaining -= taken;
                }
            }
            if (remaining > 0) {
                ItemStack rest = stacks[n].clone();
                rest.setAmount(remaining);
                left.put(n, rest);
            }
        }
        return left;
    }
}
