/*
 * Static validators for blob keys, project labels, sizes, MIME types and timestamps. Each check
 * method returns its argument unchanged or throws IllegalArgumentException, so calls can wrap a
 * value where it is assigned. Key checking uses a 128-entry ASCII lookup table that is filled once
 * when the class loads.
 */
package com.gartetec.iq.client;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import org.apache.http.entity.ContentType;

public final class Blobs {
    private Blobs() {}

    /**
     * Indexed by character code; true marks ASCII letters, digits, underscore, hyphen and dot.
     */
    private static boolean[] KEYCHAR = new boolean[128];
    public static final long MAX_BLOB_SIZE = Integer.MAX_VALUE;

    static {
        for (int i = 0; i < 128; i++) {
            KEYCHAR[i] = false;
        }
        for (char i = 'A'; i <= 'Z'; i++) {
            KEYCHAR[i] = true;
        }
        for (char i = 'a'; i <= 'z'; i++) {
            KEYCHAR[i] = true;
        }
        for (char i = '0'; i <= '9'; i++) {
            KEYCHAR[i] = true;
        }
        KEYCHAR['_'] = true;
        KEYCHAR['-'] = true;
        KEYCHAR['.'] = true;
    }

    /**
     * An empty key passes because the loop never runs. "a-b.c_1" passes, "a b" fails.
     */
    public static boolean keyOk(CharSequence key) {
        int L = key.length();
        for (int i=0; i < L; i++) {
            char c = key.charAt(i);
            // Rejects non-ASCII characters before the table lookup, which would otherwise index
            // past the 128 entries.
            if (c > 127) return false;
            if (!KEYCHAR[c]) return false;
        }
        return true;
    }

    public static String checkKey(String key) {
        if (!keyOk(key)) {
            throw new IllegalArgumentException("key '" + key + "' violates the syntax rules!");
        }
        return key;
    }

    /**
     * Delegates entirely to Encode.LtreeLabelEncoder.isLabel.
     */
    public static boolean projectLabelOk(String projectLabel) {
        if (!Encode.LtreeLabelEncoder.isLabel(projectLabel)) {
            return false;
        }
        return true;
    }

    public static String checkProjectLabel(String projectLabel) {
        if (!projectLabelOk(projectLabel)) {
            throw new IllegalArgumentException("project label '" + projectLabel + "' violates the syntax rules of ltree labels!");
        }
        return projectLabel;
    }

    /**
     * Accepts 0 through Integer.MAX_VALUE inclusive, so 2147483648 or -1 is rejected.
     */
    public static long checkSize(long size) {
        if (size < 0 || size > Blobs.MAX_BLOB_SIZE) {
            throw new IllegalArgumentException("Attribute 'size' exceeds allowed blob size!");
        }
        return size;
    }

    /**
     * Only checks that ContentType.create accepts the value; the parsed result is discarded.
     */
    public static String checkMimeType(String mimeType) {
        try {
            ContentType.create(mimeType);
        } catch (Exception e) {
            throw new IllegalArgumentException("Attribute 'mimeType' has illegal value: " + mimeType);
        }
        return mimeType;
    }

    /**
     * The timestamp must include a UTC offset, so a local date-time without one is rejected.
     */
    public static String checkTimeStamp(String timeStamp) {
        try {
            OffsetDateTime.parse(timeStamp, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Attribute 'timeStamp' in argument metadata has wrong format: " + timeStamp);
        }
        return timeStamp;
    }
}
