/*
 * Hashes bytes with 64-bit FNV-1a and returns a non-negative BigInteger.
 */
package com.allavik.hy_android_comm.utils;

import java.math.BigInteger;

/**
 * 64-bit FNV-1a hash.
 */
public class FNVHash {
	private static final long FNV_64_INIT = 0xcbf29ce484222325L;
	private static final long FNV_64_PRIME = 0x100000001b3L;

	/**
	 * Returns the hash as an unsigned value.
	 */
	public static BigInteger fnv1a_64(byte[] data) {
		long hash = FNV_64_INIT;
		for (byte b : data) {
			// XOR before multiply is the 1a order; the long multiply wraps modulo 2^64, as the
			// algorithm expects.
			hash ^= (b & 0xff);
			hash *= FNV_64_PRIME;
		}
		return new BigInteger(Long.toUnsignedString(hash));
	}
}
