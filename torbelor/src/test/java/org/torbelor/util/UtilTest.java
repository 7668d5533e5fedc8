/*
 * Checks that Iterables.of gives a view that refuses additions but follows its backing list, and
 * that Iterables.isEmpty counts null as empty.
 */
package org.torbelor.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;

class UtilTest {

	@Test
	void iterablesOfIsAReadOnlyView() {
		List<String> list = new ArrayList<String>(List.of("a"));
		Collection<String> view = Iterables.of(list);
		assertThrows(UnsupportedOperationException.class, () -> view.add("b"));
		// The view still shows this addition to the backing list, so its size becomes 2.
		list.add("b");
		assertEquals(2, view.size());
	}

	@Test
	void nullAndEmptyIterablesAreEmpty() {
		assertTrue(Iterables.isEmpty(null));
		assertTrue(Iterables.isEmpty(List.of()));
		assertFalse(Iterables.isEmpty(List.of(1)));
	}
}
