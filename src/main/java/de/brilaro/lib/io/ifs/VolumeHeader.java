package de.brilaro.lib.io.ifs;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Version: 1
 */
public class VolumeHeader implements StructIO
{
	private static final int INT_SIZE = 4;
	private static final int VERSION = 1;
	public static final int LAST_ROW_INDEX = 6;
	private static final byte[] HEADER = {'f', 'i', 'x', 'f', 's'};

	/**
	 * Header layout in byte order. The total is 5 + 6*4 + 256 + 256 = 541 bytes. Reordering these
	 * entries changes LAST_ROW_INDEX_OFFSET and the file format.
	 */
	public static final int[] FIELD_LENGTHS =
	{HEADER.length, // magic bytes
	 INT_SIZE, // version
	 INT_SIZE, // row_count
	 INT_SIZE, // key_size
	 INT_SIZE, // metadata_size
	 INT_SIZE, // blob_size
	 INT_SIZE, // last row
	 256, // key type
	 256 // metadatatyp
	};

	/*
	 * Header: Die ersten Bytes in der Datei sind ein header, der die Parameter der Tabelle
	 * beschreibt (Länge usw)
	 * 
	 * Schlüssel / Keys: Zwischen header und dem Blob existiert ein Vektor mit Bloks konstanter
	 * größe.
	 * 
	 * Meta-Felder: eine Liste mit meta-felder konstanter größe
	 * 
	 * Blob-Feld: Zum Schluss wird der große Raum der Daten (Blob) angeordnet
	 */

	public byte[] header = new byte[HEADER.length];
	public int version = VERSION;

	/**
	 * A value of -1 means nothing has been written yet, so the first slot handed out is row 0.
	 */
	public int lastRow = -1;

	public byte[] keyType = new byte[256];
	public byte[] metaDataType = new byte[256];

	/**
	 * Maximum number of structs to write. For every struct, a fix amount of bytes is reserved in
	 * the volume!
	 */
	public int maxRowCount;

	public int fieldSizeBlob;

	public int fieldSizeKey;

	public int fieldSizeMetaData;

	public VolumeHeader()
	{

	}

	public VolumeHeader(VolumeConfiguration config)
	{

		this.maxRowCount = config.maxEntries;
		this.fieldSizeBlob = config.fieldSizeBlob;
		this.fieldSizeKey = config.fieldSizeKey;
		this.fieldSizeMetaData = config.fieldSizeMetaData;

		// At least one row is required, so the round robin in Volume always has a slot to use.
		if (maxRowCount < 1)
			throw new IllegalArgumentException("you must provide a row count >0");
		// Limited to 256 characters. The byte length after encoding also has to fit the 256 byte
		// field.
		if (config.keyType == null || config.keyType.length() > 256)
			throw new IllegalArgumentException("the given typename " + config.keyType
					+ " is longer than allowed: 256");
		if (config.metaDataType == null || config.metaDataType.length() > 256)
			throw new IllegalArgumentException("the given typename " + config.metaDataType
					+ " is longer than allowed: 256");

		keyType = Utils.stringToFIX_UTF8(config.keyType);
		metaDataType = Utils.stringToFIX_UTF8(config.metaDataType);
	}

	/**
	 * Write order must match FIELD_LENGTHS and readFromBuffer.
	 */
	@Override
	public void writeToBuffer(ByteBuffer out) throws IOException
	{
		out.put(HEADER);
		out.putInt(version);
		out.putInt(maxRowCount);
		out.putInt(fieldSizeKey);
		out.putInt(fieldSizeMetaData);

		out.putInt(fieldSizeBlob);
		out.putInt(lastRow);

		out.put(keyType);
		out.put(metaDataType);

	}

	public static int getTotalHeaderLength()
	{
		return Utils.sum(FIELD_LENGTHS);
	}

	@Override
	public int structSize()
	{
		return Utils.sum(FIELD_LENGTHS);
	}

	@Override
	public void readFromBuffer(ByteBuffer in) throws IOException
	{
		in.get(header);

		// A wrong magic value or version is rejected before any sizes are trusted.
		if (Arrays.equals(header, HEADER))
		{
			// pass
		} else
		{
			throw new IOException("The given data is not a volume header");
		}
		this.version = in.getInt();
		if (version != VERSION)
			throw new IOException("The given volume is incompatible, needed version=" + VERSION
					+ ", but found=" + version);

		maxRowCount = in.getInt();
		fieldSizeKey = in.getInt();
		fieldSizeMetaData = in.getInt();
		fieldSizeBlob = in.getInt();

		lastRow = in.getInt();

		in.get(keyType);
		in.get(metaDataType);
	}

}
