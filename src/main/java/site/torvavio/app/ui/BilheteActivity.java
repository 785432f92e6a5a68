/*
 * Shows the bet slip held by the shared BetSlip and submits it. The activity registers as a
 * BetSlip listener, and every change runs onChanged, which reloads the list, title and totals and
 * closes the screen once the slip is empty. The stake field drives the total odds and possible
 * return shown below it. salvar validates stake, game count, total odds and bettor name against
 * BetSlip.limites. It then sends the bet on a background thread, builds a Comprovante from the
 * response and opens ComprovanteActivity with it as JSON. The inner adapter renders
 * BetSlip.slipItems as single cards, or as group headers followed by leg rows.
 */
package site.torvavio.app.ui;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import site.torvavio.app.ApiClient;
import site.torvavio.app.ApiException;
import site.torvavio.app.ApiMensagem;
import site.torvavio.app.ApostaSender;
import site.torvavio.app.App;
import site.torvavio.app.BetSlip;
import site.torvavio.app.R;
import site.torvavio.app.model.Comprovante;
import site.torvavio.app.model.Limites;
import site.torvavio.app.model.Money;
import site.torvavio.app.model.Palpite;

/**
 * Bilhete de apostas.
 * Singles: um card com data + botão remover.
 * SGM: header uma vez + linhas com odds.
 */
public class BilheteActivity extends AppCompatActivity implements BetSlip.Listener {

    /**
     * Intent extra with a stake to prefill; only values above zero are written into the field.
     */
    public static final String EXTRA_VALOR = "valor";

    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    private PalpiteAdapter adapter;
    private TextView txtTitle;
    private TextView txtCotacao;
    private TextView txtRetorno;
    private EditText edtValor;
    private EditText edtApostador;
    private NestedScrollView scrollBilhete;
    /**
     * Set while setValor writes the field so the TextWatcher skips its refresh; setValor then
     * refreshes once itself.
     */
    private boolean updatingValor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bilhete);
        InsetsHelper.forActivity(this);
        InsetsHelper.padImeAndNav(findViewById(R.id.rootBilhete));

        txtTitle = findViewById(R.id.txtBilheteTitle);
        txtCotacao = findViewById(R.id.txtCotacao);
        txtRetorno = findViewById(R.id.txtRetorno);
        edtValor = findViewById(R.id.edtValor);
        edtApostador = findViewById(R.id.edtApostador);
        scrollBilhete = findViewById(R.id.scrollBilhete);

        bindFocusScroll(edtValor);
        bindFocusScroll(edtApostador);

        RecyclerView recycler = findViewById(R.id.recyclerPalpites);
        recycler.setNestedScrollingEnabled(false);
        // Vertical scrolling is turned off so the list is laid out at full height and moves with
        // the outer NestedScrollView.
        recycler.setLayoutManager(new LinearLayoutManager(this) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        adapter = new PalpiteAdapter();
        recycler.setAdapter(adapter);

        String saved = App.get().api.session().cliente();
        String user = App.get().api.session().username();
        String name = App.get().api.session().name();
        // The stored client name prefills the bettor field only if it is non-empty and differs,
        // ignoring case, from both the session username and display name, so the account's own
        // name is not offered as the bettor.
        if (!saved.isEmpty()
                && !saved.equalsIgnoreCase(user)
                && !saved.equalsIgnoreCase(name)) {
            edtApostador.setText(saved);
        }

        double extraValor = getIntent().getDoubleExtra(EXTRA_VALOR, 0);
        if (extraValor > 0) {
            edtValor.setText(Money.formatOdd(extraValor));
        }

        edtValor.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                if (!updatingValor) refreshResumo();
            }
        });

        findViewById(R.id.btnClose).setOnClickListener(v -> finish());
        findViewById(R.id.btnQuick2).setOnClickListener(v -> setValor(2));
        findViewById(R.id.btnQuick5).setOnClickListener(v -> setValor(5));
        findViewById(R.id.btnQuick10).setOnClickListener(v -> setValor(10));
        // The listener is removed before clear, so this screen no longer reacts to slip changes;
        // it finishes right after.
        findViewById(R.id.btnLimpar).setOnClickListener(v -> {
            BetSlip.get().removeListener(this);
            BetSlip.get().clear();
            finish();
        });
        findViewById(R.id.btnSalvar).setOnClickListener(v -> salvar());

        // Called once by hand so the first render matches the slip; an already empty slip closes
        // the screen immediately.
        BetSlip.get().addListener(this);
        onChanged();
    }

    @Override
    protected void onDestroy() {
        // BetSlip.get() returns a shared instance, so without this it would keep calling into a
        // destroyed activity.
        BetSlip.get().removeListener(this);
        io.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onChanged() {
        // The adapter holds no copy and reads BetSlip on every call, so a full notify resyncs it.
        adapter.notifyDataSetChanged();
        txtTitle.setText(getString(R.string.bilhete_titulo, BetSlip.get().size()));
        refreshResumo();
        if (BetSlip.get().size() == 0) finish();
    }

    private void bindFocusScroll(final EditText field) {
        // Scrolls at once and again after 280 ms, giving the keyboard time to change the layout
        // before the second pass.
        field.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                scrollFieldIntoView(field);
                field.postDelayed(() -> scrollFieldIntoView(field), 280);
            }
        });
        field.setOnClickListener(v -> {
            scrollFieldIntoView(field);
            field.postDelayed(() -> scrollFieldIntoView(field), 280);
        });
    }

    /** Mantém o campo visível acima do teclado no NestedScrollView. */
    private void scrollFieldIntoView(View field) {
        if (field == null || scrollBilhete == null) return;
        // Requests 48 dp below the field as well so its bottom clears the keyboard with a margin;
        // at density 2.0 that is 96 px.
        int extra = Math.round(48 * getResources().getDisplayMetrics().density);
        Rect r = new Rect(0, 0, field.getWidth(), field.getHeight() + extra);
        field.requestRectangleOnScreen(r, true);
        View form = findViewById(R.id.boxBilheteForm);
        // Without the form container the field's bottom is used. With it, the target is the form's
        // top plus the field's top minus 12 dp, e.g. form top 600, field top 40, density 3 gives
        // 600 + 40 - 36 = 604.
        int target = field.getBottom();
        if (form != null) {
            target = form.getTop() + field.getTop() - Math.round(12 * getResources().getDisplayMetrics().density);
        }
        // Clamped to 0 so a field near the top never asks for a negative scroll.
        scrollBilhete.smoothScrollTo(0, Math.max(0, target));
    }

    private void setValor(double v) {
        updatingValor = true;
        edtValor.setText(Money.formatOdd(v));
        updatingValor = false;
        refreshResumo();
    }

    private void refreshResumo() {
        double cotacao = BetSlip.get().cotacaoTotal();
        // Recomputed from the raw field text on every edit; Money.parseValor decides what an
        // unparseable entry counts as.
        double valor = Money.parseValor(edtValor.getText().toString());
        txtCotacao.setText(Money.formatOdd(cotacao));
        txtRetorno.setText(Money.formatOdd(BetSlip.get().retornoPossivel(valor)));
    }

    private void salvar() {
        // Captured once and handed to the worker, so the request and the receipt are built from
        // this same list.
        final List<Palpite> list = BetSlip.get().list();
        if (list.isEmpty()) {
            Toast.makeText(this, R.string.selecione_odd, Toast.LENGTH_SHORT).show();
            return;
        }
        final double valor = Money.parseValor(edtValor.getText().toString());
        final Limites lim = BetSlip.get().limites;
        // Both bounds are inclusive: with valorMini 1 and valorMax 500, a stake of 1 passes and
        // 0.5 is rejected.
        if (valor < lim.valorMini || valor > lim.valorMax) {
            Toast.makeText(this, "Valor entre "
                    + Money.formatBrl(lim.valorMini) + " e " + Money.formatBrl(lim.valorMax),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (list.size() < lim.jogosMini || list.size() > lim.jogosMax) {
            Toast.makeText(this, "Quantidade de jogos inválida.", Toast.LENGTH_SHORT).show();
            return;
        }
        final double cotacao = BetSlip.get().cotacaoTotal();
        // A cotacaoMini of zero or less disables the minimum-odds check, and no maximum is
        // checked.
        if (lim.cotacaoMini > 0 && cotacao < lim.cotacaoMini) {
            Toast.makeText(this, "Cotação total fora do limite.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Computed here on the main thread from the same valor, so the sent return matches the one
        // the summary shows.
        final double retorno = BetSlip.get().retornoPossivel(valor);
        final String nome = edtApostador.getText().toString().trim();
        if (nome.isEmpty()) {
            Toast.makeText(this, R.string.informe_apostador, Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabled for the whole request and re-enabled only on failure.
        findViewById(R.id.btnSalvar).setEnabled(false);
        ApiClient api = App.get().api;
        // Stored before sending, so the name prefills next time even if this submission fails.
        api.session().saveCliente(nome);

        io.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String resp = ApostaSender.send(api, valor, retorno, nome, cotacao, list);
                    String vendedor = api.session().name();
                    // The receipt's seller falls back to the username when the display name is
                    // null or blank.
                    if (vendedor == null || vendedor.trim().isEmpty()) {
                        vendedor = api.session().username();
                    }
                    // The last argument is true when no session is logged in.
                    Comprovante c = Comprovante.parse(resp, list, nome, vendedor,
                            valor, cotacao, retorno, !api.session().isLoggedIn());
                    // An error parsed from the response becomes a 400 ApiException, so it takes
                    // the same catch path and toast as network failures.
                    if (c.hasError()) throw new ApiException(400, c.error);
                    c = Comprovante.enrich(api, c);
                    final String json = c.toJson().toString();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent i = new Intent(BilheteActivity.this, ComprovanteActivity.class);
                            i.putExtra(ComprovanteActivity.EXTRA_JSON, json);
                            startActivity(i);
                            // Cleared only after the receipt screen is started, by which point the
                            // JSON already holds the bet's data.
                            BetSlip.get().clear();
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.btnSalvar).setEnabled(true);
                            Toast.makeText(BilheteActivity.this,
                                    ApiMensagem.de(e, getString(R.string.erro_generico)),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Hides the whole date row when the formatted date is empty, including when the palpite is
     * null; null views are skipped.
     */
    private static void bindSlipWhen(View row, TextView txt, Palpite p) {
        String when = p == null ? "" : Money.ticketWhen(p.date);
        if (txt != null) txt.setText(when);
        if (row != null) {
            row.setVisibility(when.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    class PalpiteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            // The slip item supplies the view type directly, so onCreateViewHolder picks the
            // holder from it.
            return BetSlip.get().slipItems().get(position).type;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inf = LayoutInflater.from(parent.getContext());
            if (viewType == BetSlip.SlipItem.HEADER) {
                return new HeaderH(inf.inflate(R.layout.item_sgm_header, parent, false));
            }
            if (viewType == BetSlip.SlipItem.LEG) {
                return new LegH(inf.inflate(R.layout.item_sgm_leg, parent, false));
            }
            // Any type other than HEADER or LEG gets the single-bet card.
            return new SingleH(inf.inflate(R.layout.item_bilhete, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            BetSlip.SlipItem item = BetSlip.get().slipItems().get(position);
            final Palpite p = item.palpite;

            if (holder instanceof HeaderH) {
                HeaderH h = (HeaderH) holder;
                h.league.setText(p.league);
                TeamLogo.bind(h.itemView, p);
                bindSlipWhen(h.dateRow, h.date, p);
                // The badge text is sgm_badge formatted with the group's size from item.groupSize.
                h.badge.setText(getString(R.string.sgm_badge, item.groupSize));
            } else if (holder instanceof LegH) {
                LegH h = (LegH) holder;
                // Leg rows carry no league or date; the group header shows those once for the
                // whole group.
                h.odd.setText(p.odd + "  " + Money.formatOdd(p.cotacao));
                h.market.setText(p.groupOpp);
                // Set again on every bind, so a recycled row removes the palpite it currently
                // shows rather than an earlier one.
                h.remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BetSlip.get().remove(p);
                    }
                });
            } else {
                // Falls back to SingleH for everything else, matching the default branch of
                // onCreateViewHolder.
                SingleH h = (SingleH) holder;
                h.league.setText(p.league);
                TeamLogo.bind(h.itemView, p);
                h.market.setText(p.groupOpp + ": " + p.odd);
                bindSlipWhen(h.dateRow, h.date, p);
                h.odd.setText(Money.formatOdd(p.cotacao));
                h.remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BetSlip.get().remove(p);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Like the other adapter methods, reads BetSlip on each call instead of a stored copy.
            return BetSlip.get().slipItems().size();
        }

        /**
         * Holds the league, date row, date text and group badge views of item_sgm_header.
         */
        class HeaderH extends RecyclerView.ViewHolder {
            final TextView league;
            final View dateRow;
            final TextView date;
            final TextView badge;

            HeaderH(View v) {
                super(v);
                league = v.findViewById(R.id.txtSgmLeague);
                dateRow = v.findViewById(R.id.rowSgmDate);
                date = v.findViewById(R.id.txtSgmDate);
                badge = v.findViewById(R.id.txtSgmBadge);
            }
        }

        class LegH extends RecyclerView.ViewHolder {
            final TextView odd;
            final TextView market;
            final ImageView remove;

            LegH(View v) {
                super(v);
                odd = v.findViewById(R.id.txtSgmOdd);
                market = v.findViewById(R.id.txtSgmMarket);
                remove = v.findViewById(R.id.btnSgmRemove);
            }
        }

        /**
         * Holds the single-bet card views from item_bilhete, including its own remove button and
         * date row.
         */
        class SingleH extends RecyclerView.ViewHolder {
            final TextView league;
            final TextView market;
            final View dateRow;
            final TextView date;
            final TextView odd;
            final ImageView remove;

            SingleH(View v) {
                super(v);
                league = v.findViewById(R.id.txtLeague);
                market = v.findViewById(R.id.txtMarket);
                dateRow = v.findViewById(R.id.rowDate);
                date = v.findViewById(R.id.txtDate);
                odd = v.findViewById(R.id.txtOdd);
                remove = v.findViewById(R.id.btnRemove);
            }
        }
    }
}
