/*
 * Lets a logged-in user change their password. onCreate wires three password fields, a show/hide
 * toggle and a save button, and closes the screen right away when no session is logged in. salvar
 * checks the inputs locally, then calls SenhaApi.alterar on a single background thread and posts
 * the result back to the main looper. The main-thread callback updates the progress bar, the
 * button and the error or success text. On success the stored session password is replaced with
 * the new one and the screen closes after 700 ms; failures are turned into text by mensagem.
 */
package site.torvavio.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import site.torvavio.app.ApiException;
import site.torvavio.app.ApiMensagem;
import site.torvavio.app.App;
import site.torvavio.app.R;
import site.torvavio.app.SessionStore;
import site.torvavio.app.model.SenhaApi;

/**
 * Tela para alterar a senha: senha atual + nova + confirmar.
 */
public class AlterarSenhaActivity extends AppCompatActivity {

    private static final String TAG = "AlterarSenha";

    private EditText edtAtual;
    private EditText edtNova;
    private EditText edtConfirma;
    private TextView btnMostrar;
    private AppCompatButton btnSalvar;
    private TextView txtErro;
    private TextView txtOk;
    private ProgressBar progress;

    /**
     * One flag for all three fields; false means they start masked, and the toggle flips it and
     * reapplies.
     */
    private boolean senhasVisiveis;

    /**
     * A single worker thread, so a second save queued during a request waits behind it;
     * shutdownNow in onDestroy drops queued work and interrupts the running task.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alterar_senha);
        InsetsHelper.forActivity(this);
        InsetsHelper.padActivity(this);

        // Checked before any view lookup, so when it finishes no field is bound and no listener is
        // set.
        if (!App.get().api.session().isLoggedIn()) {
            finish();
            return;
        }

        findViewById(R.id.btnSenhaBack).setOnClickListener(v -> finish());

        edtAtual = findViewById(R.id.edtSenhaAtual);
        edtNova = findViewById(R.id.edtSenhaNova);
        edtConfirma = findViewById(R.id.edtSenhaConfirma);
        btnMostrar = findViewById(R.id.btnMostrarSenha);
        btnSalvar = findViewById(R.id.btnSalvarSenha);
        txtErro = findViewById(R.id.txtSenhaErro);
        txtOk = findViewById(R.id.txtSenhaOk);
        progress = findViewById(R.id.progressSenha);

        aplicarVisibilidade();

        btnMostrar.setOnClickListener(v -> {
            senhasVisiveis = !senhasVisiveis;
            aplicarVisibilidade();
        });

        btnSalvar.setOnClickListener(v -> salvar());
        // The keyboard's Done action on the confirmation field submits like the button; other
        // actions return false and keep their default handling.
        edtConfirma.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                salvar();
                return true;
            }
            return false;
        });
    }

    @Override
    protected void onDestroy() {
        io.shutdownNow();
        super.onDestroy();
    }

    private void aplicarVisibilidade() {
        TransformationMethod tm = senhasVisiveis
                ? HideReturnsTransformationMethod.getInstance()
                : PasswordTransformationMethod.getInstance();
        // Changing the transformation method can move the cursor, so each caret is read first and
        // restored after; Math.max turns a -1 selection start into 0.
        int a = edtAtual.getSelectionStart();
        int n = edtNova.getSelectionStart();
        int c = edtConfirma.getSelectionStart();
        edtAtual.setTransformationMethod(tm);
        edtNova.setTransformationMethod(tm);
        edtConfirma.setTransformationMethod(tm);
        edtAtual.setSelection(Math.max(0, a));
        edtNova.setSelection(Math.max(0, n));
        edtConfirma.setSelection(Math.max(0, c));
        btnMostrar.setText(senhasVisiveis ? R.string.senha_ocultar : R.string.senha_mostrar);
    }

    private void salvar() {
        String atual = edtAtual.getText().toString();
        String nova = edtNova.getText().toString();
        String confirma = edtConfirma.getText().toString();

        // Checks stop at the first failure in this order, e.g. an empty new password with some
        // confirmation text reports only the missing new password.
        if (atual.isEmpty()) {
            mostrarErro(getString(R.string.senha_informe_atual));
            return;
        }
        if (nova.isEmpty()) {
            mostrarErro(getString(R.string.senha_informe_nova));
            return;
        }
        if (!nova.equals(confirma)) {
            mostrarErro(getString(R.string.senha_confirma_diferente));
            return;
        }
        // Only reached once nova equals confirma, so comparing against the current password covers
        // both fields.
        if (nova.equals(atual)) {
            mostrarErro(getString(R.string.senha_igual_atual));
            return;
        }

        txtErro.setVisibility(View.GONE);
        txtOk.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        // Stays disabled until the posted result runs, so the button cannot start a second request
        // while one is in flight.
        btnSalvar.setEnabled(false);

        io.execute(new Runnable() {
            @Override
            public void run() {
                String ok = null;
                Exception err = null;
                try {
                    ok = SenhaApi.alterar(App.get().api, atual, nova);
                    // Mantém as credenciais salvas válidas após trocar a senha.
                    SessionStore s = App.get().api.session();
                    // Reached only when alterar did not throw; an exception here falls into the
                    // same catch and is shown as an error.
                    s.updateSavedPassword(nova);
                } catch (Exception e) {
                    Log.e(TAG, "alterar falhou", e);
                    err = e;
                }
                // Copied into effectively final locals so the main-thread Runnable can capture
                // them.
                final Exception erro = err;
                final String msgOk = ok;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        progress.setVisibility(View.GONE);
                        btnSalvar.setEnabled(true);
                        if (erro != null) {
                            String m = mensagem(erro);
                            mostrarErro(m);
                            Toast.makeText(AlterarSenhaActivity.this, m, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // A non-empty server message is shown as is; null or empty falls back to
                        // senha_sucesso.
                        String done = msgOk != null && !msgOk.isEmpty()
                                ? msgOk
                                : getString(R.string.senha_sucesso);
                        txtOk.setText(done);
                        txtOk.setVisibility(View.VISIBLE);
                        Toast.makeText(AlterarSenhaActivity.this, done, Toast.LENGTH_LONG).show();
                        main.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The 700 ms delay keeps the success text and toast on screen; the
                                // check skips finish when the activity is already finishing.
                                if (!isFinishing()) finish();
                            }
                        }, 700);
                    }
                });
            }
        });
    }

    /**
     * Hides any earlier success text so error and success are never visible together.
     */
    private void mostrarErro(String msg) {
        txtOk.setVisibility(View.GONE);
        txtErro.setText(msg);
        txtErro.setVisibility(View.VISIBLE);
    }

    private String mensagem(Exception e) {
        // A 404 ApiException, a message containing the route text in accented or unaccented
        // spelling, or exactly "HTTP 404" after trimming all map to senha_erro_rota; anything else
        // keeps the ApiMensagem text, which falls back to senha_erro.
        if (e instanceof ApiException && ((ApiException) e).code == 404) {
            return getString(R.string.senha_erro_rota);
        }
        String t = ApiMensagem.de(e, getString(R.string.senha_erro));
        if (t.contains("ainda não tem a rota") || t.contains("ainda nao tem a rota")
                || "HTTP 404".equals(t.trim())) {
            return getString(R.string.senha_erro_rota);
        }
        return t;
    }
}
