package app.ui.tasks;

import com.brarolix.xin.root.RootBlocker;

public final class RootBlockCheck extends y2.h_2 implements e3.p_2 {
    public RootBlockCheck(int i, w2.e_2 completion) {
        super(i, completion);
    }

    @Override
    public final w2.e_2 create(Object obj, w2.e_2 completion) {
        return new RootBlockCheck(2, completion);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        g2.q_2.O(obj);
        RootBlocker rootBlocker = RootBlocker.INSTANCE;
        // Returns whether RootBlocker reports its rules as applied.
        return rootBlocker.isApplied();
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((RootBlockCheck) create((o3.x_2) obj, (w2.e_2) obj2)).invokeSuspend(u2.i_2.a);
    }
}
