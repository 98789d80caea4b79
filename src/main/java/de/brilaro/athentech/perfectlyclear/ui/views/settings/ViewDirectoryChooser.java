/*
 * Shows a browsable grid of folders under a caption panel that displays the current path, with
 * Cancel and Select buttons at the bottom. The constructor starts at external storage, and each
 * tap on a grid cell goes through changeDir. changeDir rebuilds the sorted list of subdirectories
 * and hands it to DirAdapter, which binds each File to a ViewFolder cell. mCurrentPath is the
 * state shared by these steps and is what getCurrentPath reports. onMeasure hides the path panel
 * when space is short and clamps the size to the optional maximums.
 */
package de.brilaro.athentech.perfectlyclear.ui.views.settings;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.brilaro.athentech.perfectlyclear.R;
import de.brilaro.athentech.perfectlyclear.RWrapper;
import de.brilaro.athentech.perfectlyclear.ui.views.benchmark.BevelPanelView;
import de.brilaro.lib.utils.Android;
import de.brilaro.lib.utils.Log;
import de.brilaro.lib.widget.Gallery;
import de.brilaro.lib.widget.ViewHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ViewDirectoryChooser extends RelativeLayout
{
    /**
     * Grid of folder cells; its item clicks drive navigation.
     */
    private Gallery mGallery;
    private TextView mCurrentFolderView;
    private BevelPanelView mCurrentBevel;
    private BevelPanelView mFolderBevel;
    private DirAdapter mDirAdapter;

    /**
     * Upper bounds in pixels, applied in onMeasure; MAX_VALUE means no cap until a setter is
     * called.
     */
    private int mMaxWidth = Integer.MAX_VALUE;
    private int mMaxHeight = Integer.MAX_VALUE;
    
    /**
     * Stays false unless assigned, in which case changeDir skips hidden directories.
     */
    private boolean mShowHidden;

    private Button mCancel;
    private Button mChoose;

    private File mCurrentPath;

    /**
     * View ids that the RelativeLayout rules BELOW and ABOVE use to position the three rows
     * against each other.
     */
    private static final int ID_CURRENTVIEW = 1;
    private static final int ID_FOLDERS = 2;
    private static final int ID_BUTTONS = 3;

    public ViewDirectoryChooser(Context ctx)
    {
        super(ctx);
        mCurrentPath = Environment.getExternalStorageDirectory();
        mGallery = new Gallery(ctx);
        mGallery.setIgnoreClickable(true);
        mGallery.setBackgroundColor(0);
        mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The file is read from the cell's view rather than from the adapter, because
                // DirAdapter.getItem returns null.
                Log.d(getClass(), "selected: " + position);
                ViewFolder vf = (ViewFolder) view;
                File selected = vf.getFile();
                changeDir(selected);
            }
        });

        mCurrentFolderView = new TextView(ctx);
        mCurrentFolderView.setSingleLine(true);
        mCurrentFolderView.setEllipsize(TextUtils.TruncateAt.MIDDLE);

        mCurrentBevel = new BevelPanelView(ctx);
        mCurrentBevel.setId(ID_CURRENTVIEW);
        mCurrentBevel.setCaption(Android.getRString(this, R.string.athentech_view_dirchooser_title));
        mCurrentBevel.setCaptionColor(0xFFFFFFFF);
        mCurrentBevel.setBevelColor(0xFFFFFFFF);
        mCurrentBevel.addView(mCurrentFolderView, new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        mCurrentBevel.setCaptionSize(16);
        LayoutParams llp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        llp.addRule(ALIGN_PARENT_TOP);
        addView(mCurrentBevel, llp);

        mFolderBevel = new BevelPanelView(ctx);
        mFolderBevel.setCaption(Android.getRString(this, R.string.athentech_view_dirchooser_choosefolder));
        mFolderBevel.setCaptionColor(0xFFFFFFFF);
        mFolderBevel.setBevelColor(0xFFFFFFFF);
        mFolderBevel.setId(ID_FOLDERS);
        mFolderBevel.addView(mGallery, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        mFolderBevel.setCaptionSize(16);
        llp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The folder panel fills the space between the path panel and the button row; onMeasure
        // replaces these rules when it hides the path panel.
        llp.addRule(BELOW, ID_CURRENTVIEW);
        llp.addRule(ABOVE, ID_BUTTONS);
        addView(mFolderBevel, llp);

        LinearLayout ll = new LinearLayout(ctx);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setId(ID_BUTTONS);
        ll.setGravity(Gravity.RIGHT);
        int min = ViewHelper.dipToPix(ctx, 80);

        mCancel = new Button(ctx);
        mCancel.setText(Android.getRString(this, R.string.athentech_view_dirchooser_cancel));
        mCancel.setMinWidth(min);

        ll.addView(mCancel, new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mChoose = new Button(ctx);
        mChoose.setText(Android.getRString(this, R.string.athentech_view_dirchooser_select));
        mChoose.setMinWidth(min);

        ll.addView(mChoose, new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        llp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        llp.addRule(ALIGN_PARENT_BOTTOM, TRUE);
        // The border width is converted as a dip value, so the buttons line up with the inner edge
        // of the folder panel.
        llp.rightMargin = ViewHelper.dipToPix(ctx, mFolderBevel.getBorderWidth());
        addView(ll, llp);

        // The adapter must exist before changeDir, which calls update on it and also needs
        // mCurrentFolderView to be created.
        mDirAdapter = new DirAdapter();
        changeDir(mCurrentPath);
        mGallery.setAdapter(mDirAdapter);
        mGallery.setDynamicNumberOfColumns(ViewHelper.dipToPix(ctx, 80));
    }

    public File getCurrentPath()
    {
        return mCurrentPath;
    }
    
    public void setMaxWidth(int max)
    {
        mMaxWidth = max;
    }

    public void setMaxHeight(int max)
    {
        mMaxHeight = max;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        boolean layoutChange = false;
        // A height below 240 px hides the path panel and anchors the folder panel to the top. The
        // layout params are only replaced on a visibility change, and the second measure runs only
        // then, so repeated passes do no extra work.
        if (getMeasuredHeight() < 240)
        {
            if (mCurrentBevel.getVisibility() != View.GONE)
            {
                mCurrentBevel.setVisibility(View.GONE);
                LayoutParams llp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                llp.addRule(ALIGN_PARENT_TOP);
                llp.addRule(ABOVE, ID_BUTTONS);
                mFolderBevel.setLayoutParams(llp);
                layoutChange = true;
            }
        }
        else
        {
            if (mCurrentBevel.getVisibility() != View.VISIBLE)
            {
                mCurrentBevel.setVisibility(View.VISIBLE);
                LayoutParams llp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                llp.addRule(BELOW, ID_CURRENTVIEW);
                llp.addRule(ABOVE, ID_BUTTONS);
                mFolderBevel.setLayoutParams(llp);
                layoutChange = true;
            }
        }
        if (layoutChange)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        // A width above the cap is remeasured as EXACTLY the cap. For example, with a 1280 px cap
        // and a measured width of 1500, the view is measured again at 1280.
        if (getMeasuredWidth() > mMaxWidth)
        {
            int wspec = MeasureSpec.makeMeasureSpec(mMaxWidth, MeasureSpec.EXACTLY);
            super.onMeasure(wspec, heightMeasureSpec);
        }
        if (getMeasuredHeight() > mMaxHeight)
        {
            // The width just settled is fixed as EXACTLY, so clamping the height does not undo the
            // width clamp.
            int wspec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
            int hspec = MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.EXACTLY);
            super.onMeasure(wspec, hspec);
        }
    }

    public Button getButtonCancel()
    {
        return mCancel;
    }

    public Button getButtonSelect()
    {
        return mChoose;
    }

    /**
     * Navigates to root and rebuilds the list. It sorts a back entry first, if root has a parent,
     * then the visible subdirectories by case-insensitive name.
     */
    private void changeDir(File root)
    {
        // A ".." entry is new File(dir, ".."), so its first parent is dir itself and the second is
        // the real parent. For example, /sdcard/DCIM/.. becomes /sdcard.
        if (root.getName().equals(".."))
            root = root.getParentFile().getParentFile();
        mCurrentPath = root;
        mCurrentFolderView.setText(mCurrentPath.getAbsolutePath());
        ArrayList<File> files = new ArrayList<File>();
        // A root with no parent, such as "/", gets no back entry.
        if (root.getParentFile() != null)
        {
            File f = new File(root, "..");
            files.add(f);
        }
        // listFiles returns null for an unreadable directory; the list then holds only the back
        // entry, if any.
        File[] fs = root.listFiles();
        if (fs != null)
        {
            for (File f : fs)
            {
                if (f.isDirectory() && (mShowHidden || !f.isHidden()))
                    files.add(f);
            }
        }
        Collections.sort(files, new Comparator<File>()
        {
            @Override
            public int compare(File lhs, File rhs)
            {
                // The ".." entry is ordered first, and all other names compare in lower case.
                return lhs.getName().equals("..") ? -1 : lhs.getName().toLowerCase()
                        .compareTo(rhs.getName().toLowerCase());
            }
        });
        mDirAdapter.update(files);
    }

    /**
     * Grid cell holding a folder icon and a two-line title, 80 dip wide; it keeps the File it
     * shows so the click handler can read it.
     */
    private static class ViewFolder extends LinearLayout
    {
        private ImageView mImageView;

        private TextView mTitle;
        private File mFile;
        private static final int WIDTH_DIP = 80;
        /**
         * Records which icon is currently set, so that recycled cells only reload the image when
         * they switch between the back and normal kinds.
         */
        private boolean mIsUp;

        public ViewFolder(Context ctx)
        {
            super(ctx);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER);
            int m = ViewHelper.dipToPix(ctx, 4);
            mImageView = new ImageView(ctx);
            mImageView.setImageResource(RWrapper.drawable.athentech_directorychooser_folder);
            mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            mImageView.setPadding(m, m, m, 0);
            LayoutParams lp = new LinearLayout.LayoutParams(ViewHelper.dipToPix(ctx, WIDTH_DIP), ViewHelper.dipToPix(
                    ctx, WIDTH_DIP));
            addView(mImageView, lp);
            mTitle = new TextView(ctx);
            mTitle.setGravity(Gravity.CENTER);
            mTitle.setTextSize(14f);
            mTitle.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            mTitle.setLines(2);
            mTitle.setPadding(m, 0, m, m);
            lp = new LayoutParams(ViewHelper.dipToPix(ctx, WIDTH_DIP), ViewHelper.dipToPix(ctx, WIDTH_DIP / 2));
            addView(mTitle, lp);
        }

        public File getFile()
        {
            return mFile;
        }

        public void setFile(File f)
        {
            mFile = f;
            boolean cuUp = f.getName().equals("..");
            if (cuUp != mIsUp)
            {
                if (cuUp)
                    mImageView.setImageResource(RWrapper.drawable.athentech_directorychooser_folderup);
                else
                    mImageView.setImageResource(RWrapper.drawable.athentech_directorychooser_folder);
                mIsUp = cuUp;

            }
            // The back entry is shown with the fixed title "back" instead of its ".." name.
            if (cuUp)
                mTitle.setText("back");
            else
                mTitle.setText(f.getName());
        }
    }

    /**
     * Holds the list from changeDir. update swaps in the new list and notifies the gallery to
     * redraw.
     */
    private class DirAdapter extends BaseAdapter
    {
        private List<File> mFiles = new ArrayList<File>(0);

        public void update(List<File> files)
        {
            mFiles = files;
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return mFiles.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Reuses recycled cells by casting them to ViewFolder, which assumes the gallery only
            // passes back views this adapter created. setFile then rebinds the cell to its
            // position.
            ViewFolder v = (ViewFolder) convertView;
            if (v == null)
            {
                v = new ViewFolder(getContext());
            }
            v.setFile(mFiles.get(position));
            return v;
        }

    }
}
