package org.torbelor.web.html.viewrepresentations;

import org.torbelor.web.helper.GenericHtmlTag;

/**
 * Implementation of {@link HtmlViewRepresentation} to present a list of data in a html CSS-style call it table.
 * 
 * @see HtmlViewRepresentation
 */
public class NativeHtmlCssTable extends DefaultHtmlViewRepresentation {
	/**
	 * Counts rows since the last getEnd(), and only while zebraStyle is on. It decides the odd or
	 * even row class.
	 */
	private int rowCounter = 0;
	private boolean zebraStyle = false;
	/**
	 * One div tag serves every element of this representation. Only the attributes set before each
	 * render tell a row, cell, caption or group apart.
	 */
	private GenericHtmlTag tag;

	{
		tag = new GenericHtmlTag("div");
	}

	/**
	 * Constructor can only use for every html element called with the implemented occurrence.
	 * 
	 * @param zebraStyle
	 *            - if true a class called table-row-odd or table-row-even is added to each row in a <div>
	 */
	public NativeHtmlCssTable(boolean zebraStyle) {
		// Zebra style is fixed here. This class has no setter for it.
		this.zebraStyle = zebraStyle;
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#hasHeader()
	 */
	@Override
	public boolean hasHeader() {
		return true;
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
	 * @see HtmlViewRepresentation#hasFooter()
	 */
	@Override
	public boolean hasFooter() {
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
		if (id != null) {
			id = id.replaceAll("null", "");
		}
		if (styleName != null) {
			styleName = styleName.replaceAll("null", "");
		}
		if (style != null) {
			style = style.replaceAll("null", "");
		}

		// The display value comes first and the caller's style is appended to it. A caller's own
		// display rule placed later can therefore override it.
		tag.setAttribute("style", "display:table;" + (style != null ? style : ""));
		tag.setAttribute("id", id);
		// The "table" class is always present, and the caller's class name follows after a space.
		// For example, "list" gives "table list".
		tag.setAttribute("class", "table" + (styleName == null ? "" : " " + styleName));

		return tag.renderStartAndClearAttributes();
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getEnd()
	 */
	@Override
	public String getEnd() {
		// Resetting here means the next table's first zebra row is odd again.
		rowCounter = 0;
		return tag.renderEnd();
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getHeadStart(String)
	 */
	@Override
	public String getHeadStart(String styleName) {
		// A header renders as a table-cell div, the same as getCellStart(). Only the styleName
		// passed in tells the two apart.
		tag.setAttribute("style", "display:table-cell;");
		tag.setAttribute("class", "table-cell" + (styleName == null ? "" : " " + styleName));

		return tag.renderStartAndClearAttributes();
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getHeadEnd()
	 */
	@Override
	public String getHeadEnd() {
		return tag.renderEnd();
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getRowStart()
	 */
	@Override
	public String getRowStart() {
		tag.setAttribute("style", "display:table-row;");

		// With zebra style off the counter stays 0, so every row gets the class "table-row
		// table-row-even".
		if (zebraStyle) {
			rowCounter++;
		}

		// Rows 1, 2 and 3 give odd, even and odd.
		tag.setAttribute("class", "table-row table-row-" + ((rowCounter % 2) == 0 ? "even" : "odd"));

		return tag.renderStartAndClearAttributes();
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getRowEnd()
	 */
	@Override
	public String getRowEnd() {
		return tag.renderEnd();
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getCellStart(String)
	 */
	@Override
	public String getCellStart(String styleName) {
		tag.setAttribute("style", "display:table-cell;");
		tag.setAttribute("class", "table-cell" + (styleName == null ? "" : " " + styleName));

		return tag.renderStartAndClearAttributes();
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getCellEnd()
	 */
	@Override
	public String getCellEnd() {
		return tag.renderEnd();
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getCaption(String,String)
	 */
	@Override
	public String getCaption(String style, String styleName) {
		tag.setAttribute("style", "display:table-caption;" + (style == null ? "" : style));
		tag.setAttribute("class", "table-caption" + (styleName == null ? "" : " " + styleName));

		return tag.renderStartAndClearAttributes();
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getCaptioneEnd()
	 */
	@Override
	public String getCaptioneEnd() {
		return tag.renderEnd();
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getCol(String,String)
	 */
	@Override
	public String getCol(String width, String span) {
		tag.setAttribute("style", "display:table-column;");

		// A null width or span is passed straight to the tag.
		tag.setAttribute("width", width);
		tag.setAttribute("span", span);

		tag.setAttribute("class", "table-column");

		return tag.renderStartAndClearAttributes();
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getColEnd()
	 */
	@Override
	public String getColEnd() {
		return tag.renderEnd();
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getColGroup(String,String)
	 */
	@Override
	public String getColGroup(String width, String span) {
		tag.setAttribute("style", "display:table-column-group;");

		tag.setAttribute("width", width);
		tag.setAttribute("span", span);

		tag.setAttribute("class", "table-columns-group");

		return tag.renderStartAndClearAttributes();
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getColGroupEnd()
	 */
	@Override
	public String getColGroupEnd() {
		return tag.renderEnd();
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getColXHtml(String,String)
	 */
	@Override
	public String getColXHtml(String width, String span) {
		// No separate XHTML form exists here; this returns the same output as getCol().
		return getCol(width, span);
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getTBody(String,String)
	 */
	@Override
	public String getTBody(String style, String styleName) {
		tag.setAttribute("style", "display:table-row-group;" + (style == null ? "" : style));
		tag.setAttribute("class", "table-row-group" + (styleName == null ? "" : " " + styleName));

		return tag.renderStartAndClearAttributes();
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getTBodyEnd()
	 */
	@Override
	public String getTBodyEnd() {
		return tag.renderEnd();
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getTFoot(String,String)
	 */
	@Override
	public String getTFoot(String style, String styleName) {
		tag.setAttribute("style", "display:table-footer-group;" + (style == null ? "" : style));
		tag.setAttribute("class", "table-footer-group" + (styleName == null ? "" : " " + styleName));

		return tag.renderStartAndClearAttributes();
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getTFootEnd()
	 */
	@Override
	public String getTFootEnd() {
		return tag.renderEnd();
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getTHead(String,String)
	 */
	@Override
	public String getTHead(String style, String styleName) {
		tag.setAttribute("style", "display:table-header-group;" + (style == null ? "" : style));
		tag.setAttribute("class", "table-header-group" + (styleName == null ? "" : " " + styleName));

		return tag.renderStartAndClearAttributes();
	}

	/*
	 * (non-Javadoc)
	 * @see HtmlViewRepresentation#getTHeadEnd()
	 */
	@Override
	public String getTHeadEnd() {
		return tag.renderEnd();
	}
}
