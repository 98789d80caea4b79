/*
 * Builds two listings of the device's image folders for comparison. One VirtualImageFileProvider
 * has ignore rules for default files, default folders and the app's own folder, plus a virtual
 * "other" directory rule. The other provider has no rules at all. gatherInformation runs both
 * searches synchronously on the caller's thread, stores the resulting directory lists and then
 * calls onDone. The getters return null until that has happened.
 */
package de.brilaro.lib.info;

import android.app.Application;
import android.content.Context;

import de.brilaro.lib.app.WDYApplication;
import de.brilaro.lib.utils.thumbnails.vfs.IVirtualImageFileProvider;
import de.brilaro.lib.utils.thumbnails.vfs.IgnoreDefaultFiles;
import de.brilaro.lib.utils.thumbnails.vfs.IgnoreDefaultFolders;
import de.brilaro.lib.utils.thumbnails.vfs.IgnoreWDYAppFolder;
import de.brilaro.lib.utils.thumbnails.vfs.VirtualImageFileProvider;
import de.brilaro.lib.utils.thumbnails.vfs.VirtualOthersFolder;

import java.util.List;

public class InfoVirtualImageProvider extends Info
{
    private List<VirtualImageFileProvider.VirtualDirectory> mFiltered;
    private List<VirtualImageFileProvider.VirtualDirectory> mUnfiltered;
    private Application mApplication;

    public InfoVirtualImageProvider(Context context)
    {
        super(11);
        mApplication= (Application) context.getApplicationContext();
    }

    @Override protected void gatherInformation(StatusListener statusListener)
    {
        IVirtualImageFileProvider vfsFiltered =new VirtualImageFileProvider(mApplication);
        vfsFiltered.addVIFIgnoreRuleForFiles(new IgnoreDefaultFiles());
        vfsFiltered.addVIFIgnoreRuleForFolder(new IgnoreDefaultFolders());
        // The stored application is cast to WDYApplication here, so the app's Application class
        // must be WDYApplication or a subclass, or a ClassCastException is thrown.
        vfsFiltered.addVIFIgnoreRuleForFolder(new IgnoreWDYAppFolder(((WDYApplication) mApplication)));
        vfsFiltered.addVIFDirectoryRule(new VirtualOthersFolder("other"));
        vfsFiltered.search();
        mFiltered=vfsFiltered.getDirectories();

        IVirtualImageFileProvider vfsUnfiltered =new VirtualImageFileProvider(mApplication);
        // With no rules added, this listing is the baseline against which the filtered one can be
        // compared.
        vfsUnfiltered.search();
        mUnfiltered=vfsUnfiltered.getDirectories();

        statusListener.onDone();
    }


    public List<VirtualImageFileProvider.VirtualDirectory> getFiltered()
    {
        return mFiltered;
    }

    public List<VirtualImageFileProvider.VirtualDirectory> getUnfiltered()
    {
        return mUnfiltered;
    }
}
