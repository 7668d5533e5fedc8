/*
 * Applied automatically to Money attributes, storing the amount as decimal text so no precision is
 * lost.
 */
package org.torbelor.core.database;

import java.math.BigDecimal;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

import org.torbelor.core.money.Money;

/**
 * Stores Money as its exact decimal text.
 */
@Converter(autoApply = true)
public class MoneyConverter implements AttributeConverter<Money, String> {

	@Override
	public String convertToDatabaseColumn(Money money) {
		// Money always has two decimals, so 12.5 is stored as "12.50".
		return money == null ? null : money.getAmount().toPlainString();
	}

	@Override
	public Money convertToEntityAttribute(String amount) {
		// The text goes back through the Money constructor, which rounds half up to two decimals.
		return amount == null ? null : new Money(new BigDecimal(amount));
	}
}
