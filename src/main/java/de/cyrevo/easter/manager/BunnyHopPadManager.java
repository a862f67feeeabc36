/*
 * Turns single blocks into temporary launch pads that fling players upward. spawnHopPad swaps a
 * block for the configured pad material, stores the block's prior type and data in hopPads under
 * its block location, and schedules despawnHopPad to put them back after the configured lifetime.
 * handlePlayerLand acts only on blocks found in hopPads and applies a per-player 500 ms cooldown
 * kept in playerCooldowns. cleanup restores pads in Easter worlds from the same map and clears
 * every cooldown; stop just runs it.
 */
package de.cyrevo.easter.manager;

import de.cyrevo.easter.EasterHolidays;
import de.cyrevo.easter.util.FoliaSchedulerHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class BunnyHopPadManager {

    private final EasterHolidays plugin;
    private final FoliaSchedulerHelper scheduler;
    /**
     * Keys are block locations with whole coordinates, so Location equality in handlePlayerLand
     * and isHopPad matches them; values hold what to restore. Concurrent maps, as entries are
     * added and removed from scheduled tasks as well as from landing handling.
     */
    private final Map<Location, OriginalBlockData> hopPads = new ConcurrentHashMap<>();
    /**
     * Last boost time in epoch milliseconds per player; entries are only dropped by cleanup.
     */
    private final Map<UUID, Long> playerCooldowns = new ConcurrentHashMap<>();

    private static final long COOLDOWN_MS = 500;

    public BunnyHopPadManager(EasterHolidays plugin) {
        this.plugin = plugin;
        this.scheduler = new FoliaSchedulerHelper(plugin);
    }

    public void start() {
        plugin.debug("BunnyHopPadManager started");
    }

    public void stop() {
        cleanup();
    }

    public void spawnHopPad(Location location) {
        // An unknown name makes Material.valueOf throw, so the pad falls back to
        // LIGHT_BLUE_CONCRETE with a warning instead of failing; the lookup is case-sensitive, so
        // a lowercase name also falls back.
        String blockTypeStr = plugin.getConfig().getString("bunnyHopPads.blockType", "LIGHT_BLUE_CONCRETE");
        Material padMaterial;
        try {
            padMaterial = Material.valueOf(blockTypeStr);
        } catch (IllegalArgumentException e) {
            plugin.getLogger()
                    .warning("Invalid block type for hop pad: " + blockTypeStr + ", using LIGHT_BLUE_CONCRETE");
            padMaterial = Material.LIGHT_BLUE_CONCRETE;
        }
        Block block = location.getBlock();
        // The block's own location is the key, not the passed one: a location at (10.7, 64.2,
        // -3.5) is stored as (10, 64, -4), matching later lookups that use block.getLocation().
        Location blockLoc = block.getLocation();

        // Type and a cloned copy of the block data are captured before setType overwrites them;
        // despawnHopPad and cleanup write both back.
        OriginalBlockData originalData = new OriginalBlockData(
                block.getType(),
                block.getBlockData().clone());

        block.setType(padMaterial);

        hopPads.put(blockLoc.clone(), originalData);

        spawnPadParticles(blockLoc);

        if (plugin.getConfig().getBoolean("bunnyHopPads.soundEffect", true)) {
            location.getWorld().playSound(
                    location,
                    Sound.BLOCK_BEACON_ACTIVATE,
                    1f,
                    1.8f);
        }

        int lifetimeMinutes = plugin.getConfig().getInt("bunnyHopPads.lifetimeMinutes", 5);
        // Minutes become server ticks at 20 per second: the default 5 gives 5*60*20 = 6000; the
        // 20L makes the product a long.
        scheduler.runAtLocationLater(blockLoc, () -> despawnHopPad(blockLoc), lifetimeMinutes * 60 * 20L);

        plugin.debug("Bunny Hop Pad spawned at " + blockLoc + " (Type: " + padMaterial + ")");
    }

    private void despawnHopPad(Location location) {
        // Removing first makes a late timer do nothing once cleanup has already restored the
        // block.
        OriginalBlockData originalData = hopPads.remove(location);
        if (originalData == null)
            return;

        Block block = location.getBlock();
        block.setType(originalData.type);
        block.setBlockData(originalData.data);

        if (plugin.getConfig().getBoolean("bunnyHopPads.particleEffect", true)) {
            // Offset by half a block and one up so the puff sits above the middle of the block's
            // top face.
            location.getWorld().spawnParticle(
                    Particle.CLOUD,
                    location.clone().add(0.5, 1, 0.5),
                    20,
                    0.3, 0.3, 0.3,
                    0.05);
        }

        plugin.debug("Bunny Hop Pad despawned at " + location);
    }

    public void handlePlayerLand(Player player, Block block) {
        // Null and air blocks are dropped before the map lookup.
        if (block == null || block.getType().isAir())
            return;

        Location blockLoc = block.getLocation();

        if (!hopPads.containsKey(blockLoc))
            return;

        UUID playerId = player.getUniqueId();
        long now = System.currentTimeMillis();
        Long lastActivation = playerCooldowns.get(playerId);

        // Landings within 500 ms of the last boost are ignored: last at 1000 and now 1400 gives
        // 400 < 500 and returns, while now 1500 passes.
        if (lastActivation != null && now - lastActivation < COOLDOWN_MS) {
            return;
        }

        // The timestamp is stored before any effect is applied, so it counts as used even if a
        // later step fails.
        playerCooldowns.put(playerId, now);

        double boostPower = plugin.getConfig().getDouble("bunnyHopPads.boostPower", 2.0);
        // Only the vertical component is replaced with boostPower; horizontal momentum is kept.
        player.setVelocity(player.getVelocity().setY(boostPower));

        int jumpBoostLevel = plugin.getConfig().getInt("bunnyHopPads.jumpBoostLevel", 5);
        int jumpBoostDuration = plugin.getConfig().getInt("bunnyHopPads.jumpBoostDuration", 100);

        // Config level is 1-based while the amplifier is 0-based, so level 5 becomes amplifier 4;
        // duration is in ticks, so 100 is five seconds. Flags: not ambient, particles shown, icon
        // shown.
        player.addPotionEffect(new org.bukkit.potion.PotionEffect(
                org.bukkit.potion.PotionEffectType.JUMP_BOOST,
                jumpBoostDuration,
                jumpBoostLevel - 1,
                false,
                true,
                true));

        if (plugin.getConfig().getBoolean("bunnyHopPads.particleEffect", true)) {
            Location playerLoc = player.getLocation();
            player.getWorld().spawnParticle(
                    Particle.CLOUD,
                    playerLoc,
                    30,
                    0.3, 0.1, 0.3,
                    0.2);
            player.getWorld().spawnParticle(
                    Particle.FIREWORK,
                    playerLoc,
                    20,
                    0.2, 0.2, 0.2,
                    0.15);
            player.getWorld().spawnParticle(
                    Particle.TOTEM_OF_UNDYING,
                    playerLoc,
                    10,
                    0.2, 0.2, 0.2,
                    0.1);
        }

        if (plugin.getConfig().getBoolean("bunnyHopPads.soundEffect", true)) {
            Location playerLoc = player.getLocation();
            player.getWorld().playSound(playerLoc, Sound.ENTITY_SLIME_SQUISH, 1.2f, 1.8f);
            player.getWorld().playSound(playerLoc, Sound.ENTITY_ENDER_DRAGON_FLAP, 0.8f, 2.0f);
            // Heard only by the jumping player, unlike the two world sounds above.
            player.playSound(playerLoc, Sound.ITEM_TRIDENT_RIPTIDE_1, 1f, 1.5f);
        }

        player.sendMessage(plugin.getLanguageManager().getMessage("hoppad.mega-jump"));

        plugin.debug("Player " + player.getName() + " used Bunny Hop Pad (boost: " + boostPower + ")");
    }

    private void spawnPadParticles(Location loc) {
        if (!plugin.getConfig().getBoolean("bunnyHopPads.particleEffect", true))
            return;

        // Centred on the block and a little above its top face.
        Location center = loc.clone().add(0.5, 1.2, 0.5);

        loc.getWorld().spawnParticle(
                Particle.HAPPY_VILLAGER,
                center,
                40,
                0.5, 0.5, 0.5,
                0.1);

        loc.getWorld().spawnParticle(
                Particle.END_ROD,
                center,
                30,
                0.3, 0.3, 0.3,
                0.08);

        loc.getWorld().spawnParticle(
                Particle.TOTEM_OF_UNDYING,
                center,
                20,
                0.3, 0.5, 0.3,
                0.05);
    }

    public boolean isHopPad(Location location) {
        // Matches only block-aligned locations in the same world, since keys come from
        // Block.getLocation.
        return hopPads.containsKey(location);
    }

    public void cleanup() {
        int removed = 0;
        int skipped = 0;

        // Iterates a snapshot copy so entries can be removed from hopPads inside the loop.
        for (Map.Entry<Location, OriginalBlockData> entry : new HashMap<>(hopPads).entrySet()) {
            Location loc = entry.getKey();
            OriginalBlockData originalData = entry.getValue();

            // Pads in loaded worlds that are not Easter worlds stay in place and stay in the map.
            if (loc.isWorldLoaded() && !plugin.isEasterWorld(loc.getWorld().getName()))
                continue;

            if (loc.getWorld() != null && loc.isWorldLoaded()) {
                // The block restore runs as a task at the location while the map entry goes at
                // once, so a pending despawn timer finds nothing and returns.
                scheduler.runAtLocation(loc, () -> {
                    Block block = loc.getBlock();
                    block.setType(originalData.type);
                    block.setBlockData(originalData.data);
                });
                hopPads.remove(loc);
                removed++;
            } else {
                // Pads in unloaded worlds are only counted; their entries remain in hopPads.
                plugin.debug("Skipping hop pad cleanup for unloaded world at " + loc);
                skipped++;
            }
        }

        playerCooldowns.clear();
        plugin.getLogger().info("Removed " + removed + " Bunny Hop Pads");
        if (skipped > 0) {
            plugin.debug("Skipped " + skipped + " hop pads in unloaded worlds");
        }
        plugin.debug("All Bunny Hop Pads cleanup completed");
    }

    /**
     * Type and data of a block before it became a pad, written back on despawn or cleanup.
     */
    private static class OriginalBlockData {
        private final Material type;
        private final BlockData data;

        public OriginalBlockData(Material type, BlockData data) {
            this.type = type;
            this.data = data;
        }
    }
}
