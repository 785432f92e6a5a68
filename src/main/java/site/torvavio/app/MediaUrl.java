package site.torvavio.app;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** URLs de imagens vindas da API: caminhos relativos viram URL absoluta na origem da API. */
public final class MediaUrl {

    private MediaUrl() {
    }

    /** Never null: blank gives "", http(s) stays, "//host/x" gets https, paths join the API's origin. */
    public static String resolve(String raw) {
        String url = raw == null ? "" : raw.trim();
        if (url.isEmpty() || url.startsWith("http://") || url.startsWith("https://")) return url;
        if (url.startsWith("//")) return "https:" + url;
        String base = ApiConfig.API_URL;
        int api = base.indexOf("/api");
        String origin = api > 0 ? base.substring(0, api) : base;
        return origin + (url.startsWith("/") ? "" : "/") + url;
    }

    /** The first non-blank value among the keys, resolved, or "". */
    public static String first(JsonObject o, String... keys) {
        if (o == null) return "";
        for (String k : keys) {
            JsonElement e = o.get(k);
            if (e != null && e.isJsonPrimitive() && !e.getAsString().trim().isEmpty()) {
                return resolve(e.getAsString());
            }
        }
        return "";
    }
}
