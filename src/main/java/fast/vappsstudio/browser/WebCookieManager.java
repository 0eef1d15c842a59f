/*
 * Connects java.net cookie handling to the WebView cookie manager. get reads the WebView cookie
 * string for the request URI and returns it as one Cookie header. put writes each Set-Cookie or
 * Set-Cookie2 value back for that URI.
 */
package fast.vappsstudio.browser;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebCookieManager extends CookieManager {
    private android.webkit.CookieManager androidCookies = android.webkit.CookieManager.getInstance();

    WebCookieManager(CookieStore cookieStore, CookiePolicy cookiePolicy) {
        // The store argument is ignored; cookies live in the WebView cookie manager
        super(null, cookiePolicy);
    }

    @Override
    public CookieStore getCookieStore() {
        // No java.net store backs this manager, so callers asking for one get an exception.
        throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) {
        // Null arguments throw here, while put quietly ignores them.
        if (uri == null || requestHeaders == null)
            throw new IllegalArgumentException("Argument is null");

        String url = uri.toString();

        Map<String, List<String>> cookieMap = new HashMap<String, List<String>>();
        // A null result from getCookie leaves the map empty, so no empty Cookie header is sent.
        String cookie = androidCookies.getCookie(url);
        if (cookie != null)
            cookieMap.put("Cookie", Arrays.asList(cookie));

        return cookieMap;
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) {
        if (uri == null || responseHeaders == null)
            return;

        String url = uri.toString();
        for (String headerKey : responseHeaders.keySet()) {
            if (headerKey == null)
                continue;

            // Names match case-insensitively, so "set-cookie" counts; every other header is
            // skipped.
            if (!headerKey.equalsIgnoreCase("Set-Cookie2") && !headerKey.equalsIgnoreCase("Set-Cookie"))
                continue;

            // Each value is stored separately, so three Set-Cookie values mean three setCookie
            // calls for the same URL.
            for (String headerValue : responseHeaders.get(headerKey))
                androidCookies.setCookie(url, headerValue);
        }
    }
}
