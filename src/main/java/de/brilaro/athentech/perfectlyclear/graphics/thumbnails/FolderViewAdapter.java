package de.brilaro.athentech.perfectlyclear.graphics.thumbnails;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.lib.utils.Log;
import de.brilaro.lib.utils.thumbnails.MediaStoreImageInfo;
import de.brilaro.lib.utils.thumbnails.WDYThumbnailExecutionEngine;
import de.brilaro.lib.utils.thumbnails.vfs.IVirtualImageFileProvider;
import de.brilaro.lib.utils.thumbnails.vfs.VirtualImageFileProvider;
import de.brilaro.lib.widget.BaseAdapter;
import de.brilaro.lib.widget.helper.ComponentTooltipInfo;

import java.util.List;

/**
 * Builds one FolderView per directory of the provider; updateList must be called before the list
 * asks for its count.
 */
public class FolderViewAdapter extends BaseAdapter {
	
	/** thumbnail type  we are using */
	static private final Bitmap.Config THUMBNAIL_TYPE = Bitmap.Config.ARGB_4444;
	
	/** the maxmimum size of one entry */
    private final int THUMBNAIL_SIZE ;

	private IVirtualImageFileProvider m_sfp;

	private Context m_context;

	private WDYThumbnailExecutionEngine m_execEngine;
	
	public FolderViewAdapter(WDYThumbnailExecutionEngine engine, Context context) {
		m_context = context;

		m_execEngine = engine;
		
		// Thumbnails are square, using the size of the type-1 generator, the same type
		// obtainThumbnail requests.
		THUMBNAIL_SIZE = m_execEngine.getGeneratorByType( 1 ).getQuadraticThumbnailSize();
	}

	@Override
	public int getCount() {
		return m_sfp.dirSize();
	}

	@Override
	public VirtualImageFileProvider.VirtualDirectory getItem(int arg0) {
		return m_sfp.getDir(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}
	
	public final void updateList(IVirtualImageFileProvider picPool) {
		m_sfp = picPool;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// check for any viable convert view
		FolderView sv = (FolderView) convertView;
		if ( sv == null ) {
			sv = new FolderView(m_context, THUMBNAIL_SIZE, THUMBNAIL_SIZE, THUMBNAIL_TYPE);
			// A new view has id -1, which never equals a position, so it is always filled below.
			Log.d(getClass(), "oh no: a new folderview is born");
			sv.setId(-1);
		}

		// get dir
		final VirtualImageFileProvider.VirtualDirectory dir = m_sfp.getDir(position); 

		if (dir != null) {
			
			// this view already shows that folder
			if (sv.getId() == position && sv.getTag() == dir) {
				// A reused view that already shows this position keeps its bitmaps and skips
				// reloading. This relies on the id matching the position and the tag matching the
				// folder that filled it; a reload of the file list makes new folder objects.
				return sv;
			}

			// get all important images
			final List<MediaStoreImageInfo> images = dir.getImages();
			final int count = Math.min(images.size(), FolderView.MAX_THUMBNAILS);
			
			// prepare
			sv.setThumbnailCount(count);
			sv.setSourceNameAndChilds( dir.name, images.size());
			
			// and get bitmaps
			final RotatedThumbnail[] thumbnails = sv.getThumbnails(); 
			// Reverses the order: the first image goes into the last slot, which onDraw paints
			// last, so it ends up on top.
			for (int i = 0, ii = count - 1; i < count; i++, ii--) {
				obtainThumbnail( thumbnails[ii], images.get(i).getFilename() );
			}
			
			// we have already this thumbnails
			sv.setId(position);
			sv.setTag(dir);
			
			Log.d(getClass(), "oh no: folderview [" + position + "] needs images again");
		}
		
		// create the tooltip info if needed
		if ( sv.getTooltipInfo() == null ) {
			sv.setTooltipInfo( new ComponentTooltipInfo( -1 ) );
		}

		return sv;
	}

	/**
	 * integrated thumbnail loading from the execution engine
	 * 
	 * @param tn - the thumbnail to fill
	 * @param id - the image to load
	 * @return always false
	 */
	private boolean obtainThumbnail(RotatedThumbnail tn, String id) {
		boolean success = false;

        // Cancels any pending load for this slot first, so a recycled view does not receive an
        // image meant for its old folder.
        m_execEngine.cancelPendingProcess( tn );
        tn.getImageLookup().setImageType(1);
        tn.getImageLookup().setId(id);
        m_execEngine.loadImage( tn, false, false );

		return success;
	}
	
	@Override
	public void unregisterDataSetObserver( DataSetObserver observer ) {
		super.unregisterDataSetObserver( observer );

		// cancel every pending load of the underlying thumbnail engine
		m_execEngine.cancelAllPendingProcesses();
	}

	@Override
	public View getViewInThread( int position, View convertView, ViewGroup parent ) {
		// same as getView
		return getView( position, convertView, parent );
	}

	@Override
	public int getItemViewType( int position ) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean isItemExpandable( int position ) {
		return false;
	}

	@Override
	public boolean expandContractItem( int position ) {
		return false;
	}
}
