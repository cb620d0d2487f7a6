package galnotro.brazil.radio;

/** Formats a playback position for the time display. */
public class TimeFormatter {

	/** Milliseconds as minutes and seconds, e.g. 65000 gives "1:05"; an hour or more gives "1:01:05". */
	public static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		seconds %= 60;
		if (hours > 0)
			return String.format("%d:%02d:%02d", hours, minutes, seconds);
		return String.format("%d:%02d", minutes, seconds);
	}
}
