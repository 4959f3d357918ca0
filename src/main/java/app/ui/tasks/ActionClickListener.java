/*
 * Handles a click according to an action code fixed at construction. Codes 0 and 1 read target as
 * a Dialog and extra as a no-argument function, close the dialog and then run the function. Any
 * other code reads target as a rule row holder and extra as its RulesAdapter, and deletes that
 * row. The casts happen only at click time, so a mismatched code and objects fail with a
 * ClassCastException on the click, not when the listener is built.
 */
package app.ui.tasks;

import android.app.Dialog;
import android.view.View;

import com.brarolix.xin.ui.HomeFragment;

import kotlin.jvm.internal.Intrinsics;

public final class ActionClickListener implements View.OnClickListener {
    public final int action;
    public final Object extra;
    public final Object target;

    public ActionClickListener(Object obj, int i, final Object obj2) {
        this.action = i;
        this.target = obj;
        this.extra = obj2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(final View view) {
        int action = this.action;
        Object extra = this.extra;
        Object target = this.target;
        switch (action) {
            case 0: {
                final Dialog dialog = (Dialog) target;
                final kotlin.jvm.functions.Function0 clickAction = (kotlin.jvm.functions.Function0) extra;
                int i = HomeFragment.STATE_NONE;
                Intrinsics.checkNotNullParameter(dialog, "$dialog");
                Intrinsics.checkNotNullParameter(clickAction, "$action");
                // Dismissal comes first, so the dialog is closed even if the action throws.
                dialog.dismiss();
                clickAction.invoke();
                break;
            }
            case 1: {
                final Dialog dialog2 = (Dialog) target;
                final kotlin.jvm.functions.Function0 clickAction = (kotlin.jvm.functions.Function0) extra;
                Intrinsics.checkNotNullParameter(dialog2, "$dialog");
                Intrinsics.checkNotNullParameter(clickAction, "$action");
                dialog2.dismiss();
                clickAction.invoke();
                break;
            }
            default: {
                final RuleViewHolder ruleViewHolder = (RuleViewHolder) target;
                final RulesAdapter adapter = (RulesAdapter) extra;

                Intrinsics.checkNotNullParameter(ruleViewHolder, "$holder");
                Intrinsics.checkNotNullParameter(adapter, "this$0");

                // The position is read at click time, so it still matches the row after earlier
                // inserts or removals. -1 equals RecyclerView.NO_POSITION, meaning the holder is
                // no longer tied to an item, and the click is then ignored.
                int bindingAdapterPosition;
                if (ruleViewHolder.getBindingAdapter() == null) {
                    bindingAdapterPosition = -1;
                } else {
                    bindingAdapterPosition = ruleViewHolder.getBindingAdapterPosition();
                }
                if (bindingAdapterPosition != -1) {

                   // The domain is fetched before onDelete runs because the delete callback
                   // removes that entry by index. A click on row 2 passes index 2 and rules[2].
                   final Object domain = adapter.rules.get(bindingAdapterPosition);

                    adapter.onDelete.invoke(bindingAdapterPosition, domain);
                    adapter.notifyItemRangeRemoved(bindingAdapterPosition, 1);
                }
            }
        }
    }
}
