/*
 * Suspend block that returns RootBlocker.INSTANCE.isApplied(). invoke builds a fresh instance
 * through create and runs it at once; the block finishes in one step without suspending.
 */
package app.ui.tasks;

import com.brarolix.xin.root.RootBlocker;

public final class RootBlockCheck extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public RootBlockCheck(int i, kotlin.coroutines.Continuation completion) {
        super(i, completion);
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation completion) {
        return new RootBlockCheck(2, completion);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Rethrows if the value it was resumed with is a failure, before the check runs.
        kotlin.ResultKt.throwOnFailure(obj);
        RootBlocker rootBlocker = RootBlocker.INSTANCE;
        return rootBlocker.isApplied();
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((RootBlockCheck) create((kotlinx.coroutines.CoroutineScope) obj, (kotlin.coroutines.Continuation) obj2)).invokeSuspend(kotlin.Unit.INSTANCE);
    }
}
