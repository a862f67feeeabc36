package de.cyrevo.easter.manager;

import de.cyrevo.easter.EasterHolidays;
import de.cyrevo.easter.util.FoliaSchedulerHelper;
import de.cyrevo.easter.util.TaskWrapper;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Manages the Bunny Hop Challenge - A simple speed/jump boost challenge
 */
public class BunnyHopChallengeManager {

    private final EasterHolidays plugin;
    private final FoliaSchedulerHelper scheduler;
    /**
     * An entry means a challenge is active; the value is its start time in epoch milliseconds.
     */
    private final Map<UUID, Long> activeChallenges = new ConcurrentHashMap<>();
    private final Map<UUID, TaskWrapper> challengeTasks = new ConcurrentHashMap<>();

    // Default challenge duration (override by config: bunnyChallenge.durationSeconds)
    private static final int DEFAULT_DURATION_SECONDS = 300; // 5 minutes

    public BunnyHopChallengeManager(EasterHolidays plugin) {
        this.plugin = plugin;
        this.scheduler = new FoliaSchedulerHelper(plugin);
        plugin.debug("BunnyHopChallengeManager initialized (simplified mode)");
    }

    /**
     * Start the Bunny Hop Challenge for a player
     * Gives the player temporary Speed and Jump Boost for configurable duration
     */
    public void startChallenge(Player player) {
        if (activeChallenges.containsKey(player.getUniqueId())) {
            player.sendMessage(ChatColor.YELLOW + "You already have an active Bunny Hop Challenge!");
            return;
        }

        // Marked active before anything else, so a second start is refused by the check above.
        activeChallenges.put(player.getUniqueId(), System.currentTimeMillis());

        // Durations are in seconds and effects in ticks at 20 per second: 300 s is 6000 ticks.
        // Amplifier 1 is level II.
        int durationSeconds = plugin.getConfig().getInt("bunnyChallenge.durationSeconds", DEFAULT_DURATION_SECONDS);
        // Apply temporary Speed and Jump Boost effects
        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, durationSeconds * 20, 1, false, true, true));  // Speed II
        player.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, durationSeconds * 20, 2, false, true, true));  // Jump Boost III

        player.sendMessage(ChatColor.GREEN + "╔════════════════════════════════════════╗");
        player.sendMessage(ChatColor.GOLD + "  Bunny Hop Challenge Started!");
        player.sendMessage(ChatColor.YELLOW + "  You have Speed II and Jump Boost III");
        // Integer division: 90 s shows "1 minutes", and anything under 60 s shows 0.
        player.sendMessage(ChatColor.YELLOW + "  Duration: " + ChatColor.WHITE + (durationSeconds / 60) + " minutes");
        player.sendMessage(ChatColor.GRAY + "  Perfect for parkour and exploration!");
        player.sendMessage(ChatColor.GREEN + "╚════════════════════════════════════════╝");

        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.5f);
        player.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING, player.getLocation(), 20, 0.5, 1, 0.5, 0.1);

        // Schedule challenge end
        TaskWrapper endTask = scheduler.runForEntityLater(player, () -> {
            endChallenge(player, true);
        }, durationSeconds * 20L);

        challengeTasks.put(player.getUniqueId(), endTask);

        plugin.debug("Bunny Hop Challenge started for " + player.getName() + " (" + durationSeconds + "s)");
    }

    /**
     * End a Bunny Hop Challenge
     */
    public void endChallenge(Player player, boolean completed) {
        // Both entries are removed before the check, so a second call for the same player does
        // nothing.
        Long startTime = activeChallenges.remove(player.getUniqueId());
        TaskWrapper endTask = challengeTasks.remove(player.getUniqueId());

        if (startTime == null) {
            return; // Not in challenge
        }

        // Cancel the end task if it exists
        if (endTask != null) {
            endTask.cancel();
        }

        // Remove potion effects
        player.removePotionEffect(PotionEffectType.SPEED);
        player.removePotionEffect(PotionEffectType.JUMP_BOOST);

        if (completed) {
            // Whole seconds since the start, truncated.
            long duration = (System.currentTimeMillis() - startTime) / 1000;

            player.sendMessage(ChatColor.GREEN + "Bunny Hop Challenge completed!");
            player.sendMessage(ChatColor.YELLOW + "Time: " + ChatColor.WHITE + duration + " seconds");

            // Give reward
            giveReward(player);

            // Effects
            player.getWorld().spawnParticle(Particle.FIREWORK, player.getLocation(), 30, 1, 1, 1, 0.1);
            player.playSound(player.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_BLAST, 1f, 1f);
        } else {
            player.sendMessage(ChatColor.YELLOW + "Bunny Hop Challenge stopped.");
        }

        plugin.debug("Bunny Hop Challenge ended for " + player.getName());
    }

    /**
     * Give rewards to player upon completion
     */
    private void giveReward(Player player) {
        int xp = plugin.getConfig().getInt("bunnyChallenge.rewards.experience", 500);
        player.giveExp(xp);
        player.sendMessage(ChatColor.GREEN + "+ " + xp + " Experience!");
    }

    /**
     * Check if player is in an active Bunny Hop Challenge
     */
    public boolean isInChallenge(Player player) {
        return activeChallenges.containsKey(player.getUniqueId());
    }

    /**
     * Ends all active challenges for online players and clears the challenge state
     */
    public void cleanup() {
        // End all active challenges
        for (UUID playerId : new ArrayList<>(activeChallenges.keySet())) {
            Player player = plugin.getServer().getPlayer(playerId);
            if (player != null && player.isOnline()) {
                // Use scheduler for Folia compatibility; endChallenge removes the player's entry
                scheduler.runForEntity(player, () -> endChallenge(player, false));
            } else {
                // For offline players only the entry is dropped; no effects are removed and no
                // reward is given.
                activeChallenges.remove(playerId);
            }
        }
        // End tasks of players handled above may already be gone, because their entries are
        // removed by endChallenge.
        challengeTasks.values().forEach(TaskWrapper::cancel);
        challengeTasks.clear();
    }
}
