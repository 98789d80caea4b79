package de.brilaro.athentech.perfectlyclear.graphics.thumbnails;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.athentech.perfectlyclear.RWrapper;
import de.brilaro.lib.utils.LogFactory;
import de.brilaro.lib.utils.image.ManagedBitmap;
import de.brilaro.lib.utils.image.WDYBitmapFactory;
import de.brilaro.lib.utils.thumbnails.ImageLookup;
import de.brilaro.lib.utils.thumbnails.MediaStoreImageInfo;
import de.brilaro.lib.utils.thumbnails.WDYThumbnailExecutionEngine;
import de.brilaro.lib.widget.BaseAdapter;
import de.brilaro.lib.widget.ListAdapterItemSizes;
import de.brilaro.lib.widget.helper.ComponentTooltipInfo;

/**
 * This adapter creates thumbnail-views which can be added to an
 * {@link AdapterLayout} or sth similar. This adapter also controls the loading
 * of thumbnails by using a {@link WDYThumbnailExecutionEngine}.
 */
public abstract class ThumbnailViewAdapter extends BaseAdapter implements
		ListAdapterItemSizes {

	/** The type of the used thumbnails, if no type specified in constructor */
	protected static final Bitmap.Config THUMBNAIL_TYPE = Bitmap.Config.ARGB_8888;

	private static int howManyViewsCreated = 0;

	private ImageLookup m_il = new ImageLookup();

	private Context m_context;

	private WDYThumbnailExecutionEngine m_execEngine;

	private ManagedBitmap mLoadingBG;

	/** The size of the thumbnails */
	protected final int THUMBNAIL_SIZE;

	/**
	 * Creats a new {@link ThumbnailViewAdapter}
	 * 
	 * @param con
	 *            The actual {@link Context}
	 * @param execEngine
	 *            The exec engine for thumbhails
	 */
	public ThumbnailViewAdapter(Context con,
			WDYThumbnailExecutionEngine execEngine) {

		m_context = con;
		m_execEngine = execEngine;

		// Type 2 is the image type used for every lookup in this adapter, and the quadratic size
		// of that generator is the default thumbnail edge.
		THUMBNAIL_SIZE = m_execEngine.getGeneratorByType(
				2).getQuadraticThumbnailSize();

		WDYBitmapFactory bitmapFactory = WDYBitmapFactory.getBitmapFactory();
		// One loading bitmap is decoded for the adapter and shared by every view it creates.
		mLoadingBG = bitmapFactory.decodeResource(con.getResources(), RWrapper.drawable.loading, "ThumbnailView.s_bLoadingBG");
	}

	/** {@inheritDoc} */
	@Override
	public abstract MediaStoreImageInfo getItem(int position);

	/** Returns the height of a {@link ThumbnailView} */
	@Override
	public final int getHeight(int position) {

		MediaStoreImageInfo pic = getItem(position);

		// The shared lookup is reused on every call, so getHeight is not safe to call from two
		// threads at once.
		m_il.setImageType(2);
		m_il.setId(pic.getFilename());

		int h = m_execEngine.loadHeight(m_il);

		if (h <= 0)
			h = THUMBNAIL_SIZE;

		return h;
	}

	/**
	 * Returns the width of a {@link ThumbnailView}. Currently this method
	 * produces a view that fills the wirth of the {@link ListView} or
	 * {@link AdapterView} that has called this method.
	 */
	@Override
	public final int getWidth(int position) {
		return ViewGroup.LayoutParams.MATCH_PARENT;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {

		ThumbnailView tv;

		if (convertView == null) {
			LogFactory.getRootLogger().w(getClass(),
					"ooooh noooo, a new view has been born: "
							+ (++howManyViewsCreated) + " Position: "
							+ position);

			int h = getHeight(position);
			// The height is fixed only when the view is created. A recycled view keeps its
			// thumbnail height until a load callback posts a layout request.
			tv = new ThumbnailView(m_context, mLoadingBG, THUMBNAIL_SIZE,
					THUMBNAIL_SIZE, h, THUMBNAIL_TYPE);
		} else {
			tv = (ThumbnailView) convertView;
		}

		// A reused view must show the placeholder again before it is bound to a new item.
		tv.turnOff();

		// Pending work for this thumbnail is cancelled first, so a recycled view cannot receive
		// the image of its previous item.
		obtainThumbnail(tv.getThumbnail(), getItem(position).getFilename());
		updateMetaData(tv);
		if (tv.getTooltipInfo() == null) {
			tv.setTooltipInfo(new ComponentTooltipInfo(-1));
		}
		return tv;
	}

	/**
	 * Sames like {@link #getView(int, View, ViewGroup)}, but this method
	 * <strong>schedules</strong> the thumbnail process and does not wait for
	 * it's response.
	 */
	@Override
	public View getViewInThread(int position, View convertView,
			ViewGroup parent) {
		ThumbnailView tv;

		if (convertView == null) {
			LogFactory.getRootLogger().w(getClass(),
					"ooooh noooo, a new view has been born: "
							+ (++howManyViewsCreated) + " Position: "
							+ position);

			tv = new ThumbnailView(m_context, mLoadingBG, THUMBNAIL_SIZE,
					THUMBNAIL_SIZE, getHeight(position), THUMBNAIL_TYPE);
		} else {
			tv = (ThumbnailView) convertView;
		}

		tv.turnOff();

		obtainThumbnailThread(tv.getThumbnail(), getItem(position)
				.getFilename());
		updateMetaData(tv);

		return tv;
	}

	/**
	 * Starts the obtaining process of the thumbnail in a thread for
	 * multiprocessing. It STARTS a process in internal processing of
	 * {@link WDYThumbnailExecutionEngine}
	 * 
	 * @param tn
	 *            The rotated thumbnail instance
	 * @param id
	 *            The id of this thumbnail based on the context of the
	 *            MediaStore
	 * */
	private boolean obtainThumbnailThread(RotatedThumbnail tn, String id) {

		/* first, we must get our image lookup */
		ImageLookup il = tn.getImageLookup();

		/* then we must delete all cache thread and data processes with this tn */
		m_execEngine.cancelPendingProcess(tn);
		// The async-cache work is cancelled as well, because the threaded path queues work of that
		// kind.
		m_execEngine.cancelPendingAsyncCacheProcess(tn);

		/* then we must set the image type */
		il.setImageType(2);
		il.setId(id);

		// This schedules the load and returns without waiting. The view is updated later through
		// loadingThumbnailFinished.
		boolean success = m_execEngine.loadImage(tn, true, true);

		return success;
	}

	/**
	 * Creates the thumbnail of an instance of {@link RotatedThumbnail} and all
	 * needed process
	 * 
	 * @param tn
	 *            The rotated thumbnail instance
	 * @param id
	 *            The id of this thumbnail based on the context of the
	 *            MediaStore
	 * */
	private boolean obtainThumbnail(RotatedThumbnail tn, String id) {

		/* first, we must delete all pending data processes with this tn */
		m_execEngine.cancelPendingProcess(tn);
		m_execEngine.cancelPendingAsyncCacheProcess(tn);

		/* then we must set the image type */
		tn.getImageLookup().setImageType(2);
		tn.getImageLookup().setId(id);

		/*
		 * then we must ask the internal image storage if this imaglookup is
		 * already presetn
		 */
		boolean in_cache = m_execEngine.loadImage(tn, false, true);

		return in_cache;
	}
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		super.unregisterDataSetObserver(observer);
		// When an observer detaches, all queued engine work is dropped, including work for views
		// that are still shown.
		m_execEngine.cancelAllPendingAsyncCacheProcesses();
		m_execEngine.cancelAllPendingProcesses();
	}

	/** Hook for updating the meta data of a view; currently does nothing */
	private void updateMetaData(ThumbnailView tv) {
	}

	/* *********************************************************************** */
	/* ****** METHODS FROM LISTADAPTERITEMSIZES INTERFACE ***************** */
	/* *********************************************************************** */

	/** {@inheritDoc} */
	@Override
	public int getItemViewType(int position) {
		// All views share one type and are cast to ThumbnailView on reuse, so no other view kind
		// may be handed back as convertView.
		return 0;
	}

	/** {@inheritDoc} */
	@Override
	public int getViewTypeCount() {
		return 1;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isItemExpandable(int position) {
		return false;
	}
	
	@Override
	public boolean expandContractItem(int position) {
		return false;
	}
}
