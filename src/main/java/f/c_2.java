package f;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Binding of item_dialog_rule: b is the row, c iv_delete and d tv_rule_item.
 */
public final class c_2 {
    public final LinearLayout b;
    public final ImageView c;
    public final TextView d;

    public c_2(LinearLayout root, ImageView ivDelete, TextView tvRuleItem, int kind) {
        this.b = root;
        this.c = ivDelete;
        this.d = tvRuleItem;
    }
}
