package org.torbelor.core.data;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Objects;

import org.torbelor.core.data.database.RecoveryConstructor;
import org.torbelor.core.data.events.VetoException;
import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.core.data.interfaces.DataBasket;
import org.torbelor.core.data.interfaces.Stock;
import org.torbelor.core.data.interfaces.StockItem;

/**
 * A single item of a storing stock: an instance of the catalog item whose name it has.
 * <p>
 * <b>Storing.</b> The persistence manager stores the fields of an item (those of its subclass too)
 * in the table of its class; the name is kept in the field <code>m_sName</code>. The name is not
 * unique, as a stock may hold many items of one name: each stored item is a row of its own that
 * belongs to its stock's list. The stock the item is in and the listeners are transient. A subclass
 * needs a constructor annotated <code>@RecoveryConstructor(parameters = "m_sName")</code> taking the
 * name, and its other fields must be storable, or transient.
 * <p>
 * <b>Changing.</b> A subclass reports changes of its fields through
 * {@link #firePropertyChange(String, Object, Object)}; a change to an item its stock holds is stored
 * at once, a change to the copy being edited through a data basket when the basket is committed.
 */
public class StockItemImpl implements StockItem, Cloneable {

	private String m_sName;

	/**
	 * The stock this item is in or is being added to, if any.
	 */
	private transient Stock<?, ?> m_sStock;

	private transient PropertyChangeSupport m_pcsListeners;

	/**
	 * @param name the name, the key of the catalog item this item is an instance of
	 * @throws NullPointerException if the name is null
	 */
	@RecoveryConstructor(parameters = "m_sName")
	public StockItemImpl(String name) {
		m_sName = Objects.requireNonNull(name, "name");
	}

	@Override
	public String getName() {
		return m_sName;
	}

	/**
	 * @return the stock this item is in or is being added to, or null
	 */
	public synchronized Stock<?, ?> getStock() {
		return m_sStock;
	}

	/**
	 * Stocks call this while holding DataLock.LOCK, so the lock order is DataLock.LOCK, then the
	 * item.
	 */
	synchronized void setStock(Stock<?, ?> s) {
		m_sStock = s;
	}

	/**
	 * Looks the item of this item's name up in the catalog of the stock this item is in or is being
	 * added to.
	 */
	@Override
	public CatalogItem getAssociatedItem(DataBasket db) {
		Stock<?, ?> s = getStock();
		if (s == null) return null;
		try {
			// Not for editing, so no veto is expected.
			return s.getCatalog(db).get(m_sName, db, false);
		} catch (VetoException e) {
			// not thrown when not editing
			return null;
		}
	}

	/**
	 * Adds a listener that is told about every change of a property of this item.
	 * 
	 * @param l the listener
	 */
	public synchronized void addPropertyChangeListener(PropertyChangeListener l) {
		// Created lazily, and created again after recovery, because the field is transient.
		if (m_pcsListeners == null) m_pcsListeners = new PropertyChangeSupport(this);
		m_pcsListeners.addPropertyChangeListener(l);
	}

	/**
	 * @param l the listener to remove
	 */
	public synchronized void removePropertyChangeListener(PropertyChangeListener l) {
		if (m_pcsListeners != null) m_pcsListeners.removePropertyChangeListener(l);
	}

	/**
	 * Tells the listeners about a changed property, with this item as source, and has the stock that
	 * holds this item store it. Nothing happens if the old and new value are equal and not null.
	 * 
	 * @param property the name of the property
	 * @param oldValue the value before
	 * @param newValue the value now
	 */
	protected void firePropertyChange(String property, Object oldValue, Object newValue) {
		// A null old value always fires, even when the new one is null too. Equal non-null values
		// neither notify nor store.
		if (oldValue != null && oldValue.equals(newValue)) return;
		PropertyChangeSupport pcs;
		Stock<?, ?> s;
		// Both fields are read under this lock, but the stock is called after the lock is
		// released. Calling itemChanged, which takes DataLock.LOCK, while holding this lock would
		// reverse the order the stock uses.
		synchronized (this) {
			pcs = m_pcsListeners;
			s = m_sStock;
		}
		// The change is stored before listeners hear of it. An edited copy is not in the stock's
		// list, so nothing is stored until the basket commits.
		if (s instanceof StoringStockImpl) ((StoringStockImpl<?, ?>) s).itemChanged(this);
		if (pcs != null) pcs.firePropertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
	}

	/**
	 * Returns a copy of this item that is edited in its place through a data basket and replaces it
	 * in the stock when the basket is committed. This one copies all fields ({@link Object#clone()})
	 * but no listeners; a subclass with mutable fields overrides it to copy them too.
	 * 
	 * @return the copy; not null, not this item, and with the same name
	 */
	protected StockItemImpl getShallowClone() {
		try {
			// The support object is not shared, because its event source is the original item.
			StockItemImpl rt = (StockItemImpl) super.clone();
			synchronized (rt) {
				rt.m_pcsListeners = null;
			}
			return rt;
		} catch (CloneNotSupportedException e) {
			// Cannot happen, as this class implements Cloneable.
			throw new AssertionError(e);
		}
	}

	/**
	 * @return the name
	 */
	@Override
	public String toString() {
		return m_sName;
	}
}
