package org.torbelor.core.quantity;

import java.math.BigDecimal;

import org.torbelor.core.money.Money;
import org.torbelor.core.quantity.rounding.BasicRoundingStrategy;

/**
 * An amount in a metric, rounded by its rounding strategy when it is made: a quantity rounded to
 * whole units prints as "2", never "2.0". Quantities are values; arithmetic returns a new one with
 * the metric and rounding of this one.
 */
public class Quantity {

	private final BigDecimal amount;
	private final Metric metric;
	private final BasicRoundingStrategy roundingStrategy;

	public Quantity(Number amount, Metric metric, BasicRoundingStrategy roundingStrategy) {
		// Going through toString keeps a double's printed digits, so 0.1 becomes 0.1 and not its
		// binary expansion. A NaN or infinite double has no decimal form and throws
		// NumberFormatException here.
		this.amount = roundingStrategy.round(new BigDecimal(amount.toString()));
		this.metric = metric;
		this.roundingStrategy = roundingStrategy;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public Quantity add(Quantity other) {
		// The other quantity's metric and rounding are ignored; the sum is rounded again with this
		// one's.
		return new Quantity(amount.add(other.amount), metric, roundingStrategy);
	}

	public Quantity subtract(Quantity other) {
		return new Quantity(amount.subtract(other.amount), metric, roundingStrategy);
	}

	/**
	 * The price of this quantity at the given price per unit.
	 */
	public Money multiply(Money price) {
		// The price is not rounded: 3 units at 1.99 give 5.97.
		return new Money(price.getAmount().multiply(amount));
	}

	public boolean isNegative() {
		return amount.signum() < 0;
	}

	public boolean greaterThan(Quantity other) {
		return amount.compareTo(other.amount) > 0;
	}

	public boolean lessThan(Quantity other) {
		return amount.compareTo(other.amount) < 0;
	}

	@Override
	public String toString() {
		// toPlainString never uses exponent notation, so 1E+3 prints as 1000.
		return amount.toPlainString();
	}
}
