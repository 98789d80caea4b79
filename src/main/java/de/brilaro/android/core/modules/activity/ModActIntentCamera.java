/*
 * Requests a photo from a camera app and delivers it as a file. requestCameraImage fixes a
 * temporary path in external storage and deletes any previous image there. It then starts an
 * IMAGE_CAPTURE activity with that path as EXTRA_OUTPUT and returns the future from
 * createFutureIntent, tied to the activity result by request code. When the result arrives,
 * getResultInternal resolves the future with the file if it exists, or fails it otherwise. If no
 * camera activity exists, an already-failed future is returned.
 */
package de.brilaro.android.core.modules.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.io.UtilFile;
import de.brilaro.core.log.Log;

import java.io.File;

/**
 * Requests an image from the camera app. The image is written to a temporary file in the external storage
 * directory, which is delivered as the result.
 */
public class ModActIntentCamera extends AbsModIntent<File> {
    public final static String ID_MOD_INTENT_CAMERA = ModActIntentCamera.class.getName();

    /**
     * Output path shared between the request and the result handler; set on the first
     * requestCameraImage call.
     */
    private File mFile;

    public ModActIntentCamera(String name, ModuleDependency... dependencys) {
        super(name, dependencys);
        setUnacceptedResultBehavior(UnacceptedResultBehavior.RETURN_UNACCEPTEDRESULT);
    }

    public ModActIntentCamera() {
        this(ID_MOD_INTENT_CAMERA);
    }

    @Override
    protected ListenableFuture<File> getResultInternal(Intent intent) {
        SettableFuture<File> tmp = SettableFuture.create();
        // A camera app can report success without writing the file, so existence decides the
        // outcome. This relies on requestCameraImage having set mFile first.
        if (mFile.exists()) {
            Log.d(getClass(), "image is there: " + mFile.getAbsolutePath());
            tmp.set(mFile);
            return tmp;
        }
        tmp.setException(new RuntimeException("result was ok but camera has not delivered an image"));
        return tmp;
    }

    public ListenableFuture<File> requestCameraImage() {
        if (mFile == null) {
            // Built once and reused, e.g. package "com.example.app" gives
            // "com.example.app_tmp.jpg" in the external storage root.
            mFile = new File(Environment.getExternalStorageDirectory(), getContext().getPackageName() + "_tmp.jpg");
        }

        try {
            // Removes a stale image so the existence check cannot return an earlier capture.
            UtilFile.delete(mFile);


            final Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFile));
            final FutureIntent<File> futureIntent = createFutureIntent();
            // The request code ties the activity result back to this FutureIntent's future.
            getContext().startActivityForResult(intent, futureIntent.getRequestCode());
            return futureIntent.getFuture();
        } catch (ActivityNotFoundException e) {
            // A missing camera app becomes a failed future rather than a thrown exception.
            SettableFuture<File> error = SettableFuture.create();
            error.setException(e);
            return error;
        }
    }

}
