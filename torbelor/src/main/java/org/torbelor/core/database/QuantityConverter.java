/*
 * Applied automatically to Quantity attributes. Only the amount is stored, as plain decimal text;
 * the metric and rounding strategy are not in the column.
 */
package org.torbelor.core.database;

import java.math.BigDecimal;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

import org.torbelor.core.quantity.Metric;
import org.torbelor.core.quantity.Quantity;
import org.torbelor.core.quantity.rounding.BasicRoundingStrategy;

/**
 * Stores a Quantity as its exact decimal text; every stored quantity counts whole pieces.
 */
@Converter(autoApply = true)
public class QuantityConverter implements AttributeConverter<Quantity, String> {

	@Override
	public String convertToDatabaseColumn(Quantity quantity) {
		return quantity == null ? null : quantity.getAmount().toPlainString();
	}

	@Override
	public Quantity convertToEntityAttribute(String amount) {
		// Since only the amount is stored, every loaded quantity gets the pieces metric and
		// ROUND_ONE here, whatever it had when saved.
		return amount == null ? null : new Quantity(new BigDecimal(amount), Metric.PIECES, BasicRoundingStrategy.ROUND_ONE);
	}
}
