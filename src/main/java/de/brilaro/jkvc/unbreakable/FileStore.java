package de.brilaro.jkvc.unbreakable;

import std.Lang;

import java.io.DataInput;
import java.io.File;
import java.io.IOException;

/**
 * {@link FileStore} is a simple block store based solely on files.
 */
public class FileStore
{
	
	private File mBaseDir;
	
	public FileStore()
	{
		
	}
	
	/**
	 * A named field: UTF name, int length, then the raw bytes.
	 */
	private static class DataField
	{
		String name;
		byte[] data;
		
		public void parse(DataInput in) throws IOException
		{
			name = in.readUTF();
			// The length comes from the stream; a negative value makes the array allocation throw.
			data = new byte[in.readInt()];
			in.readFully(data);
		}
		
	}
	
	static class LongDataField extends DataField
	{
		private long value;
		
		@Override
		public void parse(DataInput in) throws IOException
		{
			super.parse(in);
			// Reads from offset 0, so the field needs at least eight bytes.
			value = Lang.readLong(data, 0);
		}
		
	}
	
	static class StringDataField extends DataField
	{
		private String value;
		

		@Override
		public void parse(DataInput in) throws IOException
		{
			super.parse(in);
			value = new String(data, "UTF-8");

		}
		
		
	}
	
}
