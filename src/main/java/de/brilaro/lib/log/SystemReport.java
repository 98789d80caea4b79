/*
 * Writes a systemReport XML element about the running environment: JVM and OS system properties,
 * heap sizes, device build fields and the app's package info, followed by a custom child filled by
 * the subclass. write fixes the child order java, os, runtime, build, application, custom, and
 * expects the serializer to be at a point where a start tag is allowed. Subclasses supply only
 * customReport; JournalLog's deprecated report overload calls write inside journalReport, before
 * the journal element.
 */
package de.brilaro.lib.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

@Deprecated
public abstract class SystemReport {


	public static final String JAVA_VM_SPEC_VERSION = "java.vm.specification.version";
	public static final String JAVA_VERSION 	= "java.version";
	public static final String JAVA_HOME 		= "java.home";
	public static final String JAVA_VENDOR_URL 	= "java.vendor.url";
	public static final String JAVA_VENDOR 		= "java.vendor";
	public static final String JAVA_CLASSPATH 	= "java.class.path";
	public static final String JAVA_CLASS_VERSION = "java.class.version";
	public static final String OS_VERSION 		= "os.version";
	public static final String OS_NAME 			= "os.name";
	public static final String OS_ARCH 			= "os.arch";

	private Context mContext;
	
	public SystemReport(Context ctx){
		this.mContext = ctx;
	}

	public void write(XmlSerializer xml) throws IOException {
		xml.startTag(null, "systemReport");

		java_toXML(xml);
		os_toXML(xml);
		runtime_toXML(xml);
		build_toXML(xml);
		app_toXML(xml);
		xml.startTag(null, "custom");
		customReport(xml);
		xml.endTag(null, "custom");
		xml.endTag(null, "systemReport");
	}

	public void app_toXML(XmlSerializer xml) throws IOException {
		// The lookup uses the application context's package name; when getPackageInfo fails it
		// returns an empty PackageInfo, whose null name fields are passed to attribute as they
		// are.
		PackageInfo pi = getPackageInfo(this.mContext, this.mContext.getApplicationContext().getPackageName());
		xml.startTag(null, "application");			
		xml.attribute(null, "packageName", pi.packageName);
		xml.attribute(null, "versionName", pi.versionName);
		// Concatenating with an empty string turns the int into text; an empty PackageInfo gives
		// "0".
		xml.attribute(null, "versionCode", ""+pi.versionCode);
		xml.endTag(null, "application");
	}

	public void java_toXML(XmlSerializer xml) throws IOException {
		xml.startTag(null, "java");
		// System.getProperty returns null for an unset key, and that null is handed to the
		// serializer unchanged.
		xml.attribute(null, "class_version", System.getProperty(JAVA_CLASS_VERSION));
		xml.attribute(null, "class_path", 	System.getProperty(JAVA_CLASSPATH));
		xml.attribute(null, "vendor", 		System.getProperty(JAVA_VENDOR));
		xml.attribute(null, "vendor_url", 	System.getProperty(JAVA_VENDOR_URL));
		xml.attribute(null, "home", 		System.getProperty(JAVA_HOME));
		xml.attribute(null, "version", 		System.getProperty(JAVA_VERSION));
		xml.attribute(null, "spec_version", System.getProperty(JAVA_VM_SPEC_VERSION));
		xml.endTag(null, "java");		
	}

	public void os_toXML(XmlSerializer xml) throws IOException {
		xml.startTag(null, "os");			
		xml.attribute(null, "architecture", System.getProperty(OS_ARCH));
		xml.attribute(null, "name", 		System.getProperty(OS_NAME));
		xml.attribute(null, "version", 		System.getProperty(OS_VERSION));
		xml.endTag(null, "os");					
	}

	public void runtime_toXML(XmlSerializer xml) throws IOException {
		xml.startTag(null, "runtime");			
		// Integer division by 1024 drops the remainder, so 1536 bytes becomes "1 kb"; the unit is
		// part of the attribute text.
		xml.attribute(null, "mem_free", Runtime.getRuntime().freeMemory()/1024 + " kb");
		xml.attribute(null, "mem_total", Runtime.getRuntime().totalMemory()/1024 + " kb");
		xml.attribute(null, "mem_max", Runtime.getRuntime().maxMemory()/1024 + " kb");		
		xml.endTag(null, "runtime");			
	}

	public void build_toXML(XmlSerializer xml) throws IOException {
		xml.startTag(null, "build");			
		xml.attribute(null, "device", 	Build.DEVICE);
		xml.attribute(null, "brand", 	Build.BRAND);
		xml.attribute(null, "model", 	Build.MODEL);
		xml.attribute(null, "product", 	Build.PRODUCT);
		xml.attribute(null, "version_incremental", Build.VERSION.INCREMENTAL);
		xml.attribute(null, "version_release", Build.VERSION.RELEASE);
		xml.attribute(null, "version_sdk", 	Build.VERSION.SDK);
		xml.endTag(null, "build");					
	}

	/**
	 * Runs between the custom start and end tags, so implementations write their own elements or
	 * text inside custom.
	 */
	abstract public void customReport(XmlSerializer xml) throws IOException;

	public PackageInfo getPackageInfo(Context context, String pckName)
	{
		PackageInfo pi;
		try {
			pi = context
				 	.getPackageManager().getPackageInfo(pckName,
						PackageManager.GET_ACTIVITIES);
		} catch (Exception e) {
			Log.e(getClass().getName(), "no context/packageinfo", e);
			pi = new PackageInfo();
		}
		return pi;
	}

}
