package de.brilaro.graphics;

/**
 * An image could not be decoded.
 */
public class ImageDecoderException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * A checked Exception outside the IOException family, so catching IOException does not catch
     * it.
     */
    public ImageDecoderException(String message)
    {
        super(message);
    }
}
