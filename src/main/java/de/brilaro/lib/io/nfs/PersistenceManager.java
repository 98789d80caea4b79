package de.brilaro.lib.io.nfs;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import de.brilaro.lib.io.nfs.impl.SyncBitmapView;
import de.brilaro.lib.io.nfs.impl.SyncBytebufferView;
import de.brilaro.lib.io.nfs.impl.SyncExternalizableDinDoutView;
import de.brilaro.lib.io.nfs.impl.SyncLocatedBitmapView;
import de.brilaro.lib.io.nfs.impl.SyncLocatedBytebufferView;
import de.brilaro.lib.io.nfs.impl.SyncLocatedExternalizableDinDoutView;
import de.brilaro.lib.io.nfs.impl.SyncLocatedSerializableView;
import de.brilaro.lib.io.nfs.impl.SyncSerializableView;
import de.brilaro.lib.io.nfs.impl.fs.ImplFileSystemBackendConnection;
import de.brilaro.lib.io.nfs.impl.ram.ImplRAMConnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Properties;

/**
 * Factory for backend connections and the typed synchronous views placed on top of them.
 */
public class PersistenceManager {

    /**
     * A null config is treated as empty, which selects the file system backend.
     */
    public static PersistenceConnection getConnection(Context context, Properties config) throws IOException {
        if (config == null) {
            config = new Properties();
        }
        
        // && binds tighter than ||. So the file system backend is used when type is "fs" or when
        // type is absent.
        if (config.containsKey("type") && config.getProperty("type").equals("fs") || !config.containsKey("type")) {
            // Without a "db" property, data lives in a "tmp" directory on external storage.
            String fname = config.getProperty("db", new File(Environment.getExternalStorageDirectory(), "tmp")
                    .getAbsolutePath());
            // Defaults to true. Boolean.parseBoolean treats any value other than a
            // case-insensitive "true" as false.
            boolean dropIncompatible = Boolean.parseBoolean(config.getProperty("dropIncompatible", "true"));
            File path = new File(fname);
            return new ImplFileSystemBackendConnection(context, path, dropIncompatible);
        }else if(config.containsKey("type") && config.getProperty("type").equals("ram")){
        	// The RAM backend ignores the context and all other properties.
        	return new ImplRAMConnection();
        }
        else {
            // Any other type value fails here instead of falling back to a default.
            throw new IllegalArgumentException("type is not supported: " + config.getProperty("type"));
        }
    }

    public static SynchronousPersistenceView<Bitmap> getBitmapConnection(PersistenceConnection connection)
            throws IOException {
        return new SyncBitmapView(connection);

    }
    
    /**
     * A located view should be obtained to read or write data
     * of specific structures on an particular partition, which can be
     * unique by the name and options. So the implementation can rely
     * on a preconfigured partition and do not need to access the filesystem
     * each time any new data must be retrieved. Applications which uses the whole data
     * structure thread-ready can define and use such views.
     * @param connection
     *              the connection which must exist, or even must be obtained at this point  
     * @param partition
     *              the partition to operate on. The partition must exist.
     * @return
     *              a view which is fixed and relies on a preconfigured partition.
     * @throws IOException
     *              if anything went wrong.
     */
    public static SynchronousLocatedPersistenceView<Bitmap> getBitmapLocatedConnection(PersistenceConnection connection, String partition)
            throws IOException {
        // Unlike the Externalizable and Serializable located views, this one does not check here
        // that the partition exists.
        return new SyncLocatedBitmapView(connection, partition);
        
    }
    
    public static SynchronousPersistenceView<Object> getSerilizableConnection(PersistenceConnection connection)
            throws IOException {
        return new SyncSerializableView(connection);
    }
    
    public static SynchronousPersistenceView<Externalizable<DataInputStream, DataOutputStream>> getExternalizableConnection(PersistenceConnection connection)
            throws IOException {
        return new SyncExternalizableDinDoutView(connection);
    }
    
    public static SynchronousPersistenceView<ByteBuffer> getByteBufferConnection(PersistenceConnection connection)
            throws IOException {
        return new SyncBytebufferView(connection);
    }
    
    public static SynchronousLocatedPersistenceView<ByteBuffer> getByteBufferLocatedConnection(PersistenceConnection connection, String partition)
            throws IOException {
        // No check that the partition exists is made here.
        return new SyncLocatedBytebufferView(connection, partition);
    }
    
    public static SynchronousLocatedPersistenceView<Externalizable<DataInputStream, DataOutputStream>> getExternalizableLocatedConnection(PersistenceConnection connection, String partition)
            throws IOException {
        // Fails early, before a view is built on a missing partition.
        if(!connection.partitionExists(partition)){
            throw new IOException("cannot create a located persistence view on a non-existing partition");
        }
        return new SyncLocatedExternalizableDinDoutView(connection, partition);
    }
    
    /**
     * Access method to offer a located view of the persistence manager. 
     * Views obtained by this call should not be stored for a long time,
     * but should be each and every time resolved, if the underlying
     * partition or complete persistence medium could change in 
     * shape and / or quality and/ or persistence.
     * If the partition is missing, it will throw an exception.
     * Located views are proxies for the normal persistence
     * connection, but are fixed on a certain partition. Since the host 
     * application cannot guarantee to work with a valid connection or 
     * the persistence connection cannot provide a valid way to lock
     * its resources many functional tasks could cause larger latencies 
     * or transaction based access can fail or produce harder to trace
     * bugs in a multithreaded kind of way.<br/>
     * Example:
     * <pre>
     * ...
     * SynchronousLocatedPersistenceView&lt;Object&gt; view = 
     *              PersistenceManager.getSerializableLocatedConnection(connection, "demo");
     * view.write(getKey("some.file"), someSerializable);
     * ...
     * </pre>
     * @param connection
     * 	            the connection which must exist, or even must be obtained at this point  
     * @param partition
     *              the partition to operate on. The partition must exist and must have been created with
     *              the options to store any data serializable.
     * @return
     *              a view which is fixed and relies on a preconfigured partition.
     * @throws IOException
     *              if anything went wrong, e.g a partition is not existing.
     */
    public static SynchronousLocatedPersistenceView<Object> getSerializableLocatedConnection(PersistenceConnection connection, String partition) throws IOException{
        // The existence check is a separate call from later view operations, so it does not hold
        // the partition in place.
        if(!connection.partitionExists(partition)){
            throw new IOException("cannot create a located persistence view on a non-existing partition");
        }
        return new SyncLocatedSerializableView(connection, partition);
    }

}
