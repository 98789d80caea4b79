/*
 * Loads the batch export settings once from the "statecontrol" partition, creating the partition
 * on first run, and keeps them in memory. getBatchProcessorSettings returns that same object, so
 * edits made on it are stored only when it is passed to setBatchProcessorSettings.
 */
package de.brilaro.athentech.perfectlyclear;

import de.brilaro.lib.io.nfs.KString;
import de.brilaro.lib.io.nfs.PersistenceConnection;
import de.brilaro.lib.io.nfs.PersistenceManager;
import de.brilaro.lib.io.nfs.SynchronousLocatedPersistenceView;
import de.brilaro.lib.ip.ImageProcessorBatchHandler.BatchHandlerOptions;
import de.brilaro.lib.utils.Log;

import java.io.IOException;

/**
 * Keeps the user's export settings. Each change is written to the persistent store, so the
 * settings are back after a restart.
 */
public class StateControl {

	private static final String PARTITION = "statecontrol";
	private static final KString KEY_BATCH_PROCESSOR_SETTINGS = new KString("batchprocessorsettings");

	private SynchronousLocatedPersistenceView<Object> mStore;
	private BatchHandlerOptions mBatchProcessorSettings;

	public StateControl(PersistenceConnection connection) throws IOException {
		if (!connection.partitionExists(PARTITION)) {
			connection.partitionCreate(PARTITION, null);
		}
		mStore = PersistenceManager.getSerializableLocatedConnection(connection, PARTITION);
		// Null on first run, when nothing has been stored yet; defaults are then used but not
		// written until the first set.
		mBatchProcessorSettings = (BatchHandlerOptions) mStore.read(KEY_BATCH_PROCESSOR_SETTINGS, null);
		if (mBatchProcessorSettings == null) {
			mBatchProcessorSettings = new BatchHandlerOptions();
		}
	}

	public BatchHandlerOptions getBatchProcessorSettings() {
		return mBatchProcessorSettings;
	}

	public void setBatchProcessorSettings(BatchHandlerOptions settings) {
		// Memory is updated before the write, so a failed write loses the change only at the next
		// restart; the failure is logged, not thrown.
		mBatchProcessorSettings = settings;
		try {
			mStore.write(KEY_BATCH_PROCESSOR_SETTINGS, settings);
		} catch (IOException e) {
			Log.e(getClass(), e, "can't save the batch processor settings");
		}
	}
}
