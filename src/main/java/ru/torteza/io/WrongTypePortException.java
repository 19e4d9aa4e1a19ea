/*
 * A checked exception with only a message, which open throws, for example when a regular file is
 * opened as a port.
 */
package ru.torteza.io;

/**
 * Thrown when the port's device is not a terminal.
 */
public class WrongTypePortException extends Exception {

	public WrongTypePortException(String message) {
		super(message);
	}

}
