package org.torbelor.util;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Helpers for iterables.
 */
public final class Iterables {

	private Iterables() {
	}

	/**
	 * A read-only view of the list; being a Collection, JSTL's forEach can walk it.
	 */
	public static <T> Collection<T> of(List<T> list) {
		// A view, not a copy: later changes to the list show through it, and writes through it
		// throw.
		return Collections.unmodifiableList(list);
	}

	/**
	 * True when the iterable is null or has no element.
	 */
	public static boolean isEmpty(Iterable<?> iterable) {
		// Takes a fresh iterator, so the iterable must allow more than one pass.
		return iterable == null || !iterable.iterator().hasNext();
	}
}
