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
		new File(A).delete();
		new File(B).delete();
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + A, "pty,raw,echo=0,link=" + B).inheritIO().start();
		for (int i = 0; i < 100 && !(new File(A).exists() && new File(B).exists()); i++) {
			Thread.sleep(50);
		}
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

	protected static byte[] bytes(int... values) {
		byte[] res = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			res[i] = (byte) values[i];
		}
		return res;
	}

}
