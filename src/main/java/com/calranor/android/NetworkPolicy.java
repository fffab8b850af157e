/*
 * Validates outgoing HTTP and HTTPS URLs, compares origins and filters request headers through
 * static helpers that share only the local asset host constants. sameOrigin relies on the non-null
 * scheme and host that httpUri guarantees, so its arguments should come from httpUri.
 */
package com.calranor.android;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class NetworkPolicy {
    public static final String LOCAL_HOST = "appassets.androidplatform.net";
    public static final String ORIGIN = "https://" + LOCAL_HOST;

    private NetworkPolicy() {}

    public static URI httpUri(String raw) {
        // Null, overlong or CR/LF-containing input is refused before parsing.
        if (raw == null || raw.length() > 16384 || raw.indexOf('\r') >= 0 || raw.indexOf('\n') >= 0)
            throw new IllegalArgumentException("INVALID_URL");
        URI uri;
        // Every parse failure is reported with the same INVALID_URL code.
        try { uri = URI.create(raw); } catch (Exception ignored) { throw new IllegalArgumentException("INVALID_URL"); }
        String scheme = uri.getScheme();
        // getPort is -1 when no port is written, so only an explicit port 0 or one above 65535 is
        // refused; the local asset host is never accepted.
        if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
                || uri.getHost() == null || uri.getHost().equalsIgnoreCase(LOCAL_HOST)
                || uri.getRawUserInfo() != null || uri.getPort() == 0 || uri.getPort() > 65535)
            throw new IllegalArgumentException("INVALID_URL");
        return uri;
    }

    public static boolean sameOrigin(URI a, URI b) {
        return a.getScheme().equalsIgnoreCase(b.getScheme()) && a.getHost().equalsIgnoreCase(b.getHost()) && port(a) == port(b);
    }

    private static int port(URI uri) {
        return uri.getPort() >= 0 ? uri.getPort() : (uri.getScheme().equalsIgnoreCase("https") ? 443 : 80);
    }

    public static Map<String, String> safeHeaders(Map<String, String> input, boolean dropAuth) {
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, String> item : input.entrySet()) {
            String name = item.getKey();
            String value = item.getValue();
            String lower = name.toLowerCase(Locale.ROOT);
            // Names must be 1 to 80 letters, digits or hyphens, and values must be non-null, at
            // most 16384 characters and single-line; kept names keep their case and input order.
            if (!name.matches("[A-Za-z0-9-]{1,80}") || value == null || value.length() > 16384 || value.contains("\n") || value.contains("\r")) continue;
            if (lower.equals("host") || lower.equals("connection") || lower.equals("content-length") || lower.equals("cookie") || lower.equals("origin") || lower.startsWith("sec-")) continue;
            // Credentials are removed only when dropAuth is set.
            if (dropAuth && (lower.equals("authorization") || lower.equals("proxy-authorization"))) continue;
            out.put(name, value);
        }
        return out;
    }
}
