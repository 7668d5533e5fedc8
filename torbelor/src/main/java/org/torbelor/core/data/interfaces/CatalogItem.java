package org.torbelor.core.data.interfaces;

import java.awt.Image;
import java.beans.PropertyChangeListener;

import org.torbelor.core.data.Value;

/**
 * An entry of a {@link Catalog}: a product with a name, a value (its price) and an image. The name
 * is the key of the item in its catalog.
 * <p>
 * A catalog item tells its property change listeners about every change of its properties, with
 * the item itself as the source of the {@link java.beans.PropertyChangeEvent}.
 */
public interface CatalogItem extends SpItem {

	/**
	 * Returns the value of this item, e.g. a {@link org.torbelor.core.data.DoubleValue} holding its
	 * price.
	 * 
	 * @return the value, or null if the item has none
	 */
	public Value getValue();

	/**
	 * Returns the image of this item, fully loaded.
	 * 
	 * @return the image, or null if the item has none or it cannot be read
	 */
	public Image getImage();

	/**
	 * Adds a listener that is told about every change of a property of this item.
	 * 
	 * @param l the listener
	 */
	public void addPropertyChangeListener(PropertyChangeListener l);

	/**
	 * Removes a listener added by {@link #addPropertyChangeListener(PropertyChangeListener)}.
	 * 
	 * @param l the listener
	 */
	public void removePropertyChangeListener(PropertyChangeListener l);
}
