package org.torbelor.core.database;

import java.util.function.Consumer;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

/**
 * The shop's database: the persistence unit named {@value #PERSISTENCE_UNIT} that the application
 * ships in its META-INF/persistence.xml. The factory is made on first use, so any caller may come
 * first.
 */
public enum Database {
	INSTANCE;

	public static final String PERSISTENCE_UNIT = "torbelor";

	private EntityManagerFactory entityManagerFactory;

	/**
	 * Synchronized so that two first callers cannot both create a factory.
	 */
	public synchronized EntityManagerFactory getEntityManagerFactory() {
		if (entityManagerFactory == null) {
			entityManagerFactory = Persistence.createEntityManagerFactory(PERSISTENCE_UNIT);
		}
		return entityManagerFactory;
	}

	/**
	 * Runs the work in a transaction of a new EntityManager: committed when the work ends, rolled
	 * back when it throws, and the EntityManager closed either way.
	 */
	public void inTransaction(Consumer<EntityManager> work) {
		// Each call gets its own EntityManager, so entities from one call are detached in the
		// next.
		EntityManager em = getEntityManagerFactory().createEntityManager();
		try {
			em.getTransaction().begin();
			work.accept(em);
			em.getTransaction().commit();
		} finally {
			// Still active only if the work or the commit threw; then the changes are undone
			// before the close.
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
			em.close();
		}
	}
}
