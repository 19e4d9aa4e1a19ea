/*
 * The first use of Loader runs the static block, and that loads the library.
 */
package ru.torteza.io;

/**
 * Loads, once, the native library "tortezaio" that holds the ports' native methods.
 */
public class Loader {

	static {
		System.loadLibrary("tortezaio");
	}

}
