package de.brilaro.lib.mbus;

/**
 * Receives the messages of an {@link MBus}.
 */
public interface MBusEventObserver {

    /**
     * @return true if the message was handled
     */
    boolean onMessageReceived(MBus mbus, MBusMessage message);
}
