/*
 * Contract for objects that write their state to a DataOutputStream and read it back from a
 * DataInputStream.
 */
package de.brilaro.lib.utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface Externalizable {
	public void writeToExternal(DataOutputStream out) throws IOException;

	public void readFromExternal(DataInputStream in) throws IOException;
}
