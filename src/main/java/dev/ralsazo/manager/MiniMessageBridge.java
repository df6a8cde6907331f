package dev.ralsazo.manager;

import java.util.regex.Pattern;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Adventure helpers: renders MiniMessage templates to the legacy section-sign
 * format, turns legacy text into components and sends them to receivers that
 * support them.
 */
final class MiniMessageBridge {
    private static final MiniMessage MINI_MESSAGE =
            MiniMessage.miniMessage();
    /**
     * Section-sign codes with hex colours written in the repeated §x form.
     */
    private static final LegacyComponentSerializer LEGACY =
            LegacyComponentSerializer.builder().character('§')
                    .hexColors().useUnusualXRepeatedCharacterHexFormat().build();

    private MiniMessageBridge() {
    }

    /**
     * Matches link-like text such as "abc.de": two or more word characters, a dot and a 2-4 letter
     * ending.
     */
    private static final Pattern LINK =
            Pattern.compile("[-\\w_.]{2,}\\.[a-z]{2,4}");

    /** Serializes a MiniMessage template to legacy section-sign text. */
    static String toLegacy(String message) {
        return LEGACY.serialize(MINI_MESSAGE.deserialize(message));
    }

    /**
     * The legacy text as a {@link Component}, or null when the legacy string
     * must be used: it contains a newline or something that looks like a link.
     */
    static Object component(String legacy) {
        // Null tells the caller to send the legacy string instead.
        if (legacy.indexOf('\n') >= 0 || LINK.matcher(legacy).find()) {
            return null;
        }
        return LEGACY.deserialize(legacy);
    }

    /** Sends a component to receivers that support them. */
    static boolean send(Object receiver, Object component) {
        if (receiver instanceof Audience audience) {
            // The cast assumes the value came from component(); any other object throws
            // ClassCastException.
            audience.sendMessage((Component) component);
            return true;
        }
        // False tells the caller the receiver is not an Audience and needs another way to send.
        return false;
    }
}
