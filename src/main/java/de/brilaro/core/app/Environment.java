/*
 * Detects facts about the running JVM and host once and serves them through a single shared
 * instance. getInstance builds that instance on its first call. The constructor derives platform,
 * architecture and operating system from system properties, picks a per-run cache directory path
 * under the temp dir on Java SE, and records the native byte order. getPrivateDir resolves a
 * dot-directory in the user's home on demand.
 */
package de.brilaro.core.app;

import de.brilaro.core.lang.NotYetImplementedException;

import java.io.File;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All variables valid under all circumstances in the entire application.
 */
public class Environment {

	/**
	 * Java SE values are encoded as major times one million plus update, so 7000040 is major 7,
	 * update 40, and the values compare numerically in release order.
	 */
	public final static int JAVA_SE_6 = 6000000;
	public final static int JAVA_SE_6_UPDATE_51 = 6000051;
	public final static int JAVA_SE_7 = 7000000;
	public final static int JAVA_SE_7_UPDATE_40 = 7000040;
	public final static int ANDROID_SDK_4_DONUT_16 = 4;
	public final static int ANDROID_SDK_5_ECLAIR_20 = 5;
	public final static int ANDROID_SDK_6_ECLAIR_201 = 6;
	public final static int ANDROID_SDK_7_ECLAIR_21 = 7;
	public final static int ANDROID_SDK_8_FROYO_22 = 8;
	public final static int ANDROID_SDK_9_GINGERBREAD_232 = 9;
	public final static int ANDROID_SDK_10_GINGERBREAD_233 = 10;
	public final static int ANDROID_SDK_11_HONEYCOMB_30 = 11;
	public final static int ANDROID_SDK_12_HONEYCOMB_31 = 12;
	public final static int ANDROID_SDK_13_HONEYCOMB_32 = 13;
	public final static int ANDROID_SDK_14_ICECREAMSANDWICH_40 = 14;
	public final static int ANDROID_SDK_15_ICECREAMSANDWICH_403 = 15;
	public final static int ANDROID_SDK_16_JELLYBEAN_41 = 16;
	public final static int ANDROID_SDK_17_JELLYBEAN_42 = 17;

	private final Logger mLogger;
	private final Platform mPlatform;
	private final Architecture mArchitecture;
	private final OperatingSystem mOperatingSystem;
	private final File mCacheDir;
	private final ByteOrder mNativeByteOrder;


	/**
	 * Created lazily by getInstance and not replaced afterwards.
	 */
	private static Environment sInstance;

	public enum OperatingSystem {
		WINDOWS, OSX, LINUX, BLACKBERRY, ANDROID, SOLARIS, UNIX, UNKOWN
	}

	public enum Architecture {
		X86_32, X86_64, MIPS, ALPHA, SPARC, ARMV6, ARMV7, PCC, IA64N, UNKOWN
	}

	public enum PlatformType {
		JAVA_SE, JAVA_ME, JAVA_EE, ANDROID, UNKOWN,AVIAN
	}

	public static class Platform {
		private Platform(PlatformType type, int api) {
			mType = type;
			mApi = api;
		}

		private final PlatformType mType;
		private final int mApi;

		public PlatformType getType() {
			return mType;
		}

		public int getApi() {
			return mApi;
		}
	}

	public enum ByteOrder {
		Little_Endian, Big_Endian
	}

	private Environment() {
		mLogger = LoggerFactory.getLogger(getClass());
		mPlatform = determinePlatform();
		mArchitecture = determineArchitecture();
		mOperatingSystem = determineOperatingSystem();
		// Only Java SE gets a cache dir, named by a fresh random UUID under java.io.tmpdir so each
		// process run uses a distinct path; the directory is not created here, and other platforms
		// get null.
		if (getPlatform().getType() == PlatformType.JAVA_SE) {

			String temp = System.getProperty("java.io.tmpdir");
			File tempDir = new File(temp);
			mCacheDir = new File(tempDir, UUID.randomUUID().toString());
			mLogger.info("cacheDir is " + mCacheDir);
		} else
			mCacheDir = null;
		// Maps java.nio's native order onto this class's own enum, treating any order other than
		// little-endian as big-endian.
		mNativeByteOrder = (java.nio.ByteOrder.nativeOrder() == java.nio.ByteOrder.LITTLE_ENDIAN) ? ByteOrder.Little_Endian
				: ByteOrder.Big_Endian;
	}

	public Architecture getArchitecture() {
		return mArchitecture;
	}

	public ByteOrder getByteOrder() {
		return mNativeByteOrder;
	}

	/**
	 * The api value is fixed rather than read: 9 when the vendor string contains "android",
	 * otherwise the JAVA_SE_6 value.
	 */
	private Platform determinePlatform() {


		java.util.Properties props = System.getProperties();
		String vendorStr = props.getProperty("java.specification.vendor")
				.toLowerCase();
		if (vendorStr.contains("android"))
			return new Platform(PlatformType.ANDROID, 9);

		return new Platform(PlatformType.JAVA_SE, 6000000);
	}

	public File getCacheDir() {
		return mCacheDir;
	}

	/**
	 * Returns home/.name, so "cfg" gives ~/.cfg, and creates it and any missing parents with
	 * mkdirs; the second exists check turns a failed creation into a RuntimeException. Android
	 * hosts get NotYetImplementedException instead.
	 */
	public File getPrivateDir(String name) {
		if (getOperatingSystem() == OperatingSystem.ANDROID) {
			throw new NotYetImplementedException();
		}
		File home = new File(System.getProperty("user.home"));
		File privateDir = new File(home, "." + name);
		if (!privateDir.exists()) {
			privateDir.mkdirs();
		}
		if (!privateDir.exists()) {
			throw new RuntimeException("home dir not accessible: "
					+ privateDir);
		}
		return privateDir;
	}

	/**
	 * Exact matches on the lowercased os.arch value: "amd64" gives X86_64 and "armv7l" gives
	 * ARMV7, while anything unlisted, such as "aarch64", gives UNKOWN.
	 */
	private Architecture determineArchitecture() {
		String architectureString = System.getProperty("os.arch").toLowerCase();
		if ("x86".equals(architectureString)
				|| "i686".equals(architectureString)
				|| "i386".equals(architectureString))
			return Architecture.X86_32;
		if ("x86_64".equals(architectureString)
				|| "amd64".equals(architectureString))
			return Architecture.X86_64;
		if ("arm".equals(architectureString) || "armv6".equals(architectureString))
			return Architecture.ARMV6;
		if ("armv7".equals(architectureString)
				|| "armv7l".equals(architectureString))
			return Architecture.ARMV7;
		return Architecture.UNKOWN;
	}

	/**
	 * Substring tests run in order and the first hit wins, so a name containing "linux" returns
	 * LINUX before the broader "nix"/"nux" test can yield UNIX.
	 */
	private OperatingSystem determineOperatingSystem() {
		String os = System.getProperty("os.name").toLowerCase();
		if (os.contains("os x") || os.contains("mac"))
			return OperatingSystem.OSX;
		if (os.contains("win"))
			return OperatingSystem.WINDOWS;
		if (os.contains("android"))
			return OperatingSystem.ANDROID;
		if (os.contains("linux"))
			return OperatingSystem.LINUX;
		if (os.indexOf("nix") >= 0 || os.indexOf("nux") >= 0
				|| os.indexOf("aix") > 0)
			return OperatingSystem.UNIX;
		if (os.contains("sunos"))
			return OperatingSystem.SOLARIS;
		return OperatingSystem.UNKOWN;
	}

	public OperatingSystem getOperatingSystem() {
		return mOperatingSystem;
	}

	public Platform getPlatform() {
		return mPlatform;
	}

	public static Environment getInstance() {
		if (sInstance == null) {
			sInstance = new Environment();
		}
		return sInstance;
	}

}
