/*
 * Shares one socat process per test class and opens fresh ports before each test. startSocat is
 * also reused when a test needs a private pair. Tests read on b, so only b gets a timeout.
 */
package ru.torteza.io;

import java.io.File;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Starts a socat pseudo-terminal pair, a cable with a port at each end, and opens each end as a
 * SerialPort for every test: what a writes, b reads.
 */
public abstract class PairTest {

	protected static final String A = "target/ttyA";
	protected static final String B = "target/ttyB";

	private static Process socat;

	protected SerialPort a;
	protected SerialPort b;

	@BeforeClass
	public static void startPair() throws Exception {
		socat = startSocat(A, B);
	}

	/** Starts socat with a pty linked at each of the two names, and waits for both links. */
	protected static Process startSocat(String first, String second) throws Exception {
		// Stale links are removed first, or the wait below could see them and return before socat
		// is ready.
		new File(first).delete();
		new File(second).delete();
		// raw and echo=0 pass bytes through unchanged and send nothing back to the writer.
		Process res = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + first, "pty,raw,echo=0,link=" + second).inheritIO().start();
		// Polls up to 100 times at 50 ms, about 5 s, and returns even if the links never appear,
		// leaving the later open to report it.
		for (int i = 0; i < 100 && !(new File(first).exists() && new File(second).exists()); i++) {
			Thread.sleep(50);
		}
		return res;
	}

	@AfterClass
	public static void stopPair() {
		socat.destroy();
	}

	@Before
	public void openPorts() throws Exception {
		a = new SerialPort(A);
		a.open();
		b = new SerialPort(B);
		b.open();
		b.setTimeout(1000);
	}

	@After
	public void closePorts() {
		a.close();
		b.close();
	}

	/**
	 * The cast keeps the low 8 bits, so unsigned literals such as 0xF0 can be written and become
	 * -16.
	 */
	protected static byte[] bytes(int... values) {
		byte[] res = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			res[i] = (byte) values[i];
		}
		return res;
	}

}
