package org.torbelor.core.data.interfaces;

import org.torbelor.core.data.Category;

/**
 * Something that belongs to a {@link Category}, e.g. a catalog item or a user. Lists group such
 * items by their category.
 */
public interface Categorizable {

	/**
	 * Returns the category of this item.
	 * 
	 * @return the category, or null if the item has none (lists then use a default category)
	 */
	public Category getCategory();
}
