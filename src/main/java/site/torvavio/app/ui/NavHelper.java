/*
 * Drives the side navigation drawer. bind wires the menu button, item clicks and a refresh on
 * every drawer open, and first paints the header from values cached in SessionStore. refreshHeader
 * fetches /site-identidade and /user-logado on one static background thread, updates the shared
 * limits and the session cache, then posts the result to applyMenuVisibility and paintHeader on
 * the main thread. A blocked level found during a refresh calls logoutToLogin with the denial
 * flag, so the login screen opens with that message.
 */
package site.torvavio.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.navigation.NavigationView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import site.torvavio.app.ApiClient;
import site.torvavio.app.App;
import site.torvavio.app.BetSlip;
import site.torvavio.app.R;
import site.torvavio.app.SessionStore;
import site.torvavio.app.model.AcessoApp;
import site.torvavio.app.model.BancaTopo;
import site.torvavio.app.model.CambistaPaga;
import site.torvavio.app.model.Limites;
import site.torvavio.app.model.Money;
import site.torvavio.app.model.NavProfile;

/**
 * Drawer lateral do app nativo: cabecalho com logo, banca e login do usuario
 * + saldos (simples / casadinha).
 */
public final class NavHelper {

    /**
     * Static, so one queue serves every activity that calls refreshHeader; repeated drawer
     * openings line up refreshes that run one at a time.
     */
    private static final ExecutorService io = Executors.newSingleThreadExecutor();
    private static final Handler main = new Handler(Looper.getMainLooper());

    private NavHelper() {
    }

    /** Liga o botao do hamburguer ao drawer e busca saldos em segundo plano. */
    public static void bind(Activity activity, DrawerLayout drawer, NavigationView nav) {
        // If a layout has no menu button, the click wiring is skipped.
        View menu = activity.findViewById(R.id.btnMenu);
        if (menu != null) {
            menu.setOnClickListener(v -> drawer.openDrawer(GravityCompat.START));
        }

        /* mostra/oculta itens conforme o nivel do usuario (caixa so p/ cambista) */
        applyMenuVisibility(nav);

        /* mantem a cor original dos icones do menu, sem a tinta padrao do NavigationView */
        nav.setItemIconTintList(null);
        // Paints from the cached session first so the header is filled before any network reply;
        // refreshHeader then replaces those values.
        paintHeader(activity, nav, App.get().api.session());
        refreshHeader(activity, nav);

        // Each opening of the drawer starts another background refresh, so the balances shown stay
        // recent.
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                refreshHeader(activity, nav);
            }
        });

        // Most branches skip starting the screen that is already showing; login and rules always
        // start a new one. Live also checks the mode extra, so the live list still opens from
        // LiveGamesActivity in another mode. Returning true marks the item as handled.
        nav.setNavigationItemSelectedListener(item -> {
            drawer.closeDrawers();
            int id = item.getItemId();
            if (id == R.id.nav_campeonatos) {
                if (!(activity instanceof CampeonatosActivity)) {
                    activity.startActivity(new Intent(activity, CampeonatosActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                }
            } else if (id == R.id.nav_live) {
                if (!(activity instanceof LiveGamesActivity)
                        || !LiveGamesActivity.isLiveMode(activity.getIntent())) {
                    Intent i = new Intent(activity, LiveGamesActivity.class);
                    i.putExtra(LiveGamesActivity.EXTRA_MODE, LiveGamesActivity.MODE_LIVE);
                    activity.startActivity(i);
                }
            } else if (id == R.id.nav_login) {
                activity.startActivity(new Intent(activity, LoginActivity.class));
            } else if (id == R.id.nav_tickets) {
                if (!(activity instanceof TicketsActivity)) {
                    activity.startActivity(new Intent(activity, TicketsActivity.class));
                }
            } else if (id == R.id.nav_caixa) {
                if (!(activity instanceof CaixaActivity)) {
                    activity.startActivity(new Intent(activity, CaixaActivity.class));
                }
            } else if (id == R.id.nav_liberar) {
                if (!(activity instanceof LiberarBilheteActivity)) {
                    activity.startActivity(new Intent(activity, LiberarBilheteActivity.class));
                }
            } else if (id == R.id.nav_alterar_senha) {
                if (!(activity instanceof AlterarSenhaActivity)) {
                    activity.startActivity(new Intent(activity, AlterarSenhaActivity.class));
                }
            } else if (id == R.id.nav_regras) {
                activity.startActivity(new Intent(activity, RegrasActivity.class));
            } else if (id == R.id.nav_logout) {
                logoutToLogin(activity);
            }
            return true;
        });
    }

    /** Esconde Caixa/Liberar Bilhete quando o usuario nao e cambista. */
    private static void applyMenuVisibility(NavigationView nav) {
        // Each item is null-checked so menus without some items still work. Cambista items need
        // both a session and a cambista level from CambistaPaga.isCambista.
        if (nav == null) return;
        Menu m = nav.getMenu();
        boolean logged = App.get().api.session().isLoggedIn();
        boolean cambista = logged && CambistaPaga.isCambista(
                App.get().api.session().nivel());
        if (m.findItem(R.id.nav_login) != null)
            m.findItem(R.id.nav_login).setVisible(!logged);
        if (m.findItem(R.id.nav_logout) != null)
            m.findItem(R.id.nav_logout).setVisible(logged);
        if (m.findItem(R.id.nav_tickets) != null)
            m.findItem(R.id.nav_tickets).setVisible(logged);
        if (m.findItem(R.id.nav_caixa) != null)
            m.findItem(R.id.nav_caixa).setVisible(cambista);
        if (m.findItem(R.id.nav_liberar) != null)
            m.findItem(R.id.nav_liberar).setVisible(cambista);
        if (m.findItem(R.id.nav_alterar_senha) != null)
            m.findItem(R.id.nav_alterar_senha).setVisible(logged);
    }

    /** Busca identidade/saldos em segundo plano e atualiza o cabecalho. */
    public static void refreshHeader(Activity activity, NavigationView nav) {
        // Nothing is fetched for a finishing screen or when there is no session.
        if (activity.isFinishing()) return;
        if (!App.get().api.session().isLoggedIn()) return;
        io.execute(() -> {
            ApiClient api = App.get().api;
            SessionStore s = api.session();
            // Starts from the cached username and logo, so a failed fetch still repaints with
            // known values.
            NavProfile p = new NavProfile();
            p.username = s.username();
            p.logoUrl = s.logoUrl();
            // Identity failures are ignored; the logo and bank name then keep cached or empty
            // values, and the limits stay as they were.
            try {
                String iden = api.get("/site-identidade");
                String logo = NavProfile.logoFromIdentidade(iden);
                if (!logo.isEmpty()) p.logoUrl = logo;
                BetSlip.get().limites.aplicarIdentidade(iden);
                s.saveLimites(BetSlip.get().limites.toJson().toString());
                // Bank name comes from BancaTopo first, then NavProfile; if both are empty,
                // nomeBanca stays unset.
                String nome = BancaTopo.nomeDe(iden);
                if (nome.isEmpty()) nome = NavProfile.nomeFromIdentidade(iden);
                if (!nome.isEmpty()) p.nomeBanca = nome;
            } catch (Exception ignored) {
            }
            try {
                String logado = api.get("/user-logado");
                // A blocked level logs out with the denial flag. The return leaves the whole task,
                // so neither the header save nor the repaint happens.
                if (AcessoApp.isBloqueado(AcessoApp.nivelDe(ApiClient.extractUser(logado), ApiClient.asObject(logado)))) {
                    main.post(() -> logoutToLogin(activity, true));
                    return;
                }
                NavProfile.applyUser(p, logado);
                BetSlip.get().limites.mergeFromUser(logado);
                s.saveLimites(BetSlip.get().limites.toJson().toString());
                CambistaPaga.absorver(s, logado, BetSlip.get().limites);
            } catch (Exception ignored) {
            }
            // Without a name from this refresh, falls back to the bank name cached in the limits.
            if (p.nomeBanca == null || p.nomeBanca.trim().isEmpty()) {
                try {
                    String cached = BetSlip.get().limites.nomeBanca;
                    if (cached != null && !cached.trim().isEmpty())
                        p.nomeBanca = cached.trim();
                } catch (Exception ignored) {
                }
            }
            // Saved before posting, so a later paint from the session alone shows these values.
            s.saveHeader(p.logoUrl, p.username, p.saldoSimples, p.saldoCasadinha);
            main.post(() -> {
                // The screen may have finished while the requests ran, so the check is repeated on
                // the main thread.
                if (activity.isFinishing()) return;
                applyMenuVisibility(nav);
                paintHeader(activity, nav, api.session(), p);
            });
        });
    }

    private static void paintHeader(Activity activity, NavigationView nav, SessionStore s) {
        paintHeader(activity, nav, s, null);
    }

    private static void paintHeader(Activity activity, NavigationView nav, SessionStore s,
                                    NavProfile fresh) {
        // Without a header view there is nothing to paint.
        View header = nav.getHeaderCount() > 0 ? nav.getHeaderView(0) : null;
        if (header == null) return;
        // Cabecalho: logo, banca e login do usuario no topo.
        ImageView logo = header.findViewById(R.id.imgNavLogo);
        TextView banca = header.findViewById(R.id.txtNavBanca);
        TextView user = header.findViewById(R.id.txtNavUser);
        TextView simples = header.findViewById(R.id.txtNavSimples);
        TextView casa = header.findViewById(R.id.txtNavCasadinha);
        View rowSimples = header.findViewById(R.id.rowNavSimples);
        View rowCasa = header.findViewById(R.id.rowNavCasadinha);

        // The bank line is hidden, not left blank, when no name is known.
        String nomeBanca = nomeBancaParaMenu(fresh);
        if (banca != null) {
            if (nomeBanca.isEmpty()) {
                banca.setText("");
                banca.setVisibility(View.GONE);
            } else {
                banca.setText(nomeBanca);
                banca.setVisibility(View.VISIBLE);
            }
        }
        // Fresh values win only when non-empty; otherwise the session cache fills the user name
        // and logo.
        user.setText(fresh != null && fresh.username != null && !fresh.username.isEmpty()
                ? fresh.username : s.username());

        String logoUrl = fresh != null && fresh.logoUrl != null && !fresh.logoUrl.isEmpty()
                ? fresh.logoUrl : s.logoUrl();
        // Glide falls back to the launcher icon on a load error; an empty URL shows the icon
        // directly.
        if (logoUrl != null && !logoUrl.isEmpty()) {
            Glide.with(activity.getApplicationContext())
                    .load(logoUrl)
                    .error(R.mipmap.ic_launcher)
                    .into(logo);
        } else {
            logo.setImageResource(R.mipmap.ic_launcher);
        }

        // Each balance uses the fresh value first, then the session cache when hasSaldos is true,
        // otherwise empty text. For example, a null fresh value and no cached balances give "" and
        // the row is hidden below.
        Double ss = fresh != null ? fresh.saldoSimples : null;
        Double sc = fresh != null ? fresh.saldoCasadinha : null;
        if (ss != null) simples.setText(activity.getString(
                R.string.saldo_simples, Money.formatBrl(ss)));
        else if (s.hasSaldos()) simples.setText(activity.getString(
                R.string.saldo_simples, Money.formatBrl(s.saldoSimples())));
        else simples.setText("");
        if (sc != null) casa.setText(activity.getString(
                R.string.saldo_casadinha, Money.formatBrl(sc)));
        else if (s.hasSaldos()) casa.setText(activity.getString(
                R.string.saldo_casadinha, Money.formatBrl(s.saldoCasadinha())));
        else casa.setText("");
        // Rows with empty text are hidden, so no blank balance line remains.
        if (rowSimples != null) rowSimples.setVisibility(
                simples.getText().length() == 0 ? View.GONE : View.VISIBLE);
        if (rowCasa != null) rowCasa.setVisibility(
                casa.getText().length() == 0 ? View.GONE : View.VISIBLE);
    }

    /** Nome da banca no topo do menu (perfil recente / cache de limites). */
    private static String nomeBancaParaMenu(NavProfile fresh) {
        // Returns the trimmed fresh name, else the trimmed name cached in the limits, else an
        // empty string; an exception while reading the limits also gives an empty string.
        if (fresh != null && fresh.nomeBanca != null && !fresh.nomeBanca.trim().isEmpty())
            return fresh.nomeBanca.trim();
        try {
            Limites lim = BetSlip.get().limites;
            if (lim != null && lim.nomeBanca != null && !lim.nomeBanca.trim().isEmpty())
                return lim.nomeBanca.trim();
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Tenta /logout, limpa a sessão local e volta ao login.
     */
    public static void logoutToLogin(Activity activity) {
        logoutToLogin(activity, false);
    }

    /**
     * Sai da conta local e volta ao login. Com {@code acessoNegado}=true a tela
     * de login abre já com a mensagem de acesso recusado.
     */
    public static void logoutToLogin(Activity activity, boolean acessoNegado) {
        // Runs on a new thread rather than the shared io queue, so a logout does not wait behind
        // queued refreshes.
        ApiClient api = App.get().api;
        new Thread(() -> {
            try {
                // A failing /logout is ignored, and the local session is cleared anyway.
                if (api.session().isLoggedIn()) api.get("/logout");
            } catch (Exception ignored) {
            }
            api.session().clear();
            activity.runOnUiThread(() -> {
                Intent i = new Intent(activity, LoginActivity.class);
                // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to a
                // logged-in screen.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                if (acessoNegado) i.putExtra(LoginActivity.EXTRA_ACESSO_NEGADO, true);
                activity.startActivity(i);
                activity.finish();
            });
        }).start();
    }
}
