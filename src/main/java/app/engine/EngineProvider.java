/*
 * Supplies a new DefaultRandomSource on each createEngine call made by the base provider.
 */
package app.engine;

import app.enginebase.BaseEngineProvider;
import app.randomimpl.DefaultRandomSource;

import random.RandomSource;

public class EngineProvider extends BaseEngineProvider {
   @Override
   public final RandomSource createEngine() {
      return new DefaultRandomSource();
   }
}
