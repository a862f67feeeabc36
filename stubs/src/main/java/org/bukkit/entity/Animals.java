// Stand-in host: Bukkit's Animals (breedable, ageable mobs).
package org.bukkit.entity;

import org.bukkit.Location;

public class Animals extends LivingEntity {
    private boolean adult = true;
    private boolean ageLock;
    private boolean breed = true;

    protected Animals(Location location, double maxHealth) {
        super(location, maxHealth);
    }

    public boolean isAdult() {
        return adult;
    }

    public void setAdult() {
        adult = true;
    }

    /**
     * Only a flag flips here, while Bukkit sets a negative age that grows back to adult unless
     * age-locked.
     */
    public void setBaby() {
        adult = false;
    }

    public void setAgeLock(boolean ageLock) {
        this.ageLock = ageLock;
    }

    public boolean getAgeLock() {
        return ageLock;
    }

    public void setBreed(boolean breed) {
        this.breed = breed;
    }

    public boolean canBreed() {
        return breed;
    }
}
