/*
 * Shows a list of rule strings in a RecyclerView, one row per entry. Each row's delete icon is
 * wired to ActionClickListener, which calls onDelete with the row's position and domain and then
 * notifies the removal. The adapter itself only reads rules by index; removal is left to onDelete.
 */
package app.ui.tasks;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.brarolix.xin.R;
import com.brarolix.xin.ui.RulesFragment;

import databinding.ItemDialogRuleBinding;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * [RulesAdapter]
 * 显示规则列表的适配器，处理删除操作
 */
public final class RulesAdapter extends RecyclerView.Adapter {
    public final RulesFragment fragment;
    public final kotlin.jvm.functions.Function2 onDelete;
    public final List rules;

    public RulesAdapter(RulesFragment rulesFragment, ArrayList arrayList, RemoveRuleAction removeRuleAction) {
        this.fragment = rulesFragment;
        this.rules = arrayList;
        this.onDelete = removeRuleAction;
    }

    @Override
    public final int getItemCount() {
        return this.rules.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        RuleViewHolder ruleViewHolder = (RuleViewHolder) holder;
        ItemDialogRuleBinding itemBinding = ruleViewHolder.binding;
        TextView textView = itemBinding.tvRuleItem;
        Object obj = this.rules.get(i);
        // The entry is cast to CharSequence, so every element must be a string-like value.
        textView.setText((CharSequence) obj);
        // The listener gets the holder rather than i, so a click uses the row's position at click
        // time; code 2 selects the delete branch.
        itemBinding.ivDelete.setOnClickListener(new ActionClickListener(ruleViewHolder, 2, this));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup recyclerView, int viewType) {
        Intrinsics.checkNotNullParameter(recyclerView, "parent");
        RulesFragment rulesFragment = this.fragment;
        // Uses the fragment's inflater, which getLayoutInflater creates once and caches.
        LayoutInflater inflater = rulesFragment.getLayoutInflater();
        // attachToRoot is false because RecyclerView adds the row view itself.
        View viewInflate = inflater.inflate(R.layout.item_dialog_rule, recyclerView, false);
        // i holds the ID being checked, so the exception below names the first child that is
        // missing.
        int i = R.id.iv_delete;
        ImageView deleteIcon = (ImageView) ViewBindings.findChildViewById(viewInflate, R.id.iv_delete);
        if (deleteIcon != null) {
            i = R.id.tv_rule_item;
            TextView ruleText = (TextView) ViewBindings.findChildViewById(viewInflate, R.id.tv_rule_item);
            if (ruleText != null) {
                ItemDialogRuleBinding itemBinding = new ItemDialogRuleBinding((LinearLayout) viewInflate, deleteIcon, ruleText);
                return new RuleViewHolder(itemBinding);
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(viewInflate.getResources().getResourceName(i)));
    }

}
