package Pizzaservice.model;

import javax.persistence.Entity;

import org.joda.time.DateTime;
import org.torbelor.core.user.Capability;
import org.torbelor.core.user.PersistentUser;
import org.torbelor.core.user.UserIdentifier;

/**
 * Klasse für die Personen
 * 
 *
 */
@Entity
public class Person extends PersistentUser{

	/**
	 * Attribute
	 */
	private String surname;
	private String forename;
	private String phonenumber;
	/**
	 * Holds a plain value only for customers. For every other person it stays null.
	 */
	private String emplpassword;
	private String emplcapability;
	private DateTime dateOfRegistration;
	
	/**
	 * JPA needs this constructor. It leaves all fields of this class null.
	 */
	@Deprecated
	protected Person(){};
	
	/**
	 * Konstruktor
	 * 
	 * @param ui: userIdentifier
	 * @param password: salespoint password
	 * @param capability: hier wird die Rolle definiert 
	 * @param surname: Nachname
	 * @param forename: Vorname
	 * @param phonenumber: Telefonnummer
	 * @param dateOfRegistration: Wird als Eintrittsdatum gespeichert 
	 */
	public Person(UserIdentifier ui, String password, Capability capability, String surname, String forename, String phonenumber, DateTime dateOfRegistration){
		super(ui, password, capability);
		this.surname = surname;
		this.forename = forename;
		this.phonenumber = phonenumber;
		// nur die TAN eines Kunden wird lesbar behalten, ein Passwort nur als Hash in PersistentUser
		this.emplpassword= this instanceof Customer ? password : null;
		// Stored as a string copy. setEmplCapability changes only this string, not the capability
		// held by PersistentUser.
		this.emplcapability = capability.toString();
		this.dateOfRegistration = dateOfRegistration;
	}
	
	/**
	 * gibt den Nachnamen zurück
	 * @return
	 */
	public String getSurname(){
		return this.surname;
	}
	/**
	 * gibt den Vornamen zurück
	 * @return
	 */
	public String getForename(){
		return this.forename;
	}
	/**
	 * gibt die Telefonnummer zurück
	 * @return
	 */
	public String getPhonenumber(){
		return this.phonenumber;
	}
	/**
	 * gibt die TAN eines Kunden zurück; für Mitarbeiter null
	 * @return
	 */
	public String getEmplPassword(){
		return this.emplpassword;
	}
	/**
	 * gibt die Fähigkeit zurück
	 * @return
	 */
	public String getEmplCapability(){
		return this.emplcapability;
	}
	/**
	 * Getter für das Datum, welches die Einstellung beschreibt
	 * @return
	 */
	public DateTime getDateOfRegistration() {
		return this.dateOfRegistration;
	}
	/**
	 * setzt den Nachnamen
	 * @param surname
	 */
	public void setSurname(String surname){
		this.surname = surname;
	}
	/**
	 * setzt den Vornamen
	 * @param forename
	 */
	public void setForename(String forename){
		this.forename = forename;
	}
	/**
	 * setzt das Passwort
	 * @param password
	 */
	public void setEmplPassword(String password){
		// instanceof sees the runtime class, even inside a constructor, so only Customer objects
		// keep the plain value. The superclass also receives the new password.
		this.emplpassword= this instanceof Customer ? password : null;
		super.changePassword(password);
	}
	/**
	 * setzt die Telefonnummer
	 * @param phonenumber
	 */
	public void setPhonenumber(String phonenumber){
		this.phonenumber= phonenumber;
	}
	/**
	 * setzt die capability
	 * @param capability
	 */
	public void setEmplCapability(String capability){
		this.emplcapability= capability;
	}
}
