/*
 * Adds prepare and unprepare calls around an Image to ImageFilter.
 */
package de.brilaro.imageeffects;

public interface ImageFilterStateful extends ImageFilter{
	void prepare(Image image);
	void unprepare();
	
}
