/*
 * Robolectric tests that log in, then drive the championships list built by CampeonatosActivity.
 * setUp runs Backend.start() before each test. Each test then logs in through a Backend helper and
 * builds CampeonatosActivity from the Intent that login produced. It polls until the
 * RecyclerView's adapter holds enough rows and reads the row texts with rows(). The tests share
 * the session in App.get().api, so what one step saves (a login, a clear()) decides what the next
 * LoginActivity does. rows() lays the list out first, so the indexes it returns line up with
 * getChildAt positions for clicks.
 */
package site.torvavio.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static site.torvavio.app.Backend.waitFor;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import site.torvavio.app.App;
import site.torvavio.app.Backend;
import site.torvavio.app.R;

/** Logging in and the championships home screen, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        Backend.start();
    }

    @Test
    public void goodLoginSavesTheSessionAndListsCountriesAndLeagues() {
        // The helper hands back an Intent rather than an activity. The asserts below check that it
        // targets CampeonatosActivity and that the shared session now holds a logged-in user whose
        // level is cambista.
        Intent next = Backend.loggedIn("banca1.example", "joao", "senha123");
        assertEquals(CampeonatosActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(App.get().api.session().isLoggedIn());
        assertEquals("cambista", App.get().api.session().nivel());

        // Building the activity with the login's Intent passes on whatever extras it carries.
        // setup() takes the activity through create, start and resume.
        CampeonatosActivity home = Robolectric.buildActivity(CampeonatosActivity.class, next).setup().get();
        RecyclerView list = home.findViewById(R.id.recycler);
        // The list fills asynchronously, so the test polls. The header and three day rows make 4,
        // so more than 4 means at least one country row is bound.
        waitFor(() -> list.getAdapter().getItemCount() > 4);
        List<String> rows = rows(list);
        // "Jogos do Dia", three days, then the countries of the leagues the stand-in serves.
        assertEquals("Jogos do Dia", rows.get(0));
        assertTrue(rows.toString(), rows.contains("Brasil"));
        // Header (1), three days (3) and Brasil (1) make 5, so 6 or more requires at least one
        // further country.
        assertTrue(rows.toString(), rows.size() >= 6);

        // At the next start the saved session skips the form; once logged out, the remembered access refills it.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The new LoginActivity's setup already started the next screen. getNextStartedActivity
        // returns that Intent without the form being filled.
        assertEquals(CampeonatosActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        // clear() must leave the remembered username in place, or the form below comes up with an
        // empty user field.
        App.get().api.session().clear();
        LoginActivity form = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("joao", Backend.text(form, R.id.edtUser));
    }

    @Test
    public void wrongPasswordAndEmptyUserShowTheirMessages() {
        // A wrong password leaves the session logged out and puts the login_invalido text in the
        // error view.
        LoginActivity a = Backend.login("banca1.example", "joao", "errada");
        assertEquals(a.getString(R.string.login_invalido), Backend.text(a, R.id.txtLoginError));
        assertFalse(App.get().api.session().isLoggedIn());

        // An empty username gets a different message, preencha_usuario_senha, so the two failure
        // branches are checked apart.
        a = Backend.login("banca1.example", "", "senha123");
        assertEquals(a.getString(R.string.preencha_usuario_senha), Backend.text(a, R.id.txtLoginError));
    }

    @Test
    public void dayAndLeagueRowsOpenTheGamesScreen() {
        Intent next = Backend.loggedIn("banca1.example", "joao", "senha123");
        CampeonatosActivity home = Robolectric.buildActivity(CampeonatosActivity.class, next).setup().get();
        RecyclerView list = home.findViewById(R.id.recycler);
        waitFor(() -> list.getAdapter().getItemCount() > 4);
        // Called only for its side effect: measuring and laying out the list so that getChildAt(2)
        // is a bound row.
        rows(list);
        // Row 0 is the header and the days start at row 1, so child 2 is the second day and
        // carries EXTRA_DAY 1.
        list.getChildAt(2).performClick();
        Intent day = shadowOf(home).getNextStartedActivity();
        assertEquals(LiveGamesActivity.MODE_DAY, day.getStringExtra(LiveGamesActivity.EXTRA_MODE));
        assertEquals(1, day.getIntExtra(LiveGamesActivity.EXTRA_DAY, -1));

        int brasil = rows(list).indexOf("Brasil");
        list.getChildAt(brasil).performClick();
        // Clicking the country posts an update. Idling the main looper applies it, so the league
        // rows exist before the list is laid out again.
        shadowOf(Looper.getMainLooper()).idle();
        // After Brasil expands, its leagues come right below it, so brasil + 1 is its first
        // league.
        String league = rows(list).get(brasil + 1);
        list.getChildAt(brasil + 1).performClick();
        Intent byLeague = shadowOf(home).getNextStartedActivity();
        assertEquals(LiveGamesActivity.MODE_LEAGUE, byLeague.getStringExtra(LiveGamesActivity.EXTRA_MODE));
        assertEquals(league, byLeague.getStringExtra(LiveGamesActivity.EXTRA_LEAGUE));
        assertEquals("Série A", league);

        // The basketball tab lists the basketball leagues' countries only.
        home.findViewById(R.id.tabBasquete).performClick();
        // Polling until England is gone waits for the basketball reload. Brasil staying means it
        // also has basketball leagues.
        waitFor(() -> !rows(list).contains("Inglaterra"));
        assertTrue(rows(list).contains("Brasil"));
    }

    /**
     * measure(0, 0) (an unspecified spec) and a 1080x5000 layout make the RecyclerView bind
     * children without a window. The large height lets more rows than a phone screen hold become
     * children. A row without txtLabel is read from txtChild. A row with neither throws
     * NullPointerException.
     */
    static List<String> rows(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.txtLabel);
            if (t == null) t = list.getChildAt(i).findViewById(R.id.txtChild);
            out.add(t.getText().toString());
        }
        return out;
    }
}
