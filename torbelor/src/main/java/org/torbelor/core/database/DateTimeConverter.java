/*
 * Applied automatically to DateTime attributes, mapping them to and from a SQL timestamp through
 * epoch milliseconds; null stays null both ways.
 */
package org.torbelor.core.database;

import java.sql.Timestamp;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

import org.joda.time.DateTime;

/**
 * Stores a Joda DateTime as a timestamp.
 */
@Converter(autoApply = true)
public class DateTimeConverter implements AttributeConverter<DateTime, Timestamp> {

	@Override
	public Timestamp convertToDatabaseColumn(DateTime dateTime) {
		return dateTime == null ? null : new Timestamp(dateTime.getMillis());
	}

	@Override
	public DateTime convertToEntityAttribute(Timestamp timestamp) {
		// Only the milliseconds are stored, so the DateTime comes back in the JVM's default time
		// zone.
		return timestamp == null ? null : new DateTime(timestamp.getTime());
	}
}
