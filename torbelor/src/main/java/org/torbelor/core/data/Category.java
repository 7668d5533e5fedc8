package org.torbelor.core.data;

import java.util.Objects;

import org.torbelor.core.data.database.PersistenceProperty;
import org.torbelor.core.data.database.RecoveryConstructor;

/**
 * A named group of items, e.g. "Thriller". Categories are values: two categories of the same name
 * are equal, and they are ordered by name. Stored items refer to their category; each name is
 * stored once.
 */
public class Category implements Comparable<Category> {

	@PersistenceProperty(isUnique = true)
	private String m_sName;

	/**
	 * @param name the name of the category
	 */
	@RecoveryConstructor(parameters = "m_sName")
	public Category(String name) {
		// The name may be null; equals, hashCode and compareTo all accept a null name.
		m_sName = name;
	}

	/**
	 * @return the name of the category
	 */
	public String getCategoryName() {
		return m_sName;
	}

	/**
	 * A category equals every category of the same name; null and other objects are not equal.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof Category && Objects.equals(m_sName, ((Category) o).m_sName);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(m_sName);
	}

	/**
	 * Orders by name, a category without name first.
	 */
	@Override
	public int compareTo(Category o) {
		// Two null names compare as 0, which agrees with equals, so sorted sets and maps keep at
		// most one nameless category.
		if (m_sName == null) return o.m_sName == null ? 0 : -1;
		if (o.m_sName == null) return 1;
		// String order is case-sensitive by UTF-16 unit: "Zebra" sorts before "apple".
		return m_sName.compareTo(o.m_sName);
	}

	/**
	 * @return the name
	 */
	@Override
	public String toString() {
		return m_sName;
	}
}
