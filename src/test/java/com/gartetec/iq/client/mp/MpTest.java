/*
 * Converts upload lines to MessagePack with Mp and back to JSON, and requires the text to come
 * back unchanged. This covers byte, character, large integer and non-ASCII string fields.
 */
package com.gartetec.iq.client.mp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.gartetec.iq.client.Optimizer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class MpTest {

    /**
     * Lines longer than the 4096-byte buffers would throw a BufferOverflowException.
     */
    static String roundTrip(String line) throws Exception {
        final ByteBuffer m = ByteBuffer.allocate(4096);
        Mp.writeChangeObjectMp(m, new ObjectMapper().createParser(line));
        // The flip makes the reader start at 0 and stop where the writer ended; only bytes 0 to
        // j's position become the returned text.
        m.flip();
        final ByteBuffer j = ByteBuffer.allocate(4096);
        new Mp().writeJsonTopLevelObject(m, j);
        return new String(j.array(), 0, j.position(), StandardCharsets.UTF_8);
    }

    @Test
    void byteArrayFieldGoesToMessagePackAndBack() throws Exception {
        // Optimizer.classNames is static and shared, so each test sets entry 65 itself rather than
        // relying on the order in which tests run.
        Optimizer.classNames[65] = "Part";
        final String line = "{\"@\":\"11\",\"@p\":\"P1.a\",\"@m\":1,\"@w\":{\"data\":{\"@\":\"G\",\"@v\":\"AAEC/w==\"},\"n\":7}}";
        assertEquals(line, roundTrip(line));
    }

    @Test
    void characterAndLargeIntegerFieldsGoToMessagePackAndBack() throws Exception {
        Optimizer.classNames[65] = "Part";
        // 18446744073709551615 is 2^64 − 1, beyond the range of a long, so it must survive as an
        // unsigned 64-bit value.
        final String line = "{\"@\":\"11\",\"@p\":\"P1.a\",\"@m\":1,\"@w\":{\"c\":{\"@\":\"2\",\"@v\":\"q\"},\"n\":18446744073709551615}}";
        assertEquals(line, roundTrip(line));
    }

    @Test
    void stringsAndSymbolsKeepTheirNonAsciiCharacters() throws Exception {
        final ByteBuffer fromText = ByteBuffer.allocate(64);
        Mp.writeMpValue(fromText, "\"Stra\u00dfe\"");
        final ByteBuffer fromParser = ByteBuffer.allocate(64);
        Mp.writeMpValue(fromParser, new ObjectMapper().createParser("\"Stra\u00dfe\""));
        // Writing from raw text and writing from a parser must give the same bytes; after flip,
        // ByteBuffer.equals compares only the written ranges.
        assertEquals(fromParser.flip(), fromText.flip());
        Optimizer.classNames[65] = "Part";
        final String line = "{\"@\":\"11\",\"@p\":\"P1.a\",\"@m\":1,\"@w\":{\"s\":{\"@\":\"5\",\"@v\":\"Gr\u00f6\u00dfe\"},\"n\":7}}";
        assertEquals(line, roundTrip(line));
    }
}
