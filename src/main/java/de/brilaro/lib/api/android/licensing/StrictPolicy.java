package de.brilaro.lib.api.android.licensing;

/**
 * Strict policy. Access is only allowed if the last response received from
 * the licensing service was {@link Policy#LICENSED}.
 *
 */
public class StrictPolicy implements Policy {
	/**
	 * Holds whatever code the last server response carried; it is never checked against the known
	 * constants.
	 */
	private int mLastResponse;

	/**
	 * Starts at RETRY so that allowAccess is false until a LICENSED response has been processed.
	 */
	public StrictPolicy() {
		// Set default values
		mLastResponse = Policy.RETRY;
	}

	/**
	 * Process a new response from the license server by remembering it for
	 * the next access decision.
	 * 
	 * @param response
	 *            the result from validating the server response
	 * @param rawData
	 *            the raw server response data
	 */
	@Override
	public void processServerResponse(int response, ResponseData rawData) {
		// Overwrites the previous response, so a single NOT_LICENSED or RETRY revokes access
		// granted earlier.
		mLastResponse = response;
	}

	/**
	 * Allows access only if the last response was LICENSED.
	 */
	@Override
	public boolean allowAccess() {
		return (mLastResponse == Policy.LICENSED);
	}

}
