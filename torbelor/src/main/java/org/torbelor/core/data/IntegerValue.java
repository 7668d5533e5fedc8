package org.torbelor.core.data;

import org.torbelor.core.data.database.RecoveryConstructor;

/**
 * A whole number, e.g. a price in cents.
 */
public class IntegerValue extends NumberValue {

	private final int m_nValue;

	/**
	 * @param value the number
	 */
	@RecoveryConstructor(parameters = "m_nValue")
	public IntegerValue(int value) {
		m_nValue = value;
	}

	/**
	 * Takes the whole number nearest to a double, halves rounded up: 254.99999999999997 (2.55 * 100)
	 * gives 255 and 2.5 gives 3.
	 * 
	 * @param value the number
	 * @throws ArithmeticException if the rounded number does not fit an int
	 */
	public IntegerValue(double value) {
		// Math.round(double) gives a long and rounds halves towards positive infinity: -2.5 gives
		// -2, and NaN gives 0. toIntExact throws for results outside the int range, e.g. 3e9.
		this(Math.toIntExact(Math.round(value)));
	}

	@Override
	public Integer getValue() {
		return m_nValue;
	}
}
