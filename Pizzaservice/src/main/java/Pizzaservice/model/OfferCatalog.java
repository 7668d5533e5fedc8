/*
 * Wraps the persistent catalog for Offer entities. It adds offers, looks them up by id or by exact
 * name, and runs JPQL queries for visible or all offers. Those queries go through the entity
 * manager factory taken from the shared Database instance. Each query opens its own EntityManager
 * and closes it before returning.
 */
package Pizzaservice.model;

import java.util.LinkedList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;

import org.torbelor.core.catalog.PersistentCatalog;
import org.torbelor.core.database.Database;
import org.torbelor.core.product.ProductIdentifier;

/**
 * Dient als Datenbankschnittstelle für die Entittät Angebot
 */

public class OfferCatalog extends PersistentCatalog {

	private final EntityManagerFactory emf;

	public OfferCatalog() {
		emf = Database.INSTANCE.getEntityManagerFactory();
	}

	public void addOffer(String offerName, boolean tobake, String offerCategory) {
		add(new Offer(offerName, tobake, offerCategory));
	}

	public Offer getOfferById(ProductIdentifier id) {
		return super.get(Offer.class, id);
	}

	/**
	 * Bestimmt ein Angebot aufgrund seines Namens
	 * 
	 * @param name
	 *            - Name
	 * @return offer/null - Angebot, das den uebergebenen Namen hat, ansonsten
	 *         nichts
	 */
	public Offer getOfferByName(String name) {
		// findByName may return several offers, so only an exact, case-sensitive equals match is
		// returned, the first in result order; otherwise null.
		for (Offer offer : findByName(Offer.class, name)) {
			if (offer.getName().equals(name)) {
				return offer;
			}
		}
		return null;
	}

	public boolean containsName(String name) {
		for (Offer offer : findByName(Offer.class, name)) {
			if (offer.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null when no offer is visible at all, but an empty list when visible offers exist
	 * and none has this category. Only each offer's first category is compared.
	 */
	public List<Offer> findVisibleOffersByCategory(String category) {
		List<Offer> visibleOffers = new LinkedList<>();
		if (findVisibleOffers().isEmpty())
			return null;
		else {
			// This runs the visibility query a second time.
			for (Offer offer : findVisibleOffers()) {
				if (offer.getCategory().equals(category)) {
					visibleOffers.add(offer);
				}
			}
			return visibleOffers;
		}
	}

	/**
	 * Gibt alle sichtbaren Angebote zurück
	 * 
	 * @return List offers - Angebote
	 */
	public List<Offer> findVisibleOffers() {
		// The EntityManager is closed in finally even when the query throws.
		EntityManager em = emf.createEntityManager();
		try {
			Query query = em.createQuery("SELECT o FROM Offer o WHERE o.visible = :offervisible");
			query.setParameter("offervisible", true);
			List<Offer> offers = query.getResultList();
			return offers;
		} finally {
			em.close();
		}
	}

	/**
	 * Gibt alle Angebote zurück
	 * 
	 * @return Iterable offers - Angebote
	 */
	public Iterable<Offer> findAllOffers() {
		EntityManager em = emf.createEntityManager();
		try {
			Query query = em.createQuery("SELECT o FROM Offer o");
			List<Offer> offers = query.getResultList();
			return offers;
		} finally {
			em.close();
		}
	}

}
