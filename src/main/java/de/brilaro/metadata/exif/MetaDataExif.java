package de.brilaro.metadata.exif;

import android.util.Log;

import de.brilaro.core.graphics.Dimension;
import de.brilaro.graphics.BitmapFactoryFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.common.RationalNumber;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.GpsTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfo;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoAscii;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoShort;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the metadata of one file between readMetaData and saveMetadata; not synchronized, so one
 * instance should be used from a single thread.
 */
public class MetaDataExif implements IMetaDataExif {

	private static final String LOG_TAG = "MetaDataExif";

	final Logger logger = LoggerFactory.getLogger(MetaDataExif.class);
	
	// map of tag names
	private static HashMap<ExifConstants, TagInfo> tagTranslateMap = new HashMap<IMetaDataExif.ExifConstants, TagInfo>();
	
	static {
		tagTranslateMap.put(ExifConstants.EXIF_TAG_SOFTWARE,
				ExifTagConstants.EXIF_TAG_SOFTWARE);
		tagTranslateMap.put(ExifConstants.EXIF_TAG_ORIENTATION,
				TiffTagConstants.TIFF_TAG_ORIENTATION);
		tagTranslateMap.put(ExifConstants.EXIF_IMAGE_LENGTH,
				ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH);
		tagTranslateMap.put(ExifConstants.EXIF_IMAGE_WIDTH,
				ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH);
	}

	/**
	 * Read-only view used by getters and getTagList; setters change mExifSet instead, so getters
	 * do not see unsaved changes.
	 */
	private JpegImageMetadata mJpegaMetadata = null;

	/**
	 * Editable copy written by saveMetadata; null until readMetaData succeeds, which makes setters
	 * and setGPS do nothing.
	 */
	private TiffOutputSet mExifSet = null;

    /**
     * commons-imaging 1.0-alpha2 has no TiffOutputSet.removeDirectory, so the set is built anew
     * without the directory.
     */
    private void removeDirectory(TiffOutputDirectory dir) throws ImageWriteException {
        TiffOutputSet set = new TiffOutputSet(mExifSet.byteOrder);
        for (TiffOutputDirectory d : mExifSet.getDirectories()) {
            if (d != dir) {
                set.addDirectory(d);
            }
        }
        mExifSet = set;
    }

    /**
     * Removes the directories 1 and 2 from the current exifSet, so that the
     * image saved afterwards is without Exif thumb.
     */
    public void removeThumb() {
		if (mExifSet != null) {
			// Only directories 1 and 2 are removed; the root directory 0 is kept.
			TiffOutputDirectory thumbDir = mExifSet.findDirectory(1);
			if (thumbDir != null) {
				try {
					removeDirectory(thumbDir);
					Log.d(LOG_TAG, "removing");
				} catch (ImageWriteException e) {
                    logger.error(e.getMessage());
					Log.d(LOG_TAG, "dir not found");
				}
			}
			thumbDir = mExifSet.findDirectory(2);
			if (thumbDir != null) {
				try {
					removeDirectory(thumbDir);
					Log.d(LOG_TAG, "removing");
				} catch (ImageWriteException e) {
                    logger.error(e.getMessage());
					Log.d(LOG_TAG, "dir not found");
				}
			}
		}
	}

	/**
	 * 
	 * Remove a given TagField from the TiffOutputSet.
	 * 
	 * @param tag
	 *            The Tag, that has to be removed
	 */
	private void removeTag(TagInfo tag) {
		if (tag == null || mExifSet == null)
			return;
		
		// getExifDirectory can return null if the directory could not be created, so this call may
		// throw NullPointerException.
		TiffOutputDirectory dir = getExifDirectory(tag);

		dir.removeField(tag);
	}

	@Override
	public void removeOrientation(String norot) {
		// not implemented for apache imaging, only logs
		Log.d(LOG_TAG, "norotNative call");
	

	}



	/**
	 * Reads the metadata of the given {@link File}. This will read ALL metadata.
	 * This implementation uses org.apache.commons.imaging.
	 * 
	 * @param file
	 *            the Jpeg file to read meta data from
	 * @return true if succeeded or false if an exception occurred.
	 */
    @Override
	public boolean readMetaData(File file) {
		// Both fields are reset first so a failed read never leaves metadata from a previous file
		// behind.
		mExifSet = null;
		mJpegaMetadata = null;

		if(file == null)
		return false;
		
		try {

			ImageMetadata imageMetadata = Imaging.getMetadata(file);
			if (imageMetadata instanceof JpegImageMetadata) {
				
				mJpegaMetadata = (JpegImageMetadata) imageMetadata;
				
				if (mJpegaMetadata != null && mJpegaMetadata.getExif() != null)
					mExifSet = mJpegaMetadata.getExif().getOutputSet();
			}
			
			// A file without EXIF still gets an empty output set, so setters and saveMetadata work
			// and add new EXIF.
			if(mExifSet == null)
				mExifSet = new TiffOutputSet();

			return true;

        } catch (ImageReadException e) {
            logger.error(e.getMessage());
		} catch (IOException e) {
            logger.error(e.getMessage());
		} catch (ImageWriteException e) {
            logger.error(e.getMessage());
		}
		return false;
	}

	/**
	 * 
	 * Depends on a previous readMetaData call; returns null if nothing was
	 * read or the tag was not found.
	 * 
	 */
	@Override
	public String getTagName(ExifConstants tag) {

		final TagInfo tt = translateTag(tag);
		if (tt != null && mJpegaMetadata != null) {
			TiffField usedTag = mJpegaMetadata.findEXIFValue(tt);
			if (usedTag != null)
				return usedTag.getTagName();
		}
		return null;
	}

	@Override
	public String getTagValue(ExifConstants tag) {

		final TagInfo tt = translateTag(tag);
		if (tt != null && mJpegaMetadata != null) {
			TiffField usedTag = mJpegaMetadata.findEXIFValue(tt);
			if (usedTag != null)
				return usedTag.getValueDescription();
		}
		return null;
	}

	@Override
	public void setTagValue(ExifConstants tag, String tagValue) {
		final TagInfo t = translateTag(tag);
		TagInfo tt = null;
		// A tag that is not ASCII clears tagValue, turning the call into a no-op rather than a
		// wrong-typed write.
		if (t instanceof TagInfoAscii) {
			tt = t;
		} else {
			tagValue = null;
		}

		if (tt != null && mExifSet != null && tagValue != null) {
			try {
				TiffOutputDirectory usedDir = getExifDirectory(tt);

				// The old field is removed before adding, since a directory must not hold the same
				// tag twice.
				usedDir.removeField(tt);

				usedDir.add((TagInfoAscii) tt, tagValue);

			} catch (ImageWriteException e) {
                logger.error(e.getMessage());
			}
		}

	}

	@Override
	public void setTagValue(ExifConstants tag, Short tagValue) {
		final TagInfo t = translateTag(tag);
		TagInfo tt = null;
		// Only short tags are accepted; others become a no-op.
		if (t instanceof TagInfoShort) {
			tt = t;
		} else {
			tagValue = null;
		}

		if (tt != null && mExifSet != null && tagValue != null) {
			try {
				TiffOutputDirectory usedDir = getExifDirectory(tt);

				usedDir.removeField(tt);

				usedDir.add((TagInfoShort) tt, tagValue.shortValue());

			} catch (ImageWriteException e) {
                logger.error(e.getMessage());
			}
		}

	}

	/**
	 * Sets the GPS coordinates into the TiffSet.
	 * 
	 * @param decLongitude
	 *            The longitude coordinate, in decimal values.
	 * @param decLatitude
	 *            ditto for latitude
	 */
	@Override
	public boolean setGPS(double decLongitude, double decLatitude) {
		if (mExifSet != null) {
			try {
				mExifSet.setGPSInDegrees(decLongitude, decLatitude);
				return true;
			} catch (ImageWriteException e) {
                logger.error(e.getMessage());
			}
		}
		return false;
	}

	/**
	 * Sets the GPS coordinates and altitude into the TiffSet.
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
	@Override
	public boolean setGPS(double decLongitude, double decLatitude,
			double altitude, boolean aboveSeaLevel) {
		if (mExifSet != null) {
			try {
				final TiffOutputDirectory dir = mExifSet
						.getOrCreateGPSDirectory();
				// Altitude is always stored as a positive rational; the sign goes into the ref
				// byte, 0 above and 1 below sea level.
				dir.removeField(GpsTagConstants.GPS_TAG_GPS_ALTITUDE);
				dir.add(GpsTagConstants.GPS_TAG_GPS_ALTITUDE,
						RationalNumber.valueOf(altitude));
				dir.removeField(GpsTagConstants.GPS_TAG_GPS_ALTITUDE_REF);
				if (aboveSeaLevel) {
					dir.add(GpsTagConstants.GPS_TAG_GPS_ALTITUDE_REF,
							(byte) 0x00);
				} else {
					dir.add(GpsTagConstants.GPS_TAG_GPS_ALTITUDE_REF,
							(byte) 0x01);
				}
			} catch (ImageWriteException e) {
                logger.error(e.getMessage());
				return false;
			}
		}
		// Also reached when mExifSet is null, and then returns false.
		return setGPS(decLongitude, decLatitude);
	}

	@Override
	public void setOrientation(Orientation orientation) {
		// Throws NullPointerException for a null orientation.
		Log.d(LOG_TAG,"setOrientation " + orientation.toString() + " - ordinal: " + orientation.ordinal() + " short: " + (short)orientation.ordinal());
		// For example ROTATED_90 has ordinal 6, the EXIF value for a 90 degree clockwise rotation.
		setTagValue(ExifConstants.EXIF_TAG_ORIENTATION,
				(short)orientation.ordinal());

	}	

	@Override
	public void setImageSizeFromImageFile(File imageFile) throws IOException {
		
		// The (short) casts below wrap sizes above 32767, for example 40000 becomes -25536.
		final Dimension size = BitmapFactoryFactory.getInstance()
				.getBitmapFactory()
				.decodeBitmapSize(imageFile.getAbsolutePath(), true);

		setTagValue(ExifConstants.EXIF_IMAGE_WIDTH, (short)size.getWidth());
		setTagValue(ExifConstants.EXIF_IMAGE_LENGTH, (short)size.getHeight());

	}


	@Override
	public boolean saveMetadata(File destination) throws FileNotFoundException {
		// Source and destination are the same file, so the rewrite goes through a temporary file.
		return saveMetadata(destination,destination,true);
	}
    
    /**
     * Rewrites the source file into the destination with the current
     * {@link TiffOutputSet}. If both are the same file, a temporary file is
     * written first and then renamed to the destination.
     * 
     * @throws FileNotFoundException 
     */
    private boolean saveMetadata(File source, File destination, boolean fast) throws FileNotFoundException {
		
		if(source == null || destination == null) {
	        logger.error("Source and/or destination are null.");
			return false;
		}
        
		File tmp = null;
		
		// The rewriter reads source while writing the output, so overwriting in place would
		// corrupt the file; a temp file in the same directory is written and then renamed.
		if(source.getAbsolutePath().equals(destination.getAbsolutePath())) {
			try {
				String path = destination.getAbsolutePath().substring(0, destination.getAbsolutePath().lastIndexOf(File.separator));
				tmp = File.createTempFile("exif", "jpg", new File(path));
			} catch (IOException e) {
                logger.error(e.getMessage());
                return false;
            }
		} else {
			tmp = destination;
		}
		
		if(tmp != null && !tmp.exists())
			try {
				tmp.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
				throw new FileNotFoundException();
			}
		
        // The streams are closed before the rename, so buffered bytes reach disk first.
        FileOutputStream fos = new FileOutputStream(tmp);
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        
        try {
        	// The lossy variant may rewrite the whole EXIF segment; the lossless one keeps the
        	// existing layout and offsets.
        	if(fast)
        		new ExifRewriter().updateExifMetadataLossy(source,bos,mExifSet);
        	else
        		new ExifRewriter().updateExifMetadataLossless(source,bos,mExifSet);
        	bos.close();
        	
        	if(tmp != null && !tmp.getAbsolutePath().equals(destination.getAbsolutePath())) {
        		String tmpDest = destination.getAbsolutePath();
        		// The destination is only deleted if a direct rename fails; false is returned if the
        		// rename still fails.
        		if (!tmp.renameTo(new File(tmpDest))) {
        			destination.delete();
        			if (!tmp.renameTo(new File(tmpDest))) {
        				logger.error("Renaming " + tmp.getAbsolutePath() + " failed.");
        				return false;
        			}
        		}
        	}
            return true;
        } catch (ImageReadException e) {
            logger.error(e.getMessage());
        } catch (IOException e) {
            logger.error(e.getMessage());
        } catch (ImageWriteException e) {
            logger.error(e.getMessage());
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
                logger.error(e.getMessage());
            }
        }
        return false;
	}

	@Override
	public HashMap<String, String> getTagList() {
		
		return getTagList(true);
	}

	@Override
	public HashMap<String, String> getTagList(boolean relevantOnly) {
		HashMap<String, String> tagMap = new HashMap<String, String>();
		if(mJpegaMetadata != null && mJpegaMetadata.getExif() != null) {
			List<TiffField> tiffList = mJpegaMetadata.getExif().getAllFields();
			
			for(TiffField field : tiffList) {
				String tagName = field.getTagName();
				String value = field.getValueDescription();
				
				// add more exceptional fields here
				if(relevantOnly && (tagName.equals("DateTimeDigitized") || tagName.equals("MakerNote")))
					continue;
				
				// Keeps only the part before the first comma, for example "Maker, Inc." becomes
				// "Maker".
				if(tagName.equals(TAG_MAKE) || tagName.equals(TAG_MODEL))
					value = value.split(",", 2)[0];
				tagMap.put(tagName, value);
			}
		}
		return tagMap;
	}
	
	private TagInfo translateTag(ExifConstants tag) {
		TagInfo ts = tagTranslateMap.get(tag);
		if (ts == null)
            logger.error("Unknown Tag: " + tag.toString());
		return ts;
	}
	
	/**
	 * Returns a {@link TiffOutputDirectory} representing the Directory for the
	 * desired {@link TagInfo}.
	 * 
	 * @param tagInfo
	 *            the TagInfo to search the directory for.
	 * @return the TiffOutputDirectory or null if no dir found
	 */
	private TiffOutputDirectory getExifDirectory(TagInfo tagInfo) {
		// Orientation and Software go into IFD0, the image sizes into the EXIF sub-directory; any
		// other tag defaults to the root.
		if (tagInfo == ExifTagConstants.EXIF_TAG_SOFTWARE
				|| tagInfo == TiffTagConstants.TIFF_TAG_ORIENTATION) {
			try {
				return mExifSet.getOrCreateRootDirectory();
			} catch (ImageWriteException e) {
                logger.error(e.getMessage());
			}
		} else if (tagInfo == ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH
				|| tagInfo == ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH) {
			try {
				return mExifSet.getOrCreateExifDirectory();
			} catch (ImageWriteException e) {
                logger.error(e.getMessage());
			}
		} else {
			try {
				return mExifSet.getOrCreateRootDirectory();
			} catch (ImageWriteException e) {
                logger.error(e.getMessage());
			}
		}
		return null;
	}

}
