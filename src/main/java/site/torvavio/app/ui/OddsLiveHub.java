package site.torvavio.app.ui;

import site.torvavio.app.model.MatchItem;

/** Entrega snapshots ao vivo à OddsActivity visível. */
final class OddsLiveHub {

    /**
     * Holds at most one activity, the last one attached.
     */
    private static OddsActivity current;

    private OddsLiveHub() {}

    static void attach(OddsActivity activity) {
        current = activity;
    }

    static void detach(OddsActivity activity) {
        // Clears only for the same instance, so a late detach can't drop a newer screen.
        if (current == activity) current = null;
    }

    static void publish(MatchItem snapshot) {
        OddsActivity target = current;
        if (target != null && snapshot != null) {
            target.mergeLive(snapshot);
        }
    }
}
