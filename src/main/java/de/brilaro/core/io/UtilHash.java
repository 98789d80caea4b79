package de.brilaro.core.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.zip.CRC32;

/**
 * Contains implementation details to get MD5, SHA and SHA-256 hash values
 */
public class UtilHash
{
	public static final String	MD5		= "MD5";
	public static final String	SHA		= "SHA";
	/**
	 * A 16 MiB buffer; getHashSumNIO allocates a new direct buffer of this size on every call.
	 */
	public static final int	BUFFER_SIZE	= 16 * 1024 * 1024;

	/**
	 * Files are collected in listFiles order, which the platform does not fix, so the directory
	 * checksum can differ between systems for the same content.
	 */
	private static void listDirs(File rootDir, ArrayList<File> alFileList)
	{
		if (alFileList == null)
		{
			alFileList = new ArrayList<File>();
		}
		File[] files = rootDir.listFiles();
		for (int i = 0; i < files.length; i++)
		{
			if (files[i].isDirectory())
			{
				listDirs(files[i], alFileList);
			}
			else
			{
				alFileList.add(files[i]);
			}
		}
	}

	/**
	 * Simple SHA Checksum method for all files in a directory
	 * 
	 * @param targetDir
	 * @return
	 */
	@SuppressWarnings("null")
	public static String getSHADirChecksum(String targetDir)
	{
		File rootDir = new File(targetDir);
		ArrayList<File> alFileList = new ArrayList<File>();
		listDirs(rootDir, alFileList);
		// The per-file hex hashes are joined and hashed again, so a change in file order changes
		// the result.
		String sumString = new String("");
		for (int i = 0; i < alFileList.size(); i++)
		{
			File file = (File) alFileList.get(i);
			String hashsum = getSHA1(file);
			sumString += hashsum;
			System.out.println(file.getPath() + ": " + hashsum);
		}
		MessageDigest md0;
		try
		{
			md0 = MessageDigest.getInstance(SHA);
			md0.update(sumString.getBytes());
			sumString = getHashSumFromDigest(md0.digest());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return sumString;
	}

	private static String getHashSumFromDigest(byte[] digest)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < digest.length; i++)
		{
			// Masking with 0xff turns a negative byte into 0..255, e.g. (byte)-1 becomes "ff" and
			// not "ffffffff".
			String hex = Integer.toHexString(digest[i] & 0xff);
			if (hex.length() == 1) // leftpad
			{
				sb.append('0');
			}
			sb.append(hex);
		}
		return sb.toString();
	}

	public static String getHashSumNIO(File fFile, String digest)
	{
		try
		{
			MessageDigest md0 = MessageDigest.getInstance(digest);
			ByteBuffer bb0 = ByteBuffer.allocateDirect(BUFFER_SIZE);
			FileInputStream fis = new FileInputStream(fFile);
			FileChannel channel = fis.getChannel();
			// The read loop ends only on -1, so an empty file still yields the digest of no input.
			while (channel.read(bb0) > -1)
			{
				bb0.flip();
				md0.update(bb0);
				bb0.clear();
			}
			fis.close();
			return getHashSumFromDigest(md0.digest());
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns for the given file a hex encoded hash string using the given algorithm.
	 * 
	 * @param fFile:
	 *            The file used to calculate the hash code
	 * @param digest:
	 *            The hash algorithm
	 * @return A hex encoded string of the hash
	 */
	public static String getHashSum(File fFile, String digest)
	{
		try
		{
			FileInputStream fis = new FileInputStream(fFile);
			try
			{
				return getHashSum(fis,digest);
			}
			finally
			{
				fis.close();
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the hash sum for the given stream using a hash algorithm.
	 * @param is InputStream containing the data
	 * @param hashAlgorithm The hash algorithm
	 * @return A hex encoded string of the hash
	 */
	public static String getHashSum(InputStream is, String hashAlgorithm)
	{
		try
		{
			MessageDigest md0 = MessageDigest.getInstance(hashAlgorithm);
			byte[] buffer = new byte[8 * 1024];
			int c;
			// A read returning 0 stops hashing early; only end of stream should be expected here.
			while((c = is.read(buffer)) > 0)
				md0.update(buffer,0,c);
			return getHashSumFromDigest(md0.digest());
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 
	 * @param fFile
	 * @param digest
	 * @return
	 */
	public static byte[] getHashSumAsBytes(File fFile, String digest)
	{
		try
		{
			MessageDigest md0 = MessageDigest.getInstance(digest);

			byte[] dataBytes = new byte[8 * 1024];

			int nread = 0;

			FileInputStream fis = new FileInputStream(fFile);

			while ((nread = fis.read(dataBytes)) != -1)
			{
				md0.update(dataBytes, 0, nread);
			}

			fis.close();
			return md0.digest();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	
	

	/**
	 * Returns the hash sum for the given byte array, using the given hash algorithm.
	 * 
	 * @param bytes:
	 *            The bytes to hash
	 * @param digest:
	 *            The hash algorithm
	 * @return A hex encoded string of the hash
	 */
	public static String getHashSum(byte[] bytes, String digest)
	{
		try
		{
			MessageDigest md0 = MessageDigest.getInstance(digest);
			int nread = bytes.length;
			md0.update(bytes, 0, nread);
			return getHashSumFromDigest(md0.digest());
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public static String getHashSum(String inputString, String digest)
	{
		if (inputString == null)
			return "0";
		return getHashSum(inputString.getBytes(), digest);
	}

	public static String getSHA1(File fFile)
	{
		return getHashSum(fFile, SHA);
	}

	public static String getSHA1(InputStream bytes)
	{
		return getHashSum(bytes, SHA);
	}

	public static String getSHA_256(File fFile)
	{
		return getHashSum(fFile, "SHA-256");
	}

	public static String getSHA1(String inputString)
	{
		return getHashSum(inputString, SHA);
	}

	public static String getSHA1(byte[] bytes)
	{
		return getHashSum(bytes, SHA);
	}

	public static String getMD5(File fFile)
	{
		return getHashSum(fFile, MD5);
	}

	public static String getMD5(InputStream bytes)
	{
		return getHashSum(bytes, MD5);
	}

	public static String getMD5(String inputString)
	{
		return getHashSum(inputString, MD5);
	}

	public static String getMD5(byte[] bytes)
	{
		return getHashSum(bytes, MD5);
	}
	
	public static byte[] getMD5Bytes(File fFile){
		return getHashSumAsBytes(fFile,MD5);
	}

	/**
	 * MessageDigest is not thread safe, so each thread keeps its own instance and resets it after
	 * use.
	 */
	private static final ThreadLocal<MessageDigest>	sMD_MD5	= new ThreadLocal<MessageDigest>();

	public static byte[] getMD5Bytes(byte[] bytes)
	{
		MessageDigest md0 = sMD_MD5.get();
		if (md0 == null)
		{
			try
			{
				md0 = MessageDigest.getInstance(MD5);
				sMD_MD5.set(md0);
			}
			catch (NoSuchAlgorithmException e)
			{
				throw new RuntimeException("no MD5", e);
			}
		}
		byte[] res = md0.digest(bytes);
		// Reset so that a failure in a later call cannot leave bytes from this one inside the
		// reused digest.
		md0.reset();
		return res;
	}
	
	/**
	 * Returns the MD5 digest over all given byte arrays.
	 * @param bytes
	 * @return
	 */
	public static byte[] getMD5Bytes(byte[]... bytes){
		MessageDigest md0 = sMD_MD5.get();
		if (md0 == null)
		{
			try
			{
				md0 = MessageDigest.getInstance(MD5);
				sMD_MD5.set(md0);
			}
			catch (NoSuchAlgorithmException e)
			{
				throw new RuntimeException("no MD5", e);
			}
		}
		for(byte[] bbs:bytes){
			md0.update(bbs);
		}
		
		byte[] res = md0.digest();
		md0.reset();
		return res;
	}

	private static final ThreadLocal<CRC32>	sCRC32	= new ThreadLocal<CRC32>();

	public static int getCRC32(byte[] dest)
	{
		CRC32 crc32 = sCRC32.get();
		if (crc32 == null)
		{
			crc32 = new CRC32();
			sCRC32.set(crc32);
		}
		// The reused CRC must be reset first, or earlier input would be mixed into this result.
		crc32.reset();
		crc32.update(dest);
		// The unsigned 32-bit CRC is returned as a signed int, so values above 0x7FFFFFFF come out
		// negative.
		return (int) (0xFFFFFFFFL & crc32.getValue());
	}
	
	/**
	 * Returns the CRC32 value over all given byte arrays.
	 * @param bbs
	 * @return
	 */
	public static int getCRC32(byte[]... bbs){
		CRC32 crc32 = sCRC32.get();
		if (crc32 == null)
		{
			crc32 = new CRC32();
			sCRC32.set(crc32);
		}
		crc32.reset();
		for(byte[] bbs2:bbs)
			crc32.update(bbs2);
		
		return (int) (0xFFFFFFFFL & crc32.getValue());
	}
	
	/**
	 * CRC32 on the whole file content.
	 * @param fFile
	 * @return
	 * @throws java.io.IOException
	 */
	public static int getCRC32(File fFile) throws IOException 
	{
		FileInputStream fis = new FileInputStream(fFile);
		try
		{
			return getCRC32(fis);
		}
		finally
		{
			fis.close();
		}
		
	}
	
	/**
	 * CRC32 on all stream data.
	 * @param is
	 * @return
	 * @throws java.io.IOException
	 */
	public static int getCRC32(InputStream is) throws IOException 
	{
		CRC32 crc32 = sCRC32.get();
		if (crc32 == null)
		{
			crc32 = new CRC32();
			sCRC32.set(crc32);
		}
		crc32.reset();
		
		int read = 0;
		byte[] buffer = new byte[8 * 1024];
		while((read = is.read(buffer)) > -1){
			crc32.update(buffer,0,read);
		}
		return (int) (0xFFFFFFFFL & crc32.getValue());
	}

	/**
	 * Reference hashCode implementation which starts with 1 and
	 * multiplies by 31 for each argument.
	 * @param objs
	 * @return
	 */
	public static int hashCode(Object...objs)
	{
		int res = 1;
		for(Object obj:objs){
			// The arithmetic wraps on overflow; a null argument throws a NullPointerException.
			res = res*31+obj.hashCode();
		}
		return res;
	}
}
