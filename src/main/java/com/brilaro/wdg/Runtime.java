package com.brilaro.wdg;

/**
 * Helps to detect the current Runtime Environment
 * 
 */
public class Runtime {
	public enum VM {
		ANDROID, JAVA_SE
	}

	/**
	 * Returns the current assumed Virtual Machine
	 */
	public static VM getVirtualMachine() {
		// Android runtimes report a name containing "ndroid"; any other name, including one
		// without it, counts as JAVA_SE.
		return System.getProperties().getProperty("java.runtime.name")
				.contains("ndroid") ? VM.ANDROID : VM.JAVA_SE;
	}
}
