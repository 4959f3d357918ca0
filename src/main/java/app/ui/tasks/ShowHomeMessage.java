/*
 * Suspend block that writes its message into the home fragment's status text. It never suspends,
 * so a single invokeSuspend call finishes it. invoke builds a copy through create with the given
 * completion and runs it, ignoring the scope argument.
 */
package app.ui.tasks;

import com.brarolix.xin.ui.HomeFragment;

public final class ShowHomeMessage extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final String message;
    public final HomeFragment fragment;

    public ShowHomeMessage(HomeFragment homeFragment, String str, kotlin.coroutines.Continuation completion) {
        super(2, completion);
        this.fragment = homeFragment;
        this.message = str;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation completion) {
        return new ShowHomeMessage(this.fragment, this.message, completion);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Rethrows if resumed with a failure, so the text is set only on a normal start.
        kotlin.ResultKt.throwOnFailure(obj);
        int i = HomeFragment.STATE_NONE;
        this.fragment.setStatusText(this.message);
        return kotlin.Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((ShowHomeMessage) create((kotlinx.coroutines.CoroutineScope) obj, (kotlin.coroutines.Continuation) obj2)).invokeSuspend(kotlin.Unit.INSTANCE);
    }
}
