// The example that plays the Smalltalk host: it calls RestClient and works on its side of the
// shared buffer XBuffer.x. It is not part of the library.
package com.gartetec.iq.example;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.gartetec.iq.client.AgentException;
import com.gartetec.iq.client.Encode;
import com.gartetec.iq.client.FastJson;
import com.gartetec.iq.client.RestClient;
import com.gartetec.iq.client.XBuffer;
import com.gartetec.iq.client.mp.Mp;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class HostExample {

    /**
     * The freeze code is passed both to init and to uploadProject in main, so the project is
     * uploaded under the class infos loaded for it.
     */
    public static final int FREEZE_CODE = 300;
    /**
     * Three newline-terminated class records with the keys 64, 65 and 66; main encodes key 65 as
     * the class of every uploaded part.
     */
    public static final String CLASS_INFOS =
            "{\"name\":\"Person\",\"field\":\"@self\",\"key\":\"64\",\"info\":{}}\n"
            + "{\"name\":\"Part\",\"field\":\"@self\",\"key\":\"65\",\"info\":{}}\n"
            + "{\"name\":\"Note\",\"field\":\"@self\",\"key\":\"66\",\"info\":{}}\n";

    /**
     * This is the longest wait for Java to change a header, checked by pause; drain restarts it
     * after each object, while write does not.
     */
    static final long TIMEOUT_MILLIS = 60_000;
    static final long SLEEP_MILLIS = 5;
    /**
     * One mapper is shared: encode asks it for a fresh parser per line, and main reads the
     * business unit reply with it.
     */
    static final ObjectMapper OM = new ObjectMapper();

    private HostExample() { /* prevent instantiation */ }

    /**
     * finish holds the state that ended the wait (12 or 14 from write, 3 or 14 from drain);
     * objects holds the lines read before that state arrived, in buffer order.
     */
    public record Result(int finish, List<String> objects) {}

    /**
     * An upload line {"@":..,"@p":..,"@m":..,"@w":{..}} as its MessagePack body.
     */
    public static byte[] changeObject(String line) {
        return encode(line, (jp, m) -> Mp.writeChangeObjectMp(m, jp));
    }

    /**
     * A line {"@":..,"@w":{..}} without a path as its MessagePack body, as candidates are sent.
     */
    public static byte[] plainObject(String line) {
        return encode(line, (jp, m) -> Mp.writeMp(m, jp));
    }

    /**
     * Runs one of the Mp writers over a parser of the line and returns only the bytes it wrote; a
     * body that outgrows the 1 MiB buffer fails with BufferOverflowException, which is not retried
     * here.
     */
    private static byte[] encode(String line, FastJson.MpWriter writer) {
        final ByteBuffer m = ByteBuffer.allocate(1024 * 1024);
        try {
            writer.write(OM.createParser(line), m);
        } catch (IOException e) {
            // The IOException is wrapped so that the lambda-based callers need no throws clause.
            throw new UncheckedIOException(e);
        }
        return bytesOf(m);
    }

    /**
     * The body of a delete line: 0xe5, the path label, an array header and the labels, each label
     * a unique integer (0xf9 and 8 bytes). The array has no type byte.
     */
    public static byte[] deleteObject(String pathLabel, String... labels) {
        // The size covers the worst case: one type byte, 9 bytes per tagged label (0xf9 plus 8)
        // for the path and each label, and up to 5 bytes for the array header. For example, one
        // label reserves 24 bytes but writes 20, and bytesOf keeps only those 20.
        final ByteBuffer m = ByteBuffer.allocate(1 + 9 + 5 + 9 * labels.length);
        m.put((byte) 0xe5);
        putLabel(m, pathLabel);
        // These are MessagePack array headers: fixarray below 16 entries, array 16 with a 2-byte
        // count below 65536, and array 32 with a 4-byte count otherwise; ByteBuffer writes the
        // counts big-endian, as the format needs.
        if (labels.length < 16) {
            m.put((byte) (0x90 | labels.length));
        } else if (labels.length < 65536) {
            m.put((byte) 0xdc);
            m.putChar((char) labels.length);
        } else {
            m.put((byte) 0xdd);
            m.putInt(labels.length);
        }
        for (String label : labels)
            putLabel(m, label);
        return bytesOf(m);
    }

    private static void putLabel(ByteBuffer m, String label) {
        m.put((byte) 0xf9);
        // The label's ASCII bytes go through LtreeLabelEncoder, and the resulting long is written
        // in the buffer's default big-endian order.
        m.putLong(Encode.LtreeLabelEncoder.fromLabel(label.getBytes(StandardCharsets.US_ASCII)));
    }

    private static byte[] bytesOf(ByteBuffer m) {
        final byte[] bytes = new byte[m.position()];
        // The absolute get copies from index 0 up to the write position without flipping, so m's
        // position and limit stay as they are.
        m.get(0, bytes);
        return bytes;
    }

    /**
     * The host's upload side. The library method (postObjects, uploadProject, postCandidates) has
     * been called already. Returns the finish code Java answers with: 12 done, 14 failed.
     */
    public static int write(List<byte[]> bodies) {
        // The duplicate gives this method its own position and byte order over the same shared
        // memory; all header words are little-endian, and only absolute gets and puts are used.
        final ByteBuffer x = XBuffer.x.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int p = 0;
        for (byte[] body : bodies) {
            // Each body is padded to a multiple of 4 so that every header stays 4-byte aligned;
            // for example, a 10-byte body at p = 0 gets pad 2, and the next header goes at 0 + 8 +
            // 10 + 2 = 20.
            final int pad = (4 - body.length % 4) % 4;
            final int next = p + 8 + body.length + pad;
            // This example fills the buffer once and does not wrap.
            if (next + 8 > x.capacity())
                throw new IllegalStateException("The objects do not fit into the buffer");
            // The body starts after the 8-byte header, which holds the state and padding at p and
            // the offset of the next header at p + 4.
            x.put(p + 8, body);
            for (int i = 0; i < pad; i++)
                x.put(next - pad + i, (byte) 0);
            // The following header is cleared before this one is announced, so a reader that moves
            // on to next finds state 0 instead of bytes left from an earlier use of the buffer.
            x.putInt(next, 0);
            x.putInt(next + 4, 0);
            // The offset of the next header is written before header1, so it is already in place
            // when the state changes; header1 carries state 6 in its low byte and the padding in
            // the next byte.
            x.putInt(p + 4, next);
            // header1 last: it announces the object
            x.putInt(p, 6 | pad << 8);
            p = next;
        }
        // After the last object, state 11 goes into the header at p; an empty list writes it at 0.
        // The loop then polls that same word until its low byte becomes 12 or 14.
        x.putInt(p, 11);
        // The deadline is set only once, so the whole answer must arrive within TIMEOUT_MILLIS.
        final long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (true) {
            final int state = x.getInt(p) & 0xff;
            if (state == 12 || state == 14)
                return state;
            pause(deadline);
        }
    }

    /**
     * The host's read side for query, person, undo and redo results. Each object comes back as a
     * JSON line {"@":..,"@w":{..}}, with "@p" after the class where the body holds a path.
     */
    public static Result drain() {
        // The reader starts at offset 0 with its own little-endian view. Any state other than 7,
        // 10, 3 or 14, such as 0, means nothing is ready yet, and the loop pauses until the
        // deadline.
        final ByteBuffer x = XBuffer.x.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        final List<String> objects = new ArrayList<>();
        // The deadline is restarted after every object read, so the timeout limits only the
        // silence between objects.
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        int p = 0;
        while (true) {
            final int header1 = x.getInt(p);
            switch (header1 & 0xff) {
                case 7 -> {
                    // The padding sits in bits 8 to 15. The body length is the gap to next minus
                    // the 8-byte header and the padding; for example, next 20, p 0 and padding 2
                    // give 10 bytes.
                    final int padding = (header1 >> 8) & 0xff;
                    final int next = x.getInt(p + 4);
                    final byte[] body = new byte[next - padding - (p + 8)];
                    x.get(p + 8, body);
                    objects.add(toJson(body));
                    // mark it as read, keep padding and offset
                    x.putInt(p, 4 | padding << 8);
                    p = next;
                    deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
                }
                // State 10 sends the reader back to the start of the buffer, where the next header
                // is expected.
                case 10 -> p = 0;
                // States 3 and 14 end the read, and the lines gathered so far are returned with
                // that code, so a failure can still hand back a partial list.
                case 3 -> {
                    return new Result(3, objects);
                }
                case 14 -> {
                    return new Result(14, objects);
                }
                default -> pause(deadline);
            }
        }
    }

    /**
     * Converts a body to one JSON line, starting with an output buffer of 256 bytes plus 16 per
     * body byte. Whenever that is too small, it retries with a buffer four times larger, and each
     * try starts afresh from a new wrap of the body.
     */
    public static String toJson(byte[] body) {
        int size = 256 + 16 * body.length;
        while (true) {
            final ByteBuffer m = ByteBuffer.wrap(body);
            final ByteBuffer j = ByteBuffer.allocate(size);
            try {
                // The first byte is read here and passed in as the tag, so the writer continues
                // from byte 1 of the body.
                Mp.writeJsonEmbeddedObject(m, j, m.get());
                final String json = new String(j.array(), 0, j.position(), StandardCharsets.UTF_8);
                // the path, if any, follows the class index: 0xe0, 2 bytes, 0xe3
                if (body.length < 4 || body[3] != (byte) 0xe3)
                    return json;
                final String path = Mp.readMpString(ByteBuffer.wrap(body, 4, body.length - 4));
                // The path is spliced in after the first comma, which closes the "@" value; for
                // example, {"@":"11","@w":{..}} becomes {"@":"11","@p":"<path>","@w":{..}}.
                return json.replaceFirst(",", ",\"@p\":\"" + path + "\",");
            } catch (BufferOverflowException e) {
                size *= 4;
            }
        }
    }

    /**
     * Throws once the deadline has passed and otherwise sleeps 5 ms; an interrupt restores the
     * thread's flag before it is turned into an unchecked exception.
     */
    private static void pause(long deadline) {
        if (System.currentTimeMillis() > deadline)
            throw new IllegalStateException("No answer from Java in the shared buffer");
        try {
            Thread.sleep(SLEEP_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /**
     * Waits until the background job has ended and returns the error it left, if any.
     */
    public static AgentException waitForJobs(RestClient c) throws InterruptedException {
        // Polls at most 1000 times with 10 ms between, about ten seconds, and stops early once no
        // server thread is active.
        for (int i = 0; i < 1000 && c.activeServerThreads() > 0; i++)
            Thread.sleep(10);
        if (c.activeServerThreads() > 0)
            throw new IllegalStateException("The background job does not end");
        // Returns the error, or null when the job ended without one; a second poll then returns
        // null, as BackgroundJobTest shows.
        return c.pollAsyncException();
    }

    private static void report(AgentException e) {
        if (e != null)
            System.out.println("background job failed: " + e.getMessage());
    }

    public static void main(String[] args) throws Exception {
        final String url = args[0];
        final String user = args[1];
        final String password = args[2];
        // Class index 65, the Part record of CLASS_INFOS, is encoded as ASCII text for the "@"
        // field of each upload line.
        final String part = new String(Encode.ClassIndexEncoder.encode((short) 65), StandardCharsets.US_ASCII);

        final RestClient c = new RestClient(url, 0);
        System.out.println("password login available: " + c.isPasswordLoginAvailable());
        System.out.println("login: " + c.login(user, password));
        System.out.println("init: " + c.init(FREEZE_CODE, CLASS_INFOS));

        // The business unit's id is taken from the "id" field of the JSON reply.
        final String buId = OM.readTree(c.createBusinessUnit("{\"name\":{\"en\":\"Example unit\"}}")).get("id").asText();
        System.out.println("business unit: " + buId);
        final String label = c.getNewProjectLabel();
        System.out.println("project label: " + label);

        // Each row holds a ten-character label, a name and a count; the label is appended to the
        // project label to form the object's path.
        final String[][] parts = {{"A000000001", "Wheel", "4"}, {"A000000002", "Axle", "2"}, {"A000000003", "Frame", "1"}};
        final List<byte[]> bodies = new ArrayList<>();
        for (String[] p : parts)
            bodies.add(changeObject("{\"@\":\"" + part + "\",\"@p\":\"" + label + "." + p[0] + "\",\"@m\":1,"
                    + "\"@w\":{\"name\":\"" + p[1] + "\",\"count\":" + p[2] + "}}"));
        // The upload is started first. write then fills the buffer and waits for the finish code,
        // and waitForJobs waits for the background job to end.
        c.uploadProject("{\"en\":\"Example project\"}", label, FREEZE_CODE, buId);
        System.out.println("upload finished with " + write(bodies) + " (12 = done)");
        report(waitForJobs(c));

        // The project is locked before the query and unlocked at the end.
        System.out.println("lock: " + c.lockBusinessUnitProject(label));
        c.executeQuery("/objects?path=" + label);
        // executeQuery only starts the job; drain then collects its objects from the shared buffer
        // until state 3 or 14 arrives.
        final Result result = drain();
        System.out.println("query finished with " + result.finish() + " (3 = done)");
        for (String line : result.objects())
            System.out.println("  " + line);
        report(waitForJobs(c));

        System.out.println("unlock: " + c.unlockBusinessUnitProject(label));
        System.out.println("logout: " + c.logout());
        // the library's background threads are daemons
        System.exit(0);
    }
}
