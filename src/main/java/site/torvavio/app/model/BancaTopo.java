package site.torvavio.app.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Nome/slogan da banca para o topo do bilhete.
 *
 * Regras:
 *   nome topo: nome_topo -> nome_no_topo -> nome_no_topo_bilhete -> titulo_topo -> top_name -> nome_header
 *   nome:      nome -> nome_banca -> nome_site -> site_name
 *   slogan:    slogan -> maior_plataforma -> descricao, depois titulo -> title
 *
 * Le na raiz e em wrappers comuns (site, data, identidade, result, config,
 * limites, banca). Objetos que parecem usuario (username, login, saldo, nivel)
 * nao fornecem o nome da banca pela raiz.
 */
public final class BancaTopo {

    /**
     * Each key array is in priority order: the first key with a usable value wins.
     */
    private static final String[] NOME_TOPO =
            {"nome_topo", "nome_no_topo", "nome_no_topo_bilhete", "titulo_topo", "top_name", "nome_header"};
    private static final String[] NOME =
            {"nome", "nome_banca", "nome_site", "site_name"};
    private static final String[] SLOGAN =
            {"slogan", "maior_plataforma", "descricao"};
    /** Fallback do slogan: titulo ou title. */
    private static final String[] SLOGAN_FALLBACK =
            {"titulo", "title"};

    private static final String[] NINHOS =
            {"site", "data", "identidade", "result", "config", "limites", "banca"};

    private BancaTopo() {
    }

    /** Topo: somente as chaves de nome do topo (valor vazio conta como presente). */
    public static WhatsappFrase.Achado acharNomeTopo(String json) {
        return achar(json, NOME_TOPO, true);
    }

    /** Variante a partir do JsonObject ja parseado. */
    public static WhatsappFrase.Achado acharNomeTopoNoObjeto(JsonObject o) {
        return campo(o, NOME_TOPO, true, 0);
    }

    /**
     * Nome padrao da banca (sem prefixo de nivel). Prioridade:
     * nome -> nome_banca -> nome_site -> site_name, primeiro nos wrappers.
     */
    public static WhatsappFrase.Achado acharNome(String json) {
        return acharNomeEl(parseEl(json));
    }

    /** Variante a partir do JsonObject ja parseado. */
    public static WhatsappFrase.Achado acharNomeNoObjeto(JsonObject o) {
        return acharNomeObj(o);
    }

    /** Valor em texto de {@link #acharNome}; "" se ausente. */
    public static String nomeDe(String json) {
        WhatsappFrase.Achado a = acharNome(json);
        return a.presente ? a.valor : "";
    }

    /** Slogan/maior_plataforma/descricao, com fallback titulo/title. */
    public static WhatsappFrase.Achado acharSlogan(String json) {
        WhatsappFrase.Achado a = achar(json, SLOGAN, false);
        // The titulo/title fallback is used when the slogan keys are absent or empty. Its result
        // is returned even if it too is absent.
        if (a.presente && !a.valor.isEmpty()) {
            return a;
        }
        return achar(json, SLOGAN_FALLBACK, false);
    }

    /** Variante a partir do JsonObject ja parseado. */
    public static WhatsappFrase.Achado acharSloganNoObjeto(JsonObject o) {
        WhatsappFrase.Achado a = campo(o, SLOGAN, false, 0);
        if (a.presente && !a.valor.isEmpty()) {
            return a;
        }
        return campo(o, SLOGAN_FALLBACK, false, 0);
    }

    /** Valor em texto de {@link #acharNomeTopo}; "" se ausente. */
    public static String nomeTopoDe(String json) {
        WhatsappFrase.Achado a = acharNomeTopo(json);
        return a.presente ? a.valor : "";
    }

    /** Valor em texto de {@link #acharSlogan}; "" se ausente. */
    public static String sloganDe(String json) {
        WhatsappFrase.Achado a = acharSlogan(json);
        return a.presente ? a.valor : "";
    }

    /** Nome para o destaque dentro do box dos bilhetes (nome > topo). */
    public static String destaqueDe(String nome, String nomeTopo) {
        // The trimmed name wins; the top name is used only when the name is null or blank.
        String n = (nome == null) ? "" : nome.trim();
        if (!n.isEmpty()) {
            return n;
        }
        return nomeTopo == null ? "" : nomeTopo.trim();
    }

    private static WhatsappFrase.Achado acharNomeEl(JsonElement el) {
        if (el == null) {
            return WhatsappFrase.Achado.ausente();
        }
        // For an array, only the first element is read, and only if it is an object.
        if (el.isJsonArray()) {
            JsonArray arr = el.getAsJsonArray();
            if (arr.size() > 0 && arr.get(0).isJsonObject()) {
                return acharNomeObj(arr.get(0).getAsJsonObject());
            }
            return WhatsappFrase.Achado.ausente();
        }
        if (el.isJsonObject()) {
            return acharNomeObj(el.getAsJsonObject());
        }
        return WhatsappFrase.Achado.ausente();
    }

    private static WhatsappFrase.Achado acharNomeObj(JsonObject o) {
        if (o == null) {
            return WhatsappFrase.Achado.ausente();
        }
        // The name is searched in the wrappers before the root. A wrapper whose name is empty is
        // passed over, so the next wrapper or the root can still supply one.
        for (String n : NINHOS) {
            if (o.has(n) && o.get(n).isJsonObject()) {
                // campo also descends into wrappers nested inside this wrapper.
                WhatsappFrase.Achado nested = campo(o.getAsJsonObject(n), NOME, false, 0);
                if (nested.presente && !nested.valor.isEmpty()) {
                    return nested;
                }
            }
        }
        // When the root looks like a user, its own nome fields are never used. This keeps a user's
        // name from showing as the bank name.
        if (pareceUsuario(o)) {
            return WhatsappFrase.Achado.ausente();
        }
        return campo(o, NOME, false, 0);
    }

    private static boolean pareceUsuario(JsonObject o) {
        if (o == null) {
            return false;
        }
        return o.has("username")
                || o.has("login")
                || o.has("saldo_simples")
                || o.has("saldoSimples")
                || o.has("nivel");
    }

    private static WhatsappFrase.Achado achar(String json, String[] keys, boolean vazioConta) {
        JsonElement el = parseEl(json);
        if (el == null) {
            return WhatsappFrase.Achado.ausente();
        }
        if (el.isJsonArray()) {
            JsonArray arr = el.getAsJsonArray();
            if (arr.size() > 0 && arr.get(0).isJsonObject()) {
                return campo(arr.get(0).getAsJsonObject(), keys, vazioConta, 0);
            }
            return WhatsappFrase.Achado.ausente();
        }
        if (el.isJsonObject()) {
            return campo(el.getAsJsonObject(), keys, vazioConta, 0);
        }
        return WhatsappFrase.Achado.ausente();
    }

    private static WhatsappFrase.Achado campo(
            JsonObject o, String[] keys, boolean vazioConta, int depth) {
        // Depth 0 is the object passed in, so at most five nested levels are searched before
        // giving up.
        if (o == null || depth > 4) {
            return WhatsappFrase.Achado.ausente();
        }
        for (String k : keys) {
            if (o.has(k) && !o.get(k).isJsonNull()) {
                try {
                    // Only primitive values are read. Objects and arrays under a key are skipped,
                    // and a read that throws moves on to the next key.
                    if (o.get(k).isJsonPrimitive()) {
                        String s = o.get(k).getAsString();
                        s = s == null ? "" : s.trim();
                        // When vazioConta is set, a key holding "" counts as found and stops the
                        // search. For the top name, an explicit empty value therefore wins over
                        // values in wrappers.
                        if (!s.isEmpty() || vazioConta) {
                            return WhatsappFrase.Achado.de(s);
                        }
                    }
                } catch (Exception ignored) {
                    // proxima chave
                }
            }
        }
        for (String n : NINHOS) {
            if (o.has(n) && o.get(n).isJsonObject()) {
                WhatsappFrase.Achado nested =
                        campo(o.getAsJsonObject(n), keys, vazioConta, depth + 1);
                // A nested result is returned as soon as it is present. With vazioConta set, this
                // includes an empty value.
                if (nested.presente) {
                    return nested;
                }
            }
        }
        return WhatsappFrase.Achado.ausente();
    }

    private static JsonElement parseEl(String json) {
        // Null, blank or unparseable input gives null, which every caller turns into ausente.
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return JsonParser.parseString(json);
        } catch (Exception ignored) {
            return null;
        }
    }
}
