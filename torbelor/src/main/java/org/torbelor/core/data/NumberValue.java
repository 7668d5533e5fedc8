package org.torbelor.core.data;

/**
 * A value that is a single number.
 */
public abstract class NumberValue extends Value {

	/**
	 * For subclasses.
	 */
	protected NumberValue() {
		super();
	}

	/**
	 * Returns the number this value holds.
	 * 
	 * @return the number, never null
	 */
	public abstract Number getValue();

	/**
	 * Values are equal when they are of the same class and hold equal numbers.
	 */
	@Override
	public boolean equals(Object o) {
		// The exact class must match, so IntegerValue(3) never equals DoubleValue(3.0), and the
		// check stays symmetric for subclasses.
		return o != null && o.getClass() == getClass() && getValue().equals(((NumberValue) o).getValue());
	}

	@Override
	public int hashCode() {
		// Equal values hold equal numbers, so their hashes agree with equals.
		return getValue().hashCode();
	}

	/**
	 * @return the number, e.g. "2.5"
	 */
	@Override
	public String toString() {
		return String.valueOf(getValue());
	}
}
