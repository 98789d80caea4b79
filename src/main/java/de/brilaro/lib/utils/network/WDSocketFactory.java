/*
 * Installs this class as the JVM-wide socket implementation factory; an IOException from
 * Socket.setSocketImplFactory, such as when a factory is already set, is only printed.
 */
package de.brilaro.lib.utils.network;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketImpl;
import java.net.SocketImplFactory;

public class WDSocketFactory implements SocketImplFactory {

	public static void initWD() {
		try {
			Socket.setSocketImplFactory(new WDSocketFactory());
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public SocketImpl createSocketImpl() {
		return null;
	}
}
