package site.torvavio.app.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * Super Odds: flag vinda da API ({@code sd} / {@code super_odds} / {@code superOdds})
 * e regra de destaque do botão da odd.
 */
public final class SuperOdds {

    /** Imagem exibida no botão com Super Odds. */
    public static final String FIRE_URL =
            "https://betsite.example/images/super-odds-fire.png";

    private SuperOdds() {}

    /** Flag de Super Odds do jogo; nunca vale no ao vivo. */
    public static boolean matchTemSuperOdds(MatchItem match, boolean isLive) {
        return match != null && !isLive && match.superOdds;
    }

    /** Pré-jogo: flag no JSON do jogo ou alguma odd acima da cotação original. */
    public static boolean doMatchJson(JsonObject o) {
        if (o == null) return false;
        if (flagTrue(o)) return true;
        if (o.has("odds") && o.get("odds").isJsonArray()) {
            return algumaElevada(o.getAsJsonArray("odds"));
        }
        return false;
    }

    /** Flag {@code sd} / {@code super_odds} na API. */
    public static boolean flagTrue(JsonObject o) {
        return flagTrue(o, "super_odds", "superOdds", "sd");
    }

    public static boolean flagTrue(JsonObject o, String... keys) {
        if (o == null) return false;
        for (String k : keys) {
            // The first key that is present and not null decides, in the order super_odds,
            // superOdds, sd. A false there is returned without checking the later keys.
            if (!o.has(k) || o.get(k).isJsonNull()) continue;
            return isSdTrue(o.get(k));
        }
        return false;
    }

    /** Alguma odd da lista tem cotação acima da original? */
    public static boolean algumaElevada(JsonArray odds) {
        if (odds == null) return false;
        for (int i = 0; i < odds.size(); i++) {
            if (!odds.get(i).isJsonObject()) continue;
            JsonObject o = odds.get(i).getAsJsonObject();
            if (elevada(num(o, "cotacao"), num(o, "cotacaoOriginal", "cotacao_original"))) {
                return true;
            }
        }
        return false;
    }

    /** Cotação acima da original (com pequena tolerância). */
    public static boolean elevada(double cotacao, double cotacaoOriginal) {
        // A missing original, which num returns as 0, never counts as raised. The 0.0001 margin
        // keeps 2.0 against 2.00005 from lighting up.
        return cotacaoOriginal > 0 && cotacao > cotacaoOriginal + 0.0001;
    }

    /**
     * Deve destacar o botão?
     * Se alguma seleção do jogo tem a flag, só as seleções com a flag acendem.
     * Caso contrário vale a flag do jogo (fora do ao vivo).
     */
    public static boolean destacarBotao(OddItem odd, MatchItem match, boolean isLive) {
        if (odd == null) return false;
        boolean algumaSelecaoComSd = temFlag(match != null ? match.casa : null)
                || temFlag(match != null ? match.empate : null)
                || temFlag(match != null ? match.fora : null);
        // Once any selection carries its own flag, only this odd's flag matters. The match flag
        // and isLive are not consulted then.
        if (algumaSelecaoComSd) {
            return odd.superOdds;
        }
        return matchTemSuperOdds(match, isLive);
    }

    public static boolean temFlag(OddItem odd) {
        return odd != null && odd.superOdds;
    }

    /** Cotação de referência informada pela API. */
    public static double cotacaoOriginal(JsonObject o) {
        return num(o, "cotacaoOriginal", "cotacao_original");
    }

    private static boolean isSdTrue(JsonElement el) {
        if (el == null || el.isJsonNull()) return false;
        try {
            if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isBoolean()) {
                return el.getAsBoolean();
            }
            if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isNumber()) {
                // Numbers count as true only when equal to 1 within 0.0001, so 0 and 2 are false.
                return Math.abs(el.getAsDouble() - 1.0) < 0.0001;
            }
            // Strings count as true only for "1" or "true", trimmed and in any case. Objects and
            // arrays throw here and end as false.
            String s = el.getAsString().trim().toLowerCase(Locale.ROOT);
            return "1".equals(s) || "true".equals(s);
        } catch (Exception ignored) {
            return false;
        }
    }

    private static double num(JsonObject o, String... keys) {
        if (o == null) return 0;
        for (String k : keys) {
            try {
                if (o.has(k) && !o.get(k).isJsonNull()) {
                    // A value that cannot be read as a number is skipped in favour of the next
                    // key. With no key left the result is 0.
                    return o.get(k).getAsDouble();
                }
            } catch (Exception ignored) {}
        }
        return 0;
    }
}
