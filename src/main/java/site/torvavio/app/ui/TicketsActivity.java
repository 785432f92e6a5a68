/*
 * Shows the signed-in user's bet tickets in a list that can be filtered by coupon, refreshed by
 * swipe, and re-fetched on a timer while the screen is visible. Network work runs on one
 * background thread and results are posted back to the main thread, which alone touches the views
 * and the cached list. Each finished fetch, success or failure, schedules the next poll; pausing
 * removes it and resuming starts a fresh fetch. Tapping a ticket builds its receipt from stored
 * JSON, tries to enrich it over the network, and opens the receipt screen with the result.
 */
package site.torvavio.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import site.torvavio.app.ApiConfig;
import site.torvavio.app.ApiMensagem;
import site.torvavio.app.App;
import site.torvavio.app.R;
import site.torvavio.app.model.Comprovante;
import site.torvavio.app.model.Money;
import site.torvavio.app.model.TicketRow;

public class TicketsActivity extends AppCompatActivity {

    /**
     * A single thread means a receipt being opened waits behind any list fetch already running,
     * and the two never run at once.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    private TextView txtEmpty;
    private TextView txtError;
    private ProgressBar progress;
    private SwipeRefreshLayout swipe;
    private EditText edtBusca;
    private TicketAdapter adapter;
    /**
     * Set while a receipt is being prepared; it blocks further taps until the result is posted
     * back.
     */
    private boolean opening;
    /**
     * Stops overlapping fetches from the poll, a swipe and onResume; it is cleared only inside the
     * posted result, so it is read and written on the main thread.
     */
    private boolean listInFlight;
    private boolean screenVisible;
    private boolean started;

    /**
     * Last successful server list, unfiltered; the adapter copies whatever it is given, so
     * clearing this list does not empty the screen.
     */
    private final List<TicketRow> allTickets = new ArrayList<>();

    /**
     * Checks visibility again when it fires, so a poll never starts a fetch for a hidden or
     * finishing screen.
     */
    private final Runnable listPoll = new Runnable() {
        @Override
        public void run() {
            if (screenVisible && !isFinishing()) {
                loadTickets(false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tickets);
        InsetsHelper.forActivity(this);
        InsetsHelper.padActivity(this);

        // Without a session only the error view is bound, the login message is shown and the
        // screen closes; none of the list machinery is set up.
        if (!App.get().api.session().isLoggedIn()) {
            txtError = findViewById(R.id.txtTicketsError);
            showError(getString(R.string.precisa_login));
            finish();
            return;
        }

        findViewById(R.id.btnTicketsBack).setOnClickListener(v -> finish());

        txtEmpty = findViewById(R.id.txtTicketsEmpty);
        txtError = findViewById(R.id.txtTicketsError);
        progress = findViewById(R.id.progressTickets);
        swipe = findViewById(R.id.swipeTickets);
        edtBusca = findViewById(R.id.edtBuscaCupom);

        RecyclerView rv = findViewById(R.id.recyclerTickets);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TicketAdapter(this::abrirComprovante);
        rv.setAdapter(adapter);

        edtBusca.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                aplicarFiltro();
            }
        });

        swipe.setOnRefreshListener(() -> loadTickets(false));
        // onResume follows right after and also asks for a load, but that call returns at once
        // because this first fetch is still in flight.
        loadTickets(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        screenVisible = true;
        started = true;
        // Reloads on every return to the screen, which also restarts polling because each finished
        // fetch schedules the next one.
        if (App.get().api.session().isLoggedIn()) loadTickets(false);
    }

    @Override
    protected void onPause() {
        // A fetch still running will post its result and call scheduleNextList, which sees
        // screenVisible false and leaves the poll unarmed.
        screenVisible = false;
        main.removeCallbacks(listPoll);
        super.onPause();
    }

    private void scheduleNextList() {
        // Removing first keeps at most one pending poll even when several fetches finish back to
        // back.
        main.removeCallbacks(listPoll);
        if (screenVisible && !isFinishing()) {
            main.postDelayed(listPoll, ApiConfig.TICKET_LIST_POLL_MS);
        }
    }

    private void loadTickets(boolean first) {
        if (listInFlight) return;
        listInFlight = true;
        if (first) progress.setVisibility(View.VISIBLE);
        txtEmpty.setVisibility(View.GONE);
        txtError.setVisibility(View.GONE);

        io.execute(() -> {
            try {
                String json = App.get().api.get("/bilhetes");
                List<TicketRow> rows = TicketRow.parseList(json);
                main.post(() -> {
                    progress.setVisibility(View.GONE);
                    swipe.setRefreshing(false);
                    listInFlight = false;
                    // The cache is replaced whole, then the current search text is applied again,
                    // so a filter typed before the fetch finished still holds.
                    allTickets.clear();
                    allTickets.addAll(rows);
                    aplicarFiltro();
                    scheduleNextList();
                });
            } catch (Exception e) {
                main.post(() -> {
                    listInFlight = false;
                    progress.setVisibility(View.GONE);
                    swipe.setRefreshing(false);
                    // A failure keeps whatever tickets are already shown; the error text appears
                    // only when nothing is cached.
                    if (allTickets.isEmpty()) {
                        adapter.setItems(new ArrayList<>());
                        showError(mensagemRede(e));
                    }
                    scheduleNextList();
                });
            }
        });
    }

    private void aplicarFiltro() {
        // While a load error is on screen and nothing is cached, typing in the search box leaves
        // the error in place instead of swapping it for an empty-list message.
        if (txtError != null && txtError.getVisibility() == View.VISIBLE && allTickets.isEmpty()) return;
        if (txtError != null) txtError.setVisibility(View.GONE);
        // The query is trimmed and upper-cased with the root locale, and each coupon gets the same
        // treatment, making this a case-insensitive substring test: typing ' ab1 ' becomes 'AB1'
        // and matches a coupon 'xab12'.
        String q = edtBusca == null ? "" : edtBusca.getText().toString().trim().toUpperCase(Locale.ROOT);
        if (q.isEmpty()) {
            adapter.setItems(allTickets);
            txtEmpty.setText(R.string.vazio_bilhetes);
            txtEmpty.setVisibility(allTickets.isEmpty() ? View.VISIBLE : View.GONE);
            return;
        }
        List<TicketRow> filtrados = new ArrayList<>();
        for (TicketRow t : allTickets) {
            String c = t.cupom == null ? "" : t.cupom.trim().toUpperCase(Locale.ROOT);
            if (c.contains(q)) filtrados.add(t);
        }
        adapter.setItems(filtrados);
        txtEmpty.setText(R.string.vazio_busca_cupom);
        txtEmpty.setVisibility(filtrados.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void abrirComprovante(TicketRow row) {
        if (opening || row == null) return;
        opening = true;
        progress.setVisibility(View.VISIBLE);
        io.execute(() -> {
            Comprovante c = Comprovante.fromStored(row.rawJson != null ? row.rawJson : "");
            try {
                // Enrichment errors are swallowed, so the receipt still opens with only the stored
                // data when the network call fails.
                Comprovante.enrich(App.get().api, c);
            } catch (Exception ignored) {}
            // The receipt reaches the next screen as a JSON string extra, serialized here on the
            // background thread.
            final String payload = c.toJson().toString();
            main.post(() -> {
                opening = false;
                progress.setVisibility(View.GONE);
                Intent i = new Intent(TicketsActivity.this, ComprovanteActivity.class);
                i.putExtra(ComprovanteActivity.EXTRA_JSON, payload);
                startActivity(i);
            });
        });
    }

    private void showError(String msg) {
        txtError.setText(msg);
        txtError.setVisibility(View.VISIBLE);
        // txtEmpty is not bound yet when the login check fails in onCreate
        if (txtEmpty != null) txtEmpty.setVisibility(View.GONE);
    }

    private String mensagemRede(Exception e) {
        return ApiMensagem.de(e, getString(R.string.erro_bilhetes));
    }

    @Override
    protected void onDestroy() {
        screenVisible = false;
        main.removeCallbacks(listPoll);
        // shutdownNow attempts to interrupt a running fetch and drops any queued task.
        io.shutdownNow();
        super.onDestroy();
    }

    /**
     * Keeps its own copy of the rows, and every setItems call redraws all of them.
     */
    static class TicketAdapter extends RecyclerView.Adapter<TicketAdapter.TicketHolder> {
        interface Listener {
            void onTicket(TicketRow row);
        }

        private final List<TicketRow> items = new ArrayList<>();
        private final Listener listener;

        TicketAdapter(Listener listener) {
            this.listener = listener;
        }

        void setItems(List<TicketRow> rows) {
            items.clear();
            if (rows != null) items.addAll(rows);
            notifyDataSetChanged();
        }

        @Override
        public TicketHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ticket, parent, false);
            return new TicketHolder(v);
        }

        @Override
        public void onBindViewHolder(TicketHolder holder, int position) {
            TicketRow t = items.get(position);
            holder.cupom.setText(t.cupom);
            // A blank type shows a dash and a blank status is treated as 'Aberto'; that same
            // status string picks the text colour.
            String tipo = t.tipo != null && !t.tipo.isEmpty() ? t.tipo : "—";
            String status = t.status != null && !t.status.isEmpty() ? t.status : "Aberto";
            holder.tipoStatus.setText(holder.itemView.getContext().getString(
                    R.string.ticket_tipo_status, tipo, status));
            holder.tipoStatus.setTextColor(ContextCompat.getColor(
                    holder.itemView.getContext(), TicketRow.statusColor(status)));
            holder.cliente.setText(holder.itemView.getContext().getString(
                    R.string.ticket_cliente, t.cliente));
            holder.valor.setText(holder.itemView.getContext().getString(
                    R.string.ticket_valor, Money.formatBrl(t.valor)));
            holder.retorno.setText(holder.itemView.getContext().getString(
                    R.string.ticket_retorno, Money.formatBrl(t.retorno)));
            holder.data.setText(t.data);
            // The click captures the row bound at this moment, so the listener receives the exact
            // ticket drawn in this holder.
            holder.itemView.setOnClickListener(v -> listener.onTicket(t));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        static class TicketHolder extends RecyclerView.ViewHolder {
            final TextView cupom;
            final TextView tipoStatus;
            final TextView cliente;
            final TextView valor;
            final TextView retorno;
            final TextView data;

            TicketHolder(View v) {
                super(v);
                cupom = v.findViewById(R.id.txtTicketCupom);
                tipoStatus = v.findViewById(R.id.txtTicketTipoStatus);
                cliente = v.findViewById(R.id.txtTicketCliente);
                valor = v.findViewById(R.id.txtTicketValor);
                retorno = v.findViewById(R.id.txtTicketRetorno);
                data = v.findViewById(R.id.txtTicketData);
            }
        }
    }
}
