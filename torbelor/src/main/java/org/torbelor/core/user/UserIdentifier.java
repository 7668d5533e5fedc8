/*
 * A SalespointIdentifier subtype for users; PersistentUser turns it to and from its stored id
 * string.
 */
package org.torbelor.core.user;

import org.torbelor.util.SalespointIdentifier;

/**
 * Identifies a user.
 */
public class UserIdentifier extends SalespointIdentifier {

	private static final long serialVersionUID = 1L;

	public UserIdentifier() {
	}

	public UserIdentifier(String id) {
		super(id);
	}
}
