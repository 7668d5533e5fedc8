package org.torbelor.core;

import java.util.Date;

/**
 * The shop's clock, {@link Shop#getTimer()}: it follows the real clock.
 */
public class Timer {

	/**
	 * @return the time now
	 */
	public Date getTime() {
		// A new Date on every call; nothing is cached.
		return new Date();
	}
}
