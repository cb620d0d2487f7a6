package galnotro.brazil.radio;

/** Formats a playback position for the time display. */
public class TimeFormatter {

	/** Milliseconds as minutes and seconds, e.g. 65000 gives "1:05". */
	public static String format(int millis) {
		// Negatives show as 0:00 and hours are not split off: 3725000 gives "62:05".
		int seconds = Math.max(millis, 0) / 1000;
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}
}
