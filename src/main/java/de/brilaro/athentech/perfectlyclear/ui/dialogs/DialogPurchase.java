/*
 * Builds a speech-balloon purchase dialog that points at a target view and shows an HTML message,
 * two buttons and a logo row. The constructor assembles the whole view tree itself and passes it
 * to setContentView. The portrait flag given at construction chooses the padding, the background
 * bitmaps, the minimum content width and the offset applied to the balloon target. Callers relabel
 * and wire the buttons through the setters after construction. Any configuration change that
 * reaches the layout closes the dialog.
 */
package de.brilaro.athentech.perfectlyclear.ui.dialogs;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.athentech.perfectlyclear.R;
import de.brilaro.lib.dialog.DialogSpeechBallonConfig;
import de.brilaro.lib.dialog.DialogSpeechBalloon;
import de.brilaro.lib.graphics.Tileable;
import de.brilaro.lib.widget.ViewHelper;

public class DialogPurchase extends DialogSpeechBalloon {

	private boolean mIsLayoutPortrait;
	private Button mBtnLeft;
	private Button mBtnRight;
	
	public DialogPurchase(Context context, View targetView, boolean isLayoutPortrait, String message) {
		super(context, targetView, DialogSpeechBallonConfig.createNullConfig());
		
		// This must be assigned before the anonymous layout below is created, because that
		// layout's instance initializer reads the flag.
		mIsLayoutPortrait = isLayoutPortrait;

		// An anonymous layout that draws its own three-part background: left and right caps scaled
		// to the layout height, with the center tiled between them.
		LinearLayout ll = new LinearLayout(context)
		{
			private Bitmap mBgLeft;
			private Bitmap mBgCenter;
			private Bitmap mBgRight;
			
			{
				setWillNotDraw(false);
				setOrientation(LinearLayout.VERTICAL);
				// Portrait reserves 70 dp at the bottom, and landscape reserves 50 dp at the left.
				// Every value is converted to pixels for the current density.
				if (mIsLayoutPortrait) {
					setPadding(	ViewHelper.dipToPix(context, 16), 
							ViewHelper.dipToPix(context, 30), 
							ViewHelper.dipToPix(context, 24), 
							ViewHelper.dipToPix(context, 70));
				} else {	
					setPadding(	ViewHelper.dipToPix(context, 50), 
								ViewHelper.dipToPix(context, 30), 
								ViewHelper.dipToPix(context, 24), 
								ViewHelper.dipToPix(context, 40));
				}
				
				// The bitmaps are decoded once per dialog and kept for as long as it lives.
				// Portrait and landscape use separate artwork.
				Resources res = context.getResources();
				if (mIsLayoutPortrait) {
					mBgLeft = BitmapFactory.decodeResource(res, R.drawable.athentech_purchase_bg_left);
					mBgCenter = BitmapFactory.decodeResource(res, R.drawable.athentech_purchase_bg_center);
					mBgRight = BitmapFactory.decodeResource(res, R.drawable.athentech_purchase_bg_right);
				} else {
					mBgLeft = BitmapFactory.decodeResource(res, R.drawable.athentech_purchase_bg_left_landscape);
					mBgCenter = BitmapFactory.decodeResource(res, R.drawable.athentech_purchase_bg_center_landscape);
					mBgRight = BitmapFactory.decodeResource(res, R.drawable.athentech_purchase_bg_right_landscape);					
				}
			}
			
			@Override
			public void draw(Canvas canvas) {	
				int h = getHeight();
				int w = getWidth();
				
				// This factor maps the center bitmap's height onto the layout height, and the caps
				// get the same factor so their proportions are kept. For example, a 100 px center
				// in a 300 px layout gives scale 3, so a 20 px left cap becomes 60 px wide.
				float scale = (float)h/(float)mBgCenter.getHeight();
				
				int r = (int)(mBgLeft.getWidth()*scale);
				int b = (int)(mBgRight.getWidth()*scale);
				
				// The left cap fills x from 0 to r, the center spans r to w-b, and the right cap
				// fills w-b to w.
				Tileable.stretchHorStretchVer(mBgLeft, canvas, 0,0, r,h, null);
				Tileable.tileHorExactlyStretchVer(mBgCenter, canvas, r,0, w-b,h, null);
				Tileable.stretchHorStretchVer(mBgRight, canvas, w-b,0, w,h, null);
				
				// The background is painted before the super call so that the children draw on top
				// of it.
				super.draw(canvas);			}
			
			@Override
			protected void onConfigurationChanged(Configuration newConfig) {
				super.onConfigurationChanged(newConfig);
				// The portrait flag and the bitmaps are fixed at construction and never
				// recomputed, so any configuration change closes the dialog.
				dismiss();
			}
		};
		
		TextView tvMessage = new TextView(context);
		// The message is parsed as HTML, so any markup in it is rendered, and a literal < or &
		// must be escaped by the caller.
		tvMessage.setText(Html.fromHtml(message));
		
		LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ll.addView(tvMessage, tvParams);
		
		LinearLayout llBtns = new LinearLayout(context);
		llBtns.setOrientation(LinearLayout.HORIZONTAL);
		llBtns.setGravity(Gravity.CENTER);
		
		LinearLayout.LayoutParams btnsParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		btnsParams.topMargin = ViewHelper.dipToPix(context, 10);
		ll.addView(llBtns, btnsParams);
		
		// These are default labels; callers can replace them with sedBtnLeftText and
		// setBtnRightText.
		mBtnLeft = new Button(context);
		mBtnLeft.setText("Preview");
		
		LinearLayout.LayoutParams leftBtnParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		leftBtnParams.rightMargin = ViewHelper.dipToPix(context, 10);
		llBtns.addView(mBtnLeft, leftBtnParams);
		
		mBtnRight = new Button(context);
		mBtnRight.setText("Buy");
		llBtns.addView(mBtnRight);
		
		TextView tvPoweredBy = new TextView(context);
		tvPoweredBy.setText("Powered\nby");
		tvPoweredBy.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
		tvPoweredBy.setTextSize(10);
		
		// A FILL_PARENT height with bottom-right gravity puts the two-line text at the bottom of
		// the row, next to the logo.
		LinearLayout.LayoutParams poweredParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		poweredParams.leftMargin = ViewHelper.dipToPix(context, 12);
		poweredParams.rightMargin = ViewHelper.dipToPix(context, 4);
		llBtns.addView(tvPoweredBy, poweredParams);
		
		ImageView ivLogoDOC = new ImageView(context);
		ivLogoDOC.setAdjustViewBounds(true);
		ivLogoDOC.setImageResource(R.drawable.doc_logo_small);
		// With adjustViewBounds and a 60 dp maximum in both directions, the logo scales down to
		// fit a 60 dp box and keeps its aspect ratio.
		ivLogoDOC.setMaxHeight(ViewHelper.dipToPix(context, 60));
		ivLogoDOC.setMaxWidth(ViewHelper.dipToPix(context, 60));
		llBtns.addView(ivLogoDOC);
		
		setContentView(ll);
	}
	
	public void sedBtnLeftText(String text) {
		mBtnLeft.setText(text);
	}

	public void setBtnRightText(String text) {
		mBtnRight.setText(text);
	}
	
	/**
	 * Each call replaces the previous listener. The click does nothing else, so closing the dialog
	 * is left to the listener.
	 */
	public void setBtnLeftOnClickL(View.OnClickListener l) {
		mBtnLeft.setOnClickListener(l);
	}
	
	public void setBtnRightOnClickListe(View.OnClickListener l) {
		mBtnRight.setOnClickListener(l);
	}
	
	/**
	 * The content is installed by the constructor through setContentView, so nothing is built
	 * here.
	 */
	@Override
	public View createContent(Context context) {
		return null;
	}

	@Override
	protected int getContentMinHeight() {
		return ViewHelper.dipToPix(getContext(), 350);
	}

	@Override
	protected int getContentMinWidth() {
		// Portrait imposes no minimum width, while landscape requires 450 dp.
		return mIsLayoutPortrait ? 0 : ViewHelper.dipToPix(getContext(), 450);
	}

	@Override
	protected void modifyTarget(Rect target) {
		// This moves, in place, the rectangle the balloon points at: portrait shifts it 30 dp left
		// and 20 dp down, and landscape shifts it 58 dp right and 54 dp down.
		if (mIsLayoutPortrait) {
			target.offset(ViewHelper.dipToPix(getContext(), -30), ViewHelper.dipToPix(getContext(), 20));
		} else {
			target.offset(ViewHelper.dipToPix(getContext(), 58), ViewHelper.dipToPix(getContext(), 54));
		}
	}
}
