/*
 * Wires the activity's stake field, possible-return label and finish button to the shared BetSlip.
 * Every text edit, and each refresh call from the host, recomputes the button count and the return
 * for the parsed stake.
 */
package site.torvavio.app.ui;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import site.torvavio.app.BetSlip;
import site.torvavio.app.R;
import site.torvavio.app.model.Money;

/**
 * Barra inferior de aposta: botão com a contagem de seleções, campo de valor
 * e retorno possível (estado compartilhado via BetSlip).
 */
final class SlipBar {

    private final Activity activity;
    private final EditText edtValor;
    private final TextView txtRetorno;
    private final TextView btnFinalizar;

    SlipBar(Activity activity) {
        this.activity = activity;
        edtValor = activity.findViewById(R.id.edtValor);
        txtRetorno = activity.findViewById(R.id.txtPossivelRetorno);
        btnFinalizar = activity.findViewById(R.id.btnFinalizar);
        edtValor.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int i, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { refresh(); }
        });
        refresh();
    }

    void setOnFinalizar(View.OnClickListener listener) {
        btnFinalizar.setOnClickListener(listener);
    }

    /**
     * The button text is formatted with the selection count, and the return is whatever BetSlip
     * computes for the current stake, formatted as currency.
     */
    void refresh() {
        int n = BetSlip.get().size();
        btnFinalizar.setText(activity.getString(R.string.finalizar_count, n));
        double valor = Money.parseValor(edtValor.getText().toString());
        txtRetorno.setText(Money.formatBrl(BetSlip.get().retornoPossivel(valor)));
    }

    /**
     * Parses the field again on each call instead of caching the value, so it always matches what
     * is currently typed.
     */
    double valor() {
        return Money.parseValor(edtValor.getText().toString());
    }
}
