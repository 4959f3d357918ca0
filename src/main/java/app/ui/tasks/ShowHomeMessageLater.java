package app.ui.tasks;

import com.brarolix.xin.ui.HomeFragment;

public final class ShowHomeMessageLater extends y2.h_2 implements e3.p_2 {
    public final String message;
    public final HomeFragment fragment;

    /**
     * Same behaviour as ShowHomeMessage; HomeMessageAction uses it for kinds other than 0.
     */
    public ShowHomeMessageLater(HomeFragment homeFragment, String str, w2.e_2 completion) {
        super(2, completion);
        this.fragment = homeFragment;
        this.message = str;
    }

    @Override
    public final w2.e_2 create(Object obj, w2.e_2 completion) {
        return new ShowHomeMessageLater(this.fragment, this.message, completion);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Rethrows a failed resume result before setting the status text.
        g2.q_2.O(obj);
        int i = HomeFragment.STATE_NONE;
        this.fragment.setStatusText(this.message);
        return u2.i_2.a;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Each call creates a new instance and runs it at once with the unit value.
        return ((ShowHomeMessageLater) create((o3.x_2) obj, (w2.e_2) obj2)).invokeSuspend(u2.i_2.a);
    }
}
