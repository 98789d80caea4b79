package std.datasource;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import std.Function;
import std.Result;
import std.datasource.abstractions.dao.Field;

/**
 * An immutable entry of a data source: the fields that a query projected, by field type. A field
 * that could not be read is kept with its error.
 */
public final class DTO {
    private final String mDataSourceId;
    private final Map<Class<?>, Result<? extends Field<?>, Throwable>> mFields;

    DTO(String dataSourceId, Map<Class<?>, Result<? extends Field<?>, Throwable>> fields) {
        mDataSourceId = dataSourceId;
        // A read-only view of the given map; the copies made below start from their own
        // LinkedHashMap and keep its order.
        mFields = Collections.unmodifiableMap(fields);
    }

    public String getDataSourceId() {
        return mDataSourceId;
    }

    public Map<Class<?>, Result<? extends Field<?>, Throwable>> getInternalFields() {
        return mFields;
    }

    /**
     * The field of the given type, or an AbstractionNotAvailable error when the entry lacks it.
     */
    @SuppressWarnings("unchecked")
    public <F> Result<F, DSErr> getAbstraction(Class<F> type) {
        // Looked up by the exact class, so a super- or subtype of the stored key is not found.
        Result<? extends Field<?>, Throwable> field = mFields.get(type);
        if (field == null) {
            return Result.err(new DSErr(DSErr.DSErrType.AbstractionNotAvailable, "no field " + type.getSimpleName(), false));
        }
        if (field.hasErr()) {
            // A failed read becomes a DSErr tagged with this entry's data source id.
            return Result.err(DS.mapDSErr(field.getErr(), "cannot read field " + type.getSimpleName(), mDataSourceId, null));
        }
        return Result.ok((F) field.get());
    }

    /**
     * The value of the field of the given type.
     */
    public <T> Result<T, DSErr> get(Class<? extends Field<? extends T>> type) {
        Result<? extends Field<? extends T>, DSErr> field = getAbstraction(type);
        if (field.hasErr()) {
            return Result.castErr(field);
        }
        return Result.ok(field.get().getValue());
    }

    /**
     * The value of the field of the given type, or defaultValue when it is missing or failed.
     */
    public <T> T get(Class<? extends Field<? extends T>> type, T defaultValue) {
        Result<? extends Field<?>, Throwable> field = mFields.get(type);
        // Unlike get(Class), a missing or failed field gives no error, and a null value also
        // yields defaultValue.
        if (field == null || field.hasErr()) {
            return defaultValue;
        }
        @SuppressWarnings("unchecked") T value = (T) field.get().getValue();
        return value == null ? defaultValue : value;
    }

    /**
     * A copy under the given data source id, with the value of the given field passed through fn.
     */
    @SuppressWarnings("unchecked")
    public <T> DTO replaceFieldValue(String dataSourceId, Class<?> type, Function<T, T> fn) {
        Map<Class<?>, Result<? extends Field<?>, Throwable>> fields = new LinkedHashMap<>(mFields);
        Result<? extends Field<?>, Throwable> field = fields.get(type);
        // A missing or failed field is copied unchanged; only the id changes then.
        if (field != null && field.isOk()) {
            Field<T> f = (Field<T>) field.get();
            fields.put(type, Result.ok(f.setValue(fn.apply(f.getValue()))));
        }
        // The original DTO is left as it was.
        return new DTO(dataSourceId, fields);
    }

    /**
     * A copy without the fields of the given types.
     */
    public DTO removeField(Class<?>... types) {
        Map<Class<?>, Result<? extends Field<?>, Throwable>> fields = new LinkedHashMap<>(mFields);
        for (Class<?> type : types) {
            // Types not present are ignored.
            fields.remove(type);
        }
        return new DTO(mDataSourceId, fields);
    }

    @Override
    public String toString() {
        return "DTO{" + mDataSourceId + ", " + mFields + '}';
    }
}
