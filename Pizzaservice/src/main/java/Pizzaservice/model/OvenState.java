package Pizzaservice.model;

/**
 * Diese Klasse enumeriert die verschiedenen Zustände eines Ofens
 * 
 * 
 */
public enum OvenState{
	
	/**
	 * Diesem Ofen wird eine Bestellung übergeben, welche gebacken wird
	 */
	BAKING,
	
	/** 
	 * Der Ofen ist verfügbar, muss noch nicht defekt sein.
	 */
	AVAILABLE,
	
	/**
	 * Der Ofen ist oder wurde außer Dienst gestellt
	 */
	DEACTIVATED;
	
}
