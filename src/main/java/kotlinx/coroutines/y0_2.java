package kotlinx.coroutines;

/**
 * Holder whose isActive always reports false, while e() still hands back the NodeList it was built
 * with.
 */
public final class y0_2 implements z0_2 {
    public final NodeList d;

    public y0_2(NodeList d) {
        this.d = d;
    }

    @Override
    public final NodeList e() {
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
