/*
 * Keeps one process-wide 16 MiB direct, little-endian buffer through which byte-array objects are
 * passed to and from a Smalltalk side, with Header reading and writing the per-object headers.
 * Writers call writeObjects or writeObject, which append objects below freeLimit and hand back the
 * new limit. When space runs out, writeObject either redirects or polls
 * Header.checkForMoreFreeSpace and waits. readObject walks headers from the current position,
 * copies each ready object out, marks it read, and follows redirects back to position 0. Both
 * paths share the static buffer's position and the singleton's counters.
 */
package com.gartetec.iq.client;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;

public final class XBuffer {

	static final int SLEEP_TIME_IN_MILLIS = 500;
	/**
	 * readObject throws once its counter exceeds this: it waits with counters 0 through 101, and
	 * the check after the wait at 101 throws.
	 */
	static final int WAIT_COUNTER_LIMIT = 100;
	/**
	 * 2^24 bytes, i.e. 16 MiB.
	 */
	private static final int BUFFER_SIZE = 16777216;

	/**
	 * Static initializers run in textual order, so the byte order is set before the singleton
	 * below is built and initializes the header.
	 */
	public static final ByteBuffer x = ByteBuffer.allocateDirect(BUFFER_SIZE);
	static {
		x.order(ByteOrder.LITTLE_ENDIAN);
	}

	private static final XBuffer xBuffer;

	static {
		xBuffer = new XBuffer();
	}
	
	/**
	 * Upper position bound for writing, threaded through writeObject calls and starting at
	 * capacity.
	 */
	public int freeLimit;
	public int objectCount = 0;

	private XBuffer() {
		x.clear();
		freeLimit = x.capacity();
		objectCount = 0;
		Header.initializeBuffer(x);	  
	}

	public static XBuffer getInstance() {
		return xBuffer;
	}

	public ByteBuffer getX() {
		return x;
	}

	/**
	 * Copies at the current position, then rewinds to 0 so reading starts at the first header; the
	 * limit is untouched.
	 */
	public void initXBuffer(final byte[] bytes, final int offset, final int length) {
		x.put(bytes, offset, length);
		x.rewind();
	}

	public XBuffer clear() {
		x.clear();
		freeLimit = x.capacity();
		objectCount = 0;
		Header.initializeBuffer(x);	  
		return this;
	}

	public int getObjectCount() { return objectCount; }

	/**
	 * Example: freeLimit 1000 and position 900 give 100 bytes, which must cover Header.spaceNeeded
	 * for the object.
	 */
	boolean isFreeSpaceEnough(final byte[] object, final int freeLimit) {
		final int space = freeLimit - x.position();
		return Header.spaceNeeded(object) <= space;
	}

	public int writeObject(final byte[] object, final int freeLimit) {
		int newFreeLimit = freeLimit;
		if (!isFreeSpaceEnough(object, freeLimit)) {
			Header.readHeader1( x, x.position());
			// At full capacity the write redirects and retries from a free limit of 0, so later
			// room must come from checkForMoreFreeSpace.
			if (freeLimit == x.capacity()) {
				Header.redirect(x);
				return writeObject(object, 0);
			}
			// loopCounter runs 1 to 1001, so up to 1001 polls precede the IllegalStateException.
			int loopCounter = 0;
			do {
				loopCounter++;
				final int previousFreeLimit = newFreeLimit;
				System.out.println("Java: checkForMoreFreeSpace(" + previousFreeLimit + ")");
				newFreeLimit = Header.checkForMoreFreeSpace(x, newFreeLimit);
				System.out.println("Java: checkForMoreFreeSpace(" + previousFreeLimit + ")=" + newFreeLimit );
				if (isFreeSpaceEnough(object, newFreeLimit)) {
					return writeObject(object, newFreeLimit);
				} 
				// We need to wait until Smalltalk has moved more objects
				Header.waitForSmalltalk(loopCounter);
			} while (loopCounter <= 1000);
			throw new IllegalStateException("No reaction from Smalltalk\n");
		}
		// Room suffices: the object is written and counted, and the limit comes back unchanged.
		Header.writeCompleteObject(x, object);
		objectCount ++;
		return newFreeLimit;
	}

	public void writeObjects(LinkedList<byte[]> jsons) {
		// Each returned limit feeds the next call so the field stays current.
		for (byte[] json : jsons)
			freeLimit = writeObject(json, freeLimit);		
	};

	public byte readObject(ByteBuffer targetBuffer) {
		byte state;
		int waitCounter = 0;
		int startPosition = x.position();
		while (true) {
			int header = Header.readHeader1(x, startPosition);
			state = Header.extractState(header);
			switch (state) {
			// an object is ready: copy it and mark its header as read (state 5)
			case Header.SWRITE_READY_HEADER: {
				final byte padding = Header.extractPadding(header);
				final int offset = Header.readOffset(x);  
				// Example: position 16 after the header, offset 48, padding 3 copies 48 - 3 - 16 =
				// 29 bytes.
				final int offsetEnd = offset - padding;
				final int offsetStart = x.position();

				final int objectSize = offsetEnd - offsetStart;
				try {
					for (int i = 0; i < objectSize; i++)
						targetBuffer.put(x.get());
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("Java: Offset= " + offset);
					System.out.println("Java: objectSize= " + objectSize);
					System.out.println("Java: targetBuffer.position(): " + targetBuffer.position());
					System.out.println("Java: targetBuffer.capacity(): " + targetBuffer.capacity());
					throw e;
				}
				x.position(offset);
				if (offset == 0)
					System.out.println("\n--------------------Java: startPosition= " + startPosition + ", next_offset=" + offset);
				// Marks the header at startPosition as read, keeping its padding and next offset.
				Header.writeHeader(x, Header.JREAD_READY_HEADER | (padding << Header.PADDING_SHIFT), offset, startPosition);
				return state;
			}
			case Header.FINISH_SWRITE_HEADER:
				return state;
			case Header.REDIRECT_HEADER: {
				// Redirects restart at 0 and re-read the header there without counting a wait.
				startPosition = 0;
				x.position(startPosition);
				continue;
			}
			default: {
				// Any other state is a not-ready header, so the thread waits and retries the same
				// position.
				Header.waitForSmalltalk( waitCounter);
				if (waitCounter > WAIT_COUNTER_LIMIT)
					throw new IllegalStateException("Java Read Thread waited too long for Smalltalk");
				waitCounter++;
			}
			}
		}
	}

	public void writeFinish(int header) {
		Header.writeFinish(x, header);
	}
    
}
