/*
 * Declares a WDYBitmapFactory whose constructor always throws IllegalStateException, so the class
 * cannot be instantiated and none of its methods can be reached through an instance.
 */
package de.brilaro.android.graphics;

import de.brilaro.lib.graphics.BitmapSize;
import de.brilaro.lib.graphics.WDYBitmapBuffer;
import de.brilaro.lib.graphics.WDYBitmapFactory;

import java.io.IOException;

public class LibJPGBitmapFactory implements WDYBitmapFactory {

	public LibJPGBitmapFactory() {
		throw new IllegalStateException("implement me");

	}

	@Override
	public WDYBitmapBuffer decodeFile(String file, Options opts) throws IOException {
		// Returns null rather than a buffer; RAW loading below behaves the same way.
		return null;
	}

	@Override
	public WDYBitmapBuffer loadRAWFile(String file, RAWOption opts) throws IOException {
		return null;
	}

	@Override
	public void allocateRAWFile(String file, int type, int width, int height) throws IOException {

	}

	@Override
	public void decodeSize(String file, BitmapSize size) throws IOException {

	}

	@Override
	public void encodeFile(String dstFile, WDYBitmapBuffer buffer, CompressFormat compression, int quality)
			throws IOException {

	}

	@Override
	public boolean isFileStreamingSupported() {
		// Reports that streaming is not supported; the stream methods below have empty bodies and
		// return without touching any file.
		return false;
	}

	@Override
	public void streamDecodeFile(String srcFile, String dstRAWFile, Options opts) throws IOException {

	}

	@Override
	public void streamEncodeFile(String srcRAWFile, String dstFile, CompressFormat compression, int quality)
			throws IOException {

	}

}
