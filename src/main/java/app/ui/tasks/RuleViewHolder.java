/*
 * Row holder for one rule; it keeps the row's binding so the adapter reaches the text and delete
 * icon without lookups.
 */
package app.ui.tasks;

import databinding.ItemDialogRuleBinding;

import androidx.recyclerview.widget.RecyclerView;

public final class RuleViewHolder extends RecyclerView.ViewHolder {
    public final ItemDialogRuleBinding binding;

    public RuleViewHolder(ItemDialogRuleBinding b) {
        super(b.root);
        this.binding = b;
    }
}
