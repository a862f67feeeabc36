// Stand-in for Vault's net.milkbowl.vault.economy.Economy: the deposit the plug-in calls and the balance the
// console's `money` line prints.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {
    void depositPlayer(OfflinePlayer player, double amount);

    double getBalance(OfflinePlayer player);
}
