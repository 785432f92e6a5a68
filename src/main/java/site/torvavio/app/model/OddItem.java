package site.torvavio.app.model;

import com.google.gson.JsonObject;

import site.torvavio.app.ApiClient;

/**
 * Immutable odd. The constructor turns a null id or odd into "", a null or empty group into
 * "Vencedor do Encontro" and a null or empty type into "pre". Callers can therefore compare these
 * fields without null checks.
 */
public class OddItem {
    public final String id;
    public final String odd;
    public final double cotacao;
    /** Grupo/mercado ao qual a odd pertence, ex.: "Vencedor do Encontro". */
    public final String groupOpp;
    public final String type;
    /** "Super Odds": cotacao original e flag lidas do payload da odd. */
    public final double cotacaoOriginal;
    public final boolean superOdds;

    public OddItem(String id, String odd, double cotacao, String groupOpp, String type) {
        this(id, odd, cotacao, groupOpp, type, 0d, false);
    }

    public OddItem(String id, String odd, double cotacao, String groupOpp, String type,
                   double cotacaoOriginal, boolean superOdds) {
        this.id = id == null ? "" : id;
        this.odd = odd == null ? "" : odd;
        this.cotacao = cotacao;
        this.groupOpp = (groupOpp == null || groupOpp.isEmpty()) ? "Vencedor do Encontro" : groupOpp;
        this.type = (type == null || type.isEmpty()) ? "pre" : type;
        this.cotacaoOriginal = cotacaoOriginal;
        this.superOdds = superOdds;
    }

    /**
     * A quote of zero or below marks the odd as locked. This includes the 0 that parse leaves when
     * cotacao is missing or not numeric.
     */
    public boolean locked() { return cotacao <= 0; }

    /** Igualdade semantica dos campos exibidos: id, descricao, cotacao, grupo,
     *  tipo e dados de Super Odds. */
    public boolean sameVisible(OddItem o) {
        if (o == null) return false;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        return eq(id, o.id) && eq(odd, o.odd)
            && Double.compare(cotacao, o.cotacao) == 0
            && eq(groupOpp, o.groupOpp) && eq(type, o.type)
            && Double.compare(cotacaoOriginal, o.cotacaoOriginal) == 0
            && superOdds == o.superOdds;
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public long idOdd() {
        // Keeps only the digits of the id, so "ab12-3" gives 123. No digits, or a digit run too
        // long for a long, gives 0.
        try { String d = id.replaceAll("[^0-9]", ""); return d.isEmpty() ? 0 : Long.parseLong(d); }
        catch (Exception e) { return 0; }
    }

    public static OddItem parse(JsonObject o) { return parse(o, ""); }

    /** Parse com um "grupo" padrao para o caso de o JSON da odd trazer
     *  {@code group_opp} vazio. O fallback e so usado quando o proprio
     *  JsonObject nao carrega o valor. */
    public static OddItem parse(JsonObject o, String fallbackGroup) {
        // id wins over uuid. With neither present, or both null, the id is "".
        String id = o.has("id") && !o.get("id").isJsonNull() ? o.get("id").getAsString()
                  : (o.has("uuid") && !o.get("uuid").isJsonNull() ? o.get("uuid").getAsString() : "");
        double cot = 0d;
        // A cotacao that cannot be read as a number stays 0, so the odd shows as locked.
        try { if (o.has("cotacao") && !o.get("cotacao").isJsonNull()) cot = o.get("cotacao").getAsDouble(); } catch (Exception ignore) { }
        String group = ApiClient.firstString(o, "group_opp");
        // The fallback only replaces an empty group_opp. If the fallback is empty too, the
        // constructor supplies "Vencedor do Encontro".
        if (group.isEmpty()) group = fallbackGroup;
        return new OddItem(id, ApiClient.firstString(o, "odd"), cot, group, ApiClient.firstString(o, "type"),
                SuperOdds.cotacaoOriginal(o), SuperOdds.flagTrue(o));
    }
}
