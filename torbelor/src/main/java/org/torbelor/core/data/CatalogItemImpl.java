package org.torbelor.core.data;

import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.net.URI;
import java.util.Objects;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.torbelor.core.data.database.PersistenceProperty;
import org.torbelor.core.data.interfaces.CatalogItem;

/**
 * Base of catalog items: a name, a value and an image.
 * <p>
 * <b>Storing.</b> The persistence manager stores the fields of an item (those of its subclass too)
 * in the table of its class: the name in the unique field <code>m_sName</code>, so an item is
 * found by its name, the value as a reference of its own, and the image as the text of its URI.
 * Listeners, the loaded image and the catalog the item belongs to are transient. A subclass needs a
 * constructor annotated <code>@RecoveryConstructor(parameters = "m_sName")</code> taking the name,
 * and its other fields must be storable, or transient.
 * <p>
 * <b>Changing.</b> Setters fire a {@link PropertyChangeEvent} with the item as source. A change to
 * an item that its catalog holds is stored at once; a change to the copy being edited through a
 * data basket is stored when the basket is committed (see
 * {@link CatalogImpl#get(String, org.torbelor.core.data.interfaces.DataBasket, boolean)}).
 */
public abstract class CatalogItemImpl implements CatalogItem {

	private static final Logger logger = Logger.getLogger(CatalogItemImpl.class.getName());

	@PersistenceProperty(isUnique = true)
	private String m_sName;

	private Value m_vValue;

	/**
	 * The URI of the image as text: a {@link URI} field could not be stored.
	 */
	private String m_sImage;

	private transient Image m_iImage;

	private transient boolean m_fImageRead;

	private transient PropertyChangeSupport m_pcsListeners;

	/**
	 * The catalog that holds this item, if any; told about changes so it can store them.
	 */
	private transient CatalogImpl<?> m_cCatalog;

	/**
	 * Creates an item without value and image.
	 * 
	 * @param name the name, which is the item's key in its catalog
	 * @throws NullPointerException if the name is null
	 */
	public CatalogItemImpl(String name) {
		this(name, null, null);
	}

	/**
	 * @param name the name, which is the item's key in its catalog
	 * @param value the value, e.g. the price, or null
	 * @param image where the image is read from, or null
	 * @throws NullPointerException if the name is null
	 */
	public CatalogItemImpl(String name, Value value, URI image) {
		// The name is the unique stored field and the catalog key, so a null name is rejected here
		// rather than failing later in the catalog or the store.
		m_sName = Objects.requireNonNull(name, "name");
		m_vValue = value;
		// A null URI stays null, and getImage() then returns null without trying a read.
		m_sImage = image == null ? null : image.toString();
	}

	@Override
	public String getName() {
		return m_sName;
	}

	@Override
	public Value getValue() {
		return m_vValue;
	}

	/**
	 * Changes the value, firing the property change "value".
	 * 
	 * @param value the new value, or null
	 */
	public void setValue(Value value) {
		Value old = m_vValue;
		m_vValue = value;
		// firePropertyChange skips equal non-null values, so setting the same value again neither
		// notifies listeners nor has the catalog store it. Setting null over null still fires.
		firePropertyChange("value", old, value);
	}

	/**
	 * Reads the image from its URI the first time it is asked for; it is fully loaded then. An image
	 * that cannot be read is logged and gives null.
	 */
	@Override
	public synchronized Image getImage() {
		if (!m_fImageRead) {
			// The flag is set before the read, so a failed read is not retried: the failure is
			// logged once and the null result is kept.
			m_fImageRead = true;
			if (m_sImage != null) {
				try {
					// ImageIO.read returns null when no registered reader takes the format.
					// URI.create and toURL throw IllegalArgumentException for malformed or
					// relative text, which the catch below logs like an I/O failure.
					m_iImage = ImageIO.read(URI.create(m_sImage).toURL());
					if (m_iImage == null) logger.warning("No image reader for " + m_sImage);
				} catch (IOException | IllegalArgumentException e) {
					logger.warning("Cannot read the image of " + m_sName + " from " + m_sImage + ": " + e);
				}
			}
		}
		return m_iImage;
	}

	@Override
	public synchronized void addPropertyChangeListener(PropertyChangeListener l) {
		// The support object is transient and created lazily, so an item read back from the store
		// has none until its first listener.
		if (m_pcsListeners == null) m_pcsListeners = new PropertyChangeSupport(this);
		m_pcsListeners.addPropertyChangeListener(l);
	}

	@Override
	public synchronized void removePropertyChangeListener(PropertyChangeListener l) {
		if (m_pcsListeners != null) m_pcsListeners.removePropertyChangeListener(l);
	}

	/**
	 * Tells the listeners about a changed property and has the catalog that holds this item store
	 * it. Nothing happens if the old and new value are equal and not null.
	 * 
	 * @param property the name of the property
	 * @param oldValue the value before
	 * @param newValue the value now
	 */
	protected void firePropertyChange(String property, Object oldValue, Object newValue) {
		if (oldValue != null && oldValue.equals(newValue)) return;
		PropertyChangeSupport pcs;
		CatalogImpl<?> c;
		// Both references are copied under the item's lock, and the catalog and listeners are
		// called after it is released. The item's lock is therefore never held while the catalog
		// takes DataLock.LOCK.
		synchronized (this) {
			pcs = m_pcsListeners;
			c = m_cCatalog;
		}
		// The catalog stores the change before any listener hears of it.
		if (c != null) c.itemChanged(this);
		if (pcs != null) pcs.firePropertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
	}

	/**
	 * Returns a new item of the same class and name with the same properties, which is edited in
	 * place of this one through a data basket and replaces it in the catalog when the basket is
	 * committed. Mutable properties must not be shared with this item.
	 * 
	 * @return the copy; not null, not this item, and with the same name
	 */
	protected abstract CatalogItemImpl getShallowClone();

	/**
	 * @return the catalog that holds this item, or null
	 */
	synchronized CatalogImpl<?> getCatalog() {
		return m_cCatalog;
	}

	/**
	 * Set by the catalog that holds this item, cleared when it leaves.
	 */
	synchronized void setCatalog(CatalogImpl<?> c) {
		// Guarded by the item's lock, like the read in firePropertyChange.
		m_cCatalog = c;
	}

	/**
	 * @return the name
	 */
	@Override
	public String toString() {
		return m_sName;
	}
}
