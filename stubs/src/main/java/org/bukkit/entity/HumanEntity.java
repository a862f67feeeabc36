// Stand-in host: Bukkit's HumanEntity, what inventory events name as the clicker.
package org.bukkit.entity;

import org.bukkit.Location;

public abstract class HumanEntity extends LivingEntity {
    protected HumanEntity(Location location, double maxHealth) {
        super(location, maxHealth);
    }
}
