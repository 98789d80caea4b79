/*
 * Lists every file and directory below the primary external storage root, depth-first with each
 * directory before its contents, and keeps the result for getFiles. The result is null when
 * storage is not mounted, and the root itself is not included.
 */
package de.brilaro.android.core.info;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class InfoExternalFileList extends Info {

    private List<File> mFiles;

    public InfoExternalFileList() {
        super(5);
    }

    private List<File> listFiles() {
        String externalStorageState = Environment.getExternalStorageState();
        ArrayList<File> out = null;
        if (externalStorageState.equals(Environment.MEDIA_MOUNTED)) {
            out = new ArrayList<File>();
            // listFiles can return null when the root cannot be listed, so that case is skipped.
            File[] roots = Environment.getExternalStorageDirectory().listFiles();
            if (roots != null) {
                for (File f : roots) {
                    listRecursive(f, out);
                }
            }
        }
        return out;
    }

    private void listRecursive(File start, ArrayList<File> out) {
        // Only entries named .nomedia are left out; a directory with that name is still descended
        // into.
        if (!start.getName().equals(".nomedia")) {
            out.add(start);
        }
        if (start.isDirectory()) {
            File[] files = start.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    listRecursive(files[i], out);
                }
            }
        }
    }

    @Override
    protected void gatherInformation(StatusListener listener) {
        mFiles = listFiles();
        listener.onDone();
    }

    public List<File> getFiles() {
        return mFiles;
    }

    @Override
    public Object getSuccesValue(Item item) {
        // The file list never affects the answer; every item gives false.
        return false;
    }

}
