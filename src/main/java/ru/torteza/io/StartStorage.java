/*
 * A Storage that skips bytes until one from a set of start bytes arrives, then reads the rest of a
 * fixed-length frame straight from the port and stops.
 */
package ru.torteza.io;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import ru.torteza.io.utils.BU;

public class StartStorage implements Storage {

	/**
	 * Also used by BasePort.read(needs, start) as its scan limit.
	 */
	static final int DEFAULT_DEPTH = 24;

	private byte[] res;
	private List<Byte> garbage;
	private final Set<Byte> targets;
	private final int needs;
	private final int depth;

	public StartStorage(byte start, int needs) {
		this(start, needs, DEFAULT_DEPTH);
	}

	public StartStorage(byte start, int needs, int depth) {
		this(convert(start), needs, depth);
	}

	public StartStorage(Set<Byte> targets, int needs) {
		this(targets, needs, DEFAULT_DEPTH);
	}

	public StartStorage(Set<Byte> targets, int needs, int depth) {
		if (targets == null || targets.isEmpty()) {
			throw new IllegalArgumentException("Targets must be filled");
		}
		if (needs <= 0) {
			throw new IllegalArgumentException("Count is wrong: " + needs + ", value must be positive");
		}
		if (depth <= 0 || depth > 255) {
			throw new IllegalArgumentException("Depth is wrong: " + depth + ", value must be in range [0..255]");
		}

		this.targets = targets;
		this.needs = needs;
		this.depth = depth;
	}

	@Override
	public boolean add(byte b, BasePort port) throws IOException {
		// contains autoboxes b, so the set matches by byte value.
		if (targets.contains(b)) {
			if (needs > 1) {
				// Pulls the remaining needs - 1 bytes in one call, so the frame is complete when
				// add returns false.
				byte[] oth = port.read(needs - 1);
				res = new byte[needs];
				res[0] = b;
				System.arraycopy(oth, 0, res, 1, oth.length);
			} else {
				res = new byte[] {b};
			}
			return false;
		}
		if (garbage == null) {
			garbage = new LinkedList<Byte>();
		}
		garbage.add(Byte.valueOf(b));
		// Up to depth skipped bytes are tolerated: with depth 24 the 25th non-start byte throws.
		if (garbage.size() > depth) {
			throw new IOException("Can't find start byte " + BU.toStringEx(this.targets) + ", readed: " + BU.toString(garbage));
		}
		return true;
	}

	private static Set<Byte> convert(byte b) {
		Set<Byte> res = new HashSet<Byte>();
		res.add(Byte.valueOf(b));
		return res;
	}

	@Override
	public byte[] getResult() {
		// Null until a start byte has been seen.
		return res;
	}

}
