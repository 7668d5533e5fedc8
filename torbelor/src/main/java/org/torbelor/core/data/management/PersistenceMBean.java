/*
 * Attributes JMX shows for the persistence layer; only the performance mode can be written, the
 * others are read-only.
 */
package org.torbelor.core.data.management;

/**
 * What the PersistenceManager shows through JMX.
 */
public interface PersistenceMBean {

	public boolean isOpen();

	public String getDatabaseConnection();

	public boolean isPerformanceMode();

	public void setPerformanceMode(boolean value);

	public int getTableCacheSize();

	public int getObjectCacheSize();

	public int getUserSessionCount();
}
