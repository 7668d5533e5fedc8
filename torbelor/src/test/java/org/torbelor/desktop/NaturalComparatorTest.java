/*
 * Checks the order the models fall back on when they are given no comparator. With categorizing
 * on, products stay together by category, and those without a category come after the rest. Nulls
 * come last, and names compare without regard to case. Plain comparable objects keep their own
 * compareTo order, so uppercase strings sort before lowercase ones.
 */
package org.torbelor.desktop;

import static org.junit.jupiter.api.Assertions.*;
import static org.torbelor.desktop.Shelf.FRUIT;
import static org.torbelor.desktop.Shelf.VEG;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.torbelor.core.NaturalComparator;
import org.torbelor.desktop.Shelf.Product;

/**
 * The order the models sort by when they are given none.
 */
class NaturalComparatorTest {

	@Test
	void aCategorizingOrderKeepsEachCategoryTogetherWithThoseWithoutLast() {
		// The mix covers lowercase names, a product without a category and a null element.
		List<Product> products = new ArrayList<Product>(Arrays.asList(new Product("Leek", 1, VEG), new Product("bread", 1, null),
				new Product("Pear", 1, FRUIT), null, new Product("apple", 1, FRUIT), new Product("Corn", 1, VEG)));
		// Fruit comes before Veg. apple precedes Pear, so case is ignored. The product without a
		// category follows them, and null comes last.
		products.sort(new NaturalComparator<Product>(true));
		List<String> names = new ArrayList<String>();
		for (Product p : products)
			names.add(p == null ? null : p.getName());
		assertEquals(Arrays.asList("apple", "Pear", "Corn", "Leek", "bread", null), names, "names as a dictionary orders them");
	}

	@Test
	void comparableObjectsKeepTheirOwnOrder() {
		List<String> words = new ArrayList<String>(Arrays.asList("b", "a", "C"));
		// On Strings the comparator keeps String's own order, in which "C" sorts before lowercase
		// letters.
		words.sort(new NaturalComparator<String>());
		assertEquals(Arrays.asList("C", "a", "b"), words);
	}
}
