/*
 * Lets activities draw behind the system bars and adds listeners that grow view padding by the
 * status bar, navigation bar or keyboard sizes. Each listener saves the view's original padding or
 * height in a view tag the first time it runs. Later inset passes add to that saved value, so the
 * padding never piles up. Each helper installs its listener and then calls requestApplyInsets so
 * the first pass happens. forActivity applies the helpers to fixed view ids, and ids missing from
 * the layout are skipped because every helper returns on null.
 */
package site.torvavio.app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.navigation.NavigationView;

import site.torvavio.app.R;

/**
 * Gerencia window insets para edge-to-edge.
 * Aplica padding na status bar, toolbar, header, bottom nav e listas.
 */
public final class InsetsHelper {

  private InsetsHelper() {}

  /** Configura status bar transparente + padding automático na toolbar/header/nav/listas. */
  public static void forActivity(Activity activity) {
    if (activity == null) return;
    enableEdgeToEdge(activity);
    padHeader(activity.findViewById(R.id.barHeader));
    View nav = activity.findViewById(R.id.nav);
    if (nav instanceof NavigationView) {
      NavigationView nv = (NavigationView) nav;
      // The drawer's header also sits under the transparent status bar, so it gets the same top
      // offset as the main header.
      if (nv.getHeaderCount() > 0) padHeader(nv.getHeaderView(0));
      padNavigation(nv);
    }
    padList(activity.findViewById(R.id.recycler));
    padList(activity.findViewById(R.id.recyclerOdds));
  }

  /** Torna a janela edge-to-edge com status bar transparente e ícones claros. */
  public static void enableEdgeToEdge(Activity activity) {
    Window w = activity.getWindow();
    // Content now extends under the system bars, so the inset listeners below must supply the
    // offsets themselves.
    WindowCompat.setDecorFitsSystemWindows(w, false);
    w.setStatusBarColor(Color.TRANSPARENT);
    WindowInsetsControllerCompat wc =
        WindowCompat.getInsetsController(w, w.getDecorView());
    // Passing false asks for light status bar icons, which show up on a dark header.
    if (wc != null) wc.setAppearanceLightStatusBars(false);
  }

  /** Empurra o conteúdo do header/toolbar para baixo da status bar. */
  public static void padHeader(View header) {
    if (header == null) return;
    ViewCompat.setOnApplyWindowInsetsListener(header, (v, insets) -> {
      int top = statusTop(insets);
      int baseTop = basePadding(v, R.id.inset_base_top, v.getPaddingTop());
      v.setPadding(v.getPaddingLeft(), baseTop + top,
          v.getPaddingRight(), v.getPaddingBottom());
      ViewGroup.LayoutParams lp = v.getLayoutParams();
      // Only fixed heights are adjusted, because MATCH_PARENT (-1) and WRAP_CONTENT (-2) are not
      // positive. Example: a base height of 168 px with a 72 px status bar becomes 240 px, and the
      // comparison avoids a needless relayout on later passes.
      if (lp != null && lp.height > 0) {
        int baseH = basePadding(v, R.id.inset_base_height, lp.height);
        if (lp.height != baseH + top) {
          lp.height = baseH + top;
          v.setLayoutParams(lp);
        }
      }
      // The insets are returned unchanged, so this listener does not consume them.
      return insets;
    });
    ViewCompat.requestApplyInsets(header);
  }

  /** Adiciona padding inferior para a navegação do sistema (gesture bar / 3-button). */
  public static void padNavigation(View view) {
    padBottom(view, false);
  }

  /** Padding inferior considerando nav bar E o IME (teclado). */
  public static void padImeAndNav(View view) {
    padBottom(view, true);
  }

  /** Listas (RecyclerView): clipToPadding=false e inclui nav + IME no padding inferior. */
  public static void padList(View view) {
    if (view == null) return;
    // Turning off clipToPadding lets list items scroll through the bottom padding behind the
    // navigation bar.
    if (view instanceof ViewGroup) ((ViewGroup) view).setClipToPadding(false);
    ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
      Insets nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
      Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
      // The code takes the larger value, not the sum, because an open keyboard already covers the
      // navigation bar. For example, nav 48 and ime 800 gives 800, and then 8 dp is added (22 px
      // at density 2.75).
      int extra = Math.max(nav.bottom, ime.bottom);
      extra += Math.round(v.getResources().getDisplayMetrics().density * 8f);
      int base = basePadding(v, R.id.inset_base_bottom, v.getPaddingBottom());
      v.setPadding(v.getPaddingLeft(), v.getPaddingTop(),
          v.getPaddingRight(), base + extra);
      return insets;
    });
    ViewCompat.requestApplyInsets(view);
  }

  /**
   * Scroll views: padding é SOMADO no top (status bar) e bottom (nav bar).
   */
  public static void padScroll(View view) {
    if (view == null) return;
    ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
      Insets nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
      int extraBottom = nav.bottom;
      int extraTop = statusTop(insets);
      int baseTop = basePadding(v, R.id.inset_base_top, v.getPaddingTop());
      int baseBottom = basePadding(v, R.id.inset_base_bottom, v.getPaddingBottom());
      v.setPadding(v.getPaddingLeft(), baseTop + extraTop,
          v.getPaddingRight(), baseBottom + extraBottom);
      return insets;
    });
    ViewCompat.requestApplyInsets(view);
  }

  private static void padBottom(View view, boolean includeIme) {
    if (view == null) return;
    ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
      Insets nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
      int extra = nav.bottom;
      if (includeIme) {
        Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
        extra = Math.max(nav.bottom, ime.bottom);
      }
      int base = basePadding(v, R.id.inset_base_bottom, v.getPaddingBottom());
      v.setPadding(v.getPaddingLeft(), v.getPaddingTop(),
          v.getPaddingRight(), base + extra);
      return insets;
    });
    ViewCompat.requestApplyInsets(view);
  }

  /** Aplica padding inferior na Activity inteira. */
  public static void padActivity(Activity activity) {
    if (activity == null) return;
    View content = activity.findViewById(android.R.id.content);
    // The first child of the content frame (the activity's root layout) gets the padding. If there
    // is no child, the frame itself is padded.
    if (content instanceof ViewGroup && ((ViewGroup) content).getChildCount() > 0) {
      padNavigation(((ViewGroup) content).getChildAt(0));
    } else {
      padNavigation(content);
    }
  }

  private static int statusTop(WindowInsetsCompat insets) {
    Insets status = insets.getInsets(WindowInsetsCompat.Type.statusBars());
    Insets sys = insets.getInsets(WindowInsetsCompat.Type.systemBars());
    // The code takes the larger of the statusBars and systemBars top insets.
    return Math.max(status.top, sys.top);
  }

  /**
   * The first call stores the current value under tagId and later calls return that stored value.
   * Example: with base padding 16 and an inset of 24, every pass sets 40 instead of 40, 64, and so
   * on. Helpers that use the same tagId on one view share a single base.
   */
  private static int basePadding(View v, int tagId, int current) {
    Object tag = v.getTag(tagId);
    if (tag instanceof Integer) return (Integer) tag;
    v.setTag(tagId, current);
    return current;
  }
}
