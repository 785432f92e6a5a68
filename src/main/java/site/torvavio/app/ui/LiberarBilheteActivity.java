/*
 * Screen where a logged-in user whose level passes CambistaPaga.isCambista looks up a ticket by
 * coupon and releases it. consultar fetches a Comprovante on a background thread and posts it back
 * for pintarResumo to draw. liberar sends the release; if the server answers that some games must
 * be removed, mostrarEdicao lists them and the confirm button calls liberar(true) with those ids.
 * atual (the loaded ticket) and edicaoPendente (the pending removal) are shared by these steps,
 * and every view change runs on the main thread.
 */
package site.torvavio.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import site.torvavio.app.App;
import site.torvavio.app.BetSlip;
import site.torvavio.app.R;
import site.torvavio.app.model.CambistaPaga;
import site.torvavio.app.model.Comprovante;
import site.torvavio.app.model.LiberarBilheteApi;
import site.torvavio.app.model.Limites;
import site.torvavio.app.model.Money;
import site.torvavio.app.model.Palpite;

public class LiberarBilheteActivity extends AppCompatActivity {

    private static final String TAG = "LiberarPIN";

    private EditText edtCupom;
    private Button btnConsultar, btnLiberar;
    private AppCompatButton btnConfirmarRemocao;
    private View btnWhatsapp;
    private LinearLayout cardResumo, cardEdicao, boxResumo, boxPalpites, boxEdicaoJogos, boxEdicaoPreview;
    private NestedScrollView scroll;
    private TextView txtCupom, txtPalpitesTitulo, txtErro, txtOk, txtJaLiberado, txtEdicaoMsg;
    private ProgressBar progress;

    /**
     * Single worker thread, so the limits load, lookups and releases run one after another in the
     * order queued, never at the same time.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Background results are posted through this main-looper handler, because views may only be
     * touched on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Ticket from the last successful lookup; null before any lookup, after a failed one, or once
     * the coupon field names a different ticket.
     */
    private Comprovante atual;
    /**
     * Server answer that asked for games to be removed; set by mostrarEdicao and cleared by
     * esconderEdicao, and its idsRemover are what liberar(true) sends.
     */
    private LiberarBilheteApi.Resultado edicaoPendente;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_liberar);
        InsetsHelper.forActivity(this);
        InsetsHelper.padActivity(this);

        // Without a session or the right level the screen closes before any view is wired, and the
        // return keeps the rest of onCreate from running.
        if (!App.get().api.session().isLoggedIn() ||
                !CambistaPaga.isCambista(App.get().api.session().nivel())) { finish(); return; }

        findViewById(R.id.btnLiberarBack).setOnClickListener(v -> finish());
        edtCupom        = findViewById(R.id.edtCupom);
        // Input is forced to upper case and capped at 20 characters, which matches the trim and
        // upper-case normalisation consultar and liberar apply before comparing coupons.
        edtCupom.setFilters(new InputFilter[]{ new InputFilter.AllCaps(), new InputFilter.LengthFilter(20) });
        btnConsultar    = findViewById(R.id.btnConsultar);
        btnLiberar      = findViewById(R.id.btnLiberar);
        btnConfirmarRemocao = findViewById(R.id.btnConfirmarRemocao);
        cardResumo      = findViewById(R.id.cardResumo);
        cardEdicao      = findViewById(R.id.cardEdicao);
        boxResumo       = findViewById(R.id.boxResumoLinhas);
        boxPalpites     = findViewById(R.id.boxPalpites);
        boxEdicaoJogos  = findViewById(R.id.boxEdicaoJogos);
        boxEdicaoPreview = findViewById(R.id.boxEdicaoPreview);
        scroll          = findViewById(R.id.scrollLiberar);
        txtCupom        = findViewById(R.id.txtResumoCupom);
        txtPalpitesTitulo = findViewById(R.id.txtPalpitesTitulo);
        txtJaLiberado   = findViewById(R.id.txtJaLiberado);
        btnWhatsapp     = findViewById(R.id.btnWhatsappLiberar);
        txtErro         = findViewById(R.id.txtLiberarErro);
        txtOk           = findViewById(R.id.txtLiberarOk);
        txtEdicaoMsg    = findViewById(R.id.txtEdicaoMsg);
        progress        = findViewById(R.id.progressLiberar);

        // The keyboard's Go or Done action starts a lookup and consumes the event; any other
        // action returns false so default handling still runs.
        edtCupom.setOnEditorActionListener((v, actionId, e) -> {
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE) {
                consultar();
                return true;
            }
            return false;
        });

        btnConsultar.setOnClickListener(v -> consultar());
        btnLiberar.setClickable(true);
        btnLiberar.setFocusable(true);
        btnLiberar.setOnClickListener(v -> {
            Log.i(TAG, "click LIBERAR");
            liberar(false);
        });
        btnConfirmarRemocao.setOnClickListener(v -> {
            Log.i(TAG, "click REMOVER E LIBERAR");
            liberar(true);
        });
        btnWhatsapp.setOnClickListener(v -> WhatsappShare.enviar(this, atual));

        // Betting limits go into the shared BetSlip in the background; being first on the single
        // worker, this finishes before any lookup queued later.
        io.execute(() -> BetSlip.get().limites = Limites.carregar(App.get().api));
    }

    @Override protected void onDestroy() { io.shutdownNow(); super.onDestroy(); }

    /**
     * Normalises the typed coupon, shows progress, fetches the ticket off the main thread, then
     * either shows an error or stores and draws the ticket.
     */
    private void consultar() {
        final String cupom = edtCupom.getText().toString().trim().toUpperCase();
        if (cupom.isEmpty()) { mostrarErro(getString(R.string.liberar_informe_cupom)); return; }
        // Writing the normalised coupon back keeps the field equal to what liberar compares with
        // atual.cupom.
        edtCupom.setText(cupom);
        txtErro.setVisibility(View.GONE);
        txtOk.setVisibility(View.GONE);
        // Drops any pending removal, so ids from a previous ticket can't be sent with the next
        // release.
        esconderEdicao();
        progress.setVisibility(View.VISIBLE);
        // Disabled while the request is in flight so repeated taps can't queue duplicate lookups;
        // the posted callback re-enables it on both outcomes.
        btnConsultar.setEnabled(false);

        io.execute(() -> {
            Comprovante c = null; Exception err = null;
            try { c = LiberarBilheteApi.consultar(App.get().api, cupom); }
            catch (Exception e) { err = e; }
            // Final copies are needed for the lambda passed to main.post.
            final Comprovante fc = c; final Exception fe = err;
            main.post(() -> {
                progress.setVisibility(View.GONE);
                btnConsultar.setEnabled(true);
                if (fe != null) {
                    cardResumo.setVisibility(View.GONE);
                    // After a failed lookup no ticket is kept, so a later release goes by the
                    // typed coupon alone.
                    atual = null;
                    mostrarErro(mensagem(fe)); return;
                }
                atual = fc;
                pintarResumo(fc);
            });
        });
    }

    /**
     * Releases the ticket; comRemocao true also sends the ids the server asked to remove. The
     * server may answer with a removal request instead of a release, which is shown and left for
     * the user to confirm.
     */
    private void liberar(final boolean comRemocao) {
        final String cupomCampo = edtCupom.getText().toString().trim().toUpperCase();
        Log.i(TAG, "liberar() id=" + (atual == null ? 0 : atual.id)
                + " cupom=" + cupomCampo + " remover=" + comRemocao
                + " flag=" + LiberarBilheteApi.flagEditarJogoIniciado());
        // A coupon typed after the lookup names another ticket: the loaded one and its pending
        // removal are dropped, and the release goes by that coupon alone.
        if (atual != null && !cupomCampo.isEmpty() && !cupomCampo.equals(atual.cupom.trim().toUpperCase())) {
            atual = null;
            esconderEdicao();
            pintarResumo(null);
        }

        // A release needs either a loaded ticket or a typed coupon; with an empty field and no
        // lookup, the error is shown and also toasted.
        if (atual == null && cupomCampo.isEmpty()) {
            String msg = "Consulte o cupom antes de liberar.";
            mostrarErro(msg);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        final List<Long> ids;
        if (comRemocao) {
            // Confirming a removal needs a pending answer with at least one id; otherwise nothing
            // is sent.
            if (edicaoPendente == null || edicaoPendente.idsRemover.isEmpty()) {
                String msg = getString(R.string.liberar_editar_sem_ids);
                mostrarErro(msg);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                return;
            }
            ids = edicaoPendente.idsRemover;
        } else {
            ids = null;
        }

        txtErro.setVisibility(View.GONE);
        txtOk.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        // All three buttons stay disabled until the posted callback runs, which re-enables them on
        // error, removal request and success alike.
        btnLiberar.setEnabled(false);
        btnConsultar.setEnabled(false);
        btnConfirmarRemocao.setEnabled(false);

        // Ticket captured at click time; the background task works on this one only
        final Comprovante alvo = atual;
        io.execute(() -> {
            LiberarBilheteApi.Resultado ok = null;
            Exception err = null;
            try {
                if (comRemocao)
                    ok = LiberarBilheteApi.validarRemovendo(App.get().api, alvo, cupomCampo, ids);
                else
                    ok = LiberarBilheteApi.validar(App.get().api, alvo, cupomCampo);

                // Only a loaded ticket is updated locally: the success data is applied and the
                // removed ids are recorded; a coupon-only release changes no local object.
                if (ok.ok && alvo != null) {
                    LiberarBilheteApi.aplicarSucesso(alvo, ok.data);
                    if (ids != null) alvo.palpitesRemovidos.addAll(ids);
                }
            } catch (Exception e) {
                Log.e(TAG, "liberar falhou", e);
                err = e;
            }
            final Exception fe = err; final LiberarBilheteApi.Resultado fr = ok;
            main.post(() -> {
                progress.setVisibility(View.GONE);
                btnConsultar.setEnabled(true);
                btnLiberar.setEnabled(true);
                btnConfirmarRemocao.setEnabled(true);
                if (fe != null) {
                    String m = mensagem(fe);
                    mostrarErro(m);
                    Toast.makeText(this, m, Toast.LENGTH_LONG).show();
                    return;
                }
                // The server wants games removed first: the edit card is shown and nothing is
                // marked released.
                if (fr != null && fr.precisaRemover) {
                    mostrarEdicao(fr);
                    return;
                }
                esconderEdicao();
                if (alvo != null) {
                    // The ticket captured at click time becomes current again so the summary
                    // redraws with its updated status.
                    atual = alvo;
                    pintarResumo(alvo);
                }
                // These run after pintarResumo, so the release button ends hidden and the released
                // label shown whatever podeLiberar returned.
                btnLiberar.setVisibility(View.GONE);
                btnLiberar.setEnabled(false);
                txtJaLiberado.setVisibility(View.VISIBLE);
                // The server's message is preferred; a null or empty one falls back to the generic
                // success text.
                String msgOk = fr != null && fr.message != null && !fr.message.isEmpty()
                        ? fr.message
                        : getString(R.string.liberar_sucesso);
                txtOk.setText(msgOk);
                txtOk.setVisibility(View.VISIBLE);
                Toast.makeText(this, msgOk, Toast.LENGTH_LONG).show();
            });
        });
    }

    /**
     * Stores the removal request, shows its message, lists the games and the values after removal,
     * hides the plain release button and scrolls down to the confirm button.
     */
    private void mostrarEdicao(LiberarBilheteApi.Resultado r) {
        edicaoPendente = r;
        cardEdicao.setVisibility(View.VISIBLE);
        txtEdicaoMsg.setText(r.message);
        if (r.message != null && !r.message.isEmpty()) {
            txtErro.setVisibility(View.GONE);
            Toast.makeText(this, r.message, Toast.LENGTH_LONG).show();
        }

        boxEdicaoJogos.removeAllViews();
        LayoutInflater inf = LayoutInflater.from(this);
        // Each game gets a row: rows flagged destacar get the highlight background and the started
        // badge, the rest a transparent background and the ok badge.
        for (LiberarBilheteApi.JogoPin j : r.jogos) {
            View row = inf.inflate(R.layout.item_liberar_jogo, boxEdicaoJogos, false);
            ((TextView) row.findViewById(R.id.txtJogoTitulo)).setText(j.titulo);
            TextView det = row.findViewById(R.id.txtJogoDetalhe);
            if (j.detalhe != null && !j.detalhe.trim().isEmpty()) det.setText(j.detalhe);
            else det.setVisibility(View.GONE);
            TextView badge = row.findViewById(R.id.txtJogoBadge);
            if (j.destacar) {
                row.setBackgroundResource(R.drawable.bg_jogo_remover);
                badge.setTextColor(ContextCompat.getColor(this, R.color.bilhete_date));
                badge.setText(getString(R.string.liberar_editar_iniciado));
            } else {
                row.setBackgroundColor(0x00000000);
                badge.setTextColor(ContextCompat.getColor(this, R.color.ticket_won));
                badge.setText(getString(R.string.liberar_editar_ok));
            }
            boxEdicaoJogos.addView(row);
        }

        boxEdicaoPreview.removeAllViews();
        // Preview lines appear only for positive values; a zero, such as cotacaoApos 0, is treated
        // as not sent and adds no row.
        if (r.cotacaoApos > 0) {
            addLinha(boxEdicaoPreview, getString(R.string.liberar_preview_cotacao),
                    Money.formatOdd(r.cotacaoApos));
        }
        if (r.retornoApos > 0) {
            addLinha(boxEdicaoPreview, getString(R.string.liberar_preview_retorno),
                    Money.formatBrl(r.retornoApos));
        }
        if (r.totalApos > 0) {
            addLinha(boxEdicaoPreview, getString(R.string.liberar_preview_qtd),
                    String.valueOf(r.totalApos));
        }

        // Hiding the plain release leaves the confirm-removal button as the only way forward.
        btnLiberar.setVisibility(View.GONE);
        // Posted so the scroll happens after the new rows are laid out; scrolling at once would
        // stop short of them.
        if (scroll != null) scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    }

    private void esconderEdicao() {
        edicaoPendente = null;
        if (cardEdicao != null) cardEdicao.setVisibility(View.GONE);
    }

    /**
     * Draws the ticket card, or hides it and the share button when given null. Also decides from
     * podeLiberar whether the release button or the already-released label shows.
     */
    private void pintarResumo(Comprovante c) {
        if (c == null) {
            cardResumo.setVisibility(View.GONE);
            if (btnWhatsapp != null) btnWhatsapp.setVisibility(View.GONE);
            return;
        }
        cardResumo.setVisibility(View.VISIBLE);
        if (btnWhatsapp != null) btnWhatsapp.setVisibility(View.VISIBLE);
        txtCupom.setText(c.cupom.isEmpty() ? "—" : c.cupom.toUpperCase());

        boxResumo.removeAllViews();
        addLinha(boxResumo, "Cliente",  nz(c.cliente));
        addLinha(boxResumo, "Valor",    Money.formatBrl(c.totalApostado));
        addLinha(boxResumo, "Cotação",  Money.formatOdd(c.cotacao));
        addLinha(boxResumo, "Retorno",  Money.formatBrl(c.retornoPossivel));
        addLinha(boxResumo, "Status",   c.statusExibicao());

        boxPalpites.removeAllViews();
        // Lines come grouped by match, and the first line's palpite gives the header. A one-line
        // group shows match, market and odd in one text; larger groups get a match or league
        // header and one bullet per selection, with any line status in parentheses.
        List<List<Comprovante.Linha>> grupos = c.gruposExibicao();
        if (grupos.isEmpty()) {
            txtPalpitesTitulo.setVisibility(View.GONE);
        } else {
            txtPalpitesTitulo.setVisibility(View.VISIBLE);
            for (List<Comprovante.Linha> grupo : grupos) {
                Palpite first = grupo.get(0).palpite;
                String match = (first.home + " x " + first.away).trim();
                // With empty home and away names the string is " x ", trimmed to "x", which is
                // treated as no match.
                if (match.equalsIgnoreCase("x")) match = "";

                if (grupo.size() == 1) {
                    Comprovante.Linha linha = grupo.get(0);
                    Palpite p = linha.palpite;
                    String txt = (match.isEmpty() ? p.linhaMercado() : (match + "\n" + p.linhaMercado()))
                            + "  " + Money.formatOdd(p.cotacao);
                    if (linha.status != null && !linha.status.isEmpty()) txt += "  (" + linha.status + ")";
                    addPalpiteTxt(txt);
                } else {
                    if (!match.isEmpty()) addPalpiteTxt(match); else addPalpiteTxt(first.league);
                    for (Comprovante.Linha linha : grupo) {
                        Palpite p = linha.palpite;
                        String txt = "• " + p.textoSelecao() + "  " + Money.formatOdd(p.cotacao) + "\n  " + p.textoMercado();
                        if (linha.status != null && !linha.status.isEmpty()) txt += "  (" + linha.status + ")";
                        addPalpiteTxt(txt);
                    }
                }
            }
        }

        // When the ticket can't be released, the label shows the ticket's validacao text if not
        // blank, otherwise the default released text.
        boolean pode = c.podeLiberar();
        btnLiberar.setText(R.string.liberar_acao);
        btnLiberar.setClickable(true);
        btnLiberar.setFocusable(true);
        btnLiberar.setEnabled(pode);
        btnLiberar.setVisibility(pode ? View.VISIBLE : View.GONE);
        if (pode) {
            // Raises the button within its parent's drawing order so a sibling view does not cover
            // it.
            btnLiberar.bringToFront();
        }
        if (!pode) {
            String ja = (c.validacao != null && !c.validacao.trim().isEmpty())
                    ? c.validacao.trim()
                    : getString(R.string.liberar_ja_ok);
            txtJaLiberado.setText(ja);
            txtJaLiberado.setVisibility(View.VISIBLE);
        } else {
            txtJaLiberado.setVisibility(View.GONE);
        }
    }

    private void addPalpiteTxt(String texto) {
        TextView tv = new TextView(this);
        tv.setTextColor(ContextCompat.getColor(this, R.color.text_dark));
        tv.setTextSize(13);
        // Text size 13 is in sp by default, while this padding is in raw pixels.
        tv.setPadding(0, 6, 0, 6);
        tv.setText(texto);
        boxPalpites.addView(tv);
    }

    /**
     * Inflates a label/value row without attaching it, then adds it to the given box.
     */
    private void addLinha(LinearLayout box, String label, String valor) {
        View row = LayoutInflater.from(this).inflate(R.layout.item_caixa_row, box, false);
        ((TextView) row.findViewById(R.id.txtCaixaLabel)).setText(label);
        ((TextView) row.findViewById(R.id.txtCaixaValor)).setText(valor);
        box.addView(row);
    }

    /**
     * Null or blank values show as a dash; anything else is shown trimmed.
     */
    private static String nz(String s) {
        return (s == null || s.trim().isEmpty()) ? "—" : s.trim();
    }

    /**
     * The success text is hidden so an error and a success message never show together.
     */
    private void mostrarErro(String msg) {
        txtOk.setVisibility(View.GONE);
        txtErro.setText(msg);
        txtErro.setVisibility(View.VISIBLE);
    }

    /**
     * Turns the exception into display text via LiberarBilheteApi.textoErro, passing the generic
     * error string as the fallback.
     */
    private String mensagem(Exception e) {
        return LiberarBilheteApi.textoErro(e, getString(R.string.liberar_erro));
    }
}
