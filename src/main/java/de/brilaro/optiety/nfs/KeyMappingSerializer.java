/*
 * Writes a mapping as key length (int), key bytes, id (int), deleted flag and size (long), and
 * reads the fields back in that same order. A key of n bytes takes 17 + n bytes on disk.
 */
package de.brilaro.optiety.nfs;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import org.apache.jdbm.Serializer;

public class KeyMappingSerializer implements Serializer<KeyMapping>, Serializable {
	private static final long serialVersionUID = -445547751581859340L;

	@Override
	public void serialize(DataOutput o, KeyMapping obj) throws IOException {
		int keyLen = obj.key.length;
		o.writeInt(keyLen);
		o.write(obj.key);
		o.writeInt(obj.id);
		o.writeBoolean(obj.deleted);
		o.writeLong(obj.size);
	}

	@Override
	public KeyMapping deserialize(DataInput i) throws IOException, ClassNotFoundException {
		int keyLen;
		keyLen = i.readInt();
		KeyMapping node = new KeyMapping();
		node.key = new byte[keyLen];
		// The stored length sizes the key array, and readFully fills it completely or throws.
		i.readFully(node.key);
		node.id = i.readInt();
		node.deleted = i.readBoolean();
		node.size = i.readLong();
		return node;
	}
}
