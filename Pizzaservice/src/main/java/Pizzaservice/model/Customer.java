package Pizzaservice.model;

import java.util.LinkedList;
import java.util.List;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;

import org.joda.time.DateTime;
import org.torbelor.core.user.Capability;
import org.torbelor.core.user.UserIdentifier;
import org.torbelor.util.Iterables;

/**
 * Customer - Repräsentiert einen Kunden
 * 
 */
@Entity
public class Customer extends Person {

	/**
	 * Default delivery address; Order copies it when the order is created.
	 */
	private String address;

	// Liste mit allen Besteckmietterminen
	@ElementCollection
	private List<DateTime> cutleryRentingDates = new LinkedList<DateTime>();

	/**
	 * No-argument constructor kept for JPA only; code should use the full constructor.
	 */
	@Deprecated
	protected Customer() {
	}

	/**
	 * Erzeugt einen Kunden (Kundennummer, TAN, Nachname, Vorname, Telefonnummer, Adresse, Tagesdatum)
	 */
	public Customer(UserIdentifier userIdentifier, String tan, Capability rolecustomer, String surname, String forename, String phonenumber, String address, DateTime dateOfRegistration) {
		// The TAN is passed where the superclass expects the password, so a customer logs in with
		// the TAN.
		super(userIdentifier, tan, rolecustomer, surname, forename, phonenumber, dateOfRegistration);
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public Iterable<DateTime> getRentingDates() {
		// Returns an iterable view so callers cannot add dates through the list directly.
		return Iterables.of(cutleryRentingDates);
	}

	/**
	 * Gibt das geliehene Besteck zurück
	 * @return return - Ob das Besteck erfolgreich zurückgegeben worden ist
	 */
	public boolean giveBackCutlery() {
		// Always reports success; no renting date is removed.
		return true;
	}

}
