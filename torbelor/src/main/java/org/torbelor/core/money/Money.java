package org.torbelor.core.money;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * An amount of money in cents: every amount is rounded half up to two decimals when it is made,
 * so 3 x 1.10 computed in double is 3.30. Money is a value; add and subtract return new Money.
 */
public class Money {

	private final BigDecimal amount;

	public Money(double amount) {
		// valueOf uses the double's shortest decimal text, so 3 x 1.10 gives 3.3000000000000003,
		// which rounds to 3.30.
		this(BigDecimal.valueOf(amount));
	}

	public Money(long amount) {
		this(BigDecimal.valueOf(amount));
	}

	public Money(BigDecimal amount) {
		// Every amount, including the results of add and subtract, is rounded here: 1.005 becomes
		// 1.01 and 2 becomes 2.00.
		this.amount = amount.setScale(2, RoundingMode.HALF_UP);
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public Money add(Money other) {
		return new Money(amount.add(other.amount));
	}

	public Money subtract(Money other) {
		return new Money(amount.subtract(other.amount));
	}
}
