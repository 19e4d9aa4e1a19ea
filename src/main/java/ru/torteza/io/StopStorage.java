/*
 * A Storage that collects bytes up to and including a stop byte.
 */
package ru.torteza.io;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import ru.torteza.io.utils.BU;

public class StopStorage implements Storage {

	private final List<Byte> buf = new LinkedList<Byte>();
	private final byte stop;
	private final int depth;

	public StopStorage(byte stop, int depth) {
		if (depth <= 0 || depth > 1024) {
			throw new IllegalArgumentException("Depth is wrong: " + depth + ", value must be in range [0..1024]");
		}
		this.stop = stop;
		this.depth = depth;
	}

	public StopStorage(byte stop) {
		this(stop, 255);
	}

	@Override
	public boolean add(byte b, BasePort port) throws IOException {
		buf.add(b);
		// Checked before the size limit, so a stop byte arriving at position depth + 1 is still
		// accepted.
		if (b == this.stop)
			return false;

		// With the default depth of 255, a 256th byte that is not the stop byte throws.
		if (buf.size() > depth) {
			throw new IOException("Can't find stop byte " + BU.toHex(this.stop) + ", readed: " + BU.toString(buf));
		}

		return true;
	}

	@Override
	public byte[] getResult() {
		return BU.convert(buf);
	}

}
