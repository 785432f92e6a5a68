/*
 * Cancels a ticket by id with a GET, and on HTTP 405 repeats the request on the same path as a
 * POST whose JSON body holds the id and, if given, the trimmed cupom. The response body goes
 * through parse, and any exception becomes a failed Resultado whose text comes from ApiMensagem.
 */
package site.torvavio.app.model;

import com.google.gson.JsonObject;

import site.torvavio.app.ApiClient;
import site.torvavio.app.ApiException;
import site.torvavio.app.ApiMensagem;

/** Cancela bilhete: GET /cancela-bilhete/{id}, com POST se a API responder 405. */
public final class CancelaBilheteApi {

    public static final class Resultado {
        public final boolean ok;
        public final String message;

        Resultado(boolean ok, String message) {
            this.ok = ok;
            this.message = message == null ? "" : message;
        }
    }

    private CancelaBilheteApi() {}

    public static Resultado cancelar(ApiClient api, long id, String cupom) {
        // Id 0 fails at once with an empty message and makes no request.
        if (id == 0) return new Resultado(false, "");
        String path = "/cancela-bilhete/" + id;
        try {
            return parse(api.get(path));
        } catch (ApiException e) {
            // Only 405 leads to the POST retry; any other status fails with its own message.
            if (e.code == 405) {
                try {
                    JsonObject body = new JsonObject();
                    body.addProperty("id", id);
                    if (cupom != null && !cupom.trim().isEmpty()) {
                        body.addProperty("cupom", cupom.trim());
                    }
                    return parse(api.postJson(path, body));
                } catch (ApiException post) {
                    return new Resultado(false, msg(post));
                } catch (Exception post) {
                    return new Resultado(false, msg(post));
                }
            }
            return new Resultado(false, msg(e));
        } catch (Exception e) {
            return new Resultado(false, msg(e));
        }
    }

    private static Resultado parse(String json) {
        JsonObject o = ApiClient.asObject(json == null ? "" : json);
        // An empty object, including a null body, counts as a successful cancellation.
        if (o.size() == 0) return new Resultado(true, "");
        if (o.has("success") && !o.get("success").isJsonNull()) {
            try {
                // A false success (false, 0, "false") becomes a failure worded as an HTTP 400
                // message; 1 and "1" read as true, like a JSON true.
                if (!LiberarBilheteApi.successTrue(o)) {
                    return new Resultado(false, ApiMensagem.de(400, json));
                }
            } catch (Exception ignored) {}
        }
        return new Resultado(true,
                ApiMensagem.limpar(ApiClient.firstString(o, "message", "msg", "mensagem")));
    }

    private static String msg(Exception e) {
        return ApiMensagem.de(e, "");
    }
}
