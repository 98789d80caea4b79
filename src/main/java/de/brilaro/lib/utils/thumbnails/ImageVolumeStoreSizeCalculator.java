package de.brilaro.lib.utils.thumbnails;

import android.os.StatFs;

import de.brilaro.lib.io.ifs.Utils;
import de.brilaro.lib.utils.LogFactory;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * Splits the free space under destinationFolder among one volume file per generator and derives
 * entry and byte counts per volume.
 */
public class ImageVolumeStoreSizeCalculator {
	public static class IVSConfiguration {

		/** diese konfigurationsvariable erzwingt eine echte verzögerte allokation der dateien ! */
        public boolean delayedVolumeAllocation = false;
        
		/**
		 * Wieviele eintraege sollen es mindestens sein. dies führt ggf. zum sprengen der "maxCacheSize". Das je
		 * Volume
		 */
		public int minimumEntriesPerFile = 5;

		/** Hier ist der vom Android System angegebene Pfad */
		public String destinationFolder;

		/**
		 * Die Anzahl der Bytes, die maximal je Volume verbraucht werden darf. dies ist eine NORMALE Konfiguration.
		 * Dieser Wert wird logischerweise durch den freien Speicherplatz begrenzt
		 */
		public int maxCacheSize = 512 * 1024 * 1024 - 1;

		/**
		 * Anteil des Speicherplatzes, der je Volume frei gelassen wird
		 */
		public float politeFreeSpace = .1f;

		/**
		 * Die maximale Anzahl der Elemente die zugelassen wäre
		 */
		public int maxRowCount = 1000;

		/**
		 * Wenn mehr als dieser wert verfuegbar waere, wird statt dessen genau so viel genommen um den wert zu
		 * erreichen
		 */
		public int largeEnoughWhenAvailable = Integer.MAX_VALUE;

	}

	private List<BitmapGenerator> _generators;
	private File _destination;
	private IVSConfiguration mConfiguration;
	private int[] _entriesPerVolume;
	private int[] _bytesPerVolume;
	private HashMap<Integer, Integer> _generatorTypeVolumes;
	private File[] _volumeFiles;

	public ImageVolumeStoreSizeCalculator(List<BitmapGenerator> generators,
			IVSConfiguration config) {
		_generators = generators;
		_destination = new File(config.destinationFolder);

		mConfiguration = config;

		// Must run before calculateVolumesSize, whose log output reads _volumeFiles[i].
		determineNeededVolumes();

		calculateVolumesSize();
	}

	private void calculateVolumesSize() {
		File f = _destination;

		_entriesPerVolume = new int[_generators.size()];
		_bytesPerVolume = new int[_generators.size()];

		// find out how much free bytes we have for our data
		StatFs sdcard = new StatFs(f.getAbsolutePath());
		// The cast to long keeps block size times free blocks from overflowing int on large
		// storage.
		long freebytes = (long) sdcard.getBlockSize() * sdcard.getFreeBlocks();

		LogFactory.getRootLogger().d(
				getClass(),
				"I have " + Utils.formatAmountsOfData(freebytes)
						+ " on the external storage to work with");
		LogFactory.getRootLogger().d(
				getClass(),
				"I will use a maximum of "
						+ Utils.formatAmountsOfData(mConfiguration.maxCacheSize)
						+ " per file, but a minimum of "
						+ mConfiguration.minimumEntriesPerFile + " entries for each");


		long fairBytes = 0;
		// With no generators the arrays stay empty; the check avoids dividing by zero.
		if (_entriesPerVolume.length == 0)
			fairBytes = 0;
		else
			fairBytes = freebytes / _entriesPerVolume.length;
		// The int cast is within range because the value is capped at maxCacheSize. For example, 4
		// GiB free over 4 generators gives 1 GiB fair share, capped to 512 MiB - 1.
		final int fullyFilledExternalPerVolume = (int) Math.min(
				mConfiguration.maxCacheSize, fairBytes);

		int lowerPerVolume = fullyFilledExternalPerVolume;

		// Equal only when free space, not maxCacheSize, is the limit; only then is politeFreeSpace
		// held back. For example, 100 MiB fair share at 0.1 gives 90 MiB.
		if (fairBytes == fullyFilledExternalPerVolume) {
			LogFactory.getRootLogger().d(
					getClass(),
					"I calculated that if I write volumes with a size of "
							+ Utils.formatAmountsOfData(fairBytes)
							+ " your memory would be full");
			lowerPerVolume = (int) (fullyFilledExternalPerVolume * (1.0f - mConfiguration.politeFreeSpace));
			LogFactory.getRootLogger().d(
					getClass(),
					"Thus I'm polite and just using "
							+ mConfiguration.politeFreeSpace
							+ " less space per volume: "
							+ Utils.formatAmountsOfData(lowerPerVolume));
		}

		for (int i = 0; i < _entriesPerVolume.length; ++i) {

			BitmapGenerator generator = _generators.get(i);

			// size of one entry: bitmap blob plus key and meta structs
			int blobSize = _generators.get(i).getGeneratedBitmapSize();
			int keySize = ImageLookup.STRUCTSIZE;
			int metaSize = ImageLookup.STRUCTSIZE;
			// Each entry costs its bitmap blob plus two ImageLookup structs. For example, a
			// 49152-byte blob with a 24-byte struct gives 49200 bytes.
			int totalSizePerEntry = blobSize + keySize + metaSize;

			int howManyWouldBePossible = lowerPerVolume / totalSizePerEntry;
			if (howManyWouldBePossible < mConfiguration.minimumEntriesPerFile) {
				LogFactory.getRootLogger().d(
						getClass(),
						"... oh this is not enough, need at least "
								+ mConfiguration.minimumEntriesPerFile
								+ " try to be clever");
				// try generous with the biggest
				howManyWouldBePossible = fullyFilledExternalPerVolume
						/ totalSizePerEntry;

				if (howManyWouldBePossible < mConfiguration.minimumEntriesPerFile)
					LogFactory
							.getRootLogger()
							.d(
									getClass(),
									"... oh no, even if I would fill up the whole volume, this would not be possible");
				else
					LogFactory
							.getRootLogger()
							.d(
									getClass(),
									"... cool, if I use all the space it will work, thus I will do it");
			}

			// maxRowCount is applied last, so it wins over minimumEntriesPerFile when set lower.
			if (howManyWouldBePossible > mConfiguration.maxRowCount) {
				LogFactory.getRootLogger().d(
						getClass(),
						"I calculated a row count of " + howManyWouldBePossible
								+ " but my constraint tells me not to use more than "
								+ mConfiguration.maxRowCount);
				howManyWouldBePossible = mConfiguration.maxRowCount;
			}

			LogFactory.getRootLogger().d(getClass(),
					"I will use " + howManyWouldBePossible + " rows into "
							+ _volumeFiles[i]);

			// Byte size is the row count times the entry size, so it never exceeds the chosen
			// per-volume limit unless the minimum fallback was used.
			_bytesPerVolume[i] = howManyWouldBePossible * totalSizePerEntry;
			_entriesPerVolume[i] = howManyWouldBePossible;
		}

	}

	/**
	 * File names are type_version.ifs. Two generators with the same type keep only the later index
	 * in the type map.
	 */
	private File[] determineNeededVolumes() {
		File base = _destination;

		// one volume per generator
		_generatorTypeVolumes = new HashMap<Integer, Integer>();
		_volumeFiles = new File[_generators.size()];

		for (int i = 0; i < _volumeFiles.length; i++) {
			BitmapGenerator gen = _generators.get(i);
			_generatorTypeVolumes.put(gen.getGeneratorType(), i);
			_volumeFiles[i] = new File(base, gen.getGeneratorType() + "_"
					+ gen.getGeneratorVersion() + ".ifs");
		}
		return _volumeFiles;
	}

	/**
	 * These getters return the internal arrays and map themselves, so callers' changes affect this
	 * calculator.
	 */
	public int[] getEntriesPerVolume() {
		return _entriesPerVolume;
	}

	public HashMap<Integer, Integer> getNeededGeneratorTypeVolumes() {
		return _generatorTypeVolumes;
	}

	public File[] getNeededVolumeFiles() {
		return _volumeFiles;
	}

	public int[] getBytesPerVolume() {
		return _bytesPerVolume;
	}
}
