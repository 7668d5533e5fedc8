package Pizzaservice.model;

import javax.persistence.Entity;

/**
 * Klasse für die Pizzen als Model für das Projekt
 * 
 *
 */
@Entity
public class Pizza extends Offer{

		/**
		 * Der Konstruktor
		 * Pizza ist immer vom Typ Pizza = true
		 */
		@Deprecated
		protected Pizza(){
		}
		
		/**
		 * 
		 * @param name beschriebt den Namen des Offer und kann gesetzt werden
		 * @param type die Kategorie des Offer
		 */
		public Pizza(String name, String type) {
			// The true flag marks a pizza offer; Salad passes false for the same parameter.
			super(name, true, type);
		}

	}
