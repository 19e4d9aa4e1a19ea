/*
 * Declares a port's life cycle (open, close, reopen, isOpen) and its I/O. avaliable and tryRead
 * deal only with bytes that have already arrived. The read overloads wait for one of three things:
 * a byte count, a frame that begins at a start byte within a depth, or a frame that a Storage
 * delimits. The two writes send bytes.
 */
package ru.torteza.io;

import java.io.IOException;

/**
 * A port opened by its name: bytes are written to it and read from it, raw or as frames.
 */
public interface Port {

	String getName();

	void open() throws PortNotExistException, WrongTypePortException, PortBusyException, IOException;

	void close();

	void reopen() throws PortNotExistException, WrongTypePortException, PortBusyException, IOException;

	boolean isOpen();

	void setTimeout(int timeout);

	int avaliable() throws IOException;

	byte[] tryRead() throws IOException;

	byte[] tryRead(int maxSize) throws IOException;

	byte[] read() throws IOException;

	byte[] read(int needs) throws IOException;

	byte[] read(int needs, byte start) throws IOException;

	byte[] read(int needs, byte start, int depth) throws IOException;

	byte[] read(Storage storage) throws IOException;

	int readByte() throws IOException;

	void write(byte... data) throws IOException;

	void write(byte data) throws IOException;

}
