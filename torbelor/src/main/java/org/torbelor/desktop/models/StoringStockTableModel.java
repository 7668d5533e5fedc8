package org.torbelor.desktop.models;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.torbelor.core.HelpableListener;
import org.torbelor.core.ListenerHelper;
import org.torbelor.core.NaturalComparator;
import org.torbelor.core.data.events.StockChangeEvent;
import org.torbelor.core.data.events.StockChangeListener;
import org.torbelor.core.data.events.VetoException;
import org.torbelor.core.data.interfaces.DataBasket;
import org.torbelor.core.data.interfaces.ListenableStock;
import org.torbelor.core.data.interfaces.StockItem;
import org.torbelor.core.data.interfaces.StoringStock;
import org.torbelor.desktop.TableEntryDescriptor;

/**
 * StoringStockTableModel represents a storing stock as table model, one row per item the basket
 * sees: the records are the {@link StockItem}s themselves, and a {@link TableEntryDescriptor} makes
 * the columns of them. Rows are sorted by their items; items that compare equal (e.g. of one name)
 * keep the order of the stock.
 * <p>
 * While the model has listeners it follows the stock: each change the basket may see is reported as
 * all rows changed.
 */
public class StoringStockTableModel extends AbstractTableModel implements HelpableListener, StockChangeListener {

	private static final long serialVersionUID = 1L;

	/**
	 * The stock shown.
	 */
	protected StoringStock<?, ?> m_ssModel;

	/**
	 * The basket the stock is seen through, or null.
	 */
	protected DataBasket m_dbBasket;

	/**
	 * Orders the rows by their items.
	 */
	protected Comparator<StockItem> m_cmpComparator = new NaturalComparator<StockItem>();

	/**
	 * The rows.
	 */
	protected List<StockItem> m_lRecords;

	/**
	 * Creates the model.
	 * 
	 * @param ss the stock
	 * @param db the basket the stock is seen through, or null
	 * @param cmp the order of the items, or null for their natural order
	 * @param ted the descriptor of the columns, which gets the {@link StockItem}s
	 */
	public StoringStockTableModel(StoringStock<?, ?> ss, DataBasket db, Comparator<StockItem> cmp, TableEntryDescriptor ted) {
		super(ted);
		m_ssModel = ss;
		m_dbBasket = db;
		if (cmp != null)
			m_cmpComparator = cmp;
		// getRecord and getRowCount cast listenerList to ListenerHelper, so it must stay one.
		listenerList = new ListenerHelper(this);
		// Runs after the comparator is set, and fills m_lRecords, which the getters need non-null.
		updateModel();
	}

	/**
	 * @return the stock the model shows
	 */
	public StoringStock<?, ?> getStock() {
		return m_ssModel;
	}

	/**
	 * @return the basket the stock is seen through, or null
	 */
	public DataBasket getDataBasket() {
		return m_dbBasket;
	}

	/**
	 * Shows another stock; the argument must be a {@link StoringStock}.
	 */
	@Override
	public void setData(Object n_oData) {
		StoringStock<?, ?> ss = (StoringStock<?, ?>) n_oData;
		// A followed model follows the new stock instead of the old one.
		unsubscribe();
		m_ssModel = ss;
		// Only a model that has table listeners follows its stock.
		if (getTableModelListeners().length > 0)
			subscribe();
		updateModel();
		fireTableDataChanged();
	}

	@Override
	public Object getRecord(int row) {
		((ListenerHelper) listenerList).needModelUpdate();
		// A row out of range gives null rather than an exception.
		return (row > -1 && row < m_lRecords.size()) ? m_lRecords.get(row) : null;
	}

	public int getRowCount() {
		((ListenerHelper) listenerList).needModelUpdate();
		return m_lRecords.size();
	}

	public void subscribe() {
		if (m_ssModel instanceof ListenableStock)
			((ListenableStock) m_ssModel).addStockChangeListener(this);
	}

	public void unsubscribe() {
		if (m_ssModel instanceof ListenableStock)
			((ListenableStock) m_ssModel).removeStockChangeListener(this);
	}

	/**
	 * Regenerates the rows: the items of the stock as the basket sees them.
	 */
	public synchronized void updateModel() {
		List<StockItem> lRecords = new ArrayList<StockItem>();
		for (Iterator<? extends StockItem> it = m_ssModel.iterator(m_dbBasket, false); it.hasNext();)
			lRecords.add(it.next());
		// List.sort is stable, which keeps equal items in the stock's order, as the class
		// promises.
		lRecords.sort(m_cmpComparator);
		// Replaced in a single assignment, so readers see either the old rows or all of the new
		// ones.
		m_lRecords = lRecords;
	}

	/**
	 * Reports all rows as replaced.
	 */
	public void DatasourceChanged(boolean pumpUp) {
		changed();
	}

	private void changed() {
		// Rebuilt before the event so that listeners read the new rows.
		updateModel();
		fireTableDataChanged();
	}

	// StockChangeListener: each step that may change the items the basket sees

	public void addedStockItems(StockChangeEvent e) {
		changed();
	}

	public void commitAddStockItems(StockChangeEvent e) {
		changed();
	}

	public void rollbackAddStockItems(StockChangeEvent e) {
		changed();
	}

	public void canRemoveStockItems(StockChangeEvent e) throws VetoException {
	}

	public void noRemoveStockItems(StockChangeEvent e) {
	}

	public void removedStockItems(StockChangeEvent e) {
		changed();
	}

	public void commitRemoveStockItems(StockChangeEvent e) {
	}

	public void rollbackRemoveStockItems(StockChangeEvent e) {
		changed();
	}

	public void canEditStockItems(StockChangeEvent e) throws VetoException {
	}

	public void noEditStockItems(StockChangeEvent e) {
	}

	/**
	 * The rows are the items themselves, so an edit may change what the columns show; that is why
	 * every edit step rebuilds.
	 */
	public void editingStockItems(StockChangeEvent e) {
		changed();
	}

	public void commitEditStockItems(StockChangeEvent e) {
		changed();
	}

	public void rollbackEditStockItems(StockChangeEvent e) {
		changed();
	}
}
