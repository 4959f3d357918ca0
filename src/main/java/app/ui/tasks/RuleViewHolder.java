package app.ui.tasks;

import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Wraps the rule row binding, with the row layout as its root view.
 */
public final class RuleViewHolder extends RecyclerView.ViewHolder {
    public final f.c_2 binding;

    public RuleViewHolder(f.c_2 b) {
        super((LinearLayout) b.b);
        this.binding = b;
    }
}
