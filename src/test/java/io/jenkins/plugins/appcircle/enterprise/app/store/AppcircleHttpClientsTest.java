/*
 * Checks when the Authorization header survives a redirect, first through the host comparison
 * keepsToken and then through the DropTokenOnCrossHostRedirect interceptor. The tests show that
 * scheme, host and port must all match, that host names match without regard to case, and that an
 * implied default port equals the same port written out. The guard is expected to drop the header
 * only for hops that leave the first host, and to let it through again on a return to that host.
 */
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
        // Host names differ only in case, and the token is still kept.
        assertTrue(keeps("https://API.appcircle.io", "https://api.appcircle.io"));
        // A switch from https to http drops the token, even though the host is the same.
        assertFalse(keeps("https://api.appcircle.io", "http://api.appcircle.io"));
        // http implies port 80, so writing :80 out still counts as the same origin.
        assertTrue(keeps("http://api.appcircle.io", "http://api.appcircle.io:80"));
        // https implies port 443, so an explicit 8443 is a different origin.
        assertFalse(keeps("https://api.appcircle.io", "https://api.appcircle.io:8443"));
    }

    private static boolean keeps(String origin, String redirect)
    {
        return AppcircleHttpClients.keepsToken(HttpHost.create(origin), HttpHost.create(redirect));
    }

    @Test
    void dropsTheTokenOnlyWhenARequestLeavesTheFirstHost() throws Exception
    {
        // One context serves all three calls, as it would for a request and its redirects.
        // Whatever the guard records on the first call therefore shapes the later ones.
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
        // The target is given the way the client hands it over, under HTTP_TARGET_HOST in the
        // context.
        context.setAttribute(HttpCoreContext.HTTP_TARGET_HOST, HttpHost.create(host));
        // A new guard is created for each call, yet the third call still keeps the header. The
        // first host must therefore be remembered in the context, not in the guard.
        new AppcircleHttpClients.DropTokenOnCrossHostRedirect().process(request, context);
        return request;
    }
}
