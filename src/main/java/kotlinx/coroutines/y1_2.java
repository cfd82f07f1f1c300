/*
 * Subclass of q_2 that keeps one (context, state) pair per thread in g; the constructor adds
 * z1_2.d when a lookup for it returns null. k0 hands any pair stored on this thread to u_2.a and
 * clears it. It then resumes f between u_2.c and u_2.a, skipping that closing u_2.a only when
 * y_2.c returned a y1_2 whose o0 is false.
 */
package kotlinx.coroutines;

import kotlinx.coroutines.internal.q_2;
import kotlinx.coroutines.internal.u_2;

public final class y1_2<T> extends q_2<T> {
    public final ThreadLocal<l2.d_2<n2.f_2, Object>> g = new ThreadLocal<>();

    public y1_2(n2.d_2 continuation, n2.f_2 context) {
        super(continuation, context.get(z1_2.d) == null ? context.plus(z1_2.d) : context);
    }

    @Override
    public final void k0(Object o) {
        ThreadLocal<l2.d_2<n2.f_2, Object>> local = this.g;
        l2.d_2<n2.f_2, Object> pair = local.get();
        if (pair != null) {
            u_2.a((n2.f_2) pair.d, pair.e);
            local.set(null);
        }
        Object obj = n1.g_2.y(o);
        n2.d_2<T> cont = this.f;
        n2.f_2 context = cont.getContext();
        Object state = u_2.c(context, null);
        y1_2 tlc = null;
        if (state != u_2.a_4) {
            tlc = y_2.c(cont, context, state);
        }
        try {
            cont.resumeWith(obj);
            l2.i_2 unit = l2.i_2.a;
        } finally {
            if (tlc == null || tlc.o0()) {
                u_2.a(context, state);
            }
        }
    }

    /**
     * Returns whether this thread holds a pair and clears it, so a second call returns false.
     */
    public final boolean o0() {
        ThreadLocal<l2.d_2<n2.f_2, Object>> local = this.g;
        if (local.get() == null) {
            return false;
        }
        local.set(null);
        return true;
    }
}
