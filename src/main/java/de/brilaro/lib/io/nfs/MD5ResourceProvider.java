/*
 * Supplies MD5 MessageDigest instances to the ConcurrentResourceProvider pool, which gets each one
 * through createResource.
 */
package de.brilaro.lib.io.nfs;

import de.brilaro.lib.concurrent.ConcurrentResourceProvider;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A pool of MD5 digests.
 */
public class MD5ResourceProvider extends ConcurrentResourceProvider<MessageDigest> {

    public MD5ResourceProvider(int concurrentResources) {
        super(concurrentResources);
    }

    @Override
    protected MessageDigest createResource() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Turns the checked exception into an unchecked one, so a missing MD5 algorithm fails
            // when a resource is created.
            throw new RuntimeException(e);
        }
    }
}
