/*
 * Checks the base-62 label encoder and the unique integer generator.
 */
package com.gartetec.iq.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

class EncodeTest {

    @Test
    void labelsHoldTenOrElevenBase62Digits() {
        assertEquals("0000000000", new String(Encode.LtreeLabelEncoder.toLabel(0)));
        // The digits run 0-9, A-Z, a-z, so 98 = 1 × 62 + 36 gives "1a", and 62^10 − 1 gives ten
        // 'z's.
        assertEquals("000000001a", new String(Encode.LtreeLabelEncoder.toLabel(98)));
        assertEquals("zzzzzzzzzz", new String(Encode.LtreeLabelEncoder.toLabel(839299365868340223L)));
        assertTrue(Encode.LtreeLabelEncoder.isLabel("AbCdEfGhIj"));
        // Twelve characters, an underscore or a trailing hyphen each make a string fail as a
        // label.
        assertFalse(Encode.LtreeLabelEncoder.isLabel("AbCdEfGhIjKl"));
        assertFalse(Encode.LtreeLabelEncoder.isLabel("AbCd_fGhIj"));
        assertFalse(Encode.LtreeLabelEncoder.isLabel("AbCdEfGhIj-"));
    }

    @Test
    void idsTakeSixteenSplitSecondsAndTheSlotsOfEndedThreads() throws Exception {
        int split = 0;
        // Reads the four bits at bit 20 of fresh ids for up to 1.1 s until they exceed 2, which
        // shows that this field advances over time.
        for (final long end = System.nanoTime() + 1_100_000_000L; split <= 2 && System.nanoTime() < end;) {
            split = (int) (Encode.UniqIntegerGenerator.uniqInteger() >>> 20) & 0xF;
        }
        assertTrue(split > 2, "split seconds " + split);
        // more threads, one after another, than the 8-bit thread field holds
        final Set<Long> ids = ConcurrentHashMap.newKeySet();
        // 270 threads, started and joined one after another, exceed the 256 values of an 8-bit
        // field, yet all their ids stay distinct.
        for (int i = 0; i < 270; i++) {
            final Thread t = new Thread(() -> ids.add(Encode.UniqIntegerGenerator.uniqInteger()));
            t.start();
            t.join();
        }
        assertEquals(270, ids.size());
    }
}
