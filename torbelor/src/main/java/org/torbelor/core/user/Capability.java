package org.torbelor.core.user;

import java.io.Serializable;
import java.util.Objects;

/**
 * A named right of a user. Capabilities with the same name are equal; toString gives the name.
 */
public class Capability implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;

	public Capability(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object other) {
		// Equal by name alone, so a Set holds one capability per name; two null names are equal
		// too.
		return other instanceof Capability && Objects.equals(name, ((Capability) other).name);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}

	@Override
	public String toString() {
		return name;
	}
}
