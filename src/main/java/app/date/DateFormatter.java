/*
 * Turns a date-time string into display text. When isParseNeeded is set, TimeFormat classifies the
 * string, and today or yesterday gets a localized word before the time. Otherwise the input string
 * is returned unchanged.
 */
package app.date;

import com.soltevo.android.tdmpro.R;
import com.soltevo.android.utils.activity.OkyApplication;

import app.time.TimeFormat;

public final class DateFormatter
{
    public static String formatRelativeDate(String dateTime, boolean isParseNeeded)
    {
        TimeFormat.DateResult classifyDate;

        try
        {
            classifyDate = TimeFormat.classifyDate(dateTime);
        }
        catch(Exception e)
        {
            // Classification runs even when isParseNeeded is false, so any parse failure yields an
            // empty string in both modes.
            return "";
        }

        String result;

        if(isParseNeeded)
        {
            String time = classifyDate.time;

            // Only kinds 1 and 2 get a prefix; any other kind shows only the time.
            if(classifyDate.kind == 1)
            {
                // Today.
                result = OkyApplication.instance.getString(R.string.Today) + " " + time;
            }
            else if(classifyDate.kind == 2)
            {
                // Yesterday.
                result = OkyApplication.instance.getString(R.string.Yesterday) + " " + time;
            }
            else
                result = time;
        }
        else
            result = dateTime;

        return result;
    }
}
