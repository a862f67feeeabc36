/*
 * Watches clicks, drags and closes on the inventory view titled with the colored "Easter Basket"
 * text, and keeps each player's basket in step with it. A click or drag in that view marks the
 * player in a per-player map. A click on a gold block in slot 26 closes the view and then asks the
 * manager to exchange the basket. On close, only marked players are handled: the mark is removed,
 * and the basket is rebuilt from its overflow above 64 per item plus the items in slots 0 to 25,
 * then saved. If that fails, the earlier contents are put back.
 */
package de.cyrevo.easter.listener;

import de.cyrevo.easter.EasterHolidays;
import de.cyrevo.easter.manager.EasterBasketManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class EasterBasketGUIListener implements Listener {
    
    private final EasterHolidays plugin;
    /**
     * Has a key for each player who clicked or dragged in the basket view since it was last
     * closed; the value is always true, and only the key's presence is checked.
     */
    private final Map<UUID, Boolean> basketOpen;
    
    public EasterBasketGUIListener(EasterHolidays plugin) {
        this.plugin = plugin;
        this.basketOpen = new HashMap<>();
    }
    
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        
        Player player = (Player) event.getWhoClicked();
        String title = event.getView().getTitle();
        
        // The title is compared after translating color codes, so a view with the same words in
        // other colors is ignored.
        if (!title.equals(ChatColor.translateAlternateColorCodes('&', "&6&lEaster Basket"))) {
            return;
        }
        

        // This mark is what lets onInventoryClose sync; a player who opens and closes the view
        // without clicking or dragging leaves the basket untouched.
        basketOpen.put(player.getUniqueId(), true);
        
        int clickedSlot = event.getRawSlot();
        
        
        // Slot 26 holds the exchange button
        if (clickedSlot == 26) {
            ItemStack clicked = event.getCurrentItem();
            // Only a gold block in slot 26 triggers the exchange; any other click is not
            // cancelled, so items can be moved freely.
            if (clicked != null && clicked.getType() == Material.GOLD_BLOCK) {
                event.setCancelled(true);
                // Closing syncs the basket with what is still in the GUI before it is valued
                player.closeInventory();
                plugin.getEasterBasketManager().exchangeBasket(player);
                return;
            }
        }
    }
    
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        
        Player player = (Player) event.getWhoClicked();
        String title = event.getView().getTitle();
        
        if (!title.equals(ChatColor.translateAlternateColorCodes('&', "&6&lEaster Basket"))) {
            return;
        }
        
        basketOpen.put(player.getUniqueId(), true);
        
        // A drag that touches slot 26 is cancelled as a whole, so the exchange button cannot be
        // covered; drags elsewhere go through.
        if (event.getRawSlots().contains(26)) {
            event.setCancelled(true);
        }
    }
    
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) return;
        
        Player player = (Player) event.getPlayer();
        String title = event.getView().getTitle();
        
        if (!title.equals(ChatColor.translateAlternateColorCodes('&', "&6&lEaster Basket"))) {
            return;
        }
        
        
        if (!basketOpen.containsKey(player.getUniqueId())) {
            return;
        }
        
        // The mark is removed before syncing, so a second close event for the same view returns
        // early.
        basketOpen.remove(player.getUniqueId());
        
        EasterBasketManager.EasterBasket basket = plugin.getEasterBasketManager().getBasket(player);
        
        Map<Material, Integer> backup = basket.getContents();
        
        try {
    
            basket.clear();
            
            // Keep what the GUI could not show (at most 64 of an item)
            for (Map.Entry<Material, Integer> entry : backup.entrySet()) {
                // For example, 100 eggs keep 36 here, and with the 64 the GUI slot shows the total
                // is 100 again.
                if (entry.getValue() > 64) {
                    basket.addItem(entry.getKey(), entry.getValue() - 64);
                }
            }
            
            Inventory inv = event.getInventory();
            // Slots 0 to 25 are read, so the exchange button in slot 26 is never counted as a
            // basket item.
            for (int slot = 0; slot < 26; slot++) {
                ItemStack item = inv.getItem(slot);
                if (item != null && item.getType() != Material.AIR) {
                    basket.addItem(item.getType(), item.getAmount());
                }
            }
            
            plugin.getEasterBasketManager().saveBasket(player);
            plugin.debug("Synced and saved basket for " + player.getName() + " with " + basket.getContents().size() + " item types");
        } catch (Exception e) {
    
            // Any exception from clearing, adding or saving ends up here; the basket is reset in
            // memory from the backup, and no save is attempted again.
            plugin.getLogger().warning("Failed to save basket for " + player.getName() + ", restoring backup");
            basket.clear();
            for (Map.Entry<Material, Integer> entry : backup.entrySet()) {
                basket.addItem(entry.getKey(), entry.getValue());
            }
            e.printStackTrace();
        }
    }
}
