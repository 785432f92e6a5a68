/*
 * Turns a raw JSON array into a flat list of named market tabs, each holding its parsed odds.
 * parse hands the array to collect, which walks nested groups/markets/mercados lists recursively,
 * using firstArray to pick the first listed key that holds an array. sameVisible compares two tabs
 * odd by odd in list order, so the same odds in a different order count as different.
 */
package site.torvavio.app.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import site.torvavio.app.ApiClient;

/** Uma aba de mercado: nome e odds. */
public final class OddsGroups {
    public final String name;
    public final List<OddItem> odds = new ArrayList<>();

    public OddsGroups(String name) { this.name = name == null ? "" : name; }

    /** True quando o conteudo <em>visivel</em> das odds e igual: nome,
     *  quantidade e cada odd pela comparacao de {@link OddItem#sameVisible}. */
    public boolean sameVisible(OddsGroups o) {
        if (o == null || !name.equals(o.name) || odds.size() != o.odds.size()) return false;
        for (int i = 0; i < odds.size(); i++) {
            OddItem a = odds.get(i), b = o.odds.get(i);
            // A null entry matches only a null entry at the same position.
            if (a == null ? b != null : !a.sameVisible(b)) return false;
        }
        return true;
    }

    /** Parser robusto: aceita itens como {name/group_opp, odds:[{id,odd,cotacao}]}
     *  e percorre listas internas (groups/markets/mercados) para cobrir variacoes. */
    public static List<OddsGroups> parse(String rawJson) {
        List<OddsGroups> out = new ArrayList<>();
        collect(ApiClient.asArray(rawJson), out);
        return out;
    }

    private static void collect(JsonArray arr, List<OddsGroups> out) {
        for (JsonElement el : arr) {
            if (!el.isJsonObject()) continue;
            JsonObject o = el.getAsJsonObject();
            JsonArray nested = firstArray(o, "groups", "markets", "mercados");
            // An object carrying event_id, match_id or confronto is treated only as a container:
            // once its nested list is collected, it is skipped, so its own odds array never
            // becomes a tab.
            if (nested != null) { collect(nested, out); if (o.has("event_id") || o.has("match_id") || o.has("confronto")) continue; }
            JsonArray oddsArr = firstArray(o, "odds", "opcoes", "items", "values");
            String name = ApiClient.firstString(o, "name", "group_opp", "nome");
            if (oddsArr != null) {
                OddsGroups g = new OddsGroups(name);
                // The tab name is passed as the fallback group, so odds with an empty group_opp
                // inherit it.
                for (JsonElement oe : oddsArr) if (oe.isJsonObject())
                    g.odds.add(OddItem.parse(oe.getAsJsonObject(), name));
                // A tab whose array held no JSON objects is dropped.
                if (!g.odds.isEmpty()) out.add(g);
            }
        }
    }

    private static JsonArray firstArray(JsonObject o, String... keys) {
        for (String k : keys) if (o.has(k) && o.get(k).isJsonArray()) return o.getAsJsonArray(k);
        return null;
    }
}
