/*
 * Turns the logged-in user's response and a remote report into flat amounts and display labels,
 * then into display rows. parseUserLogado picks a root object (the first element of a top-level
 * array, else the object itself), a data or result wrapper, a user object and a caixa object. It
 * reads each amount by trying several key aliases through num, which accepts JSON numbers, numeric
 * strings with comma or dot, and objects that wrap a valor, value, total or qtd entry. When the
 * backend sends no total, one is computed from the other amounts. Labels come from a labels,
 * legendas or rotulos object, then from key_label fields, else the built-in defaults stay;
 * parseRelatorio follows the same steps for the smaller Relatorio type.
 */
package site.torvavio.app.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import site.torvavio.app.ApiClient;

/**
 * Dados do resumo do caixa do usuario / saldo principal do menu,
 * e do relatorio remoto.
 */
public class CaixaResumo {
    /**
     * Set only once a non-empty root object was found; on empty or unparseable input it stays
     * false and every amount stays 0.
     */
    public boolean parsed;

    /**
     * Missing amounts are stored as 0, never null.
     */
    public double quantidade;
    public double entradas;
    public double entradasAbertas;
    public double saidas;
    public double lancamentos;
    public double comissoes;
    public double total;
    /**
     * Tells a total sent by the backend apart from one computed from the other amounts.
     */
    public boolean hasTotal;

    /**
     * Both balances fall back to 0.0 when no source holds them.
     */
    public double saldoSimples;
    public double saldoCasadinha;
    /**
     * Unlike the balances, stays null when absent.
     */
    public Double limiteSimples;

    /** null = sem limite definido. */
    public Double limiteGeral;

    /** % da comissao do cambista. */
    public Double percentualPremio;

    // Labels dinamicos do backend.
    public String labelQuantidade = "Quantidade de Bilhetes";
    /**
     * Each label keeps this default unless parseUserLogado finds an override.
     */
    public String labelEntradas = "Apostas no Ponto";
    public String labelAbertas = "Apostas Aguardando";
    public String labelSaidas = "Total Prêmios";
    public String labelLancamentos = "Adiantamentos";
    public String labelComissoes = "Comissões";
    public String labelTotal = "Total";
    public String labelSaldoSimples = "Saldo Simples";
    public String labelSaldoCasadinha = "Saldo Casadinha";
    public String labelLimiteSimples = "Limite Simples";
    public String labelLimiteGeral = "Limite Geral";
    public String labelPercentual = "% Comissão";

    /** Le o caixa, saldos, limites e labels da resposta do usuario logado. */
    public static CaixaResumo parseUserLogado(String json) {
        // Always returned, even when nothing could be read.
        CaixaResumo r = new CaixaResumo();
        JsonObject root = rootObject(json);
        // An empty root means no usable object was found, so all defaults are kept.
        if (root.size() == 0) {
            return r;
        }

        JsonObject data = ApiClient.firstObject(root, "data", "result");
        // The user object is taken from the root first, then from data.
        JsonObject user = firstUser(root, data);
        JsonObject caixa = findCaixa(root, data, user);

        // Amounts are read from src: the caixa object when one was found, otherwise the data
        // wrapper or the root.
        JsonObject src = caixa != null ? caixa : (data != null && looksLikeCaixa(data) ? data : root);
        // Labels are taken from the first of these objects that carries a non-empty labels object.
        JsonObject labels = labelsOf(src, caixa, data, user, root);

        r.parsed = true;
        r.quantidade = nz(num(src, "quantidade", "qtd", "qtd_bilhetes", "quantidade_bilhetes"));
        r.entradas = nz(num(src, "entradas", "apostas_ponto", "apostas_no_ponto"));
        r.entradasAbertas = nz(num(src, "entradas_abertas", "entradasAbertas", "apostas_aguardando"));
        r.saidas = nz(num(src, "saidas", "saídas", "total_premios", "premios"));
        r.lancamentos = nz(num(src, "lancamentos", "lançamentos", "adiantamentos"));
        r.comissoes = nz(num(src, "comissoes", "comissões", "comissao", "comissao_cambista"));

        // Example without a total key: entradas 500, lancamentos 50, saidas 200, comissoes 40
        // gives 500 + 50 - (200 + 40) = 310.
        Double totalNum = num(src, "total", "fechamento", "total_fechamento");
        if (totalNum != null) {
            r.total = totalNum;
            r.hasTotal = true;
        } else {
            r.total = r.entradas + r.lancamentos - (r.saidas + r.comissoes);
        }

        // Sources are tried in the order caixa, user, data, root, and the first value found wins.
        Double saldo = firstNum(caixa, user, data, root,
                "saldo_simples", "saldoSimples", "simples");
        r.saldoSimples = saldo != null ? saldo : 0.0;

        Double casadinha = firstNum(caixa, user, data, root,
                "saldo_casadinha", "saldoCasadinha", "casadinha");
        r.saldoCasadinha = casadinha != null ? casadinha : 0.0;

        // Limits stay null when absent, meaning no limit is set.
        r.limiteSimples = firstNum(caixa, user, data, root,
                "limite_simples", "limiteSimples");
        r.limiteGeral = firstNum(caixa, user, data, root,
                "limite_geral", "limiteGeral", "limite");

        // The percentage also checks src before root and is left null when no source has it.
        Double pct = firstNum(caixa, user, data, src, root,
                "percentual_premio", "percentual_comissao", "percentual",
                "comissao_percentual", "percentual_cambista");
        if (pct != null) {
            r.percentualPremio = CambistaPaga.normalizarPct(pct);
        }

        // Each label is looked up by its key in the labels object, then on src as key_label or
        // label_key.
        r.labelQuantidade = label(labels, src, "quantidade", r.labelQuantidade);
        r.labelEntradas = label(labels, src, "entradas", r.labelEntradas);
        // apostas_aguardando serves as an alternate key when entradas_abertas has no label.
        r.labelAbertas = label(labels, src, "entradas_abertas", "apostas_aguardando", r.labelAbertas);
        r.labelSaidas = label(labels, src, "saidas", r.labelSaidas);
        r.labelLancamentos = label(labels, src, "lancamentos", r.labelLancamentos);
        r.labelComissoes = label(labels, src, "comissoes", r.labelComissoes);
        r.labelTotal = label(labels, src, "total", r.labelTotal);
        r.labelSaldoSimples = label(labels, src, "saldo_simples", r.labelSaldoSimples);
        r.labelSaldoCasadinha = label(labels, src, "saldo_casadinha", r.labelSaldoCasadinha);
        r.labelLimiteSimples = label(labels, src, "limite_simples", r.labelLimiteSimples);
        r.labelLimiteGeral = label(labels, src, "limite_geral", r.labelLimiteGeral);
        r.labelPercentual = label(labels, src, "percentual_premio", r.labelPercentual);

        return r;
    }

    /** Le o relatorio remoto (primeiro item de array, objeto ou wrapper data/relatorio/caixa). */
    public static Relatorio parseRelatorio(String json) {
        Relatorio r = new Relatorio();
        // The first object of a top-level array is preferred over a plain object.
        JsonObject o = firstArrayObject(json);
        if (o.size() == 0) {
            o = ApiClient.asObject(json);
        }
        if (o.size() == 0) {
            return r;
        }
        // A non-empty data, relatorio or caixa wrapper replaces the outer object, so amounts and
        // labels are read only from inside it.
        JsonObject nested = ApiClient.firstObject(o, "data", "relatorio", "caixa");
        if (nested != null && nested.size() > 0) {
            o = nested;
        }

        JsonObject labels = labelsOf(o);
        r.parsed = true;
        r.quantidade = nz(num(o, "quantidade", "qtd"));
        r.entradas = nz(num(o, "entradas"));
        r.saidas = nz(num(o, "saidas", "saídas"));
        r.comissao = nz(num(o, "comissaocambista", "comissao_cambista", "comissoes", "comissao"));

        // Without saldo or total: entradas 1000, comissao 100, saidas 300 give 1000 - (100 + 300)
        // = 600.
        Double saldo = num(o, "saldo", "total");
        if (saldo != null) {
            r.saldo = saldo;
            r.hasSaldo = true;
        } else {
            r.saldo = r.entradas - (r.comissao + r.saidas);
        }

        r.labelQuantidade = label(labels, o, "quantidade", r.labelQuantidade);
        r.labelEntradas = label(labels, o, "entradas", r.labelEntradas);
        r.labelSaidas = label(labels, o, "saidas", r.labelSaidas);
        r.labelComissao = label(labels, o, "comissaocambista", "comissao", r.labelComissao);
        r.labelSaldo = label(labels, o, "saldo", r.labelSaldo);
        return r;
    }

    /** Linhas do resumo do caixa. */
    public List<Linha> linhasCaixa(boolean mostrarAbertas) {
        // Captions are fixed text, not the label fields; the in-progress row appears only when
        // asked for, and Total is the highlighted last row.
        List<Linha> out = new ArrayList<>();
        out.add(new Linha("Entradas:", Money.formatBrl(entradas), false));
        if (mostrarAbertas) {
            out.add(new Linha("Entradas (Em Aberto):", Money.formatBrl(entradasAbertas), false));
        }
        out.add(new Linha("Saídas:", Money.formatBrl(saidas), false));
        out.add(new Linha("Lançamentos:", Money.formatBrl(lancamentos), false));
        out.add(new Linha("Comissões:", Money.formatBrl(comissoes), false));
        out.add(new Linha("Total:", Money.formatBrl(total), true));
        return out;
    }

    /** Linhas do relatorio. */
    public static List<Linha> linhasRelatorio(Relatorio r) {
        List<Linha> out = new ArrayList<>();
        // A null report yields an empty list.
        if (r == null) {
            return out;
        }
        out.add(new Linha("Entradas:", Money.formatBrl(r.entradas), false));
        out.add(new Linha("Saídas:", Money.formatBrl(r.saidas), false));
        out.add(new Linha("Comissões:", Money.formatBrl(r.comissao), false));
        out.add(new Linha("Saldo:", Money.formatBrl(r.saldo), true));
        return out;
    }

    public static String formatQtd(double v) {
        // Values within 0.0001 of a whole number print without decimals: 3.00005 gives "3", while
        // 2.5 goes to Money.formatOdd.
        if (Math.abs(v - Math.rint(v)) < 0.0001) {
            return String.valueOf((long) Math.rint(v));
        }
        return Money.formatOdd(v);
    }

    public static String formatPct(double pct) {
        return Money.formatOdd(pct) + " %";
    }

    /**
     * Search order: a caixa object on root, on data, on user, then root or data themselves if they
     * hold caixa keys, else null.
     */
    private static JsonObject findCaixa(JsonObject root, JsonObject data, JsonObject user) {
        JsonObject c;
        c = ApiClient.firstObject(root, "caixa");
        if (c != null) {
            return c;
        }
        if (data != null) {
            c = ApiClient.firstObject(data, "caixa");
            if (c != null) {
                return c;
            }
        }
        if (user != null) {
            c = ApiClient.firstObject(user, "caixa");
            if (c != null) {
                return c;
            }
        }
        if (looksLikeCaixa(root)) {
            return root;
        }
        if (data != null && looksLikeCaixa(data)) {
            return data;
        }
        return null;
    }

    private static boolean looksLikeCaixa(JsonObject o) {
        // Presence of any one of these keys is enough, whatever its value.
        return o != null && (o.has("entradas") || o.has("quantidade")
                || o.has("entradas_abertas") || o.has("saidas") || o.has("comissoes"));
    }

    private static JsonObject firstUser(JsonObject root, JsonObject data) {
        JsonObject u = ApiClient.firstObject(root, "user", "usuario");
        if (u != null) {
            return u;
        }
        if (data != null) {
            return ApiClient.firstObject(data, "user", "usuario");
        }
        return null;
    }

    /**
     * Null objects and empty label objects are skipped.
     */
    private static JsonObject labelsOf(JsonObject... objs) {
        for (JsonObject o : objs) {
            if (o == null) {
                continue;
            }
            JsonObject labels = ApiClient.firstObject(o, "labels", "legendas", "rotulos");
            if (labels != null && labels.size() > 0) {
                return labels;
            }
        }
        return null;
    }

    private static String label(JsonObject labels, JsonObject src, String key, String fallback) {
        return label(labels, src, key, null, fallback);
    }

    private static String label(
            JsonObject labels,
            JsonObject src,
            String key,
            String alt,
            String fallback
    ) {
        // Resolution order is labels[key], labels[alt], then key_label, label_key or alt_label on
        // src, then the fallback; with no labels object and src {"saidas_label":"Prêmios"}, the
        // key saidas yields "Prêmios".
        String s = pickLabel(labels, key);
        if (s.isEmpty() && alt != null) {
            s = pickLabel(labels, alt);
        }
        if (s.isEmpty() && src != null) {
            s = ApiClient.firstString(src, key + "_label", "label_" + key,
                    alt == null ? "" : alt + "_label");
        }
        return s.isEmpty() ? fallback : s;
    }

    private static String pickLabel(JsonObject labels, String key) {
        if (labels == null || key == null || key.isEmpty()) {
            return "";
        }
        // Both the plain key and the label_ prefixed key are accepted.
        return ApiClient.firstString(labels, key, "label_" + key);
    }

    /**
     * The first non-null value in the order a, b, c, d wins; null objects contribute nothing
     * because num returns null for them.
     */
    private static Double firstNum(JsonObject a, JsonObject b, JsonObject c, JsonObject d, String... keys) {
        Double n = num(a, keys);
        if (n != null) {
            return n;
        }
        n = num(b, keys);
        if (n != null) {
            return n;
        }
        n = num(c, keys);
        if (n != null) {
            return n;
        }
        return num(d, keys);
    }

    /**
     * Same search with a fifth source tried last.
     */
    private static Double firstNum(JsonObject a, JsonObject b, JsonObject c, JsonObject d, JsonObject e, String... keys) {
        Double n = firstNum(a, b, c, d, keys);
        return n != null ? n : num(e, keys);
    }

    private static Double num(JsonObject o, String... keys) {
        if (o == null) {
            return null;
        }
        for (String k : keys) {
            // Keys that are missing, empty or hold JSON null are skipped.
            if (k == null || k.isEmpty() || !o.has(k) || o.get(k).isJsonNull()) {
                continue;
            }
            JsonElement el = o.get(k);
            // A nested object is unwrapped recursively: {"entradas":{"valor":"12,5"}} gives 12.5;
            // when it has none of those keys, the next alias is tried.
            if (el.isJsonObject()) {
                Double nested = num(el.getAsJsonObject(), "valor", "value", "total", "qtd");
                if (nested != null) {
                    return nested;
                }
                continue;
            }
            try {
                // Plain JSON numbers are returned as they are.
                if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isNumber()) {
                    return el.getAsDouble();
                }
            } catch (Exception ignored) {
                // tenta texto abaixo
            }
            try {
                String s = el.getAsString().trim();
                if (!s.isEmpty()) {
                    // Text with both comma and dot goes to Money.parseValor; a lone comma acts as
                    // the decimal point, so "12,5" gives 12.5; parse failures move on to the next
                    // key.
                    if (s.contains(",") && s.contains(".")) {
                        return Money.parseValor(s);
                    }
                    if (s.contains(",")) {
                        return Double.parseDouble(s.replace(",", "."));
                    }
                    return Double.parseDouble(s);
                }
            } catch (Exception ignored) {
                // proxima chave
            }
        }
        return null;
    }

    private static double nz(Double v) {
        return v == null ? 0.0 : v;
    }

    private static JsonObject rootObject(String json) {
        // The first object of a top-level array takes priority over treating the text as an
        // object.
        JsonObject primeiro = firstArrayObject(json);
        if (primeiro.size() > 0) {
            return primeiro;
        }
        return ApiClient.asObject(json);
    }

    private static JsonObject firstArrayObject(String json) {
        // Returns an empty object instead of null, so callers test size(); malformed JSON also
        // ends there.
        JsonArray arr = ApiClient.asArray(json);
        if (arr.size() > 0 && arr.get(0).isJsonObject()) {
            return arr.get(0).getAsJsonObject();
        }
        try {
            JsonElement el = JsonParser.parseString(json == null ? "" : json);
            if (el.isJsonArray() && el.getAsJsonArray().size() > 0 && el.getAsJsonArray().get(0).isJsonObject()) {
                return el.getAsJsonArray().get(0).getAsJsonObject();
            }
        } catch (Exception ignored) {
            // objeto vazio
        }
        return new JsonObject();
    }

    /**
     * A display row; destaque marks the highlighted final row.
     */
    public static class Linha {
        public final String label;
        public final String valor;
        public final boolean destaque;

        public Linha(String label, String valor, boolean destaque) {
            this.label = label;
            this.valor = valor;
            this.destaque = destaque;
        }
    }

    /**
     * Report totals; hasSaldo is true only when the backend sent saldo or total.
     */
    public static class Relatorio {
        public boolean parsed;
        public double quantidade;
        public double entradas;
        public double saidas;
        public double comissao;
        public double saldo;
        public boolean hasSaldo;

        /**
         * These defaults stay unless parseRelatorio finds labels.
         */
        public String labelQuantidade = "Quantidade";
        public String labelEntradas = "Entradas";
        public String labelSaidas = "Saídas";
        public String labelComissao = "Comissão";
        public String labelSaldo = "Saldo";
    }
}
