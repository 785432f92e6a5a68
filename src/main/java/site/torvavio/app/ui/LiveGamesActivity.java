/*
 * Shows matches grouped by league in one of three modes chosen by intent extras: live, one day's
 * pre-match list, or a single league. Network work runs on one background thread, and results are
 * posted back to the main-thread handler, which updates the adapter, the empty-state text and the
 * odds hub. In live mode, a poll runnable reloads the list and a clock runnable ticks the adapter,
 * both only while the screen is visible. Other modes instead schedule a single reload for the next
 * kickoff. A manual league search sets searchOverride, so polling stops overwriting its results
 * until a user-initiated load or onResume clears it.
 */
package site.torvavio.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import site.torvavio.app.ApiClient;
import site.torvavio.app.ApiConfig;
import site.torvavio.app.ApiMensagem;
import site.torvavio.app.App;
import site.torvavio.app.BetSlip;
import site.torvavio.app.MediaUrl;
import site.torvavio.app.R;
import site.torvavio.app.model.Esporte;
import site.torvavio.app.model.LeagueBlock;
import site.torvavio.app.model.Limites;
import site.torvavio.app.model.MatchItem;
import site.torvavio.app.model.Money;
import site.torvavio.app.model.OddItem;

/** "Jogos ao vivo" e "Campeonatos". */
public class LiveGamesActivity extends AppCompatActivity implements BetSlip.Listener {

  /**
   * Intent extra keys. An unrecognised mode, or league mode with an empty query, loads the live
   * catalogue in fetchLeagues but gets no polling, because every live check compares against
   * MODE_LIVE.
   */
  public static final String EXTRA_MODE = "mode";
  public static final String EXTRA_TITLE = "title";
  public static final String EXTRA_DAY = "day";
  public static final String EXTRA_LEAGUE = "league";
  public static final String EXTRA_SPORT = "sport";
  public static final String MODE_LIVE = "live";
  public static final String MODE_DAY = "day";
  public static final String MODE_LEAGUE = "league";
  /**
   * A kickoff must be more than this far ahead to be scheduled, so games that start within a
   * second of now, or have already started, never trigger a reload.
   */
  private static final long KICKOFF_EXTRA_MS = 1_000L;

  /**
   * A single thread makes boot, list loads and searches run one after another in the order they
   * are submitted; it is shut down in onDestroy.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * The flags below are written on the main thread, from lifecycle methods and from runnables
   * posted to this handler.
   */
  private final Handler main = new Handler(Looper.getMainLooper());

  private ApiClient api;
  private String mode = MODE_LIVE;
  private int dayIndex;
  private String leagueQuery;
  /**
   * True from the moment a list request is queued until its result is handled on the main thread;
   * it keeps list loads from overlapping.
   */
  private boolean listInFlight;
  /** A user load (refresh, sport switch) asked for while another one ran. */
  private boolean reloadPending;
  /**
   * Set in onResume and cleared in onPause and onDestroy; each scheduled runnable checks it, so
   * nothing reloads while the screen is hidden.
   */
  private boolean screenVisible;
  /** Após busca manual, não sobrescreve com o polling da rota ao vivo. */
  private boolean searchOverride;
  /**
   * Set once an error toast is shown and cleared after a successful apply, so a run of failed
   * polls toasts only once while the list still has items.
   */
  private boolean liveErrorToasted;
  /**
   * Holds the previous result so goal flashes can compare against it and onResume can reschedule
   * the kickoff reload; applyLeagues never leaves it null.
   */
  private List<LeagueBlock> lastLeagues = new ArrayList<>();

  private DrawerLayout drawer;
  private SwipeRefreshLayout swipe;
  private TextView txtEmpty;
  private LiveListAdapter adapter;
  private SlipBar slipBar;

  /**
   * A missing intent or a missing mode extra counts as live, matching the default onCreate
   * applies.
   */
  public static boolean isLiveMode(Intent intent) {
    if (intent == null) return true;
    String m = intent.getStringExtra(EXTRA_MODE);
    return m == null || MODE_LIVE.equals(m);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_live_games);
    InsetsHelper.forActivity(this);
    api = App.get().api;

    mode = getIntent().getStringExtra(EXTRA_MODE);
    if (mode == null) mode = MODE_LIVE;
    dayIndex = getIntent().getIntExtra(EXTRA_DAY, 0);
    leagueQuery = getIntent().getStringExtra(EXTRA_LEAGUE);
    String sportExtra = getIntent().getStringExtra(EXTRA_SPORT);
    // A null or empty sport extra keeps whichever sport Esporte already has active.
    if (sportExtra != null && !sportExtra.isEmpty()) {
      Esporte.setAtivo(sportExtra);
    }

    drawer = findViewById(R.id.drawer);
    swipe = findViewById(R.id.swipe);
    txtEmpty = findViewById(R.id.txtEmpty);
    slipBar = new SlipBar(this);

    RecyclerView recycler = findViewById(R.id.recycler);
    recycler.setLayoutManager(new LinearLayoutManager(this));
    recycler.setClipChildren(false);
    recycler.setClipToPadding(false);
    adapter = new LiveListAdapter(new LiveListAdapter.Callback() {
      @Override public void onOdd(MatchItem match, OddItem odd) {
        // A non-null return is an error message for the user, shown as a long toast.
        String err = BetSlip.get().toggle(match, odd);
        if (err != null) Toast.makeText(LiveGamesActivity.this, err, Toast.LENGTH_LONG).show();
      }

      @Override public void onMore(MatchItem match) {
        Intent i = new Intent(LiveGamesActivity.this, OddsActivity.class);
        i.putExtra("match_id", match.id);
        // An eventId of 0 is treated as unset, so the match id is sent as the event id instead.
        i.putExtra("event_id",
            match.eventId != 0L ? match.eventId : match.id);
        // The odds screen opens as live if the match itself is a live type or if it was opened
        // from the live list.
        i.putExtra("live", match.isLiveType() || MODE_LIVE.equals(mode));
        i.putExtra("home", match.home);
        i.putExtra("away", match.away);
        i.putExtra("logo_home", MediaUrl.resolve(match.logoHome));
        i.putExtra("logo_away", MediaUrl.resolve(match.logoAway));
        i.putExtra("league", match.leagueTitle);
        i.putExtra("date", match.dateIso);
        i.putExtra("sport", Esporte.labelPalpite(match.sport));
        i.putExtra("pa", match.pa);
        startActivity(i);
      }
    });
    adapter.setLiveScreen(MODE_LIVE.equals(mode));
    recycler.setAdapter(adapter);

    String title = getIntent().getStringExtra(EXTRA_TITLE);
    if (title == null || title.isEmpty()) {
      title = getString(MODE_LIVE.equals(mode) ? R.string.title_live : R.string.title_campeonatos);
    }
    ((TextView) findViewById(R.id.txtTitle)).setText(title);
    // Non-live modes use the per-day empty text here; the live empty text is set in applyLeagues.
    if (!MODE_LIVE.equals(mode)) {
      txtEmpty.setText(R.string.vazio_dia);
    }

    NavHelper.bind(this, drawer, findViewById(R.id.nav));
    findViewById(R.id.btnSearch).setOnClickListener(v -> searchLeague());
    slipBar.setOnFinalizar(v -> abrirBilhete());
    swipe.setOnRefreshListener(() -> loadMatches(true));
    bindSportTabs();
    // Registered here and removed in onDestroy; the onChanged call that follows draws the current
    // slip state before any change arrives.
    BetSlip.get().addListener(this);
    onChanged();
    bootAndLoad();
  }

  @Override protected void onResume() {
    super.onResume();
    screenVisible = true;
    onChanged();
    // Returning to the live screen drops any manual search and restarts polling with an immediate
    // load.
    if (MODE_LIVE.equals(mode)) {
      searchOverride = false;
      startLiveLoop(true);
    } else {
      // onPause dropped the kickoff reload: it is set again from the list shown.
      scheduleKickoffRefresh(lastLeagues);
    }
  }

  @Override protected void onPause() {
    screenVisible = false;
    // Removes all three scheduled runnables, including kickoffRefresh, so nothing reloads in the
    // background.
    stopLiveLoop();
    super.onPause();
  }

  @Override protected void onDestroy() {
    screenVisible = false;
    stopLiveLoop();
    BetSlip.get().removeListener(this);
    io.shutdownNow();
    super.onDestroy();
  }

  @Override public void onChanged() {
    slipBar.refresh();
    adapter.notifyDataSetChanged();
  }

  /**
   * Loads limits before the first list because bindSportTabs reads BetSlip limites to decide
   * whether the basketball tab appears. Failures are swallowed, so the tabs still bind with
   * whatever limits were already set. Live mode skips the load here because onResume has already
   * queued one, and the single-thread executor runs that load after this task.
   */
  private void bootAndLoad() {
    swipe.setRefreshing(true);
    io.execute(() -> {
      try {
        api.get("/site-identidade");
        BetSlip.get().limites = Limites.carregar(api);
      } catch (Exception ignored) {}
      main.post(() -> {
        bindSportTabs();
        if (!MODE_LIVE.equals(mode)) {
          loadMatches(true);
        } else {
          swipe.setRefreshing(false);
        }
      });
    });
  }

  /**
   * Reposts itself every LIVE_CLOCK_MS and stops on its own once hidden, finishing or out of live
   * mode; stopLiveLoop only has to remove the pending post.
   */
  private final Runnable clockTick = new Runnable() {
    @Override public void run() {
      if (!screenVisible || isFinishing() || !MODE_LIVE.equals(mode)) return;
      adapter.tickClock();
      main.postDelayed(this, ApiConfig.LIVE_CLOCK_MS);
    }
  };

  /**
   * Runs once per post. scheduleNextLive reposts it after each result, so the next poll waits for
   * the previous response plus LIVE_POLL_MS instead of firing at a fixed rate.
   */
  private final Runnable livePollTick = new Runnable() {
    @Override public void run() {
      if (!screenVisible || isFinishing() || !MODE_LIVE.equals(mode) || searchOverride) return;
      loadMatches(false);
    }
  };

  /** Atualiza a lista de jogos ao vivo de tempos em tempos. */
  private void startLiveLoop(boolean immediate) {
    if (!MODE_LIVE.equals(mode) || !screenVisible || isFinishing()) return;
    // Removing first keeps a second resume from leaving two poll chains pending.
    main.removeCallbacks(livePollTick);
    startClock();
    if (immediate) {
      loadMatches(false);
    } else {
      main.postDelayed(livePollTick, ApiConfig.LIVE_POLL_MS);
    }
  }

  private void startClock() {
    // Removing before posting keeps a single clock chain; otherwise each call would add another
    // and ticks would double.
    main.removeCallbacks(clockTick);
    if (!MODE_LIVE.equals(mode) || !screenVisible || isFinishing()) return;
    main.post(clockTick);
  }

  private void stopLiveLoop() {
    main.removeCallbacks(livePollTick);
    main.removeCallbacks(clockTick);
    main.removeCallbacks(kickoffRefresh);
  }

  private void scheduleNextLive() {
    if (!screenVisible || !MODE_LIVE.equals(mode) || isFinishing() || searchOverride) return;
    main.removeCallbacks(livePollTick);
    main.postDelayed(livePollTick, ApiConfig.LIVE_POLL_MS);
  }

  /** Fora do modo ao vivo: recarrega a lista quando o próximo jogo começa. */
  private final Runnable kickoffRefresh = new Runnable() {
    // Fires once; the load it starts reaches applyLeagues, which schedules the following kickoff.
    @Override public void run() {
      if (!screenVisible || isFinishing() || MODE_LIVE.equals(mode)) return;
      loadMatches(false);
    }
  };

  /**
   * @param userInitiated pull-to-refresh, troca de esporte etc.: mostra o spinner e desfaz a busca manual
   */
  private void loadMatches(boolean userInitiated) {
    // While a live search is shown, background polls are dropped; only a user load clears the
    // override.
    if (MODE_LIVE.equals(mode) && searchOverride && !userInitiated) return;
    if (userInitiated) searchOverride = false;
    // Only one list request runs at a time. A user refresh or sport switch that arrives during one
    // runs when it ends, in place of its outdated result.
    if (listInFlight) {
      // A background poll arriving during a request is dropped rather than queued, since the
      // running request will refresh the list anyway.
      if (userInitiated) reloadPending = true;
      return;
    }
    listInFlight = true;
    // The spinner also shows for a background load when the list is empty, so the first live load
    // shows progress.
    boolean showSpinner = userInitiated || adapter.getItemCount() == 0;
    if (showSpinner) swipe.setRefreshing(true);
    io.execute(() -> {
      try {
        // Runs on the io thread and reads mode, dayIndex and leagueQuery from there.
        List<LeagueBlock> leagues = fetchLeagues();
        main.post(() -> {
          listInFlight = false;
          // A pending user reload replaces this result: the fetched leagues are discarded, and the
          // spinner stays on because loadMatches(true) turns it on again. The reload's own
          // completion schedules the next poll.
          if (reloadPending && !isDestroyed()) { reloadPending = false; loadMatches(true); return; }
          swipe.setRefreshing(false);
          // A manual search that landed while this load ran keeps its results.
          if (MODE_LIVE.equals(mode) && searchOverride) return;
          applyLeagues(leagues);
          liveErrorToasted = false;
          // The next poll is scheduled after every result, success or failure, so a failure does
          // not end live polling.
          if (MODE_LIVE.equals(mode)) scheduleNextLive();
        });
      } catch (Exception e) {
        main.post(() -> {
          listInFlight = false;
          if (reloadPending && !isDestroyed()) { reloadPending = false; loadMatches(true); return; }
          swipe.setRefreshing(false);
          showError(e);
          if (MODE_LIVE.equals(mode)) scheduleNextLive();
        });
      }
    });
  }

  private void applyLeagues(List<LeagueBlock> leagues) {
    // This must run before lastLeagues is replaced, because it compares the incoming list against
    // the previous one.
    applyLiveMatchesData(leagues);
    // A null result becomes an empty list, so the adapter, publishOpenOdds and later loops can
    // iterate it.
    lastLeagues = leagues != null ? leagues : new ArrayList<>();
    adapter.setLeagues(lastLeagues);
    publishOpenOdds();
    scheduleKickoffRefresh(lastLeagues);
    // Empty means a null list or one whose blocks all have no matches; for example, two leagues
    // with zero matches each still show the empty text.
    boolean empty = leagues == null;
    if (!empty) {
      empty = true;
      for (LeagueBlock b : leagues) {
        if (!b.matches.isEmpty()) { empty = false; break; }
      }
    }
    if (empty) {
      if (MODE_LIVE.equals(mode)) txtEmpty.setText(R.string.vazio_live);
      txtEmpty.setVisibility(View.VISIBLE);
    } else {
      txtEmpty.setVisibility(View.GONE);
    }
    // A search calls stopLiveLoop, which removes the clock; restarting it here keeps live clocks
    // ticking while polling stays stopped.
    if (MODE_LIVE.equals(mode) && screenVisible) startClock();
  }

  /** Relógio local + flash de gol comparando com a lista anterior. */
  private void applyLiveMatchesData(List<LeagueBlock> incoming) {
    // A null list leaves the previous matches untouched; applyLeagues then clears them.
    if (incoming == null) return;
    long now = System.currentTimeMillis();
    Map<Long, MatchItem> old = new HashMap<>();
    for (LeagueBlock b : lastLeagues) {
      for (MatchItem m : b.matches) {
        // Matches are keyed by matchKey; if two share a key, the later one wins.
        old.put(m.matchKey(), m);
      }
    }
    for (LeagueBlock b : incoming) {
      for (MatchItem m : b.matches) {
        // Every incoming match is stamped with the same instant, so local clocks count from this
        // fetch.
        m.stampClock(now);
        MatchItem prev = old.get(m.matchKey());
        // Only a match that was also in the previous list can flash a goal.
        if (prev != null) m.applyGolFlash(prev, now);
      }
    }
  }

  /** Publica os jogos atuais para a página de cotações. */
  private void publishOpenOdds() {
    for (LeagueBlock b : lastLeagues) {
      for (MatchItem m : b.matches) {
        OddsLiveHub.publish(m);
      }
    }
  }

  private void scheduleKickoffRefresh(List<LeagueBlock> leagues) {
    // Removing first keeps at most one kickoff reload pending.
    main.removeCallbacks(kickoffRefresh);
    if (leagues == null || MODE_LIVE.equals(mode) || !screenVisible) return;
    long now = System.currentTimeMillis();
    // Zero means none found; kickoffMs returns 0 for a missing or unparseable date, which the skip
    // test below drops.
    long soonest = 0;
    for (LeagueBlock b : leagues) {
      for (MatchItem m : b.matches) {
        long t = kickoffMs(m.dateIso);
        if (t <= now + KICKOFF_EXTRA_MS) continue;
        if (soonest == 0 || t < soonest) soonest = t;
      }
    }
    if (soonest == 0) return;
    // The delay is capped at six hours. For example, a kickoff ten minutes away waits 600000 ms,
    // while one nine hours away reloads after six hours and that load schedules again.
    long delay = Math.min(soonest - now, 6 * 60 * 60 * 1000L);
    main.postDelayed(kickoffRefresh, delay);
  }

  private static long kickoffMs(String iso) {
    if (iso == null || iso.isEmpty()) return 0;
    // Money.isoToPayloadDate is expected to yield the pattern below, which is parsed in the
    // device's default time zone; a new formatter is built on each call.
    String d = Money.isoToPayloadDate(iso);
    try {
      SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
      Date parsed = f.parse(d);
      return parsed != null ? parsed.getTime() : 0;
    } catch (Exception e) {
      return 0;
    }
  }

  private List<LeagueBlock> fetchLeagues() throws Exception {
    // Day mode asks for the pre-match list of dayIndex.
    if (MODE_DAY.equals(mode)) {
      return LeagueBlock.parse(api.get(api.path(Esporte.rotaListaPre(dayIndex))));
    }
    // For football, league mode first tries the server search. For basketball, or when the search
    // returns no matches, it merges the first three day lists (indices 0 to 2) and keeps the
    // blocks whose league equals the query, ignoring case.
    if (MODE_LEAGUE.equals(mode) && leagueQuery != null && !leagueQuery.isEmpty()) {
      if (!Esporte.isBasqueteAtivo()) {
        JsonObject body = new JsonObject();
        body.addProperty("league", leagueQuery);
        List<LeagueBlock> found = LeagueBlock.parse(api.postJson(api.path("/site-search-league"), body));
        if (hasMatches(found)) return found;
      }
      List<LeagueBlock> merged = new ArrayList<>();
      // safeGet turns a failed day into an empty array, so one failing day does not fail the whole
      // load.
      merged.addAll(LeagueBlock.parse(safeGet(api.path(Esporte.rotaListaPre(0)))));
      merged.addAll(LeagueBlock.parse(safeGet(api.path(Esporte.rotaListaPre(1)))));
      merged.addAll(LeagueBlock.parse(safeGet(api.path(Esporte.rotaListaPre(2)))));
      List<LeagueBlock> filtered = new ArrayList<>();
      for (LeagueBlock b : merged) {
        if (b.league != null && b.league.equalsIgnoreCase(leagueQuery)) {
          filtered.add(b);
        }
      }
      return filtered;
    }
    /* MODE_LIVE ou fallback: catálogo ao vivo. */
    return LeagueBlock.parse(api.getPreferAuth(Esporte.rotaLive()));
  }

  private void bindSportTabs() {
    bindSportTabs(this, () -> loadMatches(true));
  }

  /** Also draws the championships screen's tabs; reload runs after a switch. */
  static void bindSportTabs(Activity a, Runnable reload) {
    View box = a.findViewById(R.id.boxSportTabs);
    View tabF = a.findViewById(R.id.tabFutebol);
    View tabB = a.findViewById(R.id.tabBasquete);
    View colEmp = a.findViewById(R.id.txtColEmpate);
    // Basketball shows only when the limits allow it; if it is hidden while basketball is active,
    // football is forced so the list matches the visible tabs.
    boolean show = Esporte.opBasqueteAtivo(BetSlip.get().limites);
    if (!show && Esporte.isBasqueteAtivo()) Esporte.setAtivo(Esporte.FUTEBOL);
    if (box != null) box.setVisibility(show ? View.VISIBLE : View.GONE);
    boolean bq = Esporte.isBasqueteAtivo();
    if (tabF != null) {
      tabF.setBackgroundResource(bq ? R.drawable.bg_sport_tab_off : R.drawable.bg_sport_tab_on);
      // Tapping the already active tab does nothing; otherwise the tab switches the sport, redraws
      // the tabs with their new listeners, and then reloads.
      tabF.setOnClickListener(v -> {
        if (!Esporte.isBasqueteAtivo()) return;
        Esporte.setAtivo(Esporte.FUTEBOL);
        bindSportTabs(a, reload);
        reload.run();
      });
    }
    if (tabB != null) {
      tabB.setBackgroundResource(bq ? R.drawable.bg_sport_tab_on : R.drawable.bg_sport_tab_off);
      tabB.setOnClickListener(v -> {
        if (Esporte.isBasqueteAtivo()) return;
        Esporte.setAtivo(Esporte.BASQUETE);
        bindSportTabs(a, reload);
        reload.run();
      });
    }
    if (colEmp != null) {
      // The draw column is hidden for basketball.
      colEmp.setVisibility(bq ? View.GONE : View.VISIBLE);
    }
  }

  private String safeGet(String path) {
    try {
      return api.get(path);
    } catch (Exception e) {
      // An empty JSON array stands in for a failed request, so the parse yields no blocks.
      return "[]";
    }
  }

  /**
   * True as soon as any block has at least one match; a null list or one with only empty blocks
   * gives false.
   */
  private static boolean hasMatches(List<LeagueBlock> list) {
    if (list == null) return false;
    for (LeagueBlock b : list) {
      if (!b.matches.isEmpty()) return true;
    }
    return false;
  }

  /**
   * Basketball filters the three day lists by case-insensitive substring, so a query of "liga"
   * keeps any league whose name contains it; football uses the server search. Blank input closes
   * the dialog without loading.
   */
  private void searchLeague() {
    final EditText input = new EditText(this);
    input.setHint(R.string.buscar);
    input.setInputType(InputType.TYPE_CLASS_TEXT);
    new AlertDialog.Builder(this)
        .setTitle(R.string.buscar)
        .setView(input)
        .setPositiveButton(android.R.string.ok, (d, w) -> {
          String q = input.getText().toString().trim();
          if (q.isEmpty()) return;
          swipe.setRefreshing(true);
          io.execute(() -> {
            try {
              List<LeagueBlock> leagues;
              if (Esporte.isBasqueteAtivo()) {
                List<LeagueBlock> merged = new ArrayList<>();
                merged.addAll(LeagueBlock.parse(safeGet(api.path(Esporte.rotaListaPre(0)))));
                merged.addAll(LeagueBlock.parse(safeGet(api.path(Esporte.rotaListaPre(1)))));
                merged.addAll(LeagueBlock.parse(safeGet(api.path(Esporte.rotaListaPre(2)))));
                List<LeagueBlock> filtered = new ArrayList<>();
                for (LeagueBlock b : merged) {
                  if (b.league != null && b.league.toLowerCase().contains(q.toLowerCase())) {
                    filtered.add(b);
                  }
                }
                leagues = filtered;
              } else {
                JsonObject body = new JsonObject();
                body.addProperty("league", q);
                leagues = LeagueBlock.parse(api.postJson(api.path("/site-search-league"), body));
              }
              List<LeagueBlock> list = leagues;
              main.post(() -> {
                swipe.setRefreshing(false);
                // The result is applied even if a live load is still running; that load sees
                // searchOverride when it returns and keeps these results.
                searchOverride = true;
                stopLiveLoop();
                applyLeagues(list);
              });
            } catch (Exception e) {
              // On failure, the override and the current list stay as they were.
              main.post(() -> { swipe.setRefreshing(false); showError(e); });
            }
          });
        })
        .setNegativeButton(R.string.cancelar, null)
        .show();
  }

  private void abrirBilhete() {
    // An empty slip shows a hint instead of opening the ticket screen.
    if (BetSlip.get().size() == 0) {
      Toast.makeText(this, R.string.selecione_odd, Toast.LENGTH_SHORT).show();
      return;
    }
    Intent i = new Intent(this, BilheteActivity.class);
    // The stake typed in the slip bar is handed to the ticket screen.
    i.putExtra(BilheteActivity.EXTRA_VALOR, slipBar.valor());
    startActivity(i);
  }

  private void logout() {
    io.execute(() -> {
      try {
        // The session is cleared even if the logout request fails, and the list then reloads as a
        // user load so it reflects the signed-out state.
        if (api.session().isLoggedIn()) api.get("/logout");
      } catch (Exception ignored) {}
      api.session().clear();
      main.post(() -> {
        Toast.makeText(this, "Sessão encerrada.", Toast.LENGTH_SHORT).show();
        loadMatches(true);
      });
    });
  }

  private void showError(Exception e) {
    String fallback = MODE_LIVE.equals(mode)
        ? getString(R.string.erro_ao_vivo)
        : getString(R.string.erro_lista_jogos);
    String msg = ApiMensagem.de(e, fallback);
    /* Toast só na primeira falha seguida, ou quando a lista está vazia. */
    boolean empty = adapter.getItemCount() == 0;
    // With an empty list, the error message replaces the empty-state text, and it is toasted on
    // every failure.
    if (empty) {
      txtEmpty.setText(msg);
      txtEmpty.setVisibility(View.VISIBLE);
    }
    if (empty || !liveErrorToasted) {
      liveErrorToasted = true;
      Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
  }
}
