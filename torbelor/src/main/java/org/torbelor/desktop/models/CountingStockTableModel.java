package org.torbelor.desktop.models;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.torbelor.core.HelpableListener;
import org.torbelor.core.ListenerHelper;
import org.torbelor.core.NaturalComparator;
import org.torbelor.core.data.events.CatalogChangeEvent;
import org.torbelor.core.data.events.CatalogChangeListener;
import org.torbelor.core.data.events.StockChangeEvent;
import org.torbelor.core.data.events.StockChangeListener;
import org.torbelor.core.data.events.VetoException;
import org.torbelor.core.data.interfaces.Catalog;
import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.core.data.interfaces.CountingStock;
import org.torbelor.core.data.interfaces.DataBasket;
import org.torbelor.core.data.interfaces.ListenableCatalog;
import org.torbelor.core.data.interfaces.ListenableStock;
import org.torbelor.desktop.TableEntryDescriptor;

/**
 * CountingStockTableModel represents a counting stock as table model, one row per catalog item
 * with the number of its items the basket sees: the records are {@link Record}s, and a
 * {@link TableEntryDescriptor} makes the columns of them. Items the stock holds none of are left
 * out unless zeros are shown. Rows are sorted by their catalog items.
 * <p>
 * While the model has listeners it follows the stock and its catalog: each change of a key is
 * reported as the row inserted, deleted or updated (the rows between its old and new place, if it
 * moved).
 */
public class CountingStockTableModel extends AbstractTableModel implements HelpableListener,
		StockChangeListener, CatalogChangeListener, PropertyChangeListener {

	private static final long serialVersionUID = 1L;

	/**
	 * A row: a catalog item and the number of its items in the stock.
	 */
	public static class Record {

		private final CatalogItem m_ciDescriptor;

		private final int m_nCount;

		/**
		 * @param ci the catalog item
		 * @param count the number of its items
		 */
		public Record(CatalogItem ci, int count) {
			m_ciDescriptor = ci;
			m_nCount = count;
		}

		/**
		 * @return the catalog item
		 */
		public CatalogItem getDescriptor() {
			return m_ciDescriptor;
		}

		/**
		 * @return the number of its items, as counted when the model was last rebuilt
		 */
		public int getCount() {
			return m_nCount;
		}
	}

	/**
	 * The stock shown.
	 */
	protected CountingStock<?, ?> m_csModel;

	/**
	 * The basket the stock is seen through, or null.
	 */
	protected DataBasket m_dbBasket;

	/**
	 * Orders the rows by their catalog items.
	 */
	protected Comparator<CatalogItem> m_cmpComparator = new NaturalComparator<CatalogItem>();

	/**
	 * Whether items the stock holds none of are shown, with count 0.
	 */
	protected boolean m_fShowZeros;

	/**
	 * The rows.
	 */
	protected List<Record> m_lRecords;

	/**
	 * Creates the model.
	 * 
	 * @param cs the stock
	 * @param db the basket the stock is seen through, or null
	 * @param cmp the order of the catalog items, or null for their natural order
	 * @param fShowZeros whether items the stock holds none of are shown
	 * @param ted the descriptor of the columns, which gets {@link Record}s
	 */
	public CountingStockTableModel(CountingStock<?, ?> cs, DataBasket db, Comparator<CatalogItem> cmp,
			boolean fShowZeros, TableEntryDescriptor ted) {
		super(ted);
		m_csModel = cs;
		m_dbBasket = db;
		if (cmp != null)
			m_cmpComparator = cmp;
		m_fShowZeros = fShowZeros;
		// getRecord and getRowCount cast listenerList to ListenerHelper, so this must stay a
		// ListenerHelper.
		listenerList = new ListenerHelper(this);
		// Runs after the comparator and the zero flag are set, since it reads both. It also fills
		// m_lRecords, which getRowCount and getRecord need non-null.
		updateModel();
	}

	/**
	 * @return the stock the model shows
	 */
	public CountingStock<?, ?> getStock() {
		return m_csModel;
	}

	/**
	 * @return the basket the stock is seen through, or null
	 */
	public DataBasket getDataBasket() {
		return m_dbBasket;
	}

	/**
	 * Shows another stock; the argument must be a {@link CountingStock}.
	 */
	@Override
	public void setData(Object n_oData) {
		CountingStock<?, ?> cs = (CountingStock<?, ?>) n_oData;
		// A followed model follows the new stock instead of the old one.
		unsubscribe();
		m_csModel = cs;
		// Only a model that has table listeners follows its stock; a model without them stays
		// unsubscribed.
		if (getTableModelListeners().length > 0)
			subscribe();
		// The rows are rebuilt before the event so that listeners read the new stock's rows.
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
		if (m_csModel instanceof ListenableStock)
			((ListenableStock) m_csModel).addStockChangeListener(this);
		// unsubscribe looks the catalog up through the same basket, so the two calls pair up while
		// the basket stays the same.
		if (m_csModel.getCatalog(m_dbBasket) instanceof ListenableCatalog)
			((ListenableCatalog<?>) m_csModel.getCatalog(m_dbBasket)).addCatalogChangeListener(this);
	}

	public void unsubscribe() {
		if (m_csModel instanceof ListenableStock)
			((ListenableStock) m_csModel).removeStockChangeListener(this);
		if (m_csModel.getCatalog(m_dbBasket) instanceof ListenableCatalog)
			((ListenableCatalog<?>) m_csModel.getCatalog(m_dbBasket)).removeCatalogChangeListener(this);
	}

	/**
	 * Regenerates the rows: each item of the catalog with its count, as the basket sees them.
	 */
	public synchronized void updateModel() {
		Catalog<?> c = m_csModel.getCatalog(m_dbBasket);
		List<Record> lRecords = new ArrayList<Record>();
		for (String key : c.keySet(m_dbBasket)) {
			CatalogItem ci;
			try {
				// A vetoed read leaves the item out, just as a missing item is left out.
				ci = c.get(key, m_dbBasket, false);
			} catch (VetoException e) {
				ci = null;
			}
			if (ci == null)
				continue;
			int count = m_csModel.countItems(key, m_dbBasket);
			// With zeros hidden, an item whose count drops to 0 loses its row, and checkUpdate
			// reports that row deleted.
			if (count > 0 || m_fShowZeros)
				lRecords.add(new Record(ci, count));
		}
		// Collections.sort is stable, so items the comparator finds equal keep the catalog's key
		// order.
		Collections.sort(lRecords, (r1, r2) -> m_cmpComparator.compare(r1.getDescriptor(), r2.getDescriptor()));
		// The finished list replaces the old one in a single assignment, so readers see either the
		// old rows or all of the new ones.
		m_lRecords = lRecords;
	}

	/**
	 * Rows are matched to keys by their item's name. Returns -1 when the key has no row.
	 */
	private int indexOf(String key) {
		for (int i = 0; i < m_lRecords.size(); i++) {
			if (m_lRecords.get(i).getDescriptor().getName().equals(key))
				return i;
		}
		return -1;
	}

	/**
	 * Rebuilds the rows and reports what became of the row of a key: inserted, deleted, or, if it
	 * moved or its count or item changed, the rows between its old and its new place updated.
	 * 
	 * @param key the key
	 * @param changed whether the item itself changed, so its row is reported even in place
	 */
	protected synchronized void checkUpdate(String key, boolean changed) {
		// The old place and record are taken before the rebuild replaces m_lRecords.
		int nIdx1 = indexOf(key);
		Record old = (nIdx1 > -1) ? m_lRecords.get(nIdx1) : null;
		updateModel();
		int nIdx2 = indexOf(key);
		// Only the row of this key is reported, so the rest of the rows must be as before the
		// rebuild.
		if (nIdx1 == -1) {
			if (nIdx2 > -1)
				fireTableRowsInserted(nIdx2, nIdx2);
		} else if (nIdx2 == -1) {
			fireTableRowsDeleted(nIdx1, nIdx1);
		} else if (changed || nIdx1 != nIdx2 || old.getCount() != m_lRecords.get(nIdx2).getCount()
				|| old.getDescriptor() != m_lRecords.get(nIdx2).getDescriptor()) {
			// A row moving from 2 to 5 shifts rows 3 to 5 up by one, so rows 2 to 5 are all
			// reported.
			fireTableRowsUpdated(Math.min(nIdx1, nIdx2), Math.max(nIdx1, nIdx2));
		}
	}

	/**
	 * Reports all rows as replaced.
	 */
	public void DatasourceChanged(boolean pumpUp) {
		updateModel();
		fireTableDataChanged();
	}

	// StockChangeListener: each step that may change a count the basket sees

	public void addedStockItems(StockChangeEvent e) {
		checkUpdate(e.getAffectedKey(), false);
	}

	public void commitAddStockItems(StockChangeEvent e) {
		checkUpdate(e.getAffectedKey(), false);
	}

	public void rollbackAddStockItems(StockChangeEvent e) {
		checkUpdate(e.getAffectedKey(), false);
	}

	public void canRemoveStockItems(StockChangeEvent e) throws VetoException {
	}

	public void noRemoveStockItems(StockChangeEvent e) {
	}

	public void removedStockItems(StockChangeEvent e) {
		checkUpdate(e.getAffectedKey(), false);
	}

	public void commitRemoveStockItems(StockChangeEvent e) {
	}

	public void rollbackRemoveStockItems(StockChangeEvent e) {
		checkUpdate(e.getAffectedKey(), false);
	}

	public void canEditStockItems(StockChangeEvent e) throws VetoException {
	}

	public void noEditStockItems(StockChangeEvent e) {
	}

	public void editingStockItems(StockChangeEvent e) {
	}

	public void commitEditStockItems(StockChangeEvent e) {
	}

	public void rollbackEditStockItems(StockChangeEvent e) {
	}

	// CatalogChangeListener: each step that may show or hide an item or change its place

	public void addedCatalogItem(CatalogChangeEvent e) {
		// Catalog events name the row by the item's name, which is the same key indexOf matches.
		checkUpdate(e.getAffectedItem().getName(), false);
	}

	public void commitedAddCatalogItem(CatalogChangeEvent e) {
		checkUpdate(e.getAffectedItem().getName(), false);
	}

	public void rolledbackAddCatalogItem(CatalogChangeEvent e) {
		checkUpdate(e.getAffectedItem().getName(), false);
	}

	public void canRemoveCatalogItem(CatalogChangeEvent e) throws VetoException {
	}

	public void noRemoveCatalogItem(CatalogChangeEvent e) {
	}

	public void removedCatalogItem(CatalogChangeEvent e) {
		checkUpdate(e.getAffectedItem().getName(), false);
	}

	public void commitedRemoveCatalogItem(CatalogChangeEvent e) {
	}

	public void rolledbackRemoveCatalogItem(CatalogChangeEvent e) {
		checkUpdate(e.getAffectedItem().getName(), false);
	}

	public void canEditCatalogItem(CatalogChangeEvent e) throws VetoException {
	}

	public void noEditCatalogItem(CatalogChangeEvent e) {
	}

	public void editingCatalogItem(CatalogChangeEvent e) {
		// This basket's copy is followed through its property changes until the edit ends.
		if (e.getBasket() == m_dbBasket)
			e.getAffectedItem().addPropertyChangeListener(this);
		checkUpdate(e.getAffectedItem().getName(), false);
	}

	public void commitEditCatalogItem(CatalogChangeEvent e) {
		// Ends the following that editingCatalogItem started.
		e.getAffectedItem().removePropertyChangeListener(this);
		checkUpdate(e.getAffectedItem().getName(), false);
	}

	public void rollbackEditCatalogItem(CatalogChangeEvent e) {
		e.getAffectedItem().removePropertyChangeListener(this);
		checkUpdate(e.getAffectedItem().getName(), false);
	}

	public void propertyChange(PropertyChangeEvent e) {
		// changed is true because a property of the item may change what a column shows while the
		// count, the place and the item object all stay the same.
		if (e.getSource() instanceof CatalogItem)
			checkUpdate(((CatalogItem) e.getSource()).getName(), true);
	}
}
