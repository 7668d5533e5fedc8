package org.torbelor.core.data.interfaces;

/**
 * Selects entries of a {@link DataBasket}. Each part that is null matches anything.
 */
public interface DataBasketCondition {

	/**
	 * @return the main key an entry must have, or null
	 */
	public String getMainKey();

	/**
	 * @return the secondary key (item name) an entry must have, or null
	 */
	public String getSecondaryKey();

	/**
	 * @return the source an entry must have (the same object), or null
	 */
	public Object getSource();

	/**
	 * @return the destination an entry must have (the same object), or null
	 */
	public Object getDestination();

	/**
	 * @return the value an entry must have (an equal one), or null
	 */
	public Object getValue();

	/**
	 * Tells whether an entry meets this condition.
	 * 
	 * @param dbe the entry
	 * @return true if every non-null part of this condition matches
	 */
	public boolean match(DataBasketEntry dbe);
}
