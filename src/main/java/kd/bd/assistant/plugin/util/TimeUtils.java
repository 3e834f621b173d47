package kd.bd.assistant.plugin.util;

import java.util.Calendar;

/**
 * Day and time-of-day comparisons for the work calendar.
 */
public class TimeUtils {

	private TimeUtils() {
	}

	/**
	 * The number of calendar days from one day to another, both included, by their dates alone:
	 * 31 December to 1 January gives 2, and a day to itself gives 1.
	 */
	public static int daysBetween(Calendar from, Calendar to) {
		// Only year, month and day are read, so the time of day never counts. If to is the day
		// before from, the result is 0.
		long fromDay = epochDay(from);
		long toDay = epochDay(to);
		return (int) (toDay - fromDay + 1);
	}

	/** True when the end time (hour2:minute2) is later than the start time (hour1:minute1). */
	public static boolean compareHourAndMinute(int hour1, int minute1, int hour2, int minute2) {
		// Compares minutes since midnight. 9:30 to 9:30 gives false, because an equal time isn't
		// later.
		return hour2 * 60 + minute2 > hour1 * 60 + minute1;
	}

	/** True when both fall on the same day. */
	public static boolean isSameDate(Calendar c1, Calendar c2) {
		// Compares each calendar's own field values, not instants.
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)
				&& c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH);
	}

	private static long epochDay(Calendar c) {
		// Calendar.MONTH counts from 0, while LocalDate months count from 1.
		return java.time.LocalDate.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
				.toEpochDay();
	}
}
