/*
 * Turns a status message into a coroutine that sets the home fragment's status text, in the
 * fragment's lifecycle scope. Kind 0 launches ShowHomeMessage and any other kind launches
 * ShowHomeMessageLater. The Object overload is the Function1 entry point; it casts to String and
 * forwards, so a non-String argument fails with a ClassCastException.
 */
package app.ui.tasks;

import com.brarolix.xin.ui.HomeFragment;

import androidx.lifecycle.LifecycleOwnerKt;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class HomeMessageAction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final HomeFragment fragment;

    public final void invoke(String str) {
        int i = this.kind;
        HomeFragment homeFragment = this.fragment;
        switch (i) {
            case 0: {
                // Throws before anything is launched when the message is null.
                Intrinsics.checkNotNullParameter(str, "msg");
                androidx.lifecycle.LifecycleCoroutineScope scope = LifecycleOwnerKt.getLifecycleScope(homeFragment);
                kotlinx.coroutines.CoroutineDispatcher dispatcher = kotlinx.coroutines.Dispatchers.getDefault();
                // The status text change is dispatched on the main dispatcher instead of running
                // on the calling thread.
                BuildersKt.launch(scope, kotlinx.coroutines.Dispatchers.getMain(), CoroutineStart.DEFAULT, new ShowHomeMessage(homeFragment, str, null));
                break;
            }
            default: {
                Intrinsics.checkNotNullParameter(str, "msg");
                androidx.lifecycle.LifecycleCoroutineScope scope = LifecycleOwnerKt.getLifecycleScope(homeFragment);
                kotlinx.coroutines.CoroutineDispatcher dispatcher = kotlinx.coroutines.Dispatchers.getDefault();
                BuildersKt.launch(scope, kotlinx.coroutines.Dispatchers.getMain(), CoroutineStart.DEFAULT, new ShowHomeMessageLater(homeFragment, str, null));
                break;
            }
        }
    }

    public HomeMessageAction(HomeFragment homeFragment, int i) {
        super(1);
        this.kind = i;
        this.fragment = homeFragment;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = this.kind;
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        switch (i) {
            case 0:
                invoke((String) obj);
                return unit;
            default:
                invoke((String) obj);
                return unit;
        }
    }
}
