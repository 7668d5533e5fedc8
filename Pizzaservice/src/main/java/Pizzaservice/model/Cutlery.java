/*
 * Offer for cutlery, created with baking off and the given category.
 */
package Pizzaservice.model;

import javax.persistence.Entity;

@Entity
public class Cutlery extends Offer {
	
	@Deprecated
	protected Cutlery() {
	}
	
	public Cutlery(String name, String category) {
		super(name, false, category);
	}
	
	
}
