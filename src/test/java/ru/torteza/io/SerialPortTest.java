/*
 * Runs each port operation on the shared pair, writing on a and checking on b. The hang-up test
 * starts its own pair, so killing that pair leaves the shared one intact.
 */
package ru.torteza.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;

/**
 * SerialPort on a socat pair: open and close, writes with their listeners, raw reads.
 */
public class SerialPortTest extends PairTest {

	@Test
	public void opensClosesAndReopens() throws Exception {
		assertEquals(B, b.getName());
		assertTrue(b.isOpen());
		b.close();
		assertFalse(b.isOpen());
		assertThrows(IOException.class, () -> b.tryRead());
		b.reopen();
		assertTrue(b.isOpen());
		// reopen also works on a port that is already open, and the port still reads afterwards.
		b.reopen();
		a.write(bytes(7));
		assertArrayEquals(bytes(7), b.read(1));
	}

	@Test
	public void refusesWhatItCannotOpen() {
		assertThrows(PortNotExistException.class, () -> new SerialPort("target/no-such-tty").open());
		assertThrows(WrongTypePortException.class, () -> new SerialPort("pom.xml").open());
		// The busy case relies on openPorts having already opened B; pom.xml is a regular file,
		// not a terminal.
		assertThrows(PortBusyException.class, () -> new SerialPort(B).open());
	}

	@Test
	public void writesAndTellsListeners() throws Exception {
		List<byte[]> told = new LinkedList<byte[]>();
		WriteListener listener = data -> told.add(data);
		a.addListener(listener);
		a.write(bytes(1, 2, 3));
		a.write((byte) 4);
		// An empty write is not passed to listeners, so only two arrays are recorded, with the
		// single byte as a one-element array.
		a.write();
		assertArrayEquals(bytes(1, 2, 3, 4), b.read(4));
		assertEquals(2, told.size());
		assertArrayEquals(bytes(1, 2, 3), told.get(0));
		assertArrayEquals(bytes(4), told.get(1));

		a.removeListener(listener);
		a.write(bytes(5));
		assertArrayEquals(bytes(5), b.read(1));
		assertEquals(2, told.size());
		assertThrows(NullPointerException.class, () -> a.addListener(null));
	}

	@Test
	public void readsWhatArrived() throws Exception {
		assertEquals(0, b.avaliable());
		// When nothing has arrived, avaliable is 0 and tryRead returns an empty array instead of
		// waiting.
		assertArrayEquals(bytes(), b.tryRead());
		a.write(bytes(1, 2, 3, 4));
		// tryRead does not wait, so arrive lets the bytes cross the pair first; read(2) below
		// waits on its own.
		arrive(4);
		assertArrayEquals(bytes(1, 2), b.tryRead(2));
		assertArrayEquals(bytes(3, 4), b.tryRead());

		a.write(bytes(5, 6));
		arrive(2);
		assertArrayEquals(bytes(5, 6), b.read());
		a.write(bytes(7, 8));
		assertArrayEquals(bytes(7, 8), b.read(2));
		a.write(bytes(0xF0));
		// readByte returns the unsigned value, 240, not -16.
		assertEquals(0xF0, b.readByte());
	}

	private void arrive(int count) throws Exception {
		// Polls up to 100 times at 10 ms and then asserts the exact count, so stray extra bytes
		// also fail it.
		for (int i = 0; i < 100 && b.avaliable() < count; i++) {
			Thread.sleep(10);
		}
		assertEquals(count, b.avaliable());
	}

	@Test
	public void readErrors() throws Exception {
		b.setTimeout(100);
		assertThrows(IOException.class, () -> b.read());
		a.write(bytes(1));
		IOException e = assertThrows(IOException.class, () -> b.read(3));
		// read(3) got one byte before the timeout, and the message gives both counts.
		assertEquals("Read timeout: readed 1 of 3 bytes", e.getMessage());
		Thread.currentThread().interrupt();
		// An interrupt that is already pending makes read throw InterruptedIOException.
		assertThrows(InterruptedIOException.class, () -> b.read(1));
		// Thread.interrupted also clears the flag, so it cannot reach later tests.
		assertTrue(Thread.interrupted());
		assertThrows(IllegalArgumentException.class, () -> b.tryRead(0));
		assertThrows(IllegalArgumentException.class, () -> b.read(0));
	}

	@Test(timeout = 5000)
	public void readFailsWhenTheOtherEndHangsUp() throws Exception {
		Process cable = startSocat("target/ttyC", "target/ttyD");
		SerialPort c = new SerialPort("target/ttyC");
		c.open();
		cable.destroy();
		// waitFor makes sure socat has exited, so the pty is hung up before the read.
		cable.waitFor();
		IOException e = assertThrows(IOException.class, () -> c.read(1));
		assertEquals("Port is hung up", e.getMessage());
		c.close();
	}

	@Test
	public void nativeVersionIsTheLibraryVersion() {
		// The Java and native library versions must match.
		assertEquals(BasePort.getVersion(), BasePort.getNativeVersion());
	}

}
