package site.torvavio.app.ui;

import android.app.Activity;

import com.google.android.material.navigation.NavigationView;

import site.torvavio.app.R;

/** Test helper: taps a drawer item as a user does. */
final class NavigationClick {

    private NavigationClick() {}

    static void select(Activity a, int itemId) {
        NavigationView nav = a.findViewById(R.id.nav);
        nav.getMenu().performIdentifierAction(itemId, 0);
    }
}
