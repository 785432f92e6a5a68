/*
 * Wraps one OkHttp client and the session store so the rest of the app can call the backend and
 * get either the response text or an ApiException. Every get, postJson, putJson and patchJson call
 * goes through newRequest, which adds the base URL, the site id and the bearer token from the
 * session, and then through execute, which reads the body and throws on error status. path() and
 * getPreferAuth() map guest routes to logged-in routes. The static helpers read login responses
 * and loosely typed JSON, returning empty strings, zero or empty containers instead of failing on
 * missing keys.
 */
package site.torvavio.app;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** HTTP compartilhado para a API. */
public final class ApiClient {
    /**
     * Media type for every JSON body built by the post, put and patch helpers.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final OkHttpClient http;
    /**
     * Read on every request for login state, token and site id, and exposed through session() so
     * callers share the same state.
     */
    private final SessionStore session;

    public ApiClient(Context context) {
        session = new SessionStore(context);
        http = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .writeTimeout(25, TimeUnit.SECONDS)
            .build();
    }

    public SessionStore session() { return session; }

    /**
     * Mantém o mesmo relativo do site. A plataforma usa prefixos diferentes para
     * consulta pública e usuário logado em alguns pontos (ex.: /site-alertas x /alertas).
     */
    public String path(String guestWithSitePrefix) {
        // Example: when logged in, "/site-alertas" becomes "/alertas". When logged out, or when
        // the path lacks the prefix, it is returned unchanged.
        if (session.isLoggedIn() && guestWithSitePrefix.startsWith("/site-")) {
            return "/" + guestWithSitePrefix.substring("/site-".length());
        }
        return guestWithSitePrefix;
    }

    /** Rota autenticada com fallback para a rota pública quando a autenticada retorna 404. */
    public String getPreferAuth(String sitePath) throws ApiException, IOException {
        String resolved = path(sitePath);
        try {
            return get(resolved);
        } catch (ApiException e) {
            // The retry happens only when path() actually rewrote the route. For example, a
            // logged-in "/site-x" first tries "/x", and on 404 falls back to "/site-x". Any other
            // status, or a 404 on an unrewritten path, is rethrown.
            if (e.code == 404 && !resolved.equals(sitePath)) {
                return get(sitePath);
            }
            throw e;
        }
    }

    public String get(String path) throws ApiException, IOException {
        return execute(newRequest("GET", path, null, null));
    }

    /**
     * A null or empty override falls back to the session's site id in newRequest.
     */
    public String get(String path, String siteIdOverride) throws ApiException, IOException {
        return execute(newRequest("GET", path, null, siteIdOverride));
    }

    public String postJson(String path, JsonObject body) throws ApiException, IOException {
        RequestBody reqBody = RequestBody.create(body.toString(), JSON);
        return execute(newRequest("POST", path, reqBody, null));
    }

    public String postJson(String path, JsonObject body, String siteIdOverride)
        throws ApiException, IOException {
        RequestBody reqBody = RequestBody.create(body.toString(), JSON);
        return execute(newRequest("POST", path, reqBody, siteIdOverride));
    }

    public String putJson(String path, JsonObject body) throws ApiException, IOException {
        RequestBody reqBody = RequestBody.create(body.toString(), JSON);
        return execute(newRequest("PUT", path, reqBody, null));
    }

    public String patchJson(String path, JsonObject body) throws ApiException, IOException {
        RequestBody reqBody = RequestBody.create(body.toString(), JSON);
        return execute(newRequest("PATCH", path, reqBody, null));
    }

    private Request newRequest(String method, String path, RequestBody body, String siteIdOverride) {
        // X-Site-Id is always sent, as an empty string when neither the override nor the session
        // has a value.
        String siteId = (siteIdOverride != null && !siteIdOverride.isEmpty())
            ? siteIdOverride : session.siteId();
        Request.Builder builder = new Request.Builder()
            .url(ApiConfig.API_URL + path)
            .header("Accept", "application/json")
            .header("X-Site-Id", siteId != null ? siteId : "");
        if (body != null) builder.header("Content-Type", "application/json");
        // The token header is added only while the session reports a login, so guest calls go out
        // without Authorization.
        if (session.isLoggedIn()) builder.header("Authorization", "Bearer " + session.token());
        // GET requests pass a null body here. The write helpers always pass a body built from the
        // JsonObject.
        builder.method(method, body);
        return builder.build();
    }

    private String execute(Request request) throws ApiException, IOException {
        // try-with-resources closes the response. The body is read into a string before the status
        // checks, so error bodies reach ApiException intact.
        try (Response response = http.newCall(request).execute()) {
            ResponseBody rb = response.body();
            String text = rb == null ? "" : rb.string();
            // Bloqueio do cambista tem prioridade mesmo se o backend usar HTTP 403.
            if (response.code() == 403 && text != null && text.contains("parceiro_bloqueado")) {
                throw new ApiException(403, text);
            }
            if (!response.isSuccessful()) throw new ApiException(response.code(), text);
            return text != null ? text : "";
        }
    }

    /**
     * Tries the top-level keys in the order listed, then "token", "access_token" and "jwt" inside
     * a "data" object. It returns "" when the root is not an object or nothing matches.
     */
    public static String extractToken(String loginJson) {
        JsonElement el = JsonParser.parseString(loginJson);
        if (!el.isJsonObject()) return "";
        JsonObject o = el.getAsJsonObject();
        String t = firstString(o, "token", "access_token", "jwt", "accessToken");
        if (!t.isEmpty()) return t;
        if (o.has("data") && o.get("data").isJsonObject()) {
            return firstString(o.getAsJsonObject("data"), "token", "access_token", "jwt");
        }
        return "";
    }

    /**
     * Lookup order is root "user", root "usuario", then "user" or "usuario" inside "data", then
     * "data" itself, and finally the root. The result is never null because asObject never returns
     * null.
     */
    public static JsonObject extractUser(String loginJson) {
        JsonObject root = asObject(loginJson);
        for (String key : new String[]{"user", "usuario"}) {
            JsonObject u = firstObject(root, key);
            if (u != null) return u;
        }
        JsonObject data = firstObject(root, "data");
        if (data != null) {
            JsonObject u = firstObject(data, "user", "usuario");
            return u != null ? u : data;
        }
        return root;
    }

    public static String extractSiteId(String loginJson) {
        JsonObject user = extractUser(loginJson);
        // The site id is taken from the user object first. Only when that is empty are the same
        // three keys read from the root.
        String s = firstString(user, "site_id", "siteId", "id_site");
        if (!s.isEmpty()) return s;
        return firstString(asObject(loginJson), "site_id", "siteId", "id_site");
    }

    /**
     * The first key that is present, non-null and convertible wins, and numbers come back in text
     * form. A key holding an object or array makes getAsString throw, which is caught so the next
     * key is tried. Example: {"token":{},"jwt":"abc"} gives "abc".
     */
    public static String firstString(JsonObject o, String... keys) {
        if (o == null) return "";
        for (String k : keys) {
            if (o.has(k) && !o.get(k).isJsonNull()) {
                try { return o.get(k).getAsString(); } catch (Exception ignored) {}
            }
        }
        return "";
    }

    /**
     * Null, blank, invalid JSON and arrays all yield an empty object. A bare primitive is wrapped,
     * so the body 42 gives {"cupom":"42"}.
     */
    public static JsonObject asObject(String json) {
        if (json == null || json.trim().isEmpty()) return new JsonObject();
        try {
            JsonElement el = JsonParser.parseString(json);
            if (el.isJsonObject()) return el.getAsJsonObject();
            // Valor primitivo vira um objeto com a chave "cupom".
            if (el.isJsonPrimitive()) {
                JsonObject o = new JsonObject();
                o.addProperty("cupom", el.getAsString());
                return o;
            }
        } catch (Exception ignored) {}
        return new JsonObject();
    }

    /**
     * Unlike the other first* helpers, this returns null rather than an empty value when no key
     * holds an object.
     */
    public static JsonObject firstObject(JsonObject o, String... keys) {
        if (o == null) return null;
        for (String k : keys) {
            if (o.has(k) && o.get(k).isJsonObject()) return o.getAsJsonObject(k);
        }
        return null;
    }

    /**
     * Returns 0 when nothing matches. Numeric strings such as "2.5" are converted by Gson, and a
     * value that cannot be converted moves the search to the next key.
     */
    public static double firstDouble(JsonObject o, String... keys) {
        if (o == null) return 0;
        for (String k : keys) {
            if (o.has(k) && !o.get(k).isJsonNull()) {
                try { return o.get(k).getAsDouble(); } catch (Exception ignored) {}
            }
        }
        return 0;
    }

    /**
     * Same key order and fallback rules as firstDouble, returning 0 when no key yields a long.
     */
    public static long firstLong(JsonObject o, String... keys) {
        if (o == null) return 0;
        for (String k : keys) {
            if (o.has(k) && !o.get(k).isJsonNull()) {
                try { return o.get(k).getAsLong(); } catch (Exception ignored) {}
            }
        }
        return 0;
    }

    /** Aceita array raiz e rótulos conhecidos (bilhetes/data/tickets/etc.). */
    public static JsonArray asArray(String json) {
        // Blank input gives an empty array. A root object returns the first listed key that holds
        // an array, so {"data":{},"bilhetes":[1]} yields the "bilhetes" array because "data" is
        // not an array.
        if (json == null || json.trim().isEmpty()) return new JsonArray();
        JsonElement el = JsonParser.parseString(json);
        if (el.isJsonArray()) return el.getAsJsonArray();
        if (el.isJsonObject()) {
            JsonObject o = el.getAsJsonObject();
            for (String k : new String[]{"data", "bilhetes", "tickets", "apostas",
                "items", "result", "groups", "markets", "mercados"}) {
                if (o.has(k) && o.get(k).isJsonArray()) return o.getAsJsonArray(k);
            }
        }
        return new JsonArray();
    }
}
