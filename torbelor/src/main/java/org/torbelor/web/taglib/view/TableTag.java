package org.torbelor.web.taglib.view;

import org.torbelor.core.data.interfaces.SpItem;
import org.torbelor.web.html.viewrepresentations.NativeHtmlTable;

/**
 * 
 * The taglib of {@link View} rendered with {@link NativeHtmlTable} as
 * representation.
 * </p>
 * For details on the attributes' behavior, refer to the
 * {@link ViewTag} documentation.
 * 
 * @param <T>
 *            the item type of the view
 */
public class TableTag<T extends SpItem> extends ViewTag<T> {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor setting {@link NativeHtmlTable} as
	 * {@link HtmlViewRepresentation}
	 */
	public TableTag() {
		// The table is not striped by default.
		super.setViewRepresentation(new NativeHtmlTable(false));
	}

	/**
	 * Sets the zebra style for the {@link NativeHtmlTable}
	 * {@link HtmlViewRepresentation}
	 */
	public void setZebraStyle(boolean zebraStyle) {
		// The representation is replaced rather than modified. Calling setViewRepresentation after
		// this would override the zebra choice.
		super.setViewRepresentation(new NativeHtmlTable(zebraStyle));
	}

	@Override
	protected void reset() {
		// The base reset sets the representation to null, so a default one must be put back for
		// the tag to render again.
		super.reset();
		super.setViewRepresentation(new NativeHtmlTable(false));
	}
}
