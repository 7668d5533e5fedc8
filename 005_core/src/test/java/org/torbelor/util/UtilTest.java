package org.torbelor.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.torbelor.core.order.OrderIdentifier;
import org.torbelor.core.user.Capability;
import org.torbelor.core.user.UserIdentifier;

class UtilTest {

	@Test
	void iterablesOfIsAReadOnlyView() {
		List<String> list = new ArrayList<String>(List.of("a"));
		Collection<String> view = Iterables.of(list);
		assertThrows(UnsupportedOperationException.class, () -> view.add("b"));
		list.add("b");
		assertEquals(2, view.size());
	}

	@Test
	void nullAndEmptyIterablesAreEmpty() {
		assertTrue(Iterables.isEmpty(null));
		assertTrue(Iterables.isEmpty(List.of()));
		assertFalse(Iterables.isEmpty(List.of(1)));
	}

	@Test
	void identifiersAndCapabilitiesAreEqualByValue() {
		UserIdentifier id = new UserIdentifier("7");
		assertEquals(id, new UserIdentifier(id.toString()));
		assertEquals(id.hashCode(), new UserIdentifier("7").hashCode());
		assertNotEquals(id, new OrderIdentifier("7"));
		assertNotEquals(new UserIdentifier(), new UserIdentifier());
		assertEquals(new Capability("Bäcker"), new Capability("Bäcker"));
		assertNotEquals(new Capability("Bäcker"), new Capability("Lieferbote"));
	}
}
