/*
 * Turns a JSON array of league objects into blocks, each holding the league's metadata and its
 * parsed matches in array order. The constructors turn null strings into empty ones, so title()
 * and callers can test isEmpty without null checks. Entries that are not objects are skipped at
 * both levels. A league with no "match" array still yields a block, just with an empty match list.
 */
package site.torvavio.app.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import site.torvavio.app.ApiClient;

/**
 * Bloco de partidas por liga.
 */
public class LeagueBlock {

    public final int id;
    public final String league;
    public final String country;
    public final String countryFlag;
    public final String cc;
    /**
     * Mutable list that parse fills after the block is built; each MatchItem is parsed with a
     * reference to its block.
     */
    public final List<MatchItem> matches = new ArrayList<MatchItem>();

    public LeagueBlock(int id, String league, String country) {
        this(id, league, country, "", "");
    }

    public LeagueBlock(int id, String league, String country, String countryFlag) {
        this(id, league, country, countryFlag, "");
    }

    public LeagueBlock(int id, String league, String country, String countryFlag, String cc) {
        this.id = id;
        this.league = league == null ? "" : league;
        this.country = country == null ? "" : country;
        this.countryFlag = countryFlag == null ? "" : countryFlag;
        this.cc = cc == null ? "" : cc;
    }

    public String title() {
        // For example, country "Brasil" and league "Série A" give "Brasil - Série A"; an empty
        // country gives just the league name.
        if (country.isEmpty()) {
            return league;
        }
        return country + " - " + league;
    }

    public static List<LeagueBlock> parse(String json) {
        List<LeagueBlock> out = new ArrayList<LeagueBlock>();
        JsonArray arr = ApiClient.asArray(json);
        for (JsonElement el : arr) {
            if (!el.isJsonObject()) continue;
            JsonObject o = el.getAsJsonObject();
            // Alternate key names are passed for each field, for example "country" or "pais".
            LeagueBlock block = new LeagueBlock(
                    intVal(o, "id"),
                    ApiClient.firstString(o, "league"),
                    ApiClient.firstString(o, "country", "pais"),
                    ApiClient.firstString(o, "country_flag", "flag", "flag_url", "countryFlag"),
                    ApiClient.firstString(o, "cc", "country_code", "iso", "iso2", "countryCode"));
            if (o.has("match") && o.get("match").isJsonArray()) {
                for (JsonElement m : o.getAsJsonArray("match")) {
                    if (m.isJsonObject()) {
                        block.matches.add(MatchItem.parse(m.getAsJsonObject(), block));
                    }
                }
            }
            out.add(block);
        }
        return out;
    }

    static int intVal(JsonObject o, String k) {
        try {
            // A missing key, a JSON null, or a value that getAsInt cannot read all yield 0.
            if (o.has(k) && !o.get(k).isJsonNull()) return o.get(k).getAsInt();
        } catch (Exception ignored) {
        }
        return 0;
    }
}
