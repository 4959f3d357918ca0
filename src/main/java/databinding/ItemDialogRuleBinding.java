package databinding;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Binding of item_dialog_rule, built by RulesAdapter from the views it looks up.
 */
public final class ItemDialogRuleBinding {
    public final LinearLayout root;
    public final ImageView ivDelete;
    public final TextView tvRuleItem;

    /**
     * Unlike the other constructor-built bindings here, the root is kept, so the adapter can reach
     * the row view itself.
     */
    public ItemDialogRuleBinding(LinearLayout root, ImageView ivDelete, TextView tvRuleItem) {
        this.root = root;
        this.ivDelete = ivDelete;
        this.tvRuleItem = tvRuleItem;
    }
}
