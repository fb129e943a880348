/*
 * Translates between JSON and a binary format built on MessagePack codes plus its own tags: 0xe0
 * opens an object and is followed by a two-byte class index, 0xe1 closes it, 0xe2 precedes a field
 * name, 0xe3 a path, 0xe4 a modification byte and 0xe5 a delete record. The writeMp methods pull
 * Jackson parser tokens into a ByteBuffer. The writeJson methods read such a buffer and append
 * JSON text to a second one. Class keys and optimized field keys are mapped through Optimizer in
 * both directions. Methods consume one construct and leave the parser or buffer just after it, so
 * the call order must follow the byte layout.
 */
package com.gartetec.iq.client.mp;

import com.gartetec.common.Candidates;
import com.gartetec.common.Iso6391Code;
import com.gartetec.iq.client.BinaryEncoder;
import com.gartetec.iq.client.Encode;
import com.gartetec.iq.client.FastJson;
import com.gartetec.iq.client.Optimizer;
import com.gartetec.iq.client.OptimizerException;
import com.gartetec.iq.client.RestClient;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.Date;

/**
 * Most converters are static. The top-level mp-to-JSON readers, the candidate readers and the
 * optimized-field writer are instance methods, so those entry points are called on an instance.
 */
public final class Mp {

    /**
     * Reserved class indexes 0xFFF (4095) and 0xFFE (4094). writeJsonEmbeddedObject compares the
     * short read after 0xe0 against them before any Optimizer lookup and routes them to the
     * FmeaNameExt and TimestampZoned decoders instead of the generic field loop.
     */
    public static final short FMEANAMEEXT_SPECIAL_CLASS_INDEX = (short)0xFFF;
    public static final short TIMESTAMPZONE_SPECIAL_CLASS_INDEX = (short)0xFFE;
    /**
     * Computed in long arithmetic because the first operand is cast: 2147483647 - (-2147483648) +
     * 1 = 4294967296, one more than the largest unsigned 32-bit value.
     */
    public static final long UNSIGNED_32BIT_LIMIT = (long)Integer.MAX_VALUE - Integer.MIN_VALUE + 1L;
    public static final String TIMESTAMPZONED_DATE_PERSISTENCE_KEY = "day";
    /**
     * Byte prefix of one TimestampZoned field: the 0xe2 field tag, a string tag that
     * Code.fixStrTag derives from the key length, then the UTF-8 key. The seconds and timeZoneHash
     * keys below use the same shape. writeJsonTimeStampZoned steps over these prefixes as a tag
     * plus a string instead of comparing them.
     */
    public static final byte[] TIMESTAMPZONED_DATE_MP_START = FastJson.concat(new byte[]{(byte) 0xe2, Code.fixStrTag((byte) TIMESTAMPZONED_DATE_PERSISTENCE_KEY.length())}, TIMESTAMPZONED_DATE_PERSISTENCE_KEY.getBytes(StandardCharsets.UTF_8));
    public static final String TIMESTAMPZONED_TIME_PERSISTENCE_KEY = "seconds";
    public static final byte[] TIMESTAMPZONED_TIME_MP_START = FastJson.concat(new byte[]{(byte) 0xe2, Code.fixStrTag((byte) TIMESTAMPZONED_TIME_PERSISTENCE_KEY.length())}, TIMESTAMPZONED_TIME_PERSISTENCE_KEY.getBytes(StandardCharsets.UTF_8));
    public static final String TIMESTAMPZONED_TIMESTAMPHASH_PERSISTENCE_KEY = "timeZoneHash";
    public static final byte[] TIMESTAMPZONED_TIMESTAMPHASH_MP_START = FastJson.concat(new byte[]{(byte) 0xe2, Code.fixStrTag((byte) TIMESTAMPZONED_TIMESTAMPHASH_PERSISTENCE_KEY.length())}, TIMESTAMPZONED_TIMESTAMPHASH_PERSISTENCE_KEY.getBytes(StandardCharsets.UTF_8));

    private static final byte DIGIT_ZERO = 0x30;

    private static final byte MODBYTE_DELETE = 4;

    private final ObjectMapper om = new ObjectMapper();
    private final JsonNodeFactory jnf = new JsonNodeFactory(false);

    public static final String CONTENTS_ATTRIBUTE_NAME = "contents";
    public static final byte CONTENTS_STRING_CODE;
    static {
        // The tag built below keeps the length in its low five bits, so a name of 32 or more
        // characters would spill into the type bits; failing class initialization stops that.
        if (CONTENTS_ATTRIBUTE_NAME.length() > 0x1f)
            throw new IllegalArgumentException("CONTENTS_ATTRIBUTE_NAME must not have more than 31 characters!");
        // 0b101 shifted left by five is 0b10100000 (0xa0). OR-ing the length 8 of "contents" gives
        // 0xa8, the same fixstr tag writeMpString produces for an eight-byte string.
        byte code = (byte) 0b101;
        code <<= 5;
        byte length = (byte) CONTENTS_ATTRIBUTE_NAME.length();
        code |= length;
        CONTENTS_STRING_CODE = code;
    }
    /**
     * 0b11100010 is 0xe2, so these bytes match writeMpField's output for an eight-byte name: field
     * tag, fixstr tag, then the name bytes.
     */
    public static final byte[] CONTENTS_FIELD_BYTES = FastJson.concat(new byte[]{(byte) 0b11100010, CONTENTS_STRING_CODE},
            CONTENTS_ATTRIBUTE_NAME.getBytes(StandardCharsets.UTF_8));
    public static final String DIRTY_LANGUAGES_ATTRIBUTE_NAME = "dirtyLanguages";
    public static final byte DIRTY_LANGUAGES_STRING_CODE;
    static {
        // "dirtyLanguages" has 14 characters, so the code below becomes 0xa0 | 14 = 0xae.
        if (DIRTY_LANGUAGES_ATTRIBUTE_NAME.length() > 0x1f)
            throw new IllegalArgumentException("DIRTY_LANGUAGES_ATTRIBUTE_NAME must not have more than 31 characters!");
        byte code = (byte) 0b101;
        code <<= 5;
        byte length = (byte) DIRTY_LANGUAGES_ATTRIBUTE_NAME.length();
        code |= length;
        DIRTY_LANGUAGES_STRING_CODE = code;
    }
    public static final byte[] DIRTY_LANGUAGES_FIELD_BYTES = FastJson.concat(new byte[]{(byte) 0b11100010, DIRTY_LANGUAGES_STRING_CODE},
            DIRTY_LANGUAGES_ATTRIBUTE_NAME.getBytes(StandardCharsets.UTF_8));
    /**
     * writeJsonFmeaNameExtIndicatorAttribute emits this short JSON key in place of the attribute
     * name; AUTOMATICALLY_TRANSLATED_JSON_STRING plays the same role for autoTranslated.
     */
    public static final String DIRTY_LANGUAGES_JSON_STRING = "@L";

    public static final String AUTOMATICALLY_TRANSLATED_ATTRIBUTE_NAME = "autoTranslated";
    public static final String AUTOMATICALLY_TRANSLATED_JSON_STRING = "@T";
    public static final byte AUTOMATICALLY_TRANSLATED_STRING_CODE;
    static {
        // "autoTranslated" also has 14 characters, which gives the same string code 0xae as
        // dirtyLanguages; the two fields differ only in the name bytes that follow.
        if (AUTOMATICALLY_TRANSLATED_ATTRIBUTE_NAME.length() > 0x1f)
            throw new IllegalArgumentException("AUTOMATICALLY_TRANSLATED_ATTRIBUTE_NAME must not have more than 31 characters!");
        byte code = (byte) 0b101;
        code <<= 5;
        byte length = (byte) AUTOMATICALLY_TRANSLATED_ATTRIBUTE_NAME.length();
        code |= length;
        AUTOMATICALLY_TRANSLATED_STRING_CODE = code;
    }
    public static final byte[] AUTOMATICALLY_TRANSLATED_FIELD_BYTES = FastJson.concat(new byte[]{(byte) 0b11100010, AUTOMATICALLY_TRANSLATED_STRING_CODE},
            AUTOMATICALLY_TRANSLATED_ATTRIBUTE_NAME.getBytes(StandardCharsets.UTF_8));
    /**
     * The short keys, wrapped in double quotes and encoded once, ready to be copied into the JSON
     * output.
     */
    public static final byte[] DIRTY_LANGUAGES_BYTES = ('"' + DIRTY_LANGUAGES_JSON_STRING + '"').getBytes(StandardCharsets.UTF_8);
    public static final byte[] AUTOMATICALLY_TRANSLATED_BYTES = ('"' + AUTOMATICALLY_TRANSLATED_JSON_STRING + '"').getBytes(StandardCharsets.UTF_8);

    /**
     * Reads one token and encodes the value it starts. Objects go through writeMpEmbeddedObject,
     * which consumes the rest of the object. Numbers are delegated to PpcWriter, and literals
     * become the nil, false and true bytes 0xc0, 0xc2 and 0xc3. The caller must position the
     * parser just before the value.
     */
    public static JsonToken writeMpValue(ByteBuffer m, JsonParser jp) throws UnsupportedEncodingException, IOException {
        JsonToken t = jp.nextToken();
        switch (t) {
            case START_OBJECT: writeMpEmbeddedObject(m, jp); break;
            case VALUE_STRING: String v = jp.getText(); writeMpString(m, v); break;
            case VALUE_NUMBER_INT: PpcWriter.writeMpInteger(m, jp); break;
            case VALUE_NUMBER_FLOAT: PpcWriter.writeMpDouble(m, jp); break;
            case VALUE_TRUE: m.put((byte)0xc3); break;
            case VALUE_FALSE: m.put((byte)0xc2); break;
            case VALUE_NULL: m.put((byte)0xc0); break;
            // Any other token, such as START_ARRAY or END_OBJECT, writes nothing and is handed
            // back so that a looping caller can see that a structure has ended.
            default: return t;
        }
        return t;
    }

    /**
     * Variant for dictionary entries. It also accepts a FIELD_NAME token and encodes the key
     * according to dictType, mirroring writeJsonMapElements, which reads 0x21 keys as unique
     * integers and other keys as symbols.
     */
    public static JsonToken writeMpValue(ByteBuffer m, JsonParser jp, int dictType) throws UnsupportedEncodingException, IOException {
        JsonToken t = jp.nextToken();
        switch (t) {
            case START_OBJECT: writeMpEmbeddedObject(m, jp); break;
            case VALUE_STRING: {
                String v = jp.getText();
                writeMpString(m, v);
                break;
            }
            case VALUE_NUMBER_INT: PpcWriter.writeMpInteger(m, jp); break;
            case VALUE_NUMBER_FLOAT: PpcWriter.writeMpDouble(m, jp); break;
            case FIELD_NAME: {
                String v = jp.getText();
                // Map type 0x21 stores keys as unique integers and 0x20 as symbols. For any other
                // dictType the key text is consumed but nothing is written for it.
                if (dictType == 0x21) PpcWriter.writeMpUniqInt(m, v);
                else if (dictType == 0x20) PpcWriter.writeMpSymbol(m, v);
                break;
            }
            case VALUE_TRUE: m.put((byte)0xc3); break;
            case VALUE_FALSE: m.put((byte)0xc2); break;
            case VALUE_NULL: m.put((byte)0xc0); break;
            default: return t;
        }
        return t;
    }

    /**
     * Convenience form for a whole JSON text: a fresh parser is created and only the first value
     * in the text is encoded; trailing content is not read.
     */
    public static void writeMpValue(ByteBuffer m, String j) throws UnsupportedEncodingException, IOException {
        ObjectMapper om = new ObjectMapper();
        JsonParser jp = om.createParser(j.getBytes(StandardCharsets.UTF_8));
        writeMpValue(m, jp);
    }

    public static void writeMpEmbeddedObject(ByteBuffer m, JsonParser jp) throws IOException {
        jp.nextToken();
        jp.nextToken();
        String classKey = jp.getText();
        short classIndex = Encode.ClassIndexEncoder.decode(classKey.getBytes(StandardCharsets.UTF_8));
        jp.nextToken();
        if ("@v".equals(jp.currentName())) writeMpPrimitivePersistentValue(m, jp, classIndex);
        else writeMpNonIdentifiablePersistentValue(m, jp, classIndex);
    }

    /**
     * Formats a byte for error messages. The unsigned conversion turns (byte)0xe5 into "0xe5"
     * rather than the sign-extended "0xffffffe5".
     */
    public static String hex(byte b) {
        return "0x" + Integer.toHexString(Byte.toUnsignedInt(b));
    }

    /**
     * Entry point for a top-level identifiable object. The path is written only when
     * RestClient.INCLUDE_PATH allows it, and no modification pair is written.
     */
    public static void writeMp(ByteBuffer bb, JsonParser jp) throws IOException {
        writeMpIdentifiableObject(bb, jp);
    }

    /**
     * Entry point for a change record, which always carries a path and a modification byte.
     */
    public static void writeChangeObjectMp(ByteBuffer bb, JsonParser jp) throws IOException {
        writeMpIdentifiableChangeObject(bb, jp);
    }

    /**
     * Expects the JSON fields in the fixed order class, path, modification, value. It writes 0xe0,
     * the class index, the 0xe3 path, the 0xe4 modification, the value object's fields and 0xe1.
     * Field names are skipped by position, not checked, so this order is a precondition.
     */
    public static void writeMpIdentifiableChangeObject(ByteBuffer bb, JsonParser jp) throws IOException {
        JsonToken t = jp.nextToken(); // START_OBJECT
        t = jp.nextToken(); // FIELD_NAME (class)
        t = jp.nextToken(); // TEXT: <classKey>
        String s = jp.getText();
        short classIndex = Encode.ClassIndexEncoder.decode(s.getBytes(FastJson.CHARSET));
        // The class name selects which Optimizer field infos apply while the top fields are
        // written.
        String className = Optimizer.classNames[classIndex];
        String path = readPath(jp);
        byte m = readModification(jp);
        jp.nextFieldName(); // "@v"
        t = jp.nextToken(); // START_OBJECT
        // The header bytes are written only after all header fields have been read, because the
        // path and the modification come from later tokens.
        bb.put((byte) 0xe0);
        bb.putShort(classIndex);
        writeMpPath(bb, path);
        writeMpModification(bb, m);
        // parse attributes of pp-class and embedded object
        writeMpTopFields(bb, jp, className);
        jp.nextToken(); // END_VALUE (value-field)
        // should be the end of json-string
        bb.put((byte) 0xe1);
    }

    /**
     * Emits the 0xe4 tag and the raw modification byte. writeJsonModTag reads the pair back and
     * writes the byte as one decimal digit.
     */
    private static void writeMpModification(ByteBuffer bb, byte m) {
        bb.put((byte) 0xe4);
        bb.put(m);
    }

    /**
     * Emits the 0xe3 tag followed by the path as an ordinary MessagePack string, which
     * writeJsonPath reads back with the string-tag decoder.
     */
    private static void writeMpPath(ByteBuffer bb, String path) throws UnsupportedEncodingException {
        bb.put((byte) 0xe3);
        writeMpString(bb, path);
    }

    /**
     * Moves to the next field name and then to its value. Jackson's nextTextValue returns null
     * when the value is not a string, and writeMpString would then fail on the null path.
     */
    private static String readPath(JsonParser jp) throws IOException {
        jp.nextFieldName(); // FIELD_NAME (path): @p
        String path = jp.nextTextValue();
        return path;
    }

    /**
     * nextIntValue(0) yields 0 when the token is not an integer, and the cast keeps only the low
     * eight bits, so 260 would become 4.
     */
    private static byte readModification(JsonParser jp) throws IOException {
        jp.nextFieldName(); // FIELD_NAME (mod)
        byte m = (byte) jp.nextIntValue(0); // VALUE_NUMBER
        return m;
    }

    private static void writeMpIdentifiableObject(ByteBuffer bb, JsonParser jp) throws IOException {
        JsonToken t = jp.nextToken(); // START_OBJECT
        t = jp.nextToken(); // FIELD_NAME (class)
        t = jp.nextToken(); // TEXT: <classKey>
        String s = jp.getText();
        short classIndex = Encode.ClassIndexEncoder.decode(s.getBytes(FastJson.CHARSET));
        String className = Optimizer.classNames[classIndex];
        t = jp.nextToken(); // FIELD_NAME (path) or value
        String path;
        s = jp.currentName();
        // The path token is consumed even when the flag excludes it, so the token stream stays
        // aligned whatever the flag says.
        boolean includePath = RestClient.INCLUDE_PATH.get();
        if ("@p".equals(s)) {
            jp.nextToken(); // VALUE-String
            if (includePath)
                path = jp.getText();
            else
                path = null;
            jp.nextToken(); // FIELD_NAME (value)
        } else {
            path = null;
        }
        // Moves onto the value object's START_OBJECT; writeMpTopFields then reads its fields up to
        // the matching END_OBJECT.
        t = jp.nextToken(); // START_OBJECT
        bb.put((byte) 0xe0);
        bb.putShort(classIndex);
        if (path != null) writeMpPath(bb, path);
        // parse attributes of pp-class and embedded object
        writeMpTopFields(bb, jp, className);
        jp.nextToken(); // END_VALUE (value-field)
        // should be the end of json-string
        bb.put((byte) 0xe1);
    }

    // read the fields inside the value-field of a top-level object
    private static JsonToken writeMpTopFields(ByteBuffer bb, JsonParser jp, String className) throws IOException {
        JsonToken t;
        // Loops until a non-field token, normally the value object's END_OBJECT, and returns it. A
        // field whose JSON key has an Optimizer entry is translated back to its field name and
        // possibly a packed value. Any other field is copied as a name and a generic value.
        while ((t = jp.nextToken()) == JsonToken.FIELD_NAME) {
            String field = jp.currentName();
            Optimizer.FieldInfo fi = Optimizer.getInfoWithKey(className, field);
            if (fi == null) {
                writeMpField(bb, field);
                writeMpValue(bb, jp); // write generic value
            } else {
                writeMpOptimizedFieldAndValue(bb, jp, fi);
            }
        }
        return t;
    }

    private static void writeMpOptimizedFieldAndValue(ByteBuffer bb, JsonParser jp, Optimizer.FieldInfo fi) throws IOException {
        // The inverse of writeJsonOptimizedKeyValuePair: the JSON key fi.key goes back to the field
        // name fi.field, and a direct value, a bare label, back to its unique integer.
        writeMpField(bb, fi.field);
        // NO_OPTIMIZATION keeps the value generic. WRITE_VALUE_DIRECT expects a bare label string
        // and stores it as tag 0xf9 plus the eight-byte number from
        // Encode.LtreeLabelEncoder.fromLabel; writeJsonValueDirect turns that number back into the
        // label.
        switch (fi.optimizeLevel) {
            case NO_OPTIMIZATION -> writeMpValue(bb, jp);
            case WRITE_VALUE_DIRECT -> {
                jp.nextToken(); // VALUE_STRING: the label
                bb.put((byte) 0xf9);
                bb.putLong(Encode.LtreeLabelEncoder.fromLabel(jp.getText().getBytes(FastJson.CHARSET)));
            }
            default -> throw new OptimizerException("Unknown optimizer level " + fi.optimizeLevel);
        }
    }

    /**
     * Requires the next token to open an object and the field loop to end on END_OBJECT; anything
     * else throws. Only field tags and values are written, with no 0xe0/0xe1 framing.
     */
    private static void writeMpValuesObjects(ByteBuffer bb, JsonParser jp) throws IOException {
        JsonToken t = jp.nextToken(); // START_OBJECT
        if (JsonToken.START_OBJECT != t) {
            throw new RuntimeException("Expected START_OBJECT but found " + t);
        }

        t = writeMpUnOptimizedFields(bb, jp);
        // read all unsorted fields and values
        if (JsonToken.END_OBJECT != t) {
            throw new RuntimeException("Expected END_OBJECT but found " + t);
        }
    }

    /**
     * Writes each field as 0xe2, the name and a generic value, with no optimizer lookup, and
     * returns the token that stopped the loop.
     */
    private static JsonToken writeMpUnOptimizedFields(ByteBuffer bb, JsonParser jp) throws IOException {
        JsonToken t;
        while ((t = jp.nextToken()) == JsonToken.FIELD_NAME) {
            String field = jp.currentName();
            writeMpField(bb, field);
            writeMpValue(bb, jp); // write generic value
        }
        return t;
    }

    public static void writeMpPrimitivePersistentValue(ByteBuffer bb, JsonParser jp, short classIndex) throws IOException {
        FastJson.PPC ppc = FastJson.PPC.fromIndextoPPC(classIndex);
        ppc.writer.write(jp, bb);
        jp.nextToken();
    }

    // reads start object and writes the fields as an embedded mp object
    static void writeMpNonIdentifiablePersistentValue(ByteBuffer m, JsonParser jp, short classIndex) throws IOException {
        // Consumes the field's START_OBJECT and frames its fields with 0xe0, the class index and
        // 0xe1. It then consumes one more token, the END_OBJECT of the enclosing class wrapper.
        jp.nextToken(); // START_OBJECT
        m.put((byte)0xe0);
        m.putShort(classIndex);
        writeMpFields(m, jp);
        jp.nextToken(); // END_VALUE
        // should be the end of json-string
        m.put((byte)0xe1);
    }

    /**
     * Writes every field with a generic value until a non-field token appears, which is returned;
     * nested objects recurse through writeMpValue.
     */
    private static JsonToken writeMpFields(ByteBuffer bb, JsonParser jp) throws IOException {
        JsonToken t;
        while ((t = jp.nextToken()) == JsonToken.FIELD_NAME) {
            String field = jp.currentName();
            writeMpField(bb, field);
            writeMpValue(bb, jp); // write generic value
        }
        return t;
    }

    /**
     * A field is the 0xe2 tag followed by the name as a MessagePack string; readers check for 0xe2
     * before calling readMpString.
     */
    static void writeMpField(ByteBuffer bb, String field) throws UnsupportedEncodingException {
        bb.put((byte)0xe2);
        writeMpString(bb, field);
    }

    /**
     * Picks the shortest MessagePack string form by encoded byte count, not by character count.
     * For example, 31 bytes take the single tag 0xbf, 32 bytes take 0xd9 0x20, and 300 bytes take
     * 0xda plus a two-byte length. Multi-byte lengths follow the buffer's byte order.
     */
    public static void writeMpString(ByteBuffer bb, String text) throws UnsupportedEncodingException {
        byte[] bytes = text.getBytes(FastJson.CHARSET);
        long length = bytes.length;
        if (length < 32) {
            byte fixstr = (byte)(0xa0 | (byte)length);
            bb.put(fixstr);
            bb.put(bytes);
        } else if (length < 256) {
            bb.put((byte)0xd9);
            bb.put((byte)length);
            bb.put(bytes);
        } else if (length < 65536) {
            bb.put((byte)0xda);
            bb.putShort((short)length);
            bb.put(bytes);
        } else {
            bb.put((byte)0xdb);
            // Lengths of 65536 or more use str32, and the cast cannot lose bits because a Java
            // array length is an int.
            bb.putInt((int)length);
            bb.put(bytes);
        }
    }

//
//
// MpFormat -> Json
// reading from mp-ByteBuffer and writing to Json-ByteBuffer
//

    public void writeJsonTopLevelObject(ByteBuffer m, ByteBuffer j) {
        // Dispatches on the first byte: 0xe0 starts an identifiable object and 0xe5 a delete
        // record. Any other leading byte throws before anything is written.
        byte b = m.get();
        switch (b) {
            case (byte) 0xe0: writeJsonIdentifiableObject(m, j, b); break;
            case (byte) 0xe5: writeJsonDeleteObject(m, j); break;
            default: throw new RuntimeException("Mp Object stream starts with illegal byte " + Integer.toHexString(b));
        }
    }

    private void writeJsonDeleteObject(ByteBuffer m, ByteBuffer j) {
        // {<class>:"~", <path>:<path>, <mod>:4, <values>:[ <ids> ] }
        // <ids> = <id> | <ids> ',' <id>
        j.put((byte)'{');
        // The class value is the literal "~" and the modification is the literal digit 4, so a
        // delete record stores neither a class index nor a mod byte; only the path and the
        // identifiers come from the stream.
        j.put(FastJson.CLASS_FIELD_NAME_AND_SEPARATOR);
        j.put((byte)'"');
        j.put((byte)'~');
        j.put((byte)'"');
        j.put((byte)',');
        j.put(FastJson.PATH_FIELD_NAME_AND_SEPARATOR);
        writeJsonUniqInteger(m, j); // path
        j.put((byte)',');
        j.put(FastJson.MOD_FIELD_NAME_AND_SEPARATOR);
        j.put((byte)'4'); // MOD
        j.put((byte)',');
        j.put(FastJson.VALUES_FIELD_NAME_AND_SEPARATOR);
        // The header byte is read here and passed to readArrayLength. Unlike in writeJsonArray, no
        // array type byte follows it in a delete record, and each element must be a 0xf9 unique
        // integer.
        long size = readArrayLength(m, m.get()); // array header
        j.put((byte)'[');
        for (int i = 0; i < size; i++) {
            if (i > 0) j.put((byte)',');
            writeJsonUniqInteger(m, j); // identifiers
        }
        j.put((byte)']');
        j.put((byte)'}');
    }

    /**
     * Requires tag 0xf9 and converts the eight-byte number that follows into its label with
     * Encode.LtreeLabelEncoder.toLabel, emitted as a quoted JSON string.
     */
    private static void writeJsonUniqInteger(ByteBuffer m, ByteBuffer j) {
        byte b = m.get();
        if (b != (byte) 0xf9) throw new IllegalArgumentException("Code UNIQINTEGER expected but found " + hex(b));
        long u = m.getLong();
        byte[] base62 = Encode.LtreeLabelEncoder.toLabel(u);
        j.put((byte)'"');
        j.put(base62);
        j.put((byte)'"');
    }

    /**
     * Writes the object as class, path, mod and values in that order. The order matches the mp
     * layout, which must carry the 0xe3 path and the modification pair right after the class
     * index. The field loop returns the byte that stopped it, and only 0xe1 counts as a proper
     * end.
     */
    public void writeJsonIdentifiableObject(ByteBuffer m, ByteBuffer j, byte b) {
        short classIndex = writeJsonObjectStart(m, j, b);
        writeJsonPath(m, j);
        writeJsonModTag(m, j);
        j.put((byte)',');
        byte next = writeJsonTopFields(m, j, classIndex);
        if (next != (byte) 0xe1) {
            throw new MpFormatException("Expected END_OBJECT but found " + hex(next));
        }
        j.put((byte)'}');
    }

    private void writeJsonModTag(ByteBuffer m, ByteBuffer j) {
        // The tag byte is skipped without a check, so the stream must hold the 0xe4 pair at this
        // point.
        m.get(); // mod tag
        byte modByte = m.get();
        j.put((byte)',');
        j.put(FastJson.MOD_FIELD_NAME_AND_SEPARATOR);
        // DIGIT_ZERO + modByte gives one ASCII character: mod 4 becomes '4', and only the values 0
        // to 9 map to digits.
        j.put((byte)(DIGIT_ZERO + modByte));
    }

    /**
     * Reads the class index and checks that Optimizer knows the class before writing the opening
     * brace and the quoted class encoding. The object is left open for the path, mod and values
     * that follow.
     */
    public short writeJsonObjectStart(ByteBuffer m, ByteBuffer j, byte b) {
        short classIndex = readMpObjectStart(m, b);

        // A negative or too-large index fails here with an array index exception, before the null
        // check below.
        String className = Optimizer.classNames[classIndex];
        if (className == null)
            throw new MpFormatException("No class corresponds to class key " + classIndex);

        j.put((byte)'{');
        j.put(FastJson.CLASS_FIELD_NAME_AND_SEPARATOR);
        j.put((byte)'"');
        j.put(FastJson.classIndexEncoding(classIndex));
        j.put((byte)'"');

        return classIndex;
    }

    /**
     * Opens the values object and converts each 0xe2 field until another byte appears; that byte
     * is returned for the caller's END_OBJECT check. index only drives the commas, so the first
     * field gets none.
     */
    public byte writeJsonTopFields(ByteBuffer m, ByteBuffer j, short classIndex) {
        j.put(FastJson.VALUES_FIELD_NAME_AND_SEPARATOR);
        j.put((byte)'{');
        String className = Optimizer.classNames[classIndex];
        byte b;
        int index = 0;
        while ((b = m.get()) == (byte) 0xe2) {
            if (index++ > 0) j.put((byte)',');
            String field = readMpString(m);
            // Here the lookup uses the stored field name; writeJsonOptimizedKeyValuePair repeats
            // it and writes the shorter JSON key.
            Optimizer.FieldInfo fi = Optimizer.getInfo(className, field);
            if (fi == null) {
                writeJsonField(j, field);
                writeJsonValueUnOptimized(m, j);
            } else {
                writeJsonOptimizedKeyValuePair(m, j, className, field);
            }
        }
        j.put((byte)'}');
        return b;
    }

    /**
     * Static reader for an object nested inside a value. The special class indexes divert to
     * dedicated decoders before anything generic is written. For other classes, an optional path
     * and then an optional modification pair are read and dropped, and the remaining fields are
     * written under the values key.
     */
    public static void writeJsonEmbeddedObject(ByteBuffer m, ByteBuffer j, byte b) {
        short classKey = readMpObjectStart(m, b);
        if (classKey == TIMESTAMPZONE_SPECIAL_CLASS_INDEX) {  // special class index for TimestampZoned
            writeJsonTimeStampZoned(m, j);
            return;
        } else if (classKey == FMEANAMEEXT_SPECIAL_CLASS_INDEX) {
            writeJsonFmeaNameExt(m, j);
            return;
        }

        writeJsonEmbeddedObjectStart(classKey, m, j, b);

        j.put((byte)',');

        byte fieldByte = m.get(); // read first field tag

        // The path must come before the modification pair. A path found after 0xe4 would end the
        // field loop at once and be rejected by the END_OBJECT check.
        if ((byte) 0xe3 == fieldByte) {
            readMpString(m);
            fieldByte = m.get();
        }

        if ((byte) 0xe4 == fieldByte) {
            m.get(); // mod byte
            fieldByte = m.get();
        }

        byte next = writeJsonEmbeddedFieldValuePairs(m, j, fieldByte);
        if ((byte) 0xe1 != next) {
            throw new MpFormatException("Expected END_OBJECT but found " + hex(next));
        }
        j.put((byte)'}');
    }

    /**
     * Decodes the reserved TimestampZoned layout: three fields in fixed order, the date as days,
     * the time as seconds of day and a time-zone hash. Each is an unsigned integer after a field
     * tag and a key string. Keys are read only to advance the buffer, so position, not name,
     * identifies each value.
     */
    public static void writeJsonTimeStampZoned(ByteBuffer m, ByteBuffer j) {
        j.put(FastJson.TIMESTAMPZONED_JSONOBJECTSTART);

        m.get(); // E2
        readMpString(m);
        byte indicator = m.get();
        long days = readMpUnsignedInteger(m, indicator);
        // The day count is added to FastJson.TIMESTAMPZONED_REFERENCE_DATE, so a count of 0 yields
        // the reference date itself.
        String dateString = FastJson.TIMESTAMPZONED_REFERENCE_DATE.plusDays(days).toString(); // ISO_8601-conform

        m.get(); // E2
        readMpString(m);
        indicator = m.get();
        long seconds = readMpUnsignedInteger(m, indicator);
        // LocalTime.ofSecondOfDay accepts 0 to 86399. For example, 3661 gives "01:01:01", while
        // 3600 gives "01:00" because LocalTime.toString leaves out zero seconds.
        String timeString = LocalTime.ofSecondOfDay(seconds).toString(); // ISO_8601-conform

        m.get(); // E2
        readMpString(m);
        indicator = m.get();
        // The hash is later written as an unquoted decimal number, unlike the date and time, which
        // are quoted strings.
        String timeZoneHashString = "" + readMpUnsignedInteger(m, indicator);

        // The closing byte is consumed without checking that it is 0xe1.
        m.get(); // EndObject

        // write JsonString
        j.put(FastJson.TIMESTAMPZONED_DATE_FIELD_START);
        j.put((byte)'"');
        j.put(dateString.getBytes(StandardCharsets.UTF_8));
        j.put((byte)'"');
        j.put((byte)',');
        j.put(FastJson.TIMESTAMPZONED_TIME_FIELD_START);
        j.put((byte)'"');
        j.put(timeString.getBytes(StandardCharsets.UTF_8));
        j.put((byte)'"');
        j.put((byte)',');
        j.put(FastJson.TIMESTAMPZONED_TIMEZONEHASH_FIELD_START);
        j.put(timeZoneHashString.getBytes(StandardCharsets.UTF_8));
        j.put((byte)'}');

        // Two closing braces end the output; the matching openings come from the FastJson prefix
        // constants written at the start.
        j.put((byte)'}');
    }

    private static void writeJsonFmeaNameExt(ByteBuffer m, ByteBuffer j) {
        // {<class>:"<classIndex>",<value>:{<isoCode>:<text>,...,"@L":[<isoCode>,...],"@T":[<isoCode>,...]}}
        j.put((byte)'{');
        j.put(FastJson.CLASS_FIELD_NAME_AND_SEPARATOR);
        j.put((byte)'"');
        // The JSON names FMEANAMEEXT_CLASS_INDEX (29), not the special wire index
        // FMEANAMEEXT_SPECIAL_CLASS_INDEX read from the stream.
        j.put(FastJson.classIndexEncoding(FastJson.FMEANAMEEXT_CLASS_INDEX));
        j.put((byte)'"');
        j.put((byte)',');
        j.put(FastJson.VALUE_FIELD_NAME_AND_SEPARATOR);
        j.put((byte) '{');

        // As for a generic embedded object, an optional path and then an optional modification
        // pair are skipped before the attribute loop.
        byte fieldByte = m.get(); // read first field tag
        if ((byte) 0xe3 == fieldByte) {
            readMpString(m);
            fieldByte = m.get();
        }

        if ((byte) 0xe4 == fieldByte) {
            m.get(); // mod byte
            fieldByte = m.get();
        }

        // Each attribute is dispatched by name, and any other name throws. contents writes its
        // pairs with no leading comma, while each non-empty indicator array prepends one, so
        // contents is expected before the indicator fields. A 0xe1 right after the header yields
        // an empty dictionary.
        if (fieldByte == (byte) 0xe2) {
            String field;
            while (fieldByte == (byte) 0xe2) {
                field = readMpString(m);
                switch (field) {
                    case CONTENTS_ATTRIBUTE_NAME -> writeJsonFmeaNameExtContents(m, j);
                    case DIRTY_LANGUAGES_ATTRIBUTE_NAME -> writeJsonFmeaNameExtIndicatorAttribute(m, j, field);
                    case AUTOMATICALLY_TRANSLATED_ATTRIBUTE_NAME -> writeJsonFmeaNameExtIndicatorAttribute(m, j, field);
                    default -> {
                        throw new MpFormatException("Unknown class attribute " + field + " found in FmeaNameExt!");
                    }
                }
                fieldByte = m.get();
            }
            writeJsonFinishFmeaNameExtObject(m, j, fieldByte);
        } else if (fieldByte == (byte) 0xe1) {
            writeJsonFinishFmeaNameExtObject(m, j, fieldByte);
        } else {
            throw new MpFormatException("Expected FIELD_NAME or END_OBJECT but found " + hex(fieldByte));
        }
    }

    /**
     * Translates dirtyLanguages or autoTranslated into the short JSON key and a list of language
     * codes. The array header and its type byte are consumed even when the count is zero; nothing
     * is then written, so an empty array does not appear in the JSON.
     */
    private static void writeJsonFmeaNameExtIndicatorAttribute(ByteBuffer m, ByteBuffer j, String key) {
        // read the language arrays of the fields dirtyLanguages and autoTranslated
        byte[] newKey = switch (key) {
            case DIRTY_LANGUAGES_ATTRIBUTE_NAME -> DIRTY_LANGUAGES_BYTES;
            case AUTOMATICALLY_TRANSLATED_ATTRIBUTE_NAME -> AUTOMATICALLY_TRANSLATED_BYTES;
            default -> throw new MpFormatException("Illegal key '" + key + "in 'contents' dictionary!");
        };

        byte arrayCode = m.get();
        long arrayN = readArrayLength(m, arrayCode);
        m.get(); // array type
        if (arrayN == 0) {
            // nothing to do
            return;
        }

        j.put((byte)',');
        j.put(newKey);

        // write array elements
        j.put((byte)':');
        j.put((byte)'[');
        for (int k = 0; k < arrayN; k++) {
            if (k > 0)
                j.put((byte) ',');

            byte indexCode = m.get();
            // Each element is a language index in one of the integer forms readMpWinLangIndex
            // accepts; Iso6391Code.getIsoCode supplies the bytes written for it.
            int index = readMpWinLangIndex(m, indexCode);
            j.put(Iso6391Code.getIsoCode(index));
        }
        j.put((byte)']');
    }

    /**
     * Requires the 0xe1 that ends the attribute list, then closes both the attribute object and
     * the wrapper opened in writeJsonFmeaNameExt.
     */
    private static void writeJsonFinishFmeaNameExtObject(ByteBuffer m, ByteBuffer j, byte code) {
        // end dictionary object
        if ((byte) 0xe1 != code)
            throw new MpFormatException("FmeaNameExt: Expected END of object but found: " + hex(code));

        // closing Json string
        j.put((byte)'}');
        j.put((byte)'}');
    }

    /**
     * Reads a map from language index to text and writes it as comma-separated key:value pairs
     * without braces, since the caller's dictionary already supplies them. The map type byte after
     * the header is skipped unchecked. Values must be MessagePack strings and are escaped by
     * writeJsonUnicodeStringValue.
     */
    public static void writeJsonFmeaNameExtContents(ByteBuffer m, ByteBuffer j) {
        // <key1>:<String1>
        byte b = m.get();
        long count = readMapLength(m, b);
        m.get(); // skip map type byte
        for (int i = 0; i < count; i++) {
            if (i > 0) j.put((byte)',');
            byte code = m.get();
            int index = readMpWinLangIndex(m, code);
            byte[] newKey = Iso6391Code.getIsoCode(index);
            j.put(newKey);
            j.put((byte)':');
            byte stringIndicator = m.get();
            writeJsonUnicodeString(m, j, stringIndicator);
        }
    }

    /**
     * Accepts a positive fixint as it is, uint8 0xcc, uint16 0xcd and the signed forms 0xd0, 0xd1
     * and 0xd2. The one- and two-byte signed forms are widened as unsigned, so 0xd0 0xff gives
     * 255, not -1. The four-byte form must be greater than zero, otherwise it throws.
     */
    public static int readMpWinLangIndex(ByteBuffer m, byte code) {
        int result;
        if (Code.isPosFixInt(code)) {
            result = code;
        } else {
            result = switch (code) {
                case (byte) 0xcc -> {
                    byte indexAsByte = m.get();
                    yield Byte.toUnsignedInt(indexAsByte);
                }
                case (byte) 0xcd -> m.getChar();
                case (byte) 0xd0 -> {
                    byte i = m.get();
                    yield Byte.toUnsignedInt(i);
                }
                case (byte) 0xd1 -> {
                    short s = m.getShort();
                    yield Short.toUnsignedInt(s);
                }
                case (byte) 0xd2 -> {
                    int i = m.getInt();
                    if (i > 0) yield i;
                    throw new MpFormatException("Windows language index is negative! " + i);
                }
                default -> throw new MpFormatException("Wrong encoding for language index integer: " + hex(code) + "!");
            };
        }
        return result;
    }

    /**
     * Accepts a positive fixint, 0xcc, 0xcd and 0xce and returns 0 to 4294967295; 0xcf and every
     * other code throw. The counterpart writer is writeMpUnsignedInteger.
     */
    public static long readMpUnsignedInteger(ByteBuffer m, byte code) {
        long result;
        if (Code.isPosFixInt(code)) {
            result = code;
        } else {
            result = switch (code) {
                case (byte) 0xcc -> {
                    byte indexAsByte = m.get();
                    yield Byte.toUnsignedInt(indexAsByte);
                }
                case (byte) 0xcd -> m.getChar();
                case (byte) 0xce -> Integer.toUnsignedLong(m.getInt());
                default -> throw new MpFormatException("Wrong encoding for unsigned integer: " + hex(code) + "!");
            };
        }
        return result;
    }

    /**
     * Chooses the shortest unsigned form from the number of leading zero bits divided by eight.
     * 100 has 25 leading zeros and becomes one fixint byte. 200 has 24 and becomes 0xcc 0xc8. 300
     * has 23, giving switch code 2, and becomes 0xcd plus two bytes. 0 has 32, giving switch code
     * 4, and becomes the single byte 0. A negative int has no leading zeros and goes out as 0xce
     * plus four bytes, which readMpUnsignedInteger reads back as a value above 2^31.
     */
    public static void writeMpUnsignedInteger(ByteBuffer m, int i) {
        int zeros = Integer.numberOfLeadingZeros(i);
        int switchCode = zeros / 8;

        switch (switchCode) {
            default -> {
            }
            case 0, 1 -> {
                m.put((byte) 0xce);
                m.putInt(i);
            }
            case 2 -> {
                m.put((byte) 0xcd);
                m.putShort((short) i);
            }
            case 3, 4 -> {
                if (zeros > 24)
                    m.put((byte) i);
                else {
                    m.put((byte) 0xcc);
                    m.put((byte) i);
                }
            }
        }
    }

    /**
     * The caller passes the first field tag it has already read. Fields are converted until a
     * non-0xe2 byte appears, which is returned for the END_OBJECT check. The values object is
     * closed, but the enclosing object is left open.
     */
    public static byte writeJsonEmbeddedFieldValuePairs(ByteBuffer m, ByteBuffer j, byte b) {
        j.put(FastJson.VALUES_FIELD_NAME_AND_SEPARATOR);
        j.put((byte)'{');
        byte fieldByte = b;
        int index = 0;
        while (fieldByte == (byte) 0xe2) {
            if (index++ > 0) j.put((byte)',');
            writeJsonEmbeddedFieldValuePair(m, j, fieldByte);
            fieldByte = m.get(); // next field tag
        }
        j.put((byte)'}');
        return fieldByte;
    }

    /**
     * Throws unless it is given the 0xe2 tag, then writes the name and one generic value; nested
     * values recurse through writeJsonValueUnOptimized.
     */
    public static void writeJsonEmbeddedFieldValuePair(ByteBuffer m, ByteBuffer j, byte b) {
        if ((byte) 0xe2 != b) throw new MpFormatException("Expected FIELD_NAME but found " + b);
        String field = readMpString(m);
        writeJsonField(j, field);
        writeJsonValueUnOptimized(m, j);
    }

    /**
     * Inverse of writeMpOptimizedFieldAndValue: the stored field name is replaced by the info's
     * JSON key. NO_OPTIMIZATION keeps the value generic. WRITE_VALUE_DIRECT writes the 0xf9 number
     * as a bare quoted label, not as the wrapped object writeUniqInteger produces. A field without
     * an info is copied unchanged.
     */
    private void writeJsonOptimizedKeyValuePair(ByteBuffer m, ByteBuffer j, String className, String field) {
        Optimizer.FieldInfo fi = Optimizer.getInfo(className, field);
        if (fi == null) {
            writeJsonField(j, field);
            writeJsonValueUnOptimized(m, j);
        } else {
            switch (fi.optimizeLevel) {
                case NO_OPTIMIZATION -> {
                    writeJsonField(j, fi.key);
                    writeJsonValueUnOptimized(m, j);
                }
                case WRITE_VALUE_DIRECT -> {
                    writeJsonField(j, fi.key);
                    writeJsonValueDirect(m, j, fi.expectedClassIndex, field);
                }
                default ->
                    throw new OptimizerException("Unknown optimizer level " + fi.optimizeLevel);
            }
        }
    }

    private void writeJsonValueDirect(ByteBuffer m, ByteBuffer j, short expectedClassIndex, String field) {
        // The tag is skipped without a check, and the eight-byte number after it is turned back
        // into its label.
        m.get(); // UNIQINTEGER tag
        long u = m.getLong();
        byte[] base62 = Encode.LtreeLabelEncoder.toLabel(u);
        j.put((byte)'"');
        j.put(base62);
        j.put((byte)'"');

    }

    /**
     * Writes "field": with the name bytes copied as they are, without JSON escaping.
     */
    public static void writeJsonField(ByteBuffer j, String field) {
        j.put((byte)'"');
        j.put(field.getBytes(FastJson.CHARSET));
        j.put((byte)'"');
        j.put((byte)':');
    }

    /**
     * Central dispatcher for one mp value: it reads the lead byte and consumes the whole value,
     * recursing into arrays, maps, extensions and embedded objects. Integers and strings are
     * written bare. Floats, doubles, characters, unique integers, byte arrays, arrays, maps and
     * extension types are wrapped as class-tagged objects.
     */
    public static void writeJsonValueUnOptimized(ByteBuffer m, ByteBuffer j) {
        byte b = m.get();
        switch (b) {
            case (byte) 0xdc, (byte) 0xdd -> writeJsonArray(m, j, b);
            case (byte) 0xd9, (byte) 0xda, (byte) 0xdb -> writeJsonUnicodeString(m, j, b);
            case (byte) 0xc4, (byte) 0xc5, (byte) 0xc6 -> writeJsonByteArray(m, j, b);
            case (byte) 0xc2 -> j.put(FastJson.FALSE);
            case (byte) 0xc3 -> j.put(FastJson.TRUE);
            case (byte) 0xca -> writeJsonFloat(m, j);
            case (byte) 0xcb -> writeJsonDouble(m, j);
            case (byte) 0xc0 -> j.put(FastJson.NULL);
            case (byte) 0xc7, (byte) 0xc8, (byte) 0xc9 -> writeJsonExt(m, j, b);
            case (byte) 0xd4, (byte) 0xd5, (byte) 0xd6, (byte) 0xd7, (byte) 0xd8 -> writeJsonFixExt(m, j, b);
            case (byte) 0xde, (byte) 0xdf -> writeJsonMap(m, j, b);
            case (byte) 0xd0, (byte) 0xd1, (byte) 0xd2, (byte) 0xd3 -> writeJsonInteger(m, j, b);
            // 0xe0, 0xf9 and 0xfc are format tags here, although MessagePack assigns 0xe0 to 0xff
            // to negative fixints.
            case (byte) 0xe0 -> writeJsonEmbeddedObject(m, j, b);
            case (byte) 0xfc -> writeJsonCharacter(m, j);
            case (byte) 0xf9 -> writeUniqInteger(m, j, b);
            case (byte) 0xcc, (byte) 0xcd, (byte) 0xce, (byte) 0xcf -> writeJsonInteger(m, j, b);
            default -> {
                // The fixed forms carry their size inside the lead byte and are checked last,
                // after all the explicit codes.
                if (Code.isFixStr(b)) {
                    writeJsonUnicodeString(m, j, b);
                } else if (Code.isPosFixInt(b)) {
                    writeJsonInteger(m, j, b);
                } else if (Code.isFixedArray(b)) {
                    writeJsonArray(m, j, b);
                } else if (Code.isFixedMap(b)) {
                    writeJsonMap(m, j, b);
                } else {
                    throw new MpFormatException("Unexpected byte " + hex(b) + " in writeJsonValueUnOptimized()");
                }
            }
        }
    }

    /**
     * Reads a bin8, bin16 or bin32 length, then BinaryEncoder encodes that many raw bytes as text
     * into a quoted string inside a BYTEARRAY wrapper.
     */
    private static void writeJsonByteArray(ByteBuffer m, ByteBuffer j, byte b) {
        long length = readBinLength(m, b);
        j.put((byte)'{');
        j.put(FastJson.PPC.BYTEARRAY.classTerm);
        j.put((byte)',');
        j.put(FastJson.VALUE_FIELD_NAME_AND_SEPARATOR);
        j.put((byte)'"');
        BinaryEncoder.encode(m, j, length);
        j.put((byte)'"');
        j.put((byte)'}');
    }

    /**
     * Lengths are read unsigned: 0xc4 uses one byte, 0xc5 two bytes via getChar, and 0xc6 four
     * bytes widened to long, so a 0xc6 length of 0xffffffff is 4294967295.
     */
    private static long readBinLength(ByteBuffer m, byte b) {
        return switch (b) {
            case (byte) 0xc4 -> Byte.toUnsignedLong(m.get());
            case (byte) 0xc5 -> m.getChar();
            case (byte) 0xc6 -> Integer.toUnsignedLong(m.getInt());
            default -> throw new MpFormatException("Found unknown BIN identifier " + hex(b));
        };
    }

    // map types below 0x20 are written as a flat array of keys and values, others as a Json dictionary
    public static void writeJsonMap(ByteBuffer m, ByteBuffer j, byte b) {
        // A type byte after the header selects the PPC and with it the class term. Because mapType
        // is a signed byte, codes from 0x80 up are negative and also take the flat branch. For
        // example, a type below 0x20 with count 3 is written as one array of 6 values.
        long count = readMapLength(m, b);
        byte mapType = m.get();
        final FastJson.PPC ppc = FastJson.PPC.fromMapCodeToPPC(mapType);

        if (mapType < 0x20) {
            j.put((byte)'{');
            j.put(ppc.classTerm);
            j.put((byte)',');
            j.put(FastJson.VALUE_FIELD_NAME_AND_SEPARATOR);
            writeJsonArrayElements(m, j, 2L * count);
            j.put((byte)'}');
        } else {
            j.put((byte) '{');
            j.put(ppc.classTerm);
            j.put((byte) ',');
            j.put(FastJson.VALUE_FIELD_NAME_AND_SEPARATOR);

            j.put((byte)'{');
            // Whether the keys are labels or symbols depends on mapType; see writeJsonMapElements.
            writeJsonMapElements(m, j, count, mapType);
            j.put((byte)'}');
            j.put((byte)'}');
        }
    }

    /**
     * Reads map16 via getChar (0 to 65535), map32 widened as unsigned, or the count held in a
     * fixmap byte; anything else throws.
     */
    public static long readMapLength(ByteBuffer m, byte b) {
        return switch (b) {
            case (byte) 0xde -> m.getChar();
            case (byte) 0xdf -> Integer.toUnsignedLong(m.getInt());
            default -> {
                if (Code.isFixedMap(b))
                    yield Code.fixmapN(b);
                throw new MpFormatException("Found unknown MAP identifier " + hex(b));
            }
        };
    }

    /**
     * Reads the ext length and the one-byte type that follows, then dispatches. Fractions, points,
     * rectangles, associations and intervals read their parts as nested tagged values. Strings,
     * symbols, bitmaps, metafiles and large integers use the length as their byte count.
     */
    public static void writeJsonExt(ByteBuffer m, ByteBuffer j, byte b) {
        long length = readMpExtLength(m, b);
        byte t = m.get();
        switch (t) {
            case (byte) 0xfb -> writeJsonFraction(m, j, length);
            case (byte) 0xfd -> writeJsonSymbol(m, j, length);
            case (byte) 0xfa -> writeJsonAnsicodeString(m, j, length);
            case (byte) 0xf8 -> writeJsonAssociation(m, j, length);
            case (byte) 0xf6 -> writeJsonRectangle(m, j, length);
            case (byte) 0xf7 -> writeJsonPoint(m, j, length);
            case (byte) 0xf5 -> writeJsonBitmap(m, j, length);
            case (byte) 0xf4 -> writeJsonEnhMetafile(m, j, length);
            case (byte) 0xf2 -> writeJsonLargeInteger(m, j, length, Signum.POSITIVE);
            case (byte) 0xf1 -> writeJsonLargeInteger(m, j, length, Signum.NEGATIVE);
            case (byte) 0xf3 -> writeJsonInterval(m, j, length);
            default -> throw new MpFormatException("Found unknown ext type indicator " + hex(t) + "!");
        }
    }

    /**
     * Sign of a large integer paired with its ext type code: POSITIVE uses 0xf2 and NEGATIVE uses
     * 0xf1, the two codes writeJsonExt maps back to it.
     */
    public enum Signum {
        POSITIVE (1),
        NEGATIVE (-1),
        ;

        final int signum;
        final byte code;

        Signum(int signum) {
            this.signum = signum;
            this.code = signum == 1? (byte) 0xf2: (byte) 0xf1;
        }

        public int signum() {
            return signum;
        }

        public byte code() {
            return code;
        }

        /**
         * Any argument other than -1, zero included, gives POSITIVE.
         */
        public static Signum getInstance(int signum) {
            if (signum == -1)
                return NEGATIVE;
            else
                return POSITIVE;
        }
    }

    /**
     * The ext payload is the magnitude as big-endian bytes, and BigInteger(signum, magnitude)
     * applies the sign. For example, bytes 0x01 0x00 with NEGATIVE give -256, written as an
     * unquoted decimal inside a LARGENEGATIVEINTEGER wrapper.
     */
    public static void writeJsonLargeInteger(ByteBuffer m, ByteBuffer j, long length, Signum signum) {
        final byte[] rawBytes = new byte[(int)length];
        m.get(rawBytes);
        final BigInteger lpi = new BigInteger(signum.signum(), rawBytes);

        if (signum == Signum.NEGATIVE) writeJsonPrimitiveObjectPrefix(j, FastJson.PPC.LARGENEGATIVEINTEGER.classTerm);
        else writeJsonPrimitiveObjectPrefix(j, FastJson.PPC.LARGEPOSITIVEINTEGER.classTerm);

        writeJsonBigIntegerValue(j, lpi);

        writeJsonPrimitiveObjectPostfix(j);
    }

    /**
     * Writes BigInteger.toString's decimal text without quotes, so a value of any size stays a
     * JSON number.
     */
    public static void writeJsonBigIntegerValue(ByteBuffer j, BigInteger lpi) {
        final byte[] bytes = lpi.toString().getBytes(StandardCharsets.UTF_8);
        j.put(bytes);
    }

    /**
     * BinaryEncoder encodes the payload of length bytes into a quoted string inside a BITMAP
     * wrapper; writeJsonEnhMetafile does the same under the ENHMETAFILE class term.
     */
    public static void writeJsonBitmap(ByteBuffer m, ByteBuffer j, long length) {
        writeJsonPrimitiveObjectPrefix(j, FastJson.PPC.BITMAP.classTerm);
        writeJsonBitmapValue(m, j, length);
        writeJsonPrimitiveObjectPostfix(j);
    }

    public static void writeJsonBitmapValue(ByteBuffer m, ByteBuffer j, long length) {
        j.put((byte)'"');
        BinaryEncoder.encode(m, j, length);
        j.put((byte)'"');
    }

    public static void writeJsonEnhMetafile(ByteBuffer m, ByteBuffer j, long length) {
        writeJsonPrimitiveObjectPrefix(j, FastJson.PPC.ENHMETAFILE.classTerm);
        writeJsonEnhMetafileValue(m, j, length);
        writeJsonPrimitiveObjectPostfix(j);
    }

    public static void writeJsonEnhMetafileValue(ByteBuffer m, ByteBuffer j, long length) {
        j.put((byte)'"');
        BinaryEncoder.encode(m, j, length);
        j.put((byte)'"');
    }

    /**
     * A FRACTION payload is two nested mp values, written in stream order as a two-element JSON
     * array; each part is delimited by its own tag.
     */
    public static void writeJsonFraction(ByteBuffer m, ByteBuffer j, long length) {
        writeJsonPrimitiveObjectPrefix(j, FastJson.PPC.FRACTION.classTerm);
        writeJsonFractionValue(m, j, length);
        writeJsonPrimitiveObjectPostfix(j);
    }

    public static void writeJsonFractionValue(ByteBuffer m, ByteBuffer j, long length) {
        j.put((byte)'[');
        writeJsonValueUnOptimized(m, j);
        j.put((byte)',');
        writeJsonValueUnOptimized(m, j);
        j.put((byte)']');
    }

    /**
     * An INTERVAL payload is three nested mp values, written in stream order as a three-element
     * array.
     */
    public static void writeJsonInterval(ByteBuffer m, ByteBuffer j, long length) {
        writeJsonPrimitiveObjectPrefix(j, FastJson.PPC.INTERVAL.classTerm);
        writeJsonIntervalValue(m, j, length);
        writeJsonPrimitiveObjectPostfix(j);
    }

    public static void writeJsonIntervalValue(ByteBuffer m, ByteBuffer j, long length) {
        j.put((byte)'[');
        writeJsonValueUnOptimized(m, j);
        j.put((byte)',');
        writeJsonValueUnOptimized(m, j);
        j.put((byte)',');
        writeJsonValueUnOptimized(m, j);
        j.put((byte)']');
    }

    /**
     * A POINT payload is two nested values. RECTANGLE and ASSOCIATION below use the same
     * two-element layout and differ only in the class term.
     */
    public static void writeJsonPoint(ByteBuffer m, ByteBuffer j, long length) {
        writeJsonPrimitiveObjectPrefix(j, FastJson.PPC.POINT.classTerm);
        writeJsonPointValue(m, j, length);
        writeJsonPrimitiveObjectPostfix(j);
    }

    public static void writeJsonPointValue(ByteBuffer m, ByteBuffer j, long length) {
        j.put((byte)'[');
        writeJsonValueUnOptimized(m, j);
        j.put((byte)',');
        writeJsonValueUnOptimized(m, j);
        j.put((byte)']');
    }

    public static void writeJsonRectangle(ByteBuffer m, ByteBuffer j, long length) {
        writeJsonPrimitiveObjectPrefix(j, FastJson.PPC.RECTANGLE.classTerm);
        writeJsonRectangleValue(m, j, length);
        writeJsonPrimitiveObjectPostfix(j);
    }

    public static void writeJsonRectangleValue(ByteBuffer m, ByteBuffer j, long length) {
        j.put((byte)'[');
        writeJsonValueUnOptimized(m, j);
        j.put((byte)',');
        writeJsonValueUnOptimized(m, j);
        j.put((byte)']');
    }

    public static void writeJsonAssociation(ByteBuffer m, ByteBuffer j, long length) {
        writeJsonPrimitiveObjectPrefix(j, FastJson.PPC.ASSOCIATION.classTerm);
        writeJsonAssociationValue(m, j, length);
        writeJsonPrimitiveObjectPostfix(j);
    }

    public static void writeJsonAssociationValue(ByteBuffer m, ByteBuffer j, long length) {
        j.put((byte)'[');
        writeJsonValueUnOptimized(m, j);
        j.put((byte)',');
        writeJsonValueUnOptimized(m, j);
        j.put((byte)']');
    }

    /**
     * ANSICODESTRING and SYMBOL payloads are raw string bytes counted by the ext length, escaped
     * like ordinary strings.
     */
    public static void writeJsonAnsicodeString(ByteBuffer m, ByteBuffer j, long length) {
        writeJsonPrimitiveObjectPrefix(j, FastJson.PPC.ANSICODESTRING.classTerm);
        writeJsonUnicodeStringValue(m, j, length);
        writeJsonPrimitiveObjectPostfix(j);
    }

    public static void writeJsonSymbol(ByteBuffer m, ByteBuffer j, long length) {
        writeJsonPrimitiveObjectPrefix(j, FastJson.PPC.SYMBOL.classTerm);
        writeJsonUnicodeStringValue(m, j, length);
        writeJsonPrimitiveObjectPostfix(j);
    }

    public static void writeJsonUnicodeStringValue(ByteBuffer m, ByteBuffer j, long length) {
        j.put((byte)'"');
        for (long i = 0; i < length; i++) {
            byte ch = m.get();
            switch (ch) {
                case '"' -> {
                    j.put(BACKWARD_SLASH);
                    j.put(DOUBLE_QUOTE);
                }
                case BACKWARD_SLASH -> {
                    j.put(BACKWARD_SLASH);
                    j.put(BACKWARD_SLASH);
                }
                case FORWARD_SLASH -> {
                    j.put(BACKWARD_SLASH);
                    j.put(FORWARD_SLASH);
                }
                case BACKSPACE -> j.put(BACKSPACE_ESCAPE);
                case FORM_FEED -> j.put(FORM_FEED_ESCAPE);
                case LF -> j.put(LF_ESCAPE);
                case CR -> j.put(CR_ESCAPE);
                case HORIZONTAL_TAB -> j.put(HORIZONTAL_TAB_ESCAPE);
                default -> {
                    if (0 <= ch && ch < SPACE)
                        j.put(String.format("\\u%04X", ch).getBytes(StandardCharsets.UTF_8));
                    else
                        j.put(ch);
                }
            }
        }
        j.put((byte)'"');
    }

    /**
     * Decodes a string tag into a byte length and streams that many bytes through the escaper
     * without building a Java String.
     */
    public static void writeJsonUnicodeString(ByteBuffer m, ByteBuffer j, byte b) {
        int length = readMpStringLength(m, b);
        writeJsonUnicodeStringValue(m, j, length);
    }

    /**
     * Byte constants for the escaper above; each *_ESCAPE array is the two-byte JSON escape for
     * the control byte declared before it.
     */
    private static final byte DOUBLE_QUOTE = (byte) '"';
    private static final byte BACKWARD_SLASH = (byte) '\\';
    private static final byte FORWARD_SLASH = (byte) '/';
    private static final byte BACKSPACE = 8;
    private static final byte[] BACKSPACE_ESCAPE = new byte[]{BACKWARD_SLASH, 'b'};
    private static final byte FORM_FEED = 12;
    private static final byte[] FORM_FEED_ESCAPE = new byte[]{BACKWARD_SLASH, 'f'};
    private static final byte LF = 10;
    private static final byte[] LF_ESCAPE = new byte[]{BACKWARD_SLASH, 'n'};
    private static final byte CR = 13;
    private static final byte[] CR_ESCAPE = new byte[]{BACKWARD_SLASH, 'r'};
    private static final byte HORIZONTAL_TAB = 9;
    private static final byte[] HORIZONTAL_TAB_ESCAPE = new byte[]{BACKWARD_SLASH, 't'};
    private static final byte SPACE = (byte) ' ';

    // shift between the Smalltalk epoch (1901-01-01) and the Unix epoch (1970-01-01)
    public static final long TIME_SHIFT_IN_MILLIS = new Date(70, 0, 1).getTime() - new Date(1, 0, 1).getTime();
    /**
     * Whole seconds between the two epochs, which writeJsonTimeStampValue subtracts to turn
     * Smalltalk seconds into Unix time. The deprecated Date constructors count years from 1900 and
     * use the default time zone for both dates.
     */
    public static final long TIME_SHIFT_IN_SECONDS = TIME_SHIFT_IN_MILLIS / 1000L;
    /**
     * Upper bound that writeJsonTimeStampValue checks for 64-bit timestamps.
     */
    public static final long SMALLTALK_TIMESTAMP_MAX_IN_SECONDS = 255579753599L;

    /**
     * Reads ext8, ext16 and ext32 lengths, all unsigned; readMpSymbol narrows the result to int.
     */
    public static long readMpExtLength(ByteBuffer m, byte b) {
        return switch (b) {
            case (byte) 0xc7 -> Byte.toUnsignedLong(m.get());
            case (byte) 0xc8 -> m.getChar();
            case (byte) 0xc9 -> Integer.toUnsignedLong(m.getInt());
            default -> throw new MpFormatException("Illegal EXT code encountered: " + hex(b));
        };
    }

    /**
     * Reads four bytes as a float in the buffer's byte order and writes Float.toString's text
     * unquoted in a FLOAT wrapper, so 1.5f becomes 1.5. writeJsonDouble does the same with eight
     * bytes and DOUBLE.
     */
    public static void writeJsonFloat(ByteBuffer m, ByteBuffer j) {
        final byte[] bytes = createJsonFloatValue(m, j);
        writeJsonPrimitiveObject(j, FastJson.PPC.FLOAT.classTerm, bytes, false);
    }

    public static byte[] createJsonFloatValue(ByteBuffer m, ByteBuffer j) {
        final float f = m.getFloat();
        final byte[] bytes = Float.toString(f).getBytes(FastJson.CHARSET);
        return bytes;
    }

    public static void writeJsonDouble(ByteBuffer m, ByteBuffer j) {
        final byte[] bytes = createJsonDoubleValue(m, j);
        writeJsonPrimitiveObject(j, FastJson.PPC.DOUBLE.classTerm, bytes, false);
    }

    public static byte[] createJsonDoubleValue(ByteBuffer m, ByteBuffer j) {
        final double d = m.getDouble();
        final byte[] bytes = Double.toString(d).getBytes(FastJson.CHARSET);
        return bytes;
    }

    /**
     * A CHARACTER payload is one two-byte char, written as a one-character quoted string inside a
     * CHARACTER wrapper.
     */
    public static void writeJsonCharacter(ByteBuffer m, ByteBuffer j) {
        final byte[] bytes = createJsonCharacterValue(m, j);
        writeJsonPrimitiveObject(j, FastJson.PPC.CHARACTER.classTerm, bytes, true);
    }

    public static byte[] createJsonCharacterValue(ByteBuffer m, ByteBuffer j) {
        final char c = m.getChar();
        final byte[] bytes = new String(new char[]{c}).getBytes(FastJson.CHARSET);
        return bytes;
    }

    public static void writeJsonInteger(ByteBuffer m, ByteBuffer j, byte b) {
        writeJsonIntegerValue(m, j, b);
    }

    /**
     * Writes an integer as a bare decimal; 0xcc to 0xcf are unsigned and 0xd0 to 0xd3 signed. In
     * big-endian order, 0xcd 0x01 0x2c gives 300 and 0xd0 0xff gives -1. 0xcf followed by eight
     * 0xff bytes gives 18446744073709551615 through Long.toUnsignedString.
     */
    public static void writeJsonIntegerValue(ByteBuffer m, ByteBuffer j, byte b) {
        byte[] bytes;
        switch (b) {
            case (byte) 0xcc -> {
                final byte i = m.get();
                final int u = Byte.toUnsignedInt(i);
                bytes = Integer.toString(u, 10).getBytes(FastJson.CHARSET);
                j.put(bytes);
            }
            case (byte) 0xcd -> {
                final int u = m.getChar();
                bytes = Integer.toString(u, 10).getBytes(FastJson.CHARSET);
                j.put(bytes);
            }
            case (byte) 0xce -> {
                final int i = m.getInt();
                final long u = Integer.toUnsignedLong(i);
                bytes = Long.toString(u, 10).getBytes(FastJson.CHARSET);
                j.put(bytes);
            }
            case (byte) 0xcf -> {
                final long i = m.getLong();
                bytes = Long.toUnsignedString(i, 10).getBytes(FastJson.CHARSET);
                j.put(bytes);
            }
            // signed integers
            case (byte) 0xd0 -> {
                final byte i = m.get();
                bytes = Byte.toString(i).getBytes(FastJson.CHARSET);
                j.put(bytes);
            }
            case (byte) 0xd1 -> {
                final short i = m.getShort();
                bytes = Short.toString(i).getBytes(FastJson.CHARSET);
                j.put(bytes);
            }
            case (byte) 0xd2 -> {
                final int i = m.getInt();
                bytes = Integer.toString(i).getBytes(FastJson.CHARSET);
                j.put(bytes);
            }
            case (byte) 0xd3 -> {
                final long i = m.getLong();
                bytes = Long.toString(i).getBytes(FastJson.CHARSET);
                j.put(bytes);
            }
            default -> {
                // A positive fixint is its own value, so 0x05 is written as 5.
                if (Code.isPosFixInt(b)) {
                    bytes = Byte.toString(b).getBytes(FastJson.CHARSET);
                    j.put(bytes);
                } else
                    throw new MpFormatException("Unknown integer indicator " + hex(b) + " !");
            }
        }
    }

    /**
     * The dispatcher has already consumed the lead byte. The eight-byte number becomes its label,
     * quoted inside a UNIQINTEGER wrapper.
     */
    public static void writeUniqInteger(ByteBuffer m, ByteBuffer j, byte b) {
        final long u = m.getLong();
        final byte[] base62 = Encode.LtreeLabelEncoder.toLabel(u);
        writeJsonPrimitiveObject(j, FastJson.PPC.UNIQINTEGER.classTerm, base62, true);
    }

    /**
     * Produces {<classTerm>,<value name>:<value>}. isString adds quotes around value; otherwise
     * value is copied as given and must already be valid JSON.
     */
    public static void writeJsonPrimitiveObject(ByteBuffer j, byte[] classTerm, byte[] value, boolean isString) {
        writeJsonPrimitiveObjectPrefix(j, classTerm);

        if (isString) j.put((byte) '"');

        j.put(value);

        if (isString) j.put((byte) '"');

        writeJsonPrimitiveObjectPostfix(j);
    }

    /**
     * Opens a wrapper and writes the class term and the value field name; the caller then writes
     * the value and the postfix brace.
     */
    public static void writeJsonPrimitiveObjectPrefix(ByteBuffer j, byte[] classTerm) {
        j.put((byte)'{');
        j.put(classTerm);
        j.put((byte)',');
        j.put(FastJson.VALUE_FIELD_NAME);
        j.put((byte)':');
    }

    public static void writeJsonPrimitiveObjectPostfix(ByteBuffer j) {
        j.put((byte)'}');
    }

    /**
     * Only fixext4 (32-bit seconds) and fixext8 (64-bit seconds) are accepted. The type byte then
     * picks the UTC (0xff) or local (0xfe) wrapper, and both use writeJsonTimeStampValue.
     */
    public static void writeJsonFixExt(ByteBuffer m, ByteBuffer j, byte b) {
        int bitCount;
        switch (b)
        {
            case (byte) 0xd6 -> bitCount = 32;
            case (byte) 0xd7 -> bitCount = 64;
            default -> throw new MpFormatException("Timestamp (UTC): Currently only FIXEXT4 and FIXEXT8 is supported; but found " + hex(b) + "!");
        }
        byte type = m.get();
        switch (type) {
            case (byte) 0xff -> writeJsonTimeStamp(m, j, bitCount);
            case (byte) 0xfe -> writeJsonTimeStampLocal(m, j, bitCount);
            default -> throw new MpFormatException("Expected TimeStampCode but found " + hex(type) + "!");
        }
    }

    public static void writeJsonTimeStampLocal(ByteBuffer m, ByteBuffer j, int bitCount) {
        writeJsonPrimitiveObjectPrefix(j, FastJson.PPC.TIMESTAMPLOCAL.classTerm);
        writeJsonTimeStampValue(m, j, bitCount);
        writeJsonPrimitiveObjectPostfix(j);
    }

    public static void writeJsonTimeStamp(ByteBuffer m, ByteBuffer j, int bitCount) {
        writeJsonPrimitiveObjectPrefix(j, FastJson.PPC.TIMESTAMPUTC.classTerm);
        writeJsonTimeStampValue(m, j, bitCount);
        writeJsonPrimitiveObjectPostfix(j);
    }

    /**
     * The seconds count from the Smalltalk epoch. A 32-bit value is read unsigned and needs no
     * range check, while a 64-bit value must lie between 0 and SMALLTALK_TIMESTAMP_MAX_IN_SECONDS.
     * Subtracting TIME_SHIFT_IN_SECONDS gives Unix seconds, and multiplying by 1000 gives the
     * milliseconds Date expects.
     */
    public static void writeJsonTimeStampValue(ByteBuffer m, ByteBuffer j, int bitCount) {
        final long seconds;
        switch (bitCount) {
            case 32 -> seconds = Integer.toUnsignedLong(m.getInt());
            case 64 -> {
                seconds = m.getLong();
                if (seconds < 0 || seconds > SMALLTALK_TIMESTAMP_MAX_IN_SECONDS)
                    throw new MpFormatException("TIMESTAMP_UTC: Number of seconds would result in a timestamp not in the supported interval [1901-01-01T00:00:00.000,9999-12-31T23:59:59.000]!");
            }
            default -> throw new MpFormatException("Encountered unsupported bit length for TimeStamp (UTC): " + bitCount);
        }

        final Date date = new Date((seconds - TIME_SHIFT_IN_SECONDS) * 1000);  // Unix time in millis
        final String ts;

        // The formatter is shared through FastJson, so it is used only while its own monitor is
        // held.
        synchronized (FastJson.ISO_8601_FORMAT) { ts = FastJson.ISO_8601_FORMAT.format(date); }

        j.put((byte)'"');
        j.put(ts.getBytes(FastJson.CHARSET));
        j.put((byte)'"');
    }

    /**
     * Reads the count, then an array type byte that selects the PPC class term, and writes the
     * elements as a JSON array in the wrapper's value field.
     */
    public static void writeJsonArray(ByteBuffer m, ByteBuffer j, byte b) {
        final long count = readArrayLength(m, b);
        final byte arrayType = m.get();
        final FastJson.PPC ppc = FastJson.PPC.fromArrayCodeToPPC(arrayType);

        j.put((byte)'{');
        j.put(ppc.classTerm);
        j.put((byte)',');
        j.put(FastJson.VALUE_FIELD_NAME_AND_SEPARATOR);

        writeJsonArrayElements(m, j, count);

        j.put((byte)'}');
    }

    /**
     * Reads array16 via getChar, array32 widened as unsigned, or the count held in a fixarray
     * byte.
     */
    public static long readArrayLength(ByteBuffer m, byte b) {
        return switch (b) {
            case (byte) 0xdc -> m.getChar();
            case (byte) 0xdd -> Integer.toUnsignedLong(m.getInt());
            default -> {
                if (Code.isFixedArray(b))
                    yield Code.fixarrayN(b);
                throw new MpFormatException("Found illegal ARRAY indicator byte " + hex(b));
            }
        };
    }


    /**
     * Writes count values as a comma-separated JSON array; a count of 0 gives [].
     */
    public static void writeJsonArrayElements(ByteBuffer m, ByteBuffer j, long count) {
        j.put((byte) '[');
        for (int i = 0; i < count; i++) {
            if (i > 0) j.put((byte)',');
            writeJsonValueUnOptimized(m, j); // write Json value
        }
        j.put((byte) ']');
    }

    /**
     * Key reader for symbol-keyed maps: the key is decoded to a String and written in quotes
     * without escaping.
     */
    public static void writeJsonKeyString(ByteBuffer m, ByteBuffer j) {
        String key = readMpSymbol(m);
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        j.put((byte)'"');
        j.put(keyBytes, 0, keyBytes.length);
        j.put((byte)'"');
    }

    /**
     * Writes count key:value pairs without braces; the caller writes the surrounding braces.
     */
    public static void writeJsonMapElements(ByteBuffer m, ByteBuffer j, long count, int mapType) {
        for (int i = 0; i < count; i++) {
            if (i > 0) j.put((byte)',');

            // depending on mapType keys are JSON-symbols or unsigned Integers
            switch (mapType) {
                // Keys of map type 0x21 are 0xf9 unique integers, the same distinction
                // writeMpValue's dictType makes when it encodes keys.
                case 0x21 -> writeJsonUniqInteger(m, j);
                default -> writeJsonKeyString(m, j);
            }

            j.put((byte)':');

            writeJsonValueUnOptimized(m, j); // write Json value
        }
    }

    public static String readMpString(ByteBuffer m) {
        byte b = m.get();
        return readMpString(m, b);
    }

    /**
     * A symbol is an ext header, type byte 0xfd and that many bytes decoded with FastJson.CHARSET.
     * A different type byte throws IllegalArgumentException rather than MpFormatException.
     */
    public static String readMpSymbol(ByteBuffer m) {
        byte b = m.get();
        int length = (int) readMpExtLength(m, b);
        byte code = m.get();
        if (code != (byte) 0xfd) throw new IllegalArgumentException("Code SYMBOL expected but found " + hex(code));
        byte[] bytes = new byte[length];
        for (int k = 0; k < length; k++) {
            b = m.get();
            bytes[k] = b;
        }
        return new String(bytes, FastJson.CHARSET);
    }

    /**
     * Reads the length for the given tag and decodes that many bytes with FastJson.CHARSET;
     * readMpString(m) reads the tag itself first.
     */
    public static String readMpString(ByteBuffer m, byte code) {
        final int length = readMpStringLength(m, code);
        byte[] bytes = new byte[length];
        for (int k = 0; k < length; k++) {
            byte b = m.get();
            bytes[k] = b;
        }
        return new String(bytes, FastJson.CHARSET);
    }

    /**
     * Returns a string's byte length from its tag. A fixstr keeps the length in its low five bits,
     * so 0xa8 gives 8. str8, str16 and str32 read one, two or four unsigned bytes.
     */
    public static int readMpStringLength(ByteBuffer m, byte b) {
        int length;
        if (Code.isFixStr(b)) {
            final int i = Byte.toUnsignedInt(b);
            length = i & 0x1f;
        } else {
            length = switch (b) {
                case (byte) 0xd9 -> Byte.toUnsignedInt(m.get());
                case (byte) 0xda -> Short.toUnsignedInt(m.getShort());
                case (byte) 0xdb -> {
                    int i = m.getInt();
                    final long longLength = Integer.toUnsignedLong(i);
                    // A str32 length above Integer.MAX_VALUE cannot be a Java array size and is
                    // rejected.
                    if (longLength > Integer.MAX_VALUE)
                        throw new IllegalArgumentException("String of length " + longLength + " cannot be written to fast json format!");
                    yield (int)longLength;
                }
                default -> throw new IllegalArgumentException("Expected STR-Type but found " + hex(b));
            };
        }
        return length;
    }

    /**
     * Writes only the opening brace and the quoted class encoding; writeJsonEmbeddedObject
     * continues with the comma and the values.
     */
    public static void writeJsonEmbeddedObjectStart(int classKey, ByteBuffer m, ByteBuffer j, byte b) {
        j.put((byte)'{');
        j.put(FastJson.CLASS_FIELD_NAME_AND_SEPARATOR);
        j.put((byte)'"');
        j.put(FastJson.classIndexEncoding((short) classKey));
        j.put((byte)'"');
    }

    /**
     * Requires the 0xe3 tag. The next byte is the string tag and goes straight to
     * writeJsonUnicodeString, so the path is escaped like any other string.
     */
    private void writeJsonPath(ByteBuffer m, ByteBuffer j) {
        byte b = m.get();
        if (b != (byte) 0xe3) throw new MpFormatException("Expected PATH_FIELD but found " + b);
        j.put((byte)',');
        j.put(FastJson.PATH_FIELD_NAME_AND_SEPARATOR);
        writeJsonUnicodeString(m, j, m.get());
    }

    /**
     * Checks the 0xe0 tag and returns the two-byte class index that follows.
     */
    public static short readMpObjectStart(ByteBuffer m, byte b) {
        short key;
        if (b != (byte) 0xe0) throw new IllegalArgumentException("Expected START_OBJECT but found " + hex(b));
        key = m.getShort();
        return key;
    }

//
//
// MpFormat -> Json for candidates
// reading from mp-ByteBuffer and writing to Json-ByteBuffer
//

    public void writeJsonTopLevelCandidate(ByteBuffer m, ByteBuffer j) {
        // Candidate reader: only an object start is accepted, and the result is a flat JSON object
        // of selected attributes rather than the class-tagged form of writeJsonTopLevelObject.
        byte b = m.get();
        switch (b) {
            case (byte) 0xe0 -> writeJsonIdentifiableCandidate(m, j, b);
            default -> throw new RuntimeException("Mp Object stream starts with illegal byte " + Integer.toHexString(b));
        }
    }

    /**
     * The class index is validated, but nothing from it is written. Fields are read straight after
     * the index, so the stream must hold no path or modification pair here. The closing 0xe1 is
     * checked after the fields.
     */
    public void writeJsonIdentifiableCandidate(ByteBuffer m, ByteBuffer j, byte b) {
        writeJsonCandidateStart(m, j, b);
        byte next = writeCandidateFieldsAsJson(m, j);
        if (next != (byte) 0xe1) {
            throw new MpFormatException("Expected END_OBJECT but found " + hex(next));
        }
    }

    /**
     * Throws for an unknown class index and for any class other than Person, before any JSON is
     * written.
     */
    private short writeJsonCandidateStart(ByteBuffer m, ByteBuffer j, byte b) {
        short classIndex = readMpObjectStart(m, b);

        String className = Optimizer.classNames[classIndex];
        if (className == null)
            throw new MpFormatException("No class corresponds to class key " + classIndex);

        // only Person objects are allowed as candidates
        if(!"Person".equals(className)) {
            throw new MpFormatException("Smalltalk class '"+className+"' is not allowed for candidate upload!");
        }

        return classIndex;
    }

    /**
     * Keeps only fields listed in Candidates.attributes and counts only those for commas, so an
     * object whose first fields are dropped still begins without a comma.
     */
    public byte writeCandidateFieldsAsJson(ByteBuffer m, ByteBuffer j) {
        j.put((byte)'{');
        byte b;
        int index = 0;
        while ((b = m.get()) == (byte) 0xe2) {
            String field = readMpString(m);
            if (Candidates.attributes.contains(field)) {
                if (index++ > 0) j.put((byte) ',');
                writeJsonField(j, field);
                writeJsonValueUnOptimized(m, j);
            } else {
                // skip the value: write it to the json buffer and rewind the position afterwards
                final int jsonBufferPos = j.position();
                writeJsonValueUnOptimized(m, j);
                j.position(jsonBufferPos);
            }
        }
        j.put((byte) '}');
        return b;
    }
}
