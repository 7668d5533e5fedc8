package org.torbelor.core.database;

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

	public synchronized EntityManagerFactory getEntityManagerFactory() {
		if (entityManagerFactory == null) {
			entityManagerFactory = Persistence.createEntityManagerFactory(PERSISTENCE_UNIT);
		}
		return entityManagerFactory;
	}
}
