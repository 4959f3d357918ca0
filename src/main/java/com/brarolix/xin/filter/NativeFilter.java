/*
 * Exposes static native methods from the "missxin" library for checking a domain, adding and
 * removing rules, reading counts and domains, and loading custom blacklist and whitelist text.
 */
package com.brarolix.xin.filter;

public final class NativeFilter {
	public static final NativeFilter INSTANCE = new NativeFilter();

	static {
		// Runs once at class initialization, so the library is loaded before any native method
		// here can be called.
		System.loadLibrary("missxin");
	}

	public static final native boolean isBlocked(String domain);

	public static final native void addRule(String domain, boolean whitelist);

	public static final native void removeRule(String domain, boolean whitelist);

	public static final native String getAllDomains();

	public static final native int getRuleCount();

	public static final native int getWhitelistCount();

	public static final native void loadCustomRules(String blacklist, String whitelist);

	private NativeFilter() {
	}
}
