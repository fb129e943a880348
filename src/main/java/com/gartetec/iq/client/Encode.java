package com.gartetec.iq.client;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

/**
 * Holds three static encoders: short class indexes to one or two characters, 64-bit values to
 * fixed-length base-62 labels, and a per-thread generator of time-based long ids.
 */
public class Encode {

  /**
   * This Formatter converts a short identifier into a short 1 or 2 byte hash. for <2^6 it is a one
   * byte hash, else it is a 2 byte hash
   */
  public static final class ClassIndexEncoder {

    /**
     * The alphabet is ordered digits, capitals, small letters, then two extra symbols, so index 10
     * is 'A' and index 36 is 'a'.
     */
    static final int BASE = 64;
    static final int B_SHIFT = 6;
    static byte[] CHARS = new byte[BASE];

    static {
      byte curr = 0;
      // 10 chars for numbers 0-9
      for (byte i = 0x30; i <= 0x39; i++) {
        CHARS[curr] = i;
        curr++;
      }
      // 26 chars for capital letters
      for (byte i = 0x41; i <= 0x5A; i++) {
        CHARS[curr] = i;
        curr++;
      }
      // 26 chars for small letters
      for (byte i = 0x61; i <= 0x7A; i++) {
        CHARS[curr] = i;
        curr++;
      }
      // remaining 2 characters
      CHARS[curr++] = (byte) 0x7C;
      CHARS[curr++] = (byte) 0x7E;
    }

    /**
     * Reverse lookup for ASCII. Entries not set stay 0, so a byte outside the alphabet decodes the
     * same as '0'. Bytes above 127 are negative in Java and make the lookup throw.
     */
    static short[] INDEX_OF = new short[128];
    static {
      for (byte i = 0; i < BASE; i++) {
        // index char
        byte c = CHARS[i];
        // index in index_of
        INDEX_OF[c] = i;
      }
    }

    /**
     * Values 0..63 give one character and 64..4095 give two, high six bits first. For example, 100
     * = 1*64 + 36 gives "1a". Negative values and values of 4096 or more fail with an index
     * exception.
     */
    public static byte[] encode(short n) {
      byte[] res;
      if (n < BASE) {
        res = new byte[1];
        res[0] = CHARS[n];
      } else {
        res = new byte[2];
        res[1] = CHARS[n & 63];
        res[0] = CHARS[n >>> B_SHIFT];
      }
      return res;
    }

    /**
     * Writes the same characters as encode at the buffer's position and advances it by one or two
     * bytes.
     */
    public static void encodeTo(final ByteBuffer buffer, final short n) {
      if (n < BASE) {
        buffer.put(CHARS[n]);
      } else {
        buffer.put(CHARS[n >>> B_SHIFT]);
        buffer.put(CHARS[n & 63]);
      }
    }

    /**
     * The length alone picks the form. Exactly two bytes are read as high and low digit, any other
     * length uses only the first byte, and an empty array throws.
     */
    public static short decode(byte[] l) {
      if (l.length == 2) {
        short r = INDEX_OF[l[0]];
        r = (short) (r << B_SHIFT);
        r += INDEX_OF[l[1]];
        return r;
      }
      return INDEX_OF[l[0]];
    }

    /**
     * Same rules as the byte form. Characters above 127 throw.
     */
    public static short decode(String l) {
      if (l.length() == 2) {
        short r = INDEX_OF[l.charAt(0)];
        r = (short) (r << B_SHIFT);
        r += INDEX_OF[l.charAt(1)];
        return r;
      }
      return INDEX_OF[l.charAt(0)];
    }
  }

  /**
   * Labels hold an unsigned 64-bit value as base-62 digits, most significant first, in 10 or 11
   * characters.
   */
  public static final class LtreeLabelEncoder {

    static final int BASE = 62;
    static final byte[] CHARS = new byte[BASE];

    static {
      byte curr = 0;
      // 10 chars for numbers 0-9
      for (byte i = 0x30; i <= 0x39; i++) {
        CHARS[curr] = i;
        curr++;
      }
      // 26 chars for capital letters
      for (byte i = 0x41; i <= 0x5A; i++) {
        CHARS[curr] = i;
        curr++;
      }
      // 26 chars for small letters
      for (byte i = 0x61; i <= 0x7A; i++) {
        CHARS[curr] = i;
        curr++;
      }
    }


    static final short[] INDEX_OF = new short[128];
    static {
      for (byte i = 0; i < BASE; i++) {
        // index char
        byte c = CHARS[i];
        // index in index_of
        INDEX_OF[c] = i;
      }
    }

    /**
     * MAX_L*62 + MAX_R = 18446744073709551615 = 2^64-1. The first ten digits of an 11-character
     * label may reach MAX_L, and only then is the last digit capped at 15.
     */
    static final long MAX_L = 297528130221121800L;
    static final long MAX_R = 15L;

    /**
     * The long is read as unsigned: negative inputs stand for 2^63..2^64-1 and always take 11
     * characters.
     */
    public static byte[] toLabel(long u) {
      long l = u;
      byte[] res;
      if (l >= 0) {
        // Ten base-62 digits reach up to 62^10-1 = 839299365868340223. At or above this threshold
        // an eleventh position is added.
        int eleventhDigit = 839299365868340224L > l ? 0 : 1;
        res = new byte[10 + eleventhDigit];
        // positions the digits do not reach are leading zeros
        Arrays.fill(res, CHARS[0]);
        int pos = 10 + eleventhDigit - 1;
        while (l > 0) {
          final byte c = (byte) (l % BASE);
          res[pos--] = CHARS[c];
          l = l / BASE;
        }
      } else {
        res = new byte[11];
        int pos = 10;
        // With u = 2h + b and h = 31q + r, u = 62q + (2r + b), where 2r + b lies in 0..61, so the
        // last digit and the quotient come out without signed overflow. For example, 125 gives h =
        // 62, b = 1, r = 0, q = 2, so the digit is 1 and 125 = 2*62 + 1.
        final long l_odd = (l & 0x1);
        l = l >>> 1;
        // unsigned division by 62 done on the halved value
        byte c = (byte) ((l % 31L) * 2 + l_odd);
        res[pos--] = CHARS[c];
        l = l / 31L;
        while (l > 0) {
          c = (byte) (l % BASE);
          res[pos--] = CHARS[c];
          l = l / BASE;
        }
      }
      return res;
    }

    /**
     * A label shorter than 10 or longer than 11 bytes, or one with a byte outside the base-62
     * alphabet, raises an index error that is turned into IllegalArgumentException.
     */
    public static long fromLabel(byte[] label) {
      final int L = label.length;
      long l;
      long r;
      try {
        for (final byte b : label) {
          if (INDEX_OF[b] == 0 && b != '0') { // not a base-62 digit
            throw new IndexOutOfBoundsException(b);
          }
        }
        l = 0;
        for (int i = 0; i < 10; i++) {
          l = l * BASE + INDEX_OF[label[i]];
        }
        if (L < 11) {
          return l;
        }
        if (L > 11) {
          throw new IndexOutOfBoundsException(11);
        }
        // This check must come before the final multiplication. After ten digits l is below 62^10
        // and fits in a long, but l*62 + r can pass 2^64-1.
        r = INDEX_OF[label[10]];
        // Check for illegal input
        if ((l > MAX_L) || (l == MAX_L && r > MAX_R)) {
          throw new IllegalArgumentException(
              "Label cannot be decoded to an 8byte unsigned integer. Label is too large!");
        }
      } catch (IndexOutOfBoundsException e) { // label too short, too long or illegal character
        if (L < 10) {
          throw new IllegalArgumentException(
              "Label '" + new String(label) + "' is too short (min is 10 characters)!");
        }
        if (L > 11) {
          throw new IllegalArgumentException(
              "Label '" + new String(label) + "' is too long (max is 11 characters)!");
        }
        throw new IllegalArgumentException("Label contains illegal characters!");
      }
      // For 11-character labels the product can pass Long.MAX_VALUE and wrap. The result is the
      // unsigned value in two's complement, the same form toLabel takes as input.
      l = l * BASE + r;
      return l;
    }

    /**
     * Null, or any string fromLabel rejects, gives false. UTF-8 turns non-ASCII characters into
     * bytes above 127, which fail the lookup.
     */
    public static boolean isLabel(final String l) {
      if (l == null) {
        return false;
      } else {
        try {
          fromLabel(l.getBytes(StandardCharsets.UTF_8));
          return true;
        } catch (IllegalArgumentException e) {
          return false;
        }
      }
    }
  }

  /**
   * This class offers a uniq id generator.
   *
   * <ul>
   * <status>(8 bit)</status>
   * <year>(6)</year>
   * <month>(4)</month>
   * <day>(5)</day>
   * <hour>(5)</hour>
   * <minute>(6)</minute>
   * <seconds>(6)</seconds>
   * <splitseconds>(4)</splitseconds>
   * <thread>(8)</thread>
   * <sequential>(12)</sequential>
   * </ul>
   */
  public static class UniqIntegerGenerator {
    private UniqIntegerGenerator() {}

    public static final ZoneId UTC = ZoneId.of("UTC");
    /** starts two seconds before the current time */
    public static final ThreadLocal<LocalDateTime> lastTime =
        ThreadLocal.withInitial(() -> LocalDateTime.now(UTC).minus(2, ChronoUnit.SECONDS));
    public static final ZoneOffset UTC_OFFSET = ZoneOffset.UTC;

    /** one sixteenth of 1000 */
    public static final float SIXTEENTH_OF_A_1000 = 1000f / 16f;

    public static class ThreadInfo {
      private Short shortThreadId;
      private Long longThreadId;

      public ThreadInfo(final Short shortThreadId, final Long longThreadId) {
        super();
        this.shortThreadId = shortThreadId;
        this.longThreadId = longThreadId;
      }

      public Short getShortThreadId() {
        return shortThreadId;
      }

      public Long getLongThreadId() {
        return longThreadId;
      }


    }

    /**
     * Per-thread count of ids within the current time bucket. It has 12 bits, so it can reach at
     * most 4095.
     */
    public static final ThreadLocal<Short> lastCounter = ThreadLocal.withInitial(() -> (short) 0);

    /** mapping for thread id to Long id */
    public static final ConcurrentHashMap<Long, ThreadInfo> threadIds = new ConcurrentHashMap<>(256);
    public static int THREAD_ID_MAX = 255;
    public static AtomicInteger threadCounter = new AtomicInteger(0);

    /**
     * Runs on a thread's first id and takes the next threadCounter value. Ids 0..255 fit the 8-bit
     * field. From the 257th thread on, a thread takes the id of a thread that has ended, and throws
     * only when all 256 belong to live threads.
     */
    public static final ThreadLocal<Short> threadId = ThreadLocal.withInitial(() -> {
      Thread t = Thread.currentThread();
      long l = t.getId();
      short newThreadId =
          (short) threadCounter.getAndUpdate(c -> Math.min(c + 1, THREAD_ID_MAX + 1));
      if (UniqIntegerGenerator.THREAD_ID_MAX < newThreadId) {
        // All ids are given: take the one of a thread that has ended, then wait out its last split
        // second so that none of its ids can come again.
        synchronized (threadIds) {
          final Set<Long> alive = new HashSet<>();
          Thread.getAllStackTraces().keySet().forEach(a -> alive.add(a.getId()));
          final ThreadInfo ended = threadIds.values().stream()
              .filter(i -> !alive.contains(i.getLongThreadId())).findAny().orElse(null);
          if (ended == null) {
            throw new RuntimeException("Number of threads exceeded THREAD_ID_MAX");
          }
          threadIds.remove(ended.getLongThreadId());
          newThreadId = ended.getShortThreadId();
        }
        for (final long until = System.nanoTime() + 63_000_000L; System.nanoTime() < until;) {
          LockSupport.parkNanos(until - System.nanoTime());
        }
      }
      threadIds.put(l, new ThreadInfo(newThreadId, l));
      return newThreadId;
    });

    /**
     * This method implements a generator for a thread local uniq id.
     *
     * @return the generated uniq id
     * @throws RuntimeException if all thread ids up to THREAD_ID_MAX belong to live threads
     */
    public static long uniqInteger() {
      // The thread id comes first: a thread that takes the id of an ended one waits before the time
      // is read.
      short threadId = UniqIntegerGenerator.threadId.get();
      LocalDateTime now = LocalDateTime.now(UniqIntegerGenerator.UTC);
      short counter = lastCounter.get();
      short sYear = (short) (now.getYear() - 1990);
      short sMonth = (short) now.getMonth().getValue();
      short sDay = (short) now.getDayOfMonth();
      short sHour = (short) now.getHour();
      short sMinute = (short) now.getMinute();
      short sSeconds = (short) now.getSecond();
      // the millisecond in sixteenths of a second, cut to 0..15 for the 4-bit field
      short sSplitSeconds =
          (short) (now.getNano() / 1000000 / UniqIntegerGenerator.SIXTEENTH_OF_A_1000);

      // The counter restarts when the epoch second or the split-second bucket has moved on since
      // this thread's last id. Otherwise it continues, so ids from one thread in one bucket differ
      // by counter.
      LocalDateTime lastTime = UniqIntegerGenerator.lastTime.get();
      if (lastTime.toEpochSecond(UniqIntegerGenerator.UTC_OFFSET) < now
          .toEpochSecond(UniqIntegerGenerator.UTC_OFFSET)) {
        counter = 0;
      } else {
        short lastSplitSeconds = (short) (
            lastTime.getNano() / 1000000 / UniqIntegerGenerator.SIXTEENTH_OF_A_1000);
        if (lastSplitSeconds < sSplitSeconds) {
          counter = 0;
        }
      }

      // 4095 is the last 12-bit counter value. The thread waits 10 ms and retries with a fresh
      // time. An interrupt restarts the wait and is set again on the thread afterwards.
      if (counter >= 4095) { // we reached last available counter for the current threadId
        // in this case we wait 10ms
        boolean sleepUninterupted = false;
        boolean interrupted = false;
        while (!sleepUninterupted) {
          try {
            Thread.sleep(10);
            sleepUninterupted = true;
          } catch (InterruptedException e) {
            // repeat
            interrupted = true;
          }
        }
        if (interrupted) {
          Thread.currentThread().interrupt();
        }
        return Encode.UniqIntegerGenerator.uniqInteger();
      }
      // The counter is incremented before packing, so the first id in a bucket carries counter 1.
      counter++;
      // The top byte is status 1, so every id is positive and below 2^57. Below it, high to low:
      // year offset 6 bits, month 4, day 5, hour 5, minute 6, second 6, split seconds 4, thread 8,
      // counter 12.
      long result = 1;
      result = result << 8;
      // Fields straddle bytes. Month 12 (binary 1100) puts 11 here and 00 at the top of the next
      // byte. The year offset must stay below 64 or it spills into the status byte.
      result |= (sYear << 2) + (sMonth >>> 2);
      result = result << 8;
      result |= ((sMonth & 3) << 6) + (sDay << 1) + (sHour >>> 4);
      result = result << 8;
      result |= ((sHour & 0xF) << 4) + (sMinute >>> 2);
      result = result << 8;
      result |= ((sMinute & 3) << 6) + sSeconds;
      result = result << 8;
      result |= (sSplitSeconds << 4) + (threadId >>> 4);
      result = result << 8;
      result |= ((threadId & 0xF) << 4) + (counter >>> 8);
      result = result << 8;
      result |= (counter & 0xFF);
      lastCounter.set(counter);
      UniqIntegerGenerator.lastTime.set(now);
      return result;
    }
  }

}
