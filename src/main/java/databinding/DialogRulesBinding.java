/*
 * Carries the rules dialog's domain input and rule list to the code that receives a
 * DialogRulesBinding. It looks nothing up itself, so each field is exactly the view the caller
 * passed.
 */
package databinding;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

/**
 * Binding of dialog_rules, built by RulesFragment from the views it looks up.
 */
public final class DialogRulesBinding {
    public final EditText etDomain;
    public final RecyclerView rvRules;

    public DialogRulesBinding(LinearLayout root, MaterialButton btnAdd, EditText etDomain, RecyclerView rvRules,
            TextView tvClose, TextView tvDialogSubtitle, TextView tvDialogTitle) {
        this.etDomain = etDomain;
        this.rvRules = rvRules;
    }
}
