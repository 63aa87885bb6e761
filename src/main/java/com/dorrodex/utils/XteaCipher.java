package com.dorrodex.utils;

/**
 * Symmetric cipher over a little-endian int view of the data. The result length is always rounded
 * up to a multiple of 4, and to at least 8, and the original length is not stored.
 */
public class XteaCipher {
	private XteaCipher(){
		
	}

	public static byte[] encrypt(byte[] data, byte[] key) {
		if (data.length == 0)
			return data;
		// The key is read at indexes 0 to 3 only, so it must fill at least four ints (13 or more
		// bytes). A shorter key throws ArrayIndexOutOfBoundsException.
		int[] result = encryptBlock(toInts(data, false),
				toInts(key, false));
		return toBytes(result, false);
	}

	// The round sum starts at its final value and counts down to zero.
	public static int[] encryptBlock(int[] values,
			int[] key) {
		// An empty array divides by zero here, which is why the byte-level callers return early on
		// empty input.
		int n = values.length;
		int last = n - 1;
		// Rounds are 52 / n + 6. For example, n = 2 gives 32 rounds and n = 1 gives 58.
		// decryptBlock counts sum up from zero to this same value.
		int sum = (52 / n + 6) * -1640531527;
		int y = values[0];
		int z;
		do {
			int e = sum >>> 2 & 0x3;
			int p;
			// With n = 1 this loop is skipped, and only the wrap-around step below updates
			// values[0]; decryptBlock does not invert that, so the byte-level calls pass two or more.
			for (p = last; p > 0; --p) {
				z = values[(p - 1)];
				y = values[p] - ((y ^ sum) + (z ^ key[(p & 0x3 ^ e)]) ^ (z >>> 5 ^ y << 2)
						+ (y >>> 3 ^ z << 4));
				values[p] = y;
			}
			z = values[last];
			y = values[0] - ((y ^ sum) + (key[(p & 0x3 ^ e)] ^ z) ^ (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4));
			values[0] = y;
			sum -= -1640531527;
		} while (sum != 0);
		return values;
	}

	public static byte[] decrypt(byte[] data, byte[] key) {
		if (data.length == 0)
			return data;
		int[] result = decryptBlock(toInts(data, false),
				toInts(key, false));
		return toBytes(result, false);
	}

	public static int[] decryptBlock(int[] values,
			int[] key) {
		int n = values.length;
		int rounds = 52 / n + 6;
		int last = n - 1;
		int z = values[last];
		int sum = 0;
		do {
			sum += -1640531527;
			int e = sum >>> 2 & 0x3;
			int p;
			for (p = 0; p < last; ++p) {
				int y = values[(p + 1)];
				z = values[p]
						+ ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (y ^ sum) + (z ^ key[(p & 0x3 ^ e)]));
				values[p] = z;
			}
			int y = values[0];
			int tail = values[last];
			z = tail
					+ ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (y ^ sum) + (z ^ key[(p & 0x3 ^ e)]));
			values[last] = z;
		} while (--rounds > 0);
		return values;
	}

	private static byte[] toBytes(int[] values, boolean withLength) {
		int size = values.length << 2;
		if (withLength) {
			int length = values[(values.length - 1)];
			if (length > size)
				return null;
			size = length;
		}
		byte[] bytes = new byte[size];
		// Little-endian: byte j is bits (j % 4) * 8 of int j / 4.
		for (int j = 0; j < size; ++j)
			bytes[j] = (byte) (values[(j >>> 2)] >>> (j & 0x3)
					* 8 & 0xFF);
		return bytes;
	}

	private static int[] toInts(byte[] data, boolean withLength) {
		// Rounds up. For example, 5 bytes become 2 ints, and the three unused high bytes stay
		// zero.
		int size = (data.length & 0x3) == 0 ? data.length >>> 2
				: (data.length >>> 2) + 1;
		int[] result;
		if (withLength) {
			result = new int[size + 1];
			result[size] = data.length;
		} else {
			// The block functions invert each other only for two or more ints, so 1 to 4 bytes
			// are padded to two.
			result = new int[Math.max(size, 2)];
		}
		int length = data.length;
		for (int k = 0; k < length; ++k)
			result[(k >>> 2)] |= (data[k] & 0xFF) << (k & 0x3)
					* 8;
		return result;
	}
	
	
	
}
