/*
 * Checks a user's password handling, its capabilities and the fields the default mapper stores.
 * Garbling is deterministic and case-sensitive, and isPassWd garbles its argument before
 * comparing. So the garbled form itself, null, or anything before a password is set never matches.
 * Capabilities are keyed by their full name, including =, &, % and non-ASCII characters.
 */
package org.torbelor.core.users;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.torbelor.core.data.database.DefaultClassFieldMapper;

/**
 * A user keeps its password garbled only, its capabilities by name, and nothing but its data in the
 * store.
 */
class UserTest {

	@Test
	void aPasswordIsKeptGarbledAndCheckedByGarbling() {
		String garbled = User.garblePassWD("secret");
		assertNotEquals("secret", garbled);
		assertEquals(garbled, User.garblePassWD("secret"));
		// A single changed letter must give a different garbled form.
		assertNotEquals(garbled, User.garblePassWD("secreT"));

		User ann = new User("ann");
		assertFalse(ann.isPassWd(""), "no password fits before one is set");
		ann.setPassWd(garbled);
		assertTrue(ann.isPassWd("secret"));
		assertFalse(ann.isPassWd(garbled), "the garbled form is no password");
		assertFalse(ann.isPassWd(null));
	}

	@Test
	void capabilitiesAreNamedAndGrantedOrNot() {
		User ann = new User("ann");
		assertNull(ann.getCapability("admin"));
		assertNull(ann.getCapability(null));
		ann.setCapability(new Capability("admin", true));
		ann.setCapability(new Capability("a=1&b=0", true));
		ann.setCapability(new Capability("100% ü", false));
		// Setting admin again with false replaces the earlier grant.
		ann.setCapability(new Capability("admin", false));
		assertFalse(ann.getCapability("admin").isGranted(), "the last one set counts");
		assertTrue(ann.getCapability("a=1&b=0").isGranted());
		assertFalse(ann.getCapability("100% ü").isGranted());
		// Neither part of "a=1&b=0" is a capability, so the name is kept whole and not split.
		assertNull(ann.getCapability("a"));
		assertNull(ann.getCapability("b"));
	}

	@Test
	void onlyTheDataIsStored() {
		DefaultClassFieldMapper mapper = new DefaultClassFieldMapper();
		List<String> data = List.of("m_sName", "m_sPassWd", "m_sCapabilities");
		// Compared as a list, so the mapper's field order counts as well. For Clerk the same three
		// fields result, because its session, logons and recovered fields are transient.
		assertEquals(data, new ArrayList<String>(mapper.getSQLFieldMap(User.class, null).keySet()));
		assertEquals(data, new ArrayList<String>(mapper.getSQLFieldMap(Clerk.class, null).keySet()), "the manager and sessions are left out");
		assertFalse(mapper.getDistributionMap(User.class, null).containsValue(Boolean.FALSE), "all are values, no references");
		// m_sName is the field by which users are found, and the one value the construction
		// parameters name.
		assertEquals("m_sName", mapper.getUniqueField(Clerk.class).getName());
		assertArrayEquals(new String[] { "m_sName" }, mapper.getConstructionParameters(User.class));
	}
}
