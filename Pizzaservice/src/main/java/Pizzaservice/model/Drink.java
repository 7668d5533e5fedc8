/*
 * Offer for a drink, created never to be baked, in one category.
 */
package Pizzaservice.model;

import javax.persistence.Entity;

@Entity
public class Drink extends Offer {

	@Deprecated
	protected Drink() {
	}
	
	public Drink(String name, String category) {
		super(name, false, category);
	}
	
}
