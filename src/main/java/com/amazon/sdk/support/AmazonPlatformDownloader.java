/*
 * Downloads the platform APK through the system DownloadManager while a cancellable progress
 * dialog mirrors its progress, and reports the outcome to subclasses through three abstract
 * callbacks. startDownload enqueues the request, starts the inner ContentObserver and shows the
 * dialog; each observed change re-queries the download row, updates the progress bar and records
 * the status. Success or failure calls the matching callback and then dismisses the dialog, and
 * the dismiss listener stops observing, removes downloads that did not succeed and reports
 * cancellation. Observer change callbacks are delivered through a handler on the main looper.
 */
package com.amazon.sdk.support;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public abstract class AmazonPlatformDownloader {
    
    private static final String TAG = "com.amazon.sdk.support.AmazonPlatformDownloader";

    private final Activity mActivity;
    private final ProgressDialog mDownloadDialog;
    private final DownloadManager mDownloadManager;
    
    private long mDownloadId;
    /**
     * Starts as STATUS_PENDING, so dismissing the dialog before any status arrives counts as a
     * cancellation: the download is removed and onCancelled runs.
     */
    private int mDownloadStatus = DownloadManager.STATUS_PENDING;
    
    /**
     * Assigned only in startDownload, which is also the only place the dialog is shown, so the
     * dismiss listener can dereference it.
     */
    private DownloadObserver mDownloadObserver;
    
    private static final Uri AMAZON_PLATFORM_URL = Uri.parse("https://platform-downloads.example/delivery/platform-delivery-debug.apk");
    
    protected AmazonPlatformDownloader(AmazonSupportActivityPrototype amazonSupportActivity) {
        this.mActivity = amazonSupportActivity;
        
        this.mDownloadDialog = new ProgressDialog(mActivity);
        this.mDownloadDialog.setCancelable(true);
        
        Bundle metadata = amazonSupportActivity.getActivityMetadata();
        this.mDownloadDialog.setTitle(getTitleFromMetadata(metadata));
        this.mDownloadDialog.setMessage(getMessageFromMetadata(metadata));
        
        this.mDownloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // A null listener still lets the cancel button close the dialog, which routes through the
        // dismiss listener below.
        this.mDownloadDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
        this.mDownloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Stopped first so no further progress updates reach a dialog that is closing.
                mDownloadObserver.stopObserving();
                
                // Any status other than success removes the row from DownloadManager. For example,
                // a failure is deleted here with no onCancelled call, since onDownloadFailure
                // already ran, while a cancel during STATUS_RUNNING is deleted and reported
                // through onCancelled.
                if (mDownloadStatus != DownloadManager.STATUS_SUCCESSFUL) {
                    deleteDownload();
                }
                if (mDownloadStatus != DownloadManager.STATUS_SUCCESSFUL && mDownloadStatus != DownloadManager.STATUS_FAILED) {
                    onCancelled();
                }
            }
        });
        
        this.mDownloadManager = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        
    }
    
    private String getTitleFromMetadata(Bundle metadata) {
        // Falls back to a fixed English title when the metadata is null or lacks the key; the
        // message below follows the same rule.
        if (metadata != null && metadata.containsKey("com.amazon.sdk.platform.download.title")) {
            return metadata.getString("com.amazon.sdk.platform.download.title");
        }
        return "Amazon Platform Required"; // TODO: Localize this.
    }

    private String getMessageFromMetadata(Bundle metadata) {
        if (metadata != null && metadata.containsKey("com.amazon.sdk.platform.download.message")) {
            return metadata.getString("com.amazon.sdk.platform.download.message");
        }
        return "This application needs the Amazon Platform in order to function properly.\n\nPlease install this application when prompted."; // TODO: Localize this.
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void startDownload() {
        // The returned id is the only handle on this download: the observer filters its queries by
        // it and deleteDownload removes by it.
        mDownloadId = mDownloadManager.enqueue(new DownloadManager.Request(AMAZON_PLATFORM_URL));
        mDownloadObserver = new DownloadObserver(mDownloadId);
        mDownloadObserver.startObserving();
        mDownloadDialog.show();
    }
    
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void deleteDownload() {
        mDownloadManager.remove(mDownloadId);
    }

    protected abstract void onCancelled();
    
    protected abstract void onDownloadComplete(File downloadedFile);

    protected abstract void onDownloadFailure();
    
    private class DownloadObserver extends ContentObserver {

        private boolean mIsObserving;
        private Cursor mObservedCursor;
        private final DownloadManager.Query mDownloadQuery = new DownloadManager.Query();

        @TargetApi(Build.VERSION_CODES.GINGERBREAD)
        public DownloadObserver(long downloadId) {
            super(new Handler(Looper.getMainLooper()));
            mDownloadQuery.setFilterById(downloadId);
        }

        @TargetApi(Build.VERSION_CODES.GINGERBREAD)
        public void startObserving() {
            // A null cursor leaves the download unobserved, and the dialog then gets no progress
            // or status updates.
            Cursor downloadCursor = mDownloadManager.query(mDownloadQuery);
            if (downloadCursor == null) {
                return;
            }

            try {
                downloadCursor.moveToFirst();
                // Prefers observing the downloaded file's content URI; returns false when the
                // local URI is null or has a scheme other than content.
                mIsObserving = registerObserver(downloadCursor);
                if (!mIsObserving) {
                    // The local URI cannot be observed yet, so changes are followed through the
                    // query cursor, which stays open until stopObserving.
                    downloadCursor.registerContentObserver(this);
                    mObservedCursor = downloadCursor;
                    mIsObserving = true;
                }
                // Applies the current row at once, so progress and status reached before
                // registration are not missed.
                onChangeImpl(downloadCursor);
            } finally {
                // Closes the cursor unless it was kept as the observed cursor; on the content URI
                // path it is always closed here.
                if (downloadCursor != mObservedCursor) {
                    downloadCursor.close();
                }
            }
        }

        private boolean registerObserver(Cursor downloadCursor) {

            String downloadUri = downloadCursor.getString(downloadCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
            if (downloadUri == null) {
                Log.e(TAG, "Unable to register a download observer: received null for the download uri");
                return false;
            }

            Uri uri = Uri.parse(downloadUri);
            if (!"content".equals(uri.getScheme())) {
                Log.e(TAG, String.format("Unable to register a download observer: received uri with scheme of '%s'", uri.getScheme()));
                return false;
            }

            // Passing true for descendants makes changes under this URI trigger onChange as well.
            mActivity.getContentResolver().registerContentObserver(uri, true, this);
            return true;
        }

        public void stopObserving() {
            // Cleared before unregistering so an onChange already posted to the handler is dropped
            // by the check in onChange.
            mIsObserving = false;
            unregisterObserver();
        }
        
        private void unregisterObserver() {
            mActivity.getContentResolver().unregisterContentObserver(this);
            // Closing the kept cursor ends the fallback observation; nulling it lets a second
            // stopObserving call skip the close.
            if (mObservedCursor != null) {
                mObservedCursor.close();
                mObservedCursor = null;
            }
        }
        
        @TargetApi(Build.VERSION_CODES.GINGERBREAD)
        @Override
        public void onChange(boolean selfChange) {
            // Skips late callbacks after stopObserving.
            if (!mIsObserving) {
                return;
            }
            
            // A cursor holds a snapshot of the row, so each change needs a fresh query, which is
            // closed once applied.
            Cursor downloadCursor = mDownloadManager.query(mDownloadQuery);
            if (downloadCursor == null) {
                return;
            }

            try {
                downloadCursor.moveToFirst();
                onChangeImpl(downloadCursor);
            } finally {
                downloadCursor.close();
            }
        }

        private void onChangeImpl(Cursor downloadCursor) {
            // Progress goes first so the bar reaches its final value before a terminal status
            // dismisses the dialog.
            updateDownloadProgress(downloadCursor);
            updateDownloadStatus(downloadCursor);
        }
        
        private void updateDownloadProgress(Cursor downloadCursor) {
            // For example, a total of 2,000,000 bytes with 500,000 downloaded shows a
            // quarter-filled bar.
            mDownloadDialog.setMax(getTotalSizeInBytes(downloadCursor));
            mDownloadDialog.setProgress(getBytesDownloaded(downloadCursor));
        }
        
        private int getBytesDownloaded(Cursor downloadCursor) {
            return downloadCursor.getInt(downloadCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
        }
        
        private int getTotalSizeInBytes(Cursor downloadCursor) {
            return downloadCursor.getInt(downloadCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        }

        private void updateDownloadStatus(Cursor downloadCursor) {
            // Stored in the field before the callbacks so the dismiss listener sees the final
            // status; after success it skips deletion and the file handed to onDownloadComplete
            // stays in place.
            mDownloadStatus = getDownloadStatus(downloadCursor);
            // Pending, running and paused statuses match no case and leave the dialog open.
            switch (mDownloadStatus) {
                case DownloadManager.STATUS_SUCCESSFUL:
                    onDownloadComplete(getDownloadFile(downloadCursor));
                    mDownloadDialog.dismiss();
                    break;
                case DownloadManager.STATUS_FAILED:
                    onDownloadFailure();
                    mDownloadDialog.dismiss();
                    break;
            }
        }

        private int getDownloadStatus(Cursor downloadCursor) {
            return downloadCursor.getInt(downloadCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
        }

        private File getDownloadFile(Cursor downloadCursor) {
            // Builds the File from the row's local filename column, giving the path of the
            // completed download.
            return new File(downloadCursor.getString(downloadCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_FILENAME)));
        }

    }

}
