package de.brilaro.lib.io.nfs;

import java.io.Serializable;

/**
 * Options for partitionCreate. persistenceClass defaults to CLASS_NORMAL and copyOnWrite defaults
 * to true. fieldSize stays -1 unless it is set, and it must be set for CLASS_FIX_SIZE and
 * CLASS_NORMAL_SMALL. quota defaults to null. This class is Serializable, so renaming or retyping
 * fields breaks previously serialized option objects unless serialVersionUID handling is kept in
 * mind.
 */
public class PartitionOptions implements Serializable {
    private static final long serialVersionUID = -7121053233447720824L;

    /**
     * Using the normal quality class, a fair to good amount of data can be written, read and / or procceeded. Keys for
     * entries are sensible and there may be a high collision risc for maloziously created keys. Keys and or the values
     * could be encrypted to lower this risk and could be defined by implementations by their nature.
     */
    public static final int   CLASS_NORMAL        = 1;

    /**
     * Using the constant size class, data is managed in fixed size fields. A specified max entries count organized as
     * ring buffer. One necessary option is {@link PartitionOptions#fieldSize} to specify the length of an stored data
     * field. To be able to describe the grade of unlegibility, using the CLASS_FIX_SIZE cannot be combined by an
     * encryption feature. There is no implicit overflow prevention, but it is guaranteed that an attacker cannot gain
     * the information where the data ends (the offset). One more restriction is that the array wise access mode
     * ({@link PersistenceConnection#read(String, Key, IOTransferable)} and {@link PersistenceConnection#write(String, Key, IOTransferable)})
     * cannot be used. One should use {@link PersistenceConnection#openDirect(String, Key, Class)} instead.
     */
    public static final int   CLASS_FIX_SIZE      = 2;

    /**
     * Using the transient class, one gets a data buffer at whim, but implementations cannot guarantee the persistence
     * in long time range. Only a few implementations meet this requirements, since they must address the same context,
     * the host and user agent or even the application itself of course. Interoperability and transactional
     * functionality is impossible. If an implementation drops data, but does not support the transient quality, it may
     * throw an {@link UnsupportedOperationException}. The Storage should be as fast as possible in write to RAM, by
     * storing in it eventually without synchronizing.
     */
    public static final int   CLASS_TRANSIENT     = 3;
    
    /**
     * Using the small sized normal class, one gets a data closed or open ended store, an optimized implementation could 
     * store the fields in hashmaps or in some preallocated memory. One has to specify the fieldSize. Good implementations can
     * guarantee interoperabilty.
     */
    public final static int CLASS_NORMAL_SMALL    = 4;

    /**
     * Specifies the quality of a partitions management approach. The quota describes the minimum guaranteed operations, implementations can
     * always choose to support a quality with a match and still support additional features. Comparable to the
     * transactional feature, an implementation may drops requests, if it does not support the expected quality. It
     * should throw an {@link UnsupportedOperationException}.
     */
    public int                persistenceClass    = CLASS_NORMAL;

    /**
     * Specifies the full size in bytes of a particular data field. This attribute is necessary if {@link #persistenceClass} is set to {@link #CLASS_FIX_SIZE}
     * or {@link #CLASS_NORMAL_SMALL}.
     */
    public int                fieldSize           = -1;

    /** 
     * this flag means if a write should not take place on the original
     * source. Commonly, an implementation should use a copy on write strategy.
     */
    public boolean            copyOnWrite         = true;
    
    /**
     * The quota describes the ability or the limitations in use, assigned to a partition.
     */
    public Quota quota;

}
