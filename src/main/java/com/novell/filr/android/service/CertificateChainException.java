package com.novell.filr.android.service;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * CertificateChainException
 * 
 * Extend the default CertificateException to include the certificate
 * chain that raised it.
 */
public class CertificateChainException extends CertificateException {

	private X509Certificate[]	certificates;

	/**
	 * Keeps the chain that failed validation so a caller can inspect it. The array is stored as
	 * passed, not copied.
	 */
	public CertificateChainException(Exception cause, X509Certificate[] certificates) {
		super(cause);
		
		this.certificates = certificates;
	}
	
	/**
	 * @return certificates the list of certificates in the trust chain.
	 */
	public X509Certificate[] getCertificates() {
		return (this.certificates);
	}

}
