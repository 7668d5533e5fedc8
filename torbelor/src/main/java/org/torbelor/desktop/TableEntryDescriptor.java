package org.torbelor.desktop;

/**
 * Describes the columns of a table whose rows are records: how many there are, their names and
 * classes, and the value a record shows in each. A table model hands each row's record to
 * {@link #getValueAt(Object, int)}.
 */
public interface TableEntryDescriptor {

	/**
	 * @return The number of columns.
	 */
	public int getColumnCount();

	/**
	 * @param nIdx The column, from 0.
	 * @return The column's heading.
	 */
	public String getColumnName(int nIdx);

	/**
	 * @param nIdx The column, from 0.
	 * @return The class of the column's values, which a JTable uses to choose their renderer.
	 */
	public Class<?> getColumnClass(int nIdx);

	/**
	 * @param oRecord The row's record, as the table model gives it.
	 * @param nIdx The column, from 0.
	 * @return The value the record shows in the column.
	 */
	public Object getValueAt(Object oRecord, int nIdx);
}
