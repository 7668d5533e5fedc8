package org.torbelor.core.data;

import java.math.BigDecimal;
import java.text.NumberFormat;

/**
 * Formats amounts of money. An amount is a {@link NumberValue} in minor units, hundredths of the
 * currency unit: 250 is 2.50 (renderers turn a {@link DoubleValue} price of 2.5 into an
 * {@link IntegerValue} of 250 before formatting).
 */
public abstract class AbstractCurrency {

	/**
	 * For subclasses.
	 */
	protected AbstractCurrency() {
		super();
	}

	/**
	 * Formats an amount given in hundredths: with a German currency format 250 gives "2,50 €".
	 * 
	 * @param nf the format, e.g. {@link NumberFormat#getCurrencyInstance(java.util.Locale)}; null
	 *            for the currency format of the default locale
	 * @param nv the amount in hundredths; null gives ""
	 * @return the formatted amount, or "" if there is none
	 */
	public static String format(NumberFormat nf, NumberValue nv) {
		if (nv == null || nv.getValue() == null) return "";
		// Without a given format, a new currency format of the default locale is made on each
		// call.
		if (nf == null) nf = NumberFormat.getCurrencyInstance();
		Number n = nv.getValue();
		BigDecimal amount;
		if (n instanceof BigDecimal) amount = (BigDecimal) n;
		else if (n instanceof Double || n instanceof Float) amount = BigDecimal.valueOf(n.doubleValue());
		else amount = BigDecimal.valueOf(n.longValue());
		// Moves two places: 250 gives 2.50, and 5 gives 0.05. A fractional amount such as 250.5
		// gives 2.505, which the format rounds.
		return nf.format(amount.movePointLeft(2));
	}
}
