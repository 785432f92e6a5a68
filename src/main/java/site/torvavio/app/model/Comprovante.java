/*
 * Models a bet receipt and builds it from several API reply shapes: the bet-create reply (parse),
 * lookups by id or coupon (enrich, acompanhar), a ticket query (fromConsulta), a release reply
 * (applyLiberacao) and its own stored JSON (fromStored). Every path runs applyObject, which reads
 * header fields from lists of alias keys, first on the root object and then on nested wrapper
 * objects, so deeper non-empty values win. coletarPalpites then looks recursively for pick arrays,
 * and substituirLinhas swaps them in while keeping logos and dates from earlier lines. Most entry
 * points finish with completarCambista and then aplicarPapeis, both of which read the app-wide
 * session. Display helpers filter and group lines, and status helpers decide whether the ticket
 * can be cancelled, released or followed.
 */
package site.torvavio.app.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import site.torvavio.app.ApiClient;
import site.torvavio.app.ApiException;
import site.torvavio.app.ApiMensagem;
import site.torvavio.app.App;
import site.torvavio.app.BetSlip;
import site.torvavio.app.SessionStore;

/** Modelo do comprovante. */
public class Comprovante {

    /**
     * Pairs one pick with its own status, server id and live fields; display, grouping and logo
     * merging skip lines whose palpite is null.
     */
    public static class Linha {
        public Palpite palpite;
        /**
         * Stays "Aberto" when the constructor receives a null or empty status, so every line has a
         * non-empty status to match against.
         */
        public String status = "Aberto";
        /** Palpite ainda ativo no bilhete. */
        public boolean ativo = true;
        /** ID do palpite no servidor (usado para ocultar removidos). */
        public long palpiteId;
        /**
         * Set in linhaDe when either the palpite's pagamentoAntecipado flag or the row's "pa" /
         * "pagamento_antecipado" key is true; toJson then writes both keys as 1.
         */
        public boolean pa;
        public boolean ganhouPorPa;
        public String paVantagemAtual = "";
        public String placarAoVivo = "";

        /**
         * A null or empty status keeps the "Aberto" default, so lines seeded from the cart and
         * rows without a status both start open.
         */
        Linha(Palpite palpite, String status) {
            this.palpite = palpite;
            if (status != null && !status.isEmpty()) {
                this.status = status;
            }
        }

        /**
         * Oculta a linha se estiver cancelada ou se o palpite estiver na lista de removidos.
         */
        public boolean ocultarNaLista(Set<Long> removidos) {
            // Cancellation is checked first, so a cancelled line is hidden even when it has no
            // server id.
            if (statusCancelado(status)) {
                return true;
            }
            // A null set, or an id of zero, never hides the line.
            return removidos != null && palpiteId != 0 && removidos.contains(palpiteId);
        }
    }

    /**
     * Empty means success; entry points set a message and return early, and enrich and acompanhar
     * do nothing while it is set.
     */
    public String error = "";

    public long id;
    /**
     * applyObject only takes coupon values shorter than 40 characters; applyLiberacao stores them
     * uppercased.
     */
    public String cupom = "";
    /**
     * Starts as "Simples"; applyObject turns exactly "Simples" into "Múltipla" once more than one
     * line is present.
     */
    public String tipo = "Simples";
    public String nomeBanca = "";
    public String sloganBanca = "";
    /** Nome no título (nome_topo / nome_no_topo_bilhete / top_name). */
    public String nomeTopo = "";
    /**
     * Holds display text, either the reply's date passed through formatData or the local time from
     * nowStamp.
     */
    public String data = "";
    public String vendedor = "";
    public String cliente = "";
    /**
     * Names typed when the bet was placed: while non-empty they stop applyObject from taking the
     * reply's cliente or vendedor, and aplicarPapeis copies them back over those fields.
     */
    public String apostadorInformado = "";
    public String vendedorInformado = "";
    public String validacao = "";
    public String status = "";

    /** Cambista liberou o bilhete. */
    public boolean validadoCambista;

    // ── Valores do bilhete ──
    public double cotacao;
    public double totalApostado;
    public double retornoPossivel;
    /** "Se Cambista Paga" — calculado a partir do possível ganho e do % cambista. */
    public double retornoCambista;
    /**
     * Percent later passed to CambistaPaga.calcular; it comes from the reply, storage or, failing
     * both, the session limits.
     */
    public double percentualCambista;

    /**
     * Comes from the reply's counts or the cart size; when zero it falls back to the visible line
     * count, and linhasExibicao uses it to decide whether showing every line is allowed.
     */
    public int quantidadeJogos;
    public int acertos;
    public boolean temJogoAoVivo;
    public boolean ganhouPorPa;
    public String paVantagemAtual = "";
    public String placarAoVivo = "";

    /**
     * Final, so the whole list is replaced in place by clear plus addAll in substituirLinhas and
     * fromStored.
     */
    public final List<Linha> linhas = new ArrayList<>();

    /** IDs de palpites removidos — ocultos no comprovante. */
    public final LinkedHashSet<Long> palpitesRemovidos = new LinkedHashSet<>();

    /** Linhas a mostrar no comprovante (omite canceladas e removidas). */
    public List<Linha> linhasExibicao() {
        // Builds a new list each call; skips null lines and lines hidden by cancellation or by the
        // removed-id set.
        List<Linha> visiveis = new ArrayList<>();
        for (Linha l : linhas) {
            if (l == null) {
                continue;
            }
            if (l.ocultarNaLista(palpitesRemovidos)) {
                continue;
            }
            visiveis.add(l);
        }
        // Example: three lines that are all cancelled and quantidadeJogos 3 give a copy of all
        // three lines; with quantidadeJogos 0 the result is empty.
        if (visiveis.isEmpty() && quantidadeJogos > 0 && !linhas.isEmpty()) {
            // Tudo oculto: mostra todas as linhas em vez de deixar o comprovante vazio.
            return new ArrayList<>(linhas);
        }
        return visiveis;
    }

    /**
     * Agrupa picks do mesmo jogo (partida / mandante+visitante) para exibir:
     * "Cruzeiro x América · Ambas marcam Sim (2.55)".
     */
    public List<List<Linha>> gruposExibicao() {
        // Groups keep the order in which their first line appears, and the lines inside a group
        // keep their visible order.
        List<List<Linha>> grupos = new ArrayList<>();
        for (Linha l : linhasExibicao()) {
            if (l == null || l.palpite == null) {
                continue;
            }
            List<Linha> alvo = null;
            // Only each group's first line is compared, so a pick joins the first group whose head
            // is the same game under mesmoJogo.
            for (List<Linha> g : grupos) {
                Palpite p0 = g.get(0).palpite;
                if (mesmoJogo(p0, l.palpite)) {
                    alvo = g;
                    break;
                }
            }
            if (alvo == null) {
                alvo = new ArrayList<>();
                grupos.add(alvo);
            }
            alvo.add(l);
        }
        return grupos;
    }

    /**
     * Substitui as linhas do bilhete pelas do payload, preservando logos/data
     * das linhas anteriores quando faltarem no payload.
     */
    private static void substituirLinhas(Comprovante c, List<Linha> parsed) {
        // An empty or unparseable pick array never clears lines that are already there.
        if (c == null || parsed == null || parsed.isEmpty()) {
            return;
        }
        // hasMatchNames looks only at the home team, so a new list replaces the old one when at
        // least one new pick names its home team.
        if (!c.linhas.isEmpty() && !hasMatchNames(parsed)) {
            // Payload sem nomes dos times não substitui linhas já existentes.
            return;
        }
        // The old lines are copied before clearing because preservarDoCupom needs them as the
        // source of logos and dates.
        List<Linha> anteriores = new ArrayList<>(c.linhas);
        c.linhas.clear();
        c.linhas.addAll(parsed);
        preservarDoCupom(c.linhas, anteriores);
    }

    /**
     * Reaplica logos/data do ticket quando o payload da API veio sem imagem ou horário.
     */
    private static void preservarDoCupom(List<Linha> destino, List<Linha> origem) {
        // Skips the work when there are no old lines. It runs two passes: first a match by game,
        // odd id or odd and label, then a match by position.
        if (destino == null || origem == null || origem.isEmpty()) {
            return;
        }
        for (Linha d : destino) {
            if (d == null || d.palpite == null) {
                continue;
            }
            // A line is skipped only when both logos are set and Money.ticketWhen yields a
            // non-empty date; otherwise the first matching old line fills the gaps.
            boolean logosOk = !vazio(d.palpite.logoHome) && !vazio(d.palpite.logoAway);
            boolean dateOk = !Money.ticketWhen(d.palpite.date).isEmpty();
            if (logosOk && dateOk) {
                continue;
            }
            for (Linha o : origem) {
                if (o == null || o.palpite == null) {
                    continue;
                }
                if (!mesmaLinha(d.palpite, o.palpite)) {
                    continue;
                }
                copiarLogoData(d.palpite, o.palpite);
                break;
            }
        }
        // Mesma quantidade: ancora linha a linha.
        if (destino.size() == origem.size()) {
            for (int i = 0; i < destino.size(); i++) {
                Linha d = destino.get(i);
                Linha o = origem.get(i);
                if (d == null || d.palpite == null || o == null || o.palpite == null) {
                    continue;
                }
                copiarLogoData(d.palpite, o.palpite);
            }
        }
    }

    /**
     * Fills only empty fields: a logo that is null or blank, or a date for which Money.ticketWhen
     * gives "". It never replaces a value that is present.
     */
    private static void copiarLogoData(Palpite dest, Palpite src) {
        if (dest == null || src == null) {
            return;
        }
        if (vazio(dest.logoHome) && !vazio(src.logoHome)) {
            dest.logoHome = src.logoHome;
        }
        if (vazio(dest.logoAway) && !vazio(src.logoAway)) {
            dest.logoAway = src.logoAway;
        }
        if (Money.ticketWhen(dest.date).isEmpty() && !Money.ticketWhen(src.date).isEmpty()) {
            dest.date = src.date;
        }
    }

    /**
     * Tries three tiers in turn: same game, then the same non-zero idOdd, then the odd-and-label
     * fallback explained below.
     */
    private static boolean mesmaLinha(Palpite a, Palpite b) {
        if (mesmoJogo(a, b)) {
            return true;
        }
        // An idOdd of zero means unknown, so two picks without odd ids do not match here.
        if (a.idOdd != 0 && a.idOdd == b.idOdd) {
            return true;
        }
        // This is the last resort. The odds must be equal within 1e-4 (2.55 and 2.55005 match,
        // 2.55 and 2.551 do not), and the odd labels must be the same and non-blank, compared
        // trimmed and lowercased. Picks that both name their teams are other games here, as
        // mesmoJogo did not match them.
        if (a.cotacao > 0 && Math.abs(a.cotacao - b.cotacao) < 1e-4
                && nzKey(a.odd).equals(nzKey(b.odd)) && !nzKey(a.odd).isEmpty()
                && (nzKey(a.home).isEmpty() || nzKey(b.home).isEmpty())) {
            return true;
        }
        return false;
    }

    private static boolean vazio(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Matching by game does not depend on the odd chosen, so two different markets on one match
     * count as the same game.
     */
    private static boolean mesmoJogo(Palpite a, Palpite b) {
        if (a == null || b == null) {
            return false;
        }
        // A shared non-zero partida is enough. If the partida ids differ, or a has none, the check
        // falls through to the team names.
        if (a.partida != 0 && a.partida == b.partida) {
            return true;
        }
        String ha = nzKey(a.home);
        String aa = nzKey(a.away);
        // Both of a's names must be present; b must then have the same home and away after
        // trimming and lowercasing. "Cruzeiro " matches "cruzeiro", but a swapped home and away
        // does not.
        if (ha.isEmpty() || aa.isEmpty()) {
            return false;
        }
        return ha.equals(nzKey(b.home)) && aa.equals(nzKey(b.away));
    }

    /**
     * Normalises for comparison by turning null into "", trimming, and lowercasing in the root
     * locale so results do not change with the device language.
     */
    private static String nzKey(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }

    /** Status de cancelado. */
    public static boolean statusCancelado(String status) {
        // Matches by substring, so "Cancelada", "CANCELADO" and "cancelled" all count; a null or
        // blank status counts as not cancelled.
        if (status == null || status.trim().isEmpty()) {
            return false;
        }
        String s = status.trim().toLowerCase(Locale.ROOT);
        return s.contains("cancelad") || s.contains("cancelled");
    }

    /**
     * Já ganhou, perdeu, foi cancelado ou teve cashout — bloqueia pedido de cancelar bilhete.
     * Em aberto / ao vivo / pendente / vazio = pode cancelar.
     */
    public static boolean statusImpedeCancelar(String status) {
        // Broader than statusCancelado because it looks for "cancel" alone. For example "Ganhou",
        // "Perdido", "won" and "Cashout" block cancelling, while "Em aberto" and "" do not.
        if (status == null || status.trim().isEmpty()) {
            return false;
        }
        String s = status.trim().toLowerCase(Locale.ROOT);
        return s.contains("ganh") || s.contains("won")
                || s.contains("perd") || s.contains("lost")
                || s.contains("cancel")
                || s.contains("cashout") || s.contains("cash out") || s.contains("cashed");
    }

    /**
     * Exibe opção cancelar bilhete no comprovante.
     * Some se a banca desativou cancelamento (cancelaBilhete)
     * ou se o bilhete não está em estado cancelável.
     */
    public boolean podeMostrarCancelar(Limites lim, boolean logado) {
        // An id of zero means the ticket has no server id yet, so there is nothing to cancel.
        if (!logado || id == 0) {
            return false;
        }
        // A null Limites puts no restriction on cancelling; only an explicit false hides the
        // option.
        if (lim != null && !lim.cancelaBilhete) {
            return false;
        }
        if (statusImpedeCancelar(status)) {
            return false;
        }
        // A ticket status that is present and does not block is enough on its own. The line
        // statuses are consulted only when the ticket status is blank, and any blocking line then
        // hides the option.
        if (status != null && !status.trim().isEmpty()) {
            return true;
        }
        for (Linha l : linhasExibicao()) {
            if (l == null) {
                continue;
            }
            if (statusImpedeCancelar(l.status)) {
                return false;
            }
        }
        return true;
    }

    /** Atualiza estado local após cancelar no servidor. */
    public void marcarCancelado() {
        // Changes only local state. It marks every line, including hidden ones, so
        // statusImpedeCancelar and precisaAcompanhar stop treating the ticket as open.
        status = "Cancelado";
        for (Linha l : linhas) {
            if (l != null) {
                l.status = "Cancelado";
            }
        }
    }

    /** Há jogo ao vivo ou alguma linha ainda em aberto. */
    public boolean precisaAcompanhar() {
        // The ticket-wide live flag wins. Otherwise the visible lines are scanned, and lines with
        // a null status are ignored.
        if (temJogoAoVivo) {
            return true;
        }
        for (Linha l : linhasExibicao()) {
            if (l == null || l.status == null) {
                continue;
            }
            String s = l.status.trim().toLowerCase(Locale.ROOT);
            // A blank status or an open-sounding word triggers following unless a final word is
            // also present. For example "Aberto" returns true, while "Ao vivo - ganhou" does not,
            // because it contains "ganh".
            if (s.isEmpty() || s.contains("aberto") || s.contains("ao vivo")
                    || s.contains("live") || s.contains("pendente")
                    || s.contains("em andamento")) {
                if (!(s.contains("ganh") || s.contains("perd") || s.contains("cancel"))) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasError() {
        return error != null && !error.isEmpty();
    }

    /** Só exibe o card "Na hora do corre" se houver um valor positivo calculado. */
    public boolean mostraCambistaPaga() {
        // The 0.009 threshold hides values below about one cent: 0.005 hides the card and 0.01
        // shows it.
        return retornoCambista > 0.009;
    }

    /**
     * Preenche retornoCambista / percentualCambista quando a API do print não mandou
     * % ou veio incompleta.
     */
    public void completarCambista() {
        // Every exception is swallowed, so a missing App, session or bet slip leaves both values
        // as they were.
        try {
            SessionStore s = App.get().api.session();
            Limites lim = BetSlip.get().limites;
            // Because a positive retornoCambista returns just below, veioDaApi can be true here
            // only through a percentage already taken from the reply or from storage.
            boolean veioDaApi = retornoCambista > 0 || percentualCambista > 0;
            if (retornoCambista > 0) {
                return;
            }
            if (percentualCambista <= 0) {
                // The session percent is used only when neither the reply nor storage supplied
                // one.
                percentualCambista = CambistaPaga.percentualSessao(s, lim);
            }
            boolean cambista = CambistaPaga.isCambista(s.nivel());
            // Computes a value only when there is a percent and a possible return, and the session
            // level is cambista or the percent came with the payload.
            if (percentualCambista > 0 && retornoPossivel > 0 && (cambista || veioDaApi)) {
                retornoCambista = CambistaPaga.calcular(retornoPossivel, percentualCambista);
            }
        } catch (Exception ignored) {}
    }

    // ── Built from the bet-create response ─────────────
    public static Comprovante parse(String apiJson, List<Palpite> enviados,
                                    String cliente, String vendedor,
                                    double valor, double cotacao, double retorno,
                                    boolean guest) {
        // Fills the ticket from the caller's values first, so it still has amounts, names and
        // lines when the reply is unusable.
        Comprovante c = new Comprovante();
        c.apostadorInformado = cliente == null ? "" : cliente.trim();
        c.vendedorInformado = vendedor == null ? "" : vendedor.trim();
        c.cliente = c.apostadorInformado;
        c.vendedor = c.vendedorInformado;
        c.totalApostado = valor;
        c.cotacao = cotacao;
        c.retornoPossivel = retorno;
        c.quantidadeJogos = enviados == null ? 0 : enviados.size();
        c.tipo = c.quantidadeJogos > 1 ? "Múltipla" : "Simples";
        c.data = nowStamp();
        // The guest text contains "não confirm", which podeLiberar treats as releasable.
        c.validacao = guest ? "Aposta ainda não confirmada" : "";

        // Seed com o carrinho enviado (fallback se a resposta não trouxer detalhes).
        if (enviados != null) {
            // Seeds lines from the cart; coletarPalpites replaces them only when the reply carries
            // a pick array.
            for (Palpite p : enviados) {
                c.linhas.add(new Linha(p, "Aberto"));
            }
        }

        // Enriquece com os dados da resposta (cupom, id, nome, slogan, data, vendedor...).
        String raw = apiJson == null ? "" : apiJson.trim();
        if (raw.isEmpty()) {
            c.error = "Resposta vazia da API.";
            return c;
        }
        // An HTML page in place of JSON gets a generic message.
        if (looksLikeHtml(raw)) {
            c.error = "Falha ao salvar o bilhete.";
            return c;
        }
        JsonObject root;
        try {
            root = ApiClient.asObject(raw);
        } catch (Exception e) {
            // ApiMensagem.de builds the message from the raw body with status 400, since the body
            // could not be read as an object.
            c.error = ApiMensagem.de(400, raw);
            return c;
        }
        // Rejeita erro mesmo com HTTP 200 — evita comprovante fantasma (ex.: parceiro_bloqueado).
        if (isFailure(root, raw)) {
            c.error = ApiMensagem.de(400, raw);
            return c;
        }
        // Applies the root, then one wrapper, then one inner wrapper. Each pass writes only
        // non-empty or positive values, so the deepest level wins: root "status":"ok" with
        // aposta.status "Aberto" ends as "Aberto".
        applyObject(c, root);
        JsonObject nested = ApiClient.firstObject(root, "aposta", "bilhete", "data", "ticket", "result");
        if (nested != null) {
            applyObject(c, nested);
            JsonObject inner = ApiClient.firstObject(nested, "aposta", "bilhete", "data");
            if (inner != null) applyObject(c, inner);
        }
        coletarPalpites(c, root, 0);
        // Runs again against the cart because the reply's lines may lack the logos and kickoff
        // times that the cart picks had.
        if (enviados != null && !enviados.isEmpty()) {
            List<Linha> doCupom = new ArrayList<>();
            for (Palpite p : enviados) {
                doCupom.add(new Linha(p, "Aberto"));
            }
            preservarDoCupom(c.linhas, doCupom);
        }
        // The error is set, but the filled fields are kept, and the cambista and role steps still
        // run.
        if (c.linhas.isEmpty()) {
            c.error = "Nenhum palpite no comprovante.";
        }
        // completarCambista needs retornoPossivel from above, and aplicarPapeis runs last so the
        // typed names override whatever the reply set.
        c.completarCambista();
        c.aplicarPapeis();
        return c;
    }

    /**
     * Busca o print completo por id (print-bilhete-id) e, se ainda sem linhas,
     * pelo cupom (print-bilhete-cod).
     */
    public static Comprovante enrich(ApiClient api, Comprovante c) {
        // A ticket that already has an error is returned untouched.
        if (c == null || c.hasError()) return c;
        try {
            // The id lookup comes first; the coupon lookup runs only when there is still no line
            // and a coupon exists.
            if (c.id != 0) {
                aplicarDetalhe(c, api.get("/print-bilhete-id/" + c.id));
            }
            if (c.linhas.isEmpty() && !c.cupom.isEmpty()) {
                JsonObject body = new JsonObject();
                body.addProperty("cupom", c.cupom);
                aplicarDetalhe(c, api.postJson("/print-bilhete-cod", body));
            }
        } catch (ApiException ignored) {
        } catch (Exception ignored) {
        }
        // Runs even when a lookup failed, since both exceptions are ignored and the ticket keeps
        // its earlier data.
        c.completarCambista();
        c.aplicarPapeis();
        return c;
    }

    /**
     * Recarrega o bilhete por id ou, sem id, pelo cupom.
     */
    public static Comprovante acompanhar(ApiClient api, Comprovante c) {
        // Unlike enrich, the coupon is used only when there is no id, even if the ticket has no
        // lines.
        if (c == null || c.hasError()) return c;
        try {
            if (c.id != 0) {
                aplicarDetalhe(c, api.get("/print-bilhete-id/" + c.id));
            } else if (c.cupom != null && !c.cupom.isEmpty()) {
                JsonObject body = new JsonObject();
                body.addProperty("cupom", c.cupom);
                aplicarDetalhe(c, api.postJson("/print-bilhete-cod", body));
            }
        } catch (ApiException ignored) {
        } catch (Exception ignored) {
        }
        c.completarCambista();
        c.aplicarPapeis();
        return c;
    }

    /**
     * Merges a detail reply into an existing ticket. Unlike parse, it never sets error: empty,
     * HTML, unparseable or failure replies are all dropped.
     */
    private static void aplicarDetalhe(Comprovante c, String extra) {
        if (c == null || extra == null || extra.trim().isEmpty()) return;
        if (looksLikeHtml(extra)) return;
        JsonObject o;
        try {
            // If the body parses as an array whose first element is an object, that element is
            // used; otherwise it is read as an object, and any parse exception drops the reply.
            JsonArray arr = ApiClient.asArray(extra);
            if (arr.size() > 0 && arr.get(0).isJsonObject()) {
                o = arr.get(0).getAsJsonObject();
            } else {
                o = ApiClient.asObject(extra);
            }
        } catch (Exception e) {
            return;
        }
        // An empty object carries nothing to apply.
        if (o.size() == 0) return;
        if (isFailure(o, extra)) return;
        applyObject(c, o);
        // Also looks under "print", which parse and fromConsulta do not check at this level.
        JsonObject nested = ApiClient.firstObject(o, "aposta", "bilhete", "data", "ticket", "result", "print");
        if (nested != null) {
            applyObject(c, nested);
            JsonObject inner = ApiClient.firstObject(nested, "aposta", "bilhete", "data");
            if (inner != null) applyObject(c, inner);
        }
        coletarPalpites(c, o, 0);
    }

    /** Forma persistida do bilhete. */
    public JsonObject toJson() {
        // Key names are chosen so applyObject's alias lists read them back when fromStored runs;
        // the two informed names are read explicitly there.
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("cupom", cupom);
        o.addProperty("tipo", tipo);
        o.addProperty("nome_banca", nomeBanca);
        o.addProperty("slogan", sloganBanca);
        o.addProperty("nome_topo", nomeTopo);
        o.addProperty("data", data);
        o.addProperty("vendedor", vendedor);
        o.addProperty("cliente", cliente);
        o.addProperty("apostadorInformado", apostadorInformado);
        o.addProperty("vendedorInformado", vendedorInformado);
        o.addProperty("validacao", validacao);
        o.addProperty("status", status);
        o.addProperty("validadoCambista", validadoCambista);
        o.addProperty("cotacao", cotacao);
        o.addProperty("totalApostado", totalApostado);
        o.addProperty("retornoPossivel", retornoPossivel);
        o.addProperty("retornoCambista", retornoCambista);
        o.addProperty("percentualCambista", percentualCambista);
        o.addProperty("quantidadeJogos", quantidadeJogos);
        o.addProperty("acertos", acertos);
        o.addProperty("tem_jogo_ao_vivo", temJogoAoVivo);
        o.addProperty("ganhou_por_pa", ganhouPorPa);
        o.addProperty("pa_vantagem_atual", paVantagemAtual);
        o.addProperty("placar_ao_vivo", placarAoVivo);
        // Ids of zero are left out, matching coletarRemovidos, which never stores them.
        JsonArray removidos = new JsonArray();
        for (Long rid : palpitesRemovidos) {
            if (rid != null && rid != 0) {
                removidos.add(rid);
            }
        }
        o.add("palpites_removidos", removidos);
        JsonArray arr = new JsonArray();
        for (Linha l : linhas) {
            // Each row starts from Palpite.toJson and adds the line fields under the keys that
            // linhaDe reads back.
            JsonObject row = l.palpite.toJson();
            row.addProperty("status", l.status);
            row.addProperty("ativo", l.ativo);
            if (l.palpiteId != 0) row.addProperty("palpite_id", l.palpiteId);
            // Written as 1 under both keys so that PagamentoAntecipado.flagTrue finds it on
            // reload.
            if (l.pa || (l.palpite != null && l.palpite.pagamentoAntecipado)) {
                row.addProperty("pagamento_antecipado", 1);
                row.addProperty("pa", 1);
            }
            if (l.ganhouPorPa) row.addProperty("ganhou_por_pa", true);
            if (l.paVantagemAtual != null && !l.paVantagemAtual.isEmpty()) {
                row.addProperty("pa_vantagem_atual", l.paVantagemAtual);
            }
            if (l.placarAoVivo != null && !l.placarAoVivo.isEmpty()) {
                row.addProperty("placar_ao_vivo", l.placarAoVivo);
            }
            arr.add(row);
        }
        o.add("linhas", arr);
        return o;
    }

    /** Reconstrói o comprovante salvo (formato de toJson). */
    public static Comprovante fromStored(String json) {
        // Rebuilds from toJson output by running the same applyObject used for API replies, then
        // restoring lines exactly as saved.
        Comprovante c = new Comprovante();
        JsonObject o = ApiClient.asObject(json);
        applyObject(c, o);
        JsonArray linhasArr = o.has("linhas") && o.get("linhas").isJsonArray()
                ? o.getAsJsonArray("linhas") : null;
        // The saved "linhas" array replaces whatever applyObject picked, but only when at least
        // one element looks like a pick; inside it every object row is kept.
        if (linhasArr != null && linhasArr.size() > 0 && pareceListaPalpites(linhasArr)) {
            c.linhas.clear();
            for (JsonElement el : linhasArr) {
                if (!el.isJsonObject()) continue;
                c.linhas.add(linhaDe(el.getAsJsonObject()));
            }
        }
        // Also scans the wrapper keys, for stored objects that kept an API-shaped layout.
        coletarPalpites(c, o, 0);
        if (c.quantidadeJogos <= 0) c.quantidadeJogos = c.linhasExibicao().size();
        if (c.tipo.isEmpty()) {
            c.tipo = c.quantidadeJogos > 1 ? "Múltipla" : "Simples";
        }
        // applyObject has no alias for these keys, so they are read here directly.
        if (c.apostadorInformado.isEmpty()) {
            c.apostadorInformado = ApiClient.firstString(o, "apostadorInformado");
        }
        if (c.vendedorInformado.isEmpty()) {
            c.vendedorInformado = ApiClient.firstString(o, "vendedorInformado");
        }
        c.completarCambista();
        c.aplicarPapeis();
        return c;
    }

    /** Cliente/vendedor informados têm prioridade; sem vendedor, usa o usuário da sessão. */
    public void aplicarPapeis() {
        // Typed names win over the reply's names; they are trimmed before copying.
        if (apostadorInformado != null && !apostadorInformado.trim().isEmpty()) {
            cliente = apostadorInformado.trim();
        }
        if (vendedorInformado != null && !vendedorInformado.trim().isEmpty()) {
            vendedor = vendedorInformado.trim();
        }
        // Session access may fail, for example with no app instance, and is then ignored; the
        // typed names copied above still apply.
        try {
            SessionStore s = App.get().api.session();
            String user = s.username() == null ? "" : s.username().trim();
            String name = s.name() == null ? "" : s.name().trim();
            if (!apostadorInformado.isEmpty() && !user.isEmpty()
                    && cliente.equalsIgnoreCase(user) && !apostadorInformado.equalsIgnoreCase(user)) {
                cliente = apostadorInformado;
            }
            if (!apostadorInformado.isEmpty() && !name.isEmpty()
                    && cliente.equalsIgnoreCase(name) && !apostadorInformado.equalsIgnoreCase(name)) {
                cliente = apostadorInformado;
            }
            // With no seller from any source, the session's display name is used, or the username
            // when that name is blank.
            if (vendedor.isEmpty()) {
                vendedor = !name.isEmpty() ? name : user;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Each field changes only when the reply has a non-empty string, a positive number or a
     * readable boolean, so calling this repeatedly layers data and never clears earlier values.
     */
    private static void applyObject(Comprovante c, JsonObject o) {
        if (o == null) return;
        long id = ApiClient.firstLong(o, "aposta_id", "id_aposta", "bilhete_id", "idBilhete", "id");
        if (id != 0) c.id = id;
        String cupom = ApiClient.firstString(o, "cupom", "codigo", "codigo_cupom", "code");
        // The length limit keeps values of 40 or more characters out of the coupon.
        if (!cupom.isEmpty() && cupom.length() < 40) c.cupom = cupom;
        String tipo = ApiClient.firstString(o, "tipo", "tipo_aposta");
        if (!tipo.isEmpty()) {
            // Both spellings of the multiple type map to the single label "Múltiplas Aposta"; any
            // other value is kept as sent.
            if ("MultiplaAposta".equalsIgnoreCase(tipo) || "multipla_aposta".equalsIgnoreCase(tipo)) {
                c.tipo = "Múltiplas Aposta";
            } else {
                c.tipo = tipo;
            }
        }
        String nomeTopo = ApiClient.firstString(o,
                "nome_topo", "nome_no_topo", "nome_no_topo_bilhete", "titulo_topo",
                "top_name", "nome_header");
        if (!nomeTopo.isEmpty()) c.nomeTopo = nomeTopo;
        String nome = ApiClient.firstString(o, "nome", "nome_banca", "nome_site");
        if (!nome.isEmpty()) c.nomeBanca = nome;
        String slogan = ApiClient.firstString(o, "slogan", "maior_plataforma", "descricao", "titulo", "title", "slogan_banca");
        if (!slogan.isEmpty()) c.sloganBanca = slogan;
        String data = ApiClient.firstString(o, "data", "created_at", "createdAt", "data_aposta", "horario");
        if (!data.isEmpty()) c.data = formatData(data);
        String vend = ApiClient.firstString(o, "vendedor", "cambista");
        // A seller typed at bet time blocks the reply's seller; the client rule below works the
        // same way.
        if (!vend.isEmpty() && (c.vendedorInformado == null || c.vendedorInformado.isEmpty())) {
            c.vendedor = vend;
        }
        String cli = ApiClient.firstString(o, "cliente", "apostador", "nome_cliente");
        if (!cli.isEmpty() && (c.apostadorInformado == null || c.apostadorInformado.isEmpty())) {
            c.cliente = cli;
        }
        String val = ApiClient.firstString(o, "texto_validacao", "validacao", "validacao_txt", "status_validacao", "mensagem", "status_txt", "obs");
        if (!val.isEmpty()) c.validacao = val;
        String st = ApiClient.firstString(o, "status", "situacao", "estado");
        if (!st.isEmpty()) c.status = st;
        // asBool returns null when none of the keys is readable, so the previous flag stays.
        Boolean valCamb = asBool(o, "validado_cambista", "validadoCambista");
        if (valCamb != null) c.validadoCambista = valCamb;
        double cot = ApiClient.firstDouble(o, "cotacao", "cotacao_total", "odd_total");
        if (cot > 0) c.cotacao = cot;
        double tot = ApiClient.firstDouble(o, "totalApostado", "valor_apostado", "valor", "total_apostado");
        if (tot > 0) c.totalApostado = tot;
        double ret = ApiClient.firstDouble(o, "retornoPossivel", "retorno_possivel", "premio", "retorno");
        if (ret > 0) c.retornoPossivel = ret;

        // "Se cambista paga" — aceita alias da API ou os valores já salvos.
        Double paga = CambistaPaga.valorDe(o);
        if (paga != null && paga > 0) c.retornoCambista = paga;
        double pct = CambistaPaga.percentualDe(o);
        if (pct > 0) c.percentualCambista = pct;
        if (c.retornoCambista <= 0) {
            double stored = ApiClient.firstDouble(o, "retornoCambista");
            if (stored > 0) c.retornoCambista = stored;
        }
        if (c.percentualCambista <= 0) {
            double storedPct = ApiClient.firstDouble(o, "percentualCambista");
            if (storedPct > 0) c.percentualCambista = storedPct;
        }

        // Read as long and cast to int; zero or negative counts are ignored.
        long qtd = ApiClient.firstLong(o, "quantidadeJogos", "total_palpites", "qtd_jogos", "jogos");
        if (qtd > 0) c.quantidadeJogos = (int) qtd;
        long ac = ApiClient.firstLong(o, "acertos", "qtd_acertos");
        if (ac > 0) c.acertos = (int) ac;

        // Palpites do bilhete — usa o array mais completo.
        JsonArray arr = melhorArrayPalpites(o);
        if (arr != null && arr.size() > 0) {
            substituirLinhas(c, parsePalpiteArray(arr));
        }
        // Procura palpites também nos objetos aninhados.
        coletarPalpites(c, o, 1);

        coletarRemovidos(c, o);

        // Counts only visible lines, so cancelled or removed picks do not add to the fallback
        // count.
        if (c.quantidadeJogos <= 0) c.quantidadeJogos = c.linhasExibicao().size();
        // Only the exact default "Simples" is upgraded, so a type set by the reply is kept.
        if (c.linhas.size() > 1 && "Simples".equals(c.tipo)) {
            c.tipo = "Múltipla";
        }

        // Live state at ticket level; null leaves the previous values, like the other booleans.
        Boolean live = asBool(o, "tem_jogo_ao_vivo", "temJogoAoVivo", "jogo_ao_vivo", "ao_vivo");
        if (live != null) c.temJogoAoVivo = live;
        Boolean gpa = asBool(o, "ganhou_por_pa", "ganhouPorPa", "ganhou_pagamento_antecipado", "ganhou_antecipado");
        if (gpa != null) c.ganhouPorPa = gpa;
        String vant = ApiClient.firstString(o, "pa_vantagem_atual", "paVantagemAtual", "vantagem_pa");
        if (!vant.isEmpty()) c.paVantagemAtual = vant;
        String placar = ApiClient.firstString(o, "placar_ao_vivo", "placarAoVivo", "score_live");
        if (!placar.isEmpty()) c.placarAoVivo = placar;
    }

    /**
     * Resposta da consulta do bilhete (objeto ou array com o objeto na primeira posição).
     */
    public static Comprovante fromConsulta(String json) {
        // The reply may be an object or an array with the ticket first. Each failure gets a
        // message instead of an exception.
        Comprovante c = new Comprovante();
        String raw = json == null ? "" : json.trim();
        if (raw.isEmpty()) {
            c.error = "Bilhete não encontrado.";
            return c;
        }
        if (looksLikeHtml(raw)) {
            c.error = "Falha ao consultar o bilhete.";
            return c;
        }
        JsonObject root;
        try {
            JsonArray arr = ApiClient.asArray(raw);
            if (arr.size() > 0 && arr.get(0).isJsonObject()) {
                root = arr.get(0).getAsJsonObject();
            } else {
                root = ApiClient.asObject(raw);
            }
        } catch (Exception e) {
            c.error = "Falha ao consultar o bilhete.";
            return c;
        }
        // An empty object or the first element of an array means the lookup found nothing.
        if (root.size() == 0) {
            c.error = "Bilhete não encontrado.";
            return c;
        }
        if (isFailure(root, raw)) {
            // The reply's own message is preferred; otherwise the generic not-found text is used.
            String msg = ApiClient.firstString(root, "message", "msg", "error", "erro", "mensagem");
            c.error = msg.isEmpty() ? "Bilhete não encontrado." : msg;
            return c;
        }
        applyObject(c, root);
        JsonObject nested = ApiClient.firstObject(root, "aposta", "bilhete", "data", "ticket", "result");
        if (nested != null) {
            applyObject(c, nested);
            JsonObject inner = ApiClient.firstObject(nested, "aposta", "bilhete", "data");
            if (inner != null) applyObject(c, inner);
        }
        coletarPalpites(c, root, 0);
        // A deeper search catches ids held in wrappers that applyObject does not visit.
        if (c.id == 0) c.id = extractApostaId(root, 0);
        // Sem id, sem cupom e sem nenhum campo do bilhete = payload inválido / vazio.
        if (c.id == 0 && c.cupom.isEmpty() && c.cliente.isEmpty() && c.linhas.isEmpty()) {
            c.error = "Bilhete não encontrado.";
        }
        return c;
    }

    /**
     * Procura aposta_id / id_aposta / bilhete_id (prioridade); "id" só em objetos com
     * campos de bilhete. Percorre recursivamente até a profundidade 8.
     */
    private static long extractApostaId(JsonElement el, int depth) {
        // The depth is capped at 8. Arrays return the first non-zero id found among their
        // elements.
        if (el == null || el.isJsonNull() || depth > 8) return 0;
        if (el.isJsonArray()) {
            for (JsonElement child : el.getAsJsonArray()) {
                long id = extractApostaId(child, depth + 1);
                if (id != 0) return id;
            }
            return 0;
        }
        if (!el.isJsonObject()) return 0;
        JsonObject o = el.getAsJsonObject();
        long preferred = ApiClient.firstLong(o,
                "aposta_id", "id_aposta", "bilhete_id", "idBilhete", "id_bilhete");
        if (preferred != 0) return preferred;
        // A bare "id" is trusted only in an object that has ticket-like keys, so ids inside
        // unrelated objects are not taken as the ticket id.
        boolean ticket = o.has("cupom") || o.has("codigo") || o.has("valor_apostado")
                || o.has("totalApostado") || o.has("cotacao")
                || o.has("texto_validacao") || o.has("validacao");
        if (ticket) {
            long id = ApiClient.firstLong(o, "id");
            if (id != 0) return id;
        }
        // Wrapper keys are searched before any other field, so their ids take precedence.
        for (String k : new String[]{"aposta", "bilhete", "data", "ticket", "result"}) {
            if (o.has(k)) {
                long nested = extractApostaId(o.get(k), depth + 1);
                if (nested != 0) return nested;
            }
        }
        // Demais campos, sem entrar em listas de palpites.
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            String k = e.getKey();
            if ("palpites".equals(k) || "jogos".equals(k) || "items".equals(k)
                    || "linhas".equals(k) || "apostas".equals(k)) continue;
            long nested = extractApostaId(e.getValue(), depth + 1);
            if (nested != 0) return nested;
        }
        return 0;
    }

    /** Aplica a resposta da liberação ao comprovante em memória. */
    static void applyLiberacao(Comprovante c, JsonObject o) {
        // Runs the generic reader first, then the release reply's own keys override it.
        if (c == null || o == null) return;
        applyObject(c, o);
        // Unlike extractApostaId, a plain "id" is taken here without checking for ticket keys.
        long id = ApiClient.firstLong(o, "aposta_id", "id");
        if (id != 0) c.id = id;
        String cupom = ApiClient.firstString(o, "cupom");
        // Uppercased, and not limited to 40 characters as applyObject is.
        if (!cupom.isEmpty()) c.cupom = cupom.trim().toUpperCase();
        String texto = ApiClient.firstString(o, "texto_validacao");
        if (!texto.isEmpty()) c.validacao = texto;
        String st = ApiClient.firstString(o, "status");
        if (!st.isEmpty()) c.status = st;
        String vend = ApiClient.firstString(o, "vendedor");
        if (!vend.isEmpty()) c.vendedor = vend;
        double tot = ApiClient.firstDouble(o, "valor_apostado");
        if (tot > 0) c.totalApostado = tot;
        // Set even if the reply carries no flag, so podeLiberar no longer offers the release.
        c.validadoCambista = true;
        coletarRemovidos(c, o);
    }

    /** palpites_removidos / listas parecidas → IDs de palpites ocultos no comprovante. */
    static void coletarRemovidos(Comprovante c, JsonObject o) {
        // Only adds ids, never clears them; the LinkedHashSet drops duplicates and keeps the first
        // order seen.
        if (c == null || o == null) return;
        for (String k : new String[]{
                "palpites_removidos", "palpites_a_remover",
                "palpites_remover", "remover_palpite_ids"}) {
            if (!o.has(k) || !o.get(k).isJsonArray()) continue;
            // Primitives go through Gson's getAsLong, which also parses numeric strings; objects
            // are read by id key. Elements that cannot be read are skipped one at a time.
            for (JsonElement el : o.getAsJsonArray(k)) {
                long rid = 0;
                try {
                    if (el.isJsonPrimitive()) {
                        rid = el.getAsLong();
                    } else if (el.isJsonObject()) {
                        rid = ApiClient.firstLong(el.getAsJsonObject(),
                                "id", "palpite_id", "id_palpite");
                    }
                    if (rid != 0) c.palpitesRemovidos.add(rid);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /** Uma linha do array de palpites. */
    private static Linha linhaDe(JsonObject row) {
        // The palpite comes from the row itself; the line fields are read from the same row under
        // their alias keys.
        Palpite p = Palpite.fromJson(row);
        String stPalpite = ApiClient.firstString(row, "status", "situacao", "estado");
        // A row status like "Múltipla" or "Simples" describes the ticket rather than the pick. For
        // example status "Multipla" with status_palpite "Ganhou" gives a line status of "Ganhou".
        if (statusTicketNaoPalpite(stPalpite)) {
            stPalpite = ApiClient.firstString(row, "status_palpite", "status_jogo");
        }
        Linha linha = new Linha(p, stPalpite.isEmpty() ? "Aberto" : stPalpite);
        // The pick-specific keys come first; a plain "id" is the fallback.
        linha.palpiteId = ApiClient.firstLong(row, "palpite_id", "id_palpite");
        if (linha.palpiteId == 0) {
            linha.palpiteId = ApiClient.firstLong(row, "id");
        }
        Boolean at = asBool(row, "ativo", "active");
        if (at != null) linha.ativo = at;
        // The flag is true when either source is true, and it is written back so the palpite and
        // the line agree.
        linha.pa = p.pagamentoAntecipado || PagamentoAntecipado.flagTrue(row, "pa", "pagamento_antecipado");
        p.pagamentoAntecipado = linha.pa;
        Boolean gpa = asBool(row, "ganhou_por_pa", "ganhouPorPa");
        if (gpa != null) linha.ganhouPorPa = gpa;
        linha.paVantagemAtual = ApiClient.firstString(row, "pa_vantagem_atual", "paVantagemAtual", "vantagem_pa");
        linha.placarAoVivo = ApiClient.firstString(row, "placar_ao_vivo", "placarAoVivo", "score_live");
        return linha;
    }

    /**
     * Detects ticket-type words, with or without the accent, in a pick's status.
     */
    private static boolean statusTicketNaoPalpite(String st) {
        if (st == null || st.isEmpty()) return false;
        String s = st.toLowerCase(Locale.ROOT);
        return s.contains("múltipl") || s.contains("multipl") || s.contains("simples");
    }

    /** Acha o array com mais picks no objeto. */
    private static JsonArray melhorArrayPalpites(JsonObject o) {
        // Scores each known key by how many of its elements look like picks. A tie keeps the
        // earlier key because of the strict comparison: "apostas" with 2 picks and "jogos" with 3
        // gives "jogos".
        if (o == null) return null;
        JsonArray best = null;
        int bestScore = 0;
        for (String k : new String[]{
                "palpites", "apostas", "jogos", "items", "linhas",
                "selections", "picks", "detalhes", "eventos", "matches"}) {
            if (!o.has(k) || !o.get(k).isJsonArray()) continue;
            JsonArray arr = o.getAsJsonArray(k);
            int score = 0;
            for (JsonElement el : arr) {
                if (el.isJsonObject() && parecePalpite(el.getAsJsonObject())) score++;
            }
            if (score > bestScore) {
                bestScore = score;
                best = arr;
            }
        }
        // Returns null when no array scores, so arrays of ids or plain strings are never taken as
        // picks.
        return bestScore > 0 ? best : null;
    }

    /**
     * Drops non-object elements and objects that do not look like picks, and keeps the original
     * order.
     */
    private static List<Linha> parsePalpiteArray(JsonArray arr) {
        List<Linha> parsed = new ArrayList<>();
        if (arr == null) return parsed;
        for (JsonElement el : arr) {
            if (!el.isJsonObject()) continue;
            JsonObject row = el.getAsJsonObject();
            if (!parecePalpite(row)) continue;
            parsed.add(linhaDe(row));
        }
        return parsed;
    }

    /**
     * True as soon as one element looks like a pick, so fromStored keeps a list even if it
     * contains other rows.
     */
    private static boolean pareceListaPalpites(JsonArray arr) {
        if (arr == null || arr.size() == 0) return false;
        for (JsonElement el : arr) {
            if (el.isJsonObject() && parecePalpite(el.getAsJsonObject())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any one of these keys is enough for a row to count as a pick.
     */
    private static boolean parecePalpite(JsonObject row) {
        if (row == null || row.size() == 0) return false;
        return row.has("odd") || row.has("home") || row.has("casa") || row.has("mandante")
                || row.has("away") || row.has("fora") || row.has("visitante")
                || row.has("cotacao") || row.has("group_opp") || row.has("mercado")
                || row.has("idOdd") || row.has("id_odd")
                || row.has("palpite") || row.has("palpite_id") || row.has("id_palpite");
    }

    /**
     * Depth is capped at 6. Every array found goes through substituirLinhas, and the search visits
     * the best array before the wrapper keys, so a deeper non-empty list that names its teams
     * replaces one found earlier.
     */
    private static void coletarPalpites(Comprovante c, JsonElement el, int depth) {
        if (c == null || el == null || el.isJsonNull() || depth > 6) return;
        if (el.isJsonArray()) {
            substituirLinhas(c, parsePalpiteArray(el.getAsJsonArray()));
            return;
        }
        if (!el.isJsonObject()) return;
        JsonObject o = el.getAsJsonObject();
        JsonArray best = melhorArrayPalpites(o);
        if (best != null) {
            coletarPalpites(c, best, depth + 1);
        }
        for (String k : new String[]{"aposta", "bilhete", "data", "ticket", "result", "print"}) {
            if (o.has(k) && !o.get(k).isJsonNull()) {
                coletarPalpites(c, o.get(k), depth + 1);
            }
        }
    }

    /** Primeira chave booleana presente (0/1, true/false). */
    private static Boolean asBool(JsonObject o, String... keys) {
        // Accepts booleans, numbers (non-zero is true) and the strings "true", "1", "false" or
        // "0". An unreadable value moves on to the next key: {"ativo":"sim","active":1} gives true
        // from "active".
        if (o == null) return null;
        for (String k : keys) {
            if (!o.has(k) || o.get(k).isJsonNull()) continue;
            try {
                JsonElement el = o.get(k);
                if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isBoolean()) {
                    return el.getAsBoolean();
                }
                if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isNumber()) {
                    return el.getAsInt() != 0;
                }
                String s = el.getAsString();
                if ("true".equalsIgnoreCase(s) || "1".equals(s)) return true;
                if ("false".equalsIgnoreCase(s) || "0".equals(s)) return false;
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Indica se o bilhete ainda pode ser liberado pelo cambista.
     */
    public boolean podeLiberar() {
        // An error or a prior release blocks at once; after that, the status and validation text
        // are checked together as one lowercase string.
        if (hasError() || validadoCambista) {
            return false;
        }
        String blob = ((status == null ? "" : status) + " "
                + (validacao == null ? "" : validacao))
                .toLowerCase(Locale.ROOT);
        // Final-state words are checked first, so a won, lost or cancelled ticket is never
        // releasable.
        if (blob.contains("ganh") || blob.contains("perd")
                || blob.contains("cancel")) {
            return false;
        }
        // Unconfirmed phrases are checked before "confirmad": the guest text "Aposta ainda não
        // confirmada" contains both and must return true.
        if (blob.contains("não confirm") || blob.contains("nao confirm")
                || blob.contains("ainda não") || blob.contains("ainda nao")
                || blob.contains("não valid") || blob.contains("nao valid")
                || blob.contains("pre-aposta") || blob.contains("pre aposta")) {
            return true;
        }
        // Text saying the ticket is already validated or released blocks a second release.
        if (blob.contains("validad") || blob.contains("liberad")) {
            return false;
        }
        // Já confirmado — não oferece liberar de novo
        if (blob.contains("confirmad")) {
            return false;
        }
        if (blob.contains("pendente") || blob.contains("aguard")
                || blob.contains("aberto")) {
            return true;
        }
        // Sem texto claro: permite liberar
        return true;
    }

    /** Rótulo de status: validação, senão status, senão "Aberto". */
    public String statusExibicao() {
        // Validation text wins over status because it carries the guest and release messages; both
        // are trimmed.
        if (validacao != null && !validacao.trim().isEmpty()) {
            return validacao.trim();
        }
        if (status != null && !status.trim().isEmpty()) {
            return status.trim();
        }
        return "Aberto";
    }

    /**
     * Looks only at the home team; one pick with a non-empty home name is enough.
     */
    private static boolean hasMatchNames(List<Linha> linhas) {
        for (Linha l : linhas) {
            if (l.palpite != null && !l.palpite.home.isEmpty()) return true;
        }
        return false;
    }

    /** Resposta com falha, erro ou bloqueio, mesmo sem HTTP de erro. */
    private static boolean isFailure(JsonObject o, String raw) {
        // An explicit false "success" or "ok", as read by PagamentoAntecipado.readFlag, marks a
        // failure; values that cannot be read are ignored.
        if (o.has("success") && !o.get("success").isJsonNull()) {
            try {
                if (!PagamentoAntecipado.readFlag(o.get("success"))) return true;
            } catch (Exception ignored) {}
        }
        if (o.has("ok") && !o.get("ok").isJsonNull()) {
            try {
                if (!PagamentoAntecipado.readFlag(o.get("ok"))) return true;
            } catch (Exception ignored) {}
        }
        String err = ApiClient.firstString(o, "error", "erro");
        // An error key counts only in a small object with no coupon, so a full ticket that carries
        // an "error" field is still accepted. For example {"error":"x"} fails.
        if (!err.isEmpty() && o.size() <= 3 && ApiClient.firstString(o, "cupom", "codigo").isEmpty()) {
            return true;
        }
        // Searches the raw text, so markers anywhere in the body, including inside nested objects,
        // count.
        String lower = raw.toLowerCase(Locale.US);
        if (lower.contains("\"parceiro_bloqueado\"")) return true;
        if (lower.contains("invalid_credentials")) return true;
        if (ApiMensagem.indicaBloqueio(0, raw)) return true;
        return false;
    }

    /**
     * Case-insensitive; only a body that starts with a doctype or html tag after trimming counts
     * as HTML.
     */
    private static boolean looksLikeHtml(String raw) {
        String s = raw.trim().toLowerCase(Locale.US);
        return s.startsWith("<!doctype") || s.startsWith("<html");
    }

    /**
     * Local time as day/month and hour:minute with no year, formatted with the Brazilian
     * Portuguese locale.
     */
    private static String nowStamp() {
        return new SimpleDateFormat("dd/MM HH:mm", new Locale("pt", "BR")).format(new Date());
    }

    /**
     * Prefers Money.slipDate when it yields 11 or more characters. Otherwise a raw value of 16 or
     * more characters with '/' at index 2 keeps its first 11 characters, trimmed. In any other
     * case the shorter slip text is used, or the raw value when that text is empty.
     */
    private static String formatData(String raw) {
        if (raw == null || raw.isEmpty()) return nowStamp();
        String slip = Money.slipDate(raw);
        if (slip.length() >= 11) return slip;
        if (raw.length() >= 16 && raw.charAt(2) == '/') {
            return raw.substring(0, 11).trim();
        }
        return slip.isEmpty() ? raw : slip;
    }
}
