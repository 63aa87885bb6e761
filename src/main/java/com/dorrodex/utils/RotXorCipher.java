/*
 * Undoes a password-keyed scramble: each little-endian four-byte word is rotated right by a
 * per-word amount and bit-inverted, then every byte is XORed with the password repeated
 * cyclically; bad input returns null.
 */
package com.dorrodex.utils;

public class RotXorCipher {

	// 使用旋转逻辑混淆
	public static byte[] decrypt(byte[] source, byte[] password) {
		if (source == null || password == null || password.length == 0
				|| (source.length % 4) != 0)
			return null;

		byte[] result = new byte[source.length];

		for (int i = 0, n = source.length, m = 0; i < n; i += 4, ++m) {
			// Offset stays in 1..31; for example, word 0 with password byte 5 rotates by 6.
			int offset = (m + (password[m % password.length] & 0xff)) % 31 + 1;
			int revOffset = 32 - offset;

			int src = (source[i] & 0xff) | (source[i + 1] & 0xff) << 8
					| (source[i + 2] & 0xff) << 16
					| (source[i + 3] & 0xff) << 24;
			int dst = ~((src >>> offset & 0xffffffff >>> offset) | (src << revOffset & 0xffffffff << revOffset));

			result[i] = (byte) (dst & 0xff);
			result[i + 1] = (byte) (dst >> 8 & 0xff);
			result[i + 2] = (byte) (dst >> 16 & 0xff);
			result[i + 3] = (byte) (dst >> 24 & 0xff);
		}

		for (int i = 0, n = source.length; i < n; ++i) {
			result[i] ^= password[i % password.length];
		}

		return result;
	}
}
