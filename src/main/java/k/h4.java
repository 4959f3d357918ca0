package k;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

/**
 * Binding of dialog_rules, built by RulesFragment: b is et_domain and c rv_rules.
 */
public final class h4 {
    public final EditText b;
    public final RecyclerView c;

    public h4(LinearLayout root, MaterialButton btnAdd, EditText etDomain, RecyclerView rvRules, TextView tvClose,
            TextView tvDialogSubtitle, TextView tvDialogTitle) {
        this.b = etDomain;
        this.c = rvRules;
    }
}
