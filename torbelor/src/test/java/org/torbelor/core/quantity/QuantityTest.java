/*
 * Checks rounding and arithmetic of quantities and money through their printed amounts. Pieces use
 * ROUND_ONE, so 1.6 pieces print as 2. Money prints two decimals even for double products such as
 * 3 * 1.10, which is slightly above 3.3 in binary yet prints "3.30". Adding, subtracting and
 * multiplying return new values and leave the operands unchanged.
 */
package org.torbelor.core.quantity;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.torbelor.core.money.Money;
import org.torbelor.core.quantity.rounding.BasicRoundingStrategy;

class QuantityTest {

	@Test
	void piecesPrintAsWholeNumbers() {
		Quantity zero = new Quantity(0, Metric.PIECES, BasicRoundingStrategy.ROUND_ONE);
		assertEquals("0", zero.getAmount().toString());
		assertEquals("-3", zero.subtract(Units.of(3)).getAmount().toString());
		assertEquals("20", Units.of(12).add(Units.of(8)).getAmount().toString());
		assertEquals("2", new Quantity(1.6, Metric.PIECES, BasicRoundingStrategy.ROUND_ONE).toString());
		// The amount string of a piece count parses as a plain integer, so it carries no decimal
		// point.
		assertEquals(5, Integer.valueOf(Units.of(5).getAmount().toString()));
	}

	@Test
	void quantitiesCompareByAmount() {
		// The long constructor gives the same zero as the double one.
		Quantity zero = new Quantity((long) 0, Metric.PIECES, BasicRoundingStrategy.ROUND_ONE);
		assertTrue(Units.of(1).greaterThan(zero));
		assertFalse(zero.greaterThan(zero));
		assertTrue(zero.subtract(Units.of(1)).lessThan(zero));
		assertTrue(zero.subtract(Units.of(1)).isNegative());
		assertFalse(zero.isNegative());
	}

	@Test
	void moneyIsRoundedToCents() {
		assertEquals("3.30", new Money(3 * 1.10).getAmount().toString());
		// 15.5 * 0.9 is a double only near 13.95, which must still round to "13.95".
		assertEquals("13.95", new Money(15.5 * 0.9).getAmount().toString());
		assertEquals("0.00", new Money(0).getAmount().toString());
		Money price = new Money(2.5);
		assertEquals("7.50", Units.of(3).multiply(price).getAmount().toString());
		assertEquals("-2.50", new Money(0L).subtract(price).getAmount().toString());
		assertEquals("5.00", price.add(price).getAmount().toString());
		assertEquals("2.50", price.getAmount().toString(), "arithmetic leaves the operands as they are");
	}
}
