package app.ui.tasks;

import com.brarolix.xin.ui.HomeFragment;

public final class HomeMessageAction extends f3.i_2 implements e3.l_2 {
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
                androidx.lifecycle.r_2 scope = x2.d_2.M(homeFragment);
                u3.d_2 dispatcher = o3.e0_2.a;
                // The status text change is dispatched on t3.o_2.a instead of running on the
                // calling thread.
                x2.d_2.V(scope, t3.o_2.a, new ShowHomeMessage(homeFragment, str, null), 2);
                break;
            }
            default: {
                x2.d_2.u("msg", str);
                androidx.lifecycle.r_2 scope = x2.d_2.M(homeFragment);
                u3.d_2 dispatcher = o3.e0_2.a;
                x2.d_2.V(scope, t3.o_2.a, new ShowHomeMessageLater(homeFragment, str, null), 2);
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
        u2.i_2 unit = u2.i_2.a;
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
