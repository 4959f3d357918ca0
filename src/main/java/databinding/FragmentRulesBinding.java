/*
 * Holds the rules screen's three rule rows and its five count labels. It does no lookup of its
 * own, so each field is exactly the view the caller passed.
 */
package databinding;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

/**
 * Binding of fragment_rules, built by RulesFragment from the views it looks up.
 */
public final class FragmentRulesBinding {
    public final LinearLayout rowBuiltin;
    public final LinearLayout rowCustomBlack;
    public final LinearLayout rowCustomWhite;
    public final TextView tvBlacklistCount;
    public final TextView tvBuiltinCount;
    public final TextView tvCustomBlackCount;
    public final TextView tvCustomWhiteCount;
    public final TextView tvWhitelistCount;

    /**
     * Unlike FragmentHomeBinding, the views are taken as given with no null check, so a null
     * argument shows up only when that field is used.
     */
    public FragmentRulesBinding(NestedScrollView root, LinearLayout rowBuiltin, LinearLayout rowCustomBlack,
            LinearLayout rowCustomWhite, TextView tvBlacklistCount, TextView tvBuiltinCount,
            TextView tvCustomBlackCount, TextView tvCustomWhiteCount, TextView tvWhitelistCount) {
        this.rowBuiltin = rowBuiltin;
        this.rowCustomBlack = rowCustomBlack;
        this.rowCustomWhite = rowCustomWhite;
        this.tvBlacklistCount = tvBlacklistCount;
        this.tvBuiltinCount = tvBuiltinCount;
        this.tvCustomBlackCount = tvCustomBlackCount;
        this.tvCustomWhiteCount = tvCustomWhiteCount;
        this.tvWhitelistCount = tvWhitelistCount;
    }
}
