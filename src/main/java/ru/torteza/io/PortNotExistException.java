/*
 * A checked exception with only a message, and one of the three device failures that open throws.
 */
package ru.torteza.io;

/**
 * Thrown when no device has the port's name.
 */
public class PortNotExistException extends Exception {

	public PortNotExistException(String message) {
		super(message);
	}

}
