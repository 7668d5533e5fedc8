package Pizzaservice.model;

/**
 * Statusliste für ein Angebot
 * 
 *
 */
public enum OfferState {
	/**
	 * Initial state set by the Offer constructor.
	 */
	OPEN, // Offengelassen
	BAKING, // In Bearbeitung
	READY, // Fertig
}
