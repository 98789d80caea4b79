package de.brilaro.android.bitmap.kv;

import android.graphics.Bitmap;

import de.brilaro.android.bitmap.DMABitmapFactory;

/**
 * The key of an Android bitmap's shape: width, height and the type of its config.
 */
public class KBitmap extends de.brilaro.keyvalue.KBitmap {
	private static final long serialVersionUID = 1L;

	protected KBitmap() {
	}

	public KBitmap(int width, int height, int type) {
		super(width, height, type);
	}

	public KBitmap(Bitmap bitmap) {
		// DMABitmapFactory turns the config into a type number; getConfig maps it back.
		this(bitmap.getWidth(), bitmap.getHeight(), DMABitmapFactory.getType(bitmap.getConfig()));
	}

	public int getType() {
		return type;
	}

	public Bitmap.Config getConfig() {
		return DMABitmapFactory.getConfig(type);
	}
}
