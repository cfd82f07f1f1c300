/*
 * Wraps three EmbeddingAdapter checks as one Predicate: the constructor stores an operand and a
 * selector in a, and test casts the operand and argument to that check's types.
 */
package androidx.window.embedding;

import android.app.Activity;
import android.content.Intent;
import android.view.WindowMetrics;

import java.util.Set;
import java.util.function.Predicate;

public final class b_2 implements Predicate {
  public final int a;
  public final Object b;

  public b_2(Object operand, int type) {
    this.a = type;
    this.b = operand;
  }

  @Override
  public final boolean test(Object obj) {
    switch (a) {
      case 0:
        return EmbeddingAdapter.a((Set) b, (Activity) obj);
      case 1:
        return EmbeddingAdapter.e((Set) b, (Intent) obj);
      // Any selector other than 0 and 1 lands here.
      default:
        return EmbeddingAdapter.b((SplitRule) b, (WindowMetrics) obj);
    }
  }
}
