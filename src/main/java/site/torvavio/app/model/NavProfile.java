/*
 * Reads header data from API JSON strings: the logo URL and site name from the identity payload,
 * and the username plus two balances from the user payload into a mutable NavProfile. Each lookup
 * tries a list of alias keys, with top-level fields checked before one nested object. When nothing
 * matches it returns "" or leaves the existing field value as it was.
 */
package site.torvavio.app.model;

import com.google.gson.JsonObject;

import site.torvavio.app.ApiClient;

public final class NavProfile {
    public String logoUrl = "";
    public String username = "";
    /** Nome amigável da casa. */
    public String nomeBanca = "";
    /** Saldos lidos das chaves canônicas; {@code null} = chave ausente (mantém o último valor). */
    public Double saldoSimples;
    public Double saldoCasadinha;

    /**
     * Checks top-level logo keys first and falls back to the first of the
     * site/data/identidade/result objects that is present; a relative result is made absolute.
     */
    public static String logoFromIdentidade(String json) {
        JsonObject root = ApiClient.asObject(json);
        String url = pickLogo(root);
        if (url.isEmpty()) {
            JsonObject nested = ApiClient.firstObject(root, "site", "data", "identidade", "result");
            url = pickLogo(nested);
        }
        return absolutize(url);
    }

    /** Preenche username e saldos a partir do payload do usuário. */
    public static void applyUser(NavProfile p, String json) {
        // Fields are overwritten only when a value is found, so a payload lacking the username or
        // a balance keeps the previous value.
        JsonObject root = ApiClient.asObject(json);
        JsonObject user = ApiClient.firstObject(root, "user", "usuario", "data");
        if (user == null) user = root;
        String login = ApiClient.firstString(user, "username", "login", "usuario", "user", "name");
        if (login.isEmpty()) login = ApiClient.firstString(root, "username", "login", "usuario");
        if (!login.isEmpty()) p.username = login;

        JsonObject carteira = ApiClient.firstObject(user, "saldos", "saldo", "carteira", "wallet");
        // Search order for each balance is the user object, then the root, then the wallet
        // sub-object; the root and wallet steps use fewer aliases.
        Double simples = money(user, "saldo_simples", "saldoSimples", "simples", "saldo_simple", "saldo1");
        if (simples == null) simples = money(root, "saldo_simples", "saldoSimples", "simples");
        if (simples == null) simples = money(carteira, "saldo_simples", "saldoSimples", "simples");
        if (simples != null) p.saldoSimples = simples;

        Double casadinha = money(user, "saldo_casadinha", "saldoCasadinha", "casadinha", "saldo_multipla", "saldo2");
        if (casadinha == null) casadinha = money(root, "saldo_casadinha", "saldoCasadinha", "casadinha");
        if (casadinha == null) casadinha = money(carteira, "saldo_casadinha", "saldoCasadinha", "casadinha");
        if (casadinha != null) p.saldoCasadinha = casadinha;
    }

    /** Nome curto da banca no payload de identidade ({@code nome}). */
    public static String nomeFromIdentidade(String json) {
        JsonObject root = ApiClient.asObject(json);
        // Campos diretos primeiro; aninhados são fallback.
        String n = pickNome(root);
        if (n.isEmpty()) {
            JsonObject nested = ApiClient.firstObject(root, "site", "data", "identidade", "result");
            n = pickNome(nested);
        }
        return n;
    }

    private static String pickNome(JsonObject o) {
        if (o == null) return "";
        return ApiClient.firstString(o, "nome", "nome_banca", "nome_site", "site_name").trim();
    }

    /**
     * A key whose value does not look like an image path is skipped, and the search moves on to
     * the next key rather than giving up.
     */
    private static String pickLogo(JsonObject o) {
        if (o == null) return "";
        String[] keys = {"logo", "logo_url", "url_logo", "image", "image_logo",
                "logomarca", "logo_site", "imagem"};
        for (String k : keys) {
            String s = extractUrl(o, k);
            if (!s.isEmpty() && looksLikeImage(s)) return s;
        }
        return "";
    }

    /**
     * A primitive is returned as its string, and an object yields its first URL-like field; arrays
     * and read failures give "".
     */
    private static String extractUrl(JsonObject o, String key) {
        if (!o.has(key) || o.get(key).isJsonNull()) return "";
        try {
            if (o.get(key).isJsonPrimitive()) return o.get(key).getAsString();
            if (o.get(key).isJsonObject()) {
                return ApiClient.firstString(o.getAsJsonObject(key),
                        "url", "logo_url", "src", "path", "href", "image");
            }
        } catch (Exception ignored) {}
        return "";
    }

    /**
     * Accepts absolute or protocol-prefixed text, root or storage-relative paths, or a known image
     * extension anywhere in the string.
     */
    private static boolean looksLikeImage(String s) {
        String l = s.toLowerCase();
        return l.startsWith("http") || l.startsWith("/") || l.startsWith("storage")
                || l.contains(".png") || l.contains(".jpg") || l.contains(".jpeg")
                || l.contains(".webp") || l.contains(".svg") || l.contains(".gif");
    }

    /** Caminhos relativos da API viram URL absoluta (ex.: {@code /storage/...}). */
    private static String absolutize(String url) {
        if (url == null || url.isEmpty()) return "";
        if (url.startsWith("//")) return "https:" + url;
        if (url.startsWith("/")) return "https://banca.example" + url;
        if (!url.startsWith("http")) {
            String base = "https://banca.example/api";
            int api = base.indexOf("/api");
            String origin = api > 0 ? base.substring(0, api) : base;
            return origin + "/" + url;
        }
        return url;
    }

    private static Double money(JsonObject o, String... keys) {
        if (o == null) return null;
        for (String k : keys) {
            if (o.has(k) && !o.get(k).isJsonNull()) {
                // Numbers are read directly; text such as "R$ 1.234,56" fails getAsDouble and goes
                // through parseValor, giving 1234.56. Unparseable text gives 0.0 there, which ends
                // the search instead of trying the next key.
                try { return o.get(k).getAsDouble(); } catch (Exception ignored) {
                    try { return Money.parseValor(o.get(k).getAsString()); } catch (Exception e) { /* tenta prox. chave */ }
                }
            }
        }
        return null;
    }
}
