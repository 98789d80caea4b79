/*
 * Builds the list of picture sources shown in the file picker. Each Source class is instantiated
 * once, and its name and icon resources become a SourceViewModel with an enabled and a pressed
 * icon. getView turns those models into fixed-width icon-and-text item views, all of one view
 * type, 100 dp wide and as high as the constructor's height. setSources is private and only called
 * from the constructor, so the list is fixed once the adapter is built.
 */
package de.brilaro.android.views.filepicker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;


import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.model.IAdapterFixedViewSize;
import de.brilaro.android.core.ui.mvw.model.MVAbsAdapter;
import de.brilaro.android.views.ViewIconTextFixedWidth;
import de.brilaro.core.log.Log;

import java.util.ArrayList;

public class AdapterSources extends MVAbsAdapter implements IAdapterFixedViewSize {

	/**
	 * Counts item views created by every instance of this adapter; it is used only for the trace
	 * log in getView.
	 */
	private static int mViewsCreated = 0;

	/**
	 * Holds the display data for one source; the two-argument constructor uses the same bitmap for
	 * the enabled and the pressed state.
	 */
	public class SourceViewModel {
		final String mName;
		final Bitmap mIconEnabled;
		final Bitmap mIconPressed;

		public SourceViewModel(String name, Bitmap iconEnabled) {
			mName = name;
			mIconEnabled = iconEnabled;
			mIconPressed = iconEnabled;
		}

		public SourceViewModel(String name, Bitmap iconEnabled, Bitmap iconPressed) {
			mName = name;
			mIconEnabled = iconEnabled;
			mIconPressed = iconPressed;
		}

		public String getName() {
			return mName;
		}

		public Bitmap getIconEnabled() {
			return mIconEnabled;
		}

		public Bitmap getIconPressed() {
			return mIconPressed;
		}
	}

	public final static int SOURCE_TYPE_ALBUMS = 0;
	public final static int SOURCE_TYPE_CAMERA_ROLL = 1;
	public final static int SOURCE_TYPE_EXPLORER = 2;
	public final static int SOURCE_TYPE_CAMERA = 3;

	private final int mViewHeight;
	private final int mViewWidth;
	private final int mMaxTextWidth;
	private Context mContext;
	private int mTextColor = Color.BLACK;
	private int mTextColorPressed = Color.RED;

	private ArrayList<SourceViewModel> mSources;

	/**
	 * textcolorpressed sets the pressed text colour and is also passed to the pressed icons; the
	 * normal text colour stays black until setTextColor is called.
	 */
	public AdapterSources(Context context, int height, int textcolorpressed, ArrayList<Class<? extends Source<?>>> sources) {
		mContext = context;
		mViewHeight = height;
		mTextColorPressed = textcolorpressed;
		mViewWidth = UIProperties.dipToPix(100);
		mMaxTextWidth = UIProperties.dipToPix(80);
		setSources(sources, textcolorpressed);
	}

	/**
	 * Each class is created through newInstance, so it needs a reachable no-argument constructor.
	 * A class that throws InstantiationException or IllegalAccessException is printed and skipped,
	 * so the sources after it move up one position. Icons are 50 dp, built once with white and
	 * once with the pressed colour.
	 */
	private void setSources(ArrayList<Class<? extends Source<?>>> sources, int textcolorpressed) {
		if (mSources == null) {
			mSources = new ArrayList<SourceViewModel>();
		}
		mSources.clear();

		Resources res = mContext.getResources();
		int bmp_size = UIProperties.dipToPix(50);

		int count = sources.size();
		for (int i = 0; i < count; i++) {
			try {
				Source<?> source = sources.get(i).newInstance();
				mSources.add(new SourceViewModel(res.getString(source.getResIdName()), IconFactory.createIcon(mContext, bmp_size, Color.WHITE, source.getResIdIcon()), IconFactory.createIcon(mContext, bmp_size, textcolorpressed, source.getResIdIcon())));
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public View getViewInThread(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent);
	}

	public int getCount() {
		return mSources.size();
	}

	/**
	 * Returns the SourceViewModel; an out-of-range position throws from ArrayList.get.
	 */
	public Object getItem(int position) {
		return mSources.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewIconTextFixedWidth item = null;
		// Icons, colours and width are set only when a view is created. A view is reused only for
		// the source it was built for, so its icons always match the position.
		if (convertView == null || convertView.getTag() != mSources.get(position)) {
			Log.t(getClass(), "ooooh noooo II, a new view has been born: " + ++mViewsCreated + " Position: " + position);
			SourceViewModel src = mSources.get(position);
			item = new ViewIconTextFixedWidth(mContext, src.getIconEnabled(), src.getIconPressed(), mMaxTextWidth, 2);
			item.setTag(src);
			item.setTextColor(mTextColor, mTextColorPressed);
			item.setMinimumWidth(mViewWidth);

		} else {
			item = (ViewIconTextFixedWidth) convertView;
		}
		// Only the text is refreshed on every call, for both new and reused views.
		item.setText(mSources.get(position).getName());
		return item;
	}

	public int getViewWidth() {
		return mViewWidth;
	}

	public int getViewHeight() {
		return mViewHeight;
	}

	/**
	 * Only item views created after this call use the new colour; reused views keep the one they
	 * were built with.
	 */
	public void setTextColor(int textcolor) {
		mTextColor = textcolor;
	}

	public int getViewTypeCount() {
		return 1;
	}

	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public boolean isItemExpandable(int position) {
		return false;
	}

	@Override
	public boolean expandContractItem(final int position) {
		return false;
	}

}
