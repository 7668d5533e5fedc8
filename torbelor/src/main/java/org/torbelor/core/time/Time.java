package org.torbelor.core.time;

import org.joda.time.DateTime;

/**
 * The shop's clock; it follows the real clock.
 */
public class Time {

	public DateTime getDateTime() {
		// Read afresh on every call; no time is cached or fixed.
		return DateTime.now();
	}
}
