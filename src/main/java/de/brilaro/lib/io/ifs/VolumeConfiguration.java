package de.brilaro.lib.io.ifs;

/**
 * Parameters for creating a new volume. They are copied into the VolumeHeader and stored in the
 * file.
 */
public class VolumeConfiguration
{
    public int maxEntries;
    public int fieldSizeKey;
    public int fieldSizeMetaData;
    public int fieldSizeBlob;
    public String keyType;
    public String metaDataType;

    /**
     * This is the init object, always and only necessary to create a volume
     * 
     * @param maxEntries
     *            maximum count of rows (only fixed blob sizes are allowed)
     * @param fieldSizeKey
     *            amount of bytes reserved for the key-storage. Must equal
     *            keyType.getStructSize()
     * @param fieldSizeMetaData
     *            amount of bytes for the metaData struct. (Must equal!) metaDataType.getStructSize()
     * @param fieldSizeBlob
     *            amount of maximum bytes for the object to serialize
     * @param keyType
     *            the primary-keytype, must be an instance of StructIO
     * @param metaDataType
     *            must be an instance of StructIO
     */
    public VolumeConfiguration(int maxEntries, int fieldSizeKey, int fieldSizeMetaData,
            int fieldSizeBlob, String keyType, String metaDataType)
    {
        super();
        this.maxEntries = maxEntries;
        this.fieldSizeKey = fieldSizeKey;
        this.fieldSizeMetaData = fieldSizeMetaData;
        this.fieldSizeBlob = fieldSizeBlob;
        this.keyType = keyType;
        this.metaDataType = metaDataType;
    }
}
