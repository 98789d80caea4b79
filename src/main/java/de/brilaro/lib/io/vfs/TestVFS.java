/*
 * Tests the filesystem and media-store virtual file systems. They list roots and children, check
 * that each child names its lister as parent, that URI listings match object listings in order,
 * and that wrapping a URI gives an equal object. One test runs the shared check from five threads
 * on one instance.
 */
package de.brilaro.lib.io.vfs;

import de.brilaro.lib.collections.CloseableList;
import de.brilaro.lib.io.vfs.impl.VFS_Filesystem;
import de.brilaro.lib.io.vfs.impl.VFS_MediaStoreImages;
import de.brilaro.lib.test.SimpleUnitTest;
import de.brilaro.lib.test.Test;

import java.io.IOException;
import java.util.Iterator;

public class TestVFS extends SimpleUnitTest
{

    @Override
    public void beforeTest() throws Throwable
    {
    }

    @Override
    public void afterTest() throws Throwable
    {

    }

    @Test
    public void test_vfs_fileroot() throws IOException
    {
        VFS_Filesystem vfs = new VFS_Filesystem();

        // Takes the first root, so get(0) throws if the file system reports no roots.
        VirtualDataObject vdo = vfs.getRoots().get(0);
        out(vdo);

        CloseableList<VirtualDataObject> rootChilds = vdo.getChildren();
        assertTrue(rootChilds.size() > 0);
        for (VirtualDataObject v : rootChilds)
        {
            // The parent must be equal to the object that listed it, which depends on the
            // implementation's equals.
            assertEqual(vdo, v.getParent());
            out(v);
        }
        rootChilds.close();

    }

    @Test
    public void test_vfs_filemnt() throws IOException
    {
        VFS_Filesystem vfs = new VFS_Filesystem();
        // Wraps a fixed mount path, so the test needs that directory to exist and hold at least
        // one entry.
        VirtualDataObject vdo = vfs.wrap(new VFSURI(3, "/mnt/sdcard/"));
        out(vdo);

        CloseableList<VirtualDataObject> childs = vdo.getChildren();
        assertTrue(childs.size() > 0);
        for (VirtualDataObject v : childs)
        {
            assertEqual(vdo, v.getParent());
            out(v);
        }
        
        childs.close();

    }
    
    @Test
    public void test_vfs_ms() throws Exception{
        VFS_MediaStoreImages vfs = new VFS_MediaStoreImages(getTestSuite().getAndroidContext());
        genericVFSTest(vfs);
    }
    
    @Test
    public void test_vfs_fs() throws Exception{
        VFS_Filesystem vfs = new VFS_Filesystem();
        genericVFSTest(vfs);
    }
    
    /**
     * Five threads share one VFS instance to exercise concurrent use; an assertion failing inside
     * a thread is rethrown once all threads have been joined.
     */
    @Test
    public void test_multithread() throws Exception{
        final VFS_MediaStoreImages vfs  = new VFS_MediaStoreImages(getTestSuite().getAndroidContext());
        Thread[] threads = new Thread[5];
        // A one-element array lets the anonymous threads hand back a failure; only one is kept,
        // and a later failure overwrites an earlier one.
        final Throwable[] failure = new Throwable[1];
        for (int i = 0; i < threads.length; i++)
        {
            threads[i] = new Thread("threadno."+i)
            {
                @Override
                public void run()
                {
                    try
                    {
                        genericVFSTest(vfs);
                    }
                    catch (Throwable t)
                    {
                        failure[0] = t;
                    }
                }
            };
        }
        
        for (int i = 0; i < threads.length; i++)
        {
            threads[i].start();
        }
        
        for (int i = 0; i < threads.length; i++)
        {
            // Waiting for all threads before the check ensures every run has finished and its
            // failure is visible.
            threads[i].join();
        }
        // Errors such as assertion failures and Exceptions are rethrown unchanged; any other
        // Throwable is wrapped in an Exception.
        if (failure[0] instanceof Error) throw (Error) failure[0];
        if (failure[0] instanceof Exception) throw (Exception) failure[0];
        if (failure[0] != null) throw new Exception(failure[0]);
    }
    
    /**
     * Walks root URIs and root objects in step, then compares each root's children the same way,
     * one level deep.
     */
    private void genericVFSTest(VirtualFileSystem vfs){
        Iterator<VirtualDataObject> rootVDOs = vfs.getRoots().iterator();
        assertTrue(vfs.getRoots().size()>0);
        Iterator<VFSURI> rootURIs =  vfs.getURIRoots().iterator();
        // Equal counts are required because the loop below advances both iterators together.
        assertEqual(vfs.getURIRoots().size(),vfs.getRoots().size());
        while (rootURIs.hasNext()){
            VFSURI uri = rootURIs.next();
            VirtualDataObject vdo = rootVDOs.next();
            assertEqual(vdo.getURI(),uri);
            VirtualDataObject vdo2 = vfs.wrap(uri);
            assertEqual(vdo, vdo2);
            
            Iterator<VFSURI> childsURI = vfs.getURIChildren(uri).iterator();
            // Children are paired by position, so both listings must come back in the same order;
            // a shorter object listing makes next throw.
            Iterator<VirtualDataObject> childsVDO = vdo.getChildren().iterator();
            out(vdo);
            while(childsURI.hasNext()){
                VFSURI curi = childsURI.next();
                VirtualDataObject cvdo = childsVDO.next();
                assertEqual(cvdo.getURI(),curi);
                VirtualDataObject cvdo2 = vfs.wrap(curi);
                assertEqual(cvdo, cvdo2);
                out("->",cvdo);
            }
        }
    }

}
