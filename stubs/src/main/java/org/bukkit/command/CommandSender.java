// Stand-in for Paper's org.bukkit.command.CommandSender: an adventure Audience that prints what it is sent.
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public interface CommandSender extends net.kyori.adventure.audience.Audience {
    /** Printed with colour codes stripped. */
    void sendMessage(String message);
    boolean hasPermission(String permission);
    /** Printed as legacy text. */
    @Override default void sendMessage(Component message) { sendMessage(LegacyComponentSerializer.legacySection().serialize(message)); }
}
