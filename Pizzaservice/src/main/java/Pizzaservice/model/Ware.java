package Pizzaservice.model;

import javax.persistence.Entity;

import org.torbelor.core.money.Money;
import org.torbelor.core.product.PersistentProduct;
import org.torbelor.core.quantity.Units;

/**
 * A ware with a name, a price, a ware type, a single category and a minimum
 * and maximum count.
 */
@Entity
public class Ware extends PersistentProduct {

	/** The ware type. */
	private String wareType;
	
	/** The min count. */
	private int minCount;
	
	/** The max count. */
	private int maxCount;
	
	/**
	 * Instantiates a new ware.
	 */
	@SuppressWarnings("unused")
	@Deprecated
	protected Ware() {
	}

	/**
	 * Instantiates a new ware.
	 *
	 * @param name the name
	 * @param wareType the ware type
	 * @param price the price
	 * @param category the category
	 * @param minCount the min count
	 * @param maxCount the max count
	 */
	public Ware(final String name, final String wareType, final Money price, final String category, final int minCount, final int maxCount) {
		// Every ware is measured in metric units.
		super(name, price, Units.METRIC);
		addCategory(category);
		setMinCount(minCount);
		setMaxCount(maxCount);
		setWareType(wareType);
	}
	
	
	/**
	 * Gets the first category, or an empty string if there is none.
	 *
	 * @return the category
	 */
	public String getCategory() {
		// The first category in iteration order is returned, so a ware with several categories
		// gives no fixed choice.
		String Category = "";
		for (String warecategory : getCategories()) {
			Category = warecategory;
			break;
		}
		return Category;
	}
	
	/**
	 * Sets the category.
	 *
	 * @param newCategory
	 *			the new category
	 */
	public void setCategory(final String newCategory) {
		// Only the category returned by getCategory is replaced. Any other categories stay.
		removeCategory(getCategory());
		addCategory(newCategory);
	}
	
	/**
	 * Gets the min count.
	 *
	 * @return the minCount
	 */
	public int getMinCount() {
	    return this.minCount;
	}

	/**
	 * Gets the max count.
	 *
	 * @return the maxCount
	 */
	public int getMaxCount() {
	    return this.maxCount;
	}

	/**
	 * Sets the min count.
	 *
	 * @param minCount the new min count
	 */
	public void setMinCount(final int minCount) {
	    this.minCount = minCount;
	}

	/**
	 * Sets the max count.
	 *
	 * @param maxCount
	 *			the new max count
	 */
	public void setMaxCount(final int maxCount) {
	    this.maxCount = maxCount;
	}

	/**
	 * Gets the ware type.
	 *
	 * @return the wareType
	 */
	public String getWareType() {
	    return this.wareType;
	}

	/**
	 * Sets the ware type.
	 *
	 * @param wareType the new ware type
	 */
	public void setWareType(final String wareType) {
	    this.wareType = wareType;
	}
}
