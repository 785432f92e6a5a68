package site.torvavio.app;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import site.torvavio.app.model.Esporte;
import site.torvavio.app.model.Limites;
import site.torvavio.app.model.MatchItem;
import site.torvavio.app.model.OddItem;
import site.torvavio.app.model.Palpite;

/**
 * Estado do cupom (palpites). Instância única, montada localmente e
 * compartilhada com quem se registrar como {@link Listener}.
 */
public final class BetSlip {

    public interface Listener { void onChanged(); }

    private static final BetSlip INSTANCE = new BetSlip();

    /** Um item renderizável da lista do cupom (grupo do mesmo jogo ou seleção avulsa). */
    public static final class SlipItem {
        public static final int SINGLE = 0; // aposta de 1 seleção
        public static final int HEADER = 1; // cabeçalho do grupo
        public static final int LEG = 2;    // seleção de um grupo de aposta

        public final int type;
        public final Palpite palpite;
        public final int groupSize;

        SlipItem(int type, Palpite palpite, int groupSize) {
            this.type = type;
            this.palpite = palpite;
            this.groupSize = groupSize;
        }
    }

    private final List<Palpite> palpites = new ArrayList<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /** Partidas/eventos com Múltiplas Aposta ativa. */
    private final Set<Long> sgmPartidas = new HashSet<>();

    /** Limites aplicados ao cupom. */
    public Limites limites = new Limites();

    private BetSlip() { }

    public static BetSlip get() { return INSTANCE; }

    public void addListener(Listener l)    { if (!listeners.contains(l)) listeners.add(l); }
    public void removeListener(Listener l) { listeners.remove(l); }

    public List<Palpite> list() { return new ArrayList<>(palpites); }
    public int size() { return palpites.size(); }
    public boolean contains(MatchItem match, OddItem odd) {
        if (match == null) return false;
        return contains(match.id, match.eventId, odd);
    }
    public boolean contains(long partida, OddItem odd) {
        return contains(partida, 0L, odd);
    }
    public boolean contains(long partida, long eventId, OddItem o) {
        if (o == null) return false;
        for (Palpite p : palpites) if (sameEvent(p, partida, eventId) && sameOdd(p, o)) return true;
        return false;
    }

    /** Múltiplas Aposta está ATIVA para esta partida? (in-memory, padrão desligado). */
    public boolean sgmEnabled(long partida, long eventId) {
        if (!limites.sgmAtiva()) return false;
        return sgmPartidas.contains(partida) || (eventId != 0 && sgmPartidas.contains(eventId));
    }

    /** Desativa Múltiplas em todo o cupom (todas as partidas). */
    public void disableSgmEverywhere() {
        if (sgmPartidas.isEmpty()) return;
        sgmPartidas.clear();
        notifyChanged();
    }

    /**
     * Liga/desliga o toggle de Múltiplas Aposta da partida. Ligar NUNCA adiciona palpite.
     * Desligar remove as seleções do evento e mantém apenas a última.
     */
    public void setSgmEnabled(long partida, long eventId, boolean on) {
        boolean enabled = limites.sgmAtiva() && on;
        if (enabled) {
            if (partida != 0) sgmPartidas.add(partida);
            if (eventId != 0) sgmPartidas.add(eventId);
        } else {
            sgmPartidas.remove(partida);
            if (eventId != 0) sgmPartidas.remove(eventId);
            // Ao desligar: mantém só a última seleção do evento.
            Palpite last = null;
            for (Iterator<Palpite> it = palpites.iterator(); it.hasNext(); ) {
                Palpite p = it.next();
                if (sameEvent(p, partida, eventId)) {
                    last = p;
                    it.remove();
                }
            }
            if (last != null) palpites.add(last);
        }
        notifyChanged();
    }

    /**
     * Adiciona ou remove uma seleção. Não marca SGM automaticamente.
     * Desligado: 1 por jogo (troca a anterior). Ligado: seleção do mesmo mercado é substituída.
     * Retorna mensagem de aviso (limite do mesmo jogo ou global) ou null se ok.
     */
    public String toggle(MatchItem match, OddItem o) {
        if (match == null || o == null || o.locked()) return null;

        // Remoção se já selecionada.
        for (Iterator<Palpite> it = palpites.iterator(); it.hasNext(); ) {
            Palpite p = it.next();
            if (sameEvent(p, match.id, match.eventId) && sameOdd(p, o)) {
                it.remove(); notifyChanged(); return null;
            }
        }

        boolean sgm = sgmEnabled(match.id, match.eventId);

        if (!sgm) {
            // Modo padrão: uma seleção por evento. Nova seleção substitui a anterior do mesmo jogo.
            for (Iterator<Palpite> it = palpites.iterator(); it.hasNext(); ) {
                Palpite p = it.next();
                if (sameEvent(p, match.id, match.eventId)) it.remove();
            }
        } else {
            // SGM ligado: remove a seleção anterior do mesmo mercado neste jogo.
            for (Iterator<Palpite> it = palpites.iterator(); it.hasNext(); ) {
                Palpite p = it.next();
                if (sameEvent(p, match.id, match.eventId) && sameMarket(p, o)) it.remove();
            }
            int n = countEvent(match.id, match.eventId);
            int max = limites.sgmMax();
            if (n >= max) {
                notifyChanged();
                return "Máximo de " + max + " seleções no mesmo jogo (Múltiplas Aposta).";
            }
        }
        int maxJogos = limites.jogosMax;
        if (palpites.size() >= maxJogos) {
            notifyChanged();
            return "Quantidade de jogos inválida.";
        }
        palpites.add(Palpite.from(match, o));
        notifyChanged();
        return null;
    }

    public int countEvent(long partida, long eventId) {
        int n = 0;
        for (Palpite p : palpites) if (sameEvent(p, partida, eventId)) n++;
        return n;
    }

    /** Cotação total do cupom (recalculada a cada chamada). */
    public double cotacaoTotal() {
        if (palpites.isEmpty()) return 0.0;
        double ticket = 1.0;
        for (List<Palpite> g : groups()) {
            ticket *= cotacaoGrupo(g);
        }
        // Teto global de cotação aplicado ao cupom inteiro — após SGM.
        if (limites.cotacaoMax > 0.0 && ticket > limites.cotacaoMax) {
            ticket = limites.cotacaoMax;
        }
        return ticket;
    }

    /**
     * Produto das odds do grupo + redução % por 2+ seleções do mesmo jogo (SGM) + teto.
     */
    private double cotacaoGrupo(List<Palpite> group) {
        double produto = 1.0;
        for (Palpite p : group) {
            produto *= oddEfetiva(p);
        }
        int n = group.size();
        if (n < 2 || !limites.sgmAtiva()) return produto;
        Palpite first = group.get(0);
        if (!sgmEnabled(first.partida, /*eventId*/ 0)) return produto;
        if (limites.sgmReducaoAtiva()) {
            produto *= 1.0 - limites.percentualFaixa(n) / 100.0;
        }
        if (limites.multiplaApostaCotacaoMax > 0.0 && produto > limites.multiplaApostaCotacaoMax) {
            produto = limites.multiplaApostaCotacaoMax;
        }
        return produto;
    }

    /** Odd do palpite; ao vivo é ajustada pelo percentual cotacaoLive. */
    private double oddEfetiva(Palpite p) {
        double o = p.cotacao;
        if (o <= 0) return 0;
        if (isLive(p) && limites.cotacaoLive > 0) {
            o *= limites.cotacaoLive / 100.0;
        }
        return o;
    }

    private static boolean isLive(Palpite p) {
        return Esporte.isTipoLive(p == null ? null : p.type);
    }

    /** Retorno = cotação total × valor, respeitando o teto global Prêmio Max. */
    public double retornoPossivel(double valor) {
        double r = cotacaoTotal() * valor;
        if (limites.premioMax > 0 && r > limites.premioMax) return limites.premioMax;
        return r;
    }

    /** Linhas do cupom agrupadas por jogo. */
    public List<SlipItem> slipItems() {
        List<SlipItem> out = new ArrayList<>();
        for (List<Palpite> g : groups()) {
            if (g.size() <= 1) {
                out.add(new SlipItem(SlipItem.SINGLE, g.get(0), 1));
            } else {
                out.add(new SlipItem(SlipItem.HEADER, g.get(0), g.size()));
                for (Palpite p : g) out.add(new SlipItem(SlipItem.LEG, p, g.size()));
            }
        }
        return out;
    }

    /**
     * Agrupa por jogo (avulsos = grupo de 1). Palpites sem id de partida são
     * agrupados por times + data.
     */
    public List<List<Palpite>> groups() {
        Map<String, List<Palpite>> map = new LinkedHashMap<>();
        for (Palpite p : palpites) {
            String key = groupKey(p);
            List<Palpite> g = map.get(key);
            if (g == null) {
                for (Map.Entry<String, List<Palpite>> e : map.entrySet()) {
                    Palpite a = e.getValue().get(0);
                    if (sameEvent(a, p.partida, 0) || sameTeams(a, p)) { g = e.getValue(); break; }
                }
            }
            if (g == null) { g = new ArrayList<>(); map.put(key, g); }
            g.add(p);
        }
        return new ArrayList<>(map.values());
    }

    private static String groupKey(Palpite p) {
        if (p.partida != 0) return "id:" + p.partida;
        return "t:" + p.home + "|" + p.away + "|" + p.date;
    }

    private static boolean sameTeams(Palpite a, Palpite b) {
        return a.home != null && a.home.equals(b.home)
                && a.away != null && a.away.equals(b.away);
    }

    public boolean hasLive() {
        for (Palpite p : palpites) if (Esporte.isTipoLive(p.type)) return true;
        return false;
    }

    public boolean hasPre() {
        for (Palpite p : palpites) if (!Esporte.isTipoLive(p.type)) return true;
        return false;
    }

    public void remove(Palpite target) {
        if (target == null) return;
        for (Iterator<Palpite> it = palpites.iterator(); it.hasNext(); ) {
            Palpite p = it.next();
            if (p.partida == target.partida && p.idOdd == target.idOdd && p.odd.equals(target.odd)) {
                it.remove(); break;
            }
        }
        notifyChanged();
    }

    public void clear() { palpites.clear(); sgmPartidas.clear(); notifyChanged(); }

    private static boolean sameEvent(Palpite p, long partida, long eventId) {
        if (partida != 0 && p.partida == partida) return true;
        return eventId != 0 && p.partida == eventId;
    }

    private static boolean sameOdd(Palpite p, OddItem o) {
        long id = o.idOdd();
        if (id != 0 && p.idOdd == id) return true;
        return sameMarket(p, o) && p.odd.equals(o.odd);
    }

    /** Mesmo mercado (grupo de aposta), independente da linha específica. */
    private static boolean sameMarket(Palpite p, OddItem o) {
        String a = p.groupOpp == null ? "" : p.groupOpp.trim();
        String b = o.groupOpp == null ? "" : o.groupOpp.trim();
        return !a.isEmpty() && a.equalsIgnoreCase(b);
    }

    private void notifyChanged() {
        for (Listener l : listeners) l.onChanged();
    }
}
