package Pizzaservice.model;

import javax.persistence.Entity;

/**
 * Klasse für Salate als Model für das Projekt
 * 
 *
 */
@Entity
public class Salad extends Offer{

		/**
		 * Der Konstruktor
		 * Salad ist immer vom Typ Pizza = false
		 */
		@Deprecated
		protected Salad(){
		}
		
		/**
		 * 
		 * @param name beschriebt den Namen des Offer und kann gesetzt werden
		 * @param type die Kategorie des Offer
		 */
		public Salad(String name, String type) {
			// The false flag marks a non-pizza offer; Pizza passes true here.
			super(name, false, type);
		}

}
