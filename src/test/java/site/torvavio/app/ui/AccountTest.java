/*
 * Tests the account screens under Robolectric against a StandInServer that Backend.start() starts
 * before each test. Each test logs in with Backend.home, using a bank host, a user and a password,
 * and moves through the drawer with NavigationClick.select. It then opens the activity that was
 * started with open(...). Assertions read the screen through text, shown and rows, and also read
 * the server's JSON, such as server.tickets and per-user fields, so a test sees what the app
 * actually sent. Asynchronous work is awaited by polling a condition with waitFor. One test
 * changes the bank limits and a match kickoff and puts them back in a finally block.
 */
package site.torvavio.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static site.torvavio.app.Backend.open;
import static site.torvavio.app.Backend.rows;
import static site.torvavio.app.Backend.shown;
import static site.torvavio.app.Backend.text;
import static site.torvavio.app.Backend.waitFor;

import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

import site.torvavio.app.ApiConfig;
import site.torvavio.app.App;
import site.torvavio.app.Backend;
import site.torvavio.app.R;
import site.torvavio.app.model.Money;
import site.torvavio.stub.StandInServer;

/** My tickets, releasing a pre-bet, changing the password, the drawer and logging out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Reassigned before every test; tests read its tickets list and its site and user JSON objects
     * directly.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // Tests below expect server.tickets to grow by one entry for each bet sent.
        server = Backend.start();
    }

    @Test
    public void myTicketsListFilterByCouponAndOpenTheReceipt() {
        CampeonatosActivity home = Backend.home("banca1.example", "joao", "senha123");
        // sendBet returns the receipt screen, and its txtCupom holds the coupon the server gave
        // the ticket; the same coupon is looked for in the list below.
        String cupom = text(BettingTest.sendBet(home), R.id.txtCupom);
        NavigationClick.select(home, R.id.nav_tickets);
        // getNextStartedActivity takes the intent that the drawer click started, so it has to come
        // after NavigationClick.select.
        TicketsActivity tickets = open(TicketsActivity.class, shadowOf(home).getNextStartedActivity());
        RecyclerView list = tickets.findViewById(R.id.recyclerTickets);
        // The list loads asynchronously; rows returns only the bound rows that hold the given id,
        // so a non-empty result means at least one ticket has arrived.
        waitFor(() -> !rows(list, R.id.txtTicketCupom).isEmpty());
        assertEquals(cupom, ((TextView) rows(list, R.id.txtTicketCupom).get(0).findViewById(R.id.txtTicketCupom)).getText().toString());

        // The filter applies at once: the row count is checked straight after typing, with no
        // waitFor.
        Backend.type(tickets, R.id.edtBuscaCupom, cupom);
        assertEquals(1, rows(list, R.id.txtTicketCupom).size());
        // A coupon that no ticket has shows vazio_busca_cupom in txtTicketsEmpty and makes that
        // view visible.
        Backend.type(tickets, R.id.edtBuscaCupom, "NAOEXISTE");
        assertEquals(tickets.getString(R.string.vazio_busca_cupom), text(tickets, R.id.txtTicketsEmpty));
        assertTrue(shown(tickets, R.id.txtTicketsEmpty));

        // The full coupon is typed again so the one matching row can be clicked.
        Backend.type(tickets, R.id.edtBuscaCupom, cupom);
        rows(list, R.id.txtTicketCupom).get(0).performClick();
        // peek leaves the intent in place, so getNextStartedActivity below can still take it.
        waitFor(() -> shadowOf(tickets).peekNextStartedActivity() != null);
        ComprovanteActivity receipt = open(ComprovanteActivity.class, shadowOf(tickets).getNextStartedActivity());
        assertEquals(cupom, text(receipt, R.id.txtCupom));
    }

    /** A guest's bet goes to the stand-in as a pre-bet; returns its coupon. */
    private String preBet() {
        // maria logs in only to reach a home screen; clearing the session afterwards makes the
        // slip send as a guest, which the server records as a pre-bet.
        CampeonatosActivity home = Backend.home("banca1.example", "maria", "senha123");
        App.get().api.session().clear();
        BilheteActivity slip = BettingTest.slipWithTwoPicks(home);
        slip.findViewById(R.id.btnQuick10).performClick();
        Backend.type(slip, R.id.edtApostador, "Convidado");
        slip.findViewById(R.id.btnSalvar).performClick();
        // Taken, not peeked: the next pre-bet then waits for its own receipt.
        waitFor(() -> shadowOf(slip).getNextStartedActivity() != null);
        // The newest ticket is the last one in server.tickets; validado_cambista false means it
        // has not yet been released.
        JsonObject t = server.tickets.get(server.tickets.size() - 1);
        assertFalse(t.get("validado_cambista").getAsBoolean());
        return t.get("cupom").getAsString();
    }

    /**
     * Logs joao in afresh for each lookup, so every call starts from a new home screen.
     */
    private LiberarBilheteActivity liberar(String cupom) {
        return liberar(Backend.home("banca1.example", "joao", "senha123"), cupom);
    }

    /**
     * Takes an existing home screen, so a caller can change the server between the login and the
     * lookup.
     */
    private LiberarBilheteActivity liberar(CampeonatosActivity home, String cupom) {
        NavigationClick.select(home, R.id.nav_liberar);
        LiberarBilheteActivity a = open(LiberarBilheteActivity.class, shadowOf(home).getNextStartedActivity());
        Backend.type(a, R.id.edtCupom, cupom);
        a.findViewById(R.id.btnConsultar).performClick();
        // The lookup ends with either the summary card (coupon found) or the error text (unknown
        // coupon); waiting for either one lets the caller check which it was.
        waitFor(() -> shown(a, R.id.cardResumo) || shown(a, R.id.txtLiberarErro));
        return a;
    }

    @Test
    public void cambistaReleasesAPreBetByItsCoupon() {
        String cupom = preBet();
        // Read before the release: releasing the 10 staked by btnQuick10 must lower joao's
        // saldo_casadinha by 10, for example from 100 to 90, within 0.001.
        double saldo = server.site("banca1").user("joao").get("saldo_casadinha").getAsDouble();
        LiberarBilheteActivity a = liberar(cupom);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnLiberar).getVisibility());
        a.findViewById(R.id.btnLiberar).performClick();
        waitFor(() -> shown(a, R.id.txtLiberarOk));
        JsonObject t = server.tickets.get(server.tickets.size() - 1);
        assertTrue(t.get("validado_cambista").getAsBoolean());
        // The cambista who releases the ticket becomes its vendedor.
        assertEquals("joao", t.get("vendedor").getAsString());
        assertEquals(saldo - 10, server.site("banca1").user("joao").get("saldo_casadinha").getAsDouble(), 0.001);

        // A second login and lookup with a coupon that no ticket has; only the error text is
        // expected.
        LiberarBilheteActivity unknown = liberar("ZZZZ9999");
        assertTrue(shown(unknown, R.id.txtLiberarErro));
    }

    @Test
    public void aCouponTypedAfterTheLookupIsReleasedAloneNotTheLoadedTicket() {
        String consultado = preBet();
        // A second coupon: it is typed after the first coupon was looked up, and no new lookup is
        // made.
        String digitado = preBet();
        LiberarBilheteActivity a = liberar(consultado);
        Backend.type(a, R.id.edtCupom, digitado);
        a.findViewById(R.id.btnLiberar).performClick();
        waitFor(() -> shown(a, R.id.txtLiberarOk));
        // The loaded ticket is not shown as released: only the typed coupon was.
        assertFalse(shown(a, R.id.cardResumo));
        // Of all the tickets, only the two coupons are checked: digitado must be released (true)
        // and consultado must stay unreleased (false).
        for (JsonObject t : server.tickets) {
            String cupom = t.get("cupom").getAsString();
            if (cupom.equals(digitado) || cupom.equals(consultado)) {
                assertEquals(cupom.equals(digitado), t.get("validado_cambista").getAsBoolean());
            }
        }
    }

    @Test
    public void aPreBetWithAStartedMatchIsReleasedWithoutIt() {
        // The limits object is the server's own JSON, so a change here reaches the app on its next
        // fetch.
        JsonObject limites = server.site("banca1").limites();
        // Starts with edits after kickoff not allowed, so the login below loads false.
        limites.addProperty("editar_bilhete_jogo_iniciado", false);
        String cupom = preBet();
        JsonObject flamengo = server.partidas.get(0);
        long kickoff = flamengo.get("kickoff").getAsLong();
        // Moves partidas index 0 one minute into the past so it counts as started; the old kickoff
        // is kept for the finally block.
        flamengo.addProperty("kickoff", System.currentTimeMillis() - 60_000);
        try {
            CampeonatosActivity home = Backend.home("banca1.example", "joao", "senha123");
            // The bank allows it after this login: the release screen reloads the limits.
            limites.addProperty("editar_bilhete_jogo_iniciado", true);
            LiberarBilheteActivity a = liberar(home, cupom);
            // Releasing a ticket that has a started match shows cardEdicao instead of releasing at
            // once; confirming the removal then releases the rest.
            a.findViewById(R.id.btnLiberar).performClick();
            waitFor(() -> shown(a, R.id.cardEdicao));
            a.findViewById(R.id.btnConfirmarRemocao).performClick();
            waitFor(() -> shown(a, R.id.txtLiberarOk));
        } finally {
            // Both values are put back even when a step above throws.
            flamengo.addProperty("kickoff", kickoff);
            limites.addProperty("editar_bilhete_jogo_iniciado", true);
        }
        JsonObject t = server.tickets.get(server.tickets.size() - 1);
        assertTrue(t.get("validado_cambista").getAsBoolean());
        // One of the two picks remains, and it is Santos, so the started match was removed from
        // the ticket.
        assertEquals(1, t.get("total_palpites").getAsInt());
        assertEquals("Santos", t.getAsJsonArray("palpites").get(0).getAsJsonObject().get("home").getAsString());
    }

    @Test
    public void changePasswordChecksThenChangesItAtTheServer() {
        CampeonatosActivity home = Backend.home("banca2.example", "ana", "abc123");
        NavigationClick.select(home, R.id.nav_alterar_senha);
        AlterarSenhaActivity a = open(AlterarSenhaActivity.class, shadowOf(home).getNextStartedActivity());
        Runnable salvar = () -> a.findViewById(R.id.btnSalvarSenha).performClick();

        // The failing cases come first and the valid change comes last, since a successful change
        // would make abc123 wrong for the later steps. A confirm that differs from the new
        // password is refused on the device, so no wait is needed.
        fill(a, "abc123", "nova456", "outra789");
        salvar.run();
        assertEquals(a.getString(R.string.senha_confirma_diferente), text(a, R.id.txtSenhaErro));
        // A new password equal to the current one is also refused on the device.
        fill(a, "abc123", "abc123", "abc123");
        salvar.run();
        assertEquals(a.getString(R.string.senha_igual_atual), text(a, R.id.txtSenhaErro));
        // A wrong current password passes the checks on the device and is refused by the server;
        // the test waits for the progress bar to go and the server's message to appear.
        fill(a, "errada", "nova456", "nova456");
        salvar.run();
        waitFor(() -> !a.findViewById(R.id.progressSenha).isShown() && text(a, R.id.txtSenhaErro).contains("Senha atual incorreta"));

        fill(a, "abc123", "nova456", "nova456");
        salvar.run();
        waitFor(() -> shown(a, R.id.txtSenhaOk));
        // Both the password stored at the server and the password saved in the session must now be
        // the new one.
        assertEquals("nova456", server.site("banca2").user("ana").get("password").getAsString());
        assertEquals("nova456", App.get().api.session().savedPass());
    }

    /**
     * Types the current, new and confirm fields, in that order.
     */
    private static void fill(AlterarSenhaActivity a, String atual, String nova, String confirma) {
        Backend.type(a, R.id.edtSenhaAtual, atual);
        Backend.type(a, R.id.edtSenhaNova, nova);
        Backend.type(a, R.id.edtSenhaConfirma, confirma);
    }

    @Test
    public void drawerFollowsTheLevelShowsTheHeaderAndLogsOut() throws Exception {
        // maria's home screen shows neither nav_caixa nor nav_liberar, while joao's below shows
        // both, so the drawer menu depends on which user is logged in.
        CampeonatosActivity cliente = Backend.home("banca1.example", "maria", "senha123");
        Menu m = ((NavigationView) cliente.findViewById(R.id.nav)).getMenu();
        assertFalse(m.findItem(R.id.nav_caixa).isVisible());
        assertFalse(m.findItem(R.id.nav_liberar).isVisible());

        CampeonatosActivity home = Backend.home("banca1.example", "joao", "senha123");
        NavigationView nav = home.findViewById(R.id.nav);
        ((DrawerLayout) home.findViewById(R.id.drawer)).openDrawer(GravityCompat.START, false);
        View header = nav.getHeaderView(0);
        waitFor(() -> ((TextView) header.findViewById(R.id.txtNavBanca)).getText().toString().equals("Banca Um"));
        // Non-breaking spaces from the currency format become plain spaces on both sides, so the
        // comparison does not depend on which space character each side uses.
        String simples = ((TextView) header.findViewById(R.id.txtNavSimples)).getText().toString().replace('\u00A0', ' ');
        double saldo = server.site("banca1").user("joao").get("saldo_simples").getAsDouble();
        // The expected header is built from the server's saldo_simples with the same
        // Money.formatBrl call and the same string resource.
        assertEquals(home.getString(R.string.saldo_simples, Money.formatBrl(saldo)).replace('\u00A0', ' '), simples);
        assertTrue(nav.getMenu().findItem(R.id.nav_caixa).isVisible());
        assertTrue(nav.getMenu().findItem(R.id.nav_liberar).isVisible());

        // Kept before logout, because logout clears the session.
        String token = App.get().api.session().token();
        NavigationClick.select(home, R.id.nav_logout);
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertFalse(App.get().api.session().isLoggedIn());
        // Calls the API directly with the old token: a 401 shows that logout also ended the
        // session at the server, not only on the device.
        HttpURLConnection c = (HttpURLConnection) new URL(ApiConfig.API_URL + "/user-logado").openConnection();
        c.setRequestProperty("Authorization", "Bearer " + token);
        assertEquals(401, c.getResponseCode());
    }
}
