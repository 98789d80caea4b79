/*
 * Runs a batch of images through the image processor and shows a horizontal progress dialog while
 * it works. The constructor adjusts the handler options, builds the batch handler, registers the
 * inner observer and starts processing right away, so everything after that happens in observer
 * callbacks. Those callbacks post their UI work to the controller. The first job start creates the
 * dialog, progress updates move its bar, and the all-done callback dismisses the dialog, destroys
 * the handler and passes the completed jobs to the result callback. Cancelling the dialog also
 * destroys the handler.
 */
package de.brilaro.athentech.perfectlyclear.ui.views.encoder;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.util.Log;

import de.brilaro.android.bitmap.WDYBitmapBuffer;
import de.brilaro.android.core.app.IApplication;
import de.brilaro.android.core.modules.application.ModAppUtils;
import de.brilaro.android.core.utils.UtilsSystem;
import de.brilaro.android.misc.ip.processor.ImageProcessorBatchHandler;
import de.brilaro.android.misc.ip.processor.ImageProcessorFileSettingsBuilder;
import de.brilaro.athentech.perfectlyclear.ApplicationPerfectlyClear;
import de.brilaro.athentech.perfectlyclear.R;
import de.brilaro.athentech.perfectlyclear.StateControl;
import de.brilaro.athentech.perfectlyclear.camera.C_Settings;
import de.brilaro.athentech.perfectlyclear.graphics.ImageProcessorFactory;
import de.brilaro.athentech.perfectlyclear.socialnetworks.Share;
import de.brilaro.athentech.perfectlyclear.ui.UIController;
import de.brilaro.athentech.perfectlyclear.ui.states.UIS_BatchEncode;
import de.brilaro.athentech.perfectlyclear.ui.views.editor.Editor;
import de.brilaro.core.graphics.ScaleOptions;
import de.brilaro.core.lang.DestroyableContextImplementation;
import de.brilaro.core.lang.Pair;
import de.brilaro.vfs.VirtualDataObject;

import java.util.ArrayList;
import java.util.List;

public class BatchEncodeProgressDialog extends DestroyableContextImplementation {
    private Context mContext;
    private UIController mController;
    private List<VirtualDataObject> mImages;
    /**
     * Stays 1 when the image list is null or empty, because the constructor returns before setting
     * it.
     */
    private int mNumImages = 1;
    /**
     * Created lazily on the first job start and cleared when the batch finishes; null means no
     * dialog is showing.
     */
    private ProgressDialog pd;
    private ImageProcessorBatchHandler mBatchProcessor;
    private UIS_BatchEncode.EncodeResultCallback mEncodeResultCallback;
    /**
     * Observer shared by every callback path: it is registered with the handler in the constructor
     * and unregistered on cancel or completion, and its list collects the finished jobs handed to
     * the result callback.
     */
    private ImageProcessorBatchHandler.ImageProcessorBatchObserver mObserver = new ImageProcessorBatchHandler.ImageProcessorBatchObserver() {
        List<ImageProcessorBatchHandler.BatchItem> batchList = new ArrayList();

        public void onProgressChanged(ImageProcessorBatchHandler processor, float progress) {
            if (pd != null) {
                mController.post(new Runnable() {

                    public void run() {
                        // Scales the fraction by the image count to match the max set at creation,
                        // so progress 0.5 with 4 images shows 2 of 4; the cast truncates, so 0.9
                        // with 3 images shows 2.
                        pd.setProgress((int) ((float) mNumImages * progress));
                    }
                });
            }
        }

        @Override
        public void onPreviewReady(ImageProcessorBatchHandler p, ImageProcessorBatchHandler.BatchItem item,
                WDYBitmapBuffer beforeRef, WDYBitmapBuffer afterRef) {

        }

        public void onJobStart(ImageProcessorBatchHandler processor, final ImageProcessorBatchHandler.BatchItem job) {
            mController.post(new Runnable() {

                public void run() {
                    // Only the first job start of a batch builds the dialog; later job starts find
                    // it set and do nothing.
                    if (pd == null) {
                        pd = new ProgressDialog(mController.getContext()) {

                            final ImageProcessorBatchHandler.ImageProcessorBatchObserver obs = mObserver;
                        };
                        // A single image gets an indeterminate bar, since there is no step between
                        // 0 and 1 to show; several images get a determinate bar running from 0 to
                        // the count.
                        if (mNumImages == 1) {
                            pd.setTitle(mContext.getString(R.string.processing) + mNumImages + " "
                                    + mContext.getString(R.string.athentech_batchencode_image) + "...");
                            pd.setIndeterminate(true);
                        } else {
                            pd.setTitle(mContext.getString(R.string.processing) + mNumImages + " "
                                    + mContext.getString(R.string.athentech_batchencode_images) + "...");
                            pd.setIndeterminate(false);
                        }
                        pd.setMessage(mContext.getString(R.string.please_wait) + ".");
                        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        pd.setCancelable(true);
                        pd.setMax(mNumImages);
                        pd.setProgress(0);
                        pd.show();
                        // Cancelling stops the work through the handler only; this path does not
                        // call the result callback.
                        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                            public void onCancel(DialogInterface dialog) {
                                mController.post(new Runnable() {

                                    public void run() {
                                        mBatchProcessor.unregisterObserver(mObserver);
                                        mBatchProcessor.destroy();
                                    }
                                });
                            }
                        });

                    }

                }

            });

        }

        public void onJobDone(ImageProcessorBatchHandler processor, ImageProcessorBatchHandler.BatchItem job) {
            // Only jobs reported done are collected, so failed jobs are missing from the list
            // given to the callback, and that list can be shorter than the image list.
            batchList.add(job);
        }

        public void onJobFailed(ImageProcessorBatchHandler processor, ImageProcessorBatchHandler.BatchItem abstractBatchJob,
                Throwable caught) {
        }

        // The finishing runnable is queued after any pending dialog creation, so the dialog is
        // dismissed if it exists and the handler is destroyed and the callback called either way.
        public void onAllJobsDone(ImageProcessorBatchHandler processor) {

            {
                mController.postDelayed(new Runnable() {

                    public void run() {
                        if (pd != null) {
                            pd.dismiss();
                            pd = null;
                        }

                        mBatchProcessor.unregisterObserver(mObserver);
                        mBatchProcessor.destroy();
                        // The third argument is always null here.
                        mEncodeResultCallback.finished(batchList, mImages, null);
                    }
                }, 500);
            }
        }

    };

    public BatchEncodeProgressDialog(UIController controller, ImageProcessorBatchHandler.BatchHandlerOptions handlerOptions,
            Share.ShareOptions shareOptions, List<VirtualDataObject> images,
            UIS_BatchEncode.EncodeResultCallback callback) {
        super();
        mController = controller;
        mContext = mController.getContext();
        mEncodeResultCallback = callback;
        mImages = images;

        ApplicationPerfectlyClear app = (ApplicationPerfectlyClear) mContext.getApplicationContext();

        // With no options passed, the stored batch settings are used; either way the assignments
        // below change that object in place, so the caller's or the stored options keep these
        // values afterwards.
        ImageProcessorBatchHandler.BatchHandlerOptions opts = (handlerOptions == null ? StateControl.getBatchProcessorSettings()
                : handlerOptions);

        if (opts.scaleOptions == null) {
            opts.scaleOptions = new ScaleOptions(-1, 0.0, 0.0);
        }
        // Every batch is exported at quality 90 with a memory limit of 80 percent of total device
        // memory, for example 1600 for a total of 2000 in the same units.
        opts.exportQuality = 90;
        opts.sloppyLowMemory = false;
        opts.memoryLimit = (int) (UtilsSystem.TOTAL_DEVICE_MEMORY * .8f);
        // Output names take the form "{fname}_" followed by the default folder name and
        // "{id}{ext}", with the placeholders left for the handler to fill.
        opts.filenamePattern = "{fname}_" + C_Settings.DEFAULT_FOLDER_NAME + "{id}{ext}";

        if (getExportForcedScaleOptions() != null) {
            opts.scaleOptions = getExportForcedScaleOptions();
        }
        // The scale options are rebuilt from their mode and x/y values with the boolean argument
        // set to false, replacing whatever flag they carried.
        opts.scaleOptions = new ScaleOptions(opts.scaleOptions.getScaleMode(), false, opts.scaleOptions.getX(),
                opts.scaleOptions.getY());

        ModAppUtils modUtils = ((ModAppUtils) ((IApplication)mContext.getApplicationContext()).getModuleManager().getModule(ModAppUtils.class));
        PackageInfo packInfo = modUtils.getApplicationPackageInfo();
        ArrayList<Pair<String, String>> tags = new ArrayList<Pair<String, String>>();

        // Adds a ProcessingSoftware EXIF tag carrying the app name and the installed version name.
        tags.add(new Pair<String, String>("ProcessingSoftware", "Perfectly Clear for Android v" + packInfo.versionName));
        opts.additionalExifTags = tags;

        ImageProcessorFileSettingsBuilder builder = ImageProcessorFactory.createImageProcessorFileSettingsBuilder(app.getKeyspacePool(),
                Editor.createPreviewScaleMode(mContext), true, true);
        mBatchProcessor = new ImageProcessorBatchHandler(mContext, app.getKeyspacePool(), builder,
                app.getTempFolder(), opts);

        // The handler is already built at this point, but with no images no observer is registered
        // and processing never starts, so neither the dialog nor the result callback appears.
        if (images == null || images.size() == 0) {
            Log.d("",
                    "encodeBatch: images is either null or has no images. Can't encode that.");
            return;
        }

        mNumImages = images.size();
        ArrayList<ImageProcessorBatchHandler.BatchItem> jobs = new ArrayList<ImageProcessorBatchHandler.BatchItem>();
        for (VirtualDataObject file : mImages) {
            // One job per file, all using the same processor id, in the order of the image list.
            ImageProcessorBatchHandler.BatchItem job = new ImageProcessorBatchHandler.BatchItem(ImageProcessorFactory.getPCProcessorId(), file);
            jobs.add(job);

        }
        // The observer is registered before processing starts so that no callback from the first
        // job is missed.
        mBatchProcessor.registerObserver(mObserver);
        mBatchProcessor.process(jobs);
    }

    /**
     * Returns null, so the constructor keeps the scale options it already has.
     */
    public static ScaleOptions getExportForcedScaleOptions() {
        return null;
    }
}
