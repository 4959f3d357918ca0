/*
 * Declares one native method that takes a byte array and a single byte key and returns a byte
 * array.
 */
package com.brarolix.xin.filter;

public final class NativeRules {
	public static final NativeRules INSTANCE = new NativeRules();

	static {
		// Loaded in the static initializer, which runs before xorDecrypt can first be called.
		System.loadLibrary("missxin");
	}

	public static final native byte[] xorDecrypt(byte[] data, byte key);

	private NativeRules() {
	}
}
