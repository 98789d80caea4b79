package de.brilaro.vfs;

import java.util.List;

/**
 * The navigation of a file system, in terms of the node type T (a {@link VFSURI} or a
 * {@link VirtualDataObject}).
 */
public interface NavigationTree<T> {

    T getRoot() throws Exception;

    /**
     * @return the parent of the node, null for the root
     */
    T getParent(T node) throws Exception;

    List<T> getChildren(T node) throws Exception;

    boolean isContainer(T node) throws Exception;

    /**
     * Answers the same question as getChild(node, id) != null without needing the child.
     */
    boolean hasChild(T node, String id) throws Exception;

    /**
     * @return the child with the given id, null if there is none
     */
    T getChild(T node, String id) throws Exception;
}
