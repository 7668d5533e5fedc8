package org.torbelor.desktop.teds;

import org.torbelor.desktop.TableEntryDescriptor;

/**
 * The base of the table entry descriptors: a subclass names its columns and reads the records.
 * Values are shown as their class's renderer shows them, and a column's class is
 * <code>Object</code> unless the subclass says otherwise.
 * <p>
 * Example, a catalog's names and prices:
 * <pre>
 * public class NamePriceTED extends AbstractTableEntryDescriptor {
 * 	public int getColumnCount() { return 2; }
 * 	public String getColumnName(int nIdx) { return (nIdx == 0) ? "Name" : "Price"; }
 * 	public Object getValueAt(Object oRecord, int nIdx) {
 * 		CatalogItem ci = (CatalogItem) oRecord;
 * 		return (nIdx == 0) ? ci.getName() : ci.getValue();
 * 	}
 * }
 * </pre>
 */
public abstract class AbstractTableEntryDescriptor implements TableEntryDescriptor {

	public abstract int getColumnCount();

	public abstract String getColumnName(int nIdx);

	public Class<?> getColumnClass(int nIdx) {
		// Override this to give a column a narrower class. With Object, every column is shown as
		// an Object.
		return Object.class;
	}

	/**
	 * nIdx runs from 0 to getColumnCount() - 1.
	 */
	public abstract Object getValueAt(Object oRecord, int nIdx);
}
