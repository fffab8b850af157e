/*
 * Checks the three static rules of NetworkPolicy: which address strings httpUri accepts, when
 * sameOrigin treats two URIs as one origin, and which request headers safeHeaders keeps with its
 * flag off and on.
 */
package com.calranor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class NetworkPolicyTest {
    @Test public void httpUriTakesOnlyPlainHttpAddresses() {
        // An accepted https address with an explicit port and a query comes back unchanged through
        // toString.
        assertEquals("https://example.org:8443/a?b=c", NetworkPolicy.httpUri("https://example.org:8443/a?b=c").toString());
        // Each rejected case covers one rule: null, a non-http scheme, a relative path, user info,
        // port 0, the WebView asset loader's host, CR LF in the path, a space in the host, and an
        // address of 16407 characters.
        for (String bad : new String[]{null, "ftp://example.org/", "/relative", "http://user:pw@example.org/", "http://example.org:0/",
                "https://appassets.androidplatform.net/index.html", "http://example.org/a\r\nHost: x", "http://exa mple.org/", "http://" + "a".repeat(16400)}) {
            // Every rejection must be an IllegalArgumentException with the message INVALID_URL,
            // and passing bad as the assertion message names the case that failed.
            assertEquals(bad, "INVALID_URL", assertThrows(IllegalArgumentException.class, () -> NetworkPolicy.httpUri(bad)).getMessage());
        }
    }

    @Test public void sameOriginComparesSchemeHostAndDefaultPorts() {
        // Host case is ignored, and a missing port equals the scheme's default, so 443 is implied
        // for https here and 80 for http on the next line, even with an upper-case scheme.
        assertTrue(NetworkPolicy.sameOrigin(URI.create("https://Example.org/a"), URI.create("https://example.org:443/b")));
        assertTrue(NetworkPolicy.sameOrigin(URI.create("http://example.org/"), URI.create("HTTP://example.org:80/")));
        // A different scheme, a non-default port and a subdomain each count as a different origin.
        assertFalse(NetworkPolicy.sameOrigin(URI.create("http://example.org/"), URI.create("https://example.org/")));
        assertFalse(NetworkPolicy.sameOrigin(URI.create("http://example.org/"), URI.create("http://example.org:8080/")));
        assertFalse(NetworkPolicy.sameOrigin(URI.create("http://example.org/"), URI.create("http://cdn.example.org/")));
    }

    @Test public void safeHeadersDropsForbiddenAndBrokenOnesOneByOne() {
        Map<String, String> input = new LinkedHashMap<>();
        for (String name : new String[]{"User-Agent", "Authorization", "Proxy-Authorization", "Host", "Cookie", "Origin", "Sec-Fetch-Mode", "Content-Length", "Connection", "Bad Name", "Split"}) input.put(name, "v");
        // Split is put again with a CR LF value, so it keeps its insertion place but must be
        // dropped for its value; Referer gets a null value.
        input.put("Split", "a\r\nb");
        input.put("Referer", null);
        // With false, the two credential headers survive, while Host, Cookie, Origin, a Sec-
        // header, Content-Length, Connection, a name with a space, the CR LF value and the null
        // value are each dropped alone, without failing the whole map.
        assertEquals(Map.of("User-Agent", "v", "Authorization", "v", "Proxy-Authorization", "v"), NetworkPolicy.safeHeaders(input, false));
        // With true, Authorization and Proxy-Authorization are dropped as well.
        assertEquals(Map.of("User-Agent", "v"), NetworkPolicy.safeHeaders(input, true));
    }
}
