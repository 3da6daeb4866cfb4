/*
 * Declares one factory method that builds a WebClient for a given URL and may fail with
 * SSLException.
 */
package kh.gov.camdx.camdigikey.client.connection;

import javax.net.ssl.SSLException;

import org.springframework.web.reactive.function.client.WebClient;

public interface WebClientFactory {

    WebClient getWebClient(String url) throws SSLException;
}
