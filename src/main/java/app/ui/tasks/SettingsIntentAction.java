/*
 * Runs one of three settings actions chosen by kind. Kind 0 opens this app's details page in
 * system settings. Kind 1 asks to exempt the app from battery optimization. Higher kinds return a
 * preferences file path instead of opening anything. For kinds 0 and 1, target must be the
 * HomeFragment that starts the activity; for higher kinds it must be the file name String.
 */
package app.ui.tasks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.widget.Toast;

import com.brarolix.xin.ui.HomeFragment;

import java.io.File;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class SettingsIntentAction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final Context context;
    public final Object target;

    public SettingsIntentAction(int i, Context context, Object obj) {
        super(0);
        this.kind = i;
        this.context = context;
        this.target = obj;
    }

    /**
     * Shortcut for kind 0, the app details page.
     */
    public SettingsIntentAction(HomeFragment homeFragment, Context context) {
        super(0);
        this.kind = 0;
        this.target = homeFragment;
        this.context = context;
    }

    public final void launchSettings() {
        int i = this.kind;
        Object obj = this.target;
        Context context = this.context;
        switch (i) {
            case 0:
                try {
                    HomeFragment homeFragment = (HomeFragment) obj;
                    Intent action = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    action.setData(Uri.parse("package:" + context.getPackageName()));
                    homeFragment.startActivity(action);
                    return;
                } catch (Exception unused) {
                    // Any failure, such as no activity for the intent, is dropped silently.
                    return;
                }
            default:
                // When the exemption is already granted, only a toast is shown and no screen
                // opens.
                if (((PowerManager) context.getSystemService(PowerManager.class)).isIgnoringBatteryOptimizations(context.getPackageName())) {
                    Toast.makeText(context, "已设置为无限制，无需再次操作 ✓", Toast.LENGTH_SHORT).show();
                    return;
                }
                String packageName = context.getPackageName();
                Intent data = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS").setData(Uri.parse("package:" + packageName));
                Intent action2 = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                Intent action3 = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS").setData(Uri.parse("package:" + packageName));
                // The order is the direct request dialog first, then the general battery list,
                // then the app details page; if all three fail, nothing happens.
                Intent[] intentArr = {data, action2, action3};
                // try each settings screen until one can be opened
                for (Intent intent2 : (List<Intent>) java.util.Arrays.asList(intentArr)) {
                    try {
                        ((HomeFragment) obj).startActivity(intent2);
                        return;
                    } catch (Exception ignored) {}
                }
            
        }

    }

    @Override
    public final Object invoke() {
        int i = this.kind;
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        switch (i) {
            case 0:
                launchSettings();
                return unit;
            case 1:
                launchSettings();
                return unit;
            // Other kinds return the DataStore file datastore/<name>.preferences_pb under the app
            // files dir, with the name from the target.
            default:
                Context appContext = this.context;
                // Throws if the stored context is null.
                Intrinsics.checkNotNullExpressionValue(appContext, "applicationContext");
                // A target of "settings" gives datastore/settings.preferences_pb under the files
                // directory.
                return new File(appContext.getApplicationContext().getFilesDir(), "datastore/" + (String) this.target + ".preferences_pb");
        }
    }
}
