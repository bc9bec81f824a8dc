package com.solbedex;

/**
 * Build constants; Gradle would generate this class, the Maven build keeps it as source.
 */
public final class BuildConfig {
	public static final boolean DEBUG = false;
}
