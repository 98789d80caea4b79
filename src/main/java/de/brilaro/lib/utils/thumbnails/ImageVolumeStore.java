package de.brilaro.lib.utils.thumbnails;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;

import de.brilaro.lib.api.android.APIAbstractionLayer;
import de.brilaro.lib.io.ifs.IOManager;
import de.brilaro.lib.io.ifs.IOReadBlobTransaction;
import de.brilaro.lib.io.ifs.IOWriteBlobTransaction;
import de.brilaro.lib.io.ifs.MALLOCNoConcurrentBuffer;
import de.brilaro.lib.io.ifs.StructIO;
import de.brilaro.lib.io.ifs.Volume;
import de.brilaro.lib.io.ifs.VolumeConfiguration;
import de.brilaro.lib.utils.Log;
import de.brilaro.lib.utils.LogFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * ImageVolumeStore stores the bitmaps and meta information of thumbnails in volumes,
 * one volume per bitmap generator.
 */
public class ImageVolumeStore {
	private List<BitmapGenerator> _generators;
	private ImageVolumeStoreSizeCalculator.IVSConfiguration mConfiguration;
	
	private Volume[] _volumes;
	private File[] _volumeFiles;
	private int[] _entriesPerVolume;
	private File _databaseFolder;
	private HashMap<Integer, Integer> _generatorTypeVolumes;
	private boolean _closed = false;

	private ImageVolumeStoreInformation mVolumeMetaInformation;
	
	/**
	 * may take a long time due to determination of volume size etc...
	 */
	public ImageVolumeStore(List<BitmapGenerator> generators, ImageVolumeStoreSizeCalculator.IVSConfiguration config) {
		this.mConfiguration = config;
		
		mDelayedAllocation = config.delayedVolumeAllocation;
		
		_databaseFolder = new File(config.destinationFolder);
		_generators = generators;
		
		if (!_databaseFolder.exists()) {
			_databaseFolder.mkdir();
		}
		
		// Checked again because mkdir can fail silently and it only creates the last path element.
		if (!_databaseFolder.exists()) {
			throw new RuntimeException("the volume base storage directory does not exist and can't be created: " + _databaseFolder);
		}
		
		if(mDelayedAllocation)
		{
			LogFactory.getRootLogger().d(ImageVolumeStore.class, "Will use delayed allocation for volume headers");
			Thread t = new Thread() {
				public void run() {
					// Released also when init throws, so waiting callers go on.
					try {
						ImageVolumeStore.this.init();
					} finally {
						_allocatingLock.release();
					}
				}
			};
			t.start();
		}
		else
		{
			init();
		}
	}
	
	
	public ImageVolumeStoreInformation getVolumeMetaInformation() {
		waitForDelayedAllocation();
		
		return mVolumeMetaInformation;
	}
	
	/**
	 * Writes volumes.meta and only adopts vinfo in memory when the write did not throw; failures
	 * are logged and never rethrown.
	 */
	private synchronized void updateVolumeInformation(ImageVolumeStoreInformation vinfo) {
		FileOutputStream fos = null;
		DataOutputStream dos = null;
		try {
			fos = new FileOutputStream(new File(_databaseFolder, "volumes.meta"));
			dos = new DataOutputStream(fos);
			vinfo.writeToExternal(dos);
			mVolumeMetaInformation = vinfo;
		} catch (Exception e) {
			Log.e(getClass(), e, "can't store the volume stuff");
		}
		finally {
			try {
				if(dos != null) {
					dos.flush();
					dos.close();
				}
				if(fos != null) {
					fos.close();
				}
			}
			catch(Exception e) {
				Log.e(getClass(), e, "can't clean up from updateVolumeInformation");
			}
		}
	}
	
	/**
	 * Returns null when volumes.meta is missing or unreadable; init treats null as "no trustworthy
	 * state" and deletes the existing volume files.
	 */
	private synchronized ImageVolumeStoreInformation loadVolumeInformation() {
		ImageVolumeStoreInformation volumeMetaInformation = null;
		File f = new File(_databaseFolder, "volumes.meta");
		if(!f.exists()) {
			Log.w(getClass(), "does not exist ", f);
			return null;
		}
		
		FileInputStream fis = null;
		DataInputStream dis = null;
		try {
			fis = new FileInputStream(f);
			dis = new DataInputStream(fis);
			volumeMetaInformation = new ImageVolumeStoreInformation();
			volumeMetaInformation.readFromExternal(dis);
		} catch (Exception e) {
			Log.e(getClass(), e, "can't load the volume stuff");
			volumeMetaInformation = null;
		}
		finally {
			try {
				if(dis != null) {
					dis.close();
				}
				if(fis != null) {
					fis.close();
				}
			}
			catch(Exception e) {
				Log.e(getClass(), e, "can't clean up from loadVolumeInformation");
			}
		}
		
		
		return volumeMetaInformation;
	}
	
	
	private void init() {
		_stillAllocating = true;
		
		ImageVolumeStoreSizeCalculator calculator = new ImageVolumeStoreSizeCalculator(_generators, mConfiguration);

		/*
		 * first sort out wether all needed volumes exist and are
		 * correct in size
		 */

		ImageVolumeStoreInformation lastStoreInformation = loadVolumeInformation();
		if (lastStoreInformation != null) {
			// Only version 2 information is accepted; anything else is handled like missing
			// information and the volumes are rebuilt.
			if (lastStoreInformation.version != 2) {
				lastStoreInformation = null;
			}
		}

		_volumeFiles = calculator.getNeededVolumeFiles();
		_generatorTypeVolumes = calculator.getNeededGeneratorTypeVolumes();
		_volumes = new Volume[_volumeFiles.length];
		_entriesPerVolume = calculator.getEntriesPerVolume();

		// Volume files are indexed in parallel with _generators, so the calculator must return
		// them in generator order.
		for (int i = 0; i < _volumeFiles.length; i++) {
			IOManager io = new MALLOCNoConcurrentBuffer();
			LogFactory.getRootLogger().d(getClass(), "mapped the generator " + _generators.get(i) + " to the volume " + _volumeFiles[i] + ", exists=" + _volumeFiles[i].exists());

			int blobSize = _generators.get(i).getGeneratedBitmapSize();
			int howManyEntries = _entriesPerVolume[i];

			// Every volume uses the same key and meta record sizes and only the blob size differs
			// per generator, e.g. a 4-byte-per-pixel 100x100 bitmap gives a 40000-byte blob.
			VolumeConfiguration cfg = new VolumeConfiguration(howManyEntries, ImageLookup.STRUCTSIZE, ThumbMetaInfo.STRUCTSIZE, blobSize, ImageLookup.class.getName(), ThumbMetaInfo.class.getName());

			if(lastStoreInformation == null) {
				if(_volumeFiles[i].exists()) {
					Log.w(getClass(), "My internal state is broken, I have no volume meta information, thus deleting the volume " , _volumeFiles[i]);
					_volumeFiles[i].delete();
				}
			}

			if (_volumeFiles[i].exists()) {
				try {

					_volumes[i] = new Volume(_volumeFiles[i], io);

					/*
					 * the blob size of an existing volume must still match the
					 * stored information, otherwise the volume is recreated
					 */
					if(lastStoreInformation != null) {
						BitmapGenerator gen = _generators.get(i);
						ImageVolumeStoreInformation.VolumeInformation info = lastStoreInformation.getInformationByGenerator(gen);
						if(info != null) {
							// Throwing here jumps to the catch below, which deletes the file and
							// creates an empty volume in its place.
							if(info.generatorBlobSize != getVolumeByType(gen.getGeneratorType()).getHeader().fieldSizeBlob) {
								throw new RuntimeException("the existing volume for " + gen + " has a different size of bytes. This volume will be recreated in the next step");
							}
						}
					}
				} catch (Exception e) {
					System.err.println("ERROR: can't instantiate existing volume file " + _volumeFiles[i]);
					e.printStackTrace();
					System.err.println("ERROR: trying to create a new one");
					// drop the stored information of this generator, it will be recreated
					if(lastStoreInformation != null) {
						ImageVolumeStoreInformation.VolumeInformation info = lastStoreInformation.getInformationByGenerator(_generators.get(i));
						if(info != null) {
							lastStoreInformation.volumeInformation.remove(info);
						}
					}

					try {
						_volumeFiles[i].delete();
						_volumes[i] = new Volume(_volumeFiles[i], io, cfg);
					} catch (Exception ex) {
						throw new RuntimeException("failed to load an existing volume and even failed to create a new one " + _volumeFiles[i], ex);
					}
				}
			} else {
				try {
					_volumes[i] = new Volume(_volumeFiles[i], io, cfg);
					// A newly created volume is empty, so any older information about its
					// generator no longer describes it and is discarded.
					if(lastStoreInformation != null) {
						ImageVolumeStoreInformation.VolumeInformation info = lastStoreInformation.getInformationByGenerator(_generators.get(i));
						if(info != null) {
							lastStoreInformation.volumeInformation.remove(info);
						}
					}
				} catch (Exception ex) {
					throw new RuntimeException("no store to load from and failed to create a new one " + _volumeFiles[i], ex);
				}
			}
		}



		/*
		 * Look through the volume information. Do all available generators
		 * have entries?
		 */
		boolean needsRewrite = false;

		ImageVolumeStoreInformation currentStoreInformation = new ImageVolumeStoreInformation();

		int s = _generators.size();
		for (int i = 0; i < s; i++) {
			BitmapGenerator gen = _generators.get(i);

			ImageVolumeStoreInformation.VolumeInformation info = null;
			if(lastStoreInformation != null) {
				info = lastStoreInformation.getInformationByGenerator(gen);
			}
			if(info != null) {
				// A mismatch at this point is only logged; the stored information is kept as it
				// is.
				if(info.generatorBlobSize != getVolumeByType(gen.getGeneratorType()).getHeader().fieldSizeBlob) {
					Log.w(getClass(), "the generator ", gen, " has now a different imageresolution, but same version. I assume that this comes from a different device thus I will keep the original information");
				}
			}


			if (info == null) {
				// append to information, so the stored info is up-to-date
				Log.w(getClass(), "There is no information about the generator ", gen, " will create it");
				info = new ImageVolumeStoreInformation.VolumeInformation();
				info.generatorId = gen.getGeneratorType();
				info.generatorVersion = gen.getGeneratorVersion();
				info.quadraticImageResolution = gen.getQuadraticThumbnailSize();
				info.generatorBlobSize = gen.getGeneratedBitmapSize();

				needsRewrite = true;
			}else if(gen.getQuadraticThumbnailSize() != info.quadraticImageResolution) {
				Log.w(getClass(), "the generator ", gen, " has now a different imageresolution, but same version. I assume that this comes from a different device thus I will keep the original information");
			}
			currentStoreInformation.volumeInformation.add(info);
		}

		/*
		 * the volume information was invalid now rewrite to disk...
		 */
		if (needsRewrite) {
			Log.w(getClass(), "the store information has been changed actively, will rewrite it...");
			updateVolumeInformation(currentStoreInformation);
		}else {
			mVolumeMetaInformation = currentStoreInformation;
		}
		
		// The flag is cleared before the allocating thread releases the lock, so threads that find
		// it false never touch the lock again.
		_stillAllocating = false;

		LogFactory.getRootLogger().d(getClass(), "...IVS allocating is done");
	}

	private volatile boolean _stillAllocating = true;
	// Made without a permit, so it counts as taken from the start until the allocating thread
	// releases it.
	private final Semaphore _allocatingLock = new Semaphore(0);
	private final boolean mDelayedAllocation;
	
	/**
	 * Throws once the store is closed. In delayed mode, waiting callers take the permit and release
	 * it at once, which only serves as a wait for init to finish or fail.
	 */
	private void waitForDelayedAllocation() {
		if(_closed)
		{
			throw new RuntimeException("the ImageVolumeStore is already closed");
		}
		
		if(mDelayedAllocation)
		{
			if(_stillAllocating)
			{
				// The permits are checked just for logging; the acquire below is what actually
				// waits.
				if(_allocatingLock.availablePermits() == 0)
				{
					LogFactory.getRootLogger().w(getClass(), "somebody tries to access IVS but it is still allocating...");
				}
				_allocatingLock.acquireUninterruptibly();
				_allocatingLock.release();
			}
		}
	}
	
	/**
	 * Throws a NullPointerException for a type without a volume, because the unboxing of a missing
	 * map entry fails.
	 */
	private Volume getVolumeByType(int type) {
		return _volumes[_generatorTypeVolumes.get(type)];
	}

	/**
	 * The write is reported through the callbacks only; failures are logged and the caller gets no
	 * result.
	 */
	public void store(final ImageLookup lkp, final Bitmap bitmap, final ThumbMetaInfo metaInfo) {
		waitForDelayedAllocation();

		Volume v = getVolumeByType(lkp.getImageType());
		v.executeTransaction(new IOWriteBlobTransaction() {

			@Override
			public void onTransactionSuccess(Volume v, StructIO pk) {

			}

			@Override
			public void onTransactionFailed(Volume v, StructIO pk, Throwable th) {
				LogFactory.getRootLogger().w(getClass(), "oh nooo!, can't store this thing " + pk + " " + v);
				if (th != null) {
					th.printStackTrace();
				}
			}

			@Override
			public StructIO getPrimaryKey(Volume v) {
				return lkp;
			}

			@Override
			public void onWriteMetaData(StructIO metaData) {
				ThumbMetaInfo info = (ThumbMetaInfo) metaData;
				info.set(metaInfo);
			}

			@Override
			public void onWriteBlob(ByteBuffer bb) {
				// The bitmap's pixel data must fill the blob size of the generator's volume.
				bitmap.copyPixelsToBuffer(bb);
			}
		});
	}
	
	/**
	 * Load the data from the store and return true if the bitmap got new data and the metainfo got everything you want.
	 * You can be sure that the metainfo got changes, thus you can check for realheight > 0!
	 * @param imageLookup
	 * @param bitmap will be filled with new data as long as img != null. If no data availably, the bitmap will be untouched
	 * @param metaInfo will be filled with data if there is something available (from store!), thus metaInfo.realHeight > 0
	 * @return
	 */
	public boolean load(ImageLookup imageLookup, Bitmap bitmap, ThumbMetaInfo metaInfo) {
		waitForDelayedAllocation();

		//XXX das koennte auch anders geloest werden. Das readtrans vordefinieren und als
		//implem. containerobject beim instantiieren fuer die volumes uebergeben...
		synchronized (_readTrans) {
			Volume v = getVolumeByType(imageLookup.getImageType());
			// TODO maybe faster using the load methode...
			//XXX hier den neuen thumbnail-metoder gebrauchen...
			if (v.getMetaData(imageLookup) == null) {
				return false;
			}

			v.executeTransaction(_readTrans.update(imageLookup, metaInfo, bitmap));
			// Clearing drops the references to the caller's bitmap and meta info, while the
			// success flag survives for the return.
			_readTrans.clear();
			return _readTrans.getSucces();
		}
	}
	
	/**
	 * return true if there _might_ be data for the thumb, otherwise it is _definitly_ not present.
	 * There is not exact information if the bitmap was successfull just stored on the store.
	 * Maybe a page failed during writing etc...
	 * @param imageLookup
	 * @return
	 */
	public boolean exists(ImageLookup imageLookup) {
		waitForDelayedAllocation();

		Volume v = getVolumeByType(imageLookup.getImageType());
		return v.getMetaData(imageLookup) != null;
	}
	
	public int loadHeight(ImageLookup lookup) {
		waitForDelayedAllocation();

		Volume v = getVolumeByType(lookup.getImageType());
		ThumbMetaInfo info = (ThumbMetaInfo) v.getMetaData(lookup);
		if(info == null) {
			// -1 marks an entry that is not in the volume.
			return -1;
		}
		return info.realHeight;
	}


	/**
	 * return null if it does not exist in volume
	 * @param lookup
	 * @return
	 */
	public ThumbMetaInfo loadMetaInfo(ImageLookup lookup) {
		waitForDelayedAllocation();

		Volume v = getVolumeByType(lookup.getImageType());
		ThumbMetaInfo info = (ThumbMetaInfo) v.getMetaData(lookup);
		return info;
	}
	
	public boolean closed() {
		if(!_closed) {
			waitForDelayedAllocation();
		}

		return _closed;
	}
	
	/**
	 * Volumes are closed without waiting for loads in progress; later calls, except closed(), throw
	 * from waitForDelayedAllocation.
	 */
	public void close() {
		waitForDelayedAllocation();

		_closed = true;
		for(int i = 0; i < _volumes.length; i++)
		{
			_volumes[i].close();
		}
		_readTrans = null;
	}
	
	private ReadTrans _readTrans = new ReadTrans();

	/**
	 * Reusable read transaction: update loads the targets, the volume calls back into onRead, and
	 * the outcome is kept in _success.
	 */
	private class ReadTrans implements IOReadBlobTransaction {

		private ImageLookup _lkp;

		private ThumbMetaInfo _meta;

		private Bitmap _bmap;

		private boolean _success = false;
		
		private Paint mPaint = new Paint();
		
		public ReadTrans() {
			mPaint.setColor(Color.TRANSPARENT);
		}

		public ReadTrans update(ImageLookup lkp, ThumbMetaInfo meta, Bitmap bmap) {
			_lkp = lkp;
			_meta = meta;
			_bmap = bmap;
			_success = false;

			return this;
		}

		public void clear() {
			_lkp = null;
			_meta = null;
			_bmap = null;
		}

		public boolean getSucces() {
			return _success;
		}
		
		@Override
		public void onRead(ByteBuffer bb) {
			int nb = neededBytes(_bmap);
			// The bitmap must have exactly the stored size, e.g. 400 row bytes x 100 rows = 40000,
			// or the read is aborted with an exception.
			if (bb.remaining() != nb) {
				throw new BitmapDoesNotFitBufferException("bmap size doesn't fit buffersize buffer=" + bb.remaining() + " bnmap=" + nb);
			}

			boolean needsTextureUploadFix = false;
			// Only on API levels from HONEYCOMB through HONEYCOMB_MR2 is the bitmap redrawn after
			// the pixel copy.
			if(APIAbstractionLayer.SDK_CURRENT >= Build.VERSION_CODES.HONEYCOMB && APIAbstractionLayer.SDK_CURRENT <= Build.VERSION_CODES.HONEYCOMB_MR2)
			{
				needsTextureUploadFix = true;
			}
			
			
			_bmap.copyPixelsFromBuffer(bb);
			
			if(needsTextureUploadFix) {
				/*
				 * drawing on the bitmap forces the texture to be uploaded again
				 */
				Canvas canvas = new Canvas(_bmap);
				// A transparent point at 0,0 is drawn only to mark the bitmap as changed.
				canvas.drawPoint(0, 0, mPaint);
			}
		}

		@Override
		public StructIO getPrimaryKey(Volume v)
		{
			return _lkp;
		}

		@Override
		public void onTransactionFailed(Volume v, StructIO pk, Throwable th)
		{
			_success = false;
		}

		@Override
		public void onTransactionSuccess(Volume v, StructIO pk)
		{
			_success = true;
		}

		@Override
		public void onRead(StructIO metaData)
		{
			ThumbMetaInfo info = (ThumbMetaInfo) metaData;
			_meta.set(info);
		}
		

	}

	/**
	 * Row bytes include any row padding, so this can exceed width x bytes per pixel.
	 */
	private final int neededBytes(Bitmap bmap) {
		return bmap.getRowBytes() * bmap.getHeight();
	}

	public static class BitmapDoesNotFitBufferException extends RuntimeException {

		public BitmapDoesNotFitBufferException(String string) {
			super(string);
		}
		
	}

}
