// Stand-in host: Bukkit's LivingEntity: health, attributes, potion effects, damage and death, a mob's motion.
package org.bukkit.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new EnumMap<>(PotionEffectType.class);
    private double health;
    private boolean ai = true;
    private Player killer;

    protected LivingEntity(Location location, double maxHealth) {
        super(location);
        for (Attribute attribute : Attribute.values()) {
            attributes.put(attribute, new AttributeInstance(attribute, attribute.getDefaultValue()));
        }
        attributes.get(Attribute.MAX_HEALTH).setBaseValue(maxHealth);
        health = maxHealth;
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        if (health < 0 || health > getMaxHealth()) {
            throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth() + ", but was " + health);
        }
        this.health = health;
    }

    public double getMaxHealth() {
        return attributes.get(Attribute.MAX_HEALTH).getBaseValue();
    }

    public void setMaxHealth(double maxHealth) {
        attributes.get(Attribute.MAX_HEALTH).setBaseValue(maxHealth);
        health = Math.min(health, maxHealth);
    }

    public boolean hasAI() {
        return ai;
    }

    public void setAI(boolean ai) {
        this.ai = ai;
    }

    public Player getKiller() {
        return killer;
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    public PotionEffect getPotionEffect(PotionEffectType type) {
        return effects.get(type);
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        // Returns the map's live values view, which changes as effects are added or run out;
        // CraftBukkit returns a new list instead.
        return effects.values();
    }

    public <T extends Projectile> T launchProjectile(Class<? extends T> type) {
        return launchProjectile(type, getEyeLocation().getDirection().multiply(1.5));
    }

    public <T extends Projectile> T launchProjectile(Class<? extends T> type, Vector velocity) {
        return launchProjectile(type, velocity, null);
    }

    /** Paper's launch with a function run on the projectile before its launch event. */
    public <T extends Projectile> T launchProjectile(Class<? extends T> type, Vector velocity, Consumer<? super T> function) {
        T projectile = getWorld().spawn(getEyeLocation(), type);
        projectile.setShooter(this);
        projectile.setVelocity(velocity);
        if (function != null) function.accept(projectile);
        Bukkit.getPluginManager().callEvent(new org.bukkit.event.entity.ProjectileLaunchEvent(projectile));
        return projectile;
    }

    public Location getEyeLocation() {
        // Uses the player eye height of 1.62, scaled, for every living entity; Bukkit uses each
        // entity type's own eye height.
        return getLocation().add(0, 1.62 * attributes.get(Attribute.SCALE).getBaseValue(), 0);
    }

    public void damage(double amount) {
        damage(amount, null);
    }

    public void damage(double amount, Entity source) {
        EntityDamageEvent event = source == null
            ? new EntityDamageEvent(this, DamageCause.CUSTOM, amount)
            : new EntityDamageByEntityEvent(source, this,
                source instanceof Projectile ? DamageCause.PROJECTILE
                    : source instanceof TNTPrimed ? DamageCause.ENTITY_EXPLOSION : DamageCause.ENTITY_ATTACK, amount);
        Player attacker = source instanceof Player p ? p
            : source instanceof Projectile pr && pr.getShooter() instanceof Player p ? p : null;
        applyDamage(event, attacker);
    }

    /** Fires the damage event and applies what is left of it: death at 0 health. */
    public void applyDamage(EntityDamageEvent event, Player attacker) {
        if (isDead()) return;
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        health = Math.max(0, health - event.getFinalDamage());
        if (attacker != null) killer = attacker;
        if (health <= 0) die();
    }

    protected void die() {
        Bukkit.getPluginManager().callEvent(new EntityDeathEvent(this));
        remove();
    }

    @Override
    public void tick() {
        super.tick();
        Iterator<Map.Entry<PotionEffectType, PotionEffect>> it = effects.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<PotionEffectType, PotionEffect> e = it.next();
            int left = e.getValue().getDuration() - 1;
            if (left <= 0) it.remove();
            else e.setValue(e.getValue().withDuration(left));
        }
        if (!(this instanceof Player)) move();
    }

    /** A mob moves along its velocity with gravity and drag; landing after more than 3 blocks of fall hurts (FALL). */
    private void move() {
        Vector v = getVelocity();
        if (v.length() == 0 && isOnGround()) return;
        location.add(v);
        if (v.getY() < 0) setFallDistance(getFallDistance() - (float) v.getY());
        double ground = getWorld().getHighestBlockYAt(location.getBlockX(), location.getBlockZ()) + 1;
        if (location.getY() > ground) {
            setVelocity(new Vector(v.getX() * 0.91, (v.getY() - 0.08) * 0.98, v.getZ() * 0.91));
            return;
        }
        location.setY(ground);
        setVelocity(new Vector());
        float fall = getFallDistance();
        setFallDistance(0);
        if (fall > 3) applyDamage(new EntityDamageEvent(this, DamageCause.FALL, Math.ceil(fall - 3)), null);
    }
}
