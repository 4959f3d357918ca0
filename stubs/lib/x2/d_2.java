// Stand-in for the shrunk build's x2.d_2: static members that hand on to the real Kotlin runtime,
// coroutines, lifecycle and kotlin.io calls, so the recovered Java files keep their call lines.
package x2;

import androidx.lifecycle.LifecycleCoroutineScope;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleOwnerKt;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

public final class d_2 {
    private d_2() {
    }

    public static void u(String name, Object value) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    public static void r(Object value) {
        Intrinsics.checkNotNull(value);
    }

    public static void t(String expression, Object value) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    public static void E0(String name) {
        Intrinsics.throwUninitializedPropertyAccessException(name);
    }

    /** launch(scope, context, start, block); mask bit 1 defaults the context, bit 2 the start. */
    public static Job V(CoroutineScope scope, CoroutineContext context,
            Function2<? super CoroutineScope, ? super Continuation<? super Unit>, ?> block, int mask) {
        CoroutineContext ctx = (mask & 1) != 0 ? EmptyCoroutineContext.INSTANCE : context;
        return BuildersKt.launch(scope, ctx, CoroutineStart.DEFAULT, block);
    }

    public static LifecycleCoroutineScope M(LifecycleOwner owner) {
        return LifecycleOwnerKt.getLifecycleScope(owner);
    }

    public static List<String> s0(File file) {
        return FilesKt.readLines(file, Charsets.UTF_8);
    }

    public static void L0(File file, String text, Charset charset) {
        FilesKt.writeText(file, text, charset);
    }

    public static String B0(String a, String b) {
        return a + b;
    }
}
