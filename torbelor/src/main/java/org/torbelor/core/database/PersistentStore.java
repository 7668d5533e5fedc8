package org.torbelor.core.database;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.ParameterExpression;
import javax.persistence.criteria.Root;

import org.torbelor.util.SalespointIdentifier;

/**
 * Stores entities of one type in the shop's database, each under its identifier's string.
 *
 * @param <E> the stored type
 * @param <I> the identifier type
 */
public abstract class PersistentStore<E, I extends SalespointIdentifier> {

	private final Class<E> storedType;

	protected PersistentStore(Class<E> storedType) {
		this.storedType = storedType;
	}

	public void add(E entity) {
		// Each call commits its own transaction; a failure rolls back only that call.
		Database.INSTANCE.inTransaction(em -> em.persist(entity));
	}

	public void update(E entity) {
		Database.INSTANCE.inTransaction(em -> em.merge(entity));
	}

	public void remove(I identifier) {
		Database.INSTANCE.inTransaction(em -> {
			// Entities are keyed by the identifier's string, so lookups must pass that string, not
			// the identifier.
			E entity = em.find(storedType, identifier.toString());
			// Removing an unknown identifier does nothing.
			if (entity != null) {
				em.remove(entity);
			}
		});
	}

	public boolean contains(I identifier) {
		return get(storedType, identifier) != null;
	}

	/**
	 * The entity of the given type with the given identifier, or null.
	 */
	public <T extends E> T get(Class<T> type, I identifier) {
		EntityManager em = Database.INSTANCE.getEntityManagerFactory().createEntityManager();
		try {
			// The entity comes back detached, because the EntityManager is closed; changes to it
			// are stored only through update.
			return em.find(type, identifier.toString());
		} finally {
			em.close();
		}
	}

	/**
	 * All entities of the given type.
	 */
	public <T extends E> Iterable<T> find(Class<T> type) {
		return findBy(type, null, null);
	}

	/**
	 * The entities of the given type whose attribute has the given value; all of them when the
	 * attribute is null.
	 */
	protected <T extends E> List<T> findBy(Class<T> type, String attribute, Object value) {
		EntityManager em = Database.INSTANCE.getEntityManagerFactory().createEntityManager();
		try {
			CriteriaBuilder cb = em.getCriteriaBuilder();
			CriteriaQuery<T> query = cb.createQuery(type);
			Root<T> root = query.from(type);
			query.select(root);
			if (attribute == null) {
				return em.createQuery(query).getResultList();
			}
			// The value is bound as a parameter rather than written into the query text.
			ParameterExpression<Object> parameter = cb.parameter(Object.class);
			query.where(cb.equal(root.get(attribute), parameter));
			return em.createQuery(query).setParameter(parameter, value).getResultList();
		} finally {
			em.close();
		}
	}
}
