/*
 * Maps each DTO field class to a serializer that stores it under one named key of a JSON object,
 * and uses that registry to turn a whole DTO into JSON and back. A single eagerly built instance
 * registers one serializer per field class. toJson looks up each field of the DTO by its class and
 * lets the matching serializer write its key. fromJson asks every registered serializer to read
 * its own key and adds each non-null result to a DTOBuilder. The data source id travels separately
 * under "dsid". The nested serializer classes differ only in the JSON shape of the value, and each
 * wraps the decoded value back into its field class through the factory given at registration.
 */
package std.datasource;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.io.File;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.FeaturesLang;
import std.Function;
import std.Optional;
import std.Result;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTCategory;
import std.datasource.abstractions.dao.DTCount;
import std.datasource.abstractions.dao.DTCreatedAt;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTHashMD5;
import std.datasource.abstractions.dao.DTHashSHA1;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.DTMonth;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.DTPaths;
import std.datasource.abstractions.dao.DTPixelRotatedDimension;
import std.datasource.abstractions.dao.DTPixelUnrotatedDimension;
import std.datasource.abstractions.dao.DTRating;
import std.datasource.abstractions.dao.DTRepresentatives;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.DTSnapshot;
import std.datasource.abstractions.dao.DTTags;
import std.datasource.abstractions.dao.DTTakenAt;
import std.datasource.abstractions.dao.DTVersion;
import std.datasource.abstractions.dao.DTYear;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.FieldEnum;
import std.datasource.abstractions.dao.FieldFile;
import std.datasource.abstractions.dao.FieldId;
import std.datasource.abstractions.dao.FieldList;
import std.datasource.abstractions.dao.FieldLong;
import std.datasource.abstractions.dao.FieldPath;
import std.datasource.abstractions.dao.FieldString;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.dao.Snapshot;

public class DTOFactory {
    /**
     * Contract between the registry and one field class: getType is the registry key, getFieldName
     * is the JSON key, and read must return null when its key is absent or unusable, because
     * fromJson treats null as "field not present".
     */
    public interface DTOJSONSerializer<T extends Field<?>> {
        String getFieldName();

        Class<T> getType();

        T read(JSONObject o);

        void write(T o, JSONObject d);

        Function getFactory();
    }

    /**
     * Holds the three constant parts of a serializer so subclasses only implement read and write;
     * every subclass decodes a plain value and passes it to the factory, casting the result to T.
     */
    public static abstract class AbsDTOJS<T extends Field<?>> implements DTOJSONSerializer<T> {
        private final Class<T> mType;
        private final String mFieldName;
        /**
         * Applied to the decoded plain value (a Long, String, Id, Path, list and so on) to build
         * the field instance; its result is cast to T unchecked, so the factory must really
         * produce the registered class.
         */
        private final Function<T, ?> mFactory;

        public AbsDTOJS(Class<T> type, String fieldName, Function<T, ?> factory) {
            mType = type;
            mFieldName = fieldName;
            mFactory = factory;
        }

        @Override
        public Function getFactory() {
            return mFactory;
        }

        @Override
        public String getFieldName() {
            return mFieldName;
        }

        @Override
        public Class<T> getType() {
            return mType;
        }
    }

    /**
     * Keyed by Class objects, which are compared by identity here; this works because a loaded
     * class has one Class instance, and it is the same key toJson gets from the DTO's field map.
     */
    private final static DTOFactory sInstance = new DTOFactory();
    private Map<Class<?>, DTOJSONSerializer<?>> mTypeLookup = new IdentityHashMap<>();

    /**
     * The registration set is fixed at class initialization, so a duplicate class here throws from
     * registerSerializer and makes the class fail to initialize; both dimension fields share one
     * value type but stay apart through their classes and their keys "dimRot" and "dim".
     */
    private DTOFactory() {
        registerSerializer(new DTOJSLong<>(DTBlobSize.class, "size", DTBlobSize::new));
        registerSerializer(new DTOJSLong<>(DTCount.class, "count", DTCount::new));
        registerSerializer(new DTOJSString<>(DTDisplayName.class, "name", DTDisplayName::new));
        registerSerializer(new DTOJSEnum<>(DTEntryType.class, "type", DTEntryType::new));
        registerSerializer(new DTOJSString<>(DTHashMD5.class, "md5", DTHashMD5::new));
        registerSerializer(new DTOJSString<>(DTHashSHA1.class, "sha1", DTHashSHA1::new));
        registerSerializer(new DTOJSId<>(DTId.class, "id", DTId::new));
        registerSerializer(new DTOJSLong<>(DTLastMod.class, "lastMod", DTLastMod::new));
        registerSerializer(new DTOJSFile<>(DTLocalFile.class, "localFile", DTLocalFile::new));
        registerSerializer(new DTOJSEnum<>(DTMimeType.class, "mimeType", DTMimeType::new));
        registerSerializer(new DTOJSEnum<>(DTMonth.class, "month", DTMonth::new));
        registerSerializer(new DTOJSId<>(DTParentId.class, "pId", DTParentId::new));
        registerSerializer(new DTOJSPath<>(DTParentPath.class, "pPath", DTParentPath::new));
        registerSerializer(new DTOJSPath<>(DTPath.class, "path", DTPath::new));
        registerSerializer(new DTOJSPaths<>(DTPaths.class, "paths", DTPaths::new));
        registerSerializer(new DTOJSDimension<>(DTPixelRotatedDimension.class, "dimRot", DTPixelRotatedDimension::new));
        registerSerializer(new DTOJSDimension<>(DTPixelUnrotatedDimension.class, "dim", DTPixelUnrotatedDimension::new));
        registerSerializer(new DTOJSLong<>(DTRating.class, "rating", DTRating::new));

        registerSerializer(new DTOJSIds<>(DTRepresentatives.class, "representatives", DTRepresentatives::new));
        registerSerializer(new DTOJSString<>(DTRevision.class, "rev", DTRevision::new));
        registerSerializer(new DTOJSLong<>(DTTakenAt.class, "takenAt", DTTakenAt::new));
        registerSerializer(new DTOJSLong<>(DTCreatedAt.class, "createdAt", DTCreatedAt::new));
        registerSerializer(new DTOJSLong<>(DTYear.class, "year", DTYear::new));
        registerSerializer(new DTOJSSnapshot<>(DTSnapshot.class, "snapshot", DTSnapshot::new));
        registerSerializer(new DTOJSLong<>(DTVersion.class, "version", DTVersion::new));
        registerSerializer(new DTOJSString<>(DTCategory.class, "category", DTCategory::new));
        registerSerializer(new DTOJSStringList<>(DTTags.class, "tags", DTTags::new));
    }

    public static DTOFactory getFactory() {
        return sInstance;
    }

    /**
     * A second serializer for the same class is always rejected, while a clashing JSON key name is
     * only caught when the debug feature is active, by a linear scan over every registered
     * serializer that throws AssertionError.
     */
    public void registerSerializer(DTOJSONSerializer<?> serializer) {
        if (mTypeLookup.containsKey(serializer.getType())) {
            throw new IllegalArgumentException("already have a serializer for a type " + serializer.getType());
        }

        if (FeaturesLang.Debug.isActive()) {
            // test duplicates

            for (DTOJSONSerializer<?> ds : mTypeLookup.values()) {
                if (ds.getFieldName().equals(serializer.getFieldName())) {
                    throw new AssertionError("conflicting name " + serializer.getFieldName() + ": " + serializer + " vs " + ds);
                }
            }
        }
        mTypeLookup.put(serializer.getType(), serializer);
    }

    /**
     * Scans every serializer instead of using the map's key lookup; since each serializer is
     * stored under its own type, the first match is the only one, and the unchecked cast holds
     * because its type equals the requested class.
     */
    public <T extends Field<?>> Optional<DTOJSONSerializer<T>> getSerializer(Class<T> type) {
        for (DTOJSONSerializer<?> sdf : mTypeLookup.values()) {
            if (sdf.getType().equals(type)) {
                return Optional.some((DTOJSONSerializer<T>) sdf);
            }
        }
        return Optional.none();
    }

    /**
     * Returns the first serializer with that JSON key in the map's iteration order; with the name
     * check active at registration at most one can match, and an unknown name gives none.
     */
    public <T extends Field<?>> Optional<DTOJSONSerializer<?>> getSerializer(String fieldName) {
        for (DTOJSONSerializer<?> sdf : mTypeLookup.values()) {
            if (sdf.getFieldName().equals(fieldName)) {
                return Optional.some(sdf);
            }
        }
        return Optional.none();
    }

    /**
     * Writes the fields of the given dto, for which a serializer is known, into a new json object.
     */
    public JSONObject toJson(DTO src) {
        JSONObject json = new JSONObject();
        // "dsid" is written before any field and is not the key of any serializer registered in
        // the constructor; fromJson reads it back with "" as default.
        json.put("dsid", src.getDataSourceId());

        for (Map.Entry<Class<?>, Result<? extends Field<?>, Throwable>> entry : src.getInternalFields().entrySet()) {
            // Raw type so write accepts the field held behind the wildcard Result without a cast.
            DTOJSONSerializer serializer = mTypeLookup.get(entry.getKey());
            // Field classes without a serializer and fields whose Result holds a failure are both
            // skipped with the same warning, so the key is simply missing from the JSON and
            // fromJson will not recreate that field.
            if (serializer == null || !entry.getValue().isOk()) {
                Logger logger = LoggerFactory.getLogger(getClass());
                logger.warn("unsupported type: {}", entry.getKey());
                continue;
            }

            //noinspection unchecked
            serializer.write(entry.getValue().get(), json);
        }

        return json;
    }

    public DTO fromJson(JSONObject json) {
        // A JSON object without "dsid" yields a DTO whose data source id is the empty string.
        DTOBuilder builder = DTOBuilder.define(json.optString("dsid", ""));

        // Every serializer is tried regardless of which keys exist, so JSON keys that no
        // serializer knows are ignored and a missing key only drops that one field.
        for (DTOJSONSerializer<?> serializer : mTypeLookup.values()) {
            Field<?> f = serializer.read(json);
            if (f != null) {
                //noinspection unchecked
                DTOJSONSerializer<Field<?>> s = (DTOJSONSerializer<Field<?>>) serializer;
                // The field is stored under the serializer's own class, the same key toJson looked
                // it up by, so a toJson/fromJson round trip keeps each field in its slot.
                builder.put((Class<Field<?>>) s.getType(), f);
            }
        }


        return builder.create();
    }

    public Collection<DTOJSONSerializer<?>> getSerializers() {
        // This is a view backed by the registry map, so serializers registered later show up in
        // it.
        return mTypeLookup.values();
    }

    /**
     * Stores a snapshot as a nested object with the keys id, name, msg, kind and time.
     */
    public static class DTOJSSnapshot<T extends Field<Snapshot>> extends AbsDTOJS<T> {

        public DTOJSSnapshot(Class<T> type, String fieldName, Function<T, Snapshot> factory) {
            super(type, fieldName, factory);
        }

        @Override
        public T read(JSONObject o) {
            // Missing string keys become "", but the kind goes through valueOf, which throws when
            // the kind is missing or names no constant; so unlike the other readers a malformed
            // snapshot object raises an exception instead of giving null.
            JSONObject local = o.optJSONObject(getFieldName());
            if (local != null) {
                String id = local.optString("id", "");
                String name = local.optString("name", "");
                String msg = local.optString("msg", "");
                String kindStr = local.optString("kind", "");
                long time = local.optLong("time");
                Snapshot.SnapshotKind kind = Snapshot.SnapshotKind.valueOf(kindStr);

                //noinspection unchecked
                return (T) getFactory().apply(Snapshot.create(id, name, msg, time, kind));
            }

            return null;
        }

        @Override
        public void write(T field, JSONObject object) {
            JSONObject local = new JSONObject();
            local.put("id", field.getValue().getId());
            local.put("name", field.getValue().getName());
            local.put("msg", field.getValue().getMessage());
            // Kind is stored by its constant name and read back with valueOf, so renaming a
            // constant makes previously written snapshots unreadable.
            local.put("kind", field.getValue().getKind().name());
            local.put("time", field.getValue().getTimestamp());
            object.put(getFieldName(), local);
        }
    }

    /**
     * Stores a string list as a JSON array; an empty array still yields a field holding an empty
     * list, which differs from a missing key, where read returns null.
     */
    public static class DTOJSStringList<T extends FieldList<String>> extends AbsDTOJS<T> {

        public DTOJSStringList(Class<T> type, String fieldName, Function<T, List<String>> factory) {
            super(type, fieldName, factory);
        }

        @Override
        public T read(JSONObject o) {
            JSONArray local = o.optJSONArray(getFieldName());
            if (local != null) {
                List<String> values = new ArrayList<>(local.length());
                for (int i = 0; i < local.length(); i++) {
                    values.add(local.optString(i));
                }
                //noinspection unchecked
                return (T) getFactory().apply(values);
            }

            return null;
        }

        @Override
        public void write(T field, JSONObject object) {
            JSONArray arr = new JSONArray();
            for (String id : field.getValue()) {
                arr.put(id);
            }
            object.put(getFieldName(), arr);
        }
    }

    /**
     * Stores a list of ids as an array of objects, each produced by Id.toJson and read back with
     * Id.parse.
     */
    public static class DTOJSIds<T extends FieldList<Id>> extends AbsDTOJS<T> {

        public DTOJSIds(Class<T> type, String fieldName, Function<T, List<Id>> factory) {
            super(type, fieldName, factory);
        }

        @Override
        public T read(JSONObject o) {
            JSONArray local = o.optJSONArray(getFieldName());
            if (local != null) {
                List<Id> values = new ArrayList<>(local.length());
                for (int i = 0; i < local.length(); i++) {
                    JSONObject jsonObject = local.getJSONObject(i);
                    // Elements that Id.parse rejects are dropped silently, so for [valid, invalid,
                    // valid] the field holds two ids and no error is reported.
                    Optional<Id> id = Id.parse(jsonObject);
                    if (id.isPresent()) {
                        values.add(id.get());
                    }
                }
                //noinspection unchecked
                return (T) getFactory().apply(values);
            }

            return null;
        }

        @Override
        public void write(T field, JSONObject object) {
            JSONArray arr = new JSONArray();
            for (Id id : field.getValue()) {
                JSONObject json = new JSONObject();
                id.toJson(json);
                arr.put(json);
            }
            object.put(getFieldName(), arr);
        }
    }

    /**
     * Stores width and height as a nested object with keys w and h; both dimension field classes
     * use this same value type.
     */
    public static class DTOJSDimension<T extends Field<DTPixelRotatedDimension.Dimension>> extends AbsDTOJS<T> {

        public DTOJSDimension(Class<T> type, String fieldName, Function<T, DTPixelRotatedDimension.Dimension> factory) {
            super(type, fieldName, factory);
        }

        @Override
        public T read(JSONObject o) {
            JSONObject local = o.optJSONObject(getFieldName());
            if (local != null) {
                // Integer.MIN_VALUE works as a "not found" sentinel, and has() then tells a stored
                // MIN_VALUE apart from a missing key: {"w":5} gives null because h is absent,
                // while {"w":5,"h":-2147483648} gives a dimension of 5 by MIN_VALUE.
                int w = local.optInt("w", Integer.MIN_VALUE);
                int h = local.optInt("h", Integer.MIN_VALUE);
                if (w == Integer.MIN_VALUE && !local.has("w")) {
                    return null;
                }
                if (h == Integer.MIN_VALUE && !local.has("h")) {
                    return null;
                }

                //noinspection unchecked
                return (T) getFactory().apply(new DTPixelRotatedDimension.Dimension(w, h));
            }

            return null;
        }

        @Override
        public void write(T field, JSONObject object) {
            JSONObject local = new JSONObject();
            local.put("w", field.getValue().getWidth());
            local.put("h", field.getValue().getHeight());
            object.put(getFieldName(), local);
        }
    }

    /**
     * Same array-of-objects layout as the id list, using Path.parse and Path.toJson; unparseable
     * elements are skipped, and an empty or fully rejected array still gives a field with an empty
     * list.
     */
    public static class DTOJSPaths<T extends FieldList<Path>> extends AbsDTOJS<T> {

        public DTOJSPaths(Class<T> type, String fieldName, Function<T, List<Path>> factory) {
            super(type, fieldName, factory);
        }

        @Override
        public T read(JSONObject o) {
            JSONArray array = o.optJSONArray(getFieldName());
            if (array != null) {
                List<Path> paths = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonPath = array.getJSONObject(i);
                    Optional<Path> op = Path.parse(jsonPath);
                    if (op.isPresent()) {
                        paths.add(op.get());
                    }
                }
                //noinspection unchecked
                return (T) getFactory().apply(paths);
            }

            return null;
        }

        @Override
        public void write(T field, JSONObject object) {
            JSONArray arr = new JSONArray();
            for (Path path : field.getValue()) {
                JSONObject json = new JSONObject();
                path.toJson(json);
                arr.put(json);
            }
            object.put(getFieldName(), arr);
        }
    }

    public static class DTOJSPath<T extends FieldPath> extends AbsDTOJS<T> {

        public DTOJSPath(Class<T> type, String fieldName, Function<T, Path> factory) {
            super(type, fieldName, factory);
        }

        @Override
        public T read(JSONObject o) {
            // Both a missing key and an object that Path.parse rejects give null, so a bad path
            // makes the field absent rather than failing the whole DTO.
            JSONObject json = o.optJSONObject(getFieldName());
            if (json != null) {
                Optional<Path> path = Path.parse(json);
                if (path.isPresent()) {
                    //noinspection unchecked
                    return (T) getFactory().apply(path.get());
                }
                return null;
            }
            return null;
        }

        @Override
        public void write(T path, JSONObject object) {
            JSONObject json = new JSONObject();
            path.getValue().toJson(json);
            object.put(getFieldName(), json);
        }
    }

    public static class DTOJSEnum<E extends Enum<E>, T extends FieldEnum<E>> extends AbsDTOJS<T> {
        private final E[] mConstants;

        public DTOJSEnum(Class<T> type, String fieldName, Function<T, E> factory) {
            super(type, fieldName, factory);

            // Takes the enum class from the first type argument of the field class's first
            // directly implemented interface, so each registered enum field class must list a
            // parameterized interface such as FieldEnum<E> first, with the enum as its first
            // argument.
            Class<E> clazz = (Class<E>) ((ParameterizedType) type.getGenericInterfaces()[0]).getActualTypeArguments()[0];
            mConstants = clazz.getEnumConstants();
        }


        @Override
        public T read(JSONObject o) {
            // Matching is exact and case-sensitive against constant names; an unknown name gives
            // null just like a missing key.
            String str = o.optString(getFieldName(), null);
            if (str != null) {
                for (E constant : mConstants) {
                    if (str.equals(constant.name())) {
                        //noinspection unchecked
                        return (T) getFactory().apply(constant);
                    }
                }
            }
            return null;
        }

        @Override
        public void write(T field, JSONObject object) {
            object.put(getFieldName(), field.getValue().name());
        }
    }

    public static class DTOJSLong<T extends FieldLong> extends AbsDTOJS<T> {

        public DTOJSLong(Class<T> type, String fieldName, Function<T, Long> factory) {
            super(type, fieldName, factory);
        }

        @Override
        public T read(JSONObject o) {
            // For example {"rating": 3} yields a rating of 3, and a JSON object without "rating"
            // yields null.
            long value = o.optLong(getFieldName(), Long.MAX_VALUE);
            if (value == Long.MAX_VALUE) {
                // tell a stored Long.MAX_VALUE apart from a missing key
                if (!o.has(getFieldName())) {
                    return null;
                }
            }
            //noinspection unchecked
            return (T) getFactory().apply(value);
        }

        @Override
        public void write(T field, JSONObject object) {
            // The cast makes the call resolve to put(String, Object), so the boxed value is stored
            // as it is.
            object.put(getFieldName(), (Object) field.getValue());
        }
    }

    /**
     * Stores an id as a nested object written by Id.toJson; a missing key or an object Id.parse
     * rejects both give null.
     */
    public static class DTOJSId<T extends FieldId> extends AbsDTOJS<T> {

        public DTOJSId(Class<T> type, String fieldName, Function<T, Id> factory) {
            super(type, fieldName, factory);
        }

        @Override
        public T read(JSONObject o) {
            JSONObject json = o.optJSONObject(getFieldName());
            if (json != null) {
                Optional<Id> id = Id.parse(json);
                if (id.isPresent()) {
                    //noinspection unchecked
                    return (T) getFactory().apply(id.get());
                }
                return null;
            }
            return null;
        }

        @Override
        public void write(T id, JSONObject object) {
            JSONObject json = new JSONObject();
            id.getValue().toJson(json);
            object.put(getFieldName(), json);
        }
    }

    /**
     * Stores a file as a path string; write always stores the absolute path, while read wraps
     * whatever string is there in a File without resolving it.
     */
    public static class DTOJSFile<T extends FieldFile> extends AbsDTOJS<T> {

        public DTOJSFile(Class<T> type, String fieldName, Function<T, File> factory) {
            super(type, fieldName, factory);
        }

        @Override
        public T read(JSONObject o) {
            String json = o.optString(getFieldName(), null);
            if (json != null) {
                //noinspection unchecked
                return (T) getFactory().apply(new File(json));
            }
            return null;
        }

        @Override
        public void write(T file, JSONObject object) {
            object.put(getFieldName(), file.getValue().getAbsolutePath());
        }
    }

    public static class DTOJSString<T extends FieldString> extends AbsDTOJS<T> {

        public DTOJSString(Class<T> type, String fieldName, Function<T, String> factory) {
            super(type, fieldName, factory);
        }

        @Override
        public T read(JSONObject o) {
            // A null default separates a missing key from an empty string, so "" is kept as a real
            // field value.
            String json = o.optString(getFieldName(), null);
            if (json != null) {
                //noinspection unchecked
                return (T) getFactory().apply(json);
            }
            return null;
        }

        @Override
        public void write(T string, JSONObject object) {
            // The cast makes the call resolve to put(String, Object), the same as in the long
            // serializer.
            object.put(getFieldName(), (Object) string.getValue());
        }
    }

}
