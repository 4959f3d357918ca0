/*
 * Handles the add button of the rules dialog. It normalizes the typed domain and rejects input
 * without a dot. On success it stores the domain in the fragment's DnsFilter, puts it at the top
 * of the shown list and refreshes the counts. Only position 0 is notified, so the given list must
 * be the one the adapter displays.
 */
package app.ui.tasks;

import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.brarolix.xin.filter.DnsFilter;
import com.brarolix.xin.ui.RulesFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import databinding.DialogRulesBinding;

import androidx.recyclerview.widget.RecyclerView.Adapter;

import kotlin.jvm.internal.Intrinsics;

public final class AddRuleClickListener implements View.OnClickListener {
    public final DialogRulesBinding binding;
    public final RulesFragment fragment;
    public final RulesAdapter adapter;
    public final List rules;

    public AddRuleClickListener(DialogRulesBinding dialogBinding, RulesFragment rulesFragment, ArrayList arrayList, RulesAdapter rulesAdapter) {
        this.binding = dialogBinding;
        this.fragment = rulesFragment;
        this.rules = arrayList;
        this.adapter = rulesAdapter;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = RulesFragment.INITIAL_STATE;
        DialogRulesBinding dialogBinding = this.binding;
        Intrinsics.checkNotNullParameter(dialogBinding, "$db");
        RulesFragment rulesFragment = this.fragment;
        Intrinsics.checkNotNullParameter(rulesFragment, "this$0");
        List list = this.rules;
        Intrinsics.checkNotNullParameter(list, "$rules");
        Adapter listAdapter = this.adapter;
        Intrinsics.checkNotNullParameter(listAdapter, "$adapter");
        EditText editText = dialogBinding.etDomain;
        // Trims and lowercases with Locale.ROOT so the result does not depend on the device
        // language: " Example.COM " becomes "example.com".
        String lowerCase = kotlin.text.StringsKt.trim((CharSequence) editText.getText().toString()).toString().toLowerCase(Locale.ROOT);
        // Only an empty string or one without any '.' is rejected. "localhost" shows the toast and
        // leaves the list and the filter unchanged.
        if (lowerCase.length() <= 0 || !kotlin.text.StringsKt.contains(lowerCase, '.', false)) {
            Toast.makeText(rulesFragment.requireContext(), "请输入有效域名", Toast.LENGTH_SHORT).show();
            return;
        }
        DnsFilter dnsFilter = rulesFragment.filter;
        if (dnsFilter != null) {
            dnsFilter.addCustomRule(lowerCase);
            list.add(0, lowerCase);
            listAdapter.notifyItemRangeInserted(0, 1);
            // Scrolling to 0 keeps the newly inserted first row in view.
            dialogBinding.rvRules.scrollToPosition(0);
            Editable text = editText.getText();
            if (text != null) {
                text.clear();
            }
            rulesFragment.refreshCounts();
            return;
        }
        // Reached only while filter is still null; this call throws, so the throw after it never
        // runs.
        Intrinsics.throwUninitializedPropertyAccessException("filter");
        throw null;
    }
}
