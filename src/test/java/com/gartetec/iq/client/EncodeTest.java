package com.gartetec.iq.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EncodeTest {

    @Test
    void labelsHoldTenOrElevenBase62Digits() {
        assertEquals("0000000000", new String(Encode.LtreeLabelEncoder.toLabel(0)));
        assertEquals("000000001a", new String(Encode.LtreeLabelEncoder.toLabel(98)));
        assertEquals("zzzzzzzzzz", new String(Encode.LtreeLabelEncoder.toLabel(839299365868340223L)));
        assertTrue(Encode.LtreeLabelEncoder.isLabel("AbCdEfGhIj"));
        assertFalse(Encode.LtreeLabelEncoder.isLabel("AbCdEfGhIjKl"));
        assertFalse(Encode.LtreeLabelEncoder.isLabel("AbCd_fGhIj"));
        assertFalse(Encode.LtreeLabelEncoder.isLabel("AbCdEfGhIj-"));
    }

}
