package de.brilaro.perfectlyclear;

import de.brilaro.lib.graphics.BitmapScaleOptions;
import de.brilaro.lib.graphics.WDYBitmapBuffer;
import de.brilaro.lib.graphics.WDYBitmapFactoryProvider;
import de.brilaro.lib.io.nfs.Externalizable;
import de.brilaro.lib.io.nfs.HashCode;
import de.brilaro.lib.io.nfs.Key;
import de.brilaro.lib.io.nfs.impl.HCModFile;
import de.brilaro.lib.ip.ImageProcessor;
import de.brilaro.lib.ip.ImageWorkerContext;
import de.brilaro.lib.utils.IntPointer;
import de.brilaro.lib.utils.Log;
import de.brilaro.lib.utils.Native;
import de.brilaro.lib.utils.image.WDYBitmapFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class PerfectlyClearPro extends com.athentech.imaging.PerfectlyClearPro implements ImageProcessor<PerfectlyClearSettings> {

	private static final boolean DEBUG_LEGACY_USE_BYTEARRAY = false;
	private static final boolean DEBUG_PRINT_DURATIONS = true;

	/**
	 * The PerfectlyClearPro instance works with pre computed data of the original bitmapbuffer. This scale factor describes
	 * how scaled the precalced data will be.
	 */
	private static final float	CONSTANT_PRECALC_FACTOR = 1 /3.0f;


	/*
	 * measuring dynamic results from internal processes
	 */
	public static final String MEASURE_APPLY_PARAM = "pcp_applyparam_ms";

	public static final String MEASURE_PRECALC_CALCIMAGEPARAMDIRECTBUFFER = "pcp_precalc_calc_ms";
	public static final String MEASURE_PRECALC_HEIGHT = "pcp_precalc_height_px";
	public static final String MEASURE_PRECALC_WIDTH = "pcp_precalc_width_px";
	public static final String MEASURE_PRECALC = "pcp_precalc_ms";
	public static final String MEASURE_PRECALC_LOAD = "pcp_precalc_loadstore_ms";
	public static final String MEASURE_PRECALC_CREATE = "pcp_precalc_create_ms";
	public static final String MEASURE_PRECALC_FILENAME = "pcp_precalc_fname";
	public static final String MEASURE_PRECALC_INPUT_RATIO = "pcp_precalc_2_input_ratio";
	public static final String MEASURE_PRECALC_OUTPUT_RATIO = "pcp_precalc_2_output_ratio";


	public static final int   IMAGEPROCESSOR_PERFECTLYCLEARPRO = 746282074;
	/**
	 * Pixel format passed to the native lib.
	 */
	private static final int 	MYPIXEL_FORMAT			= 1; // see documentation of perfectlyClearPro

	private String mFilename;

	/**
	 * return result if everything was fine
	 */
	public final static int SUCCESS = 0;

	/**
	 * return result if the buffer is to small to work properly
	 */
	public final static int OUT_OF_MEMORY = -1;


	private int[]    mTmp = new int[]{0};

	private PerfectlyClearSettings  mSettings = new PerfectlyClearSettings();

	private HashCode mBitmapKey;

	private ByteBuffer mCurrentPrecalcData;
	private int mPrecalcWidth;

	private int applyParam(ByteBuffer inputimage, int w, int h, int bytesPerPixel, ByteBuffer prenc) {
		boolean bBASS = mSettings.bASS;
		int[] iStr;
		if (bBASS){
			iStr = mSettings.iStrength;
		}
		else{
			// Without advanced shadow/highlight only the first strength value is used, copied into
			// mTmp so that the native write-back of the min intensity level never overwrites the
			// settings array. The shared mTmp makes concurrent runs on one instance unsafe.
			mTmp[0] = mSettings.iStrength[0];
			iStr = mTmp;
			// With exposure off the strength passed to the native call is forced to 0.
			if (!mSettings.bExposure)
			{
				iStr[0] = 0;
			}
		}

		long start = System.currentTimeMillis();
		int iRet = applyParam(inputimage, w, h, bytesPerPixel, prenc, mStatRatio, bBASS, iStr,
				mSettings.iAggressive, mSettings.iGovernor, mSettings.bTint, mSettings.iTintMethod, mSettings.fTintScale,
				mSettings.bVibrancy, mSettings.iVibrancy, mSettings.iBlackEnhance, mSettings.bContrast, mSettings.iContrastMode, mSettings.fContrast,
				mSettings.bSharpen, mSettings.fSharpen, mSettings.bSkinToneCorr, mSettings.iSkinToneVersion, mSettings.fSkinToneScale,
				mSettings.bDCF, mSettings.iDCFMode, mSettings.bLightDiffusion,
				mSettings.iBias, mSettings.fBias);
		long d  = System.currentTimeMillis()-start;
		String type = "BYTEBUFFER";
		Log.w(getClass(),"applyParam: "+w+"x"+h+" needed "+d+" ms using "+type);
		return iRet;
	}

	/**
	 * this method uses the directbuffer of the interface and do not need a copy of the buffer
	 */
	private int applyParam(ByteBuffer inputimage, int w, int h, int bytesPerPixel, ByteBuffer prenc, float fStatRatio, boolean bASS,
						   int[] iStrength, int iAgressiveness, int iGovernor,
						   boolean bTint, int iTintMethod, float fTintScale,
						   boolean bVibrancy, int iVibrancy, int iBlackMode,
						   boolean bContrast, int iContrastMode, float fContrastScale,
						   boolean bSharpen, float fSharpenScale,
						   boolean bSkinToneCorrection, int iSkinToneMode, float fSkinToneScale,
						   boolean bDCF, int iDCFMode, boolean bLightDiffusion,
						   int iBiasMode, float fBiasScale)
	{

		/**
		 * advanced Shadow/highlight module needs an int* with bytebuffer enought memory for one byte must be given
		 */
		ByteBuffer iStrengthbb = ByteBuffer.allocateDirect(4);
		// Only the low byte of the strength is passed, so values outside 0..255 wrap, e.g. 300
		// becomes 44. The native side may write the value back into this byte.
		iStrengthbb.put((byte)iStrength[0]);
		// clear() resets the position to 0 so the native side sees the buffer from its start; the
		// capacity of 4 bytes leaves room for an int*.
		iStrengthbb.clear();

		int iRet = ApplyImageParamDirectBufferMT(w, h, bytesPerPixel,
											w*bytesPerPixel, MYPIXEL_FORMAT,
												inputimage,
												prenc,
												fStatRatio,
												(bTint) ? 1: 0, iTintMethod, fTintScale,
												(bVibrancy) ? 1: 0, iVibrancy,
												(bASS) ? 1: 0, iAgressiveness,
												iGovernor, iStrengthbb,
												(bContrast) ? 1: 0, fContrastScale, iContrastMode,
												iBlackMode, iBiasMode, fBiasScale,
												(bSharpen) ? 1: 0, fSharpenScale,
												(bSkinToneCorrection) ? 1: 0, iSkinToneMode, fSkinToneScale,
												(bDCF) ? 1: 0, iDCFMode,
												(bLightDiffusion) ? 1: 0);
		/***
		 * read out and put the min intensity level
		 */
		iStrengthbb.clear();
		// The returned byte is read unsigned, giving 0..255, and stored back into the caller's
		// array.
		iStrength[0] = ((int)iStrengthbb.get() & 0xff);

		return iRet;
	}

	private byte[] mDebugBB;
	private byte[] mDebugBP;
	/**
	 * The old version which need a byte array to execute.
	 */
	private int legacy_applyParam(ByteBuffer inputimage, int w, int h, int bytesPerPixel, ByteBuffer prenc, float fStatRatio, boolean bASS,
						   int[] iStrength, int iAgressiveness, int iGovernor,
						   boolean bTint, int iTintMethod, float fTintScale,
						   boolean bVibrancy, int iVibrancy, int iBlackMode,
						   boolean bContrast, int iContrastMode, float fContrastScale,
						   boolean bSharpen, float fSharpenScale,
						   boolean bSkinToneCorrection, int iSkinToneMode, float fSkinToneScale,
						   boolean bDCF, int iDCFMode, boolean bLightDiffusion,
						   int iBiasMode, float fBiasScale)
	{
		// mark/reset restore the buffer positions after the bulk get and put, so callers see the
		// same position as before the call.
		inputimage.mark();
		prenc.mark();
		// The copy arrays are reused between calls and are only reallocated when the buffer
		// capacity changes.
		if (mDebugBB == null || mDebugBB.length != inputimage.capacity())
			mDebugBB = new byte[inputimage.capacity()];
		byte[] bbuffer = mDebugBB;
		if (mDebugBP == null || mDebugBP.length != prenc.capacity())
			mDebugBP = new byte[prenc.capacity()];
		byte[] bparam = mDebugBP;
		inputimage.get(bbuffer);
		prenc.get(bparam);
		inputimage.reset();
		prenc.reset();

		int i = legacy_applyParam(bbuffer, w, h, bytesPerPixel,
				bparam, fStatRatio, bASS,
				iStrength, iAgressiveness, iGovernor,
				bTint, iTintMethod, fTintScale,
				bVibrancy, iVibrancy, iBlackMode,
				bContrast, iContrastMode, fContrastScale,
				bSharpen, fSharpenScale,
				bSkinToneCorrection, iSkinToneMode, fSkinToneScale,
				bDCF, iDCFMode, bLightDiffusion, iBiasMode, fBiasScale);
		// The native result is copied back into the direct buffers, because the byte array variant
		// works on copies.
		inputimage.put(bbuffer);
		prenc.put(bparam);
		inputimage.reset();
		prenc.reset();
		return i;
	}

	private int legacy_applyParam(byte[] inputimage, int w, int h, int bytesPerPixel, byte[] prenc, float fStatRatio, boolean bASS,
								  int[] iStrength, int iAgressiveness, int iGovernor,
								  boolean bTint, int iTintMethod, float fTintScale,
								  boolean bVibrancy, int iVibrancy, int iBlackMode,
								  boolean bContrast, int iContrastMode, float fContrastScale,
								  boolean bSharpen, float fSharpenScale,
								  boolean bSkinToneCorrection, int iSkinToneMode, float fSkinToneScale,
								  boolean bDCF, int iDCFMode, boolean bLightDiffusion,
								  int iBiasMode, float fBiasScale)
	{
		int iRet = ApplyImageParamMTB(w,h, bytesPerPixel, w*bytesPerPixel, MYPIXEL_FORMAT,
												inputimage,
												prenc,
												fStatRatio,
												(bTint) ? 1: 0, iTintMethod, fTintScale,
												(bVibrancy) ? 1: 0, iVibrancy,
												(bASS) ? 1: 0, iAgressiveness,
												iGovernor, iStrength,
												(bContrast) ? 1: 0, fContrastScale, iContrastMode,
												iBlackMode, iBiasMode, fBiasScale,
												(bSharpen) ? 1: 0, fSharpenScale,
												(bSkinToneCorrection) ? 1: 0, iSkinToneMode, fSkinToneScale,
												(bDCF) ? 1: 0, iDCFMode,
												(bLightDiffusion) ? 1: 0);
		return iRet;
	}

	@Override
	public int getVersionNumber() {
		return 1;
	}

	@Override
	public String getName() {
		return "PerfectlyClearPro";
	}



	public PerfectlyClearPro(String imagefileFullPath) {
		mFilename = imagefileFullPath;
	}

	@Override
	public PerfectlyClearSettings getSettings() {
		return mSettings;
	}

	@Override
	public void setSettings(PerfectlyClearSettings object) {
		mSettings = object;
	}

	private Externalizable<DataInputStream, DataOutputStream> precalcExternalize = new Externalizable<DataInputStream, DataOutputStream>() {

		@Override
		public void write(DataOutputStream out) throws IOException {
			// TODO store data ...
		}

		@Override
		public void read(DataInputStream in) throws IOException {
			// TODO read  data ...
		}
	};

	private float mStatRatio = -1;

	@Override
	public int run(ImageWorkerContext context, WDYBitmapBuffer sourceBuffer, WDYBitmapBuffer targetBuffer) {
		// the stat ratio describes how big the current output image is compared to the width the precalc data was made from
		mStatRatio = (float) targetBuffer.getWidth()/mPrecalcWidth;

		int res;
		// lock the buffer to modify the contens safe and stable
		targetBuffer.lockPixels();
		try {
			context.measureData().stopwatchStart(MEASURE_APPLY_PARAM);
			res = applyParam(targetBuffer.getPixels(),
					targetBuffer.getWidth(),
					targetBuffer.getHeight(),
					targetBuffer.getBytesPerPixel(),
					mCurrentPrecalcData);
			context.measureData().stopwatchStop(MEASURE_APPLY_PARAM);
		}
		finally {
			targetBuffer.unlockPixels();
		}


		context.measureData().putDouble(MEASURE_PRECALC_OUTPUT_RATIO,mStatRatio);
		context.measureData().putDouble(MEASURE_PRECALC_INPUT_RATIO,CONSTANT_PRECALC_FACTOR);

		return res;
	}



	@Override
	public boolean needsTargetBufferAsSource() {
		// we use the targetBufferasSource so we must return true
		return true;
	}

	private void onCreateFromFile(ImageWorkerContext context) throws IOException{

		context.measureData().putString(MEASURE_PRECALC_FILENAME, mFilename);

		// precalc is costly, and dependent to an image (input data + CONSTANT_PRECALC_FACTOR)
		context.measureData().stopwatchStart(MEASURE_PRECALC);

		File f = new File(mFilename);

		// generate the persistence key
		HCModFile fileKey = new HCModFile(f);

		// todo use a proper hashcode
		float constantPreCalcSizeFactor = CONSTANT_PRECALC_FACTOR;
		// Both keys combine the file hash code with a one byte tag ('p' for data, 'w' for width)
		// and the precalc factor as text, so a change of CONSTANT_PRECALC_FACTOR produces new keys
		// and older cache entries are not found.
		Key precalcKey = new Key(fileKey.getHashCode(), new byte[]{'p'}, Float.toString(constantPreCalcSizeFactor).getBytes());
		Key precalcKeyWidth = new Key(fileKey.getHashCode(), new byte[]{'w'}, Float.toString(constantPreCalcSizeFactor).getBytes());


		// we need to check for the width, cause andriodBitmap could change the with of
		// the bitmap for alignment reasons
		if (!(context.getPersistence().exists(precalcKey) && context.getPersistence().exists(precalcKeyWidth))) {

			// if the precalculate data does not exist we should create it

			context.measureData().stopwatchStart(MEASURE_PRECALC_CREATE);
			// we use a factor here to scale down the image

			IntPointer originalWidth = new IntPointer();
			IntPointer originalHeight = new IntPointer();
			// get the orignalimage bounds
			WDYBitmapFactory.getBitmapFactory().decodeBitmapSize(f, originalWidth, originalHeight);
			// The longest side is scaled by the factor and truncated to int, e.g. 4000x3000 with
			// 1/3 gives 1333. This value bounds both sides of the decode.
			int size = Math.max(originalHeight.val, originalWidth.val);
			size *= constantPreCalcSizeFactor;

			de.brilaro.lib.graphics.WDYBitmapFactory factory = WDYBitmapFactoryProvider.getInstance().getFactory();

			de.brilaro.lib.graphics.WDYBitmapFactory.Options opts = new de.brilaro.lib.graphics.WDYBitmapFactory.Options();

			// scale mode flags
			opts.scaleMode = new BitmapScaleOptions(BitmapScaleOptions.SCALE_MAXQUADRATIC,
					size, size);

			WDYBitmapBuffer buffer = factory.decodeFile(mFilename, opts);
			buffer.lockPixels();

			try {
				// The native CalcImageParamDirectBuffer reads the pixel memory directly, so a heap
				// backed buffer is rejected.
				if (!buffer.getPixels().isDirect()) {
					throw new RuntimeException("the pixel data must be a direct bytebuffer");
				}

				if (DEBUG_PRINT_DURATIONS)
					context.measureData().stopwatchStart(MEASURE_PRECALC_CALCIMAGEPARAMDIRECTBUFFER);
				Log.t(getClass(), "### IP: PC ###> do precalc from file (" + buffer.getWidth() + "/" + buffer.getHeight() + ") ...");
				// The stride is width * bytesPerPixel, which assumes rows without padding.
				mCurrentPrecalcData = CalcImageParamDirectBuffer(buffer.getWidth(), buffer.getHeight(), buffer.getBytesPerPixel(),
						buffer.getWidth()* buffer.getBytesPerPixel(),
						MYPIXEL_FORMAT, buffer.getPixels());
				if (DEBUG_PRINT_DURATIONS)
					context.measureData().stopwatchStop(MEASURE_PRECALC_CALCIMAGEPARAMDIRECTBUFFER);


			}
			finally {
				// at this state the prenc data is filled and ready to push to persistence
				buffer.unlockPixels();
			}

			// The width is read from the decoded buffer and not from size, because the decoder can
			// change it, for example for alignment; run() needs the real width for the stat ratio.
			mPrecalcWidth = buffer.getWidth();

			// The bitmap is only needed to compute the precalc data; mCurrentPrecalcData is kept
			// after it is destroyed.
			buffer.destroy();


			// persist the precalc bitmap width
			ByteBuffer widthB = ByteBuffer.allocate(4);
			// asIntBuffer() writes the value big endian into the 4 bytes; the load path reads it
			// back the same way. clear() rewinds the buffer before it is written.
			widthB.asIntBuffer().put(mPrecalcWidth);
			widthB.clear();
			context.getPersistence().write(precalcKeyWidth, widthB);

			context.getPersistence().write(precalcKey, mCurrentPrecalcData);

			// The width entry is written before the precalc data, so a failure between the two
			// writes leaves only the width key; the exists check needs both keys, so the next run
			// recalculates instead of loading half a cache entry.
			context.measureData().stopwatchStop(MEASURE_PRECALC_CREATE);

		}
		else {
			context.measureData().stopwatchStart(MEASURE_PRECALC_LOAD);
			// allocate the buffer for the precalcKey
			long size = context.getPersistence().getUsedBytes(precalcKey);
			// The persisted size is cast to int, so entries larger than Integer.MAX_VALUE bytes
			// cannot be loaded here. A direct buffer is allocated because the native apply call
			// reads the precalc data in place.
			mCurrentPrecalcData = ByteBuffer.allocateDirect((int) size);

			// read the prenc data intto the direct buffer
			mCurrentPrecalcData = context.getPersistence().read(precalcKey, mCurrentPrecalcData);

			// read out the precalc bitmap width
			ByteBuffer width = ByteBuffer.allocate(4);
			width = context.getPersistence().read(precalcKeyWidth, width);
			// The width is read with the same big endian int layout that the create path wrote.
			mPrecalcWidth = width.asIntBuffer().get();
			Native.getVMRuntime().free(width);

			context.measureData().stopwatchStop(MEASURE_PRECALC_LOAD);

		}
		context.measureData().stopwatchStop(MEASURE_PRECALC);
		context.measureData().putPixel(MEASURE_PRECALC_WIDTH, mPrecalcWidth);
		// dont know what the ms-buffer had as height
		context.measureData().putPixel(MEASURE_PRECALC_HEIGHT, -1);

	}

	private void onCreateFromGivenImage(ImageWorkerContext context) throws IOException{

	}

	@Override
	public void onCreate(ImageWorkerContext context) throws IOException {
		// With no file name, onCreateFromGivenImage runs. It does nothing, so mCurrentPrecalcData
		// stays null and mPrecalcWidth stays 0.
		if(mFilename!= null){
			onCreateFromFile(context);
		}
		else{
			onCreateFromGivenImage(context);
		}
	}

	@Override
	public void onDestroy(ImageWorkerContext context) throws IOException {
		// the precalc direct buffer is not released here
	}

	@Override
	public int getID() {
		return IMAGEPROCESSOR_PERFECTLYCLEARPRO;
	}
}
