package com.ralberel.inquira.security.ping;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class SimpleTrustManager implements X509TrustManager {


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
			X509Certificate serverCert = cert[0];
			
			if (!serverCert.equals(trustedCertificate)){
				throw new CertificateException("Server cert does not match trusted certificate!");
			}			
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		
		return new X509Certificate[0];
	}
}
