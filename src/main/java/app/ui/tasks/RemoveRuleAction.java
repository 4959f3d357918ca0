/*
 * Deletes one custom rule given its list position and domain. It removes the domain from the
 * fragment's DnsFilter, removes the entry at that position from its own list, then refreshes the
 * fragment's counts.
 */
package app.ui.tasks;

import com.brarolix.xin.filter.DnsFilter;
import com.brarolix.xin.ui.RulesFragment;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class RemoveRuleAction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function2 {
    public final RulesFragment fragment;
    public final List<String> rules;

    public RemoveRuleAction(RulesFragment rulesFragment, ArrayList arrayList) {
        super(2);
        this.fragment = rulesFragment;
        this.rules = arrayList;
    }

    @Override
    public final Object invoke(Object obj, Object str) {
        int intValue = ((Number) obj).intValue();
        String str2 = (String) str;
        Intrinsics.checkNotNullParameter(str2, "domain");
        RulesFragment rulesFragment = this.fragment;
        DnsFilter dnsFilter = rulesFragment.filter;
        if (dnsFilter != null) {
            dnsFilter.removeCustomRule(str2);
            // remove(int) removes by index, not by value. The position must still be in range, or
            // an IndexOutOfBoundsException is thrown after the filter has already changed.
            rules.remove(intValue);
            rulesFragment.refreshCounts();
            return kotlin.Unit.INSTANCE;
        }
        Intrinsics.throwUninitializedPropertyAccessException("filter");
        throw null;
    }
}
