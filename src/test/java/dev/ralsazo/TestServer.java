/*
 * Starts the plugin on an in-process console server rooted at the given folder, capturing
 * everything printed in a byte buffer. run sends console lines and returns only the output printed
 * since the previous call, and main runs a Callable through the console and returns its result.
 * Files must be written with the static helpers before the server is constructed; close stops the
 * console, so tests use try-with-resources.
 */
package dev.ralsazo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Callable;

import standin.Console;

/** The stand-in server with the plugin (target/classes) loaded, as the README starts it, in process. */
final class TestServer implements AutoCloseable {
    static final String ALL = "PlaceholderAPI,BlueMap,dynmap,squaremap,GriefPrevention,ClaimChunk,Vault";
    /**
     * All console output collects here. The PrintStream flushes on each write, so run sees it at
     * once.
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final Console console;
    /**
     * Byte offset in bytes up to which output has already been returned.
     */
    private int mark;

    TestServer(Path dir, String with) {
        console = Console.start(new PrintStream(bytes, true, StandardCharsets.UTF_8),
                "--dir", dir.toString(), "--with", with, "classes");
    }

    /** Runs console lines and returns what was printed since the last run. */
    synchronized String run(String... lines) {
        for (String line : lines) console.line(line);
        byte[] all = bytes.toByteArray();
        int from = mark;
        mark = all.length;
        return new String(Arrays.copyOfRange(all, from, all.length), StandardCharsets.UTF_8);
    }

    <T> T main(Callable<T> call) {
        return console.onMain(call);
    }

    RalsaZo plugin() {
        return RalsaZo.getInstance();
    }

    @Override
    public void close() {
        console.stop();
    }

    static UUID uuid(String name) {
        // The name-based UUID of "OfflinePlayer:" + name, the form Bukkit uses for offline-mode
        // players. A name always maps to the same UUID, so tests can rebuild an owner's id.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** A claim object of the data file; {@code extra} adds fields such as {@code "name":"home"}. */
    static String claim(String owner, int x, int z, String extra) {
        // The claim id is hashed from owner, coordinates and extra, so equal inputs give equal ids
        // across runs. extra is appended after the fixed fields, and the tests rely on a repeated
        // field such as "world" overriding the earlier one.
        return "{\"id\":\"" + UUID.nameUUIDFromBytes((owner + x + ":" + z + extra).getBytes(StandardCharsets.UTF_8))
                + "\",\"world\":\"world\",\"chunkX\":" + x + ",\"chunkZ\":" + z + ",\"owner\":\"" + uuid(owner)
                + "\",\"ownerName\":\"" + owner + "\",\"claimedAt\":0" + (extra.isEmpty() ? "" : "," + extra) + "}";
    }

    /** Writes a file under the server folder. */
    static void write(Path dir, String file, String text) {
        try {
            Path path = dir.resolve(file);
            // A fresh temp folder lacks plugins/RalsaZo, so the parent folders are created first.
            Files.createDirectories(path.getParent());
            Files.writeString(path, text);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    static void claims(Path dir, String... claims) {
        // With no claims this writes an empty JSON array.
        write(dir, "plugins/RalsaZo/claims.json", "[" + String.join(",", claims) + "]");
    }
}
