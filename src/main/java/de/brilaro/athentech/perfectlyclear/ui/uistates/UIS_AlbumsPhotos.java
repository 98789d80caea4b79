/*
 * Builds the screen where the user browses albums and photos, collects chosen photos in a bottom
 * image bar and then moves on to the correction editor. The constructor creates the album grid,
 * the image bar fed by the controller's shared adapter, two tooltip overlays (each an arrow plus a
 * text) and a top bar, then wires listeners and sets up drag and drop last through initDnD. One
 * DnDContext receives touches from both the grid and the image bar. Two wrappers decide whether
 * each side may export or import, and the flags mIsDraggingAlbumsPhotos and
 * mIsDraggingImageContainer stop a drag from one side from starting on the other or dropping back
 * onto its source. A data set observer on the adapter keeps the top bar's right button, its
 * counter and the tooltips in step with the number of collected photos, while onMeasure and
 * onLayout place every child by hand.
 */
package de.brilaro.athentech.perfectlyclear.ui.uistates;

import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;
import android.widget.Toast;

import de.brilaro.athentech.perfectlyclear.RWrapper;
import de.brilaro.athentech.perfectlyclear.customization.Customization;
import de.brilaro.athentech.perfectlyclear.graphics.thumbnails.IThumbnailView;
import de.brilaro.athentech.perfectlyclear.ui.UIController;
import de.brilaro.athentech.perfectlyclear.ui.dnd.DnDEHandlerAlbumsPhotos;
import de.brilaro.athentech.perfectlyclear.ui.dnd.DnDEHandlerImageContainer;
import de.brilaro.athentech.perfectlyclear.ui.dnd.DnDIHandlerAlbumsPhotos;
import de.brilaro.athentech.perfectlyclear.ui.dnd.DnDIHandlerImageContainer;
import de.brilaro.athentech.perfectlyclear.ui.models.AdapterImageContainer;
import de.brilaro.athentech.perfectlyclear.ui.views.ViewAlbumsPhotos;
import de.brilaro.athentech.perfectlyclear.ui.views.ViewImageBar;
import de.brilaro.athentech.perfectlyclear.ui.views.ViewSettingsMenu;
import de.brilaro.athentech.perfectlyclear.ui.views.ViewTopBar;
import de.brilaro.lib.ui.states.BasicUserInterfaceState;
import de.brilaro.lib.ui.states.SwitchingException;
import de.brilaro.lib.utils.thumbnails.IThumbnail;
import de.brilaro.lib.utils.thumbnails.MediaStoreImageInfo;
import de.brilaro.lib.view.dnd.DnDContext;
import de.brilaro.lib.view.dnd.DnDEvent;
import de.brilaro.lib.view.dnd.DnDViewLayer;
import de.brilaro.lib.view.dnd.DnDViewWrapper;
import de.brilaro.lib.view.dnd.DragSourceAdapter;
import de.brilaro.lib.view.dnd.ExportHandler;
import de.brilaro.lib.view.dnd.ImportHandler;
import de.brilaro.lib.widget.ScrollListView;
import de.brilaro.lib.widget.ViewHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UIS_AlbumsPhotos extends BasicUserInterfaceState<UIController, Customization> {

	/**
	 * Albums/photos section of the customization, read once in the constructor and handed to the
	 * grid view.
	 */
	private Customization.ConfigViewAlbumsPhotos mConfig;

	//ViewAlbumsPhotos

	private ViewAlbumsPhotos mViewAlbumsPhotos;

	
	//ViewImageContainer
	
	private AdapterImageContainer mAdapterImageContainer;
	/**
	 * Kept so releasePriorStateChange can unregister exactly the observer that the constructor
	 * registered on the shared adapter.
	 */
	private DataSetObserver mObserverImageContainer;
	/**
	 * Pixel height of the image bar: 100 dp on tablet-sized screens and 90 dp otherwise, converted
	 * once; onMeasure forces the bar to exactly this height.
	 */
	private final int mViewImageContainerHeight;
	private ViewImageBar mViewImageContainer;
	
	
	//ViewTopBar
	
	private ViewTopBar mViewTopBar;
	
	
	//ViewInfoDnD
	
	private View mViewInfoDnDArrow;
	private TextView mViewInfoDnDText;
	
	
	//ViewInfoCorrect
		
	private View mViewInfoCorrectArrow;
	private TextView mViewInfoCorrectText;
	/**
	 * Limits how often the correct tooltip is shown. The check uses a post-increment with <=, so
	 * counter values 0, 1 and 2 pass, which allows at most three showings between resets.
	 */
	final int VIEW_INFO_CORRECT_MAX_SHOW_COUNTER=2;
	/**
	 * Incremented on every showInfoCorrect call, whether or not the tooltip becomes visible. It is
	 * reset to 0 in the constructor and whenever the image bar becomes empty.
	 */
	private int mViewInfoCorrectionShowCounter=0;
	

	//Drag & Drop
	
	private DnDViewLayer mViewDnDLayer;
	/**
	 * The grid's drag listener calls movedOver on this wrapper to find out when the pointer is
	 * over the bar.
	 */
	private DnDViewWrapper mDnDViewImageContainer;
	/**
	 * True while a drag that started in the image bar is running; it blocks the grid from
	 * exporting and the bar from importing its own item.
	 */
	private boolean mIsDraggingImageContainer;
	/**
	 * The bar's drag listener calls movedOver on this wrapper to find out when the pointer is over
	 * the grid.
	 */
	private DnDViewWrapper mDnDViewAlbumsPhotos;
	/**
	 * True while a drag that started in the grid is running; it blocks the bar from exporting and
	 * the grid from importing its own item.
	 */
	private boolean mIsDraggingAlbumsPhotos;
	/**
	 * Created in initDnD at the end of the constructor; both touch listeners forward to it.
	 */
	private DnDContext mDnDContext;
	/**
	 * Copy of the last ACTION_DOWN on the grid, held so that a drag started later by onLateTouch
	 * begins at the original touch point.
	 */
	private MotionEvent mDownEventAlbumsPhotos;

	
	//Textviews
	
	private boolean mIsGoingToEditor=false;
	/**
	 * Tooltip text size in scaled pixels: 17 when the default language is "pt" and 26 otherwise,
	 * chosen together with the tooltip typeface.
	 */
	private final float TEXT_SIZE;
	
	
	/**
	 * When viewTopBar is null, a new top bar is created and added as a child; otherwise the given
	 * bar is reused and reconfigured below.
	 */
	public UIS_AlbumsPhotos(UIController viewController,String reason,ViewTopBar viewTopBar) throws SwitchingException {
		super(viewController, reason, viewTopBar);
	
		mConfig = mController.getCustomization().getConfigAlbumsPhotos();
		
		
		//Settings for the 2 TextViews to show like a tooltip
		Typeface mTooltipTypeface;
		
		// Locales whose language is "pt" get a different tooltip font and a smaller size; every
		// other language uses the second font asset.
		if (Locale.getDefault().getLanguage().equals("pt")) {
			mTooltipTypeface=Typeface.createFromAsset(viewController.getContext().getAssets(), "LiberationSans-Italic.ttf");
			TEXT_SIZE=17;
		} else {
			mTooltipTypeface=Typeface.createFromAsset(viewController.getContext().getAssets(), "LadylikeBB.ttf");
			TEXT_SIZE=26;
		}

		mController.getImageFileProvider().getDirectories();
		
		// The grid is inserted at child index 0, so every child added later (image bar, tooltips,
		// top bar, drag layer) draws above it.
		mViewAlbumsPhotos=new ViewAlbumsPhotos(mContext,mConfig,mController.getThumbnailExecEngine(),mController.getImageFileProvider());
		mViewAlbumsPhotos.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction()==MotionEvent.ACTION_DOWN) {
					// MotionEvent.obtain makes a copy, because the event passed to onTouch may be
					// recycled by the framework after the call returns.
					mDownEventAlbumsPhotos=MotionEvent.obtain(event);
				}
				mDnDContext.onTouch(event);
				// Returning false leaves the touch to the grid's own handling, while the drag
				// context still sees every event.
				return false;
			}
		});
		mViewAlbumsPhotos.setScrollListener(new ScrollListView.ScrollListener() {
			@Override
			public void onLateTouch(float arg0, float arg1) {
				//Hier wird das Verschieben mit D&D der Bilder im ViewAlbumsPhotos (ViewAlbumsGrid) gestartet
				if (mViewAlbumsPhotos.getSelectedView()!=null) mViewAlbumsPhotos.getSelectedView().setSelected(true);
				// onLateTouch starts a drag from the grid with the stored down event, after first
				// marking the selected item view as selected.
				mDnDContext.startAsDrag(mDnDViewAlbumsPhotos, mDownEventAlbumsPhotos);
			}

			@Override
			public void onImmediateTouch(float arg0, float arg1) {
			}

			@Override
			public void onIdle() {
			}

			@Override
			public void onFling(float velocityX, float velocityY) {
				// A fling rejects any pending drag in the context, so a fast swipe over the grid
				// does not become a drag.
				mDnDContext.reject();
			}
		});
		mViewAlbumsPhotos.setListener(new ViewAlbumsPhotos.ViewAlbumsPhotosListener() {
			
			@Override
			public void onGotoAllAlbums() {
				mViewTopBar.setTitleToStandard();
				mViewTopBar.closeSettingsMenu();
				hideInfoDnD();
				hideInfoCorrect();
			}

			@Override
			public void onGotoAlbum(String albumName) {
				mViewTopBar.setTitle(albumName);
				mViewTopBar.closeSettingsMenu();	
				// The empty-bar tooltip is checked only after 750 ms, and it is shown only if the
				// bar is still empty at that moment.
				mController.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if (mAdapterImageContainer.getCount()<1) showInfoDnD();
						hideInfoCorrect();
						
					}
				}, 750);
				
			}
			
			@Override
			public void onPhotoClicked(MediaStoreImageInfo image) {
				if (mAdapterImageContainer.getImageList()!=null) {
					// The tapped photo is inserted at the front of the adapter's own list, so it
					// joins the collected photos and preview index 0 points at it. When there is
					// no list, the editor gets a new list holding only this photo.
					mAdapterImageContainer.getImageList().add(0, image);
					mViewTopBar.setBtnRightEnabled(true);
					gotoEditor("user has tapped on a photo", mAdapterImageContainer.getImageList(), 0);
				} else {
					ArrayList<MediaStoreImageInfo> images=new ArrayList<MediaStoreImageInfo>();
					images.add(image);
					mViewTopBar.setBtnRightEnabled(true);
					gotoEditor("user has tapped on a photo", images, 0);
				}
			}



		});
		addView(mViewAlbumsPhotos,0);
		
		
		//ImageContainer
		//Adapter einmal initialisieren
		if (mAdapterImageContainer ==null) mAdapterImageContainer =mController.getAdapterImageContainer();
		//Wir wollen auf Änderungen in der Bilderliste reagieren, um den Check-Button enablen/disablen zu können
		mAdapterImageContainer.registerDataSetObserver(mObserverImageContainer=new DataSetObserver() {
			// Example: going from 0 to 1 photo enables the right button, hides the drag tooltip
			// and, on the first three such calls, shows the correct tooltip. Going back to 0 shows
			// the drag tooltip unless the grid is in folder view, resets the show counter and
			// hides the correct tooltip.
			@Override
			public void onChanged() {
				mViewTopBar.setBtnRightEnabled(mAdapterImageContainer.getCount()>=1);
				mViewTopBar.setAthenaNumber(mAdapterImageContainer.getCount());
				//Wenn mind. 1 Bild da ist, dann infotip ausblenden
				//wenn keins da ist, dann einblenden
				int imgCount= mAdapterImageContainer.getCount();
				if (imgCount>0) {
					hideInfoDnD();
					if (!showInfoCorrect()) {
						hideInfoCorrect();
					}
				} else {
					if(!mViewAlbumsPhotos.isInFolderView()) showInfoDnD();
					mViewInfoCorrectionShowCounter=0;
					hideInfoCorrect();
				}
				super.onChanged();
			}
		});
		
		

	    
		mViewImageContainerHeight=ViewHelper.dipToPix(mContext, ViewHelper.isScreenTabletSize(mContext)?100:90);
		mViewImageContainer=new ViewImageBar(mContext,mController.getCustomization().getConfigImageContainer(),mAdapterImageContainer.getQuadraticMaxThumbnailSize(),false,true);
		addView(mViewImageContainer);
		mViewImageContainer.setOuterShadowVisible(true);
		mViewImageContainer.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//Nur durchreichen
				mDnDContext.onTouch(event);
				// Returning true consumes the touch after passing it to the drag context.
				return true;
			}
		});
		
		mViewImageContainer.setAdapter(mAdapterImageContainer);
		mViewImageContainer.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				
				// Tapping an empty bar only shows a hint toast. Otherwise the editor opens on the
				// collected list, with the bar's pressed item position as the preview index.
				if (mAdapterImageContainer.getCount()<1) Toast.makeText(mContext, mContext.getResources().getText(RWrapper.string.athentech_view_albumsphotos_addphotos), Toast.LENGTH_LONG).show();
				else gotoEditor("user has tapped on image container",mAdapterImageContainer.getImageList(),mViewImageContainer.getPressedImagePositionItem());
					
			}

		});
		
		  
		 //InfoDnD
		//Arrow-View erzeugen
		
		  Drawable dArrow = mContext.getResources().getDrawable(RWrapper.drawable.athentech_imagecontainer_arrow);
		  int height=ViewHelper.dipToPix(mContext, 120);
		  mViewInfoDnDArrow=new View(mContext);
		  mViewInfoDnDArrow.setBackgroundDrawable(dArrow);
		  // Nothing is drawn inside this plain View, but onLayout reads paddingLeft and
		  // paddingBottom as its offsets from the left and bottom screen edges.
		  mViewInfoDnDArrow.setPadding(ViewHelper.dipToPix(mContext, 20), 0, 0,ViewHelper.dipToPix(mContext, 20));
		  // The width is scaled from the drawable's intrinsic aspect ratio to the fixed height.
		  // For example, an intrinsic 100x200 drawable at a height of 240 px gives (240/200)*100 =
		  // 120 px. The arrow is measured only here; onMeasure never measures it again.
		  int wSpec=View.MeasureSpec.makeMeasureSpec((int) (((float)height/dArrow.getIntrinsicHeight())*dArrow.getIntrinsicWidth()), MeasureSpec.EXACTLY);
		  int hSpec=View.MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		  mViewInfoDnDArrow.measure(wSpec, hSpec);
		  // Starts hidden. showInfoDnD and hideInfoDnD switch the arrow and text together, and
		  // onMeasure and onLayout skip them while they are hidden.
		  mViewInfoDnDArrow.setVisibility(View.GONE);
		  addView(mViewInfoDnDArrow);
		  //TextView erzeugen
		  mViewInfoDnDText=new TextView(mContext);
		  mViewInfoDnDText.setTextSize(TEXT_SIZE);
		  mViewInfoDnDText.setTypeface(mTooltipTypeface);
		  mViewInfoDnDText.setTextColor(0xFFd3d3d3);
		  mViewInfoDnDText.setShadowLayer(ViewHelper.dipToPix(mContext, 5), ViewHelper.dipToPix(mContext, 2), ViewHelper.dipToPix(mContext, 2), 0xFF000000);
		  mViewInfoDnDText.setText(RWrapper.string.athentech_view_albumsphotos_infodnd);
		  mViewInfoDnDText.setPadding(ViewHelper.dipToPix(mContext, 7), 0, ViewHelper.dipToPix(mContext, 20), 0);
		  mViewInfoDnDText.setGravity(Gravity.CENTER_VERTICAL);
		  mViewInfoDnDText.setVisibility(View.GONE);
		  addView(mViewInfoDnDText);
		  
		
		  //ViewTopbar 	  
		  if (viewTopBar!=null) mViewTopBar=viewTopBar;
		  else {
			  mViewTopBar=new ViewTopBar(viewController);
			  addView(mViewTopBar);
		  }  
		  mViewTopBar.setBtnRightEnabled(false);
		  mViewTopBar.setBtnRightStyle(0);
		  mViewTopBar.setBtnLeftStyle(0);
		  mViewTopBar.setBtnRightVisible(true);
		  // Set from the current count, because the shared adapter may already hold photos when
		  // this state is created and the observer reacts only to later changes.
		  mViewTopBar.setBtnRightEnabled(mAdapterImageContainer.getCount()>=1);
		  mViewTopBar.setAthenaNumber(mAdapterImageContainer.getCount());
		  mViewTopBar.showSettingsMenu();
		  // Brought in front of the children added so far; the drag layer, added later, still
		  // covers it.
		  mViewTopBar.bringToFront();
		  
		  
		  
		  mViewTopBar.setListenerBtnLeft(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The left button behaves exactly like the hardware back button.
				dispatchBackButtonClick();
			}
		  });
		  
		  mViewTopBar.setListenerBtnRight(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same editor entry as tapping the bar: the collected list, with the bar's
				// pressed item position as the preview index.
				gotoEditor("user has pressed correct button",mAdapterImageContainer.getImageList(),mViewImageContainer.getPressedImagePositionItem());
			}
		  });
		  
		  mViewTopBar.setSettingsMenuListener(new ViewSettingsMenu.ViewSettingsMenuListener() {
			@Override
			public void onMenuOpened() {
				
			}
			
			@Override
			public void onMenuOpening() {
				// Opening the settings menu hides the correct tooltip, and showInfoCorrect closes
				// the menu, so the two never stay open together.
				hideInfoCorrect();		
			}
			
			@Override
			public void onMenuClosing() {
				
			}
			
			@Override
			public void onMenuClosed() {
				
			}
		});
		  
		 
		  
		//InfoCorrect
		//Arrow-View erzeugen	  

		  dArrow = mContext.getResources().getDrawable(RWrapper.drawable.athentech_imagecontainer_arrowcorrect);
		  height=ViewHelper.dipToPix(mContext, 80);
		  mViewInfoCorrectArrow=new View(mContext);
		  mViewInfoCorrectArrow.setBackgroundDrawable(dArrow);
		  // As with the first arrow, onLayout uses paddingTop and paddingRight as offsets from the
		  // top and right screen edges.
		  mViewInfoCorrectArrow.setPadding(0,ViewHelper.dipToPix(mContext, 32),ViewHelper.dipToPix(mContext, 68),0);
		  // The same aspect-ratio scaling as for the first arrow, here for a height of 80 dp.
		  wSpec=View.MeasureSpec.makeMeasureSpec((int) (((float)height/dArrow.getIntrinsicHeight())*dArrow.getIntrinsicWidth()), MeasureSpec.EXACTLY);
		  hSpec=View.MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		  mViewInfoCorrectArrow.measure(wSpec, hSpec);
		  mViewInfoCorrectArrow.setVisibility(View.GONE);
		  addView(mViewInfoCorrectArrow);
		  //TextView erzeugen
		  mViewInfoCorrectText=new TextView(mContext);
		  mViewInfoCorrectText.setTextSize(TEXT_SIZE);
		  mViewInfoCorrectText.setTypeface(mTooltipTypeface);
		  mViewInfoCorrectText.setTextColor(0xFF32C9FC);
		  mViewInfoCorrectText.setShadowLayer(ViewHelper.dipToPix(mContext, 7), ViewHelper.dipToPix(mContext, 2), ViewHelper.dipToPix(mContext, 2), 0xFF000000);
		  mViewInfoCorrectText.setText(RWrapper.string.athentech_view_albumsphotos_infocorrect);
		  mViewInfoCorrectText.setPadding(0, ViewHelper.dipToPix(mContext, 56), ViewHelper.dipToPix(mContext, 5), 0);
		  mViewInfoCorrectText.setGravity(Gravity.CENTER_VERTICAL);
		  mViewInfoCorrectText.setVisibility(View.GONE);
		  addView(mViewInfoCorrectText);
		 
		  mViewInfoCorrectionShowCounter=0;
		
		  
		  
		//Drag & Drop  
		
		  mViewDnDLayer=new DnDViewLayer(mContext);
		  addView(mViewDnDLayer);
		  // Drag setup runs last because the wrappers reference the grid, the image bar, the
		  // adapter and the drag layer created above.
		  initDnD();
	}	
		
	
	
	//Hilfsfunktion für alle gotoEditor
	private void gotoEditor(final String action,final List<MediaStoreImageInfo> images,final int previewNo) {
		// Only the first call switches state. The flag then stays true for this state, so further
		// taps, button presses or clicks cannot start several editor transitions. The switch
		// builds the editor state with the shared top bar, then closes the settings menu and
		// resets the title.
		if (!mIsGoingToEditor) {
			mIsGoingToEditor=true;
			setGoingForward(new OnSwitchState() {
				@Override
				public void switchState() throws SwitchingException {
					new UIS_EditCorrection(mController,action,mViewTopBar,images,previewNo);
					mViewTopBar.closeSettingsMenu();
					mViewTopBar.setTitleToStandard();
				}
			});
		}
	}
	
	
	
	//Sollte Infopfeil für D&D sichtbar sein, wird er ausgeblendet
	private void hideInfoDnD() {
		// The arrow's visibility stands for both views; one 500 ms fade-out animation is started
		// on both, and a call while they are hidden does nothing.
		if (mViewInfoDnDArrow.getVisibility()==View.VISIBLE) {
			AlphaAnimation anim = new AlphaAnimation (1, 0);
			anim.setDuration(500);
			mViewInfoDnDArrow.startAnimation(anim);
			mViewInfoDnDArrow.setVisibility(View.GONE);
			mViewInfoDnDText.startAnimation(anim);
			mViewInfoDnDText.setVisibility(View.GONE);
		}  
	}

	
	//Sollte Infopfeil für D&D nicht sichtbar sein, wird er eingeblendet
	private void showInfoDnD() {
		// Mirror of hideInfoDnD: both views fade in over 500 ms, and a call while the arrow is
		// already visible does nothing.
		if (mViewInfoDnDArrow.getVisibility()!=View.VISIBLE) {
			AlphaAnimation anim = new AlphaAnimation (0, 1);
			anim.setDuration(500);
			mViewInfoDnDArrow.startAnimation(anim);
			mViewInfoDnDArrow.setVisibility(View.VISIBLE);
			mViewInfoDnDText.startAnimation(anim);
			mViewInfoDnDText.setVisibility(View.VISIBLE);
		}    	
	}
	
	//Sollte Infopfeil für Correct-Button sichtbar sein, wird er ausgeblendet
	private void hideInfoCorrect() {
		// Both views fade out over 500 ms and are set to GONE; a call while the arrow is hidden
		// does nothing.
		if (mViewInfoCorrectArrow.getVisibility()==View.VISIBLE) {
			AlphaAnimation anim = new AlphaAnimation (1, 0);
			anim.setDuration(500);
			mViewInfoCorrectArrow.startAnimation(anim);
			mViewInfoCorrectArrow.setVisibility(View.GONE);
			mViewInfoCorrectText.startAnimation(anim);
			mViewInfoCorrectText.setVisibility(View.GONE);
		}   	
	}
	
	//Sollte Infopfeil für Correct-Button nicht sichtbar sein, wird er eingeblendet
	private boolean showInfoCorrect() {
		// Returns true while the show limit allows it, even when the tooltip is already visible,
		// so the caller hides it only once the limit is used up. Trace: calls with the counter at
		// 0, 1 and 2 return true and leave it at 1, 2 and 3; a call with the counter at 3 returns
		// false, and the observer then hides the tooltip. Making the tooltip visible also closes
		// the settings menu.
		boolean ret=false;
		//wird nur begrenzt oft angezeigt, der Zähler wird bei leerem ImageContainer zurückgesetzt
		if ((mViewInfoCorrectionShowCounter++)<=VIEW_INFO_CORRECT_MAX_SHOW_COUNTER) {
			if (mViewInfoCorrectArrow.getVisibility()==View.VISIBLE) {
			} else {
				AlphaAnimation anim = new AlphaAnimation (0, 1);
				anim.setDuration(500);
				mViewInfoCorrectArrow.startAnimation(anim);
				mViewInfoCorrectArrow.setVisibility(View.VISIBLE);
				mViewInfoCorrectText.startAnimation(anim);
				mViewInfoCorrectText.setVisibility(View.VISIBLE);
				mViewTopBar.closeSettingsMenu();
			}
			ret=true;
		}
		return ret;
	}
	
	
	/**
	 * Detaches the grid's scroll, touch and item listeners and the bar's touch listener, then
	 * destroys the grid.
	 */
	@Override
	protected void release() {
		mViewAlbumsPhotos.setScrollListener(null);
		mViewAlbumsPhotos.setOnTouchListener(null);
		mViewAlbumsPhotos.setListener(null);
		mViewAlbumsPhotos.destroy();
		mViewImageContainer.setOnTouchListener(null);
	}
	

	
	/**
	 * Removes the shared adapter from the bar once this state has disappeared.
	 */
	@Override
	protected void onDisappear() {
		super.onDisappear();
		mViewImageContainer.setAdapter(null);
	}

	/**
	 * Clears the top bar listeners, which point into this state, because the same top bar is
	 * handed on to the editor state. It also unregisters the observer from the shared adapter.
	 */
	@Override
	protected void releasePriorStateChange() {
		mViewTopBar.setListenerBtnLeft(null);
		mViewTopBar.setListenerBtnRight(null);
		mViewTopBar.setSettingsMenuListener(null);	
		mAdapterImageContainer.unregisterDataSetObserver(mObserverImageContainer);
	}
	
	
	/**
	 * When goFolderUp returns true, the grid has handled back by moving up a folder level. Only
	 * when it returns false does back switch to the start state. The click is always reported as
	 * consumed.
	 */
	@Override
	public boolean dispatchBackButtonClick() {
	    //wird von goFolderUp belegt, wenn zurück in Ebene
		if (!mViewAlbumsPhotos.goFolderUp()) {
		    //Klick wird nur weitergereicht, wenn ganz oberster Ebene 
			//Übergang zum Startscreen
			setGoingBackward(new OnSwitchState() {
				@Override
				public void switchState() throws SwitchingException {
					new UIS_Start(mController,"user has pressed back button");
				}
			});
		}
		return true;
	}


	/**
	 * Both wrappers share one DnDContext. Each side exports through its own handler and imports
	 * through a handler bound to the shared adapter.
	 */
	private void initDnD() {

		mDnDContext = new DnDContext();

		mDnDViewAlbumsPhotos = new DnDViewWrapper(mViewAlbumsPhotos, mDnDContext, false, 0.0f) {

			private DnDEHandlerAlbumsPhotos exportHandler = new DnDEHandlerAlbumsPhotos( mContext, mViewAlbumsPhotos);
			private DnDIHandlerAlbumsPhotos importHandler = new DnDIHandlerAlbumsPhotos( mAdapterImageContainer);

			//Je nach Item
			@Override
			public boolean canExport() {
				// The grid can export only when no image-bar drag is running, an item is selected,
				// and that item's view is a thumbnail view whose thumbnails have finished loading.
				boolean ret=false;
				if (!mIsDraggingImageContainer && (mViewAlbumsPhotos.getSelectedItemPosition()!=-1)) { 
					final View v = mViewAlbumsPhotos.getSelectedView();
					if (v instanceof IThumbnailView) {
						IThumbnailView i = (IThumbnailView) v;
						if (i.isLoadingThumbnailsFinished())
							ret=true;
					}
				}
				return ret;
			}

			@Override
			public ExportHandler getExportHandler() {
				return exportHandler;
			}

			//Lässt für Drag&Drop erstmal alles zu, die Beschränkungen kommen über ExportHandler&Importhandler
			@Override
			public boolean canImport() {
				// Returns false only during a drag that started in the grid itself.
				return !mIsDraggingAlbumsPhotos; 
			}

			@Override
			public ImportHandler getImportHandler() {
				return importHandler;
			}

		};

		mDnDViewAlbumsPhotos.setDragSourceListener(new DragSourceAdapter() {

			// Tracks whether the pointer is over the image bar, so that dragEnter and dragExit
			// fire only on transitions and not on every move.
			private boolean mInTarget;

			//alle D+D-Platzbewegungen werden innerhalb des Listeners ausgewertet
			
			@Override
			public void dragStart(DnDEvent dragAndDropEvent) {
				mIsDraggingAlbumsPhotos=true;
				mViewImageContainer.setHighlighted(true);

				// The layer gets the grid's top as its offset because it is laid out over the
				// whole area while this drag starts in the grid.
				mViewDnDLayer.setOffset(0,mViewAlbumsPhotos.getTop());
				mViewDnDLayer.dragStart(dragAndDropEvent);

				final MotionEvent event = dragAndDropEvent.getMotionEvent();
				// A drag may start with the pointer already over the bar, so the enter check is
				// made here as well as in onDrag.
				if (mDnDViewImageContainer.movedOver(event)&&!mInTarget) {
					mInTarget = true;
					mViewDnDLayer.dragEnter(dragAndDropEvent);
					// Selecting the image bar makes it a drop target, because its canImport
					// returns isSelected(); deselecting it on exit turns import off again.
					mViewImageContainer.setSelected(true);
				}
				
			}
			
			@Override
			public void onDrag(DnDEvent dragAndDropEvent) {
				final MotionEvent event = dragAndDropEvent.getMotionEvent();

				mViewDnDLayer.onDrag(dragAndDropEvent);

				if (mDnDViewImageContainer.movedOver(event)) {
					if (!mInTarget) {
						mInTarget = true;
						mViewDnDLayer.dragEnter(dragAndDropEvent);
						mViewImageContainer.setSelected(true);
					}
				} else {
					if (mInTarget) {
						mInTarget = false;
						mViewDnDLayer.dragExit(dragAndDropEvent);
						mViewImageContainer.setSelected(false);
					}
				}
			}
			
			
			@Override
			public void dragDropEnd(DnDEvent dragAndDropEvent) {
				mViewImageContainer.setHighlighted(false);
				if (mInTarget) {
					mViewImageContainer.setSelected(false);
				}
				mInTarget = false;

				mViewDnDLayer.dragDropEnd(dragAndDropEvent);
				
				// After a successful drop, the grid's snapBack is called. The drag flag is cleared
				// last, so the other side's export and this side's import stay blocked until
				// cleanup has finished.
				if ( dragAndDropEvent.wasDropSuccessful() ) {
					mViewAlbumsPhotos.snapBack();
				}
				mIsDraggingAlbumsPhotos=false;
			}

		});


		// Wrapper for the image bar: it exports the pressed thumbnail and imports only while the
		// grid's drag listener has selected the bar.
		mDnDViewImageContainer = new DnDViewWrapper(mViewImageContainer, mDnDContext, false, 0.0f) {

			private DnDIHandlerImageContainer importHandler = new DnDIHandlerImageContainer( mAdapterImageContainer);
			private DnDEHandlerImageContainer exportHandler = new DnDEHandlerImageContainer( mContext, mViewImageContainer);
			
			//Je nach Item
			@Override
			public boolean canExport() {
				// Exports only when no grid drag is running and the pressed view is a thumbnail
				// that has finished loading; a null pressed view fails the instanceof check and
				// gives false.
				boolean ret=false;
				if (!mIsDraggingAlbumsPhotos) {
					final View v = mViewImageContainer.getPressedView();
					if (v instanceof IThumbnail) {
						IThumbnail i  = (IThumbnail) v;
						if (i.isLoadingFinished()) ret=true;
					}
				}
				return ret;
			}
			
			@Override
			public ExportHandler getExportHandler() {
				return exportHandler;
			}
			
			@Override
			public boolean canImport() {
				// Refuses drags that started in the bar. Otherwise it accepts only while the bar
				// is selected, which the grid's drag listener sets when the pointer is over the
				// bar.
				return (mIsDraggingImageContainer?false:mViewImageContainer.isSelected());
			}

			@Override
			public ImportHandler getImportHandler() {
				return importHandler;
			}
		};
		
		mDnDViewImageContainer.setDragSourceListener(new DnDListenerImageContainerToAlbumsPhotos());
		
	}

	
	/**
	 * D+D-Handling für Bild aus ImageContainer raus in Liste wieder einfügen
	 */
	private class DnDListenerImageContainerToAlbumsPhotos extends DragSourceAdapter {

		/**
		 * The same transition flag as in the grid listener, here for whether the pointer is over
		 * the grid.
		 */
		private boolean mInTarget;

		@Override
		public void dragStart(DnDEvent dragAndDropEvent) {
			mIsDraggingImageContainer=true;
			// The offset uses the bar's content left and top, not the grid's top as in the grid
			// listener.
			mViewDnDLayer.setOffset(mViewImageContainer.getContentLeft(), mViewImageContainer.getTop());
			mViewDnDLayer.dragStart(dragAndDropEvent);

			final MotionEvent event = dragAndDropEvent.getMotionEvent();
			
			if (mDnDViewAlbumsPhotos.movedOver(event)&&!mInTarget) {
				mInTarget = true;
				mViewDnDLayer.dragEnter(dragAndDropEvent);
				mViewAlbumsPhotos.setSelected(true);
				// While the pointer is over the grid, the source thumbnail in the bar is made
				// INVISIBLE, so it keeps its slot; it becomes visible again on exit.
				mViewImageContainer.getPressedView().setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void onDrag(DnDEvent dragAndDropEvent) {
			final MotionEvent event = dragAndDropEvent.getMotionEvent();

			mViewDnDLayer.onDrag(dragAndDropEvent);

			if (mDnDViewAlbumsPhotos.movedOver(event)) {
				if (!mInTarget) {
					mInTarget = true;
					mViewDnDLayer.dragEnter(dragAndDropEvent);
					mViewAlbumsPhotos.setSelected(true);
					if (mViewImageContainer.getPressedView()!=null) mViewImageContainer.getPressedView().setVisibility(View.INVISIBLE);
				}
			} else {
				if (mInTarget) {
					mInTarget = false;
					mViewDnDLayer.dragExit(dragAndDropEvent);
					mViewAlbumsPhotos.setSelected(false);
					if (mViewImageContainer.getPressedView()!=null) mViewImageContainer.getPressedView().setVisibility(View.VISIBLE);
				}
			}

			
		}

		@Override
		public void dragDropEnd(DnDEvent dragAndDropEvent) {
			mIsDraggingImageContainer=false;
			if (mInTarget) {
				mViewAlbumsPhotos.setSelected(false);
			}
			mInTarget = false;

			mViewDnDLayer.dragDropEnd(dragAndDropEvent);
			mIsDraggingImageContainer=false;
		}

	}	
	
		
	
	
	
	
	/**
	 * Ignores the given bounds and uses the controller's width and height, so children are placed
	 * over the controller's full area.
	 */
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		final int w = mController.getWidth();
		final int h = mController.getHeight();
		
		
		mViewTopBar.layout(0, 0, w, mViewTopBar.getMeasuredHeight());
		// The bar is aligned to the bottom edge using its measured height.
		mViewImageContainer.layout(0, h-mViewImageContainer.getMeasuredHeight(), w, h);

		// The grid starts at the top bar's solid height and ends at h minus the bar's container
		// height, not at the measured heights. For example, with h = 1000, a solid height of 80
		// and a container height of 90, the grid spans y 80 to 910.
		mViewAlbumsPhotos.layout(0, mViewTopBar.getSolidHeight(), w, h-mViewImageContainer.getContainerHeight());
		
		//ViewInfoDnD
		
		if (mViewInfoDnDArrow.getVisibility()==View.VISIBLE) {
			//Pfeil direkt über dem Bild, welches im ImageContainer angezeigt wird
			int top=h-mViewInfoDnDArrow.getMeasuredHeight()-mViewInfoDnDArrow.getPaddingBottom();
			// The arrow sits paddingLeft from the left edge, with its bottom paddingBottom above
			// the screen bottom. For example, h = 1000, an arrow height of 240 and a padding of 40
			// put its top at 720.
			int left=mViewInfoDnDArrow.getPaddingLeft();
			mViewInfoDnDArrow.layout(left, top, left+mViewInfoDnDArrow.getMeasuredWidth(), top+mViewInfoDnDArrow.getMeasuredHeight());
			//Text rechts neben dem Pfeil
			top=h-mViewImageContainer.getContainerHeight();
			// The text starts at the arrow's right edge, with its top at the top of the bar's
			// container area.
			mViewInfoDnDText.layout( mViewInfoDnDArrow.getRight(), top, mViewInfoDnDArrow.getRight()+mViewInfoDnDText.getMeasuredWidth(), top+mViewInfoDnDText.getMeasuredHeight());
		}	
	
		
		//ViewInfoCorrect
		if (mViewInfoCorrectArrow.getVisibility()==View.VISIBLE) {
			//Pfeil direkt unter dem Button
			int top=mViewInfoCorrectArrow.getPaddingTop();
			// The arrow is placed paddingTop from the top and paddingRight from the right edge.
			// For example, w = 720, a width of 100 and a padding of 136 give left = 484.
			int left=w-mViewInfoCorrectArrow.getMeasuredWidth()-mViewInfoCorrectArrow.getPaddingRight();
			mViewInfoCorrectArrow.layout(left, top, left+mViewInfoCorrectArrow.getMeasuredWidth(), top+mViewInfoCorrectArrow.getMeasuredHeight());
			//Text rechtsbündig unter der TopBar
			top=mViewTopBar.getSolidHeight();
			// The text is right-aligned to the screen edge and starts just below the top bar's
			// solid height.
			left=w-mViewInfoCorrectText.getMeasuredWidth();
			mViewInfoCorrectText.layout(left, top, left+mViewInfoCorrectText.getMeasuredWidth(), top+mViewInfoCorrectText.getMeasuredHeight());
		}	

		
		// The drag layer covers the whole area and was added last, so it draws above every other
		// child.
		mViewDnDLayer.layout(0, 0, w, h);
	}


	

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int w = View.MeasureSpec.getSize(widthMeasureSpec);
		final int h = View.MeasureSpec.getSize(heightMeasureSpec);

		// The top bar gets the parent's specs unchanged; the bar and the grid get exact specs
		// below.
		mViewTopBar.measure(widthMeasureSpec, heightMeasureSpec);

		int wSpec = View.MeasureSpec.makeMeasureSpec(w,MeasureSpec.EXACTLY);
		int hSpec = View.MeasureSpec.makeMeasureSpec(mViewImageContainerHeight,MeasureSpec.EXACTLY);
		mViewImageContainer.measure(wSpec, hSpec);
	
		if (mViewInfoDnDText.getVisibility()==View.VISIBLE) {
			//Breite begrenzt auf den Platz rechts neben dem Pfeil
			wSpec = View.MeasureSpec.makeMeasureSpec(w-mViewInfoDnDArrow.getMeasuredWidth()-mViewInfoDnDArrow.getPaddingLeft()-mViewInfoDnDArrow.getPaddingRight(), View.MeasureSpec.AT_MOST);
			hSpec=View.MeasureSpec.makeMeasureSpec(mViewImageContainer.getContainerHeight(), MeasureSpec.EXACTLY);
			mViewInfoDnDText.measure(wSpec, hSpec);	
		}
		
		if (mViewInfoCorrectText.getVisibility()==View.VISIBLE) {
			// Measured with UNSPECIFIED so the text takes its natural size; onLayout then
			// right-aligns it.
			wSpec=View.MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT,MeasureSpec.UNSPECIFIED);
			hSpec=View.MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED);
			mViewInfoCorrectText.measure(wSpec, hSpec);	
		}
		
	
		wSpec = View.MeasureSpec.makeMeasureSpec(w,	MeasureSpec.EXACTLY);
		// The grid's height is h minus the top bar's solid height minus the bar's container
		// height, the same span onLayout gives it; for example, 1000 - 80 - 90 = 830.
		hSpec = View.MeasureSpec.makeMeasureSpec(h
				- mViewTopBar.getSolidHeight()
				-mViewImageContainer.getContainerHeight()
				, MeasureSpec.EXACTLY);
		mViewAlbumsPhotos.measure(wSpec, hSpec);

		// The drag layer reuses the full-width spec and gets the full height h.
		hSpec = View.MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
		mViewDnDLayer.measure(wSpec, hSpec);	
	}
	

	@Override
	public String getName() {
		return "AlbumPhotos Screen";
	}

}
