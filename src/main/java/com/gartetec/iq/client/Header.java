package com.gartetec.iq.client;

import java.nio.ByteBuffer;

/**
 * Header types and helpers for the shared buffer between the Java client and Smalltalk.
 */
public final class Header {
  /**
   * header1 keeps the state in its low byte and the padding count in the next byte; header2 holds
   * an offset. Two ints make HEADER_SIZE_IN_BYTES 8.
   */
  public static final int
      STATE_SHIFT = 0,
      STATE_MASK = 0xff,
      PADDING_SHIFT = 8,
      PADDING_MASK = 0xff,
      HEADER_SIZE_IN_BYTES = 8;

  public static final int
    UNUSED = 0,
    UNUSED_HEADER = UNUSED,

    REDIRECT = 10,
    REDIRECT_HEADER = REDIRECT,

    FINISH_JWRITE = 3,
    FINISH_SWRITE = 0xb,
    FINISH_JREAD = 12,
    FINISH_SREAD = 13,
    FINISH_JERROR = 14,
    FINISH_JWRITE_HEADER = FINISH_JWRITE,
    FINISH_SWRITE_HEADER = FINISH_SWRITE,
    FINISH_JREAD_HEADER = FINISH_JREAD,
    FINISH_SREAD_HEADER = FINISH_SREAD,
    FINISH_JERROR_HEADER = FINISH_JERROR,

    JREAD = 8,
    JREAD_HEADER = JREAD,

    SREAD = 9,
    SREAD_HEADER = SREAD,

    SREAD_READY = 4,
    SREAD_READY_HEADER = SREAD_READY,
    JREAD_READY = 5,
    JREAD_READY_HEADER = JREAD_READY,

    SWRITE = 1,
    SWRITE_HEADER = SWRITE,
    SWRITE_READY = 6,
    SWRITE_READY_HEADER = SWRITE_READY,

    JWRITE = 2,
    JWRITE_HEADER = JWRITE,
    JWRITE_READY = 7,
    JWRITE_READY_HEADER = JWRITE_READY;

  // we will only transfer up to 3 bytes of padding and don't bother for more
  public static final byte[] PAD_BYTES = new byte[]{0, 0, 0};

  private Header() { /* prevent instantiation */ }

  /**
   * Writes both header ints at the given index without moving the position.
   */
  public static void writeHeader(ByteBuffer buffer, int header1, int header2, int index) {
    // The offset goes in before header1, so the state word is written only after the offset it
    // announces.
    buffer.putInt(index + 4, header2);
    buffer.putInt(index, header1);
  }

  /**
   * Writes an unused header with offset 0 at the start of the buffer.
   */
  public static void initializeBuffer(ByteBuffer buffer) {
    writeHeader(buffer, UNUSED_HEADER, 0, 0);
  }

  /**
   * Write the complete header, starting at the current position and put position behind it.
   */
  public static void writeHeader(ByteBuffer buffer, int header1, int header2) {
    final int pos = buffer.position();

    // header2 is written by index. The relative putInt for header1 moves the position by only 4,
    // so the position is then set to pos + 8 explicitly.
    buffer.putInt(pos + 4, header2);
    buffer.putInt(header1);

    buffer.position(pos + HEADER_SIZE_IN_BYTES);
  }

  /**
   * Layout written: [JWRITE_READY header][object][0-3 pad bytes][empty header]. The first header
   * starts as JWRITE with offset 0 and is switched to JWRITE_READY with the next offset only after
   * the object and the trailing UNUSED header are in place.
   */
  public static void writeCompleteObject(ByteBuffer buffer, byte[] object) {
    final int headerPos = buffer.position();

    // prepare the header and space for a free offset marker
    writeHeader(buffer, JWRITE_HEADER, 0);

    // write the object and pad it to 4 bytes
    buffer.put(object);
    // The returned count is stored in the padding byte of header1 so the reader can drop the pad
    // bytes.
    final int padding = writePadding(buffer);

    // point to the new free offset and finalize the header
    final int nextOffset = buffer.position();
    // write an empty header behind the object
    writeHeader(buffer, UNUSED_HEADER, 0);

    // write the info header at the beginning
    writeHeader(buffer, JWRITE_READY_HEADER | (padding << PADDING_SHIFT), nextOffset, headerPos);
    // this update the current position to nextOffset
    buffer.position(nextOffset);
  }

  /**
   * Write zero bytes while this is needed to align to 4 bytes
   *
   * @return The number of padding bytes
   */
  public static int writePadding(ByteBuffer buffer) {
    // Example: position 10 gives (4 - 2) % 4 = 2 pad bytes; position 12 gives (4 - 0) % 4 = 0.
    final int pad = (4 - buffer.position() % 4) % 4;
    if (pad > 0) {
      buffer.put(PAD_BYTES, 0, pad);
    }
    return pad;
  }

  // needed space in bytes: the object, its padding to 4 bytes and two headers
  public static int spaceNeeded(byte[] object) {
    // This assumes the header starts 4-aligned. Example: 5 bytes gives (5 + 8) % 4 = 1, so 3 pad
    // bytes, and 5 + 3 + 16 = 24.
    final int paddingInBytes = (4 - (object.length + HEADER_SIZE_IN_BYTES) % 4) % 4;
    return object.length + paddingInBytes + 2 * HEADER_SIZE_IN_BYTES;
  }

  public static void redirect(ByteBuffer buffer) {
    System.out.println("Java: Write redirect header");
    System.out.flush();
    // The REDIRECT header is written at the current position, then the position goes back to 0.
    writeHeader(buffer, REDIRECT_HEADER, 0);
    buffer.rewind();
  }

  public static int readOffset(final ByteBuffer buffer) {
    // Both relative reads together advance the position by one full header (8 bytes).
    buffer.getInt(); // eat up the header 1
    return buffer.getInt();
  }


  /**
   * Reads the offset stored in the second int of the header at the given index.
   */
  public static int readOffset(final ByteBuffer buffer, int headerStartIndex) {
    return buffer.getInt(headerStartIndex + 4);
  }

  /**
   * Example: header1 0x0207 yields state 7 (JWRITE_READY) and padding 2.
   */
  public static byte extractState(final int header1) {
    return (byte) (header1 & STATE_MASK);
  }

  public static byte extractPadding(final int header1) {
    return (byte) ((header1 >>> PADDING_SHIFT) & PADDING_MASK);
  }

  public static int readHeader1(final ByteBuffer buffer, int headerStartIndex) {
    return buffer.getInt(headerStartIndex);
  }

  public static void writeHeader1(final ByteBuffer buffer, int header1) {
    buffer.putInt(header1);
  }

  public static void writeHeader1(final ByteBuffer buffer, int header1, int headerStartIndex) {
    buffer.putInt(headerStartIndex, header1);
  }

  public static int readHeader1(final ByteBuffer buffer) {
    return buffer.getInt();
  }

  public static void waitForSmalltalk(int waitCounter) {
    System.out.println("Java: Waiting for Smalltalk. Wait count=" + waitCounter);
    try {
      //noinspection BusyWait
      Thread.sleep(XBuffer.SLEEP_TIME_IN_MILLIS); // let's give Smalltalk a short break.
    } catch (InterruptedException e) {
      e.printStackTrace();
      Thread.currentThread().interrupt();
      throw new IllegalStateException("Java thread interrupted while waiting for Smalltalk", e);
    }
  }

  // Read the header at the free limit and follow read-ready headers until a header in another state is found
  public static int checkForMoreFreeSpace(final ByteBuffer buffer, final int freeLimit) {
    // Returns the new free limit. A chain of SREAD_READY headers is followed through their offsets
    // to the first header in another state. A REDIRECT anywhere returns the capacity. Any other
    // state at the start is re-read every 500 ms. The check runs before the increment, so the
    // throw comes after 102 waits (about 51 s).
    int nextOffset = 0;
    int startPos = freeLimit;
    int waitCounter = 0;
    while (true) {
      final int header1 = readHeader1(buffer, startPos);
      final int state = extractState(header1);
      nextOffset = readOffset(buffer, startPos);

      switch (state) {
        case SREAD_READY_HEADER -> {
          int nextNextOffset = nextOffset;
          while (true) {
            final int nextHeader1 = readHeader1(buffer, nextNextOffset);
            final int nextNextState = extractState(nextHeader1);
            switch (nextNextState) {
              case SREAD_READY_HEADER -> nextNextOffset = readOffset(buffer, nextNextOffset);
              case REDIRECT_HEADER -> {
                return buffer.capacity();
              }
              default -> {
                System.out.println("Java: new freeLimit=" + nextNextOffset + ", state at new freeLimit position=" + nextNextState);
                return nextNextOffset;
              }
            }
          }
        }
        case REDIRECT_HEADER -> {
          return buffer.capacity();
        }
        default -> {
          System.out.println("Java: startPos=" + startPos + " state at startpos=" + state);
          waitForSmalltalk(waitCounter); // an interrupt ends the wait with an exception
          if (waitCounter > XBuffer.WAIT_COUNTER_LIMIT) {
            throw new IllegalStateException("Java Write Thread waited too long for Smalltalk");
          }
          waitCounter++;
        }
      }
    }
  }

  /**
   * This writes only header1, at the current position, and advances the position by 4.
   */
  public static void writeFinish(ByteBuffer buffer, int header) {
    writeHeader1(buffer, header);
  }

} // end of Header
