package kotlinx.coroutines;

/**
 * Holder whose isActive always reports false, while e() still hands back the n1_2 it was built
 * with.
 */
public final class y0_2 implements z0_2 {
    public final n1_2 d;

    public y0_2(n1_2 d) {
        this.d = d;
    }

    @Override
    public final n1_2 e() {
        return d;
    }

    @Override
    public final boolean isActive() {
        return false;
    }

    @Override
    public final String toString() {
        return super.toString();
    }
}
