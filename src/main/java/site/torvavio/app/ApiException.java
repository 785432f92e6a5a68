/*
 * Carries an HTTP error status and its body, with the body never null. It also precomputes boolean
 * flags from both, so callers can branch on blocking, bad credentials, token failure or unknown
 * site without parsing the body again. The exception message comes from messageFrom, which uses
 * ApiMensagem.
 */
package site.torvavio.app;

/** API retornou status HTTP de erro. */
public class ApiException extends Exception {
    public final int code;
    public final String body;
    public final boolean parceiroBloqueado;
    public final boolean invalidCredentials;
    public final boolean couldNotCreateToken;
    public final boolean siteNotFound;

    public ApiException(int code, String body) {
        super(messageFrom(code, body));
        this.code = code;
        this.body = body == null ? "" : body;
        String lower = this.body.toLowerCase();
        // A 401 never counts as blocked. ApiMensagem.indicaBloqueio applies the same rule.
        this.parceiroBloqueado = code != 401 && ApiMensagem.indicaBloqueio(code, this.body);
        // Example: any 401 gives true, a 400 whose body contains "invalid_credentials" gives true,
        // and a 403 with the same text gives false.
        this.invalidCredentials = code == 401 || (code != 403 && lower.contains("invalid_credentials"));
        this.couldNotCreateToken = lower.contains("could_not_create_token");
        // Every 404 is flagged as site not found, whatever the body says.
        this.siteNotFound = code == 404
            || lower.contains("site_not_found")
            || lower.contains("unknown_site")
            || lower.contains("site_invalido")
            || lower.contains("banca_nao")
            || lower.contains("banca não");
    }

    /**
     * Raw credential and token error codes become the message as they are. Otherwise the text from
     * ApiMensagem.de is used, and the last resort depends on whether the body was blank.
     */
    private static String messageFrom(int code, String body) {
        if (body != null && body.contains("invalid_credentials")) return "invalid_credentials";
        if (body != null && body.contains("could_not_create_token")) return "could_not_create_token";
        String msg = ApiMensagem.de(code, body);
        if (!msg.isEmpty()) return msg;
        return (body != null && !body.trim().isEmpty()) ? "Não foi possível concluir." : "HTTP " + code;
    }
}
