package org.torbelor.desktop.models;

/**
 * Chooses the entries a {@link FilterableModel} shows, by the entry's key or name.
 * <p>
 * Example, a search field's text:
 * <pre>
 * model.setModelFilter(s -&gt; s.toLowerCase().contains(field.getText().toLowerCase()));
 * </pre>
 */
public interface ModelFilter {

	/**
	 * @param s The key or name of an entry.
	 * @return Whether the entry is shown.
	 */
	public boolean match(String s);
}
