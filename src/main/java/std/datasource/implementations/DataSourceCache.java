package std.datasource.implementations;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import std.ExceptionalFunction;
import std.HashCalculator;
import std.Lang;
import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSStatic00PublicDeclarations;
import std.datasource.DTO;
import std.datasource.DTOFactory;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSQuery;

/**
 * Keeps copies of other data sources' entries, blobs and query results in a cache data source with
 * path access, such as VFS.getCache(): below "dscache", one directory per id, named by the hash of
 * the id, with one file per cached element, and under "queries" one file per data source and query.
 * Entries and query results are stored as json through DTOFactory.
 */
public final class DataSourceCache {
    private static final Path ROOT = Path.create("dscache");
    private final DataSource mDataSource;

    public DataSourceCache(DataSource dataSource) {
        mDataSource = dataSource;
    }

    public DataSource getDataSource() {
        return mDataSource;
    }

    public enum CacheElement {
        DTO,
        Blob
    }

    public static Path getCachePath(Id id, CacheElement element) {
        // The id's json is hashed into one directory name, so ids of any form become a single path
        // element. The DTO and the blob of one id share that directory.
        return Path.createChild(ROOT, hash(id.toJson()), element.name());
    }

    private static Path getCachePath(DataSource source, DSQuery.Query query) {
        // The source id and the query's text are joined before hashing, so the same query on two
        // sources gets two files. Queries are told apart only by their string form.
        return Path.createChild(ROOT, "queries", hash(source.getId() + '\n' + query));
    }

    private static String hash(String value) {
        HashCalculator calc = Lang.getHashCalculator(HashCalculator.HashAlgorithm.SHA1);
        calc.update(value);
        return calc.getHash();
    }

    /**
     * Stores the entry under its DTId.
     */
    public static Result<None, DSErr> putDTO(DataSource cache, DTO dto) {
        // An entry without DTId yields that error, and nothing is written.
        return dto.get(DTId.class).ifOk(id ->
                DS.writeUTF8(cache, getCachePath(id, CacheElement.DTO), DTOFactory.getFactory().toJson(dto).toString()));
    }

    /**
     * The cached entry of the id, or ResourceNotFound when none was stored.
     */
    public static Result<DTO, DSErr> getDTO(DataSource cache, DataSourcePool pool, Id id) {
        return DS.readUTF8(cache, getCachePath(id, CacheElement.DTO)).ifOk(json -> {
            try {
                return Result.ok(DTOFactory.getFactory().fromJson(new JSONObject(json)));
            } catch (JSONException e) {
                // Unparseable json is a ProtocolError rather than ResourceNotFound, so callers can
                // tell a damaged file from a missing one.
                return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "a broken cache entry", e));
            }
        }).ifErr(e -> Result.err(e.setFailedId(id)));
    }

    /**
     * Stores the entries of the query's result. The given iterator is revalidated for that, so it
     * is not to be used afterwards.
     */
    public static Result<None, DSErr> putIterator(DataSource cache, DataSource source, DSQuery.Query query, Iterator<DTO> it) {
        // The entries come from a fresh iterator, so everything it yields is stored, not only what
        // the caller had not yet consumed.
        return it.revalidate().ifOk(fresh -> {
            JSONArray dtos = new JSONArray();
            while (true) {
                Result<DTO, DSErr> dto = fresh.next();
                if (dto.hasErr()) {
                    // NoData marks the end of the entries. Any other error aborts, and no file is
                    // written.
                    if (dto.getErr().getType() != DSErr.DSErrType.NoData) {
                        return Result.castErr(dto);
                    }
                    break;
                }
                dtos.put(DTOFactory.getFactory().toJson(dto.get()));
            }
            JSONObject json = new JSONObject();
            // Wrapped under "dtos", the key getIterator reads.
            json.put("dtos", dtos);
            return DS.writeUTF8(cache, getCachePath(source, query), json.toString());
        });
    }

    /**
     * The result of the query as stored by putIterator, or ResourceNotFound. Revalidating the
     * returned iterator runs the query on the source again.
     */
    public static Result<Iterator<DTO>, DSErr> getIterator(DataSource cache, DataSource source, DSQuery.Query query) {
        return DS.readUTF8(cache, getCachePath(source, query)).ifOk(json -> {
            List<DTO> dtos = new ArrayList<>();
            try {
                JSONArray arr = new JSONObject(json).getJSONArray("dtos");
                for (int i = 0; i < arr.length(); i++) {
                    dtos.add(DTOFactory.getFactory().fromJson(arr.getJSONObject(i)));
                }
            } catch (JSONException e) {
                return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "a broken cache entry", e));
            }
            // The cached list is served as it is. Revalidating bypasses the cache and queries the
            // source, and that fresh result is not written back.
            return Result.ok(new DSStatic00PublicDeclarations.ListIterator<DTO>(dtos) {
                @Override
                public Result<Iterator<DTO>, DSErr> revalidate() {
                    Result<Iterator<DTO>, DSErr> invalidated = super.revalidate();
                    // An error from the list's own revalidate is passed on; otherwise the whole
                    // query result is loaded and wrapped in a new iterator.
                    return invalidated.hasErr() ? invalidated : DS.query(source, query).ifOk(list -> Result.ok(DS.iteratorFrom(list)));
                }
            });
        });
    }

    /**
     * Reads the cached blob of the id; ResourceNotFound when there is none.
     */
    public static <T> Result<T, DSErr> readBlob(DataSource cache, Id id, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> consumer) {
        return DS.read(cache, getCachePath(id, CacheElement.Blob), consumer);
    }

    /**
     * Writes the blob of the id; a failed write leaves no blob behind.
     */
    public static Result<Long, DSErr> writeBlob(DataSource cache, Id id, ExceptionalFunction<Result<Long, DSErr>, OutputStream, IOException> writer) {
        Path path = getCachePath(id, CacheElement.Blob);
        // A failed write may leave a partial file behind. Deleting it keeps a later readBlob from
        // taking it for a whole blob.
        Result<Long, DSErr> rv = DS.write(cache, path, writer);
        if (rv.hasErr()) {
            // The delete's result is ignored, so the caller always sees the write's error.
            DS.delete(cache, path);
        }
        return rv;
    }
}
