/*
 * Turns claim changes into Bukkit events. Each public method wraps the claim in a snapshot view
 * and hands a lazily built event to fire. fire skips all work when nobody listens, dispatches
 * directly on the main thread, and otherwise defers the call one tick through the plugin's global
 * scheduler.
 */
package dev.ralsazo.api;

import dev.ralsazo.RalsaZo;
import dev.ralsazo.api.event.ClaimCreateEvent;
import dev.ralsazo.api.event.ClaimRemoveEvent;
import dev.ralsazo.api.event.ClaimTransferEvent;
import dev.ralsazo.api.event.ClaimTrustChangeEvent;
import dev.ralsazo.model.ClaimData;

import java.util.UUID;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Internal central firer for the RalsaZo API events. */
public final class ApiEvents {
    private ApiEvents() {}

    public static void created(RalsaZo plugin, ClaimData claim, Player player, ClaimCreateEvent.Cause cause) {
        fire(plugin, ClaimCreateEvent.getHandlerList(), () -> new ClaimCreateEvent(ClaimView.of(claim), player, cause));
    }

    public static void removed(RalsaZo plugin, ClaimData claim) {
        fire(plugin, ClaimRemoveEvent.getHandlerList(), () -> new ClaimRemoveEvent(ClaimView.of(claim)));
    }

    public static void transferred(RalsaZo plugin, ClaimData claim, UUID previous, UUID next) {
        fire(plugin, ClaimTransferEvent.getHandlerList(), () -> new ClaimTransferEvent(ClaimView.of(claim), previous, next));
    }

    public static void trust(RalsaZo plugin, ClaimData claim, UUID player, boolean trusted) {
        fire(plugin, ClaimTrustChangeEvent.getHandlerList(), () -> new ClaimTrustChangeEvent(ClaimView.of(claim), player, trusted));
    }

    private static void fire(RalsaZo plugin, HandlerList handlers, Supplier<Event> event) {
        // Returning before the supplier runs means neither the view nor the event is built when no
        // listener is registered.
        if (plugin == null || handlers.getRegisteredListeners().length == 0) return;
        // Building here rather than inside the deferred task fixes the view at the moment of the
        // change.
        Event built = event.get();
        if (Bukkit.isPrimaryThread()) {
            Bukkit.getPluginManager().callEvent(built);
        } else if (plugin.isEnabled()) {
            // An event raised off the main thread while the plugin is disabled is dropped.
            plugin.getPlatformTasks()
                    .globalLater(() -> Bukkit.getPluginManager().callEvent(built), 1L);
        }
    }
}
