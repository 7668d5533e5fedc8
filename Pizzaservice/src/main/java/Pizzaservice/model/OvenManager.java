package Pizzaservice.model;

import java.util.LinkedList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;

import org.joda.time.DateTime;
import org.torbelor.core.database.Database;
import org.torbelor.util.SalespointIdentifier;

/**
 * Klasse welche für die Öfen neue Organisationsmöglichkeiten schafft. 
 * 
 * 
 */
public class OvenManager {

	private final EntityManagerFactory emf = Database.INSTANCE.getEntityManagerFactory();
	private final TimeManager timeManager = new TimeManager();
	

	public OvenManager(){
	}
	
	/**
	 * Diese Methode berechnet die Anzahl der Öfen,welche in der Datenbank liegen
	 * 
	 * @return ovenCount: Anzahl aller im System gespeicherten Öfen 
	 */
	public int getOvenCount(){
		return findAllOvens().size();
	}
	
	/** gibt die ovenId des ersten Ofens zurück
	 * 
	 * @return ovenId des ersten Ofens, null=Es ist noch kein Ofen erstellt
	 */
	public SalespointIdentifier getFirstOvenId(){
		// This is the first oven in the order the query returns. The query has no ORDER BY, so the
		// database decides that order.
		SalespointIdentifier ovenID = null;
		for(Oven oven : findAllOvens()){
			ovenID = oven.getOvenId();
			break;
		}
		return ovenID;
	}
	
	/** gibt die ovenId des letzten Ofens zurück
	 * 
	 * @return ovenId des letzten Ofens, null=Es ist noch kein Ofen erstellt
	 */
	public SalespointIdentifier getLastOvenId(){
		SalespointIdentifier ovenID = null;
		// Walks the whole list so the value left is the last element. It is null if there are no
		// ovens.
		for(Oven oven : findAllOvens()){
			ovenID = oven.getOvenId();
		}
		return ovenID;
	}
	
	/**
	 * diese Methode fügt dem System einen neuen Ofen hinzu.
	 * 
	 * @param name des Ofens
	 */
	public void addOven(String name) {
		Oven oven = new Oven(name, timeManager.getDateTime());
		add(oven);
	}

	public void add(Oven oven){
		Database.INSTANCE.inTransaction(em -> em.persist(oven));
	}

	public  void addOvens(Iterable<Oven> ovens){
		for(Oven oven : ovens)
			this.add(oven);
	}
	
	/**
	 * diese Methode löscht einen bestimmen Ofen nachem Nutzer es verlangt.
	 * 
	 * @param oven : der zu löschende Ofen
	 */
	public void removeOven(Oven oven){
		// remove needs a managed entity, so a detached oven is merged first and the managed copy
		// is removed.
		Database.INSTANCE.inTransaction(em -> em.remove(em.merge(oven)));
	}

	public void removeOvens(Iterable<Oven> ovens){
		for(Oven oven : ovens)
			removeOven(oven);
	}
	
	public void mergeOven(Oven oven){
		Database.INSTANCE.inTransaction(em -> em.merge(oven));
	}
	
	public boolean containsOven(Oven oven){
			EntityManager em = emf.createEntityManager();
			try {
				if (null != em.find(Oven.class, oven.getOvenId())){
					return true;
				}
				else{
					return false;
				}
			} finally {
				em.close();
			}
	}
	
	public boolean containsOvens(Iterable<Oven> ovens){
		// An empty iterable gives true.
		for(Oven oven : ovens)
			if (!containsOven(oven))
				return false;
		return true;
	}
	
	/**
	 * diese Methode gibt denspeziellen Ofen mit der gewünschten Oven-ID zurück durch nutzen von Salespoint.
	 * 
	 * @param ovenId : gesuchte ovenID
	 * @return der Ofen mit dieser ID, sonst null
	 */
	public Oven getOvenById(SalespointIdentifier ovenId) {
		EntityManager em = emf.createEntityManager();
		try {
			// Returns null when no oven has this id. The returned oven is detached.
			return em.find(Oven.class, ovenId);
		} finally {
			em.close();
		}
	}

	/**
	 * diese Methode gibt eine Liste mit allen Öfen eines bestimmten Zustands zurück durch nutzen von Salespoint.
	 * 
	 * @param ovenstate der Zustand der gesuchten Öfen
	 * @return Liste aller öfen, welche diesem Kriterium entsprechen
	 */
	public List<Oven> findOvensByOvenState(OvenState ovenstate) {
		 EntityManager em = emf.createEntityManager();
		 try {
			 Query query = em.createQuery("SELECT oven1 FROM Oven oven1 WHERE oven1.ovenstate = :ovenState");
			 query.setParameter("ovenState", ovenstate);
			 List<Oven> ovens = (List<Oven>)query.getResultList();
			 return ovens;
		 } finally {
			 em.close();
		 }
	}

	public List<Oven> findOvensByStatus(OvenState ovenState){
		EntityManager em = emf.createEntityManager();
		try {
			Query query = em.createQuery("SELECT oven FROM Oven oven WHERE oven.ovenstate = :ovenState");
			query.setParameter("ovenState", ovenState);
			List<Oven> ovens = (List<Oven>) query.getResultList();
			return ovens;
		} finally {
			em.close();
		}
	}

	public List<Oven> findAvailableOvens(){
		return findOvensByStatus(OvenState.AVAILABLE);
	}

	public List<Oven> findBakingOvens(){
		return findOvensByStatus(OvenState.BAKING);
	}

	public List<Oven> findDeactivatedOvens(){
		return findOvensByStatus(OvenState.DEACTIVATED);
	}
	
	public List<Oven> findActivatedOvens(){
		// Available ovens come first, then baking ones. Deactivated ovens are left out.
		List<Oven> activatedOvens = findAvailableOvens();
		activatedOvens.addAll(findBakingOvens());
		return activatedOvens;
	}
	
	/** Hiermit wird überprüft, ob ein Ofen nach der im TimeManager vereinbarten bakingTime fertig gebacken ist und der OvenState 
	 * daher auf available wechseln sollte. Dann wird der OvenState wieder auf available gesetzt.
	 *  
	 * @return Liste mit den offerIds der zurzeit fertig gebackenen Öffen 
	 */
	public List<String> update(){
		List<String> finishedIDs = new LinkedList<>();
		long now = timeManager.getDateTime().getMillis();
		for(Oven oven : findBakingOvens()){
			long bakingStart=0;
			// The start of the last baking interval counts as the current bake. With no interval
			// it stays 0, so the oven counts as finished.
			for(TimeInterval ti : oven.getBakingIntervals()){
				bakingStart = ti.getStart().getMillis();
			}
			// Compared in milliseconds, and the elapsed time must be strictly greater than the
			// baking time.
			if((now-bakingStart)>timeManager.getBakingTime()){
				// The offer id is reported only when free() returns true, but the oven is merged
				// in both cases.
				if(oven.free()){	
					finishedIDs.add(oven.getBakingofferId());
				}
				mergeOven(oven);
			}
		}
		return finishedIDs;
	}
	
	/** diese Methode berechnet für einen Ofen und ein bestimmtes Timeintervall die Auslastung des Ofens in diesem Timeintervall. Wenn sich das Intervall 
	 * mit geöffneten/geschlossenen bzw. mit Backpausen überschneidet, wird dies gesondert beachtet.  
	 * @param  oven : der Ofen, dessen Backintervalle ausgewertet werden
	 * @param  timeInterval : Intervall für das die Auslastung berechnet wird
	 * @return auslastung des Ofens in diesem Intervall
	 */
	public double calcOvenUsage(Oven oven, TimeInterval timeInterval){
		DateTime start = timeInterval.getStart();
		DateTime end = timeInterval.getEnd();
		List<TimeInterval> timeIntervals = oven.getBakingIntervals();
		Iterable<TimeInterval> selectedTimeIntervals = timeInterval.getOverlappingIntervals(timeIntervals);
		// Time before the oven was added is not counted.
		if(start.isBefore(oven.getAddingDate())){
			start = oven.getAddingDate();
		}
		long beforeStart = start.getMillisOfDay();
		long afterEnd = (86400000-end.getMillisOfDay());	
		// Widens the interval to whole days: from 10:00 on day one to 14:00 on day two gives 28h +
		// 10h + 10h = 48h.
		long usetime = (end.getMillis() - start.getMillis() + beforeStart + afterEnd);
		
		// nur der Anteil der Öffnungszeit an einem Tag zählt
		usetime = (long) (usetime * ((double) (timeManager.getEnd()- timeManager.getStart()) / 86400000));
		
		// With opening hours 10:00 to 22:00, the 48h shrink to 24h of open time.
		long openBeforeStart,openAfterEnd;
		// Removes the open time on the first day before start, which is 0 for a 10:00 start. A
		// start after closing removes the whole 12h of that day.
		if (start.getMillisOfDay()<timeManager.getEnd()){
			openBeforeStart=Math.max((start.getMillisOfDay()-timeManager.getStart()), 0);
		}
		else
			openBeforeStart = timeManager.getEnd() - timeManager.getStart();
		// Does the same for the last day after end: an end at 14:00 removes 8h, leaving 16h as the
		// divisor.
		if (end.getMillisOfDay()>timeManager.getStart()){
			openAfterEnd=Math.max((-end.getMillisOfDay()+timeManager.getEnd()), 0);
		}
		else
			openAfterEnd = timeManager.getEnd() - timeManager.getStart();
		usetime = usetime - (openBeforeStart+openAfterEnd);
		// A divisor of 0 gives NaN or Infinity rather than 0.
		double usage=(double) TimeInterval.getMillis(selectedTimeIntervals)/usetime;
		return usage;
	}
	
	
	/**
	 * diese Methode berechnet die durchschnittl Auslastung aller Öfen in dem gegebenen Zeitraum
	 * @param timeInterval : Zeitraum für den die Auslastung berechnet wird
	 * @return double-Wert der zwischen null und eins liegt, 
	 * 		   wenn null, dann ist in diesem Zeitraum kein Ofen ausgelastet, bei Wert eins ist jeder Ofen in diesem Zeitraum 
	 * 		   vollständig durchgängig ausgelastet
	 */
	public double calcOvenUsage(TimeInterval timeInterval){
		// Averages over all stored ovens, deactivated ones included. With no ovens the result is
		// 0.
		List<Oven> activatedOvens = findAllOvens();
		double usage=0;
		for(Oven oven : activatedOvens){
			usage+=calcOvenUsage(oven, timeInterval);
		}
		usage= activatedOvens.isEmpty() ? 0 : usage / activatedOvens.size();
		return usage;
	}

	
	/*************************************************************************************************************
	 * Hilfs-Methoden. Diese werden für andere Methoden dieser OvenManager-Klasse gebraucht.                      *
	 *************************************************************************************************************/
	/**
	 * diese Methode dient als Hilfs-Methode, welche die vom System gehaltenen Öfen auflistet
	 * 
	 * @return liste aller öfen
	 */
	public List<Oven> findAllOvens(){
		EntityManager em = emf.createEntityManager();
		try {
			Query query = em.createQuery("SELECT o FROM Oven o");
			List<Oven> ovens = (List<Oven>) query.getResultList();
			return ovens;
		} finally {
			em.close();
		}
	}

}
