/*
 * Runs an endless pulse on a badge view: bind resets the view, hides it or starts four looping
 * animators together that move, scale and raise it under a tinted shadow. The running set sits in
 * the view's sd_anim tag so cancel can stop it, and bind always cancels first, so binding a view
 * again replaces its pulse instead of stacking a second one.
 */
package site.torvavio.app.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Build;
import android.util.Property;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import site.torvavio.app.R;

/** Pulsação do selo Super Odds. */
final class SuperOddsAnim {

    /**
     * Milliseconds for one half-cycle; with reverse repeat a full up-and-back pulse takes 4800 ms.
     */
    private static final int DUR = 2400;
    private static final int GLOW = 0xFFF97316;

    private SuperOddsAnim() {}

    static void bind(View box, boolean show) {
        if (box == null) return;
        cancel(box);
        // Cancelling leaves translation, scale and elevation at whatever mid-pulse value they had,
        // so they are put back to rest before the view is hidden or restarted.
        box.setTranslationY(0);
        box.setScaleX(1f);
        box.setScaleY(1f);
        box.setElevation(0);
        if (!show) {
            box.setVisibility(View.GONE);
            return;
        }
        box.setVisibility(View.VISIBLE);
        // Before layout the size is zero, so the pivot falls back to fixed dp offsets: at density
        // 2 that is 36 px across and 16 px down.
        box.setPivotX(box.getWidth() > 0 ? box.getWidth() / 2f
                : box.getResources().getDisplayMetrics().density * 18f);
        box.setPivotY(box.getHeight() > 0 ? box.getHeight() / 2f
                : box.getResources().getDisplayMetrics().density * 8f);
        // Shadow colours can only be set from API 28; older devices keep the default shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            box.setOutlineAmbientShadowColor(GLOW);
            box.setOutlineSpotShadowColor(GLOW);
        }
        TextView sd = box.findViewById(R.id.txtSd);
        if (sd != null) sd.setShadowLayer(6f, 0f, 0f, GLOW);

        // The lift is 2.5 dp, so at density 3 the view travels between -7.5 px and +7.5 px.
        float lift = box.getResources().getDisplayMetrics().density * 2.5f;
        ObjectAnimator y = pulse(box, View.TRANSLATION_Y, -lift, lift);
        ObjectAnimator sx = pulse(box, View.SCALE_X, 1f, 1.12f);
        ObjectAnimator sy = pulse(box, View.SCALE_Y, 1f, 1.12f);
        ObjectAnimator glow = pulse(box, "elevation", 0f, 8f);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(y, sx, sy, glow);
        set.start();
        box.setTag(R.id.sd_anim, set);
    }

    static void cancel(View box) {
        if (box == null) return;
        Object o = box.getTag(R.id.sd_anim);
        if (o instanceof Animator) ((Animator) o).cancel();
        box.setTag(R.id.sd_anim, null);
        TextView sd = box.findViewById(R.id.txtSd);
        if (sd != null) sd.setShadowLayer(0f, 0f, 0f, 0);
    }

    private static ObjectAnimator pulse(View v, String prop, float from, float to) {
        ObjectAnimator a = ObjectAnimator.ofFloat(v, prop, from, to);
        a.setDuration(DUR);
        a.setRepeatCount(ValueAnimator.INFINITE);
        a.setRepeatMode(ValueAnimator.REVERSE);
        a.setInterpolator(new AccelerateDecelerateInterpolator());
        return a;
    }

    private static ObjectAnimator pulse(View v, Property<View, Float> prop, float from, float to) {
        ObjectAnimator a = ObjectAnimator.ofFloat(v, prop, from, to);
        a.setDuration(DUR);
        a.setRepeatCount(ValueAnimator.INFINITE);
        a.setRepeatMode(ValueAnimator.REVERSE);
        a.setInterpolator(new AccelerateDecelerateInterpolator());
        return a;
    }
}
