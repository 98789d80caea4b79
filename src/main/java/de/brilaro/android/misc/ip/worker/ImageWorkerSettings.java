package de.brilaro.android.misc.ip.worker;

import de.brilaro.keyvalue.IKey;

/**
 * The settings an image worker runs with: a name, a key that is the same for equal settings (to
 * cache results under), and a copy that can be changed without changing these.
 */
public interface ImageWorkerSettings {

	String getName();

	/**
	 * Returns an IKey rather than an int hash code.
	 */
	IKey getHash();

	ImageWorkerSettings copy();
}
