/*
 * Pairs a package name with a class name to identify one customization.
 */
package de.brilaro.lib.app;

public class CustomizeInfo {
	public String packageName;
	public String className;
	
	public CustomizeInfo(String packageName,String className) {
		this.packageName=packageName;
		this.className=className;
	}
}
