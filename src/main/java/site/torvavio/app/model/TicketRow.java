/*
 * Turns the ticket list returned by the API into TicketRow objects, and maps each ticket's
 * free-form status text to a color and a badge background. parseList passes each object in the
 * array through fromObject, which tries several alternative key names for each field because the
 * same value may arrive under different names. statusColor and statusBadgeBg switch on the same
 * status classification, so a ticket's color and badge always agree.
 */
package site.torvavio.app.model;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import site.torvavio.app.ApiClient;
import site.torvavio.app.R;

/** Linha de bilhete na lista de comprovantes. */
public final class TicketRow {
    /**
     * Internal status classes; OPEN is also the fallback for null or unrecognized text.
     */
    private enum StatusKind { WON, LOST, CANCELED, OPEN }

    public long id;
    public String cupom = "";
    public String status = "";
    public String tipo = "";
    public String cliente = "";
    public String vendedor = "";
    public String data = "";
    public double valor;
    public double retorno;
    public double cotacao;
    /**
     * The full source object serialized back to JSON, kept alongside the mapped fields.
     */
    public String rawJson = "";

    public static List<TicketRow> parseList(@Nullable String json) {
        List<TicketRow> out = new ArrayList<>();
        JsonArray arr = ApiClient.asArray(json);
        for (JsonElement el : arr) {
            if (!el.isJsonObject()) continue;
            TicketRow t = fromObject(el.getAsJsonObject());
            // Objects with neither an id nor a coupon code are dropped, so an entry with id 0 and
            // an empty cupom never reaches the list.
            if (t.id != 0 || !t.cupom.isEmpty()) out.add(t);
        }
        return out;
    }

    @NonNull
    public static TicketRow fromObject(@NonNull JsonObject o) {
        TicketRow t = new TicketRow();
        t.rawJson = o.toString();
        // Each field lists alternative key names, in order, for the same value.
        t.id = ApiClient.firstLong(o, "id", "aposta_id", "bilhete_id");
        t.cupom = ApiClient.firstString(o, "cupom", "codigo", "codigo_cupom", "code");
        t.status = ApiClient.firstString(o, "status", "situacao", "estado");
        t.tipo = ApiClient.firstString(o, "tipo", "tipo_aposta");
        t.cliente = ApiClient.firstString(o, "cliente", "apostador", "nome_cliente");
        t.vendedor = ApiClient.firstString(o, "vendedor", "cambista");
        t.data = formatData(ApiClient.firstString(o, "created_at", "createdAt", "data", "data_aposta"));
        t.valor = ApiClient.firstDouble(o, "valor_apostado", "valor", "total_apostado", "totalApostado");
        t.retorno = ApiClient.firstDouble(o, "retorno_possivel", "retornoPossivel", "premio", "retorno");
        t.cotacao = ApiClient.firstDouble(o, "cotacao", "cotacao_total");
        return t;
    }

    @ColorRes
    public static int statusColor(@Nullable String status) {
        switch (statusKind(status)) {
            case WON: return R.color.ticket_won;
            case LOST: return R.color.ticket_lost;
            case CANCELED: return R.color.ticket_canceled;
            default: return R.color.ticket_open;
        }
    }

    @DrawableRes
    public static int statusBadgeBg(@Nullable String status) {
        switch (statusKind(status)) {
            case WON: return R.drawable.bg_status_ganhou;
            case LOST: return R.drawable.bg_status_perdeu;
            case CANCELED: return R.drawable.bg_status_cancelado;
            default: return R.drawable.bg_status_aberto;
        }
    }

    private static StatusKind statusKind(@Nullable String status) {
        if (status == null) return StatusKind.OPEN;
        String s = status.trim().toLowerCase(Locale.ROOT);
        // Loss terms are tested before win terms, so text containing both resolves to LOST. The &&
        // binds tighter than ||, so "lose" counts only when "close" is absent: "closed" contains
        // "lose" yet falls through to OPEN, while "perdeu" hits "perd" and "Ganhou" becomes WON.
        if (s.contains("perd") || s.contains("perdeu") || s.contains("perdedor")
                || s.contains("lost") || s.contains("lose") && !s.contains("close") || s.contains("loss")
                || s.contains("loser")) return StatusKind.LOST;
        if (s.contains("ganh") || s.contains("won")) return StatusKind.WON;
        if (s.contains("cancel")) return StatusKind.CANCELED;
        return StatusKind.OPEN;
    }

    private static String formatData(String raw) {
        if (raw == null || raw.isEmpty()) return "";
        // Keeps the raw text when Money.slipDate returns empty, so a date in an unrecognized
        // format is still shown rather than blanked.
        String slip = Money.slipDate(raw);
        return slip.isEmpty() ? raw : slip;
    }
}
