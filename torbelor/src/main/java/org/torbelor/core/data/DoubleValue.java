package org.torbelor.core.data;

import org.torbelor.core.data.database.RecoveryConstructor;

/**
 * A floating point number, e.g. a price of 2.5.
 */
public class DoubleValue extends NumberValue {

	private final double m_dValue;

	/**
	 * @param value the number
	 */
	@RecoveryConstructor(parameters = "m_dValue")
	public DoubleValue(double value) {
		m_dValue = value;
	}

	@Override
	public Double getValue() {
		// Equality in NumberValue goes through Double.equals, so 0.0 and -0.0 differ and NaN
		// equals NaN.
		return m_dValue;
	}
}
