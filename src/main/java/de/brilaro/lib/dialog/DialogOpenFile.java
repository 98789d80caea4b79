package de.brilaro.lib.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;

import de.brilaro.lib.RWrapper;
import de.brilaro.lib.utils.Log;
import de.brilaro.lib.widget.Gallery;

import java.io.File;
import java.io.FilenameFilter;

/**
 * 
 * Simple dialog for browsing the external storage and choosing a file.
 * 
 */
public class DialogOpenFile extends DialogSpeechBalloon {
	private Gallery mGallery;

	/**
	 * Starts at the external storage root; the directory is created on each listing if missing.
	 */
	private File m_path = new File(Environment.getExternalStorageDirectory() + "//");
	private String[] m_fileList;
	private String[] m_fileFilter = new String[] {};
	private OnFileChoosenListener m_fileChoosenListener = null;
	private File m_choosenFile = null;

	/**
	 * Creates a new dialog for the given target with a custom configuration. You can optionally use one of the
	 * pre-defined configs.
	 * 
	 * @param context
	 * @param targetView
	 * @param config
	 * @param filter
	 *            list of files to see. Use null or none for all
	 */
	public DialogOpenFile(Context context, View targetView, DialogSpeechBallonConfig config, String... filter) {
		super(context, targetView, config);
		// A null or empty filter shows every entry.
		m_fileFilter = filter;
		init(context);
	}

	/**
	 * Creates a new dialog for the given target.
	 * 
	 * @param context
	 * @param targetView
	 */
	public DialogOpenFile(Context context, View targetView, String... filter) {
		super(context, targetView);
		m_fileFilter = filter;
		init(context);
	}

	/**
	 * Creates a new dialog for the given target coordinates
	 * 
	 * @param context
	 * @param target
	 */
	public DialogOpenFile(Context context, Rect target, String... filter) {
		super(context, target);
		m_fileFilter = filter;
		init(context);
	}

	/**
	 * Creates a standalone dialog without any bindings to views
	 * 
	 * @param context
	 */
	public DialogOpenFile(Context context, String... filter) {
		super(context);
		m_fileFilter = filter;
		init(context);
	}

	private void init(Context context) {
		// mGallery must already be set by createContent, which has to run inside the super
		// constructor for this to work.
		loadFileList();
		final ArrayAdapter<String> fileList = new ArrayAdapter<String>(context, RWrapper.layout.ofd_entry, m_fileList);
		mGallery.setAdapter(fileList);
	}

	public void setOnFileChoosenListener(OnFileChoosenListener l) {
		m_fileChoosenListener = l;
	}

	public File getChoosenFile() {
		return m_choosenFile;
	}

	private boolean isRoot() {
		if (m_path.getParentFile() == null)
			return true;
		else
			return false;
	}

	private void loadFileList() {
		try {
			m_path.mkdirs();
		} catch (SecurityException e) {
			Log.e(DialogOpenFile.class, e, "unable to write on the sd card " + e.toString());
		}
		if (m_path.exists()) {
			FilenameFilter filter = new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename) {
					boolean res = true;
					if (m_fileFilter != null && m_fileFilter.length > 0) {
						File sel = new File(dir, filename);

						// Matching is a substring test, so "jpg" also matches "a.jpg.txt".
						for (int i = 0; i < m_fileFilter.length; i++) {
							if (filename.contains(m_fileFilter[i]))
								return true;
						}
						// directories are always shown so the user can navigate
						return sel.isDirectory();
					}
					return res;
				}
			};
			// Below the root a "../." entry is prepended at index 0, which the click handler
			// treats as going up.
			if (!isRoot()) {
				// list() returns null on an I/O error; that is treated as an empty directory.
				String[] list = m_path.list(filter);
				if (list == null)
					list = new String[0];
				m_fileList = new String[list.length + 1];
				m_fileList[0] = "../.";
				for (int i = 0; i < list.length; i++) {
					m_fileList[i + 1] = list[i];
				}
			} else {
				m_fileList = m_path.list(filter);
				if (m_fileList == null)
					m_fileList = new String[0];
			}
		} else {
			m_fileList = new String[0];
		}
	}

	@Override
	public View createContent(Context context) {
		mGallery = new Gallery(context);
		mGallery.setIgnoreClickable(true);
		mGallery.setBackgroundColor(Color.TRANSPARENT);

		mGallery.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.d(DialogOpenFile.class, "selected: " + m_fileList[position]);
				// the "../." entry only exists below the root
				if (position == 0 && isRoot() == false) {
					m_path = m_path.getParentFile();
				} else {
					// Any non-directory pick, including a path that does not exist, is reported as
					// the chosen file and closes the dialog.
					m_path = new File(m_path.getAbsolutePath() + "//" + m_fileList[position]);
					if (m_path.isDirectory() == false) {
						m_choosenFile = m_path;
						if (m_fileChoosenListener != null)
							m_fileChoosenListener.onFileChoosen(m_path);
						dismiss();
						return;
					}
				}
				// After changing directory the list is reloaded and a new adapter replaces the old
				// one.
				loadFileList();
				final ArrayAdapter<String> fileList = new ArrayAdapter<String>(context, RWrapper.layout.ofd_entry,
						m_fileList);
				mGallery.setAdapter(fileList);
			}
		});
		return mGallery;
	}

	public interface OnFileChoosenListener {
		public void onFileChoosen(File f);
	}

}
