package de.brilaro.keyvalue;

import de.brilaro.graphics.IBitmap;
import de.brilaro.keyvalue.internal.TypedKeyspaceBitmap;
import de.brilaro.keyvalue.internal.TypedKeyspaceData;
import de.brilaro.keyvalue.internal.TypedKeyspaceSerializable;
import de.brilaro.keyvalue.internal.TypedKeyspaceString;

import java.io.Serializable;

/**
 * TypedKeyspaceFactory allows easy instantiation of prebuilt typed keyspaces by using most decoding schemes already present.
 */
public class TypedKeyspaceFactory {
	private static TypedKeyspaceFactory sInstance;

	private TypedKeyspaceFactory() {
	}

	/**
	 * This lazy initialization is not synchronized. Concurrent first calls may create separate
	 * instances; the instance holds no state, so either one works.
	 */
	public static TypedKeyspaceFactory getInstance() {
		if (sInstance == null) {
			sInstance = new TypedKeyspaceFactory();
		}
		return sInstance;
	}

	/**
	 * Creates a keyspace backend for bitmaps.
	 * 
	 * @param backend
	 *            for typed abstraction.
	 * @return ITypedKeyspace implementation.
	 */
	public ITypedKeyspace<KBitmap, IBitmap> createBitmapKeyspace(IKeyspace backend) {
		// The typed keyspace's name is built from the backend's name with a prefix for each type,
		// so the same backend gets a different name for each type.
		return new TypedKeyspaceBitmap<>("TypedKeyspaceBitmap_" + backend.getName(), backend);
	}

	/**
	 * Creates a keyspace implementation to store strings.
	 * 
	 * @param backend
	 *            for typed abstraction.
	 * @return ITypedKeyspace implementation to transfer strings.
	 */
	public ITypedKeyspace<IKey, String> createStringKeyspace(IKeyspace backend) {
		return new TypedKeyspaceString("TypedKeyspaceString_" + backend.getName(), backend);

	}

	/**
	 * Creates a keyspace suitable to persist java.io.Serializable data.
	 * 
	 * @param backend
	 *            for typed abstraction.
	 * @return ITypedKeyspace implementation for serializable values
	 */
	public <E extends Serializable> ITypedKeyspace<IKey, E> createSerializableKeyspace(IKeyspace backend) {
		return new TypedKeyspaceSerializable<>("TypedKeyspaceSerializable_" + backend.getName(), backend);

	}

	public TypedKeyspaceData createDataKeyspace(IKeyspace backend) {
		return new TypedKeyspaceData("TypedKeyspaceData_" + backend.getName(), backend);
	}
}
