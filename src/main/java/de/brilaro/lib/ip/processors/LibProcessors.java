package de.brilaro.lib.ip.processors;

/**
 * IDs of the image workers provided by this library.
 */

public class LibProcessors
{

	/** ID of {@link ImageProcessorAlphaToGrayscale} */
	public static final int IMAGEPROCESSOR_ALPHATOGRAYSCALE  = 1;

	/** ID of {@link ImageProcessorRemoveAlpha} */
	public static final int IMAGEPROCESSOR_REMOVEALPHA       = 2;

	/** ID of {@link ImageProcessorHSVColoring} */
	public static final int IMAGEPROCESSOR_HSVCOLORING       = 3;

	/** ID of {@link de.brilaro.lib.ip.ImageWorkerStack} */
	public static final int IMAGEPROCESSOR_GENERICSTACK       = 4;



}
