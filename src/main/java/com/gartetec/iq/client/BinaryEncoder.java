/*
 * Turns binary values into Base64 text and back by moving whole spans between two ByteBuffers with
 * java.util.Base64, and exposes a matching Jackson Base64 variant.
 */
package com.gartetec.iq.client;

import com.fasterxml.jackson.core.Base64Variant;
import com.fasterxml.jackson.core.Base64Variants;

import java.nio.ByteBuffer;
import java.util.Base64;

/**
 * Base64 text of the binary values (ByteArray, Bitmap, EnhMetafile) in the JSON lines. Both
 * directions use the standard alphabet with '=' padding and no line breaks, since the text goes
 * raw into NDJSON lines.
 */
public final class BinaryEncoder {

    public static final Base64Variant FASTJSON_BASE64_VARIANT = Base64Variants.MIME_NO_LINEFEEDS;

    private BinaryEncoder() {}

    /**
     * Writes the {@code length} bytes that follow in m as Base64 text into j, without quotes,
     * advancing both buffers.
     */
    public static void encode(ByteBuffer m, ByteBuffer j, long length) {
        // A length beyond int range throws ArithmeticException instead of being cut; the bytes are
        // copied out of m and their encoded text is put into j, which must have room for it.
        final byte[] bytes = new byte[Math.toIntExact(length)];
        m.get(bytes);
        j.put(Base64.getEncoder().encode(bytes));
    }

    /**
     * Reads {@code length} bytes of Base64 text from in and puts the decoded bytes into out,
     * advancing out by exactly their count.
     */
    public static void decode(ByteBuffer in, ByteBuffer out, int length) {
        final byte[] text = new byte[length];
        in.get(text);
        // The decoded bytes are usually fewer than length; invalid Base64 text throws
        // IllegalArgumentException after in has already advanced.
        out.put(Base64.getDecoder().decode(text));
    }
}
