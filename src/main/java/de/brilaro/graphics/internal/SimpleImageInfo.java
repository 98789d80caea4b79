package de.brilaro.graphics.internal;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the size of a JPEG or PNG file from its header, without decoding the pixels.
 */
class SimpleImageInfo
{
    private int mWidth;
    private int mHeight;

    SimpleImageInfo(File file) throws IOException
    {
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try
        {
            int b1 = in.readUnsignedByte();
            int b2 = in.readUnsignedByte();
            // Only the first two bytes are checked for either format.
            if (b1 == 0x89 && b2 == 'P')
            {
                // PNG: 8 byte signature, chunk length and type, then IHDR's width and height
                in.skipBytes(14);
                // The two bytes already read count toward the 8-byte signature, hence 14. PNG
                // integers are big-endian, as readInt expects.
                mWidth = in.readInt();
                mHeight = in.readInt();
            } else if (b1 == 0xFF && b2 == 0xD8)
            {
                readJpeg(in);
            } else
            {
                throw new IOException("unsupported image format: " + file);
            }
        } finally
        {
            // Closed on every path, including a format that is not supported.
            in.close();
        }
    }

    private void readJpeg(DataInputStream in) throws IOException
    {
        while (true)
        {
            // The loop ends only at a start-of-frame marker. A file without one runs out, and the
            // read throws EOFException.
            int marker = in.readUnsignedByte();
            if (marker != 0xFF)
                throw new IOException("broken jpeg marker");
            int type = in.readUnsignedByte();
            // 0xFF fill bytes may pad the space before the marker type.
            while (type == 0xFF)
                type = in.readUnsignedByte();
            // SOI and the restart markers carry no length field.
            if (type == 0xD8 || (type >= 0xD0 && type <= 0xD7))
                continue;
            int length = in.readUnsignedShort();
            // start of frame markers, but DHT (C4), JPG (C8) and DAC (CC)
            if (type >= 0xC0 && type <= 0xCF && type != 0xC4 && type != 0xC8 && type != 0xCC)
            {
                in.readUnsignedByte(); // precision
                // The frame header stores height before width.
                mHeight = in.readUnsignedShort();
                mWidth = in.readUnsignedShort();
                return;
            }
            // The length counts its own two bytes.
            in.skipBytes(length - 2);
        }
    }

    int getWidth()
    {
        return mWidth;
    }

    int getHeight()
    {
        return mHeight;
    }
}
