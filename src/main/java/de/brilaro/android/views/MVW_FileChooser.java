/*
 * A vertical layout for browsing directories and picking a folder or a file. It shows a header
 * with the current path, a grid of entries fed by the inner adapter, and a bar with cancel and
 * select buttons; callers attach their own listeners to these buttons through the getters.
 * changeDir rebuilds the entry list (a ".." link, subdirectories and, in file mode, matching
 * files), sorts it and hands it to the adapter. Grid clicks lead back to changeDir for directories
 * or to pressFile for files, and mCurrentPath, mCurrentFile and mViewSelected hold the state they
 * share.
 */
package de.brilaro.android.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.widgets.MVW_GridVertFixedSize;
import de.brilaro.android.views.filepicker.IconFactory;
import de.brilaro.core.io.UtilFile;
import de.brilaro.core.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MVW_FileChooser extends LinearLayout {

	/**
	 * Values for mMode, which starts at MODE_DIR: in that mode only directories are listed, while
	 * MODE_FILE also lists files that pass the extension filter.
	 */
	public static final int MODE_DIR = 0;
	public static final int MODE_FILE = 1;

	private ViewIconTextFixedWidth mViewSelected;
	private MVW_GridVertFixedSize mViewGrid;
	private TextView mCurrentFolderView;
	private Button mChoose, mCancel;

	private int mMaxWidth = Integer.MAX_VALUE;
	private int mMaxHeight = Integer.MAX_VALUE;

	private File mCurrentPath;
	private File mCurrentFile;

	private Bitmap mBitmapIconFolderEnabled, mBitmapIconFolderPressed;
	private Bitmap mBitmapIconFileEnabled, mBitmapIconFilePressed;
	private int mColorPressedState = 0xff1a667e;
	/**
	 * mColorPressedState tints the pressed icons and pressed text; mTextColor is applied to the
	 * header and to item views when getView first creates them.
	 */
	private int mTextColor = 0xff000000;
	private DirAdapter mDirAdapter;
	private int mMaxFolderWidth;
	private static final int ID_CURRENTVIEW = 1;
	private static final int ID_FOLDERS = 2;
	private static final int ID_BUTTONS = 3;

	private boolean mShowHidden;

	private int mMode;
	private String mExtensionFile;

	/**
	 * Starts at the external storage root, but the list stays empty until changeDir runs, either
	 * here when initialPath is non-null or later through setChooseMode.
	 */
	public MVW_FileChooser(Context context, String initialPath) {
		super(context);
		mCurrentPath = Environment.getExternalStorageDirectory();
		setOrientation(LinearLayout.VERTICAL);
		int fixedWidth = UIProperties.dipToPix(100);

		// init the grid view
		mMaxFolderWidth = (int) ((float) fixedWidth * 0.75);
		mViewGrid = new MVW_GridVertFixedSize(context);
		mViewGrid.setDesiredSize(fixedWidth, fixedWidth);
		mViewGrid.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		mViewGrid.setChildrenClickable(true);
		mViewGrid.getClickedHandler().registerListner(new MCSHClicked.MCSHClickedListener() {

			@Override
			public void onClicked(int which) {
				// Clears the highlight kept on the previously chosen file so that only one file
				// stays marked.
				if (mViewSelected != null) {
					mViewSelected.setKeepPressed(false);
					mViewSelected.invalidate();
				}
				// The id of the last pressed view is used as the adapter position to find the
				// clicked File.
				File f = (File) mDirAdapter.getItem(mViewGrid.getLastPressedView().getId());
				if (f.isDirectory()) {
					changeDir(f);
				} else {
					pressFile(f);
				}

			}
		});

		// current path view
		mCurrentFolderView = new TextView(context);
		mCurrentFolderView.setSingleLine();
		mCurrentFolderView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		mCurrentFolderView.setTypeface(Typeface.DEFAULT_BOLD);
		LinearLayout.LayoutParams ll;

		{
			ll = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			ll.leftMargin = UIProperties.GetPadding();
			ll.rightMargin = UIProperties.GetPadding();
			addView(mCurrentFolderView, ll);
		}
		// add the grid
		{
			ll = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			ll.topMargin = UIProperties.GetMargin();
			addView(mViewGrid, ll);
		}

		// and a lower bar with a done and a cancel button
		{

			LinearLayout ll2 = new LinearLayout(context);
			ll2.setOrientation(LinearLayout.HORIZONTAL);
			ll2.setId(ID_BUTTONS);
			ll2.setGravity(Gravity.RIGHT);
			{
				// -2 is WRAP_CONTENT here, and the -1 used for the bar below is MATCH_PARENT.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
				params.rightMargin = UIProperties.dipToPix(8);

				int fixWidth = UIProperties.dipToPix(80);
				mCancel = new Button(context);
				mCancel.setText(R.string.view_dirchooser_cancel);
				mCancel.setMinWidth(fixWidth);
				ll2.addView(mCancel, params);
				mChoose = new Button(context);
				mChoose.setText(R.string.view_dirchooser_select);
				mChoose.setMinWidth(fixWidth);
				params = new LinearLayout.LayoutParams(-2, -2);

				ll2.addView(mChoose, params);
			}

			addView(ll2, new LinearLayout.LayoutParams(-1, -2));
		}

		mDirAdapter = new DirAdapter();
		mViewGrid.setAdapter(mDirAdapter);

		// The four icons are built once and shared by every grid cell; only the tint differs
		// between the enabled and pressed versions.
		int defaultIcon = R.drawable.ic_action_collection;
		mBitmapIconFolderEnabled = IconFactory.createIcon(context, UIProperties.dipToPix(60), 0xffffffff, defaultIcon);
		mBitmapIconFolderPressed = IconFactory.createIcon(context, UIProperties.dipToPix(60), mColorPressedState, defaultIcon);

		defaultIcon = R.drawable.ic_action_copy;
		mBitmapIconFileEnabled = IconFactory.createIcon(context, UIProperties.dipToPix(60), 0xffffffff, defaultIcon);
		mBitmapIconFilePressed = IconFactory.createIcon(context, UIProperties.dipToPix(60), mColorPressedState, defaultIcon);

		if (initialPath != null) {
			changeDir(new File(initialPath));
		}

	}

	/**
	 * Constructor with SDCARD path as default as inital path.
	 * 
	 * @param context
	 */
	public MVW_FileChooser(Context context) {
		this(context, null);
	}

	/**
	 * Changed the visibility of the buttons.
	 */
	public void setButtonsVisible(boolean visible) {
		// The buttons bar is the parent of the select button, as built in the constructor.
		LinearLayout ll = (LinearLayout) mChoose.getParent();
		// GONE takes the bar out of the layout so the grid can use its space, unlike INVISIBLE.
		if (visible)
			ll.setVisibility(View.VISIBLE);
		else
			ll.setVisibility(View.GONE);

	}

	/**
	 * A null extension in MODE_FILE lists every file; the current directory is reloaded so the new
	 * filter takes effect at once.
	 */
	public void setChooseMode(int mode, String extension) {
		mMode = mode;
		mExtensionFile = extension;
		changeDir(mCurrentPath);
	}

	public void setTextColor(int textColor) {
		mTextColor = textColor;
		mCurrentFolderView.setTextColor(textColor);
	}

	public File getCurrentPath() {
		return mCurrentPath;
	}

	public File getCurrentFile() {
		return mCurrentFile;
	}

	/**
	 * Holds the entries of the current directory and starts empty; item ids are simply positions.
	 */
	private class DirAdapter extends BaseAdapter {
		private List<File> mFiles;

		public DirAdapter() {
			mFiles = new ArrayList<File>(0);
		}

		public void update(List<File> items) {
			mFiles = items;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mFiles.size();
		}

		@Override
		public Object getItem(int position) {
			return mFiles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The cast assumes the grid only hands back views that this adapter created.
			ViewIconTextFixedWidthFileChoose v = (ViewIconTextFixedWidthFileChoose) convertView;

			File f = mFiles.get(position);

			if (v == null) {
				v = (new ViewIconTextFixedWidthFileChoose(getContext(), mBitmapIconFolderEnabled, mBitmapIconFolderPressed,
						mMaxFolderWidth, 2));
				Log.w(getClass(), "File: " + f.getName() + " eh um dir? " + f.isDirectory());
				v.setTextColor(mTextColor, mColorPressedState);
			}

			// The icons are set on every call because a recycled view may last have shown the
			// other kind of entry.
			if (f.isDirectory()) {
				v.setIconEnabled(mBitmapIconFolderEnabled);
				v.setIconPressed(mBitmapIconFolderPressed);
			} else {
				v.setIconEnabled(mBitmapIconFileEnabled);
				v.setIconPressed(mBitmapIconFilePressed);
			}

			v.setText(f.getName());
			return v;
		}
	}

	public void setMaxWidth(int maxWidth) {
		mMaxWidth = maxWidth;
	}

	public void setMaxHeight(int maxHeight) {
		mMaxHeight = maxHeight;
	}

	public Button getButtonCancel() {
		return mCancel;
	}

	public Button getButtonSelect() {
		return mChoose;
	}

	@SuppressLint("DefaultLocale")
	public void changeDir(File path) {
		// A ".." entry is resolved by hand: for /sdcard/music/.. the parent is /sdcard/music, and
		// that folder's parent, /sdcard, becomes the new path.
		if (path.getName().equals("..")) {
			if (!path.getParentFile().equals("/")) {
				path = path.getParentFile().getParentFile();
			}
		}
		mCurrentPath = path;
		mCurrentFolderView.setText(path.getAbsolutePath());
		final ArrayList<File> files = new ArrayList<File>();

		// ".." is offered only when a parent exists and is readable, so the root gets no link
		// upward.
		if (path.getParentFile() != null) {
			if (path.getParentFile().canRead()) {
				files.add(new File(path, ".."));
			}
		}
		// listFiles returns null for an unreadable path or a non-directory; the list then holds at
		// most "..".
		File[] filesArr = path.listFiles();
		if (filesArr != null) {
			for (File f : filesArr) {
				// Directories always pass; files pass only in MODE_FILE and, when an extension is
				// set, only if UtilFile.getExt matches it exactly through a case-sensitive equals.
				if (f.isDirectory() || (mMode == MODE_FILE && (mExtensionFile == null || mExtensionFile != null && UtilFile.getExt(f.getName()).equals(mExtensionFile)))) {
					// Hidden entries are dropped unless mShowHidden is set; ".." was added before
					// this loop and is not affected.
					if (mShowHidden || !f.isHidden())
						files.add(f);
				}
			}
		}

		// Sorts by lower-cased name, and returns -1 whenever the left name is "..", which puts the
		// up link ahead of the entry it is compared with.
		Collections.sort(files, new Comparator<File>() {

			@Override
			public int compare(File lhs, File rhs) {
				if (lhs.getName().equals("..")) {
					return -1;
				}
				return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
			}
		});

		mDirAdapter.update(files);

	}

	/**
	 * Click on a file, change the info in the textView and set the pressing state as selected.
	 */
	private void pressFile(File file) {
		// The header shows the file's path until the next changeDir shows a folder again;
		// mCurrentFile is not cleared by changeDir.
		mCurrentFolderView.setText(file.getAbsolutePath());
		mCurrentFile = file;
		// Keeps the tapped cell highlighted until the next grid click clears it in the listener
		// above.
		mViewSelected = (ViewIconTextFixedWidth) mViewGrid.getPressedView();
		if (mViewSelected != null)
			mViewSelected.setKeepPressed(true);
	}

	/**
	 * Adds setters so that a recycled cell can switch between the folder and file icons by writing
	 * the inherited mIconEnabled and mIconPressed fields.
	 */
	class ViewIconTextFixedWidthFileChoose extends ViewIconTextFixedWidth {

		public ViewIconTextFixedWidthFileChoose(Context context, Bitmap iconEnabled, Bitmap iconPressed, int maxWidth, int maxLines) {
			super(context, iconEnabled, iconPressed, maxWidth, maxLines);

		}

		public void setIconEnabled(Bitmap iconEnabled) {
			mIconEnabled = iconEnabled;
		}

		public void setIconPressed(Bitmap iconPressed) {
			mIconPressed = iconPressed;
		}

	}
}
