/*
 * Static helpers for Java's signed bytes: narrowing, unsigned widening, 0xNN text joined by spaces
 * for messages, and unboxing a List<Byte> into an array.
 */
package ru.torteza.io.utils;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Byte utilities: narrowing, unsigned values, hex text for messages and list conversion.
 */
public final class BU {

	public static byte c(int b) {
		return (byte) b;
	}

	public static int c(byte b) {
		// Masking gives a value from 0 to 255, so (byte) 0xF0, which is -16, becomes 240.
		return b & 0xFF;
	}

	public static String toHex(byte b) {
		return String.format("0x%02X", c(b));
	}

	public static String toString(List<Byte> bytes) {
		return join(bytes);
	}

	public static String toStringEx(Set<Byte> bytes) {
		return join(bytes);
	}

	public static byte[] convert(List<Byte> bytes) {
		byte[] res = new byte[bytes.size()];
		int i = 0;
		for (Byte b: bytes) {
			res[i++] = b.byteValue();
		}
		return res;
	}

	private static String join(Collection<Byte> bytes) {
		StringBuilder sb = new StringBuilder();
		for (Byte b: bytes) {
			// The space goes only between items: an empty collection gives "", and {1, 0x7E} gives
			// "0x01 0x7E".
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(toHex(b.byteValue()));
		}
		return sb.toString();
	}

}
