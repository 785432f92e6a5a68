/*
 * Fetches the rules text on a background thread and shows it in a WebView with JavaScript
 * disabled. A failed request shows the exception message, or a generic one, in a toast, and an
 * empty body shows a notice. A body starting with a brace or bracket is treated as text: every "<"
 * is escaped and the result is wrapped in a dark page. onDestroy shuts the executor down.
 */
package site.torvavio.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import site.torvavio.app.App;
import site.torvavio.app.R;

public class RegrasActivity extends AppCompatActivity {

    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regras);
        InsetsHelper.forActivity(this);
        findViewById(R.id.btnRegrasBack).setOnClickListener(v -> finish());

        WebView web = findViewById(R.id.webRegras);
        web.getSettings().setJavaScriptEnabled(false);
        // The network call runs off the main thread, and only the toast or the WebView update is
        // posted back.
        io.execute(() -> {
            String html;
            try {
                html = App.get().api.get("/regulamento");
            } catch (Exception e) {
                main.post(() -> Toast.makeText(this, e.getMessage() == null ? "Erro" : e.getMessage(),
                        Toast.LENGTH_LONG).show());
                return;
            }
            main.post(() -> {
                // A null response is treated like an empty one, and surrounding whitespace is
                // trimmed before the JSON check.
                String body = html == null ? "" : html.trim();
                if (body.isEmpty()) {
                    Toast.makeText(this, "Regulamento indisponível.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Se vier JSON inesperado, exibe texto simples.
                if (body.startsWith("{") || body.startsWith("[")) {
                    body = "<html><body style='background:#000;color:#fff;padding:16px;font-family:sans-serif'>"
                            + body.replace("<", "&lt;") + "</body></html>";
                }
                web.loadDataWithBaseURL("https://app.example/api", body,
                        "text/html", "UTF-8", null);
            });
        });
    }

    @Override
    protected void onDestroy() {
        io.shutdownNow();
        super.onDestroy();
    }
}
