/*
 * Finds the WhatsApp message settings in the identity JSON and builds the text shared from a
 * ticket screen. The lookups read the root object, or the first element when the JSON is an array,
 * and then descend into the nested keys in NINHOS. montar expands the placeholders matched by
 * CHAVE from a Comprovante and appends the ticket link. The base of that link comes from the
 * urlBanca in BetSlip's current limites, not from the parsed JSON. Parse errors and missing values
 * generally produce empty results instead of exceptions.
 */
package site.torvavio.app.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import site.torvavio.app.ApiClient;
import site.torvavio.app.App;
import site.torvavio.app.BetSlip;
import site.torvavio.app.SessionStore;
import site.torvavio.app.SiteId;

/**
 * Frase/template de WhatsApp para enviar na tela do bilhete (cupom).
 *
 * <p>O {@code config/identidade} pode vir como objeto; o texto oficial está na chave
 * <b>mensagem_whatsapp</b>. Placeholders: {@code {url}}, {@code $url},
 * {@code {cupom}}, {@code {nomedabanca}} etc.</p>
 */
public final class WhatsappFrase {

    /**
     * Keys accepted for the message text, tried in this order; the first one holding a non-null
     * primitive wins.
     */
    private static final String[] CAMPOS = {
            "mensagem_whatsapp",
            "whatsapp_mensagem_bilhete",
            "texto_whatsapp",
            "texto_bilhete_whatsapp"
    };

    /** Chaves onde o backend pode guardar o domínio (base sem path). */
    private static final String[] CAMPOS_DOMINIO = {
            "dominio_parceiro",
            "dominio",
            "partner_domain",
            "url_parceiro",
            "dominio_opcional",
            "url_banca"
    };

    /**
     * Nested object keys searched after the top level. achar and acharDominio recurse through
     * them, while nomeBancaDe and the ticket template and path lookups go only one level down.
     */
    private static final String[] NINHOS = {
            "site", "data", "identidade", "result", "config", "limites", "banca", "user", "usuario"
    };

    /**
     * Group 1 captures any {word} placeholder, while group 2 captures only the listed $ names. So
     * "{foo}" is matched and later blanked, but "$foo" stays as literal text. Matching ignores
     * case, so "{URL}" and "$Url" also match.
     */
    private static final Pattern CHAVE = Pattern.compile(
            "\\{([a-zA-Z0-9_]+)\\}|\\$(url|cupom|nomedabanca|codigo|cliente|apostador|vendedor|valor|cotacao|retorno|premio|data|tipo|jogos)",
            Pattern.CASE_INSENSITIVE);

    private WhatsappFrase() {}

    /** Resultado da varredura no JSON. */
    public static final class Achado {
        /**
         * Distinguishes a key that exists with an empty value (presente true, valor empty) from a
         * missing key; valor is never null.
         */
        public final boolean presente;
        public final String valor;

        Achado(boolean presente, @Nullable String valor) {
            this.presente = presente;
            this.valor = valor == null ? "" : valor;
        }

        static Achado ausente() {
            return new Achado(false, "");
        }

        static Achado de(@Nullable String valor) {
            return new Achado(true, valor == null ? "" : valor);
        }
    }

    /** Varre identidade/site/config por {@code mensagem_whatsapp}. */
    @NonNull
    public static Achado achar(@Nullable String identidadeJson) {
        // Accepts either an object or an array whose first element is an object; any other shape,
        // blank input or invalid JSON gives ausente.
        JsonElement el = parseEl(identidadeJson);
        if (el == null) return Achado.ausente();
        if (el.isJsonArray()) {
            JsonArray arr = el.getAsJsonArray();
            if (arr.size() > 0 && arr.get(0).isJsonObject()) {
                return acharEm(arr.get(0).getAsJsonObject(), 0);
            }
            return Achado.ausente();
        }
        if (el.isJsonObject()) {
            return acharEm(el.getAsJsonObject(), 0);
        }
        return Achado.ausente();
    }

    @NonNull
    public static Achado acharNoObjeto(@Nullable JsonObject o) {
        return acharEm(o, 0);
    }

    @NonNull
    public static String deJson(@Nullable String identidadeJson) {
        // Collapses present-but-empty and absent into the same empty string.
        Achado a = achar(identidadeJson);
        return a.presente ? a.valor : "";
    }

    @NonNull
    public static String deObjeto(@Nullable JsonObject o) {
        Achado a = acharNoObjeto(o);
        return a.presente ? a.valor : "";
    }

    /** Domínio da banca (ex.: {@code https://banca.example}) vindo do backend. */
    @NonNull
    public static Achado acharDominio(@Nullable String identidadeJson) {
        JsonElement el = parseEl(identidadeJson);
        if (el == null) return Achado.ausente();
        if (el.isJsonArray()) {
            JsonArray arr = el.getAsJsonArray();
            if (arr.size() > 0 && arr.get(0).isJsonObject()) {
                return acharDominioEm(arr.get(0).getAsJsonObject(), 0);
            }
            return Achado.ausente();
        }
        if (el.isJsonObject()) {
            return acharDominioEm(el.getAsJsonObject(), 0);
        }
        return Achado.ausente();
    }

    @NonNull
    public static Achado acharDominioNoObjeto(@Nullable JsonObject o) {
        // Unlike acharDominio, this checks only the given object's own keys, with no nested
        // search.
        return campoDominio(o);
    }

    /** Nome da banca no JSON de identidade (top-level ou dentro do site). */
    @NonNull
    public static String nomeBancaDe(@Nullable String identidadeJson) {
        JsonObject o = raiz(identidadeJson);
        if (o == null) return "";
        // The top level wins over nested objects. Among NINHOS the first non-empty name is
        // returned, so a name under "site" is preferred over one under "banca".
        String n = texto(o, "nome", "nome_banca", "nome_site", "site_name");
        if (!n.isEmpty()) return n;
        for (String k : NINHOS) {
            JsonObject nested = ApiClient.firstObject(o, k);
            n = texto(nested, "nome", "nome_banca", "nome_site", "site_name");
            if (!n.isEmpty()) return n;
        }
        return "";
    }

    /** URL base valida normalizada (ignora frase/template/path mal preenchidos). */
    @NonNull
    public static String urlBancaDe(@Nullable String identidadeJson) {
        Achado a = acharDominio(identidadeJson);
        if (!a.presente || a.valor.isEmpty()) return "";
        if (pareceSoFrase(a.valor) || parecePathCupom(a.valor)) return "";
        return normalizarUrl(a.valor);
    }

    /** Template do backend, ex.: {@code https://site/consulta/{cupom}} */
    @NonNull
    public static String templateBilheteDe(@Nullable String identidadeJson) {
        return templateBilheteDeObj(raiz(identidadeJson));
    }

    @NonNull
    public static String pathBilheteDe(@Nullable String identidadeJson) {
        return pathBilheteDeObj(raiz(identidadeJson));
    }

    @NonNull
    static String templateBilheteDeObj(@Nullable JsonObject o) {
        if (o == null) return "";
        String t = texto(o, "link_bilhete", "url_consulta", "url_bilhete", "template_bilhete");
        // Only a value carrying a coupon placeholder counts as a template; a plain URL under the
        // same keys is skipped and the nested objects are tried next.
        if (pareceTemplateCupom(t)) return t;
        for (String k : NINHOS) {
            t = texto(ApiClient.firstObject(o, k), "link_bilhete", "url_consulta", "url_bilhete", "template_bilhete");
            if (pareceTemplateCupom(t)) return t;
        }
        return "";
    }

    @NonNull
    static String pathBilheteDeObj(@Nullable JsonObject o) {
        if (o == null) return "";
        String t = texto(o, "link_bilhete", "url_consulta", "url_bilhete", "path_bilhete", "rota_bilhete");
        // Reduces the value to a known route name; when both occur, /consulta takes precedence
        // over /bilhete.
        String p = pathDeValor(t);
        if (!p.isEmpty()) return p;
        for (String k : NINHOS) {
            p = pathDeValor(texto(ApiClient.firstObject(o, k),
                    "link_bilhete", "url_consulta", "url_bilhete", "path_bilhete", "rota_bilhete"));
            if (!p.isEmpty()) return p;
        }
        return "";
    }

    /** Monta a frase final substituindo placeholders. */
    @NonNull
    public static String montar(@Nullable String frase, @Nullable Comprovante c) {
        String template = frase == null ? "" : frase.trim();
        // Compared in lowercase so that {URL} or $Url also count as the frase carrying its own
        // link, matching CHAVE's case-insensitive pattern.
        boolean fraseTemUrl = template.toLowerCase(Locale.ROOT).contains("{url}")
                || template.toLowerCase(Locale.ROOT).contains("$url");
        String link = urlBilhete(c);
        String intro = aplicarPlaceholders(template, c);
        // An empty template, or one made only of placeholders that expanded to empty, returns just
        // the link, which may itself be empty.
        if (intro.isEmpty()) return link;

        // When the frase placed {url} or $url itself, no second link is appended, even if the link
        // came out empty.
        if (fraseTemUrl) return intro;
        if (!link.isEmpty() && !intro.contains(link)) {
            return intro + "\n" + link;
        }
        return intro;
    }

    /** Link do bilhete: base da banca + {@code /bilhete/{cupom}}. */
    @NonNull
    public static String urlBilhete(@Nullable Comprovante c) {
        // The coupon is trimmed and uppercased, and the route is always /bilhete regardless of
        // what pathBilheteDe finds.
        String cupom = c == null || c.cupom == null ? "" : c.cupom.trim().toUpperCase(Locale.ROOT);
        String base = baseBanca();
        // A missing base or a missing coupon yields "" instead of a partial link.
        if (base.isEmpty() || cupom.isEmpty()) return "";
        return base + "/bilhete/" + cupom;
    }

    /** Base normalizada do dominio para montar links de bilhete. */
    @NonNull
    static String baseBanca() {
        // Reads the session's limites, not the identity JSON; any failure while reading it yields
        // "", so link building does not throw here.
        try {
            Limites lim = limites();
            if (lim != null && lim.urlBanca != null && !lim.urlBanca.trim().isEmpty()) {
                return stripSlash(normalizarUrl(lim.urlBanca));
            }
        } catch (Exception ignored) {}
        return "";
    }

    private static Achado acharEm(@Nullable JsonObject o, int depth) {
        // A depth above 4 stops the recursion, so at most five object levels (0 to 4) are
        // searched; keys in the current object beat nested ones.
        if (o == null || depth > 4) return Achado.ausente();
        Achado direto = campoOficial(o);
        if (direto.presente) return direto;
        for (String k : NINHOS) {
            if (o.has(k) && o.get(k).isJsonObject()) {
                Achado nested = acharEm(o.getAsJsonObject(k), depth + 1);
                if (nested.presente) return nested;
            }
        }
        return Achado.ausente();
    }

    private static Achado campoOficial(@Nullable JsonObject o) {
        if (o == null) return Achado.ausente();
        for (String k : CAMPOS) {
            if (!o.has(k) || o.get(k).isJsonNull()) continue;
            try {
                // Non-primitive values under a key, such as objects or arrays, are skipped and the
                // next key is tried. A primitive returns at once, even when its trimmed text is
                // empty.
                if (o.get(k).isJsonPrimitive()) {
                    String s = o.get(k).getAsString();
                    return Achado.de(s == null ? "" : s.trim());
                }
            } catch (Exception ignored) {}
        }
        return Achado.ausente();
    }

    private static Achado acharDominioEm(@Nullable JsonObject o, int depth) {
        if (o == null || depth > 4) return Achado.ausente();
        Achado direto = campoDominio(o);
        if (direto.presente) return direto;
        for (String k : NINHOS) {
            if (o.has(k) && o.get(k).isJsonObject()) {
                Achado nested = acharDominioEm(o.getAsJsonObject(k), depth + 1);
                if (nested.presente) return nested;
            }
        }
        return Achado.ausente();
    }

    private static Achado campoDominio(@Nullable JsonObject o) {
        if (o == null) return Achado.ausente();
        for (String k : CAMPOS_DOMINIO) {
            // Same rule as campoOficial: the first key with a non-null primitive decides, even if
            // its value is empty.
            if (!o.has(k) || o.get(k).isJsonNull()) continue;
            try {
                if (o.get(k).isJsonPrimitive()) {
                    String s = o.get(k).getAsString();
                    return Achado.de(s == null ? "" : s.trim());
                }
            } catch (Exception ignored) {}
        }
        return Achado.ausente();
    }

    @Nullable
    private static Limites limites() {
        try {
            // Exceptions from the BetSlip singleton are swallowed and treated as having no
            // limites.
            return BetSlip.get().limites;
        } catch (Exception ignored) {}
        return null;
    }

    static String aplicarPlaceholders(String template, @Nullable Comprovante c) {
        if (template == null || template.isEmpty()) return "";
        String url = urlBilhete(c);
        // The URL and bank name are computed once per call and reused for every match.
        String banca = nomeSessao();
        Matcher m = CHAVE.matcher(template);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            // Exactly one group is set per match; the key is lowercased so that valorPlaceholder
            // compares against lowercase names only.
            String key = m.group(1) != null ? m.group(1) : m.group(2);
            String val = valorPlaceholder(key == null ? "" : key.toLowerCase(Locale.ROOT),
                    c, url, banca);
            // quoteReplacement stops $ and backslash in values, such as client names, from being
            // read as group references by appendReplacement.
            m.appendReplacement(out, Matcher.quoteReplacement(val));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static String valorPlaceholder(String key, @Nullable Comprovante c,
                                             String url, String banca) {
        // The url and the bank name are resolved before the null check, so they still expand when
        // no Comprovante is given; every other key then becomes "". Unknown keys also map to "",
        // which removes {foo}-style placeholders from the text.
        if ("url".equals(key)) return url;
        if ("nomedabanca".equals(key) || "nome_banca".equals(key) || "banca".equals(key)) return banca;
        if (c == null) return "";
        // codigo and code are aliases for the coupon, which is uppercased here but not trimmed.
        if ("cupom".equals(key) || "codigo".equals(key) || "code".equals(key)) {
            return c.cupom == null ? "" : c.cupom.toUpperCase(Locale.ROOT);
        }
        if ("cliente".equals(key) || "apostador".equals(key)) return nz(c.cliente);
        if ("vendedor".equals(key)) return nz(c.vendedor);
        if ("valor".equals(key)) return Money.formatBrl(c.totalApostado);
        if ("cotacao".equals(key)) return Money.formatOdd(c.cotacao);
        if ("retorno".equals(key) || "premio".equals(key)) return Money.formatBrl(c.retornoPossivel);
        if ("data".equals(key)) return nz(c.data);
        if ("tipo".equals(key)) return nz(c.tipo);
        if ("jogos".equals(key)) return String.valueOf(c.quantidadeJogos);
        return "";
    }

    private static String nomeSessao() {
        try {
            // Prefers the bank name from limites and otherwise falls back to the host of the last
            // site stored in the session.
            Limites lim = BetSlip.get().limites;
            if (lim != null && lim.nomeBanca != null && !lim.nomeBanca.trim().isEmpty()) {
                return lim.nomeBanca.trim();
            }
            SessionStore s = App.get().api.session();
            String host = SiteId.host(s.lastSite());
            if (!host.isEmpty()) return host;
        } catch (Exception ignored) {}
        return "";
    }

    @NonNull
    static String normalizarUrl(@Nullable String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        if (s.isEmpty()) return "";
        if (s.startsWith("http://") || s.startsWith("https://")) {
            return stripSlash(s);
        }
        String host = SiteId.host(s);
        if (host.isEmpty()) return stripSlash(s);
        return "https://" + host;
    }

    static String stripSlash(String url) {
        if (url == null) return "";
        String s = url.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    private static String aplicarCupomNoTemplate(String template, String cupom) {
        // An empty coupon gives "" rather than a template with unreplaced placeholders; only the
        // exact case variants listed below are replaced.
        if (template == null || cupom == null || cupom.isEmpty()) return "";
        return template
                .replace("{cupom}", cupom)
                .replace("{CUPOM}", cupom)
                .replace("{Cupom}", cupom)
                .replace("{codigo}", cupom)
                .replace("{CODIGO}", cupom)
                .replace("$cupom", cupom)
                .replace("$CUPOM", cupom);
    }

    private static boolean pareceTemplateCupom(String s) {
        if (s == null || s.isEmpty()) return false;
        String l = s.toLowerCase(Locale.ROOT);
        return l.contains("{cupom}") || l.contains("{codigo}") || l.contains("$cupom");
    }

    private static boolean parecePathCupom(String s) {
        if (s == null) return false;
        String l = s.toLowerCase(Locale.ROOT);
        return l.contains("/bilhete") || l.contains("/consulta");
    }

    private static String pathDeValor(String s) {
        if (s == null || s.isEmpty()) return "";
        String l = s.toLowerCase(Locale.ROOT);
        if (l.contains("/consulta")) return "/consulta";
        if (l.contains("/bilhete")) return "/bilhete";
        return "";
    }

    static boolean pareceFraseOuPath(String s) {
        return pareceSoFrase(s) || parecePathCupom(s);
    }

    private static boolean pareceSoFrase(String s) {
        // The caller must pass a non-null string; the 80-character limit treats long text as a
        // message rather than a domain.
        return s.contains("{") || s.contains("$") || s.length() > 80;
    }

    @Nullable
    private static JsonElement parseEl(@Nullable String json) {
        if (json == null || json.trim().isEmpty()) return null;
        try {
            return JsonParser.parseString(json);
        } catch (Exception ignored) {
            return null;
        }
    }

    @Nullable
    private static JsonObject raiz(@Nullable String json) {
        JsonElement el = parseEl(json);
        if (el == null) return null;
        // For an array root only the first element is used, and only if it is an object.
        if (el.isJsonArray() && el.getAsJsonArray().size() > 0
                && el.getAsJsonArray().get(0).isJsonObject()) {
            return el.getAsJsonArray().get(0).getAsJsonObject();
        }
        return el.isJsonObject() ? el.getAsJsonObject() : null;
    }

    private static String texto(@Nullable JsonObject o, String... keys) {
        if (o == null) return "";
        // The result is trimmed, so values made only of whitespace count as empty for callers.
        return ApiClient.firstString(o, keys).trim();
    }

    private static String nz(@Nullable String s) {
        return s == null ? "" : s.trim();
    }
}
