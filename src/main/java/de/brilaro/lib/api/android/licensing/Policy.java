package de.brilaro.lib.api.android.licensing;

/**
 * Policy implementations decide whether access should be allowed or
 * disallowed.  As such, they determine whether a license is valid.
 * 
 * Policies range from the very relaxed (allow everything) or a very 
 * restrictive (no access is allowed to the protected resources). See 
 * StrictPolicy for a strict policy.  
 * 
 */
public interface Policy {

	/**
	 * Provide results from contact with the license server. Retry indicates
	 * that we did not reach the server for some reason. The other response
	 * codes are self-explanatory.
	 * 
	 * @param response
	 *            the result from validating the server response
	 * @param rawData
	 *            the raw server response data, if available
	 */
	public void processServerResponse(int response, ResponseData rawData);

	/**
	 * Check if the user should be allowed access to the application.
	 */
	public boolean allowAccess();

	/**
	 * Server response codes.
	 */
	/**
	 * Allows access.
	 */
	public final static int LICENSED = 0x0100;
	/**
	 * Does not allow access.
	 */
	public final static int NOT_LICENSED = 0x0231;
	/**
	 * The server could not be reached; the check should be retried.
	 */
	public final static int RETRY = 0x0123;
}
