package app.randomimpl;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import random.RandomBase;

/**
 * Random source over the calling thread's own generator, so threads never contend for one.
 */
public final class DefaultRandomSource extends RandomBase {
   @Override
   public Random getRandom() {
      // ThreadLocalRandom cannot be seeded; setSeed throws UnsupportedOperationException.
      return ThreadLocalRandom.current();
   }
}
