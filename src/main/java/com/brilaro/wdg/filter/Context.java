package com.brilaro.wdg.filter;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.UtilBitmap;

import org.slf4j.LoggerFactory;

/**
 * Holds one reusable scratch image and an interrupt flag for a filter run.
 */
public class Context {
	private volatile boolean interrupted;
	private Image tmp;

	/**
	 * Returns a temporary {@link Image} holding a copy of the pixels of
	 * "other". The temporary image is reused as long as it matches the format
	 * of "other" and is reallocated otherwise. You are allowed to write
	 * towards the returned image.
	 * 
	 * @param other
	 * @return the temporary image
	 */
	public Image copy(Image other) {
		// equalsByFormat returns false when tmp is null, so the first call always allocates.
		if (!other.equalsByFormat(tmp)) {
			LoggerFactory
					.getLogger(getClass())
					.warn("current image {} does not match {}", tmp,
							other);
			// Unlock before destroying, because clear drops the bitmap reference.
			if (tmp != null) {
				IBitmap containedBmp = tmp.getBitmap();
				tmp.clear();
				containedBmp.destroy();
			}

			// must reallocate
			IBitmap bmp = UtilBitmap.copy(other.getBitmap());
			
			tmp = new Image(bmp);
		}else {

			// copy stuff
			UtilBitmap.copy(other.getBitmap(), tmp.getBitmap());
		}

		return tmp;
	}

	/**
	 * Frees the temporary image and its locked memory.
	 */
	void destroy() {
		if (tmp != null) {
			IBitmap containedBmp = tmp.getBitmap();
			tmp.clear();
			containedBmp.destroy();
			tmp = null;
		}
	}

	/**
	 * Returns true if interrupt() was called or the current thread was interrupted.
	 * Filters are expected to check this themselves and return as fast as reasonable.
	 */
	public boolean isInterrupted() {
		// The thread's interrupt status is only read here and left set, so repeated calls
		// keep returning true.
		return interrupted || Thread.currentThread().isInterrupted();
	}
	
	public void interrupt(){
		this.interrupted = true;
	}
}
