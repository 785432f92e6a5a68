/*
 * Tests the betting flow under Robolectric: the day and live match lists, a match's markets, the
 * slip held in BetSlip.get(), sending a bet and the receipt. setUp starts the server and logs joao
 * in before each test. The static helpers slipWithTwoPicks, sendBet and day are shared with other
 * test classes so they can reach a slip or a receipt in a few calls. Assertions compare screen
 * text with the server's tickets, partidas and limits JSON, and they read toasts for input that is
 * refused. Tests that change server JSON put it back in a finally block.
 */
package site.torvavio.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static site.torvavio.app.Backend.open;
import static site.torvavio.app.Backend.rows;
import static site.torvavio.app.Backend.text;
import static site.torvavio.app.Backend.waitFor;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import site.torvavio.app.Backend;
import site.torvavio.app.BetSlip;
import site.torvavio.app.R;
import site.torvavio.app.model.Comprovante;
import site.torvavio.app.model.Palpite;
import site.torvavio.stub.StandInServer;

/** Games lists, live, markets, bet slip and send, receipt: as a logged-in cambista at the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BettingTest {

    private StandInServer server;
    /**
     * The home screen that setUp logs in; the helpers start from it.
     */
    private CampeonatosActivity home;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        home = Backend.home("banca1.example", "joao", "senha123");
    }

    /** Two picks from today's list, then Finalizar: the bet slip screen. */
    static BilheteActivity slipWithTwoPicks(CampeonatosActivity home) {
        // Takes the home odd of the first two matches on day 0, so the slip holds two picks from
        // different matches.
        LiveGamesActivity a = day(home, 0);
        matches(a).get(0).findViewById(R.id.btnCasa).performClick();
        matches(a).get(1).findViewById(R.id.btnCasa).performClick();
        a.findViewById(R.id.btnFinalizar).performClick();
        // btnFinalizar starts BilheteActivity directly, so the intent can be taken right after the
        // click.
        return open(BilheteActivity.class, shadowOf(a).getNextStartedActivity());
    }

    /** A bet of 10 sent from the slip; returns the receipt screen it opened. */
    static ComprovanteActivity sendBet(CampeonatosActivity home) {
        BilheteActivity slip = slipWithTwoPicks(home);
        // btnQuick10 sets the stake to 10; other tests check that balances move by exactly that
        // amount.
        slip.findViewById(R.id.btnQuick10).performClick();
        Backend.type(slip, R.id.edtApostador, "Fulano");
        slip.findViewById(R.id.btnSalvar).performClick();
        // peek, not get, so the intent is still there for open below.
        waitFor(() -> shadowOf(slip).peekNextStartedActivity() != null);
        return open(ComprovanteActivity.class, shadowOf(slip).getNextStartedActivity());
    }

    private LiveGamesActivity day(int index) {
        return day(home, index);
    }

    static LiveGamesActivity day(CampeonatosActivity home, int index) {
        // MODE_DAY together with EXTRA_DAY selects one day's list; in these tests day 0 starts
        // with Flamengo.
        Intent i = new Intent(home, LiveGamesActivity.class)
                .putExtra(LiveGamesActivity.EXTRA_MODE, LiveGamesActivity.MODE_DAY)
                .putExtra(LiveGamesActivity.EXTRA_DAY, index);
        LiveGamesActivity a = open(LiveGamesActivity.class, i);
        // Waits until at least one row that holds btnCasa has been bound.
        waitFor(() -> !rows(a.findViewById(R.id.recycler), R.id.btnCasa).isEmpty());
        return a;
    }

    /**
     * Match rows are the bound rows that hold btnCasa; league header rows are left out.
     */
    private static List<View> matches(LiveGamesActivity a) {
        return rows(a.findViewById(R.id.recycler), R.id.btnCasa);
    }

    @Test
    public void dayListTogglesOddsIntoTheSlipWithinTheLimits() {
        LiveGamesActivity a = day(0);
        List<View> m = matches(a);
        // Day 0 has four matches.
        assertEquals(4, m.size());
        assertEquals("Flamengo", ((TextView) m.get(0).findViewById(R.id.txtHome)).getText().toString());
        // Odds are shown with a comma as the decimal separator.
        assertEquals("1,85", ((TextView) m.get(0).findViewById(R.id.txtCasa)).getText().toString());

        // Clicking an odd adds it and clicking it again removes it, so the button toggles; the
        // Finalizar label shows the number of picks.
        m.get(0).findViewById(R.id.btnCasa).performClick();
        assertEquals(1, BetSlip.get().size());
        assertEquals(a.getString(R.string.finalizar_count, 1), text(a, R.id.btnFinalizar));
        matches(a).get(0).findViewById(R.id.btnCasa).performClick();
        assertEquals(0, BetSlip.get().size());

        // quantidade_jogos_max_bilhete is 3 at this bank: the fourth match is refused.
        for (int i = 0; i < 4; i++) matches(a).get(i).findViewById(R.id.btnFora).performClick();
        // Three away picks were accepted, and the fourth raised the toast.
        assertEquals(3, BetSlip.get().size());
        assertEquals("Quantidade de jogos inválida.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSportSwitchDuringALoadShowsTheChosenSportsList() {
        LiveGamesActivity a = day(0);
        // Basketball starts a load; football is chosen again before it ends.
        a.findViewById(R.id.tabBasquete).performClick();
        a.findViewById(R.id.tabFutebol).performClick();
        // Waits at least one second after the switch and until refreshing stops, giving a late
        // basketball reply time to arrive; the list must still show football.
        long t0 = System.currentTimeMillis();
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipe);
        waitFor(() -> System.currentTimeMillis() > t0 + 1000 && !swipe.isRefreshing());
        assertEquals("Flamengo", ((TextView) matches(a).get(0).findViewById(R.id.txtHome)).getText().toString());
    }

    @Test
    public void searchFindsALeagueByName() {
        LiveGamesActivity a = day(0);
        // btnSearch opens an AlertDialog, and findEdit finds its EditText by walking the decor
        // view.
        a.findViewById(R.id.btnSearch).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = findEdit(d.getWindow().getDecorView());
        input.setText("premier");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The lowercase "premier" finds the two matches under Premier League.
        waitFor(() -> matches(a).size() == 2);
        assertEquals("Premier League", ((TextView) rows(a.findViewById(R.id.recycler), R.id.txtLeague).get(0)
                .findViewById(R.id.txtLeague)).getText().toString());
    }

    @Test
    public void liveListShowsStatusMinuteAndScore() {
        // nav_live starts LiveGamesActivity in live mode, which isLiveMode confirms before the
        // activity is opened.
        NavigationClick.select(home, R.id.nav_live);
        Intent i = shadowOf(home).getNextStartedActivity();
        assertTrue(LiveGamesActivity.isLiveMode(i));
        LiveGamesActivity a = open(LiveGamesActivity.class, i);
        waitFor(() -> matches(a).size() == 2);
        View corinthians = matches(a).get(0);
        assertEquals("Corinthians", ((TextView) corinthians.findViewById(R.id.txtHome)).getText().toString());
        assertEquals("1:0", ((TextView) corinthians.findViewById(R.id.txtScore)).getText().toString());
        String meta = ((TextView) corinthians.findViewById(R.id.txtMeta)).getText().toString();
        // The minute depends on the current time, so either 37' or 38' is accepted.
        assertTrue(meta, meta.contains("37'") || meta.contains("38'"));
        assertEquals(View.VISIBLE, corinthians.findViewById(R.id.txtBadgeLive).getVisibility());

        // A home goal at the stand-in: the next poll, 15 s later, shows the score and the goal flash.
        JsonObject jogo = server.partidas.get(6);
        // Checks that index 6 really is Corinthians before changing it, so a different order in
        // partidas fails here.
        assertEquals("Corinthians", jogo.get("home").getAsString());
        jogo.addProperty("placar", "2:0");
        try {
            // Advances the main looper by 15 seconds so the poll scheduled on it runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            waitFor(() -> "2:0".equals(((TextView) matches(a).get(0).findViewById(R.id.txtScore)).getText().toString()));
            assertEquals(View.VISIBLE, matches(a).get(0).findViewById(R.id.txtGolHome).getVisibility());
        } finally {
            // The score is put back even if the checks fail.
            jogo.addProperty("placar", "1:0");
        }
    }

    @Test
    public void slipRemovesAPickAndClears() {
        BilheteActivity slip = slipWithTwoPicks(home);
        RecyclerView picks = slip.findViewById(R.id.recyclerPalpites);
        // Removing the first pick leaves one, and the title shows that count.
        rows(picks, R.id.btnRemove).get(0).findViewById(R.id.btnRemove).performClick();
        assertEquals(1, BetSlip.get().size());
        assertEquals(slip.getString(R.string.bilhete_titulo, 1), text(slip, R.id.txtBilheteTitle));
        // Clearing empties BetSlip and finishes the slip screen.
        slip.findViewById(R.id.btnLimpar).performClick();
        assertEquals(0, BetSlip.get().size());
        assertTrue(slip.isFinishing());
    }

    @Test
    public void marketsOfAMatchAndTheSameMatchMultipleSwitch() {
        LiveGamesActivity a = day(0);
        // areaMatch opens OddsActivity for that match, which shows three market groups; the second
        // is Total de Gols.
        matches(a).get(0).findViewById(R.id.areaMatch).performClick();
        OddsActivity odds = open(OddsActivity.class, shadowOf(a).getNextStartedActivity());
        RecyclerView list = odds.findViewById(R.id.recyclerOdds);
        waitFor(() -> rows(list, R.id.txtGroup).size() == 3);
        List<View> groups = rows(list, R.id.txtGroup);
        assertEquals("Total de Gols", ((TextView) groups.get(1).findViewById(R.id.txtGroup)).getText().toString());

        // multipla_aposta_ativa is on here, with multipla_aposta_max 2.
        assertEquals(View.VISIBLE, odds.findViewById(R.id.boxSgm).getVisibility());
        // swSgm allows several picks from one match; the first odd of each of the three groups is
        // clicked, and the third pick is refused at the maximum of 2.
        odds.findViewById(R.id.swSgm).performClick();
        for (View g : groups) ((ViewGroup) g.findViewById(R.id.boxOdds)).getChildAt(0).performClick();
        assertEquals(2, BetSlip.get().size());
        assertEquals("Máximo de 2 seleções no mesmo jogo (Múltiplas Aposta).", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void slipSendsTheBetAndTheReceiptFollowsCancelsAndShares() {
        BilheteActivity slip = slipWithTwoPicks(home);
        assertEquals(slip.getString(R.string.bilhete_titulo, 2), text(slip, R.id.txtBilheteTitle));

        // valor_mini_aposta is 2 here; the bettor's name is required.
        Backend.type(slip, R.id.edtValor, "1");
        Backend.type(slip, R.id.edtApostador, "Fulano");
        slip.findViewById(R.id.btnSalvar).performClick();
        // A stake of 1 is below the minimum and is refused with a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Valor entre"));
        // A stake of 10 is valid, so an empty bettor name is the next thing refused.
        slip.findViewById(R.id.btnQuick10).performClick();
        Backend.type(slip, R.id.edtApostador, "");
        slip.findViewById(R.id.btnSalvar).performClick();
        assertEquals(slip.getString(R.string.informe_apostador), ShadowToast.getTextOfLatestToast());

        // The balance and the ticket count are recorded first: the send must add exactly one
        // ticket and take 10 from saldo_casadinha.
        double saldo = server.site("banca1").user("joao").get("saldo_casadinha").getAsDouble();
        int before = server.tickets.size();
        Backend.type(slip, R.id.edtApostador, "Fulano");
        slip.findViewById(R.id.btnSalvar).performClick();
        waitFor(() -> shadowOf(slip).peekNextStartedActivity() != null);
        assertEquals(before + 1, server.tickets.size());
        // New tickets are appended, so index before holds the one just sent.
        JsonObject ticket = server.tickets.get(before);
        assertEquals(saldo - 10, server.site("banca1").user("joao").get("saldo_casadinha").getAsDouble(), 0.001);
        // A successful send empties the slip.
        assertEquals(0, BetSlip.get().size());

        ComprovanteActivity receipt = open(ComprovanteActivity.class, shadowOf(slip).getNextStartedActivity());
        assertEquals(ticket.get("cupom").getAsString(), text(receipt, R.id.txtCupom));
        assertEquals("Fulano", text(receipt, R.id.txtCliente));
        assertEquals("R$ 10,00", text(receipt, R.id.txtTotal).replace('\u00A0', ' '));
        // A return of 38,85 on a stake of 10 means a combined odd of 3.885.
        assertEquals("R$ 38,85", text(receipt, R.id.txtRetorno).replace('\u00A0', ' '));
        // The bank name in the receipt header arrives asynchronously, so the test waits for it.
        waitFor(() -> "Banca Um".equals(text(receipt, R.id.txtNomeTopo)));
        assertEquals("Aposte com a gente", text(receipt, R.id.txtBancaNome));
        // boxPalpites holds one child besides the picks, hence the minus 1 for two picks.
        assertEquals(2, ((ViewGroup) receipt.findViewById(R.id.boxPalpites)).getChildCount() - 1);

        // An open ticket is followed: a result set at the stand-in reaches the screen.
        ticket.addProperty("acertos", 1);
        // Polls until the receipt has fetched the ticket again and shows acertos.
        waitFor(() -> "1".equals(text(receipt, R.id.txtAcertos)));

        // Sharing starts a chooser intent; the inner send intent is in EXTRA_INTENT, and its text
        // has to contain the coupon.
        receipt.findViewById(R.id.btnWhatsapp).performClick();
        Intent share = shadowOf(receipt).getNextStartedActivity();
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(ticket.get("cupom").getAsString()));

        // Cancelling asks for confirmation. After the positive button the server ticket becomes
        // Cancelado, the button is hidden and the 10 goes back to saldo_casadinha.
        receipt.findViewById(R.id.btnCancelar).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Cancelado".equals(ticket.get("status").getAsString())
                && receipt.findViewById(R.id.btnCancelar).getVisibility() == View.GONE);
        assertEquals(saldo, server.site("banca1").user("joao").get("saldo_casadinha").getAsDouble(), 0.001);
        assertFalse(text(receipt, R.id.txtTipo).isEmpty());
    }

    @Test
    public void liveBetAtAReducedLiveOddKeepsTheSlipsPriceOnTheReceipt() {
        // cotacao_live 50: a live odd counts half, on the slip and at the bank alike.
        JsonObject limites = server.site("banca1").limites();
        limites.addProperty("cotacao_live", 50);
        try {
            NavigationClick.select(home, R.id.nav_live);
            LiveGamesActivity a = open(LiveGamesActivity.class, shadowOf(home).getNextStartedActivity());
            // Also waits until BetSlip's limits carry 50, so the slip already applies the
            // reduction.
            waitFor(() -> matches(a).size() == 2 && BetSlip.get().limites.cotacaoLive == 50);
            // The list shows the full odd of 2,40; the slip applies 50%: 2.40 × 50 / 100 = 1.20,
            // and 1.20 × 10 = 12.00.
            assertEquals("2,40", ((TextView) matches(a).get(1).findViewById(R.id.txtCasa)).getText().toString());
            matches(a).get(1).findViewById(R.id.btnCasa).performClick();
            a.findViewById(R.id.btnFinalizar).performClick();
            BilheteActivity slip = open(BilheteActivity.class, shadowOf(a).getNextStartedActivity());
            slip.findViewById(R.id.btnQuick10).performClick();
            assertEquals("1,20", text(slip, R.id.txtCotacao));
            assertEquals("12,00", text(slip, R.id.txtRetorno));

            Backend.type(slip, R.id.edtApostador, "Fulano");
            slip.findViewById(R.id.btnSalvar).performClick();
            waitFor(() -> shadowOf(slip).peekNextStartedActivity() != null);
            ComprovanteActivity receipt = open(ComprovanteActivity.class, shadowOf(slip).getNextStartedActivity());
            assertEquals("1,20", text(receipt, R.id.txtCotacaoTotal));
            assertEquals("R$ 12,00", text(receipt, R.id.txtRetorno).replace('\u00A0', ' '));
            // The server's retorno_possivel agrees with the slip's 12.0.
            assertEquals(12.0, server.tickets.get(server.tickets.size() - 1).get("retorno_possivel").getAsDouble(), 0.001);
        } finally {
            // Puts back 100 even if an assertion failed.
            limites.addProperty("cotacao_live", 100);
        }
    }

    /** A reply with success 1, two games at the same odd without logos, a kickoff as a bare time. */
    @Test
    public void theReceiptReadsANumericSuccessAndKeepsEachGamesLogosAndDay() {
        // The sent picks carry logo URLs that the reply lines lack; the two lines differ only in
        // the home team, so the logo at index 1 has to come from the second sent pick.
        List<Palpite> enviados = List.of(pick("{\"partida\":9001,\"home\":\"Flamengo\",\"image_logo_home\":\"https://cdn.example/fla.png\"}"),
                pick("{\"partida\":9002,\"home\":\"Santos\",\"image_logo_home\":\"https://cdn.example/san.png\"}"));
        // success arrives as the number 1, not a boolean, and hasError must still be false.
        Comprovante c = Comprovante.parse("{\"success\":1,\"id\":5,\"cupom\":\"AB12CD34\",\"palpites\":["
                + "{\"home\":\"Flamengo\",\"away\":\"Vasco\",\"odd\":\"Casa\",\"cotacao\":1.85},"
                + "{\"home\":\"Santos\",\"away\":\"Vasco\",\"odd\":\"Casa\",\"cotacao\":1.85}]}",
                enviados, "Fulano", "joao", 10, 3.42, 34.2, false);
        assertFalse(c.error, c.hasError());
        assertEquals(enviados.get(1).logoHome, c.linhas.get(1).palpite.logoHome);
        // A kickoff given as a bare time is joined to the date field as date, a space, then time.
        assertEquals("2026-12-18 21:00", pick("{\"kickoff\":\"21:00\",\"date\":\"2026-12-18\"}").date);
    }

    /**
     * Adds the odd, cotacao and away fields that every test pick shares, then builds the pick with
     * Palpite.fromJson.
     */
    private static Palpite pick(String fields) {
        JsonObject o = JsonParser.parseString(fields).getAsJsonObject();
        o.addProperty("odd", "Casa");
        o.addProperty("cotacao", 1.85);
        o.addProperty("away", "Vasco");
        return Palpite.fromJson(o);
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null when there is
     * none.
     */
    static EditText findEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }
}
