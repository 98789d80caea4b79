/*
 * Runs the app's start screen: a photo browser that lists albums, the camera roll, a file explorer
 * and cloud-drive folders, and hands the chosen photos to the editor, the quick-correct share flow
 * or deletion. The constructor builds everything up front: the top bar, the option menu, the
 * confirm dialogs, and an MVW_FilePicker with its sources and its listener. The listener's
 * callbacks drive the rest. A long press enters pick mode, and setMultiselection then swaps the
 * camera button for the correct and options buttons while the title shows the selection count.
 * Each action turns the picker's selected URIs into data objects through uriToVdo before using
 * them. onAppear lazily initialises the picker, navigates to a requested path or to the merged
 * album source, and hides the splash screen. Gesture events drive a self-reposting auto-scroll
 * runnable, and release detaches the picker and nulls it, so later calls find mViewFilePicker
 * null.
 */
package de.brilaro.athentech.perfectlyclear.ui.states;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.BatteryManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import de.brilaro.acd.vfs.VFSACD;
import de.brilaro.amazon.motiongestures.IGestureListener;
import de.brilaro.amazon.motiongestures.WDYGestureEvent;
import de.brilaro.android.core.io.Storage;
import de.brilaro.android.core.ui.FutureMessageFactoryAndroid;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.utils.UtilsConcurrent;
import de.brilaro.android.core.utils.UtilsStorage;
import de.brilaro.android.fpsrc.ExceptionAcd;
import de.brilaro.android.fpsrc.Src_Acd;
import de.brilaro.android.loginwithamazon.IModActLoginWithAmazonLoggedInListener;
import de.brilaro.android.loginwithamazon.LoginWithAmazonManager;
import de.brilaro.android.loginwithamazon.ModActLoginWithAmazon;
import de.brilaro.android.misc.ip.processor.ImageProcessorBatchHandler;
import de.brilaro.android.vfsmediastore2fs.MediaStore;
import de.brilaro.android.vfsmediastore2fs.VFSMediaStore;
import de.brilaro.android.views.exif.ViewExif;
import de.brilaro.android.views.filepicker.MVW_FilePicker;
import de.brilaro.android.views.filepicker.Source;
import de.brilaro.android.views.filepicker.Src_Albums;
import de.brilaro.android.views.filepicker.Src_CameraRoll;
import de.brilaro.android.views.filepicker.Src_Explorer;
import de.brilaro.android.views.filepicker.Src_Files;
import de.brilaro.athentech.perfectlyclear.GlobalConfig;
import de.brilaro.athentech.perfectlyclear.R;
import de.brilaro.athentech.perfectlyclear.camera.C_Settings;
import de.brilaro.athentech.perfectlyclear.performance.PerformanceMeasure;
import de.brilaro.athentech.perfectlyclear.socialnetworks.Share;
import de.brilaro.athentech.perfectlyclear.ui.UIController;
import de.brilaro.athentech.perfectlyclear.ui.adapters.AdapterNavigation;
import de.brilaro.athentech.perfectlyclear.ui.camera.AnimationFactory;
import de.brilaro.athentech.perfectlyclear.ui.dialogs.DialogQuickGuide;
import de.brilaro.athentech.perfectlyclear.ui.task.photopicker.AcdMSAlbumsSettings;
import de.brilaro.athentech.perfectlyclear.ui.task.photopicker.Src_AcdAndMedistoreAlbums;
import de.brilaro.athentech.perfectlyclear.ui.task.photopicker.VFS_Merge;
import de.brilaro.athentech.perfectlyclear.ui.tooltip.ToolTipShownIDs;
import de.brilaro.athentech.perfectlyclear.ui.utils.UtilPerfectlyClearComparator;
import de.brilaro.athentech.perfectlyclear.ui.utils.UtilsOptionMenu;
import de.brilaro.athentech.perfectlyclear.ui.views.TooltipHelperView;
import de.brilaro.athentech.perfectlyclear.ui.views.ViewPerfectlyClearTooltips;
import de.brilaro.athentech.perfectlyclear.ui.views.splash.SplashScreen;
import de.brilaro.athentech.perfectlyclear.uis.image.ExifWhiteListProvider;
import de.brilaro.athentech.perfectlyclear.uis.image.UIS_Image;
import de.brilaro.athentech.perfectlyclear.uis.image.view.DropDownMenu;
import de.brilaro.athentech.perfectlyclear.uis.image.view.DropDownMenuItem;
import de.brilaro.athentech.perfectlyclear.uis.image.view.GenericActionBar;
import de.brilaro.athentech.perfectlyclear.uis.image.view.IActionBar;
import de.brilaro.athentech.perfectlyclear.uis.image.view.ImageViewDropDown;
import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.FutureProgress;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.IFutureMessageFactory;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.ProgressCallable;
import de.brilaro.vfs.AbstractionDisplayName;
import de.brilaro.vfs.OperationDelete;
import de.brilaro.vfs.OperationLocalFile;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.vfs.VirtualFileSystem;
import de.brilaro.vfs.filesystem.VFS_Filesystem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * This is the start screen of the app
 * It presents a list of photos/albums
 */
public class UIS_PhotosPicker extends AbsUIS implements IGestureListener {
    /**
     * The first path reported by onIn or onUp is stored here once. Every later location change
     * compares it with the source's readable path to set isRoot, and the back button uses isRoot
     * to decide whether to jump back to navigation item 0.
     */
    private String rootPath;

    /**
     * View type is Album
     */
    public static final int VIEW_TYPE_ALBUMS = 0;

    /**
     * View type is camera roll
     */
    public static final int VIEW_TYPE_CAMERA_ROLL = 1;
    /**
     * View type is photos picker explorer
     */
    static final int VIEW_TYPE_EXPLORER = 2;
    static final int VIEW_TYPE_NONE = -1;
    static final int VIEW_TYPE_CAMERA_ROLL_PC = 3;
    final int VIEW_INFO_CORRECT_MAX_SHOW_COUNTER = 2;
    /**
     * These are the Storage keys for the last selected action bar index and the last return class.
     * The constructor reads both when it needs a default and writes both back on every
     * construction, so the next launch starts where this one ended.
     */
    private static final String STORAGE_ID_LAST_VIEW_TYPE = "Last_UIS_PhotosPicker_Viewtype";
    private static final String STORAGE_ID_LAST_RETRUN_CLASS = "Last_UIS_PhotosPicker_LAST_RETRUN_CLASS";

    /**
     * This is set as soon as gotoEditor schedules a state switch. Further taps or menu presses on
     * the same instance then return early instead of queueing a second editor switch.
     */
    private boolean mIsGoingToEditor = false;
    /**
     * This counts finished deletions inside the current delete job and feeds the progress
     * fraction. Each new job sets it back to zero before submitting work.
     */
    private int mDelImageCounter = 0;
    private boolean mShowSplash = false;
    /**
     * This holds the animation clock time of the last back press that showed the "click again"
     * toast. A second press less than 2500 ms later finishes the screen.
     */
    private long mLastBackBtnClick = 0;
    /**
     * Both confirm dialogs are built from one builder in the constructor and differ only in their
     * message. The delete menu item picks this one when exactly one file is selected.
     */
    private AlertDialog alertForOneImage;
    private AlertDialog alertForMultipleImages;
    /**
     * The constructor stores the initial action bar index here whenever it is not 0, and otherwise
     * leaves it at -1.
     */
    private int mActionbarIndexHack = -1;

    /**
     * This decides where the back button goes once the picker cannot go further up. UIS_Camera
     * means a backward switch to the camera, and anything else means the double-press-to-exit
     * behaviour.
     */
    private Class mReturnToUIS = UIS_PhotosPicker.class;
    /**
     * This is true while the current readable path equals rootPath. It is recomputed on every onIn
     * and onUp and starts as true before any navigation.
     */
    private boolean isRoot = true;
    private MVW_FilePicker mViewFilePicker;
    /**
     * This is the direction of the currently held scroll gesture. NONE means released, and the
     * auto-scroll runnable then decelerates instead of accelerating.
     */
    private EScrollDir mAS_Direction = EScrollDir.NONE;
    private long mAS_LastTimeTick;
    /**
     * This is the auto-scroll position in pixels, kept as a float so that fractional steps add up
     * across ticks. It is reseeded from the picker's scroll position at each gesture start.
     */
    private float mAS_ScrollPosY;
    private float mAS_Speed;
    /**
     * This is the speed cap for auto-scroll. At 8, one 10 ms tick moves at most 8 pixels.
     */
    private float mAS_maxSpeed = 8;
    /**
     * This keeps the last non-NONE direction, so that after release the decelerating scroll keeps
     * moving the same way instead of defaulting to up.
     */
    private EScrollDir mAS_DirectionLast = EScrollDir.NONE;
    private Share mShare;


    private SplashScreen mSplashScreen = null;
    /**
     * This is the auto-scroll loop. Each run measures the milliseconds since the last tick and
     * moves the position by diff/10 × speed pixels. Speed grows by diff/100 while a gesture is
     * held, shrinks by diff/50 after release, and is capped at mAS_maxSpeed. The runnable then
     * reposts itself on the picker until released and stopped. For example, a 16 ms tick at speed
     * 2 while held down moves 3.2 pixels and raises the speed to 2.16.
     */
    private Runnable mAS_Run = new Runnable() {
        @Override
        public void run() {
            // The loop ends only here, once the gesture is released and the speed has decayed to
            // zero. Until then every run reposts itself.
            if (mAS_Direction == EScrollDir.NONE
                    && mAS_Speed <= 0) {
                return;
            }

            long ts = System.currentTimeMillis();
            long diff = ts - mAS_LastTimeTick;
            mAS_LastTimeTick = ts;

            // Any direction other than DOWN scrolls toward smaller y values.
            float dir = -1;

            if (mAS_DirectionLast == EScrollDir.DOWN) {
                dir = 1;
            }

            // The step is diff/10 × speed × dir. A 20 ms tick at speed 5 going up moves the
            // position by 2 × 5 × -1 = -10 pixels.
            mAS_ScrollPosY += (diff / 10f) * mAS_Speed * dir;

            if (mAS_Direction == EScrollDir.NONE) {
                // Deceleration is twice as fast as acceleration. From the maximum speed of 8, the
                // loop loses 1 per 50 ms and stops moving about 400 ms after release.
                mAS_Speed -= (diff / 50f);

                // Speed is clamped at zero so that it cannot turn negative and reverse the scroll
                // direction.
                if (mAS_Speed < 0) {
                    mAS_Speed = 0;
                }

            } else {
                mAS_Speed += (diff / 100f);
            }

            if (mAS_Speed > mAS_maxSpeed) {
                mAS_Speed = mAS_maxSpeed;
            }

            // The float position is truncated to whole pixels here. mAS_ScrollPosY itself keeps
            // the fraction for the next tick.
            mViewFilePicker.scrollTo(0, (int) mAS_ScrollPosY);

            // Posting to the picker's message queue schedules the next tick, so ticks follow the
            // UI thread's pace rather than a fixed interval.
            mViewFilePicker.post(this);
        }
    };

    private UtilsOptionMenu mOptionMenuAllItems;

    private MVW_FilePicker.MVW_FilePickerListener filePickerListener;
    /**
     * This is the title saved when pick mode starts and restored when it ends. It is null outside
     * pick mode, which also marks whether a saved title is pending.
     */
    private String lastTitle = null;
    private C_Settings mSettings;
    /**
     * The entries come from a string array resource and are indexed by the action bar index. Index
     * 0 is used as the album source title and index 3 as the cloud-drive source title, so the
     * array needs at least four entries.
     */
    private ArrayList<String> mNavigationItems;
    private AdapterNavigation<String> mAdapterNavigation;

    /**
     * Creates a new instance.
     *
     * @param controller     the controller
     * @param name           the name
     * @param actionbarIndex the index of the current selected action bar tab
     * @throws SwitchingException
     */
    public UIS_PhotosPicker(UIController controller, String name, int actionbarIndex) throws SwitchingException {
        // Each shorter constructor delegates to the five-argument constructor, filling in no goto
        // path and no splash as needed.
        this(controller, name, actionbarIndex, null, false);
    }

    /**
     * Creates a new instance, optionally showing the splash screen.
     *
     * @param controller     the controller
     * @param name           the name
     * @param actionbarIndex the index of the current selected action bar tab
     * @param showSplash     whether the splash screen is shown
     * @throws SwitchingException
     */
    public UIS_PhotosPicker(UIController controller, String name, int actionbarIndex, boolean showSplash) throws SwitchingException {
        this(controller, name, actionbarIndex, null, showSplash);
    }

    /**
     * Creates a new instance including the goto path argument.
     *
     * @param controller     the controller
     * @param name           the name
     * @param actionbarIndex the index of the current selected action bar tab
     * @throws SwitchingException
     */
    public UIS_PhotosPicker(UIController controller, String name, int actionbarIndex,
                            VirtualDataObject gotoPathOnAppear) throws SwitchingException {
        this(controller, name, actionbarIndex, gotoPathOnAppear, false);
    }


    /**
     * This is a 20 dp strip at the left edge. The picker's overridden dispatchTouchEvent refuses
     * touches whose x lies inside it.
     */
    final private int mPhotosPickerTouchOffset;
    private GenericActionBar mTopItems;
    private ImageView mCameraItem;
    private ImageView mBtnCorrect;

    private DropDownMenu mDropDownMenu;

    private DropDownMenuItem menu_show_details;
    private ImageViewDropDown mMenuOptions;
    /**
     * This path is consumed once, in the first successful onAppear initialisation, and then
     * cleared. Later appearances go to the album source instead.
     */
    private VirtualDataObject mGotoPathOnAppear;
    /**
     * This is the filesystem object for the camera's save location. The camera roll source is
     * rooted at it.
     */
    private VirtualDataObject mCameraRollFolderVDO;
    private TooltipHelperView mTooltipHelperView;
    private ViewPerfectlyClearTooltips mViewTooltips;

    /**
     * The method returns one data object per URI, in the same order. Each URI is first wrapped
     * through VFS_Merge, and if that throws, it is wrapped as a plain filesystem object instead.
     * An empty selection gives an empty list.
     */
    private List<VirtualDataObject> uriToVdo(List<VFSURI> files) {
        List<VirtualDataObject> photos = new ArrayList<VirtualDataObject>();
        for (VFSURI v : files) {
            VirtualDataObject t = null;

            try {
                t = VFS_Merge.getInstance().wrap(v);
            } catch (Exception ex) {
                t = VFS_Filesystem.getInstance().wrap(v);
            }

            photos.add(t);
        }

        return photos;
    }

    /**
     * Creates a new instance.
     *
     * @param controller     the controller
     * @param name           the name
     * @param actionbarIndex the index of the current selected action bar tab
     * @throws SwitchingException
     */
    public UIS_PhotosPicker(UIController controller, String name, int actionbarIndex, VirtualDataObject gotoPathOnAppear, boolean showSplash) throws SwitchingException {
        // The setup order matters: the top bar and title are set first, the stored view type then
        // resolves actionbarIndex, and the picker and its sources follow. The navigation adapter
        // and action bar only index mNavigationItems with actionbarIndex after it has been
        // resolved.
        super(controller, name);

        // This starts a timing measurement keyed by the class name. It is closed at the end of the
        // constructor, so it covers all of the construction work.
        PerformanceMeasure.startMeasure(UIS_PhotosPicker.class.toString());
        mShowSplash = showSplash;
        ActionBarActivity c = ((UIController) mController).getContext();
        mGotoPathOnAppear = gotoPathOnAppear;
        mTopItems = new GenericActionBar(mController);
        mTopItems.setActionbarPosition(GenericActionBar.ActionbarPosition.Top);
        mTopItems.setBackgroundColor(0xffffffff);

        mTopItems.setIcon(R.drawable.hamburger_full_black);

        mTopItems.drawBackground(true);
        mTopItems.showHomeIcon(true);

        mNavigationItems = new ArrayList<String>();
        // The navigation entries are copied into a list so that they can be indexed by action bar
        // position and passed to AdapterNavigation.
        Collections.addAll(mNavigationItems, mContext.getResources().getStringArray(R.array.view_photospicker_sources));
        // The first navigation entry is shown as the initial title before any source has loaded.
        setActionBarLocation(mNavigationItems.get(0));

        // Computing this once here fixes the final field before the picker subclass below reads
        // it.
        mPhotosPickerTouchOffset = UIProperties.dipToPix(20);

        if (GlobalConfig.hasCamera(mContext)) {
            mCameraItem = new ImageView(mContext);
            mCameraItem.setImageResource(R.drawable.mode_normal_black);

            mCameraItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The camera state is only created when it is not already the current state.
                    // Animation is disabled for that one switch.
                    if (!((UIController) mController).getCurrentUIS().getClass().equals(UIS_Camera.class)) {
                        ((UIController) mController).disableAnimForNextStateSwitch();

                        ((UIController) mController).setGoingForward(new OnSwitchState() {
                            @Override
                            public AbsUserInterfaceState switchState() throws SwitchingException {
                                return new UIS_Camera((UIController) mController, "start cam", false);
                            }
                        });
                    }
                }
            });
        }

        mBtnCorrect = new ImageView(mContext);
        mBtnCorrect.setImageResource(R.drawable.photopicker_arrow_black_noshadow);

        mBtnCorrect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The correct button sends the whole current selection to the editor, opening it
                // at preview index 0.
                gotoEditor("user has pressed correct button", uriToVdo(mViewFilePicker.getSelection().getSelectedFiles()), 0);
            }
        });
        if (GlobalConfig.hasCamera(mContext)) {
            mTopItems.addViews(mCameraItem);
        }
        addView(mTopItems);
        mController.setActionBar(mTopItems);

        if (mShowSplash) {
            mTopItems.hide();
        }

        // The last return class is restored first. An action bar index of 0 or 1 then overrides it
        // explicitly, while other indices keep the stored class.
        mReturnToUIS = Storage.getClassValue(c, STORAGE_ID_LAST_RETRUN_CLASS, UIS_PhotosPicker.class);

        // Index 1 means the user came from the camera, so back returns there. Index 0 means the
        // picker itself. Index -1 replaces actionbarIndex with the stored view type, defaulting to
        // VIEW_TYPE_ALBUMS.
        if (actionbarIndex == 1) {
            mReturnToUIS = UIS_Camera.class;
        } else if (actionbarIndex == 0) {
            mReturnToUIS = UIS_PhotosPicker.class;
        } else if (actionbarIndex == -1) {
            actionbarIndex = Storage.getIntValue(c, STORAGE_ID_LAST_VIEW_TYPE, UIS_PhotosPicker.VIEW_TYPE_ALBUMS);
        }

        //remember last view for next startup
        Storage.setIntValue(c, actionbarIndex, STORAGE_ID_LAST_VIEW_TYPE);
        // Both values are saved unconditionally, so a launch with index -1 writes back what it
        // just read.
        Storage.setClassValue(c, mReturnToUIS, STORAGE_ID_LAST_RETRUN_CLASS);

        // The camera settings decide whether cloud-drive access waits for WLAN, and where the
        // camera saves its images.
        mSettings = controller.getCameraSettings();

        setBackgroundColor(0xfff4f5f9, true);

        UtilsOptionMenu.Item openSelectedItem = new UtilsOptionMenu.Item(
                R.string.athentech_view_photopicker_openselected,
                new UtilsOptionMenu.IItemSelected() {
                    @Override
                    public void handleItemSelected() {
                        ((UIController) mController).logAction("user pressed  \"open selected\" from settings menu");
                        gotoEditor("user has pressed correct button", uriToVdo(mViewFilePicker.getSelection().getSelectedFiles()), 0);

                    }
                }
        );

        openSelectedItem.setActions(0);

        UtilsOptionMenu.Item quickCorrectItem = new UtilsOptionMenu.Item(
                R.string.athentech_view_photopicker_quickcorrectselected,
                new UtilsOptionMenu.IItemSelected() {
                    @Override
                    public void handleItemSelected() {
                        // A new Share is created on every press, and its listener routes the
                        // outcome back here. A share switches state, a benchmark opens
                        // UIS_BenchmarkResult, completion refreshes the list, and messages appear
                        // as toasts.
                        mShare = new Share((UIController) mController, new Share.ShareListener() {

                            @Override
                            public void startShare(final Share.ShareOptions shareOptions, final List<VirtualDataObject> list) {
                                setGoingForward(new OnSwitchState() {
                                    @Override
                                    public AbsUserInterfaceState switchState() throws SwitchingException {
                                        // Missing options are turned into a runtime exception
                                        // inside the switch rather than passed on to Share.
                                        if (shareOptions == null) {
                                            throw new RuntimeException("share internal error opts is null");
                                        }
                                        // The trailing true and UIS_PhotosPicker.class are passed
                                        // to Share.startShare along with the options and the file
                                        // list.
                                        return mShare.startShare(shareOptions, list, true, UIS_PhotosPicker.class, null);
                                    }
                                });
                            }

                            @Override
                            public void onStartBenchmark(final List<ImageProcessorBatchHandler.BatchItem> batchInfo, final List<VirtualDataObject> list) {
                                setGoingForward(new OnSwitchState() {
                                    @Override
                                    public AbsUserInterfaceState switchState() throws SwitchingException {
                                        ((UIController) mController).logActionAndNextState("app has finished processing", "BenchmarkResult");
                                        return new UIS_BenchmarkResult(((UIController) mController), "app has finished processing", batchInfo, list);
                                    }
                                });

                            }

                            @Override
                            public void onDone(final List<ImageProcessorBatchHandler.BatchItem> batchResult, final List<VirtualDataObject> loadedVDOs) {


                                // Only the first selected source and the first loaded result are
                                // compared. Both lists must therefore be non-empty when onDone
                                // runs.
                                final VirtualDataObject src = uriToVdo(mViewFilePicker.getSelection().getSelectedFiles()).get(0);
                                final VirtualDataObject targ = loadedVDOs.get(0);

                                ((UIController) mController).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (src.hasAbstraction(OperationLocalFile.class) &&
                                                targ.hasAbstraction(OperationLocalFile.class)) {
                                            File f1 = targ.getAbstraction(OperationLocalFile.class).getFile();
                                            File f2 = src.getAbstraction(OperationLocalFile.class).getFile();

                                            // When the output lands in the same directory as the
                                            // source, the picker's listing may have changed. The
                                            // list is refreshed after a 500 ms delay in that case.
                                            if (f1.getParent().equals(f2.getParent())) {
                                                ((UIController) mController).postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ((UIController) mController).handleFuture(mViewFilePicker.notifyDataSetChanged());// In case we overwrote a photo.
                                                    }
                                                }, 500);
                                            }
                                        }

                                        // Once processing finishes, the selection is cleared and
                                        // the screen leaves pick mode, whatever the folder
                                        // comparison decided.
                                        deselectAllItems();
                                    }
                                });
                            }

                            @Override
                            public void onShowResultMessage(final String msg, Share.ShareListener.ResultType type) {
                                ((UIController) mController).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                                    }
                                });

                            }
                        });

                        // Quick correct only saves the processed photos to the filesystem, with
                        // every other share channel switched off.
                        Share.ShareOptions opts = new Share.ShareOptions();
                        opts.saveToFilesystem = true;
                        opts.sendPerEmail = false;
                        opts.sendToFacebook = false;
                        opts.sendToTwitter = false;
                        opts.shareWith = false;

                        mShare.share(opts, uriToVdo(mViewFilePicker.getSelection().getSelectedFiles()));
                        ((UIController) mController).logAction("user pressed \"quick correct selected\" from settings menu");
                    }
                }
        );

        quickCorrectItem.setActions(0);

        UtilsOptionMenu.Item deleteItem = new UtilsOptionMenu.Item(
                R.string.athentech_view_photopicker_delete,
                new UtilsOptionMenu.IItemSelected() {
                    @Override
                    public void handleItemSelected() {

                        // Nothing is deleted here; the method only picks which confirm dialog to
                        // show. Deletion runs from the dialog's positive button, which reads the
                        // selection again at click time.
                        List<VirtualDataObject> photos = uriToVdo(mViewFilePicker.getSelection().getSelectedFiles());

                        if (photos.isEmpty())
                            return;
                        // The dialog depends on the picker's selected-file count. One file gets
                        // the singular message and two or more get the plural one.
                        switch (mViewFilePicker.getSelection().getCountSelectedFiles()) {
                            case 0:
                                break;
                            case 1:
                                alertForOneImage.show();
                                break;
                            default:
                                alertForMultipleImages.show();
                                break;
                        }
                    }
                }
        );

        deleteItem.setActions(0);

        UtilsOptionMenu.Item selectAllItem = new UtilsOptionMenu.Item(
                R.string.athentech_view_photopicker_selectall,
                new UtilsOptionMenu.IItemSelected() {
                    @Override
                    public void handleItemSelected() {
                        ((UIController) mController).logAction("user pressed \"selected all\" from settings menu");
                        selectAllItems();
                    }
                }
        );

        selectAllItem.setActions(0);

        UtilsOptionMenu.Item deselectAllItem = new UtilsOptionMenu.Item(
                R.string.athentech_view_photopicker_deselectall,
                new UtilsOptionMenu.IItemSelected() {
                    @Override
                    public void handleItemSelected() {
                        ((UIController) mController).logAction("user pressed \"deselected all\" images from settings menu");
                        deselectAllItems();
                    }
                }
        );
        deselectAllItem.setActions(0);


        // This item is part of the menu only while exactly one file is picked. The pick and unpick
        // callbacks add and remove it as the count changes.
        menu_show_details = new DropDownMenuItem(controller.getContext(), mContext.getString(R.string.athentech_view_photopicker_showdetails));
        menu_show_details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((UIController) mController).logAction("user pressed \"show details\" from settings menu");
                // The first picked view, if there is one, is passed along with the last picked
                // file. showDetails ignores containers and null.
                List<View> pickedViews = mViewFilePicker.getPickedViews();

                View pickedView = null;
                if (pickedViews.size() > 0) {
                    pickedView = pickedViews.get(0);
                }

                showDetails(mViewFilePicker.getLastPickedFile(), pickedView);
                mDropDownMenu.close();
            }
        });


        // The insertion order here is the order the items appear in the generated drop-down. The
        // details item is appended after them.
        mOptionMenuAllItems = new UtilsOptionMenu(mController);
        mOptionMenuAllItems.addItem(openSelectedItem);
        mOptionMenuAllItems.addItem(quickCorrectItem);
        mOptionMenuAllItems.addItem(deleteItem);
        mOptionMenuAllItems.addItem(selectAllItem);
        mOptionMenuAllItems.addItem(deselectAllItem);
        mDropDownMenu = mOptionMenuAllItems.generateDropDownMenu(mController,
                DropDownMenu.MenuPosition.TopLeft_BottomOfView, true);

        mDropDownMenu.addViews(menu_show_details);

        mMenuOptions = new ImageViewDropDown(mContext);
        mMenuOptions.setImageResource(R.drawable.image_icons_options_black);
        mMenuOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDropDownMenu.toggleVisibility();
            }
        });

        mMenuOptions.setDropDownMenu(mDropDownMenu);


        Src_Acd.AcdSettings acdsettings = new Src_Acd.AcdSettings();
        acdsettings.setViewMode(1);

        // The login manager comes from the activity's login module. The cloud-drive source
        // settings need it to authenticate.
        LoginWithAmazonManager manager = ((ModActLoginWithAmazon) mController.getContext().getModuleManager().getModule(ModActLoginWithAmazon.ID_MOD_ACT_LOGIN_WITH_AMAZON, ModActLoginWithAmazon.class)).getAuthManager();
        acdsettings.setLoginWithAmazonManager(manager);

        // The picker refuses any touch that starts inside the left-edge strip by returning false,
        // so the picker and its children do not see that event.
        mViewFilePicker = new MVW_FilePicker(mContext, MVW_FilePicker.ELayoutType.LAYOUT_TYPE_ScrollListVert) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                if (ev.getX()
                        < mPhotosPickerTouchOffset) {
                    return false;
                }

                return super.dispatchTouchEvent(ev);
            }
        };

        mViewFilePicker.setFutureHandler(mController.getFutureManager());
        mViewFilePicker.setHandleFuturePickFileEnabled(false);

        // Albums are shown in view mode 1 and sorted alphabetically.
        Src_Albums.AlbumsSettings aSettings = (Src_Albums.AlbumsSettings) mViewFilePicker.getSettings(Src_Albums.class);
        aSettings.setViewMode(1);
        aSettings.setOrder(Src_Albums.AlbumsSettings.Order.FROM_A_TO_Z);

        // The media store checks that files exist, sorts its buckets by modification date newest
        // first, and orders images newest first with the comparator below.
        VFSMediaStore v = VFSMediaStore.getInstance(mContext);
        v.setCheckFile(true);
        v.getMediaStore().setBucketSortOrder(MediaStore.BucketSortOrder.DATE_MODIFIED_DSC);
        v.setImageComparator(new Comparator<MediaStore.Entity>() {
            @Override
            public int compare(MediaStore.Entity imageLeft, MediaStore.Entity imageRight) {
                long tsl = imageLeft.getLastModified();
                long tsr = imageRight.getLastModified();

                // If the left entry has time 200 and the right 100, then tsr < tsl and the method
                // returns -1, so the newer left entry sorts first.
                if (tsr < tsl) {
                    return -1;
                }

                if (tsr == tsl) {
                    return 0;
                }

                return 1;
            }
        });

        // These are the settings for the merged cloud-drive and media-store album source, which is
        // the default start source. It gets 10 dp padding on every side and the app's default
        // comparator.
        AcdMSAlbumsSettings acdmsSettings = new AcdMSAlbumsSettings();
        int padding = UIProperties.dipToPix(10);
        acdmsSettings.setPadding(padding, padding, padding, padding);


        acdmsSettings.setVDOComparator(new UtilPerfectlyClearComparator(controller).getDefaultComparator());
        acdmsSettings.poolAndroid = mController.getActivity().getWDYApplication().getKeyspacePool();

        acdmsSettings.setExceptionDispatcher(new Src_AcdAndMedistoreAlbums.ExceptionDispatcher() {
            @Override
            public void onExceptionWhileInit(VirtualFileSystem g, Throwable t) {

            }
        });
        acdmsSettings.setViewMode(1);
        // Whether cloud-drive access is enabled is decided once, at construction. With WLAN-only
        // set and no WLAN at that moment it stays off, and in every other case it is on.
        if (mSettings.isACDOnWlanOnly()) {

            if (mController.isWLANConnected()) {
                acdmsSettings.setACDEnabled(true);
            } else {
                acdmsSettings.setACDEnabled(false);
            }
        } else {
            acdmsSettings.setACDEnabled(true);
        }

        // getToken blocks its calling thread until the login manager's token future completes. It
        // returns an empty string when the result is null, has no token, or the wait is
        // interrupted or fails.
        acdmsSettings.setAuthProvider(new VFSACD.AuthProvider() {
            @Override
            public String getToken() {
                // block and get token
                String result = "";
                LoginWithAmazonManager authManager = ((UIController) mController).getAmazonAuthManager();
                Log.d("Src_Acd", "Using manager + " + authManager + " to get token.");
                ListenableFuture<LoginWithAmazonManager.AuthenticationResult> future = authManager.getToken();
                try {
                    LoginWithAmazonManager.AuthenticationResult authResult;
                    authResult = future.get();
                    if (authResult != null && authResult.hasToken()) {
                        result = authResult.getToken();
                        Log.d("Src_Acd", "got token");
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.d("Src_Acd", "error " + e.getMessage());
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    Log.d("Src_Acd", "error " + e.getMessage());
                }
                Log.d("Src_Acd", "return token");

                return result;
            }
        });

        // Sources are registered in this order: merged albums, explorer, camera roll, and then the
        // plain cloud-drive source.
        mViewFilePicker.addSource(acdmsSettings);

        Src_Explorer.ExplorerSettings espSettings = new Src_Explorer.ExplorerSettings();
        espSettings.setViewMode(1);
        // The explorer lists only files that the images filter accepts.
        espSettings.setFilter(Src_Files.FilesSettings.Filter.IMAGES);
        mViewFilePicker.addSource(espSettings);

        Src_CameraRoll.CameraRollSettings scrSettings = new Src_CameraRoll.CameraRollSettings();
        scrSettings.setViewMode(1);

        String savePath = mSettings.getCameraImageSaveLocation();

        // directories first (by name), then files newest first
        VFS_Filesystem.getInstance().setFileComparator(new Comparator<java.io.File>() {
            @Override
            public int compare(File lhs, File rhs) {
                // A directory always comes before a file, whichever side of the comparison it is
                // on.
                if (lhs.isDirectory() && !rhs.isDirectory()) {
                    return -1;
                } else if (!lhs.isDirectory() && rhs.isDirectory()) {
                    return 1;
                } else if (lhs.isDirectory() && rhs.isDirectory()) {
                    // Two directories are ordered by String.compareTo on their names, which is
                    // case-sensitive.
                    return lhs.getName().compareTo(rhs.getName());
                } else {
                    // The names are crossed: ltl holds rhs's time and ltr holds lhs's. If lhs has
                    // time 300 and rhs 100, then ltl < ltr and the result is -1, putting the newer
                    // lhs first.
                    long ltl = rhs.lastModified();
                    long ltr = lhs.lastModified();

                    if (ltl < ltr) {
                        return -1;
                    }

                    if (ltr == ltl) {
                        return 0;
                    }

                    return 1;
                }
            }
        });

        // The camera roll source is rooted at the configured save location, wrapped as a
        // filesystem object.
        mCameraRollFolderVDO = VFS_Filesystem.getInstance().asVDO(new File(savePath));
        scrSettings.setCameraFolderVDO(mCameraRollFolderVDO);

        mViewFilePicker.addSource(scrSettings);


        // Pick mode begins with a long press. Drag picking stays off until setMultiselection turns
        // it on for grid layouts.
        mViewFilePicker.setInterceptForwardTouchEvents(true);
        mViewFilePicker.setPickEmptyFoldersEnabled(false);
        mViewFilePicker.addSource(acdsettings);
        mViewFilePicker.setColorText(0xffffffff);
        mViewFilePicker.setPickDragModeEnabled(false);
        mViewFilePicker.setPickModeStart(MVW_FilePicker.EPickModeStart.PICK_MODE_START_LONG_PRESS);

        mViewFilePicker.setUseAdapterSourceAsRoot(false);




        // When the camera was the entry point the picker starts on the camera roll. Every other
        // index starts on the merged album source.
        if (actionbarIndex == 1) {
            mViewFilePicker.setSourceAtStart(Src_CameraRoll.class);
        } else {
            mViewFilePicker.setSourceAtStart(Src_AcdAndMedistoreAlbums.class);
        }

        filePickerListener = new MVW_FilePicker.MVW_FilePickerListener() {

            // This mirrors the picker's pick mode as reported through onPickModeChanged. The pick
            // and unpick callbacks only update the title when it is true.
            private boolean mInPickMode = false;

            @Override
            public void onFileClicked(VirtualDataObject vdo) {
                correctPhoto(vdo);
            }

            @Override
            public void onFilePicked(VirtualDataObject vdo) {
                Log.d("onFilePicked", "picknick" + mInPickMode);

                if (mInPickMode) {
                    // One is added here, treating the file from this callback as not yet counted
                    // in the selection. The title update runs on the UI thread.
                    final int count = mViewFilePicker.getSelection().getCountSelectedFiles() + 1;
                    ((UIController) mController).post(new Runnable() {
                        @Override
                        public void run() {
                            ((UIController) mController).getActionBar().setTitle(count + " " + mContext.getString(R.string.athentech_view_photopicker_selected));
                            // The details entry only makes sense for a single file, so it is added
                            // at a count of 1 and removed otherwise.
                            if (count == 1) {
                                if (!mDropDownMenu.containsDropDownMenuItem(menu_show_details)) {
                                    mDropDownMenu.addViews(menu_show_details);
                                }

                            } else {
                                if (mDropDownMenu.containsDropDownMenuItem(menu_show_details)) {
                                    mDropDownMenu.removeView(menu_show_details);
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onFileUnpicked(VirtualDataObject vdo) {
                if (mInPickMode) {
                    // One is subtracted to match the selection once this file has gone. At a count
                    // of 0 the title is left alone, and the cleared or mode-changed callback
                    // resets it.
                    final int count = mViewFilePicker.getSelection().getCountSelectedFiles() - 1;
                    ((UIController) mController).post(new Runnable() {
                        @Override
                        public void run() {
                            if (count != 0) {
                                ((UIController) mController).getActionBar().setTitle(count + " " + mContext.getString(R.string.athentech_view_photopicker_selected));
                            }

                            if (count == 1) {

                                if (!mDropDownMenu.containsDropDownMenuItem(menu_show_details)) {
                                    mDropDownMenu.addViews(menu_show_details);
                                }

                            } else {
                                if (mDropDownMenu.containsDropDownMenuItem(menu_show_details)) {
                                    mDropDownMenu.removeView(menu_show_details);
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onPickedFilesCleared() {
                // Clearing every pick leaves multiselection, which restores the title and the
                // top-bar buttons.
                setMultiselection(false);
            }

            @Override
            public void onPickModeChanged(final boolean isInPickMode) {
                mInPickMode = isInPickMode;
                Log.d("onPickModeChanged", "onPickModeChanged" + mInPickMode);
                // setMultiselection changes views, so it runs directly only on the main thread and
                // is otherwise posted there.
                if (UtilsConcurrent.IsOnMainThread()) {
                    setMultiselection(isInPickMode);
                } else {
                    ((UIController) mController).post(new Runnable() {
                        @Override
                        public void run() {
                            setMultiselection(isInPickMode);
                        }
                    });
                }


                if (mInPickMode) {

                    // Entering pick mode with one file already selected shows "1 selected"
                    // straight away, since that file's pick callback may have come before this
                    // mode flag was set.
                    final int count = mViewFilePicker.getSelection().getCountSelectedFiles();
                    ((UIController) mController).post(new Runnable() {
                        @Override
                        public void run() {
                            if (count == 1) {
                                ((UIController) mController).getActionBar().setTitle(count + " " + mContext.getString(R.string.athentech_view_photopicker_selected));
                            }
                        }
                    });


                }
            }

            @Override
            public void onSourceChanged(Class<? extends Source<?>> source) {
                try {
                    // The source class is instantiated only to read its name resource. A value
                    // below 1 ends the callback early, which also skips the tooltip checks below.
                    if (source.newInstance().getResIdName() < 1) {
                        return; //Wait before source is ready
                    }
                    String uiLogNextState = "user has changed source view: "
                            + mContext.getString(source.newInstance().getResIdName());
                    ((UIController) mController).logAction(uiLogNextState);
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

                // The album tooltips appear while their shown-ID flag says they are still needed.
                if (source == Src_AcdAndMedistoreAlbums.class) {
                    if (ToolTipShownIDs.needToShowToolTipForId(mContext, "UIS_ALBUM_PICKER")) {
                        mViewTooltips.showTooltips();
                    }
                }

                if (mViewFilePicker != null) {
                    // The fixed-size grid layout is used inside a folder. Entering one switches
                    // the tooltip helper to the camera-roll set and shows it once, while its flag
                    // is still set.
                    if (mViewFilePicker.getLayoutType().equals(MVW_FilePicker.ELayoutType.LAYOUT_TYPE_GridVertFixedSize)) {

                        if (ToolTipShownIDs.needToShowToolTipForId(mContext, "UIS_ALBUM_PICKER_CAMERAROLL")) {
                            mTooltipHelperView.setActiveSet(TooltipHelperView.ToolTipSet.CAMERAROLL);
                            mViewTooltips.showTooltips();
                        }
                    }
                }
            }

            @Override
            public void onException(Throwable t) {
            }

            @Override
            public void onIn(final String absolutePath) {
                onChangeLocation(absolutePath);
            }

            @Override
            public void onUp(final String absolutePath) {
                onChangeLocation(absolutePath);
            }


            // This records the root path on the first call, updates isRoot, and sets the title to
            // the last segment of the readable path. In the explorer, "/" gives an empty title.
            private void onChangeLocation(String path) {
                if (rootPath == null) {
                    rootPath = path;
                }
                Source<?> currentSource = mViewFilePicker.getCurrentSource();
                String currentPathReadable = currentSource.getCurrentPathReadable();
                // If the source has no readable path, equals(null) is false, so isRoot becomes
                // false.
                isRoot = rootPath.equals(currentPathReadable);
                setActionBarLocation(currentPathReadable);
                if (currentSource instanceof Src_Explorer) {
                    if (currentPathReadable.equals("/")) {
                        setActionBarLocation(null);
                    } else {
                        setActionBarLocation(currentPathReadable);
                    }
                } else if (currentSource instanceof Src_AcdAndMedistoreAlbums) {
                    // For the merged album source a null path leaves the title from the general
                    // call above in place, which is empty.
                    if (currentPathReadable != null) {
                        setActionBarLocation(currentPathReadable);
                    }
                }

                if (mViewFilePicker != null) {
                    if (mViewFilePicker.getLayoutType().equals(MVW_FilePicker.ELayoutType.LAYOUT_TYPE_GridVertFixedSize)) {
                        if (ToolTipShownIDs.needToShowToolTipForId(mContext, "UIS_ALBUM_PICKER_CAMERAROLL")) {
                            mTooltipHelperView.setActiveSet(TooltipHelperView.ToolTipSet.CAMERAROLL);
                            mViewTooltips.showTooltips();
                        }
                    }
                }
            }

        };

        mViewFilePicker.setListener(filePickerListener);
        addView(mViewFilePicker);
        // The tooltip overlay is given the controller's content view, and it is added after the
        // picker and the helper view.
        mViewTooltips = new ViewPerfectlyClearTooltips(((UIController) mController).getContext(), mController.getContentView());
        mTooltipHelperView = new TooltipHelperView(((UIController) mController).getContext());
        addView(mTooltipHelperView);
        addView(mViewTooltips);


        mAdapterNavigation = new AdapterNavigation<String>(mContext, mNavigationItems);
        mAdapterNavigation.setTextColor(0xffffffff);

        // actionbarIndex must now be a valid index into mNavigationItems. An index of -1 was
        // replaced earlier by the stored view type.
        mAdapterNavigation.setTitle(mNavigationItems.get(actionbarIndex));

        final IActionBar actBar = mController.getActionBar();
        actBar.setDisplayHomeAsUpEnabled(false);
        // The action bar's navigation selection is set to match the resolved index.
        actBar.setSelectedNavigationItem(actionbarIndex);

        if (actionbarIndex != 0) {
            mActionbarIndexHack = actionbarIndex;
        }

        // One builder makes both dialogs. The yes button converts the selection at click time, so
        // it always deletes whatever is selected when confirmed.
        AlertDialog.Builder builder = new AlertDialog.Builder(((UIController) mController).getContext());
        builder.setTitle(mContext.getString(R.string.athentech_view_photopicker_delete_images));
        builder.setMessage(mContext.getString(R.string.athentech_view_photopicker_do_you_want_to_delete_this_selected_file));

        builder.setPositiveButton(mContext.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                deletePhotos(uriToVdo(mViewFilePicker.getSelection().getSelectedFiles()));
            }
        });

        builder.setCancelable(true);

        builder.setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        alertForOneImage = builder.create();

        // Changing only the message before the second create gives the plural dialog the same
        // buttons and behaviour.
        builder.setMessage(mContext.getString(R.string.athentech_view_photopicker_do_you_want_to_delete_these_selected_files));

        alertForMultipleImages = builder.create();

        // This instance receives motion gesture events through onGestureEvent until release
        // removes it.
        mController.getActivity().registerGestureListener(this);

        // While the splash shows, the side-menu drawer is put in mode 1. onAppear sets mode 0
        // again after hiding the splash.
        if (mShowSplash) {
            mSplashScreen = new SplashScreen(mContext, mController.getActivity().getWDYApplication());
            addView(mSplashScreen);
            mController.getStandardActionbarConfigurator().setSideMenuDrawerLayoutMode(1);
        } else {
            mController.getStandardActionbarConfigurator().setSideMenuDrawerLayoutMode(0);
        }

        PerformanceMeasure.finishMeasure(UIS_PhotosPicker.class.toString());
    }

    /**
     * Gesture events are posted to the main thread, where they also hide any visible tooltips.
     * Direction 8 is up and 4 is down. Action 1 starts auto-scroll from the picker's current
     * position at speed 0 and runs the first tick at once. Action 2 only clears the direction, so
     * the runnable decelerates and stops by itself.
     */
    @Override
    public void onGestureEvent(final WDYGestureEvent evt) {

        final StringBuffer msg = new StringBuffer();
        mController.post(new Runnable() {
            @Override
            public void run() {
                if (mViewTooltips != null) {
                    if (mViewTooltips.getVisibility() == View.VISIBLE) {
                        mViewTooltips.hideTooltips();
                    }
                }

                // direction 8: up; action 1: on, action 2: off
                if (evt.direction == 8) {
                    if (evt.action == 1) {
                        // Both the current and the last direction are set, so the coast after
                        // release keeps going up.
                        mAS_DirectionLast = mAS_Direction = EScrollDir.UP;
                        mAS_ScrollPosY = mViewFilePicker.getScrollPosY();
                        mAS_Speed = 0;
                        mAS_LastTimeTick = System.currentTimeMillis();
                        mAS_Run.run();

                        msg.append("UP Action on");
                    } else if (evt.action == 2) {
                        // Only the held direction is cleared; mAS_DirectionLast and the speed stay
                        // for the deceleration phase.
                        mAS_Direction = EScrollDir.NONE;
                        msg.append("UP Action off");
                    }
                }

                // direction 4: down
                if (evt.direction == 4) {
                    if (evt.action == 1) {
                        msg.append("Down Action on");
                        mAS_DirectionLast = mAS_Direction = EScrollDir.DOWN;
                        mAS_ScrollPosY = mViewFilePicker.getScrollPosY();
                        mAS_Speed = 0;
                        mAS_LastTimeTick = System.currentTimeMillis();
                        mAS_Run.run();

                    } else if (evt.action == 2) {
                        mAS_Direction = EScrollDir.NONE;
                        msg.append("Down Action off");
                    }
                }

                msg.append("direction = " + evt.direction + " action = " + evt.action);
            }
        });

    }

    /**
     * With null, the picker goes up one level, and if it can still go further up the screen resets
     * to the album source. Otherwise the path's parent folder is opened in the current source,
     * which must be Src_AcdAndMedistoreAlbums or the cast throws. onAppear catches that and falls
     * back to the album source.
     */
    public void gotoPath(VirtualDataObject path) {
        if (path == null) {
            if (mViewFilePicker.canGoUp()) {
                mViewFilePicker.goUp();
                if (mViewFilePicker.canGoUp()) {
                    resetUIS();
                }

            }
            return;
        }

        Src_AcdAndMedistoreAlbums src = (Src_AcdAndMedistoreAlbums) mViewFilePicker
                .getCurrentSource();
        // The parent is opened so that the folder containing the requested item is shown. The
        // title uses its display name when it provides one.
        VirtualDataObject d = path.getParent();
        if (d.hasAbstraction(AbstractionDisplayName.class)) {
            mController.getActionBar().setTitle(d.getAbstraction(AbstractionDisplayName.class).getDisplayName());
        }
        mViewFilePicker.setCurrentPath(src.getSettings(), d.getURI().getURI());
    }

    /**
     * Only a non-null, non-container object gets a dialog, which lists its EXIF data filtered by
     * the app's whitelist.
     */
    private void showDetails(VirtualDataObject lastPickedFile, View view) {

        if (lastPickedFile == null) {
            return;
        }

        if (lastPickedFile.isContainer()) {
            return;
        }

        ViewExif.showAsAlertDialog(mContext, lastPickedFile, "Details", ExifWhiteListProvider.getWhiteList());

    }

    /**
     * Shows the last segment of the path as the action bar title.
     *
     * @param path
     */
    private void setActionBarLocation(String path) {
        // The title becomes the text after the last slash. "/a/b/Album" gives "Album", "/" stays
        // "/", a path ending in "/" gives an empty title, and null becomes "". The home-as-up
        // arrow is enabled on every call.
        IActionBar actionbar = mController.getActionBar();
        if (path == null) {
            path = "";
        }

        actionbar.setDisplayHomeAsUpEnabled(true);

        if (!path.equals("/") && path.contains("/")) {
            path = path.substring(path.lastIndexOf("/") + 1, path.length());
        }
        actionbar.setTitle(path);
    }

    /**
     * This switches the picker to the given source through a future. On success it runs a
     * cloud-drive quota check when the new source is Src_Acd, then posts the title and home-as-up
     * update. A failure goes to handleACDFailure. It does nothing once release has nulled the
     * picker.
     */
    private void goToSource(final Class<? extends Source<?>> srcClz, boolean backNavigation, final String sourceName) {
        final boolean displayHomeAsUp = backNavigation;
        if (mViewFilePicker == null) {
            return;
        }

        ((UIController) mController).handleFuture(mViewFilePicker.goToSource(srcClz)).addCallback(new FutureCallback<Source<?>>() {

            @Override
            public void onSuccess(final Source<?> e) {
                if (e != null) {


                    if (e instanceof Src_Acd) {
                        Src_Acd acd = (Src_Acd) e;

                        try {
                            // checkQuota runs in the success callback. A low-quota result shows a
                            // buy-or-cancel dialog, and any other ExceptionAcd shows its message.
                            acd.checkQuota();
                        } catch (ExceptionAcd exp) {
                            if (ExceptionAcd.ExceptionAcdType.LOW_QUOTA_WARNING.equals(exp.getType())) {

                                AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                                alert.setTitle(mContext.getString(R.string.athentech_view_settingsmenu_lwa_clouddrive));
                                alert.setCancelable(false);
                                alert.setMessage(mContext.getString(R.string.fp_src_acd_quota_warning));

                                alert.setPositiveButton(mContext.getString(R.string.fp_src_acd_login_buy_quota_button), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        String url = "https://www.amazon.com/gp/photos/quota";
                                        intent.setData(Uri.parse(url));
                                        mContext.startActivity(intent);
                                        dialog.dismiss();

                                        // Either button of the quota dialog returns the screen to
                                        // the album source.
                                        resetUIS();
                                    }
                                });

                                alert.setNegativeButton(mContext.getString(R.string.fp_src_acd_login_cancel_button), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        resetUIS();
                                    }
                                });

                                alert.show();
                            } else {
                                Dlg.showMessage(mContext, exp.getMessage());
                            }
                        }
                    }

                    ((UIController) mController).post(new Runnable() {
                        // The title comes from the given source name rather than from the source,
                        // and the built-in title display is switched off.
                        @Override
                        public void run() {
                            final IActionBar actBar = ((UIController) mController).getActionBar();
                            actBar.setDisplayHomeAsUpEnabled(displayHomeAsUp);

                            actBar.setDisplayShowTitleEnabled(false);

                            mAdapterNavigation.setTitle(sourceName);
                            actBar.setTitle(sourceName);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                handleACDFailure(throwable);
            }
        });


    }

    /**
     * This state reports a touch as handled only when its x is below 10 pixels. No other handling
     * is done here.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return ev.getX() < 10;
    }

    /**
     * Only failures whose cause is an ExceptionAcd with a non-null type are shown to the user, and
     * all others are just printed. Each type gets its own dialog on the main thread. The paths
     * that leave the cloud drive call resetUIS, and a successful login opens the cloud-drive
     * source directly.
     */
    private void handleACDFailure(final Throwable throwable) {
        if (!(throwable.getCause() instanceof ExceptionAcd)) {
            throwable.printStackTrace();
            return;
        }

        mController.post(new Runnable() {
            @Override
            public void run() {

                final ExceptionAcd exp = (ExceptionAcd) throwable.getCause();

                if (exp.getType() == null) {
                    return;
                }

                AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                alert.setTitle(mContext.getString(R.string.athentech_view_settingsmenu_lwa_clouddrive));
                // The dialogs cannot be cancelled by default so that every exit goes through a
                // button that resets the screen. The offline case makes it cancellable and resets
                // on dismiss instead.
                alert.setCancelable(false);

                switch (exp.getType()) {
                    case OFFLINE:
                        alert.setMessage(mContext.getString(R.string.athentech_internet_message));
                        alert.setCancelable(true);

                        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                resetUIS();
                            }
                        });

                        alert.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        alert.show();
                        break;
                    case NOT_LOGGED_IN:
                        alert.setMessage(mContext.getString(R.string.fp_src_acd_not_logged_in));

                        alert.setPositiveButton(mContext.getString(R.string.fp_src_acd_login_dialog_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The login dialog is captured here so the login callbacks can
                                // dismiss it. Those callbacks switch to the UI thread first.
                                final DialogInterface d = dialog;
                                ((ModActLoginWithAmazon) ((UIController) mController).getContext().getModuleManager().getModule(
                                        ModActLoginWithAmazon.ID_MOD_ACT_LOGIN_WITH_AMAZON, ModActLoginWithAmazon.class)).login(new IModActLoginWithAmazonLoggedInListener() {
                                    @Override
                                    public void loggedIn() {

                                        ((UIController) mController).getContext().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                d.dismiss();

                                                AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                                                alert.setTitle(mContext.getString(R.string.athentech_view_settingsmenu_lwa_clouddrive));
                                                alert.setMessage(mContext.getString(R.string.fp_src_acd_login_success));
                                                alert.setCancelable(false);

                                                alert.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                        // After a confirmed login the screen goes straight
                                                        // to the cloud-drive source, titled with navigation
                                                        // entry 3.
                                                        goToSource(Src_Acd.class, true, mNavigationItems.get(3));
                                                    }
                                                });

                                                alert.show();
                                            }
                                        });
                                    }

                                    @Override
                                    public void loggedOut() {

                                        ((UIController) mController).getContext().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                d.dismiss();
                                                resetUIS();
                                                Dlg.showMessage(mContext, mContext.getString(R.string.fp_src_acd_login_failed)).show();
                                            }
                                        });
                                    }

                                    @Override
                                    public void error() {

                                        ((UIController) mController).getContext().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                d.dismiss();
                                                resetUIS();
                                            }
                                        });

                                    }

                                });
                            }
                        });
                        alert.setNegativeButton(mContext.getString(R.string.fp_src_acd_login_cancel_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                resetUIS();
                                dialog.cancel();
                            }
                        });
                        alert.show();

                        break;

                    case NOT_REGISTERED:
                        alert.setMessage(mContext.getString(R.string.fp_src_acd_not_registered));

                        alert.setPositiveButton(mContext.getString(R.string.fp_src_acd_register_dialog_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The registration button opens a web page through an ACTION_VIEW
                                // intent and then returns the screen to the album source.
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                String url = "http://www.amazon.com/clouddrive";
                                intent.setData(Uri.parse(url));
                                mContext.startActivity(intent);
                                dialog.dismiss();

                                resetUIS();
                            }
                        });

                        alert.setNegativeButton(mContext.getString(R.string.fp_src_acd_login_cancel_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                resetUIS();
                            }
                        });

                        alert.show();

                        break;
                    case LOW_QUOTA_WARNING:
                        alert.setMessage(mContext.getString(R.string.fp_src_acd_quota_warning));

                        alert.setPositiveButton(mContext.getString(R.string.fp_src_acd_login_buy_quota_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                String url = "https://www.amazon.com/gp/photos/quota";
                                intent.setData(Uri.parse(url));
                                mContext.startActivity(intent);
                                dialog.dismiss();

                                resetUIS();
                            }
                        });

                        alert.setNegativeButton(mContext.getString(R.string.fp_src_acd_login_cancel_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                resetUIS();
                            }
                        });

                        alert.show();

                        break;
                }
            }
        });
    }

    /**
     * This is posted so it runs after any dialog callback returns. It first switches the picker to
     * Src_Albums without waiting on that future, then navigates to the merged album source with
     * entry 0 as the title.
     */
    private void resetUIS() {
        mController.post(new Runnable() {
            @Override
            public void run() {
                mViewFilePicker.goToSource(Src_Albums.class);
                goToSource(Src_AcdAndMedistoreAlbums.class, true, mNavigationItems.get(0));
            }
        });

    }

    /**
     * Multiselection is only allowed in the fixed-size grid layout. In any other layout a pick
     * selection is cleared and the method returns before touching the top bar. In the grid, drag
     * picking follows the mode, and the top bar swaps between the camera button and the correct
     * and options buttons.
     */
    private void setMultiselection(boolean isInPickMode) {
        if (mViewFilePicker != null &&
                mViewFilePicker.getLayoutType() != null &&
                !mViewFilePicker.getLayoutType().equals(MVW_FilePicker.ELayoutType.LAYOUT_TYPE_GridVertFixedSize)) {
            if (mViewFilePicker.isInPickMode()) {
                mViewFilePicker.clearPickSelection();
            }
            return;
        }

        mViewFilePicker.setPickDragModeEnabled(isInPickMode);

        if (isInPickMode) {


            // The title is saved only once per pick session, so a repeated call cannot overwrite
            // it with an "N selected" title.
            if (lastTitle == null) {
                lastTitle = (String) mController.getActionBar().getTitle();
            }

            if (GlobalConfig.hasCamera(mContext)) {
                mTopItems.removeView(mCameraItem);
            }
            mTopItems.addViews(mBtnCorrect, mMenuOptions);
            mController.getActionBar().setDisplayHomeAsUpEnabled(true);
        } else {

            // The saved title is restored and then cleared, so a second exit call leaves the
            // current title alone.
            if (lastTitle != null) {
                mController.getActionBar().setTitle(lastTitle);
                lastTitle = null;
            }
            if (GlobalConfig.hasCamera(mContext)) {
                mTopItems.addViews(mCameraItem);
            }
            mTopItems.removeView(mMenuOptions);
            mTopItems.removeView(mBtnCorrect);
            mDropDownMenu.close();
            mViewFilePicker.clearPickSelection();
        }
    }

    /**
     * A tap on one photo is sent to the editor path as a one-element list.
     */
    private void correctPhoto(VirtualDataObject virtualDataObject) {
        ArrayList<VirtualDataObject> vdos = new ArrayList<VirtualDataObject>();
        vdos.add(virtualDataObject);
        gotoEditor("user has tapped on a photo", vdos, 0);
    }

    /**
     * A null list is logged and ignored, and a negative preview index becomes 0. Only the first
     * call schedules a switch. Loading stops and the list is copied so later selection changes do
     * not affect it. During the switch, whether the user was inside a folder is stored. One image
     * opens UIS_Image, while an empty list or several images open UIS_EditCorrection.
     */
    private void gotoEditor(final String action, List<VirtualDataObject> images, int previewNo) {
        if (images == null) {
            de.brilaro.core.log.Log.w(getClass(), "gotoEditor(): images can't be null!");
            return;
        }

        if (previewNo < 0)
            previewNo = 0;

        if (mIsGoingToEditor) {
            //ignoring, because we are already going to an editor state
            return;
        }
        mIsGoingToEditor = true;

        mViewFilePicker.stopLoadingContent();

        // The switch runs later, so it works on this copy rather than on the caller's list.
        final ArrayList<VirtualDataObject> imagesCopy = new ArrayList<VirtualDataObject>();
        imagesCopy.addAll(images);
        final int finalPreviewNo = previewNo;

        setGoingForward(new OnSwitchState() {
            @Override
            public AbsUserInterfaceState switchState() throws SwitchingException {
                ((UIController) mController).logActionAndNextState(action, "EditCorrection Screen");

                boolean isSubFolder = isCurrentSourceSubFolder();
                // This is stored under "PHOTOPICKER_BACK_TO_SUB" when the editor opens, recording
                // whether the picker was inside a folder at that moment.
                Storage.setBooleanValue(mContext, isSubFolder, "PHOTOPICKER_BACK_TO_SUB");

                disableAnimForNextStateSwitch();

                if (imagesCopy.size() == 1) {
                    return new UIS_Image((UIController) mController, imagesCopy.get(0), UIS_PhotosPicker.class, true, null);
                } else {
                    return new UIS_EditCorrection((UIController) mController, action, imagesCopy, finalPreviewNo, true);
                }
            }
        });
    }

    /**
     * Releases the file picker and its listeners.
     */
    @Override
    protected synchronized void release() {
        // Deregister the listeners
        if (mViewFilePicker != null) {
            // Detaching the gesture and picker listeners before destroy stops callbacks reaching a
            // released screen. Nulling the field makes a second call do nothing, and the guards
            // elsewhere then skip their picker work.
            mController.getActivity().removeGestureListener(UIS_PhotosPicker.this);
            mViewFilePicker.setOnTouchListener(null);
            mViewFilePicker.setListener(null);
            mViewFilePicker.destroy();

            mViewFilePicker = null;
        }


    }

    @Override
    protected void onAppear() {
        PerformanceMeasure.startMeasure("PICKER_ON_APPEAR");

        if (mViewFilePicker != null) {
            // initLazy may return null, and then no source navigation happens on this appearance.
            // On success, a requested path is opened if one was given, with any failure there
            // falling back to the album source.
            ListenableFuture<Void> f = mViewFilePicker.initLazy();

            if (f != null) {
                ((UIController) mController).handleFuture(f).addCallback(new FutureCallback<Void>() {

                    @Override
                    public void onSuccess(Void v) {

                        ((UIController) mController).post(new Runnable() {
                            @Override
                            public void run() {
                                if (mGotoPathOnAppear != null) {
                                    try {
                                        gotoPath(mGotoPathOnAppear);
                                    } catch (Exception ex) {
                                        goToSource(Src_AcdAndMedistoreAlbums.class, false, mNavigationItems.get(0));
                                    }
                                    // The requested path is cleared after the first attempt, so
                                    // later appearances open the album source.
                                    mGotoPathOnAppear = null;
                                } else {
                                    goToSource(Src_AcdAndMedistoreAlbums.class, false, mNavigationItems.get(0));
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        t.printStackTrace();
                    }
                });
            }
        }

        PerformanceMeasure.startMeasure("PRE_POST_HIDE");
        // The splash is hidden in timed steps. After 100 ms the quick guide shows once, and its
        // first-start flag is cleared before showing. About 100 ms later the splash fades, the top
        // bar is shown and the drawer returns to mode 0. At 300 ms a fallback hides the splash if
        // the fade step has not already cleared the field.
        if (mSplashScreen != null) {
            ((UIController) mController).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (GlobalConfig.hasUnlockFeatures(GlobalConfig.UnlockFeatures.QUICK_GUIDE)) {

                        // The flag defaults to true, so the guide shows on the first start and
                        // never again once it has been set false.
                        if (UtilsStorage.getBooleanValue(mContext,
                                "QUICK_GUIDE_SHOULD_SHOW_ON_FIRST_START", true)) {
                            UtilsStorage.setBooleanValue(mContext, false,
                                    "QUICK_GUIDE_SHOULD_SHOW_ON_FIRST_START");

                            new DialogQuickGuide(((UIController) mController)).show();
                        }
                    }
                    ((UIController) mController).postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            AnimationFactory.fade(8, null, mSplashScreen);
                            // Clearing the field stops onLayout and onMeasure from handling the
                            // splash and lets the 300 ms fallback skip it.
                            mSplashScreen = null;
                            PerformanceMeasure.finishMeasure("APP_START_UNTIL_SPLASH_HIDDEN");
                            mTopItems.show();
                            mTopItems.bringToFront();
                            ((UIController) mController).getStandardActionbarConfigurator().setSideMenuDrawerLayoutMode(0);

                        }
                    }, 100);
                }
            }, 100);
            mController.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mSplashScreen != null) {
                        mSplashScreen.setVisibility(View.GONE);
                        mSplashScreen = null;
                    }
                    ((UIController) mController).getStandardActionbarConfigurator().setSideMenuDrawerLayoutMode(0);
                }
            }, 300);
        }
        PerformanceMeasure.finishMeasure("PRE_POST_HIDE");
        PerformanceMeasure.finishMeasure("PICKER_ON_APPEAR");
    }

    /**
     * The fixed-size grid layout marks being inside a folder rather than at a source's list of
     * albums.
     */
    private boolean isCurrentSourceSubFolder() {
        return mViewFilePicker != null && mViewFilePicker.getLayoutType().equals(MVW_FilePicker.ELayoutType.LAYOUT_TYPE_GridVertFixedSize);
    }

    /**
     * Back checks run in this order: close the side menu, hide tooltips, then clear a grid pick
     * selection. Next the picker goes up a level, or, at the top, the method returns to navigation
     * item 0, opens the camera, or exits on a second press within 2500 ms. It always reports the
     * press as handled.
     */
    @Override
    public boolean dispatchBackButtonClick() {
        if (mController.getStandardActionbarConfigurator().closeSidemenu()) {
            return true;
        }

        if (mViewTooltips != null) {
            if (mViewTooltips.hideTooltips()) {
                return true;
            }
        }

        if (isCurrentSourceSubFolder() && mViewFilePicker.isInPickMode()) {
            mViewFilePicker.clearPickSelection();
            return true;
        }

        if (mViewFilePicker != null) {

            if (mViewFilePicker.canGoUp()) {
                ((UIController) mController).handleFuture(mViewFilePicker.goUp())
                        .addCallback(new FutureCallback<Boolean>() {
                            @Override
                            public void onSuccess(Boolean b) {
                                // Once a successful step up has finished, the home-as-up arrow
                                // shows only if a further step up is possible.
                                if (b) {
                                    ((UIController) mController).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!mViewFilePicker.canGoUp()) {
                                                ((UIController) mController).getActionBar().setDisplayHomeAsUpEnabled(false);

                                            } else {
                                                ((UIController) mController).getActionBar().setDisplayHomeAsUpEnabled(true);

                                            }
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFailure(Throwable t) {
                                t.printStackTrace();

                            }
                        });
            } else {
                // At the top of a non-root source, the first back press switches the navigation
                // back to item 0 instead of leaving the screen.
                if (!isRoot) {

                    final IActionBar actBar = mController.getActionBar();

                    int index = actBar.getSelectedNavigationIndex();
                    if (index != 0) {
                        actBar.setSelectedNavigationItem(0);
                        return true;
                    }
                }

                if (mReturnToUIS.equals(UIS_Camera.class)) {
                    setGoingBackward(new AbsUserInterfaceState.OnSwitchState() {
                        @Override
                        public AbsUserInterfaceState switchState() throws SwitchingException {
                            return new UIS_Camera(((UIController) mController), "user has pressed back button");
                        }
                    });
                } else {

                    long t = AnimationUtils.currentAnimationTimeMillis();

                    // With a first press at 10000 ms, a second at 11500 ms is 1500 ms later and
                    // finishes the screen. One at 13000 ms instead restarts the window and shows
                    // the toast again.
                    if (t - mLastBackBtnClick < 2500) {
                        finish();
                    } else {
                        mLastBackBtnClick = t;
                        Toast.makeText(this.mContext, getRString(R.string.athentech_clickagain_to_close, (Object) null), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        return true;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        final int initialTop = t;
        int topActionBar = mController.getActionBar().getActionBarHeight();
        // The picker starts below the action bar. With t = 0 and a 56-pixel bar it spans from 56
        // to b, while the overlays and the top bar cover the full area from the original top.
        t += topActionBar;
        mViewFilePicker.layout(l, t, r, b);
        mViewTooltips.layout(l, initialTop, r, b);
        mTooltipHelperView.layout(l, initialTop, r, b);
        mTopItems.layout(l, initialTop, r, b);
        // This is called on every layout so the top bar stays above the picker and overlays added
        // after it.
        mTopItems.bringToFront();

        if (mSplashScreen != null) {
            mSplashScreen.layout(l, initialTop, r, b);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = View.MeasureSpec.getSize(widthMeasureSpec);
        final int height = View.MeasureSpec.getSize(heightMeasureSpec);
        int actionbarHeight = mController.getActionBar().getActionBarHeight();

        // The picker gets an exact height of the available height minus the action bar. For
        // example, 1000 minus 56 gives 944, while its width is capped at the available width.
        mViewFilePicker.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(height - actionbarHeight, View.MeasureSpec.EXACTLY));

        mViewTooltips.measure(widthMeasureSpec, heightMeasureSpec);
        mTooltipHelperView.measure(widthMeasureSpec, heightMeasureSpec);

        mTopItems.measure(widthMeasureSpec, heightMeasureSpec);

        if (mSplashScreen != null) {
            mSplashScreen.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private void selectAllItems() {
        // The title shows the adapter's item count in the current view rather than the selection's
        // own count.
        mViewFilePicker.pickAllInCurrentView();
        mController.post(new Runnable() {
            @Override
            public void run() {
                ((UIController) mController).getActionBar().setTitle(mViewFilePicker.getAdapter().getCount() + " " + mContext.getString(R.string.athentech_view_photopicker_selected));
            }
        });
    }

    private void deselectAllItems() {

        // Leaving multiselection also clears the pick selection and restores the saved title.
        setMultiselection(false);
    }

    /**
     * Deletion runs as one background job, and each deletable item is deleted in its own nested
     * job. Items without OperationDelete are skipped. The outer job waits for all of them, and a
     * progress dialog tracks the count. Whether the job succeeds, fails or is cancelled, done
     * clears the selection and refreshes the lists.
     */
    private void deletePhotos(List<VirtualDataObject> photos) {

        final VirtualDataObject[] store = new VirtualDataObject[photos.size()];

        for (int i = 0; i < store.length; i++) {
            store[i] = photos.get(i);
        }

        int szt = store.length;

        // szt ends up as the item count minus one, and the progress maximum adds the one back.
        // Four items give a maximum of 4.
        --szt;
        ListenableFuture<Void> future = GCD.submit("super delete job", new ProgressCallable<FutureProgress, Void>() {

            @Override
            public Void call() throws Exception {
                // The counter is reset per job. Each inner job publishes counter/size before
                // incrementing, so with 4 items the published fractions are 0, 0.25, 0.5 and 0.75.
                mDelImageCounter = 0;
                final VirtualDataObject[] items = store;
                final int size = store.length;

                ArrayList<Future> futures = new ArrayList<Future>(size);

                for (int i = 0; i < items.length; i++) {
                    final VirtualDataObject virtualDataObject = items[i];

                    if (virtualDataObject.hasAbstraction(OperationDelete.class)) {
                        final OperationDelete op = virtualDataObject.getAbstraction(OperationDelete.class);

                        Future<Void> future = GCD.submit("delete" + i,
                                new Callable<Void>() {
                                    @Override
                                    public Void call() throws Exception {
                                        op.delete();

                                        FutureProgress progress = new FutureProgress((float) mDelImageCounter / size, 0);
                                        publishProgress(progress);
                                        ++mDelImageCounter;
                                        return null;
                                    }
                                });

                        futures.add(future);
                    }
                }

                // Waiting on every inner future turns the first inner failure into an
                // ExecutionException. That fails the outer job, and the failure callback still
                // runs done.
                for (Future f : futures) {
                    f.get();
                }

                return null;
            }
        });

        IFutureMessageFactory.BasicMessageOptions msgOptions = new IFutureMessageFactory.BasicMessageOptions();
        msgOptions.propertyTitle().setValue(mContext.getString(R.string.athentech_view_photopicker_deleting) + "...");
        msgOptions.propertyIndeterminate().setValue(false);
        msgOptions.propertyMaximum().setValue(szt + 1);

        IntentFilter bat = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver returns the current sticky battery intent without registering
        // anything. EXTRA_PLUGGED then reports the charging source, defaulting to -1.
        Intent batteryStatus = mContext.registerReceiver(null, bat);
        int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        // The extra hint message is only added while the device is charging over USB.
        if (plugged == BatteryManager.BATTERY_PLUGGED_USB) {
            msgOptions.propertyMessage().setValue(mContext.getString(R.string.athentech_view_photopicker_speed_up_this_process));
        }


        FutureMessageFactoryAndroid msgFct = new FutureMessageFactoryAndroid(mContext, mController.getActivity().getModuleManager());
        future.addCallback(new PostFutureCallback<Void>() {

            @Override
            protected void onPostExecute(Void nothing) throws Exception {
                done();
            }

            @Override
            protected void onFailed(Throwable t) {
                t.printStackTrace();
                done();
            }

            @Override
            protected void onCancelled(Void nothing) {
                done();
            }

            private void done() {
                de.brilaro.core.log.Log.d(getClass(), "Deleting done");
                deselectAllItems();
                // Both the navigation adapter and the picker are refreshed so deleted photos and
                // emptied albums disappear.
                mAdapterNavigation.notifyDataSetChanged();
                ((UIController) mController).handleFuture(mViewFilePicker.notifyDataSetChanged());
            }
        });

        // Attaching the future makes the factory show a progress message with these options while
        // the delete job runs.
        msgFct.futureAttached(future, msgOptions);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Tooltips are hidden on rotation or any other configuration change, since they were
        // positioned for the old layout.
        if (null != mViewTooltips)
            mViewTooltips.hideTooltips();
    }

    @Override
    public String getName() {
        return "AlbumPhotos Screen";
    }

    @Override
    protected boolean releasePriorStateChange(Runnable runnable) {
        return false;
    }


    /**
     * The auto-scroll code assigns only NONE, UP and DOWN. isVertical is true for exactly UP and
     * DOWN.
     */
    private enum EScrollDir {
        NONE,
        LEFT,
        UP,
        RIGHT,
        DOWN;

        public static boolean isVertical(EScrollDir d) {
            return d == UP || d == DOWN;
        }
    }
}
