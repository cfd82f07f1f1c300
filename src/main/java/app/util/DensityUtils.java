/*
 * Converts density-independent pixels to whole pixels using the application's current display
 * metrics.
 */
package app.util;

import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.soltevo.android.utils.activity.OkyApplication;

public final class DensityUtils {
   public static int dpToPx(int v) {
      DisplayMetrics metrics = OkyApplication.instance.getResources().getDisplayMetrics();
      // Unit 1 is COMPLEX_UNIT_DIP and the cast truncates. Example: 3 dp at density 1.5 gives 4.5,
      // returned as 4.
      return (int)TypedValue.applyDimension(1, v, metrics);
   }
}
