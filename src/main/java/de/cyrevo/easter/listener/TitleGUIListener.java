/*
 * Handles clicks in the Easter title menu, recognised by its exact gold "Easter Titles" view
 * title, and cancels every click there so items cannot be moved. The clicked item's material
 * chooses the action. A barrier resets the player to EasterTitle.NONE. Gray dye only reports a
 * locked title. Any other named item is matched by display name against each EasterTitle and
 * passed to the title manager. That manager's boolean result decides whether the player gets the
 * selected or the not-unlocked message, and whether the menu closes.
 */
package de.cyrevo.easter.listener;

import de.cyrevo.easter.EasterHolidays;
import de.cyrevo.easter.manager.EasterTitleManager;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Listener for Title GUI interactions
 */
public class TitleGUIListener implements Listener {

    private final EasterHolidays plugin;

    public TitleGUIListener(EasterHolidays plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Clicks by non-player entities are ignored; the pattern variable binds the clicker for
        // the rest of the method.
        if (!(event.getWhoClicked() instanceof Player player)) return;

        String title = event.getView().getTitle();
        // The comparison includes the colour code, so a menu with the same text in another colour
        // or with extra formatting is not handled.
        if (!title.equals(ChatColor.GOLD + "Easter Titles")) return;

        // Cancelled before the item checks, so clicks on empty slots are also blocked.
        event.setCancelled(true);

        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType() == Material.AIR) return;

        // Remove title button
        if (clicked.getType() == Material.BARRIER) {
            // The manager's return value is not checked here: clearing always reports success and
            // closes the menu.
            plugin.getEasterTitleManager().selectTitle(player, EasterTitleManager.EasterTitle.NONE);
            player.sendMessage(plugin.getLanguageManager().getMessage("title.cleared"));
            player.closeInventory();
            return;
        }

        // Locked title
        if (clicked.getType() == Material.GRAY_DYE) {
            // The menu stays open so the player can pick another title.
            player.sendMessage(plugin.getLanguageManager().getMessage("title.locked"));
            return;
        }

        // Try to select title
        if (clicked.hasItemMeta() && clicked.getItemMeta().hasDisplayName()) {
            String displayName = clicked.getItemMeta().getDisplayName();

            // The first title whose display name equals the item's name wins; names that match no
            // title do nothing.
            for (EasterTitleManager.EasterTitle easterTitle : EasterTitleManager.EasterTitle.values()) {
                if (easterTitle.getDisplayName().equals(displayName)) {
                    // A false result leaves the menu open and tells the player the title is not
                    // unlocked.
                    if (plugin.getEasterTitleManager().selectTitle(player, easterTitle)) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("title.selected", easterTitle.getDisplayName()));
                        player.closeInventory();
                    } else {
                        player.sendMessage(plugin.getLanguageManager().getMessage("title.not-unlocked"));
                    }
                    break;
                }
            }
        }
    }
}
