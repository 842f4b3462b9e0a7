package com.amazon.kso.blackbird;

public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "com.amazon.kso.blackbird";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "fireOs";
	public static final int VERSION_CODE = -1;
	public static final String VERSION_NAME = "";
}
