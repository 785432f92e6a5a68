/*
 * Turns API response bodies and exceptions into one line of readable text, never raw JSON or an
 * HTML error page. extrair searches JSON recursively for a message, limpar drops blank and HTML
 * bodies, and traduzir applies per-status defaults and the blocked-cambista text. indicaBloqueio
 * combines exact keys, known phrases and boolean flags in the JSON. ApiException calls de(code,
 * body) and indicaBloqueio when it is built.
 */
package site.torvavio.app;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;
import java.util.Map;

/**
 * Extrai a mensagem real do JSON da API.
 * Nunca deixa JSON bruto aparecer na tela do cambista.
 */
public final class ApiMensagem {
    /** Mensagem para bloqueio de cambista. */
    public static final String BLOQUEADO =
        "Este cambista está bloqueado e não pode criar apostas.";

    private static final String GENERICA =
        "Não foi possível concluir.";

    private ApiMensagem() {}

    public static String de(Exception e) {
        return de(e, "");
    }

    /**
     * The order is text from the API body, then the cleaned exception message, then the trimmed
     * fallback, then the generic text. Passing code 0 to traduzir skips the 401 and 404 defaults
     * for plain exception messages.
     */
    public static String de(Exception e, String fallback) {
        if (e instanceof ApiException) {
            ApiException apiEx = (ApiException) e;
            String t = de(apiEx.code, apiEx.body);
            if (!t.isEmpty()) return t;
        }
        if (e != null) {
            String t = limpar(e.getMessage());
            if (!t.isEmpty()) return traduzir(t, 0, t);
        }
        if (fallback != null && !fallback.trim().isEmpty()) return fallback.trim();
        return GENERICA;
    }

    public static String de(int code, String body) {
        String extraido = extrair(body);
        return traduzir(extraido, code, body == null ? "" : body);
    }

    /** Corpo de resposta: nunca JSON cru, HTML de erro nem texto vazio. */
    public static String limpar(String raw) {
        if (raw == null) return "";
        String t = raw.trim();
        if (t.isEmpty() || pareceHtml(t)) return "";
        if (t.startsWith("{") || t.startsWith("[")) return extrair(t);
        return t;
    }

    /**
     * Checks the extracted text first, matching either an exact key or a phrase. Only then does it
     * look for a true-like flag at the JSON root or in the user object.
     */
    public static boolean indicaBloqueio(int code, String body) {
        if (code == 401) return false;
        String extraido = extrair(body);
        if (ehChaveBloqueio(extraido) || fraseBloqueioExplicita(extraido)) return true;
        return flagBloqueadoNoJson(body);
    }

    /**
     * Plain text is returned trimmed. HTML and JSON that fails to parse both yield "".
     */
    static String extrair(String raw) {
        if (raw == null) return "";
        String t = raw.trim();
        if (t.isEmpty()) return "";
        if (pareceHtml(t)) return "";
        if (!t.startsWith("{") && !t.startsWith("[")) return t;
        JsonElement root;
        try {
            root = JsonParser.parseString(t);
        } catch (Exception e) {
            return "";
        }
        return textoDeElemento(root, 0);
    }

    /**
     * Depth is capped at 6. Search order is message keys, then "errors", then a nested data, error
     * or result object, then any remaining key. Example:
     * {"success":false,"errors":{"email":["inválido"]}} gives "inválido".
     */
    private static String textoDeElemento(JsonElement el, int depth) {
        if (el == null || el.isJsonNull() || depth > 6) return "";
        if (el.isJsonPrimitive()) {
            try {
                return el.getAsString().trim();
            } catch (Exception e) {
                return "";
            }
        }
        if (el.isJsonArray()) {
            JsonArray arr = el.getAsJsonArray();
            for (JsonElement x : arr) {
                String s = textoDeElemento(x, depth + 1);
                if (!s.isEmpty()) return s;
            }
            return "";
        }
        if (!el.isJsonObject()) return "";
        JsonObject o = el.getAsJsonObject();

        for (String k : new String[]{"message", "msg", "erro", "error", "mensagem"}) {
            if (o.has(k) && !o.get(k).isJsonNull()) {
                String s = textoDeElemento(o.get(k), depth + 1);
                // Text that starts like JSON is skipped, so a message field holding serialized
                // JSON is never returned.
                if (!s.isEmpty() && !s.startsWith("{") && !s.startsWith("[")) return s;
            }
        }
        if (o.has("errors") && !o.get("errors").isJsonNull()) {
            String s = textoDeElemento(o.get("errors"), depth + 1);
            if (!s.isEmpty() && !s.startsWith("{") && !s.startsWith("[")) return s;
        }
        JsonObject nested = ApiClient.firstObject(o, "data", "error", "result");
        if (nested != null) {
            String s = textoDeElemento(nested, depth + 1);
            if (!s.isEmpty()) return s;
        }
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            String k = e.getKey() == null ? "" : e.getKey().toLowerCase(Locale.ROOT);
            // These keys are skipped because primitives convert to text, so {"success":false}
            // would otherwise yield "false".
            if ("success".equals(k) || "ok".equals(k) || "code".equals(k) || "status".equals(k)) continue;
            String s = textoDeElemento(e.getValue(), depth + 1);
            if (!s.isEmpty() && !s.startsWith("{") && !s.startsWith("[")) return s;
        }
        return "";
    }

    /**
     * Example: a 403 body {"message":"parceiro_bloqueado"} extracts a bare key and returns
     * BLOQUEADO. {"message":"Cambista bloqueado pela banca"} passes fraseCompleta and is returned
     * unchanged.
     */
    private static String traduzir(String extraido, int code, String body) {
        String msg = extraido == null ? "" : extraido.trim();
        if (msg.startsWith("{") || msg.startsWith("[") || pareceHtml(msg)) msg = "";

        if (code == 401) {
            return msg.isEmpty() ? "invalid_credentials" : msg;
        }
        if (code == 404) {
            return msg.isEmpty() ? "Não foi possível carregar." : msg;
        }

        boolean bloqueio = indicaBloqueio(code, body);
        if (bloqueio) {
            if (fraseCompleta(msg) && !ehChaveBloqueio(msg)) return msg;
            return BLOQUEADO;
        }
        if (!msg.isEmpty()) return msg;
        // With code 0 and no text the result is "", which lets de(Exception, fallback) move on to
        // its fallback.
        return code > 0 ? GENERICA : "";
    }

    private static boolean ehChaveBloqueio(String s) {
        if (s == null) return false;
        // Spaces become underscores, so "Parceiro Bloqueado" matches the key form.
        String t = s.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        return t.equals("parceiro_bloqueado")
            || t.equals("usuario_bloqueado")
            || t.equals("user_blocked")
            || t.equals("cambista_bloqueado");
    }

    private static boolean fraseBloqueioExplicita(String raw) {
        if (raw == null || raw.isEmpty()) return false;
        String s = raw.trim().toLowerCase(Locale.ROOT);
        if (s.startsWith("{") || s.startsWith("[")) return false;
        return s.contains("parceiro_bloqueado")
            || s.contains("usuario_bloqueado")
            || s.contains("cambista bloqueado")
            || s.contains("cambista está bloqueado")
            || s.contains("cambista esta bloqueado")
            || s.contains("usuario bloqueado")
            || s.contains("usuário bloqueado")
            || s.contains("user blocked")
            || s.contains("sem permissão para apostar")
            || s.contains("sem permissao para apostar")
            || s.contains("não pode criar apostas")
            || s.contains("nao pode criar apostas");
    }

    /**
     * Only bodies that start like JSON are inspected. The same flag keys are checked on the root
     * and then on the object that extractUser selects.
     */
    private static boolean flagBloqueadoNoJson(String raw) {
        if (raw == null || raw.trim().isEmpty()) return false;
        if (!raw.trim().startsWith("{") && !raw.trim().startsWith("[")) return false;
        JsonObject o = ApiClient.asObject(raw);
        if (flagTrue(o, "parceiro_bloqueado", "usuario_bloqueado", "cambista_bloqueado", "bloqueado", "blocked", "is_blocked")) {
            return true;
        }
        JsonObject user = ApiClient.extractUser(raw);
        return flagTrue(user, "parceiro_bloqueado", "usuario_bloqueado", "cambista_bloqueado", "bloqueado", "blocked", "is_blocked");
    }

    /**
     * The first present, non-null key decides, even when it is false. For example,
     * {"bloqueado":false,"blocked":true} gives false. A value that cannot be read as text throws
     * and is caught, so the next key is tried.
     */
    private static boolean flagTrue(JsonObject o, String... keys) {
        if (o == null) return false;
        for (String k : keys) {
            if (!o.has(k) || o.get(k).isJsonNull()) continue;
            JsonElement el = o.get(k);
            try {
                if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isBoolean()) return el.getAsBoolean();
                if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isNumber()) return el.getAsDouble() != 0;
                String s = el.getAsString().trim().toLowerCase(Locale.ROOT);
                return s.equals("sim") || s.equals("s") || s.equals("yes") || s.equals("1") || s.equals("true");
            } catch (Exception ignored) {}
        }
        return false;
    }

    /**
     * Any text containing "404 not found" also counts as HTML, so such plain messages are dropped
     * as well.
     */
    static boolean pareceHtml(String raw) {
        if (raw == null) return false;
        String s = raw.trim().toLowerCase(Locale.ROOT);
        if (s.isEmpty()) return false;
        return s.startsWith("<!doctype")
            || s.startsWith("<html")
            || s.contains("<html")
            || s.contains("<head>")
            || (s.contains("<center>") && s.contains("nginx"))
            || s.contains("404 not found");
    }

    private static boolean fraseCompleta(String s) {
        if (s == null) return false;
        String t = s.trim();
        // A full sentence means more than 12 characters, a space after the first character, and no
        // brace.
        return t.length() > 12 && t.indexOf(' ') > 0 && !t.contains("{");
    }
}
