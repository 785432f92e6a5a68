package site.torvavio.app.model;

import java.util.Locale;

/**
 * Relógio vivo dos jogos (último snapshot + tempo decorrido) e leitura de placar.
 */
public final class LiveClock {

    private LiveClock() {}

    public static Integer parseElapsed(String raw) {
        if (raw == null) return null;
        // Keeps only the leading digits, so "45+2" gives 45 and "'45" gives null.
        String s = raw.trim().replaceAll("[^0-9].*", "");
        if (s.isEmpty()) return null;
        try { return Integer.parseInt(s); } catch (Exception e) { return null; }
    }

    /**
     * Minuto exibido a partir do último snapshot do relógio mais os minutos decorridos desde então.
     * Só no 1º/2º tempo ("1H"/"2H"); demais status e basquete → null.
     */
    public static Integer computeShownMinute(MatchItem m, long nowMs) {
        if (m == null || Esporte.isBasqueteSlug(m.sport)) return null;
        String st = (m.clockStatusShort != null && !m.clockStatusShort.isEmpty())
                ? m.clockStatusShort
                : (m.statusShort == null ? "" : m.statusShort);
        st = st.trim().toUpperCase(Locale.ROOT);
        if (!"1H".equals(st) && !"2H".equals(st)) return null;
        Integer base = m.clockElapsed;
        if (base == null) base = parseElapsed(m.minute);
        if (base == null) return null;
        if (m.clockFetchedAt <= 0) return base;
        // Whole minutes since the snapshot, rounded down. A snapshot at minute 30 fetched 150 s
        // ago shows 32, and a fetch time in the future adds nothing.
        int add = (int) Math.max(0, (nowMs - m.clockFetchedAt) / 60000L);
        // If base + add overflows int, base is kept, so the shown minute never drops below the
        // snapshot.
        return Math.max(base, base + add);
    }

    /** Placar casa/fora. Aceita "1:0", "1-0", "1x0". */
    public static int[] parseScore(String score) {
        int[] def = {0, 0};
        if (score == null) return def;
        String s = score.trim();
        if (s.isEmpty()) return def;
        // Splits on ':', '-', 'x' or 'X'. A single part leaves the score at 0:0.
        String[] parts = s.split("[:\\-xX]");
        if (parts.length >= 2) {
            def[0] = parseIntSafe(parts[0]);
            def[1] = parseIntSafe(parts[1]);
        }
        return def;
    }

    private static int parseIntSafe(String raw) {
        if (raw == null) return 0;
        String digits = raw.trim().replaceAll("[^0-9].*", "");
        if (digits.isEmpty()) return 0;
        try { return Integer.parseInt(digits); } catch (Exception e) { return 0; }
    }
}
