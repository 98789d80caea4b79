package de.brilaro.lib.mbus;

/**
 * A message bus: it hands {@link MBusMessage}s to its {@link MBusEventObserver}s.
 */
public class MBus {
}
