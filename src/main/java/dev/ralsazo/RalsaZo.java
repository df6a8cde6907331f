/*
 * Builds the managers and platform services in a fixed order on enable, then gives the claim
 * command and the listener the flows they share. On disable it stops those parts, saves claims and
 * then closes the task platform. Each manager gets the plugin itself and reaches the others
 * through its getters, which return null for any part not yet built. reload() reads config,
 * messages and claims again and resets the state built on them.
 */
package dev.ralsazo;

import dev.ralsazo.command.ClaimCommand;
import dev.ralsazo.hook.Integrations;
import dev.ralsazo.listener.ClaimListener;
import dev.ralsazo.manager.AccessManager;
import dev.ralsazo.manager.AcquisitionRules;
import dev.ralsazo.manager.ClaimFlight;
import dev.ralsazo.manager.ClaimManager;
import dev.ralsazo.manager.ConfigManager;
import dev.ralsazo.manager.EconomyManager;
import dev.ralsazo.manager.MessageManager;
import dev.ralsazo.model.ClaimData;
import dev.ralsazo.platform.PlatformTasks;
import dev.ralsazo.platform.RegionalBorderView;
import dev.ralsazo.platform.RegionalEjection;
import dev.ralsazo.platform.RegionalMobSweep;
import dev.ralsazo.platform.RegionalTeleportFlow;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** The plugin: creates the parts, hands them to the server and closes them again. */
public final class RalsaZo extends JavaPlugin {
    /**
     * Set first in onEnable and cleared last in onDisable.
     */
    private static RalsaZo instance;

    private ConfigManager configManager;
    private MessageManager messageManager;
    private PlatformTasks platformTasks;
    private ClaimManager claimManager;
    private AccessManager accessManager;
    private AcquisitionRules acquisitionRules;
    private EconomyManager economyManager;
    private ClaimFlight claimFlight;
    private RegionalTeleportFlow teleportFlow;
    private RegionalBorderView borderView;
    private RegionalEjection ejection;
    private RegionalMobSweep mobSweep;
    private Integrations integrations;

    /** The enabled plugin, or null. */
    public static @org.jetbrains.annotations.Nullable RalsaZo getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        instance = this;
        // This must run before ConfigManager, whose constructor takes its settings snapshot from
        // getConfig().
        saveDefaultConfig();
        configManager = new ConfigManager(this);
        messageManager = new MessageManager(this);
        platformTasks = PlatformTasks.distribution(this);
        // The constructor already loads claims.json.
        claimManager = new ClaimManager(this);
        accessManager = new AccessManager(this);
        acquisitionRules = new AcquisitionRules(this);
        economyManager = new EconomyManager(this);
        claimFlight = new ClaimFlight(this);
        teleportFlow = new RegionalTeleportFlow(this, platformTasks,
                claim -> safeSpot(Bukkit.getWorld(claim.getWorld()), claim.getChunkX(), claim.getChunkZ()));
        borderView = new RegionalBorderView(this, platformTasks,
                player -> player.getUniqueId().getMostSignificantBits() == 0);
        ejection = new RegionalEjection(this, platformTasks, RalsaZo::safeSpot, this::entryBanned);
        // The sweep gets its claims, key and world lookups and limits as functions, so each run
        // reads the live claim map and config. It targets claims whose mob-spawning setting is off
        // and only Monster entities, and it reads mob-sweep.entities-per-run on each call.
        mobSweep = new RegionalMobSweep(platformTasks, () -> claimManager.getAllClaims().values(),
                claimManager::getByKey, Bukkit::getWorld, claim -> !accessManager.enabled(claim, "mob-spawning"),
                entity -> entity instanceof Monster,
                () -> configManager.values().getInt("mob-sweep.entities-per-run"));
        // A repeating platform timer drives the sweep's tick.
        platformTasks.globalTimer(mobSweep::tick, 20L, 20L);
        integrations = new Integrations(this);
        integrations.start();
        getCommand("claim").setExecutor(new ClaimCommand(this, claimFlight, teleportFlow, borderView));
        getServer().getPluginManager().registerEvents(
                new ClaimListener(this, claimFlight, teleportFlow, ejection, borderView, this::entryBanned), this);
    }

    @Override
    public void onDisable() {
        // Each part is checked for null because a failure partway through onEnable leaves the
        // later fields unset.
        if (integrations != null) integrations.close();
        if (mobSweep != null) mobSweep.close();
        if (ejection != null) ejection.reset();
        if (borderView != null) borderView.reset();
        if (teleportFlow != null) teleportFlow.close();
        if (claimFlight != null) claimFlight.close();
        // Claims are saved synchronously after the flows close and while the task platform is
        // still open. A read-only store writes nothing.
        if (claimManager != null) claimManager.saveAllSync();
        if (platformTasks != null) platformTasks.close();
        instance = null;
    }

    /** Reads config, messages and claims again and resets what rested on the old ones. */
    public void reload() {
        configManager.reload();
        messageManager.reload();
        claimManager.load();
        // The flight part gets a scheduler that runs a player's action one tick later through the
        // platform.
        claimFlight.reload((player, action) -> platformTasks.playerLater(player, action, 1L));
        teleportFlow.reset();
        borderView.reset();
        ejection.reset();
        integrations.reload();
    }

    /** Entry bans on, the player banned from the claim and without bypass. */
    private boolean entryBanned(Player player, ClaimData claim) {
        // All three must hold: the entry-bans setting, a ban on this claim, and no bypass. Bypass
        // itself counts only when the bypass default setting is on and the player has
        // ralsazo.bypass.
        return configManager.settings().entryBans && claim.isBanned(player.getUniqueId())
                && !accessManager.bypasses(player);
    }

    /** The centre column of a chunk: above its highest block when that is solid, else null. */
    private static @org.jetbrains.annotations.Nullable Location safeSpot(World world, int chunkX, int chunkZ) {
        if (world == null) return null;
        // These are the block coordinates of the chunk's centre. Chunk 3 gives 48 + 8 = 56, and
        // chunk -1 gives -16 + 8 = -8.
        int x = (chunkX << 4) + 8;
        int z = (chunkZ << 4) + 8;
        Block top = world.getHighestBlockAt(x, z);
        // The spot is the middle of the block above the top one. A non-solid top such as water
        // gives null, so nobody is placed on it.
        return top.getType().isSolid() ? new Location(world, x + 0.5, top.getY() + 1, z + 0.5) : null;
    }

    public ConfigManager getConfigManager() { return configManager; }
    public MessageManager getMessageManager() { return messageManager; }
    public PlatformTasks getPlatformTasks() { return platformTasks; }
    public ClaimManager getClaimManager() { return claimManager; }
    public AccessManager getAccessManager() { return accessManager; }
    public AcquisitionRules getAcquisitionRules() { return acquisitionRules; }
    public EconomyManager getEconomyManager() { return economyManager; }
    public Integrations getIntegrations() { return integrations; }
}
