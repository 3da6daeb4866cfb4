/*
 * Starts a local HTTPS server that requires a client certificate and checks WebClientFactoryImpl
 * against it. One client, given the server's certificate, must reach a relative path under the
 * base URL. A second, given the client certificate in that place, must fail.
 */
package kh.gov.camdx.camdigikey.client.connection;

import static org.junit.Assert.*;

import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.SelfSignedCertificate;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.Test;

import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;

public class WebClientFactoryImplTest {

    @Test
    public void getsRelativePathOverMutualTlsAndRefusesUntrustedServer() throws Exception {
        SelfSignedCertificate server = new SelfSignedCertificate(), client = new SelfSignedCertificate();
        // The server trusts only the client's self-signed certificate and REQUIRE rejects
        // connections that present none.
        var serverContext = SslContextBuilder.forServer(server.key(), server.cert())
                .trustManager(client.cert()).clientAuth(ClientAuth.REQUIRE).build();
        // Port 0 binds a free port, and echoing the request URI lets the test see the resolved
        // path.
        DisposableServer http = HttpServer.create().host("localhost").port(0)
                .secure(spec -> spec.sslContext(serverContext))
                .handle((request, response) -> response.sendString(Mono.just(request.uri())))
                .bindNow();
        try {
            var entry = new KeyStore.PrivateKeyEntry(client.key(), new X509Certificate[] {client.cert()});
            String url = "https://localhost:" + http.port() + "/base";
            String[] protocols = {"TLSv1.3"};
            // "/file" resolves under the "/base" path of the URL, so the echo is "/base/file".
            assertEquals("/base/file", new WebClientFactoryImpl(protocols, entry, server.cert()).getWebClient(url)
                    .get().uri("/file").retrieve().bodyToMono(String.class).block());
            // With only the client's certificate in the third argument, the server's certificate
            // does not match it.
            var untrusting = new WebClientFactoryImpl(protocols, entry, client.cert()).getWebClient(url);
            assertThrows(Exception.class, () -> untrusting.get().uri("/file").retrieve().bodyToMono(String.class).block());
        } finally {
            // Disposing in finally releases the port even when an assertion fails.
            http.disposeNow();
        }
    }
}
