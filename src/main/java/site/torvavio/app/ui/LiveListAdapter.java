/*
 * Turns league blocks into one RecyclerView list of country headers, league headers and match
 * rows, grouping leagues under a canonical country key in first-seen order. setLeagues builds the
 * new rows, diffs them against the current ones by string key and visible content, swaps the list,
 * then dispatches the changes. Match rows show teams, score, clock, badges and three odds buttons
 * whose taps go to the Callback. tickClock changes MatchItem objects in place and notifies rows
 * with a "clock" payload, so only bindClock runs for them. liveScreen is read at bind time only.
 */
package site.torvavio.app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import site.torvavio.app.BetSlip;
import site.torvavio.app.R;
import site.torvavio.app.model.CountryCatalog;
import site.torvavio.app.model.Esporte;
import site.torvavio.app.model.LeagueBlock;
import site.torvavio.app.model.LiveClock;
import site.torvavio.app.model.MatchItem;
import site.torvavio.app.model.Money;
import site.torvavio.app.model.OddItem;
import site.torvavio.app.model.PagamentoAntecipado;
import site.torvavio.app.model.SuperOdds;

public class LiveListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives taps from match rows: onOdd with the match and the tapped odd, onMore when the
     * match area itself is tapped.
     */
    public interface Callback {
        void onOdd(MatchItem m, OddItem o);
        void onMore(MatchItem m);
    }

    /**
     * These values are also the view types returned by getItemViewType; onCreateViewHolder builds
     * a match holder for any value other than COUNTRY or LEAGUE.
     */
    private static final int COUNTRY = 0;
    private static final int LEAGUE = 1;
    private static final int MATCH = 2;

    /**
     * Flattened display list; it is replaced only in setLeagues, while tickClock edits the
     * MatchItem objects it holds.
     */
    private final List<Row> rows = new ArrayList<>();
    private final Callback callback;
    /** true quando exibido na tela Aovivo. */
    private boolean liveScreen;

    public LiveListAdapter(Callback callback) {
        this.callback = callback;
        // Stable ids come from each row's key hash, so a row keeps its id across setLeagues calls
        // as long as its key is unchanged.
        setHasStableIds(true);
    }

    /**
     * Sends no notify, so rows already on screen keep the old mode until they are bound again.
     */
    public void setLiveScreen(boolean live) {
        this.liveScreen = live;
    }

    /** Substitui o conteúdo por diff estável. */
    public void setLeagues(List<LeagueBlock> leagues) {
        // The diff is computed while rows still holds the old list, because the callback reads
        // both lists; clearing earlier would make every old position invalid. Move detection is
        // off, so a reordered row shows up as a removal plus an insertion.
        final List<Row> next = buildRows(leagues);
        final DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override public int getOldListSize() { return rows.size(); }
            @Override public int getNewListSize() { return next.size(); }
            @Override public boolean areItemsTheSame(int o, int n) {
                // Identity is the row key, for example "m:123" for a match, so a match with new
                // odds counts as the same item with changed content.
                return rows.get(o).key.equals(next.get(n).key);
            }
            @Override public boolean areContentsTheSame(int o, int n) {
                return rows.get(o).sameContent(next.get(n));
            }
        }, false);
        // The new list is installed before dispatching, so the RecyclerView sees the new count and
        // rows when it queries the adapter during dispatch.
        rows.clear();
        rows.addAll(next);
        diff.dispatchUpdatesTo(this);
    }

    /**
     * A null input gives an empty list. Countries keep the order in which they first appear, and
     * each country row takes the first non-empty flag URL among its blocks: blocks A (Brazil, flag
     * "") and B (Brazil, flag "x") give a Brazil row with flag "x", then league A and its matches,
     * then league B and its matches.
     */
    private static List<Row> buildRows(List<LeagueBlock> leagues) {
        List<Row> out = new ArrayList<>();
        Map<String, List<LeagueBlock>> byCountry = new LinkedHashMap<>();
        Map<String, String> flagByKey = new LinkedHashMap<>();
        if (leagues != null) {
            for (LeagueBlock b : leagues) {
                String key = CountryCatalog.canonical(b.country, b.cc, b.countryFlag);
                if (!byCountry.containsKey(key)) byCountry.put(key, new ArrayList<LeagueBlock>());
                byCountry.get(key).add(b);
                // A flag is stored only while none is known yet or the known one is empty, so
                // later blocks cannot overwrite the first real flag.
                if ((flagByKey.get(key) == null || flagByKey.get(key).isEmpty())
                        && b.countryFlag != null && !b.countryFlag.isEmpty()) {
                    flagByKey.put(key, b.countryFlag);
                }
            }
        }
        for (Map.Entry<String, List<LeagueBlock>> e : byCountry.entrySet()) {
            String flagUrl = flagByKey.get(e.getKey());
            // The canonical key is also the header title; a country with no flag gets "" instead
            // of null.
            out.add(Row.country(e.getKey(), flagUrl == null ? "" : flagUrl));
            for (LeagueBlock b : e.getValue()) {
                out.add(Row.league(e.getKey(), b.league));
                for (MatchItem m : b.matches) out.add(Row.match(m));
            }
        }
        return out;
    }

    /**
     * Delegates straight to setLeagues.
     */
    @SuppressWarnings("unused")
    public void setLeaguesAndCache(List<LeagueBlock> leagues) {
        setLeagues(leagues);
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).type;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public long getItemId(int position) {
        // Returns the key's String hash widened to long.
        return rows.get(position).stableId();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inf = LayoutInflater.from(parent.getContext());
        if (viewType == COUNTRY) {
            return new CountryHolder(inf.inflate(R.layout.item_country, parent, false));
        } else if (viewType == LEAGUE) {
            return new LeagueHolder(inf.inflate(R.layout.item_league, parent, false));
        } else {
            return new MatchHolder(inf.inflate(R.layout.item_match, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder(holder, rows.get(position), false);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // Any non-empty payload on a match row refreshes only clock, score, goal markers and
        // badges, leaving names, logos and odds untouched; other holders fall through to a full
        // bind.
        if (!payloads.isEmpty() && holder instanceof MatchHolder) {
            ((MatchHolder) holder).bindClock(rows.get(position).match);
            return;
        }
        bindHolder(holder, rows.get(position), false);
    }

    private void bindHolder(RecyclerView.ViewHolder holder, Row row, boolean ignored) {
        // The holder's class picks the bind; the row at that position must have the matching type,
        // or the wrong field will be read.
        if (holder instanceof CountryHolder) {
            ((CountryHolder) holder).bind(row);
        } else if (holder instanceof LeagueHolder) {
            ((LeagueHolder) holder).bind(row.title);
        } else {
            ((MatchHolder) holder).bind(row.match);
        }
    }

    /** Avança o minuto localmente e expira localmente a seta de gol.
     *  Atualizações com payload "clock". */
    void tickClock() {
        // One timestamp is shared by every row in this pass, so all expiry checks agree.
        long now = System.currentTimeMillis();
        for (int i = 0; i < rows.size(); i++) {
            MatchItem m = rows.get(i).match;
            if (m == null) continue;
            boolean changed = false;
            // The new minute is compared as text with the parsed current minute: if
            // computeShownMinute gives 37 and parseElapsed gives 36, minute becomes "37". If
            // parseElapsed gives null, the comparison is against "", so any non-null shown minute
            // counts as a change.
            Integer shown = LiveClock.computeShownMinute(m, now);
            if (shown != null && !String.valueOf(shown).equals(LiveClock.parseElapsed(m.minute) == null
                    ? "" : String.valueOf(LiveClock.parseElapsed(m.minute)))) {
                m.minute = String.valueOf(shown);
                changed = true;
            }
            // Runs when at least one positive goal deadline has passed; each passed deadline is
            // reset to 0, while one still in the future is kept.
            if ((m.golHomeUntil > 0 && now >= m.golHomeUntil) || (m.golAwayUntil > 0 && now >= m.golAwayUntil)) {
                if (now >= m.golHomeUntil) m.golHomeUntil = 0;
                if (now >= m.golAwayUntil) m.golAwayUntil = 0;
                changed = true;
            }
            // The "clock" payload routes this row to the partial bind in onBindViewHolder.
            if (changed) notifyItemChanged(i, "clock");
        }
    }

    /** Localiza a MatchItem pela matchKey. */
    MatchItem findMatch(long key) {
        // Linear scan that returns the first match whose matchKey equals the argument, or null
        // when none does.
        for (Row r : rows) {
            if (r.match != null && r.match.matchKey() == key) return r.match;
        }
        return null;
    }

    /**
     * One list entry. key drives diffing and stable ids; only match rows carry a MatchItem.
     */
    static class Row {
        final int type;
        final String key;
        final String title;
        final String flagUrl;
        final MatchItem match;

        Row(int type, String key, String title, String flagUrl, MatchItem match) {
            this.type = type;
            this.key = key;
            this.title = title;
            this.flagUrl = flagUrl;
            this.match = match;
        }

        static Row country(String country, String flagUrl) {
            return new Row(COUNTRY, "c:" + country, country, flagUrl, null);
        }

        static Row league(String country, String league) {
            return new Row(LEAGUE, "l:" + country + "|" + (league == null ? "" : league), league == null ? "" : league, "", null);
        }

        static Row match(MatchItem m) {
            // The id falls back to eventId when id is 0: id 0 with eventId 55 gives key "m:55". A
            // null match, or one with both ids 0, gives "m:0".
            long id = m != null ? (m.id != 0L ? m.id : m.eventId) : 0L;
            return new Row(MATCH, "m:" + id, "", "", m);
        }

        /**
         * Match rows compare through sameVisible on the MatchItem; header rows compare title and
         * flag URL.
         */
        boolean sameContent(Row o) {
            if (o == null || type != o.type || !key.equals(o.key)) return false;
            if (type == MATCH) {
                if (match == null) return o.match == null;
                return match.sameVisible(o.match);
            }
            return eq(title, o.title) && eq(flagUrl, o.flagUrl);
        }

        long stableId() {
            return key.hashCode();
        }

        private static boolean eq(String a, String b) {
            return a == null ? b == null : a.equals(b);
        }
    }

    static class CountryHolder extends RecyclerView.ViewHolder {
        final ImageView flag;
        final TextView txt;

        CountryHolder(@NonNull View v) {
            super(v);
            flag = v.findViewById(R.id.imgFlag);
            txt = v.findViewById(R.id.txtCountry);
        }

        void bind(Row row) {
            // The flag view is always shown; the generic drawable is used when flagRes returns 0.
            txt.setText(CountryCatalog.matchHeader(row.title));
            flag.setVisibility(View.VISIBLE);
            int res = CountryCatalog.flagRes(row.title, "", row.flagUrl);
            flag.setImageResource(res != 0 ? res : R.drawable.flag_generic);
        }
    }

    static class LeagueHolder extends RecyclerView.ViewHolder {
        final TextView txt;

        LeagueHolder(@NonNull View v) {
            super(v);
            txt = v.findViewById(R.id.txtLeague);
        }

        void bind(String title) {
            txt.setText(title == null ? "" : title);
        }
    }

    /**
     * Inner class, so binding can read liveScreen and callback from the adapter.
     */
    class MatchHolder extends RecyclerView.ViewHolder {
        final View areaMatch;
        final ImageView imgHome, imgAway;
        final TextView txtHome, txtAway, txtMeta, txtScore, txtBadgeLive, txtBadgeNs, txtGolHome, txtGolAway, txtExtra, txtPa;
        final View rowMeta;
        final FrameLayout btnCasa, btnEmpate, btnFora;
        final TextView txtCasa, txtEmpate, txtFora;
        final ImageView lockCasa, lockEmpate, lockFora;
        final View boxSd;   // Super Odds: borda animada

        MatchHolder(@NonNull View v) {
            super(v);
            areaMatch = v.findViewById(R.id.areaMatch);
            imgHome = v.findViewById(R.id.imgHome);
            imgAway = v.findViewById(R.id.imgAway);
            txtHome = v.findViewById(R.id.txtHome);
            txtAway = v.findViewById(R.id.txtAway);
            txtMeta = v.findViewById(R.id.txtMeta);
            txtScore = v.findViewById(R.id.txtScore);
            txtBadgeLive = v.findViewById(R.id.txtBadgeLive);
            txtBadgeNs = v.findViewById(R.id.txtBadgeNs);
            txtGolHome = v.findViewById(R.id.txtGolHome);
            txtGolAway = v.findViewById(R.id.txtGolAway);
            txtExtra = v.findViewById(R.id.txtExtra);
            txtPa = v.findViewById(R.id.txtPa);
            boxSd = v.findViewById(R.id.boxSd);
            rowMeta = v.findViewById(R.id.rowMeta);
            btnCasa = v.findViewById(R.id.btnCasa);
            btnEmpate = v.findViewById(R.id.btnEmpate);
            btnFora = v.findViewById(R.id.btnFora);
            txtCasa = v.findViewById(R.id.txtCasa);
            txtEmpate = v.findViewById(R.id.txtEmpate);
            txtFora = v.findViewById(R.id.txtFora);
            lockCasa = v.findViewById(R.id.lockCasa);
            lockEmpate = v.findViewById(R.id.lockEmpate);
            lockFora = v.findViewById(R.id.lockFora);
        }

        void bind(MatchItem m) {
            txtHome.setText(m.home);
            txtAway.setText(m.away);
            bindClock(m);
            // A countOdd of 12 shows "+12"; zero or less clears the text.
            txtExtra.setText(m.countOdd > 0 ? ("+" + m.countOdd) : "");

            if (txtPa != null) txtPa.setVisibility(PagamentoAntecipado.mostrarBadge(m) ? View.VISIBLE : View.GONE);

            // Super Odds
            boolean sd = SuperOdds.matchTemSuperOdds(m, liveScreen);
            // The background and the animated border both follow the same Super Odds check, and
            // onViewRecycled cancels the animation.
            itemView.setBackgroundResource(sd ? R.drawable.bg_match_sd : R.color.match_bg);
            SuperOddsAnim.bind(boxSd, sd);

            load(imgHome, m.logoHome);
            load(imgAway, m.logoAway);

            // The basketball flag lets bindOdd hide unavailable buttons instead of showing a lock.
            boolean bq = Esporte.isBasqueteMatch(m);
            bindOdd(btnCasa, txtCasa, lockCasa, m, m.casa, bq);
            bindOdd(btnEmpate, txtEmpate, lockEmpate, m, m.empate, bq);
            bindOdd(btnFora, txtFora, lockFora, m, m.fora, bq);

            // A new listener is set on each bind, so it always holds the match last bound to this
            // holder.
            areaMatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onMore(m);
                }
            });
        }

        /** Atualiza só o relógio + placar + gol (sem rebind completo destes botões). */
        void bindClock(MatchItem m) {
            // A null match leaves the views as they are.
            if (m == null) return;
            txtMeta.setText(liveScreen ? Esporte.labelStatusAoVivo(m) : Esporte.linhaMeta(m));
            // Placar
            String placar = Esporte.placar(m);
            if (txtScore != null) {
                txtScore.setText(placar);
                // An empty score string hides the score view instead of showing a blank.
                txtScore.setVisibility(placar.isEmpty() ? View.GONE : View.VISIBLE);
            }
            // Indicador de gol: visível até golHomeUntil/golAwayUntil (expira localmente via tickClock)
            long now = System.currentTimeMillis();
            // A goal marker stays visible while its deadline is in the future; tickClock later
            // zeroes the deadline and notifies, and that rebind hides it.
            if (txtGolHome != null) txtGolHome.setVisibility(m.golHomeUntil > now ? View.VISIBLE : View.GONE);
            if (txtGolAway != null) txtGolAway.setVisibility(m.golAwayUntil > now ? View.VISIBLE : View.GONE);
            // Badge só na aba Aovivo
            if (txtBadgeLive != null) txtBadgeLive.setVisibility(liveScreen && Esporte.isStatusLiveAtivo(m.statusShort) ? View.VISIBLE : View.GONE);
            if (txtBadgeNs != null) txtBadgeNs.setVisibility(liveScreen && Esporte.isStatusNs(m.statusShort) ? View.VISIBLE : View.GONE);
        }

        void bindOdd(FrameLayout box, TextView txt, ImageView lock, final MatchItem m, final OddItem odd, boolean basquete) {
            // Estado base: bg_odds com texto escuro.
            box.setBackgroundResource(R.drawable.bg_odds);
            txt.setTextColor(itemView.getResources().getColor(R.color.text_dark));

            boolean indisponivel = odd == null
                    || !Esporte.oddCotacaoValida(odd)
                    || (basquete && odd == m.empate && !Esporte.oddCotacaoValida(odd));
            // Unavailable means a null odd or a quote that oddCotacaoValida rejects.
            if (indisponivel) {
                // Basquete: esconde o box inteiro.
                // Demais esportes: box vazio visível com cadeado.
                if (basquete) box.setVisibility(View.GONE); else box.setVisibility(View.VISIBLE);
                txt.setText("");
                txt.setVisibility(View.GONE);
                lock.setVisibility(basquete ? View.GONE : View.VISIBLE);
                // Clearing the listener keeps a recycled box from firing the odd it showed before.
                box.setOnClickListener(null);
                box.setClickable(false);
                return;
            }
            box.setVisibility(View.VISIBLE);
            lock.setVisibility(View.GONE);
            txt.setVisibility(View.VISIBLE);
            txt.setText(Money.formatOdd(odd.cotacao));

            // Selection is read from BetSlip at bind time, so a tap changes the highlight only
            // after the row is bound again.
            boolean sel = BetSlip.get().contains(m, odd);
            boolean sdBtn = SuperOdds.destacarBotao(odd, m, liveScreen);
            // Bot\u00e3o selecionado: bg de selecionado (variante Super Odds se destacado); sen\u00e3o bg de Super Odds ou padr\u00e3o.
            int bg = sel ? (sdBtn ? R.drawable.bg_odds_sd_selected : R.drawable.bg_odds_selected)
                         : (sdBtn ? R.drawable.bg_odds_sd : R.drawable.bg_odds);
            box.setBackgroundResource(bg);
            txt.setTextColor(itemView.getResources().getColor(sel ? R.color.text_white : R.color.text_dark));

            box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onOdd(m, odd);
                }
            });
        }

        void load(ImageView img, String url) {
            TeamLogo.load(img, url);
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // Stops the Super Odds border animation before the view can be reused for another match.
        if (holder instanceof MatchHolder) SuperOddsAnim.cancel(((MatchHolder) holder).boxSd);
        super.onViewRecycled(holder);
    }
}
