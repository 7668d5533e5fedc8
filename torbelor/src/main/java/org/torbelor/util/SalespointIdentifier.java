package org.torbelor.util;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

/**
 * An identifier kept as a string. Identifiers of the same class are equal when their strings are
 * equal, and toString gives the string back, so an identifier survives a request parameter or a
 * database column.
 */
public class SalespointIdentifier implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;

	/**
	 * Creates an identifier that no other one shares.
	 */
	public SalespointIdentifier() {
		this(UUID.randomUUID().toString());
	}

	public SalespointIdentifier(String id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object other) {
		// Requires the exact same class, so an instance of a subclass never equals one of this
		// class. This keeps equals symmetric.
		return other != null && other.getClass() == getClass() && Objects.equals(id, ((SalespointIdentifier) other).id);
	}

	@Override
	public int hashCode() {
		// A null id hashes to 0, matching equals, which treats two null ids as equal.
		return Objects.hashCode(id);
	}

	@Override
	public String toString() {
		// Returns null for an identifier made with a null string.
		return id;
	}
}
