package app.enginebase;

import random.RandomSource;

/**
 * Hands out the random source the platform offers.
 */
public abstract class BaseEngineProvider {
   /**
    * The subclass decides which source is built; callers get it only here.
    */
   public abstract RandomSource createEngine();
}
