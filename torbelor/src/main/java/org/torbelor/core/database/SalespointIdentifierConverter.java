package org.torbelor.core.database;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

import org.torbelor.util.SalespointIdentifier;

/**
 * Stores a SalespointIdentifier as its string, so it can be a primary key.
 */
@Converter(autoApply = true)
public class SalespointIdentifierConverter implements AttributeConverter<SalespointIdentifier, String> {

	@Override
	public String convertToDatabaseColumn(SalespointIdentifier identifier) {
		return identifier == null ? null : identifier.toString();
	}

	@Override
	public SalespointIdentifier convertToEntityAttribute(String id) {
		// Reads back a plain SalespointIdentifier, not a subtype; the shown entities keep string
		// ids and rebuild typed identifiers themselves.
		return id == null ? null : new SalespointIdentifier(id);
	}
}
