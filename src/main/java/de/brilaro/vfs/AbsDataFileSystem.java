/*
 * Base for file systems whose structure is a NavigationTree over VFSURI, supplied by the subclass
 * through createNavigationURI, and whose objects come from wrap. From that tree,
 * createNavigationVDO derives a tree over VirtualDataObject. Each of its calls takes the object's
 * URI, asks the URI tree and wraps the answer. Both trees are created lazily under the lock on
 * this and then reused.
 */
package de.brilaro.vfs;

import de.brilaro.core.collections.LazyImmutableAdapterList;
import de.brilaro.core.collections.ListAdapter;
import de.brilaro.lib.io.vfs.FileSystemException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supports the navigation operations:<br>
 * <li><code>getNavigationByURI()</code> is implemented by the
 * implementor
 * <li><code>getNavigationByVDO</code> is implemented to be based on the
 * navigation by URI.
 */
public abstract class AbsDataFileSystem implements VirtualFileSystem {
    private NavigationTree<VFSURI> navURI;
    private NavigationTree<VirtualDataObject> navVDO;
    protected Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public abstract void destroy() throws Exception;

    /*
     * (non-Javadoc)
     * @see de.brilaro.vfs.VirtualFileSystem#getRoot()
     */
    @Override
    public VirtualDataObject getRoot() throws FileSystemException {
        // A FileSystemException from navigation or wrap passes through unchanged; any other
        // exception is wrapped in one.
        try {
            return wrap(getNavigationByURI().getRoot());
        } catch (FileSystemException e) {
            throw e;
        } catch (Exception e) {
            throw new FileSystemException(e);
        }
    }

    protected Logger getLogger() {
        return logger;
    }

    /**
     * Called under the lock on this when getNavigationByURI finds no tree yet; returning null
     * makes the next call try again.
     */
    protected abstract NavigationTree<VFSURI> createNavigationURI();

    public NavigationTree<VFSURI> getNavigationByURI() {
        if (navURI == null) {
            synchronized (this) {
                // The second check under the lock keeps two threads that both saw null from
                // creating two trees, while the first check skips the lock once a tree exists;
                // navVDO creation uses the same lock.
                if (navURI == null) {
                    navURI = createNavigationURI();
                }
            }
        }
        return navURI;
    }

    public NavigationTree<VirtualDataObject> getNavigationByVDO() {
        if (navVDO == null) {
            synchronized (this) {
                if (navVDO == null) {
                    navVDO = createNavigationVDO();
                }
            }
        }
        return navVDO;
    }

    /**
     * Holds no state of its own: every method asks the URI tree again on each call, so results
     * follow whatever that tree answers at that moment.
     */
    protected NavigationTree<VirtualDataObject> createNavigationVDO() {
        return new NavigationTree<VirtualDataObject>() {

            @Override
            public boolean hasChild(VirtualDataObject data, String id) throws Exception {
                return getNavigationByURI().hasChild(data.getURI(), id);
            }

            @Override
            public VirtualDataObject getRoot() throws Exception {
                // ask uri navigation
                VFSURI rootURI = getNavigationByURI().getRoot();
                // if a root is not provided, the implementation cannot satisfy
                // our requirements
                if (rootURI == null) {
                    throw new FileSystemException(
                            "navigationByUri.getRoot is not allowed to return null");
                }
                return wrap(rootURI);
            }

            @Override
            public VirtualDataObject getParent(VirtualDataObject data) throws Exception {
                // A null parent URI, as for a root, is passed to wrap unchanged, so the subclass's
                // wrap decides what callers get for a root's parent.
                VFSURI parentURI = getNavigationByURI().getParent(data.getURI());
                return wrap(parentURI);
            }

            @Override
            public List<VirtualDataObject> getChildren(VirtualDataObject data) throws Exception {

                final List<VFSURI> uris = getNavigationByURI().getChildren(data.getURI());
                if (uris == null) {
                    throw new FileSystemException("navigationByUri.getChildren is not allowed to return null");
                }

                // Objects are not created up front: get(idx) wraps the URI at that index when it
                // is asked for, and the count is the URI list's size.
                return new LazyImmutableAdapterList<VirtualDataObject>(new ListAdapter<VirtualDataObject>() {

                    @Override
                    public void close() {

                    }

                    @Override
                    public VirtualDataObject get(int idx) {
                        return wrap(uris.get(idx));
                    }

                    @Override
                    public int getCount() {
                        return uris.size();
                    }
                });
            }

            @Override
            public boolean isContainer(VirtualDataObject data) throws Exception {
                return getNavigationByURI().isContainer(data.getURI());
            }

            @Override
            public VirtualDataObject getChild(VirtualDataObject data, String id) throws Exception,
                    FileSystemException {
                // Both a missing URI and an EntityNotFoundException from wrap count as no child,
                // so a URI the tree lists but wrap cannot resolve is treated as absent; other
                // exceptions propagate.
                VFSURI uri = getNavigationByURI().getChild(data.getURI(), id);
                if (uri == null) {
                    return null;
                }
                try {
                    return wrap(uri);
                } catch (EntityNotFoundException e) {
                    return null;
                }
            }
        };
    }

    /*
     * (non-Javadoc)
     * @see de.brilaro.vfs.VirtualFileSystem#getUID()
     */
    @Override
    public abstract String getUID();

    /*
     * (non-Javadoc)
     * @see de.brilaro.vfs.VirtualFileSystem#hasAbstraction(java.lang.Class)
     */
    @Override
    public <E> boolean hasAbstraction(Class<E> clazz) {
        // The file system itself offers no abstractions, and getAbstraction answers null instead
        // of throwing UnkownAbstractionException.
        return false;
    }

    /*
     * (non-Javadoc)
     * @see de.brilaro.vfs.VirtualFileSystem#getAbstraction(java.lang.Class)
     */
    @Override
    public <E> E getAbstraction(Class<E> clazz) throws UnkownAbstractionException,
            FileSystemException {
        return null;
    }

    /**
     * Called with URIs taken from the URI tree; getChild relies on EntityNotFoundException to
     * signal a URI that has no object.
     */
    @Override
    public abstract VirtualDataObject wrap(VFSURI uri)
            throws FileSystemException, EntityNotFoundException;
}
