package Pizzaservice.model;

import java.util.LinkedList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;

import org.torbelor.core.database.Database;
import org.torbelor.core.order.PersistentOrderManager;

/**
 * Klasse für die Verwaltung von Order
 * 
 *
 */
public class OrderManager extends PersistentOrderManager{
	
	private final EntityManagerFactory emf = Database.INSTANCE.getEntityManagerFactory();
	
	/**
	 * berechnet die eindeutige Bestellnummer anhand der Anzahl der Bestellungen
	 * 
	 * @return die Bestellnummer
	 */
	public int getCurrentLfdNr(){
		// The running number is the count of all stored orders, so it starts at 0, and each call
		// loads every order.
		return findAllOrders().size();
	}
	
	/**
	 * gibt alle Bestellungen die noch ausgeliefert werden müssen zurück
	 * 
	 * @return Liste von Bestellungen
	 */
	public List<Order> findOrdersToDeliver(){
		List<Order> deliverOrders = new LinkedList<>();
		// Keeps only orders whose preparation is finished and which need delivery. The result is a
		// new list owned by the caller.
		for(Order o : findOrdersByOrderState(OrderState.PREPARINGFINISHED)){
			if(o.isDeliveryRequired()){
				deliverOrders.add(o);
			}
		}
		return deliverOrders;
	}
	
	/**
	 * gibt alle Bestellungen mit einem bestimmten Zustand zurück
	 * 
	 * @param orderstate : der Zustand des Auftrags,der gesucht ist
	 * @return Liste von Bestellungen mit dem gesuchten Zustand
	 */
	public List<Order> findOrdersByOrderState(OrderState orderstate){
		// Each query uses its own EntityManager, which is closed in finally, so the returned
		// orders are detached.
		EntityManager em = emf.createEntityManager();
		try {
			Query query = em.createQuery("SELECT o FROM Order o WHERE o.orderState = :orderstate");
			query.setParameter("orderstate", orderstate);
			List<Order> orders = (List<Order>) query.getResultList();
			return orders;
		} finally {
			em.close();
		}
	}
	
	/**
	 * gibt alle Bestellungen zurück
	 * 
	 * @return Liste von allen Bestellungen
	 */
	public List<Order> findAllOrders(){
		EntityManager em = emf.createEntityManager();
		try {
			Query query = em.createQuery("SELECT o FROM Order o");
			List<Order> orders = (List<Order>) query.getResultList();
			return orders;
		} finally {
			em.close();
		}
	}

}
