/*
 * Checks frame reading on the shared pair: a writes a stream and b cuts one frame out of it,
 * either by a start byte or sequence plus a length, or by a stop byte or sequence. Each error test
 * first writes a stream that fits the depth and then one that overflows it, so the two writes mark
 * where the depth bound lies. Bytes after a frame stay queued for the next read, as
 * readsToAnyStopSequence shows.
 */
package ru.torteza.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * Frames cut out of the byte stream of a socat pair: the other end writes garbage, then the frame.
 */
public class FrameTest extends PairTest {

	@Test
	public void readsFromStartByte() throws Exception {
		a.write(bytes(1, 2, 0x7E, 3, 4));
		// The two leading bytes are dropped, and needs counts the start byte, so needs 3 gives
		// 0x7E, 3, 4.
		assertArrayEquals(bytes(0x7E, 3, 4), b.read(3, (byte) 0x7E));
	}

	@Test
	public void readsFromAnyStartByte() throws Exception {
		Set<Byte> starts = new HashSet<Byte>(Arrays.asList((byte) 0x7E, (byte) 0x7F));
		a.write(bytes(1, 0x7F, 3, 4));
		assertArrayEquals(bytes(0x7F, 3, 4), b.read(new StartStorage(starts, 3)));
	}

	@Test
	public void readsFromStartSequence() throws Exception {
		a.write(bytes(1, 0x10, 0x10, 0x02, 3, 4));
		// The first 0x10 is not followed by 0x02, so matching restarts at the second 0x10 and the
		// frame begins there.
		assertArrayEquals(bytes(0x10, 0x02, 3, 4), b.read(new StartStorageEx(bytes(0x10, 0x02), 4)));
	}

	@Test
	public void readsToStopByte() throws Exception {
		a.write(bytes(1, 2, 0x0A));
		assertArrayEquals(bytes(1, 2, 0x0A), b.read(new StopStorage((byte) 0x0A)));
	}

	@Test
	public void readsToAnyStopSequence() throws Exception {
		List<byte[]> stops = new LinkedList<byte[]>(Arrays.asList(bytes(0x0D, 0x0A), bytes(0x03)));
		a.write(bytes(1, 0x0D, 2, 0x0D, 0x0A, 0x03));
		// The lone 0x0D is not a stop, so the frame ends with the first whole sequence, 0x0D 0x0A,
		// and keeps it.
		assertArrayEquals(bytes(1, 0x0D, 2, 0x0D, 0x0A), b.read(new StopStorageEx(stops, 10)));
		// 0x03 was left unread by the first call and forms a frame on its own.
		assertArrayEquals(bytes(0x03), b.read(new StopStorageEx(stops, 10)));
	}

	@Test
	public void startByteDepth() throws Exception {
		// At most depth bytes are read while looking for start.
		assertArrayEquals(bytes(0x7E, 3), frame(() -> b.read(2, (byte) 0x7E, 3), 1, 2, 0x7E, 3));
		// Three bytes without 0x7E use up depth 3.
		refused(() -> b.read(2, (byte) 0x7E, 3), 1, 2, 3);
		assertThrows(IllegalArgumentException.class, () -> b.read(0, (byte) 0x7E, 3));
		// needs 0 and depth 256 are both refused.
		assertThrows(IllegalArgumentException.class, () -> b.read(2, (byte) 0x7E, 256));
	}

	@Test
	public void startStorageErrors() throws Exception {
		// Only the depth+1-th skipped byte throws.
		assertArrayEquals(bytes(0x7E), frame(() -> b.read(new StartStorage((byte) 0x7E, 1, 3)), 1, 2, 3, 0x7E));
		// 1, 2 and 3 are skipped within depth 3, and the fourth byte that is not the start is one
		// too many; read(needs, start, depth) above already fails on the third.
		refused(() -> b.read(new StartStorage((byte) 0x7E, 1, 3)), 1, 2, 3, 4);
		assertThrows(IllegalArgumentException.class, () -> new StartStorage(new HashSet<Byte>(), 1));
		assertThrows(IllegalArgumentException.class, () -> new StartStorage((byte) 0x7E, 0));
		// An empty start set, length 0 and depth 0 are all refused.
		assertThrows(IllegalArgumentException.class, () -> new StartStorage((byte) 0x7E, 1, 0));
	}

	@Test
	public void startStorageExErrors() throws Exception {
		// The depth-th dropped byte already throws.
		byte[] start = bytes(0x10, 0x02);
		assertArrayEquals(start, frame(() -> b.read(new StartStorageEx(start, 2, 3)), 1, 2, 0x10, 0x02));
		// Unlike StartStorage, three dropped bytes already exceed depth 3.
		refused(() -> b.read(new StartStorageEx(start, 2, 3)), 1, 2, 3);
		// A one-byte start is refused, and so is a four-byte one even with length 4, though two
		// bytes with length 2 pass; length 1, which is below the sequence length, and depth 256
		// are refused too.
		assertThrows(IllegalArgumentException.class, () -> new StartStorageEx(bytes(0x10), 2));
		assertThrows(IllegalArgumentException.class, () -> new StartStorageEx(bytes(1, 2, 3, 4), 4));
		assertThrows(IllegalArgumentException.class, () -> new StartStorageEx(start, 1));
		assertThrows(IllegalArgumentException.class, () -> new StartStorageEx(start, 2, 256));
	}

	@Test
	public void stopStorageErrors() throws Exception {
		// A stop byte at depth+1 is still accepted.
		assertArrayEquals(bytes(1, 2, 3, 0x0A), frame(() -> b.read(new StopStorage((byte) 0x0A, 3)), 1, 2, 3, 0x0A));
		// Four bytes with no 0x0A exceed depth 3.
		refused(() -> b.read(new StopStorage((byte) 0x0A, 3)), 1, 2, 3, 4);
		assertThrows(IllegalArgumentException.class, () -> new StopStorage((byte) 0x0A, 0));
		assertThrows(IllegalArgumentException.class, () -> new StopStorage((byte) 0x0A, 1025));
	}

	@Test
	public void stopStorageExErrors() throws Exception {
		// A stop sequence ending at depth+1 is still accepted.
		byte[] stop = bytes(0x0D, 0x0A);
		assertArrayEquals(bytes(1, 2, 0x0D, 0x0A), frame(() -> b.read(new StopStorageEx(stop, 3)), 1, 2, 0x0D, 0x0A));
		// The single-byte constructor follows the same depth rule.
		refused(() -> b.read(new StopStorageEx((byte) 0x0A, 3)), 1, 2, 3, 4);
		assertThrows(IllegalArgumentException.class, () -> new StopStorageEx(new LinkedList<byte[]>(), 3));
		// An empty stop list and depth 1025 are refused.
		assertThrows(IllegalArgumentException.class, () -> new StopStorageEx(stop, 1025));
	}

	/**
	 * Lets the tests pass a lambda that throws IOException, which Runnable or Supplier could not
	 * throw.
	 */
	private interface Read {
		byte[] read() throws IOException;
	}

	private byte[] frame(Read read, int... stream) throws IOException {
		a.write(bytes(stream));
		return read.read();
	}

	private void refused(Read read, int... stream) throws IOException {
		a.write(bytes(stream));
		assertThrows(IOException.class, () -> read.read());
	}

}
