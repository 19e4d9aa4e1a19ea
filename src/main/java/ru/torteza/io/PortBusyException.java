/*
 * It is checked, so callers of open must catch or declare it, and it carries only a message.
 */
package ru.torteza.io;

/**
 * Thrown when another open holds the port's device.
 */
public class PortBusyException extends Exception {

	public PortBusyException(String message) {
		super(message);
	}

}
