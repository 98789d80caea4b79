package de.brilaro.lib.api.android.licensing;

/**
 * Simple interface allowing application to limit the number of devices
 * that are using particular user credentials to access application.
 * 
 */
public interface DeviceLimiter {
    
    /**
     * The policy should decide based on the result of
     * {@link #isDeviceAllowed(String)}, how to handle access control. 
     * 
     * @param userId the input to be checked with the device limiter.
     */
    public int isDeviceAllowed(String userId);
}
