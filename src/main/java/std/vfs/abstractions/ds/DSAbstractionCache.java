/*
 * Defines a cache hook in which serializers registered through addSupport save and load typed
 * payloads via a CacheContext. The context exposes JSON metadata and id-keyed data streams, and
 * reports each read or write as a Long or a DSErr.
 */
package std.vfs.abstractions.ds;

import de.brilaro.core.json.JSONObject;

import io.IOErr;

import java.io.InputStream;
import java.io.OutputStream;

import std.None;
import std.Procedure;
import std.Result;
import std.datasource.DSErr;

public interface DSAbstractionCache {
    
    void addSupport(CacheSerializer<?> support);
    
    interface CacheContext {
        
        JSONObject getMeta();
        
        Result<Long, DSErr> readData(String id, Procedure<InputStream> context);

        /**
         * Overwrites existing content
         */
        Result<Long, DSErr> writeData(String id, Procedure<OutputStream> context);
    }
    
    /**
     * getType names the payload class this serializer handles, and save and load report their
     * failures through an IOErr result.
     */
    interface CacheSerializer<T> {
        
        Class<T> getType();

        Result<None, IOErr> save(CacheContext context, T payload);
        
        Result<T,IOErr> load(CacheContext context);
    }
    
}
