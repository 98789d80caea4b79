/*
 * Holds the objects the UI states share and builds each lazily on first request. They depend on
 * each other in a chain: the adapter image container needs the thumbnail engine, and the engine
 * needs the image file provider. The first call to any getter therefore creates whatever it
 * depends on. init only creates the start state, and destroy releases the engine if one was built.
 */
package de.brilaro.athentech.perfectlyclear.ui;

import de.brilaro.athentech.perfectlyclear.ActivityPerfectlyClear;
import de.brilaro.athentech.perfectlyclear.customization.Customization;
import de.brilaro.athentech.perfectlyclear.graphics.thumbnails.generators.FullScreenViewThumbnail;
import de.brilaro.athentech.perfectlyclear.graphics.thumbnails.generators.LowResFullScreenViewThumbnail;
import de.brilaro.athentech.perfectlyclear.graphics.thumbnails.generators.PicViewThumbnail;
import de.brilaro.athentech.perfectlyclear.graphics.thumbnails.generators.SourceViewThumbnail;
import de.brilaro.athentech.perfectlyclear.ui.models.AdapterImageContainer;
import de.brilaro.athentech.perfectlyclear.ui.uistates.UIS_Start;
import de.brilaro.lib.io.nfs.PersistenceConnection;
import de.brilaro.lib.ui.states.SwitchingException;
import de.brilaro.lib.utils.thumbnails.BitmapGenerator;
import de.brilaro.lib.utils.thumbnails.ImageVolumeStoreSizeCalculator;
import de.brilaro.lib.utils.thumbnails.ThumbnailEngine;
import de.brilaro.lib.utils.thumbnails.WDYThumbnailExecutionEngine;
import de.brilaro.lib.utils.thumbnails.vfs.IVirtualImageFileProvider;
import de.brilaro.lib.utils.thumbnails.vfs.IgnoreDefaultFiles;
import de.brilaro.lib.utils.thumbnails.vfs.IgnoreDefaultFolders;
import de.brilaro.lib.utils.thumbnails.vfs.IgnoreWDYAppFolder;
import de.brilaro.lib.utils.thumbnails.vfs.VirtualImageFileProvider;
import de.brilaro.lib.utils.thumbnails.vfs.VirtualOthersFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The content of the app's activity. It starts with the start screen and holds what the states
 * share: the photos of the device, the thumbnail engine and the list of images being worked on.
 */
public class UIController extends de.brilaro.lib.ui.UIController<Customization, ActivityPerfectlyClear> {

	private IVirtualImageFileProvider mImageFileProvider;
	private WDYThumbnailExecutionEngine mThumbnailExecEngine;
	private AdapterImageContainer mAdapterImageContainer;

	public UIController(ActivityPerfectlyClear context, PersistenceConnection transientConnection,
			PersistenceConnection persistentConnection) {
		super(context, transientConnection, persistentConnection);
	}

	@Override
	protected void init(ActivityPerfectlyClear context) throws SwitchingException {
		// The state is created without keeping a reference here; the string is the reason passed
		// to it.
		new UIS_Start(this, "application has been started");
	}

	/**
	 * The photos of the device, grouped into virtual directories; the first call starts loading
	 * them.
	 */
	public IVirtualImageFileProvider getImageFileProvider() {
		if (mImageFileProvider == null) {
			VirtualImageFileProvider provider = new VirtualImageFileProvider(getActivity().getWDYApplication());
			provider.addVIFIgnoreRuleForFiles(new IgnoreDefaultFiles());
			provider.addVIFIgnoreRuleForFolder(new IgnoreDefaultFolders());
			provider.addVIFIgnoreRuleForFolder(new IgnoreWDYAppFolder(getActivity().getWDYApplication()));
			provider.addVIFDirectoryRule(new VirtualOthersFolder("other"));
			// All ignore and directory rules are added before reloadImages, so the first load
			// already applies them.
			mImageFileProvider = provider;
			mImageFileProvider.reloadImages(false);
		}
		return mImageFileProvider;
	}

	public WDYThumbnailExecutionEngine getThumbnailExecEngine() {
		if (mThumbnailExecEngine == null) {
			// Thumbnails are cached in a "thumbnails" subfolder of the app's external cache
			// directory; mkdirs does nothing when the folder already exists.
			File folder = new File(getActivity().getWDYApplication().getExternalDirectoryCache(), "thumbnails");
			folder.mkdirs();

			ThumbnailEngine.ThumbnailEngineParams params = new ThumbnailEngine.ThumbnailEngineParams();
			// The engine reads from the same provider, so asking for the engine first also creates
			// the provider and starts loading the photos.
			params.virtualImageFileProvider = getImageFileProvider();
			params.imageVolumeStoreConfiguration = new ImageVolumeStoreSizeCalculator.IVSConfiguration();
			params.imageVolumeStoreConfiguration.destinationFolder = folder.getAbsolutePath();
			// Thumbnails that fail to generate show this platform drawable instead.
			params.failedThumbnailImageResID = android.R.drawable.ic_menu_report_image;

			List<BitmapGenerator> generators = new ArrayList<BitmapGenerator>();
			generators.add(new SourceViewThumbnail(getContext()));
			generators.add(new PicViewThumbnail(getContext()));
			generators.add(new FullScreenViewThumbnail(getContext()));
			generators.add(new LowResFullScreenViewThumbnail(getContext()));
			mThumbnailExecEngine = new ThumbnailEngine(getContext(), params, generators);
		}
		return mThumbnailExecEngine;
	}

	/**
	 * The images the user works on, shown in the image bar.
	 */
	public AdapterImageContainer getAdapterImageContainer() {
		if (mAdapterImageContainer == null) {
			mAdapterImageContainer = new AdapterImageContainer(getContext(), getThumbnailExecEngine());
		}
		return mAdapterImageContainer;
	}

	public void createNewAndDeleteOldAdapterImageContainer() {
		// The old container's observers are detached and its items cleared before it is replaced,
		// so views still bound to it stop receiving updates. Anyone holding the old reference is
		// left with an empty object. The new container shares the existing engine.
		if (mAdapterImageContainer != null) {
			mAdapterImageContainer.unregisterAllDataSerObserver();
			mAdapterImageContainer.clear();
		}
		mAdapterImageContainer = new AdapterImageContainer(getContext(), getThumbnailExecEngine());
	}

	@Override
	public void destroy() {
		super.destroy();
		// The null check avoids building an engine only to destroy it; the provider and the
		// container are not released here.
		if (mThumbnailExecEngine != null) {
			mThumbnailExecEngine.destroy();
		}
	}
}
