package de.brilaro.jkvc;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * Result wrapper contains the resulting fields
 * as specified by the store command. For each requested
 * field a value is stored. If a field has not been queried, they are null.
 */
public interface Result {

	/**
	 * Semantic action is more or less the same as for
	 *  java.sql.ResultSet#getObject(java.lang.String)
	 */
	Object getObject(String name) throws KVCException;
	byte[] getBytes(String name) throws KVCException;
	
	
	String getString(String name) throws KVCException;
	Date getDate(String name) throws KVCException;
	InputStream getBinaryStream(String name) throws KVCException;
	long getLong(String name) throws KVCException;
	boolean getBoolean(String name) throws KVCException;
	double getDouble(String name) throws KVCException;
	/**
	 * getDouble might actually return float, so the logic should be the same
	 */
	float getFloat(String name) throws KVCException;
	/**
	 * almost same logic as getLong.
	 */
	int getInteger(String name) throws KVCException;
	/**
	 * Actually a string object that the user had put into the map with
	 * @see Entry#setString(String, String)
	 */
	String getId() throws KVCException;

	/**
	 * Stored at the time the row was inserted
	 * @return no definition can be a zero value
	 */
	long getSize() throws KVCException;

    /**
     * Read the bytes into the ByteBuffer
     * @return number of bytes read
     */
    long getBytes(String name, ByteBuffer buf ) throws KVCException;
}
