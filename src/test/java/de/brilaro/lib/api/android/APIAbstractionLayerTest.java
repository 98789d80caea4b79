package de.brilaro.lib.api.android;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The photo orientation that the bitmap factories turn pictures by, read from the JPEG's EXIF.
 */
@RunWith(RobolectricTestRunner.class)
public class APIAbstractionLayerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A JPEG holding only an EXIF segment, whose first IFD has the orientation tag, and no image data. */
    private File jpegWithOrientation(String name, int orientation) throws IOException {
        // TIFF offsets count from the 'MM' header, so IFD0 at offset 8 follows the 8 byte header
        // directly.
        byte[] exif = {
                'E', 'x', 'i', 'f', 0, 0,
                'M', 'M', 0, 42, 0, 0, 0, 8, // big endian TIFF header, IFD0 at offset 8
                0, 1, // one entry
                0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) orientation, 0, 0, // orientation, SHORT, 1 value
                0, 0, 0, 0 }; // no next IFD
        File f = new File(tmp.getRoot(), name);
        FileOutputStream out = new FileOutputStream(f);
        // SOI, then APP1, whose two byte length counts itself but not the marker: 32 + 2 = 34. The
        // high byte is written as 0, so exif must stay under 254 bytes.
        out.write(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1, 0, (byte) (exif.length + 2) });
        out.write(exif);
        // A scan segment of length 2 with no data, then end of image.
        out.write(new byte[] { (byte) 0xFF, (byte) 0xDA, 0, 2, (byte) 0xFF, (byte) 0xD9 }); // start of scan, end
        out.close();
        return f;
    }

    @Test
    public void orientationIsReadFromTheExifOfAJpeg() throws Exception {
        // EXIF orientation 6 is a 90 degree rotation.
        File f = jpegWithOrientation("photo.jpg", 6);
        APIAbstractionLayer.ExifInterface exif = APIAbstractionLayer.getAPI().getExifInterface(f.getAbsolutePath());
        assertEquals(APIAbstractionLayer.ExifInterface.ORIENTATION_ROTATE_90,
                exif.getAttributeInt(APIAbstractionLayer.ExifInterface.TAG_ORIENTATION, 0));
    }

    @Test(expected = RuntimeException.class)
    public void onlyJpegFilesAreRead() throws Exception {
        // Same bytes as above, refused only for the .png name.
        APIAbstractionLayer.getAPI().getExifInterface(jpegWithOrientation("photo.png", 6).getAbsolutePath());
    }
}
