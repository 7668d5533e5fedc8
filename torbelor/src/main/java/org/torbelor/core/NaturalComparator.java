package org.torbelor.core;

import java.text.Collator;
import java.util.Comparator;

import org.torbelor.core.data.Category;
import org.torbelor.core.data.interfaces.Categorizable;
import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.core.users.User;

/**
 * Orders objects by their natural order: {@link Comparable#compareTo(Object)} where the objects
 * offer it, else by name (catalog items and users) or by <code>toString()</code>, compared with
 * the default locale's collator. Nulls come last.
 * <p>
 * A categorizing comparator first orders by category name, so the objects of one category are
 * neighbours and a list can put one header above each category. Objects that have no category
 * (not {@link Categorizable}, or a null category) come after all categories, together.
 * <p>
 * Example: with categorize set, Tea (Drinks), Apple (Fruit), Beer (Drinks), Bread (none) are
 * ordered Beer, Tea, Apple, Bread.
 * 
 * @param <T> The type of the objects compared.
 */
public class NaturalComparator<T> implements Comparator<T> {

	private final boolean categorize;

	private final Collator collator = Collator.getInstance();

	/**
	 * Creates a comparator that orders by natural order only.
	 */
	public NaturalComparator() {
		this(false);
	}

	/**
	 * Creates a comparator.
	 * 
	 * @param categorize Whether to order by category first.
	 */
	public NaturalComparator(boolean categorize) {
		this.categorize = categorize;
	}

	@Override
	public int compare(T o1, T o2) {
		// The identity check also makes two nulls equal, so the null checks below only ever see
		// one null.
		if (o1 == o2)
			return 0;
		if (o1 == null)
			return 1;
		if (o2 == null)
			return -1;
		if (categorize) {
			// Categories are compared by name only, so two different Category objects with the
			// same name count as one category and the natural order decides between their objects.
			int result = compareCategories(categoryOf(o1), categoryOf(o2));
			if (result != 0)
				return result;
		}
		return compareNatural(o1, o2);
	}

	private static Category categoryOf(Object o) {
		// A non-Categorizable object gets the null category, so it sorts after every named
		// category.
		return (o instanceof Categorizable) ? ((Categorizable) o).getCategory() : null;
	}

	private int compareCategories(Category c1, Category c2) {
		if (c1 == null)
			return (c2 == null) ? 0 : 1;
		if (c2 == null)
			return -1;
		return compareStrings(c1.getCategoryName(), c2.getCategoryName());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private int compareNatural(Object o1, Object o2) {
		// Comparable objects of which one accepts the other decide themselves.
		if (o1 instanceof Comparable && o2 instanceof Comparable
				&& (o1.getClass().isInstance(o2) || o2.getClass().isInstance(o1))) {
			try {
				return ((Comparable) o1).compareTo(o2);
			} catch (ClassCastException e) {
				// compareTo declared for another type: fall back to the names
			}
		}
		// A null name sorts after every non-null name.
		return compareStrings(nameOf(o1), nameOf(o2));
	}

	private static String nameOf(Object o) {
		if (o instanceof CatalogItem)
			return ((CatalogItem) o).getName();
		if (o instanceof User)
			return ((User) o).getName();
		return o.toString();
	}

	private int compareStrings(String s1, String s2) {
		if (s1 == null)
			return (s2 == null) ? 0 : 1;
		if (s2 == null)
			return -1;
		// The collator belongs to the default locale at construction; a later change of the
		// default locale does not affect this comparator.
		return collator.compare(s1, s2);
	}
}
