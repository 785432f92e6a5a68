/*
 * Produces display names for today and the next two days. It prefers the "day" values of the first
 * three objects in a JSON array read through ApiClient, reformatted to title case. When those are
 * not usable, it computes weekday names in the São Paulo time zone.
 */
package site.torvavio.app.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import site.torvavio.app.ApiClient;

/** Rótulos com nome do dia para 3 dias consecutivos a partir de hoje, com fuso de São Paulo. */
public final class DayLabels {

    private static final String[] WEEK = {
            "Domingo","Segunda Feira","Terça Feira","Quarta Feira",
            "Quinta Feira","Sexta Feira","Sábado"
    };

    private DayLabels() { }

    /**
     * All three entries must come out non-empty or all three are replaced, so data names are never
     * mixed with computed ones; an array shorter than three or any parse exception also falls
     * back.
     */
    public static String[] threeDays(String diasFutebolJson) {
        String[] out = new String[3];
        boolean filled = false;
        try {
            JsonArray arr = ApiClient.asArray(diasFutebolJson);
            if (arr.size() >= 3) {
                for (int i = 0; i < 3; i++) {
                    JsonElement el = arr.get(i);
                    if (el.isJsonObject()) {
                        JsonObject o = el.getAsJsonObject();
                        out[i] = formatName(ApiClient.firstString(o, "day"));
                    }
                }
                filled = out[0] != null && !out[0].isEmpty()
                        && out[1] != null && !out[1].isEmpty()
                        && out[2] != null && !out[2].isEmpty();
            }
        } catch (Exception ignored) { }
        if (!filled) {
            out[0] = weekday(0);
            out[1] = weekday(1);
            out[2] = weekday(2);
        }
        return out;
    }

    public static String weekday(int offset) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("America/Sao_Paulo"));
        c.setFirstDayOfWeek(Calendar.SUNDAY);
        c.add(Calendar.DAY_OF_MONTH, offset);
        // DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting one indexes WEEK; Monday gives
        // index 1, "Segunda Feira".
        int idx = c.get(Calendar.DAY_OF_WEEK) - 1;
        if (idx < 0 || idx >= WEEK.length) idx = 0;
        return WEEK[idx];
    }

    public static String formatName(String raw) {
        if (raw == null || raw.trim().isEmpty()) return "";
        // Example: "quarta-feira" splits into "quarta" and "feira" and returns "Quarta Feira";
        // case changes use the pt-BR locale.
        String[] parts = raw.trim().replace('-', ' ').replace('_', ' ').split("\\s+");
        StringBuilder b = new StringBuilder();
        Locale pt = new Locale("pt", "BR");
        for (String p : parts) {
            if (p.isEmpty()) continue;
            String low = p.toLowerCase(pt);
            String cap = low.substring(0, 1).toUpperCase(pt) + low.substring(1);
            if (b.length() > 0) b.append(' ');
            b.append(cap);
        }
        return b.toString();
    }
}
