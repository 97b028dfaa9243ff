/*
 * Builds Apache HttpClient instances and a Spring request factory for outgoing HTTP calls,
 * choosing the client setup from the SSL-auth setting held in PCHelperConstant. Both public
 * methods first set the JVM-wide JSSE system property that turns off the SNI extension. Any client
 * they build evicts expired connections and connections idle for 30 seconds.
 */
package com.pg.httpclient.util;

import com.pg.helper.constant.PCHelperConstant;

import java.util.concurrent.TimeUnit;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

public class HttpClientUtil {

	private static Logger logger = LoggerFactory.getLogger(HttpClientUtil.class);
	private static final String JSSE_ENABLE_SNI_EXTENSION = "jsse.enableSNIExtension";
	private static final String FALSE = "false";
	private HttpClientUtil()
	{
		System.setProperty(JSSE_ENABLE_SNI_EXTENSION, FALSE);
	}
	
	public static CloseableHttpClient getSSlConnection() {
		System.setProperty(JSSE_ENABLE_SNI_EXTENSION, FALSE);
		// Only a non-empty value equal to "false", ignoring case, takes this branch with the
		// default hostname verifier; for example "FALSE" comes here, while "true" goes to the
		// plain builder below.
		if(!PCHelperConstant.getPropertyFileValueSslAuthEnabled().isEmpty() && FALSE.equalsIgnoreCase(PCHelperConstant.getPropertyFileValueSslAuthEnabled()))
		{
			HttpClientBuilder builder = HttpClients.custom().setSSLHostnameVerifier(SSLConnectionSocketFactory.getDefaultHostnameVerifier());
			builder.evictExpiredConnections();
			builder.evictIdleConnections(30, TimeUnit.SECONDS);
			return builder.build();
		}
		else
		{
			// Plain builder with library defaults, apart from the same eviction settings.
			HttpClientBuilder builder = HttpClientBuilder.create();
			builder.evictExpiredConnections();
			builder.evictIdleConnections(30, TimeUnit.SECONDS);
			return builder.build();
		}
	}
	 
	public static HttpComponentsClientHttpRequestFactory getHttpRequestFactory() {
		HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
		System.setProperty(JSSE_ENABLE_SNI_EXTENSION, FALSE);
		
		// When the setting is not "false", no client is attached and the factory keeps the client
		// it creates on its own.
		if(!PCHelperConstant.getPropertyFileValueSslAuthEnabled().isEmpty() && FALSE.equalsIgnoreCase(PCHelperConstant.getPropertyFileValueSslAuthEnabled())) {
		try {
			HttpClientBuilder builder = HttpClients.custom().setSSLHostnameVerifier(SSLConnectionSocketFactory.getDefaultHostnameVerifier());

			logger.debug("Inside default host name verifier############");

			// A pooling manager lets requests made through this factory share connections.
			PoolingHttpClientConnectionManager connMgr = new PoolingHttpClientConnectionManager();
			builder.evictExpiredConnections();
			builder.evictIdleConnections(30, TimeUnit.SECONDS);
			builder.setConnectionManager(connMgr);
			
			CloseableHttpClient client = builder.build();

			requestFactory.setHttpClient(client);

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception While Getting HTTP Request Factory :" + e.getMessage());
		}
		}
		return requestFactory;
	}
}
