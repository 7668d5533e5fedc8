package org.torbelor.desktop.models;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.torbelor.core.HelpableListener;
import org.torbelor.core.ListenerHelper;
import org.torbelor.core.NaturalComparator;
import org.torbelor.core.data.events.CatalogChangeEvent;
import org.torbelor.core.data.events.CatalogChangeListener;
import org.torbelor.core.data.events.VetoException;
import org.torbelor.core.data.interfaces.Catalog;
import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.core.data.interfaces.DataBasket;
import org.torbelor.core.data.interfaces.ListenableCatalog;
import org.torbelor.desktop.TableEntryDescriptor;

/**
 * CatalogTableModel represents a Catalog as table model. It can be
 * used to display catalog data in a JTable.
 * 
 */
public class CatalogTableModel extends AbstractTableModel implements
        HelpableListener, CatalogChangeListener, PropertyChangeListener,
        FilterableModel {
	/**
	 * This variable stores a reference to the attached DataBasket
	 */
	protected DataBasket m_dbBasket;


	
	/**
	 * The argument is cast to a raw Catalog, so anything else fails here with a ClassCastException
	 * before the model changes. Keys are rebuilt before listeners are told, so they read the new
	 * catalog.
	 */
	@Override
	public void setData(Object n_cModel) {
		
		this.m_cModel = (Catalog) n_cModel;
		updateModel();
		fireTableDataChanged();
	}
	protected Comparator<CatalogItem> m_cmpComparator = new NaturalComparator<CatalogItem>();
	
	public Comparator<CatalogItem> getComparator() {
		return m_cmpComparator;
	}
	/**
	 * This variable stores a reference to the Catalog
	 */
	protected Catalog<?> m_cModel;

	/**
	 * This variable stores a list of all keys associated with this data store
	 */
	protected List<String> m_lKeys;
	
	
	
	/**
	 * Create the model for the required catalog and basket
	 * 
	 * @param c
	 *            catalog where data should be taken from
	 * @param db
	 *            dataBasket where database and cache objects are attached to.
	 * @param cmp
	 *            comparator to fill the table sorted, null for natural sorting
	 *            of the items
	 * @param ted
	 *            descriptor of the table entries
	 */
	public CatalogTableModel(Catalog c, DataBasket db,
			Comparator<CatalogItem> cmp, TableEntryDescriptor ted) {
		// The descriptor goes to the superclass, which supplies the table's columns.
		super(ted);
		
		m_dbBasket = db;
		m_cModel = c;
		if (cmp != null)
			m_cmpComparator = cmp;
		
		// Replaces the inherited listener list; getRecord and getRowCount cast listenerList to
		// ListenerHelper, so this assignment must stay.
		listenerList = new ListenerHelper(this);
		// m_lKeys is null until this first rebuild, so getRowCount would fail without it.
		updateModel();
	}


	/**
	 * Returns the record to the given row index
	 * 
	 * @param row
	 *            row index of the wanted record
	 * @return Object of the wanted record, can be null
	 */
	public Object getRecord(int row) {
		((ListenerHelper) listenerList).needModelUpdate();
		Object obj = null;
		
		try {
			// Rows outside 0..getRowCount()-1 give null instead of throwing, and so does a vetoed
			// lookup.
			if (row>-1  && row < getRowCount())
				obj = m_cModel.get(m_lKeys.get(row), m_dbBasket, false);
		} catch (VetoException ex) {
		}
		
		return obj;
	}

	/**
	 * Returns the row count of the catalog data in the model
	 * 
	 * @return int with number of found data rows
	 */
	public int getRowCount() {
		((ListenerHelper) listenerList).needModelUpdate();
		return m_lKeys.size();
	}
	/** 
	 * @see org.torbelor.core.HelpableListener
	 */
	   public void subscribe() {
	     // Only a ListenableCatalog delivers change events; with any other catalog the rows change
	     // only through setData, DatasourceChanged or a filter change.
	     if (m_cModel instanceof ListenableCatalog) {
          ((ListenableCatalog) m_cModel).addCatalogChangeListener(this);
       }
       
	  }

	   /**
	    * @see org.torbelor.core.HelpableListener#unsubscribe()
	    */
	  public void unsubscribe() {
	     if (m_cModel instanceof ListenableCatalog) {
	        ((ListenableCatalog) m_cModel).removeCatalogChangeListener(this);
	     }  
  }
	
	/**
	 * Regenerates the list with keys for all existing data
	 */
	public synchronized void updateModel() {
		List<String> lKeys = new LinkedList<String>(m_cModel.keySet(m_dbBasket));


		// Keys are ordered by comparing their items, not the key strings, and a vetoed lookup
		// makes the pair count as equal.
		Collections.sort(lKeys, new Comparator<String>() {
			@Override
			public int compare(String s1, String s2) {
				int result = 0;
				try {
					result = m_cmpComparator.compare(m_cModel.get(s1,
							m_dbBasket, false), m_cModel.get(s2, m_dbBasket,
							false));
				} catch (VetoException ex) {
					result = 0;
				}
				return result;
			}
		});
		
		// The filter runs after sorting; removing through the iterator keeps the sorted order.
		// Null keys are always kept.
		if (modelFilter != null){
			Iterator<String> it = lKeys.iterator();
			while (it.hasNext()){
				String key = it.next();
				if (key!=null){
					if (!modelFilter.match(key))
						it.remove();
				}
			}
		}
		
		m_lKeys = lKeys;
		for (ResultCountListener rcl : resultCountListeners)
			rcl.ResultCountChanged(lKeys.size());
	}


	
	/**
	 * This event will be thrown if an item will be (temporarily) added to the
	 * Catalog which was previously not existing.
	 * 
	 * @param e
	 *            the event.
	 */
	public void addedCatalogItem(CatalogChangeEvent e) {
		// Only additions in this model's own basket, or ones bound to no basket, are shown before
		// they are committed.
		if (e.getBasket() == m_dbBasket || e.getBasket() == null)
			checkAdd(e.getAffectedItem());
	}

	/**
	 * This event will be thrown, if an item was committed to be added to the catalog.
	 * 
	 * @param e
	 *            necessary information about reasons and items.
	 */
	public void commitedAddCatalogItem(CatalogChangeEvent e) {
		// Additions in this basket were already shown by addedCatalogItem, so only commits from
		// other baskets are added here.
		if (e.getBasket() != m_dbBasket)
			checkAdd(e.getAffectedItem());
	}

	/**
	 * This event will be thrown if a previously added item should be removed
	 * as the action should be aborted.
	 * 
	 * @param e
	 *            necessary information about reason and and item
	 */
	public void rolledbackAddCatalogItem(CatalogChangeEvent e) {
		// Only this basket's rolled-back additions were ever shown, so only those are removed.
		if (e.getBasket() == m_dbBasket) {
			checkRemove(e.getAffectedItem());
		}
	}

	/**
	 * This event will be thrown before an object is removed from the Catalog so
	 * all listeners have the chance to veto the removal by throwing a
	 * VetoException.
	 * 
	 * @param e
	 *            necessary information about reasons and the affected item and
	 *            key
	 */
	public void canRemoveCatalogItem(CatalogChangeEvent e) throws VetoException {
	}

	/**
	 * This event will be thrown, if no listener allowed for an item to be
	 * removed from the catalog
	 * 
	 * @param e
	 *            necessary information about reason and item
	 */
	public void noRemoveCatalogItem(CatalogChangeEvent e) {
	}

	/**
	 * This event will be thrown if an item is / was removed from the Catalog.
	 * 
	 * @param e
	 *            necessary information about reasons and items.
	 */
	public void removedCatalogItem(CatalogChangeEvent e) {
		checkRemove(e.getAffectedItem());
	}

	/**
	 * This event will be thrown, if the removal of an item was committed.
	 * 
	 * @param e
	 *            necessary information about reasons and items.
	 */
	public void commitedRemoveCatalogItem(CatalogChangeEvent e) {
	}

	/**
	 * This event will be thrown, if the removal was aborted.
	 * 
	 * @param e
	 *            necessary information about reasons and items.
	 */
	public void rolledbackRemoveCatalogItem(CatalogChangeEvent e) {
		checkAdd( e.getAffectedItem());
	}

	public void canEditCatalogItem(CatalogChangeEvent e) throws VetoException {
	}

	public void noEditCatalogItem(CatalogChangeEvent e) {
	}

	public void editingCatalogItem(CatalogChangeEvent e) {
		// An item being edited through another basket leaves the view until that edit ends. Edits
		// through this basket are followed live through property changes.
		if (e.getBasket() != m_dbBasket)
			checkRemove(e.getAffectedItem());
		else
			e.getAffectedItem().addPropertyChangeListener(this);
	}

	public void commitEditCatalogItem(CatalogChangeEvent e) {
		// The other basket's edit is over, so the item is shown again.
		if (e.getBasket() != m_dbBasket)
			checkAdd( e.getAffectedItem());
		else {
			e.getAffectedItem().removePropertyChangeListener(this);
			updateModel();
		}
	}

	public void rollbackEditCatalogItem(CatalogChangeEvent e) {
		if (e.getBasket() != m_dbBasket)
			checkAdd(e.getAffectedItem());
		else {
			e.getAffectedItem().removePropertyChangeListener(this);
			updateModel();
			fireTableDataChanged();
		}
	}

	public void propertyChange(PropertyChangeEvent e) {
		if (e.getSource() instanceof CatalogItem)
			checkUpdate(( CatalogItem) e.getSource());
	}

	
	/**
	 * The row index is looked up after the rebuild, since the new item has no row before it.
	 */
	protected synchronized void checkAdd(CatalogItem ci) {
		int nIdx;
		updateModel();
		nIdx = m_lKeys.indexOf(ci.getName());
		if (nIdx > -1) {
			fireTableRowsInserted(nIdx, nIdx);
		}
	}

	protected synchronized void checkRemove(CatalogItem ci) {
		int nIdx;
		// The index must be read before the rebuild, because the removed key is gone afterwards.
		nIdx = m_lKeys.indexOf(ci.getName());
		updateModel();
		if (nIdx > -1) {
			fireTableRowsDeleted(nIdx, nIdx);
		}
	}

	protected synchronized void checkUpdate(CatalogItem ci) {
		int nIdx1, nIdx2, nTemp;
		nIdx1 = m_lKeys.indexOf(ci.getName());
		updateModel();
		nIdx2 = m_lKeys.indexOf(ci.getName());

		// A property change can move a row, make it pass or fail the filter, or both.
		if (nIdx1 == -1) {
			if (nIdx2 > -1) {
				fireTableRowsInserted(nIdx2, nIdx2);
			}
		} else if (nIdx2 == -1) {
			fireTableRowsDeleted(nIdx1, nIdx1);
		} else {
			// Every row between the old and new position shifts, so the whole range is reported.
			// For example, a move from row 5 to row 2 reports rows 2..5 as updated.
			if (nIdx1 > nIdx2) {
				nTemp = nIdx2;
				nIdx2 = nIdx1;
				nIdx1 = nTemp;
			}
			fireTableRowsUpdated(nIdx1, nIdx2);
		}
	}

	/**
	 * 
	 * This method must be called by subscription class if the data sources was changed from outside,
	 * this will use the model update notification mechanism.
	 * @param pumpUp not used by this model
	 */
	public void DatasourceChanged(boolean pumpUp) {
		int oSize = m_lKeys.size();
		updateModel();
		// With an unchanged size all rows are reported as updated; otherwise old rows are deleted
		// and new ones inserted. For example, 3 rows becoming 5 deletes 0..2, then inserts 0..4.
		if (oSize == m_lKeys.size() && oSize > 0) {
			fireTableRowsUpdated(0, oSize - 1);
		} else {
			if (oSize > 0)
				fireTableRowsDeleted(0, oSize - 1);
			if (m_lKeys.size() > 0) {
				fireTableRowsInserted(0, m_lKeys.size() - 1);
			}
		}

	}
	
	// FilterableModel
	protected List<ResultCountListener> resultCountListeners = new ArrayList<ResultCountListener>();
	protected ModelFilter modelFilter = null;
	
	
	public boolean addResultCountListener(ResultCountListener rcs) {
		// A listener already registered is not added twice, and false is returned.
		if (resultCountListeners.contains(rcs)){
			return false;
		}
		resultCountListeners.add(rcs);
		return true;
	}

	public void filterPropertyChanged() {
		// Old rows are reported deleted while m_lKeys still holds the old size; after the rebuild
		// all new rows are reported inserted.
		if (m_lKeys.size() > 0)
			fireTableRowsDeleted(0, m_lKeys.size() - 1);

		updateModel();
		
		if (m_lKeys.size() > 0) {
			fireTableRowsInserted(0, m_lKeys.size() - 1);
		}
	}
	
	public void removeResultCountListener(ResultCountListener rcs) {
		resultCountListeners.remove(rcs);
	}
	
	@Override
	public void setModelFilter(ModelFilter modelFilter) {
		// Passing null removes filtering, because updateModel skips the filter when modelFilter is
		// null.
		this.modelFilter = modelFilter;
		filterPropertyChanged();
	}
	
}
