package org.torbelor.core.user;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * A user stored in the shop's database, with a password and capabilities.
 */
@Entity
public class PersistentUser {

	@Id
	private String id;

	private String password;

	@ElementCollection
	private Set<String> capabilities = new HashSet<String>();

	protected PersistentUser() {
	}

	public PersistentUser(UserIdentifier identifier, String password, Capability capability) {
		this.id = identifier.toString();
		this.password = password;
		addCapability(capability);
	}

	public UserIdentifier getIdentifier() {
		return new UserIdentifier(id);
	}

	public boolean verifyPassword(String password) {
		return this.password.equals(password);
	}

	public void changePassword(String password) {
		this.password = password;
	}

	public boolean hasCapability(Capability capability) {
		return capabilities.contains(capability.toString());
	}

	public boolean addCapability(Capability capability) {
		return capabilities.add(capability.toString());
	}

	public boolean removeCapability(Capability capability) {
		return capabilities.remove(capability.toString());
	}
}
