package br.com.mivenia.proxy.util;

public class SystemProperties {

	/**
	 * Read from the JVM property ENABLE_TRACE; 0, the default, turns FileLogger off.
	 */
	public static Integer ENABLE_TRACE = Integer.getInteger("ENABLE_TRACE", 0);
}
