package org.torbelor.web.taglib.view;

import org.torbelor.core.data.interfaces.SpItem;
import org.torbelor.web.html.viewrepresentations.NativeHtmlCssTable;

/**
 * 
 * The taglib of {@link View} rendered with {@link NativeHtmlCssTable} as
 * representation.
 * </p>
 * For details on the attributes' behavior, refer to the {@link ViewTag}
 * documentation.
 * 
 * @param <T>
 *            the item type of the view
 */

public class CssTableTag<T extends SpItem> extends ViewTag<T> {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor setting {@link NativeHtmlCssTable} as
	 * {@link HtmlViewRepresentation}
	 */
	public CssTableTag() {
		// The table is not striped by default.
		super.setViewRepresentation(new NativeHtmlCssTable(false));
	}

	/**
	 * Sets the zebra style for the {@link NativeHtmlCssTable}
	 * {@link HtmlViewRepresentation}
	 */
	public void setZebraStyle(boolean zebraStyle) {
		// The representation is replaced rather than modified. Calling setViewRepresentation after
		// this would override the zebra choice.
		super.setViewRepresentation(new NativeHtmlCssTable(zebraStyle));
	}

	@Override
	protected void reset() {
		// The base reset sets the representation to null, so a default one must be put back for
		// the tag to render again.
		super.reset();
		super.setViewRepresentation(new NativeHtmlCssTable(false));
	}
}
