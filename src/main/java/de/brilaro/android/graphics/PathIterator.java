package de.brilaro.android.graphics;

import android.graphics.Path;

import java.lang.reflect.Field;

public class PathIterator {
	private static native int init(int nPathRef, boolean forceClose);
	private static native int nNext(int nPathIter, float[] pts);

	private final int m_nativeIter;

	/**
	 * The ordinals match the native verb codes 0 to 5, so sVerbArray can be indexed directly by
	 * the native result.
	 */
	public enum Verb {
		MOVE(0),
		LINE(1),
		QUAD(2),
		CUBIC(3),
		CLOSE(4),
		DONE(5);

		Verb(int ni) {
			nativeInt = ni;
		}

		final int nativeInt;
	}

	static {
		System.loadLibrary("WDYGraphics");
	}

	/**
	 * Create a new iterator for the specified path. Optionally set the "forceClose" flag to true.
	 * This causes all contours in the path to be closed implicitly.
	 *
	 * @param path      The path to iterate
	 * @param forceClose If true all contours in the path to be closed implicitly.
	 */
	public PathIterator(Path path, boolean forceClose) {
		// A zero handle is passed on unchanged when the private field cannot be read.
		int nPath = getNativePath(path);
		m_nativeIter = init(nPath, forceClose);
	}

	/**
	 * Return the native reference of the given path, or 0 if it can't be read.
	 *
	 * @return The native reference to the skia path.
	 */
	private int getNativePath(Path path) {
		// The native handle is a private field, so it is read via reflection.
		Field[] fields = Path.class.getDeclaredFields();
		Field mNativePath = null;

		for (Field field : fields) {
			if (field.getName().equals("mNativePath")) {
				mNativePath = field;
				break;
			}
		}

		int nativePath = 0;
		if (mNativePath != null) {
			mNativePath.setAccessible(true);
			try {
				// getLong reads the field where it is an int and where it is a long (Android 5.0 on);
				// the handle is narrowed to the int that the native library takes.
				nativePath = (int) mNativePath.getLong(path);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return nativePath;
	}

	/**
	 * Move to the next verb in the path. Copy the sequence of points found into the specified
	 * array.
	 *
	 * @param points The array of points returned for the next verb.
	 *
	 * @return Verb The verb that was encountered.
	 */
	public Verb next(float[] points) {
		// The points array must be large enough for the verb returned; PathToString uses 8 floats,
		// enough for a cubic's points.
		int ni = nNext(m_nativeIter, points);

		// Any code outside 0..5 is treated as DONE, which ends iteration rather than throwing.
		if (ni >= Verb.MOVE.nativeInt && ni <= Verb.DONE.nativeInt) {
			return sVerbArray[ni];
		} else {
			return Verb.DONE;
		}
	}

	/**
	 * Order must follow the nativeInt values, since next() indexes this array by the native code.
	 */
	private final static Verb[] sVerbArray = { Verb.MOVE, Verb.LINE, Verb.QUAD, Verb.CUBIC, Verb.CLOSE, Verb.DONE };


	
	//-------------------------- Paths Tests. Just for debugging ---------------------------//
	
	
	public static String PathToString(Path path) {
		StringBuilder sb = new StringBuilder();
		PathIterator iter = new PathIterator(path, false);
		PathIterator.Verb verb;
		float[] coords = new float[8];
		while ((verb = iter.next(coords)) != PathIterator.Verb.DONE) {
			switch (verb) {
			case MOVE:
				sb.append("----------- Move -------------\n");
				sb.append("x1: " + coords[0] + " y1: " + coords[1] + "\n");
				break;
			case LINE:
				sb.append("----------- Line -------------\n");
				sb.append("x1: " + coords[0] + " y1: " + coords[1] + "\n");
				break;
			case QUAD:
				sb.append("----------- Quad -------------\n");
				sb.append("x1: " + coords[0] + " y1: " + coords[1] + "\n");
				sb.append("x1: " + coords[2] + " y1: " + coords[3] + "\n");
				break;
			case CUBIC:
				sb.append("----------- Cubic -------------\n");
				sb.append("x1: " + coords[0] + " y1: " + coords[1] + "\n");
				sb.append("x1: " + coords[2] + " y1: " + coords[3] + "\n");
				sb.append("x1: " + coords[4] + " y1: " + coords[5] + "\n");
				break;
			case DONE:
				sb.append("############ Done #############\n");
				break;
			}
		}
		return sb.toString();
	}
}
