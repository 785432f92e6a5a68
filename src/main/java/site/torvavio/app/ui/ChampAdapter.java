/*
 * Turns a days section and a list of country groups into one flat list of rows for a RecyclerView,
 * where days and leagues can be shown or hidden. rebuild() reads the daysOpen flag and each
 * group's expanded flag and recreates every row. Tapping a group row flips its flag, calls
 * rebuild() and then Callback.onToggle(). Tapping a child row hands its day or league to the
 * callback. The country list passed to setData is shared with the caller, and expanded is written
 * straight into its groups.
 */
package site.torvavio.app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import site.torvavio.app.R;
import site.torvavio.app.model.CountryCatalog;

/** Lista do dropdown de Campeonatos: grupos (pais) + ligas + dias — tudo expansível. */
public class ChampAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  public interface Callback {
    void onDay(int dayIndex, String label);
    void onLeague(String key);
    void onToggle();
  }

  /**
   * KIND_DAYS and KIND_COUNTRY rows use the GROUP layout, and KIND_DAY and KIND_LEAGUE rows use
   * the CHILD layout (see getItemViewType).
   */
  static final int KIND_DAYS = 1, KIND_COUNTRY = 2, KIND_DAY = 3, KIND_LEAGUE = 4;
  private static final int GROUP = 0, CHILD = 1;

  private final List<Row> rows = new ArrayList<>();
  private final Callback callback;
  private boolean daysOpen = true;
  /**
   * rebuild always reads indexes 0 to 2 while the days section is open, so any array passed to
   * setData needs at least three entries.
   */
  private String[] days = {"", "", ""};
  private List<CountryCatalog.CountryGroup> countries = new ArrayList<>();

  public ChampAdapter(Callback callback) {
    this.callback = callback;
  }

  /**
   * The list is kept as passed, so expand toggles change the caller's CountryGroup objects and
   * persist across later rebuilds with the same list.
   */
  public void setData(String[] days, List<CountryCatalog.CountryGroup> countries) {
    this.days = days;
    this.countries = countries;
    rebuild();
  }

  /**
   * Row count example: days open, and two countries where the first is expanded with 3 leagues,
   * gives 1 + 3 + 1 + 3 + 1 = 9 rows.
   */
  public void rebuild() {
    rows.clear();
    rows.add(Row.group(KIND_DAYS, "Jogos do Dia", R.drawable.ic_rings, daysOpen));
    if (daysOpen) {
      for (int i = 0; i < 3; i++) rows.add(Row.child(KIND_DAY, days[i], i, null));
    }
    for (int c = 0; c < countries.size(); c++) {
      CountryCatalog.CountryGroup g = countries.get(c);
      rows.add(Row.country(g, c, g.expanded));
      if (g.expanded) {
        // League rows store the league as both label and key, and dayIndex -1 marks them as not
        // being days.
        for (String league : g.leagues) rows.add(Row.child(KIND_LEAGUE, league, -1, league));
      }
    }
    notifyDataSetChanged();
  }

  @Override public int getItemViewType(int position) {
    return rows.get(position).kind == KIND_DAY || rows.get(position).kind == KIND_LEAGUE
        ? CHILD : GROUP;
  }

  @Override public int getItemCount() { return rows.size(); }

  @NonNull @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    LayoutInflater inf = LayoutInflater.from(parent.getContext());
    if (viewType == CHILD) {
      return new ChildHolder(inf.inflate(R.layout.item_champ_child, parent, false));
    }
    return new GroupHolder(inf.inflate(R.layout.item_champ_group, parent, false));
  }

  @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    Row row = rows.get(position);
    if (holder instanceof GroupHolder) {
      GroupHolder h = (GroupHolder) holder;
      h.txt.setText(row.label);
      bindGroupIcon(h.icon, row);
      h.chevron.setImageResource(row.expanded ? R.drawable.ic_chevron_up : R.drawable.ic_chevron_down);
      // The listener captures the Row from this bind, and the holder is bound again after each
      // rebuild, so a tap always acts on the row currently shown.
      h.itemView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          if (row.kind == KIND_DAYS) daysOpen = !daysOpen;
          else if (row.countryIndex >= 0 && row.countryIndex < countries.size()) {
            CountryCatalog.CountryGroup g = countries.get(row.countryIndex);
            g.expanded = !g.expanded;
          }
          // Rebuilding after the flip updates the chevrons and adds or removes child rows before
          // the callback runs.
          rebuild();
          callback.onToggle();
        }
      });
    } else {
      ChildHolder h = (ChildHolder) holder;
      h.txt.setText(row.label);
      h.itemView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          if (row.kind == KIND_DAY) callback.onDay(row.dayIndex, row.label);
          else callback.onLeague(row.league);
        }
      });
    }
  }

  private static void bindGroupIcon(ImageView icon, Row row) {
    // Rows with iconRes 0 get the generic flag. Only country rows can have 0, because the days
    // header always passes ic_rings.
    int res = row.iconRes != 0 ? row.iconRes : R.drawable.flag_generic;
    icon.setImageResource(res);
  }

  /**
   * Holds one immutable row. A dayIndex or countryIndex of -1 means the field does not apply to
   * this kind of row.
   */
  static class Row {
    final int kind, iconRes;
    final String label, league, countryKey, flagUrl;
    final boolean expanded;
    final int dayIndex, countryIndex;
    Row(int kind, String label, int iconRes, boolean expanded, int dayIndex, int countryIndex,
        String league, String countryKey, String flagUrl) {
      this.kind = kind; this.label = label; this.iconRes = iconRes; this.expanded = expanded;
      this.dayIndex = dayIndex; this.countryIndex = countryIndex; this.league = league;
      this.countryKey = countryKey; this.flagUrl = flagUrl;
    }
    static Row group(int kind, String label, int iconRes, boolean expanded) {
      return new Row(kind, label, iconRes, expanded, -1, -1, null, "", "");
    }
    static Row country(CountryCatalog.CountryGroup g, int index, boolean expanded) {
      return new Row(KIND_COUNTRY, g.label, g.flagRes, expanded, -1, index, null,
          g.key, g.flagUrl);
    }
    static Row child(int kind, String label, int dayIndex, String league) {
      return new Row(kind, label, 0, false, dayIndex, -1, league, "", "");
    }
  }

  static class GroupHolder extends RecyclerView.ViewHolder {
    final ImageView icon, chevron;
    final TextView txt;
    GroupHolder(View v) {
      super(v);
      icon = v.findViewById(R.id.imgIcon);
      txt = v.findViewById(R.id.txtLabel);
      chevron = v.findViewById(R.id.imgChevron);
    }
  }

  static class ChildHolder extends RecyclerView.ViewHolder {
    final TextView txt;
    ChildHolder(View v) {
      super(v);
      txt = v.findViewById(R.id.txtChild);
    }
  }
}
