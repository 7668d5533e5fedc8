package org.torbelor.desktop.models;

/**
 * A model whose entries can be filtered and that tells how many entries pass the filter.
 */
public interface FilterableModel {

	/**
	 * Told the number of entries shown each time the model is rebuilt.
	 */
	public interface ResultCountListener {

		/**
		 * @param count The number of entries that passed the filter (category headers not
		 * counted).
		 */
		public void ResultCountChanged(int count);
	}

	/**
	 * @param rcs The listener to add.
	 * @return false if it was added before (it is not added twice).
	 */
	public boolean addResultCountListener(ResultCountListener rcs);

	/**
	 * @param rcs The listener to remove.
	 */
	public void removeResultCountListener(ResultCountListener rcs);

	/**
	 * Rebuilds the model after the filter changed what it lets pass, for example when the text
	 * it searches for was typed, and tells the model's listeners.
	 */
	public void filterPropertyChanged();

	/**
	 * Sets the filter and rebuilds the model.
	 * 
	 * @param modelFilter The filter; null shows every entry.
	 */
	public void setModelFilter(ModelFilter modelFilter);
}
