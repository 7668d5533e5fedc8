package org.torbelor.core.data;

/**
 * The one lock of all catalogs and stocks. Listeners of one container often read another (a stock's
 * list model reads its catalog), so a lock per container could deadlock two threads that change two
 * containers at once. Item locks and the persistence manager's lock are taken inside this one,
 * never the other way round.
 */
final class DataLock {

	/**
	 * Containers synchronize on this object directly, so every catalog and stock change runs one
	 * at a time across the whole program.
	 */
	static final Object LOCK = new Object();

	private DataLock() {
	}
}
