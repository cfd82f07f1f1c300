package download;

import com.soltevo.android.tdmpro.R;

/**
 * Attribute sets of the app's own views.
 */
public final class Styleables {

    /** SegmentedDownloadProgressBar: index 0 is the bar colour as a string. */
    public static final int[] segmentedProgressBar = R.styleable.SegmentedDownloadProgressBar;
}
