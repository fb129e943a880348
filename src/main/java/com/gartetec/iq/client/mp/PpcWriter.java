/*
 * Converts JSON values read from a Jackson streaming parser into a tagged binary form in a
 * ByteBuffer, with one writer object per value kind plus a few static helpers for callers that
 * already hold the value. Each writer emits a leading marker byte, advances the parser to the
 * value and writes its payload; many variable-size forms reserve a size or count slot first and
 * patch it once the body is written. Composite writers recurse through Mp.writeMpValue or
 * writeMpInteger, so where each writer leaves the parser matters to the next one. One writer,
 * uniqintegerJsonWriter, goes the other way and turns a stored value back into JSON text. The
 * anonymous writers hold no fields; everything flows through the parser and buffer passed in.
 */
package com.gartetec.iq.client.mp;

import com.gartetec.common.Iso6391Code;
import com.gartetec.iq.client.BinaryEncoder;
import com.gartetec.iq.client.Encode;
import com.gartetec.iq.client.FastJson;
import com.gartetec.iq.client.FastJsonFormatException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.exc.InputCoercionException;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;

public final class PpcWriter {

    /**
     * Reads the next token as a label string and stores the long that
     * Encode.LtreeLabelEncoder.fromLabel derives from its encoded bytes, after a one-byte marker,
     * nine bytes in all. The parser is advanced before reading, so the caller leaves it on the
     * token just before the value.
     */
    public static FastJson.MpWriter uniqintegerMpWriter = new FastJson.MpWriter() {

        @Override
        public void write(JsonParser jp, ByteBuffer buffer) throws IOException {
            buffer.put((byte) -7);
            jp.nextToken();
            String base62 = jp.getText();
            long value = Encode.LtreeLabelEncoder.fromLabel(base62.getBytes(FastJson.CHARSET));
            buffer.putLong(value);
        }
    };

    /**
     * convenience method.
     */
    public static void writeMpUniqInt(ByteBuffer buffer, String s) throws IOException {
        // Same nine-byte output as uniqintegerMpWriter, for a label the caller already holds
        // instead of a parser token.
        buffer.put((byte) -7);
        long value = Encode.LtreeLabelEncoder.fromLabel(s.getBytes(FastJson.CHARSET));
        buffer.putLong(value);
    }

    public static FastJson.JsonWriter uniqintegerJsonWriter = new FastJson.JsonWriter() {

        @Override
        public void write(ByteBuffer buffer, ByteBuffer json) {
            // Reads only the eight-byte payload, so the buffer must already be past the marker
            // byte that uniqintegerMpWriter puts before it. The label bytes are copied between the
            // quotes as they are, giving an object with the class term and a values field holding
            // the label.
            long value = buffer.getLong();
            byte[] label = Encode.LtreeLabelEncoder.toLabel(value);
            byte[] classTerm = FastJson.PPC.UNIQINTEGER.classTerm;
            json.put((byte) '{');
            json.put(classTerm);
            json.put((byte) ',');
            json.put(FastJson.VALUES_FIELD_NAME_AND_SEPARATOR);
            json.put((byte) '"');
            json.put(label);
            json.put((byte) '"');
            json.put((byte) '}');
        }
    };

    public static FastJson.MpWriter characterMpWriter = new FastJson.MpWriter() {

        @Override
        public void write(JsonParser jp, ByteBuffer buffer) throws IOException {
            buffer.put((byte) -4);
            jp.nextToken();
            // getTextCharacters returns the parser's shared character buffer, so the value's first
            // char sits at getTextOffset, not at index 0. Only that one UTF-16 unit is written,
            // two bytes, and any further characters of the string are not kept.
            char[] chars = jp.getTextCharacters();
            buffer.putChar(chars[jp.getTextOffset()]);
        }
    };

    public static FastJson.MpWriter floatMpWriter = new FastJson.MpWriter() {

        @Override
        public void write(JsonParser jp, ByteBuffer buffer) throws IOException {
            // Marker byte then four bytes from getFloatValue, so a JSON number with more precision
            // than a float is rounded to the nearest float.
            buffer.put((byte) -54);
            jp.nextToken();
            float value = jp.getFloatValue();
            buffer.putFloat(value);
        }
    };

    public static FastJson.MpWriter doubleMpWriter = new FastJson.MpWriter() {

        @Override
        public void write(JsonParser jp, ByteBuffer buffer) throws IOException {
            jp.nextToken();
            writeMpDouble(buffer, jp);
        }
    };

    /**
     * Expects the parser to sit on the number already; doubleMpWriter advances it first, while
     * other callers of this public helper must do so themselves.
     */
    public static void writeMpDouble(ByteBuffer buffer, JsonParser jp) throws IOException {
        buffer.put((byte) -53);
        double value = jp.getDoubleValue();
        buffer.putDouble(value);
    }

    public static FastJson.MpWriter bytearrayMpWriter = new FastJson.MpWriter() {

        @Override
        public void write(JsonParser jp, ByteBuffer buffer) throws IOException {
            jp.nextToken();
            String s = jp.getText();
            // The marker goes out only after the token is read; decodeToByteArray then adds a
            // four-byte length and the bytes BinaryEncoder.decode produces from the text.
            buffer.put((byte) -58);
            WriterUtils.decodeToByteArray(s, buffer);
        }
    };

    public static FastJson.MpWriter largeIntegerMpWriter = new FastJson.MpWriter() {

        @Override
        public void write(JsonParser jp, ByteBuffer buffer) throws IOException {
            // Writes marker, one length byte, one sign code byte and the magnitude; since the sign
            // is kept apart, negative values are negated before conversion.
            jp.nextToken();
            buffer.put((byte) -57);
            BigInteger big = jp.getBigIntegerValue();
            int sigInt = big.signum();
            Mp.Signum signum = Mp.Signum.getInstance(sigInt);
            if (signum == Mp.Signum.NEGATIVE) {
                big = big.negate();
            }
            // toByteArray gives two's-complement bytes, which can carry a leading zero: 255 and
            // -255 both become 00 FF, length 2, told apart only by the sign code. Zero gives the
            // single byte 00. The length is cast to one byte.
            byte[] integerBytes = big.toByteArray();
            buffer.put((byte) integerBytes.length);
            buffer.put(signum.code());
            buffer.put(integerBytes);
        }
    };

    public static FastJson.MpWriter symbolMpWriter = new FastJson.MpWriter() {

        @Override
        public void write(JsonParser jp, ByteBuffer buffer) throws IOException {
            // Layout is marker, 16-bit byte count, type byte, then the string bytes; for a string
            // encoding to 3 bytes the count slot holds 3, and the type byte is not included in it.
            buffer.put((byte) -56);
            jp.nextToken();
            String s = jp.getText();
            byte[] bytes = s.getBytes(FastJson.CHARSET);
            // Counts encoded bytes, as Mp reads the ext length back. The prefix is 16 bits.
            char length = (char) bytes.length;
            buffer.putChar(length);
            buffer.put((byte) -3);
            buffer.put(bytes);
        }
    };
    
    /**
     * convenience method.
     */
    public static void writeMpSymbol(ByteBuffer buffer, String s) throws IOException {
        // Same layout as symbolMpWriter for a string already in hand; the char cast keeps the low
        // 16 bits of the byte length.
        buffer.put((byte) -56);
        byte[] bytes = s.getBytes(FastJson.CHARSET);
        char length = (char) bytes.length;
        buffer.putChar(length);
        buffer.put((byte) -3);
        buffer.put(bytes);
    }

    public static FastJson.MpWriter ansicodestringMpWriter = new FastJson.MpWriter() {

        @Override
        public void write(JsonParser jp, ByteBuffer buffer) throws IOException {
            buffer.put((byte) -56);
            jp.nextToken();
            String s = jp.getText();
            byte[] bytes = s.getBytes(FastJson.CHARSET);
            // Here too the prefix counts encoded bytes.
            char length = (char) bytes.length;
            buffer.putChar(length);
            // Same layout as symbolMpWriter; this type byte is the only difference between the two
            // string writers.
            buffer.put((byte) -6);
            buffer.put(bytes);
        }
    };

    public static FastJson.MpWriter timestamputcMpWriter = new FastJson.MpWriter() {

        @Override
        public void write(JsonParser jp, ByteBuffer buffer) throws IOException {
            // Turns an ISO-8601 instant string into shifted seconds via
            // WriterUtils.getSecondsAsLong; any parse failure, such as a missing zone designator,
            // becomes an MpFormatException that carries the input text.
            jp.nextToken();
            String timeString = jp.getText();
            long seconds;
            try {
                seconds = WriterUtils.getSecondsAsLong(timeString);
            } catch (Exception e) {
                throw new MpFormatException(
                        "Error parsing JSON timestamp string: '" + timeString + "': " + e.getMessage());
            }
            // Rejects results below zero or above Mp.SMALLTALK_TIMESTAMP_MAX_IN_SECONDS before any
            // byte is written, so a failed value leaves the buffer untouched.
            if (seconds < 0L || seconds > Mp.SMALLTALK_TIMESTAMP_MAX_IN_SECONDS) {
                throw new MpFormatException("Timestamp string '" + timeString
                        + "' is not in the supported interval [1901-01-01T00:00:00.000,9999-12-31T23:59:59.000]!");
            }
            // values fitting into an unsigned 32-bit int use the short form
            if (seconds < Mp.UNSIGNED_32BIT_LIMIT) {
                buffer.put((byte) -42);
                buffer.put((byte) -1);
                // The int cast keeps the low 32 bits, so a value above Integer.MAX_VALUE but below
                // the limit, such as 3,000,000,000, is written as the int -1,294,967,296 with the
                // same bit pattern as its unsigned form. Larger values take the eight-byte form
                // with a different first byte.
                buffer.putInt((int) seconds);
            } else {
                buffer.put((byte) -41);
                buffer.put((byte) -1);
                buffer.putLong(seconds);
            }
        }
    };
    
    public static FastJson.MpWriter timestamplocalMpWriter = new FastJson.MpWriter() {

        @Override
        public void write(JsonParser jp, ByteBuffer buffer) throws IOException {
            jp.nextToken();
            String timeString = jp.getText();
            long seconds;
            try {
                seconds = WriterUtils.getSecondsAsLong(timeString);
            } catch (Exception e) {
                throw new MpFormatException(
                        "Error parsing JSON timestamp string: '" + timeString + "': " + e.getMessage());
            }
            if (seconds < 0L || seconds > Mp.SMALLTALK_TIMESTAMP_MAX_IN_SECONDS) {
                throw new MpFormatException("Timestamp string '" + timeString
                        + "' is not in the supported interval [1901-01-01T00:00:00.000,9999-12-31T23:59:59.000]!");
            }
            // values fitting into an unsigned 32-bit int use the short form
            if (seconds < Mp.UNSIGNED_32BIT_LIMIT) {
                buffer.put((byte) -42);
                // The only difference from timestamputcMpWriter is this second byte; shift, range
                // check and the choice between four and eight bytes are the same.
                buffer.put((byte) -2);
                buffer.putInt((int) seconds);
            } else {
                buffer.put((byte) -41);
                buffer.put((byte) -2);
                buffer.putLong(seconds);
            }
        }
    };

    public static FastJson.MpWriter bitmapMpWriter = new FastJson.MpWriter() {

        @Override
        public void write(JsonParser jp, ByteBuffer buffer) throws IOException {
            // extension + outer 4-byte size + type + byte array
            buffer.put((byte) -55);
            // save position where we will write 4-byte size value
            int sizePos = buffer.position();
            // Placeholder for the body size; its position is saved first so the absolute putInt at
            // the end can rewrite it without moving the buffer position.
            buffer.putInt(0);
            // write type
            buffer.put((byte) -11);
            // write array
            jp.nextToken();
            byte[] bytes = jp.getBinaryValue(BinaryEncoder.FASTJSON_BASE64_VARIANT);
            buffer.put(bytes);
            // write back size
            int size = buffer.position() - (sizePos + 4 + 1);
            buffer.putInt(sizePos, size);
        }
    };

    public static FastJson.MpWriter enhmetafileMpWriter = new FastJson.MpWriter() {

        @Override
        public void write(JsonParser jp, ByteBuffer buffer) throws IOException {
            // extension + outer 4-byte size + type + byte array
            buffer.put((byte) -55);
            // save position where we will write 4-byte size value
            int sizePos = buffer.position();
            buffer.putInt(0);
            // write type
            buffer.put((byte) -12);
            // write array
            jp.nextToken();
            byte[] bytes = jp.getBinaryValue(BinaryEncoder.FASTJSON_BASE64_VARIANT);
            buffer.put(bytes);
            // write back size
            int size = buffer.position() - (sizePos + 4 + 1);
            buffer.putInt(sizePos, size);
        }
    };
    
    public static FastJson.MpWriter fractionMpWriter = new FastJson.MpWriter() {

        @Override
        public void write(JsonParser jp, ByteBuffer buffer) throws IOException {
            // Frame is marker, one-byte size slot, type byte, then two integers; unlike the
            // four-byte slots of the bitmap writers, the size here must fit one byte.
            buffer.put((byte) -57);
            int sizePos = buffer.position();
            buffer.put((byte) 0);// write dummy size of size 1 here; rewrite it afterwards!
            buffer.put((byte) -5);
            // Moves one token so that each writeMpPpcInteger call, which advances once more, lands
            // on a number.
            jp.nextToken();
            // write numerator & denominator
            writeMpPpcInteger(buffer, jp);
            writeMpPpcInteger(buffer, jp);
            // Leaves the parser one token past the denominator; the interval, point, rectangle and
            // association writers end the same way.
            jp.nextToken();
            // Size counts the bytes after the type byte: numerator 3 and denominator 4 each take
            // five bytes through writeMpInteger, so position ends 12 past sizePos and size is 12 -
            // 2 = 10.
            byte size = (byte) (buffer.position() - (sizePos + 1 + 1));
            buffer.put(sizePos, size);
        }
    };

    /**
     * Advances the parser onto the next value and writes it with writeMpInteger; fraction,
     * interval and point call it once per component.
     */
    private static void writeMpPpcInteger(ByteBuffer buffer, JsonParser jp) throws IOException {
        jp.nextToken();
        writeMpInteger(buffer, jp);
    }

    /**
     * Chooses among a four-byte form, an eight-byte form, and an unsigned eight-byte form for
     * values above Long.MAX_VALUE. The parser must already sit on the number.
     */
    public static void writeMpInteger(ByteBuffer buffer, JsonParser jp) throws IOException {
        try {
            // try long
            long value = jp.getLongValue();
            // Both bounds are exclusive, so Integer.MIN_VALUE and Integer.MAX_VALUE take the
            // eight-byte form: 5 becomes marker plus four bytes, 2147483647 becomes marker plus
            // eight.
            if (-2147483648L < value && 2147483647L > value) {
                buffer.put((byte) -46);
                buffer.putInt((int) value);
            } else {
                buffer.put((byte) -45);
                buffer.putLong(value);
            }
        } catch (InputCoercionException e) {
            // try biginteger
            BigInteger bigValue = jp.getBigIntegerValue();
            if (bigValue.signum() <= -1 || bigValue.bitLength() > 64) {
                throw new FastJsonFormatException("abs(number) is to large: " + bigValue);
            }
            buffer.put((byte) -49);
            // The 8 low bytes are the unsigned value, as 0xcf reads it back. For example, 2^63
            // gives 80 00 00 00 00 00 00 00.
            buffer.putLong(bigValue.longValue());
        }
    }

    public static FastJson.MpWriter intervalMpWriter = new FastJson.MpWriter() {

        @Override
        public void write(JsonParser jp, ByteBuffer buffer) throws IOException {
            buffer.put((byte) -57);
            int sizePos = buffer.position();
            buffer.put((byte) 0);
            // Same frame as fractionMpWriter with a third integer; at five or nine bytes each, the
            // body stays at most 27 bytes.
            buffer.put((byte) -13);
            jp.nextToken();
            // write start, increment & repetitions
            writeMpPpcInteger(buffer, jp);
            writeMpPpcInteger(buffer, jp);
            writeMpPpcInteger(buffer, jp);
            jp.nextToken();
            byte size = (byte) (buffer.position() - (sizePos + 1 + 1));
            buffer.put(sizePos, size);
        }
    };

    public static FastJson.MpWriter pointMpWriter = new FastJson.MpWriter() {

        @Override
        public void write(JsonParser jp, ByteBuffer buffer) throws IOException {
            buffer.put((byte) -57);
            int sizePos = buffer.position();
            buffer.put((byte) 0);
            // Same frame as fractionMpWriter, differing only in this type byte.
            buffer.put((byte) -9);
            jp.nextToken();
            // write x & y point
            writeMpPpcInteger(buffer, jp);
            writeMpPpcInteger(buffer, jp);
            jp.nextToken();
            byte size = (byte) (buffer.position() - (sizePos + 1 + 1));
            buffer.put(sizePos, size);
        }
    };

    public static FastJson.MpWriter rectangleMpWriter = new FastJson.MpWriter() {

        @Override
        public void write(JsonParser jp, ByteBuffer buffer) throws IOException {
            buffer.put((byte) -57);
            int sizePos = buffer.position();
            buffer.put((byte) 0);
            buffer.put((byte) -10);
            jp.nextToken();
            // write origin & corner PpcPoint representation
            Mp.writeMpValue(buffer, jp);
            Mp.writeMpValue(buffer, jp);

            jp.nextToken();
            byte size = (byte) (buffer.position() - (sizePos + 1 + 1));
            buffer.put(sizePos, size);
        }
    };

    public static FastJson.MpWriter associationMpWriter = new FastJson.MpWriter() {

        @Override
        public void write(JsonParser jp, ByteBuffer buffer) throws IOException {
            buffer.put((byte) -57);
            int sizePos = buffer.position();
            buffer.put((byte) 0);
            // Same frame as rectangleMpWriter with a different type byte; key and value together
            // must also keep the size within one byte.
            buffer.put((byte) -8);
            jp.nextToken();
            // write key / value
            Mp.writeMpValue(buffer, jp);
            Mp.writeMpValue(buffer, jp);
            jp.nextToken();
            byte size = (byte) (buffer.position() - (sizePos + 1 + 1));
            buffer.put(sizePos, size);
        }
    };

    /**
     * Writes a marker, a four-byte count slot and the caller's type byte, then element after
     * element until Mp.writeMpValue returns END_ARRAY, and patches the element count, not a byte
     * size, into the slot. The array, ordered, set, bag, sorted and pair writers differ only in
     * that type byte.
     */
    private static void collectionMpWriter(ByteBuffer buffer, JsonParser jp, final byte type) {
        buffer.put((byte) -35);
        // record position of size
        int pos = buffer.position();
        // write dummy size
        buffer.putInt(0);
        buffer.put(type);
        int count = 0;
        JsonToken t;
        try {
            jp.nextToken();
            // The call that returns END_ARRAY is not counted, so [1, 2, 3] gives count 3 and []
            // gives 0.
            while ((t = Mp.writeMpValue(buffer, jp)) != JsonToken.END_ARRAY) {
                count++;
            }
        } catch (Exception e) {
            // Wraps every failure, including IOException from the parser, in an unchecked
            // RuntimeException that keeps the message but not the original exception as cause;
            // bytes written before the failure stay in the buffer.
            RuntimeException r = new RuntimeException(e.getMessage());
            r.fillInStackTrace();
            throw r;
        }
        // Absolute putInt writes the count without moving the position, so the buffer stays after
        // the last element.
        buffer.putInt(pos, count);
    }

    public static FastJson.MpWriter arrayMpWriter = new FastJson.MpWriter() {

        @Override
        public void write(JsonParser jp, ByteBuffer buffer) throws IOException {
            collectionMpWriter(buffer, jp, (byte) 0);
        }
    };

    public static FastJson.MpWriter bagMpWriter = new FastJson.MpWriter() {

        @Override
        public void write(JsonParser jp, ByteBuffer buffer) throws IOException {
            collectionMpWriter(buffer, jp, (byte) 3);
        }
    };

    public static FastJson.MpWriter setMpWriter = new FastJson.MpWriter() {

        @Override
        public void write(JsonParser jp, ByteBuffer buffer) throws IOException {
            collectionMpWriter(buffer, jp, (byte) 2);
        }
    };

    public static FastJson.MpWriter pairMpWriter = new FastJson.MpWriter() {

        @Override
        public void write(JsonParser jp, ByteBuffer buffer) throws IOException {
            collectionMpWriter(buffer, jp, (byte) 5);
        }
    };

    public static FastJson.MpWriter orderedcollectionMpWriter = new FastJson.MpWriter() {

        @Override
        public void write(JsonParser jp, ByteBuffer buffer) throws IOException {
            collectionMpWriter(buffer, jp, (byte) 1);
        }
    };

    public static FastJson.MpWriter sortedcollectionMpWriter = new FastJson.MpWriter() {

        @Override
        public void write(JsonParser jp, ByteBuffer buffer) throws IOException {
            collectionMpWriter(buffer, jp, (byte) 4);
        }
    };

    /**
     * Like collectionMpWriter but with a different marker, for a JSON array listing keys and
     * values alternately; every element is counted, so the slot gets half the count as the number
     * of entries.
     */
    private static void arrayToMapMpWriter(ByteBuffer buffer, JsonParser jp, final byte type) {
        buffer.put((byte) -33);
        // record position of size
        int pos = buffer.position();
        // write dummy size
        buffer.putInt(0);
        buffer.put(type);
        int count = 0;
        JsonToken t;
        try {
            jp.nextToken();
            while ((t = Mp.writeMpValue(buffer, jp)) != JsonToken.END_ARRAY) {
                count++;
            }
        } catch (Exception e) {
            // Failures become a RuntimeException with neither message nor cause.
            RuntimeException r = new RuntimeException();
            r.fillInStackTrace();
            throw r;
        }
        // [k1, v1, k2, v2, k3, v3] gives count 6 and 3 entries; with an odd count the last element
        // is left out of the total, as 5 / 2 is 2.
        buffer.putInt(pos, count / 2);
    }

    /**
     * Reads a JSON object rather than an array, stopping when Mp.writeMpValue returns END_OBJECT,
     * and passes the type byte on to Mp.writeMpValue as well.
     */
    private static void mapMpWriter(ByteBuffer buffer, JsonParser jp, final byte type) {
        buffer.put((byte) -33);
        // record position of size
        int pos = buffer.position();
        // write dummy size
        buffer.putInt(0);
        buffer.put(type);
        int count = 0;
        JsonToken t;
        try {
            jp.nextToken();
            while ((t = Mp.writeMpValue(buffer, jp, type)) != JsonToken.END_OBJECT) {
                count++;
            }
        } catch (Exception e) {
            RuntimeException r = new RuntimeException();
            r.fillInStackTrace();
            throw r;
        }
        // The slot gets count / 2, so two counted calls make one entry: four calls returning
        // tokens other than END_OBJECT are stored as 2 entries.
        buffer.putInt(pos, count / 2);
    }

    /**
     * Type bytes 16 to 19 take the flat-array path through arrayToMapMpWriter.
     */
    public static FastJson.MpWriter dictionaryMpWriter = new FastJson.MpWriter() {

        @Override
        public void write(JsonParser jp, ByteBuffer buffer) throws IOException {
            arrayToMapMpWriter(buffer, jp, (byte) 16);
        }
    };

    public static FastJson.MpWriter identitydictionaryMpWriter = new FastJson.MpWriter() {

        @Override
        public void write(JsonParser jp, ByteBuffer buffer) throws IOException {
            arrayToMapMpWriter(buffer, jp, (byte) 17);
        }
    };

    public static FastJson.MpWriter identityassocdictionaryMpWriter = new FastJson.MpWriter() {

        @Override
        public void write(JsonParser jp, ByteBuffer buffer) throws IOException {
            arrayToMapMpWriter(buffer, jp, (byte) 19);
        }
    };

    public static FastJson.MpWriter noassocdictionaryMpWriter = new FastJson.MpWriter() {

        @Override
        public void write(JsonParser jp, ByteBuffer buffer) throws IOException {
            arrayToMapMpWriter(buffer, jp, (byte) 18);
        }
    };

    /**
     * Type bytes 32 and 33 take the object path through mapMpWriter, where the type is also handed
     * to Mp.writeMpValue.
     */
    public static FastJson.MpWriter symbolkeydictionaryMpWriter = new FastJson.MpWriter() {

        @Override
        public void write(JsonParser jp, ByteBuffer buffer) throws IOException {
            mapMpWriter(buffer, jp, (byte) 32);
        }
    };

    public static FastJson.MpWriter uniqintkeydictionaryMpWriter = new FastJson.MpWriter() {

        @Override
        public void write(JsonParser jp, ByteBuffer buffer) throws IOException {
            mapMpWriter(buffer, jp, (byte) 33);
        }
    };

    /*
     * this method does not serialize the fmea ISO codes as 3 byte ISO-639-2/T (Terminological) codes as specified by
     * ISO639-2. Instead uses the 2 byte ISO-639-1 code and maps it to the windows language code used in Mp.
     */
    public static FastJson.MpWriter fmeaNameExtMpWriter = new FastJson.MpWriter() {

        @Override
        public void write(JsonParser jp, ByteBuffer buffer) throws IOException {
            // Writes a marker and Mp.FMEANAMEEXT_SPECIAL_CLASS_INDEX, then reads one JSON object:
            // "@L" and "@T" hold arrays of two-letter codes, and any other field name is a code
            // whose value is the text. Text entries go straight into buffer as a map, while the
            // two lists are built in side buffers and appended after the object ends, so the
            // output order is text map, then @L list, then @T list, whatever the JSON order.
            buffer.put((byte) -32);
            buffer.putShort(Mp.FMEANAMEEXT_SPECIAL_CLASS_INDEX);
            short count = 0;
            int pos = 0;
            JsonToken t = null;
            jp.nextToken();
            ByteBuffer dictLangBuffer = null;
            ByteBuffer autoTransBuffer = null;
            // The nextToken above steps onto the object start; this loop runs once per field and
            // stops at END_OBJECT or any other non-field token.
            while ((t = jp.nextToken()) == JsonToken.FIELD_NAME) {
                String field = jp.currentName();
                switch (field) {
                    case "@L":
                        jp.nextToken();
                        // Each language entry takes three bytes after the field bytes and a
                        // four-byte header, so a list longer than this 256-byte side buffer can
                        // hold raises BufferOverflowException.
                        dictLangBuffer = ByteBuffer.allocate(256);
                        dictLangBuffer.order(ByteOrder.BIG_ENDIAN);
                        dictLangBuffer.put(Mp.DIRTY_LANGUAGES_FIELD_BYTES);
                        JsonToken langToken;
                        short langCount = 0;
                        dictLangBuffer.put((byte) -36);
                        int lPos = dictLangBuffer.position();
                        // write dummy size
                        dictLangBuffer.putShort((short) 0);
                        // write array type
                        dictLangBuffer.put((byte) 2);
                        // Reads strings until the first non-string token, normally END_ARRAY; each
                        // code's first two chars are cast to bytes for the index lookup.
                        while ((langToken = jp.nextToken()) == JsonToken.VALUE_STRING) {
                            // write Windows Language int constant to array
                            String iso6391Code = jp.getText();
                            int winLangIndex = Iso6391Code.getWindowsLanguageIndex((byte) iso6391Code.charAt(0),
                                    (byte) iso6391Code.charAt(1));
                            dictLangBuffer.put((byte) -51);
                            dictLangBuffer.putShort((short) winLangIndex);
                            langCount++;
                        }
                        // write back size of language array
                        dictLangBuffer.putShort(lPos, langCount);
                        break;
                    case "@T":
                        jp.nextToken();
                        autoTransBuffer = ByteBuffer.allocate(256);
                        autoTransBuffer.order(ByteOrder.BIG_ENDIAN);
                        autoTransBuffer.put(Mp.AUTOMATICALLY_TRANSLATED_FIELD_BYTES);
                        // langCount and lPos are shared with the "@L" case because a switch body
                        // is one scope; both are reset here so @T does not inherit the @L values.
                        langCount = 0;
                        autoTransBuffer.put((byte) -36);
                        lPos = autoTransBuffer.position();
                        // write dummy size
                        autoTransBuffer.putShort((short) 0);
                        // write array type
                        autoTransBuffer.put((byte) 1);
                        while ((langToken = jp.nextToken()) == JsonToken.VALUE_STRING) {
                            // write Windows Language int constant to array
                            String iso6391Code = jp.getText();
                            int winLangIndex = Iso6391Code.getWindowsLanguageIndex((byte) iso6391Code.charAt(0),
                                    (byte) iso6391Code.charAt(1));
                            autoTransBuffer.put((byte) -51);
                            autoTransBuffer.putShort((short) winLangIndex);
                            langCount++;
                        }
                        // write back size of language array
                        autoTransBuffer.putShort(lPos, langCount);
                        break;
                    default:
                        // The map header is written lazily on the first text field, so an object
                        // holding only @L or @T writes no contents map at all; pos then stays 0
                        // and is never patched.
                        if (count == 0) {
                            // add new entry in map
                            buffer.put(Mp.CONTENTS_FIELD_BYTES);
                            // write map start
                            buffer.put((byte) -34);
                            // write map size here
                            pos = buffer.position();
                            buffer.putShort((short) 0);
                            buffer.put((byte) 17);
                        }
                        // write String field name as Windows Language Int constant
                        int winLangIndex = Iso6391Code.getWindowsLanguageIndex((byte) field.charAt(0),
                                (byte) field.charAt(1));
                        buffer.put((byte) -51);
                        buffer.putShort((short) winLangIndex);
                        // write String value
                        Mp.writeMpString(buffer, jp.nextTextValue());
                        // increment count
                        count++;
                }
            }
            // Patches the number of text entries into the 16-bit slot saved at pos, only when the
            // header was written.
            if (count > 0) {
                buffer.putShort(pos, count);
            }
            if (dictLangBuffer != null) {
                final int attributeCodeLength = dictLangBuffer.position();
                int bufferPosition = buffer.position();
                // This absolute bulk put copies the first attributeCodeLength bytes of the side
                // buffer without moving either position, so the next line advances the position by
                // hand; without it the @T list or the end marker would overwrite the copied bytes.
                buffer.put(bufferPosition, dictLangBuffer, 0, attributeCodeLength);
                buffer.position(bufferPosition + attributeCodeLength);
            }
            if (autoTransBuffer != null) {
                final int attributeCodeLength = autoTransBuffer.position();
                int bufferPosition = buffer.position();
                buffer.put(bufferPosition, autoTransBuffer, 0, attributeCodeLength);
                buffer.position(bufferPosition + attributeCodeLength);
            }
            // write end marker
            buffer.put((byte) -31);
        }
    };

    public static FastJson.MpWriter timeStampZonedMpWriter = new FastJson.MpWriter() {

        @Override
        public void write(JsonParser jp, ByteBuffer buffer) throws IOException {
            buffer.put((byte) -32);

            // Then writes one tagged unsigned integer per field of the JSON object, in the order
            // the fields appear; a field that is absent is simply not written.
            buffer.putShort(Mp.TIMESTAMPZONE_SPECIAL_CLASS_INDEX);
            jp.nextToken();
            JsonToken t = null;
            while ((t = jp.nextToken()) == JsonToken.FIELD_NAME) {
                String field = jp.currentName();
                switch (field) {
                    case "date":
                        String dateString = jp.nextTextValue();
                        // Days are counted from FastJson.TIMESTAMPZONED_REFERENCE_DATE and
                        // narrowed to int, so a date 10 days after it gives 10 and an earlier date
                        // a negative count; LocalDate.parse expects the yyyy-MM-dd form.
                        int days = (int) ChronoUnit.DAYS.between(FastJson.TIMESTAMPZONED_REFERENCE_DATE,
                                LocalDate.parse(dateString));
                        // write day value
                        buffer.put(Mp.TIMESTAMPZONED_DATE_MP_START);
                        Mp.writeMpUnsignedInteger(buffer, days);
                        break;
                    case "time":
                        String timeString = jp.nextTextValue();
                        // toSecondOfDay of "01:00:30" is 3630; fractional seconds are dropped.
                        int seconds = LocalTime.parse(timeString).toSecondOfDay();
                        buffer.put(Mp.TIMESTAMPZONED_TIME_MP_START);
                        Mp.writeMpUnsignedInteger(buffer, seconds);
                        break;
                    case "timeZoneHash":
                        // nextIntValue(0) advances and returns 0 when the next token is not an
                        // integer, so a non-numeric hash is written as 0.
                        int hash = jp.nextIntValue(0);
                        buffer.put(Mp.TIMESTAMPZONED_TIMESTAMPHASH_MP_START);
                        Mp.writeMpUnsignedInteger(buffer, hash);
                        break;
                    default:
                        // Any other field aborts with an exception, leaving the marker and the
                        // fields written so far in the buffer.
                        throw new IllegalArgumentException(
                                "TimeStampZoned JSON object contains illegal field: '" + field + "'!");
                }
            }
            // write end marker
            buffer.put((byte) -31);
        }
    };
}
