/*
 * Keeps session data across app launches in one private SharedPreferences file: the login token
 * and user identity, the header logo and balances, remembered access fields, a limits JSON string,
 * a printer address, a client, a commission percentage and a cash-screen filter. Each writer opens
 * an editor and ends with apply(), so later reads on the same preferences see the value at once
 * while the disk write finishes in the background. Readers fall back to "", 0 or false when a key
 * is absent. isLoggedIn needs both a token and a site id, so saveLogin is the call that makes it
 * true, and clear() ends the session while keeping remembered access, last site, printer, client
 * and the filter.
 */
package site.torvavio.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Armazena o acesso à API do site (token, usuário, logo, saldos) entre aberturas
 * do app.
 */
public final class SessionStore {
    /**
     * These strings are the stored key names, so renaming one leaves values already saved under
     * the old name unreachable.
     */
    private static final String PREF = "pe_session";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER = "username";
    private static final String KEY_NAME = "name";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_SITE_ID = "site_id";   // host
    private static final String KEY_LAST_SITE = "last_site"; // último site digitado (mesmo sem logar)
    private static final String KEY_LOGO = "logo_url";
    private static final String KEY_SALDO_S = "saldo_simples";
    private static final String KEY_SALDO_C = "saldo_casadinha";
    /**
     * Marks that at least one balance was received, so a stored zero can be told apart from a
     * balance that never arrived.
     */
    private static final String KEY_SALDO_OK = "saldo_ok";
    private static final String KEY_REMEMBER = "remember_access";
    private static final String KEY_SAVED_SITE = "saved_site";
    private static final String KEY_SAVED_USER = "saved_user";
    private static final String KEY_SAVED_PASS = "saved_pass";
    private static final String KEY_LIMITES = "limites_json";
    private static final String KEY_PRINTER_MAC = "printer_mac";
    private static final String KEY_CLIENTE = "cliente";
    private static final String KEY_NIVEL = "nivel";
    private static final String KEY_COMISSAO = "comissao_cambista";
    private static final String KEY_CAIXA_ABERTAS = "caixa_exibir_abertas";

    private final SharedPreferences prefs;

    public SessionStore(Context context) {
        // The application context is used so the store never keeps an Activity alive.
        prefs = context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * Null arguments are stored as "", which readers can't tell apart from an absent key because
     * every getter defaults to "". Note that this also overwrites the last typed site.
     */
    public void saveLogin(String token, String username, String name, long userId,
                          String nivel, String siteId, String lastTypedSite) {
        prefs.edit()
                .putString(KEY_TOKEN, token == null ? "" : token)
                .putString(KEY_USER, username == null ? "" : username)
                .putString(KEY_NAME, name == null ? "" : name)
                .putLong(KEY_USER_ID, userId)
                .putString(KEY_NIVEL, nivel == null ? "" : nivel)
                .putString(KEY_SITE_ID, siteId == null ? "" : siteId)
                .putString(KEY_LAST_SITE, lastTypedSite != null ? lastTypedSite : "")
                .apply();
    }

    /**
     * The token isn't null-guarded here. With SharedPreferences, putString with null acts as
     * remove, so token() then reads "" and isLoggedIn turns false.
     */
    public void saveToken(String token, String username) {
        prefs.edit()
                .putString(KEY_TOKEN, token)
                .putString(KEY_USER, username == null ? "" : username)
                .apply();
    }

    /**
     * Only non-null arguments are written, so callers can refresh the logo alone or one balance
     * without touching the others. An empty username is skipped.
     */
    public void saveHeader(String logoUrl, String username,
                           Double saldoSimples, Double saldoCasadinha) {
        SharedPreferences.Editor e = prefs.edit();
        if (logoUrl != null) e.putString(KEY_LOGO, logoUrl);
        if (username != null && !username.isEmpty()) e.putString(KEY_USER, username);
        // Balances are kept as strings because SharedPreferences has no double type, and
        // Double.toString keeps full precision. The ok flag is only ever set here and is reset
        // only by clear().
        if (saldoSimples  != null) { e.putString(KEY_SALDO_S, Double.toString(saldoSimples));  e.putBoolean(KEY_SALDO_OK, true); }
        if (saldoCasadinha != null) { e.putString(KEY_SALDO_C, Double.toString(saldoCasadinha)); e.putBoolean(KEY_SALDO_OK, true); }
        e.apply();
    }

    public String logoUrl() { return prefs.getString(KEY_LOGO, ""); }
    public boolean hasSaldos() { return prefs.getBoolean(KEY_SALDO_OK, false); }
    public double saldoSimples() {
        // An absent key yields "", which makes parseDouble throw. The catch turns that, or any
        // unparsable text, into 0.
        try { return Double.parseDouble(prefs.getString(KEY_SALDO_S, "")); } catch (Exception e) { return 0; }
    }
    public double saldoCasadinha() {
        try { return Double.parseDouble(prefs.getString(KEY_SALDO_C, "")); } catch (Exception e) { return 0; }
    }

    /**
     * Turns remembering on and copies the site into the last typed site as well, so login and the
     * last-site prefill agree.
     */
    public void saveAccess(String site, String username, String password) {
        prefs.edit()
                .putBoolean(KEY_REMEMBER, true)
                .putString(KEY_SAVED_SITE, site == null ? "" : site)
                .putString(KEY_SAVED_USER, username == null ? "" : username)
                .putString(KEY_SAVED_PASS, password == null ? "" : password)
                .putString(KEY_LAST_SITE, site != null ? site : "")
                .apply();
    }

    /**
     * The saved site is kept, so savedSite() still prefills it after access is forgotten.
     */
    public void clearSavedAccess() {
        prefs.edit()
                .putBoolean(KEY_REMEMBER, false)
                .remove(KEY_SAVED_USER)
                .remove(KEY_SAVED_PASS)
                .apply();
    }

    /** Apaga só a senha salva (mantém site e usuário autopreenchidos, &ldquo;Lembrar minha senha&rdquo; desmarcado). */
    public void clearSavedPassword() {
        prefs.edit()
                .putBoolean(KEY_REMEMBER, false)
                .remove(KEY_SAVED_PASS)
                .apply();
    }

    /** Atualiza a senha salva, se o acesso estiver sendo lembrado. */
    public void updateSavedPassword(String newPassword) {
        // Writes only while remembering is on, so after clearSavedPassword or clearSavedAccess a
        // password change isn't stored.
        if (rememberAccess()) {
            prefs.edit().putString(KEY_SAVED_PASS, newPassword == null ? "" : newPassword).apply();
        }
    }
    public boolean rememberAccess() { return prefs.getBoolean(KEY_REMEMBER, false); }
    public String savedSite() {
        String saved = prefs.getString(KEY_SAVED_SITE, "");
        // Falls back to the last typed site. For example, with no saved site and last_site
        // "exemplo.example", it returns "exemplo.example".
        return saved != null && !saved.isEmpty() ? saved : lastSite();
    }
    public String savedUser() { return prefs.getString(KEY_SAVED_USER, ""); }
    public String savedPass() { return prefs.getString(KEY_SAVED_PASS, ""); }

    public void saveLimites(String limitesJson) {
        prefs.edit().putString(KEY_LIMITES, limitesJson == null ? "" : limitesJson).apply();
    }
    public String limitesJson() { return prefs.getString(KEY_LIMITES, ""); }

    public void savePrinterMac(String mac) {
        prefs.edit().putString(KEY_PRINTER_MAC, mac == null ? "" : mac).apply();
    }
    public String printerMac() { return prefs.getString(KEY_PRINTER_MAC, ""); }

    public void saveCliente(String cliente) {
        prefs.edit().putString(KEY_CLIENTE, cliente == null ? "" : cliente).apply();
    }

    public void saveLastSite(String lastTypedSite) {
        prefs.edit().putString(KEY_LAST_SITE, lastTypedSite == null ? "" : lastTypedSite).apply();
    }

    public String token() { return prefs.getString(KEY_TOKEN, ""); }
    public boolean isLoggedIn() {
        String t = token();
        String s = siteId();
        return t != null && !t.isEmpty() && s != null && !s.isEmpty();
    }
    public String username() { return prefs.getString(KEY_USER, ""); }
    public String name() { return prefs.getString(KEY_NAME, ""); }
    public long userId() { return prefs.getLong(KEY_USER_ID, 0); }
    public String nivel() { return prefs.getString(KEY_NIVEL, ""); }
    public void saveNivel(String nivel) {
        // Unlike saveLogin, a null or empty level is ignored here, which keeps the previously
        // stored level.
        if (nivel != null && !nivel.isEmpty()) {
            prefs.edit().putString(KEY_NIVEL, nivel).apply();
        }
    }

    public void saveComissaoPct(double pct) {
        prefs.edit().putString(KEY_COMISSAO, Double.toString(pct)).apply();
    }

    public double comissaoPct() {
        // The "0" default makes an absent key parse cleanly to 0. The catch covers any malformed
        // stored text.
        try { return Double.parseDouble(prefs.getString(KEY_COMISSAO, "0")); } catch (Exception e) { return 0; }
    }
    public String siteId() { return prefs.getString(KEY_SITE_ID, ""); }
    public String lastSite() { return prefs.getString(KEY_LAST_SITE, ""); }
    public String cliente() { return prefs.getString(KEY_CLIENTE, ""); }

    /** Filtro do caixa: true exibe as abertas. Padrão: false. */
    public boolean caixaExibirAbertas() { return prefs.getBoolean(KEY_CAIXA_ABERTAS, false); }

    public void saveCaixaExibirAbertas(boolean abertos) {
        prefs.edit().putBoolean(KEY_CAIXA_ABERTAS, abertos).apply();
    }

    /**
     * Removes only session-bound keys. Remembered access, last site, printer address, client and
     * the cash filter survive logout.
     */
    public void clear() {
        prefs.edit()
                .remove(KEY_TOKEN)
                .remove(KEY_USER)
                .remove(KEY_NAME)
                .remove(KEY_USER_ID)
                .remove(KEY_NIVEL)
                .remove(KEY_SITE_ID)
                .remove(KEY_LOGO)
                .remove(KEY_SALDO_S)
                .remove(KEY_SALDO_C)
                .remove(KEY_SALDO_OK)
                .remove(KEY_LIMITES)
                .remove(KEY_COMISSAO)
                .apply();
    }
}
