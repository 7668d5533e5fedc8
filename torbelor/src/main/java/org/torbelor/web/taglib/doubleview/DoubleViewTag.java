package org.torbelor.web.taglib.doubleview;

import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.jsp.JspTagException;

import org.torbelor.core.data.interfaces.SpItem;
import org.torbelor.web.html.DoubleView;
import org.torbelor.web.html.View;
import org.torbelor.web.taglib.AbstractTag;

/**
 * The taglib of {@link DoubleView}. A tag for two views on the page (two
 * lists, two tables, etc.).
 * 
 * @param <T>
 *            the item type shared by both views
 * 
 */
public class DoubleViewTag<T extends SpItem> extends AbstractTag {

	/**
	 * The left view
	 */
	private View<T> sourceView;

	/**
	 * The right view
	 */
	private View<T> destinationView;

	/**
	 * Settings weather to show the numberfield in doubleview to cascade
	 * multiple items.
	 */
	private boolean showNumberField = false;

	/**
	 * Settings weather to show the back button in the DoubleView or not.
	 */
	private boolean showBackButton = true;

	/**
	 * The css style attribute
	 */
	private String style;

	@Override
	protected StringBuffer getContent() {
		return null;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	/**
	 * Sets the source {@link View}-object.
	 */
	public void setSourceView(View<T> sourceView) {
		this.sourceView = sourceView;
	}

	/**
	 * Sets the destination {@link View}-object.
	 */
	public void setDestinationView(View<T> destinationView) {
		this.destinationView = destinationView;
	}

	/**
	 * Sets whether the number-field is rendered or not.
	 */
	public void setShowNumberField(boolean showNumberField) {
		this.showNumberField = showNumberField;
	}

	/**
	 * Sets whether the back-button is rendered or not. <br>
	 * Default is {@code true}.
	 */
	public void setShowBackButton(boolean showBackButton) {
		this.showBackButton = showBackButton;
	}

	/**
	 * There are two ways to instantiate a DoubleView:
	 * <p>
	 * The first one is to create {@link View}s in advance and set them as
	 * attributes of this tag.
	 * 
	 * <p>
	 * The other way is to put two view tags directly in the body of this tag.
	 * Each of them hands its {@link View} to this method; the first one
	 * becomes the source view, the second one the destination view.
	 */
	public void setViewIncrementally(View<T> view) {
		// The first call fills the source slot and the second fills the destination slot. Any
		// further call leaves both views unchanged and only logs.
		if (sourceView == null) {
			sourceView = view;
			log.info("sourceView has been set: " + view);
		} else if (destinationView == null) {
			destinationView = view;
			log.info("destinationView has been set: " + view);
		} else {
			log.log(Level.SEVERE, "in DoubleView only 2 views can be set",
					new JspTagException());
		}
	}

	/**
	 * Creates the final {@link DoubleView}-object from both views and writes
	 * it to the JspWriter.
	 * 
	 * @see javax.servlet.jsp.tagext.Tag#doEndTag()
	 */
	@Override
	public int doEndTag() {
		// Both views must be present, whether set as attributes or handed in by two nested view
		// tags. Otherwise nothing is written.
		if (sourceView != null && destinationView != null) {

			try {
				DoubleView<T> dv = new DoubleView<T>(sourceView, destinationView);
				if (id != null && !id.isEmpty()) {
					dv.setId(id);
				}
				if (styleName != null && !styleName.isEmpty()) {
					dv.setStyleName(styleName);
				}
				if (style != null && !style.isEmpty()) {
					dv.setStyle(style);
				}
				dv.setShowNumberField(showNumberField);
				dv.setShowBackButton(showBackButton);
				dv.setActionUrl(getRequestContext().getRequestUri());
				// The count attribute is looked up in every scope. When it is present it must be
				// an Integer, or the cast throws.
				Object lastNumber = pageContext.findAttribute("org.torbelor.web.doubleView.param.count");
				if (lastNumber != null) {
					dv.setLastNumber(((Integer) lastNumber).intValue());
				}
				pageContext.getOut().append(dv.render());

			} catch (IOException e) {
				e.printStackTrace();
			}

		} else {
			log.log(Level.SEVERE,
					"set exactly 2 view tags inside the doubleview tag"
							+ " or set view-objects as attributes",
					new JspTagException());
		}

		// The tag is reset on every path so that a reused tag instance starts with empty slots and
		// the default settings. Without this, the next use would log "only 2 views" and ignore its
		// views, and keep a back button that an earlier use hid.
		reset();
		return EVAL_PAGE;
	}

	/**
	 * Restores the defaults, showBackButton to true.
	 */
	@Override
	protected void reset() {
		id = null;
		styleName = null;
		style = null;
		sourceView = null;
		destinationView = null;
		showNumberField = false;
		showBackButton = true;
	}
}
