package app.ui.tasks;

import com.brarolix.xin.ui.HomeFragment;

/**
 * Coroutine body that sets the home status text to the given message.
 */
public final class ShowHomeMessage extends y2.h_2 implements e3.p_2 {
    public final String message;
    public final HomeFragment fragment;

    public ShowHomeMessage(HomeFragment homeFragment, String str, w2.e_2 completion) {
        super(2, completion);
        this.fragment = homeFragment;
        this.message = str;
    }

    @Override
    public final w2.e_2 create(Object obj, w2.e_2 completion) {
        return new ShowHomeMessage(this.fragment, this.message, completion);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Rethrows if the resumed result holds a failure, before the UI is touched.
        g2.q_2.O(obj);
        int i = HomeFragment.STATE_NONE;
        this.fragment.setStatusText(this.message);
        return u2.i_2.a;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Builds a fresh instance for each call, so runs never share state.
        return ((ShowHomeMessage) create((o3.x_2) obj, (w2.e_2) obj2)).invokeSuspend(u2.i_2.a);
    }
}
