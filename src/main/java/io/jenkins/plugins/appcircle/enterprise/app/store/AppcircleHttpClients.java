/*
 * Builds Apache HttpClient instances with one request interceptor that records the first target
 * host seen in an execution context and strips the Authorization header from any later request in
 * that context whose target fails keepsToken. builder() installs the interceptor, and
 * createDefault() builds from it unchanged. The first host is kept as an attribute of the
 * HttpContext, so the comparison is always made against the first request that ran through the
 * same context.
 */
package io.jenkins.plugins.appcircle.enterprise.app.store;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;

/**
 * Factory for the {@link CloseableHttpClient}s talking to the Appcircle APIs.
 * <p>
 * Redirects are left on. {@link DropTokenOnCrossHostRedirect} strips the
 * {@code Authorization} header from every request served by a different host
 * than the first one, so a redirect target on another host never receives the
 * token. {@link #keepsToken} encodes that check.
 */
final class AppcircleHttpClients
{

    /**
     * No instances; every member is static.
     */
    private AppcircleHttpClients()
    {
    }

    /** A client with the cross-host redirect {@code Authorization} guard installed. */
    static CloseableHttpClient createDefault()
    {
        return builder().build();
    }

    /**
     * A builder pre-configured with the cross-host redirect {@code Authorization}
     * guard. Callers may further customise it (e.g. add a request timeout) and then
     * call {@link HttpClientBuilder#build()}; the guard is preserved.
     */
    static HttpClientBuilder builder()
    {
        // Added with addInterceptorLast, so it runs after any interceptors already on the builder.
        return HttpClients.custom().addInterceptorLast(new DropTokenOnCrossHostRedirect());
    }

    /**
     * Whether an {@code Authorization} header should be kept for a redirect from
     * {@code origin} to {@code redirect}: both ends must point at the same host
     * and an HTTPS origin must not redirect to an HTTP one.
     */
    static boolean keepsToken(HttpHost origin, HttpHost redirect)
    {
        // Host names are compared ignoring case, so names that differ only in letter case still
        // count as the same host.
        if (!origin.getHostName().equalsIgnoreCase(redirect.getHostName())) return false;
        // An HTTP origin moving to HTTPS on the same host keeps the token: http with no port maps
        // to 80 and https with no port maps to 443, so the ports differ, but both are defaults and
        // the port test below passes.
        if (isHttps(origin) && !isHttps(redirect)) return false;
        // Treat an absent port and the scheme's default port as equal, so
        // http://host:80/ is not misread as a cross-host hop from http://host/.
        return port(origin) == port(redirect)
                || (isDefaultPort(origin) && isDefaultPort(redirect));
    }

    private static boolean isHttps(HttpHost host)
    {
        return "https".equalsIgnoreCase(host.getSchemeName());
    }

    private static int port(HttpHost host)
    {
        // HttpHost reports -1 when no port was given. For example, an https host with no port
        // resolves to 443.
        return host.getPort() != -1 ? host.getPort() : (isHttps(host) ? 443 : 80);
    }

    private static boolean isDefaultPort(HttpHost host)
    {
        // An explicit non-default port such as 8443 on https makes this false, so that hop matches
        // only an identical port.
        return port(host) == (isHttps(host) ? 443 : 80);
    }

    /**
     * Removes {@code Authorization} from a request once it is sent to a different
     * host than the first one, i.e. after an auto-followed redirect left the
     * origin. Same-host hops keep the token.
     */
    static final class DropTokenOnCrossHostRedirect implements HttpRequestInterceptor
    {
        /**
         * Context attribute key under which the first target host of an execution is stored.
         */
        private static final String FIRST_TARGET = "appcircle.firstTarget";

        @Override
        public void process(HttpRequest request, HttpContext context)
        {
            Object current = context.getAttribute(HttpCoreContext.HTTP_TARGET_HOST);
            // With no target host recorded, nothing can be compared and the request is left as is.
            if (!(current instanceof HttpHost)) return;
            Object first = context.getAttribute(FIRST_TARGET);
            if (!(first instanceof HttpHost))
            {
                // The first request records its host and always keeps its header.
                context.setAttribute(FIRST_TARGET, current);
                return;
            }
            // Every later request in the same context is checked against that first host, not
            // against the previous hop.
            if (!keepsToken((HttpHost) first, (HttpHost) current))
            {
                request.removeHeaders(HttpHeaders.AUTHORIZATION);
            }
        }
    }
}
