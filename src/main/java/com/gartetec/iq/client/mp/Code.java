/*
 * Tests and builds MessagePack tag bytes by masking their fixed high bits; the fix formats keep a
 * small count or value in the remaining low bits.
 */
package com.gartetec.iq.client.mp;

/**
 * MessagePack tag bytes of the fixed formats that Mp reads and writes.
 */
public final class Code {

    private Code() {}

    /**
     * The fixstr tag for a string of n bytes (n below 32).
     */
    public static byte fixStrTag(byte n) {
        // For example, n = 5 gives 0xa5, and isFixStr recognises such a tag by its top three bits
        // 101.
        return (byte) (0xa0 | n);
    }

    public static boolean isPosFixInt(byte b) {
        return (b & 0x80) == 0;
    }

    public static boolean isFixStr(byte b) {
        return (b & 0xe0) == 0xa0;
    }

    public static boolean isFixedArray(byte b) {
        return (b & 0xf0) == 0x90;
    }

    public static boolean isFixedMap(byte b) {
        return (b & 0xf0) == 0x80;
    }

    /**
     * The count sits in the low four bits, so a fixmap or fixarray holds at most 15 entries.
     */
    public static int fixmapN(byte b) {
        return b & 0x0f;
    }

    public static int fixarrayN(byte b) {
        return b & 0x0f;
    }
}
