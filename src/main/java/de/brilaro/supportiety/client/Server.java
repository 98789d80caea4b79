package de.brilaro.supportiety.client;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A support server, given by its base URL; the request paths are appended to it, so it ends with
 * a slash.
 */
public class Server {
    /**
     * The setting (a system property) holding the base URL of the maker's support server.
     */
    public static final String SETTING_URL = "supportiety.url";

    private final URL url;

    public Server(URL url) {
        this.url = url;
    }

    public URL getUrl() {
        return url;
    }

    /**
     * The maker's support server, at the address of the setting {@link #SETTING_URL}
     * (http://localhost/ when it is not set).
     */
    public static Server getWDYHost() {
        try {
            // The property is read at each call, so a later change takes effect; a value without a
            // trailing slash is used as it stands.
            return new Server(new URL(System.getProperty(SETTING_URL, "http://localhost/")));
        } catch (MalformedURLException e) {
            // A malformed setting is reported unchecked, with the MalformedURLException as cause.
            throw new IllegalArgumentException(e);
        }
    }
}
