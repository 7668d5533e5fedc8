package org.torbelor.web.taglib.view;

import org.torbelor.core.data.interfaces.SpItem;
import org.torbelor.web.enums.ListViewDirectionType;
import org.torbelor.web.html.viewrepresentations.NativeHtmlList;

/**
 * 
 * The taglib of {@link View} rendered with {@link NativeHtmlList} as
 * representation. </br> For details on the attributes' behavior, refer to the
 * {@link ViewTag} documentation.
 * 
 * @param <T>
 *            the item type of the view
 */
public class ListTag<T extends SpItem> extends ViewTag<T> {

	private static final long serialVersionUID = 1L;

	/**
	 * Default is {@link ListViewDirectionType#LEFT}.
	 */
	protected ListViewDirectionType direction = ListViewDirectionType.LEFT;

	/**
	 * Constructor setting {@link NativeHtmlList} as
	 * {@link HtmlViewRepresentation}
	 */
	public ListTag() {
		// The representation is built with the default direction, which is LEFT.
		NativeHtmlList listView = new NativeHtmlList();
		listView.setDirection(direction);

		super.setViewRepresentation(listView);
	}

	/**
	 * Sets the direction for the {@link NativeHtmlList}
	 * {@link HtmlViewRepresentation}
	 * 
	 * @see ListViewDirectionType
	 */
	public void setViewDirection(ListViewDirectionType direction) {
		// The direction is kept in the field and also applied to a new list representation.
		this.direction = direction;
		NativeHtmlList listView = new NativeHtmlList();
		listView.setDirection(direction);
		super.setViewRepresentation(listView);
	}

	@Override
	protected void reset() {
		// The direction field is not reset. The new list uses NativeHtmlList's own default
		// direction.
		super.reset();
		super.setViewRepresentation(new NativeHtmlList());
	}
}
