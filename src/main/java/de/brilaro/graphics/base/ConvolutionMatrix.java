package de.brilaro.graphics.base;

import de.brilaro.graphics.IBitmap;

import java.nio.ByteBuffer;

/**
 * A square convolution kernel: each colour channel of a pixel becomes the weighted sum of its
 * neighbours, divided by Factor, plus Offset, clamped to 0..255. Pixels are 32-bit ints with the
 * colour bytes on top (RGBA); the last byte is kept.
 */
public class ConvolutionMatrix
{
    /**
     * Public and read directly; computeConvolution3x3 uses only its top-left 3 by 3.
     */
    public double[][] Matrix;
    public double Factor = 1;
    public double Offset = 0;

    public ConvolutionMatrix(int size)
    {
        Matrix = new double[size][size];
    }

    public void setAll(double value)
    {
        for (double[] row : Matrix)
            java.util.Arrays.fill(row, value);
    }

    public void applyConfig(double[][] config)
    {
        // config must have at least as many rows as the matrix, each at least as long.
        for (int y = 0; y < Matrix.length; y++)
            System.arraycopy(config[y], 0, Matrix[y], 0, Matrix.length);
    }

    /**
     * Convolves the inner pixels of src into result; the one pixel wide border is copied as it is.
     *
     * @return always -1
     */
    public static int computeConvolution3x3(IBitmap src, IBitmap result, ConvolutionMatrix matrix)
    {
        int width = src.getWidth();
        int height = src.getHeight();
        // Each pixel is read as a 4-byte int, so this expects 32-bit pixels.
        int bpp = src.getBitsPerPixel() / 8;
        ByteBuffer in = src.lockData();
        try
        {
            // src and result must be separate bitmaps of src's size. Written in place, later
            // pixels would read neighbours that are already convolved.
            ByteBuffer out = result.lockData();
            try
            {
                for (int y = 0; y < height; y++)
                {
                    for (int x = 0; x < width; x++)
                    {
                        int offset = (y * width + x) * bpp;
                        int pixel = in.getInt(offset);
                        // The border has no full neighbourhood. A bitmap at most two pixels wide
                        // or high is copied unchanged.
                        if (x == 0 || y == 0 || x == width - 1 || y == height - 1)
                        {
                            out.putInt(offset, pixel);
                            continue;
                        }
                        // The low byte is kept; the top three bytes are convolved.
                        int value = pixel & 0xFF;
                        for (int shift = 24; shift >= 8; shift -= 8)
                        {
                            double sum = 0;
                            for (int j = 0; j < 3; j++)
                                for (int i = 0; i < 3; i++)
                                    sum += matrix.Matrix[j][i] * ((in.getInt(((y + j - 1) * width + x + i - 1) * bpp) >>> shift) & 0xFF);
                            // Truncated toward zero, then clamped. For example, all ones with
                            // Factor 9 give the mean of the nine pixels, rounded down.
                            int channel = (int) (sum / matrix.Factor + matrix.Offset);
                            channel = Math.max(0, Math.min(255, channel));
                            value |= channel << shift;
                        }
                        out.putInt(offset, value);
                    }
                }
            } finally
            {
                result.unlockData(out);
            }
        } finally
        {
            src.unlockData(in);
        }
        return -1;
    }
}
