package random;

import java.util.Random;

/**
 * Base for random sources backed by a {@link Random}.
 */
public abstract class RandomBase extends RandomSource {

    /**
     * The underlying generator.
     */
    abstract
    public Random getRandom();

    /**
     * Delegates to the underlying generator.
     */
    @Override
    final public int nextInt2() {
        // Both methods are final, so subclasses vary only the generator returned by getRandom.
        return getRandom().nextInt();
    }

    /**
     * Delegates to the underlying generator.
     */
    @Override
    final public long nextLong2() {
        return getRandom().nextLong();
    }
}
