package com.brarolix.xin.databinding;

import android.view.LayoutInflater;
import android.view.View;

import com.brarolix.xin.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Binding of activity_main: the bottom navigation; the layout also holds the nav_host
 * NavHostFragment, which MainActivity looks up through the fragment manager.
 */
public final class ActivityMainBinding {
    private final View root;
    public final BottomNavigationView bottomNav;

    private ActivityMainBinding(View root) {
        this.root = root;
        this.bottomNav = root.findViewById(R.id.bottom_nav);
    }

    public View getRoot() {
        return root;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // No parent is passed, so the root's own layout_* attributes are not applied until it is
        // attached, e.g. by setContentView.
        return new ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false));
    }
}
