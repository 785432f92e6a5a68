package site.torvavio.app.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

import site.torvavio.app.BetSlip;

/** "Vencedores com pagamento antecipado" do bilhete. */
public final class PagamentoAntecipado {

    /** Aviso fixo exibido quando o lance foi ganho pelo pagamento antecipado. */
    public static final String AVISO_GANHOU = "Ganhou devido ao pagamento antecipado";

    private PagamentoAntecipado() {}

    /**
     * A Banca liberou o pagamento antecipado. Lemos dos limites do BetSlip.
     */
    public static boolean bancaAtiva() {
        // Any failure reading the limits, such as the BetSlip not being ready, leaves the feature
        // off.
        try { Limites l = BetSlip.get().limites; return l != null && l.paAtiva; }
        catch (Exception e) { return false; }
    }

    /** Gols de vantagem aceitos (padrao: 2, maximo: 3). Controlado pela Banca. */
    public static int gols() {
        // Clamped to 2..3. A paGols of 0 or 1 gives 2, 5 gives 3, and missing limits give 2.
        try { Limites l = BetSlip.get().limites; return l == null || l.paGols < 2 ? 2 : Math.min(l.paGols, 3); }
        catch (Exception e) { return 2; }
    }

    /** Mostra o selo (so se a Banca liberou E a API flagou o jogo). */
    public static boolean mostrarBadge(MatchItem match) {
        return bancaAtiva() && match != null && match.pa;
    }

    /**
     * Decide se o palpite e enviado com pagamento antecipado: vale so para
     * vitoria casa/fora de um jogo elegivel. Empate e outros mercados
     * (gols, BTTS, handicap, escanteios etc.) ficam fora.
     */
    public static boolean enviarNoPalpite(MatchItem match, OddItem odd) {
        if (!mostrarBadge(match) || odd == null) return false;
        // Matching is by identity. Only the OddItem instances held by the match count here; an
        // equal copy falls through to the text checks below. The draw is tested first, so it wins
        // if it is the same instance as casa or fora.
        if (match.empate != null && odd == match.empate) return false;   // Empate -> nao PA
        if (match.casa != null && odd == match.casa) return true;        // Vitoria do Mandante
        if (match.fora != null && odd == match.fora) return true;        // Vitoria do Visitante
        // The market exclusion runs before isCasaFora. A label like "Handicap Casa" is rejected
        // even though it contains "casa".
        if (outroMercado(odd.groupOpp, odd.odd)) return false;           // gols/BTTS/handicap/asian/cartoes/etc.
        if (isCasaFora(odd)) return true;
        // Selecao com o nome de um dos times
        String sel = odd.odd == null ? "" : odd.odd.trim();
        // Last resort: the selection equals a team name, ignoring case.
        return !sel.isEmpty() && (sel.equalsIgnoreCase(match.home) || sel.equalsIgnoreCase(match.away));
    }

    public static boolean isCasaFora(OddItem odd) {
        if (odd == null) return false;
        return isCasaFora(odd.odd, odd.groupOpp);
    }

    /** Mesmo contrato pra uma selecao persistida do Palpite. */
    public static boolean isCasaFora(Palpite p) {
        if (p == null) return false;
        return isCasaFora(p.odd, p.groupOpp);
    }

    /** A odd e vencedor casa/fora: nunca empate; rotulo com casa/home/fora/away
     *  ou selecao "1"/"2". */
    public static boolean isCasaFora(String oddNome, String groupOpp) {
        // Selection and group are joined, so a keyword in either one counts. The draw tests run
        // first: "Casa ou Empate" is false. The "x" tests catch a lone X selection.
        String s = ((oddNome == null ? "" : oddNome) + " " + (groupOpp == null ? "" : groupOpp))
            .trim().toLowerCase(Locale.ROOT);
        if (s.contains("empate") || s.contains("emp.") || s.contains("draw") || s.equals("x")
            || s.endsWith(" x") || s.startsWith("x ")) return false;
        if (s.contains("casa") || s.contains("home") || s.contains("fora") || s.contains("away")) return true;
        String sel = oddNome == null ? "" : oddNome.trim().toLowerCase(Locale.ROOT);
        // "1"/"2" are checked on the selection alone. The default group "Vencedor do Encontro"
        // contains none of the words above, so plain 1/X/2 odds depend on this line.
        return sel.equals("1") || sel.equals("2");
    }

    /** Qualquer outro mercado do jogo (gols/BTTS/handicap/asianas/escanteios/
     * cartoes/total/intervalo...). Nenhum deles entra no pagamento antecipado. */
    public static boolean outroMercado(String groupOpp, String opp) {
        String g = ((groupOpp == null ? "" : groupOpp) + " " + (opp == null ? "" : opp)).toLowerCase(Locale.ROOT);
        // Plain substring matching: any label containing one of these fragments, e.g. "Primeiro a
        // marcar", is treated as another market.
        return g.contains("over") || g.contains("under") || g.contains("mais de") || g.contains("menos de")
            || g.contains("handicap") || g.contains("asian") || g.contains("ambas") || g.contains("btts")
            || g.contains("escante") || g.contains("cart") || g.contains("total")
            || g.contains("ímpar") || g.contains("impar") || g.contains("dupla chance")
            || g.contains("exato") || g.contains("primeiro") || g.contains("intervalo");
    }

    // --- Leitura DEFENSIVA da flag de pagamento antecipado ---
    //
    // O tipo da flag varia no JSON; esta leitura NUNCA lanca:
    // aceita booleano, numero (0=false/qualquer outro=true) e string de texto
    // (sim/s/yes/1/true).
    public static boolean flagTrue(JsonObject o, String... keys) {
        if (o == null) return false;
        for (String k : keys) {
            // The first key present with a non-null value decides. Later keys are not consulted
            // even when it reads false.
            if (o.has(k) && !o.get(k).isJsonNull()) return readFlag(o.get(k));
        }
        return false;
    }

    public static boolean readFlag(JsonElement el) {
        if (el == null || el.isJsonNull()) return false;
        try {
            if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isBoolean())
                return el.getAsBoolean();
            if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isNumber())
                return el.getAsDouble() != 0d;
            // Arrays and objects throw here and land in the catch below.
            String s = el.getAsString().trim().toLowerCase(Locale.ROOT);
            return s.equals("sim") || s.equals("s") || s.equals("yes") || s.equals("1") || s.equals("true");
        } catch (Exception e) {
            return false;   // tipo inesperado (array/objeto): desliga a flag, nunca quebra o parse
        }
    }


    /** {@code "5/4"} -> {@code "Vantagem 5/4"}; sem "/" acrescenta os gols da
     *  Banca; se o texto ja diz {@code "Vantagem"} devolve intacto; vazio -> "". */
    public static String textoVantagem(String bruto) {
        if (bruto == null) return "";
        String v = bruto.trim();
        if (v.isEmpty()) return "";
        String low = v.toLowerCase(Locale.ROOT);
        if (low.startsWith("vantagem")) return v;
        // Without "/", e.g. "5" with the limit at 2, the result is "Vantagem 5/2".
        if (!v.contains("/")) return "Vantagem " + v + "/" + gols();
        return "Vantagem " + v;
    }

    /** Status visivel da linha: "Ganhou (PA)" quando ganhou pelo pagamento
     *  antecipado. Status que ja menciona "(PA)" nao muda. Nao ganho passa intacto. */
    public static String statusExibicao(String status, boolean ganhouPorPa) {
        String s = status == null ? "" : status.trim();
        // "ganh" matches "Ganhou" or "ganho". The "(PA)" check ignores case through toUpperCase.
        if (ganhouPorPa && s.toLowerCase(Locale.ROOT).contains("ganh")
            && !s.toUpperCase(Locale.ROOT).contains("(PA)")) return "Ganhou (PA)";
        return s;
    }

    /** True quando o status da linha indica GANHOU. Perdas/canceladas ficam de fora. */
    public static boolean statusGanhou(String status) {
        if (status == null) return false;
        String s = status.trim().toLowerCase(Locale.ROOT);
        // Loss and cancel words are checked first, so a status containing both "ganh" and "cancel"
        // is not a win.
        if (s.contains("perd") || s.contains("cancel") || s.contains("lost")) return false;
        return s.contains("ganh") || s.contains("won");
    }

    /** Selecao PA na linha do comprovante: a flag pode vir na raiz da linha
     *  ou no palpite. */
    public static boolean temFlagPa(Comprovante.Linha linha) {
        return linha != null
            && (linha.pa || linha.palpite != null && linha.palpite.pagamentoAntecipado);
    }

    /** Aviso da linha: ganho marcado como PA, ou selecao PA com status ganho. */
    public static boolean mostraAvisoGanho(Comprovante.Linha linha) {
        if (linha == null) return false;
        // A line marked ganhouPorPa shows the notice whatever its status says.
        if (linha.ganhouPorPa) return true;
        return temFlagPa(linha) && statusGanhou(linha.status);
    }

    /** Aviso do bilhete: marcado como PA ou alguma linha exibida com aviso. */
    public static boolean mostraAvisoGanho(Comprovante c) {
        if (c == null) return false;
        if (c.ganhouPorPa) return true;
        // Only the lines returned by linhasExibicao are checked.
        for (Comprovante.Linha l : c.linhasExibicao()) {
            if (mostraAvisoGanho(l)) return true;
        }
        return false;
    }
}
