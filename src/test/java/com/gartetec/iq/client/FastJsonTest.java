/*
 * Checks FastJson helpers: showBuffer prints the bytes up to the write position, and both line
 * extractors skip a leading line feed.
 */
package com.gartetec.iq.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class FastJsonTest {

    @Test
    void showBufferShowsTheBytesWritten() {
        final ByteBuffer b = ByteBuffer.allocate(16);
        b.put("abc".getBytes(StandardCharsets.UTF_8));
        // Only the three bytes written are shown, not the rest of the 16-byte capacity.
        assertEquals("abc", FastJson.showBuffer(b));
    }

    @Test
    void aChunkMayStartWithALineFeed() throws Exception {
        // The trailing line feed ends the line, so the chunk holds one complete object.
        final byte[] chunk = "\n{\"a\":1}\n".getBytes(StandardCharsets.UTF_8);
        final String last = new String(FastJson.extractJsonChangeSet(chunk, chunk.length, new byte[0]).changeObjects().getLast(), StandardCharsets.UTF_8);
        assertEquals("{\"a\":1}", last);
        assertEquals("{\"a\":1}", new String(FastJson.extractJsonObjects(chunk, chunk.length, new byte[1][0]).getLast(), StandardCharsets.UTF_8));
    }
}
