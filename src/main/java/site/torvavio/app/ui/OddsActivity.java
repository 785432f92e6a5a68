/*
 * Shows the betting markets of one event as a list of named groups, each holding a column of odd
 * buttons, and toggles a tapped odd in the shared BetSlip. Odds are fetched on a single background
 * thread and the results are posted back to the main Handler, where a diffing adapter applies
 * them. For live events, onResume starts a 15-second poll and a clock tick. The poll is
 * rescheduled only after each response, and the clock repaints the header from snapshots that
 * OddsLiveHub delivers through mergeLive. onPause detaches from the hub and cancels both loops,
 * and the SlipBar at the bottom mirrors the slip's count and possible return.
 */
package site.torvavio.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import site.torvavio.app.ApiClient;
import site.torvavio.app.ApiConfig;
import site.torvavio.app.ApiMensagem;
import site.torvavio.app.App;
import site.torvavio.app.BetSlip;
import site.torvavio.app.R;
import site.torvavio.app.model.Esporte;
import site.torvavio.app.model.Limites;
import site.torvavio.app.model.LiveClock;
import site.torvavio.app.model.MatchItem;
import site.torvavio.app.model.Money;
import site.torvavio.app.model.OddItem;
import site.torvavio.app.model.OddsGroups;

/**
 * Mercados e odds de um evento. As seleções são feitas direto na lista.
 */
public class OddsActivity extends AppCompatActivity implements BetSlip.Listener {

    /**
     * partidaId identifies the match for BetSlip lookups, while apiId goes into the odds routes
     * and falls back to partidaId when no event_id extra is sent.
     */
    private long partidaId, apiId;
    private boolean live;
    private String home, away, logoHome, logoAway, league, date;
    private boolean matchPa;

    private RecyclerView recycler;
    private ProgressBar progress;
    private TextView txtEmpty;
    private TextView txtOddsMeta;
    /**
     * Holds the latest snapshot accepted by mergeLive, and its minute field is overwritten on
     * every clock tick.
     */
    private MatchItem liveSnap;
    private GroupAdapter adapter;
    /**
     * With a single thread, fetches run one at a time in submission order, and onDestroy shuts the
     * executor down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Intervalo entre consultas das odds ao vivo. */
    private static final long ODDS_POLL_MS = 15_000L;
    /**
     * The poll tick never reposts itself; scheduleNextOdds queues the next one after each
     * response, so the 15 s interval is counted from the end of the previous fetch.
     */
    private final Runnable oddsPollTick = new Runnable() {
        @Override public void run() {
            if (!screenVisible || isFinishing() || !live) return;
            loadOdds(false);
        }
    };
    /**
     * Set to true in onResume and false in onPause and onDestroy, and every tick and loop start
     * checks it first.
     */
    private boolean screenVisible;

    /** 1 Hz: atualiza o minuto exibido do jogo ao vivo. */
    private final Runnable oddsClockTick = new Runnable() {
        @Override public void run() {
            if (!screenVisible || isFinishing() || !live) return;
            if (liveSnap != null) {
                Integer shown = LiveClock.computeShownMinute(liveSnap, System.currentTimeMillis());
                if (shown != null) liveSnap.minute = String.valueOf(shown);
                paintLiveMeta();
            }
            // The tick reposts even while liveSnap is null, so it keeps running until stopOddsLoop
            // removes it or a guard above fails.
            main.postDelayed(this, ApiConfig.LIVE_CLOCK_MS);
        }
    };
    /**
     * Limits error toasts to one per run of consecutive failures while odds are already listed,
     * and a successful load resets it.
     */
    private boolean oddsErrorToasted;
    private SlipBar slipBar;
    private View boxSgm;
    private SwitchCompat swSgm;
    private TextView txtSgmHint;
    /**
     * Stays true while bindSgmUi sets the switch from code, so the change listener does not write
     * that value back into BetSlip.
     */
    private boolean sgmBinding;
    /**
     * Set on the main thread before the fetch is submitted and cleared inside the posted result,
     * so loadOdds calls made in between are dropped.
     */
    private boolean oddsInFlight;
    private String sport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_odds);
        InsetsHelper.forActivity(this);

        partidaId = getIntent().getLongExtra("match_id", 0);
        apiId = getIntent().getLongExtra("event_id", 0);
        if (apiId == 0) apiId = partidaId;
        live = getIntent().getBooleanExtra("live", false);
        home = nz(getIntent().getStringExtra("home"));
        away = nz(getIntent().getStringExtra("away"));
        logoHome = nz(getIntent().getStringExtra("logo_home"));
        logoAway = nz(getIntent().getStringExtra("logo_away"));
        league = nz(getIntent().getStringExtra("league"));
        date = nz(getIntent().getStringExtra("date"));
        sport = Esporte.labelPalpite(nz(getIntent().getStringExtra("sport")));
        matchPa = getIntent().getBooleanExtra("pa", false);

        ((TextView) findViewById(R.id.txtOddsTitle)).setText(home + " x " + away);
        txtOddsMeta = findViewById(R.id.txtOddsMeta);
        txtEmpty = findViewById(R.id.txtOddsEmpty);
        progress = findViewById(R.id.progressOdds);

        boxSgm = findViewById(R.id.boxSgm);
        swSgm = findViewById(R.id.swSgm);
        txtSgmHint = findViewById(R.id.txtSgmHint);
        // Only real user toggles reach BetSlip, because programmatic changes are filtered out by
        // sgmBinding.
        swSgm.setOnCheckedChangeListener((btn, on) -> {
            if (sgmBinding) return;
            BetSlip.get().setSgmEnabled(partidaId, apiId, on);
            refreshSgmHint();
        });
        bindSgmUi();

        slipBar = new SlipBar(this);
        findViewById(R.id.btnOddsBack).setOnClickListener(v -> finish());
        slipBar.setOnFinalizar(v -> abrirBilhete());

        recycler = findViewById(R.id.recyclerOdds);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        adapter = new GroupAdapter();
        recycler.setAdapter(adapter);

        BetSlip.get().addListener(this);
        // Paints the slip bar and the multi-bet toggle from the current slip before any odds
        // arrive.
        onChanged();

        // A pre-match event loads once here as a user-initiated load, while a live event starts
        // fetching in onResume instead.
        if (!live) {
            loadOdds(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        screenVisible = true;
        // Attaching replays every stored snapshot through mergeLive, so the live header can be
        // filled before the next publish.
        OddsLiveHub.attach(this);
        onChanged();
        if (live) {
            startOddsLoop(true);
            startOddsClock();
        }
    }

    @Override
    protected void onPause() {
        screenVisible = false;
        OddsLiveHub.detach(this);
        stopOddsLoop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        screenVisible = false;
        OddsLiveHub.detach(this);
        stopOddsLoop();
        BetSlip.get().removeListener(this);
        io.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onChanged() {
        if (slipBar != null) slipBar.refresh();
        if (adapter != null) adapter.notifyDataSetChanged();
        bindSgmUi();
    }

    /** Múltipla Aposta: visível se o backend liberar (sgm_ativa) e o esporte permitir. */
    private void bindSgmUi() {
        if (boxSgm == null || swSgm == null) return;
        // The box is shown only when the loaded limits enable it and the sport is not basketball,
        // and while hidden the switch is not synced.
        boolean ativa = BetSlip.get().limites.sgmAtiva()
                && !Esporte.isBasqueteSlug(sport);
        boxSgm.setVisibility(ativa ? View.VISIBLE : View.GONE);
        if (!ativa) return;
        sgmBinding = true;
        swSgm.setChecked(BetSlip.get().sgmEnabled(partidaId, apiId));
        sgmBinding = false;
        refreshSgmHint();
    }

    private void refreshSgmHint() {
        if (txtSgmHint == null) return;
        txtSgmHint.setText(swSgm.isChecked() ? R.string.multiplas_aposta_on : R.string.multiplas_aposta_off);
    }

    private void abrirBilhete() {
        // An empty slip shows a toast and opens nothing, otherwise the stake typed in the SlipBar
        // is passed to BilheteActivity.
        if (BetSlip.get().size() == 0) {
            Toast.makeText(this, R.string.selecione_odd, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent it = new Intent(this, BilheteActivity.class);
        it.putExtra(BilheteActivity.EXTRA_VALOR, slipBar.valor());
        startActivity(it);
    }

    private void startOddsLoop(boolean immediate) {
        // The guard runs before removeCallbacks, so a queued tick is removed only when a new load
        // or tick replaces it.
        if (!live || !screenVisible || isFinishing()) return;
        main.removeCallbacks(oddsPollTick);
        if (immediate) {
            loadOdds(false);
        } else {
            main.postDelayed(oddsPollTick, ODDS_POLL_MS);
        }
    }

    private void stopOddsLoop() {
        main.removeCallbacks(oddsPollTick);
        main.removeCallbacks(oddsClockTick);
    }

    private void startOddsClock() {
        // Callbacks are removed before the guard, so calling this while hidden or pre-match still
        // cancels a running clock.
        main.removeCallbacks(oddsClockTick);
        if (!live || !screenVisible || isFinishing()) return;
        main.post(oddsClockTick);
    }

    void mergeLive(MatchItem m) {
        if (m == null) return;
        // A snapshot is accepted when any of four id comparisons holds; with partidaId 10 and
        // apiId 20, a snapshot whose eventId is 20 is accepted even if its own id is 7.
        if (m.matchKey() != partidaId && m.id != partidaId
                && m.eventId != apiId && m.matchKey() != apiId) return;
        liveSnap = m;
        paintLiveMeta();
    }

    private void paintLiveMeta() {
        if (txtOddsMeta == null) return;
        if (!live || liveSnap == null) {
            txtOddsMeta.setVisibility(View.GONE);
            return;
        }
        String status = Esporte.labelStatusAoVivo(liveSnap);
        String placar = Esporte.placar(liveSnap);
        String line = status;
        // The score is appended after two spaces only when it is non-empty, and if the status is
        // also empty the line is hidden.
        if (!placar.isEmpty()) line = line + "  " + placar;
        txtOddsMeta.setText(line);
        txtOddsMeta.setVisibility(line.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void scheduleNextOdds() {
        // Pre-match screens return here, which is why they never poll again after the first load.
        if (!live || !screenVisible || isFinishing()) return;
        main.removeCallbacks(oddsPollTick);
        main.postDelayed(oddsPollTick, ODDS_POLL_MS);
    }

    private void loadOdds(boolean userInitiated) {
        if (oddsInFlight) return;
        oddsInFlight = true;
        // Whether this is the first load depends on the adapter being empty at call time, and only
        // then is the spinner shown.
        boolean first = adapter.getItemCount() == 0;
        if (first) {
            progress.setVisibility(View.VISIBLE);
            if (txtEmpty.getVisibility() != View.VISIBLE) txtEmpty.setVisibility(View.GONE);
        }
        io.execute(() -> {
            try {
                ApiClient api = App.get().api;
                // Limits are reloaded on the first or a user-initiated load, and a failure there
                // is swallowed so the odds fetch still runs with the previous limits.
                if (userInitiated || first) {
                    try { BetSlip.get().limites = Limites.carregar(api); } catch (Exception ignored) {}
                }
                String resp;
                // Basketball uses its own route helper, live events use the live route, and
                // pre-match events use the logged-in route when a session exists or the public
                // route otherwise.
                if (Esporte.isBasqueteSlug(sport)) {
                    resp = api.getPreferAuth(Esporte.rotaOdds(live, sport) + apiId);
                } else if (live) {
                    resp = api.getPreferAuth("/site-list-odds-live/" + apiId);
                } else if (api.session().isLoggedIn()) {
                    resp = api.get("/list-odds/" + apiId);
                } else {
                    resp = api.get("/site-list-odds/" + apiId);
                }
                List<OddsGroups> groups = OddsGroups.parse(resp);
                main.post(() -> {
                    oddsInFlight = false;
                    progress.setVisibility(View.GONE);
                    // Rebinds the multi-bet box because the limits may have been reloaded on the
                    // background thread.
                    bindSgmUi();
                    adapter.setGroups(groups);
                    oddsErrorToasted = false;
                    if (groups.isEmpty()) {
                        txtEmpty.setText(live ? getString(R.string.odds_live_vazio)
                                : Esporte.isBasqueteSlug(sport) ? getString(R.string.sem_mercados)
                                        : "Nenhum mercado neste jogo.");
                        txtEmpty.setVisibility(View.VISIBLE);
                    } else {
                        txtEmpty.setVisibility(View.GONE);
                    }
                    scheduleNextOdds();
                });
            } catch (Exception e) {
                main.post(() -> {
                    oddsInFlight = false;
                    progress.setVisibility(View.GONE);
                    String msg = ApiMensagem.de(e, getString(R.string.erro_odds));
                    // The error text replaces the list area only when nothing is shown, so a
                    // failed poll leaves the previous odds visible.
                    boolean semDados = adapter.getItemCount() == 0;
                    if (semDados) {
                        txtEmpty.setText(msg);
                        txtEmpty.setVisibility(View.VISIBLE);
                    }
                    // With odds on screen, only the first failure of a streak toasts; with none,
                    // every failure toasts.
                    if (semDados || !oddsErrorToasted) {
                        oddsErrorToasted = true;
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                    }
                    scheduleNextOdds();
                });
            }
        });
    }

    private static String nz(String s) { return s == null ? "" : s; }

    int dp(int dp) {
        // Converts dp to pixels with rounding, so at density 2.75 dp(44) becomes round(121.0) =
        // 121 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.H> {
        private List<OddsGroups> groups = new ArrayList<>();

        /** Diff por conteúdo: só rebinda os grupos cujo conteúdo visível mudou. */
        void setGroups(List<OddsGroups> novos) {
            // A null list is treated as empty, which clears every group through the diff.
            final List<OddsGroups> next = novos == null ? new ArrayList<>() : novos;
            final List<OddsGroups> antigos = this.groups;
            DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override public int getOldListSize() { return antigos.size(); }
                @Override public int getNewListSize() { return next.size(); }
                @Override public boolean areItemsTheSame(int oldPos, int newPos) {
                    // Groups are matched by name, and sameVisible decides whether a matched group
                    // is rebound, with move detection turned off.
                    return antigos.get(oldPos).name.equals(next.get(newPos).name);
                }
                @Override public boolean areContentsTheSame(int oldPos, int newPos) {
                    return antigos.get(oldPos).sameVisible(next.get(newPos));
                }
            }, false);
            // The new list is stored before dispatching, because the rebinds triggered by the diff
            // read groups.
            this.groups = next;
            diff.dispatchUpdatesTo(this);
        }

        @Override
        public H onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_odd_group, parent, false);
            return new H(v);
        }

        @Override
        public void onBindViewHolder(H h, int pos) {
            OddsGroups g = groups.get(pos);
            h.txt.setText(g.name);
            // Each bind rebuilds all rows from scratch, so no listener or selection state carries
            // over from a recycled holder.
            h.box.removeAllViews();
            for (OddItem o : g.odds) {
                // For basketball, odds whose price fails the validity check are skipped entirely
                // rather than shown locked.
                if (Esporte.isBasqueteSlug(sport) && !Esporte.oddCotacaoValida(o)) {
                    continue;
                }
                View row = LayoutInflater.from(OddsActivity.this)
                        .inflate(R.layout.item_odd_btn, h.box, false);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(44));
                lp.topMargin = dp(4);
                row.setLayoutParams(lp);

                TextView txt = row.findViewById(R.id.txtOddBtn);
                ImageView lock = row.findViewById(R.id.imgOddLock);
                // A locked odd shows only the lock icon and gets no click handler.
                if (o.locked()) {
                    txt.setVisibility(View.GONE);
                    lock.setVisibility(View.VISIBLE);
                    row.setClickable(false);
                    row.setOnClickListener(null);
                } else {
                    lock.setVisibility(View.GONE);
                    txt.setVisibility(View.VISIBLE);
                    txt.setText(o.odd + "   " + Money.formatOdd(o.cotacao));
                    // Selection is read from BetSlip at bind time, so the highlight depends on
                    // onChanged rebinding after each toggle.
                    boolean sel = BetSlip.get().contains(partidaId, apiId, o);
                    row.setBackgroundResource(sel ? R.drawable.bg_odds_selected : R.drawable.bg_odds);
                    txt.setTextColor(getResources().getColor(
                            sel ? R.color.text_white : R.color.text_dark));
                    row.setOnClickListener(v -> {
                        OddItem alvo = o;
                        // On a live screen, an odd whose type is null or lacks "live" in any case,
                        // such as "pre", is copied with its type set to "live" before being
                        // toggled.
                        if (live && (o.type == null || !o.type.toLowerCase().contains("live"))) {
                            alvo = new OddItem(o.id, o.odd, o.cotacao, o.groupOpp, "live",
                                    o.cotacaoOriginal, o.superOdds);
                        }
                        MatchItem fake = new MatchItem(
                                partidaId, apiId, Esporte.labelPalpite(sport),
                                home, away, logoHome, logoAway, date, 0,
                                league, "", "", alvo, null, null, matchPa);
                        // toggle returns a message when the selection is refused and null on
                        // success.
                        String err = BetSlip.get().toggle(fake, alvo);
                        if (err != null) {
                            Toast.makeText(OddsActivity.this, err, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                h.box.addView(row);
            }
        }

        @Override public int getItemCount() { return groups.size(); }

        class H extends RecyclerView.ViewHolder {
            final TextView txt;
            final LinearLayout box;
            H(View v) {
                super(v);
                txt = v.findViewById(R.id.txtGroup);
                box = v.findViewById(R.id.boxOdds);
            }
        }
    }
}
