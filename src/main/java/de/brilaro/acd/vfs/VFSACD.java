/*
 * Connects the virtual file system to a cloud drive account. The constructor checks that the
 * account is registered, reads the quota and stores the root folder id; afterwards data objects
 * come from wrap() and path navigation from a navigation tree. URIs are built from server ids, one
 * path segment per folder level, and no segments means the root. Every server call asks the
 * AuthProvider for a token through getSessionToken(). Listing children and wrapping submit their
 * work through GCD under the name downloadstreamthread and wait for it with get().
 */
package de.brilaro.acd.vfs;

import de.brilaro.acd.client.applicationlogic.FileManager;
import de.brilaro.acd.client.applicationlogic.UserManager;
import de.brilaro.acd.client.data.ContentProperties;
import de.brilaro.acd.client.data.FileList;
import de.brilaro.acd.client.data.Quota;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.log.Log;
import de.brilaro.vfs.AbsDataFileSystem;
import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.NavigationTree;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Wrapper class for the Amazon Cloud Drive which allows transparently uploading and downloading files over streams
 */
public class VFSACD extends AbsDataFileSystem
{

	final static boolean CACHE = true;

	/**
	 * Set by destroy(); only isDestroyed() reads it.
	 */
	private boolean destroyed;
	/**
	 * Asked for a token on every server call; no token is stored here.
	 */
	private AuthProvider mAuth;
	private final String storeUid;
	private final java.io.File cacheFolder;
	private final UserManager userManager;
	/**
	 * Read once at construction; getQuota returns this snapshot without refreshing it.
	 */
	private final Quota quota;
	private final FileManager fileManager;
	/**
	 * Id of the top-level folder, substituted wherever a URI has no segments.
	 */
	private final String fileRootId;

	/**
	 * Create a vfs which wraps the Amazon Cloud Drive
	 * @param storeUid a unique ID for this filesystem store
	 * @param cacheRoot the folder passed to the data objects as their cache location
	 * @param authProvider a callback which must be able to get a new token string (see {@link VFSACD.AuthProvider})
	 * @throws IllegalArgumentException
	 * @throws CustomerNotRegisteredException
	 * @throws Exception
	 */
	public VFSACD(String storeUid, java.io.File cacheRoot, AuthProvider authProvider) throws IllegalArgumentException,
			CustomerNotRegisteredException, Exception
	{
		// The cache folder must already exist; it is not created here.
		if (!cacheRoot.isDirectory())
			throw new IllegalArgumentException("Cache folder does not exist: " + cacheRoot);

		mAuth = authProvider;

		this.storeUid = storeUid;
		this.cacheFolder = cacheRoot;

		try
		{
			// try to get user, abort if user is not registered
			Log.w(getClass(), "Getting user using session token");
			userManager = new UserManager();
			// The account status must equal "true", ignoring case; any other value aborts
			// construction.
			String registered = userManager.getEndpointsAndAccountStatus(getSessionToken()).getCustomerExists();

			if (!registered.equalsIgnoreCase("true"))
				throw new CustomerNotRegisteredException(
						"Customer is not registered with the service right now, create account at http://www.amazon.com/clouddrive");

			// initialize a few fields
			quota = userManager.getQuota(getSessionToken());

			// get root folder file list
			Log.w(getClass(), "Getting folder contents");
			fileManager = new FileManager();
			try
			{
				// The listing result is discarded; the call runs before getFileRootId on the same
				// manager, and any exception it throws aborts construction.
				fileManager.getObjectList(getSessionToken(), null);
			}
			catch (CustomerNotRegisteredException e)
			{
				throw e;
			}

			// keep fileRootId, used when listing the top level
			fileRootId = fileManager.getFileRootId();
			Log.w(getClass(), "Init finished, fileRootId is " + fileRootId);
		}
		catch (Exception e)
		{
			// Every failure is logged and rethrown unchanged, so the caller never receives an
			// instance.
			e.printStackTrace();
			throw e;
		}
	}

	public Quota getQuota()
	{
		return quota;
	}

	@Override
	public String getUID()
	{
		return storeUid;
	}

	@Override
	public void destroy() throws FileSystemException
	{
		// Only the flag is set; data objects already handed out are not destroyed by this.
		destroyed = true;
	}

	@Override
	public boolean isDestroyed()
	{
		return destroyed;
	}

	@Override
	protected NavigationTree<VFSURI> createNavigationURI()
	{

		return new NavigationTree<VFSURI>()
		{
			@Override
			public VFSURI getRoot() throws Exception, FileSystemException
			{
				return VFSURI.create(getUID(), "/");
			}

			@Override
			public List<VFSURI> getChildren(final VFSURI parent) throws Exception, FileSystemException
			{

				// The listing runs through GCD while this thread blocks on get() for the list of
				// URIs.
				List<VFSURI> result = (List<VFSURI>) GCD.submit("downloadstreamthread", new Callable<List<VFSURI>>()
				{
					@Override
					public List<VFSURI> call() throws
							Exception
					{
						Log.w(getClass(), "Uri = " + parent.getURI() + " / count = " + parent.getPathSegmentCount());

						// Each child URI is this parent path plus a slash plus the child's server
						// id; a parent with no segments is listed through fileRootId.
						final String pathToParent = parent.getPathBeyondSegment(-1) + "/";
						String pathLastSegment = fileRootId;
						if (parent.getPathSegmentCount() != 0)
							pathLastSegment = parent.getPathSegment(parent.getPathSegmentCount() - 1);

						Log.w(getClass(), "pathLastSegment = " + pathLastSegment + " / pathToParent = " + pathToParent);
						FileList objlist = fileManager.getObjectList(getSessionToken(), pathLastSegment);

						Log.w(getClass(), "Got " + objlist.getCount() + " files in folder " + pathLastSegment);

						List<VFSURI> result;
						// A null or empty data list yields an empty list, never null.
						if (objlist.getData() != null && objlist.getData().size() > 0)
						{
							result = new ArrayList<>(objlist.getData().size());
							for (int i = 0, nMax = objlist.getData().size(); i < nMax; i++)
								result.add(VFSURI.create(getUID(), pathToParent + objlist.getData().get(i).getId().toString()));
						}
						else
						{
							result = new ArrayList<>(0);
						}
						return result;
					}
				}).get();

				return result;
			}

			@Override
			public VFSURI getParent(VFSURI uri) throws Exception, FileSystemException
			{
				Log.w(getClass(), "Uri = " + uri.getURI() + " / getPathSegmentCount = " + uri.getPathSegmentCount());
				// No segments means the root, whose parent is null; one segment means the root is
				// the parent; deeper paths drop the part after the last slash.
				if (uri.getPathSegmentCount() < 1)
					return null;
				if (uri.getPathSegmentCount() == 1)
					return getRoot();

				String tmp = uri.getPathBeyondSegment(-1);
				tmp = tmp.substring(0, tmp.lastIndexOf("/"));

				return VFSURI.create(getUID(), tmp);
			}

			@Override
			public boolean isContainer(VFSURI uri) throws Exception, FileSystemException
			{
				// The root has no id and is always a folder; otherwise the last path segment is queried.
				if (uri.getPathSegmentCount() == 0)
					return true;
				// Only kind FOLDER, ignoring case, counts as a container here.
				de.brilaro.acd.client.data.File md = fileManager.getObjectMetadata(getSessionToken(),
						uri.getPathSegment(uri.getPathSegmentCount() - 1));
				if (md.getKind().equalsIgnoreCase("FOLDER"))
					return true;

				return false;
			}

			@Override
			public boolean hasChild(VFSURI parentUri, String childName) throws Exception, FileSystemException
			{
				// Delegates to getChild, so every check costs one listing request.
				return getChild(parentUri, childName) != null;
			}

			@Override
			public VFSURI getChild(VFSURI parentUri, String childName) throws Exception, FileSystemException
			{
				final String pathLastSegment;
				// For the root the empty string is passed as folder id.
				if (parentUri.getPathSegmentCount() == 0)
					pathLastSegment = "";
				else
					pathLastSegment = parentUri.getPathSegment(parentUri.getPathSegmentCount() - 1);

				final String pathToParent = parentUri.getPathBeyondSegment(-1) + "/";

				FileList objlist = fileManager.getObjectList(getSessionToken(), pathLastSegment);

				if (objlist.getData() != null && objlist.getData().size() > 0)
					for (int i = 0, nMax = objlist.getData().size(); i < nMax; i++)
					{
						// Names are compared ignoring case and the first match wins; the returned
						// URI uses the child's id, not its name.
						if (objlist.getData().get(i).getName().equalsIgnoreCase(childName))
						{
							return VFSURI.create(getUID(), pathToParent + objlist.getData().get(i).getId().toString());
						}
					}

				return null;
			}
		};
	}

	@Override
	public VirtualDataObject wrap(final VFSURI uri) throws FileSystemException
	{
		VirtualDataObject result;
		try
		{
			result = (VirtualDataObject) GCD.submit("downloadstreamthread", new Callable<VirtualDataObject>()
			{
				@Override
				public VirtualDataObject call() throws Exception
				{
					// A null URI yields null rather than an error.
					if (uri == null)
					{
						Log.w(getClass(), "wrap: Uri is null");
						return null;
					}

					Log.w(getClass(), "wrap: Uri = " + uri.getURI() + " / getPathSegmentCount = " + uri.getPathSegmentCount());
					// The last segment is the server id used for the metadata lookup.
					String path = uri.getPathSegmentCount() < 1 ? "" : uri.getPathSegment(uri.getPathSegmentCount() - 1);

					String displayName = null;
					de.brilaro.acd.client.data.File mdResult;

					// root has no id
					try
					{
						if (uri.getPathSegmentCount() > 0)
						{
							Log.w(getClass(), "wrap: Will get object metadata");
							mdResult = fileManager.getObjectMetadata(getSessionToken(), path);
							displayName = mdResult.getName();

							// there are some files without content properties, create fake content properties for those
							if (mdResult.getContentProperties() == null)
								mdResult.setContentProperties(new ContentProperties(1L, "", 0L, "", "", null));
						}
						else
						{
							Log.w(getClass(), "wrap: Will not get object metadata, is file root");
							// The root gets a placeholder folder with an empty name and
							// placeholder content properties, because the VDOACD constructor reads
							// the kind and content properties.
							mdResult = new de.brilaro.acd.client.data.File();
							mdResult.setName("");
							mdResult.setKind("FOLDER");
							mdResult.setContentProperties(new ContentProperties(1L, "", 0L, "", "", null));

							displayName = "/";
						}

						return new VDOACD(VFSACD.this, cacheFolder, uri, mdResult, displayName);
					}
					catch (Exception e)
					{
						throw new FileSystemException(e);
					}
				}
			}).get();

			return result;
		}
		catch (Exception e1)
		{
			// Failures inside the worker reach this point through get() and are wrapped once more
			// as FileSystemException.
			throw new FileSystemException(e1);
		}
	}

	protected String getSessionToken()
	{
		Log.w(getClass(), "request new token");
		// A token is requested on every call; whether one is reused is up to the provider.
		return mAuth.getToken();
	}

	protected String getRootFileId()
	{
		return fileRootId;
	}

	/**
	 * Helper interface to provide the API manager with a valid session token
	 */
	public interface AuthProvider
	{
		/**
		 * Called on every server request made through getSessionToken().
		 */
		String getToken();
	}

}
