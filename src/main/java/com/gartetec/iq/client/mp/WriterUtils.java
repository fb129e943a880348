/*
 * Decodes text through BinaryEncoder into a length-prefixed block in a ByteBuffer, and turns an
 * ISO-8601 instant into whole seconds shifted by Mp.TIME_SHIFT_IN_MILLIS, for the writers in
 * PpcWriter.
 */
package com.gartetec.iq.client.mp;

import com.gartetec.iq.client.BinaryEncoder;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

public final class WriterUtils {
    
    private WriterUtils() {}

    public static void decodeToByteArray(String text, ByteBuffer buffer) {
        byte[] inBytes = text.getBytes(StandardCharsets.UTF_8);
        ByteBuffer inBuffer = ByteBuffer.wrap(inBytes);
        int writeLengthPosition = buffer.position();
        buffer.putInt(0); // dummy array length
        BinaryEncoder.decode(inBuffer, buffer, inBytes.length);
        int backupPosition = buffer.position();
        buffer.position(writeLengthPosition);
        // The length is the decoded byte count only; the position moves back to rewrite the slot
        // and is then restored.
        buffer.putInt(backupPosition - writeLengthPosition - 4);
        buffer.position(backupPosition);
    }
    
    public static long getSecondsAsLong(String iso8601TimeString) {
        long millisFromEpoch = Instant.parse(iso8601TimeString).toEpochMilli();
        // Integer division truncates toward zero, so 1,999 shifted milliseconds give 1 second.
        return (millisFromEpoch + Mp.TIME_SHIFT_IN_MILLIS) / 1000L;
    }
}
