package org.torbelor.core.quantity.rounding;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Rounds an amount half up to a fixed number of decimals.
 */
public class BasicRoundingStrategy {

	/** Rounds to whole units. */
	public static final BasicRoundingStrategy ROUND_ONE = new BasicRoundingStrategy(0);

	private final int decimals;

	public BasicRoundingStrategy(int decimals) {
		this.decimals = decimals;
	}

	public BigDecimal round(BigDecimal amount) {
		// Half up moves away from zero at the midpoint: with 0 decimals, 2.5 becomes 3 and -2.5
		// becomes -3.
		return amount.setScale(decimals, RoundingMode.HALF_UP);
	}
}
