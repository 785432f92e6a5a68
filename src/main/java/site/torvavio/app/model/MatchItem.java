/*
 * Holds one match row and builds it from API JSON in parse, which sorts the odds array into home,
 * draw and away entries by label, turns the listed odds count into a count of markets beyond those
 * main ones, and reads score, minute, status and logos from the first alias key present. After
 * construction the mutable fields are updated in place: stampClock records the live-clock snapshot
 * that LiveClock.computeShownMinute reads, and applyGolFlash compares against the previous
 * instance of the same match. sameVisible then tells whether the row's shown content changed.
 */
package site.torvavio.app.model;

import com.google.gson.JsonObject;

import java.util.Locale;

import site.torvavio.app.ApiClient;
import site.torvavio.app.ApiConfig;
import site.torvavio.app.MediaUrl;

/** Partida da lista. */
public class MatchItem {
    public final long id;
    public final long eventId;
    public final String sport;       // rótulo via Esporte.labelPalpite
    public final String home;
    public final String away;
    public final String logoHome;
    public final String logoAway;
    public final String dateIso;
    /**
     * Despite the name, instances built by parse hold only the odds beyond the main home/draw/away
     * ones, not the full listed total.
     */
    public final int countOdd;
    public final String leagueTitle;
    public final String score;    // "1:0" ou ""
    public String minute;   // string crua da API
    public final String statusShort; // status_short da API
    /**
     * Not a constructor argument; parse assigns it after construction.
     */
    public int extra;       // acréscimos (injury time)
    /**
     * A value of 0 or any time before now means no highlight; applyGolFlash sets it and carries it
     * across refreshes.
     */
    public long golHomeUntil; // epoch ms até o qual dura o destaque de gol da casa
    public long golAwayUntil;
    public final OddItem casa;
    public final OddItem empate; // pode ser null
    public final OddItem fora;
    public final boolean pa;
    public final boolean superOdds;

    // Snapshot do relógio vivo usado por LiveClock.computeShownMinute.
    public String clockStatusShort = "";   // status_short normalizado (1H / 2H / HT / …)
    /**
     * Null when the minute text does not start with a digit; computeShownMinute then re-parses
     * minute itself.
     */
    public Integer clockElapsed;     // minutos corridos no último snapshot
    /**
     * Stays 0 until stampClock runs, and computeShownMinute then returns the base minute without
     * adding elapsed time.
     */
    public long clockFetchedAt;      // epoch ms em que o snapshot foi capturado

    /**
     * Short form: statusShort becomes "" and both the pa and superOdds flags false.
     */
    public MatchItem(long id, long eventId, String sport, String home, String away,
                     String logoHome, String logoAway, String dateIso, int countOdd,
                     String leagueTitle, String score, String minute,
                     OddItem casa, OddItem empate, OddItem fora) {
        this(id, eventId, sport, home, away, logoHome, logoAway, dateIso, countOdd,
                leagueTitle, score, minute, "", casa, empate, fora, false, false);
    }

    public MatchItem(long id, long eventId, String sport, String home, String away,
                     String logoHome, String logoAway, String dateIso, int countOdd,
                     String leagueTitle, String score, String minute,
                     OddItem casa, OddItem empate, OddItem fora, boolean pa) {
        this(id, eventId, sport, home, away, logoHome, logoAway, dateIso, countOdd,
                leagueTitle, score, minute, "", casa, empate, fora, pa, false);
    }

    public MatchItem(long id, long eventId, String sport, String home, String away,
                     String logoHome, String logoAway, String dateIso, int countOdd,
                     String leagueTitle, String score, String minute,
                     OddItem casa, OddItem empate, OddItem fora, boolean pa, boolean superOdds) {
        this(id, eventId, sport, home, away, logoHome, logoAway, dateIso, countOdd,
                leagueTitle, score, minute, "", casa, empate, fora, pa, superOdds);
    }

    public MatchItem(long id, long eventId, String sport, String home, String away,
                     String logoHome, String logoAway, String dateIso, int countOdd,
                     String leagueTitle, String score, String minute, String statusShort,
                     OddItem casa, OddItem empate, OddItem fora, boolean pa, boolean superOdds) {
        // Every string field is stored non-null (null becomes ""), which lets sameVisible and the
        // later trim/parse calls use them directly.
        this.id = id; this.eventId = eventId; this.sport = Esporte.labelPalpite(sport);
        this.home = home == null ? "" : home; this.away = away == null ? "" : away;
        this.logoHome = logoHome == null ? "" : logoHome;
        this.logoAway = logoAway == null ? "" : logoAway;
        this.dateIso = dateIso == null ? "" : dateIso; this.countOdd = countOdd;
        this.leagueTitle = leagueTitle == null ? "" : leagueTitle;
        this.score = score == null ? "" : score; this.minute = minute == null ? "" : minute;
        this.statusShort = statusShort == null ? "" : statusShort;
        this.casa = casa; this.empate = empate; this.fora = fora;
        this.pa = pa; this.superOdds = superOdds;
    }

    /**
     * Compara só os campos visíveis na lista — não inclui os campos do relógio vivo.
     */
    public boolean sameVisible(MatchItem o) {
        if (o == null) return false;
        // Includes extra and both goal-highlight deadlines, so arming a flash counts as a visible
        // change; the clock snapshot fields are left out so restamping alone does not.
        return id == o.id && eventId == o.eventId && countOdd == o.countOdd
                && pa == o.pa && superOdds == o.superOdds
                && eq(sport, o.sport) && eq(home, o.home) && eq(away, o.away) && eq(dateIso, o.dateIso)
                && eq(logoHome, o.logoHome) && eq(logoAway, o.logoAway)
                && extra == o.extra && golHomeUntil == o.golHomeUntil && golAwayUntil == o.golAwayUntil
                && eq(score, o.score) && eq(minute, o.minute) && eq(statusShort, o.statusShort)
                && oddEq(casa, o.casa) && oddEq(empate, o.empate) && oddEq(fora, o.fora);
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Two null odds match; a non-null one is compared by OddItem.sameVisible even when the other
     * side is null.
     */
    private static boolean oddEq(OddItem a, OddItem b) {
        if (a == null) return b == null;
        return a.sameVisible(b);
    }

    /**
     * id is preferred; a missing or invalid id reads as 0 through longVal, and eventId is used
     * instead.
     */
    public long matchKey() { return id != 0 ? id : eventId; }

    /** Grava o relógio vivo lido agora. */
    public void stampClock(long nowMs) {
        this.clockFetchedAt = nowMs;
        // Status is trimmed and upper-cased so " 2h " compares as "2H" in computeShownMinute;
        // minute "45+2" gives elapsed 45 because parsing stops at the first non-digit.
        this.clockStatusShort = statusShort == null ? "" : statusShort.trim().toUpperCase(Locale.ROOT);
        this.clockElapsed = LiveClock.parseElapsed(minute);
    }

    /** Detecta subida de placar contra o snapshot anterior e arma o destaque de gol por 10 s. */
    public void applyGolFlash(MatchItem prev, long nowMs) {
        // Without a previous instance both deadlines keep their defaults of 0, so a first load
        // never flashes.
        if (prev == null) return;
        int[] before = LiveClock.parseScore(prev.score);
        int[] after = LiveClock.parseScore(score);
        // Each side is checked on its own: prev "1:0" and now "2:0" at time t arms home until t +
        // GOL_FLASH_MS, while away inherits prev's deadline. A score that drops or stays the same
        // keeps the old deadline instead of arming a new one.
        if (after[0] > before[0]) golHomeUntil = nowMs + ApiConfig.GOL_FLASH_MS;
        else golHomeUntil = prev.golHomeUntil;
        if (after[1] > before[1]) golAwayUntil = nowMs + ApiConfig.GOL_FLASH_MS;
        else golAwayUntil = prev.golAwayUntil;
    }

    public boolean isLiveType() {
        // A live basketball status decides on its own; otherwise the type of the first present
        // main odd (home, then draw, then away) decides, with "pre" when none exists.
        if (Esporte.isLiveBasketStatus(statusShort)) return true;
        String t = casa != null ? casa.type : (empate != null ? empate.type : (fora != null ? fora.type : "pre"));
        return Esporte.isTipoLive(t);
    }

    /** Parse a partir da API. */
    static MatchItem parse(JsonObject o, LeagueBlock league) {
        OddItem casa = null, empate = null, fora = null;
        int listed = 0;
        if (o.has("odds") && o.get("odds").isJsonArray()) {
            // Counts every array entry, including non-object ones skipped below; used only as the
            // last fallback for countOdd.
            listed = o.getAsJsonArray("odds").size();
            for (int i = 0; i < listed; i++) {
                if (!o.getAsJsonArray("odds").get(i).isJsonObject()) continue;
                OddItem oi = OddItem.parse(o.getAsJsonArray("odds").get(i).getAsJsonObject());
                // Labels are matched by substring in this order, so a label containing both "casa"
                // and "fora" lands in the home slot; a later entry with the same role replaces an
                // earlier one.
                String od = oi.odd == null ? "" : oi.odd.toLowerCase();
                if (od.contains("casa") || od.contains("home")) casa = oi;
                else if (od.contains("emp") || od.contains("draw")) empate = oi;
                else if (od.contains("fora") || od.contains("away")) fora = oi;
            }
        }
        // Zero or negative counts count as missing, so the camelCase key and then the array size
        // are tried next.
        int countOdd = LeagueBlock.intVal(o, "count_odd");
        if (countOdd <= 0) countOdd = LeagueBlock.intVal(o, "countOdd");
        if (countOdd <= 0) countOdd = listed;
        String sport = ApiClient.firstString(o, "sport");
        if (sport.isEmpty()) sport = ApiClient.firstString(o, "sport_slug");
        sport = Esporte.labelPalpite(sport);

        // Only main odds whose quote passes oddCotacaoValida are subtracted from the count.
        int mainsPresent = 0;
        if (Esporte.oddCotacaoValida(casa)) mainsPresent++;
        if (Esporte.oddCotacaoValida(empate)) mainsPresent++;
        if (Esporte.oddCotacaoValida(fora)) mainsPresent++;
        if (mainsPresent <= 0) {
            // Sem odds principais válidas: basquete tem 2, demais esportes 3.
            mainsPresent = Esporte.isBasqueteSlug(sport) ? 2 : 3;
        }
        // Example: count 45 with three valid mains gives 42; count 2 with no valid football mains
        // gives max(0, 2 - 3) = 0.
        int extraOdds = Math.max(0, countOdd - mainsPresent);

        String score = ApiClient.firstString(o, "score", "placar");
        // Per-side fields are used only when no combined score exists; a missing side becomes "0",
        // so home "2" with no away value gives "2:0", and with both missing the score stays empty.
        if (score.isEmpty()) {
            String hScore = ApiClient.firstString(o, "home_score", "score_home", "goals_home", "fullTimeScoreHome", "ft_home");
            String aScore = ApiClient.firstString(o, "away_score", "score_away", "goals_away", "fullTimeScoreAway", "ft_away");
            if (!hScore.isEmpty() || !aScore.isEmpty())
                score = (hScore.isEmpty() ? "0" : hScore) + ":" + (aScore.isEmpty() ? "0" : aScore);
        }
        int extra = LeagueBlock.intVal(o, "extra");
        if (extra <= 0) extra = LeagueBlock.intVal(o, "extra_time");
        if (extra <= 0) extra = LeagueBlock.intVal(o, "injury_time");

        // Kept as raw text; LiveClock parses it later for the shown minute.
        String minute = ApiClient.firstString(o, "timer", "time", "minute", "tempo", "elapsed");
        String statusShort = ApiClient.firstString(o, "status_short", "statusShort", "status");

        // extraOdds is what goes into countOdd here.
        MatchItem m = new MatchItem(longVal(o, "id"), longVal(o, "event_id"), sport,
                ApiClient.firstString(o, "home"), ApiClient.firstString(o, "away"),
                MediaUrl.first(o, "image_logo_home", "home_logo", "logo_home",
                        "home_image", "image_home", "team_home_logo", "logoHome"),
                MediaUrl.first(o, "image_logo_away", "away_logo", "logo_away",
                        "away_image", "image_away", "team_away_logo", "logoAway"),
                ApiClient.firstString(o, "date", "kickoff_at"), extraOdds,
                league != null ? league.title() : "", score, minute, statusShort,
                casa, empate, fora,
                PagamentoAntecipado.flagTrue(o, "pa", "pagamento_antecipado"),
                SuperOdds.doMatchJson(o));
        // Set after construction because no constructor takes it.
        m.extra = extra;
        return m;
    }

    /**
     * Missing, null or non-numeric values all yield 0, since getAsLong failures are swallowed.
     */
    static long longVal(JsonObject o, String key) {
        try {
            if (o.has(key) && !o.get(key).isJsonNull()) return o.get(key).getAsLong();
        } catch (Exception ignored) {}
        return 0L;
    }
}
