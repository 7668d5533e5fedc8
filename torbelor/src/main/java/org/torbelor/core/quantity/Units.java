package org.torbelor.core.quantity;

import org.torbelor.core.quantity.rounding.BasicRoundingStrategy;

/**
 * Quantities counted in whole pieces.
 */
public final class Units {

	/** The metric of units. */
	public static final Metric METRIC = Metric.PIECES;

	private Units() {
	}

	public static Quantity of(long amount) {
		// Rounded to whole units, so Units.of(2) prints as "2".
		return new Quantity(amount, METRIC, BasicRoundingStrategy.ROUND_ONE);
	}
}
