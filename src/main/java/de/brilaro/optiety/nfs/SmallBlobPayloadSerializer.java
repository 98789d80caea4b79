/*
 * Persists a blob payload as a length prefix followed by its valid bytes only. With
 * validBytesCount 5 on a 32-byte array it writes 5 and then 5 bytes, and reading that back yields
 * a 5-byte array whose validBytesCount stays -1, meaning the whole array is valid.
 */
package de.brilaro.optiety.nfs;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import org.apache.jdbm.Serializer;

public class SmallBlobPayloadSerializer implements Serializer<SmallBlobPayload>, Serializable {
	private static final long serialVersionUID = -4649683805026836105L;

	@Override
	public void serialize(DataOutput o, SmallBlobPayload obj) throws IOException {
		int length;
		// A count of -1 means every byte of the array is data.
		if (obj.validBytesCount == -1) {
			length = obj.blob.length;
		} else {
			length = obj.validBytesCount;
		}
		o.writeInt(length);
		o.write(obj.blob, 0, length);
	}

	@Override
	public SmallBlobPayload deserialize(DataInput i) throws IOException, ClassNotFoundException {
		int length;
		length = i.readInt();
		SmallBlobPayload node = new SmallBlobPayload();
		node.blob = new byte[length];
		i.readFully(node.blob);
		return node;
	}
}
