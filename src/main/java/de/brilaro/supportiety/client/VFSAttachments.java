/*
 * Presents the attachments of one ticket as a VirtualFileSystem. On first use, ensureTree fetches
 * the ticket's flat TicketFile list from supportiety, and fillTree links those entries into
 * VDOAttachment nodes below a synthetic folder named "/". The tree is cached in root until
 * invalidate() clears it; the next getRoot or wrap call then rebuilds it. Folder nodes only create
 * children. File nodes read through downloadAttachment, write through a memory buffer that
 * attachFile uploads on close, and report metadata from their TicketFile.
 */
package de.brilaro.supportiety.client;

import de.brilaro.core.io.ByteArrayOutputStream;
import de.brilaro.supportiety.client.model.TicketFile;
import de.brilaro.lib.io.vfs.FileSystemException;
import de.brilaro.vfs.OperationCreate;
import de.brilaro.vfs.OperationMeta;
import de.brilaro.vfs.OperationStreamRead;
import de.brilaro.vfs.OperationStreamWrite;
import de.brilaro.vfs.UnkownAbstractionException;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.vfs.VirtualFileSystem;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class VFSAttachments implements VirtualFileSystem {

    /**
     * Cached tree; null means it has not been built yet or was dropped by invalidate, and it is
     * the only thing ensureTree checks.
     */
    private VDOAttachment root;
    private final Supportiety supportiety;
    private final String session;
    private final long ticketId;
    private final Server server;
    private String uid;

    public VFSAttachments(Supportiety supportiety, Server server, String session, long ticketId, String uid) {
        this.supportiety = supportiety;
        this.session = session;
        this.ticketId = ticketId;
        this.server = server;
        this.uid = uid;
    }

    /**
     * Invalidates the internal VDO tree to be enforced to bootstrap again.
     */
    public void invalidate() {
        root = null;
    }

    /**
     * Builds into a local variable and assigns root only after fillTree returns, so an exception
     * from getTicketFiles or fillTree leaves root null and the next call starts over.
     */
    private void ensureTree() {
        if (root != null) {
            return;
        }
        List<TicketFile> ticketFiles = supportiety.getTicketFiles(server, session, ticketId);

        // The synthetic root is not taken from the fetched list and has no server path; its URI
        // path "/" is the base from which every top-level candidate URI is built.
        TicketFile dummyRoot = new TicketFile();
        dummyRoot.setFolder(true);
        dummyRoot.setName("/");

        VDOAttachment newRoot = new VDOAttachment(dummyRoot, VFSURI.create(getUID(), "/"));

        fillTree(newRoot, ticketFiles, 0);

        root = newRoot;
    }

    /**
     * Of the entries from index k to the end of the list, those whose server path (else their name,
     * at the root) lies directly in vdoParent become its children, and each folder recurses from
     * i + 1 over the same tail. With entries [folder /A, file /A/b, file /c], the root gets A and c,
     * and A gets b.
     */
    private void fillTree(VDOAttachment vdoParent, List<TicketFile> ticketFiles, int k) {
        for (int i = k; i < ticketFiles.size(); i++) {
            TicketFile childFile = ticketFiles.get(i);
            VDOAttachment vdoChild = new VDOAttachment(childFile, VFSURI.create(getUID(), vdoParent.getURI().getPath(), childFile.getName()));
            // The candidate URI is the parent path plus the entry's name, and it must equal the
            // URI of the entry's own path; an entry with path /A/b passes under A but not under
            // the root, where the candidate is /b.
            if (!vdoChild.getURI().equals(VFSURI.create(getUID(), childFile.getPath() != null ? childFile.getPath() : childFile.getName()))) {
                continue;
            }
            vdoParent.children.add(vdoChild);
            vdoChild.parent = vdoParent;
            if (childFile.isFolder()) {
                // The recursion only scans entries after the folder, so a folder's contents must
                // follow it in the list; an entry listed before its folder, or one whose folder is
                // absent, never enters the tree.
                fillTree(vdoChild, ticketFiles, i + 1);
            }
        }
    }

    /**
     * Returns the root VDO
     */
    @Override
    public VirtualDataObject getRoot() throws FileSystemException {
        // A node returned before invalidate() keeps belonging to the old tree.
        ensureTree();
        return root;
    }

    @Override
    public String getUID() {
        return uid;
    }

    /**
     * Checks that the given {@link de.brilaro.vfs.VFSURI} belongs to this file system ({@link #getUID()}) and
     * bootstraps the VDO tree. Always returns null.
     */
    @Override
    public VirtualDataObject wrap(VFSURI uri) throws FileSystemException {
        if (uri == null) {
            return null;
        }

        if (!uri.getUID().equals(getUID())) {
            throw new FileSystemException("unsupported uri " + uri);
        }
        ensureTree();

        return null;
    }

    @Override
    public void destroy() throws Exception {

    }

    @Override
    public boolean isDestroyed() {
        return false;
    }

    /**
     * Node of the cached tree for both folders and files; parent and children are set only by
     * fillTree and createChild, uri stays fixed, and file is replaced after an upload.
     */
    private class VDOAttachment implements VirtualDataObject, OperationCreate, OperationStreamRead, OperationStreamWrite, OperationMeta {
        private VDOAttachment parent;
        private List<VDOAttachment> children = new ArrayList<>();
        private TicketFile file;
        private final VFSURI uri;

        public VDOAttachment(TicketFile file, VFSURI uri) {
            this.file = file;
            this.uri = uri;
        }

        /**
         * Compares the exact Class object, so asking for any other type answers false; a folder
         * offers only OperationCreate, a file offers read, write and meta but not create.
         */
        @Override
        public <E> boolean hasAbstraction(Class<E> clazz) {
            if (file.isFolder()) {
                if (clazz == OperationCreate.class) {
                    return true;
                } else {
                    return false;
                }
            } else {
                if (clazz == OperationStreamRead.class) {
                    return true;
                } else if (clazz == OperationStreamWrite.class) {
                    return true;
                } else if (clazz == OperationMeta.class) {
                    return true;
                } else {
                    return false;
                }

            }
        }

        @Override
        public <E> E getAbstraction(Class<E> clazz) throws UnkownAbstractionException, FileSystemException {
            if (!hasAbstraction(clazz)) {
                throw new UnkownAbstractionException(this, clazz);
            } else {
                // The unchecked cast holds because hasAbstraction only accepts interfaces this
                // class implements.
                return (E) this;
            }
        }

        @Override
        public VirtualDataObject getChild(String id) throws FileSystemException {
            // A file throws from getChildren instead of returning null; the scan is linear and
            // returns the first child whose TicketFile name equals id.
            for (VirtualDataObject vdo : getChildren()) {
                if (vdo.getId().equals(id)) {
                    return vdo;
                }
            }
            return null;
        }

        @Override
        public List<VirtualDataObject> getChildren() throws FileSystemException {
            if (!isContainer()) {
                throw new FileSystemException("not a container");
            }

            // Hands out the node's own list, so children added later by createChild also appear in
            // a list obtained earlier.
            return (List) children;
        }

        @Override
        public VirtualFileSystem getContext() {
            return VFSAttachments.this;
        }

        @Override
        public String getId() {
            return file.getName();
        }

        @Override
        public VirtualDataObject getParent() throws FileSystemException {
            return parent;
        }

        @Override
        public VFSURI getURI() throws FileSystemException {
            return uri;
        }

        @Override
        public boolean hasChild(String id) throws FileSystemException {
            return getChild(id) != null;
        }

        @Override
        public boolean isContainer() throws FileSystemException {
            return file.isFolder();
        }

        @Override
        public OutputStream writeStream() throws IOException {
            if (isContainer()) {
                throw new FileSystemException("not on a container");
            }
            // Nothing reaches the server while writing; bytes collect in memory and are uploaded
            // only when close() runs, so a stream that is never closed leaves the attachment
            // unchanged.
            return new ByteArrayOutputStream() {
                @Override
                public void close() throws IOException {
                    super.close();
                    // Only the first count bytes of the backing buffer hold written data; the
                    // buffer itself may be larger.
                    ByteArrayInputStream bin = new ByteArrayInputStream(getBackingBuffer(), 0, count);
                    TicketFile file = supportiety.attachFile(server, session, ticketId, getURI().getPath(), bin);
                    // Taking the server's TicketFile makes getBlobSize and getLastModified report
                    // the uploaded attachment.
                    VDOAttachment.this.file = file;
                }
            };
        }

        @Override
        public InputStream readStream() throws IOException {
            if (isContainer()) {
                throw new FileSystemException("not on a container");
            }

            // The attachment is addressed by this node's URI path, which fillTree only accepted
            // when it matched the URI of the entry's own path.
            return supportiety.downloadAttachment(server, session, ticketId, this.getURI().getPath());
        }

        @Override
        public VirtualDataObject createChild(String id, boolean container) throws FileSystemException {
            if (!isContainer()) {
                throw new FileSystemException("only on a container");
            }
            if (container) {
                // A new folder exists only in this local tree until invalidate() reloads it from
                // the server.
                TicketFile file = new TicketFile();
                file.setFolder(true);
                file.setName(id);
                VDOAttachment vdoAttachment = new VDOAttachment(file, VFSURI.create(getUID(), getURI().getPath(), id));
                children.add(vdoAttachment);
                vdoAttachment.parent = this;
                return vdoAttachment;
            } else {
                // A new file exists only locally until its writeStream is closed. There is no
                // check for an existing child with the same id, so a duplicate is appended and
                // getChild keeps returning the first.
                VFSURI uri = VFSURI.create(getUID(), getURI().getPath(), id);
                TicketFile file = new TicketFile();
                file.setFolder(false);
                file.setName(id);
                file.setPath(uri.getPath());
                VDOAttachment vdoAttachment = new VDOAttachment(file, uri);
                children.add(vdoAttachment);
                vdoAttachment.parent = this;
                return vdoAttachment;
            }
        }

        /**
         * return size in bytes
         */
        @Override
        public long getBlobSize() throws FileSystemException {
            return file.getSize();
        }

        @Override
        public long getCreatedAt() {
            // No separate creation time is read; the last-modified value is reported instead.
            return getLastModified();
        }

        @Override
        public long getLastModified() {
            return file.getLastMod();
        }

        @Override
        public void destroy() throws Exception {

        }

        @Override
        public boolean isDestroyed() {
            return false;
        }
    }
}
