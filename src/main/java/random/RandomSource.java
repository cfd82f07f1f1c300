/*
 * Abstract source of int and long values; SharedRandom forwards both calls to the static
 * sharedSource, which an EngineProvider creates once at class load.
 */
package random;

import java.io.Serializable;

import app.engine.EngineProvider;

abstract public class RandomSource {
    abstract public int nextInt2();

    abstract public long nextLong2();

    /**
     * Delegates every call to the shared random source.
     */
    static public final class SharedRandom extends RandomSource implements Serializable {

        /**
         * The int argument is not used.
         */
        public SharedRandom(int ignored) {
        }

        @Override
        public final int nextInt2() {
            return sharedSource.nextInt2();
        }

        @Override
        final public long nextLong2() {
            return sharedSource.nextLong2();
        }
    }

    /**
     * defaultSource is built before sharedSource, but it reads sharedSource only when a method is
     * called.
     */
    final static public SharedRandom defaultSource = new SharedRandom(0);
    final static public RandomSource sharedSource = new EngineProvider().createEngine();
}
