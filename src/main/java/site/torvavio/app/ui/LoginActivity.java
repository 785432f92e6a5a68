/*
 * Signs a user in to a betting site account, or sends an existing session on to
 * CampeonatosActivity when its stored level is not blocked. entrar checks the input on the UI
 * thread, then runs the whole login on the io thread: POST /login (with one retry on the slug),
 * token and level checks, saving the session, best-effort fetches of /user-logado,
 * /site-identidade and limits, and a second level check. Results come back through the main
 * Handler: either the app moves to the next screen, or the button is re-enabled and mensagem
 * explains the failure. A blocked session found at start is logged out and cleared in the
 * background.
 */
package site.torvavio.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.google.gson.JsonObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import site.torvavio.app.ApiClient;
import site.torvavio.app.ApiException;
import site.torvavio.app.ApiMensagem;
import site.torvavio.app.App;
import site.torvavio.app.BetSlip;
import site.torvavio.app.R;
import site.torvavio.app.SessionStore;
import site.torvavio.app.SiteId;
import site.torvavio.app.model.AcessoApp;
import site.torvavio.app.model.CambistaPaga;
import site.torvavio.app.model.Limites;
import site.torvavio.app.model.NavProfile;

public class LoginActivity extends AppCompatActivity {

    /**
     * Boolean intent extra; when true the form opens already showing the access-denied message.
     * NavHelper.logoutToLogin sets it after a refresh finds a blocked level.
     */
    public static final String EXTRA_ACESSO_NEGADO = "acesso_negado";

    private EditText edtSite;
    private EditText edtUser;
    private EditText edtPass;
    private AppCompatCheckBox chkRemember;
    private Button btnLogin;
    private TextView txtError;

    /**
     * One background thread per screen, so login attempts and the logout in recusarSessaoAtual run
     * one after another; it is stopped in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Background work posts its results through this handler, because views may only be changed on
     * the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A stored session skips the form unless its level is blocked. In that case the form is
        // shown with the denial message and the session is logged out in the background.
        if (App.get().api.session().isLoggedIn()) {
            if (AcessoApp.isBloqueado(App.get().api.session().nivel())) {
                mostrarLogin();
                showError(getString(R.string.acesso_apk_negado));
                recusarSessaoAtual();
                return;
            }
            irCampeonatos();
            return;
        }
        mostrarLogin();
        if (getIntent().getBooleanExtra(EXTRA_ACESSO_NEGADO, false)) {
            showError(getString(R.string.acesso_apk_negado));
        }
    }

    private void mostrarLogin() {
        setContentView(R.layout.activity_login);
        InsetsHelper.forActivity(this);
        InsetsHelper.padScroll(findViewById(R.id.scrollLogin));

        edtSite = findViewById(R.id.edtSite);
        edtUser = findViewById(R.id.edtUser);
        edtPass = findViewById(R.id.edtPass);
        chkRemember = findViewById(R.id.chkRemember);
        btnLogin = findViewById(R.id.btnLogin);
        txtError = findViewById(R.id.txtLoginError);

        // With remember access on, all three fields come from saved values; otherwise only the
        // last used site is restored, and only when it is non-empty.
        final SessionStore session = App.get().api.session();
        if (session.rememberAccess()) {
            chkRemember.setChecked(true);
            edtSite.setText(session.savedSite());
            edtUser.setText(session.savedUser());
            edtPass.setText(session.savedPass());
        } else {
            String last = session.lastSite();
            if (!last.isEmpty()) edtSite.setText(last);
        }

        // Unchecking clears the saved password at once, without waiting for a login; checking the
        // box again saves nothing until a login succeeds.
        chkRemember.setOnCheckedChangeListener((b, isChecked) -> {
            if (!isChecked) session.clearSavedPassword();
        });

        btnLogin.setOnClickListener(v -> entrar());
    }

    /**
     * Best-effort server logout on io. A failing /logout is ignored, and the local session is
     * cleared in every case.
     */
    private void recusarSessaoAtual() {
        io.execute(() -> {
            ApiClient api = App.get().api;
            try {
                if (api.session().isLoggedIn()) api.get("/logout");
            } catch (Exception ignored) {
            }
            api.session().clear();
        });
    }

    private void entrar() {
        final String rawSite = edtSite.getText().toString().trim();
        final String user = edtUser.getText().toString().trim();
        // The password is used exactly as typed, while the site and user are trimmed.
        final String pass = edtPass.getText().toString();
        final boolean remember = chkRemember.isChecked();

        // An empty host is reported before empty credentials. The button stays disabled until the
        // background work succeeds or fails.
        final String host = SiteId.host(rawSite);
        if (host.isEmpty()) {
            showError(getString(R.string.banca_vazia));
            return;
        }
        if (user.isEmpty() || pass.isEmpty()) {
            showError(getString(R.string.preencha_usuario_senha));
            return;
        }
        hideError();
        btnLogin.setEnabled(false);

        final String slug = SiteId.slug(host);

        io.execute(() -> {
            ApiClient api = App.get().api;
            try {
                JsonObject body = new JsonObject();
                body.addProperty("username", user);
                body.addProperty("password", pass);

                String usedSite = host;
                String json;
                try {
                    json = api.postJson("/login", body, host);
                } catch (ApiException first) {
                    // The slug retry happens only on a 401 flagged as invalid credentials, when
                    // the slug is non-empty and differs from the host. For example, a 401 without
                    // that flag, or a 500, is rethrown unchanged. On success the slug becomes
                    // usedSite.
                    boolean soSlug = first.code == 401 && first.invalidCredentials
                            && !slug.isEmpty() && !slug.equals(host);
                    if (!soSlug) throw first;
                    json = api.postJson("/login", body, slug);
                    usedSite = slug;
                }

                String token = ApiClient.extractToken(json);
                // A reply without a token becomes an ApiException with code 200. mensagem matches
                // no code for it, so the text goes through ApiMensagem.de.
                if (token.isEmpty()) {
                    throw new ApiException(200, "Token ausente na resposta de login.");
                }

                JsonObject u = ApiClient.extractUser(json);
                String siteId = ApiClient.extractSiteId(json);
                // The site id from the reply wins; otherwise the site that actually answered, host
                // or slug, is stored.
                if (siteId.isEmpty()) siteId = usedSite;

                String name = ApiClient.firstString(u, "name", "nome");
                String username = ApiClient.firstString(u, "username", "usuario");
                if (username.isEmpty()) username = user;

                String nivel = AcessoApp.nivelDe(u, ApiClient.asObject(json));
                long id = ApiClient.firstLong(u, "id", "user_id");

                // A blocked level is rejected before anything is saved, and the token goes to
                // AcessoApp.encerrarToken instead of the session.
                if (AcessoApp.isBloqueado(nivel)) {
                    AcessoApp.encerrarToken(api, token, username, name, id, nivel, siteId, rawSite);
                    throw new AcessoApp.Bloqueado();
                }

                api.session().saveLogin(token, username, name, id, nivel, siteId, rawSite);

                // Credentials are written only after the token is stored, so a failed login never
                // changes what the form prefills.
                if (remember) api.session().saveAccess(rawSite, user, pass);
                else api.session().clearSavedAccess();

                NavProfile profile = new NavProfile();
                profile.username = username;
                // Stays empty if /user-logado fails, and the later limit loading and level check
                // then work from that empty text.
                String logado = "";
                try {
                    logado = api.get("/user-logado");
                    NavProfile.applyUser(profile, logado);
                    CambistaPaga.absorver(api.session(), logado, null);
                    JsonObject userLogado = ApiClient.extractUser(logado);
                    String nivelLogado = AcessoApp.nivelDe(userLogado, ApiClient.asObject(logado));
                    if (!nivelLogado.isEmpty()) api.session().saveNivel(nivelLogado);
                } catch (ApiException e) {
                    if (e.code == 403 && e.parceiroBloqueado) {
                        try { api.get("/logout"); } catch (Exception ignored) {}
                        api.session().clear();
                        throw e;
                    }
                } catch (Exception ignored) {
                }

                try {
                    String logo = NavProfile.logoFromIdentidade(api.get("/site-identidade"));
                    if (!logo.isEmpty()) profile.logoUrl = logo;
                } catch (Exception ignored) {
                }

                try {
                    BetSlip.get().limites = Limites.carregar(api, logado);
                    CambistaPaga.absorver(api.session(), logado, BetSlip.get().limites);
                } catch (Exception ignored) {
                }

                /* recusa o acesso se o nivel da sessao ou do perfil logado for bloqueado */
                String nivelLogado = AcessoApp.nivelDe(ApiClient.extractUser(logado),
                        ApiClient.asObject(logado));
                // The profile fetch may have replaced the level through saveNivel, so both the
                // stored level and the profile level are checked again after it.
                String nivelSessao = api.session().nivel();
                if (AcessoApp.isBloqueado(nivelSessao) || AcessoApp.isBloqueado(nivelLogado)) {
                    try { api.get("/logout"); } catch (Exception ignored) {}
                    api.session().clear();
                    throw new AcessoApp.Bloqueado();
                }

                // Header data is cached so the drawer can paint before its own refresh finishes.
                api.session().saveHeader(profile.logoUrl, profile.username, profile.saldoSimples, profile.saldoCasadinha);

                main.post(this::irCampeonatos);

            } catch (Exception erro) {
                // Every failure above ends here, including rethrown ApiException and
                // AcessoApp.Bloqueado.
                main.post(() -> {
                    btnLogin.setEnabled(true);
                    showError(mensagem(erro));
                });
            }
        });
    }

    /**
     * Checks run from most to least specific: Bloqueado first, then credentials (any 401 counts,
     * even without the flag), then a 403 partner block, site not found and token creation. Other
     * errors use ApiMensagem.de, and text that starts like JSON is replaced by the generic
     * message.
     */
    private String mensagem(Exception e) {
        if (e instanceof AcessoApp.Bloqueado) {
            return getString(R.string.acesso_apk_negado);
        }
        if (e instanceof ApiException) {
            ApiException a = (ApiException) e;
            if (a.invalidCredentials || a.code == 401) return getString(R.string.login_invalido);
            if (a.code == 403 && a.parceiroBloqueado) return getString(R.string.parceiro_bloqueado);
            if (a.siteNotFound) return getString(R.string.banca_nao_encontrada);
            if (a.couldNotCreateToken) return getString(R.string.erro_criar_token);
        }
        String limpo = ApiMensagem.de(e, getString(R.string.erro_generico));
        if (limpo.startsWith("{") || limpo.startsWith("[")) {
            return getString(R.string.erro_generico);
        }
        return limpo;
    }

    private void showError(String msg) {
        txtError.setText(msg);
        txtError.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        txtError.setVisibility(View.GONE);
    }

    private void irCampeonatos() {
        Intent i = new Intent(this, CampeonatosActivity.class);
        // With CLEAR_TOP and NEW_TASK plus finish, the login screen is not left under the
        // championships screen.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Stops the io thread and interrupts any login still running.
        io.shutdownNow();
        super.onDestroy();
    }
}
