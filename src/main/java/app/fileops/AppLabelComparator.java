/*
 * Sorts ResolveInfo entries by the label of the app that owns each activity, fetching both labels
 * from the stored PackageManager on every comparison.
 */
package app.fileops;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.Comparator;

public final class AppLabelComparator implements Comparator {

    public final PackageManager packageManager;

    public AppLabelComparator(PackageManager pacMan) {
        packageManager = pacMan;
    }

    @Override
    public final int compare(Object first, Object second) {
        ApplicationInfo firstInfo = ((ResolveInfo) first).activityInfo.applicationInfo;
        String firstApp =  packageManager.getApplicationLabel(firstInfo).toString();
        String secondApp = packageManager.getApplicationLabel(((ResolveInfo) second).activityInfo.applicationInfo).toString();
        // Case is ignored, so "maps" and "Maps" compare as equal (0).
        return firstApp.compareToIgnoreCase(secondApp);
    }
}
