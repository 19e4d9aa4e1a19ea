/*
 * Shows the call order a port needs: construct it by name, open it, write, read one frame, then
 * close it.
 */
import ru.torteza.io.SerialPort;
import ru.torteza.io.StopStorage;

/**
 * Opens the port named by the first argument, writes the second argument and a line feed, and
 * prints the answer read up to the line feed.
 */
public class Echo {

	public static void main(String[] args) throws Exception {
		SerialPort port = new SerialPort(args[0]);
		port.open();
		port.write((args[1] + "\n").getBytes());
		// The frame keeps its closing line feed, so print is used rather than println.
		System.out.print(new String(port.read(new StopStorage((byte) '\n'))));
		port.close();
	}

}
