/*
 * Renders data as floating blocks instead of a table. getStart opens an inline-block div, each row
 * is an object element floated in the chosen direction, each cell is a p element, and the caption
 * is another div. Header, footer and column methods keep the inherited empty strings. The three
 * tag objects are shared across calls, and the end methods render closing tags from those same
 * objects. Because of this, the caption and the outer container both close through div.
 */
package org.torbelor.web.html.viewrepresentations;

import org.torbelor.web.enums.ListViewDirectionType;
import org.torbelor.web.helper.GenericHtmlTag;

/**
 * Implementation of {@link HtmlViewRepresentation} to present a list with <div> and <object> elements
 * 
 * @see HtmlViewRepresentation
 * @see NativeHtmlCssTable
 */
public class NativeHtmlList extends DefaultHtmlViewRepresentation {
	/**
	 * Defaults to LEFT; getRowStart lowercases the name, so LEFT gives "float:left;".
	 */
	private ListViewDirectionType direction = ListViewDirectionType.LEFT;
	private GenericHtmlTag div;
	private GenericHtmlTag object;
	private GenericHtmlTag p;

	{
		// One tag object per element kind; start methods use renderStartAndClearAttributes on
		// these shared tags, while end methods only render the closing tag.
		div = new GenericHtmlTag("div");
		object = new GenericHtmlTag("object");
		p = new GenericHtmlTag("p");
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#hasBody()
	 */
	@Override
	public boolean hasBody() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#hasCaption()
	 */
	@Override
	public boolean hasCaption() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getStart(String,String,String)
	 */
	@Override
	public String getStart(String id, String styleName, String style) {
		// replaceAll removes every occurrence of the literal text "null", e.g. an id built as
		// "list" + null, that is "listnull", becomes "list".
		if (id != null) {
			id = id.replaceAll("null", "");
		}
		if (styleName != null) {
			styleName = styleName.replaceAll("null", "");
		}
		if (style != null) {
			style = style.replaceAll("null", "");
		}

		// Caller style is appended after the fixed display rule, e.g. "width:50%;" gives
		// "display:inline-block;width:50%;"; a null style adds nothing.
		div.setAttribute("style", "display:inline-block;" + (style != null ? style : ""));
		div.setAttribute("id", id);
		div.setAttribute("class", styleName);

		return div.renderStartAndClearAttributes();
	}

	/**
	 * Read anew on every getRowStart call, so a change affects only rows started afterwards; a
	 * null value makes direction.name() throw a NullPointerException there.
	 */
	public void setDirection(ListViewDirectionType direction) {
		this.direction = direction;
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getEnd()
	 */
	@Override
	public String getEnd() {
		return div.renderEnd();
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getRowStart()
	 */
	@Override
	public String getRowStart() {
		object.setAttribute("style", "float:" + direction.name().toLowerCase() + ";");

		return object.renderStartAndClearAttributes();
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getRowEnd()
	 */
	@Override
	public String getRowEnd() {
		return object.renderEnd();
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getCellEnd()
	 */
	@Override
	public String getCellEnd() {
		return p.renderEnd();
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getCellStart(String)
	 */
	@Override
	public String getCellStart(String styleName) {
		p.setAttribute("class", styleName);

		return p.renderStartAndClearAttributes();
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getCaption(String,String)
	 */
	@Override
	public String getCaption(String style, String styleName) {
		// Unlike getStart, no display rule is prepended; the class always begins with
		// "table-caption", so styleName "title" gives "table-caption title".
		div.setAttribute("style", style);
		div.setAttribute("class", "table-caption" + (styleName != null ? " " + styleName : ""));

		return div.renderStartAndClearAttributes();
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getCaptioneEnd()
	 */
	@Override
	public String getCaptioneEnd() {
		// This closes the same div tag that getEnd closes, so the caption must be ended before
		// getEnd to keep the nesting right.
		return div.renderEnd();
	}
}
