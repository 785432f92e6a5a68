/*
 * Models one bet selection and converts it between an in-app match/odd pair, an outgoing JSON
 * payload and loosely shaped incoming JSON. from builds it from a MatchItem and an OddItem.
 * fromJson reads many alternative key names and splits combined "market: selection" text through
 * separarMercadoSelecao. It finds a kickoff through pickDate, which searches the object, then
 * named nested objects, then any nested object. toJson writes the fields back, and toArray maps a
 * list through it. linhaMercado, textoSelecao and textoMercado derive display text from groupOpp
 * and odd.
 */
package site.torvavio.app.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import site.torvavio.app.ApiClient;
import site.torvavio.app.MediaUrl;

public class Palpite {
    public final long idOdd;
    public final long partida;
    public final String odd;
    public final double cotacao;
    public final String league;
    /**
     * Unlike most fields this one is not final; when it is null or empty, toJson omits every date
     * key.
     */
    public String date;
    public final String home;
    public final String away;
    public final String sport;
    public final String groupOpp;
    public final String type;
    /**
     * Empty by default; toJson writes image_logo_home and image_logo_away only when these hold
     * text.
     */
    public String logoHome = "";
    public String logoAway = "";
    /** Sinaliza pagamento antecipado (PA). */
    public boolean pagamentoAntecipado;

    public Palpite(long idOdd, long partida, String odd, double cotacao, String league,
                   String date, String home, String away, String sport, String groupOpp, String type) {
        this.idOdd = idOdd;
        this.partida = partida;
        this.odd = odd;
        this.cotacao = cotacao;
        this.league = league;
        this.date = date;
        this.home = home;
        this.away = away;
        this.sport = sport;
        this.groupOpp = groupOpp;
        this.type = type;
    }

    /**
     * Null strings reach addProperty unchanged; only date, the logos and the early-payment flag
     * are conditional.
     */
    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("idOdd", idOdd);
        o.addProperty("partida", partida);
        o.addProperty("odd", odd);
        o.addProperty("cotacao", cotacao);
        o.addProperty("league", league);
        if (date != null && !date.isEmpty()) {
            o.addProperty("date", date);
            // Mesma data repetida sob nomes alternativos.
            o.addProperty("kickoff_at", date);
            o.addProperty("data_jogo", date);
            o.addProperty("data_hora", date);
        }
        o.addProperty("home", home);
        o.addProperty("away", away);
        o.addProperty("sport", sport);
        o.addProperty("group_opp", groupOpp);
        o.addProperty("type", type);
        if (logoHome != null && !logoHome.isEmpty()) o.addProperty("image_logo_home", logoHome);
        if (logoAway != null && !logoAway.isEmpty()) o.addProperty("image_logo_away", logoAway);
        // Every serialized selection is marked as selected, whatever the source object said.
        o.addProperty("selected", true);
        if (pagamentoAntecipado) {
            // Envia as duas chaves de pagamento antecipado.
            o.addProperty("pagamento_antecipado", 1);
            o.addProperty("pa", 1);
        }
        return o;
    }

    public static Palpite from(MatchItem m, OddItem odd) {
        // The ISO date is converted by Money.isoToPayloadDate and the sport by
        // Esporte.labelPalpite, so these fields hold payload-ready text rather than the raw match
        // values.
        Palpite p = new Palpite(odd.idOdd(), m.id, odd.odd, odd.cotacao, m.leagueTitle,
                Money.isoToPayloadDate(m.dateIso), m.home, m.away, Esporte.labelPalpite(m.sport),
                odd.groupOpp, odd.type);
        // Logos go through MediaUrl.resolve, and the early-payment flag is computed from both the
        // match and the odd.
        p.pagamentoAntecipado = PagamentoAntecipado.enviarNoPalpite(m, odd);
        p.logoHome = MediaUrl.resolve(m.logoHome);
        p.logoAway = MediaUrl.resolve(m.logoAway);
        return p;
    }

    /** Aceita campos com nomes diferentes para o mesmo dado. */
    public static Palpite fromJson(JsonObject o) {
        // A null object still yields a usable placeholder: zero ids, zero price, empty strings,
        // the football label and type "pre".
        if (o == null) {
            return new Palpite(0, 0, "", 0, "", "", "", "", Esporte.LABEL_FUTEBOL, "", "pre");
        }
        // The price stays 0 when the key is missing, null or not readable as a number; the
        // exception is swallowed.
        double cot = 0;
        try {
            if (o.has("cotacao") && !o.get("cotacao").isJsonNull()) cot = o.get("cotacao").getAsDouble();
        } catch (Exception ignored) {
        }
        // Mercado e seleção podem vir juntos num mesmo campo ("mercado: seleção").
        // Ex.: group_opp="456 Gols - Menos de 5,5", odd="Over"
        String groupRaw = ApiClient.firstString(o, "group_opp", "mercado", "grupo", "tipo_odd", "group", "market");
        String oddRaw = ApiClient.firstString(o, "palpite", "selecao", "escolha", "tip", "selection", "opp", "odd");
        String palpiteTxt = ApiClient.firstString(o, "palpite_txt", "descricao_odd", "odd_label", "descricao");
        // corrigido[0] is the market and corrigido[1] the selection; they replace groupOpp and odd
        // below.
        String[] corrigido = separarMercadoSelecao(groupRaw, oddRaw, palpiteTxt);

        // Aceita partida aninhada (jogo/partida/match/evento/event/game/fixture).
        JsonObject nest = ApiClient.firstObject(o, "jogo", "partida", "match", "evento", "event", "game", "fixture");
        // Top-level keys win; the nested match object is consulted only when all three give 0, and
        // there its "id" is tried first.
        long partida = longField(o, "partida", "match_id", "event_id");
        if (partida == 0 && nest != null) partida = longField(nest, "id", "partida", "match_id", "event_id");
        String league = ApiClient.firstString(o, "league", "liga", "campeonato");
        String home = ApiClient.firstString(o, "home", "casa", "mandante", "time_casa");
        String away = ApiClient.firstString(o, "away", "fora", "visitante", "time_fora");
        // Each of league, home and away falls back to the nested object separately, only when the
        // top-level value is empty.
        if (nest != null) {
            if (league.isEmpty()) league = ApiClient.firstString(nest, "league", "liga", "campeonato");
            if (home.isEmpty()) home = ApiClient.firstString(nest, "home", "casa", "mandante", "time_casa");
            if (away.isEmpty()) away = ApiClient.firstString(nest, "away", "fora", "visitante", "time_fora");
        }
        Palpite p = new Palpite(
                longField(o, "idOdd", "id_odd", "id"),
                partida,
                corrigido[1], cot,
                league,
                pickDate(o),
                home,
                away,
                Esporte.labelPalpite(ApiClient.firstString(o, "sport", "esporte")),
                corrigido[0],
                ApiClient.firstString(o, "type"));
        p.pagamentoAntecipado = PagamentoAntecipado.flagTrue(o, "pa", "pagamento_antecipado");
        p.logoHome = MediaUrl.first(o, "image_logo_home", "home_logo", "logo_home", "home_image", "image_home", "team_home_logo", "logoHome");
        p.logoAway = MediaUrl.first(o, "image_logo_away", "away_logo", "logo_away", "away_image", "image_away", "team_away_logo", "logoAway");
        return p;
    }

    /** Linha do mercado exatamente como na aposta (ex.: "Time X: Gol", "Menos de 3: escanteios"). */
    public String linhaMercado() {
        // Trace: groupOpp "456 Gols - Menos de 5,5" and odd "Over" have no colon, so the result is
        // "456 Gols - Menos de 5,5: Over". With groupOpp "Time X: Gol" and odd "Gol", the group
        // ends with the odd text, so the group is returned alone.
        String g = nz(groupOpp);
        String s = nz(odd);
        if (s.contains(":") && aposDoisPontos(s).length() > 0) return s;
        if (g.contains(":") && aposDoisPontos(g).length() > 0 && (s.isEmpty() || g.toLowerCase().endsWith(s.toLowerCase()))) {
            return g;
        }
        if (g.isEmpty()) return s;
        if (s.isEmpty()) return g;
        // Same text on both sides is shown once, in the group's spelling.
        if (s.equalsIgnoreCase(g)) return g;
        return g + ": " + s;
    }

    /** ex.: texto que sai da odd no extrato apos ':' */
    public String textoSelecao() {
        // Priority: text after a colon in odd, then odd itself, then text after a colon in
        // groupOpp; otherwise the empty string. Example: odd "Menos de 5,5: Over" gives "Over".
        String s = nz(odd);
        if (s.contains(":") && aposDoisPontos(s).length() > 0) {
            return aposDoisPontos(s);
        }
        if (!s.isEmpty()) return s;
        String g = nz(groupOpp);
        if (g.contains(":") && aposDoisPontos(g).length() > 0) return aposDoisPontos(g);
        return s;
    }

    /** nome do mercado, ex.: "Menos de 3=> Escanteios" em "Menos de 3=> Escanteios: Time X" */
    public String textoMercado() {
        // Cuts at the first colon only. Example: "Menos de 3=> Escanteios: Time X" gives "Menos de
        // 3=> Escanteios"; without a colon the whole group is returned.
        String g = nz(groupOpp);
        if (g.contains(":")) {
            return g.substring(0, g.indexOf(':')).trim();
        }
        return g;
    }

    /**
     * Returns {market, selection}. Sources are tried in order: the description text, the selection
     * text, then the group, and each must contain a colon followed by non-blank text. Example:
     * palpiteTxt "Gols:" is ignored because nothing follows the colon.
     */
    private static String[] separarMercadoSelecao(String groupRaw, String oddRaw, String palpiteTxt) {
        String grupo = nz(groupRaw);
        String odd = nz(oddRaw);
        String blob = nz(palpiteTxt);

        if (blob.contains(":") && aposDoisPontos(blob).length() > 0) {
            int i = blob.indexOf(':');
            return new String[]{blob.substring(0, i).trim(), blob.substring(i + 1).trim()};
        }

        // Campo "palpite" no objeto (ex.: "456 Gols - Menos de 5,5: Over")
        if (odd.contains(":") && aposDoisPontos(odd).length() > 0) {
            int i = odd.indexOf(':');
            String mercado = odd.substring(0, i).trim();
            String selecao = odd.substring(i + 1).trim();
            // An explicit, different group outranks the market prefix inside the selection.
            // Example: group "Gols" with odd "Total: Over" gives {"Gols", "Over"}.
            if (!grupo.isEmpty() && !grupo.equalsIgnoreCase(mercado)) {
                return new String[]{grupo, selecao};
            }
            return new String[]{mercado, selecao};
        }

        // group_opp com o par completo ("456 Gols - Menos de 5,5: Over") e odd vazia
        if (grupo.contains(":") && aposDoisPontos(grupo).length() > 0 && odd.isEmpty()) {
            int i = grupo.indexOf(':');
            return new String[]{grupo.substring(0, i).trim(), grupo.substring(i + 1).trim()};
        }

        // No usable colon anywhere: the raw values are kept, trimmed, with null turned into empty.
        return new String[]{grupo, odd};
    }

    /**
     * Returns "" when there is no colon, when the colon is the last character, or when only spaces
     * follow it ("A: " gives "").
     */
    private static String aposDoisPontos(String s) {
        int idx = s.indexOf(':');
        if (idx < 0 || idx >= s.length() - 1) return "";
        return s.substring(idx + 1).trim();
    }

    /**
     * Three passes, each stopping at the first non-blank result: the object itself, then the ten
     * listed nested keys in order, then every nested object in key order.
     */
    private static String pickDate(JsonObject o) {
        String v = pickDateOn(o);
        if (!Money.blankDate(v)) return v;
        for (String nest : new String[]{"jogo", "partida", "match", "evento", "event", "game", "fixture", "info", "evento_jogo", "match_info"}) {
            JsonObject sub = ApiClient.firstObject(o, nest);
            if (sub != null) {
                v = pickDateOn(sub);
                if (!Money.blankDate(v)) return v;
            }
        }
        if (o == null) return "";
        // Failures while reading one nested value are swallowed so that the scan continues with
        // the next key.
        for (String key : o.keySet()) {
            try {
                if (o.get(key).isJsonObject()) {
                    v = pickDateOn(o.getAsJsonObject(key));
                    if (!Money.blankDate(v)) return v;
                }
            } catch (Exception ignored) {
            }
        }
        return "";
    }

    /**
     * Keys are ordered by priority, combined date-time names first and bare "date", "data" and
     * "horario" last. A value is used only if it has a clock or looks like a day; text such as
     * "hoje" is skipped.
     */
    private static String pickDateOn(JsonObject o) {
        if (o == null) return "";
        String[] fullDate = {
                "kickoff_at", "kickoffAt", "kickoff", "data_hora", "dataHora", "date_time",
                "datetime", "dateTime", "start_at", "startAt", "commence_at", "commence",
                "commence_time", "event_date", "eventDate", "match_date", "matchDate",
                "data_jogo", "dataJogo", "data_partida", "horario_jogo", "horarioJogo",
                "inicio", "inicio_jogo", "data_inicio", "scheduled", "scheduled_at",
                "date", "data", "horario"
        };
        for (String k : fullDate) {
            String v = dateValue(o, k);
            if (Money.blankDate(v)) continue;
            if (hasClock(v) || looksDay(v)) {
                String clock = firstClock(o);
                // A day-only value is completed with a separate clock. Example: data_jogo holding
                // a day and hora_jogo "20:30" give the day plus " 20:30".
                if (!hasClock(v) && !clock.isEmpty()) return v.trim() + " " + clock;
                // A bare clock that the clock keys also give waits for a day under a later key.
                if (!looksDay(v) && !clock.isEmpty()) continue;
                return v.trim();
            }
        }
        // Second pass: a day from the day-only keys joined with any clock, then either alone, then
        // a scan of date-like key names.
        String day = "";
        String clock = firstClock(o);
        for (String k : new String[]{"data_jogo", "dataJogo", "match_date", "event_date", "date", "data"}) {
            String v = dateValue(o, k);
            if (!Money.blankDate(v) && looksDay(v)) { day = v.trim(); break; }
        }
        if (!day.isEmpty() && !clock.isEmpty()) return day + " " + clock;
        if (!day.isEmpty()) return day;
        if (!clock.isEmpty()) return clock;
        return scanDateLikeKeys(o);
    }

    /**
     * Takes the first listed key whose value has a clock but no day separators and trims it to
     * five characters via clockPart.
     */
    private static String firstClock(JsonObject o) {
        for (String k : new String[]{"hora_jogo", "horario_jogo", "hora", "time", "horario", "kickoff", "start_time", "inicio"}) {
            String v = dateValue(o, k);
            if (!Money.blankDate(v) && hasClock(v) && !looksDay(v)) return clockPart(v);
        }
        return "";
    }

    /**
     * Strings are trimmed; all-digit strings of 9 to 13 characters are rejected by skipUnix.
     * Object values are searched on their own date keys. Any other shape, or a read error, gives
     * "".
     */
    private static String dateValue(JsonObject o, String key) {
        if (o == null || key == null || !o.has(key) || o.get(key).isJsonNull()) return "";
        try {
            JsonElement el = o.get(key);
            if (el.isJsonPrimitive()) {
                String s = el.getAsString();
                return skipUnix(s) ? "" : s.trim();
            }
            if (el.isJsonObject()) {
                JsonObject inner = el.getAsJsonObject();
                for (String nk : new String[]{"date", "datetime", "formatted", "iso", "data", "horario"}) {
                    String s = ApiClient.firstString(inner, nk);
                    if (!Money.blankDate(s) && !skipUnix(s)) return s.trim();
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Keys naming created, updated, deleted, aposta or valid are skipped, so record timestamps
     * such as created_at are not taken for the kickoff.
     */
    private static String scanDateLikeKeys(JsonObject o) {
        if (o == null) return "";
        for (String key : o.keySet()) {
            String lk = key.toLowerCase();
            if (lk.contains("created") || lk.contains("updated") || lk.contains("deleted")
                    || lk.contains("aposta") || lk.contains("valid")) continue;
            if (lk.contains("date") || lk.contains("data") || lk.contains("hora") || lk.contains("time")
                    || lk.contains("kick") || lk.contains("start") || lk.contains("commence") || lk.contains("inicio")) {
                String v = dateValue(o, key);
                if (!Money.blankDate(v) && (looksDay(v) || hasClock(v))) return v.trim();
            }
        }
        return "";
    }

    /**
     * Requires a digit on each side of the first colon and at least one more character after that
     * second digit. Example: "9:30" passes, "9:3" fails.
     */
    private static boolean hasClock(String v) {
        if (v == null) return false;
        int c = v.indexOf(':');
        return c >= 1 && c + 2 < v.length() && Character.isDigit(v.charAt(c - 1)) && Character.isDigit(v.charAt(c + 1));
    }

    /**
     * A rough test: at least eight characters and a '-' or '/'. A clock such as "20:30" never
     * counts as a day.
     */
    private static boolean looksDay(String v) {
        if (v == null || v.length() < 8) return false;
        return v.indexOf('-') >= 0 || v.indexOf('/') >= 0;
    }

    /**
     * Takes two characters before the first colon through two after it. Example: "Sáb 20:30h" has
     * its colon at index 6, giving "20:30". With fewer than two characters before the colon, the
     * whole trimmed value is returned.
     */
    private static String clockPart(String v) {
        if (v == null) return "";
        int c = v.indexOf(':');
        if (c < 2) return v.trim();
        int start = c - 2;
        return start + 5 <= v.length() ? v.substring(start, start + 5) : v.trim();
    }

    /**
     * Null counts as skippable; any length outside 9 to 13, or any non-digit, does not.
     */
    private static boolean skipUnix(String v) {
        if (v == null) return true;
        String t = v.trim();
        if (t.length() < 9 || t.length() > 13) return false;
        for (int i = 0; i < t.length(); i++) if (!Character.isDigit(t.charAt(i))) return false;
        return true;
    }

    private static String nzSport(String s) {
        return s == null || s.isEmpty() ? Esporte.LABEL_FUTEBOL : s;
    }

    private static String nz(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * The first key that is present, non-null and readable as a long wins; unreadable values such
     * as text fall through to the next key, and 0 means none matched.
     */
    private static long longField(JsonObject o, String... keys) {
        for (String k : keys) {
            try {
                if (o.has(k) && !o.get(k).isJsonNull()) return o.get(k).getAsLong();
            } catch (Exception ignored) {
            }
        }
        return 0;
    }

    /**
     * Keeps the list order; a null list or a null element would throw.
     */
    public static JsonArray toArray(List<Palpite> list) {
        JsonArray a = new JsonArray();
        for (Palpite p : list) a.add(p.toJson());
        return a;
    }
}
