/*
 * Represents one cloud-drive node, a file or a folder, as a virtual data object whose last URI
 * path segment is its server id. The constructor fills the base class from the node's metadata,
 * treating kinds GROUP and FOLDER as containers. It also installs a read function that streams a
 * download and a write function that buffers bytes in memory and uploads them when the stream is
 * closed. Moves and renames push changed metadata to the server, destroy this object and return a
 * freshly wrapped object, so callers must switch to the returned instance. Metadata getters
 * refetch the node before answering.
 */
package de.brilaro.acd.vfs;

import de.brilaro.acd.client.applicationlogic.FileManager;
import de.brilaro.acd.client.applicationlogic.NetworkWorkerException;
import de.brilaro.acd.client.data.File;
import de.brilaro.core.lang.Function;
import de.brilaro.core.log.Log;
import de.brilaro.vfs.AbsDataObjectStreamFile;
import de.brilaro.vfs.AbstractionDisplayName;
import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.OperationCRUD;
import de.brilaro.vfs.OperationCreate;
import de.brilaro.vfs.OperationDataMonitor;
import de.brilaro.vfs.OperationDelete;
import de.brilaro.vfs.OperationLocalFile;
import de.brilaro.vfs.OperationMeta;
import de.brilaro.vfs.OperationMove;
import de.brilaro.vfs.OperationStreamRead;
import de.brilaro.vfs.OperationStreamWrite;
import de.brilaro.vfs.UnkownAbstractionException;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Wrapper class for the Amazon Cloud Drive which allows transparently uploading and downloading files over streams
 */
public class VDOACD extends AbsDataObjectStreamFile
		implements OperationDelete, OperationCreate, OperationStreamWrite, OperationMove, OperationMeta, OperationDataMonitor, AbstractionDisplayName
{

	/**
	 * Owning file system; it supplies session tokens, the root folder id and wrap() for building
	 * the replacement objects returned by create, move and rename.
	 */
	private VFSACD vfs;
	/**
	 * Server id taken once from the metadata in the constructor; delete, metadata refresh and
	 * child creation use it.
	 */
	private String id;
	/**
	 * Cached metadata, replaced by each refresh and after a successful move or rename.
	 */
	private File acdFile;
	private FileManager fileManager;
	private VFSURI vfsuri;
	/**
	 * Built in the constructor and invoked by writeStream with vfsuri.
	 */
	private Function<VFSURI, OutputStream> writeFunction;

	protected VDOACD(final VFSACD vfs, java.io.File cacheRoot, final VFSURI uri, final File acdFile, String displayName)
	{
		// Content properties must not be null here, since their type and MD5 are read; wrap()
		// supplies placeholder properties for nodes that have none.
		super(vfs, cacheRoot, uri, displayName, acdFile.getContentProperties().getContentType(), acdFile.getContentProperties().getMd5(),
				HashType.MD5, null, acdFile.getKind().equalsIgnoreCase("GROUP") || acdFile.getKind().equalsIgnoreCase("FOLDER"));

		Log.w(getClass(), "VDOACD: id = " + acdFile.getId());

		this.vfs = vfs;
		this.id = acdFile.getId();
		this.acdFile = acdFile;
		try
		{
			this.fileManager = new FileManager();
		}
		catch (NetworkWorkerException e)
		{
			e.printStackTrace();
		}
		this.vfsuri = uri;

		// The returned stream keeps every written byte in memory; nothing reaches the server until
		// close() is called.
		this.writeFunction = new Function<VFSURI, OutputStream>()
		{
			@Override
			public OutputStream apply(VFSURI input)
			{
				assertNotDestroyed();
				try
				{
					Log.w(getClass(), "Uploading file " + input.getURI() + " / " + acdFile.getName());
					ByteArrayOutputStream baos = new ByteArrayOutputStream()
					{
						@Override
						public void close() throws IOException
						{
							super.close();

							// buf and count are the protected fields of ByteArrayOutputStream, so
							// this reads exactly the bytes written so far.
							ByteArrayInputStream input = new ByteArrayInputStream(buf, 0, count);
							try
							{
								// An upload failure is thrown from close(), so the data-changed
								// notification below is only sent after a successful upload.
								fileManager.uploadFileAsStream(vfs.getSessionToken(), getURI().getPathSegment(getURI().getPathSegmentCount() - 1),
										acdFile.getName(), input, acdFile.getContentProperties().getContentType(), vfs.getRootFileId());
							}
							catch (Exception e)
							{
								e.printStackTrace();
								throw new IOException(e.getMessage(), e);
							}

							VDOACD.this.notifyDataChanged(acdFile.getContentProperties().getMd5());
						}
					};

					return baos;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					throw new FileSystemException(e.getMessage());
				}
			}
		};

		// Downloads are requested by the last path segment of the given URI, which is the node's
		// server id.
		setReadFunction(new Function<VFSURI, InputStream>()
		{
			@Override
			public InputStream apply(final VFSURI input)
			{
				assertNotDestroyed();
				try
				{
					Log.w(getClass(), "Downloading file " + input.getURI() + " / " + acdFile.getName() + " / "
							+ input.getPathSegment(input.getPathSegmentCount() - 1));
					return fileManager.downloadFileAsStream(vfs.getSessionToken(), input.getPathSegment(input.getPathSegmentCount() - 1));
				}
				catch (Exception e)
				{
					e.printStackTrace();
					throw new FileSystemException(e.getMessage());
				}
			}
		});
	}

	File getACDFile()
	{
		assertNotDestroyed();
		return acdFile;
	}

	/**
	 * Returns this object cast to the requested type, so only types that hasAbstraction accepts
	 * are allowed; any other type raises UnkownAbstractionException.
	 */
	@Override
	public <E> E getAbstraction(Class<E> clazz)
	{
		if (!hasAbstraction(clazz))
			throw new UnkownAbstractionException(this, clazz);

		return (E) this;
	}

	@Override
	public <E> boolean hasAbstraction(Class<E> clazz)
	{
		// The parentless container offers create, meta, display name and readable path, with no
		// delete, CRUD or move. Other folders add those three. Files get everything except create,
		// plus local file, stream read and stream write, so asking a file for OperationCreate ends
		// in false.
		if (isContainer())
		{
			if (getParent() == null)
			{
				if (clazz == OperationCreate.class)
					return true;
				if (clazz == OperationMeta.class)
					return true;
				if (clazz == AbstractionDisplayName.class)
					return true;
				if (clazz == AbstractionReadablePath.class)
					return true;

				// no delete, crud, move here!
				return false;
			}
			else
			{
				if (clazz == OperationCreate.class)
					return true;
				if (clazz == OperationDelete.class)
					return true;
				if (clazz == OperationCRUD.class)
					return true;
				if (clazz == OperationMove.class)
					return true;
				if (clazz == OperationMeta.class)
					return true;
				if (clazz == AbstractionDisplayName.class)
					return true;
				if (clazz == AbstractionReadablePath.class)
					return true;
			}
		}
		else
		{
			if (clazz == OperationLocalFile.class)
				return true;
			if (clazz == OperationDelete.class)
				return true;
			if (clazz == OperationCRUD.class)
				return true;
			if (clazz == OperationStreamRead.class)
				return true;
			if (clazz == OperationStreamWrite.class)
				return true;
			if (clazz == OperationMove.class)
				return true;
			if (clazz == OperationMeta.class)
				return true;
			if (clazz == AbstractionDisplayName.class)
				return true;
			if (clazz == AbstractionReadablePath.class)
				return true;
		}

		return false;
	}

	@Override
	public void delete() throws FileSystemException
	{

		assertNotDestroyed();
		try
		{
			Log.w(getClass(), "Delete file with id " + id);
			// The server object is removed first; destroy() runs only if that call returned, so a
			// failed delete leaves this object usable.
			fileManager.deleteObject(vfs.getSessionToken(), id);
			destroy();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new FileSystemException(e.getMessage());
		}
	}

	@Override
	public VirtualDataObject createChild(String name, boolean asContainer) throws FileSystemException
	{
		assertNotDestroyed();
		try
		{
			// A null or empty id, which the root placeholder from wrap has, makes the stored root
			// folder id the parent.
			String parentFileId = id;
			if ((parentFileId == null) || parentFileId.length() < 1)
			{
				Log.w(getClass(), "Using file root id " + parentFileId + " as parent");
				parentFileId = vfs.getRootFileId();
			}

			Log.w(getClass(), "Create file with name " + name + " (container=" + asContainer + ") in folder " + parentFileId);

			File f;
			if (asContainer)
				f = fileManager.createFolder(vfs.getSessionToken(), name, parentFileId);
			else
				f = fileManager.createFile(vfs.getSessionToken(), name, parentFileId);

			Log.w(getClass(), "File created on server with id " + f.getId() + " / current uri = " + getURI());

			// The child's URI appends its new server id to this path: for the root, which has no
			// segments, it is appended with no separator; otherwise a slash goes between, so path
			// /a with new id b gives /a/b.
			String newPath;
			if (getURI().getPathSegmentCount() < 1)
				newPath = getURI().getPath() + f.getId();
			else
				newPath = getURI().getPath() + "/" + f.getId();

			// Wrapping fetches the new child's metadata from the server again.
			return vfs.wrap(VFSURI.create(vfs.getUID(), newPath));
		}
		catch (Exception e)
		{
			throw new FileSystemException(e.getMessage());
		}
	}

	@Override
	public final OutputStream writeStream() throws IOException
	{
		assertNotDestroyed();
		// Each call returns a new buffering stream, and each close of such a stream triggers its
		// own upload.
		return writeFunction.apply(vfsuri);
	}

	@Override
	public VirtualDataObject assignParent(VirtualDataObject newParent) throws FileSystemException
	{
		assertNotDestroyed();
		// A URI with no segments is the root, which has no server id that could be moved.
		if (getURI().getPathSegmentCount() == 0)
			throw new FileSystemException("You are not allowed to move your file root");

		try
		{
			Log.w(getClass(), "Move to new folder " + newParent.getId() + " / " + newParent.getURI().getPath() + " / "
					+ newParent.getURI().getURI() + " / " + newParent.getURI().getPathSegmentCount());

			// The update is prepared on a new File built from acdFile; acdFile is replaced only
			// after the server accepted the update.
			File updateFile = new File(acdFile);
			String parentFileToUse;
			// The target folder id is the new parent's last path segment, or the stored root id
			// when the new parent is the root.
			if (newParent.getURI().getPathSegmentCount() < 1)
			{
				parentFileToUse = vfs.getRootFileId();
				Log.w(getClass(), "Using root");
			}
			else
			{
				parentFileToUse = newParent.getURI().getPathSegment(newParent.getURI().getPathSegmentCount() - 1);
				Log.w(getClass(), "Using last segment " + newParent.getURI().getPathSegmentCount());
			}

			// The node's parents list is set to this single id.
			ArrayList<String> parentListToSet = new ArrayList<>(1);
			parentListToSet.add(parentFileToUse);
			updateFile.setParents(parentListToSet);

			Log.w(getClass(), "Setting new parent: " + parentFileToUse);
			fileManager.setObjectMetadata(vfs.getSessionToken(), updateFile);

			String newPath;
			// For the root parent, which has no segments, the new path is just the id.
			if (newParent.getURI().getPathSegmentCount() < 1)
				newPath = updateFile.getId().toString();
			else
				newPath = newParent.getURI().getPath() + "/" + updateFile.getId();

			acdFile = updateFile;
			Log.w(getClass(), "assignParent: New path is: " + newPath);

			// This instance is destroyed after the move; callers must continue with the returned
			// object, whose URI reflects the new folder.
			destroy();

			return vfs.wrap(VFSURI.create(vfs.getUID(), newPath));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new FileSystemException(e.getMessage());
		}
	}

	@Override
	public VirtualDataObject setId(String newId) throws FileSystemException
	{
		assertNotDestroyed();
		if (getURI().getPathSegmentCount() == 0)
			throw new FileSystemException("You are not allowed to change the id of your file root");

		try
		{
			// The new value is written to the node's name, so the server id, and with it the path
			// segment, stays the same.
			File updateFile = new File(acdFile);
			updateFile.setName(newId);

			String previousId = acdFile.getId();
			Log.w(getClass(), "setId: newId=" + newId + ", newACDFile=" + updateFile.getId() + ", previousId=" + previousId);

			fileManager.setObjectMetadata(vfs.getSessionToken(), updateFile);

			String newPath;
			// With fewer than two segments the new path is the bare id; otherwise the full
			// current path, which already ends with that id, is kept.
			if (getURI().getPathSegmentCount() < 2)
				newPath = updateFile.getId().toString();
			else
				newPath = getURI().getPath();

			acdFile = updateFile;
			Log.w(getClass(), "setId: getURI()=" + getURI() + ", newPath=" + newPath + ", prevPath=" + getURI().getPath());

			// As with a move, this instance is destroyed and the caller must use the freshly
			// wrapped object.
			destroy();
			return vfs.wrap(VFSURI.create(vfs.getUID(), newPath));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new FileSystemException(e.getMessage());
		}
	}

	@Override
	public long getLastModified() throws FileSystemException
	{
		assertNotDestroyed();
		// Each call fetches metadata from the server before reading the date, so the value is
		// current but costs one request.
		updateFileData();
		return acdFile.getModifiedDate().getTime();
	}

	@Override
	public long getCreatedAt() throws FileSystemException
	{
		assertNotDestroyed();
		updateFileData();
		return acdFile.getCreatedDate().getTime();
	}

	@Override
	public long getBlobSize() throws FileSystemException
	{
		assertNotDestroyed();
		// Only FILE nodes have a size; the kind check uses the cached metadata, before the
		// refresh.
		if (!acdFile.getKind().equalsIgnoreCase("FILE"))
			throw new FileSystemException("This function is not available for containers");

		updateFileData();
		return acdFile.getContentProperties().getSize();
	}

	/**
	 * Simple helper method to update the file data
	 * @throws FileSystemException
	 */
	private void updateFileData() throws FileSystemException
	{
		try
		{
			// Replaces the cached metadata with a fresh copy fetched by id; on failure acdFile
			// keeps its old value and the error is rethrown as FileSystemException.
			acdFile = fileManager.getObjectMetadata(vfs.getSessionToken(), id);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new FileSystemException("Could not get new file data (Reason: " + e.getMessage() + ")");
		}
	}

	@Override
	public void registerDataMonitorCallback(DataMonitorCallback callback) throws FileSystemException
	{
		throw new FileSystemException("Currently not implemented");
	}

	@Override
	public void unregisterDataMonitorCallback(DataMonitorCallback callback) throws FileSystemException
	{
		throw new FileSystemException("Currently not implemented");
	}

	@Override
	public void destroy()
	{
		super.destroy();
	}

	@Override
	public String getDisplayName()
	{
		// Reads the cached name without refreshing; for the root placeholder built by wrap this is
		// an empty name.
		return acdFile.getName();
	}
}
