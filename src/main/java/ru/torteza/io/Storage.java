package ru.torteza.io;

import java.io.IOException;

/**
 * BasePort.read(Storage) feeds this one byte at a time. An implementation may read more bytes from
 * port itself.
 */
public interface Storage {

	/**
	 * Инициирует обработку очередного числа
	 * @param res полученное число
	 * @return true - если передавать еще числа, false - если ничего не надо
	 */
	boolean add(byte res, BasePort port) throws IOException;

	/**
	 * Возвращает прочитанные данные
	 * @return полученные данные
	 */
	byte[] getResult();
}
