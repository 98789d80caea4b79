package de.brilaro.lib.mbus;

/**
 * A message sent over an {@link MBus}.
 */
public class MBusMessage {
}
