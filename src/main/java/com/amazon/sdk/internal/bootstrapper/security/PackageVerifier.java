package com.amazon.sdk.internal.bootstrapper.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.security.PublicKey;
import java.util.Arrays;
import java.util.Set;

import javax.security.cert.CertificateException;
import javax.security.cert.CertificateExpiredException;
import javax.security.cert.CertificateNotYetValidException;
import javax.security.cert.X509Certificate;

/**
 * Verifies the authenticity of a package using certificates of that package.
 */
public class PackageVerifier {
    
    /**
     * The tag to use when logging warnings and errors.
     */
    private static final String LOGGER_TAG = "PackageVerifier";
    
    /**
     * The application's context.
     */
    private final Context m_context;
    
    /**
     * The application's package manager
     */
    private final PackageManager m_packageManager;
    
    /**
     * The public key manager.
     */
    private final AmazonPublicKeyManager m_publicKeyManager;

    /**
     * Create a new instance with the context.
     * @param context the android service context.
     * @return an instance of this class
     */
    public static PackageVerifier newInstance(Context context) {
        AmazonPublicKeyManager publicKeyManager = AmazonPublicKeyManager.newInstance();
        return new PackageVerifier(context, publicKeyManager);
    }
    
    /**
     * The constructor required for instantiation.
     * @param context the application's context
     * @param publicKeyManager the public key manager.
     */
    PackageVerifier(Context context, AmazonPublicKeyManager publicKeyManager) {
        this.m_context = context;
        this.m_packageManager = context.getPackageManager();
        this.m_publicKeyManager = publicKeyManager;
    }

    /**
     * Verifies the authenticity of a package installed on the device.
     * @param packageName the name of the package
     * @return true if any of the package's signing certificates is trusted
     */
    public boolean verifyPackageIsTrusted(String packageName) {
        
        // we'll allow the delivery apk to trust itself
        if ("com.amazon.sdk.delivery".equals(m_context.getPackageName()) && m_context.getPackageName().equals(packageName)) {
            // The delivery package skips signature checks only when it is verifying its own
            // package name.
            return true;
        }
        
        try {
            Set<PublicKey> keys = m_publicKeyManager.getTrustedKeys();
            // Throws NameNotFoundException for uninstalled packages, which is logged and yields
            // false.
            PackageInfo packageInfo = m_packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            // One trusted certificate is enough; the first match returns true.
            for (Signature signature : signatures) {
                if (signature == null) {
                    continue;
                }
                // createCert may return null on a parse failure.
                X509Certificate x509Certificate = createCert(signature.toByteArray());
                if (isCertTrusted(x509Certificate, keys)) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(LOGGER_TAG, "package not found: " + packageName, e);
        } catch (AmazonSupportSecurityException e) {
        	// Failure to build the trusted key set means nothing can be trusted, so the result is
        	// false.
        	Log.e(LOGGER_TAG, "Unable to instantiate a trusted amazon public key", e);
		}
        return false;
    }
    
    /**
     * Determines whether the certificate is trusted. 
     * <p>
     * The certificate is trusted if the certificate validity is correct (is not expired), and 
     * if its public key is in the set of provided trusted keys and verifies the certificate.
     * 
     * @param cert the cert whose trustworthiness will be checked.
     * @param keys a set of keys that identify trusted certs
     * @return true if and only if validity check pass and the public key is in the set of trusted keys.
     */
    boolean isCertTrusted(X509Certificate cert, Set<PublicKey> keys) {

        try {
            // Validity is checked against the current device clock.
            cert.checkValidity();
        } catch (CertificateExpiredException e) {
            Log.d(LOGGER_TAG, "expired certificate found: " + cert.toString());
            return false;
        } catch (CertificateNotYetValidException e) {
            Log.d(LOGGER_TAG, "certificate not yet valid: " + cert.toString());
            return false;
        }
        
        PublicKey certPublicKey = cert.getPublicKey();
        for (PublicKey trustedKey : keys) {
            // Only a trusted key whose encoding matches the certificate's own key is tried.
            if (!Arrays.equals(trustedKey.getEncoded(), certPublicKey.getEncoded())) {
                continue;
            }
            try {
                // Any verification failure is swallowed and the next key is tried.
                cert.verify(trustedKey, "BC");
                Log.d(LOGGER_TAG, "trusted certificate found.");
                return true;
            } catch (Exception e) {
                // verification failed, try the next trusted key
            }
        }

        Log.d(LOGGER_TAG, "no trusted certificates found for this cert: " + cert.toString());
        return false;

    }
    
    /**
     * Convenience helper which creates and X509Certificate from an encoded array of bytes.
     * @param encodedBytes the bytes from an encoded signature of a package.
     * @return the certificate or null if an exception occurred.
     */
    private X509Certificate createCert(byte[] encodedBytes) {
        try {
            // Uses the older javax.security.cert X509Certificate, not java.security.cert.
            return X509Certificate.getInstance(encodedBytes);
        } catch (CertificateException e) {
            Log.w(LOGGER_TAG, "Unable to process certificate", e);
            return null;
        }
    }

}
