package de.brilaro.lib.io.vfs;

/**
 * Notified when attributes of a watched object change, even though it may still be equal to its
 * earlier state.
 */
public interface VirtualDataObjectObserver
{

    /**
     * This is called, when the content of observes object is modified.<br>
     * It should be noted, that this event does not necessarily mean that the
     * identifier of this data object has changed. It just means, that some
     * attributes of the object have changed, but not independent of its
     * definition. If you do perform a {@link #equals(Object)} you still may
     * get the value true. But keep in mind, that an internal state of the object
     * has changed. This may lead to memory leaks, because once it is registered
     * as listener, you will receive a call, also when you are going to be
     * destroyed.
     * 
     * @param dataObject
     * 
     */
    public void onContentChanged(VirtualDataObject dataObject);

}
