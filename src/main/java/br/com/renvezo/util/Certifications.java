package br.com.renvezo.util;

import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Faz o {@link HttpsURLConnection} confiar nos certificados do trust store da
 * JVM, relido a cada chamada: o padrão, ou o indicado por
 * {@code javax.net.ssl.trustStore}, onde se importa o certificado do servidor
 * RenveZo Online quando a JVM não o reconhece. O nome do host é conferido.
 */
public class Certifications {

	public static void fixUntrustCertificate() throws Exception {
		TrustManagerFactory confianca = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory load the JVM trust store: the default one, or the one
		// named by javax.net.ssl.trustStore.
		confianca.init((KeyStore) null);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Null key managers mean no client certificate is offered.
		sslContext.init(null, confianca.getTrustManagers(), new java.security.SecureRandom());
		// Applies to HttpsURLConnection instances created after this call, across the whole JVM.
		HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
	}
}
