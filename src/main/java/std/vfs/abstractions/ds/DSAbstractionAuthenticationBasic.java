package std.vfs.abstractions.ds;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import std.Result;
import std.datasource.DSErr;

/**
 * A DataSource supports this, if it needs to gather some basic information
 * to create an authentication token first.
 */
public interface DSAbstractionAuthenticationBasic {

    /**
     * uses the given dto to hand out credentials to the implementation
     */
    Result<AuthParameters, DSErr> authenticate(AuthParameters authParameters);

    /**
     * The unsorted or sorted bag of strings, which may be persistent or transient
     */
    class AuthParameters implements Iterable<String> {

        /**
         * Can happen for both basic and token-based authentication
         */
        public static final String KEY_LOGIN = "login";


        /**
         * Can happen for both basic and token-based authentication
         */
        public static final String KEY_PASSWORD = "password";


        /**
         * Can happen for token-based authentication or if the password is a refresh token
         */
        public static final String KEY_REFRESH_TOKEN = "refreshToken";


        /**
         * Sorted map by coding semantics
         */
        private final Map<String,String> mMap;

        private AuthParameters(final Map<String, String> map) {
            mMap = map;
        }

        /**
         * Keys are kept in a TreeMap, so iteration yields them in natural string order, not
         * insertion order.
         */
        public AuthParameters() {
            this(new TreeMap<String, String>());
        }

        /**
         * Null keys are rejected up front; an absent key returns null.
         */
        public String get(final String key) {
            if (key == null) {
                throw new IllegalArgumentException();
            }
            return mMap.get(key);
        }
        /**
         * Neither key nor value may be null; putting an existing key replaces its value.
         */
        public void put(final String key, final String value) {
            if (key == null || value == null) {
                throw new IllegalArgumentException();
            }
            mMap.put(key, value);
        }

        /**
         * Iterates only the key names; read values through get.
         */
        @Override
        public Iterator<String> iterator() {
            return mMap.keySet().iterator();
        }
    }
}
