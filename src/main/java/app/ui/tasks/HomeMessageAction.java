package app.ui.tasks;

import com.brarolix.xin.ui.HomeFragment;

public final class HomeMessageAction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final HomeFragment fragment;

    /**
     * Kind 0 posts ShowHomeMessage and other kinds post ShowHomeMessageLater, both on the same
     * dispatcher with the same start flag.
     */
    public final void invoke(String str) {
        int i = this.kind;
        HomeFragment homeFragment = this.fragment;
        switch (i) {
            case 0: {
                x2.d_2.u("msg", str);
                androidx.lifecycle.LifecycleCoroutineScope scope = x2.d_2.M(homeFragment);
                kotlinx.coroutines.CoroutineDispatcher dispatcher = kotlinx.coroutines.Dispatchers.getDefault();
                // The status text change is dispatched on the main dispatcher instead of running
                // on the calling thread.
                x2.d_2.V(scope, kotlinx.coroutines.Dispatchers.getMain(), new ShowHomeMessage(homeFragment, str, null), 2);
                break;
            }
            default: {
                x2.d_2.u("msg", str);
                androidx.lifecycle.LifecycleCoroutineScope scope = x2.d_2.M(homeFragment);
                kotlinx.coroutines.CoroutineDispatcher dispatcher = kotlinx.coroutines.Dispatchers.getDefault();
                x2.d_2.V(scope, kotlinx.coroutines.Dispatchers.getMain(), new ShowHomeMessageLater(homeFragment, str, null), 2);
                break;
            }
        }
    }

    public HomeMessageAction(HomeFragment homeFragment, int i) {
        super(1);
        this.kind = i;
        this.fragment = homeFragment;
    }

    /**
     * Both branches behave the same and return unit.
     */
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
