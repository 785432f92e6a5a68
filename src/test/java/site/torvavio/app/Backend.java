package site.torvavio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import site.torvavio.app.model.Esporte;
import site.torvavio.app.model.Limites;
import site.torvavio.app.ui.CampeonatosActivity;
import site.torvavio.app.ui.LoginActivity;
import site.torvavio.stub.StandInServer;

/** Test helper: the stand-in backend on loopback, the app pointed at it, and waits for the app's threads. */
public final class Backend {

    private static StandInServer server;

    private Backend() {}

    /** One stand-in per class loader; set before the app's ApiConfig is first read. */
    public static StandInServer start() throws Exception {
        if (server == null) {
            server = new StandInServer(Path.of("stubs/seed.json"));
            System.setProperty("torvavio.api.url", server.start());
        }
        BetSlip.get().clear();
        Esporte.setAtivo(Esporte.FUTEBOL);
        BetSlip.get().limites = new Limites();
        return server;
    }

    /**
     * Runs the main looper, its clock moving with real time, until the condition holds; the app's
     * executors and OkHttp run on real threads.
     */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Logs in through the login screen as a user does; returns that screen once it opened the next one or shows an error. */
    public static LoginActivity login(String site, String user, String pass) {
        // Another user logs in on a logged-out app.
        App.get().api.session().clear();
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity a = c.get();
        type(a, R.id.edtSite, site);
        type(a, R.id.edtUser, user);
        type(a, R.id.edtPass, pass);
        ((CompoundButton) a.findViewById(R.id.chkRemember)).setChecked(true);
        a.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null || shown(a, R.id.txtLoginError));
        return a;
    }

    /** Logs in and returns the intent of the home screen it opened. */
    public static Intent loggedIn(String site, String user, String pass) {
        Intent next = shadowOf(login(site, user, pass)).getNextStartedActivity();
        if (next == null) throw new AssertionError("login failed");
        return next;
    }

    /** Logs in and opens the championships home screen once its list is loaded. */
    public static CampeonatosActivity home(String site, String user, String pass) {
        CampeonatosActivity home = open(CampeonatosActivity.class, loggedIn(site, user, pass));
        waitFor(() -> ((RecyclerView) home.findViewById(R.id.recycler)).getAdapter().getItemCount() > 4);
        return home;
    }

    /** Lays a list out tall enough for every row; returns the rows that hold the view id. */
    public static List<View> rows(RecyclerView list, int id) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(id) != null) out.add(list.getChildAt(i));
        }
        return out;
    }

    /** Starts a screen as the app starts it, from the intent another screen started. */
    public static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    public static boolean shown(Activity a, int id) {
        View v = a.findViewById(id);
        return v != null && v.getVisibility() == View.VISIBLE && (!(v instanceof TextView) || ((TextView) v).length() > 0);
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
