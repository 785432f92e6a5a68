/*
 * Decides whether a user level may open the native app, detects blocked-account responses, reads
 * the level from a login response and ends a session. encerrarToken first saves the given login
 * data into the API client's session, then requests /logout, and clears the local session in a
 * finally block whether or not those steps succeed.
 */
package site.torvavio.app.model;

import com.google.gson.JsonObject;

import java.util.Locale;

import site.torvavio.app.ApiClient;
import site.torvavio.app.ApiMensagem;

/**
 * Regras compartilhadas de acesso ao app nativo (login/validacao).
 */
public final class AcessoApp {

    /**
     * Static-only holder; the private constructor prevents instances.
     */
    private AcessoApp() { }

    /**
     * Checked exception whose message is always the fixed code acesso_apk_negado, so callers can
     * match on that text.
     */
    public static final class Bloqueado extends Exception {
        public Bloqueado() {
            super("acesso_apk_negado");
        }
    }

    /** Supervisor+ nao pode abrir o app. */
    public static boolean isBloqueado(String nivel) {
        if (nivel == null) {
            return false;
        }
        // Root locale keeps lowercasing independent of the device language, and spaces and hyphens
        // become underscores: " Adm-Geral " becomes "adm_geral", which the startsWith("adm_") test
        // below blocks, while "admissao" passes every test and is allowed.
        String n = nivel.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
        // A blank level, like a null one, is never blocked.
        if (n.isEmpty()) {
            return false;
        }
        if (n.contains("supervisor") || n.contains("supervidor") || n.contains("superintendente")) {
            return true;
        }
        if (n.contains("gerente") || n.contains("gerencia")) {
            return true;
        }
        if (n.contains("administrador") || n.contains("admin") || n.equals("adm") || n.startsWith("adm_")) {
            return true;
        }
        if (n.contains("master")) {
            return true;
        }
        // Any level matching none of the terms, including unknown ones, is allowed.
        return false;
    }

    /** Conta bloqueada ou acesso por app bloqueado. */
    public static boolean contaBloqueada(String json) {
        // Passes 0 as the first argument together with the raw response body.
        return ApiMensagem.indicaBloqueio(0, json);
    }

    public static String nivelDe(JsonObject user, JsonObject root) {
        // An empty result from the user object falls back to the same four keys on the root.
        String nivel = ApiClient.firstString(user, "nivel", "level", "role", "tipo");
        if (nivel.isEmpty()) {
            nivel = ApiClient.firstString(root, "nivel", "level", "role", "tipo");
        }
        return nivel;
    }

    /** Chama /logout com o token informado e sempre limpa a sessao local. */
    public static void encerrarToken(
            ApiClient api,
            String token,
            String username,
            String name,
            long id,
            String nivel,
            String siteId,
            String lastSite
    ) {
        // With no client, nothing happens and the session is not cleared.
        if (api == null) {
            return;
        }
        try {
            // Without a token the logout request is skipped and only the session is cleared.
            if (token != null && !token.isEmpty()) {
                api.session().saveLogin(
                        token,
                        username,
                        name,
                        id,
                        nivel,
                        siteId,
                        lastSite
                );
                try {
                    // A failed logout is swallowed so it never propagates from this method.
                    api.get("/logout");
                } catch (Exception ignored) {
                    /* a sessao local e limpa no finally */
                }
            }
        } finally {
            // Also runs if saveLogin throws.
            api.session().clear();
        }
    }
}
