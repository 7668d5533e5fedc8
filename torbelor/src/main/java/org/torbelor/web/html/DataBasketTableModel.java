package org.torbelor.web.html;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.torbelor.core.data.interfaces.DataBasket;
import org.torbelor.core.data.interfaces.DataBasketCondition;
import org.torbelor.core.data.interfaces.DataBasketEntry;
import org.torbelor.desktop.TableEntryDescriptor;
import org.torbelor.desktop.models.AbstractTableModel;

/**
 * A table model of the open entries of a {@link DataBasket} that match a condition, in the order
 * they were put, e.g. the items a customer has taken out of a stock but not yet bought. Each row's
 * record is a {@link DataBasketEntry}; the rows are read from the basket whenever they are asked
 * for, so they follow the basket.
 * <p>
 * As one view of a double view it lets items be moved into the basket and out of it again (see
 * {@link org.torbelor.web.movestrategies.MoveStrategies}).
 */
public class DataBasketTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private DataBasket m_dbBasket;

	private final DataBasketCondition m_dbcCondition;

	/**
	 * @param db
	 *            the basket whose entries are shown
	 * @param dbc
	 *            the condition the entries shown match, or {@code null} for all
	 * @param ted
	 *            the descriptor of the columns, given the entries
	 */
	public DataBasketTableModel(DataBasket db, DataBasketCondition dbc, TableEntryDescriptor ted) {
		super(ted);
		m_dbBasket = db;
		m_dbcCondition = dbc;
	}

	/**
	 * @return the basket whose entries are shown
	 */
	public DataBasket getDataBasket() {
		return m_dbBasket;
	}

	@Override
	public Object getRecord(int row) {
		// The basket is walked again on every call, so two calls see different rows if the basket
		// changed between them. A row out of range gives null, not an exception.
		List<DataBasketEntry> entries = entries();
		return row > -1 && row < entries.size() ? entries.get(row) : null;
	}

	@Override
	public int getRowCount() {
		return entries().size();
	}

	/**
	 * Shows another basket.
	 * 
	 * @param n_oData
	 *            the {@link DataBasket}
	 */
	@Override
	public void setData(Object n_oData) {
		// A non-basket fails the cast before listeners are told. A null basket makes every later
		// row read throw NullPointerException in entries().
		m_dbBasket = (DataBasket) n_oData;
		fireTableDataChanged();
	}

	private List<DataBasketEntry> entries() {
		List<DataBasketEntry> entries = new ArrayList<DataBasketEntry>();
		for (Iterator<DataBasketEntry> it = m_dbBasket.iterator(m_dbcCondition); it.hasNext();) {
			entries.add(it.next());
		}
		return entries;
	}
}
