package org.torbelor.web.html;

/**
 * One extra column of a {@link View}, added to the columns of its table model.
 * <p>
 * For every row the view hands the row's record to {@link #getCellContent(Object)} and writes the
 * returned HTML into the cell as it is.
 * 
 * @param <T>
 *            the type of the records of the view's table model
 */
public abstract class AbstractExtraColumn<T> {

	/**
	 * View escapes the heading but writes getCellContent's result raw, so an implementation must
	 * escape any record text it puts into the cell. A null result gives an empty cell.
	 */
	private final String heading;

	private final String styleClass;

	/**
	 * @param heading
	 *            the text of the column's header cell
	 * @param styleClass
	 *            the CSS class of the column's cells, or {@code null} for none
	 */
	public AbstractExtraColumn(String heading, String styleClass) {
		this.heading = heading;
		this.styleClass = styleClass;
	}

	/**
	 * @return the text of the header cell
	 */
	public String getHeading() {
		return heading;
	}

	/**
	 * @return the CSS class of the cells, or {@code null}
	 */
	public String getStyleClass() {
		return styleClass;
	}

	/**
	 * Renders the cell of one row.
	 * 
	 * @param item
	 *            the record of the row
	 * @return the HTML of the cell's content
	 */
	public abstract String getCellContent(T item);
}
