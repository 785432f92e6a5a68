package site.torvavio.app;

import android.net.Uri;

import java.util.Locale;

/** Normaliza URL/host digitado para o host usado na sessão. */
public final class SiteId {
    private SiteId() { }

    /** Aceita exemplo.example, https://www.exemplo.example/ etc. */
    public static String host(String raw) {
        if (raw == null) return "";
        String s = raw.trim().toLowerCase(Locale.US);
        if (s.isEmpty()) return "";
        if (s.contains("://")) {
            try {
                // If parsing finds no host, s stays the whole lowercased input, scheme included.
                String h = Uri.parse(s).getHost();
                if (h != null && !h.isEmpty()) s = h.toLowerCase(Locale.US);
            } catch (Exception ignored) { }
        } else {
            // For example, "exemplo.example/a?x" is cut at index 15, giving "exemplo.example". A
            // cut at index 0 is ignored.
            int cut = indexOfAny(s, "/", "?", "#");
            if (cut > 0) s = s.substring(0, cut);
        }
        if (s.startsWith("www.")) s = s.substring(4);
        while (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        return s.trim();
    }

    /** Primeiro label do host (ex.: exemplo.example → exemplo). */
    public static String slug(String host) {
        if (host == null || host.isEmpty()) return "";
        int dot = host.indexOf('.');
        // A host with no dot, or one that starts with a dot, is returned whole.
        return dot > 0 ? host.substring(0, dot) : host;
    }

    private static int indexOfAny(String s, String... parts) {
        int best = -1;
        for (String p : parts) {
            int i = s.indexOf(p);
            if (i >= 0 && (best < 0 || i < best)) best = i;
        }
        return best;
    }
}
