// Stand-in for the Vault plug-in with an economy: at enable it registers an in-memory Economy provider
// (balances by player id) with the services manager.
package net.milkbowl.vault;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.OfflinePlayer;
import org.bukkit.craftbukkit.StandInPlugin;
import org.bukkit.plugin.ServicePriority;

public class Vault extends StandInPlugin {
    public Vault() {
        super("Vault", "1.7.3");
    }

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(Economy.class, new Bank(), this, ServicePriority.Normal);
    }

    /** The economy provider: balances kept in memory. */
    public static class Bank implements Economy {
        private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

        @Override
        public void depositPlayer(OfflinePlayer player, double amount) {
            balances.merge(player.getUniqueId(), amount, Double::sum);
        }

        @Override
        public double getBalance(OfflinePlayer player) {
            return balances.getOrDefault(player.getUniqueId(), 0.0);
        }
    }
}
