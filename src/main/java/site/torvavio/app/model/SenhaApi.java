/*
 * Changes the account password by trying a fixed list of method and path pairs, each with several
 * payload shapes, until one is accepted. alterar runs routes in the outer loop and bodies in the
 * inner loop, sends each through enviar, and sorts each failure into retry or stop.
 * pareceCampoErrado decides which 422 answers merit another payload, and withFieldErrors with
 * firstFieldError brings the first field error forward as the message. mensagemOk reads the
 * response body and may still report a failure. The class keeps no state between calls.
 */
package site.torvavio.app.model;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import site.torvavio.app.ApiClient;
import site.torvavio.app.ApiException;

/**
 * Altera a senha via API, tentando várias rotas e formatos de payload.
 */
public final class SenhaApi {

    private static final String TAG = "AlterarSenha";

    /** Método HTTP + caminho. */
    private static final String[][] ROTAS = {
            {"POST", "/alterar-senha"},
            {"POST", "/change-password"},
            {"POST", "/password"},
            {"PUT", "/user/password"},
            {"POST", "/user/password"},
            {"PUT", "/password"},
            {"PATCH", "/user/password"},
            {"POST", "/update-password"},
            {"POST", "/trocar-senha"},
            {"POST", "/mudar-senha"},
    };

    private SenhaApi() {}

    /** Tenta cada rota com cada formato de payload até uma delas aceitar.
     *  Rotas inexistentes (404/405) levam à próxima; erros de uma rota existente são repassados. */
    public static String alterar(ApiClient api, String senhaAtual, String novaSenha) throws Exception {
        // A null client fails at once. Null passwords are sent as empty strings rather than
        // rejected.
        if (api == null) throw new Exception("Sessão inválida.");
        String atual = senhaAtual == null ? "" : senhaAtual;
        String nova = novaSenha == null ? "" : novaSenha;
        List<JsonObject> bodies = montarBodies(atual, nova);
        Exception ultimo = null;
        // Never reset, so after the first route that answered with anything other than 404 or 405,
        // the check after the inner loop stops the whole search.
        boolean rotaExiste = false;
        for (String[] rota : ROTAS) {
            String metodo = rota[0], path = rota[1];
            for (JsonObject b : bodies) {
                try {
                    Log.i(TAG, metodo + " " + path + " keys=" + b.keySet());
                    String res = enviar(api, metodo, path, b);
                    Log.i(TAG, "OK " + metodo + " " + path + " " + recorte(res));
                    return mensagemOk(res);
                } catch (ApiException e) {
                    Log.w(TAG, "FAIL " + metodo + " " + path + " HTTP " + e.code + " " + recorte(e.body));
                    ultimo = withFieldErrors(e);
                    // 404/405 = este path/método não existe → continua tentando os outros.
                    if (e.code == 404 || e.code == 405) continue;
                    rotaExiste = true; // rota existe, mas recusou esse payload
                    // Authentication and permission failures stop everything, without trying other
                    // payloads.
                    if (e.code == 401 || e.code == 403) throw ultimo;
                    // 422 com cara de campo divergente: tenta as demais variantes de payload.
                    if (e.code == 422 && pareceCampoErrado(e)) continue;
                    throw ultimo; // outro erro: mostra ao usuário
                } catch (Exception e) {
                    Log.w(TAG, "FAIL " + metodo + " " + path + " " + e.getMessage());
                    ultimo = e;
                    rotaExiste = true;
                }
            }
            // Se a rota existe mas rejeitou todos os formatos, não adianta tentar as outras rotas:
            // elas mascarariam a mensagem do backend.
            if (rotaExiste && ultimo != null) throw ultimo;
        }
        // Reached only when no route claimed to exist. Example: all ten routes answer 404, giving
        // the "route not available" message; if the last answer was 405, that error is thrown as
        // it is.
        if (ultimo instanceof ApiException && ((ApiException) ultimo).code == 404) {
            throw new Exception("O servidor ainda não tem a rota de alterar senha.");
        }
        throw ultimo != null ? ultimo : new Exception("Não foi possível alterar a senha.");
    }

    private static String enviar(ApiClient api, String metodo, String path, JsonObject b) throws Exception {
        // Anything other than PUT or PATCH is sent as POST.
        if ("PUT".equals(metodo)) return api.putJson(path, b);
        if ("PATCH".equals(metodo)) return api.patchJson(path, b);
        return api.postJson(path, b);
    }

    /**
     * Six bodies in a fixed order, and the first one accepted wins, so the order decides which
     * field names the server sees first. The password-only body carries no current password.
     */
    private static List<JsonObject> montarBodies(String atual, String nova) {
        List<JsonObject> out = new ArrayList<>();
        JsonObject pt = new JsonObject();
        pt.addProperty("senha_atual", atual);
        pt.addProperty("nova_senha", nova);
        pt.addProperty("nova_senha_confirmation", nova);
        out.add(pt);

        JsonObject en = new JsonObject();
        en.addProperty("current_password", atual);
        en.addProperty("password", nova);
        en.addProperty("password_confirmation", nova);
        out.add(en);

        // variantes de nomes de campo
        JsonObject old = new JsonObject();
        old.addProperty("old_password", atual);
        old.addProperty("password", nova);
        old.addProperty("password_confirmation", nova);
        out.add(old);

        JsonObject soSenha = new JsonObject();
        soSenha.addProperty("password", nova);
        soSenha.addProperty("password_confirmation", nova);
        out.add(soSenha);

        // mistura PT+EN (caso o backend aceite um e ignore o outro)
        JsonObject mix = new JsonObject();
        mix.addProperty("senha_atual", atual);
        mix.addProperty("password", nova);
        mix.addProperty("password_confirmation", nova);
        out.add(mix);

        JsonObject pt2 = new JsonObject();
        pt2.addProperty("senha", nova);
        pt2.addProperty("senha_confirmation", nova);
        pt2.addProperty("senha_atual", atual);
        out.add(pt2);

        return out;
    }

    /** A rota existe, mas o JSON enviado não bate (422): vale tentar outro formato.
     *  Mensagens de senha incorreta não contam como campo errado. */
    private static boolean pareceCampoErrado(ApiException e) {
        // Message and body are lowercased together. Wrong-password phrases are checked first, so
        // they win over the generic markers. Example: "The given data was invalid." contains none
        // of the negative phrases but does contain "given data", so it returns true.
        String msg = ((e.getMessage() == null ? "" : e.getMessage()) + " " + e.body).toLowerCase(Locale.ROOT);
        if (msg.contains("incorret") || msg.contains("inválid") || msg.contains("invalida")
                || msg.contains("não confere") || msg.contains("nao confere") || msg.contains("wrong")
                || msg.contains("mismatch") || msg.contains("atual") && msg.contains("errada")) {
            return false;
        }
        return msg.contains("required") || msg.contains("obrigat") || msg.contains("must be")
                || msg.contains("unknown") || msg.contains("campo")
                || msg.contains("given data") || msg.contains("validation");
    }

    /**
     * Newlines are flattened and the text is capped at 400 characters for the log.
     */
    private static String recorte(String s) {
        if (s == null) return "";
        String t = s.replace('\n', ' ').trim();
        return t.length() > 400 ? t.substring(0, 400) : t;
    }

    /** Troca a mensagem do ApiException pelo primeiro erro de campo
     *  (formato {"errors":{"password_confirmation":["..."]}}), para o usuário
     *  saber qual campo foi recusado pelo backend. */
    private static Exception withFieldErrors(ApiException e) {
        // The replacement is a plain Exception, so later checks on ultimo no longer see the HTTP
        // code.
        String campo = firstFieldError(e.body);
        if (campo.isEmpty()) return e;
        String base = e.getMessage() == null ? "" : e.getMessage().trim();
        if (base.equals(campo) || base.contains(campo)) return e;
        return new Exception(campo);
    }

    /**
     * Uses the first entry of "errors" in iteration order: an array gives its first element, a
     * primitive gives itself, and blank text is skipped. A body without an "errors" object gives
     * "".
     */
    private static String firstFieldError(String body) {
        JsonObject o = ApiClient.asObject(body);
        if (o == null || !o.has("errors") || !o.get("errors").isJsonObject()) return "";
        JsonObject errs = o.getAsJsonObject("errors");
        for (Map.Entry<String, JsonElement> en : errs.entrySet()) {
            JsonElement e = en.getValue();
            if (e != null && e.isJsonArray()) {
                JsonArray arr = e.getAsJsonArray();
                if (arr.size() > 0) {
                    try {
                        String m = arr.get(0).getAsString();
                        if (m != null && !m.trim().isEmpty()) return m.trim();
                    } catch (Exception ignored) {}
                }
            } else if (e != null && e.isJsonPrimitive()) {
                String m = e.getAsString();
                if (m != null && !m.trim().isEmpty()) return m.trim();
            }
        }
        return "";
    }

    private static String mensagemOk(String json) throws Exception {
        String raw = json == null ? "" : json.trim();
        // An empty body or an empty object counts as success, with a default message.
        if (raw.isEmpty()) return "Senha alterada.";
        JsonObject o = ApiClient.asObject(raw);
        if (o.size() == 0) return "Senha alterada.";
        // success set to false turns the body into a failure, using the first message key found or
        // a generic text.
        if (o.has("success") && !o.get("success").isJsonNull()) {
            try {
                if (!LiberarBilheteApi.successTrue(o)) {
                    String em = ApiClient.firstString(o, "message", "msg", "error", "erro", "mensagem");
                    throw new Exception(em.isEmpty() ? "Não foi possível alterar a senha." : em);
                }
            } catch (Exception e) {
                if (e instanceof ApiException) throw e;
                if (e.getMessage() != null && !e.getMessage().contains("getAsBoolean")) throw e;
            }
        }
        String erro = ApiClient.firstString(o, "error", "erro");
        // An "error" or "erro" key in a small object (three keys or fewer) is treated as a failure
        // even after a 2xx answer.
        if (!erro.isEmpty() && o.size() <= 3) throw new Exception(erro);
        // A "sucesso" key is used only as text, after the message keys.
        String msg = ApiClient.firstString(o, "message", "msg", "mensagem", "sucesso");
        return msg.isEmpty() ? "Senha alterada." : msg;
    }
}
