/*
 * Shares a receipt as text through a chain of attempts that stops at the first one that launches:
 * the WhatsApp app, its business variant, the system share chooser, then the web share link opened
 * as a view intent. The text comes from WhatsappFrase.montar using the message template in
 * BetSlip's limits, or an empty template when none is set or reading it throws. A toast explains
 * when the text is blank or when every attempt fails.
 */
package site.torvavio.app.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import site.torvavio.app.BetSlip;
import site.torvavio.app.R;
import site.torvavio.app.model.Comprovante;
import site.torvavio.app.model.Limites;
import site.torvavio.app.model.WhatsappFrase;

/** Compartilha o comprovante no WhatsApp (pacote explícito, chooser ou wa.me). */
public final class WhatsappShare {

    private WhatsappShare() {}

    public static void enviar(Activity activity, Comprovante c) {
        if (activity == null || c == null) return;
        String template = "";
        try {
            Limites lim = BetSlip.get().limites;
            if (lim != null && lim.mensagemWhatsapp != null) {
                template = lim.mensagemWhatsapp;
            }
        } catch (Exception ignored) {}

        String texto = WhatsappFrase.montar(template, c);
        if (texto == null || texto.trim().isEmpty()) {
            Toast.makeText(activity, R.string.whatsapp_vazio, Toast.LENGTH_LONG).show();
            return;
        }

        if (abrirPacote(activity, "com.whatsapp", texto, c.cupom)) return;
        if (abrirPacote(activity, "com.whatsapp.w4b", texto, c.cupom)) return;
        if (abrirGenerico(activity, texto, c.cupom)) return;
        if (abrirWaMe(activity, texto)) return;

        Toast.makeText(activity, R.string.whatsapp_falha, Toast.LENGTH_LONG).show();
    }

    private static boolean abrirPacote(Activity activity, String pkg, String texto, String cupom) {
        try {
            // Throws when the package is not installed, which makes this attempt return false so
            // the caller moves on to the next.
            activity.getPackageManager().getPackageInfo(pkg, 0);
        } catch (Exception ignored) {
            return false;
        }
        try {
            activity.startActivity(sendIntent(texto, cupom).setPackage(pkg));
            return true;
        } catch (ActivityNotFoundException ignored) {
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean abrirGenerico(Activity activity, String texto, String cupom) {
        try {
            // The chooser lists every app that accepts plain text; the web link is tried only if
            // starting it throws.
            Intent chooser = Intent.createChooser(
                    sendIntent(texto, cupom),
                    activity.getString(R.string.whatsapp));
            activity.startActivity(chooser);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean abrirWaMe(Activity activity, String texto) {
        try {
            // URLEncoder uses form encoding, where a space becomes '+'; swapping those for %20
            // gives plain percent-encoding, while a literal plus was already written as %2B and
            // stays. Example: 'Cupom AB 1+2' becomes 'Cupom%20AB%201%2B2'.
            String enc = URLEncoder.encode(texto, "UTF-8").replace("+", "%20");
            Intent i = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://wa.me/?text=" + enc));
            activity.startActivity(i);
            return true;
        } catch (UnsupportedEncodingException ignored) {
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static Intent sendIntent(String texto, String cupom) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, texto);
        if (cupom != null && !cupom.isEmpty()) {
            // The coupon, upper-cased, goes in as the subject for apps that show one.
            i.putExtra(Intent.EXTRA_SUBJECT, cupom.toUpperCase());
        }
        return i;
    }
}
