package site.torvavio.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stand-in for the sports-betting bank's backend, which can't be had here: a small HTTP server on
 * loopback that answers the requests the app makes (shared/API.md) from its own in-memory state,
 * seeded from stubs/seed.json: banks, users, tokens, matches and odds, tickets, pre-bets and
 * balances. Match times are set from the server's clock at start.
 */
public final class StandInServer {

    private static final long MIN = 60_000L;

    /** A bank: identity, limits, rules and users. */
    public static final class Site {
        public final JsonObject json;
        final Map<String, JsonObject> users = new LinkedHashMap<>();

        Site(JsonObject json) {
            this.json = json;
            for (JsonElement u : json.getAsJsonArray("users")) users.put(str(u.getAsJsonObject(), "username"), u.getAsJsonObject());
        }

        public JsonObject user(String username) { return users.get(username); }
        public JsonObject limites() { return json.getAsJsonObject("limites"); }
    }

    private final List<Site> sites = new ArrayList<>();
    private final Map<Integer, JsonObject> ligas = new HashMap<>();
    /** Matches with their kickoff time in ms ("kickoff"). */
    public final List<JsonObject> partidas = new ArrayList<>();
    /** By odd id, so a match's odds come out in id order. */
    private final Map<Long, JsonObject> odds = new TreeMap<>();
    private final Map<String, Object[]> tokens = new HashMap<>();
    /** Tickets and pre-bets, oldest first. */
    public final List<JsonObject> tickets = new ArrayList<>();
    private final Random random = new Random();
    private long nextTicketId = 1000, nextPalpiteId = 5000;
    private final long startedAt = System.currentTimeMillis();
    private HttpServer http;

    public StandInServer(Path seedFile) throws IOException {
        JsonObject seed = JsonParser.parseString(Files.readString(seedFile)).getAsJsonObject();
        for (JsonElement s : seed.getAsJsonArray("sites")) sites.add(new Site(s.getAsJsonObject()));
        for (JsonElement l : seed.getAsJsonArray("ligas")) ligas.put(l.getAsJsonObject().get("id").getAsInt(), l.getAsJsonObject());
        for (JsonElement p : seed.getAsJsonArray("partidas")) {
            JsonObject m = p.getAsJsonObject();
            m.addProperty("kickoff", startedAt + m.get("dia").getAsLong() * 24 * 60 * MIN + m.get("inicio_min").getAsLong() * MIN);
            long id = m.get("id").getAsLong() * 100;
            for (Map.Entry<String, JsonElement> g : m.getAsJsonObject("mercados").entrySet()) {
                for (Map.Entry<String, JsonElement> o : g.getValue().getAsJsonObject().entrySet()) {
                    JsonObject odd = new JsonObject();
                    odd.addProperty("id", ++id);
                    odd.addProperty("odd", o.getKey());
                    odd.addProperty("cotacao", o.getValue().getAsDouble());
                    odd.addProperty("group_opp", g.getKey());
                    odd.addProperty("partida", m.get("id").getAsLong());
                    odds.put(id, odd);
                }
            }
            partidas.add(m);
        }
    }

    /** Starts on a free loopback port; returns the API base URL. */
    public String start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/api/", this::handle);
        http.start();
        return url();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api";
    }

    public Site site(String hostOrSlug) {
        for (Site s : sites) {
            if (str(s.json, "host").equalsIgnoreCase(hostOrSlug) || str(s.json, "slug").equalsIgnoreCase(hostOrSlug)) return s;
        }
        return null;
    }

    // ------------------------------------------------------------------ HTTP

    private static final class Reply extends Exception {
        final int code;
        final String body;
        Reply(int code, String body) { super(body, null, false, false); this.code = code; this.body = body; }
    }

    private static Reply erro(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        return new Reply(code, o.toString());
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String body;
        try {
            synchronized (this) {
                body = route(ex);
            }
        } catch (Reply r) {
            code = r.code;
            body = r.body;
        } catch (Exception e) {
            code = 500;
            body = "{\"message\":\"Erro interno\"}";
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/html; charset=utf-8" : "application/json");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private String route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath().substring("/api".length());
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject in = raw.isBlank() ? new JsonObject() : JsonParser.parseString(raw).getAsJsonObject();
        // Guest routes carry "/site-"; logged-in ones don't: both forms are the same route here.
        if (path.startsWith("/site-")) path = "/" + path.substring("/site-".length());
        String header = ex.getRequestHeaders().getFirst("X-Site-Id");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Object[] session = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        if (auth != null && session == null && !path.equals("/logout")) throw erro(401, "Sessão expirada");
        Site site = session != null ? (Site) session[0] : site(header == null ? "" : header);
        JsonObject user = session != null ? (JsonObject) session[1] : null;
        if (path.equals("/login")) return login(header, in);
        if (site == null) {
            if (header != null && !header.isEmpty()) throw erro(404, "site_not_found");
            site = sites.get(0);
        }
        String[] parts = path.split("/");
        String tail = parts.length > 2 ? parts[2] : "";
        switch (parts.length > 1 ? parts[1] : "") {
            case "logout":
                if (auth != null) tokens.remove(auth.substring(7));
                return "{\"success\":true}";
            case "identidade": return site.json.getAsJsonObject("identidade").toString();
            case "list-limites": return site.limites().toString();
            case "regulamento": return str(site.json, "regulamento");
            case "user-logado": return userLogado(site, logged(user));
            case "partidas-home": return dia(0, "Futebol");
            case "partidas-amanha": return dia(1, "Futebol");
            case "partidas-depois-amanha": return dia(2, "Futebol");
            case "basquete-hoje": return dia(0, "Basquete");
            case "basquete-amanha": return dia(1, "Basquete");
            case "basquete-depois-amanha": return dia(2, "Basquete");
            case "search-league": return busca(str(in, "league"));
            case "live-futebol": return aoVivo("Futebol");
            case "live-basquete": return aoVivo("Basquete");
            case "list-odds":
            case "list-odds-live":
            case "list-odds-basquete":
            case "list-odds-live-basquete": return mercados(partida(Long.parseLong(tail)), path.contains("live"));
            case "send-pre-aposta": return aposta(site, null, in);
            case "send-aposta-site":
            case "send-aposta-live-app": return aposta(site, logged(user), in);
            case "bilhetes": return bilhetes(logged(user));
            case "print-bilhete-id": return bilhete(site, t -> t.get("id").getAsLong() == Long.parseLong(tail)).toString();
            case "print-bilhete-cod":
            case "print-bilhete-get-cod":
            case "print-bilhete-get-cod-site": return bilhete(site, t -> str(t, "cupom").equalsIgnoreCase(str(in, "cupom"))).toString();
            case "cancela-bilhete": return cancela(logged(user), Long.parseLong(tail));
            case "valida-cod": return validaCod(site, logged(user), in);
            case "alterar-senha": return alterarSenha(logged(user), in);
            case "relatorio-caixa": return relatorio(logged(user), query.get("data_inicial"), query.get("data_final"));
            default: throw erro(404, "Rota não encontrada");
        }
    }

    private static JsonObject logged(JsonObject user) throws Reply {
        if (user == null) throw erro(401, "Faça login");
        return user;
    }

    // ------------------------------------------------------------------ session

    private String login(String header, JsonObject in) throws Reply {
        Site site = site(header == null ? "" : header);
        if (site == null) throw erro(404, "site_not_found");
        JsonObject u = site.user(str(in, "username"));
        if (u == null || !str(u, "password").equals(str(in, "password"))) throw erro(401, "invalid_credentials");
        if (u.has("parceiro_bloqueado") && u.get("parceiro_bloqueado").getAsBoolean()) throw erro(403, "parceiro_bloqueado");
        String token = UUID.randomUUID().toString();
        tokens.put(token, new Object[]{site, u});
        JsonObject out = new JsonObject();
        out.addProperty("token", token);
        JsonObject user = publicUser(u);
        user.addProperty("site_id", str(site.json, "host"));
        out.add("user", user);
        return out.toString();
    }

    private static JsonObject publicUser(JsonObject u) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "username", "name", "nivel", "saldo_simples", "saldo_casadinha"}) o.add(k, u.get(k));
        return o;
    }

    /** The user and a cash desk summed from the tickets that user sold. */
    private String userLogado(Site site, JsonObject u) {
        JsonObject user = publicUser(u);
        double comissao = site.limites().get("comissao_cambista").getAsDouble();
        user.addProperty("comissao_cambista", comissao);
        JsonObject caixa = somar(u, null, null);
        caixa.addProperty("lancamentos", 0);
        caixa.addProperty("total", caixa.get("entradas").getAsDouble() - caixa.get("saidas").getAsDouble()
                - caixa.get("comissoes").getAsDouble());
        for (String k : new String[]{"limite_simples", "limite_geral"}) if (u.has(k)) caixa.add(k, u.get(k));
        caixa.addProperty("percentual_premio", comissao);
        JsonObject out = new JsonObject();
        out.add("user", user);
        out.add("caixa", caixa);
        return out.toString();
    }

    private JsonObject somar(JsonObject u, String de, String ate) {
        double entradas = 0, abertas = 0, saidas = 0, comissoes = 0;
        int quantidade = 0;
        for (JsonObject t : tickets) {
            String dia = str(t, "created_at").substring(0, 10);
            if (!str(u, "username").equals(str(t, "vendedor")) || "Cancelado".equals(str(t, "status"))
                    || (de != null && dia.compareTo(de) < 0) || (ate != null && dia.compareTo(ate) > 0)) continue;
            quantidade++;
            double valor = t.get("valor_apostado").getAsDouble();
            entradas += valor;
            if ("Aberto".equals(str(t, "status"))) abertas += valor;
            if ("Ganhou".equals(str(t, "status"))) saidas += t.get("retorno_possivel").getAsDouble();
            comissoes += valor * t.get("percentual_cambista").getAsDouble() / 100;
        }
        JsonObject o = new JsonObject();
        o.addProperty("quantidade", quantidade);
        o.addProperty("entradas", round(entradas));
        o.addProperty("entradas_abertas", round(abertas));
        o.addProperty("saidas", round(saidas));
        o.addProperty("comissoes", round(comissoes));
        return o;
    }

    private String relatorio(JsonObject u, String de, String ate) {
        JsonObject s = somar(u, de, ate);
        JsonObject o = new JsonObject();
        o.add("quantidade", s.get("quantidade"));
        o.add("entradas", s.get("entradas"));
        o.add("saidas", s.get("saidas"));
        o.add("comissao_cambista", s.get("comissoes"));
        o.addProperty("saldo", round(s.get("entradas").getAsDouble() - s.get("saidas").getAsDouble()
                - s.get("comissoes").getAsDouble()));
        return o.toString();
    }

    private String alterarSenha(JsonObject u, JsonObject in) throws Reply {
        if (!str(u, "password").equals(str(in, "senha_atual"))) throw erro(422, "Senha atual incorreta");
        String nova = str(in, "nova_senha");
        if (nova.length() < 4) throw erro(422, "A nova senha deve ter ao menos 4 caracteres");
        if (!nova.equals(str(in, "nova_senha_confirmation"))) throw erro(422, "A confirmação não confere");
        u.addProperty("password", nova);
        return "{\"success\":true,\"message\":\"Senha alterada\"}";
    }

    // ------------------------------------------------------------------ catalogue

    private boolean aoVivo(JsonObject m, long now) {
        long e = now - m.get("kickoff").getAsLong();
        return e >= 0 && e < ("Basquete".equals(str(m, "sport")) ? 60 : 110) * MIN;
    }

    private JsonObject partida(long id) throws Reply {
        for (JsonObject m : partidas) if (m.get("id").getAsLong() == id) return m;
        throw erro(404, "Partida não encontrada");
    }

    private String dia(int dia, String sport) {
        long now = System.currentTimeMillis();
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject m : partidas) {
            if (m.get("dia").getAsInt() == dia && sport.equals(str(m, "sport")) && m.get("kickoff").getAsLong() > now) list.add(m);
        }
        return blocos(list, now).toString();
    }

    private String busca(String texto) {
        long now = System.currentTimeMillis();
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject m : partidas) {
            String liga = str(ligas.get(m.get("liga").getAsInt()), "league");
            if ("Futebol".equals(str(m, "sport")) && m.get("kickoff").getAsLong() > now
                    && !texto.isBlank() && liga.toLowerCase().contains(texto.toLowerCase().trim())) list.add(m);
        }
        return blocos(list, now).toString();
    }

    private String aoVivo(String sport) {
        long now = System.currentTimeMillis();
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject m : partidas) if (sport.equals(str(m, "sport")) && aoVivo(m, now)) list.add(m);
        return blocos(list, now).toString();
    }

    /** Matches grouped into league blocks, in seed order. */
    private JsonArray blocos(List<JsonObject> list, long now) {
        Map<Integer, JsonObject> blocks = new LinkedHashMap<>();
        for (JsonObject m : list) {
            JsonObject b = blocks.computeIfAbsent(m.get("liga").getAsInt(), id -> {
                JsonObject o = ligas.get(id).deepCopy();
                o.add("match", new JsonArray());
                return o;
            });
            b.getAsJsonArray("match").add(match(m, now));
        }
        JsonArray out = new JsonArray();
        blocks.values().forEach(out::add);
        return out;
    }

    private JsonObject match(JsonObject m, long now) {
        boolean live = aoVivo(m, now);
        JsonObject o = new JsonObject();
        o.add("id", m.get("id"));
        o.add("event_id", m.get("id"));
        for (String k : new String[]{"sport", "home", "away"}) o.add(k, m.get(k));
        o.addProperty("image_logo_home", "");
        o.addProperty("image_logo_away", "");
        o.addProperty("date", data(m.get("kickoff").getAsLong()));
        o.addProperty("pa", true);
        o.addProperty("super_odds", false);
        JsonArray todas = oddsDe(m, live);
        o.addProperty("count_odd", todas.size());
        JsonArray principais = new JsonArray();
        for (JsonElement e : todas) if ("Vencedor do Encontro".equals(str(e.getAsJsonObject(), "group_opp"))) principais.add(e);
        o.add("odds", principais);
        if (live) {
            long minutos = (now - m.get("kickoff").getAsLong()) / MIN;
            String status;
            long timer;
            if ("Basquete".equals(str(m, "sport"))) {
                status = "Q" + (minutos / 15 + 1);
                timer = minutos % 15;
            } else if (minutos < 45) {
                status = "1H";
                timer = minutos;
            } else if (minutos < 60) {
                status = "HT";
                timer = 45;
            } else {
                status = "2H";
                timer = Math.min(90, minutos - 15);
            }
            o.addProperty("status_short", status);
            o.addProperty("timer", String.valueOf(timer));
            o.addProperty("score", m.has("placar") ? str(m, "placar") : "0:0");
        }
        return o;
    }

    private JsonArray oddsDe(JsonObject m, boolean live) {
        JsonArray out = new JsonArray();
        for (JsonObject odd : odds.values()) {
            if (odd.get("partida").getAsLong() != m.get("id").getAsLong()) continue;
            JsonObject o = odd.deepCopy();
            o.remove("partida");
            o.addProperty("type", live ? "live" : "pre");
            o.add("cotacao_original", o.get("cotacao"));
            out.add(o);
        }
        return out;
    }

    private String mercados(JsonObject m, boolean live) {
        Map<String, JsonObject> groups = new LinkedHashMap<>();
        for (JsonElement e : oddsDe(m, live)) {
            JsonObject odd = e.getAsJsonObject();
            groups.computeIfAbsent(str(odd, "group_opp"), name -> {
                JsonObject g = new JsonObject();
                g.addProperty("name", name);
                g.add("odds", new JsonArray());
                return g;
            }).getAsJsonArray("odds").add(odd);
        }
        JsonArray out = new JsonArray();
        groups.values().forEach(out::add);
        return out.toString();
    }

    // ------------------------------------------------------------------ tickets

    /** A bet from the slip: checked against the limits and the odds, then stored; a user's balance pays it. */
    private String aposta(Site site, JsonObject user, JsonObject in) throws Reply {
        JsonObject lim = site.limites();
        double valor = num(in, "valor_apostado");
        if (valor < num(lim, "valor_mini_aposta")) throw erro(422, "Valor mínimo da aposta: " + num(lim, "valor_mini_aposta"));
        if (valor > num(lim, "valor_max_aposta")) throw erro(422, "Valor máximo da aposta: " + num(lim, "valor_max_aposta"));
        JsonArray picks = in.getAsJsonArray("palpites");
        if (picks == null || picks.size() < Math.max(1, num(lim, "quantidade_jogos_mini_bilhete"))
                || picks.size() > num(lim, "quantidade_jogos_max_bilhete")) throw erro(422, "Quantidade de jogos fora do limite");
        long now = System.currentTimeMillis();
        boolean algumLive = false;
        JsonArray palpites = new JsonArray();
        for (JsonElement e : picks) {
            JsonObject p = e.getAsJsonObject();
            JsonObject odd = odds.get(p.get("idOdd").getAsLong());
            if (odd == null) throw erro(422, "Cotação indisponível");
            JsonObject m = partida(odd.get("partida").getAsLong());
            boolean live = "live".equals(str(p, "type"));
            if (live ? !aoVivo(m, now) : m.get("kickoff").getAsLong() <= now) throw erro(422, "Jogo já iniciado: " + str(m, "home") + " x " + str(m, "away"));
            algumLive |= live;
            JsonObject q = new JsonObject();
            q.addProperty("palpite_id", ++nextPalpiteId);
            q.add("idOdd", odd.get("id"));
            q.add("partida", odd.get("partida"));
            q.add("odd", odd.get("odd"));
            q.add("group_opp", odd.get("group_opp"));
            q.add("cotacao", odd.get("cotacao"));
            JsonObject liga = ligas.get(m.get("liga").getAsInt());
            q.addProperty("league", str(liga, "country") + " - " + str(liga, "league"));
            q.addProperty("kickoff_at", data(m.get("kickoff").getAsLong()));
            for (String k : new String[]{"home", "away", "sport"}) q.add(k, m.get(k));
            q.addProperty("type", live ? "live" : "pre");
            q.addProperty("status", "Aberto");
            q.addProperty("ativo", true);
            q.addProperty("pa", false);
            palpites.add(q);
        }
        if (cotacao(lim, palpites) < num(lim, "cotacao_mini_bilhete")) throw erro(422, "Cotação mínima do bilhete: " + num(lim, "cotacao_mini_bilhete"));
        if (str(in, "cliente").isBlank()) throw erro(422, "Informe o nome do apostador");
        String saldo = debitar(user, palpites.size(), valor);
        JsonObject t = new JsonObject();
        t.addProperty("id", ++nextTicketId);
        t.addProperty("cupom", cupom());
        t.addProperty("site", str(site.json, "host"));
        t.addProperty("status", "Aberto");
        t.addProperty("texto_validacao", user == null ? "Aposta ainda não confirmada" : "");
        t.addProperty("validado_cambista", user != null);
        t.addProperty("created_at", data(now));
        t.addProperty("cliente", str(in, "cliente").trim());
        t.addProperty("vendedor", user == null ? "" : str(user, "username"));
        t.addProperty("saldo_debitado", saldo);
        definirValores(t, lim, valor, palpites);
        t.addProperty("acertos", 0);
        t.addProperty("tem_jogo_ao_vivo", algumLive);
        t.addProperty("ganhou_por_pa", false);
        t.addProperty("pa_vantagem_atual", "");
        tickets.add(t);
        JsonObject out = t.deepCopy();
        out.addProperty("success", true);
        return out.toString();
    }

    /** A single is paid from saldo_simples, a multiple from saldo_casadinha; a user's stake is taken from it. Returns its key. */
    private static String debitar(JsonObject user, int picks, double valor) throws Reply {
        String saldo = picks == 1 ? "saldo_simples" : "saldo_casadinha";
        if (user != null) {
            if (num(user, saldo) < valor) throw erro(422, "Saldo insuficiente");
            user.addProperty(saldo, round(num(user, saldo) - valor));
        }
        return saldo;
    }

    /** Type, stake, picks, odds and returns, from the picks the server holds. */
    private void definirValores(JsonObject t, JsonObject lim, double valor, JsonArray palpites) {
        t.addProperty("tipo", palpites.size() == 1 ? "Simples" : "Múltipla");
        double cotacao = cotacao(lim, palpites);
        double retorno = teto(valor * cotacao, num(lim, "premio_max"));
        double pct = num(lim, "comissao_cambista");
        t.addProperty("valor_apostado", valor);
        t.addProperty("cotacao", round(cotacao));
        t.addProperty("retorno_possivel", round(retorno));
        t.addProperty("percentual_cambista", pct);
        t.addProperty("retorno_cambista", round(retorno * (1 - pct / 100)));
        t.addProperty("total_palpites", palpites.size());
        t.add("palpites", palpites);
    }

    /**
     * The ticket's odd by the bet slip's rules: per match, the product of its picks' odds, a live
     * odd first times cotacao_live/100 when that is set; two or more picks of one match lose their
     * range's percent when the reduction is on and are capped at multipla_aposta_cotacao_max; the
     * product of the matches is capped at cotacao_max_bilhete.
     */
    private static double cotacao(JsonObject lim, JsonArray palpites) {
        Map<Long, double[]> jogos = new LinkedHashMap<>(); // match -> {product, picks}
        for (JsonElement e : palpites) {
            JsonObject p = e.getAsJsonObject();
            double odd = num(p, "cotacao");
            if ("live".equals(str(p, "type")) && num(lim, "cotacao_live") > 0) odd *= num(lim, "cotacao_live") / 100;
            double[] jogo = jogos.computeIfAbsent(p.get("partida").getAsLong(), id -> new double[]{1, 0});
            jogo[0] *= odd;
            jogo[1]++;
        }
        double ticket = 1;
        for (double[] jogo : jogos.values()) {
            double grupo = jogo[0];
            if (jogo[1] >= 2 && sim(lim, "multipla_aposta_ativa")) {
                if (sim(lim, "multipla_aposta_reducao_ativa")) grupo *= 1 - faixa(lim, (int) jogo[1]) / 100;
                grupo = teto(grupo, num(lim, "multipla_aposta_cotacao_max"));
            }
            ticket *= grupo;
        }
        return teto(ticket, num(lim, "cotacao_max_bilhete"));
    }

    /** The percent of the first range for this many picks of one match; 0 without one. */
    private static double faixa(JsonObject lim, int selecoes) {
        if (lim.has("multipla_aposta_faixas")) {
            for (JsonElement f : lim.getAsJsonArray("multipla_aposta_faixas")) {
                if (num(f.getAsJsonObject(), "selecoes") == selecoes) return num(f.getAsJsonObject(), "percentual");
            }
        }
        return 0;
    }

    /** A cap of 0 or less is no cap. */
    private static double teto(double valor, double max) {
        return max > 0 && valor > max ? max : valor;
    }

    private String cupom() {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder b = new StringBuilder();
        while (b.length() < 8) b.append(chars.charAt(random.nextInt(chars.length())));
        return b.toString();
    }

    private interface Filtro { boolean aceita(JsonObject t); }

    private JsonObject bilhete(Site site, Filtro f) throws Reply {
        for (JsonObject t : tickets) if (str(t, "site").equals(str(site.json, "host")) && f.aceita(t)) return t;
        throw erro(404, "Bilhete não encontrado");
    }

    private String bilhetes(JsonObject u) {
        JsonArray out = new JsonArray();
        for (int i = tickets.size() - 1; i >= 0; i--) {
            if (str(u, "username").equals(str(tickets.get(i), "vendedor"))) out.add(tickets.get(i));
        }
        return out.toString();
    }

    private String cancela(JsonObject u, long id) {
        JsonObject r = new JsonObject();
        r.addProperty("success", false);
        for (JsonObject t : tickets) {
            if (t.get("id").getAsLong() != id || !str(u, "username").equals(str(t, "vendedor"))) continue;
            if (!"Aberto".equals(str(t, "status"))) {
                r.addProperty("message", "Bilhete não pode ser cancelado");
                return r.toString();
            }
            t.addProperty("status", "Cancelado");
            for (JsonElement p : t.getAsJsonArray("palpites")) p.getAsJsonObject().addProperty("status", "Cancelado");
            String saldo = str(t, "saldo_debitado");
            u.addProperty(saldo, round(num(u, saldo) + num(t, "valor_apostado")));
            r.addProperty("success", true);
            r.addProperty("message", "Bilhete cancelado");
            return r.toString();
        }
        r.addProperty("message", "Bilhete não encontrado");
        return r.toString();
    }

    /** A cambista releases a pre-bet: picks whose match has started must be removed first. */
    private String validaCod(Site site, JsonObject u, JsonObject in) throws Reply {
        if (!str(u, "nivel").contains("cambista")) throw erro(403, "Apenas cambistas liberam bilhetes");
        JsonObject t = bilhete(site, x -> str(x, "cupom").equalsIgnoreCase(str(in, "cupom")));
        JsonObject r = new JsonObject();
        if (t.get("validado_cambista").getAsBoolean()) {
            r.addProperty("success", false);
            r.addProperty("message", "Bilhete já liberado");
            return r.toString();
        }
        List<Long> remover = new ArrayList<>();
        if (in.has("remover_palpite_ids")) for (JsonElement e : in.getAsJsonArray("remover_palpite_ids")) remover.add(e.getAsLong());
        long now = System.currentTimeMillis();
        JsonArray ficam = new JsonArray(), iniciados = new JsonArray(), jogos = new JsonArray();
        for (JsonElement e : t.getAsJsonArray("palpites")) {
            JsonObject p = e.getAsJsonObject();
            long pid = p.get("palpite_id").getAsLong();
            boolean iniciado = partida(p.get("partida").getAsLong()).get("kickoff").getAsLong() <= now;
            if (remover.contains(pid)) continue;
            if (iniciado) {
                JsonObject id = new JsonObject();
                id.addProperty("id", pid);
                iniciados.add(id);
            } else {
                ficam.add(p);
            }
            JsonObject j = new JsonObject();
            j.addProperty("id", pid);
            for (String k : new String[]{"home", "away", "odd", "group_opp", "cotacao"}) j.add(k, p.get(k));
            j.addProperty("status_jogo", iniciado ? "iniciado" : "nao_iniciado");
            j.addProperty("deve_remover", iniciado);
            jogos.add(j);
        }
        if (iniciados.size() > 0) {
            JsonObject preview = new JsonObject();
            definirValores(preview, site.limites(), num(t, "valor_apostado"), ficam);
            r.addProperty("success", false);
            r.addProperty("code", "precisa_remover_jogos");
            r.addProperty("message", "Há jogos já iniciados neste bilhete. Remova-os para liberar.");
            r.add("palpites_a_remover", iniciados);
            r.add("jogos", jogos);
            r.add("cotacao_apos_remocao", preview.get("cotacao"));
            r.add("retorno_apos_remocao", preview.get("retorno_possivel"));
            r.add("total_palpites_apos_remocao", preview.get("total_palpites"));
            return r.toString();
        }
        if (ficam.size() == 0) throw erro(422, "Nenhum jogo restante no bilhete");
        String saldo = debitar(u, ficam.size(), num(t, "valor_apostado"));
        definirValores(t, site.limites(), num(t, "valor_apostado"), ficam);
        t.addProperty("saldo_debitado", saldo);
        t.addProperty("vendedor", str(u, "username"));
        t.addProperty("validado_cambista", true);
        t.addProperty("texto_validacao", "Bilhete validado");
        r.addProperty("success", true);
        r.addProperty("message", "Bilhete liberado");
        r.add("aposta_id", t.get("id"));
        for (String k : new String[]{"cupom", "status", "texto_validacao", "vendedor", "valor_apostado", "cotacao",
                "retorno_possivel", "total_palpites"}) r.add(k, t.get(k));
        return r.toString();
    }

    // ------------------------------------------------------------------ helpers

    static String str(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private static double num(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsDouble() : 0;
    }

    private static boolean sim(JsonObject o, String k) {
        return o.has(k) && o.get(k).getAsBoolean();
    }

    private static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    /** São Paulo wall clock, no zone. */
    private static String data(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
        return f.format(new Date(ms));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) out.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return out;
    }
}
