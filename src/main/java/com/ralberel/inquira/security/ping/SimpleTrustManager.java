/*
 * X509 trust manager used by PingUser's client-certificate setup. With a pinned certificate, the
 * server's first chain certificate must equal it; without one, the check goes to the platform's
 * default trust manager. Client checks do nothing, and no issuers are advertised.
 */
package com.ralberel.inquira.security.ping;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SimpleTrustManager implements X509TrustManager {


	/**
	 * Null means no pin, so server checks fall back to the default trust store.
	 */
	private X509Certificate trustedCertificate = null;
	
	public SimpleTrustManager() {
		trustedCertificate = null;
	}
	
	public SimpleTrustManager(X509Certificate trustedCertificate) {
		this.trustedCertificate = trustedCertificate;
	}
	
	@Override
	public void checkClientTrusted(X509Certificate[] cert, String authType) {
		// NO-OP
	}

	@Override
	public void checkServerTrusted(X509Certificate[] cert, String authType) throws CertificateException {
		if (trustedCertificate != null)
		{
			// Only the leaf certificate at index 0 is compared; equals compares the encoded
			// certificates, so any byte difference fails.
			X509Certificate serverCert = cert[0];
			
			if (!serverCert.equals(trustedCertificate)){
				throw new CertificateException("Server cert does not match trusted certificate!");
			}			
		}
		else
		{
			// No pinned certificate: the platform's default certificate validation
			try {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null key store makes the factory use the JVM's default trust store; its first
				// trust manager makes the decision.
				tmf.init((KeyStore) null);
				((X509TrustManager) tmf.getTrustManagers()[0]).checkServerTrusted(cert, authType);
			} catch (NoSuchAlgorithmException | KeyStoreException e) {
				throw new CertificateException(e);
			}
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		
		// An empty issuer list tells peers that no specific client certificate issuers are
		// requested.
		return new X509Certificate[0];
	}
}
