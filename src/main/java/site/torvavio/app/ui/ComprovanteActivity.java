/*
 * Shows a bet receipt rebuilt from a JSON intent extra: it paints the bank's branding, the totals
 * and the bet lines, and offers cancel, WhatsApp share and Bluetooth thermal printing. A
 * single-thread executor runs the network and printer work. Results come back through the
 * main-thread handler, which is the only place UI views and the state flags are changed. While the
 * screen is visible and the receipt says it needs following, a poll loop refreshes the receipt
 * from the server and repaints it. Printing walks through a chain of steps: adapter present,
 * permissions granted, Bluetooth on, then the saved printer or a device picker.
 */
package site.torvavio.app.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import site.torvavio.app.ApiConfig;
import site.torvavio.app.ApiMensagem;
import site.torvavio.app.App;
import site.torvavio.app.BetSlip;
import site.torvavio.app.R;
import site.torvavio.app.model.BancaTopo;
import site.torvavio.app.model.CancelaBilheteApi;
import site.torvavio.app.model.Comprovante;
import site.torvavio.app.model.Esporte;
import site.torvavio.app.model.Limites;
import site.torvavio.app.model.Money;
import site.torvavio.app.model.NavProfile;
import site.torvavio.app.model.PagamentoAntecipado;
import site.torvavio.app.model.Palpite;
import site.torvavio.app.model.TicketRow;
import site.torvavio.app.print.BluetoothEscPos;
import site.torvavio.app.print.BluetoothPrintHelper;
import site.torvavio.app.print.EscPosEncoder;

/**
 * Comprovante do bilhete. Recebe o JSON do recibo via intent. Impressão em BT
 * térmico usando a MAC salva, com fallback para o seletor.
 */
public class ComprovanteActivity extends AppCompatActivity {

    /**
     * Intent extra key for the stored receipt JSON; when the extra is absent,
     * Comprovante.fromStored receives an empty string instead of null.
     */
    public static final String EXTRA_JSON = "comprovante_json";

    /**
     * One background thread, so identity loading, cancel, polling and printing run one after
     * another; a print can wait behind a poll still in flight.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Background tasks post their results here so views and flags are touched only on the UI
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private Comprovante comprovante;
    /**
     * Blocks a second print while one is running; it is reset on the main thread after both
     * success and failure.
     */
    private boolean printing;
    /**
     * Non-null only while the discovery receiver is registered; pararScan unregisters it and sets
     * it back to null, so iniciarBusca registers it at most once at a time.
     */
    private BroadcastReceiver scanReceiver;
    private AlertDialog picker;
    private ArrayAdapter<String> pickerAdapter;
    /**
     * Positions in this list match the picker labels, so the dialog's `which` index maps straight
     * to a device.
     */
    private final List<BluetoothPrintHelper.DeviceRow> pickerRows = new ArrayList<>();
    /**
     * Keyed by MAC, so a device found again replaces its entry instead of adding a duplicate;
     * insertion order keeps paired devices ahead of newly discovered ones.
     */
    private final Map<String, BluetoothPrintHelper.DeviceRow> found = new LinkedHashMap<>();
    private boolean polling;
    /**
     * True while a follow request is pending, so a second call from onResume or the timer cannot
     * start an overlapping request.
     */
    private boolean followInFlight;
    /**
     * True between onResume and onPause; the follow loop stops as soon as it is false.
     */
    private boolean screenVisible;
    /**
     * Set during a cancel request so that repeated confirmations send only one request.
     */
    private boolean cancelando;

    /**
     * Checks the permissions again through the helper instead of reading the result map, and
     * resumes printing only if all needed permissions are now held.
     */
    private final ActivityResultLauncher<String[]> permLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                if (BluetoothPrintHelper.hasPermissions(this)) afterPermissions();
                else toast(getString(R.string.print_sem_permissao));
            });

    /**
     * Ignores the result code and checks the adapter state directly, because only an enabled
     * adapter lets printing go on.
     */
    private final ActivityResultLauncher<Intent> enableBtLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (BluetoothPrintHelper.adapterReady()) afterBluetoothOn();
                else toast(getString(R.string.print_bt_off));
            });

    @Override
    protected void onCreate(Bundle b) {
        // The receipt must be parsed before pintarBanca, because pintarBanca falls back to the
        // receipt's fields and writes into them. The first paint uses cached session data, and
        // buscarIdentidadeBanca repaints later with fresh server data.
        super.onCreate(b);
        setContentView(R.layout.activity_comprovante);
        InsetsHelper.forActivity(this);
        InsetsHelper.padScroll(findViewById(R.id.scrollComprovante));
        String json = getIntent().getStringExtra(EXTRA_JSON);
        comprovante = Comprovante.fromStored(json != null ? json : "");
        pintarBanca(App.get().api.session().logoUrl(), nomeSessao(), sloganSessao() , nomeTopoSessao());
        buscarIdentidadeBanca();
        pintarTotais();
        pintarPalpites();
        atualizarBotaoCancelar();
        findViewById(R.id.btnCancelar).setOnClickListener(v -> confirmarCancelamento());
        findViewById(R.id.btnImprimir).setOnClickListener(v -> iniciarImpressao());
        findViewById(R.id.btnWhatsapp).setOnClickListener(v ->
                WhatsappShare.enviar(ComprovanteActivity.this, comprovante));
    }

    /** Marca da banca; se vazia, usa o que veio no JSON do comprovante. */

    private void pintarBanca(String logoUrl, String nome, String slogan, String nomeTopo) {
        // Each text value is the trimmed argument, or the trimmed receipt field when the argument
        // is blank. Example: nome "" and receipt nomeBanca " Alfa " give n = "Alfa". The results
        // are written back to the receipt so that printing and sharing use the same branding the
        // screen shows.
        ImageView logo = findViewById(R.id.imgBancaLogo);
        TextView txtNome = findViewById(R.id.txtNomeTopo);
        TextView txtSlogan = findViewById(R.id.txtBancaNome);

        String n = nome == null ? "" : nome.trim();
        String s = slogan == null ? "" : slogan.trim();
        String t = nomeTopo == null ? "" : nomeTopo.trim();

        if (n.isEmpty() && comprovante.nomeBanca != null) n = comprovante.nomeBanca.trim();
        if (s.isEmpty() && comprovante.sloganBanca != null) s = comprovante.sloganBanca.trim();
        if (t.isEmpty() && comprovante.nomeTopo != null) t = comprovante.nomeTopo.trim();

        String destaque = BancaTopo.destaqueDe(n, t);
        comprovante.nomeBanca = n;
        comprovante.sloganBanca = s;
        comprovante.nomeTopo = t;

        // Visibility is set in both branches because this method runs again after the identity
        // refresh and must undo an earlier state.
        if (!destaque.isEmpty()) {
            txtNome.setText(destaque);
            txtNome.setVisibility(View.VISIBLE);
        } else {
            txtNome.setText("");
            txtNome.setVisibility(View.GONE);
        }

        // Slogan abaixo só se for diferente do nome já mostrado acima.
        if (!s.isEmpty() && !s.equalsIgnoreCase(destaque)) {
            txtSlogan.setText(s);
            txtSlogan.setVisibility(View.VISIBLE);
        } else {
            txtSlogan.setText("");
            txtSlogan.setVisibility(View.GONE);
        }

        // Glide loads with the application context and shows the launcher icon if loading fails; a
        // blank URL skips loading and shows the icon directly.
        if (logoUrl != null && !logoUrl.trim().isEmpty()) {
            Glide.with(getApplicationContext())
                    .load(logoUrl)
                    .error(R.mipmap.ic_launcher)
                    .into(logo);
        } else {
            logo.setImageResource(R.mipmap.ic_launcher);
        }
    }

    /** Slogan da banca nos limites da sessão. */
    private static String sloganSessao() {
        // Returns the trimmed session slogan, or "" when the limits are missing, the value is
        // blank or reading throws, so the caller falls back to the receipt.
        try {
            Limites l = BetSlip.get().limites;
            if (l != null && l.sloganBanca != null && !l.sloganBanca.trim().isEmpty()) {
                return l.sloganBanca.trim();
            }
        } catch (Exception ignore) {}
        return "";
    }

    /**
     * Same lookup as sloganSessao, but for the bank name.
     */
    private static String nomeSessao() {
        try {
            Limites l = BetSlip.get().limites;
            if (l != null && l.nomeBanca != null && !l.nomeBanca.trim().isEmpty()) {
                return l.nomeBanca.trim();
            }
        } catch (Exception ignore) {}
        return "";
    }

    /**
     * Same lookup as sloganSessao, but for the top name.
     */
    private static String nomeTopoSessao() {
        try {
            Limites l = BetSlip.get().limites;
            if (l != null && l.nomeTopo != null && !l.nomeTopo.trim().isEmpty()) {
                return l.nomeTopo.trim();
            }
        } catch (Exception ignore) {}
        return "";
    }

    /** Recarrega limites e identidade do site e repinta a marca da banca. */
    private void buscarIdentidadeBanca() {
        // Fresh limits are stored in BetSlip so that atualizarBotaoCancelar and the session
        // helpers see them. If the identity request fails, iden stays "" and the parsers below
        // work on that. Any failure in Limites.carregar ends the task silently and leaves the
        // first paint in place.
        io.execute(() -> {
            try {
                Limites lim = Limites.carregar(App.get().api);
                BetSlip.get().limites = lim;
                String iden = "";
                try {
                    iden = App.get().api.get("/site-identidade");
                } catch (Exception ignore) {}
                // A logo found in the identity is saved to the session header so that later
                // screens start with it.
                final String logo = NavProfile.logoFromIdentidade(iden);
                if (!logo.isEmpty()) {
                    try { App.get().api.session().saveHeader(logo, null, null, null); }
                    catch (Exception ignore) {}
                }
                final String nome = lim.nomeBanca == null ? "" : lim.nomeBanca.trim();
                // Name precedence: limits name, then BancaTopo's parse of the identity, then
                // NavProfile's parse. The slogan falls back only to BancaTopo, and the top name
                // comes only from the limits.
                final String nomeIdentidade = nome.isEmpty() ? BancaTopo.nomeDe(iden) : nome;
                final String nomeFinal = nomeIdentidade.isEmpty()
                        ? NavProfile.nomeFromIdentidade(iden) : nomeIdentidade;
                final String slogan = lim.sloganBanca == null ? "" : lim.sloganBanca.trim();
                final String sloganFinal = slogan.isEmpty() ? BancaTopo.sloganDe(iden) : slogan;
                final String topo = lim.nomeTopo == null ? "" : lim.nomeTopo.trim();
                main.post(() -> {
                    // Skips painting when the activity is finishing, because the task can finish
                    // after the user has left.
                    if (isFinishing()) return;
                    pintarBanca(logo.isEmpty() ? App.get().api.session().logoUrl() : logo,
                            nomeFinal, sloganFinal, topo);
                });
            } catch (Exception ignore) {}
        });
    }

    /**
     * Runs again after a cancel and after each poll, so it sets every view outright instead of
     * adding to them.
     */
    private void pintarTotais() {
        ((TextView) findViewById(R.id.txtTipo)).setText(comprovante.tipo);
        ((TextView) findViewById(R.id.txtData)).setText(comprovante.data);
        ((TextView) findViewById(R.id.txtVendedor)).setText(comprovante.vendedor);
        ((TextView) findViewById(R.id.txtCliente)).setText(comprovante.cliente);
        ((TextView) findViewById(R.id.txtCupom)).setText(comprovante.cupom);
        ((TextView) findViewById(R.id.txtQtdJogos)).setText(String.valueOf(comprovante.quantidadeJogos));
        ((TextView) findViewById(R.id.txtAcertos)).setText(String.valueOf(comprovante.acertos));
        ((TextView) findViewById(R.id.txtCotacaoTotal)).setText(Money.formatOdd(comprovante.cotacao));
        ((TextView) findViewById(R.id.txtTotal)).setText(Money.formatBrl(comprovante.totalApostado));
        ((TextView) findViewById(R.id.txtRetorno)).setText(Money.formatBrl(comprovante.retornoPossivel));
        View rowCambista = findViewById(R.id.rowCambistaPaga);
        // The cambista row is hidden in the else branch so that a row shown by an earlier paint
        // disappears when the condition turns false.
        if (comprovante.mostraCambistaPaga()) {
            rowCambista.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txtCambistaPaga))
                    .setText(Money.formatBrl(comprovante.retornoCambista));
        } else {
            rowCambista.setVisibility(View.GONE);
        }
    }

    private void pintarPalpites() {
        LinearLayout box = findViewById(R.id.boxPalpites);
        // Cleared first because this method runs again on every poll; without this, rows would
        // pile up.
        box.removeAllViews();
        LayoutInflater inf = LayoutInflater.from(this);
        List<List<Comprovante.Linha>> all = comprovante.gruposExibicao();
        for (int g = 0; g < all.size(); g++) {
            // A dash goes between groups but not before the first one; for example, 3 groups get 2
            // dashes.
            if (g > 0) inf.inflate(R.layout.include_dash, box, true);
            List<Comprovante.Linha> grupo = all.get(g);
            // A group with one line gets a full row with its own game header. A larger group gets
            // one shared header built from its first line, then one compact row for each line.
            if (grupo.size() == 1) {
                Comprovante.Linha linha = grupo.get(0);
                Palpite p = linha.palpite;
                View row = inf.inflate(R.layout.item_comprovante_palpite, box, false);
                bindCabecalhoJogo(row, p);
                ((TextView) row.findViewById(R.id.txtMarket)).setText(p.linhaMercado());
                ((TextView) row.findViewById(R.id.txtCotacao)).setText(Money.formatOdd(p.cotacao));
                bindPa(row, R.id.txtPa, R.id.txtPaVantagem, linha);
                // The status text already accounts for whether the line shows the early-payment
                // win notice.
                pintarStatus(row.findViewById(R.id.txtStatus),
                        PagamentoAntecipado.statusExibicao(linha.status, PagamentoAntecipado.mostraAvisoGanho(linha)));
                bindAvisoPa(row.findViewById(R.id.txtPaAviso), PagamentoAntecipado.mostraAvisoGanho(linha));
                box.addView(row);
            } else {
                Palpite first = grupo.get(0).palpite;
                View header = inf.inflate(R.layout.item_comprovante_sgm_header, box, false);
                // An empty or null sport shows the football label instead.
                String sport = first.sport != null && !first.sport.isEmpty() ? first.sport : Esporte.LABEL_FUTEBOL;
                ((TextView) header.findViewById(R.id.txtSgmSportDate)).setText(sport);
                ((TextView) header.findViewById(R.id.txtSgmLeague)).setText(first.league);
                bindKickoff(header, R.id.rowSgmKickoff, R.id.txtSgmKickoff, first);
                TeamLogo.bind(header, first);
                ((TextView) header.findViewById(R.id.txtSgmBadge))
                        .setText(getString(R.string.sgm_badge, grupo.size()));
                box.addView(header);
                for (Comprovante.Linha linha : grupo) {
                    Palpite p = linha.palpite;
                    View leg = inf.inflate(R.layout.item_comprovante_sgm_leg, box, false);
                    ((TextView) leg.findViewById(R.id.txtSgmSel)).setText(p.textoSelecao());
                    ((TextView) leg.findViewById(R.id.txtSgmMercado)).setText(p.textoMercado());
                    ((TextView) leg.findViewById(R.id.txtSgmCotacao)).setText(Money.formatOdd(p.cotacao));
                    bindPa(leg, R.id.txtSgmPa, R.id.txtSgmVantagem, linha);
                    pintarStatus(leg.findViewById(R.id.txtSgmStatus),
                            PagamentoAntecipado.statusExibicao(linha.status, PagamentoAntecipado.mostraAvisoGanho(linha)));
                    bindAvisoPa(leg.findViewById(R.id.txtSgmAviso),
                            PagamentoAntecipado.mostraAvisoGanho(linha));
                    box.addView(leg);
                }
            }
        }
        // The ticket-level notice appears when the ticket was won by early payment, unless there
        // is just one line and that line already shows its own notice. Example: ganhouPorPa true
        // with 1 line showing a notice gives false; with 2 lines, one of them showing a notice, it
        // gives true.
        boolean algumPalpite = false;
        for (Comprovante.Linha l : comprovante.linhasExibicao()) {
            if (PagamentoAntecipado.mostraAvisoGanho(l)) { algumPalpite = true; break; }
        }
        int qtd = comprovante.linhasExibicao().size();
        boolean avisoBilheteSimples = comprovante.ganhouPorPa && !(algumPalpite && qtd <= 1);
        bindAvisoPa(findViewById(R.id.txtPaAvisoBilhete), avisoBilheteSimples);
        // Refreshed here because the repainted status can change whether cancelling is allowed.
        atualizarBotaoCancelar();
    }

    private void atualizarBotaoCancelar() {
        View btn = findViewById(R.id.btnCancelar);
        // Does nothing when the layout has no cancel button.
        if (btn == null) return;
        Limites lim = null;
        // If reading the limits throws, null is passed, and podeMostrarCancelar decides using only
        // the login state.
        try { lim = BetSlip.get().limites; } catch (Exception ignore) {}
        boolean logado = App.get().api.session().isLoggedIn();
        boolean ok = comprovante != null && comprovante.podeMostrarCancelar(lim, logado);
        btn.setVisibility(ok ? View.VISIBLE : View.GONE);
    }

    private void confirmarCancelamento() {
        // Only opens a confirmation; the request is sent from the positive button.
        if (cancelando || comprovante == null) return;
        new AlertDialog.Builder(this)
                .setMessage(R.string.cancelar_bilhete_confirma)
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(R.string.comp_cancelar, (dialog, which) -> executarCancelamento())
                .show();
    }

    private void executarCancelamento() {
        if (cancelando || comprovante == null) return;
        // Set before the background call and cleared on the main thread before the finishing
        // check, so it never stays stuck once the activity is closing.
        cancelando = true;
        // id and cupom are read on the main thread before the handoff, so the background task does
        // not read the receipt's fields itself.
        final long id = comprovante.id;
        final String cupom = comprovante.cupom;
        io.execute(() -> {
            CancelaBilheteApi.Resultado r =
                    CancelaBilheteApi.cancelar(App.get().api, id, cupom);
            main.post(() -> {
                cancelando = false;
                if (isFinishing()) return;
                if (r.ok) {
                    // The receipt is marked cancelled locally and repainted, and polling stops.
                    // RESULT_OK tells the calling screen that the ticket changed.
                    comprovante.marcarCancelado();
                    pintarTotais();
                    pintarPalpites();
                    atualizarBotaoCancelar();
                    stopTicketFollow();
                    setResult(RESULT_OK);
                    toast(textoApi(r.message, getString(R.string.cancelar_bilhete_ok)));
                } else {
                    // The server message is shown only if textoApi finds readable text; otherwise
                    // the generic error string is used.
                    toast(textoApi(r.message, getString(R.string.cancelar_bilhete_erro)));
                }
            });
        });
    }

    private void bindAvisoPa(TextView txt, boolean mostrar) {
        // Does nothing when the view is absent.
        if (txt == null) return;
        txt.setVisibility(mostrar ? View.VISIBLE : View.GONE);
    }

    /** Badge PA + vantagem (da linha ou, na falta, do bilhete). */
    private void bindPa(View row, int badgeId, int vantId, Comprovante.Linha linha) {
        // The early-payment seal shows when either the line or its bet carries the flag.
        boolean selo = linha != null && (linha.pa
                || (linha.palpite != null && linha.palpite.pagamentoAntecipado));
        View badge = row.findViewById(badgeId);
        if (badge != null) badge.setVisibility(selo ? View.VISIBLE : View.GONE);

        TextView vant = row.findViewById(vantId);
        if (vant == null) return;
        String bruto = "";
        // The line's advantage text is used when it is non-blank; otherwise the ticket's text is
        // used. Example: a line value of "  " falls back to the ticket value. The text is shown
        // only with the seal, and empty text hides the view.
        if (linha != null && linha.paVantagemAtual != null && !linha.paVantagemAtual.trim().isEmpty()) {
            bruto = linha.paVantagemAtual;
        } else if (comprovante.paVantagemAtual != null) {
            bruto = comprovante.paVantagemAtual;
        }
        String texto = selo ? PagamentoAntecipado.textoVantagem(bruto) : "";
        if (texto.isEmpty()) {
            vant.setVisibility(View.GONE);
        } else {
            vant.setText(texto);
            vant.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sets visibility before starting, because startTicketFollow refuses to run while the
        // screen is not visible.
        screenVisible = true;
        startTicketFollow(true);
    }

    @Override
    protected void onPause() {
        // Clears the flag and removes the pending poll before calling super, so no new request is
        // scheduled while paused.
        screenVisible = false;
        stopTicketFollow();
        super.onPause();
    }

    private void startTicketFollow(boolean immediate) {
        // Removes any pending poll first, so at most one is ever scheduled. The loop stops when
        // the receipt needs no following, the screen is hidden or the activity is finishing.
        main.removeCallbacks(pollPa);
        if (comprovante == null || !comprovante.precisaAcompanhar()
                || !screenVisible || isFinishing()) {
            polling = false;
            return;
        }
        polling = true;
        // immediate is true on resume, which fetches now; later rounds wait TICKET_DETAIL_POLL_MS.
        if (immediate) {
            acompanharServidor();
        } else {
            main.postDelayed(pollPa, ApiConfig.TICKET_DETAIL_POLL_MS);
        }
    }

    private void stopTicketFollow() {
        polling = false;
        main.removeCallbacks(pollPa);
    }

    private void agendarAcompanhamento() {
        // Schedules the next poll after the standard delay instead of running it at once.
        startTicketFollow(false);
    }

    /**
     * A single Runnable instance, so removeCallbacks can find and cancel the pending poll.
     */
    private final Runnable pollPa = this::acompanharServidor;

    private void acompanharServidor() {
        if (!screenVisible || isFinishing() || comprovante == null || !comprovante.precisaAcompanhar()) {
            polling = false;
            return;
        }
        // If a request is already pending it just returns without scheduling; the pending request
        // schedules the next round when it finishes.
        if (followInFlight) {
            return;
        }
        followInFlight = true;
        io.execute(() -> {
            try {
                // Updates the receipt in place; failures are ignored, and the repaint and
                // rescheduling below still happen, so the loop keeps going after network errors.
                Comprovante.acompanhar(App.get().api, comprovante);
            } catch (Exception ignore) {}
            main.post(() -> {
                followInFlight = false;
                if (isFinishing()) {
                    return;
                }
                pintarTotais();
                pintarPalpites();
                atualizarBotaoCancelar();
                // Schedules the next round with a delay; startTicketFollow stops the loop if the
                // screen was hidden in the meantime or the receipt no longer needs following.
                startTicketFollow(false);
            });
        });
    }

    /** Cabeçalho do jogo: esporte, liga, horário e escudos. */
    private void bindCabecalhoJogo(View row, Palpite p) {
        String sport = p.sport != null && !p.sport.isEmpty() ? p.sport : Esporte.LABEL_FUTEBOL;
        ((TextView) row.findViewById(R.id.txtSportDate)).setText(sport);
        ((TextView) row.findViewById(R.id.txtLeague)).setText(p.league);
        bindKickoff(row, R.id.rowKickoff, R.id.txtKickoff, p);
        TeamLogo.bind(row, p);
    }

    private void bindKickoff(View row, int rowId, int txtId, Palpite p) {
        // The row is hidden when there is no bet or the formatted date is empty; missing views
        // make the method do nothing.
        String when = p == null ? "" : Money.ticketWhen(p.date);
        View box = row.findViewById(rowId);
        TextView txt = row.findViewById(txtId);
        if (box == null || txt == null) return;
        if (when.isEmpty()) {
            box.setVisibility(View.GONE);
            txt.setText("");
            return;
        }
        txt.setText(when);
        box.setVisibility(View.VISIBLE);
    }

    private void pintarStatus(TextView txtStatus, String status) {
        txtStatus.setText(status);
        // The badge background is chosen from the status text itself, and the text colour is
        // always white.
        txtStatus.setBackgroundResource(TicketRow.statusBadgeBg(status));
        txtStatus.setTextColor(ContextCompat.getColor(this, R.color.text_white));
    }

    // ---------------------------------------------------------------- impressão

    private void iniciarImpressao() {
        // Each step that needs the user's action hands off to a launcher, whose callback resumes
        // the chain at the next step.
        if (printing) return;
        if (BluetoothPrintHelper.adapter() == null) {
            toast(getString(R.string.print_indisponivel));
            return;
        }
        if (!BluetoothPrintHelper.hasPermissions(this)) {
            permLauncher.launch(BluetoothPrintHelper.neededPermissions());
            return;
        }
        afterPermissions();
    }

    private void afterPermissions() {
        if (!BluetoothPrintHelper.adapterReady()) {
            // If the enable intent cannot be launched, the user sees the same message as when
            // Bluetooth is left off.
            try {
                enableBtLauncher.launch(BluetoothPrintHelper.enableIntent());
            } catch (Exception e) {
                toast(getString(R.string.print_bt_off));
            }
            return;
        }
        afterBluetoothOn();
    }

    private void afterBluetoothOn() {
        String saved = App.get().api.session().printerMac();
        if (saved == null || saved.isEmpty()) {
            mostrarLista();
        } else {
            // The saved printer is tried with retryPickerOnFail set, so failing to reach it opens
            // the device list instead of showing an error.
            imprimirEm(saved, true);
        }
    }

    private void imprimirEm(final String mac, final boolean retryPickerOnFail) {
        if (printing) return;
        printing = true;
        toast(getString(R.string.print_imprimindo));
        // The receipt is encoded on the main thread, so the background print uses a snapshot taken
        // at this moment.
        final byte[] payload = EscPosEncoder.encode(comprovante);
        io.execute(() -> {
            try {
                BluetoothEscPos.print(mac, payload);
                // The MAC is saved only after a successful print, so a device chosen in the picker
                // becomes the default once it has worked.
                App.get().api.session().savePrinterMac(mac);
                main.post(() -> {
                    printing = false;
                    toast(getString(R.string.print_ok));
                });
            } catch (Exception e) {
                main.post(() -> {
                    printing = false;
                    if (retryPickerOnFail) mostrarLista();
                    else {
                        // The exception message is shown when there is one; otherwise the generic
                        // failure string is used.
                        String msg = e.getMessage();
                        toast(msg == null || msg.isEmpty() ? getString(R.string.print_falha) : msg);
                    }
                });
            }
        });
    }

    private void mostrarLista() {
        // Both collections are reset and filled with the paired devices, so each time the list
        // opens it starts without the previous scan's results.
        found.clear();
        pickerRows.clear();
        for (BluetoothPrintHelper.DeviceRow d : BluetoothPrintHelper.pairedDevices()) {
            found.put(d.mac, d);
            pickerRows.add(d);
        }
        List<String> labels = new ArrayList<>();
        fillLabels(labels);
        pickerAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, labels);

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.print_escolher);
        b.setAdapter(pickerAdapter, (d, which) -> {
            // The index is bounds-checked against pickerRows, because a scan can rebuild the list
            // while the dialog is open.
            if (which >= 0 && which < pickerRows.size()) {
                pararScan();
                imprimirEm(pickerRows.get(which).mac, false);
            }
        });
        b.setNeutralButton(R.string.print_buscar, null);
        b.setNegativeButton(R.string.print_parear, (d, w) -> {
            pararScan();
            try { startActivity(BluetoothPrintHelper.settingsIntent()); } catch (Exception ignore) {}
        });
        b.setPositiveButton(R.string.cancelar, (d, w) -> pararScan());
        // Every way of closing the dialog stops discovery and unregisters the receiver.
        b.setOnDismissListener(d -> pararScan());
        picker = b.create();
        // The neutral button's listener is replaced once the dialog is shown, so tapping it starts
        // a scan without the default dismiss.
        picker.setOnShowListener(dialog -> {
            picker.getButton(AlertDialog.BUTTON_NEUTRAL)
                    .setOnClickListener(v -> iniciarBusca());
        });
        picker.show();
        if (pickerRows.isEmpty()) toast(getString(R.string.print_sem_impressora));
    }

    private void fillLabels(List<String> labels) {
        labels.clear();
        for (BluetoothPrintHelper.DeviceRow d : pickerRows) {
            // Each label has a name line and a MAC line; a null or empty name is replaced by the
            // MAC, which then appears twice.
            String n = (d.name == null || d.name.isEmpty()) ? d.mac : d.name;
            labels.add(n + "\n" + d.mac);
        }
    }

    private void iniciarBusca() {
        toast(getString(R.string.print_buscar));
        if (scanReceiver == null) {
            // The receiver adds discovered devices into found and calls refreshPicker; it is
            // created only when none is registered.
            scanReceiver = BluetoothPrintHelper.discoveryReceiver(found, this::refreshPicker);
            ContextCompat.registerReceiver(this, scanReceiver, BluetoothPrintHelper.discoveryFilter(),
                    ContextCompat.RECEIVER_EXPORTED);
        }
        // A failed start of discovery is reported with the same message as an empty device list.
        if (!BluetoothPrintHelper.startDiscovery()) {
            toast(getString(R.string.print_sem_impressora));
        }
    }

    private void refreshPicker() {
        // pickerRows is rebuilt from found and then the adapter labels, keeping picker positions
        // and rows in line.
        pickerRows.clear();
        pickerRows.addAll(found.values());
        if (pickerAdapter == null) return;
        pickerAdapter.clear();
        List<String> labels = new ArrayList<>();
        fillLabels(labels);
        pickerAdapter.addAll(labels);
        pickerAdapter.notifyDataSetChanged();
    }

    private void pararScan() {
        BluetoothPrintHelper.stopDiscovery();
        if (scanReceiver != null) {
            // Unregister errors are ignored, for example when the system has already removed the
            // receiver.
            try { unregisterReceiver(scanReceiver); } catch (Exception ignore) {}
            scanReceiver = null;
        }
    }

    /** Evita exibir JSON cru do backend em cancelamento/erro. */
    private String textoApi(String raw, String fallback) {
        // Messages that are blank or start like JSON ("{" or "[") are replaced with the fallback
        // string.
        String t = ApiMensagem.de(0, raw == null ? "" : raw);
        if (t.isEmpty() || t.startsWith("{") || t.startsWith("[")) return fallback;
        return t;
    }

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy() {
        // Stops polling and scanning, then shutdownNow interrupts queued work; callbacks already
        // posted check isFinishing before touching the UI.
        screenVisible = false;
        stopTicketFollow();
        pararScan();
        io.shutdownNow();
        super.onDestroy();
    }
}
