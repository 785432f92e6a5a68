/*
 * Reads a cambista's commission percentage and payout from user JSON that may use any of several
 * key names, stores level and percentage in the session, and works out the amount to send.
 * absorver parses the user JSON into SessionStore; valorParaEnvio later reads the session
 * percentage through percentualSessao, falls back to Limites.comissaoCambista, and applies
 * calcular to the possible return.
 */
package site.torvavio.app.model;

import com.google.gson.JsonObject;

import java.util.Locale;

import site.torvavio.app.ApiClient;
import site.torvavio.app.SessionStore;

/** Comissão e valor do cambista (resposta da API ou comissão na sessão). */
public final class CambistaPaga {

    private static final String[] PCT_KEYS = {
            "comissao", "comissao_cambista", "percentual_cambista",
            "taxa_cambista", "porc_cambista", "desconto_cambista",
            "comicao", "porcentagem_cambista", "perc_cambista", "comissao_percentual"
    };

    private static final String[] VALOR_KEYS = {
            "retorno_cambista", "valor_cambista", "cambista_paga",
            "paga_cambista", "retornoCambista", "valorCambista"
    };

    private CambistaPaga() {}

    /**
     * Case-insensitive after trimming: any level containing "cambista", or exactly "c", counts;
     * null does not.
     */
    public static boolean isCambista(String nivel) {
        if (nivel == null) return false;
        String n = nivel.trim().toLowerCase(Locale.ROOT);
        return n.contains("cambista") || n.contains("cambista_app") || n.equals("c");
    }

    /** Percentual de comissão a partir dos JSON do usuário. */
    public static double percentualDe(JsonObject... objs) {
        // The first object, in argument order, with a positive value wins; zero, negative or
        // unreadable values fall through, and 0 means none was found.
        for (JsonObject o : objs) {
            Double raw = pickNumber(o, PCT_KEYS);
            if (raw != null && raw > 0) return normalizarPct(raw);
        }
        return 0;
    }

    /** Valor em moeda, se a API enviar. */
    public static Double valorDe(JsonObject... objs) {
        for (JsonObject o : objs) {
            Double v = pickNumber(o, VALOR_KEYS);
            if (v != null && v > 0) return v;
        }
        return null;
    }

    /** 0,12 → 12 %; 12 → 12; valores > 100 limitados. */
    public static double normalizarPct(double raw) {
        // Exactly 1.0 stays 1 %, since only values strictly below 1 are read as fractions; 150
        // becomes 100.
        if (raw <= 0) return 0;
        if (raw < 1.0) return raw * 100.0;
        if (raw > 100) return 100;
        return raw;
    }

    public static double calcular(double retornoPossivel, double percentual) {
        if (retornoPossivel <= 0 || percentual <= 0) return 0;
        // Deducts the commission share, e.g. 200 at 12 % gives 200 × 0.88 = 176.
        return retornoPossivel * (1.0 - percentual / 100.0);
    }

    /** Comissão ativa na sessão ou, na falta dela, nos limites. */
    public static double percentualSessao(SessionStore s, Limites lim) {
        double p = s == null ? 0 : s.comissaoPct();
        if (p <= 0 && lim != null) p = lim.comissaoCambista;
        return p;
    }

    /**
     * Valor a enviar para o cambista.
     * Cliente comum sem comissão na sessão: 0.
     */
    public static double valorParaEnvio(SessionStore s, Limites lim, double retornoPossivel) {
        double pct = percentualSessao(s, lim);
        if (pct <= 0) return 0;
        // A non-cambista whose percentage came only from the Limites fallback gets 0; a positive
        // session percentage keeps the payout even for a non-cambista.
        if (s != null && !isCambista(s.nivel()) && s.comissaoPct() <= 0) return 0;
        return calcular(retornoPossivel, pct);
    }

    /** Atualiza nível e comissão na sessão a partir do JSON do usuário. */
    public static void absorver(SessionStore s, String userJson, Limites lim) {
        if (s == null) return;
        JsonObject root = ApiClient.asObject(userJson);
        JsonObject user = ApiClient.firstObject(root, "user", "usuario", "data");
        // The user fields may sit under "user", "usuario" or "data", or directly on the root.
        if (user == null) user = root;

        String nivel = ApiClient.firstString(user, "nivel", "level", "tipo", "role");
        if (nivel.isEmpty()) nivel = ApiClient.firstString(root, "nivel", "level");
        if (!nivel.isEmpty()) s.saveNivel(nivel);

        double pct = percentualDe(user, root);
        // s.nivel() is read after the save above, so a level that just arrived already counts
        // here.
        if (pct <= 0 && lim != null && isCambista(s.nivel())) {
            pct = lim.comissaoCambista;
        }
        // A non-positive result leaves the stored percentage unchanged.
        if (pct > 0) s.saveComissaoPct(pct);
    }

    /**
     * Keys are tried in array order; a non-numeric value is retried as a money string, and if both
     * parses fail the next key is tried. Negative numbers are returned as they are, so callers
     * must filter them.
     */
    private static Double pickNumber(JsonObject o, String[] keys) {
        if (o == null) return null;
        for (String k : keys) {
            if (!o.has(k) || o.get(k).isJsonNull()) continue;
            try {
                return o.get(k).getAsDouble();
            } catch (Exception e) {
                try {
                    return Money.parseValor(o.get(k).getAsString());
                } catch (Exception ignored) {}
            }
        }
        return null;
    }
}
