package app.date;

import app.time.Transform;

// Adapts DateFormatter to the Transform interface, without relative day names.

public final class DateFormatterAdapter implements Transform
{
    @Override
    public final String transform(String dateTime)
    {
        // False returns the input unchanged once it classifies, or an empty string when it does
        // not.
        return DateFormatter.formatRelativeDate(dateTime, false);
    }
}
