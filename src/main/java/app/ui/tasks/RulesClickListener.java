/*
 * Handles three buttons on the rules screen by action code. Code 0 shows a toast saying the
 * built-in rules cannot be viewed or changed. Code 1 opens the list dialog with false, and any
 * other code opens it with true.
 */
package app.ui.tasks;

import android.view.View;
import android.widget.Toast;

import com.brarolix.xin.ui.RulesFragment;

import kotlin.jvm.internal.Intrinsics;

public final class RulesClickListener implements View.OnClickListener {
    public final int action;
    public final RulesFragment fragment;

    /**
     * Nothing is checked here, so a null fragment fails on the first click.
     */
    public RulesClickListener(RulesFragment rulesFragment, int i) {
        this.action = i;
        this.fragment = rulesFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int action = this.action;
        RulesFragment rulesFragment = this.fragment;
        switch (action) {
            case 0:
                int i = RulesFragment.INITIAL_STATE;
                Intrinsics.checkNotNullParameter(rulesFragment, "this$0");
                Toast.makeText(rulesFragment.requireContext(), "来自 Miss-Xin 的内置规则，无法查看和更改哦", Toast.LENGTH_SHORT).show();
                return;
            case 1:
                int i2 = RulesFragment.INITIAL_STATE;
                Intrinsics.checkNotNullParameter(rulesFragment, "this$0");
                rulesFragment.showListDialog(false);
                return;
            default:
                int i3 = RulesFragment.INITIAL_STATE;
                Intrinsics.checkNotNullParameter(rulesFragment, "this$0");
                rulesFragment.showListDialog(true);
                return;
        }
    }
}
