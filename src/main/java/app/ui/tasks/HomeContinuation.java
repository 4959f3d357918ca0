/*
 * Holds the suspended state of HomeFragment.updateStatus. When resumed, invokeSuspend stores the
 * result, sets the top bit of label and calls updateStatus again with this object, so it continues
 * from the state saved here.
 */
package app.ui.tasks;

import com.brarolix.xin.ui.HomeFragment;

public final class HomeContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public HomeFragment fragment;
    public final HomeFragment owner;
    public Object result;
    public int label;

    public HomeContinuation(HomeFragment homeFragment, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.owner = homeFragment;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        HomeFragment homeFragment = this.owner;
        return homeFragment.updateStatus(this);
    }
}
