/*
 * Fills a match row with the home and away team names and loads each team's crest into its image
 * view through Glide, cropped to a circle.
 */
package site.torvavio.app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import site.torvavio.app.MediaUrl;
import site.torvavio.app.R;
import site.torvavio.app.model.Palpite;

/** Nomes e escudos das equipas (mandante / visitante). */
final class TeamLogo {

    private TeamLogo() {}

    static void bind(View row, Palpite p) {
        if (row == null || p == null) return;
        TextView home = row.findViewById(R.id.txtHome);
        TextView away = row.findViewById(R.id.txtAway);
        if (home != null) home.setText(p.home);
        if (away != null) away.setText(p.away);
        load(row.findViewById(R.id.imgHome), p.logoHome);
        load(row.findViewById(R.id.imgAway), p.logoAway);
    }

    static void load(ImageView img, String raw) {
        if (img == null) return;
        String url = MediaUrl.resolve(raw);
        // The resolved URL is stored as the image's tag, so binding the same URL again does
        // nothing; a load that failed therefore keeps its fallback icon until a different URL
        // arrives.
        if (url.equals(img.getTag())) return;
        img.setTag(url);
        if (url.isEmpty()) {
            img.setImageResource(R.drawable.ic_sport);
            return;
        }
        Glide.with(img.getContext())
                .load(url)
                .placeholder(R.drawable.ic_sport)
                .error(R.drawable.ic_sport)
                .circleCrop()
                .into(img);
    }
}
