package site.torvavio.app.print;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.List;

import site.torvavio.app.App;
import site.torvavio.app.R;
import site.torvavio.app.model.Comprovante;
import site.torvavio.app.model.Esporte;
import site.torvavio.app.model.Money;
import site.torvavio.app.model.PagamentoAntecipado;
import site.torvavio.app.model.Palpite;

/** Comprovante em ESC/POS para impressora térmica de 58 mm (32 colunas). */
public final class EscPosEncoder {

    private static final int COLS = 32;
    private static final byte ESC = 0x1B, GS = 0x1D;

    private EscPosEncoder() {
    }

    public static byte[] encode(Comprovante c) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ESC); out.write('@');
        align(out, 1);
        bold(out, true);
        line(out, c.nomeTopo);
        line(out, c.nomeBanca);
        bold(out, false);
        line(out, c.sloganBanca);
        align(out, 0);
        dash(out);
        par(out, R.string.comp_data, c.data);
        par(out, R.string.comp_aposta, c.tipo);
        par(out, R.string.liberar_cupom, c.cupom);
        par(out, R.string.comp_vendedor, c.vendedor);
        par(out, R.string.comp_cliente, c.cliente);
        for (List<Comprovante.Linha> grupo : c.gruposExibicao()) {
            dash(out);
            Palpite first = grupo.get(0).palpite;
            String sport = first.sport != null && !first.sport.isEmpty() ? first.sport : Esporte.LABEL_FUTEBOL;
            line(out, sport + " - " + first.league);
            line(out, Money.ticketWhen(first.date));
            bold(out, true);
            line(out, first.home + " x " + first.away);
            bold(out, false);
            for (Comprovante.Linha linha : grupo) {
                par(out, linha.palpite.linhaMercado(), Money.formatOdd(linha.palpite.cotacao));
                line(out, PagamentoAntecipado.statusExibicao(linha.status,
                        PagamentoAntecipado.mostraAvisoGanho(linha)));
            }
        }
        dash(out);
        par(out, R.string.comp_qtd_jogos, String.valueOf(c.quantidadeJogos));
        par(out, R.string.comp_acertos, String.valueOf(c.acertos));
        par(out, R.string.comp_cotacao, Money.formatOdd(c.cotacao));
        bold(out, true);
        par(out, R.string.comp_total, Money.formatBrl(c.totalApostado));
        par(out, R.string.comp_retorno, Money.formatBrl(c.retornoPossivel));
        bold(out, false);
        if (c.mostraCambistaPaga()) par(out, R.string.comp_cambista_paga, Money.formatBrl(c.retornoCambista));
        if (c.validacao != null && !c.validacao.trim().isEmpty()) {
            dash(out);
            line(out, App.get().getString(R.string.comp_validacao) + ": " + c.validacao.trim());
        }
        dash(out);
        align(out, 1);
        line(out, App.get().getString(R.string.print_regras_linha));
        align(out, 0);
        // Feeds past the cutter, then a partial cut.
        out.write(ESC); out.write('d'); out.write(4);
        out.write(GS); out.write('V'); out.write(1);
        return out.toByteArray();
    }

    private static void par(ByteArrayOutputStream out, int label, String valor) {
        par(out, App.get().getString(label), valor);
    }

    /** Label on the left and value on the right; the value goes to its own line when both don't fit. */
    private static void par(ByteArrayOutputStream out, String label, String valor) {
        String l = fold(label), v = fold(valor);
        if (l.length() + v.length() + 1 > COLS) {
            text(out, l + "\n");
            l = "";
        }
        StringBuilder b = new StringBuilder(l);
        while (b.length() + v.length() < COLS) b.append(' ');
        text(out, b.append(v).append('\n').toString());
    }

    private static void line(ByteArrayOutputStream out, String s) {
        String t = fold(s);
        if (!t.isEmpty()) text(out, t + "\n");
    }

    private static void dash(ByteArrayOutputStream out) {
        text(out, "--------------------------------\n");
    }

    private static void align(ByteArrayOutputStream out, int n) {
        out.write(ESC); out.write('a'); out.write(n);
    }

    private static void bold(ByteArrayOutputStream out, boolean on) {
        out.write(ESC); out.write('E'); out.write(on ? 1 : 0);
    }

    private static void text(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        out.write(b, 0, b.length);
    }

    /** Accents folded to plain ASCII, which every printer's code page prints. */
    private static String fold(String s) {
        if (s == null) return "";
        String t = Normalizer.normalize(s.trim().replace('\u00A0', ' '), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
        return t.replaceAll("[^\\x20-\\x7E\\n]", "?");
    }
}
