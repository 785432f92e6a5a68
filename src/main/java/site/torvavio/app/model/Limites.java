/*
 * Holds the betting limits, cancellation rules and site identity the app reads from the server,
 * rebuilding them from loosely shaped JSON. carregar starts from the slip's cached instance and
 * replaces it with a fresh fetch of /list-limites when that succeeds. It then merges /user-logado
 * and /site-identidade on top, saving the serialized state to the session after each step that
 * succeeds. All object parsing goes through apply, which reads many alias keys via firstNum and
 * firstSim; its strict flag decides whether absent boolean keys keep their value or reset to
 * false. toJson writes the same key names apply reads, so the saved copy can be parsed back.
 */
package site.torvavio.app.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import site.torvavio.app.ApiClient;
import site.torvavio.app.BetSlip;

public class Limites {
    /**
     * Numeric fields keep these defaults whenever their key is absent, even in a non-strict parse,
     * because firstNum returns null for missing keys and apply only assigns non-null results.
     */
    public double valorMini = 1.0, valorMax = 10000.0, premioMax;
    public double cotacaoMini, cotacaoMax, cotacaoLive;
    public int jogosMini = 1, jogosMax = 20;
    public boolean multiplaApostaAtiva, multiplaApostaReducaoAtiva;
    public double multiplaApostaCotacaoMax;
    /**
     * apply clamps incoming values into 2..5, so the default 5 is also the ceiling.
     */
    public int multiplaApostaMax = 5;
    /**
     * Final list, so apply mutates it in place; it is cleared and refilled only when one of the
     * faixa array keys is present.
     */
    public final List<Faixa> faixas = new ArrayList<>();
    public double comissaoCambista;
    public boolean editarBilheteJogoIniciado;
    /**
     * Defaults to true and is always read with strict=true, so a response without a cancellation
     * key never turns it off.
     */
    public boolean cancelaBilhete = true;
    public int tempoCancelamentoMin;
    public String mensagemWhatsapp = "";
    /**
     * Once true, aplicarIdentidade stops overwriting mensagemWhatsapp, so a phrase from limits or
     * the user payload wins over the public identity.
     */
    public boolean mensagemWhatsappDefinida;
    public String nomeBanca = "";
    public String sloganBanca = "";
    public String nomeTopo = "";
    /**
     * While false, aplicarIdentidade may still fill nomeTopo; once a top name has been found,
     * identity responses leave it alone.
     */
    public boolean nomeTopoDefinido;
    public Boolean opBasquete; // null=nao informado, true=Sim
    /** {@code true} apos resposta valida de /list-limites ou merge de user-logado. */
    public boolean parsed;
    public String urlBanca = "";
    public String pathBilhete = "/bilhete";
    public String urlBilheteTemplate = "";
    public boolean paAtiva;
    /**
     * Incoming values are truncated and clamped to 2..3, so this default is the lower bound.
     */
    public int paGols = 2;

    /**
     * One discount band: a selection count paired with its percentage. apply only creates bands
     * with selecoes of at least 2.
     */
    public static class Faixa {
        public final int selecoes;
        public final double percentual;
        Faixa(int sel, double pct) { selecoes = sel; percentual = pct; }
    }

    /** Busca GET /list-limites. */
    public static Limites fetch(ApiClient api) throws Exception {
        // parse never throws, so a malformed body still yields a default instance that persist
        // writes over the saved session copy. Only a failing request skips persistence.
        Limites lim = parse(api.get("/list-limites"));
        persist(api, lim);
        return lim;
    }

    /** /list-limites + /user-logado (merge) + identidade publica + persiste em Session. */
    public static Limites carregar(ApiClient api) {
        return carregar(api, null);
    }

    /**
     * Como {@link #carregar(ApiClient)} mas reutiliza o JSON de {@code /user-logado}
     * ja obtido pelo login (evita uma rodada extra de rede).
     */
    public static Limites carregar(ApiClient api, String userLogadoJson) {
        // Starting from the cached instance lets a failed /list-limites request keep the last
        // known limits instead of falling back to bare defaults.
        Limites lim = BetSlip.get().limites;
        if (lim == null) lim = new Limites();
        try {
            // A successful fetch replaces the cached object entirely, so values merged into it
            // from earlier user or identity responses are reapplied only by the steps below.
            lim = fetch(api);
        } catch (Exception e) {
            // mantem cache / defaults
        }
        String logado = userLogadoJson;
        // The extra request is made only when the caller gave no payload and the session is logged
        // in; a failed request leaves logado null and skips the merge.
        if ((logado == null || logado.isEmpty()) && api.session().isLoggedIn()) {
            try {
                logado = api.get("/user-logado");
            } catch (Exception e) {
                logado = null;
            }
        }
        if (logado != null && !logado.isEmpty()) {
            lim.mergeFromUser(logado);
            // Persisting after each merge means a later identity failure still leaves the
            // user-merged values saved.
            persist(api, lim);
        }
        try {
            lim.aplicarIdentidade(api.get("/site-identidade"));
            persist(api, lim);
        } catch (Exception e) {
            // sem identidade: mantem valores atuais
        }
        return lim;
    }

    private static void persist(ApiClient api, Limites lim) {
        api.session().saveLimites(lim.toJson().toString());
        // The commission is stored separately only when positive and only for a level that
        // CambistaPaga.isCambista accepts; a zero commission leaves any earlier saved value
        // untouched.
        if (lim.comissaoCambista > 0.0 && CambistaPaga.isCambista(api.session().nivel())) {
            api.session().saveComissaoPct(lim.comissaoCambista);
        }
    }

    /** Faz parse de um JSON de /list-limites (com ou sem lista na raiz, join 'result'). */
    public static Limites parse(String body) {
        Limites lim = new Limites();
        JsonObject cfg = rootLimites(body);
        // An empty or unreadable body returns defaults with parsed left false, so callers can tell
        // that no configuration arrived.
        if (cfg.size() == 0) return lim;
        lim.parsed = true;
        // Non-strict here, so boolean flags absent from /list-limites become false rather than
        // keeping the field defaults.
        lim.apply(cfg, false);
        return lim;
    }

    /** /user-logado SOBRESCREVE apenas campos presentes. */
    public void mergeFromUser(String body) {
        if (body == null || body.trim().isEmpty()) return;
        JsonObject root = rootAny(body);
        if (root.size() == 0) return;
        // Layers are applied root first, then the user/usuario/data object, its limites/config,
        // and finally the root's limites/config, with later layers winning. Example: root
        // valor_max_aposta 500 and root limites valor_max_aposta 800 leaves valorMax at 800.
        apply(root, true);
        JsonObject user = ApiClient.firstObject(root, "user", "usuario", "data");
        if (user != null) {
            apply(user, true);
            JsonObject lim = ApiClient.firstObject(user, "limites", "config");
            if (lim != null) apply(lim, true);
        }
        JsonObject topLim = ApiClient.firstObject(root, "limites", "config");
        if (topLim != null) apply(topLim, true);
        aplicarFraseSePresente(body);
        aplicarDominioSePresente(body);
        // Marked parsed whenever the root object is non-empty, even if none of its keys were
        // recognised.
        parsed = true;
    }

    /**
     * Aplica a frase global SOMENTE se encontrada. Preserva o cache de /list-limites
     * na ausencia de chave.
     */
    public void aplicarFraseSePresente(String body) {
        WhatsappFrase.Achado f = WhatsappFrase.achar(body);
        if (f.presente) { mensagemWhatsapp = f.valor; mensagemWhatsappDefinida = true; }
    }

    /** Aplica dominio_parceiro/url_banca so quando a chave existe (nao zera cache). */
    public void aplicarDominioSePresente(String body) {
        WhatsappFrase.Achado d = WhatsappFrase.acharDominio(body);
        if (!d.presente) return;
        // A present domain that is blank or looks like a phrase or path clears urlBanca instead of
        // keeping the older value.
        if (d.valor.isEmpty() || WhatsappFrase.pareceFraseOuPath(d.valor)) urlBanca = "";
        else urlBanca = WhatsappFrase.normalizarUrl(d.valor);
    }

    /** site-identidade publico — so sobrescreve campos realmente vindos. */
    public void aplicarIdentidade(String body) {
        if (body == null || body.trim().isEmpty()) return;
        WhatsappFrase.Achado n = BancaTopo.acharNome(body);
        // A present but empty name falls through to nomeBancaDe, and nomeBanca changes only when
        // that fallback yields text.
        if (n.presente && !n.valor.isEmpty()) nomeBanca = n.valor;
        else {
            String name = WhatsappFrase.nomeBancaDe(body);
            if (name != null && !name.isEmpty()) nomeBanca = name;
        }
        if (!nomeTopoDefinido) {
            WhatsappFrase.Achado t = BancaTopo.acharNomeTopo(body);
            if (t.presente) { nomeTopo = t.valor; nomeTopoDefinido = true; }
        }
        WhatsappFrase.Achado s = BancaTopo.acharSlogan(body);
        if (s.presente && !s.valor.isEmpty()) sloganBanca = s.valor;
        aplicarDominioSePresente(body);
        String tpl = WhatsappFrase.templateBilheteDe(body);
        if (tpl != null && !tpl.isEmpty()) urlBilheteTemplate = tpl;
        String path = WhatsappFrase.pathBilheteDe(body);
        if (path != null && !path.isEmpty()) pathBilhete = path;
        aplicarPaSePresente(body);
        // The identity phrase fills mensagemWhatsapp only when no earlier source marked it as
        // defined.
        if (mensagemWhatsappDefinida) return;
        WhatsappFrase.Achado f = WhatsappFrase.achar(body);
        if (f.presente) mensagemWhatsapp = f.valor;
    }

    /** Le configuracao de Pagamento Antecipado da raiz e de limites/config/data/site. */
    private void aplicarPaSePresente(String body) {
        JsonObject cfg = rootAny(body);
        if (cfg.size() == 0) return;
        aplicarPaObj(cfg);
        // The first of limites/config/data/site is applied after the root, so its values win over
        // root values.
        JsonObject sub = ApiClient.firstObject(cfg, "limites", "config", "data", "site");
        if (sub != null) aplicarPaObj(sub);
    }

    private void aplicarPaObj(JsonObject o) {
        Boolean ativa = firstSim(o, true, "pa_ativa", "pagamento_antecipado_ativa");
        if (ativa != null) paAtiva = ativa;
        Double gols = firstNum(o, true, "pa_gols", "pagamento_antecipado_gols");
        if (gols != null) {
            // Truncate, then clamp: 2.9 becomes 2, 5 becomes 3, 1 becomes 2.
            int g = (int) gols.doubleValue();
            if (g < 2) g = 2;
            if (g > 3) g = 3;
            paGols = g;
        }
    }

    /** Merge campo a campo; quando strict nao zera chaves ausentes. */
    private void apply(JsonObject c, boolean strict) {
        Double d;
        // The first alias holding a readable number wins. In strict mode, a present but unreadable
        // alias ends the search with null instead of trying the later aliases.
        d = firstNum(c, strict, "comissao_cambista", "percentual_cambista", "taxa_cambista",
                "porc_cambista", "desconto_cambista", "comissao", "comicao");
        if (d != null) comissaoCambista = CambistaPaga.normalizarPct(d);
        d = firstNum(c, strict, "valor_mini_aposta"); if (d != null) valorMini = d;
        d = firstNum(c, strict, "valor_max_aposta"); if (d != null) valorMax = d;
        d = firstNum(c, strict, "premio_max"); if (d != null) premioMax = d;
        d = firstNum(c, strict, "cotacao_mini_bilhete"); if (d != null) cotacaoMini = d;
        d = firstNum(c, strict, "cotacao_max_bilhete"); if (d != null) cotacaoMax = d;
        d = firstNum(c, strict, "cotacao_live"); if (d != null) cotacaoLive = d;
        // The cast truncates, so "3,0" and 3.7 both give 3 games.
        d = firstNum(c, strict, "quantidade_jogos_mini_bilhete"); if (d != null) jogosMini = (int) d.doubleValue();
        d = firstNum(c, strict, "quantidade_jogos_max_bilhete"); if (d != null) jogosMax = (int) d.doubleValue();

        Boolean multi = firstSim(c, strict,
                "multipla_aposta_ativa", "multiplaApostaAtiva", "sgm_ativa");
        if (multi != null) multiplaApostaAtiva = multi;
        Boolean red = firstSim(c, strict, "multipla_aposta_reducao_ativa", "multiplaApostaReducaoAtiva");
        if (red != null) multiplaApostaReducaoAtiva = red;
        d = firstNum(c, strict, "multipla_aposta_cotacao_max", "multiplaApostaCotacaoMax");
        if (d != null) multiplaApostaCotacaoMax = d;
        d = firstNum(c, strict, "multipla_aposta_max", "multiplaApostaMax");
        if (d != null) {
            // Out-of-range values are clamped rather than rejected: 7 becomes 5 and 0 becomes 2.
            int m = (int) d.doubleValue();
            if (m < 2) m = 2;
            if (m > 5) m = 5;
            multiplaApostaMax = m;
        }
        Boolean edit = firstSim(c, strict, "editar_bilhete_jogo_iniciado", "editarBilheteJogoIniciado");
        if (edit != null) editarBilheteJogoIniciado = edit;

        // Cancelamento so muda quando a chave vem; ausente mantem o padrao.
        Boolean cancel = firstSim(c, true, "cancela_bilhete", "cancelar_bilhete", "cancelar_bilhete_ativa",
                "permitir_cancelar", "permite_cancelar", "cancelamento_ativo", "cancela_aposta");
        if (cancel != null) cancelaBilhete = cancel;

        // Fractional minutes are truncated, 12.7 giving 12, and negative values are stored as 0.
        Double tempo = firstNum(c, true, "tempo_cancelamento", "tempo_cancelar", "minutos_cancelamento", "tempo_cancelamento_minutos");
        if (tempo != null) {
            int m = (int) tempo.doubleValue();
            tempoCancelamentoMin = m < 0 ? 0 : m;
        }

        WhatsappFrase.Achado f = WhatsappFrase.acharNoObjeto(c);
        if (f.presente) { mensagemWhatsapp = f.valor; mensagemWhatsappDefinida = true; }
        // This key can only raise the flag, so a saved false never undoes a phrase already marked
        // as defined.
        Boolean frase = firstSim(c, true, "mensagem_whatsapp_definida");
        if (frase != null && frase) mensagemWhatsappDefinida = true;

        // Plain name keys are read first, and a non-empty name found by
        // BancaTopo.acharNomeNoObjeto overrides them.
        String nome = ApiClient.firstString(c, "nome_banca", "nome_site", "site_name");
        if (!nome.isEmpty()) nomeBanca = nome;
        WhatsappFrase.Achado nb = BancaTopo.acharNomeNoObjeto(c);
        if (nb.presente && !nb.valor.isEmpty()) nomeBanca = nb.valor;
        WhatsappFrase.Achado tp = BancaTopo.acharNomeTopoNoObjeto(c);
        if (tp.presente) { nomeTopo = tp.valor; nomeTopoDefinido = true; }
        Boolean def = firstSim(c, true, "nome_topo_definido");
        if (def != null && def) nomeTopoDefinido = true;
        WhatsappFrase.Achado sl = BancaTopo.acharSloganNoObjeto(c);
        if (sl.presente && !sl.valor.isEmpty()) sloganBanca = sl.valor;
        // slogan_banca is read last, so it wins over the BancaTopo lookup; toJson writes this key
        // for the round trip.
        String slStore = ApiClient.firstString(c, "slogan_banca");
        if (!slStore.isEmpty()) sloganBanca = slStore;

        // A blank op_basquete string counts as enabled; any other value goes through readSim, so
        // "Não" disables it. An absent or null key leaves the current value, possibly still null.
        if (c.has("op_basquete") && !c.get("op_basquete").isJsonNull()) {
            String rawOp = "";
            try { rawOp = c.get("op_basquete").getAsString(); } catch (Exception ignored) {}
            if (rawOp != null && rawOp.trim().isEmpty()) opBasquete = Boolean.TRUE;
            else opBasquete = readSim(c.get("op_basquete"));
        }

        // Com strict, PA so muda quando a chave vem; sem strict, pa_ativa ausente vira false.
        Boolean paFlag = firstSim(c, strict, "pa_ativa", "pagamento_antecipado_ativa");
        if (paFlag != null) paAtiva = paFlag;
        Double paGolsVal = firstNum(c, strict, "pa_gols", "pagamento_antecipado_gols");
        if (paGolsVal != null) {
            int g = (int) paGolsVal.doubleValue();
            if (g < 2) g = 2;
            if (g > 3) g = 3;
            paGols = g;
        }

        WhatsappFrase.Achado dom = WhatsappFrase.acharDominioNoObjeto(c);
        if (dom.presente) {
            if (dom.valor.isEmpty() || WhatsappFrase.pareceFraseOuPath(dom.valor)) urlBanca = "";
            else urlBanca = WhatsappFrase.normalizarUrl(dom.valor);
        }
        String tpl = WhatsappFrase.templateBilheteDeObj(c);
        if (!tpl.isEmpty()) urlBilheteTemplate = tpl;
        String path = WhatsappFrase.pathBilheteDeObj(c);
        if (!path.isEmpty()) pathBilhete = path;
        String pathStore = ApiClient.firstString(c, "path_bilhete");
        // A leading slash is added when missing: "bilhete" becomes "/bilhete".
        if (!pathStore.isEmpty()) pathBilhete = pathStore.startsWith("/") ? pathStore : "/" + pathStore;
        String tplStore = ApiClient.firstString(c, "url_bilhete_template");
        if (!tplStore.isEmpty()) urlBilheteTemplate = tplStore;

        // Non-object entries are skipped, a missing percentage becomes 0, and bands below 2
        // selections are dropped. Example: {"n":3,"pct":"2,5"} becomes a band of 3 selections at
        // 2.5.
        JsonArray fx = firstArray(c, "multipla_aposta_faixas", "multiplaApostaFaixas", "faixas");
        if (fx != null) {
            faixas.clear();
            for (JsonElement e : fx) {
                if (!e.isJsonObject()) continue;
                JsonObject fo = e.getAsJsonObject();
                int sel = (int) num(fo, 0, "selecoes", "selecao", "n");
                double pct = num(fo, 0, "percentual", "percent", "pct");
                if (sel >= 2) faixas.add(new Faixa(sel, pct));
            }
        }
    }

    /** op_basquete true = liberado; ausente = liberado por padrao. */
    public boolean opBasqueteAtivo() {
        // A null value, meaning no key was ever received, counts as enabled.
        return opBasquete == null || opBasquete;
    }

    public boolean sgmAtiva() {
        return multiplaApostaAtiva;
    }

    public boolean podeEditarJogoIniciado() {
        return editarBilheteJogoIniciado;
    }

    public boolean sgmReducaoAtiva() {
        return multiplaApostaReducaoAtiva;
    }

    public int sgmMax() {
        int m = multiplaApostaMax;
        // Clamped again on read because the field is public and can be set outside apply.
        if (m < 2) m = 2;
        if (m > 5) m = 5;
        return m;
    }

    /** Percentual de desconto da faixa com N seleções (0 se inexistente). */
    public double percentualFaixa(int selecoes) {
        // With duplicate counts, the first band in list order wins.
        for (Faixa f : faixas) if (f.selecoes == selecoes) return f.percentual;
        return 0;
    }

    /** JSON no formato gravado em Session (round-trip com parse). */
    public JsonObject toJson() {
        JsonObject c = new JsonObject();
        c.addProperty("valor_mini_aposta", valorMini);
        c.addProperty("valor_max_aposta", valorMax);
        c.addProperty("premio_max", premioMax);
        c.addProperty("cotacao_mini_bilhete", cotacaoMini);
        c.addProperty("cotacao_max_bilhete", cotacaoMax);
        c.addProperty("cotacao_live", cotacaoLive);
        c.addProperty("quantidade_jogos_mini_bilhete", jogosMini);
        c.addProperty("quantidade_jogos_max_bilhete", jogosMax);
        // Booleans are written as "Sim"/"Não". On a reparse, readSim turns "Não" into false
        // because it is not among the accepted tokens.
        c.addProperty("multipla_aposta_ativa", multiplaApostaAtiva ? "Sim" : "Não");
        c.addProperty("multipla_aposta_reducao_ativa", multiplaApostaReducaoAtiva ? "Sim" : "Não");
        c.addProperty("multipla_aposta_cotacao_max", multiplaApostaCotacaoMax);
        c.addProperty("multipla_aposta_max", multiplaApostaMax);
        c.addProperty("comissao_cambista", comissaoCambista);
        c.addProperty("editar_bilhete_jogo_iniciado", editarBilheteJogoIniciado ? "Sim" : "Não");
        c.addProperty("cancela_bilhete", cancelaBilhete ? "Sim" : "Não");
        c.addProperty("tempo_cancelamento", tempoCancelamentoMin);
        // Written whenever the phrase is marked as defined, even if empty, so an intentionally
        // blank phrase survives the round trip.
        if (mensagemWhatsappDefinida || (mensagemWhatsapp != null && !mensagemWhatsapp.isEmpty())) {
            c.addProperty("mensagem_whatsapp", mensagemWhatsapp == null ? "" : mensagemWhatsapp);
        }
        c.addProperty("mensagem_whatsapp_definida", mensagemWhatsappDefinida);
        if (nomeBanca != null && !nomeBanca.isEmpty()) c.addProperty("nome_banca", nomeBanca);
        if (sloganBanca != null && !sloganBanca.isEmpty()) {
            c.addProperty("slogan", sloganBanca);
            c.addProperty("slogan_banca", sloganBanca);
        }
        if (nomeTopoDefinido || (nomeTopo != null && !nomeTopo.isEmpty())) {
            c.addProperty("nome_topo", nomeTopo != null ? nomeTopo : "");
        }
        c.addProperty("nome_topo_definido", nomeTopoDefinido);
        // Omitted when null so a reparse keeps the unset state, which opBasqueteAtivo treats as
        // enabled.
        if (opBasquete != null) c.addProperty("op_basquete", opBasquete ? "Sim" : "Não");
        // pa_ativa sempre serializado ("Sim"/"Não").
        c.addProperty("pa_ativa", paAtiva ? "Sim" : "Não");
        c.addProperty("pa_gols", paGols);
        if (urlBanca != null && !urlBanca.isEmpty()) {
            c.addProperty("dominio_parceiro", urlBanca);
            c.addProperty("url_banca", urlBanca);
        }
        if (pathBilhete != null && !pathBilhete.isEmpty()) c.addProperty("path_bilhete", pathBilhete);
        if (urlBilheteTemplate != null && !urlBilheteTemplate.isEmpty()) {
            c.addProperty("url_bilhete_template", urlBilheteTemplate);
        }
        JsonArray arr = new JsonArray();
        for (Faixa f : faixas) {
            JsonObject fo = new JsonObject();
            fo.addProperty("selecoes", f.selecoes);
            fo.addProperty("percentual", f.percentual);
            arr.add(fo);
        }
        // Always written, even empty, so a reparse of the saved copy clears any stale bands.
        c.add("multipla_aposta_faixas", arr);
        return c;
    }

    // --------------------- parsing defensivo ---------------------

    /** Objeto de regras: raiz {limites:...}, raiz nua, lista-wrapped ou join 'result'. */
    private static JsonObject rootLimites(String body) {
        // Unwrap order: a top-level array gives its first object; an object's first array under
        // data/limites/result gives that array's first object; otherwise a non-empty object under
        // those keys; otherwise the object itself. Example: {"data":[{"premio_max":1}]} resolves
        // to {"premio_max":1}.
        JsonElement el = parseEl(body);
        if (el == null) return new JsonObject();
        if (el.isJsonArray()) {
            JsonArray a = el.getAsJsonArray();
            if (a.size() > 0 && a.get(0).isJsonObject()) return a.get(0).getAsJsonObject();
            return new JsonObject();
        }
        if (el.isJsonObject()) {
            JsonObject o = el.getAsJsonObject();
            JsonArray wrapped = firstArray(o, "data", "limites", "result");
            if (wrapped != null && wrapped.size() > 0 && wrapped.get(0).isJsonObject()) {
                return wrapped.get(0).getAsJsonObject();
            }
            JsonObject inner = ApiClient.firstObject(o, "data", "limites", "result");
            if (inner != null && inner.size() > 0) return inner;
            return o;
        }
        return new JsonObject();
    }

    /** Raiz para merge: objeto da raiz ou primeiro objeto de uma lista. */
    private static JsonObject rootAny(String body) {
        JsonElement el = parseEl(body);
        if (el == null) return new JsonObject();
        // Unlike rootLimites, no data/limites wrapper is unwrapped here; mergeFromUser and
        // aplicarPaSePresente look into nested objects themselves.
        if (el.isJsonArray() && el.getAsJsonArray().size() > 0 && el.getAsJsonArray().get(0).isJsonObject()) {
            return el.getAsJsonArray().get(0).getAsJsonObject();
        }
        if (el.isJsonObject()) return el.getAsJsonObject();
        return new JsonObject();
    }

    private static JsonElement parseEl(String body) {
        if (body == null || body.trim().isEmpty()) return null;
        // Malformed JSON becomes null, which callers turn into an empty object and treat as
        // "nothing received".
        try { return JsonParser.parseString(body); } catch (Exception e) { return null; }
    }

    private static JsonArray firstArray(JsonObject o, String... keys) {
        if (o == null) return null;
        for (String k : keys) if (o.has(k) && o.get(k).isJsonArray()) return o.getAsJsonArray(k);
        return null;
    }

    private static Double firstNum(JsonObject o, boolean strict, String... keys) {
        if (o == null) return null;
        for (String k : keys) {
            // Missing and JSON-null keys are skipped, so they never count as an unreadable value
            // in strict mode.
            if (!o.has(k) || o.get(k).isJsonNull()) continue;
            Double v = readNumber(o.get(k));
            if (v != null) return v;
            if (strict) return null;
        }
        return null;
    }

    private static Boolean firstSim(JsonObject o, boolean strict, String... keys) {
        if (o == null) return null;
        for (String k : keys) {
            if (!o.has(k) || o.get(k).isJsonNull()) continue;
            // The first present alias decides the result even when unreadable, which gives false.
            // Strictness only matters when every alias is absent: null versus FALSE.
            return readSim(o.get(k));
        }
        return strict ? null : Boolean.FALSE;
    }

    private static boolean readSim(JsonElement e) {
        try {
            if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean();
            // Numbers count as true when nonzero. Strings go through isSim, and arrays or objects
            // make getAsString throw, which yields false.
            if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) return e.getAsDouble() != 0;
            return isSim(e.getAsString());
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Aceita numeros e strings como "10000.5", "10000,50" e "10.000,50". */
    private static Double readNumber(JsonElement e) {
        try {
            if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) return e.getAsDouble();
            String s = e.getAsString().trim();
            if (s.isEmpty()) return null;
            // Strings with both separators go to Money.parseValor; a comma alone is taken as the
            // decimal mark, so "10000,50" gives 10000.5. Text such as "abc" throws and yields
            // null.
            if (s.contains(",") && s.contains(".")) return Money.parseValor(s);
            if (s.contains(",")) return Double.parseDouble(s.replace(",", "."));
            return Double.parseDouble(s);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static boolean isSim(String v) {
        if (v == null) return false;
        v = v.trim().toLowerCase();
        // Only these tokens count as yes, case-insensitively after trimming; anything else, "não"
        // included, is false.
        return v.equals("sim") || v.equals("s") || v.equals("yes") || v.equals("1") || v.equals("true");
    }

    private static double num(JsonObject o, double def, String... keys) {
        // Non-strict lookup, so an unreadable alias falls through to the next one, and def is
        // returned only when none of the aliases holds a readable number.
        Double v = firstNum(o, false, keys);
        return v == null ? def : v;
    }
}
