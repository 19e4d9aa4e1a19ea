/*
 * Callback that receives the bytes BasePort has just written.
 */
package ru.torteza.io;

public interface WriteListener {

	void onWrite(byte ... data);

}
