package Pizzaservice.model;

import java.util.Iterator;
import java.util.List;

import javax.persistence.Embeddable;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * The Class TimeInterval.
 */
@Embeddable
public class TimeInterval {

	/** The start. */
	private DateTime start = null;

	/** The end. */
	private DateTime end = null;

	/**
	 * Instantiates a new time interval from now (if no start is given).
	 */
	public TimeInterval() {
		// The start comes from the shop clock shifted by the stored offset, so intervals follow
		// the simulated time and not the system clock.
		TimeManager timeManager = new TimeManager();

		DateTime now = timeManager.getDateTime();
		this.setStart(now);
	}

	/**
	 * Instantiates a new time interval, beginning from the given start. The
	 * end is left unset.
	 *
	 * @param start
	 *            the start
	 */
	public TimeInterval(final DateTime start) {
		this.setStart(start);
	}

	/**
	 * Instantiates a new time interval with start and end.
	 *
	 * @param start
	 *            the start
	 * @param end
	 *            the end
	 */
	public TimeInterval(final DateTime start, final DateTime end) {
		this.setStart(start);
		this.setEnd(end);
	}

	/**
	 * Gets the start.
	 *
	 * @return the start
	 */
	public DateTime getStart() {
		return this.start;
	}

	/**
	 * Sets the start.
	 *
	 * @param start
	 *            the start to set
	 */
	public void setStart(final DateTime start) {
		this.start = start;
	}

	/**
	 * Gets the end.
	 *
	 * @return the end
	 */
	public DateTime getEnd() {
		return this.end;
	}

	/**
	 * Sets the end.
	 *
	 * @param end
	 *            the end to set
	 */
	public void setEnd(final DateTime end) {
		this.end = end;
	}

	/**
	 * Checks if this time interval contains the given time instance (start =<
	 * instance <= end).
	 *
	 * @param dateTime
	 *            the time instance
	 * @return true, if successful
	 */
	public boolean contains(final DateTime dateTime) {
		// Both bounds are inclusive. A null start or end throws here, so only intervals with both
		// ends set may be tested.
		if ((this.start.isBefore(dateTime) || this.start.isEqual(dateTime))
				&& (this.end.isAfter(dateTime) || this.end.isEqual(dateTime))) {
			return true;
		}

		return false;
	}

	/**
	 * Gets the duration of this time interval. In case that the end has not
	 * been set, the duration is calculated from start until now.
	 *
	 * @return the duration
	 */
	public Duration getDuration() {
		TimeManager timeManager = new TimeManager();
		final DateTime now = timeManager.getDateTime();

		Duration duration;

		// Catch case that end has not been set.
		if (this.end == null) {
			// Check for case now before start.
			if (this.start.isBefore(now)) {
				// While the end is unset and the start lies in the future, the duration is zero
				// rather than negative.
				duration = new Duration(this.start, now);
			} else {
				duration = new Duration(now, now);
			}
		} else {
			duration = new Duration(this.start, this.end);
		}

		return duration;
	}

	/**
	 * Gets the milliseconds of the duration.
	 *
	 * @return the millis
	 */
	public long getMillis() {
		// An open interval gives a different value on each call because it is measured up to the
		// current offset time.
		return this.getDuration().getMillis();
	}

	/**
	 * Finish this time interval by setting the end time to now.
	 */
	public void finish() {
		TimeManager timeManager = new TimeManager();
		final DateTime now = timeManager.getDateTime();

		this.end = now;
	}

	/**
	 * Determine if this time interval overlaps the other one.
	 *
	 * @param timeInterval
	 *            the time interval
	 * @return true, if successful
	 */
	public boolean overlaps(final TimeInterval timeInterval) {
		// Both bounds are exclusive, so intervals that only touch, such as 10:00-11:00 and
		// 11:00-12:00, do not overlap. Both intervals need a start and an end.
		if (this.start.isBefore(timeInterval.end) && this.end.isAfter(timeInterval.start)) {
			return true;
		}
		return false;
	}

	/**
	 * From the given time intervals, get those which overlap with this time
	 * interval. The given list is modified.
	 *
	 * @param timeIntervals
	 *            the time intervals
	 * @return the overlapping intervals
	 */
	public List<TimeInterval> getOverlappingIntervals(final List<TimeInterval> timeIntervals) {

		// The caller's list is filtered in place and returned, so it must support Iterator.remove.
		final Iterator<TimeInterval> iterator = timeIntervals.iterator();
		while (iterator.hasNext()) {
			if (!this.overlaps(iterator.next())) {
				iterator.remove();
			}
		}

		return timeIntervals;
	}

	/**
	 * Calculates the summed duration in milliseconds of the given time
	 * intervals.
	 *
	 * @param timeIntervals
	 *            the time intervals
	 * @return the millis
	 */
	public static long getMillis(final Iterable<TimeInterval> timeIntervals) {
		// Open intervals count up to now, so the sum grows between calls.
		long sum = 0;

		for (final TimeInterval timeInterval : timeIntervals) {
			sum += timeInterval.getMillis();
		}

		return sum;
	}
}
