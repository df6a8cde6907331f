package dev.ralsazo.manager;

import dev.ralsazo.RalsaZo;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

/** messages.yml (the jar's copy as defaults): MiniMessage templates with {placeholders} and a prefix. */
public final class MessageManager {
    private final RalsaZo plugin;
    private volatile YamlConfiguration messages;

    public MessageManager(RalsaZo plugin) {
        this.plugin = plugin;
        reload();
    }

    /** Reads messages.yml again, writing the jar's copy first when there is none. */
    public void reload() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) plugin.saveResource("messages.yml", false);
        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(file);
        InputStream defaults = plugin.getResource("messages.yml");
        if (defaults != null) {
            loaded.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
        messages = loaded;
    }

    /** The rendered message with each {key} of {@code values} replaced. */
    public String getMessage(String key, Map<String, String> values) {
        String text = ChatColor.translateAlternateColorCodes('&',
                MiniMessageBridge.toLegacy(Objects.requireNonNullElse(messages.getString(key), key)));
        for (Map.Entry<String, String> value : values.entrySet()) {
            text = text.replace(value.getKey(), value.getValue());
        }
        return text;
    }

    public String getMessage(CommandSender sender, String key) {
        return getMessage(key, Map.of());
    }

    public String getPrefixed(CommandSender sender, String key) {
        return getPrefixed(sender, key, Map.of());
    }

    /** The prefix followed by the message. */
    public String getPrefixed(CommandSender sender, String key, Map<String, String> values) {
        return getMessage("prefix", Map.of()) + getMessage(key, values);
    }

    public void send(CommandSender sender, String key) {
        send(sender, key, Map.of());
    }

    /** Sends the prefixed message as a component, or as the plain string where that is declined. */
    public void send(CommandSender sender, String key, Map<String, String> values) {
        String text = getPrefixed(sender, key, values);
        Object component = MiniMessageBridge.component(text);
        if (component == null || !MiniMessageBridge.send(sender, component)) {
            sender.sendMessage(text);
        }
    }
}
