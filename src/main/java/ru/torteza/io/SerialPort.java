/*
 * Adds only open to BasePort: the native call checks the device and returns the descriptor that is
 * kept in the inherited fd field.
 */
package ru.torteza.io;

import java.io.IOException;

/**
 * Serial port on Linux, opened by its device name, as /dev/ttyUSB0. The line is set raw, 8 bits.
 */
public class SerialPort extends BasePort {

	public SerialPort(String name) {
		super(name);
	}

	@Override
	public void open() throws PortNotExistException, WrongTypePortException, PortBusyException, IOException {
		// fd is assigned only when openNative returns, so a thrown error leaves it as it was.
		fd = openNative(name);
	}

	private native int openNative(String name) throws PortNotExistException, WrongTypePortException, PortBusyException, IOException;

}
