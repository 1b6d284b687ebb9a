package board;

/**
 * Simple container for hours and minutes plus a derived
 * {@code totalMinutes} value computed as {@code hours * 60}.
 */
public class TimeOfDay {
    /** Hour component. */
    public int hours;
    /** Minute component. */
    public int minutes;
    /** Pre-computed as {@code hours * 60}. */
    public int totalMinutes;

    /**
     * Creates a new {@code TimeOfDay} with the given hour and minute values,
     * and pre-computes the {@code totalMinutes} field as {@code hours * 60}.
     *
     * @param hours   hour component
     * @param minutes minute component
     */
    public TimeOfDay(int hours, int minutes) {
        this.hours = hours;
        this.minutes = minutes;
        // Minutes are not added in. For example, 2 hours 30 minutes gives totalMinutes 120.
        this.totalMinutes = 60 * hours;
    }
}
