/*
 * A Storage that collects bytes until the buffer ends with one of several stop sequences, keeping
 * the stop sequence in the result.
 */
package ru.torteza.io;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import ru.torteza.io.utils.BU;

public class StopStorageEx implements Storage {

	private final List<Byte> buf = new LinkedList<Byte>();
	private final List<byte[]> stops;
	private final int depth;

	public StopStorageEx(byte stop, int depth) {
		this(convert(stop), depth);
	}

	public StopStorageEx(byte[] stop, int depth) {
		this(convert(stop), depth);
	}

	public StopStorageEx(List<byte[]> stops, int depth) {
		if (stops == null || stops.isEmpty()) {
			throw new IllegalArgumentException("Stop chains is not found");
		}
		if (depth <= 0 || depth > 1024) {
			throw new IllegalArgumentException("Depth is wrong: " + depth + ", value must be in range [0..1024]");
		}
		this.stops = stops;
		this.depth = depth;
	}

	public StopStorageEx(byte stop) {
		this(stop, 255);
	}

	@Override
	public boolean add(byte b, BasePort port) throws IOException {
		buf.add(b);
		// Matching is tried after each byte, before the size check, so a sequence completed by
		// byte depth + 1 still ends the read.
		if (hasStop()) return false;

		if (buf.size() > depth) {
			throw new IOException("Can't find stop sequence, readed: " + BU.toString(buf));
		}

		return true;
	}

	@Override
	public byte[] getResult() {
		return BU.convert(buf);
	}

	private boolean hasStop() {
		// Rules are tried in list order and the first one that ends the buffer wins; a rule longer
		// than the buffer is skipped.
		for (byte[] rule: this.stops) {
			if (buf.size() >= rule.length) {
				boolean found = true;
				for (int i = 0; i < rule.length; i++) {
					// Walks the rule and the buffer backwards from their last bytes; with rule C D
					// and buffer A C D, D then C match.
					if (rule[rule.length - 1 - i] != buf.get(buf.size() - 1 - i)) {
						found = false;
						break;
					}
				}
				if (found) {
					return true;
				}
			}
		}
		return false;
	}

	private static List<byte[]> convert(byte b) {
		List<byte[]> res = new LinkedList<byte[]>();
		res.add(new byte[] {b});
		return res;
	}

	private static List<byte[]> convert(byte[] bts) {
		List<byte[]> res = new LinkedList<byte[]>();
		res.add(bts);
		return res;
	}

}
