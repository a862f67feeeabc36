// Stand-in host: Bukkit's Player: a console-driven player with inventory, open view, experience and scoreboard.
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.util.Vector;

public class Player extends HumanEntity implements CommandSender, OfflinePlayer {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private boolean op;
    private boolean online = true;
    private boolean sneaking;
    private InventoryView openView;
    private Scoreboard scoreboard;
    private int level;
    private float exp;
    private int totalExperience;

    public Player(String name, UUID uuid, Location location) {
        super(location, 20);
        this.name = name;
        setUniqueId(uuid);
        this.scoreboard = server().getScoreboardManager().getMainScoreboard();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public EntityType getType() {
        return EntityType.PLAYER;
    }

    @Override
    public void sendMessage(String message) {
        server().print(name + " <- " + message);
    }

    @Override
    public void sendMessage(Component message) {
        net.kyori.adventure.text.event.ClickEvent click = message.clickEvent();
        sendMessage(PlainTextComponentSerializer.plainText().serialize(message)
            + (click == null ? "" : " [click: " + click.action() + " " + click.value() + "]"));
    }

    public void sendActionBar(String message) {
        server().print(name + " <- [action bar] " + message);
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // The timing arguments are ignored and the title only goes to the console; Bukkit shows it
        // on the client with these fade and stay ticks.
        server().print(name + " <- [title] " + title + (subtitle == null || subtitle.isEmpty() ? "" : " / " + subtitle));
    }

    public void sendTitle(String title, String subtitle) {
        sendTitle(title, subtitle, 10, 70, 20);
    }

    @Override
    public boolean hasPermission(String permission) {
        return server().getPluginManager().hasPermission(this, permission);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public boolean isValid() {
        return online && super.isValid();
    }

    @Override
    public boolean hasPlayedBefore() {
        // Always true, where Bukkit gives false on a player's first join.
        return true;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public InventoryView openInventory(Inventory top) {
        if (openView != null) closeInventory();
        openView = new InventoryView(top, inventory, this);
        return openView;
    }

    public InventoryView getOpenInventory() {
        return openView;
    }

    public void closeInventory() {
        InventoryView view = openView;
        if (view != null) {
            openView = null;
            server().getPluginManager().callEvent(new InventoryCloseEvent(view));
        }
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public void setScoreboard(Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Location, volume and pitch are ignored; only the sound name is recorded.
        server().recordEffect("sound " + sound.name());
    }

    /** The first non-air block along the line of sight, within the distance. */
    public Block getTargetBlockExact(int maxDistance) {
        Location eye = getEyeLocation();
        Vector step = eye.getDirection().multiply(0.05);
        for (int i = 0; i <= maxDistance * 20; i++) {
            Block block = eye.getBlock();
            if (!block.getType().isAir()) return block;
            eye.add(step);
        }
        return null;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public float getExp() {
        return exp;
    }

    public int getTotalExperience() {
        return totalExperience;
    }

    /** Adds experience points, levelling up with vanilla's points-per-level rule. */
    public void giveExp(int amount) {
        totalExperience += amount;
        float points = exp * expToLevel() + amount;
        while (points >= expToLevel()) {
            points -= expToLevel();
            level++;
        }
        exp = points / expToLevel();
    }

    private int expToLevel() {
        return level >= 30 ? 112 + (level - 30) * 9 : level >= 15 ? 37 + (level - 15) * 5 : 7 + level * 2;
    }

    @Override
    protected void die() {
        // Replaces the inherited death, so no EntityDeathEvent fires, the player stays in the
        // world and health is restored at once, unlike Bukkit's death and respawn.
        server().print(name + " died");
        setHealth(getMaxHealth());
    }
}
