/*
 * Holds one ingredient of an offer as an embeddable value. The constructor sets the name, type,
 * price, category and quantity. After that, only the quantity can change, through setQuantity.
 */
package Pizzaservice.model;

import javax.persistence.Embeddable;

import org.torbelor.core.money.Money;
import org.torbelor.core.quantity.Quantity;

/**
 * Angebotszutat - eine Zutat eines Angebots mit Preis und Menge
 */
@Embeddable
public class OfferIngredient {

	private String name;
	private String type;
	private Money price;
	private String category;
	private Quantity quantity;

	/**
	 * Protected no-argument constructor for the persistence provider, which needs one to rebuild
	 * embedded values. Application code uses the five-argument constructor.
	 */
	@Deprecated
	protected OfferIngredient() {
	}

	public OfferIngredient(String name, String type, Money price, String category, Quantity quantity) {
		this.name = name;
		this.type = type;
		this.price = price;
		this.category = category;
		this.quantity = quantity;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public Money getPrice() {
		return price;
	}

	public String getCategory() {
		return category;
	}

	public Quantity getQuantity() {
		return quantity;
	}

	public void setQuantity(Quantity quantity) {
		this.quantity = quantity;
	}
}
