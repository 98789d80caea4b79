/*
 * A speech-balloon dialog that lets the user toggle four share targets and confirm with a share
 * button. createContent inflates the layout and installs a tiled Background drawable. Each toggle
 * flips its own selected state and then recomputes whether share is enabled. Pressing share copies
 * the selected states into a ShareOptions snapshot and passes it to the registered listener; if
 * nothing is selected, a toast is shown instead. Save starts selected, so share starts enabled.
 */
package de.brilaro.athentech.perfectlyclear.ui.dialogs;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import de.brilaro.athentech.perfectlyclear.R;
import de.brilaro.lib.dialog.DialogSpeechBallonConfig;
import de.brilaro.lib.dialog.DialogSpeechBalloon;
import de.brilaro.lib.graphics.Tileable;
import de.brilaro.lib.utils.Android;
import de.brilaro.lib.widget.ViewHelper;

public class DialogShare extends DialogSpeechBalloon {
	
	/**
	 * A plain snapshot of the toggle states taken when share is pressed; toggling afterwards does
	 * not change it.
	 */
	public static class ShareOptions {
		public boolean sendToFacebook;
		public boolean sendToTwitter;
		public boolean sendPerEmail;
		public boolean saveToFilesystem;
		
		public boolean isAtLeastOneShareSelected() {
			return sendToFacebook || sendToTwitter || sendPerEmail || saveToFilesystem;
		}
	}
	
	private ImageButton mBtnSave;
	private ImageButton mBtnFacebook;
	private ImageButton mBtnTwitter;
	private ImageButton mBtnEmail;
	private ImageButton mBtnShare;
	private OnClickedShareListener mShareListener;
	
	public DialogShare(Context context, Rect target, DialogSpeechBallonConfig config) {
		super(context, target, config);
	}
	
	public static interface OnClickedShareListener {
		public void onShare(ShareOptions options);
	}

	@Override
	public View createContent(final Context context) {
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = li.inflate(R.layout.dialog_share, null);
		
		Background bg = new Background(context);
		v.setBackgroundDrawable(bg);
		
		mBtnSave = (ImageButton)v.findViewById(R.id.btn_save);	
		// Save starts selected, which matches the share button being enabled below.
		mBtnSave.setSelected(true); 
		mBtnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The selected state is the only record of the choice; checkBtnShareStatus and
				// gatherShareOptions read it back.
				v.setSelected(!v.isSelected());
				checkBtnShareStatus();
			}
		});
		
		mBtnFacebook = (ImageButton)v.findViewById(R.id.btn_facebook);
		mBtnFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setSelected(!v.isSelected());
				checkBtnShareStatus();
			}
		});
		
		mBtnTwitter = (ImageButton)v.findViewById(R.id.btn_twitter);
		mBtnTwitter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setSelected(!v.isSelected());
				checkBtnShareStatus();
			}
		});
		
		mBtnEmail = (ImageButton)v.findViewById(R.id.btn_email);
		mBtnEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setSelected(!v.isSelected());
				checkBtnShareStatus();
			}
		});
		
		mBtnShare = (ImageButton)v.findViewById(R.id.btn_share);
		mBtnShare.setEnabled(true);
		mBtnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a listener the click does nothing, not even the toast.
				if (mShareListener != null) {
					ShareOptions o = gatherShareOptions();
					// This guards the empty case, although checkBtnShareStatus normally keeps the
					// button disabled when nothing is selected.
					if (!o.isAtLeastOneShareSelected()) {
						Toast.makeText(getContext(), 
								Android.getRString(context.getResources(), R.string.athentech_dlg_share_info_selectbeforehand),
								Toast.LENGTH_LONG).show();
					} else {
						mShareListener.onShare(o);
					}
				}
			}
		});
		
		return v;
	}
	
	/**
	 * Share is enabled only while at least one of the four toggles is selected, which is the same
	 * condition as isAtLeastOneShareSelected.
	 */
	private void checkBtnShareStatus() {
		mBtnShare.setEnabled(mBtnSave.isSelected() || 
						     mBtnFacebook.isSelected() ||
						     mBtnTwitter.isSelected() ||
						     mBtnEmail.isSelected());
	}
	
	private ShareOptions gatherShareOptions() {
		ShareOptions res = new ShareOptions();
		res.sendToFacebook = mBtnFacebook.isSelected();
		res.sendToTwitter = mBtnTwitter.isSelected();
		res.sendPerEmail = mBtnEmail.isSelected();
		res.saveToFilesystem = mBtnSave.isSelected();
		
		return res;
	}
	
	/**
	 * The listener can be set before or after createContent, because the click handler reads the
	 * field at click time. Passing null turns the share action off.
	 */
	public void setOnClickedShareListener(OnClickedShareListener l) {
		mShareListener = l;
	}
	
	/**
	 * A three-part drawable in which the left and right caps keep their bitmap widths, stretched
	 * vertically, and the center tiles horizontally to fill the gap between them.
	 */
	private class Background extends Drawable {
		private Bitmap mLeft;
		private Bitmap mCenter;
		private Bitmap mRight;
		private final int mPadding;
		
		public Background(Context context) {
			Resources res = context.getResources();
			
			mPadding = ViewHelper.dipToPix(context, 16);
			mLeft = BitmapFactory.decodeResource(res, R.drawable.athentech_dlg_share_bg_left);
			mCenter = BitmapFactory.decodeResource(res, R.drawable.athentech_dlg_share_bg_center);
			mRight = BitmapFactory.decodeResource(res, R.drawable.athentech_dlg_share_bg_right);
		}
		
		/**
		 * Alpha and color filters are ignored, so the bitmaps always draw as decoded.
		 */
		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

		@Override
		public int getOpacity() {			
			return PixelFormat.UNKNOWN;
		}

		@Override
		public void draw(Canvas canvas) {
			Rect b = getBounds();
			
			// Drawing starts at 0,0 rather than at the bounds' left and top, which matches a view
			// background whose bounds begin at the origin.
			Tileable.tileHorSloppyStretchVer(mLeft, canvas, 0,0, mLeft.getWidth(),b.bottom, null);
			Tileable.tileHorExactlyStretchVer(mCenter, canvas, mLeft.getWidth(),0, b.right-mRight.getWidth(),b.bottom, null);
			Tileable.tileHorSloppyStretchVer(mRight, canvas, b.right-mRight.getWidth(),0, b.right,b.bottom, null);
		}
		
		@Override
		public boolean getPadding(Rect padding)
		{
			// Reporting 16 dp on every side gives the view using this background that inner
			// padding around its children.
			padding.set(mPadding, mPadding, mPadding, mPadding);
			return true;
		}
	}
}
