/*
 * Presents the items of a counting stock as a Swing list, with one entry per catalog item paired
 * with its count in the stock, optionally grouped under category header entries. updateModel
 * rebuilds the whole list from the stock's catalog: it counts each item, drops zero counts unless
 * asked to keep them, applies the filter, sorts with the comparator and then interleaves headers.
 * Once subscribe has registered this model, stock and catalog change events go to checkAdd,
 * checkRemove or checkUpdate. These compare an item's index before and after a rebuild to fire
 * matching list events. Result count listeners receive the number of item entries after each
 * rebuild.
 */
package org.torbelor.desktop.models;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractListModel;

import org.torbelor.core.HelpableListener;
import org.torbelor.core.ListenerHelper;
import org.torbelor.core.NaturalComparator;
import org.torbelor.core.data.Category;
import org.torbelor.core.data.events.CatalogChangeEvent;
import org.torbelor.core.data.events.CatalogChangeListener;
import org.torbelor.core.data.events.StockChangeEvent;
import org.torbelor.core.data.events.StockChangeListener;
import org.torbelor.core.data.events.VetoException;
import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.core.data.interfaces.Categorizable;
import org.torbelor.core.data.interfaces.CountingStock;
import org.torbelor.core.data.interfaces.DataBasket;
import org.torbelor.core.data.interfaces.ListenableCatalog;
import org.torbelor.core.data.interfaces.ListenableStock;
import org.torbelor.core.data.interfaces.StockItem;
import org.torbelor.desktop.renderer.AbstractListViewRenderer;

/**
 * This model displays a stock as a list of catalogItems with a qty
 */
public class CountingStockListModel extends AbstractListModel implements StockChangeListener,
      CatalogChangeListener, PropertyChangeListener, HelpableListener, FilterableModel {
   /**
    * One list entry: a catalog item with the quantity counted for it when the model was rebuilt;
    * updateModel creates fresh entries on each rebuild, so the count is a snapshot.
    */
   public static class CountingStockListItem {
      private CatalogItem catalogItem = null;

      private int count = 0;
      public CountingStockListItem(CatalogItem ci,int count) {
         this.catalogItem = ci;
         this.count = count;
      }
      
      public CatalogItem getCatalogItem() {
        return catalogItem;
      }

      /**
	 * @return Returns the count.
	 */
	public int getCount() {
		return count;
	}

	/**
	 * @param count The count to set.
	 */
	public void setCount(int count) {
		this.count = count;
	}

	


   }

   /**
    * This variable stores a reference to the stock for this model
    */
   protected CountingStock<?, ?> stock;

   /**
    * This variable stores a reference to the DataBasket that will be used to create all entries etc. 
    */
   protected DataBasket db;

   /**
    * This variable stores the underlying comparator to be used. 
    */
   protected Comparator<CatalogItem> cmp = null;
   
   /**
    * This variable stores if items that that currently have no quantity more than zero should be
    * shown as well. 
    */
   protected boolean showZeros = false;

   /**
    * This variable stores a list of all keys associated with this data store
    */
   protected List<Object> keys;
   
   /**
    * Delegates with categorize set to true and no default category, so uncategorized items fall
    * under a category named General.
    */
   public CountingStockListModel(CountingStock<StockItem, CatalogItem> stock, DataBasket db, Comparator<CatalogItem> cmp, boolean showZeros) {
	  this(stock, db, cmp, showZeros, true, null);
  }
   
   public CountingStockListModel(CountingStock<StockItem, CatalogItem> stock, DataBasket db, Comparator<CatalogItem> cmp, boolean showZeros, boolean categorize, Category defaultCategory) {
      this.stock = stock;
      this.db = db;
      // A null comparator is replaced by a NaturalComparator built with the categorize flag.
      if (cmp != null)
         this.cmp = cmp;
      else
         this.cmp = new NaturalComparator<CatalogItem>(categorize);
      this.showZeros = showZeros;
      // getElementAt and getSize cast listenerList to ListenerHelper, so it must be assigned here
      // before either of them can run.
      listenerList = new ListenerHelper(this);
      // categorize and defaultCategory are set before updateModel, which reads both to insert
      // headers.
      this.categorize = categorize;
      this.defaultCategory = defaultCategory == null ? new Category("General") : defaultCategory;
      updateModel();
   }

   /**
    * Positions count header entries too, so the returned object is either an
    * AbstractListViewRenderer.CategoryItem or a CountingStockListItem; out-of-range indexes give
    * null.
    */
   public Object getElementAt(int index) {
      ((ListenerHelper) listenerList).needModelUpdate();
      if (index >= 0 && index < getSize()) {
         return keys.get(index);
      }
      return null;
   }

   public int getSize() {
      ((ListenerHelper) listenerList).needModelUpdate();
      return keys.size();
   }

   public void subscribe() {
      if (stock instanceof ListenableStock) {
         ((ListenableStock) stock)
               .addStockChangeListener(this);
      }
      // The catalog is fetched through the basket on each call; unsubscribe removes the listener
      // from whatever getCatalog returns at that time.
      if (stock.getCatalog(db) instanceof ListenableCatalog) {
         ((ListenableCatalog) stock.getCatalog(db))
               .addCatalogChangeListener(this);
      }

   }

   public void unsubscribe() {
      if (stock instanceof ListenableStock) {
         ((ListenableStock) stock)
               .removeStockChangeListener(this);
      }
      if (stock.getCatalog(db) instanceof ListenableCatalog) {
         ((ListenableCatalog) stock.getCatalog(db))
               .removeCatalogChangeListener(this);
      }
   }

   /**
    * Returns whether the entry at the given index directly follows a category entry that heads
    * it alone
    * 
    * @param index index of the entry
    * @return true if the previous entry is a category counting one entry
    */
   protected boolean isFirstInCategory(int index) {
      if (categorize == false)
         return false;

      // Index 0 has no predecessor, and a -1 from getKeyIndex also ends here, so callers may pass
      // the index of a missing item.
      if (index < 1)
         return false;

      if (keys.get(index - 1) instanceof Category
            && ((AbstractListViewRenderer.CategoryItem) keys.get(index - 1)).count == 1)
         return true;

      return false;
   }

   /**
    * Regenerates the list with keys for all existing data
    */
   public synchronized void updateModel() {
	  
      List<CountingStockListItem> lKeys = new LinkedList<CountingStockListItem>();
      
      // Every key of the catalog is visited, not only those present in the stock.
      for (String key: stock.getCatalog(db).keySet(db) ){
         int count = 0;
         CatalogItem ci = null;
         try {
			 ci = stock.getCatalog(db).get(key, db, false);
		
         } catch (VetoException e) {
		
         }		 
         // An item whose lookup was vetoed is left out.
         if (ci == null)
            continue;
         count = stock.countItems(ci.getName(), db);
         
         // With showZeros false, an item counted 0 is skipped while one counted 2 is added with
         // count 2.
         if (count > 0 || showZeros) {
            lKeys.add(new CountingStockListItem(ci,count));
         }
      }
      
      
   	
	   
      // Filtering runs on item names before sorting, so the comparator only sees entries that
      // survive the filter.
      if (modelFilter != null){
			Iterator<CountingStockListItem> it = lKeys.iterator();
			while (it.hasNext()){
				CountingStockListItem item = it.next();
				
				if (modelFilter.match(item.catalogItem.getName())==false)
					it.remove();
					
			}
		}	   
      
      
      
      // The sort must keep items of one category adjacent for the grouping below to give a single
      // header per category.
      Collections.sort(lKeys, new Comparator<CountingStockListItem>() {
         public int compare(CountingStockListItem csli1, CountingStockListItem csli2) {
            return cmp.compare(csli1.catalogItem,csli2.catalogItem);
         }

      });

      // now do the transfer of categories...
      List<Object> lcKeys = new LinkedList<Object>();
      // A header is emitted whenever the category differs from the previous entry's, so items A
      // and C of category X sorted around B of category Y yield X, A, Y, B, X, C, with a header
      // for X twice.
      Category lastCat = null;
      AbstractListViewRenderer.CategoryItem catItem = null;
      int id = 0;
      for (CountingStockListItem csli : lKeys) {
         if (categorize == true) {
            if (csli.catalogItem instanceof Category) {
               // Categorizing is refused for a catalog item that is itself a Category, and the
               // exception aborts the whole rebuild, leaving keys as it was.
               throw new RuntimeException("cannot categorize catalogitems which are a category itself");
            }
            Category newCat = null;
            if (csli.catalogItem instanceof Categorizable && ((Categorizable)csli.catalogItem).getCategory() != null) {
               newCat = ((Categorizable) csli.catalogItem).getCategory();
            }
            else {
               // Items that are not Categorizable, or whose category is null, fall under the
               // default category.
               newCat = defaultCategory;
            }

            if (newCat.equals(lastCat) == false) {
               catItem = new AbstractListViewRenderer.CategoryItem(null);
               catItem.category = newCat;
               // Headers get consecutive cache ids in list order, starting again at 0 on each
               // rebuild.
               catItem.cacheId = id++;
               lcKeys.add(catItem);

               lastCat = newCat;
            }

            // Counts the entries under the current header; isFirstInCategory compares this count
            // with 1.
            catItem.count++;
         }

         lcKeys.add(csli);
      }

      keys = lcKeys;
      // The reported count excludes headers: three items in two categories give a list size of
      // five but a result count of three.
      fireResultCountChanged(lKeys.size());
   }

   public void addedStockItems(StockChangeEvent e) {
      // Tentative additions count only when made through this model's basket or without a basket;
      // commits are taken from any basket, and rollbacks only from this one.
      if (e.getBasket() == null || e.getBasket() == db)
         checkUpdate(e.getAffectedKey());

   }

   public void commitAddStockItems(StockChangeEvent e) {
      checkUpdate(e.getAffectedKey());
   }

   public void rollbackAddStockItems(StockChangeEvent e) {
      if (e.getBasket() == db)
         checkUpdate(e.getAffectedKey());
   }

   public void canRemoveStockItems(StockChangeEvent e) throws VetoException {
   }

   public void noRemoveStockItems(StockChangeEvent e) {
   }

   public void removedStockItems(StockChangeEvent e) {
      checkUpdate(e.getAffectedKey());
   }

   public void commitRemoveStockItems(StockChangeEvent e) {
   }

   public void rollbackRemoveStockItems(StockChangeEvent e) {
      checkUpdate(e.getAffectedKey());
   }

   public void canEditStockItems(StockChangeEvent e) throws VetoException {
   }

   public void noEditStockItems(StockChangeEvent e) {
   }

   /**
    * Stock edit events leave the list unchanged.
    */
   public void editingStockItems(StockChangeEvent e) {
   }

   public void commitEditStockItems(StockChangeEvent e) {
   }

   public void rollbackEditStockItems(StockChangeEvent e) {
   }

   public void addedCatalogItem(CatalogChangeEvent e) {
      if (e.getBasket() == null || e.getBasket() == db)
         checkAdd(e.getAffectedItem().getName());

   }

   /**
    * A commit from this model's own basket is skipped, since addedCatalogItem already handled the
    * addition made through that basket.
    */
   public void commitedAddCatalogItem(CatalogChangeEvent e) {
      if (e.getBasket() != db)
         checkAdd(e.getAffectedItem().getName());

   }

   public void rolledbackAddCatalogItem(CatalogChangeEvent e) {
      if (e.getBasket() == db) {
         checkRemove(e.getAffectedItem().getName());
      }
   }

   public void canRemoveCatalogItem(CatalogChangeEvent e) throws VetoException {
   }

   public void noRemoveCatalogItem(CatalogChangeEvent e) {
   }

   public void removedCatalogItem(CatalogChangeEvent e) {
      checkRemove(e.getAffectedItem().getName());

   }

   public void commitedRemoveCatalogItem(CatalogChangeEvent e) {
   }

   public void rolledbackRemoveCatalogItem(CatalogChangeEvent e) {
      checkAdd(e.getAffectedItem().getName());

   }

   public void canEditCatalogItem(CatalogChangeEvent e) throws VetoException {
   }

   public void noEditCatalogItem(CatalogChangeEvent e) {
   }

   /**
    * Items edited through another basket leave the list until that edit is committed or rolled
    * back. An edit through this basket is instead followed by property changes, so each change
    * moves the entry via checkUpdate.
    */
   public void editingCatalogItem(CatalogChangeEvent e) {
      if (e.getBasket() != db)
         checkRemove(e.getAffectedItem().getName());
      else
         e.getAffectedItem().addPropertyChangeListener(this);
   }

   public void commitEditCatalogItem(CatalogChangeEvent e) {
      if (e.getBasket() != db)
         checkAdd(e.getAffectedItem().getName());
      else {
         // The property listener attached in editingCatalogItem is detached before the full
         // rebuild, and then the whole range is reported as changed.
         e.getAffectedItem().removePropertyChangeListener(this);
         updateModel();
         fireContentsChanged(this, 0, getSize() - 1);
      }
   }

   public void rollbackEditCatalogItem(CatalogChangeEvent e) {
      if (e.getBasket() != db)
         checkAdd(e.getAffectedItem().getName());
      else {
         e.getAffectedItem().removePropertyChangeListener(this);
         updateModel();
         fireContentsChanged(this, 0, getSize() - 1);
      }
   }

   public void propertyChange(PropertyChangeEvent e) {
      if (e.getSource() instanceof CatalogItem)
         checkUpdate(((CatalogItem) e.getSource()).getName());
   }

   /**
    * Returns the position in the mixed list, headers included, so the result can index keys and
    * list events directly; names are compared with equals.
    */
   private int getKeyIndex(String key) {
      int i = 0;
      // category entries are mixed into the keys and are skipped here
      for (Object o : keys) {
         if (o instanceof CountingStockListItem) {
            if (((CountingStockListItem) o).getCatalogItem().getName().equals(key))
               return i;
         }

         ++i;
      }
      return -1;
   }

   protected synchronized void checkAdd(String sKey) {
      int nIdx;
      updateModel();
      nIdx = getKeyIndex(sKey);
      if (nIdx > -1) {
         // When the item directly follows a header that heads it alone, the header row is
         // reported as added too.
         if (isFirstInCategory(nIdx)) // means that we inserted a new category
            fireIntervalAdded(this, nIdx - 1, nIdx);
         else
            fireIntervalAdded(this, nIdx, nIdx);
      }
   }

   protected synchronized void checkRemove(String sKey) {
      // The old index and header state are read before the rebuild, because afterwards the removed
      // item no longer appears in keys.
      int nIdx = getKeyIndex(sKey);
      boolean wasFirst = isFirstInCategory(nIdx);
      updateModel();
      if (nIdx > -1) {
         if (wasFirst)
            fireIntervalRemoved(this, nIdx - 1, nIdx);
         else
            fireIntervalRemoved(this, nIdx, nIdx);
      }
   }

   protected synchronized void checkUpdate(String sKey) {
      int nIdx1, nIdx2, nTemp;
      nIdx1 = getKeyIndex(sKey);
      // An entry alone under its header takes the header along when it leaves.
      boolean wasFirst = isFirstInCategory(nIdx1);
      updateModel();
      nIdx2 = getKeyIndex(sKey);

      if (nIdx1 == -1) {
         if (nIdx2 > -1) {
            fireIntervalAdded(this, isFirstInCategory(nIdx2) ? nIdx2 - 1 : nIdx2, nIdx2);
         }
      }
      else {
         if (nIdx2 > -1 && wasFirst == isFirstInCategory(nIdx2)) {
            // Every entry between the old and new position shifts, so the whole range is reported
            // as changed, with the header of an entry alone under it.
            if (nIdx1 > nIdx2) {
               // For an entry moving from index 5 to 2, the bounds are swapped so the event covers
               // 2 to 5 in ascending order.
               nTemp = nIdx2;
               nIdx2 = nIdx1;
               nIdx1 = nTemp;
            }
            this.fireContentsChanged(this, wasFirst ? nIdx1 - 1 : nIdx1, nIdx2);
         }
         else {
            // An entry that leaves, or gains or loses a header of its own, is reported as removed
            // from its old place and, if still there, added at its new one.
            this.fireIntervalRemoved(this, wasFirst ? nIdx1 - 1 : nIdx1, nIdx1);
            if (nIdx2 > -1)
               this.fireIntervalAdded(this, isFirstInCategory(nIdx2) ? nIdx2 - 1 : nIdx2, nIdx2);
         }
      }
   }

   /* (non-Javadoc)
    * @see org.torbelor.core.HelpableListener#DatasourceChanged(boolean)
    */
   public void DatasourceChanged(boolean pumpUp) {
      // pumpUp is not used. Every old row is reported removed using the size before the rebuild,
      // then every new row is reported added.
      if (keys.size() > 0)
         fireIntervalRemoved(this, 0, keys.size() - 1);

      updateModel();

      if (getSize() > 0) {
         fireIntervalAdded(this, 0, getSize() - 1);
      }

   }

   
   
   // FilterableModel
   protected List<ResultCountListener> resultCountListeners = new ArrayList<ResultCountListener>();
   protected ModelFilter modelFilter = null;
   protected boolean categorize = false;
   
   protected Category defaultCategory = null;
   
   /**
    * Called from updateModel with the number of item entries, not the number of list rows.
    */
   private void fireResultCountChanged(int count){
   	Iterator<ResultCountListener> it = resultCountListeners.iterator();
   	while (it.hasNext()){
   		it.next().ResultCountChanged(count);
   	}
   }
   
   /**
    * A listener that is already registered is not added twice, and false is returned.
    */
   public boolean addResultCountListener(ResultCountListener rcs) {
		if (resultCountListeners.contains(rcs)){
			return false;
		}
		resultCountListeners.add(rcs);
		return true;
	}

	/**
	 * Same removal-then-insertion pattern as DatasourceChanged, so a list view drops all rows and
	 * reads them again after the filter changes.
	 */
	public void filterPropertyChanged() {
		if (keys.size() > 0)
	          fireIntervalRemoved(this, 0, keys.size() - 1);

	      updateModel();

	      if (keys.size() > 0) {
	          fireIntervalAdded(this, 0, keys.size() - 1);
	      }
	}
	
	public void removeResultCountListener(ResultCountListener rcs) {
		resultCountListeners.remove(rcs);
	}
	
	/**
	 * Replacing the filter immediately rebuilds and refreshes the list; null turns filtering off,
	 * since updateModel only filters when a filter is set.
	 */
	@Override
	public void setModelFilter(ModelFilter modelFilter) {
		this.modelFilter = modelFilter;
		filterPropertyChanged();
	}
}
