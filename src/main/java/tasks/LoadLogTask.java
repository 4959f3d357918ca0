/*
 * Coroutine body that fills BlockLog from storage with the fragment's context and then redraws
 * LogFragment's list. It has no suspension point, so it runs to completion in one step.
 */
package tasks;

import com.brarolix.xin.ui.LogFragment;
import com.brarolix.xin.util.BlockLog;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine body of LogFragment's resume: loads BlockLog (once per process) and refreshes the list.
 */
public final class LoadLogTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final LogFragment fragment;

    public LoadLogTask(LogFragment fragment, Continuation completion) {
        super(2, completion);
        this.fragment = fragment;
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        return new LoadLogTask(this.fragment, completion);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        // requireContext throws once the fragment is detached, which fails the coroutine before
        // the list is touched.
        BlockLog.INSTANCE.init(fragment.requireContext());
        fragment.refreshList();
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Each call builds a fresh instance bound to the given continuation, so the same lambda
        // can be started more than once.
        return ((LoadLogTask) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }
}
