package de.brilaro.metadata.exif;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

/**
 * Read, write and remove meta data from Jpeg images.
 */
public interface IMetaDataExif {

	public static final String TAG_APERTURE = "FNumber";

	public static final String TAG_DATETIME = "DateTime";

	public static final String TAG_EXPOSURE_TIME = "ExposureTime";

	public static final String TAG_FLASH = "Flash";

	public static final String TAG_FOCAL_LENGTH = "FocalLength";

	public static final String TAG_GPS_ALTITUDE = "GPSAltitude";

	public static final String TAG_GPS_ALTITUDE_REF = "GPSAltitudeRef";

	public static final String TAG_GPS_DATESTAMP = "GPSDateStamp";

	public static final String TAG_GPS_LATITUDE = "GPSLatitude";

	public static final String TAG_GPS_LATITUDE_REF = "GPSLatitudeRef";

	public static final String TAG_GPS_LONGITUDE = "GPSLongitude";

	public static final String TAG_GPS_LONGITUDE_REF = "GPSLongitudeRef";

	public static final String TAG_GPS_PROCESSING_METHOD = "GPSProcessingMethod";

	public static final String TAG_GPS_TIMESTAMP = "GPSTimeStamp";

	public static final String TAG_IMAGE_LENGTH = "ImageLength";

	public static final String TAG_IMAGE_WIDTH = "ImageWidth";

	public static final String TAG_ISO = "ISOSpeedRatings";

	public static final String TAG_MAKE = "Make";

	public static final String TAG_MODEL = "Model";

	public static final String TAG_ORIENTATION = "Orientation";

	public static final String TAG_PROCESSING_SOFTWARE = "ProcessingSoftware";

	public static final String TAG_SOFTWARE = "Software";

	public static final String TAG_WHITE_BALANCE = "WhiteBalance";

	/**
	 * Raw EXIF orientation values 1 to 8, in the same order as the Orientation enum from NORMAL
	 * onward.
	 */
	public static final short ORIENTATION_VALUE_HORIZONTAL_NORMAL = 1;

	public static final short ORIENTATION_VALUE_MIRROR_HORIZONTAL = 2;

	public static final short ORIENTATION_VALUE_ROTATE_180 = 3;

	public static final short ORIENTATION_VALUE_MIRROR_VERTICAL = 4;

	public static final short ORIENTATION_VALUE_MIRROR_HORIZONTAL_AND_ROTATE_270_CW = 5;

	public static final short ORIENTATION_VALUE_ROTATE_90_CW = 6;

	public static final short ORIENTATION_VALUE_MIRROR_HORIZONTAL_AND_ROTATE_90_CW = 7;

	public static final short ORIENTATION_VALUE_ROTATE_270_CW = 8;

	/**
	 * Only these four tags can be read or written through getTagName, getTagValue and setTagValue;
	 * each must have a TagInfo mapped in the implementation or the calls return null or do
	 * nothing.
	 */
	public enum ExifConstants {

		/**
		 * The default supported tags.
		 */
		EXIF_TAG_SOFTWARE, 
		EXIF_TAG_ORIENTATION, 
		EXIF_IMAGE_WIDTH, 
		EXIF_IMAGE_LENGTH;
	}
	
	/**
	 * Declaration order is load-bearing: setOrientation writes ordinal() as the EXIF value, so
	 * UNDEFINED must stay first to give NORMAL 1 through ROTATED_270 8, matching the
	 * ORIENTATION_VALUE_ constants. Inserting or reordering entries changes the written values.
	 */
	public enum Orientation {
		UNDEFINED,
		NORMAL,
		FLIPPED_HORIZONTAL,
		ROTATED_180,
		FLIPPED_VERTICAL,
		TRANSPOSED,
		ROTATED_90,
		TRANSVERSED,
		ROTATED_270
	}

	/**
	 * Returns the name of the given {@link ExifConstants}.
	 * 
	 * @param tag
	 *            the Tag name to search for.
	 * @return A String containing the name of the EXIF tag, or null if not
	 *         found.
	 */
	public abstract String getTagName(ExifConstants tag);

	/**
	 * Returns the value of the given {@link ExifConstants} converted to a
	 * String.
	 * 
	 * 
	 * @param tag
	 *            The tag name to look for.
	 * @return the String value or null if the tag was not found
	 */
	public abstract String getTagValue(ExifConstants tag);

	/**
	 * Sets the String tagValue of the given String EXIF tag.
	 * 
	 * @param tag
	 *            The EXIF tag to set.
	 * @param tagValue
	 *            the String tagValue to write.
	 */
	public abstract void setTagValue(ExifConstants tag, String tagValue);

	/**
	 * Sets the short tagValue of the given String EXIF tag.
	 * 
	 * @param tag
	 *            The EXIF tag to set.
	 * @param tagValue
	 *            the short tagValue to write.
	 */
	public abstract void setTagValue(ExifConstants tag, Short tagValue);

	/**
	 * Callers should not rely on this to change the stored orientation.
	 */
	public abstract void removeOrientation(String norot);

	/**
	 * Sets the EXIF orientation.
	 * 
	 * @param orientation
	 *            EXIF orientation.
	 */
	public abstract void setOrientation(Orientation orientation);

	/**
	 * Reads the metadata of the given {@link File}. This will read ALL
	 * metadata.
	 * 
	 * 
	 * @param file
	 *            the Jpeg file to read meta data from
	 * @return true if succeeded or false if an exception occurred.
	 */
	public boolean readMetaData(File file);

	/**
	 * Sets the values of the image witdh and heigth EXIF metadata tags by
	 * reading the height and width of the bitmap specificed by the file.
	 * 
	 * 
	 * @param file
	 *            the image path with extension of the file to read width and
	 *            height from
	 * @throws IOException
	 *             if the image size could not be read
	 */
	public void setImageSizeFromImageFile(File file) throws IOException ;

	/**
	 * Writes the meta data into the image file.
	 * 
	 * @param destination
	 *            The image file to rewrite with the current meta data.
	 * @return true if succeeded, false if the file is null or an error occurred.
	 * @throws FileNotFoundException
	 */
	public boolean saveMetadata(File destination) throws FileNotFoundException;

	/**
	 * Sets the GPS coordinates.
	 * 
	 * @param decLongitude
	 *            The longitude coordinate, in decimal values.
	 * @param decLatitude
	 *            ditto for latitude
	 */
	public boolean setGPS(double decLongitude, double decLatitude);

	/**
	 * Sets the GPS coordinates and altitude.
	 * 
	 * @param decLongitude
	 *            The longitude coordinate, in decimal values.
	 * @param decLatitude
	 *            ditto for latitude
	 * @param altitude
	 *            The altitude.
	 * @param aboveSeaLevel
	 *            if the altitude is above sea level
	 */
	public boolean setGPS(double decLongitude, double decLatitude,
			double altitude, boolean aboveSeaLevel);

	/**
	 * Returns a HashMap of all Exif tags contained in the picture. Note, that
	 * tags which are not present in the image are not included in this list.
	 * 
	 * @return a HashMap of all the Exif tags found
	 */
	public HashMap<String, String> getTagList();

	/**
	 * When relevantOnly is true some verbose tags are left out of the map; getTagList() uses true.
	 */
	public HashMap<String, String> getTagList(boolean relevantOnly);

}
