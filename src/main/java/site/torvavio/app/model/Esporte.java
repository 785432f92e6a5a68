/*
 * Keeps one process-wide active sport, football by default, and derives API routes, status texts
 * and odd labels either from it or from a match's own sport string. Basketball is recognised by
 * the substrings "basquete" or "basket", and anything else counts as football. Switching to
 * basketball also turns off SGM on the bet slip. Status helpers trim and lower-case codes before
 * comparing, so "Q1 " and "q1" match.
 */
package site.torvavio.app.model;

import java.util.Locale;

import site.torvavio.app.BetSlip;

/** Estado global do esporte ativo (futebol ou basquete) e rótulos/rotas dependentes dele. */
public final class Esporte {
    public static final String BASQUETE = "basquete";
    public static final String FUTEBOL = "futebol";

    public static final String LABEL_FUTEBOL = "Futebol";
    public static final String LABEL_BASQUETE = "Basquete";

    /**
     * Only ever BASQUETE or FUTEBOL, because setAtivo maps every input to one of the two.
     */
    private static String ativo = FUTEBOL;

    private Esporte() {}

    public static String ativo() {
        return ativo;
    }

    public static boolean isBasqueteAtivo() {
        return BASQUETE.equals(ativo);
    }

    public static void setAtivo(String sport) {
        // Any input that is not basketball falls back to football, including null, "" or "tennis".
        ativo = isBasqueteSlug(sport) ? BASQUETE : FUTEBOL;
        if (isBasqueteAtivo()) {
            // This runs only when switching to basketball; switching back to football leaves the
            // slip's SGM state as it is.
            BetSlipHolder.disableSgm();
        }
    }

    /** Sem limites carregados, o basquete é considerado ativo. */
    public static boolean opBasqueteAtivo(Limites limites) {
        if (limites == null) {
            return true;
        }
        return limites.opBasqueteAtivo();
    }

    public static boolean isBasqueteMatch(MatchItem m) {
        if (m == null) {
            // Without a match, the global active sport decides.
            return isBasqueteAtivo();
        }
        return isBasqueteSlug(m.sport);
    }

    public static boolean isBasqueteSlug(String sport) {
        if (sport == null || sport.trim().isEmpty()) {
            return false;
        }
        String s = sport.trim().toLowerCase(Locale.ROOT);
        // This is a substring match, so " Basketball " becomes "basketball", contains "basket",
        // and counts as basketball.
        return s.contains("basquete") || s.contains("basket");
    }

    public static String labelPalpite(String sport) {
        // For example, "basketball" gives "Basquete", "tennis" is returned unchanged, and null or
        // "" gives "Futebol". A blank "  " is not empty, so it is returned as is.
        return isBasqueteSlug(sport) ? LABEL_BASQUETE : (sport != null && !sport.isEmpty() ? sport : LABEL_FUTEBOL);
    }

    public static boolean oddCotacaoValida(OddItem odd) {
        // Rejects zero and near-zero quotations: 0.0001 itself fails, while 1.01 passes.
        return odd != null && odd.cotacao > 0.0001d;
    }

    /** Reduz a odd a CASA / EMPATE / FORA quando reconhecível; senão devolve o texto original. */
    public static String shortOddLabel(OddItem odd) {
        if (odd == null) {
            return "";
        }
        String key = ((odd.odd == null ? "" : odd.odd) + " " + (odd.groupOpp == null ? "" : odd.groupOpp))
                .toLowerCase(Locale.ROOT);
        String o = odd.odd == null ? "" : odd.odd.trim().toLowerCase(Locale.ROOT);
        // Draw is tested before away and home, so a key holding both "emp" and "casa" gives
        // EMPATE. Key example: odd "Casa", groupOpp null gives "casa ". The bare "X" is the odd
        // label alone.
        if (key.contains("emp") || key.contains("draw") || "x".equals(o) || key.contains(" emp")) {
            return "EMPATE";
        }
        if (key.contains("fora") || key.contains("away") || key.contains("visit")) {
            return "FORA";
        }
        if (key.contains("casa") || key.contains("home") || key.contains("mandante")) {
            return "CASA";
        }
        // Digit codes are checked only after every keyword test, so odd "2" with groupOpp "home"
        // yields CASA.
        if ("2".equals(o)) {
            return "FORA";
        }
        if ("1".equals(o)) {
            return "CASA";
        }
        // Unrecognised labels pass through untrimmed, for example "Over 2.5".
        return odd.odd != null ? odd.odd : "";
    }

    public static boolean isLiveBasketStatus(String rawStatus) {
        String s = normStatus(rawStatus);
        // Break statuses (ht, bt) count as live here, while the finished codes ft and aot do not.
        return s.equals("q1") || s.equals("q2") || s.equals("q3") || s.equals("q4")
                || s.equals("ht") || s.equals("ot") || s.equals("bt");
    }

    public static boolean isTipoLive(String tipo) {
        if (tipo == null) {
            return false;
        }
        String t = tipo.toLowerCase(Locale.ROOT);
        return t.contains("live") || t.contains("vivo");
    }

    public static String linhaMeta(MatchItem m) {
        if (m == null) {
            return "";
        }
        if (isBasqueteSlug(m.sport)) {
            String st = normStatus(m.statusShort);
            // Basketball shows a status text for live or finished games (ft, aot). Every other
            // status, ns included, shows the scheduled date.
            if (isLiveBasketStatus(st) || st.equals("ft") || st.equals("aot")) {
                return labelStatusAoVivo(m);
            }
            return Money.listDate(m.dateIso);
        }
        // A football match with neither a status nor a minute shows its date; otherwise it shows
        // the live status text.
        if (normStatus(m.statusShort).isEmpty() && m.minute.isEmpty()) {
            return Money.listDate(m.dateIso);
        }
        return labelStatusAoVivo(m);
    }

    public static String placar(MatchItem m) {
        return m != null && m.score != null ? m.score.trim() : "";
    }

    public static boolean isStatusLiveAtivo(String rawStatus) {
        String status = normStatus(rawStatus);
        // Unlike isLiveBasketStatus, this list mixes football and basketball codes and leaves out
        // the breaks ht and bt.
        return status.equals("1h")
                || status.equals("2h")
                || status.equals("live")
                || status.equals("et")
                || status.equals("p")
                || status.equals("q1")
                || status.equals("q2")
                || status.equals("q3")
                || status.equals("q4")
                || status.equals("ot");
    }

    public static boolean isStatusNs(String rawStatus) {
        String status = normStatus(rawStatus);
        return status.equals("ns") || status.equals("tbd");
    }

    /** Rótulo de status/tempo de uma partida, conforme o esporte. */
    public static String labelStatusAoVivo(MatchItem m) {
        if (m == null) {
            return "";
        }
        if (isBasqueteSlug(m.sport)) {
            return liveStatusLabel(m.statusShort, m.minute);
        }
        String status = normStatus(m.statusShort);
        String timer = m.minute == null ? "" : m.minute.trim();
        // The trailing apostrophe is stripped so it is not doubled: "45'" becomes "45" and is then
        // shown as "Ao vivo · 45'".
        if (timer.endsWith("'")) {
            timer = timer.substring(0, timer.length() - 1);
        }
        if (status.equals("ns") || status.equals("tbd")) {
            return "Não começou";
        }
        if (status.equals("ht")) {
            return "Intervalo";
        }
        if (status.equals("bt")) {
            return "Intervalo da prorrogação";
        }
        if (status.equals("et")) {
            return "Prorrogação";
        }
        if (status.equals("p")) {
            return "Pênaltis";
        }
        if (status.equals("int")) {
            return "Interrompido";
        }
        if (status.equals("live")) {
            return "Em andamento";
        }
        if (status.equals("1h") || status.equals("2h")) {
            if (!timer.isEmpty()) {
                String label = "Ao vivo · " + timer + "'";
                // Added time is appended only for halves: minute "90" with extra 3 gives "Ao vivo
                // · 90' +3".
                if (m.extra > 0) {
                    label += " +" + m.extra;
                }
                return label;
            }
            return status.equals("1h") ? "1º tempo" : "2º tempo";
        }
        // An unrecognised status that still has a minute is shown as a live timer.
        if (!timer.isEmpty()) {
            return "Ao vivo · " + timer + "'";
        }
        // Falls back to the basketball mapper, so "ft" gives "Encerrado" and an unknown code comes
        // back as the raw status.
        return liveStatusLabel(m.statusShort, m.minute);
    }

    public static String liveStatusLabel(String rawStatus, String rawTimer) {
        String status = normStatus(rawStatus);
        String timer = rawTimer == null ? "" : rawTimer.trim();
        if (status.equals("ns") || status.equals("tbd")) {
            return "Não começou";
        }
        if (status.equals("q1")) {
            return timer.isEmpty() ? "1º quarto" : "1º quarto · " + timer;
        }
        if (status.equals("q2")) {
            return timer.isEmpty() ? "2º quarto" : "2º quarto · " + timer;
        }
        if (status.equals("q3")) {
            return timer.isEmpty() ? "3º quarto" : "3º quarto · " + timer;
        }
        if (status.equals("q4")) {
            return timer.isEmpty() ? "4º quarto" : "4º quarto · " + timer;
        }
        if (status.equals("ht")) {
            return "Intervalo";
        }
        if (status.equals("ot")) {
            return timer.isEmpty() ? "Prorrogação" : "Prorrogação · " + timer;
        }
        if (status.equals("bt")) {
            return "Intervalo da prorrogação";
        }
        if (status.equals("ft") || status.equals("aot")) {
            return "Encerrado";
        }
        // Unknown statuses return the raw input exactly as given, not normalised, or "" for null.
        return rawStatus != null ? rawStatus : "";
    }

    private static String normStatus(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }

    public static String rotaListaPre(int tabIndex) {
        if (isBasqueteAtivo()) {
            // Tab 0 or any negative index means today, 1 means tomorrow, and 2 or higher means the
            // day after tomorrow.
            if (tabIndex <= 0) {
                return "/site-basquete-hoje";
            }
            if (tabIndex == 1) {
                return "/site-basquete-amanha";
            }
            return "/site-basquete-depois-amanha";
        }
        if (tabIndex <= 0) {
            return "/site-partidas-home";
        }
        if (tabIndex == 1) {
            return "/site-partidas-amanha";
        }
        return "/site-partidas-depois-amanha";
    }

    public static String rotaLive() {
        return isBasqueteAtivo() ? "/site-live-basquete" : "/site-live-futebol";
    }

    public static String rotaOdds(boolean live, String sport) {
        // Basketball routes are used if either the global sport or the given sport is basketball,
        // so a basketball match opened while football is active still gets basketball endpoints.
        boolean bq = isBasqueteAtivo() || isBasqueteSlug(sport);
        if (bq) {
            return live ? "/site-list-odds-live-basquete/" : "/site-list-odds-basquete/";
        }
        return live ? "/site-list-odds-live/" : "/site-list-odds/";
    }

    /**
     * Wraps the bet slip call so any exception from it is swallowed and setAtivo still completes.
     */
    private static final class BetSlipHolder {
        static void disableSgm() {
            try {
                BetSlip.get().disableSgmEverywhere();
            } catch (Exception ignored) {
            }
        }
    }
}
