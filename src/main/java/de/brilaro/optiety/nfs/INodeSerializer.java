/*
 * Writes an index entry as key length (int), key bytes, data offset (long), data length (int) and
 * deleted flag, and reads the fields back in exactly that order. A key of n bytes therefore takes
 * 17 + n bytes on disk.
 */
package de.brilaro.optiety.nfs;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import org.apache.jdbm.Serializer;

public class INodeSerializer implements Serializer<INode>, Serializable {
	private static final long serialVersionUID = -445547751581859340L;

	@Override
	public void serialize(DataOutput o, INode obj) throws IOException {
		int keyLen = obj.key.length;
		o.writeInt(keyLen);
		o.write(obj.key);
		o.writeLong(obj.dataOffset);
		o.writeInt(obj.dataLength);
		o.writeBoolean(obj.deleted);
	}

	@Override
	public INode deserialize(DataInput i) throws IOException, ClassNotFoundException {
		int keyLen;
		keyLen = i.readInt();
		INode node = new INode();
		// The stored length sizes the key array, and readFully then fills it completely or throws.
		node.key = new byte[keyLen];
		i.readFully(node.key);
		node.dataOffset = i.readLong();
		node.dataLength = i.readInt();
		node.deleted = i.readBoolean();
		return node;
	}
}
