/*
 * Draws a scrolling bar chart of recent load for each CPU. A Runnable polls CPULoadMonitor every
 * 500 ms, shifts each CPU's history one column left and appends the newest block count. setup(),
 * run on every layout, sizes the history arrays and prebuilds one bitmap per possible bar height,
 * so onDraw only copies bitmaps and draws nothing until setup has finished. Polling stops after
 * cancel() or when the view is detached from its window.
 */
package de.brilaro.athentech.perfectlyclear.ui.views.encoder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import de.brilaro.athentech.perfectlyclear.R;
import de.brilaro.lib.utils.Log;
import de.brilaro.lib.utils.io.CPULoadMonitor;
import de.brilaro.lib.utils.io.CPULoadMonitor.CPULoad;
import de.brilaro.lib.widget.ViewHelper;

public class CPUMonitorView extends View {
	private CPULoadMonitor mCpuLoadMonitor;
	/**
	 * One array per CPU; each entry is an index into mTextureLookup, from 0 to mMaxBlocksPerCPU-1,
	 * with the newest value in the last slot.
	 */
	private int[][] mLoadHistoryLookups;
	private long mRefreshInterval = 500;
	private Paint mBlockPaint = new Paint();
	private int mBlockSize;
	private int mBlockDistance;
	private boolean mReady;
	/**
	 * Entry i is a prebuilt column with i+1 blocks stacked from the bottom of a CPU band.
	 */
	private Bitmap[] mTextureLookup;
	private int mMaxBlocksPerCPU;
	private int mHeightPixelPerCPU;
	private boolean mCancel;
	private BitmapDrawable mGloss;
	private CPULoad[] mLoad;

	private Runnable mRefresh = new Runnable() {

		@Override
		public void run() {
			mCpuLoadMonitor.updateTicks();
			mLoad = mCpuLoadMonitor.getCPULoad();
			// Until setup() has created one history per reported CPU, the poll only reschedules
			// itself. This branch reschedules even after cancel().
			if (mLoadHistoryLookups == null || mLoadHistoryLookups.length != mLoad.length) {
				// WAIT FOR SETUP
				postDelayed(mRefresh, mRefreshInterval);
				return;
			}
			updateLoadHistory();
			invalidate();
			if (mCancel) {
				return;
			}
			postDelayed(mRefresh, mRefreshInterval);
		}
	};

	public CPUMonitorView(Context context) {
		super(context);
		mCpuLoadMonitor = new CPULoadMonitor();
		// The first poll runs before setup(), so it only reads the load and schedules the next
		// poll.
		mRefresh.run();

		mBlockSize = ViewHelper.dipToPix(context, 4f);
		mBlockDistance = ViewHelper.dipToPix(context, 1f);
		setBackgroundColor(Color.BLACK);

		Resources resources = getResources();

		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.athentech_cpumonitor_gloss_top);
		mGloss = new BitmapDrawable(resources, bitmap);
		mGloss.setTileModeX(TileMode.REPEAT);

	}

	/**
	 * called when a layout op happened
	 */
	private void setup(int width, int height) {
		mReady = false;
		if (width == 0 || height == 0) {
			return;
		}

		// One column more than fits fully, so the right edge is covered by a partial column.
		// Example: width 500 with 8 px blocks and 2 px gaps gives 500/10+1 = 51.
		final int howMany = width / (mBlockSize + mBlockDistance) + 1;
		final int cpuCount = mCpuLoadMonitor.getCPUCount();
		if (mLoadHistoryLookups == null || mLoadHistoryLookups.length != cpuCount) {
			mLoadHistoryLookups = new int[cpuCount][];
		}
		int totalDistanceBetweenCPUs = mBlockDistance * cpuCount;
		// Example: height 200, 4 CPUs and 2 px gaps give (200-8)/4 = 48 px per CPU, and 48/10 = 4
		// blocks per bar.
		mHeightPixelPerCPU = (height - totalDistanceBetweenCPUs) / cpuCount;
		int oldMaxBlocksPerCPU = mMaxBlocksPerCPU;
		mMaxBlocksPerCPU = mHeightPixelPerCPU / (mBlockSize + mBlockDistance);
		for (int i = 0, n = mLoadHistoryLookups.length; i < n; i++) {
			if (mLoadHistoryLookups[i] == null) {
				/* brand new */
				mLoadHistoryLookups[i] = new int[howMany];
			} else {
				/* We do already have some data -> copy to new */
				int[] old = mLoadHistoryLookups[i];
				int[] newH = new int[howMany];

				int posNewH = newH.length - 1;
				int posOldH = old.length - 1;
				if (oldMaxBlocksPerCPU > 0) {
					// The newest old values are copied right-aligned and rescaled to the new block
					// count, for example 2 of 4 blocks becomes round(0.5*6) = 3 of 6, then clamped
					// into range. On the first sizing oldMaxBlocksPerCPU is 0, so the history
					// stays all zeros.
					for (; posNewH >= 0 && posOldH >= 0; posNewH--, posOldH--) {
						/* rescale the old value to the new number of blocks */
						float oldPart = old[posOldH] / (float) oldMaxBlocksPerCPU;
						int idx = Math.round(oldPart * mMaxBlocksPerCPU);
						idx = Math.min(idx, mMaxBlocksPerCPU-1);
						idx = Math.max(idx, 0);

						newH[posNewH] = idx;
					}
				}
				mLoadHistoryLookups[i] = newH;
			}
		}
		if (mTextureLookup != null) {
			for (Bitmap bitmap : mTextureLookup) {
				bitmap.recycle();
			}
		}
		/* get our textures to be drawn */
		mTextureLookup = new Bitmap[mMaxBlocksPerCPU];
		Resources resources = getResources();
		Bitmap base = BitmapFactory.decodeResource(resources, R.drawable.athentech_cpumonitor_bar);

		// Gap lines are drawn in the colour of the bar image's top-left pixel.
		mBlockPaint.setColor(base.getPixel(0, 0));
		int srcBlockWidth = base.getWidth();
		// The bar image is split into mMaxBlocksPerCPU equal horizontal strips, and block r of
		// every column is taken from strip r.
		int srcBlockHeight = base.getHeight() / mMaxBlocksPerCPU;
		Rect src = new Rect();
		Rect dst = new Rect();
		int allocatedBytes = 0; 
		for (int i = 0; i < mMaxBlocksPerCPU; i++) {
			Bitmap bmp;
			try {
				bmp = Bitmap.createBitmap(mBlockSize, mHeightPixelPerCPU, Config.ARGB_8888);
			} catch (OutOfMemoryError oom ){
				oom.printStackTrace();
				Log.e(getClass(), oom);
				bmp = Bitmap.createBitmap(mBlockSize, mBlockSize, Config.ARGB_8888);
			}
			
			allocatedBytes += (mHeightPixelPerCPU * mBlockSize * 4); 
			Canvas blockCanvas = new Canvas(bmp);
			for (int r = 0; r <= i; r++) {
				int ySrc = (r * srcBlockHeight);
				// Block r sits r+1 block steps above the bottom of the band, so bars grow upward;
				// with a 48 px band and a 10 px step, block 0 starts at y 38.
				int yDst = mHeightPixelPerCPU - (mBlockSize + mBlockDistance) * (r + 1);
				src.top = ySrc;
				src.bottom = ySrc + srcBlockHeight;
				src.left = 0;
				src.right = srcBlockWidth;

				dst.top = yDst;
				dst.bottom = yDst + mBlockSize;
				dst.left = 0;
				dst.right = mBlockSize;

				blockCanvas.drawBitmap(base, src, dst, null);

			}
			mTextureLookup[i] = bmp;
		}
		Log.d(getClass(), "allocated cpu bitmap lookup: ", allocatedBytes/1024, " kb");
		// Only reached after every texture exists; a zero width or height returns early and leaves
		// drawing disabled.
		mReady = true;
	}

	private void updateLoadHistory() {
		final int loadCount = mLoad.length;
		for (int i = 0; i < loadCount; i++) {
			int[] history = mLoadHistoryLookups[i];
			/* everything on earth is dragged to the left */
			System.arraycopy(history, 1, history, 0, history.length - 1);
			// The CPU's total load is scaled by the block count and rounded, so 0.5 with 4 blocks
			// gives 2; the clamp keeps it a valid texture index.
			int idx = Math.round(mLoad[i].total*mMaxBlocksPerCPU);
			idx = Math.max(Math.min(idx, mMaxBlocksPerCPU-1), 0);
			history[history.length - 1] = idx;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int w = right - left;
		int h = bottom - top;
		setup(w, h);
	}

	public void cancel() {
		mCancel = true;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		cancel();
		// Polling stops and every texture bitmap is recycled and cleared once the view leaves its
		// window.
		mRefresh = null;
		if (mTextureLookup != null) {
			for (int i=0;i<mTextureLookup.length;i++) {
				if (mTextureLookup[i]!=null) {
					mTextureLookup[i].recycle();
				}
				mTextureLookup[i] = null;
			}
		}
		Log.d(getClass(), "destroyed and cpu bitmap blocks released");
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (!mReady) {
			return;
		}
		mGloss.setBounds(0, 0, getWidth(), mGloss.getIntrinsicHeight());
		
		for (int cpu = 0, cpuCount = mLoadHistoryLookups.length; cpu < cpuCount; cpu++) {
			int historySize = mLoadHistoryLookups[cpu].length;
			// Each CPU band is offset by its height plus two gaps, and the gloss is drawn at the
			// top of each band.
			int y = cpu * (mHeightPixelPerCPU + mBlockDistance + mBlockDistance);
			int bottom = y + mHeightPixelPerCPU - mBlockDistance;
			
			for (int h = 0; h < historySize; h++) {
				Bitmap barAsTexture = mTextureLookup[mLoadHistoryLookups[cpu][h]];
				canvas.drawBitmap(barAsTexture, h*(mBlockSize + mBlockDistance), y, null);
			}
			canvas.drawLine(0, bottom, getWidth(), bottom, mBlockPaint);
			canvas.save();
			canvas.translate(0, y);
			mGloss.draw(canvas);
			canvas.restore();
		}
		
	}

}
