/*
 * Routes clicks on the home screen by an action code. Codes 0 and 1 do nothing, 2 shows an image
 * in a borderless dialog, and 3 turns protection on or off from the switch. Codes 4 and 5 call
 * switchRootMode, and every higher code starts RemoveRulesTask. The protection path reads and
 * writes the fragment's pendingVpnStop and modeSwitching flags; while either is true, a click only
 * reverts the switch. Coroutines run in lifecycleScope and are cancelled when the fragment's
 * lifecycle is destroyed.
 */
package app.ui.tasks;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.VpnService;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.brarolix.xin.MainActivity;
import com.brarolix.xin.R;
import com.brarolix.xin.service.DnsVpnService;
import com.brarolix.xin.ui.HomeFragment;
import com.brarolix.xin.util.Prefs;

import databinding.FragmentHomeBinding;

import androidx.appcompat.widget.SwitchCompat;

import androidx.lifecycle.LifecycleOwnerKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class HomeClickListener implements View.OnClickListener {
    public final int action;
    public final HomeFragment fragment;

    public HomeClickListener(HomeFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (action) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                {
                    int state = HomeFragment.STATE_NONE;
                    androidx.fragment.app.Fragment host = this.fragment;
                    Intrinsics.checkNotNullParameter(host, "this$0");
                    Dialog dialog = new Dialog(host.requireContext());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    ImageView imageView = new ImageView(host.requireContext());
                    try {
                        // A failed decode is caught and leaves the image empty; the dialog is
                        // still shown.
                        imageView.setImageBitmap(BitmapFactory.decodeResource(imageView.getResources(),
                                R.drawable.miss_sponsor_qr));
                    } catch (Exception ignored) {}
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageView.setPadding(32, 32, 32, 32);
                    dialog.setContentView(imageView);
                    Window window = dialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawableResource(android.R.color.transparent);
                        // Both sides use the screen width, giving a square of 85 percent of it:
                        // 918 by 918 pixels on a 1080-pixel-wide screen.
                        window.setLayout((int) (host.getResources().getDisplayMetrics().widthPixels * 0.85),
                                (int) (host.getResources().getDisplayMetrics().widthPixels * 0.85));
                    }
                    dialog.show();
                    return;
                }
            case 3:
                {
                    HomeFragment host = this.fragment;
                    int state = HomeFragment.STATE_NONE;
                    Intrinsics.checkNotNullParameter(host, "this$0");
                    if (!host.pendingVpnStop && !host.modeSwitching) {
                        FragmentHomeBinding binding = host.binding;
                        Intrinsics.checkNotNull(binding);
                        // A switch toggles before its click listener runs, so checked is the state
                        // the user just asked for.
                        boolean checked = binding.switchProtection.isChecked();
                        if (Prefs.INSTANCE.isRootMode(host.requireContext())) {
                            // In root mode the VPN path is skipped, and WriteRulesTask receives
                            // the requested state.
                            BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(host), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, cont) -> new WriteRulesTask(host, checked).run(cont));
                        } else if (checked) {
                            // The flag is set before the service starts, so a second click during
                            // startup is reverted by the else branch below.
                            host.pendingVpnStop = true;
                            host.setStatusText("\u6b63\u5728\u542f\u52a8 VPN...");
                            host.setLoadingVisible(true);
                            MainActivity activity = (MainActivity) host.requireActivity();
                            // VpnService.prepare returns null when the app already holds VPN
                            // consent, and otherwise returns an intent for the system consent
                            // screen.
                            Intent intent = VpnService.prepare(activity);
                            if (intent != null) {
                                // system VPN consent is still needed
                                activity.vpnPermission.launch(intent);
                            } else {
                                Intent startIntent = new Intent(activity, DnsVpnService.class);
                                startIntent.setAction("com.brarolix.xin.START");
                                // This is a foreground service start, so the service must call
                                // startForeground shortly after it starts.
                                activity.startForegroundService(startIntent);
                            }
                            // WaitVpnStartTask is launched on both branches, including while the
                            // consent screen is still open.
                            BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(host), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, cont) -> new WaitVpnStartTask(host).run(cont));
                        } else {
                            // Clearing the flag before sending STOP lets the next click be
                            // handled.
                            host.pendingVpnStop = false;
                            Context context = (MainActivity) host.requireActivity();
                            Intent intent = new Intent(context, DnsVpnService.class);
                            intent.setAction("com.brarolix.xin.STOP");
                            context.startService(intent);
                        }
                    } else {
                        // an operation is in progress: undo the user's toggle
                        FragmentHomeBinding binding = host.binding;
                        Intrinsics.checkNotNull(binding);
                        SwitchCompat vpnSwitch = binding.switchProtection;
                        FragmentHomeBinding currentBinding = host.binding;
                        Intrinsics.checkNotNull(currentBinding);
                        // setChecked does not fire this click listener again, since click
                        // listeners run only on real clicks.
                        vpnSwitch.setChecked(!currentBinding.switchProtection.isChecked());
                    }
                    return;
                }
            case 4:
                {
                    int state = HomeFragment.STATE_NONE;
                    HomeFragment host = this.fragment;
                    Intrinsics.checkNotNullParameter(host, "this$0");
                    // switchRootMode(false) and switchRootMode(true) below are the two mode buttons.
                    host.switchRootMode(false);
                    return;
                }
            case 5:
                {
                    int state = HomeFragment.STATE_NONE;
                    HomeFragment host = this.fragment;
                    Intrinsics.checkNotNullParameter(host, "this$0");
                    host.switchRootMode(true);
                    return;
                }
            default:
                {
                    int state = HomeFragment.STATE_NONE;
                    HomeFragment host = this.fragment;
                    Intrinsics.checkNotNullParameter(host, "this$0");
                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(host), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, cont) -> new RemoveRulesTask(host).run(cont));
                    return;
                }
        }
    }
}
