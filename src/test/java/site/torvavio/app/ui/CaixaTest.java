/*
 * Checks the cambista's cash-desk screen against totals worked out from server.tickets. One bet is
 * sent with BettingTest.sendBet, then the expected Entradas is the sum over joao's tickets that
 * are not Cancelado, and Total is expected to be 90% of that. linhas reads the summary and report
 * rows into a map from label to value.
 */
package site.torvavio.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static site.torvavio.app.Backend.open;
import static site.torvavio.app.Backend.waitFor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

import site.torvavio.app.App;
import site.torvavio.app.Backend;
import site.torvavio.app.R;
import site.torvavio.app.model.Money;
import site.torvavio.stub.StandInServer;

/** The cambista's cash desk against the tickets sold at the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CaixaTest {

    @Test
    public void summaryAndReportShowWhatTheCambistaSold() throws Exception {
        StandInServer server = Backend.start();
        CampeonatosActivity home = Backend.home("banca1.example", "joao", "senha123");
        BettingTest.sendBet(home);
        double entradas = 0;
        // Sums valor_apostado only for tickets sold by joao that are not Cancelado; for a single
        // bet of 10, Entradas is 10 and Total is 9.
        for (JsonObject t : server.tickets) {
            if ("joao".equals(t.get("vendedor").getAsString()) && !"Cancelado".equals(t.get("status").getAsString())) {
                entradas += t.get("valor_apostado").getAsDouble();
            }
        }
        String esperado = Money.formatBrl(entradas);
        String total = Money.formatBrl(entradas * 0.9);

        NavigationClick.select(home, R.id.nav_caixa);
        CaixaActivity caixa = open(CaixaActivity.class, shadowOf(home).getNextStartedActivity());
        ViewGroup box = caixa.findViewById(R.id.boxCaixaLinhas);
        waitFor(() -> box.getChildCount() > 0);
        assertEquals(esperado, linhas(box).get("Entradas:"));
        assertEquals(total, linhas(box).get("Total:"));
        // The open-entries row stays hidden until swAbertas is switched on, and that choice is
        // saved in the session.
        assertFalse(linhas(box).containsKey("Entradas (Em Aberto):"));

        caixa.findViewById(R.id.swAbertas).performClick();
        assertTrue(linhas(box).containsKey("Entradas (Em Aberto):"));
        assertTrue(App.get().api.session().caixaExibirAbertas());

        ViewGroup relatorio = caixa.findViewById(R.id.boxRelatorioLinhas);
        // The report is filled into a separate box only after btnConsultar.
        caixa.findViewById(R.id.btnConsultar).performClick();
        waitFor(() -> relatorio.getChildCount() > 0);
        assertEquals(esperado, linhas(relatorio).get("Entradas:"));
    }

    /**
     * LinkedHashMap keeps the rows in order; if a label repeats, its last value wins.
     */
    private static Map<String, String> linhas(ViewGroup box) {
        Map<String, String> out = new LinkedHashMap<>();
        for (int i = 0; i < box.getChildCount(); i++) {
            View row = box.getChildAt(i);
            out.put(((TextView) row.findViewById(R.id.txtCaixaLabel)).getText().toString(),
                    ((TextView) row.findViewById(R.id.txtCaixaValor)).getText().toString());
        }
        return out;
    }
}
