package site.torvavio.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import site.torvavio.app.ApiClient;
import site.torvavio.app.App;
import site.torvavio.app.BetSlip;
import site.torvavio.app.R;
import site.torvavio.app.model.CountryCatalog;
import site.torvavio.app.model.DayLabels;
import site.torvavio.app.model.Esporte;
import site.torvavio.app.model.LeagueBlock;
import site.torvavio.app.model.Limites;

/** Tela inicial: jogos dos três dias e campeonatos por país. */
public class CampeonatosActivity extends AppCompatActivity implements BetSlip.Listener {

  /**
   * A single thread runs the loads in submission order.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());

  private ApiClient api;
  private ChampAdapter adapter;
  private SlipBar slipBar;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_campeonatos);
    InsetsHelper.forActivity(this);
    api = App.get().api;

    slipBar = new SlipBar(this);
    RecyclerView recycler = findViewById(R.id.recycler);
    recycler.setLayoutManager(new LinearLayoutManager(this));
    adapter = new ChampAdapter(new ChampAdapter.Callback() {
      @Override public void onDay(int dayIndex, String label) {
        Intent i = new Intent(CampeonatosActivity.this, LiveGamesActivity.class);
        i.putExtra(LiveGamesActivity.EXTRA_MODE, LiveGamesActivity.MODE_DAY);
        i.putExtra(LiveGamesActivity.EXTRA_DAY, dayIndex);
        i.putExtra(LiveGamesActivity.EXTRA_TITLE, label);
        i.putExtra(LiveGamesActivity.EXTRA_SPORT, Esporte.ativo());
        startActivity(i);
      }

      @Override public void onLeague(String key) {
        Intent i = new Intent(CampeonatosActivity.this, LiveGamesActivity.class);
        i.putExtra(LiveGamesActivity.EXTRA_MODE, LiveGamesActivity.MODE_LEAGUE);
        i.putExtra(LiveGamesActivity.EXTRA_LEAGUE, key);
        i.putExtra(LiveGamesActivity.EXTRA_TITLE, key);
        i.putExtra(LiveGamesActivity.EXTRA_SPORT, Esporte.ativo());
        startActivity(i);
      }

      @Override public void onToggle() {}
    });
    recycler.setAdapter(adapter);

    NavHelper.bind(this, findViewById(R.id.drawer), findViewById(R.id.nav));
    slipBar.setOnFinalizar(v -> abrirBilhete());
    LiveGamesActivity.bindSportTabs(this, this::load);
    BetSlip.get().addListener(this);
    load();
  }

  @Override protected void onResume() {
    super.onResume();
    onChanged();
  }

  @Override protected void onDestroy() {
    BetSlip.get().removeListener(this);
    io.shutdownNow();
    super.onDestroy();
  }

  @Override public void onChanged() {
    slipBar.refresh();
  }

  private void load() {
    io.execute(() -> {
      BetSlip.get().limites = Limites.carregar(api);
      // A failed day counts as empty, so the other days still list their leagues.
      List<LeagueBlock> blocks = new ArrayList<>();
      for (int day = 0; day < 3; day++) {
        try {
          blocks.addAll(LeagueBlock.parse(api.get(api.path(Esporte.rotaListaPre(day)))));
        } catch (Exception ignored) {}
      }
      List<CountryCatalog.CountryGroup> countries = CountryCatalog.build(blocks);
      String[] days = DayLabels.threeDays(null);
      main.post(() -> {
        if (isFinishing()) return;
        LiveGamesActivity.bindSportTabs(this, this::load);
        adapter.setData(days, countries);
      });
    });
  }

  private void abrirBilhete() {
    if (BetSlip.get().size() == 0) {
      Toast.makeText(this, R.string.selecione_odd, Toast.LENGTH_SHORT).show();
      return;
    }
    Intent i = new Intent(this, BilheteActivity.class);
    i.putExtra(BilheteActivity.EXTRA_VALOR, slipBar.valor());
    startActivity(i);
  }
}
