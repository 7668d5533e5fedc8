package org.torbelor.desktop.models;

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
import org.torbelor.core.data.interfaces.Categorizable;
import org.torbelor.core.users.User;
import org.torbelor.core.users.UserManager;
import org.torbelor.core.users.events.UserDataEvent;
import org.torbelor.core.users.events.UserDataListener;
import org.torbelor.desktop.UserFilter;
import org.torbelor.desktop.renderer.AbstractListViewRenderer;

/**
 * This class implements a listmodel that is filled with user objects. Additionally
 * it implements the UserdataListener and updates itself when user data has change in
 * data source.
 */
public class UserListModel extends AbstractListModel implements UserDataListener, HelpableListener, FilterableModel {

	/** The m_l users. */
	protected List<Object> m_lUsers;
	
	/** The result count listeners. */
	protected List<ResultCountListener> resultCountListeners = new ArrayList<ResultCountListener>();
	
	/** The model filter. */
	protected ModelFilter modelFilter = null;
	
	/** The m_cmp comparator. */
	protected Comparator<User> m_cmpComparator = null; 
	
	/** The m_uf filter. */
	protected UserFilter m_ufFilter;
	
	/** The m_um. */
	protected UserManager m_um;
	
	/** The categorize. */
	protected boolean categorize = false;
	
	/** The default category. */
	protected Category defaultCategory = null;
	
	/**
	 * Instantiates a new user list model.
	 */
	public UserListModel() {
		this(UserManager.getInstance());
	}

	/**
	 * Instantiates a new user list model.
	 *
	 * @param uf the uf
	 * @param cmp the cmp
	 */
	public UserListModel(UserFilter uf, Comparator<User> cmp){
		this(UserManager.getInstance(), uf, cmp);
	}
	
	/**
	 * Instantiates a new user list model.
	 *
	 * @param um the um
	 */
	public UserListModel(UserManager um) {
		this(um, null, null);
	}

	/**
	 * Instantiates a new user list model.
	 *
	 * @param um the um
	 * @param uf the uf
	 * @param cmp the cmp
	 */
	public UserListModel(UserManager um, UserFilter uf, Comparator<User> cmp) {
		this(um, uf, cmp, true, null);
	}
	
	/**
	 * Instantiates a new user list model.
	 *
	 * @param um the um
	 * @param uf the uf
	 * @param cmp the cmp
	 * @param categorize the categorize
	 * @param defaultCategory the default category
	 */
	public UserListModel(UserManager um, UserFilter uf, Comparator<User> cmp, boolean categorize, Category defaultCategory){
		// getSize and getElementAt cast listenerList to ListenerHelper, so this assignment must
		// stay a ListenerHelper.
		listenerList = new ListenerHelper(this);
		m_um = um;
		m_ufFilter = uf;
		if(cmp != null) {
			m_cmpComparator = cmp; 
		} else {
			// With no comparator given, the natural order is built with the categorize flag, so
			// the sort matches the category grouping below.
			m_cmpComparator = new NaturalComparator<User>(categorize);
		}
		this.categorize = categorize;
		// Users without a category of their own are grouped under this category.
		this.defaultCategory = (defaultCategory == null)?new Category("General"):defaultCategory;
		
		// Builds m_lUsers now; getSize, getElementAt and the event handlers all assume it is
		// non-null.
		updateModel();
	}

	/**
	 * Gets the size.
	 *
	 * @return the size
	 */
	public int getSize() {
		((ListenerHelper)listenerList).needModelUpdate();
		return m_lUsers.size();
	}

	/**
	 * Gets the element at.
	 *
	 * @param nIndex the n index
	 * @return the element at
	 */
	public Object getElementAt(int nIndex) {
		((ListenerHelper)listenerList).needModelUpdate();
		
		return m_lUsers.get(nIndex);
	}

	/* (non-Javadoc)
	 * @see org.torbelor.core.users.events.UserDataListener#userAdded(org.torbelor.core.users.events.UserDataEvent)
	 */
	public void userAdded(UserDataEvent e) {
		// Rebuild first so the position is looked up in the new list, category headers included.
		updateModel();
		
		// Search Position Of Inserted User
		int nPos = m_lUsers.indexOf(e.getUser());
		
		if(nPos > -1) {
			// With categorize on, the entry just above may be a new category header, so the added
			// interval starts one row earlier to cover it.
			if(isFirstInCategory(nPos)){
				fireIntervalAdded(this, nPos-1, nPos);
			}else{
				fireIntervalAdded(this, nPos, nPos);
			}
		}
	}

	/**
	 * Checks if user is first in category and alone in it.
	 *
	 * @param index the index
	 * @return true, if is first and alone in category
	 */
	protected boolean isFirstInCategory(int index) {
		if(!categorize) {return false;}
		if(index < 1) { 
			return false;
		} else {
			if(m_lUsers.get(index-1) instanceof Category
					&& ((AbstractListViewRenderer.CategoryItem)m_lUsers.get(index-1)).count == 1) {
				return true;
			}else{
				return false;
			}
		}
	}

	/* (non-Javadoc)
	 * @see org.torbelor.core.users.events.UserDataListener#userDeleted(org.torbelor.core.users.events.UserDataEvent)
	 */
	public void userDeleted(UserDataEvent e) {
		// Position and header check use the list from before the rebuild, because the deleted user
		// is no longer in the rebuilt list.
		int nPos = m_lUsers.indexOf(e.getUser());
		boolean wasFirst = isFirstInCategory(nPos);
		updateModel();
		
		if(nPos > -1) {
			if(wasFirst){
				fireIntervalRemoved(this, nPos-1, nPos);
			}else{
				fireIntervalRemoved(this, nPos, nPos);
			}
		}
	}

	
	/* (non-Javadoc)
	 * @see org.torbelor.core.HelpableListener#updateModel()
	 */
	public synchronized void updateModel() {
		// The manager's users are copied, so removing filtered users below leaves the manager's
		// collection untouched.
		List<User> lUsers = new LinkedList<User>(m_um.getUsers());
		Iterator<User> i = lUsers.iterator();
		
		while(i.hasNext()) {
			User user = i.next(); 
			
			if(m_ufFilter != null)  {
				if(!m_ufFilter.match(user)) {
					i.remove();
					// Skips the second filter for a user already removed; calling i.remove twice
					// for one element throws IllegalStateException.
					continue;
				}
			}
			if(modelFilter != null){
				if(!modelFilter.match(user.getName())) {
					i.remove();
				}
			}
		}

		/* Sort Collection */
		Collections.sort(lUsers, m_cmpComparator);
		
		List<Object> lcUsers = new LinkedList<Object>();
		Category lastCat = null;
		AbstractListViewRenderer.CategoryItem catItem = null; 
		int id = 0;
		
		for(User user : lUsers){
			if(categorize){
				Category newCat = null;
				if((user instanceof Categorizable) && (((Categorizable)user).getCategory() != null)){
					newCat = ((Categorizable)user).getCategory();
				}else{
					if(newCat == null){
						newCat = defaultCategory;
					}
				}
				// A header is added each time the category differs from the previous user's. One
				// header per category relies on the sort keeping equal categories together.
				if(!newCat.equals(lastCat)){
					catItem = new AbstractListViewRenderer.CategoryItem(null);
					catItem.category = newCat;
					// Header ids run 0, 1, 2 in list order and restart on every rebuild.
					catItem.cacheId = id++;
					lcUsers.add(catItem);
					lastCat = newCat;
				}
				catItem.count++;
			}
			lcUsers.add(user);
		}
		// The new list replaces the old one in a single assignment, so readers see either the old
		// list or the complete new one.
		m_lUsers = lcUsers;
			
		// Counts users only, not headers. For example, 3 users in 2 categories give a list of 5
		// rows and a count of 3.
		fireResultCountChanged(lUsers.size());
	}

	/* (non-Javadoc)
	 * @see org.torbelor.core.HelpableListener#subscribe()
	 */
	public void subscribe() {
		m_um.addUserDataListener(this);		
	}

	/* (non-Javadoc)
	 * @see org.torbelor.core.HelpableListener#unsubscribe()
	 */
	public void unsubscribe() {
		m_um.removeUserDataListener(this);
	}

	/* (non-Javadoc)
	 * @see org.torbelor.core.users.events.UserDataListener#DatasourceChanged(boolean)
	 */
	public void DatasourceChanged(boolean pumpUp) {
		// Removal uses the old size before the rebuild and addition uses the new size after it, so
		// both events fit the list they describe.
		if(m_lUsers.size() > 0) {
			fireIntervalRemoved(this, 0, m_lUsers.size()-1);
		}
		
		updateModel();
		
		if(m_lUsers.size() > 0) {
			fireIntervalAdded(this, 0, m_lUsers.size()-1);
		}
	}
	
	/**
	 * Fire result count changed.
	 *
	 * @param count the count
	 */
	protected void fireResultCountChanged(int count){
		for(ResultCountListener rcs : resultCountListeners){
			rcs.ResultCountChanged(count);
		}
	}
	
	/* (non-Javadoc)
	 * @see org.torbelor.desktop.models.FilterableModel#addResultCountListener(org.torbelor.desktop.models.FilterableModel.ResultCountListener)
	 */
	public boolean addResultCountListener(ResultCountListener rcs) {
		// A listener is registered at most once; a duplicate returns false.
		if(resultCountListeners.contains(rcs)){
			return false;
		}else{
			resultCountListeners.add(rcs);
			return true;
		}
	}

	/* (non-Javadoc)
	 * @see org.torbelor.desktop.models.FilterableModel#filterPropertyChanged()
	 */
	public void filterPropertyChanged() {
		if(m_lUsers.size() > 0) {
			fireIntervalRemoved(this, 0, m_lUsers.size()-1);
		}
		
		updateModel();
		
		if(m_lUsers.size() > 0) {
			fireIntervalAdded(this, 0, m_lUsers.size()-1);
		}
	}
	
	
	
	/* (non-Javadoc)
	 * @see org.torbelor.desktop.models.FilterableModel#removeResultCountListener(org.torbelor.desktop.models.FilterableModel.ResultCountListener)
	 */
	public void removeResultCountListener(ResultCountListener rcs) {
		resultCountListeners.remove(rcs);
	}

	/**
	 * Sets the model filter.
	 *
	 * @param modelFilter the new model filter
	 */
	public void setModelFilter(ModelFilter modelFilter){
		this.modelFilter = modelFilter;
		filterPropertyChanged();
	}

	/* (non-Javadoc)
	 * @see org.torbelor.core.users.events.UserDataListener#userDataChanged(org.torbelor.core.users.events.UserDataEvent)
	 */
	public void userDataChanged(UserDataEvent e) {
		// The change may move the user, also to another category, or let it pass or fail the
		// filter; a user alone under its header takes the header along.
		int nOld = m_lUsers.indexOf(e.getUser());
		boolean wasFirst = isFirstInCategory(nOld);
		updateModel();
		int index = m_lUsers.indexOf(e.getUser());
		
		if(index > -1 && index < m_lUsers.size() && nOld > -1 && wasFirst == isFirstInCategory(index)) {
			// Every row between the old and the new place shifts.
			fireContentsChanged(this, Math.min(nOld, index) - (wasFirst ? 1 : 0), Math.max(nOld, index));
		} else {
			// The user appears, disappears, or gains or loses a header of its own.
			if(nOld > -1) fireIntervalRemoved(this, wasFirst ? nOld-1 : nOld, nOld);
			if(index > -1) fireIntervalAdded(this, isFirstInCategory(index) ? index-1 : index, index);
		}
	}
}
