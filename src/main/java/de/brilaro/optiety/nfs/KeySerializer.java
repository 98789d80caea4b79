/*
 * Stores a key as its byte count, written as an int, followed by the bytes themselves. It reads a
 * key back by allocating an array of that length and filling it with readFully, which throws if
 * the input ends early.
 */
package de.brilaro.optiety.nfs;

import de.brilaro.lib.io.nfs.Key;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import org.apache.jdbm.Serializer;

public class KeySerializer implements Serializer<Key>, Serializable {
	private static final long serialVersionUID = 330060887639478105L;

	@Override
	public void serialize(DataOutput o, Key obj) throws IOException {
		int keyLen = obj.getData().length;
		o.writeInt(keyLen);
		o.write(obj.getData());
	}

	@Override
	public Key deserialize(DataInput i) throws IOException, ClassNotFoundException {
		int keyLen;
		keyLen = i.readInt();
		byte[] data = new byte[keyLen];
		Key node = new Key(data);
		i.readFully(data);
		return node;
	}
}
