package org.torbelor.desktop.models;

import org.torbelor.desktop.TableEntryDescriptor;

/**
 * A table model whose rows are records and whose columns a {@link TableEntryDescriptor}
 * describes: the cell in row r and column c is <code>ted.getValueAt(getRecord(r), c)</code>.
 * A subclass supplies the records and the data they come from.
 */
public abstract class AbstractTableModel extends javax.swing.table.AbstractTableModel {

	private static final long serialVersionUID = 1L;

	/**
	 * The descriptor of the columns.
	 */
	protected TableEntryDescriptor m_tedEntryDescriptor;

	/**
	 * Creates the model. Subclasses set up their rows after this constructor: it reads no row.
	 * 
	 * @param ted The descriptor of the columns.
	 */
	public AbstractTableModel(TableEntryDescriptor ted) {
		m_tedEntryDescriptor = ted;
	}

	/**
	 * Returns the record shown in a row.
	 * 
	 * @param row The row, from 0.
	 * @return The record, or null outside the rows.
	 */
	public abstract Object getRecord(int row);

	/**
	 * Replaces the data the rows come from and tells the model's listeners.
	 * 
	 * @param n_oData The new data, of the type the subclass shows.
	 */
	public abstract void setData(Object n_oData);

	public int getColumnCount() {
		// Columns come entirely from the descriptor, so a null descriptor makes every column
		// method throw a NullPointerException.
		return m_tedEntryDescriptor.getColumnCount();
	}

	@Override
	public String getColumnName(int nIdx) {
		return m_tedEntryDescriptor.getColumnName(nIdx);
	}

	@Override
	public Class<?> getColumnClass(int nIdx) {
		return m_tedEntryDescriptor.getColumnClass(nIdx);
	}

	public Object getValueAt(int row, int col) {
		// For a row outside the model getRecord returns null, and the descriptor is then asked for
		// a value of null.
		return m_tedEntryDescriptor.getValueAt(getRecord(row), col);
	}
}
