/*
 * Closes the given dialog on click; every action code runs the same dismiss.
 */
package app.ui.tasks;

import android.app.Dialog;
import android.view.View;

import com.brarolix.xin.ui.HomeFragment;
import com.brarolix.xin.ui.RulesFragment;

import kotlin.jvm.internal.Intrinsics;

public final class DialogDismissListener implements View.OnClickListener {
    public final int action;
    public final Dialog dialog;

    /**
     * Nothing is checked here, so a null dialog fails on the first click rather than at
     * construction.
     */
    public DialogDismissListener(Dialog dialogToClose, int i) {
        this.action = i;
        this.dialog = dialogToClose;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int action = this.action;
        Dialog dialogToClose = this.dialog;
        switch (action) {
            case 0:
                int i = HomeFragment.STATE_NONE;
                Intrinsics.checkNotNullParameter(dialogToClose, "$dialog");
                dialogToClose.dismiss();
                return;
            case 1:
                Intrinsics.checkNotNullParameter(dialogToClose, "$dialog");
                dialogToClose.dismiss();
                return;
            default:
                int i2 = RulesFragment.INITIAL_STATE;
                Intrinsics.checkNotNullParameter(dialogToClose, "$dialog");
                dialogToClose.dismiss();
                return;
        }
    }
}
