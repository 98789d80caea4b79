package de.brilaro.athentech.perfectlyclear.ui.views.simpleeditor;

import de.brilaro.lib.utils.thumbnails.GenericImageLookup;

import java.io.File;

/**
 * Lookup key of an image file whose look depends on its Perfectly Clear settings: the file, its
 * modification time and an opaque image type.
 */
public class PCSettingsImageLookup extends GenericImageLookup
{
	/**
	 * The serial version is fixed so that serialized lookup keys stay readable.
	 */
	private static final long serialVersionUID = 1L;

	public PCSettingsImageLookup(File f)
	{
		super(f, 0, false);
	}
}
