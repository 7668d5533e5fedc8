package org.torbelor.core.data;

/**
 * The value of a catalog item, e.g. its price: the common supertype of {@link NumberValue} (with
 * {@link IntegerValue} and {@link DoubleValue}) and {@link QuoteValue}.
 * <p>
 * Values are immutable and equal when they are of the same class and hold equal numbers. An item
 * stores its value as a reference of its own, so each subclass has a recovery constructor taking
 * its fields.
 */
public abstract class Value {

	/**
	 * For subclasses.
	 */
	protected Value() {
		// Value is abstract, so this runs only while a subclass is being constructed.
		super();
	}
}
