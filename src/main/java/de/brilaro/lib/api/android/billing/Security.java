package de.brilaro.lib.api.android.billing;

import android.util.Base64;

import de.brilaro.lib.utils.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Verifies that purchase data comes from the billing service: it must carry a signature made with
 * the private key that belongs to the application's public key. Without a public key nothing is
 * verified.
 */
public class Security {
	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	/**
	 * Null until updatePublicKey succeeds; until then verify rejects all data. Read and written
	 * only under the class lock.
	 */
	private static PublicKey sPublicKey;

	/**
	 * Updates the public key used to verify signatures
	 * @param base64PublicKey the X.509 encoded RSA public key in base64
	 */
	public static synchronized void updatePublicKey(String base64PublicKey) {
		try {
			byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
			sPublicKey = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (Exception e) {
			// Any decoding or key error throws here, and the previously set key stays in place.
			throw new IllegalArgumentException("invalid public key", e);
		}
	}

	/**
	 * @param signedData the data as the billing service signed it
	 * @param signature the base64 encoded signature of the data
	 * @return true, if the signature belongs to the data and the public key
	 */
	public static synchronized boolean verify(String signedData, String signature) {
		// A missing key, data or signature means "not verified", never an exception.
		if (sPublicKey == null || signedData == null || signature == null) {
			return false;
		}
		try {
			Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
			sig.initVerify(sPublicKey);
			// The signature covers the UTF-8 bytes of the string exactly as received, so the data
			// must not be reformatted before verification.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(Security.class, e, "signature verification failed");
			return false;
		}
	}
}
