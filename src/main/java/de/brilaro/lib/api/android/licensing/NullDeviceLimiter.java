package de.brilaro.lib.api.android.licensing;

/**
 * 
 * A simple null implementation of the DeviceLimiter interface, which
 * does not limit access at all.
 * 
 */
public class NullDeviceLimiter implements DeviceLimiter {

    @Override
    public int isDeviceAllowed(String userId) {
        // Every user id gets the same answer, so a policy fed this result never sees a rejection.
        return Policy.LICENSED;
    }

}
