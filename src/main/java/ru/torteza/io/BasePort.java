/*
 * Wraps a port whose raw I/O is done by native methods. The public methods check their arguments
 * and delegate to those methods, close resets the descriptor, and each successful write is passed
 * to the registered WriteListeners. Framed reads are built on read(1). One variant scans for a
 * single start byte and then reads the rest of the frame. Another feeds bytes one at a time to a
 * Storage until it reports it is done, and the storage may pull further bytes from this same port
 * during that loop.
 */
package ru.torteza.io;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import ru.torteza.io.utils.BU;

public abstract class BasePort extends Loader implements Port {
	protected final String name;
	/**
	 * Starts at -1 and is set back to -1 after every close.
	 */
	protected int fd;
	protected int timeout;
	/**
	 * A set, so adding the same listener twice registers it once, and the order in which listeners
	 * are called is not fixed.
	 */
	private final Set<WriteListener> listeners = new HashSet<WriteListener>();

	public BasePort(String name) {
		if (name == null || name.isEmpty()) {
			throw new IllegalArgumentException("'name' is required");
		}

		this.name       = name;
		// Default of 100; setTimeout overwrites it with no range check.
		this.timeout    = 100;
		this.fd         = -1;
	}

	public void addListener(WriteListener listener) {
		if (listener == null) {
			throw new NullPointerException("WriteListener is null");
		}
		listeners.add(listener);
	}

	public void removeListener(WriteListener listener) {
		if (listener == null) {
			throw new NullPointerException("WriteListener is null");
		}
		listeners.remove(listener);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void close() {
		closeNative();
		fd = -1;
	}

	@Override
	public void reopen() throws PortNotExistException, WrongTypePortException, PortBusyException, IOException {
		// Only closes an open port, so reopen also works on one that was never opened before
		// calling open().
		if (isOpen()) {
			close();
		}
		open();
	}

	@Override
	public boolean isOpen() {
		return isOpenNative();
	}

	@Override
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	@Override
	public int avaliable() throws IOException {
		return avaliableNative();
	}

	@Override
	public byte[] tryRead() throws IOException {
		return tryReadNative();
	}

	@Override
	public byte[] tryRead(int maxSize) throws IOException {
		if (maxSize <= 0) {
			throw new IllegalArgumentException("Max size is wrong: " + maxSize + ", value must be positive");
		}
		return tryReadNative(maxSize);
	}

	@Override
	public byte[] read() throws IOException {
		return readNative();
	}

	@Override
	public byte[] read(int needs) throws IOException {
		if (needs <= 0) {
			throw new IllegalArgumentException("Count is wrong: " + needs + ", value must be positive");
		}
		return readNative(needs);
	}

	@Override
	public byte[] read(int needs, byte start) throws IOException {
		return read(needs, start, StartStorage.DEFAULT_DEPTH);
	}

	@Override
	public byte[] read(int needs, byte start, int depth) throws IOException {
		if (needs <= 0) {
			throw new IllegalArgumentException("Count is wrong: " + needs + ", value must be positive");
		}
		if (depth <= 0 || depth > 255) {
			throw new IllegalArgumentException("Depth is wrong: " + depth + ", value must be in range [0..255]");
		}

		List<Byte> garbage = null;
		// Scans at most depth bytes; with depth 24, after 24 non-matching bytes it stops reading
		// and lists the skipped bytes in the exception message.
		for (int i = 0; i < depth; i++) {
			int b = readByte();
			if ((byte) b == start) {
				if (needs > 1) {
					// The start byte is already consumed, so only needs - 1 more are read; for
					// needs 5 the result is the start plus four bytes.
					byte[] oth = read(needs - 1);
					byte[] res = new byte[needs];
					res[0] = start;
					System.arraycopy(oth, 0, res, 1, oth.length);
					return res;
				} else {
					return new byte[] {start};
				}
			} else {
				if (garbage == null) {
					garbage = new LinkedList<Byte>();
				}
				garbage.add(Byte.valueOf(BU.c(b)));
			}
		}

		throw new IOException("Can't find start byte " + BU.toHex(start) + ", readed: " + BU.toString(garbage));
	}

	@Override
	public byte[] read(Storage storage) throws IOException {
		while (storage.add(read(1)[0], this));
		return storage.getResult();
	}

	@Override
	public int readByte() throws IOException {
		return BU.c(read(1)[0]);
	}


	@Override
	public void write(byte... data) throws IOException {
		// A null or empty array writes nothing and notifies no one.
		if (data != null && data.length > 0) {
			writeNative(data);
			notifyWrite(data);
		}
	}

	@Override
	public void write(byte data) throws IOException {
		writeNative(data);
		notifyWrite(data);
	}

	/**
	 * Runs only after the native write returned, so a failed write is never reported to listeners.
	 */
	private void notifyWrite(byte... data) {
		for (WriteListener wl: listeners) {
			wl.onWrite(data);
		}
	}

	private native boolean isOpenNative();
	private native void closeNative();
	private native int avaliableNative() throws IOException;
	private native byte[] tryReadNative() throws IOException;
	private native byte[] tryReadNative(int maxSize) throws IOException;
	private native byte[] readNative() throws IOException;
	private native byte[] readNative(int needs) throws IOException;
	private native void writeNative(byte[] data) throws IOException;
	private native void writeNative(byte data) throws IOException;
	private native static String getVersionNative();

	protected boolean isInterrupt() {
		// Reads the current thread's interrupt flag without clearing it.
		return Thread.currentThread().isInterrupted();
	}

	public static String getVersion() {
		return "3.5.0";
	}

	public static String getNativeVersion() {
		return getVersionNative();
	}

}
