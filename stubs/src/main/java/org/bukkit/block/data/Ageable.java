// Stand-in host: Bukkit's Ageable block data (crops), an age up to a maximum.
package org.bukkit.block.data;

import org.bukkit.Material;

public class Ageable extends BlockData {
    private int age;

    public Ageable(Material material) {
        super(material);
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        if (age < 0 || age > getMaximumAge()) throw new IllegalArgumentException("age " + age);
        this.age = age;
    }

    public int getMaximumAge() {
        return 7;
    }

    @Override
    public String toString() {
        return super.toString() + "[age=" + age + "]";
    }
}
