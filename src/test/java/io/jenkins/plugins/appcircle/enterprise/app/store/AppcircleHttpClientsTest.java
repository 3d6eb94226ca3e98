package io.jenkins.plugins.appcircle.enterprise.app.store;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;
import org.junit.jupiter.api.Test;

/**
 * Tests of the rule that keeps or drops the {@code Authorization} header on a redirect.
 */
class AppcircleHttpClientsTest
{
    @Test
    void keepsTokenOnlyOnTheSameHostAndPort()
    {
        assertTrue(AppcircleHttpClients.keepsToken(HttpHost.create("https://API.appcircle.io"),
                HttpHost.create("https://api.appcircle.io")));
        assertFalse(AppcircleHttpClients.keepsToken(HttpHost.create("https://api.appcircle.io"),
                HttpHost.create("http://api.appcircle.io")));
        assertTrue(AppcircleHttpClients.keepsToken(HttpHost.create("http://api.appcircle.io"),
                HttpHost.create("http://api.appcircle.io:80")));
        assertFalse(AppcircleHttpClients.keepsToken(HttpHost.create("https://api.appcircle.io"),
                HttpHost.create("https://api.appcircle.io:8443")));
    }

    @Test
    void dropsTheTokenOnlyWhenARequestLeavesTheFirstHost() throws Exception
    {
        HttpContext context = new BasicHttpContext();
        assertTrue(send(context, "https://api.appcircle.io").containsHeader(HttpHeaders.AUTHORIZATION));
        assertFalse(send(context, "https://cdn.example.org").containsHeader(HttpHeaders.AUTHORIZATION));
        assertTrue(send(context, "https://api.appcircle.io").containsHeader(HttpHeaders.AUTHORIZATION));
    }

    /** Runs a request with a bearer token to the given host through the guard. */
    private static HttpRequest send(HttpContext context, String host) throws Exception
    {
        HttpRequest request = new BasicHttpRequest("GET", "/");
        request.addHeader(HttpHeaders.AUTHORIZATION, "Bearer t");
        context.setAttribute(HttpCoreContext.HTTP_TARGET_HOST, HttpHost.create(host));
        new AppcircleHttpClients.DropTokenOnCrossHostRedirect().process(request, context);
        return request;
    }
}
