/*
 * Reacts to the home screen's auto-start switch by launching a save task on the fragment's
 * lifecycle scope, so the write is cancelled with that lifecycle. Switching on also builds a
 * dialog in code, without a layout, whose two rows open system settings through
 * SettingsIntentAction and whose last row closes it. The dialog is shown at once, without waiting
 * for the save to finish.
 */
package listeners;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarolix.xin.ui.HomeFragment;

import app.ui.tasks.DialogDismissListener;
import app.ui.tasks.DisableAutoStartTask;
import app.ui.tasks.EnableAutoStartTask;
import app.ui.tasks.SettingsIntentAction;

import androidx.lifecycle.LifecycleOwnerKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

/**
 * The auto-start switch: stores the choice through EnableAutoStartTask or DisableAutoStartTask, and
 * on switching on offers the system settings that keep the app running (app details, battery).
 */
public final class AutoStartListener implements CompoundButton.OnCheckedChangeListener {
    public final HomeFragment fragment;

    public AutoStartListener(int kind, HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        HomeFragment host = this.fragment;
        // The listener fires on any change of checked state, including one made by code, so
        // setting the switch from saved settings also launches a task.
        if (checked) {
            BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(host), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, cont) -> new EnableAutoStartTask(host).run(cont));
            showSettingsDialog(host.requireContext());
        } else {
            BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(host), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, cont) -> new DisableAutoStartTask(host).run(cont));
        }
    }

    private void showSettingsDialog(Context context) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(Color.WHITE);
        HomeFragment.Companion.addDialogItem(context, container, dialog, "应用详情",
                "允许自启动与后台运行", new SettingsIntentAction(fragment, context));
        HomeFragment.Companion.addDialogItem(context, container, dialog, "电池优化",
                "设为无限制，防止被系统关闭", new SettingsIntentAction(1, context, fragment));
        TextView close = new TextView(context);
        close.setText("关闭");
        // setPadding takes pixels, so this padding is not scaled to the screen density.
        close.setPadding(48, 32, 48, 32);
        close.setOnClickListener(new DialogDismissListener(dialog, 0));
        container.addView(close);
        dialog.setContentView(container);
        dialog.show();
    }
}
