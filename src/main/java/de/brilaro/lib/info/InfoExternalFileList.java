package de.brilaro.lib.info;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Lists all files and directories of external storage, except files named .nomedia.
 *
 */
public class InfoExternalFileList extends Info {
	/**
	 * Null when external storage was not mounted at gathering time.
	 */
	private List<File> mFiles;
	
	public InfoExternalFileList() {
		super(5);
	}
	
	/** Ermittelt alle Dateien und Verzeichnisse auf dem externen Speicher.
	 * Dateien mit dem Namen .nomedia werden NICHT mit aufgenommen.
	 * 
	 * @return Liste der Dateien, oder null wenn der externe Speicher nicht eingebunden ist
	 */
    private List<File> listFiles() {
    	ArrayList<File> files = null;
    	
    	final String state = Environment.getExternalStorageState();
    	// Any state other than mounted, including read-only, gives null and not an empty list.
    	if (state.equals(Environment.MEDIA_MOUNTED)) {
    		files = new ArrayList<>();
    		File[] paths = Environment.getExternalStorageDirectory().listFiles();
    		if (paths != null) {
    			for (File f : paths) {
    				listRecursive(f, files);
    			}
    		}
    	}
    	
    	return files;
    }
    
    private void listRecursive(File f, ArrayList<File> files) {
    		// Only the .nomedia entry itself is skipped; a directory is always searched.
    		if (!f.getName().equals(".nomedia")) {
    			files.add(f);
    		}
    		
    		if (f.isDirectory()) {
    			// listFiles returns null on an I/O error or missing permission, so that subtree is
    			// skipped.
    			File[] children = f.listFiles();
    			if (children != null) {
    				for (int i = 0; i < children.length; i++) {
    					listRecursive(children[i], files);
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
}
