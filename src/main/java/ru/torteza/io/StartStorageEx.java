/*
 * A Storage that slides over incoming bytes until they begin with a 2- or 3-byte start sequence,
 * then reads the rest of a fixed-length frame from the port.
 */
package ru.torteza.io;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import ru.torteza.io.utils.BU;

public class StartStorageEx implements Storage {

	private static final int DEFAULT_DEPTH = 24;

	private final List<Byte> res = new LinkedList<Byte>();
	private List<Byte> garbage;
	private final byte[] start;
	private final int needs;
	private final int depth;

	public StartStorageEx(byte[] start, int needs) {
		this(start, needs, DEFAULT_DEPTH);
	}

	public StartStorageEx(byte[] start, int needs, int depth) {
		if (start == null || start.length < 2 || start.length > 3) {
			throw new IllegalArgumentException("Start len must be in range 2..3");
		}
		if (needs < start.length)
			throw new IllegalArgumentException("Count is wrong: " + needs + ", value must be equals or grear start len");
		if (depth <= 0 || depth > 255) {
			throw new IllegalArgumentException("Depth is wrong: " + depth + ", value must be in range [0..255]");
		}

		this.start = start;
		this.needs = needs;
		this.depth = depth;
	}

	@Override
	public boolean add(byte b, BasePort port) throws IOException {
		res.add(b);
		// Drops leading bytes until what remains is a prefix of start; with start A B and input A
		// A B, the second A breaks the match, the first A is dropped, and B then completes A B.
		while (!res.isEmpty() && !beginsWith()) {
			if (garbage == null) {
				garbage = new LinkedList<Byte>();
			}
			garbage.add(res.get(0));
			// Throws when the dropped count reaches depth, so with depth 24 the 24th dropped byte
			// fails.
			if (garbage.size() >= depth) {
				throw new IOException("Can't find start sequence, readed: " + BU.toString(garbage));
			}
			res.remove(0);
		}

		if (res.size() == start.length) {
			// The start bytes are already in res, so only needs minus the start length are read.
			if (needs > start.length) {
				byte[] oth = port.read(needs - res.size());
				for (byte o: oth) {
					res.add(o);
				}
			}
			return false;
		}

		return true;
	}

	private boolean beginsWith() {
		// Compares only as many bytes as res holds, so a partial start still counts as a match.
		for (int i = 0; i < res.size() && i < start.length; i++) {
			if (res.get(i).byteValue() != start[i]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public byte[] getResult() {
		return BU.convert(res);
	}

}
