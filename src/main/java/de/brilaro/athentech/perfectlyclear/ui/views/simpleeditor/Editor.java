package de.brilaro.athentech.perfectlyclear.ui.views.simpleeditor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import de.brilaro.athentech.perfectlyclear.ActivityPerfectlyClear;
import de.brilaro.athentech.perfectlyclear.RWrapper;
import de.brilaro.athentech.perfectlyclear.customization.Customization;
import de.brilaro.athentech.perfectlyclear.graphics.ImageProcessorFactory;
import de.brilaro.athentech.perfectlyclear.ui.UIController;
import de.brilaro.athentech.perfectlyclear.ui.dialogs.DialogPurchase;
import de.brilaro.athentech.perfectlyclear.ui.dnd.DnDEHandlerImageContainer;
import de.brilaro.athentech.perfectlyclear.ui.dnd.DnDIHandlerAlbumsPhotos;
import de.brilaro.athentech.perfectlyclear.ui.models.AdapterImageContainer;
import de.brilaro.athentech.perfectlyclear.ui.views.ViewImageBar;
import de.brilaro.athentech.perfectlyclear.ui.views.ViewTopBar;
import de.brilaro.doc.IP_FaceBeautifierSettings;
import de.brilaro.lib.api.android.API11;
import de.brilaro.lib.api.android.APIAbstractionLayer;
import de.brilaro.lib.api.android.billing.BillingPurchaseService;
import de.brilaro.athentech.perfectlyclear.app.ConstraintHandler;
import de.brilaro.lib.dialog.DialogError;
import de.brilaro.lib.dialog.DialogInfo;
import de.brilaro.lib.graphics.BitmapProvider;
import de.brilaro.lib.graphics.BitmapScaleOptions;
import de.brilaro.lib.graphics.DefaultBitmapFactory;
import de.brilaro.lib.graphics.WDYBitmapBuffer;
import de.brilaro.lib.graphics.WDYBitmapFactory;
import de.brilaro.lib.graphics.WDYBitmapFactoryProvider;
import de.brilaro.lib.io.nfs.KFile;
import de.brilaro.lib.io.nfs.KString;
import de.brilaro.lib.io.nfs.Key;
import de.brilaro.lib.io.nfs.PartitionOptions;
import de.brilaro.lib.io.nfs.PersistenceConnection;
import de.brilaro.lib.io.nfs.PersistenceManager;
import de.brilaro.lib.io.nfs.SynchronousLocatedPersistenceView;
import de.brilaro.lib.io.nfs.impl.QuotaFactory;
import de.brilaro.lib.ip.ImageProcessor;
import de.brilaro.lib.ip.ImageProcessorBAHandler;
import de.brilaro.lib.ip.ImageProcessorFileBuilder;
import de.brilaro.lib.ip.ImageWorkerSettings;
import de.brilaro.lib.ip.ImageWorkerStack;
import de.brilaro.lib.utils.Android;
import de.brilaro.lib.utils.Log;
import de.brilaro.lib.utils.thumbnails.IThumbnail;
import de.brilaro.lib.utils.thumbnails.MediaStoreImageInfo;
import de.brilaro.lib.view.AsyncTaskPostCallback;
import de.brilaro.lib.view.animation.AlphaAnimation;
import de.brilaro.lib.view.animation.TranslateAnimation;
import de.brilaro.lib.view.dnd.DnDContext;
import de.brilaro.lib.view.dnd.DnDEvent;
import de.brilaro.lib.view.dnd.DnDViewLayer;
import de.brilaro.lib.view.dnd.DnDViewWrapper;
import de.brilaro.lib.view.dnd.DragSourceAdapter;
import de.brilaro.lib.view.dnd.ExportHandler;
import de.brilaro.lib.view.dnd.ImportHandler;
import de.brilaro.lib.view.tooltip.TTHotSpot;
import de.brilaro.lib.view.tooltip.Tooltip;
import de.brilaro.lib.view.tooltip.TooltipProvider;
import de.brilaro.lib.widget.ViewHelper;
import de.brilaro.perfectlyclear.PerfectlyClearSettings;

import fi.harism.curl.CurlView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Registers itself as the observer of its own ImageProcessorBAHandler in the constructor, so the
 * on* callbacks at the end of the class are driven by that handler. Several of them are called
 * from a thread other than the UI thread, so they post their UI work instead of touching views
 * directly.
 */
public class Editor extends RelativeLayout implements TooltipProvider, ImageProcessorBAHandler.ImageProcessorHandlerObserver
{
	/**
	 * A callback for the Editor, which is used to notify the callback, as soon as the preview images are loaded, one
	 * at time.
	 */
	public static interface OnEditorLoadingCallback
	{
		/**
		 * Called as soon as the first preview image is loaded.
		 * 
		 * @param previewImage
		 *            the loaded preview image
		 */
		void onOriginalPreviewLoaded ( Bitmap previewImage );

		/**
		 * Called as soon as the second preview image is loaded.
		 * 
		 * @param previewImage
		 *            the loaded preview image
		 */
		void onPerfectClearPreviewLoaded ( Bitmap previewImage );
	}

	/**
	 * A simple callback for the editor, so that the housing Activity knows if there was an unrecoverable error.
	 */
	public static interface EditorStatusCallback
	{
		/**
		 * Called from the editor as soon as an unrecoverable error occurs.
		 * 
		 * @param t
		 *            non null object thrown by the runtime, maybe holding additional information
		 */
		void onUnrecoverableError ( Throwable t );
	}

	/**
	 * When true, showPurchaseDialog calls mBillingCallback.onResultReceived right after showing
	 * the dialog; with the constant false that branch is never taken.
	 */
	private static final boolean DEBUG_FAKE_PURCHASE_CALLBACK = false;
	/**
	 * When true, the constructor skips requestPurchased, so earlier purchases are not restored and
	 * the adapters stay unpaid until a new purchase succeeds.
	 */
	private static final boolean DEBUG_DISABLE_REQUEST_PURCHASED = false;
	/**
	 * Durations in milliseconds for Animation.setDuration. The long value is used when the whole
	 * tool set slides in or out, the middle value for the corrections bar and its open button, and
	 * the short value for the help button, the slider panel, the before/after labels and the
	 * partial show and hide.
	 */
	public static final long TOOLS_SLIDE_DURATION_LONG = 750;
	private static final long TOOLS_SLIDE_DURATION_MID = 400;
	private static final long TOOLS_SLIDE_DURATION_SHORT = 250;

	/**
	 * Fixed view ids that the RelativeLayout rules in setLayoutToPortrait and setLayoutToLandscape
	 * use as anchors, for example ABOVE ID_VIEWPRESETSBAR. Each child that is an anchor must get
	 * its id before those rules are applied.
	 */
	private static final int ID_SPLITIMAGEPANE = 5;
	private static final int ID_VIEWPRESETSBAR = 6;
	private static final int ID_VIEWIMAGEBAR = 7;
	private static final int ID_VIEWCORRECTIONSBAR = 8;
	private static final int ID_VIEWBUTTON_OPEN = 9;

	/**
	 * Partition name of the bitmap cache that holds the decoded "small" and "normal" versions of
	 * each photo, created on first use in the constructor.
	 */
	private static final String TABLE_EDITOR_THUMBNAILS = "editor_thumbs";

	/**
	 * Set once in the constructor from the display. The full limit is the larger screen side and
	 * the fast limit is half of it; for a 1280x720 display they are 1280 and 640.
	 */
	private final Customization mCustom;
	private final int mMaxFullQuadraticResolution;
	private final int mMaxFastQuadraticResolution;

	// views
	private ViewTopBar mTopBar;
	/**
	 * Runner through which the editor posts most of its UI work (setPhoto, peel-off steps and
	 * observer results). onLayout marks it valid and destroy shuts it down.
	 */
	private ConstraintHandler mHandler;

	private E_ViewPresetsBar mPresetsBar;

	private ViewImageBar mImageBar;

	private E_ViewCorrectionsBar mCorrectionsBar;
	private ImageButton mBtnOpenCorrectionBar;
	private ViewSplitImage mViewSplitImage;
	private TextView mTVBefore, mTVAfter;
	protected ImageView mHelpButton;
	private LinearLayout mSliderPanel;
	private SliderPanel mSliderPanelContent;

	private boolean mIsPortraitLayout;

	/**
	 * Per-file settings store keyed by file path. The "my preset" entries are kept in the same
	 * store under the fixed keys "PCSettings" and "DOCSettings".
	 */
	private SynchronousLocatedPersistenceView<Object> mSettingsStore;
	/**
	 * Cache of decoded photos, backed by the TABLE_EDITOR_THUMBNAILS partition, which purges its
	 * least-used entries once 128 MiB is reached.
	 */
	private SynchronousLocatedPersistenceView<Bitmap> mThumbStore;

	private ImageProcessorBAHandler mImageProcessorBAHandler;
	/**
	 * Files whose peel-off transition has already played. onImagePreviewLoaded blocks and
	 * onImageLoaded peels off only for files not in this set; setPhotoUnSecure removes a file from
	 * it when checkSameFilename is false, so the transition plays again for that file.
	 */
	private HashSet<String> mImagesAlreadyBeenShownToTheUser = new HashSet<String>();
	/**
	 * Path of the photo being edited. It is the key for persistCurrentSettings and is compared in
	 * setPhotoUnSecure so that selecting the same file again does nothing.
	 */
	private String mCurrentFile;
	private ImageWorkerStack.ImageWorkerStackSettings mCurrentSettings;
	/**
	 * Lazily filled by getPCSettings from mCurrentSettings and reset to null whenever a new photo
	 * is set, so it always refers into the current file's settings.
	 */
	private PerfectlyClearSettings mPCSettings;

	/**
	 * Lazily filled by getDOCSettings, with the same lifecycle as mPCSettings; these are the face
	 * corrections that need the purchase.
	 */
	private IP_FaceBeautifierSettings mDOCSettings;

	/**
	 * Copies of the saved "my preset". Both stay null until saveCorrSettingsAsMyPreset or
	 * loadCorrSettingsAsMyPreset fills them, and updatePresetButtonStates needs both to be
	 * non-null before it can match preset slot 1.
	 */
	private PerfectlyClearSettings mPCSettingsMyPreset;
	private IP_FaceBeautifierSettings mDOCSettingsMyPreset;

	/**
	 * True while the corrections bar is open. It decides whether the bar or its open button is
	 * animated in showEditorTools and hideEditorTools, whether openSliderPanel shows the panel,
	 * and whether the open-button tooltip is offered.
	 */
	private boolean mIsCorretionsBatOpen = false;
	/**
	 * Armed by face-correction edits and by the Beautify preset, and disarmed by the next
	 * showPurchaseDialogIfNeeded call that has a non-null button, so the dialog is offered at most
	 * once per arming.
	 */
	private boolean mShowPurchaseDialog = false;

	/**
	 * Present only between preparePeelOffView and the end of the peel-off animation, when
	 * peelOffView removes it and sets it to null.
	 */
	private PeelOffView mPeelOffView;
	/**
	 * True from preparePeelOffView until the peel-off animation has finished. While it is set,
	 * finished calculations do not release the queued user action.
	 */
	private boolean mPeelOffPending;
	/**
	 * Ends a calculation once no peel-off is pending: it clears the pending flag, restores the
	 * title and runs the queued action once. peelOffView clears mPeelOffPending before calling it,
	 * because otherwise this runnable would do nothing.
	 */
	private Runnable mCalculationFinished = new Runnable()
	{
		@Override
		public void run ()
		{
			if (!mPeelOffPending)
			{
				mCalculationPending = false;
				hideWorkingProgressBar();
				if (mNextDelayedUserAction != null)
				{
					mNextDelayedUserAction.run();
					mNextDelayedUserAction = null;
				}
			}
		}
	};

	/**
	 * Receives the slider and toggle events of the correction selected at the moment. It is
	 * replaced on every correction click and set to null first, so programmatic slider updates are
	 * not reported to the old or the new correction.
	 */
	private UIConfigurationCallback mCurrentUIConfigurationCallback;
	private UIController mController;
	/**
	 * Single slot for the action to run after the current calculation; a newer action replaces an
	 * older one that has not run yet.
	 */
	private Runnable mNextDelayedUserAction;
	/**
	 * Set by applySettings, preparePeelOffView and setPhotoUnSecure, and cleared when the handler
	 * reports applied settings or when mCalculationFinished runs.
	 */
	private boolean mCalculationPending = false;
	/**
	 * True right after a new photo is set. The first image update then selects correction 0 so the
	 * slider panel shows real values.
	 */
	private boolean mFirstStart;
	// true until the first photo has been set
	private boolean mInvalidState = true;

	/**
	 * Shared drag-and-drop state, fed with raw touch events from the image bar's touch listener.
	 * Both DnD wrappers are bound to it in initDnD.
	 */
	private DnDContext mDnDContext;
	private DnDViewLayer mViewDnDLayer;
	private View mViewDnDReceiver;

	private int mTopBarMargin;
	/**
	 * Result of a purchase started from the purchase dialog. Only the PURCHASED state unlocks both
	 * adapters; any other state leaves them as they are.
	 */
	private AsyncTaskPostCallback<BillingPurchaseService.PurchasedHistoryItem> mBillingCallback = new AsyncTaskPostCallback<BillingPurchaseService.PurchasedHistoryItem>()
	{
		@Override
		public void onStarted ()
		{
		}

		@Override
		public void onResultReceived ( BillingPurchaseService.PurchasedHistoryItem result )
		{
			switch (result.getPurchaseState())
			{
				case PURCHASED:
				{
					mCorrectionsBar.getAdapter().setAllPayed();
					mPresetsBar.getAdapter().setAllPayed();
					FlurryAgent.logEvent ( "InAppPurchase Completed" );
					break;
				}
			}
		}

		@Override
		public void onFailed ( Throwable t )
		{
			// Builds a user message from the billing response code. Only USER_CANCELED also logs
			// an analytics event, and a null response code gives the fixed text "no result code".
			t.printStackTrace();
			Log.e(getClass(), t );
			DialogError dlg = mController.getCustomization ().createDialogError ( getContext (), null );
			String msg;
			if ( t instanceof BillingPurchaseService.BillingException )
			{
				BillingPurchaseService.BillingException be = (BillingPurchaseService.BillingException) t;
				if ( be.getResponseCode() != null )
				{
					String m;
					switch (be.getResponseCode())
					{
						case RESULT_SERVICE_UNAVAILABLE:
							m = Android.getRString ( getResources(), RWrapper.string.athentech_view_purchase_problem_result_serviceunavailable );
							break;
						case RESULT_BILLING_UNAVAILABLE:
							m = Android.getRString ( getResources(), RWrapper.string.athentech_view_purchase_problem_result_billingunavailable );
							break;
						case RESULT_DEVELOPER_ERROR:
							m = Android.getRString ( getResources(), RWrapper.string.athentech_view_purchase_problem_result_developererror );
							break;
						case RESULT_ERROR:
							m = Android.getRString ( getResources(), RWrapper.string.athentech_view_purchase_problem_result_error );
							break;
						case RESULT_USER_CANCELED:
							m = Android.getRString ( getResources(), RWrapper.string.athentech_view_purchase_problem_result_usercanceled );
							FlurryAgent.logEvent ( "InAppPurchase Failed" );
							break;
						default:
							// An unknown code is put into the message as raw text, so the user
							// still sees which code came back.
							m = "unkown response code " + be.getResponseCode();
						break;
					}
					msg = Android.getRString ( getResources(), RWrapper.string.athentech_view_purchase_problem, m );
				}
				else
				{
					msg = Android.getRString ( getResources(), RWrapper.string.athentech_view_purchase_problem, "no result code" );
				}
			}
			else
			{
				// Failures that are not BillingException get a fixed English message with the
				// exception text instead of a localized one.
				msg = "Sorry, but the purchase failed. Reason: " + t.getMessage ();
			}
			dlg.setMessage ( msg );
			dlg.show();
		}
	};
	private EditorStatusCallback mEditorStatusCallback;
	private boolean mDestroyed;
	private final Object mPeelOffSync = new Object ();

	/**
	 * Builds every child view, wires its listeners, chooses the layout for the current orientation
	 * and finally asks billing for earlier purchases. The order matters: initDnD must run after
	 * mImageBar and mViewDnDReceiver exist, and the layout methods need all view ids assigned.
	 * mDnDContext, which the image bar's touch listener uses, is created by initDnD later in this
	 * same constructor.
	 */
	public Editor(UIController controller, ViewTopBar topBar, int position, EditorStatusCallback editorStatusCallback)
	{
		super ( controller.getContext () );
		//set controller
		mController = controller;
		//set topbar
		mTopBar = topBar;
		// The runner is created with default ConstraintSettings; it is marked valid later from
		// onLayout.
		ConstraintHandler.ConstraintSettings settings = new ConstraintHandler.ConstraintSettings ();
		mHandler = new ConstraintHandler ( settings );
		mCustom = controller.getCustomization ();
		mEditorStatusCallback = editorStatusCallback;

		Context context = controller.getContext ();
		Context viewContext = getContext();
		PersistenceConnection con = controller.getActivity ().getWDYApplication ().getPersistenceConnection ();
		// The processing handler shares the application's persistence connection, and registering
		// this view makes it receive all load, apply and error callbacks.
		mImageProcessorBAHandler = new ImageProcessorBAHandler ( viewContext, con );
		mImageProcessorBAHandler.registerObserver ( this );

		mSettingsStore = ImageProcessorFactory.createSettingsPersistence ( con );
		try
		{
			// The partition is created only once and then reused. copyOnWrite and the ring-buffer
			// quota (128 x 1024 x 1024 = 134,217,728 bytes, purging least-used entries) bound how
			// much decoded photo data stays on disk.
			if ( !con.partitionExists ( TABLE_EDITOR_THUMBNAILS ) )
			{
				/*
				 * Create the thumbnail partition on first use, as a ring buffer purging the least used entries
				 */
				PartitionOptions options = new PartitionOptions ();
				options.persistenceClass = PartitionOptions.CLASS_NORMAL;
				options.copyOnWrite = true;
				options.quota =
						QuotaFactory.getInstance ().createRingBuffer ( 128L * 1024 * 1024, QuotaFactory.RingBufferRule.PURGE_LEAST_USED );
				con.partitionCreate ( TABLE_EDITOR_THUMBNAILS, options );
			}
			mThumbStore = PersistenceManager.getBitmapLocatedConnection ( controller.getActivity ().getWDYApplication ().getPersistenceConnection (), TABLE_EDITOR_THUMBNAILS );
		}
		catch ( IOException e )
		{
			// Without the thumbnail store no photo can be decoded, so an IOException here makes
			// the constructor fail instead of leaving a half-built editor.
			throw new RuntimeException ( e );
		}

		final DisplayMetrics dm = getContext ().getResources ().getDisplayMetrics ();

		// Example: with heightPixels 720 and widthPixels 1280 the full limit is 1280 and the fast
		// limit is 640. These limits are read only by the bitmap providers in setPhotoUnSecure.
		mMaxFullQuadraticResolution = Math.max ( dm.heightPixels, dm.widthPixels );
		mMaxFastQuadraticResolution = mMaxFullQuadraticResolution / 2;

		/* Set the background art-work */
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), RWrapper.drawable.athentech_albumsphotos_background);
		// The background bitmap is tiled in both directions with REPEAT, so it covers any view
		// size without being stretched.
		BitmapDrawable bd = new BitmapDrawable(bitmap);
		bd.setTileModeXY ( Shader.TileMode.REPEAT, Shader.TileMode.REPEAT );
		setBackgroundDrawable(bd);
        /* END - Set the background art-work */

		/*
		 * Let's do the layout when it's the one which is needed now
		 */
		Configuration config = getResources ().getConfiguration ();
		// The orientation is read once here and again in onConfigurationChanged. Many animations
		// branch on this flag, so it must match the layout that is currently applied.
		mIsPortraitLayout = config.orientation == Configuration.ORIENTATION_PORTRAIT;

		mPresetsBar = new E_ViewPresetsBar ( context, mIsPortraitLayout );
		mPresetsBar.setVisibility ( View.INVISIBLE );

		mPresetsBar.setId ( ID_VIEWPRESETSBAR );
		addView( mPresetsBar );

		AdapterImageContainer adapterViewImageContainer = mController.getAdapterImageContainer ();

		// This image bar overrides setVisibility so that with fewer than two photos it becomes
		// GONE whatever is requested. For example, showEditorTools asks for VISIBLE, but with one
		// photo the bar stays GONE, which lets RelativeLayout anchors that use alignWithParent
		// fall back to the parent.
		mImageBar = new ViewImageBar ( getContext (), null, adapterViewImageContainer.getQuadraticMaxThumbnailSize (), true, mIsPortraitLayout )
		{
			@Override
			public void setVisibility ( int visibility )
			{
				if ( adapterViewImageContainer.getCount () < 2 )
				{
					super.setVisibility ( GONE );
				}
				else
				{
					super.setVisibility ( visibility );
				}
			}
		};
		mImageBar.setVisibility ( View.INVISIBLE );
		mImageBar.setId ( ID_VIEWIMAGEBAR );
		mImageBar.setOuterShadowVisible ( false );
		mImageBar.setAdapter ( adapterViewImageContainer );

		int initialImage = position;
		// Preselects the photo at the constructor's position argument; loading that photo is
		// triggered separately through editPreviewImage or editPreviewImages.
		mImageBar.selectImage (initialImage);
		// Tapping a thumbnail goes through editPreviewImage with checkSameFilename true, so
		// tapping the photo already shown does nothing, and the change is queued while a
		// calculation runs.
		mImageBar.setImageContainerListener ( new ViewImageBar.ImageContainerListener() {
			@Override
			public void onImageSelected ( int position )
			{
				editPreviewImage ( adapterViewImageContainer.getItem( position ).getFilename() );
			}
		});

		// Every touch on the image bar is passed to the drag-and-drop context and reported as
		// consumed, so drag detection sees the whole gesture.
		mImageBar.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch ( View v, MotionEvent event )
			{
				mDnDContext.onTouch(event);
				return true;
			}
		});

		addView( mImageBar );

		// When photos are removed and fewer than two remain while the bar is visible, the bar
		// slides down off screen. Only the animation runs here; the visibility rule in the
		// overridden setVisibility hides the bar the next time its visibility is set.
		adapterViewImageContainer.registerDataSetObserver ( new DataSetObserver()
		{
			@Override
			public void onChanged ()
			{
				super.onChanged ();
				if (mImageBar.getVisibility () == View.VISIBLE && adapterViewImageContainer.getCount() < 2)
				{
					final TranslateAnimation tla;
					// The distance is measured from the bar's top to the editor's bottom; with an
					// editor 1000 px high and the bar's top at 900 px it slides 100 px down.
					tla = new TranslateAnimation(0,0,0,getHeight() - mImageBar.getTop());
					tla.setInterpolator(new AccelerateInterpolator());
					tla.setDuration( 300 );
					mImageBar.startAnimation( tla );
				}
			}
		} );


		mCorrectionsBar = new E_ViewCorrectionsBar ( context, mIsPortraitLayout );
		mCorrectionsBar.setVisibility ( View.INVISIBLE );
		mCorrectionsBar.setId ( ID_VIEWCORRECTIONSBAR );
		addView( mCorrectionsBar );

		// Closing slides the corrections bar out (left by its width in portrait, up by its height
		// in landscape), slides the open button in from the opposite offset, brings the image bar
		// back, restores the title and closes the slider panel.
		mCorrectionsBar.setOnClickClose(new OnClickListener() {
			@Override
			public void onClick ( View v )
			{
				mCorrectionsBar.setVisibility( View.INVISIBLE );
				TranslateAnimation tla;
				if (mIsPortraitLayout)
				{
					tla = new TranslateAnimation( 0, -mCorrectionsBar.getWidth(), 0, 0 );
				}
				else
				{
					tla = new TranslateAnimation( 0, 0, 0, -mCorrectionsBar.getHeight() );
				}
				tla.setInterpolator( new AccelerateDecelerateInterpolator() );
				tla.setDuration( TOOLS_SLIDE_DURATION_MID );
				mCorrectionsBar.startAnimation(tla);

				mBtnOpenCorrectionBar.setVisibility(View.VISIBLE);
				if (mIsPortraitLayout)
				{
					tla = new TranslateAnimation( mCorrectionsBar.getWidth(), 0, 0, 0 );
				}
				else
				{
					tla = new TranslateAnimation( 0, 0, mCorrectionsBar.getHeight(), 0 );
				}
				tla.setInterpolator(new AccelerateDecelerateInterpolator());
				tla.setDuration(TOOLS_SLIDE_DURATION_MID);
				mBtnOpenCorrectionBar.startAnimation(tla);

				// Cleared before the image bar is shown again, because openSliderPanel and the
				// tool animations read this flag.
				mIsCorretionsBatOpen = false;
				mImageBar.setVisibility(View.VISIBLE);
				mImageBar.setEnabled( true );
				mTopBar.setTitleToStandard ();

				closeSliderPanel();
			}
		});

		// Saves the current corrections as "my preset". If the purchase dialog appears, saving
		// happens only through its cancel button, which first resets the face settings to default;
		// pressing buy does not save. If no dialog appears, saving happens at once.
		mCorrectionsBar.setOnClickSaveMyPreset ( new OnClickListener() {
			@Override
			public void onClick ( final View v )
			{
				final Runnable runSavePreset = new Runnable() {
					@Override
					public void run ()
					{
						saveCorrSettingsAsMyPreset ();
						// Slot 1 of the presets bar is the "my preset" slot, the same index
						// updatePresetButtonStates selects when the settings match the saved
						// preset.
						mPresetsBar.setPresetSelected ( 1 );
						Toast.makeText ( getContext (), Android.getRString ( Editor.this, RWrapper.string.athentech_view_editor_msg_personalsettingssaved ), Toast.LENGTH_SHORT ).show ();
					}
				};

				if ( !showPurchaseDialogIfNeeded ( v, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel ( DialogInterface dialog )
					{
						runSavePreset.run();
					}
				}))
				{
					runSavePreset.run();
				}

				// The analytics event is logged on every click, whether or not the preset was
				// saved.
				FlurryAgent.logEvent ( "Custom Preset Created" );
			}
		});

		// The open button's padding and background are cleared here and the padding again in each
		// layout method, so its image sits flush at the start of its bounds with FIT_START.
		mBtnOpenCorrectionBar = new Bla ( context );
		mBtnOpenCorrectionBar.setScaleType(ImageView.ScaleType.FIT_START);
		mBtnOpenCorrectionBar.setVisibility ( View.INVISIBLE );
		mBtnOpenCorrectionBar.setBackgroundDrawable(null);
		mBtnOpenCorrectionBar.setPadding(0, 0, 0, 0);
		mBtnOpenCorrectionBar.setId ( ID_VIEWBUTTON_OPEN );
		addView( mBtnOpenCorrectionBar );

		// Opening mirrors the close handler: the bar slides in from its hidden offset and the
		// button slides out the same way. The image bar is made GONE only when the button
		// animation ends, so it stays visible while the bar moves in.
		mBtnOpenCorrectionBar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick ( View v )
			{
				mCorrectionsBar.setVisibility( View.VISIBLE );
                TranslateAnimation tla;
                if (mIsPortraitLayout)
                {
                    tla = new TranslateAnimation( -mCorrectionsBar.getWidth(), 0, 0, 0 );
                }
                else
                {
                    tla = new TranslateAnimation( 0, 0, -mCorrectionsBar.getHeight(), 0 );
                }
                tla.setInterpolator( new AccelerateDecelerateInterpolator() );
                tla.setDuration( TOOLS_SLIDE_DURATION_MID );
                mCorrectionsBar.startAnimation(tla);

                mBtnOpenCorrectionBar.setVisibility(View.INVISIBLE);
                if (mIsPortraitLayout)
                {
                    tla = new TranslateAnimation( 0,  mCorrectionsBar.getWidth(), 0, 0 );
                }
                else
                {
                    tla = new TranslateAnimation( 0,  0, 0, mCorrectionsBar.getHeight() );
                }
                tla.setInterpolator( new AccelerateDecelerateInterpolator() );
                tla.setDuration( TOOLS_SLIDE_DURATION_MID );
				tla.setAnimationListener(new Animation.AnimationListener() {
					@Override public void onAnimationStart(Animation animation) {}
					@Override public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						mImageBar.setVisibility(View.GONE);
					}
				});
                mBtnOpenCorrectionBar.startAnimation(tla);

				mIsCorretionsBatOpen = true;
				// The image bar is disabled while the bar is open, and the title shows the name of
				// the selected correction.
				mImageBar.setEnabled( false );
				mTopBar.setTitle ( mCorrectionsBar.getCurrentCorrectionName() );

				openSliderPanel();
			}
		});

		// The split pane shows the original on the left and the corrected image on the right;
		// onImagesValid fills both sides.
		mViewSplitImage = new ViewSplitImage ( context );
		mViewSplitImage.setId ( ID_SPLITIMAGEPANE );
		addView( mViewSplitImage );

		// The two labels stay invisible except while the splitter is being dragged, when the
		// splitter callback fades them in and out.
		mTVBefore = new TextView( context );
		mTVBefore.setText(RWrapper.string.athentech_view_editor_before);
		mTVBefore.setTextSize( 16 );
		mTVBefore.setVisibility ( View.INVISIBLE );
		addView(mTVBefore);

		mTVAfter = new TextView( context );
		mTVAfter.setText(RWrapper.string.athentech_view_editor_after);
		mTVAfter.setTextSize( 16 );
		mTVAfter.setVisibility ( View.INVISIBLE );
		addView(mTVAfter);

		// Fades the before/after labels in while the splitter is dragged and out when it is
		// released, using one AlphaAnimation shared by both labels.
		mViewSplitImage.setOnSplitterChangedCallback ( new ViewSplitImage.OnSplitterChangedCallback()
		{
			private Transformation mTransformation = new Transformation ();
			// Created with alpha 0 to 0, so the first sample before any drag yields 0 and the
			// first fade-in starts fully transparent.
			private AlphaAnimation mAnimation = new AlphaAnimation ( 0f, 0f );
			{
				mAnimation.setDuration ( TOOLS_SLIDE_DURATION_SHORT );
				// The labels get a software layer only on SDK levels 11 to 15 (Honeycomb through
				// Ice Cream Sandwich MR1).
				if (APIAbstractionLayer.SDK_CURRENT >= Build.VERSION_CODES.HONEYCOMB && APIAbstractionLayer.SDK_CURRENT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
				{
					API11.View_setLayerType ( mTVAfter, View.LAYER_TYPE_SOFTWARE, null );
					API11.View_setLayerType ( mTVBefore, View.LAYER_TYPE_SOFTWARE, null );
				}
			}

			private float getCurrentAlpha ()
			{
				// Samples the shared animation at the current animation clock, so reversing a fade
				// starts from the alpha on screen.
				mAnimation.getTransformation ( AnimationUtils.currentAnimationTimeMillis(), mTransformation );
				return mTransformation.getAlpha ();
			}

			@Override
			public void onSplitterChanged ( int newPosition, int maxViewWidth, int maxViewHeight )
			{

			}

			@Override
			public void onSplitterChangeStart ()
			{
				// Example: if the fade-out is halfway at alpha 0.5 when a new drag starts, the
				// fade-in runs from 0.5 to 1 instead of jumping to 0.
				float currentAlpha = getCurrentAlpha ();

				// Visibility is set to the final state at once; the restarted animation only
				// controls how the labels are drawn during the transition.
				mTVBefore.setVisibility ( View.VISIBLE );
				mTVAfter.setVisibility ( View.VISIBLE );

				mTVAfter.clearAnimation ();
				mTVBefore.clearAnimation ();

				mAnimation.reset ();
				mAnimation.set ( currentAlpha, 1f );

				mTVBefore.startAnimation ( mAnimation );
				mTVAfter.startAnimation ( mAnimation );
			}

			@Override
			public void onSplitterChangeStop ()
			{
				float currentAlpha = getCurrentAlpha ();

				// Labels become INVISIBLE right away while the fade-out from the sampled alpha to
				// 0 is still drawn for TOOLS_SLIDE_DURATION_SHORT.
				mTVBefore.setVisibility ( View.INVISIBLE );
				mTVAfter.setVisibility ( View.INVISIBLE );

				mTVAfter.clearAnimation ();
				mTVBefore.clearAnimation ();

				mAnimation.reset ();
				mAnimation.set ( currentAlpha, 0f );

				mTVBefore.startAnimation ( mAnimation );
				mTVAfter.startAnimation ( mAnimation );
			}
		} );

		// The help button's image comes from the customization's albums-photos configuration and
		// stays hidden until the tools are shown.
		mHelpButton = new ImageView ( context );
		mHelpButton.setImageResource ( mCustom.getConfigAlbumsPhotos ().drawableResTooltipBtn );
		mHelpButton.setVisibility ( View.INVISIBLE );
		addView ( mHelpButton );

		// The slider panel centers a SliderPanel capped at 360 dp high; with a seek bar maximum of
		// 100, progress 37 reaches callbacks as part 0.37.
		mSliderPanel = new LinearLayout ( context );
		mSliderPanel.setVisibility ( View.INVISIBLE );
		mSliderPanel.setOrientation ( LinearLayout.VERTICAL );
		mSliderPanel.setGravity ( Gravity.CENTER );
		mSliderPanelContent = new SliderPanel ( context );
		mSliderPanelContent.setMaximumHeight ( ViewHelper.dipToPix ( context, 360 ) );
		mSliderPanelContent.getSeekBar ().setMax ( 100 );
		mSliderPanel.addView ( mSliderPanelContent, new LinearLayout.LayoutParams ( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
		addView ( mSliderPanel );

		// Connects the seek bar, the enable toggle, the corrections bar and the presets bar; this
		// must follow the creation of all of them.
		setupButtons();

		// The top bar's settings menu starts hidden and comes back with showEditorTools or
		// showSomeEditorTools.
		mTopBar.hideSettingsMenu ( TOOLS_SLIDE_DURATION_LONG );


		// The drag layer fills the editor and is added after the content views, so the dragged
		// thumbnail is drawn above them.
		mViewDnDLayer = new DnDViewLayer(context);
		addView(mViewDnDLayer, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		// A plain non-clickable view that the layout rules place over the image area; it serves
		// only as the drop target that initDnD wraps.
		mViewDnDReceiver = new View(context);

		mViewDnDReceiver.setClickable(false);
		addView(mViewDnDReceiver);

		initDnD();

		// The layout methods replace the layout params of every child, so they must run after all
		// children are added and after initDnD.
		if (mIsPortraitLayout)
		{
			setLayoutToPortrait();
		}
		else
		{
			setLayoutToLandscape();
		}

		//requesting purchased items
			
		if (!DEBUG_DISABLE_REQUEST_PURCHASED) {
            // Asks billing for existing purchases; mAlreadyPurchasedCallback is a field
            // initializer, so it is already set when the constructor body reaches this line.
            controller.getActivity ().getBillingPurchaseService ().requestPurchased ( mAlreadyPurchasedCallback );
        }
    }
	
	/**
	 * Restores earlier purchases. Only the item id "correctionpack_portrait" unlocks both
	 * adapters; other ids are ignored and an empty list changes nothing.
	 */
	private AsyncTaskPostCallback<List<BillingPurchaseService.PurchasedItem>> mAlreadyPurchasedCallback = new AsyncTaskPostCallback<List<BillingPurchaseService.PurchasedItem>>() 
	{
		@Override
		public void onStarted ()
		{
			
		}
		
		@Override
		public void onResultReceived(List<BillingPurchaseService.PurchasedItem> result)
		{
			for ( BillingPurchaseService.PurchasedItem p : result )
			{
				if ( "correctionpack_portrait".equals ( p.getItemId() ) )
				{
					mCorrectionsBar.getAdapter().setAllPayed ();
					mPresetsBar.getAdapter().setAllPayed ();
				}
			}
		}

		// A failed restore shows a plain message with the exception text, and the adapters stay
		// unpaid.
		@Override
		public void onFailed ( Throwable t )
		{
			t.printStackTrace();
			Log.e(getClass(), t );
			DialogError dlg = mController.getCustomization ().createDialogError ( getContext (), null );
			dlg.setMessage ( "Cannot restore your purchases. Reason: " + t.getMessage () );
			dlg.show();
		}
	};


	/**
	 * Stores the top bar height offset. It changes the current layout only in landscape, where the
	 * image, labels, slider panel and help button sit under the top bar; setLayoutToLandscape
	 * reads the stored value after an orientation switch.
	 */
	public void setTopBarMargin ( int topBarMargin )
	{
		mTopBarMargin = topBarMargin;

		if ( !mIsPortraitLayout )
		{
			LayoutParams lp = (LayoutParams) mViewSplitImage.getLayoutParams ();

			lp.topMargin = mTopBarMargin;
			mViewSplitImage.setLayoutParams ( lp );

			// Example: at density 2, pTop is 16 px, so with a 48 px margin the labels sit 64 px
			// from the top.
			int pLeft = ViewHelper.dipToPix ( getContext (), 2 );
			int pTop = ViewHelper.dipToPix ( getContext (), 8 );

			lp = (LayoutParams) mTVBefore.getLayoutParams ();
			lp.topMargin = mTopBarMargin + pTop;
			mTVBefore.setLayoutParams ( lp );

			lp = (LayoutParams) mTVAfter.getLayoutParams ();
			lp.topMargin = mTopBarMargin + pTop;
			mTVAfter.setLayoutParams ( lp );

			lp = (LayoutParams) mSliderPanel.getLayoutParams ();
			lp.topMargin = mTopBarMargin;
			mSliderPanel.setLayoutParams ( lp );

			lp = (LayoutParams) mHelpButton.getLayoutParams ();
			lp.leftMargin = pLeft;
			// The help button is placed below the "before" label by adding that label's text size
			// in pixels to the label's own offset.
			lp.topMargin = mTopBarMargin + pTop + (int) mTVBefore.getTextSize ();
			mHelpButton.setLayoutParams ( lp );

		}
	}

	/**
	 * These getters report layout results, so they return 0 until the bars have been measured and
	 * laid out.
	 */
	public int getRightOfCorrectionsBar(){
		return mCorrectionsBar.getRight();
	}
	public int getMeasuredWidthOfCorrectionsBar(){
		return mCorrectionsBar.getMeasuredWidth();
	}
	public int getMeasuredWidthOfPresetsBar(){
		return mPresetsBar.getMeasuredWidth();
	}

	/**
	 * The layout is rebuilt in place on rotation instead of recreating the editor, so edits, flags
	 * and the loaded photo survive.
	 */
	@Override
	protected void onConfigurationChanged (Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mIsPortraitLayout = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
		if (mIsPortraitLayout)
		{
			setLayoutToPortrait();
		}
		else
		{
			setLayoutToLandscape();
		}
	}


	/**
	 * Portrait stacks from the bottom: presets bar, then corrections bar and open button above it,
	 * then the split image filling what is left, with the slider panel on the right edge above the
	 * corrections bar.
	 */
	private void setLayoutToPortrait ()
	{
		Context context = getContext();
		mPresetsBar.changeLayoutOrientation( true );
		LayoutParams lp = new LayoutParams ( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
		lp.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
		lp.addRule( RelativeLayout.CENTER_HORIZONTAL );
		lp.alignWithParent = true;
		mPresetsBar.setLayoutParams ( lp );

		// The image bar gets portrait params only when there is more than one photo; otherwise it
		// keeps its previous params and is hidden by its visibility rule.
		if (mImageBar.getAdapter().getCount() > 1)
		{
			mImageBar.changeLayoutOrientation( true );
			lp = new LayoutParams ( LayoutParams.WRAP_CONTENT, ViewHelper.dipToPix( context, 66 ));
			lp.addRule( RelativeLayout.ABOVE, ID_VIEWPRESETSBAR );
			lp.addRule( RelativeLayout.RIGHT_OF, ID_VIEWBUTTON_OPEN);
			lp.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
			// The negative 42 dp left margin pulls the 66 dp high image bar over part of the open
			// button it is placed right of.
			lp.leftMargin = ViewHelper.dipToPix( context, -42 );
			mImageBar.setLayoutParams ( lp );
		}

		mCorrectionsBar.changeLayoutOrientation( true );
		lp = new LayoutParams ( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
		lp.addRule( RelativeLayout.ABOVE, ID_VIEWPRESETSBAR );
		mCorrectionsBar.setLayoutParams ( lp );

		lp = new LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
		lp.addRule( RelativeLayout.ABOVE, ID_VIEWPRESETSBAR );
		// The open button shares the corrections bar's top edge, so it appears where the bar would
		// be when the bar is closed.
		lp.addRule( RelativeLayout.ALIGN_TOP, ID_VIEWCORRECTIONSBAR );
		mBtnOpenCorrectionBar.setLayoutParams ( lp );
		
		mBtnOpenCorrectionBar.setImageResource(RWrapper.drawable.athentech_corr_btn_open);
		mBtnOpenCorrectionBar.setPadding(0, 0, 0, 0);
		
		lp = new LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );
		lp.addRule( RelativeLayout.ABOVE, ID_VIEWCORRECTIONSBAR );
		// alignWithParent makes the split image fall back to the parent edge when its anchor is
		// GONE.
		lp.alignWithParent = true;
		mViewSplitImage.setLayoutParams ( lp );

		int pLeft = ViewHelper.dipToPix ( getContext (), 2 );
		int pTop = ViewHelper.dipToPix ( getContext (), 8 );

		lp = new LayoutParams ( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
		lp.addRule ( RelativeLayout.ALIGN_PARENT_TOP );
		lp.addRule ( RelativeLayout.ALIGN_PARENT_LEFT );
		lp.setMargins ( pLeft, pTop, 0, 0 );
		mTVBefore.setLayoutParams ( lp );

		lp = new LayoutParams ( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
		lp.addRule ( RelativeLayout.ALIGN_PARENT_TOP );
		lp.addRule ( RelativeLayout.ALIGN_PARENT_RIGHT );
		lp.setMargins ( 0, pTop, pLeft, 0 );
		mTVAfter.setLayoutParams ( lp );

		// The help button is a fixed 40 dp square in the top-left corner, below the "before"
		// label.
		int helpButtonSize = ViewHelper.dipToPix ( context, 40 );
		lp = new LayoutParams ( helpButtonSize, helpButtonSize );
		lp.addRule ( RelativeLayout.ALIGN_PARENT_TOP );
		lp.addRule ( RelativeLayout.ALIGN_PARENT_LEFT );
		lp.topMargin = pTop + (int) mTVBefore.getTextSize ();
		lp.leftMargin = pLeft;
		mHelpButton.setLayoutParams ( lp );

		lp = new LayoutParams ( LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT );
		lp.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
		lp.topMargin = ViewHelper.dipToPix ( context, 10 );
		lp.addRule( RelativeLayout.ABOVE, ID_VIEWCORRECTIONSBAR );
		mSliderPanel.setLayoutParams ( lp );

		// In portrait the drop target covers everything above the corrections bar, the same area
		// as the split image.
		lp = new LayoutParams ( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );
		lp.addRule( RelativeLayout.ABOVE, ID_VIEWCORRECTIONSBAR );
		mViewDnDReceiver.setLayoutParams ( lp );
	}

	/**
	 * Landscape places columns from left to right: presets bar, then corrections bar and open
	 * button, then the split image. The top bar margin is applied to everything drawn over the
	 * image.
	 */
	private void setLayoutToLandscape ()
	{
		Context context = getContext();
		mPresetsBar.changeLayoutOrientation( false );
		LayoutParams lp = new LayoutParams ( LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT );
		lp.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
		lp.alignWithParent = true;
		mPresetsBar.setLayoutParams ( lp );

		if (mImageBar.getAdapter().getCount() > 1)
		{
			mImageBar.changeLayoutOrientation( false );
			// Mirror of the portrait case: 66 dp wide, with a negative 42 dp top margin that pulls
			// the bar up over the open button.
			lp = new LayoutParams ( ViewHelper.dipToPix( context, 66 ), LayoutParams.WRAP_CONTENT);
			lp.addRule( RelativeLayout.RIGHT_OF, ID_VIEWPRESETSBAR);
			lp.addRule( RelativeLayout.BELOW, ID_VIEWBUTTON_OPEN);
			lp.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
			lp.topMargin = ViewHelper.dipToPix( context, -42 );
			mImageBar.setLayoutParams ( lp );
		}
		
		mCorrectionsBar.changeLayoutOrientation( false );
		lp = new LayoutParams ( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT );
		lp.addRule( RelativeLayout.RIGHT_OF, ID_VIEWPRESETSBAR );
		mCorrectionsBar.setLayoutParams ( lp );

		lp = new LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
		lp.addRule( RelativeLayout.RIGHT_OF, ID_VIEWPRESETSBAR );
		// The open button shares the corrections bar's right edge in landscape, so it sits where
		// the bar's edge would be.
		lp.addRule( RelativeLayout.ALIGN_RIGHT, ID_VIEWCORRECTIONSBAR );
		mBtnOpenCorrectionBar.setLayoutParams ( lp );

		mBtnOpenCorrectionBar.setImageResource(RWrapper.drawable.athentech_corr_btn_landscape_open);
		mBtnOpenCorrectionBar.setPadding(0, 0, 0, 0);

		lp = new LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );
		lp.alignWithParent = true;
		lp.addRule( RelativeLayout.RIGHT_OF, ID_VIEWCORRECTIONSBAR );
		lp.topMargin = mTopBarMargin;
		mViewSplitImage.setLayoutParams ( lp );

		int pLeft = ViewHelper.dipToPix ( getContext (), 2 );
		int pTop = ViewHelper.dipToPix ( getContext (), 8 );

		lp = new LayoutParams ( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
		lp.addRule ( RelativeLayout.ALIGN_PARENT_TOP );
		lp.addRule( RelativeLayout.RIGHT_OF, ID_VIEWCORRECTIONSBAR );
		lp.leftMargin = pLeft;
		lp.topMargin = mTopBarMargin + pTop;
		mTVBefore.setLayoutParams ( lp );

		lp = new LayoutParams ( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
		lp.addRule ( RelativeLayout.ALIGN_PARENT_TOP );
		lp.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
		lp.rightMargin = pLeft;
		lp.topMargin = mTopBarMargin + pTop;
		mTVAfter.setLayoutParams ( lp );

		int helpButtonSize = ViewHelper.dipToPix ( context, 40 );
		lp = new LayoutParams ( helpButtonSize, helpButtonSize );
		lp.addRule ( RelativeLayout.ALIGN_PARENT_TOP );
		lp.addRule( RelativeLayout.RIGHT_OF, ID_VIEWCORRECTIONSBAR );
		lp.leftMargin = pLeft;
		lp.topMargin = mTopBarMargin + pTop + (int) mTVBefore.getTextSize ();
		mHelpButton.setLayoutParams ( lp );

		lp = new LayoutParams ( LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT );
		lp.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
		lp.topMargin = ViewHelper.dipToPix ( context, 10 );
		lp.topMargin = mTopBarMargin;
		mSliderPanel.setLayoutParams ( lp );

		lp = new LayoutParams ( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );
		lp.addRule( RelativeLayout.RIGHT_OF, ID_VIEWCORRECTIONSBAR );
		mViewDnDReceiver.setLayoutParams ( lp );
	}

	/**
	 * Casts the adapter item at the selected position to MediaStoreImageInfo, so the adapter must
	 * hold that type.
	 */
	public MediaStoreImageInfo getCurrentImage ()
	{
		return (MediaStoreImageInfo) mImageBar.getAdapter ().getItem ( mImageBar.getSelectedViewPosition () );
	}

	private DnDViewWrapper mDnDViewDnDReceiver;
	private DnDViewWrapper mDnDViewImageContainer;

	/**
	 * Sets up two drag participants on one context: the drop-target view only imports, and the
	 * image bar only exports its pressed thumbnail. The drag listener moves the drawn thumbnail,
	 * tracks whether the pointer is over the target and selects another photo after a successful
	 * drop.
	 */
	public void initDnD()
	{
		mDnDContext = new DnDContext();

		mDnDViewDnDReceiver = new DnDViewWrapper(mViewDnDReceiver, mDnDContext, false, 0)
		{
			// The import handler is bound to the image bar's adapter, so the drop is handled
			// against the same list the image bar shows.
			private DnDIHandlerAlbumsPhotos importHandler = new DnDIHandlerAlbumsPhotos ( (AdapterImageContainer) mImageBar.getAdapter () );

			@Override
			public boolean canExport()
			{
				return false;
			}
			@Override
			public ExportHandler getExportHandler()
			{
				return null;
			}
			@Override
			public boolean canImport()
			{
				return true;
			}
			@Override
			public ImportHandler getImportHandler()
			{
				return importHandler;
			}
		};


		mDnDViewImageContainer = new DnDViewWrapper(mImageBar, mDnDContext, false, 0)
		{
			private DnDEHandlerImageContainer exportHandler = new DnDEHandlerImageContainer ( Editor.this.getContext (), mImageBar );

			@Override
			public ImportHandler getImportHandler()
			{
				return null;
			}
			@Override
			public boolean canImport()
			{
				return false;
			}
			@Override
			public ExportHandler getExportHandler()
			{
				return exportHandler;
			}

			// A drag can start only from a pressed thumbnail that implements IThumbnail and has
			// finished loading; any other view returns false.
			@Override
			public boolean canExport()
			{
				View v = mImageBar.getPressedView ();


				boolean isLoaded = false;
				if (v instanceof IThumbnail)
				{
					IThumbnail t = (IThumbnail) v;
					isLoaded = t.isLoadingFinished ();
				}
				return isLoaded;
			}
		};


		mDnDViewImageContainer.setDragSourceListener(new DragSourceAdapter()
		{
			// Remembers whether the pointer is over the drop target, so enter and exit effects run
			// once per crossing instead of on every move.
			private boolean mInTarget;

			@Override
			public void dragStart(DnDEvent dragAndDropEvent)
			{
				// The drag layer is offset by the image bar's position, so the dragged thumbnail
				// is drawn under the finger in editor coordinates.
				mViewDnDLayer.setOffset(mImageBar.getLeft(), mImageBar.getTop());
				mViewDnDLayer.dragStart(dragAndDropEvent);
				MotionEvent event = dragAndDropEvent.getMotionEvent();
				// A drag that starts already over the target gets the enter effects at once,
				// including hiding the pressed thumbnail.
				if (mDnDViewDnDReceiver.movedOver(event) && !mInTarget)
				{
					mInTarget = true;
					mViewDnDLayer.dragEnter(dragAndDropEvent);
					mViewDnDReceiver.setSelected(true);
					mImageBar.getPressedView().setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onDrag(DnDEvent dragAndDropEvent)
			{
				MotionEvent event = dragAndDropEvent.getMotionEvent();
				mViewDnDLayer.onDrag(dragAndDropEvent);
				if (mDnDViewDnDReceiver.movedOver(event))
				{
					if (!mInTarget)
					{
						mInTarget = true;
						mViewDnDReceiver.setSelected(true);
						mViewDnDLayer.dragEnter(dragAndDropEvent);
						View v = mImageBar.getPressedView ();
						if (v != null)
						{
							v.setVisibility(View.INVISIBLE);
						}
					}
				}
				else
				{
					// Leaving the target undoes the enter effects and shows the pressed thumbnail
					// again; this branch runs on every move outside the target.
					mInTarget = false;
					mViewDnDReceiver.setSelected(false);
					mImageBar.setSelected(false);
					mViewDnDLayer.dragExit(dragAndDropEvent);
					View v = mImageBar.getPressedView ();
					if (v != null)
					{
						v.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void dragDropEnd ( DnDEvent dragAndDropEvent )
			{
				if (mInTarget)
				{
					mViewDnDReceiver.setSelected(false);
				}
				// After a successful drop the photo at the current position is selected again.
				// While a calculation runs this replaces the queued action; otherwise it is posted
				// so that it runs after the current event has been handled.
				if (dragAndDropEvent.wasDropSuccessful())
				{
					if (mCalculationPending)
					{
						Runnable r = new Runnable()
						{
							@Override
							public void run()
							{
								selectNextImageAfterRemoving (mImageBar.getSelectedViewPosition());
							}
						};
						mNextDelayedUserAction = r;
					}
					else
					{
						Editor.this.post(new Runnable()
						{
							@Override
							public void run()
							{
								selectNextImageAfterRemoving ( mImageBar.getSelectedViewPosition() );
							}
						});
					}
				}
				// The drag layer and the target flag are reset for every drag end, whether or not
				// the drop succeeded.
				mViewDnDLayer.dragDropEnd(dragAndDropEvent);
				mInTarget = false;
			}
		});
	}

	/**
	 * Clamps the position to the remaining photos and opens that photo. Example: with 3 photos
	 * left and position 3, it opens index 2; with 0 photos it does nothing.
	 */
	private void selectNextImageAfterRemoving(int pos)
	{
		int items = mImageBar.getAdapter().getCount();

		if (items >= 1)
		{
			if ( pos >= items )
			{
				pos = items - 1;
			}
			if (pos < 0 )
			{
				pos = 0;
			}

			mImageBar.selectImage(pos);
			editPreviewImage( ((MediaStoreImageInfo) mImageBar.getAdapter().getItem(pos)).getFilename() );
		}
	}

	/**
	 * Forwards the activity's pause and resume to the peel-off view, which exists only during a
	 * peel-off transition.
	 */
	public void onActivityPause ()
	{
		if (mPeelOffView != null)
		{
			mPeelOffView.onPause();
		}
	}


	public void onActivityResume ()
	{
		if (mPeelOffView != null)
		{
			mPeelOffView.onResume();
		}
	}


	public ViewSplitImage getSplitImagePane ()
	{
		return mViewSplitImage;
	}


	/**
	 * Also true before the first photo has been set, so actions requested that early wait in the
	 * queue slot.
	 */
	public boolean isCalculationPending ()
	{
		return mCalculationPending || mPeelOffPending || mInvalidState;
	}

	/**
	 * True only in the untouched state before the first photo, when nothing is running that could
	 * ever release a queued action.
	 */
	private boolean isOnlyInvalidState ()
	{
		return mInvalidState && !mCalculationPending && !mPeelOffPending;
	}

	/**
	 * Unlike enqueueOrExecuteUserAction, the runnable is dropped if nothing is pending; while
	 * something is pending it replaces the earlier queued action.
	 */
	public void enqueueUserAction ( Runnable r )
	{
		if ( isCalculationPending () )
		{
			mNextDelayedUserAction = r;
		}
	}

	/**
	 * Runs the given runnable immediately, or, while a calculation is pending, stores it as the next delayed user
	 * action, replacing any earlier one.
	 * 
	 * @param r
	 *            non null runnable to execute
	 */
	public void enqueueOrExecuteUserAction ( Runnable r )
	{
		if ( isCalculationPending () )
		{
			mNextDelayedUserAction = r;
		}
		else
		{
			r.run ();
		}
	}

	/**
	 * Starts the peel-off transition: both flags are set at once, the help button, slider panel
	 * and top bar menu are hidden, and when that animation ends the editor draws its image area
	 * into a bitmap and shows it in a new PeelOffView. onRenderReadyCallback runs once, after the
	 * peel-off view has rendered its first frame.
	 */
	public void preparePeelOffView ( final Runnable onRenderReadyCallback )
	{
		mPeelOffPending = true;
		mCalculationPending = true;

		Runnable r = new Runnable()
		{
			@Override
			public void run ()
			{
				// The editor may have been destroyed while the hide animation ran; then no view or
				// bitmap is created.
				if (mDestroyed)
				{
					return;
				}

				mCalculationPending = true;
				showWorkingProgressBar();

				// Moves the split pane's inner image rect into editor coordinates. Example: editor
				// at screen (0, 50) and pane at (100, 50) shifts the rect by (100, 0).
				RectF r = new RectF(mViewSplitImage.getInnerImageRect());
				int[] posOfParent = new int[2];
				int[] posOfSplitPane = new int[2];
				getLocationOnScreen(posOfParent);
				mViewSplitImage.getLocationOnScreen(posOfSplitPane);
				r.offset( posOfSplitPane[0] - posOfParent[0], posOfSplitPane[1] - posOfParent[1] );

				// The bitmap covers the whole editor at 4 bytes per pixel (1280 x 720 needs
				// 3,686,400 bytes), but only the clipped image rect is drawn into it.
				final Bitmap screenshot = Bitmap.createBitmap( getWidth(), getHeight(), Bitmap.Config.ARGB_8888 );

				Canvas canvas = new Canvas(screenshot);
				canvas.clipRect( r );
				// The editor is drawn before the peel-off view is added, so the screenshot does
				// not contain that view.
				draw( canvas );

				mPeelOffView = new PeelOffView ( getContext () );
				LayoutParams lp = new LayoutParams ( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );
				addView( mPeelOffView, lp );

				// showImage and the render callback are set on a later turn of the message loop,
				// after addView has been handled.
				post ( new Runnable()
				{
					@Override
					public void run ()
					{
						mPeelOffView.showImage( screenshot );
						mPeelOffView.setRenderReadyCallback( new CurlView.RenderReadyCallback ()
						{
							@Override
							public void onFirstRendered ()
							{
								// Clearing the callback first makes the first-render notification
								// fire only once.
								mPeelOffView.setRenderReadyCallback( null );
								if (onRenderReadyCallback != null)
								{
									onRenderReadyCallback.run();
								}
							}
						} );
					}
				} );
			}
		};

		// hideSomeEditorTools calls onAnimationEnd right away, with a null animation, when the
		// help button is already hidden, so this listener must not use its argument.
		hideSomeEditorTools ( new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart ( Animation animation )
			{
			}

			@Override
			public void onAnimationRepeat ( Animation animation )
			{
			}

			@Override
			public void onAnimationEnd ( Animation animation )
			{
				mHandler.post( r );
			}
		} );
	}

	/**
	 * Requires preparePeelOffView to have created mPeelOffView. The splitter is hidden at 0 during
	 * the curl and is animated to 0.3 of the width once the view has been removed.
	 */
	public void peelOffView ()
	{
		mViewSplitImage.setSplitterVisible ( false );
		mViewSplitImage.setSplitterPosition( 0 );
		mPeelOffView.peelOff( new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart ( Animation animation )
			{
			}

			@Override
			public void onAnimationRepeat ( Animation animation )
			{
			}

			@Override
			public void onAnimationEnd ( Animation animation )
			{
				mHandler.post (new Runnable()
				{
					@Override
					public void run ()
					{
						removeView ( mPeelOffView );
						mPeelOffView = null;
						if (!mDestroyed)
						{
							// If the presets bar is already visible, only the help button, slider
							// panel and top bar menu come back; otherwise every tool slides in.
							if ( mPresetsBar.getVisibility() == VISIBLE )
							{
								showSomeEditorTools ();
							}
							else
							{
								showEditorTools ();
							}
							mViewSplitImage.setSplitterVisible ( true );
							mViewSplitImage.animateSplitterTo ( 0.3f );
							// mPeelOffPending must be cleared before mCalculationFinished runs,
							// because that runnable does nothing while a peel-off is pending;
							// afterwards it releases the queued action and the controls are
							// enabled again.
							mPeelOffPending = false;
							mCalculationFinished.run ();
							enableDangerousThings ();
						}
					}
				});
			}
		} );
	}


	/**
	 * Slides all tools in from off screen: upward from the bottom edge in portrait, from the left
	 * in landscape, with the help button dropping in from above and the top bar menu shown with
	 * the same duration.
	 */
	public void showEditorTools()
	{
		int h = getHeight();
		
		openSliderPanel();

		TranslateAnimation tla = new TranslateAnimation( 0, 0, -mHelpButton.getBottom(), 0 );
		tla.setInterpolator( new DecelerateInterpolator() );
		tla.setDuration( TOOLS_SLIDE_DURATION_LONG );
		mHelpButton.startAnimation(tla);
		mHelpButton.setVisibility(VISIBLE);

		mTopBar.showSettingsMenu ( TOOLS_SLIDE_DURATION_LONG );

		if (mIsPortraitLayout)
		{
			// The start offset is the distance from the bar's top to the bottom; with h 1000 and a
			// top of 850 the bar starts 150 px lower.
			tla = new TranslateAnimation( 0, 0, h - mPresetsBar.getTop(), 0 );
			tla.setInterpolator( new DecelerateInterpolator() );
			tla.setDuration( TOOLS_SLIDE_DURATION_LONG );
			mPresetsBar.startAnimation(tla);
			mPresetsBar.setVisibility(VISIBLE);

			tla = new TranslateAnimation( 0, 0, h - mImageBar.getTop(), 0 );
			tla.setInterpolator( new DecelerateInterpolator() );
			tla.setDuration( TOOLS_SLIDE_DURATION_LONG );
			// The image bar uses setAnimation instead of startAnimation, so its slide starts on
			// its next draw; with fewer than two photos its visibility rule keeps it GONE anyway.
			mImageBar.setAnimation( tla );
			mImageBar.setVisibility(VISIBLE);

			if (mIsCorretionsBatOpen)
			{
				tla = new TranslateAnimation( 0, 0, h - mCorrectionsBar.getTop(), 0 );
				tla.setInterpolator( new DecelerateInterpolator() );
				tla.setDuration( TOOLS_SLIDE_DURATION_LONG );
				mCorrectionsBar.startAnimation(tla);
				mCorrectionsBar.setVisibility(VISIBLE);
			}
			else
			{
				tla = new TranslateAnimation( 0, 0, h - mBtnOpenCorrectionBar.getTop(), 0 );
				tla.setInterpolator( new DecelerateInterpolator() );
				tla.setDuration( TOOLS_SLIDE_DURATION_LONG );
				mBtnOpenCorrectionBar.startAnimation(tla);
				mBtnOpenCorrectionBar.setVisibility(VISIBLE);
			}
		}
		else
		{
			// In landscape each bar starts shifted left by its right edge, which places it just
			// off the left side of the screen.
			tla = new TranslateAnimation( -mPresetsBar.getRight(), 0, 0, 0 );
			tla.setInterpolator( new DecelerateInterpolator() );
			tla.setDuration( TOOLS_SLIDE_DURATION_LONG );
			mPresetsBar.startAnimation(tla);
			mPresetsBar.setVisibility(VISIBLE);

			tla = new TranslateAnimation( -mImageBar.getRight(), 0, 0, 0 );
			tla.setInterpolator( new DecelerateInterpolator() );
			tla.setDuration( TOOLS_SLIDE_DURATION_LONG );
			mImageBar.setAnimation( tla );
			mImageBar.setVisibility(VISIBLE);

			tla = new TranslateAnimation( -mCorrectionsBar.getRight(), 0, 0, 0 );
			tla.setInterpolator( new DecelerateInterpolator() );
			tla.setDuration( TOOLS_SLIDE_DURATION_LONG );
			if (mIsCorretionsBatOpen)
			{
				mCorrectionsBar.startAnimation(tla);
				mCorrectionsBar.setVisibility(VISIBLE);
			}
			else
			{
				mBtnOpenCorrectionBar.startAnimation(tla);
				mBtnOpenCorrectionBar.setVisibility(VISIBLE);
			}
		}
	}

	/**
	 * Brings back only the help button, the slider panel (if the corrections bar is open) and the
	 * top bar menu, used after a peel-off when the bars never left the screen.
	 */
	public void showSomeEditorTools ()
	{
		openSliderPanel();

		TranslateAnimation tla = new TranslateAnimation( 0, 0, -mHelpButton.getBottom(), 0 );
		tla.setInterpolator( new DecelerateInterpolator() );
		tla.setDuration( TOOLS_SLIDE_DURATION_SHORT );
		mHelpButton.startAnimation(tla);
		mHelpButton.setVisibility(VISIBLE);

		mTopBar.showSettingsMenu ( TOOLS_SLIDE_DURATION_SHORT );
	}

	/**
	 * The panel only appears while the corrections bar is open, sliding in from the right by its
	 * own width.
	 */
	private void openSliderPanel ()
	{
		if ( mIsCorretionsBatOpen )
		{
			TranslateAnimation tla = new TranslateAnimation ( mSliderPanel.getWidth (), 0, 0, 0 );
			tla.setInterpolator ( new DecelerateInterpolator() );
			tla.setDuration ( TOOLS_SLIDE_DURATION_SHORT );
			mSliderPanel.startAnimation ( tla );
			mSliderPanel.setVisibility ( VISIBLE );
		}
	}

	/**
	 * Does nothing if the panel is already hidden, so calling it twice does not animate twice.
	 */
	private void closeSliderPanel ()
	{
		if (mSliderPanel.getVisibility() == VISIBLE)
		{
			TranslateAnimation tla = new TranslateAnimation ( 0, mSliderPanel.getWidth(), 0, 0 );
			tla.setInterpolator ( new AccelerateInterpolator() );
			tla.setDuration ( TOOLS_SLIDE_DURATION_SHORT );
			mSliderPanel.startAnimation ( tla );
			mSliderPanel.setVisibility ( INVISIBLE );
		}
	}

	/**
	 * The listener is attached only to the help button's short animation, so callers continue
	 * after about 250 ms; the other hides run alongside it without being waited for.
	 */
	public void hideSomeEditorTools ( Animation.AnimationListener al )
	{
		closeSliderPanel();

		if (mHelpButton.getVisibility() == VISIBLE)
		{
			TranslateAnimation tla = new TranslateAnimation( 0, 0, 0, -mHelpButton.getBottom() );
			tla.setInterpolator( new AccelerateInterpolator() );
			tla.setDuration( TOOLS_SLIDE_DURATION_SHORT );
			tla.setAnimationListener ( al );
			mHelpButton.startAnimation(tla);
			mHelpButton.setVisibility(INVISIBLE);
		}
		else
		{
			al.onAnimationEnd ( null );
		}

		mTopBar.hideSettingsMenu ( TOOLS_SLIDE_DURATION_SHORT );
	}

	/**
	 * Slides everything out: the slider panel to the right, the bars down by the distance from
	 * their top to the bottom edge, and the help button up by its bottom coordinate.
	 */
	public void hideEditorTools()
	{
		int h = getHeight();

		TranslateAnimation tla = new TranslateAnimation(0, mSliderPanel.getWidth(), 0, 0);
		tla.setInterpolator ( new AccelerateInterpolator() );
		tla.setDuration ( TOOLS_SLIDE_DURATION_LONG );
		mSliderPanel.startAnimation(tla);
		mSliderPanel.setVisibility( INVISIBLE );

		tla = new TranslateAnimation(0,0,0,h - mPresetsBar.getTop());
		tla.setInterpolator(new AccelerateInterpolator());
		tla.setDuration( TOOLS_SLIDE_DURATION_LONG );
		mPresetsBar.startAnimation( tla );
		mPresetsBar.setVisibility(INVISIBLE);

		tla = new TranslateAnimation(0,0,0,h - mImageBar.getTop());
		tla.setInterpolator(new AccelerateInterpolator());
		tla.setDuration( TOOLS_SLIDE_DURATION_LONG );
		mImageBar.setAnimation( tla );
		mImageBar.setVisibility(INVISIBLE);

		if (mIsCorretionsBatOpen)
		{
			tla = new TranslateAnimation(0, 0, 0, h - mCorrectionsBar.getTop());
			tla.setInterpolator(new AccelerateInterpolator());
			tla.setDuration( TOOLS_SLIDE_DURATION_LONG );
			mCorrectionsBar.startAnimation( tla );
			mCorrectionsBar.setVisibility(INVISIBLE);
		}
		else
		{
			tla = new TranslateAnimation(0, 0, 0, h - mBtnOpenCorrectionBar.getTop());
			tla.setInterpolator(new AccelerateInterpolator());
			tla.setDuration( TOOLS_SLIDE_DURATION_LONG );
			mBtnOpenCorrectionBar.startAnimation( tla );
			mBtnOpenCorrectionBar.setVisibility(VISIBLE);
		}

		tla = new TranslateAnimation( 0, 0, 0, -mHelpButton.getBottom() );
		tla.setInterpolator ( new AccelerateInterpolator() );
		tla.setDuration( TOOLS_SLIDE_DURATION_LONG );
		mHelpButton.startAnimation( tla );
		mHelpButton.setVisibility (INVISIBLE);

		mTopBar.hideSettingsMenu ( TOOLS_SLIDE_DURATION_LONG );
	}

	/**
	 * Syncs the ten correction buttons with the settings: indices 0 to 5 come from the main
	 * settings and 6 to 9 from the face settings, the same index order the correction click switch
	 * uses. The preset highlight is recomputed last.
	 */
	public void updateButtonStates ()
	{
		mCorrectionsBar.setCorrectionEnabled ( 0, getPCSettings ().isbExposure (), false );
		mCorrectionsBar.setCorrectionEnabled ( 1, getPCSettings ().isbContrast (), false );
		mCorrectionsBar.setCorrectionEnabled ( 2, getPCSettings ().isbVibrancy (), false );
		mCorrectionsBar.setCorrectionEnabled ( 3, getPCSettings ().isbSharpen (),
				false );
		mCorrectionsBar.setCorrectionEnabled ( 4, getPCSettings ().isbTint (), false );
		mCorrectionsBar.setCorrectionEnabled ( 5, getPCSettings ().isbSkinToneCorr (), false );

		mCorrectionsBar.setCorrectionEnabled ( 6, getDOCSettings()
				.isSkinSmoothingEnabled (), false );
		mCorrectionsBar.setCorrectionEnabled ( 7, getDOCSettings()
				.isEyesEnhancementEnabled (), false );
		mCorrectionsBar.setCorrectionEnabled ( 8, getDOCSettings()
				.isEyesEnlargementEnabled (), false );
		mCorrectionsBar.setCorrectionEnabled ( 9, getDOCSettings()
				.isTeethWhiteningEnabled (), true );

		updatePresetButtonStates ();
	}

	/**
	 * Maps the settings to a preset slot: face default with main default, fix dark or fix tint
	 * gives 0, 2 or 3, and face beautify with main beautify gives 4. Any other combination falls
	 * back to slot 1 if both settings equal the saved "my preset", otherwise no preset is
	 * highlighted.
	 */
	private void updatePresetButtonStates ()
	{
		PerfectlyClearSettings pc = getPCSettings ();
		IP_FaceBeautifierSettings doc = getDOCSettings ();

		int preset = -1;
		if ( doc.isPresetDefault () )
		{
			if ( pc.isPresetDefault () )
			{
				preset = 0;
			}
			else if ( pc.isPresetFixDark () )
			{
				preset = 2;
			}
			else if ( pc.isPresetFixTint () )
			{
				preset = 3;
			}
		}
		else if ( doc.isPresetBeautify () )
		{
			if ( pc.isPresetBeautify () )
			{
				preset = 4;
			}
		}

		if ( preset < 0 )
		{
			if ( mPCSettingsMyPreset != null && mDOCSettingsMyPreset != null &&
					mPCSettings.equalsPresets ( mPCSettingsMyPreset ) && mDOCSettings.equals ( mDOCSettingsMyPreset ) )
			{
				mPresetsBar.setPresetSelected ( 1 );
			}
			else
			{
				mPresetsBar.deselectPreset ();
			}
		}
		else
		{
			mPresetsBar.setPresetSelected ( preset );
		}
	}

	private void showPurchaseDialogIfNeeded ( final View button )
	{
		showPurchaseDialogIfNeeded ( button, null );
	}

	/**
	 * Shows the dialog only for user clicks (non-null button) while mShowPurchaseDialog is armed.
	 * The flag is disarmed even when showPurchaseDialog finds nothing unpaid, and the return value
	 * tells whether the dialog actually appeared.
	 */
	private boolean showPurchaseDialogIfNeeded ( final View button, final DialogInterface.OnCancelListener onCancelListener )
	{
		boolean shown = false;
		if (button != null)
		{
			if (mShowPurchaseDialog)
			{
				mShowPurchaseDialog = false;
				shown = showPurchaseDialog ( button, onCancelListener );
			}
		}
		return shown;
	}

	/**
	 * Shows the purchase offer only while the corrections adapter is unpaid. Cancel resets the
	 * face settings to default, reapplies them and then calls onCancelListener; buy starts an
	 * in-app purchase whose result goes to mBillingCallback. Both buttons do nothing once the
	 * editor is destroyed.
	 */
	public boolean showPurchaseDialog ( View button, final DialogInterface.OnCancelListener onCancelListener )
	{
		boolean shown = false;
		if ( mCorrectionsBar.getAdapter().isUnpayed () )
		{
			final DialogPurchase dlg = new DialogPurchase ( getContext (), button, mIsPortraitLayout,
					Android.getRString ( this, RWrapper.string.athentech_view_purchase_tease_portraitcorrectionpack_buycancel ) );
			dlg.sedBtnLeftText ( Android.getRString ( this, RWrapper.string.athentech_view_purchase_btn_buy ) );
			dlg.setBtnRightText ( Android.getRString ( this, RWrapper.string.athentech_view_purchase_btn_cancel ) );
			dlg.setBtnRightOnClickListe ( new OnClickListener()
			{
				@Override
				public void onClick ( View v )
				{
					if (!mDestroyed)
					{
						dlg.dismiss ();
						mDOCSettings.setPresetDefault ();
						updateButtonStates ();
						applySettings ();
						if (onCancelListener != null)
						{
							onCancelListener.onCancel ( dlg );
						}
					}
				}
			} );
			dlg.setBtnLeftOnClickL ( new OnClickListener()
			{
				@Override
				public void onClick ( View v )
				{
					if (!mDestroyed)
					{
						dlg.dismiss ();
						((ActivityPerfectlyClear) mController.getActivity ()).getBillingPurchaseService ()
								.requestPurchase ( mController.getActivity (), BillingPurchaseService.PurchaseType.INAPP, "correctionpack_portrait", "", mBillingCallback );
					}
				}
			} );
			dlg.show ();
			if (DEBUG_FAKE_PURCHASE_CALLBACK)
			{
				mBillingCallback.onResultReceived ( null );
			}
			shown = true;
		}
		return shown;
	}

	/**
	 * Export is allowed once the pack is paid, or while no face correction is enabled, so unpaid
	 * users can still export images without face edits.
	 */
	public boolean isExportAllowed ()
	{
		return !mCorrectionsBar.getAdapter().isUnpayed () || !mDOCSettings.isEnabled ();
	}

	/**
	 * Connects the slider panel and both bars. Seek bar progress is turned into a fraction of the
	 * maximum (progress 37 of 100 gives 0.37) and passed, with the toggle events, to whichever
	 * correction callback is current.
	 */
	private void setupButtons ()
	{
		mSliderPanelContent.getSeekBar ().setOnSeekBarChangeListener ( new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch ( SeekBar seekBar )
			{
			}

			@Override
			public void onStartTrackingTouch ( SeekBar seekBar )
			{
			}

			@Override
			public void onProgressChanged ( SeekBar seekBar, int progress, boolean fromUser )
			{
				float part = ((float) progress) / ((float) seekBar.getMax ());
				if (mCurrentUIConfigurationCallback != null)
				{
					mCurrentUIConfigurationCallback.onPropertyValueChanged ( seekBar, part, fromUser );
				}
			}
		} );
		mSliderPanelContent.setOnCorrectionEnabledChangeListener ( new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged ( CompoundButton buttonView, boolean isChecked )
			{
				if (mCurrentUIConfigurationCallback != null)
				{
					mCurrentUIConfigurationCallback.onPropertyToggleChanged ( buttonView, isChecked );
				}
			}
		} );

		// Each correction case first sets the current callback to null, then pushes the stored
		// value and enabled state into the panel, then installs a new callback, so the
		// programmatic setProgress is not taken as a user edit.
		mCorrectionsBar.setOnClickCorrectionListener ( new E_ViewCorrectionsBar.OnClickCorrectionListener()
		{
			// Marks a slider move caused by the automatic strength update so that it does not
			// switch automatic strength off.
			private boolean mComesFromAutomatic = false;

			@Override
			public boolean onClickCorrection ( int correction, View button )
			{
				boolean handled = true;
				// A null button means a programmatic selection; the title then stays unchanged and
				// no analytics event or purchase dialog follows.
				if (button != null)
				{
					mTopBar.setTitle ( mCorrectionsBar.getCurrentCorrectionName () );
				}

				switch (correction)
				{
					case 0:
					{
						mCurrentUIConfigurationCallback = null;
						mSliderPanelContent.getSeekBar ().setProgress ( getPCSettings ().getStrengthValue () );
						mSliderPanelContent.setCorrectionEnabled ( getPCSettings ().isbExposure () );
						mCorrectionsBar.setCorrectionEnabled ( 0, mSliderPanelContent
								.isCorrectionEnabled (), true );
						mCurrentUIConfigurationCallback =
								new UIConfigurationAdapter()
						{
							@Override
							public void onPropertyValueChanged ( SeekBar seekBar, float part, boolean fromUser )
							{
								// A user move of the exposure slider stores the strength, turns
								// automatic strength (bASS) off, switches the correction on if it
								// was off and reapplies the settings.
								if (mComesFromAutomatic)
								{
									mComesFromAutomatic = false;
								}
								else
								{
									getPCSettings ().setStrengthValue ( part );
									getPCSettings ().setbASS ( false );
									if (!mSliderPanelContent.isCorrectionEnabled ())
									{
										mSliderPanelContent.setCorrectionEnabled ( true );
									}
									applySettings ();
								}
							}

							@Override
							public void onPropertyToggleChanged ( CompoundButton btn, boolean enabled )
							{
								getPCSettings ().setbASS ( false );
								getPCSettings ().setbExposure ( enabled );
								mCorrectionsBar.setCorrectionEnabled ( 0, mSliderPanelContent
										.isCorrectionEnabled (), true );
								mSliderPanelContent.setCorrectionEnabled ( enabled );
								applySettings ();
							}

							@Override
							public void onImageHasBeenUpdated ()
							{
								// While automatic strength is on, each image update moves the
								// slider to the computed strength; the flag makes the resulting
								// progress callback skip its edit, and it is cleared afterwards in
								// case setProgress reported nothing because the value was
								// unchanged.
								if (getPCSettings ().isbASS ())
								{
									mComesFromAutomatic = true;
									getPCSettings ().getiStrength ()[0] = getPCSettings ().getiStrength ()[0];
									mSliderPanelContent.getSeekBar ().setProgress (
											getPCSettings ().getStrengthValue () );
									// setProgress has reported its change, if there was one, so
									// the next change is the user's.
									mComesFromAutomatic = false;
								}
							}
						};
						// The main corrections (0 to 5) only offer a pending purchase dialog;
						// selecting a face correction (6 to 9) never shows it, but editing one
						// arms it.
						showPurchaseDialogIfNeeded ( button );
						if (button != null)
						{
							FlurryAgent.logEvent ( "Exposure setting" );
						}
					}
					break;
					case 1:
					{
						mCurrentUIConfigurationCallback = null;
						mSliderPanelContent.getSeekBar ().setProgress ( getPCSettings ().getContrastValue () );
						mSliderPanelContent.setCorrectionEnabled ( getPCSettings ().isbContrast () );
						mCorrectionsBar.setCorrectionEnabled ( 1, getPCSettings ()
								.isbContrast (), true );
						mCurrentUIConfigurationCallback =
								new UIConfigurationAdapter()
						{
							@Override
							public void onPropertyValueChanged ( SeekBar seekBar, float part, boolean fromUser )
							{
								getPCSettings ().setContrastValue ( part );
								propertyValueChanged ();
							}

							@Override
							public void onPropertyToggleChanged ( CompoundButton btn, boolean enabled )
							{
								getPCSettings ().setbContrast ( enabled );
								mCorrectionsBar.setCorrectionEnabled ( 1, enabled, true );
								propertyToggleChanged ( enabled );
							}

							@Override
							public void onImageHasBeenUpdated ()
							{
							}
						};
						showPurchaseDialogIfNeeded ( button );
						if (button != null)
						{
							FlurryAgent.logEvent ( "Depth setting" );
						}
					}
					break;
					case 2:
					{
						mCurrentUIConfigurationCallback = null;
						mSliderPanelContent.getSeekBar ().setProgress ( getPCSettings ().getVibrancyValue () );
						mSliderPanelContent.setCorrectionEnabled ( getPCSettings ().isbVibrancy () );
						mCorrectionsBar.setCorrectionEnabled ( 2, getPCSettings ()
								.isbVibrancy (), true );
						mCurrentUIConfigurationCallback =
								new UIConfigurationAdapter()
						{
							@Override
							public void onPropertyValueChanged ( SeekBar seekBar, float part, boolean fromUser )
							{
								getPCSettings ().setVibrancyValue ( part );
								propertyValueChanged ();
							}

							@Override
							public void onPropertyToggleChanged ( CompoundButton btn, boolean enabled )
							{
								getPCSettings ().setbVibrancy ( enabled );
								mCorrectionsBar.setCorrectionEnabled ( 2, enabled, true );
								propertyToggleChanged ( enabled );
							}

							@Override
							public void onImageHasBeenUpdated ()
							{
							}
						};
						showPurchaseDialogIfNeeded ( button );
						if (button != null)
						{
							FlurryAgent.logEvent ( "Vibrancy setting" );
						}
					}
					break;
					case 3:
					{
						mCurrentUIConfigurationCallback = null;
						mSliderPanelContent.getSeekBar ().setProgress ( getPCSettings ().getSharpenValue () );
						mSliderPanelContent.setCorrectionEnabled ( getPCSettings ().isbSharpen () );
						mCorrectionsBar.setCorrectionEnabled ( 3, getPCSettings ().isbSharpen (),
								true );
						mCurrentUIConfigurationCallback =
								new UIConfigurationAdapter()
						{
							@Override
							public void onPropertyValueChanged ( SeekBar seekBar, float part, boolean fromUser )
							{
								getPCSettings ().setSharpenValue ( part );
								propertyValueChanged ();
							}

							@Override
							public void onPropertyToggleChanged ( CompoundButton btn, boolean enabled )
							{
								getPCSettings ().setbSharpen ( enabled );
								mCorrectionsBar.setCorrectionEnabled ( 3, enabled, true );
								propertyToggleChanged ( enabled );
							}

							@Override
							public void onImageHasBeenUpdated ()
							{
							}
						};
						showPurchaseDialogIfNeeded ( button );
						if (button != null)
						{
							FlurryAgent.logEvent ( "Sharpening setting" );
						}
					}
					break;
					case 4:
					{
						mCurrentUIConfigurationCallback = null;
						mSliderPanelContent.getSeekBar ().setProgress ( getPCSettings ().getTintScaleValue () );
						mSliderPanelContent.setCorrectionEnabled ( getPCSettings ().isbTint () );
						mCorrectionsBar.setCorrectionEnabled ( 4, getPCSettings ().isbTint (), true );
						mCurrentUIConfigurationCallback =
								new UIConfigurationAdapter()
						{
							@Override
							public void onPropertyValueChanged ( SeekBar seekBar, float part, boolean fromUser )
							{
								getPCSettings ().setTintScaleValue ( part );
								propertyValueChanged ();
							}

							@Override
							public void onPropertyToggleChanged ( CompoundButton btn, boolean enabled )
							{
								getPCSettings ().setbTint ( enabled );
								mCorrectionsBar.setCorrectionEnabled ( 4, enabled, true );
								propertyToggleChanged ( enabled );
							}

							@Override
							public void onImageHasBeenUpdated ()
							{
							}
						};
						showPurchaseDialogIfNeeded ( button );
						if (button != null)
						{
							FlurryAgent.logEvent ( "Tint setting" );
						}
					}
					break;
					case 5:
					{
						mCurrentUIConfigurationCallback = null;
						mSliderPanelContent.getSeekBar ().setProgress ( getPCSettings ().getSkinToneScaleValue () );
						mSliderPanelContent.setCorrectionEnabled ( getPCSettings ().isbSkinToneCorr () );
						mCorrectionsBar.setCorrectionEnabled ( 5, getPCSettings ()
								.isbSkinToneCorr (), true );
						mCurrentUIConfigurationCallback =
								new UIConfigurationAdapter()
						{
							@Override
							public void onPropertyValueChanged ( SeekBar seekBar, float part, boolean fromUser )
							{
								getPCSettings ().setSkinToneScaleValue ( part );
								propertyValueChanged ();
							}

							@Override
							public void onPropertyToggleChanged ( CompoundButton btn, boolean enabled )
							{
								getPCSettings ().setbSkinToneCorr ( enabled );
								mCorrectionsBar.setCorrectionEnabled ( 5, enabled, true );
								propertyToggleChanged ( enabled );
							}

							@Override
							public void onImageHasBeenUpdated ()
							{
							}
						};
						showPurchaseDialogIfNeeded ( button );
						if (button != null)
						{
							FlurryAgent.logEvent ( "Skintone setting" );
						}
					}
					break;
					case 6:
					{
						mCurrentUIConfigurationCallback = null;
						mSliderPanelContent.getSeekBar ().setProgress ( getDOCSettings ()
								.getSkinSmoothingLevelNormalized () );
						mSliderPanelContent.setCorrectionEnabled ( getDOCSettings ().isSkinSmoothingEnabled () );
						mCorrectionsBar.setCorrectionEnabled ( 6, getDOCSettings ()
								.isSkinSmoothingEnabled (), true );
						mCurrentUIConfigurationCallback =
								new UIConfigurationAdapter()
						{
							@Override
							public void onPropertyValueChanged ( SeekBar seekBar, float part, boolean fromUser )
							{
								getDOCSettings ().setSkinSmoothingLevelNormalized ( part );
								propertyValueChanged ();
								// Every face edit arms the purchase flag, so the next user click
								// on a correction or preset offers the pack while it is unpaid.
								mShowPurchaseDialog = true;
							}

							@Override
							public void onPropertyToggleChanged ( CompoundButton btn, boolean enabled )
							{
								getDOCSettings ().setSkinSmoothing ( enabled );
								mCorrectionsBar.setCorrectionEnabled ( 6, enabled, true );
								propertyToggleChanged ( enabled );
								mShowPurchaseDialog = true;
							}

							@Override
							public void onImageHasBeenUpdated ()
							{
							}
						};
						if (button != null)
						{
							FlurryAgent.logEvent ( "Smooth setting" );
						}
					}
					break;
					case 7:
					{
						mCurrentUIConfigurationCallback = null;
						mSliderPanelContent.getSeekBar ().setProgress ( getDOCSettings ()
								.getEyesEnhancementLevelNormalized () );
						mSliderPanelContent.setCorrectionEnabled ( getDOCSettings ().isEyesEnhancementEnabled () );
						mCorrectionsBar.setCorrectionEnabled ( 7, getDOCSettings ()
								.isEyesEnhancementEnabled (), true );
						mCurrentUIConfigurationCallback =
								new UIConfigurationAdapter()
						{
							@Override
							public void onPropertyValueChanged ( SeekBar seekBar, float part, boolean fromUser )
							{
								getDOCSettings ().setEyesEnhancementLevelNormalized ( part );
								propertyValueChanged ();
								mShowPurchaseDialog = true;
							}

							@Override
							public void onPropertyToggleChanged ( CompoundButton btn, boolean enabled )
							{
								getDOCSettings ().setEyesEnhancement ( enabled );
								mCorrectionsBar.setCorrectionEnabled ( 7, enabled, true );
								propertyToggleChanged ( enabled );
								mShowPurchaseDialog = true;
							}

							@Override
							public void onImageHasBeenUpdated ()
							{
							}
						};
						if (button != null)
						{
							FlurryAgent.logEvent ( "Eye Enhance setting" );
						}
					}
					break;
					case 8:
					{
						mCurrentUIConfigurationCallback = null;
						mSliderPanelContent.getSeekBar ().setProgress ( getDOCSettings ()
								.getEyesEnlargementLevelNormalized () );
						mSliderPanelContent.setCorrectionEnabled ( getDOCSettings ().isEyesEnlargementEnabled () );
						mCorrectionsBar.setCorrectionEnabled ( 8, getDOCSettings ()
								.isEyesEnlargementEnabled (), true );
						mCurrentUIConfigurationCallback =
								new UIConfigurationAdapter()
						{
							@Override
							public void onPropertyValueChanged ( SeekBar seekBar, float part, boolean fromUser )
							{
								getDOCSettings ().setEyesEnlargementLevelNormalized ( part );
								propertyValueChanged ();
								mShowPurchaseDialog = true;
							}

							@Override
							public void onPropertyToggleChanged ( CompoundButton btn, boolean enabled )
							{
								getDOCSettings ().setEyesEnlargement ( enabled );
								mCorrectionsBar.setCorrectionEnabled ( 8, enabled, true );
								propertyToggleChanged ( enabled );
								mShowPurchaseDialog = true;
							}

							@Override
							public void onImageHasBeenUpdated ()
							{
							}
						};
						if (button != null)
						{
							FlurryAgent.logEvent ( "Eye enlarge setting" );
						}
					}
					break;
					case 9:
					{
						mCurrentUIConfigurationCallback = null;
						mSliderPanelContent.getSeekBar ().setProgress ( getDOCSettings ()
								.getTeethWhiteningLevelNormalized () );
						mSliderPanelContent.setCorrectionEnabled ( getDOCSettings ().isTeethWhiteningEnabled () );
						mCorrectionsBar.setCorrectionEnabled ( 9, getDOCSettings ()
								.isTeethWhiteningEnabled (), true );
						mCurrentUIConfigurationCallback =
								new UIConfigurationAdapter()
						{
							@Override
							public void onPropertyValueChanged ( SeekBar seekBar, float part, boolean fromUser )
							{
								getDOCSettings ().setTeethWhiteningLevelNormalized ( part );
								propertyValueChanged ();
								mShowPurchaseDialog = true;
							}

							@Override
							public void onPropertyToggleChanged ( CompoundButton btn, boolean enabled )
							{
								getDOCSettings ().setTeethWhitening ( enabled );
								mCorrectionsBar.setCorrectionEnabled ( 9, enabled, true );
								propertyToggleChanged ( enabled );
								mShowPurchaseDialog = true;
							}

							@Override
							public void onImageHasBeenUpdated ()
							{
							}
						};
						if (button != null)
						{
							FlurryAgent.logEvent ( "whitening setting" );
						}
					}
					break;
					case 10:
						// Correction 10 only shows a not-implemented dialog and reports the click
						// as not handled.
						mCustom.createDlgInfo_NotImplementedYet ( getContext (), button ).show ();
						if (button != null)
						{
							FlurryAgent.logEvent ( "Noise setting" );
						}
						handled = false;
						break;
					default:
						handled = false;
						break;
				}

				return handled;
			}
		} );
		// Applies the chosen preset to both settings objects, then refreshes buttons, reapplies
		// the settings and reselects the current correction without a button, so the slider panel
		// shows the preset's values.
		mPresetsBar.setOnClickPresetListener ( new E_ViewPresetsBar.OnClickPresetListener()
		{
			@Override
			public boolean onClickPreset ( int preset, View button )
			{
				boolean handled = true;

				switch (preset)
				{
					case 4:
					{
						getPCSettings ().setPresetBeautify ();
						getDOCSettings ().setPresetBeautify ();
						// Beautify changes face settings, so it arms the purchase flag instead of
						// showing the dialog at once.
						mShowPurchaseDialog = true;
						FlurryAgent.logEvent ( "Beautify" );
					}
					break;

					case 0:
						getPCSettings ().setPresetDefault ();
						getDOCSettings ().setPresetDefault ();
						showPurchaseDialogIfNeeded ( button );
						FlurryAgent.logEvent ( "default" );
						break;
					case 2:
						getPCSettings ().setPresetFixDark ();
						getDOCSettings ().setPresetDefault ();
						showPurchaseDialogIfNeeded ( button );
						FlurryAgent.logEvent ( "FixDark" );
						break;
					case 3:
						getPCSettings ().setPresetFixTint ();
						getDOCSettings ().setPresetDefault ();
						showPurchaseDialogIfNeeded ( button );
						FlurryAgent.logEvent ( "Tint" );
						break;
					case 1:
					{
						// The saved preset is loaded from the store on first use; if nothing was
						// saved (an info dialog is shown) the listener returns false before
						// anything is changed or reapplied.
						if (( mPCSettingsMyPreset == null || mDOCSettingsMyPreset == null ) && !loadCorrSettingsAsMyPreset ( button ))
						{
							return false;
						}
						else
						{
							mPCSettings.copy ( mPCSettingsMyPreset );
							mDOCSettings.copy ( mDOCSettingsMyPreset );
							showPurchaseDialogIfNeeded ( button );
							FlurryAgent.logEvent ( "MyDefault" );
						}
					}
					break;
					default:
						break;
				}

				updateButtonStates ();
				applySettings ();
				mCorrectionsBar.selectCorrection ( mCorrectionsBar.getSelectedCorrection (), null );

				return handled;
			}
		} );
	}

	/**
	 * With applySettings false, the defaults go straight to the handler without setting
	 * mCalculationPending or showing the working title.
	 */
	public void setPresetDefault (boolean applySettings)
	{
		getPCSettings ().setPresetDefault ();
		getDOCSettings ().setPresetDefault ();
		updateButtonStates ();
		mCorrectionsBar.selectCorrection ( mCorrectionsBar.getSelectedCorrection (), null );

		if (applySettings)
		{
			applySettings ();
		}
		else
		{
			mImageProcessorBAHandler.applySettings ( mCurrentSettings, false, ImageProcessorBAHandler.IPProcess.SINGLEQUEUE );
		}
	}


	public ImageWorkerStack.ImageWorkerStackSettings getCurrentSettings ()
	{
		return mCurrentSettings;
	}

	/**
	 * An out-of-range index falls back to the first photo, and a null or empty list only logs a
	 * warning.
	 */
	public void editPreviewImages ( List<MediaStoreImageInfo> images, int selectedImage, boolean checkSameFilename )
	{
		if ( images != null && images.size() != 0 )
		{
			if (selectedImage < 0 || selectedImage >= images.size())
			{
				selectedImage = 0;
			}
			editPreviewImage( images.get( selectedImage ).getFilename(), checkSameFilename );
		}
		else
		{
			Log.w ( getClass (), "editPreviewImages: images is either null or has no images. Can't edit that." );
		}
	}

	/**
	 * Writes the current settings under the file path. While the pack is unpaid the face settings
	 * are reset to default first, in memory as well, so unpaid face edits are not stored. Write
	 * errors are only logged.
	 */
	public void persistCurrentSettings ()
	{
		if (mCurrentSettings != null && mCurrentFile != null )
		{
			Key settingsKey = new KString(mCurrentFile);
			try
			{
				// face settings are reset to default while the correction pack is not purchased
				if (mCorrectionsBar.getAdapter().isUnpayed() ) {
					mDOCSettings.setPresetDefault ();
				}
				mSettingsStore.write(settingsKey, mCurrentSettings);
			}
			catch ( IOException e )
			{
				e.printStackTrace();
				Log.e(getClass(), e );
			}
		}
	}

	/**
	 * Lazily reads the main correction settings out of mCurrentSettings by a fixed numeric id, so
	 * mCurrentSettings must already be set by setPhotoUnSecure.
	 */
	protected PerfectlyClearSettings getPCSettings ()
	{
		if (mPCSettings == null)
		{
			mPCSettings = mCurrentSettings.getSettings ( 746282074, PerfectlyClearSettings.class );
		}
		return mPCSettings;
	}

	/**
	 * Same lazy lookup for the face settings under their own fixed numeric id.
	 */
	private IP_FaceBeautifierSettings getDOCSettings ()
	{
		if (mDOCSettings == null)
		{
			mDOCSettings = mCurrentSettings.getSettings ( 54844616, IP_FaceBeautifierSettings.class );
		}
		return mDOCSettings;
	}

	/**
	 * Writes both settings under the fixed preset keys, flushes the partition, then copies them
	 * into the cached preset objects. If a write or the flush fails, the error is logged and the
	 * cached copies are not updated.
	 */
	private void saveCorrSettingsAsMyPreset ()
	{
		Key keyPCSettings = new KString ( "PCSettings" );
		Key keyDOCSettings = new KString ( "DOCSettings" );

		try
		{
			mSettingsStore.write ( keyPCSettings, mPCSettings );
			mSettingsStore.write ( keyDOCSettings, mDOCSettings );
			mSettingsStore.getConnection ().flush ( mSettingsStore.getPartition() );

			if (mPCSettingsMyPreset == null)
			{
				mPCSettingsMyPreset = new PerfectlyClearSettings();
			}
			mPCSettingsMyPreset.copy ( mPCSettings );

			if (mDOCSettingsMyPreset == null)
			{
				mDOCSettingsMyPreset = new IP_FaceBeautifierSettings();
			}
			mDOCSettingsMyPreset.copy ( mDOCSettings );
		}
		catch ( IOException e )
		{
			e.printStackTrace();
			Log.e(getClass(), e );
		}
	}

	/**
	 * Returns false with an info dialog when either preset key is missing. An IOException while
	 * reading is logged and the method still returns true.
	 */
	private boolean loadCorrSettingsAsMyPreset ( View emitter )
	{
		Key keyPCSettings = new KString ( "PCSettings" );
		Key keyDOCSettings = new KString ( "DOCSettings" );
		try
		{
			if ( !mSettingsStore.exists ( keyPCSettings ) || !mSettingsStore.exists ( keyDOCSettings ) )
			{
				DialogInfo dlgInfo = mCustom.createDialogInfo ( getContext (), emitter );
				dlgInfo.setMessage ( Android.getRString ( this, RWrapper.string.athentech_view_editor_msg_no_preset_was_saved ) );
				dlgInfo.show();
				return false;
			}

			if (mPCSettingsMyPreset == null)
			{
				mPCSettingsMyPreset = new PerfectlyClearSettings();
			}
			mPCSettingsMyPreset.copy ( (PerfectlyClearSettings) mSettingsStore.read ( keyPCSettings, null ) );

			if (mDOCSettingsMyPreset == null)
			{
				mDOCSettingsMyPreset = new IP_FaceBeautifierSettings();
			}
			mDOCSettingsMyPreset.copy ( (IP_FaceBeautifierSettings) mSettingsStore.read ( keyDOCSettings, null ) );
		}
		catch ( IOException e )
		{
			e.printStackTrace();
			Log.e(ImageProcessorFactory.class, e );
		}

		return true;
	}

	/**
	 * Blocks the bars, image strip and slider panel while a photo loads or after an error;
	 * enableDangerousThings undoes it once the photo is shown.
	 */
	private void disableDangerousThings ()
	{
		mCorrectionsBar.setEnabled ( false );
		mPresetsBar.setEnabled ( false );
		mImageBar.setEnabled ( false );
		
		mSliderPanelContent.setEnabled ( false );
		mImageBar.setEnabled ( false );
	}

	private void enableDangerousThings ()
	{
		mCorrectionsBar.setEnabled ( true );
		mPresetsBar.setEnabled ( true );
		mImageBar.setEnabled ( true );
		
		mSliderPanelContent.setEnabled ( true );
		mImageBar.setEnabled ( true );
	}

	/**
	 * Defers the actual switch to the UI runner, so calls from callbacks or queued actions are
	 * handled on a later turn.
	 */
	private void setPhoto(final String fname, final boolean checkSameFilename)
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run() {
				setPhotoUnSecure(fname, checkSameFilename);
			}
		});
	}

	/**
	 * Switches the editor to another photo, or clears both split images when fname is null. With
	 * checkSameFilename true, the current file is ignored; with false, it is reloaded and its
	 * peel-off is played again.
	 */
	private void setPhotoUnSecure(final String fname, final boolean checkSameFilename)
	{
		if (fname == null)
		{
			mViewSplitImage.getLeftImage ().setBitmap( null );
			mViewSplitImage.getRightImage ().setBitmap( null );
			mViewSplitImage.setSplitterVisible( false );
		}
		else
		{
			if ( !checkSameFilename )
			{
				mImagesAlreadyBeenShownToTheUser.remove( fname );
			}
			else
			{
				if ( fname.equals ( mCurrentFile ) )
				{
					// already edited that one, just do nothing.
					return;
				}
			}

			// The flags are set before anything else so that user actions arriving during the load
			// are queued, and controls are disabled until onImageLoaded or the peel-off ends.
			mFirstStart = true;
			mCalculationPending = true;
			mInvalidState = false;
			disableDangerousThings ();
			// The previous file's settings are saved before mCurrentFile is overwritten; swapping
			// these lines would store them under the new path.
			persistCurrentSettings();

			mCurrentFile = fname;

			// Falls back to default settings when the store has none for this file; the cached
			// sub-settings are reset so the getters read from the new object.
			mCurrentSettings = ImageProcessorFactory.loadSettings ( fname, mSettingsStore );
			mPCSettings = null;
			mDOCSettings = null;
			if (mCurrentSettings == null)
			{
				mCurrentSettings = ImageProcessorFactory.createDefaultSettings ();
			}


			updateButtonStates ();

			ImageProcessorFileBuilder fBuilder = ImageProcessorFactory.createImageProcessorFileBuilder ();

			// Supplies the fast preview: it reuses the cached "small" entry for the file or
			// decodes the file scaled with SCALE_MAXQUADRATIC to the fast limit and caches the
			// result.
			BitmapProvider fastProvider = new BitmapProvider()
			{
				@Override
				public Bitmap getBitmap ( File f ) throws IOException
				{
					Key k = new KFile(f, "small", true);
					Bitmap bmp;
					if (mThumbStore.exists ( k ))
					{
						bmp = (Bitmap) mThumbStore.read ( k, null );
					}
					else
					{
						WDYBitmapFactory bitmapFactory = WDYBitmapFactoryProvider.getInstance ().getFactory ();
						WDYBitmapFactory.Options opts = new WDYBitmapFactory.Options();
						opts.scaleMode = new BitmapScaleOptions( BitmapScaleOptions.SCALE_MAXQUADRATIC, mMaxFastQuadraticResolution, mMaxFastQuadraticResolution );

						WDYBitmapBuffer buffer = bitmapFactory.decodeFile ( f.getAbsolutePath(), opts );
						bmp = WDYBitmapBuffer.createAndroidBitmap ( buffer, true );
						mThumbStore.write ( k, bmp);
					}

					return bmp;
				}
			};

			// Supplies the larger image under a separate "normal" cache key, so both sizes of one
			// photo can be cached side by side.
			BitmapProvider fullProvider = new BitmapProvider()
			{
				@Override
				public Bitmap getBitmap ( File f ) throws IOException
				{
					Key k = new KFile(f, "normal", true);
					Bitmap bmp;
					if (mThumbStore.exists ( k ))
					{
						bmp = (Bitmap) mThumbStore.read ( k, null );
					}
					else
					{
						WDYBitmapFactory bitmapFactory = WDYBitmapFactoryProvider.getInstance ().getFactory ();
						WDYBitmapFactory.Options opts = new WDYBitmapFactory.Options();
						opts.scaleMode = new BitmapScaleOptions( BitmapScaleOptions.SCALE_MAXQUADRATIC, mMaxFullQuadraticResolution, mMaxFastQuadraticResolution );

						WDYBitmapBuffer buffer = bitmapFactory.decodeFile ( f.getAbsolutePath(), opts );
						bmp = WDYBitmapBuffer.createAndroidBitmap ( buffer, true );
						mThumbStore.write ( k, bmp );
					}

					return bmp;
				}
			};

			showWorkingProgressBar();
			// Starts the asynchronous load; from here the handler reports back through
			// onImagePreviewLoaded, onImageLoaded, onImagesValid, onImageSettingsApplied or
			// onError.
			mImageProcessorBAHandler.loadImage ( new File( fname ), fBuilder, fastProvider, fullProvider );
		}
	}

	private void editPreviewImage(final String fid)
	{
		editPreviewImage(fid, true);
	}

	/**
	 * Before the first photo nothing is running, so the photo is set right away; afterwards the
	 * switch waits for any pending calculation or peel-off.
	 */
	public void editPreviewImage(final String fid, final boolean checkSameFilename)
	{
		if (isOnlyInvalidState())
		{
			setPhoto(fid, checkSameFilename);
		}
		else
		{
			enqueueOrExecuteUserAction(new Runnable()
			{
				@Override
				public void run() {
					setPhoto(fid, checkSameFilename);
				}
			});
		}
	}

	private void showWorkingProgressBar()
	{
		mTopBar.setTitleIndeterminateProgress ( Android.getRString ( this, RWrapper.string.athentech_view_editor_title_atwork, Android.getRString ( this, RWrapper.string.app_name ) ) );
	}

	private void hideWorkingProgressBar()
	{
		mTopBar.setTitleToStandard ();
	}

	/**
	 * Shows the working title only when no calculation was already running, marks one as running
	 * and hands the settings to the single queue, where a newer request is expected to replace an
	 * older one.
	 */
	private void applySettings()
	{
		if (!mCalculationPending)
		{
			mTopBar.setTitleIndeterminateProgress ( Android.getRString ( this, RWrapper.string.athentech_view_editor_title_atwork, Android.getRString ( this, RWrapper.string.app_name ) ) );
		}

		mCalculationPending = true;

		mImageProcessorBAHandler.applySettings ( mCurrentSettings, false, ImageProcessorBAHandler.IPProcess.SINGLEQUEUE );

		updatePresetButtonStates ();
	}

	/**
	 * Tells the current correction callback that a new result is shown. The first update after a
	 * new photo also selects correction 0, so the slider panel reflects the loaded settings.
	 */
	private void onImageHasBeenUpdated ()
	{
		if (mCurrentUIConfigurationCallback != null)
		{
			mCurrentUIConfigurationCallback.onImageHasBeenUpdated ();
		}

		if (mFirstStart)
		{
			mFirstStart = false;
			mCorrectionsBar.selectCorrection ( 0, null );
			mCurrentUIConfigurationCallback.onImageHasBeenUpdated ();
		}
	}

	/**
	 * Tears the editor down on detach, then stops both billing callbacks so their results no
	 * longer reach a dead view.
	 */
	@Override
	protected void onDetachedFromWindow ()
	{
		destroy ();
		super.onDetachedFromWindow ();
		mAlreadyPurchasedCallback.destroy ();
		mBillingCallback.destroy ();
	}

	/**
	 * Marks the UI runner valid after every layout pass, once child sizes and positions are
	 * available.
	 */
	@Override
	protected void onLayout ( boolean changed, int left, int top, int right, int bottom )
	{
		super.onLayout ( changed, left, top, right, bottom );
		mHandler.setValid ( true);
	}

	/**
	 * Only the first call does the teardown, apart from stopping the runner. mDestroyed is set and
	 * the sync object notified first, so a thread blocked in onImagePreviewLoaded wakes up, and
	 * the settings are saved before the views and the handler are released.
	 */
	public void destroy ()
	{
		mHandler.destroy ();
		if (!mDestroyed)
		{
			mDestroyed = true;
			synchronized (mPeelOffSync)
			{
				mPeelOffSync.notifyAll ();
			}
			if (mPeelOffView != null)
			{
				mPeelOffView.setAnimationListener ( null );
			}
			persistCurrentSettings();
			mViewSplitImage.destroy ();
			mImageProcessorBAHandler.unregisterObserver ( this );
			mImageProcessorBAHandler.destroy ();
			mImageProcessorBAHandler = null;
			if ( mImageBar.getAdapter () != null )
			{
				mImageBar.setAdapter ( null );
			}
			mImageBar.setOnTouchListener ( null );
			mImageBar.setImageContainerListener ( null );
			removeAllViews ();
			mDnDViewDnDReceiver.destroy ();
			mDnDViewImageContainer.destroy ();
		}
	}

	public ImageView getHelpBtn ()
	{
		return mHelpButton;
	}

	/**
	 * Builds tooltip hotspots from current view bounds: one at a third of the split image's width
	 * and half its height (left 0 and width 900 give x 300), one at the presets bar's center, and
	 * one at the open button's center only while the corrections bar is closed.
	 */
	@Override
	public List<Tooltip> getTooltips()
	{
		ArrayList<Tooltip> tips = new ArrayList<Tooltip > ();
		int hotX = mViewSplitImage.getLeft() + mViewSplitImage.getWidth()/3;
		int hotY = mViewSplitImage.getTop() + mViewSplitImage.getHeight()/2;
		String tipText = Android.getRString ( this, RWrapper.string.athentech_tooltip_dragslidertocompare );
		tips.add( new TTHotSpot( hotX , hotY, tipText, 1) );

		int presetX = mPresetsBar.getLeft() + mPresetsBar.getWidth()/2;
		int presetY = mPresetsBar.getTop() + mPresetsBar.getHeight()/2;
		String presetTipText = Android.getRString ( this, RWrapper.string.athentech_tooltip_select_preset );
		tips.add( new TTHotSpot( presetX, presetY, presetTipText, 1) );

		if (!mIsCorretionsBatOpen)
		{
			int correctionX = mBtnOpenCorrectionBar.getLeft() + mBtnOpenCorrectionBar.getWidth()/2;
			int correctionY = mBtnOpenCorrectionBar.getTop() + mBtnOpenCorrectionBar.getHeight()/2;
			String correctionTipText = Android.getRString ( this, RWrapper.string.athentech_tooltip_tweakcorrections );
			tips.add( new TTHotSpot( correctionX, correctionY, correctionTipText, 1) );
		}

		return tips;
	}

	@Override
	public void onImageProcessorInit(ImageProcessorBAHandler handler,
									 ImageProcessor<?> imageProcessor) {
	}

	/**
	 * Runs off the UI thread: posts the peel-off setup to the UI handler, then blocks this caller
	 * until the peel-off view reports its first rendered frame or the editor is destroyed. It only waits
	 * when the current file has not been shown yet, so a file already in the shown set never
	 * blocks.
	 */
	@Override
	public void onImagePreviewLoaded(ImageProcessorBAHandler handler) {
		boolean alreadyDidPeelOf = mImagesAlreadyBeenShownToTheUser.contains(mCurrentFile);

		if (!alreadyDidPeelOf)
		{
			// block the calling thread until the peel-off view has rendered its first frame
			final Object cheapSync = mPeelOffSync;
			// A one-element array lets the posted runnable set the flag, which is read and written
			// only while holding cheapSync.
			final boolean[] rendered = new boolean[1];
			mHandler.post ( new Runnable()
			{
				@Override
				public void run()
				{
					mViewSplitImage.setSplitterVisible( false );
					mViewSplitImage.setSplitterPosition( 0 );
					preparePeelOffView ( new Runnable()
					{
						@Override
						public void run()
						{
							synchronized (cheapSync)
							{
								rendered[0] = true;
								cheapSync.notifyAll ();
							}
						}
					} );
				}
			} );

			// The wait ends when the first frame has rendered or when the editor is destroyed.
			// An interrupt ends the wait early, and the stack trace is printed.
			synchronized (cheapSync)
			{
				try
				{
					// The loop also checks mDestroyed, which destroy sets before its notifyAll on
					// the same object, so this thread does not keep waiting for a frame that will
					// never come.
					while (!rendered[0] && !mDestroyed)
					{
						cheapSync.wait ();
					}
				}
				catch ( InterruptedException e )
				{
					e.printStackTrace();
				}
			}
		}
}

	/**
	 * Runs the full processing right away on the calling thread, then on the UI thread either
	 * plays the peel-off for a file not shown yet, after recording it, or shows the splitter at
	 * 0.3 of the width and enables the controls.
	 */
	@Override
	public void onImageLoaded(ImageProcessorBAHandler handler) {
		handler.applySettings ( mCurrentSettings, false, ImageProcessorBAHandler.IPProcess.IMMEDIATE );

		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				boolean alreadyDidPeelOf = mImagesAlreadyBeenShownToTheUser.contains( mCurrentFile );
				if (!alreadyDidPeelOf)
				{
					mImagesAlreadyBeenShownToTheUser.add( mCurrentFile );
					peelOffView ();
				}
				else
				{
					mViewSplitImage.setSplitterVisible( true );
					mViewSplitImage.animateSplitterTo( 0.3f );
					enableDangerousThings ();
				}
				hideWorkingProgressBar();
			}
		});

	}

	/**
	 * Runs on the caller's thread, not posted, and clears both images while holding the split
	 * view's bitmap lock, so drawing never uses a bitmap that the handler is replacing.
	 */
	@Override
	public void onImagesInvalid(ImageProcessorBAHandler handler, final Bitmap previouslyCalculatedImage, final Bitmap previouslyCalculatedResult) {

		mViewSplitImage.getBitmapLock ().lock ();
		try
		{
			mViewSplitImage.getLeftImage ().setBitmap( null );
			mViewSplitImage.getRightImage ().setBitmap( null );
		}
		finally
		{
			mViewSplitImage.getBitmapLock ().unlock ();
		}
	}

	/**
	 * New before and after bitmaps are set on the UI thread; drawing them is left to the view.
	 */
	@Override
	public void onImagesValid(ImageProcessorBAHandler handler, final Bitmap before, final Bitmap after) {
		post ( new Runnable()
		{
			@Override
			public void run()
			{
				mViewSplitImage.getLeftImage ().setBitmap( before );
				mViewSplitImage.getRightImage ().setBitmap( after );
			}
		} );
	}

	/**
	 * Posts the end of a calculation: refreshes the split image, clears the pending flag, notifies
	 * the current correction and runs the queued action unless a peel-off is still pending. The
	 * action is taken out of the slot before it runs, so it can queue a new one.
	 */
	@Override
	public void onImageSettingsApplied(ImageProcessorBAHandler handler,
									   ImageProcessor<?> imageProcessor,
									   ImageWorkerSettings settings,
									   WDYBitmapBuffer before,
									   WDYBitmapBuffer after) {

		mHandler.post ( new Runnable()
		{
			@Override
			public void run()
			{
				mViewSplitImage.invalidate ();
				mCalculationPending = false;
				hideWorkingProgressBar();
				onImageHasBeenUpdated();
				if (!mPeelOffPending && mNextDelayedUserAction != null)
				{
					Runnable next = mNextDelayedUserAction;
					mNextDelayedUserAction = null;
					next.run ();
				}
			}
		} );
	}

	/**
	 * Disables the controls and shows an error. A decode failure with several photos drops that
	 * file from a copy of the list, updates the adapter and loads the first remaining photo after
	 * the dialog closes; any other case reports an unrecoverable error through
	 * mEditorStatusCallback once the dialog is dismissed.
	 */
	@Override
	public void onError(ImageProcessorBAHandler handler, final Throwable t, ImageProcessor<?> imageProcessor) {
		t.printStackTrace();

		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				disableDangerousThings ();
				hideWorkingProgressBar();

				if (t instanceof DefaultBitmapFactory.BitmapDecodeException)
				{
					final DefaultBitmapFactory.BitmapDecodeException bdex = (DefaultBitmapFactory.BitmapDecodeException) t;
					if ( mImageBar.getAdapter ().getCount () <= 1 )
					{
						DialogError dlg = mCustom.createDialogError ( getContext (), null );
						dlg.setMessage ( Android.getRString ( getResources (), RWrapper.string.athentech_view_editor_fail_bitmapdecode, bdex.getFile () ) );
						dlg.show();

						dlg.setOnDismissListener ( new DialogInterface.OnDismissListener()
						{
							@Override
							public void onDismiss ( DialogInterface dialog )
							{
								if (mEditorStatusCallback != null)
								{
									mEditorStatusCallback.onUnrecoverableError ( t );
								}
							}
						} );
					}
					else
					{
						DialogError dlg = mCustom.createDialogError ( getContext (), null );
						dlg.setMessage ( Android.getRString ( getResources (), RWrapper.string.athentech_view_editor_fail_bitmapdecode_selectionremove, bdex.getFile () ) );
						dlg.show();

						dlg.setOnDismissListener ( new DialogInterface.OnDismissListener()
						{
							@Override
							public void onDismiss ( DialogInterface dialog )
							{
								// The list is copied before entries are removed, so the iteration
								// does not change the adapter's own list; every entry with the
								// failed file name is removed.
								List<MediaStoreImageInfo> images = new ArrayList<MediaStoreImageInfo> ( mController.getAdapterImageContainer ().getImageList () );
								for ( Iterator<MediaStoreImageInfo> it = images.iterator (); it.hasNext (); )
								{
									MediaStoreImageInfo img = it.next ();
									if (img.getFilename ().equals ( bdex.getFile () ))
									{
										Log.w(getClass(), "got invalid image, will remove " + img );
										it.remove ();
									}
								}

								if (images.size () == 0)
								{
									if (mEditorStatusCallback != null)
									{
										mEditorStatusCallback.onUnrecoverableError ( t );
									}
								}
								else
								{
									mController.getAdapterImageContainer ().updateImageList ( images );
									setPhoto ( images.get ( 0 ).getFilename (), false );
								}
							}
						} );
					}
				}
				else
				{
					DialogError dlg = mCustom.createDialogError ( getContext (), null );
					dlg.setMessage ( Android.getRString ( getResources (), RWrapper.string.athentech_view_editor_fail_unrecover,
							t.getClass ().getName () + ": " + t.getMessage () ) );
					dlg.show();

					dlg.setOnDismissListener ( new DialogInterface.OnDismissListener()
					{
						@Override
						public void onDismiss ( DialogInterface dialog )
						{
							if (mEditorStatusCallback != null)
							{
								mEditorStatusCallback.onUnrecoverableError ( t );
							}
						}
					} );
				}
			}
		});
	}

	/**
	 * Receives the events of whichever correction is selected; each correction case installs its
	 * own implementation.
	 */
	private static interface UIConfigurationCallback
	{
		void onPropertyValueChanged ( SeekBar seekBar, float part, boolean fromUser );

		void onPropertyToggleChanged ( CompoundButton btn, boolean enabled );

		void onImageHasBeenUpdated ();
	}

	/**
	 * Shared steps for the correction callbacks: a value change switches the correction on if it
	 * was off and reapplies the settings, while a toggle mirrors the new state into the panel and
	 * reapplies.
	 */
	private abstract class UIConfigurationAdapter implements UIConfigurationCallback
	{
		public void propertyValueChanged ()
		{
			if (!mSliderPanelContent.isCorrectionEnabled ())
			{
				mSliderPanelContent.setCorrectionEnabled ( true );
			}
			applySettings ();
		}

		public void propertyToggleChanged (boolean enabled)
		{
			mSliderPanelContent.setCorrectionEnabled ( enabled );
			applySettings ();
		}
	}

	/**
	 * An {@link android.widget.ImageButton} whose setPadding simply delegates to the default implementation.
	 */
	private static class Bla extends  ImageButton{

		public Bla(Context context) {
			super(context);
		}

		@Override
		public void setPadding( int left, int top, int right, int bottom ) {
			super.setPadding( left, top, right, bottom);
		}
	}

}
