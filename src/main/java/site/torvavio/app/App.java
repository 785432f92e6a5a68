/*
 * Creates the shared ApiClient when the process starts and restores saved limits into the bet
 * slip. get() gives static access to that instance.
 */
package site.torvavio.app;

import android.app.Application;

import site.torvavio.app.model.Limites;

/** Singleton simples para a sessão da API. */
public class App extends Application {
    private static App instance;
    public ApiClient api;

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        api = new ApiClient(this);
        String limitesJson = api.session().limitesJson();
        // The slip keeps its current limits when nothing is stored.
        if (limitesJson != null && !limitesJson.isEmpty()) BetSlip.get().limites = Limites.parse(limitesJson);
    }

    /**
     * Returns null until onCreate has run.
     */
    public static App get() { return instance; }
}
