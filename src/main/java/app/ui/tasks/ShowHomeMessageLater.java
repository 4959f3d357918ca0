/*
 * Suspend block that sets the home fragment's status text to its message and completes in a single
 * step. create copies the fragment and message into a new instance bound to the given completion.
 * invoke runs that copy at once, with Unit as the start value.
 */
package app.ui.tasks;

import com.brarolix.xin.ui.HomeFragment;

public final class ShowHomeMessageLater extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final String message;
    public final HomeFragment fragment;

    public ShowHomeMessageLater(HomeFragment homeFragment, String str, kotlin.coroutines.Continuation completion) {
        super(2, completion);
        this.fragment = homeFragment;
        this.message = str;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation completion) {
        return new ShowHomeMessageLater(this.fragment, this.message, completion);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // A failure passed in as the start value is rethrown before the text changes.
        kotlin.ResultKt.throwOnFailure(obj);
        int i = HomeFragment.STATE_NONE;
        this.fragment.setStatusText(this.message);
        return kotlin.Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((ShowHomeMessageLater) create((kotlinx.coroutines.CoroutineScope) obj, (kotlin.coroutines.Continuation) obj2)).invokeSuspend(kotlin.Unit.INSTANCE);
    }
}
