/*
 * Validates TLS peers by first asking the platform's default X.509 trust manager. For server
 * chains only, it then falls back to comparing the leaf certificate with the one held in
 * FilrAppState. The default manager is found lazily through TrustManagerFactory and cached in a
 * static field shared by every instance, so all checks reuse it after the first successful lookup.
 * Client checks never consult the stored certificate.
 */
package com.novell.filr.android.service;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import com.novell.filr.android.FilrAppState;

/**
 * Delegates to the platform's default trust manager, additionally accepting a server
 * whose leaf certificate matches the certificate stored in the session state.
 */
class DefaultTrustManager implements X509TrustManager {

    /**
     * Shared by all instances; stays null until a lookup succeeds.
     */
    private static X509TrustManager defaultTrustManager = null;

    /**
     * Returns the first X509TrustManager in the array, or null when none is present.
     */
    private static X509TrustManager findX509TrustManager(TrustManager[] tms) {
        for (TrustManager tm : tms) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager)tm;
            }
        }
        return null;
    }

    private static X509TrustManager loadDefaultTrustManager() {
        try {
            final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            tmf.init((KeyStore)null);
            return findX509TrustManager(tmf.getTrustManagers());
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            // Failure is reported as null so getDefaultTrustManager can turn it into a
            // CertificateException.
            return null;
        }
    }

    public static X509TrustManager getDefaultTrustManager() throws CertificateException {
        X509TrustManager result = defaultTrustManager;
        // A failed lookup leaves the cache null, so the next call tries again.
        if (result == null) {
            result = loadDefaultTrustManager();
            defaultTrustManager = result;
        }
        if (result == null) {
            throw new CertificateException("Unable to get default trust manager");
        }
        return result;
    }

    public static boolean isTrustedCertificate(X509Certificate certificate) {
        X509Certificate trustedCert = FilrAppState.getInstance().getCertificate();
        // False when no certificate is stored; otherwise true only for an equals match with the
        // stored one.
        return trustedCert != null && certificate.equals(trustedCert);
    }

    @Override
    public void checkClientTrusted(X509Certificate certificates[], String authType) throws CertificateException {
        getDefaultTrustManager().checkClientTrusted(certificates, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate certificates[], String authType) throws CertificateChainException {
        try {
            getDefaultTrustManager().checkServerTrusted(certificates, authType);
        } catch (CertificateException e) {
            // If the server's leaf cert is any cert that we've matched up previously, then we'll trust it.
            X509Certificate trustedCert = FilrAppState.getInstance().getCertificate();
            // Accepts only when a chain was given and its first entry equals the stored
            // certificate. If no certificate is stored, the equals test fails and the original
            // error is rethrown inside CertificateChainException together with the chain.
            if (certificates==null || certificates.length<1 || !certificates[0].equals(trustedCert)) {
                throw new CertificateChainException(e, certificates);
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        try {
            return getDefaultTrustManager() != null  ? getDefaultTrustManager().getAcceptedIssuers() : null;
        } catch (CertificateException e) {
            return null;
        }
    }

}
