package Pizzaservice.model;

import java.util.LinkedList;
import java.util.List;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import org.joda.time.DateTime;
import org.torbelor.util.SalespointIdentifier;

/**
 * Klasse die einen Backofen darstellt
 * 
 * 
 */
@Entity
public class Oven {
	
	/**
	 * Attribute
	 */
	@Id @GeneratedValue 
	private SalespointIdentifier ovenId;
	/**
	 * Never null after the public constructor; the state methods call equals on it and would throw
	 * a NullPointerException if it were null.
	 */
	private OvenState ovenstate;
	private String ovenName;
	private String bakingofferId;
	private DateTime addingDate;
	
	@ElementCollection
	public List<TimeInterval> bakingIntervals = new LinkedList<>();
	
	@Deprecated
	protected Oven(){
	}

	/**
	 * New ovens start DEACTIVATED, so bake() fails until activate() has moved them to AVAILABLE.
	 */
	public Oven(String name, DateTime addingDate){
		this.setAddingDate(addingDate);
		this.setOvenName(name);
		this.setOvenId(new SalespointIdentifier());
		this.setOvenState(OvenState.DEACTIVATED);
		
		
	}
	
	/** Der Zustand des Ofens wird als Attribut OvenState gespeichert. Dieser ist  
	 *  eine Enumeration der möglichen Zustände.
	 * 
	 * @return	ovenState: Enumeration für den Zustand des Ofens
	 */
	public OvenState getOvenState (){
		return ovenstate;
	}
	
	/**
	 * setzt den OvenState vom Oven
	 * 
	 * @param ovenstate : Enumeration für den Zustand des Ofens
	 */
	public void setOvenState (OvenState ovenstate){
		this.ovenstate=ovenstate;
	}
	
	/**
	 * Diese Methode gibt die ID des Ofens zurück.
	 * 
	 * @return Eine eindeutige ID des Ofens.
	 */
	public SalespointIdentifier getOvenId(){
		return ovenId;
	}
	
	/**
	 * Diese setzt die ID des Ofens.
	 * 
	 * @param ovenId : Eine eindeutige ID des Ofens.
	 */
	public void setOvenId(SalespointIdentifier ovenId){
		this.ovenId = ovenId;
	}
	
	/**
	 * Setzt den Ofen auf den Wert AVAILABLE, nur falls er sich zurzeit im Zustand 
	 * DEACTIVATED befindet, ansonsten bleibt der Zustand unverändert.
	 * 
	 * @return true bei Erfolg, sonst false
	 */
	public boolean activate(){
		// Only DEACTIVATED moves to AVAILABLE; calling this on an AVAILABLE or BAKING oven returns
		// false and changes nothing.
		if (ovenstate.equals(OvenState.DEACTIVATED)){
			ovenstate=OvenState.AVAILABLE;
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Setzt den Ofen auf den Wert DEACTIVATED, wenn er sich nicht im Backvorgang befindet.
	 * 
	 * @return true: bei Erfolg, sonst false
	 */
	public boolean deactivate(){
		// A BAKING oven must be freed first; an oven that is already deactivated still returns
		// true.
		if (ovenstate.equals(OvenState.BAKING)){
			return false;
		}
		else{
			ovenstate=OvenState.DEACTIVATED;
			return true;
		}
	}
	
	/**
	 * Gibt zurück ob der Ofen benutzt werden kann um einen Backvorgang durchzuführen oder für einen Display-Filter, der die 
	 * Öfen nach dem Verfügbarkeitsgrad filtert
	 * 
	 * @return true: Falls Zustand AVAILABLE ist. Sonst false
	 */
	public boolean isAvailable(){
		if (ovenstate.equals(OvenState.AVAILABLE)){
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Diese Methode für für einen Display-Filter, welche die Öfen mit dem Zustand BAKING (backt gerade) anzeigt. 
	 * 
	 * @return true: wenn Ofen sich im Zustand BAKING befindet
	 * 		   false: sonst
	 */
	public boolean isBaking(){
		if (ovenstate.equals(OvenState.BAKING)){
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * Diese Methode für für einen Display-Filter, welche die Öfen, die außer Dienst gestellt wurden, 
	 * anzeigt. 
	 * 
	 * @return true: wenn Ofen sich im Zustand DEACTIVATED befindet
	 * 		   false: sonst
	 */
	public boolean isDeactivated(){
		if (ovenstate.equals(OvenState.DEACTIVATED)){
			return true;
		}
		else {
			return false;
		}
	} 
	
	/**
	 * Diese Methode gibt den Namen zurück, welcher dem Ofen gegeben wurde
	 * 
	 * @return Name des Ofens
	 */
	public String getOvenName() {
		return ovenName;
	}
	
	/**
	 * Diese Methode setzt einen Namen für den Ofen
	 * 
	 * @param ovenName : Name des Ofens
	 */
	public void setOvenName(String ovenName) {
		this.ovenName = ovenName;
	}

	public DateTime getAddingDate() {
		return addingDate;
	}

	public void setAddingDate(DateTime addingDate) {
		this.addingDate = addingDate;
	}
	
	/**
	 * Returns the live list, not a copy; additions by callers bypass bake() and its state change.
	 */
	public List<TimeInterval> getBakingIntervals(){
		return bakingIntervals;
	}

	/**
	 * ändert den Zustand des Ofens von einem freien in den Backen-Zustand. Falls er bereits gebacken wird oder deaktiviert ist, 
	 * bleibt er unverändert.
	 * 
	 * @return true bei Erfolg, sonst false
	 */
	public boolean bake(DateTime start,DateTime end) {
		// Only an AVAILABLE oven can start baking; the interval is recorded only on success, and
		// start and end are stored unchecked.
		if (ovenstate.equals(OvenState.BAKING) || ovenstate.equals(OvenState.DEACTIVATED)){
			return false;
		}
		else{
			ovenstate=OvenState.BAKING;
			// Intervals accumulate; free() does not remove them, so the list keeps every
			// successful bake.
			bakingIntervals.add(new TimeInterval(start,end));
			return true;
		}
	}

	/**
	 * ändert den Zustand eines Ofens von Backen zu frei, falls er nicht deaktiviert ist, ansonsten bleibt er unverändert. 
	 * 
	 * @return true bei Erfolg, sonst false
	 */
	public boolean free() {
		// Returns true for any oven that is not deactivated, including one that was already
		// AVAILABLE and stays unchanged.
		if(ovenstate!=OvenState.DEACTIVATED){
			if(ovenstate==OvenState.BAKING){
				ovenstate=OvenState.AVAILABLE;
			}
			return true;
		}
		else
			return false;
	}

	public String getBakingofferId() {
		return bakingofferId;
	}

	public void setBakingofferId(String bakingofferId) {
		this.bakingofferId = bakingofferId;
	}

}
