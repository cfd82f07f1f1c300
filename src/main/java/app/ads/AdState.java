/*
 * Process-wide ad settings kept as mutable static fields: chosen size, ad unit id, enabled and
 * pending flags, retry count and height defaults.
 */
package app.ads;

import com.google.android.gms.ads.AdSize;

import java.util.ArrayList;

public final class AdState {
    static {
        new ArrayList<>();
        new ArrayList<>();
    }

    public static AdSize adSize = null;
    public static final int autoHeight = -2;
    public static boolean pending;
    public static boolean enabled;
    public static int retryCount = 0;
    public static String adUnitId = "";
    public static final int defaultHeight = 50;
}
