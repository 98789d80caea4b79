/*
 * Holds the list of per-generator volume descriptions and serializes it to a data stream, prefixed
 * by a format version. Lookups scan the list in order and return the first matching entry, or null
 * when none matches. writeToExternal always emits VERSION_CURRENT, then the entry count, then each
 * entry's four ints. readFromExternal clears the list first and refills it only when the stored
 * version is VERSION_2.
 */
package de.brilaro.lib.utils.thumbnails;

import de.brilaro.lib.utils.Externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ImageVolumeStoreInformation implements Externalizable
{

	public final static int VERSION_1 = 1;
	public final static int VERSION_2 = 2;
	public final static int VERSION_CURRENT = VERSION_2;

	/**
	 * Set by readFromExternal to the version found in the stream; writeToExternal ignores it and
	 * writes VERSION_CURRENT.
	 */
	public int version;
	/**
	 * Beschreibung aller Volumes
	 */
	public ArrayList<VolumeInformation> volumeInformation = new ArrayList<VolumeInformation>();
	
	/**
	 * Matches on both generator type and version, so a generator whose version changed finds no
	 * entry and gets null.
	 */
	public VolumeInformation getInformationByGenerator(BitmapGenerator gen)
	{
		int s = volumeInformation.size();
		for (int i = 0; i < s; i++)
		{
			VolumeInformation information = volumeInformation.get(i);
			if (information.generatorId == gen.getGeneratorType()
					&& information.generatorVersion == gen
							.getGeneratorVersion())
				return information;
		}
		return null;
	}

	/**
	 * Compares only the generator id; if several versions of one id are stored, the earliest in
	 * the list wins.
	 */
	public VolumeInformation getInformationByID(int bitmapGenType)
	{
		int s = volumeInformation.size();
		for (int i = 0; i < s; i++)
		{
			VolumeInformation information = volumeInformation.get(i);
			if (information.generatorId == bitmapGenType)
				return information;
		}
		return null;
		
	}
	

	@Override
	public void readFromExternal(DataInputStream in) throws IOException
	{
		volumeInformation.clear();
		version = in.readInt();
		// Any other version, including VERSION_1, leaves the list empty after the clear above.
		if (version == VERSION_2)
		{
			int len = in.readInt();
			for (int i=0;i<len;i++)
			{
				VolumeInformation vi = new VolumeInformation();
				vi.readFromExternal(in);
				volumeInformation.add(vi);
			}
		}
	}

	@Override
	public void writeToExternal(DataOutputStream out) throws IOException
	{
		out.writeInt(VERSION_CURRENT);
		out.writeInt(volumeInformation.size());
		for (int i=0;i<volumeInformation.size();i++)
		{
			volumeInformation.get(i).writeToExternal(out);
		}
	}
	
	public static class VolumeInformation implements Externalizable
	{
		/**
		 * Die registrierte ID des Generators
		 */
		public int generatorId;
		/**
		 * Die registrierte Version des Generators
		 */
		public int generatorVersion;
		/**
		 * Die final generierte Bitmap Auflösung des Generators
		 */
		public int quadraticImageResolution;
		/**
		 * Die reine Nutzdaten Größe der einzelnen Bitmaps
		 */
		public int generatorBlobSize;
		
		
		@Override
		public void readFromExternal(DataInputStream in) throws IOException
		{
			// Field order must mirror writeToExternal: id, version, resolution, blob size, 16
			// bytes per entry.
			generatorId=in.readInt();
			generatorVersion=in.readInt();
			quadraticImageResolution=in.readInt();
			generatorBlobSize=in.readInt();
		}
		@Override
		public void writeToExternal(DataOutputStream out) throws IOException
		{
			out.writeInt(generatorId);
			out.writeInt(generatorVersion);
			out.writeInt(quadraticImageResolution);
			out.writeInt(generatorBlobSize);
		}
		
	}
}
