/*
 * Tests screens that are reached without the usual hand-off: the rules page from the drawer, a
 * user whose level changes at the server after login, and the markets screen opened from the live
 * list. setUp starts the server and logs joao in before each test. The level test puts nivel back
 * in a finally block.
 */
package site.torvavio.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static site.torvavio.app.Backend.open;
import static site.torvavio.app.Backend.rows;
import static site.torvavio.app.Backend.text;
import static site.torvavio.app.Backend.waitFor;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import site.torvavio.app.Backend;
import site.torvavio.app.R;
import site.torvavio.stub.StandInServer;

/** Parts that nothing started or handed on: the rules, the blocked level, live snapshots for the markets. */
@RunWith(RobolectricTestRunner.class)
public class JoinsTest {

    private StandInServer server;
    private CampeonatosActivity home;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        home = Backend.home("banca1.example", "joao", "senha123");
    }

    @Test
    public void rulesFromTheDrawerShowTheBanksHtml() {
        NavigationClick.select(home, R.id.nav_regras);
        RegrasActivity regras = open(RegrasActivity.class, shadowOf(home).getNextStartedActivity());
        WebView web = regras.findViewById(R.id.webRegras);
        // The rules HTML goes in through loadDataWithBaseURL; the test waits until that call has
        // been recorded.
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Regulamento da Banca Um"));
    }

    @Test
    public void aLevelBlockedAtTheServerReturnsToLoginWithTheMessage() {
        JsonObject joao = server.site("banca1").user("joao");
        // Gives joao a level the app refuses; it is put back to cambista in finally.
        joao.addProperty("nivel", "gerente");
        try {
            // A new home screen checks the user again and sends the app back to LoginActivity with
            // acesso_apk_negado.
            CampeonatosActivity screen = open(CampeonatosActivity.class, new Intent(home, CampeonatosActivity.class));
            waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
            Intent login = shadowOf(screen).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
            LoginActivity a = open(LoginActivity.class, login);
            assertEquals(a.getString(R.string.acesso_apk_negado), text(a, R.id.txtLoginError));
        } finally {
            joao.addProperty("nivel", "cambista");
        }
    }

    @Test
    public void marketsOfALiveMatchGetItsStatusAndScore() {
        // With no mode extras the activity shows the live list, whose two rows are awaited below.
        Intent i = new Intent(home, LiveGamesActivity.class);
        // Kept as a controller so the activity can be paused below.
        ActivityController<LiveGamesActivity> live = Robolectric.buildActivity(LiveGamesActivity.class, i).setup();
        RecyclerView list = live.get().findViewById(R.id.recycler);
        waitFor(() -> rows(list, R.id.areaMatch).size() == 2);
        rows(list, R.id.areaMatch).get(0).findViewById(R.id.areaMatch).performClick();
        Intent odds = shadowOf(live.get()).getNextStartedActivity();
        // The markets screen covers the live list, which stops polling.
        live.pause();
        OddsActivity a = open(OddsActivity.class, odds);
        assertEquals(View.VISIBLE, a.findViewById(R.id.txtOddsMeta).getVisibility());
        // The meta line ends with the live score 1:0 taken from the live list.
        assertTrue(text(a, R.id.txtOddsMeta), text(a, R.id.txtOddsMeta).endsWith("1:0"));
    }
}
