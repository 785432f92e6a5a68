package site.torvavio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, as Android does it: App from the manifest, then the MAIN/LAUNCHER activity found
 * through the package manager. Leaves target/start.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    @Test
    public void launcherOpensTheLoginScreen() throws Exception {
        Backend.start();
        App app = App.get();
        assertNotNull(app.api);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(cls, launch).setup().get();
        assertEquals("site.torvavio.app.ui.LoginActivity", a.getClass().getName());

        View root = a.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(new File("target/start.png"))) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + a.getClass().getSimpleName() + " (target/start.png)");
        printTexts(root);
    }

    @Test
    public void savedLimitsComeBackAtStart() {
        App app = (App) RuntimeEnvironment.getApplication();
        app.api.session().saveLimites("{\"valor_mini_aposta\":7.5}");
        app.onCreate();
        assertEquals(7.5, BetSlip.get().limites.valorMini, 0.001);
    }

    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String s = t.getText().length() > 0 ? t.getText().toString() : String.valueOf(t.getHint() == null ? "" : "[" + t.getHint() + "]");
            if (!s.isEmpty()) System.out.println("  " + s);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
