/*
 * Checks that MiniMessageBridge turns known MiniMessage tags into legacy § codes while an unknown
 * tag stays literal. component gives null for text containing a newline or a bare domain, and an
 * object otherwise.
 */
package dev.ralsazo.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class MiniMessageBridgeTest {
    @Test
    void rendersTemplatesAndKeepsLinksAndNewlinesLegacy() {
        assertEquals("§cHi §7<name or world:x:z>", MiniMessageBridge.toLegacy("<red>Hi <gray><name or world:x:z>"));
        assertNull(MiniMessageBridge.component("§aline\nnext"));
        assertNull(MiniMessageBridge.component("§asee example.com"));
        assertNotNull(MiniMessageBridge.component("§aHello"));
    }
}
