package site.torvavio.app.model;

import java.text.NumberFormat;
import java.util.Locale;

/** Formatação monetária pt-BR e parse de datas do servidor. */
public final class Money {

    private static final Locale PT = new Locale("pt", "BR");

    private Money() {}

    public static String formatBrl(double value) {
        return NumberFormat.getCurrencyInstance(PT).format(value);
    }

    public static String formatOdd(double cotacao) {
        return String.format(PT, "%.2f", cotacao);
    }

    public static double parseValor(String raw) {
        if (raw == null) return 0.0;
        String s = raw.trim()
                .replace("R$", "")
                .replace(" ", "")
                .replace(".", "")
                .replace(",", ".");
        if (s.isEmpty()) return 0.0;
        try { return Double.parseDouble(s); } catch (Exception e) { return 0.0; }
    }

    /** True quando a string é um “vazio” que não pode virar {@code HH:mm}. */
    public static boolean blankDate(String raw) {
        if (raw == null) return true;
        String t = raw.trim();
        if (t.isEmpty()) return true;
        return "null".equalsIgnoreCase(t)
                || "undefined".equalsIgnoreCase(t)
                || "-".equals(t);
    }

    /**
     * Normaliza a data vinda do servidor para {@code yyyy-MM-dd HH:mm:ss} (ou {@code yyyy-MM-dd}).
     * Aceita ISO ({@code 2026-05-20T21:00:00Z}), {@code dd/MM/yyyy}, {@code dd/MM} e hora-só
     * ({@code 02:00}, {@code 01:10:00}). Sem data válida → {@code ""}.
     */
    public static String isoToPayloadDate(String iso) {
        if (blankDate(iso)) return "";
        String raw = iso.trim();
        int y = indexOfIsoYmd(raw);
        if (y >= 0) {
            String ymd = raw.substring(y, y + 10);
            // A time-zone suffix is dropped without conversion, so "2026-05-20T21:00:00Z" gives
            // "2026-05-20 21:00:00".
            String hm = readClock(raw, y + 10);
            return hm.isEmpty() ? ymd : ymd + " " + hm;
        }
        if (raw.length() >= 10 && raw.charAt(2) == '/' && raw.charAt(5) == '/') {
            // "20/05/2026 21:00" becomes "2026-05-20 21:00:00".
            String ymd = raw.substring(6, 10) + "-" + raw.substring(3, 5) + "-" + raw.substring(0, 2);
            String hm = readClock(raw, 10);
            return hm.isEmpty() ? ymd : ymd + " " + hm;
        }
        if (raw.length() >= 5 && raw.charAt(2) == '/') {
            String hm = readClock(raw, 5);
            // dd/MM has no year, so it keeps its own order. "20/05 21:00" gives "20/05 21:00:00".
            if (hm.isEmpty()) return raw;
            return raw.substring(0, 5) + " " + hm;
        }
        String timeOnly = readClock(raw, 0);
        // Only a string that starts with HH:mm counts as time-only.
        if (!timeOnly.isEmpty() && looksLikeClockStart(raw)) {
            return timeOnly;
        }
        return raw.replace('T', ' ').trim();
    }

    /** Só a hora da partida ({@code HH:mm}). Vazio quando o servidor ainda não enviou data real. */
    public static String clock(String iso) {
        String d = isoToPayloadDate(iso);
        if (d.length() >= 16) return d.substring(11, 16);
        // Time-only and dd/MM values carry HH:mm:ss: the clock is the HH:mm around its first colon.
        int c = d.indexOf(':');
        return c >= 2 ? d.substring(c - 2, c + 3) : d;
    }

    /** Rótulo curto da lista ("dd/MMM HH:mm") sem depender de TimeZone.getDefault(). */
    public static String listDate(String iso) {
        String d = isoToPayloadDate(iso);
        // Date-only and time-only results are returned unchanged.
        if (d.length() < 16) return d;
        int mes;
        try { mes = Integer.parseInt(d.substring(5, 7)); } catch (Exception e) { return d; }
        String[] M = {"jan","fev","mar","abr","mai","jun","jul","ago","set","out","nov","dez"};
        // A month outside 1–12 keeps its two digits.
        String mes3 = mes >= 1 && mes <= 12 ? M[mes - 1] : d.substring(5, 7);
        return d.substring(8, 10) + "/" + mes3 + " " + d.substring(11, 16);
    }

    /** Alias compacto para telas de aposta/recibo. */
    public static String slipDate(String payloadDate) {
        return ticketWhen(payloadDate);
    }

    /**
     * Data/hora curta para tela de "minhas apostas" e recibos:
     * detalhada {@code dd/MM HH:mm}, só data {@code dd/MM}, ou linha do servidor já curta/verbosa.
     */
    public static String ticketWhen(String raw) {
        if (Money.blankDate(raw)) return "";
        String d = Money.isoToPayloadDate(raw);
        if (Money.blankDate(d) || "null".equalsIgnoreCase(d.trim())) return "";
        if (d.length() >= 16 && d.charAt(4) == '-' && (d.charAt(10) == ' ' || d.charAt(10) == 'T')) {
            return d.substring(8, 10) + "/" + d.substring(5, 7) + " " + d.substring(11, 16);
        }
        if (d.length() >= 10 && d.charAt(4) == '-') {
            return d.substring(8, 10) + "/" + d.substring(5, 7);
        }
        if (d.length() >= 11 && d.charAt(2) == '/' && d.charAt(5) == ' ') {
            return d.substring(0, 11);
        }
        if (d.length() >= 8 && d.charAt(2) == ':' && Character.isDigit(d.charAt(0))) {
            return d.substring(0, 5);
        }
        return d;
    }

    /** Encontra o início de um {@code yyyy-MM-dd} no texto (índice) ou devolve -1. */
    private static int indexOfIsoYmd(String s) {
        // Scans the whole string, so any text before the date is skipped.
        for (int i = 0; i + 10 <= s.length(); i++) {
            if (digits(s, i, 4) && s.charAt(i + 4) == '-' && digits(s, i + 5, 2)
                    && s.charAt(i + 7) == '-' && digits(s, i + 8, 2)) {
                return i;
            }
        }
        return -1;
    }

    private static String readClock(String s, int from) {
        int i = from;
        while (i < s.length() && (s.charAt(i) == ' ' || s.charAt(i) == 'T' || s.charAt(i) == 't')) {
            i++;
        }
        if (i + 5 > s.length()) return "";
        if (digits(s, i, 2) && s.charAt(i + 2) == ':' && digits(s, i + 3, 2)) {
            String hm = s.substring(i, i + 5);
            String sec = "00";
            if (i + 8 <= s.length() && s.charAt(i + 5) == ':' && digits(s, i + 6, 2)) {
                sec = s.substring(i + 6, i + 8);
            }
            // Seconds default to "00", so any clock found comes back as HH:mm:ss.
            return hm + ":" + sec;
        }
        return "";
    }

    private static boolean looksLikeClockStart(String s) {
        return s.length() >= 5 && digits(s, 0, 2) && s.charAt(2) == ':' && digits(s, 3, 2);
    }

    private static boolean digits(String s, int from, int n) {
        // Out-of-range positions return false instead of throwing, so callers can probe near the
        // end of the string.
        if (from < 0 || from + n > s.length()) return false;
        for (int k = 0; k < n; k++) {
            if (!Character.isDigit(s.charAt(from + k))) return false;
        }
        return true;
    }
}
