package app.time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Time texts: stored dates classified as today or yesterday, clock times and durations.
 */
public final class TimeFormat
{
	/** kind 1: today, 2: yesterday, 0: earlier or later; time: the text to show after it. */
	public static final class DateResult
	{
		public final int kind;
		public final String time;

		public DateResult(int kind, String time)
		{
			this.kind = kind;
			this.time = time;
		}
	}

	/** Classifies a stored "yyyy-MM-dd HH:mm:ss" date; throws when it does not parse. */
	public static DateResult classifyDate(String dateTime) throws ParseException
	{
		Calendar date = Calendar.getInstance();
		date.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(dateTime));
		Calendar day = Calendar.getInstance();
		// Two passes: today as kind 1, then, after stepping day back one, yesterday as kind 2.
		// Comparing YEAR with DAY_OF_YEAR keeps 1 January against 31 December correct.
		for (int kind = 1; kind <= 2; kind++) {
			if (date.get(Calendar.YEAR) == day.get(Calendar.YEAR)
					&& date.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)) {
				return new DateResult(kind, new SimpleDateFormat("HH:mm", Locale.US).format(date.getTime()));
			}
			day.add(Calendar.DAY_OF_YEAR, -1);
		}
		// Anything before yesterday, or in the future, shows the full date and time without
		// seconds.
		return new DateResult(0, new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date.getTime()));
	}

	/** A position in milliseconds as m:ss, or h:mm:ss from an hour on. */
	public static String formatClock(long millis)
	{
		// Integer division drops the milliseconds: 3,599,999 gives "59:59" and 3,600,000 gives
		// "1:00:00".
		long seconds = millis / 1000;
		if (seconds >= 3600) {
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	/** A duration in milliseconds as "1h 02m 03s", "2m 03s" or "3s". */
	public static String describeDuration(long millis)
	{
		long seconds = millis / 1000;
		if (seconds >= 3600) {
			// E.g. 3,723,000 ms gives "1h 02m 03s". Under a minute, 59,999 gives "59s".
			return String.format(Locale.US, "%dh %02dm %02ds", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		if (seconds >= 60) {
			return String.format(Locale.US, "%dm %02ds", seconds / 60, seconds % 60);
		}
		return seconds + "s";
	}
}
