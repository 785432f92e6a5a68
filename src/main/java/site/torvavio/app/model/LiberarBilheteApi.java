/*
 * Looks up a bet coupon and then releases it through the backend, turning each response into
 * success, a request to remove games, or an error. consultar posts the uppercased coupon to each
 * lookup route in turn and, once one answers without error, fills in more detail with a GET by id.
 * validar then posts coupon and/or id to the release route. interpretar reads both normal and
 * HTTP-error bodies, because an error body can carry the remove-games code. When the session
 * limits allow editing started games, validarRemovendo resends the request with the chosen ids. On
 * success, aplicarSucesso updates the receipt and reloads the logged-in user so the session's
 * limits, cash and header stay current.
 */
package site.torvavio.app.model;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import site.torvavio.app.ApiClient;
import site.torvavio.app.ApiException;
import site.torvavio.app.ApiMensagem;
import site.torvavio.app.App;
import site.torvavio.app.BetSlip;
import site.torvavio.app.SessionStore;

/**
 * Liberação de bilhete: consulta do cupom e POST /valida-cod.
 *
 * Caso especial precisa_remover_jogos com a flag de editar jogos iniciados → devolve os jogos a
 * remover (palpites_a_remover[{id,deve_remover}]) para reenvio com remover_palpite_ids. Sem a
 * flag, nunca oferece remoção: repassa o erro do backend.
 */
public final class LiberarBilheteApi {
    private static final String TAG = "LiberarPIN";
    /**
     * Compared with the payload's code field in interpretar, and stored as Resultado.code for edit
     * results.
     */
    public static final String CODE_PRECISA_REMOVER = "precisa_remover_jogos";
    // Rota de liberação; espera cupom e/ou aposta_id.
    private static final String ROTA = "/valida-cod";
    // Rotas de consulta tentadas em ordem até uma responder sem erro.
    private static final String[] CONSULTA = {
            "/print-bilhete-cod", "/print-bilhete-get-cod", "/print-bilhete-get-cod-site",
    };

    private LiberarBilheteApi() {}

    /** Se os limites da sessão permitem editar jogos já iniciados. */
    public static boolean flagEditarJogoIniciado() {
        // A slip with no limits loaded counts as not allowed, so removal is never offered in that
        // case.
        Limites l = BetSlip.get().limites;
        return l != null && l.podeEditarJogoIniciado();
    }

    /** Consulta o cupom tentando cada rota de CONSULTA em ordem. */
    public static Comprovante consultar(ApiClient api, String cupomDigitado) throws Exception {
        // Trimmed and uppercased, so " ab12 " is sent as "AB12"; a null or blank value fails
        // before any request is made.
        String cupom = cupomDigitado == null ? "" : cupomDigitado.trim().toUpperCase();
        if (cupom.isEmpty()) throw new Exception("Informe o cupom.");
        JsonObject body = new JsonObject();
        body.addProperty("cupom", cupom);
        // Keeps the latest failure so the final throw reports why the last route tried failed.
        Exception last = null;
        for (String rota : CONSULTA) {
            try {
                Log.i(TAG, "consulta POST " + rota + " cupom=" + cupom);
                String json = api.postJson(rota, body);
                Log.i(TAG, "consulta OK " + rota + " " + recorte(json));
                Comprovante c = Comprovante.fromConsulta(json);
                // An error field in a parsed response counts as a failure just like a thrown
                // exception, so the next route is tried.
                if (c.hasError()) { last = new Exception(c.error); Log.w(TAG, "consulta " + rota + " erro=" + c.error); continue; }
                // Se a resposta nao trouxe o cupom, mantem o digitado pelo operador.
                if (c.cupom.isEmpty()) c.cupom = cupom;
                Log.i(TAG, "consulta id=" + c.id + " cupom=" + c.cupom + " status=" + c.status
                        + " validacao=" + c.validacao);
                // The first route that answers cleanly wins, and the remaining routes are not
                // called.
                return enriquecer(api, c);
            } catch (Exception e) { last = e; Log.w(TAG, "consulta FAIL " + rota + " " + e.getMessage()); }
        }
        // With three routes, reaching this line means each one failed, so last is set; the
        // not-found message only applies if the route list were empty.
        throw last != null ? last : new Exception("Bilhete não encontrado.");
    }

    /** Libera o bilhete (sem remoção). Interpreta success / precisa_remover_jogos. */
    public static Resultado validar(ApiClient api, Comprovante c, String cupomDigitado) throws Exception {
        // Throws before any request when neither a coupon nor an id is available.
        JsonObject body = bodyBase(c, cupomDigitado);
        Log.i(TAG, "POST " + ROTA + " body=" + body);
        try {
            String json = api.postJson(ROTA, body);
            Log.i(TAG, "resp " + recorte(json));
            return interpretar(json, null);
        } catch (ApiException e) {
            Log.w(TAG, "FAIL HTTP " + e.code + " " + recorte(e.body));
            // An HTTP error body is still interpreted because it may carry precisa_remover_jogos;
            // interpretar rethrows e otherwise.
            return interpretar(e.body, e);
        }
    }

    /** Reenvio com os ids dos palpites a remover. */
    public static Resultado validarRemovendo(ApiClient api, Comprovante c, String cupomDigitado,
                                             List<Long> idsRemover) throws Exception {
        JsonObject body = bodyBase(c, cupomDigitado);
        JsonArray arr = new JsonArray();
        // Null and zero ids are dropped, and if every id is dropped an empty array is still sent.
        if (idsRemover != null) for (Long id : idsRemover) if (id != null && id != 0) arr.add(id);
        body.add("remover_palpite_ids", arr);
        Log.i(TAG, "POST " + ROTA + " remover body=" + body);
        try {
            String json = api.postJson(ROTA, body);
            Log.i(TAG, "resp " + recorte(json));
            return interpretar(json, null);
        } catch (ApiException e) {
            Log.w(TAG, "FAIL HTTP " + e.code + " " + recorte(e.body));
            return interpretar(e.body, e);
        }
    }

    /**
     * cupom + aposta_id quando houver. Usa o cupom informado no campo e, na falta dele, o cupom
     * do comprovante consultado.
     */
    private static JsonObject bodyBase(Comprovante c, String cupomDigitado) throws Exception {
        // The typed coupon takes precedence, and the coupon from the looked-up receipt is only
        // used when the field is blank.
        String cupom = cupomDigitado == null ? "" : cupomDigitado.trim().toUpperCase();
        if (cupom.isEmpty() && c != null && c.cupom != null) cupom = c.cupom.trim().toUpperCase();
        long id = c == null ? 0 : c.id;
        // At least one identifier is required, so a zero id together with a blank coupon is
        // rejected before any request.
        if (cupom.isEmpty() && id == 0) throw new Exception("Consulte o cupom antes de liberar.");
        JsonObject body = new JsonObject();
        if (!cupom.isEmpty()) body.addProperty("cupom", cupom);
        if (id != 0) body.addProperty("aposta_id", id);
        return body;
    }

    /** Decide sucesso / edição-com-flag / erro comum a partir do payload. */
    private static Resultado interpretar(String raw, ApiException http) throws Exception {
        JsonObject data = ApiClient.asObject(raw);
        String code = ApiClient.firstString(data, "code");
        String msg = mensagemDe(data, raw);
        // Success needs both a truthy success field and a status below 400, so a body with success
        // true on a 4xx response is not treated as released.
        if (successTrue(data) && (http == null || http.code < 400)) {
            if (msg.isEmpty()) msg = "Bilhete liberado";
            return Resultado.sucesso(msg, data);
        }
        // The flag is read when the response arrives, so the remove-games code without permission
        // falls through to an ordinary error.
        if (CODE_PRECISA_REMOVER.equals(code) && flagEditarJogoIniciado()) {
            if (msg.isEmpty()) msg = "É preciso remover os jogos iniciados para liberar.";
            Log.i(TAG, CODE_PRECISA_REMOVER + " flag=Sim");
            return Resultado.edicao(data, msg);
        }
        // Sem flag ou sem code suportado: nunca oferece remoção.
        if (http != null) throw http;
        throw new Exception(msg.isEmpty() ? "Não foi possível concluir. Tente de novo." : msg);
    }

    /** Atualiza o comprovante carregado com o estado liberado (cotação/retorno vindos do backend). */
    public static void aplicarSucesso(Comprovante c, JsonObject data) {
        if (c == null || data == null) return;
        Comprovante.applyLiberacao(c, data);
        // The receipt is marked as validated even when the payload carries no quote, return or
        // count.
        c.validadoCambista = true;
        double cot = ApiClient.firstDouble(data, "cotacao", "cotacao_total");
        // Zero or missing values keep what the receipt already had; for example, cotacao 0 leaves
        // the previous quote in place.
        if (cot > 0) c.cotacao = cot;
        double ret = ApiClient.firstDouble(data, "retorno_possivel", "retornoPossivel");
        if (ret > 0) c.retornoPossivel = ret;
        long qtd = ApiClient.firstLong(data, "total_palpites", "quantidadeJogos");
        if (qtd > 0) c.quantidadeJogos = (int) qtd;
        // This performs a network GET, so aplicarSucesso does not return until the user reload
        // finishes or fails.
        atualizarCaixaSessao();
    }

    /** Relê /user-logado após liberar e atualiza limites, caixa e cabeçalho da sessão. */
    private static void atualizarCaixaSessao() {
        // Each failure is only logged, so a failure after saveLimites can leave the limits saved
        // while the header is not.
        try {
            ApiClient api = App.get().api;
            String json = api.get("/user-logado");
            SessionStore s = api.session();
            NavProfile p = new NavProfile();
            NavProfile.applyUser(p, json);
            // Limits are merged into the slip's object before they are saved and before
            // CambistaPaga reads them, so both see the updated values.
            BetSlip.get().limites.mergeFromUser(json);
            s.saveLimites(BetSlip.get().limites.toJson().toString());
            CambistaPaga.absorver(s, json, BetSlip.get().limites);
            s.saveHeader(s.logoUrl(), p.username, p.saldoSimples, p.saldoCasadinha);
            Log.i(TAG, "caixa/saldos atualizados após liberar");
        } catch (Exception e) {
            Log.w(TAG, "caixa após liberar: " + e.getMessage());
        }
    }

    public static String textoErro(Exception e, String fallback) {
        // A null or empty fallback is replaced with the generic retry message.
        return ApiMensagem.de(e, fallback == null || fallback.isEmpty()
                ? "Não foi possível concluir. Tente de novo." : fallback);
    }

    /**
     * Accepts a boolean, a nonzero number, or the strings "true" (any case) and "1"; for example,
     * 2 and "TRUE" give true, while "yes" and a missing field give false.
     */
    static boolean successTrue(JsonObject o) {
        if (o == null || !o.has("success") || o.get("success").isJsonNull()) return false;
        try {
            JsonElement el = o.get("success");
            if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isBoolean()) return el.getAsBoolean();
            if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isNumber()) return el.getAsInt() != 0;
            // An array or object throws here and the catch turns that into false.
            String s = el.getAsString();
            return "true".equalsIgnoreCase(s) || "1".equals(s);
        } catch (Exception e) { return false; }
    }

    /** Mensagem do backend (message/msg/erro/error + errors{campo:[..]} → primeira razão). */
    static String mensagemDe(JsonObject o, String raw) {
        if (o != null && o.size() > 0) {
            String top = ApiClient.firstString(o, "message", "msg", "erro", "error", "mensagem");
            String campo = primeiroErroCampo(o);
            // Joins the top message and the first field error, so "Dados inválidos" and "Cupom
            // obrigatório" become "Dados inválidos — Cupom obrigatório"; the field error is left
            // out when the top message already contains it.
            if (!top.isEmpty() && !campo.isEmpty() && !top.equals(campo) && !top.contains(campo)) return top + " — " + campo;
            if (!top.isEmpty()) return top;
            if (!campo.isEmpty()) return campo;
        }
        if (raw == null) return "";
        String t = raw.trim();
        // A plain-text body such as an HTML-less error line becomes the message, while
        // JSON-looking text yields an empty string so callers fall back to their defaults.
        if (t.isEmpty() || t.startsWith("{") || t.startsWith("[")) return "";
        return t;
    }

    /** IDs a remover: palpites_a_remover e afins; na falta, os jogos marcados deve_remover. */
    private static List<Long> idsRemoverDe(JsonObject data) {
        List<Long> ids = new ArrayList<>();
        if (data == null) return ids;
        // Only the first of these keys that holds an array is read, so a later key is ignored even
        // when the first one is empty.
        addIds(ids, arrayDe(data, "palpites_a_remover", "palpites_remover", "remover_palpite_ids"));
        if (ids.isEmpty()) {
            // The per-game deve_remover marks are only consulted when no explicit id list produced
            // anything.
            for (JogoPin j : jogosDe(data)) if (j.deveRemover && j.id != 0 && !ids.contains(j.id)) ids.add(j.id);
        }
        return ids;
    }

    private static void addIds(List<Long> ids, JsonArray arr) {
        if (arr == null) return;
        for (JsonElement el : arr) {
            long id = 0;
            try {
                // A numeric string such as "12" parses here; a non-numeric value throws and that
                // element is skipped.
                if (el.isJsonPrimitive()) id = el.getAsLong();
                else if (el.isJsonObject()) id = ApiClient.firstLong(el.getAsJsonObject(), "id", "palpite_id", "id_palpite");
                // Zero ids and repeated ids are not added, so the list keeps the first-seen order
                // without duplicates.
                if (id != 0 && !ids.contains(id)) ids.add(id);
            } catch (Exception ignored) { }
        }
    }

    /** Jogos exibidos na caixa (jogos[], palpites[] ou items[]); destaca os deve_remover / iniciado. */
    private static List<JogoPin> jogosDe(JsonObject data) {
        List<JogoPin> list = new ArrayList<>();
        // As in idsRemoverDe, only the first key holding an array is used.
        JsonArray arr = arrayDe(data, "jogos", "palpites", "items");
        if (arr == null) return list;
        for (JsonElement el : arr) {
            if (!el.isJsonObject()) continue;
            JsonObject o = el.getAsJsonObject();
            JogoPin j = new JogoPin();
            j.id = ApiClient.firstLong(o, "id", "palpite_id", "id_palpite", "idOdd");
            j.deveRemover = boolDe(o, "deve_remover", "remover");
            j.statusJogo = ApiClient.firstString(o, "status_jogo", "statusJogo", "status");
            // A game is highlighted when it must be removed or its status reads "iniciado" in any
            // case.
            j.destacar = j.deveRemover || "iniciado".equalsIgnoreCase(j.statusJogo);
            String home = ApiClient.firstString(o, "home", "casa", "mandante");
            String away = ApiClient.firstString(o, "away", "fora", "visitante");
            String jogo = (home + " x " + away).trim();
            // With both team names empty the joined string trims to "x", which triggers the
            // fallback to a single title field.
            if (jogo.equalsIgnoreCase("x") || jogo.isEmpty()) jogo = ApiClient.firstString(o, "jogo", "evento", "partida", "titulo");
            String odd = ApiClient.firstString(o, "odd", "palpite", "mercado", "group_opp");
            String grupo = ApiClient.firstString(o, "group_opp", "grupo", "mercado");
            // The group is put in front of the pick unless the pick already contains it; for
            // example, grupo "Resultado" and odd "Casa" become "Resultado · Casa", while odd
            // "Resultado Final" stays as it is.
            if (!grupo.isEmpty() && !odd.toLowerCase(Locale.ROOT).contains(grupo.toLowerCase(Locale.ROOT))) {
                odd = grupo + (odd.isEmpty() ? "" : " · " + odd);
            }
            // The title falls back from match name to pick text and then to "Palpite", so it is
            // never empty.
            j.titulo = jogo.isEmpty() ? (odd.isEmpty() ? "Palpite" : odd) : jogo;
            String cot = "";
            double c = ApiClient.firstDouble(o, "cotacao");
            // Two leading spaces separate the quote from the pick text, and a quote of zero or
            // less is left out.
            if (c > 0) cot = "  " + Money.formatOdd(c);
            j.detalhe = (odd.isEmpty() ? "" : odd) + cot;
            list.add(j);
        }
        return list;
    }

    private static JsonArray arrayDe(JsonObject o, String... keys) {
        if (o == null) return null;
        // A key that is present but not an array is skipped, and the next key is tried.
        for (String k : keys) if (o.has(k) && o.get(k).isJsonArray()) return o.getAsJsonArray(k);
        return null;
    }

    private static boolean boolDe(JsonObject o, String... keys) {
        if (o == null) return false;
        for (String k : keys) {
            // The first key that is present and not null decides, even when it is false; a value
            // that cannot be converted moves on to the next key.
            if (!o.has(k) || o.get(k).isJsonNull()) continue;
            try {
                JsonElement el = o.get(k);
                if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isBoolean()) return el.getAsBoolean();
                if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isNumber()) return el.getAsInt() != 0;
                String s = el.getAsString().trim().toLowerCase(Locale.ROOT);
                // Besides true and 1, the Portuguese "sim" also counts as true once trimmed and
                // lowercased.
                return "true".equals(s) || "1".equals(s) || "sim".equals(s);
            } catch (Exception ignored) { }
        }
        return false;
    }

    private static String primeiroErroCampo(JsonObject o) {
        // Only an errors object shaped like {field: [reasons]} or {field: reason} is read.
        if (o == null || !o.has("errors") || !o.get("errors").isJsonObject()) return "";
        JsonObject errs = o.getAsJsonObject("errors");
        for (Map.Entry<String, JsonElement> en : errs.entrySet()) {
            JsonElement v = en.getValue();
            if (v == null) continue;
            if (v.isJsonArray()) {
                JsonArray arr = v.getAsJsonArray();
                if (arr.size() > 0) {
                    try {
                        // Only the first reason of each field is checked, and a blank first reason
                        // moves on to the next field.
                        String s = arr.get(0).getAsString();
                        if (s != null && !s.trim().isEmpty()) return s.trim();
                    } catch (Exception ignored) { }
                }
            } else if (v.isJsonPrimitive()) {
                String s = v.getAsString();
                if (s != null && !s.trim().isEmpty()) return s.trim();
            }
        }
        return "";
    }

    /** Enriquecimento: GET /print-bilhete-id/{id} quando houver id (cliente/cotação/linhas). */
    private static Comprovante enriquecer(ApiClient api, Comprovante c) {
        // Without an id there is nothing to fetch, so the lookup result is returned unchanged.
        if (c.id == 0) return c;
        try {
            Log.i(TAG, "enriquecer GET /print-bilhete-id/" + c.id);
            String json = api.get("/print-bilhete-id/" + c.id);
            Comprovante extra = Comprovante.fromConsulta(json);
            // Only non-empty or positive values overwrite, so enrichment never blanks fields that
            // the lookup already filled.
            if (!extra.hasError()) {
                if (extra.id != 0) c.id = extra.id;
                if (!extra.cupom.isEmpty()) c.cupom = extra.cupom;
                if (!extra.cliente.isEmpty()) c.cliente = extra.cliente;
                if (!extra.status.isEmpty()) c.status = extra.status;
                if (!extra.validacao.isEmpty()) c.validacao = extra.validacao;
                if (extra.validadoCambista) c.validadoCambista = true;
                if (extra.totalApostado > 0) c.totalApostado = extra.totalApostado;
                if (extra.cotacao > 0) c.cotacao = extra.cotacao;
                if (extra.retornoPossivel > 0) c.retornoPossivel = extra.retornoPossivel;
                // Lines are replaced as a whole only when the detail has some; removed picks are
                // appended to the existing list rather than replacing it.
                if (!extra.linhas.isEmpty()) {
                    c.linhas.clear(); c.linhas.addAll(extra.linhas);
                    if (extra.quantidadeJogos > 0) c.quantidadeJogos = extra.quantidadeJogos;
                    c.palpitesRemovidos.addAll(extra.palpitesRemovidos);
                }
            }
        } catch (Exception e) { Log.w(TAG, "enriquecer FAIL " + e.getMessage()); }
        Log.i(TAG, "enriquecido id=" + c.id + " cupom=" + c.cupom);
        return c;
    }

    private static String recorte(String s) {
        if (s == null) return "";
        String t = s.replace('\n', ' ').trim();
        // Newlines are flattened and the text is cut at 400 characters, so a long response stays
        // on one log line.
        return t.length() > 400 ? t.substring(0, 400) : t;
    }

    /** Resultado da tentativa de liberar. */
    public static final class Resultado {
        public final boolean ok;                // liberou
        public final boolean precisaRemover;    // code precisa_remover_jogos
        public final String message;
        public final String code;
        public final JsonObject data;
        public final List<Long> idsRemover;     // palpites_a_remover/deve_remover
        public final List<JogoPin> jogos;       // lista para a caixa de remoção
        public final double cotacaoApos;        // cotacao_apos_remocao
        public final double retornoApos;        // retorno_apos_remocao
        public final int totalApos;             // total_palpites_apos_remocao
        Resultado(boolean ok, boolean precisaRemover, String message, String code, JsonObject data,
                  List<Long> ids, List<JogoPin> jogos, double cot, double ret, int total) {
            this.ok = ok; this.precisaRemover = precisaRemover; this.message = message == null ? "" : message;
            this.code = code == null ? "" : code; this.data = data; this.idsRemover = ids == null ? new ArrayList<>() : ids;
            this.jogos = jogos == null ? new ArrayList<>() : jogos;
            this.cotacaoApos = cot; this.retornoApos = ret; this.totalApos = total;
        }
        /**
         * A success result carries no ids, no games and zero after-removal totals.
         */
        static Resultado sucesso(String msg, JsonObject data) {
            return new Resultado(true, false, msg, "", data, null, null, 0, 0, 0);
        }
        static Resultado edicao(JsonObject data, String msg) {
            // The ids, the game list and the after-removal totals all come from the same payload
            // that carried the remove-games code.
            return new Resultado(false, true, msg, CODE_PRECISA_REMOVER, data,
                    idsRemoverDe(data), jogosDe(data),
                    ApiClient.firstDouble(data, "cotacao_apos_remocao"),
                    ApiClient.firstDouble(data, "retorno_apos_remocao"),
                    (int) ApiClient.firstLong(data, "total_palpites_apos_remocao"));
        }
    }

    /** Palpite exibido na caixa de remoção. */
    public static final class JogoPin {
        public long id;
        public boolean destacar;
        public boolean deveRemover;
        public String statusJogo = "";
        public String titulo = "";
        public String detalhe = "";
    }
}
