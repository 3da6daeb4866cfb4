/*
 * Builds a reactive Spring WebClient for mutual TLS: a Netty client SSL context presents the
 * stored private key and certificate chain, trusts the given certificate as its trust anchor, and
 * limits handshakes to the given protocols. The three settings are fixed at construction, while
 * each call builds a fresh SSL context and connector tied to the requested base URL.
 */
package kh.gov.camdx.camdigikey.client.connection;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

import org.springframework.http.client.reactive.ClientHttpConnector;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.netty.http.client.HttpClient;

public class WebClientFactoryImpl implements WebClientFactory {

    private String[] protocols;
    private KeyStore.PrivateKeyEntry privateKeyEntry;
    private X509Certificate trustCert;

    @Override
    public WebClient getWebClient(String url) throws SSLException {

        // The cast needs the entry's chain array to have runtime type X509Certificate[]; any other
        // array type throws ClassCastException.
        SslContextBuilder sslContextBuilder = SslContextBuilder
                .forClient()
                .protocols(protocols)
                .trustManager(trustCert)
                .keyManager(
                        privateKeyEntry.getPrivateKey(),
                        (X509Certificate[]) privateKeyEntry.getCertificateChain());

        // An invalid key, certificate or protocol surfaces here as the declared SSLException.
        SslContext sslContext = sslContextBuilder.build();

        HttpClient httpClient = HttpClient
                .create()
                .secure(sslContextSpec -> sslContextSpec.sslContext(sslContext));

        ClientHttpConnector clientHttpConnector = new ReactorClientHttpConnector(httpClient);

        return WebClient
                .builder()
                .clientConnector(clientHttpConnector)
                .baseUrl(url)
                .build();
    }

    public WebClientFactoryImpl(final String[] protocols, final KeyStore.PrivateKeyEntry privateKeyEntry, final X509Certificate trustCert) {
        this.protocols = protocols;
        this.privateKeyEntry = privateKeyEntry;
        this.trustCert = trustCert;
    }
}
