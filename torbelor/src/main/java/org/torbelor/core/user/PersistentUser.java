/*
 * A JPA entity for a user whose password field holds salt and hash in one string, so no separate
 * salt column is needed. changePassword draws a fresh random salt and hash builds the stored form
 * from it. verifyPassword takes the salt back out of that form and hashes the given password again
 * to compare. Capabilities are kept by their toString names in an element collection.
 */
package org.torbelor.core.user;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * A user stored in the shop's database, with capabilities and a password kept only as a salted
 * PBKDF2 hash.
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
		changePassword(password);
		addCapability(capability);
	}

	public UserIdentifier getIdentifier() {
		return new UserIdentifier(id);
	}

	public boolean verifyPassword(String password) {
		// The salt is everything before the first colon; Base64 output never contains a colon, so
		// the split is unambiguous.
		return this.password.equals(hash(password, this.password.substring(0, this.password.indexOf(':'))));
	}

	public void changePassword(String password) {
		// A new 16-byte salt on every change, so equal passwords give different stored values.
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		this.password = hash(password, Base64.getEncoder().encodeToString(salt));
	}

	/**
	 * The salt, a colon and the PBKDF2 hash of the password with that salt, both in Base64.
	 */
	private static String hash(String password, String salt) {
		try {
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), Base64.getDecoder().decode(salt), 10000, 256);
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
			return salt + ":" + Base64.getEncoder().encodeToString(hash);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean hasCapability(Capability capability) {
		// Matched by name, so any Capability whose toString is equal counts.
		return capabilities.contains(capability.toString());
	}

	public boolean addCapability(Capability capability) {
		return capabilities.add(capability.toString());
	}

	public boolean removeCapability(Capability capability) {
		return capabilities.remove(capability.toString());
	}
}
