package site.torvavio.app.ui;

import java.util.LinkedHashMap;
import java.util.Map;

import site.torvavio.app.model.MatchItem;

/** Entrega snapshots ao vivo à OddsActivity visível. */
final class OddsLiveHub {

    /**
     * Holds at most one activity, the last one attached.
     */
    private static OddsActivity current;
    /** The last snapshot published for each match, handed to an OddsActivity when it attaches. */
    private static final Map<Long, MatchItem> last = new LinkedHashMap<>();

    private OddsLiveHub() {}

    static void attach(OddsActivity activity) {
        current = activity;
        for (MatchItem m : last.values()) activity.mergeLive(m);
    }

    static void detach(OddsActivity activity) {
        // Clears only for the same instance, so a late detach can't drop a newer screen.
        if (current == activity) current = null;
    }

    static void publish(MatchItem snapshot) {
        OddsActivity target = current;
        if (snapshot != null) last.put(snapshot.matchKey(), snapshot);
        if (target != null && snapshot != null) {
            target.mergeLive(snapshot);
        }
    }
}
