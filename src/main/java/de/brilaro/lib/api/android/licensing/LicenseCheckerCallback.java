package de.brilaro.lib.api.android.licensing;

/**
 * Callback interface used for license verification.
 * 
 * 
 */
public interface LicenseCheckerCallback {

	/**
	 * Called when the application requests permission from the license service.
	 * 
	 * @param reason
	 *            the reason the application is allowed.
	 */
	public void allow(int reason);

	/**
	 * Called when the application no longer should be allowed to use features
	 * from the license service.
	 * 
	 * @param reason
	 *            the reason the application is not allowed.
	 */
	public void dontAllow(int reason);

	/**
	 * Called when an error has occurred during the process of license
	 * validation.
	 * 
	 * @param errorCode
	 *            the error that occurred
	 */
	public void applicationError(int errorCode);

	/**
	 * The checker indicates that the provided public key was invalid.
	 */
	public static int ERROR_INVALID_PUBLIC_KEY = 0x5;

	/**
	 * The checker has not been able to communicate with the market service /
	 * the android licensing api was not available.
	 */
	public static int ERROR_MISSING_PERMISSION = 0x6;

	/**
	 * The checker indicates that the package name does not match what was
	 * expected. In this case no request was even sent.
	 */
	public static int ERROR_INVALID_PACKAGE_NAME = 0x1;

	/**
	 * The checker indicates that the response from the device did not match the
	 * specific request for the device. In this case we responded correctly but
	 * we received an impostor response.
	 */
	public static int ERROR_NON_MATCHING_UID = 0x2;

	/**
	 * The checker indicates that the application does not pass the validation
	 * criteria defined at the market service.
	 */
	public static int ERROR_NOT_MARKET_MANAGED = 0x3;

	/**
	 * The checker indicates that it is already checking a license.
	 * 
	 * If the caller checks the license again immediately, they will get this
	 * code.
	 */
	public static int ERROR_CHECK_IN_PROGRESS = 0x4;
}
