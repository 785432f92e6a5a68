/*
 * Builds the bet request body from stake, possible return, customer, odds and the selection list,
 * and posts it to one of three routes. It reads the shared BetSlip for limits and for live or
 * pre-match content, and reads the session for login state. It returns the raw response text or
 * propagates ApiException.
 */
package site.torvavio.app;

import com.google.gson.JsonObject;

import java.util.List;

import site.torvavio.app.model.CambistaPaga;
import site.torvavio.app.model.Palpite;

/** Monta o corpo de aposta conforme o contrato do backend. */
public final class ApostaSender {
    private ApostaSender() {}

    public static String send(ApiClient api, double valor, double retorno,
                              String cliente, double cotacao, List<Palpite> selections) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("valor_apostado", valor);
        body.addProperty("retorno_possivel", retorno);
        // The payout value is derived by CambistaPaga from the session, the slip limits and the
        // possible return.
        body.addProperty("retorno_cambista",
            CambistaPaga.valorParaEnvio(api.session(), BetSlip.get().limites, retorno));
        body.addProperty("cliente", cliente);
        body.addProperty("total_palpites", selections.size());
        body.addProperty("cotacao", cotacao);
        body.add("palpites", Palpite.toArray(selections));

        String path;
        // Guests always use the pre-bet route. A logged-in slip with only live selections uses the
        // live route, and every other logged-in case uses the site route.
        if (!api.session().isLoggedIn()) path = "/send-pre-aposta";
        else if (BetSlip.get().hasLive() && !BetSlip.get().hasPre()) path = "/send-aposta-live-app";
        else path = "/send-aposta-site";

        return api.postJson(path, body);
    }
}
